package ru.soltetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the map screen tests: a logged-in user, the static DataUpdater pointed at this test's
 * app and stopped after it, and osmdroid kept offline with its files under the app's files folder.
 */
public abstract class MapTestBase extends ServerTest {
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> finishedInCreate = new ArrayList<>();

    @Before
    public void logInAndPointUpdater() {
        logIn();
        File base = new File(app.getFilesDir(), "osmdroid");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("osmdroid.basePath", base.getPath())
                .putString("osmdroid.cachePath", new File(base, "tiles").getPath()).commit();
    }

    @After
    public void closeScreens() {
        for (ActivityController<? extends Activity> c : opened) {
            if (finishedInCreate.contains(c)) c.destroy();
            else if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        DataUpdater.getsInstance(AppExecutors.getInstance(), app, r -> { }).stopUpdate();
        waitUntil(() -> !DataUpdater.maincyclIsAlive, 5000);
    }

    /**
     * Starts a screen as startActivity would (one that finishes in onCreate goes no further); an
     * osmdroid map on it downloads no tiles.
     */
    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).create();
        opened.add(c);
        MapView osm = c.get().findViewById(R.id.osmmapview);
        if (osm != null) osm.setUseDataConnection(false);
        if (c.get().isFinishing()) finishedInCreate.add(c);
        else c.start().postCreate(null).resume().visible();
        return c.get();
    }

    /** The view on the screen that shows the string (e.g. a bottom bar button). */
    protected static View viewWithText(Activity activity, int stringId) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(stringId), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** A finger tap on an osmdroid map at the point, after a drawing pass places the markers. */
    protected static void tap(MapView map, GeoPoint point) {
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        Point px = map.getProjection().toPixels(point, null);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px.x, px.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px.x, px.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
