/*
 * Drives loginActivity.loginCheck against the test server and checks where each answer leads: the
 * device list, an error toast or dialog that keeps the screen open, a store link, a notification
 * dialog or a language question. Success is judged by the next started activity, the preferences
 * the login saves (api_key, user_pwd, user_tz and the remember and language flags), and the
 * parameters recorded for user/login, user/notify_noshow and user/edit_lang. Codes forced with
 * setNextCode bring out the special answers: 1002 and 1003 for upgrades, and 2115 and 2116 for the
 * e2115 and e2116 dialogs.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, the login notification and the upgrade answers. */
public class LoginTest extends ServerTest {
    private loginActivity start() {
        return Robolectric.buildActivity(loginActivity.class).setup().get();
    }

    private static void type(loginActivity a, String login, String pwd) {
        ((EditText) a.findViewById(R.id.eUserLogin)).setText(login);
        ((EditText) a.findViewById(R.id.eUserPass)).setText(pwd);
    }

    private AlertDialog alertShown() {
        // Login answers arrive asynchronously, so this waits until the latest dialog is an
        // AlertDialog that is showing.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private void assertOpens(Class<?> cls) {
        Intent next = nextStartedActivity(5000);
        assertEquals(cls.getName(), next.getComponent().getClassName());
    }

    @Test
    public void manualLoginOpensDeviceList() {
        loginActivity login = start();
        type(login, "demo", "demo");
        // loginCheck is called directly with a null view in place of a click source.
        login.loginCheck(null);
        assertOpens(NewSolteTixActivity.class);
        assertEquals(API_KEY, prefs.getString("api_key", ""));
        assertEquals("demo", prefs.getString("user_pwd", ""));
        // The server's time zone, +03:00, is saved along with the key and password.
        assertEquals("+03:00", prefs.getString("user_tz", ""));
        assertTrue(login.isFinishing());
        Map<String, String> req = server.requests("user/login").get(0);
        assertEquals("Android", req.get("os"));
        // Each login sends os "Android" and the app version 1.50.5.
        assertEquals("1.50.5", req.get("ver"));
    }

    @Test
    public void loginErrorsShowMessageAndStay() {
        loginActivity login = start();
        type(login, "demo", "wrong");
        login.loginCheck(null);
        // A wrong password gives the login_error_mes toast and saves no key.
        assertTrue(waitUntil(() -> app.getString(R.string.login_error_mes).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals("", prefs.getString("api_key", ""));

        type(login, "demo", "demo");
        server.setNextCode("user/login", 2115);
        login.loginCheck(null);
        // 2115 shows the e2115 dialog, which is dismissed before the next attempt so alertShown
        // then finds the next dialog.
        assertEquals(app.getString(R.string.e2115), message(alertShown()));
        alertShown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        server.setNextCode("user/login", 2116);
        login.loginCheck(null);
        assertEquals(app.getString(R.string.e2116), message(alertShown()));
        // Neither error started an activity or closed the screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void rememberedLoginLogsInAtNextStart() {
        loginActivity login = start();
        type(login, "demo", "demo");
        ((CheckBox) login.findViewById(R.id.ck_login_passmem)).setChecked(true);
        login.loginCheck(null);
        assertOpens(NewSolteTixActivity.class);

        // A second start logs in by itself with the remembered login: the field is filled and a
        // second user/login is recorded.
        loginActivity next = start();
        assertOpens(NewSolteTixActivity.class);
        assertEquals("demo", ((EditText) next.findViewById(R.id.eUserLogin)).getText().toString());
        assertEquals(2, server.requests("user/login").size());
    }

    @Test
    public void loginWithRememberMeUncheckedForgetsIt() {
        // rememberme_key is set first, so logging in with the box unchecked must clear it.
        prefs.edit().putBoolean("rememberme_key", true).commit();
        loginActivity login = start();
        type(login, "demo", "demo");
        ((CheckBox) login.findViewById(R.id.ck_login_passmem)).setChecked(false);
        login.loginCheck(null);
        assertOpens(NewSolteTixActivity.class);
        assertFalse(prefs.getBoolean("rememberme_key", true));
    }

    @Test
    public void forcedUpgradeOnlyOpensStore() {
        loginActivity login = start();
        type(login, "demo", "demo");
        server.setNextCode("user/login", 1002);
        login.loginCheck(null);
        AlertDialog d = alertShown();
        assertEquals(app.getString(R.string.login_upd_warning_a), message(d));
        // A forced upgrade offers no neutral button. Positive opens the store page for ru.soltetix
        // via ACTION_VIEW and closes the login screen.
        assertFalse(d.getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent store = nextStartedActivity(2000);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getData().toString().contains("id=ru.soltetix"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void optionalUpgradeCancelGoesOn() {
        loginActivity login = start();
        type(login, "demo", "demo");
        server.setNextCode("user/login", 1003);
        login.loginCheck(null);
        AlertDialog d = alertShown();
        assertEquals(app.getString(R.string.login_upd_warning_b), message(d));
        // For an optional upgrade, neutral carries on with the login and saves the key.
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertOpens(NewSolteTixActivity.class);
        assertEquals(API_KEY, prefs.getString("api_key", ""));
    }

    @Test
    public void notificationDontShowAgainIsSentAndLoginGoesOn() {
        server.addLoginNotification(77, "Service works tonight");
        loginActivity login = start();
        type(login, "demo", "demo");
        login.loginCheck(null);
        AlertDialog d = alertShown();
        assertTrue(((TextView) d.findViewById(R.id.login_noteText)).getText().toString().startsWith("Service works tonight"));
        ((CheckBox) d.findViewById(R.id.login_noteHide)).setChecked(true);
        // With "don't show again" checked, notification 77 is sent to notify_noshow and saved as
        // notificationId, and the login goes on.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertOpens(NewSolteTixActivity.class);
        assertEquals("77", server.requests("user/notify_noshow").get(0).get("id"));
        assertEquals(77L, prefs.getLong("notificationId", 0));
        assertEquals(API_KEY, prefs.getString("api_key", ""));
    }

    @Test
    public void notificationWithoutTextStillLogsIn() {
        // A notification with null text shows no dialog and does not hold up the login.
        server.addLoginNotification(78, null);
        loginActivity login = start();
        type(login, "demo", "demo");
        login.loginCheck(null);
        assertOpens(NewSolteTixActivity.class);
        assertEquals(API_KEY, prefs.getString("api_key", ""));
    }

    @Test
    public void keepingDeviceLanguageUpdatesProfile() {
        loginActivity login = start();
        type(login, "owner2", "owner2");
        login.loginCheck(null);
        // owner2's login brings up a language dialog. Its positive button keeps the device
        // language, which is sent as "en", saved as language 1, and lang_not_set is cleared.
        AlertDialog d = alertShown();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertOpens(NewSolteTixActivity.class);
        assertEquals("en", server.requests("user/edit_lang").get(0).get("lang"));
        assertEquals(1, prefs.getInt("language", -1));
        assertFalse(prefs.getBoolean("lang_not_set", true));
    }
}
