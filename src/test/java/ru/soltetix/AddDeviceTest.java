/*
 * Drives the add-device screen, NewAddDevice, against the test server through three cases: a new
 * device, a device that belongs to another owner, and a device already on this account. open()
 * logs in and waits until the model spinner is filled and a monitoring/state request has been
 * seen, so each test starts from a fully loaded form. send() types the name and IMEI and presses
 * send, and last() reads the parameters of the newest request to a path. The assertions check the
 * screen's reactions (toasts, dialogs, button label, next Activity) and also what reached the
 * server or the local newdevstats table.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.soltetix.DB.SolteTixDB;

public class AddDeviceTest extends ServerTest {
    private NewAddDevice open() {
        logIn();
        NewAddDevice a = Robolectric.buildActivity(NewAddDevice.class).setup().get();
        Spinner models = a.findViewById(R.id.newad_spmodel);
        // Six spinner entries plus at least one monitoring/state request are taken as the sign
        // that startup loading is done; clicking earlier could race those loads.
        assertTrue(waitUntil(() -> models.getCount() == 6 && !server.requests("monitoring/state").isEmpty(), 8000));
        return a;
    }

    private static void send(NewAddDevice a, String name, String imei) {
        ((EditText) a.findViewById(R.id.newad_etname)).setText(name);
        ((EditText) a.findViewById(R.id.newad_etimei)).setText(imei);
        a.findViewById(R.id.bntsenddev).performClick();
    }

    /**
     * Keeps the last AlertDialog from Robolectric's record that is still showing, allowing up to
     * 8000 ms; it returns null if none appears in time.
     */
    private static AlertDialog shownAlert() {
        AlertDialog[] shown = new AlertDialog[1];
        waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof AlertDialog && d.isShowing()) shown[0] = (AlertDialog) d;
            return shown[0] != null;
        }, 8000);
        return shown[0];
    }

    /**
     * Assumes at least one request was made to this path, since on an empty list get(-1) throws
     * IndexOutOfBoundsException.
     */
    private Map<String, String> last(String path) {
        return server.requests(path).get(server.requests(path).size() - 1);
    }

    @Test
    public void refusesShortImeiThenAddsAndTheListShowsTheDevice() {
        NewAddDevice a = open();
        Spinner models = a.findViewById(R.id.newad_spmodel);
        // The model is chosen by its item id 12 rather than by position, and the test later
        // expects "12" as the type sent to device_add.
        for (int i = 0; i < models.getCount(); i++) if (models.getItemIdAtPosition(i) == 12) models.setSelection(i);
        ((EditText) a.findViewById(R.id.newad_etphone)).setText("+79001112233");
        ((Spinner) a.findViewById(R.id.newad_cspinner)).setSelection(2);
        ((Spinner) a.findViewById(R.id.newad_tspinner)).setSelection(5);

        // This IMEI has 14 digits, so the screen must refuse it with the bad-IMEI toast and send
        // no device_add request.
        send(a, "Bike", "86000000000007");
        assertEquals(app.getString(R.string.newad_badimei), ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests("monitoring/device_add").isEmpty());

        // The same form with a 15-digit IMEI passes the check, so the request goes out and the
        // device list opens.
        send(a, "Bike", "860000000000077");
        Intent next = nextStartedActivity(8000);
        assertEquals(NewSolteTixActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("12", last("monitoring/device_add").get("type"));

        // the updater is a singleton kept from earlier tests: give it this test's context and end
        // a loop that a list left open by an earlier test may still run against that test's server
        DataUpdater.setApplicationContext(app);
        DataUpdater.getsInstance(AppExecutors.getInstance(), app, null).stopUpdate();
        ActivityController<NewSolteTixActivity> list = Robolectric.buildActivity(NewSolteTixActivity.class, next).setup();
        ListView rows = list.get().findViewById(R.id.new_devices);
        boolean[] shown = new boolean[1];
        // The list fills from its own loads, so the test keeps scanning the rows' cursors for a
        // name of "Bike" for up to 15 s.
        assertTrue(waitUntil(() -> {
            for (int i = 0; i < rows.getCount(); i++) {
                Cursor c = (Cursor) rows.getItemAtPosition(i);
                if ("Bike".equals(c.getString(c.getColumnIndex("name")))) shown[0] = true;
            }
            return shown[0];
        }, 15000));
        // The list is taken through pause, stop and destroy before the table is read directly.
        list.pause().stop().destroy();
        SolteTixDB db = new SolteTixDB(app);
        // The saved row must keep the 15-digit IMEI and the colour and type picked at spinner
        // positions 2 and 5. Columns are read by index in the order of the projection.
        Cursor bike = db.db.query("newdevstats", new String[]{"imei", "icon_color", "icon_type"}, "name = ?", new String[]{"Bike"}, null, null, null);
        assertTrue(bike.moveToFirst());
        assertEquals("860000000000077", bike.getString(0));
        assertEquals(2, bike.getInt(1));
        assertEquals(5, bike.getInt(2));
        bike.close();
        db.close();
    }

    @Test
    public void deviceOfAnotherOwnerIsRequestedFromTheOwnerThenReAdded() {
        NewAddDevice a = open();
        // The test expects this IMEI to be held by another owner, so sending opens the dialog
        // tagged cddia instead of adding the device.
        send(a, "Neighbour", "860000000000009");
        DialogFragment[] ask = new DialogFragment[1];
        assertTrue(waitUntil(() -> (ask[0] = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("cddia")) != null, 8000));
        // Sending with the password field empty must be refused locally with the bad-password
        // toast, before any delegated_add request.
        ask[0].getView().findViewById(R.id.ad_cdia_btnsend).performClick();
        assertEquals(app.getString(R.string.ad_candelegate_badpass), ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests("monitoring/delegated_add").isEmpty());

        ((EditText) ask[0].getView().findViewById(R.id.ad_cdia_epwd)).setText("owner2");
        ask[0].getView().findViewById(R.id.ad_cdia_rbfull).performClick();
        ask[0].getView().findViewById(R.id.ad_cdia_btnsend).performClick();
        Intent next = nextStartedActivity(8000);
        assertEquals(NewSolteTixActivity.class.getName(), next.getComponent().getClassName());
        Map<String, String> req = last("monitoring/delegated_add");
        assertEquals("owner2", req.get("login"));
        assertEquals("1009", req.get("device_id"));
        assertEquals("demo", req.get("logins"));
        assertEquals("0", req.get("limited"));
        // After a successful delegation the add screen finishes itself.
        assertTrue(a.isFinishing());

        // now delegated to demo: adding it again offers to update it through device_edit
        NewAddDevice again = open();
        send(again, "Neighbour", "860000000000009");
        // Adding the same IMEI a second time must show the ec3110 message, and the positive button
        // must send device_edit with a real id rather than -1.
        AlertDialog offer = shownAlert();
        assertEquals(app.getString(R.string.ec3110), ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(nextStartedActivity(8000));
        assertEquals("Neighbour", last("monitoring/device_edit").get("name"));
        assertFalse(last("monitoring/device_edit").get("device_id").equals("-1"));
    }

    @Test
    public void ownDeviceCancelledReAddEditsOnTheNextPress() {
        NewAddDevice a = open();
        // This IMEI is already on this account, so the app offers the ec3109 choice instead of
        // adding it.
        send(a, "Renamed", "860000000000001");
        AlertDialog offer = shownAlert();
        assertEquals(app.getString(R.string.ec3109), ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // The negative button switches the form to edit mode: the IMEI field is disabled, the
        // button is relabelled, and nothing is sent yet.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The main looper is idled so that UI changes posted by the dialog's click handler are
        // applied before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.findViewById(R.id.newad_etimei).isEnabled());
        assertEquals(app.getString(R.string.newed_bntedit), ((Button) a.findViewById(R.id.bntsenddev)).getText().toString());
        assertTrue(server.requests("monitoring/device_edit").isEmpty());

        // The next press sends device_edit for device 1001 with the new name, while device_add
        // stays at the single request from the first press.
        a.findViewById(R.id.bntsenddev).performClick();
        assertNotNull(nextStartedActivity(8000));
        assertEquals("1001", last("monitoring/device_edit").get("device_id"));
        assertEquals("Renamed", last("monitoring/device_edit").get("name"));
        assertEquals(1, server.requests("monitoring/device_add").size());
    }
}
