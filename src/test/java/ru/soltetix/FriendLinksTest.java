/*
 * Exercises the friend-link screens against the test server: FriendLinks lists the links of device
 * 101 ("Car"), and AddEditFriendLink adds or edits one. Every test starts from openLinks, which
 * logs in, builds the list from the extras the device list sends, and waits until two rows are
 * shown; rows and text then read those rows by view id. Actions are driven through the views
 * themselves. Results are checked in three places: the rows after a reload, the latest toast, and
 * the parameters the server recorded for each request path. Replies arrive asynchronously, so they
 * are awaited with waitUntil and a 5-second limit instead of being asserted at once.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FriendLinksTest extends ServerTest {
    /** FriendLinks as the device list's context menu opens it, with its rows loaded. */
    private FriendLinks openLinks() {
        logIn();
        Intent in = new Intent(app, FriendLinks.class).putExtra("devname", "Car").putExtra("devsid", 101L);
        FriendLinks fl = Robolectric.buildActivity(FriendLinks.class, in).setup().get();
        // The rows come from a server reply, so no test may read them until both links are shown.
        assertTrue(waitUntil(() -> rows(fl).getChildCount() == 2, 5000));
        return fl;
    }

    /**
     * Each link becomes one child of this layout, so its child count is the number of links shown,
     * and tests wait on it to know that a reload has finished.
     */
    private static LinearLayout rows(FriendLinks fl) {
        return fl.findViewById(R.id.fl_linkslay);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private boolean toastIs(int res, String tail) {
        String t = ShadowToast.getTextOfLatestToast();
        return t != null && t.equals(app.getString(res) + tail);
    }

    @Test
    public void listToggleSendAndRemove() {
        FriendLinks fl = openLinks();
        // Rows keep the server's order: the first link ("Для семьи") has no expiry, and the second
        // expires 31.12.2030 23:59.
        View first = rows(fl).getChildAt(0), second = rows(fl).getChildAt(1);
        assertEquals("Для семьи", text(first, R.id.fli_name));
        assertEquals(app.getString(R.string.fli_expire0), text(first, R.id.fli_expire));
        assertEquals(app.getString(R.string.fli_expireN) + " 31.12.2030 23:59", text(second, R.id.fli_expire));
        // The shared URL is built on the local test server's address.
        assertTrue(text(first, R.id.fli_url).startsWith("http://127.0.0.1:"));

        ((SwitchCompat) second.findViewById(R.id.fli_state)).setChecked(true);
        // Turning the second link's switch on sends friend_enable with id 6002 and enable 1.
        // Waiting for exactly one request also shows that loading the rows sent none.
        assertTrue(waitUntil(() -> server.requests("user/friend_enable").size() == 1, 5000));
        Map<String, String> en = server.requests("user/friend_enable").get(0);
        assertEquals("6002", en.get("id"));
        assertEquals("1", en.get("enable"));

        ((EditText) first.findViewById(R.id.fli_email)).setText("friend@example.com");
        first.findViewById(R.id.fli_sendmail).performClick();
        // The address passes the local check, and once the server accepts it the toast appends the
        // address to the fl_emailsended text.
        assertTrue(waitUntil(() -> toastIs(R.string.fl_emailsended, " friend@example.com"), 5000));

        ((EditText) first.findViewById(R.id.fli_phone)).setText("+79001234567");
        first.findViewById(R.id.fli_sendphone).performClick();
        assertTrue(waitUntil(() -> toastIs(R.string.fl_phonesended, " +79001234567"), 5000));

        // Delete asks first; only the dialog's positive button sends friend_remove for link 6001,
        // after which the list reloads with one row.
        first.findViewById(R.id.fli_del).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitUntil(() -> rows(fl).getChildCount() == 1, 5000));
        assertEquals("Временная", text(rows(fl).getChildAt(0), R.id.fli_name));
        // After the reload the remaining link is still enabled, so the earlier toggle was stored
        // by the server and not just on the switch.
        assertTrue(((SwitchCompat) rows(fl).getChildAt(0).findViewById(R.id.fli_state)).isChecked()); // as toggled
        assertEquals("6001", server.requests("user/friend_remove").get(0).get("id"));
    }

    @Test
    public void refusedToggleShowsTheLinkAsTheServerHasIt() {
        FriendLinks fl = openLinks();
        // 3113 makes the server refuse the next friend_enable. The screen is expected to reload
        // the list (a second friend_list call), set the switch back to off and show the generic ec
        // toast.
        server.setNextCode("user/friend_enable", 3113);
        ((SwitchCompat) rows(fl).getChildAt(1).findViewById(R.id.fli_state)).setChecked(true);
        assertTrue(waitUntil(() -> server.requests("user/friend_list").size() == 2 && rows(fl).getChildCount() == 2
                && !((SwitchCompat) rows(fl).getChildAt(1).findViewById(R.id.fli_state)).isChecked(), 5000));
        assertEquals(app.getString(R.string.ec), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badAddressesAreRefusedBeforeSending() {
        FriendLinks fl = openLinks();
        View first = rows(fl).getChildAt(0);
        ((EditText) first.findViewById(R.id.fli_email)).setText("friend@");
        first.findViewById(R.id.fli_sendmail).performClick();
        // "friend@" fails the local e-mail check, so fl_wrongmail is shown at once with no reply
        // to wait for.
        assertEquals(app.getString(R.string.fl_wrongmail), ShadowToast.getTextOfLatestToast());
        ((EditText) first.findViewById(R.id.fli_phone)).setText("");
        first.findViewById(R.id.fli_sendphone).performClick();
        // An empty phone is refused locally in the same way.
        assertEquals(app.getString(R.string.fl_wrongphone), ShadowToast.getTextOfLatestToast());
        // an address the server refuses
        ((EditText) first.findViewById(R.id.fli_phone)).setText("+7900");
        first.findViewById(R.id.fli_sendphone).performClick();
        // "+7900" passes the local check but the server refuses it with the ec2103 text; the wait
        // is needed because this one goes out.
        assertTrue(waitUntil(() -> app.getString(R.string.ec2103).equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The malformed e-mail never reached the server.
        assertEquals(0, server.requests("user/friend_send_email").size());
    }

    @Test
    public void addLinkWithoutExpiryThenDuplicate() {
        FriendLinks fl = openLinks();
        // The add item starts AddEditFriendLink. Robolectric does not start activities itself, so
        // the intent is taken and the editor is built from it by hand.
        shadowOf(fl).clickMenuItem(R.id.fl_addlink_menu);
        Intent add = shadowOf(fl).getNextStartedActivity();
        assertEquals(AddEditFriendLink.class.getName(), add.getComponent().getClassName());
        AddEditFriendLink ae = Robolectric.buildActivity(AddEditFriendLink.class, add).setup().get();

        ae.findViewById(R.id.fl_addlink).performClick();
        // An empty name is refused locally with fl_add_emptyname.
        assertEquals(app.getString(R.string.fl_add_emptyname), ShadowToast.getTextOfLatestToast());

        ((EditText) ae.findViewById(R.id.fl_newlink_name)).setText("Соседи");
        ((CheckBox) ae.findViewById(R.id.fl_newlink_expire0)).setChecked(true);
        // With expire0 checked, expire_date is sent as "0"; limited "1" shows that the default
        // type is sent as well.
        ae.findViewById(R.id.fl_addlink).performClick();
        // Success returns to FriendLinks and carries the device's sid 101 back, so the list can be
        // rebuilt for the same device.
        Intent back = nextStartedActivity(5000);
        assertEquals(FriendLinks.class.getName(), back.getComponent().getClassName());
        assertEquals(101L, back.getLongExtra("devsid", -1));
        assertEquals(app.getString(R.string.fl_add_success), ShadowToast.getTextOfLatestToast());
        Map<String, String> req = server.requests("user/friend_add").get(0);
        assertEquals("0", req.get("expire_date"));
        assertEquals("1", req.get("limited"));

        // A list built from the returned intent now holds three rows, with the new link last.
        FriendLinks again = Robolectric.buildActivity(FriendLinks.class, back).setup().get();
        assertTrue(waitUntil(() -> rows(again).getChildCount() == 3, 5000));
        assertEquals("Соседи", text(rows(again).getChildAt(2), R.id.fli_name));

        // the same name again: 1013
        AddEditFriendLink dup = Robolectric.buildActivity(AddEditFriendLink.class, add).setup().get();
        ((EditText) dup.findViewById(R.id.fl_newlink_name)).setText("Соседи");
        // The same start intent is reused. The server answers the duplicate name, and the second
        // recorded friend_add shows that the duplicate was sent rather than stopped locally.
        dup.findViewById(R.id.fl_addlink).performClick();
        assertTrue(waitUntil(() -> app.getString(R.string.fl_add_error_duplicate).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(2, server.requests("user/friend_add").size());
    }

    @Test
    public void editLinkNameTypeAndExpiry() {
        FriendLinks fl = openLinks();
        rows(fl).getChildAt(0).findViewById(R.id.fli_edit).performClick();
        Intent edit = shadowOf(fl).getNextStartedActivity();
        // Edit passes the link's id 6001 as the int extra flid; the editor fills the name and the
        // expiry checkbox from that link.
        assertEquals(6001, edit.getIntExtra("flid", -1));
        AddEditFriendLink ae = Robolectric.buildActivity(AddEditFriendLink.class, edit).setup().get();
        assertEquals("Для семьи", ((EditText) ae.findViewById(R.id.fl_newlink_name)).getText().toString());
        assertTrue(((CheckBox) ae.findViewById(R.id.fl_newlink_expire0)).isChecked());

        ((EditText) ae.findViewById(R.id.fl_newlink_name)).setText("Семья");
        ((Spinner) ae.findViewById(R.id.fl_link_type_sp)).setSelection(0);
        ((CheckBox) ae.findViewById(R.id.fl_newlink_expire0)).setChecked(false);
        ((TextView) ae.findViewById(R.id.fl_expire)).setText("01.02.2031 10:30");
        // Spinner position 0 is sent as limited "1". With expire0 unchecked, the text of fl_expire
        // is sent as the expiry.
        ae.findViewById(R.id.fl_addlink).performClick();
        Intent back = nextStartedActivity(5000);
        assertEquals(FriendLinks.class.getName(), back.getComponent().getClassName());
        assertEquals(app.getString(R.string.fl_edit_success), ShadowToast.getTextOfLatestToast());

        FriendLinks again = Robolectric.buildActivity(FriendLinks.class, back).setup().get();
        assertTrue(waitUntil(() -> rows(again).getChildCount() == 2, 5000));
        View row = rows(again).getChildAt(0);
        assertEquals("Семья", text(row, R.id.fli_name));
        assertEquals(app.getString(R.string.fli_expireN) + " 01.02.2031 10:30", text(row, R.id.fli_expire));
        List<Map<String, String>> reqs = server.requests("user/friend_edit");
        // The date typed as dd.MM.yyyy HH:mm goes out in ISO 8601 with an offset, e.g. 01.02.2031
        // 10:30 becomes 2031-02-01T10:30:00+03:00.
        assertEquals("2031-02-01T10:30:00+03:00", reqs.get(0).get("expire_date"));
        assertEquals("1", reqs.get(0).get("limited"));
    }
}
