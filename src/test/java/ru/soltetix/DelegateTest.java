/*
 * Drives the screen that shares a device with other users against the recording stub server. One
 * device goes through four steps in order: a save while offline, a rejected login, a full-access
 * add and a confirmed removal. Each step is checked in the views and in the requests the server
 * logged, so the counts of delegated_list and delegated_add calls grow step by step.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DelegateTest extends ServerTest {
    /**
     * True once the user list was fetched exactly `requests` times and the wait dialog is hidden,
     * which marks a finished reload. The count must match exactly, so an extra fetch would make
     * the wait time out.
     */
    private boolean listed(DelegateActivity d, int requests) {
        return server.requests("monitoring/delegated_list").size() == requests && !d.waitd.isShowing();
    }

    @Test
    public void addsAndRemovesUsersWhoSeeTheDevice() {
        loadDevices();
        // the extras of the list's "Delegate" context menu item for the owner's device 1002
        DelegateActivity d = Robolectric.buildActivity(DelegateActivity.class, new Intent(app, DelegateActivity.class)
                .putExtra("dle", "0").putExtra("_id", 1002L).putExtra("name", "Грузовик")
                .putExtra("imei", "860000000000002").putExtra("phone", "+79000000102").putExtra("owner", 1)).setup().get();
        // Opening the screen fetches the list once. The deleg_sec2_zero section is visible here
        // with an empty list and again after the removal below.
        assertTrue(waitUntil(() -> listed(d, 1), 8000));
        assertEquals(View.VISIBLE, d.findViewById(R.id.deleg_sec2_zero).getVisibility());

        EditText logins = d.findViewById(R.id.deleg_sec3_eusers);
        // offline: nothing is sent and the button can be pressed again
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network info the app sees no connection. The saved info is restored right
        // after the check.
        shadowOf(cm).setActiveNetworkInfo(null);
        logins.setText("owner2");
        d.findViewById(R.id.deleg_save_btn).performClick();
        assertEquals(app.getString(R.string.error_network_offline), ShadowToast.getTextOfLatestToast());
        assertTrue(d.findViewById(R.id.deleg_save_btn).isEnabled());
        shadowOf(cm).setActiveNetworkInfo(online);

        logins.setText("nobody");
        d.findViewById(R.id.deleg_save_btn).performClick();
        // The save button is enabled again once the rejected add has finished, which is the point
        // to read the toast.
        assertTrue(waitUntil(() -> d.findViewById(R.id.deleg_save_btn).isEnabled(), 8000));
        assertEquals(app.getString(R.string.ec3115) + ": nobody", ShadowToast.getTextOfLatestToast());

        logins.setText("owner2");
        ((RadioButton) d.findViewById(R.id.deleg_rb_access_full)).setChecked(true);
        d.findViewById(R.id.deleg_save_btn).performClick();
        assertTrue(waitUntil(() -> listed(d, 2), 8000));
        // Index 1: the offline press sent nothing, so the "nobody" attempt is request 0 and this
        // add is request 1. The full-access radio button makes it send limited=0.
        assertEquals("0", server.requests("monitoring/delegated_add").get(1).get("limited"));
        assertEquals("", logins.getText().toString());
        ListView users = d.findViewById(R.id.deleg_dusers);
        assertEquals(1, users.getAdapter().getCount());
        View row = users.getAdapter().getView(0, null, users);
        assertEquals("owner2", ((TextView) row.findViewById(R.id.dui_login)).getText().toString());

        row.findViewById(R.id.dui_del_btn).performClick();
        AlertDialog confirm = null;
        // The shown-dialog list keeps every dialog shown so far, so the loop keeps the last
        // AlertDialog that is still showing, the removal confirmation.
        for (Dialog x : ShadowDialog.getShownDialogs()) if (x instanceof AlertDialog && x.isShowing()) confirm = (AlertDialog) x;
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming triggers the third list fetch. After it the user list is empty again.
        assertTrue(waitUntil(() -> listed(d, 3), 8000));
        assertEquals(1, server.requests("monitoring/delegated_remove").size());
        assertEquals(View.VISIBLE, d.findViewById(R.id.deleg_sec2_zero).getVisibility());
    }
}
