/*
 * Exercises the command screens for devices loaded from the test server: the short list
 * NewShortCommands, and NewCommandsActivity, which takes over commands the short list hands on.
 * device() builds the extras a bottom bar would from a newdevstats row. openShort starts the short
 * list and waits for an expected row count, and row() lays out the RecyclerView so view holders
 * exist. confirmAndSend presses the confirmation and waits for both the command_send request and a
 * given toast. The tests check the parameters that reach command_send, input checks that stop a
 * send, server error codes, and the hand-over between the two screens.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.soltetix.DB.SolteTixDB;

public class CommandsTest extends ServerTest {
    /** The Intent a bottom bar builds from the device's newdevstats row, or null. */
    private Intent device(String sid) {
        // Queries the app's database directly and returns null when no row has this sid. openShort
        // calls setClass on the result straight away, so the device must have been loaded before.
        SolteTixDB db = new SolteTixDB(app);
        Cursor c = db.db.query("newdevstats", new String[]{"_id", "name", "imei", "lat", "lng"}, "sid=?",
                new String[]{sid}, null, null, null);
        Intent in = null;
        // The extras mirror the row: id is the row's _id as a string, and the others are the
        // stored name, IMEI and coordinates.
        if (c.moveToFirst())
            in = new Intent().putExtra("sid", sid).putExtra("id", String.valueOf(c.getLong(0)))
                    .putExtra("name", c.getString(1)).putExtra("imei", c.getString(2))
                    .putExtra("lat", c.getString(3)).putExtra("lng", c.getString(4));
        c.close();
        db.close();
        return in;
    }

    private NewShortCommands openShort(String sid, int rows, String gotocom) {
        Intent in = device(sid).setClass(app, NewShortCommands.class);
        // gotocom names a command to open on start, such as micro_config.
        if (gotocom != null) in.putExtra("gotocom", gotocom);
        NewShortCommands sc = Robolectric.buildActivity(NewShortCommands.class, in).setup().get();
        // Waiting for the adapter count makes sure the command list has arrived before any row is
        // touched.
        assertTrue(waitUntil(() -> list(sc).getAdapter().getItemCount() == rows, 5000));
        return sc;
    }

    private static RecyclerView list(NewShortCommands sc) {
        RecyclerView rv = sc.findViewById(R.id.nsc_comlist);
        // Under Robolectric a RecyclerView has no size until it is measured and laid out. The tall
        // 1000×5000 box binds every row, and repeating this on each call picks up adapter changes
        // after navigation.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 5000);
        return rv;
    }

    private static View row(NewShortCommands sc, int pos) {
        // If the row is not bound, the holder is null and this throws NullPointerException.
        return list(sc).findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Presses "send" in the confirmation and waits for the request and the toast. */
    private Map<String, String> confirmAndSend(int sentBefore, int toast) {
        // The toast count taken before the click stops an older toast with the same text from
        // satisfying the wait. sentBefore does the same for the request list.
        int toastsBefore = ShadowToast.shownToastCount();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitUntil(() -> server.requests("monitoring/command_send").size() > sentBefore
                && ShadowToast.shownToastCount() > toastsBefore
                && app.getString(toast).equals(ShadowToast.getTextOfLatestToast()), 5000));
        List<Map<String, String>> sent = server.requests("monitoring/command_send");
        // Returns the newest command_send parameters, which the wait has shown arrived after this
        // click.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void shortCommandsSendPlainSubAndParamCommands() {
        loadDevices();
        NewShortCommands sc = openShort("101", 12, null);
        assertEquals("Запросить местоположение", ((TextView) row(sc, 0).findViewById(R.id.nci_name)).getText().toString());

        row(sc, 0).performClick();
        // Row 0 takes no parameters, so confirming it sends only its command id.
        assertEquals("16842752", confirmAndSend(0, R.string.nc_sendsuccessshort).get("command_id"));

        row(sc, 1).performClick(); // "always on": a level of subcommands
        assertTrue(waitUntil(() -> list(sc).getAdapter().getItemCount() == 2, 1000));
        // Back from a sublevel returns to the twelve top-level rows instead of leaving the screen.
        sc.onBackPressed();
        assertTrue(waitUntil(() -> list(sc).getAdapter().getItemCount() == 12, 1000));

        row(sc, 9).performClick(); // greeting: a form with one text field
        assertTrue(waitUntil(() -> sc.findViewById(R.id.compar_et) != null, 2000));
        // The form is shown in the fragment container, and after sending, the command list is
        // visible again.
        assertEquals(View.VISIBLE, sc.findViewById(R.id.nsc_fragment_container).getVisibility());
        ((EditText) sc.findViewById(R.id.compar_et)).setText("Привет");
        sc.findViewById(R.id.fcps_send_btn).performClick();
        Map<String, String> sent = confirmAndSend(1, R.string.nc_sendsuccessshort);
        assertEquals("20316160", sent.get("command_id"));
        assertEquals("Привет", sent.get("text"));
        assertEquals(View.VISIBLE, sc.findViewById(R.id.nsc_comlist).getVisibility());

        sc.onBackPressed(); // top level: back to the device list
        assertEquals(NewSolteTixActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void radioFormSendsTheChosenOptionAndPhoneIsChecked() {
        loadDevices();
        NewShortCommands sc = openShort("101", 12, null);
        row(sc, 11).performClick();
        assertTrue(waitUntil(() -> sc.findViewById(R.id.fcps_send_btn) != null, 2000));
        View form = sc.findViewById(R.id.nsc_fragment_container);
        // Radio options carry tags such as cpr3. Choosing Слежение must send MODE_TRACK=1 and
        // leave MODE_ECO out of the request entirely.
        RadioButton track = form.findViewWithTag("cpr3");
        assertEquals("Слежение", track.getText().toString());
        track.setChecked(true);
        ViewGroup fields = form.findViewById(R.id.fcps_param_lay);
        ((CheckBox) fields.getChildAt(1).findViewById(R.id.compar_chk)).setChecked(true);
        sc.findViewById(R.id.fcps_send_btn).performClick();
        Map<String, String> sent = confirmAndSend(0, R.string.nc_sendsuccessshort);
        assertEquals("1", sent.get("MODE_TRACK"));
        assertNull(sent.get("MODE_ECO"));
        assertEquals("1", sent.get("led"));

        row(sc, 2).performClick(); // phone numbers: a short number is refused before sending
        assertTrue(waitUntil(() -> sc.findViewById(R.id.compar_et) != null, 2000));
        ((EditText) sc.findViewById(R.id.compar_et)).setText("123");
        // Clearing recorded dialogs first lets assertNull prove that the short number stopped the
        // send before any confirmation appeared.
        ShadowDialog.reset();
        sc.findViewById(R.id.fcps_send_btn).performClick();
        assertEquals(app.getString(R.string.fl_wrongphone), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** The NewCommandsActivity that the short screen hands the command on to, with its form open. */
    private NewCommandsActivity handedOn(NewShortCommands sc, int comid) {
        // The short screen must start NewCommandsActivity with the command id in gotocom and
        // finish itself. The new screen is built from that Intent, and the test waits until its
        // levelFL is 1 before using the form.
        Intent in = shadowOf(app).getNextStartedActivity();
        assertEquals(NewCommandsActivity.class.getName(), in.getComponent().getClassName());
        assertEquals(String.valueOf(comid), in.getStringExtra("gotocom"));
        assertTrue(sc.isFinishing());
        NewCommandsActivity nc = Robolectric.buildActivity(NewCommandsActivity.class, in).setup().get();
        assertTrue(waitUntil(() -> nc.levelFL == 1, 5000));
        return nc;
    }

    @Test
    public void paramsThatOnlyNewCommandsBuildsOpenThereAndAreChecked() {
        loadDevices();
        NewShortCommands sc = openShort("101", 12, null);
        row(sc, 3).performClick(); // interval: a range 1..1440 of width 4
        NewCommandsActivity nc = handedOn(sc, 19988480);
        // The generated parameter field is looked up by id 1 inside the parameter layout, and it
        // starts at 60.
        EditText range = nc.findViewById(R.id.nc_com_lay_params).findViewById(1);
        assertEquals("60", range.getText().toString());
        // 2000 is outside 1..1440, so bnSend shows a toast starting with the field label and sends
        // nothing. 30 passes and goes out padded to width 4 as 0030.
        range.setText("2000");
        nc.bnSend(null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("\"Минуты\": "));
        assertTrue(server.requests("monitoring/command_send").isEmpty());
        range.setText("30");
        nc.bnSend(null);
        assertEquals("0030", confirmAndSend(0, R.string.nc_sendsuccessshort).get("range"));
    }

    @Test
    public void serverAddressTakesAFiveDigitPort() {
        loadDevices();
        NewShortCommands sc = openShort("101", 12, null);
        row(sc, 5).performClick(); // server address: an IP endpoint
        NewCommandsActivity nc = handedOn(sc, 20119552);
        ((EditText) nc.findViewById(R.id.nc_com_lay_params).findViewById(1)).setText("203.0.113.5:20001");
        nc.bnSend(null);
        assertEquals("203.0.113.5:20001", confirmAndSend(0, R.string.nc_sendsuccessshort).get("SERVER"));
    }

    @Test
    public void microConfigLinkOpensTheBeaconConfiguration() {
        loadDevices();
        // Device 105 has six short rows, and gotocom micro_config makes the short screen hand
        // straight on to the beacon configuration form.
        NewShortCommands sc = openShort("105", 6, "micro_config");
        NewCommandsActivity nc = handedOn(sc, 33357824);
        assertEquals(View.VISIBLE, nc.findViewById(R.id.nc_custom_micro_config).getVisibility());
        assertEquals("60", ((EditText) nc.findViewById(R.id.nc_custom_micro_config_t1int)).getText().toString());
        Button t1 = nc.findViewById(R.id.nc_custom_micro_config_t1dtpicktime);
        t1.performClick();
        assertTrue(waitUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog, 2000));
        TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime followed by the positive button sets the picker as a user would, and the
        // button then shows the time as HH:mm, 07:05.
        tp.updateTime(7, 5);
        tp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("07:05", t1.getText().toString());
        ((CheckBox) nc.findViewById(R.id.nc_custom_micro_config_t1m1)).setChecked(true); // stored mode "A" has no box
        ((CheckBox) nc.findViewById(R.id.nc_custom_micro_config_t2m1)).setChecked(true);
        ((EditText) nc.findViewById(R.id.nc_custom_micro_config_t2int)).setText("120"); // stored 0 is off
        nc.bnSendcustom_micro_config(null);
        // The confirmation must be an AlertDialog. If validation refused the send instead, the
        // latest toast text becomes the failure message.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Map<String, String> sent = confirmAndSend(0, R.string.nc_sendsuccessshort);
        assertEquals("33357824", sent.get("command_id"));
        // The first alarm time goes out with a date part followed by the chosen time, and its
        // interval keeps the stored 60.
        assertTrue(sent.get("ALARMDATE_TIME1").endsWith(" 07:05"));
        assertEquals("60", sent.get("ALARM_INTERVAL1"));
        assertEquals("+03:00", sent.get("TIMEZONE")); // the stored zone is the one chosen
    }

    @Test
    public void otherCustomCommandOpensNotificationForm() {
        loadDevices();
        NewShortCommands sc = openShort("105", 6, null);
        row(sc, 5).performClick();
        assertTrue(waitUntil(() -> sc.findViewById(R.id.fcpn_send_btn) != null, 2000));
        assertEquals(View.VISIBLE, sc.findViewById(R.id.fcpn_light_lay).getVisibility()); // firmware 8.5
        ((CheckBox) sc.findViewById(R.id.fcpn_accel_start_move)).setChecked(true);
        sc.findViewById(R.id.fcpn_send_btn).performClick();
        Map<String, String> sent = confirmAndSend(0, R.string.nc_sendsuccessshort);
        assertEquals("33423360", sent.get("command_id"));
        // Only the ticked box goes out as 1, while light_under, which was left alone, goes out as
        // 0.
        assertEquals("1", sent.get("accel_start_move"));
        assertEquals("0", sent.get("light_under"));
    }

    @Test
    public void commandListErrorsAndDescription() {
        loadDevices();
        // The command_list answer is given code 3112, and the screen must show Ошибка 3112 in
        // nsc_listreqmes instead of rows.
        server.setNextCode("monitoring/command_list", 3112);
        NewShortCommands sc = Robolectric.buildActivity(NewShortCommands.class,
                device("101").setClass(app, NewShortCommands.class)).setup().get();
        TextView mes = sc.findViewById(R.id.nsc_listreqmes);
        assertTrue(waitUntil(() -> mes.getVisibility() == View.VISIBLE, 5000));
        assertEquals("Ошибка 3112", mes.getText().toString());

        // A fresh short screen opened after the error gets the normal twelve rows.
        sc = openShort("101", 12, null);
        // Row 0's description button opens CommandInfoActivity with the command's name and
        // description. Row 4 has no description, so its button is GONE.
        row(sc, 0).findViewById(R.id.nci_descbtn).performClick();
        Intent info = shadowOf(app).getNextStartedActivity();
        Activity ci = Robolectric.buildActivity(CommandInfoActivity.class, info).setup().get();
        assertEquals("Запросить местоположение", ((TextView) ci.findViewById(R.id.ci_comname)).getText().toString());
        assertEquals("Устройство пришлёт координаты", ((TextView) ci.findViewById(R.id.ci_cominfo)).getText().toString());
        assertEquals(View.GONE, row(sc, 4).findViewById(R.id.nci_descbtn).getVisibility());

        // Code 2001 on command_send must show the ec2001b toast, send the user to the login screen
        // and leave api_key stored as an empty string.
        server.setNextCode("monitoring/command_send", 2001);
        row(sc, 0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitUntil(() -> app.getString(R.string.ec2001b).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(loginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", prefs.getString("api_key", null));
    }

    @Test
    public void line2SwitchSendsItsCommand() {
        loadDevices();
        // Opening NewCommandsActivity directly with gotocom micro_line2_turnon brings up the
        // confirmation at once, and after sending, the full list of six commands stays on screen.
        Intent in = device("105").setClass(app, NewCommandsActivity.class).putExtra("gotocom", "micro_line2_turnon");
        NewCommandsActivity nc = Robolectric.buildActivity(NewCommandsActivity.class, in).setup().get();
        assertTrue(waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000));
        assertEquals("17765632", confirmAndSend(0, R.string.nc_sendsuccessshort).get("command_id"));
        assertEquals(6, ((ListView) nc.findViewById(R.id.nc_comlist)).getAdapter().getCount());
    }
}
