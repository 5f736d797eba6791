/*
 * Drives the account screens end to end under Robolectric against the server object the base class
 * provides. Each test builds activities, fills fields and calls their click handlers, then checks
 * toasts, dialogs, started intents, saved preferences and the parameters the server recorded.
 * Checks that follow a local validation read the toast directly, while those that depend on a
 * server reply poll with waitUntil because the reply is handled later. Screens are chained by
 * opening each one with the intent the previous one started, so the intent extras are exercised
 * too.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Register, password recovery, about, contact, password change, account removal, profile and settings. */
public class AccountTest extends ServerTest {
    /**
     * setup takes the activity through create, start and resume, so work begun in onCreate, such
     * as network requests, is already under way.
     */
    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The Intent that from starts with its next click, checked to target cls. */
    private Intent started(Activity from, Class<?> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * Unlike started, this waits up to 5 s and is not tied to one activity, for starts that only
     * follow a server reply.
     */
    private Intent nextOpens(Class<?> cls) {
        Intent next = nextStartedActivity(5000);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    private boolean toastIs(int res) {
        // Polls because a toast that follows a request appears only once the reply is handled.
        return waitUntil(() -> app.getString(res).equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    private AlertDialog alertShown() {
        // Returns the latest dialog even if the wait timed out, so a missing alert shows up as a
        // failure in the caller.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog d) {
        // AlertDialog shows its message text in the android.R.id.message view.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void setText(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private loginActivity login() {
        return Robolectric.buildActivity(loginActivity.class).setup().get();
    }

    @Test
    public void registerThenLogInWithNewAccount() {
        loginActivity login = login();
        // Registration runs through loginAboutActivity, reached from the instruction button.
        login.gotoInstruction(null);
        loginAboutActivity reg = open(loginAboutActivity.class, started(login, loginAboutActivity.class));
        reg.gotoQuickReg(null);
        setText(reg, R.id.al_elogin, "newuser");
        setText(reg, R.id.al_epass1, "secret");
        setText(reg, R.id.al_epass2, "secret");
        setText(reg, R.id.al_email, "new@example.com");
        setText(reg, R.id.al_ephone, "+79005550000");
        ((CheckBox) reg.findViewById(R.id.ua_uacheck)).setChecked(true);
        reg.gotoReg(null);
        // A successful registration returns to login, stores the new login and marks it as not yet
        // activated.
        Intent back = nextOpens(loginActivity.class);
        assertEquals("newuser", prefs.getString("user_login", ""));
        assertTrue(prefs.getBoolean("not_activated_login", false));

        // Opening login with the intent registration started shows the after-registration hint and
        // the prefilled login.
        loginActivity again = open(loginActivity.class, back);
        assertEquals(app.getString(R.string.login_after_reg_hint), message(alertShown()));
        assertEquals("newuser", ((EditText) again.findViewById(R.id.eUserLogin)).getText().toString());
        again.loginCheck(null);
        nextOpens(NewSolteTixActivity.class);
        // With the default true, this passes only if the flag was written as false, not merely
        // left absent.
        assertFalse(prefs.getBoolean("not_activated_login", true));
    }

    @Test
    public void registerRefusesBadInputAndTakenLogin() {
        loginAboutActivity reg = open(loginAboutActivity.class, new Intent(app, loginAboutActivity.class));
        reg.gotoQuickReg(null);
        setText(reg, R.id.al_elogin, "demo");
        setText(reg, R.id.al_epass1, "a");
        setText(reg, R.id.al_epass2, "b");
        setText(reg, R.id.al_email, "x@example.com");
        reg.gotoReg(null);
        // Mismatched passwords are caught locally, so the toast is already there without waiting.
        assertEquals(app.getString(R.string.al_pnomatch), ShadowToast.getTextOfLatestToast());
        setText(reg, R.id.al_epass2, "a");
        reg.gotoReg(null);
        // Matching passwords with the agreement box unchecked reveal the agreement hint instead.
        assertEquals(View.VISIBLE, reg.findViewById(R.id.ua_uahint).getVisibility());
        setText(reg, R.id.al_elogin, "Assert");
        ((CheckBox) reg.findViewById(R.id.ua_uacheck)).setChecked(true);
        reg.gotoReg(null);
        // The login Assert is refused locally with ec2102.
        assertEquals(app.getString(R.string.ec2102), ShadowToast.getTextOfLatestToast());
        // None of the three attempts above reached the server.
        assertTrue(server.requests("user/register").isEmpty());

        setText(reg, R.id.al_elogin, "demo");
        reg.gotoReg(null);
        // demo is refused by the server, so this toast needs the wait, and exactly one request was
        // sent.
        assertTrue(toastIs(R.string.ec2101));
        assertEquals(1, server.requests("user/register").size());
    }

    @Test
    public void passwordRecovery() {
        loginActivity login = login();
        login.gotoPwdRe(null);
        newPassRecoveryActivity rec = open(newPassRecoveryActivity.class, started(login, newPassRecoveryActivity.class));
        setText(rec, R.id.npr_email, "nobody@example.com");
        rec.gotoRecovery(null);
        assertTrue(toastIs(R.string.npr_nouser));
        setText(rec, R.id.npr_email, "demo@example.com");
        rec.gotoRecovery(null);
        assertTrue(toastIs(R.string.npr_ok));
        nextOpens(loginActivity.class);
        // Index 1 is the second request, the one for the known address.
        assertEquals("en", server.requests("user/restore").get(1).get("lang"));
    }

    @Test
    public void aboutShowsVersionAndLoginAndOpensAgreement() {
        logIn();
        newAboutActivity about = open(newAboutActivity.class, new Intent(app, newAboutActivity.class).putExtra("from_main", true));
        assertTrue(((TextView) about.findViewById(R.id.na_ver)).getText().toString().endsWith(" 1.50.5"));
        TextView login = about.findViewById(R.id.na_curlog);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertTrue(login.getText().toString().endsWith(" demo"));
        about.gotoUserAgree(null);
        newUserAgreementActivity ua = open(newUserAgreementActivity.class, started(about, newUserAgreementActivity.class));
        LinearLayout rows = ua.findViewById(R.id.ua_lay);
        // The condition never holds, so this is a fixed 300 ms pause while the agreement rows are
        // added.
        waitUntil(() -> false, 300);
        assertTrue(rows.getChildCount() > 2);
        // The heading view shows just the first line of ua_content.
        String first = app.getString(R.string.ua_content).split("\n")[0];
        assertEquals(first, ((TextView) ua.findViewById(R.id.ua_content)).getText().toString());
    }

    @Test
    public void contactSupportWithoutLogin() {
        loginActivity login = login();
        login.gotoConnectUs(null);
        ConnectUsActivity cu = open(ConnectUsActivity.class, started(login, ConnectUsActivity.class));
        // When opened from login, the device spinner is hidden.
        assertEquals(View.GONE, cu.findViewById(R.id.cu_device_spinner).getVisibility());
        setText(cu, R.id.cu_response_dir, "not an address");
        setText(cu, R.id.cu_msg, "Tracker is silent");
        cu.findViewById(R.id.cu_send_btn).performClick();
        // An invalid reply address is rejected before any request.
        assertEquals(app.getString(R.string.cu_dir_wrong), ShadowToast.getTextOfLatestToast());
        setText(cu, R.id.cu_response_dir, "me@example.com");
        setText(cu, R.id.cu_imei, "860000000000001");
        // Forces the next feedback reply to code 1007, which must then be shown in an alert.
        server.setNextCode("user/feedback", 1007);
        cu.findViewById(R.id.cu_send_btn).performClick();
        AlertDialog d = alertShown();
        assertEquals(app.getString(R.string.ec1007), message(d));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        cu.findViewById(R.id.cu_send_btn).performClick();
        // Waits for an alert other than d, so the dismissed error dialog is not mistaken for the
        // success one.
        waitUntil(() -> ShadowDialog.getLatestDialog() != d && ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000);
        AlertDialog ok = alertShown();
        assertEquals(app.getString(R.string.cu_success), message(ok));
        ok.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitUntil(cu::isFinishing, 2000));
        // Index 1 is the retry; index 0 was the request answered with 1007.
        Map<String, String> req = server.requests("user/feedback").get(1);
        assertEquals("me@example.com", req.get("respond_to"));
        assertEquals("860000000000001", req.get("imei"));
        // No device was chosen, so the server device id is sent as 0.
        assertEquals("0", req.get("server_device_id"));
        assertEquals("Tracker is silent", req.get("message"));
    }

    @Test
    public void contactSupportWithoutLoginButSavedProfileDoesNotStayWaiting() {
        // Marks the saved profile as having an e-mail while no user is logged in.
        prefs.edit().putString("user_profile_email", "filled").commit();
        ConnectUsActivity cu = open(ConnectUsActivity.class, new Intent(app, ConnectUsActivity.class));
        // The screen must end with the generic error toast and no wait dialog still showing.
        assertTrue(toastIs(R.string.ec));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void contactSupportFromListPicksDeviceAndProfileAddress() {
        logIn();
        // Both profile fields are marked filled, as ProfileActivity stores them after a load.
        prefs.edit().putString("user_profile_email", "filled").putString("user_profile_phone", "filled").commit();
        ConnectUsActivity cu = open(ConnectUsActivity.class, new Intent(app, ConnectUsActivity.class).putExtra("from_main", true));
        Spinner spinner = cu.findViewById(R.id.cu_device_spinner);
        EditText dir = cu.findViewById(R.id.cu_response_dir);
        // Waits for both the device list and the reply address taken from the server profile.
        assertTrue(waitUntil(() -> spinner.getAdapter() != null && dir.getText().length() > 0, 5000));
        assertEquals("demo@example.com", dir.getText().toString());
        spinner.setSelection(1);
        // Short fixed pause so that the spinner's selection listener runs.
        waitUntil(() -> false, 100);
        // With a device chosen, the IMEI field is hidden.
        assertEquals(View.GONE, cu.findViewById(R.id.cu_imei).getVisibility());
        long sid = ((ru.soltetix.DB.NewDevice) spinner.getSelectedItem()).devsid;
        setText(cu, R.id.cu_msg, "Please help");
        cu.findViewById(R.id.cu_send_btn).performClick();
        assertEquals(app.getString(R.string.cu_success), message(alertShown()));
        Map<String, String> req = server.requests("user/feedback").get(0);
        // With the address taken from the profile, respond_to is sent as 0, and the device id is
        // that of the chosen device.
        assertEquals("0", req.get("respond_to"));
        assertEquals(String.valueOf(sid), req.get("server_device_id"));
        assertEquals(API_KEY, req.get("api_key"));
    }

    @Test
    public void contactSupportWithIncompleteProfileIsNotLeftWaiting() {
        logIn();
        ConnectUsActivity cu = open(ConnectUsActivity.class, new Intent(app, ConnectUsActivity.class).putExtra("from_main", true));
        Spinner spinner = cu.findViewById(R.id.cu_device_spinner);
        assertTrue(waitUntil(() -> spinner.getAdapter() != null, 5000));
        // With nothing saved about the profile, the device list loads, no wait dialog is left open
        // and no user/profile request is made.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(server.requests("user/profile").isEmpty());
    }

    @Test
    public void profileShowsUserAndChangesPassword() {
        logIn();
        ProfileActivity profile = open(ProfileActivity.class, new Intent(app, ProfileActivity.class));
        TextView email = profile.findViewById(R.id.profile_email);
        // The e-mail view fills only after the user/profile reply is handled.
        assertTrue(waitUntil(() -> email.getText().length() > 0, 5000));
        assertEquals("demo", ((TextView) profile.findViewById(R.id.profile_login)).getText().toString());
        assertEquals("demo@example.com", email.getText().toString());
        assertEquals("+79001234567", ((TextView) profile.findViewById(R.id.profile_phone)).getText().toString());

        profile.findViewById(R.id.profile_changepwd_btn).performClick();
        // The change-password screen was started for a result; its intent is kept so the result
        // can be delivered back.
        Intent forResult = shadowOf(profile).getNextStartedActivityForResult().intent;
        ChangepwdActivity cp = open(ChangepwdActivity.class, forResult);
        setText(cp, R.id.changepwd_old, "wrong");
        setText(cp, R.id.changepwd_new, "newpw");
        setText(cp, R.id.changepwd_verify, "newpw");
        cp.ChangePassword(null);
        // A wrong old password is refused locally, and so is the mismatched confirmation below;
        // neither one sends a setpassword request.
        assertEquals(app.getString(R.string.ec2001a), ShadowToast.getTextOfLatestToast());
        setText(cp, R.id.changepwd_old, "demo");
        setText(cp, R.id.changepwd_verify, "other");
        cp.ChangePassword(null);
        assertEquals(app.getString(R.string.changepwd_verify_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests("user/setpassword").isEmpty());

        setText(cp, R.id.changepwd_verify, "newpw");
        cp.ChangePassword(null);
        assertTrue(toastIs(R.string.changepwd_save_ok));
        assertTrue(cp.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cp).getResultCode());
        // Delivers the result to the profile's onActivityResult, which must store the new
        // password.
        shadowOf(profile).receiveResult(forResult, Activity.RESULT_OK, shadowOf(cp).getResultIntent());
        assertEquals("newpw", prefs.getString("user_pwd", ""));

        // A fresh profile load, now posting the new password, still fills the e-mail.
        ProfileActivity again = open(ProfileActivity.class, new Intent(app, ProfileActivity.class));
        assertTrue(waitUntil(() -> ((TextView) again.findViewById(R.id.profile_email)).getText().length() > 0, 5000));
        again.onBackPressed();
        // Back leads to the list, not to the screen that opened the profile.
        assertEquals(NewSolteTixActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void removeAccountFromProfile() {
        logIn();
        ProfileActivity profile = open(ProfileActivity.class, new Intent(app, ProfileActivity.class));
        profile.findViewById(R.id.profile_remove_btn).performClick();
        RemoveAccountActivity rm = open(RemoveAccountActivity.class, started(profile, RemoveAccountActivity.class));
        setText(rm, R.id.rem_acc_pwd, "bad");
        rm.findViewById(R.id.rem_acc_remove_btn).performClick();
        // A wrong password leaves the account and its api_key in place.
        assertTrue(toastIs(R.string.ec1006));
        assertEquals(API_KEY, prefs.getString("api_key", ""));

        setText(rm, R.id.rem_acc_pwd, "demo");
        rm.findViewById(R.id.rem_acc_remove_btn).performClick();
        AlertDialog d = alertShown();
        assertEquals(app.getString(R.string.rem_acc_finish), message(d));
        // The default "x" shows that the key was written as empty rather than removed.
        assertEquals("", prefs.getString("api_key", "x"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        nextOpens(loginActivity.class);

        loginActivity login = login();
        setText(login, R.id.eUserLogin, "demo");
        setText(login, R.id.eUserPass, "demo");
        // The removed account can no longer log in.
        login.loginCheck(null);
        assertTrue(toastIs(R.string.login_error_mes));
    }

    @Test
    public void settingsFromLoginSaveAndReturn() {
        loginActivity login = login();
        shadowOf(login).clickMenuItem(R.id.action_newmain_settings);
        Intent i = started(login, SettingsActivity.class);
        // With the default true, this passes only if the login screen put source as false
        // explicitly.
        assertFalse(i.getBooleanExtra("source", true));
        SettingsActivity set = open(SettingsActivity.class, i);
        // The cluster switch starts checked when the screen is opened from login.
        assertTrue(((SwitchCompat) set.findViewById(R.id.settings_map_cluster)).isChecked());
        String[] maps = app.getResources().getStringArray(R.array.settings_map_source_values);
        ((Spinner) set.findViewById(R.id.settings_map_source)).setSelection(maps.length - 1);
        ((Spinner) set.findViewById(R.id.settings_firstpage)).setSelection(1);
        ((SwitchCompat) set.findViewById(R.id.settings_map_hd)).setChecked(true);
        ((SwitchCompat) set.findViewById(R.id.settings_tablet)).setChecked(true);
        ((SwitchCompat) set.findViewById(R.id.settings_map_cluster)).setChecked(false);
        setText(set, R.id.settings_upd_interval, "45");
        set.onBackPressed();
        assertEquals(loginActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
        assertEquals(maps[maps.length - 1], prefs.getString("map_source", ""));
        assertEquals(1, prefs.getInt("firstpage", 0));
        assertEquals(45, prefs.getInt("upd_interval", 0));
        assertTrue(prefs.getBoolean("map_hd_mode", false));
        assertTrue(prefs.getBoolean("show_as_tablet", false));
        // The default true proves that the changed cluster flag was written.
        assertFalse(prefs.getBoolean("map_cluster_toggle", true));
        // The server field is saved back unchanged as the base URL the test set up.
        assertEquals(server.getBaseUrl(), prefs.getString("server", ""));
    }

    @Test
    public void settingsLanguageAppliesAndBackGoesToList() {
        SettingsActivity set = open(SettingsActivity.class, new Intent(app, SettingsActivity.class).putExtra("source", true));
        ((Spinner) set.findViewById(R.id.settings_language)).setSelection(0);
        // Position 0 differs from the current language, so the listener saves and recreates the
        // screen; the fixed pause lets both run.
        waitUntil(() -> false, 200);
        // The default -1 proves that the language key was written.
        assertEquals(0, prefs.getInt("language", -1));
        set.onBackPressed();
        // With source true, back leads to the list.
        assertEquals(NewSolteTixActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());

    }
}
