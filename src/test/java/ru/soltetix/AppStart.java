/*
 * Makes no assertions. start() walks the app screen by screen, building each started Intent in
 * turn, waiting for the next one, and printing what each screen shows. waitForActivity advances
 * both looper time and real time, print and printTexts dump the visible texts and the rows of
 * lists, and clickDeclared uses reflection on View internals to find the login button by its
 * onClick method name.
 */
package ru.soltetix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: plays the host for the app under Robolectric. Points the app's server setting at a
 * running stand-in server, launches LoadingActivity as the launcher would, grants the permissions
 * the splash asks for, follows each Activity that the app starts, types the login and password on
 * the login screen and prints each screen it reaches. Run it as the README says:
 * mvn test -Dtest=AppStart -Dserver=http://127.0.0.1:8080/api/v1/ -Dlogin=demo -Dpassword=demo
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Falls back to the newhost string resource when no -Dserver property is given.
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putString("server", System.getProperty("server", app.getString(R.string.newhost))).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, LoadingActivity.class);
        boolean typed = false;
        // At most ten screens are followed, so screens that keep starting one another cannot loop
        // forever.
        for (int screens = 0; next != null && screens < 10; screens++) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, next).setup().get();
            // Allows 4000 ms for the screen to start another Activity by itself, as a splash
            // screen moving on would.
            Intent started = waitForActivity(app, 4000);
            print(activity);
            // Credentials are typed only once. If login fails and nothing starts, the typed flag
            // stops a second attempt and next becomes null, which ends the loop.
            if (started == null && activity instanceof loginActivity && !typed) {
                ((EditText) activity.findViewById(R.id.eUserLogin)).setText(System.getProperty("login", "demo"));
                ((EditText) activity.findViewById(R.id.eUserPass)).setText(System.getProperty("password", "demo"));
                clickDeclared(activity.getWindow().getDecorView(), "loginCheck");
                typed = true;
                started = waitForActivity(app, 15000);
                if (started == null) print(activity);
            }
            // A non-login screen that starts nothing gets six more seconds so late loads appear in
            // a second print. Whatever it starts then is not followed, because next is set to
            // null.
            if (started == null && !(activity instanceof loginActivity)) {
                waitForActivity(app, 6000);
                print(activity);
            }
            next = started;
        }
    }

    /** Runs the main looper and the real clock until the app starts an Activity, or the time is up. */
    private static Intent waitForActivity(Application app, long millis) throws InterruptedException {
        // Each round idles 100 ms of looper time so posted delays fire, and Thread.sleep gives
        // real background threads, such as network calls, time to post their results.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) return started;
            Thread.sleep(20);
        }
        return null;
    }

    private static void print(Activity activity) {
        System.out.println("== screen: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        // A fixed 480×800 measure and layout makes list views create their rows before the texts
        // are read.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        printTexts(root, "  ");
        // Only the latest recorded dialog is printed, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            printTexts(dialog.getWindow().getDecorView(), "    ");
        }
    }

    private static void printTexts(View view, String indent) {
        // Hidden views and everything under them are skipped, and each non-empty text is printed
        // on one line with newlines turned into spaces.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(indent + text.toString().replace('\n', ' '));
        }
        // A list prints only the rows it has laid out, each numbered, then returns so those rows
        // are not walked a second time as ordinary children.
        if (view instanceof AbsListView || view instanceof RecyclerView) {
            ViewGroup list = (ViewGroup) view;
            System.out.println(indent + "list rows: " + list.getChildCount());
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println(indent + "- row " + i + ":");
                printTexts(list.getChildAt(i), indent + "    ");
            }
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent);
        }
    }

    /** Presses the button whose layout names the given onClick method, as a finger would. */
    private static boolean clickDeclared(View view, String method) throws Exception {
        // Searches depth-first and stops at the first match, returning what performClick returns:
        // true when a click listener ran.
        if (view instanceof Button && method.equals(declaredMethod(view))) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (clickDeclared(group.getChildAt(i), method)) return true;
            }
        }
        return false;
    }

    private static String declaredMethod(View view) throws Exception {
        // Reads View's private mListenerInfo and then its mOnClickListener. The listener built for
        // a layout's android:onClick keeps the method name in a field called mMethodName, and a
        // null at any step means there is no declared method.
        Field infoField = View.class.getDeclaredField("mListenerInfo");
        infoField.setAccessible(true);
        Object info = infoField.get(view);
        if (info == null) return null;
        // getDeclaredField throws NoSuchFieldException if the field is absent, and that exception
        // propagates out of start().
        Field listenerField = info.getClass().getDeclaredField("mOnClickListener");
        listenerField.setAccessible(true);
        Object listener = listenerField.get(info);
        if (listener == null) return null;
        for (Field f : listener.getClass().getDeclaredFields()) {
            if (f.getName().equals("mMethodName")) {
                f.setAccessible(true);
                return (String) f.get(listener);
            }
        }
        return null;
    }
}
