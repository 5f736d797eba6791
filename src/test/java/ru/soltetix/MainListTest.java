package ru.soltetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the main list tests: the logged-in list screen, its rows, its context menu, and no
 * DataUpdater loop left running into the next test (the screen is destroyed, the loop awaited).
 */
public abstract class MainListTest extends ServerTest {
    protected ActivityController<NewSolteTixActivity> controller;
    protected NewSolteTixActivity activity;
    protected ListView list;

    @After
    public void stopUpdater() {
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        if (controller == null) return;
        DataUpdater.getsInstance(AppExecutors.getInstance(), app, activity).stopUpdate();
        waitUntil(() -> !DataUpdater.maincyclIsAlive, 5000);
    }

    /** Opens the list as after login, without waiting for the data. */
    protected void open() {
        controller = Robolectric.buildActivity(NewSolteTixActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.new_devices);
    }

    /** Opens the list and waits for the server's devices. */
    protected void openLoaded() {
        open();
        waitUntil(() -> list.getAdapter().getCount() > 0, 10000);
    }

    /** The first text of each row: group or device name. */
    protected List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(texts(list.getAdapter().getView(i, null, list)).get(0));
        return names;
    }

    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    protected void tapRow(int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** Long-presses the row and picks the context menu item with this title; false if absent. */
    protected boolean contextItem(int position, String title) {
        if (position > list.getLastVisiblePosition()) list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                shadowOf(menu).clickOnItem(i);
                return true;
            }
        }
        menu.dismiss();
        return false;
    }

    /** The latest app dialog (appcompat AlertDialog). */
    protected static androidx.appcompat.app.AlertDialog dialog() {
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest app dialog; its listener runs on the main looper. */
    protected static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }
}
