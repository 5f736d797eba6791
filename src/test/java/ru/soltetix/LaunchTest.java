/*
 * Checks the LoadingActivity splash: it shows the version string and then starts loginActivity,
 * both when location is already granted and when the user denies it. The second test saves
 * language 0 and expects the Russian version text, so the saved choice is applied before the
 * splash's text is set.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LaunchTest extends ServerTest {
    @Test
    public void splashShowsVersionAndOpensLogin() {
        // Fine location is granted in advance, so no permission request stands between the splash
        // and the login screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertEquals(app.getString(R.string.app_ver, "1.50.5"),
                ((TextView) splash.findViewById(R.id.logoText)).getText().toString());
        Intent next = nextStartedActivity(5000);
        assertEquals(loginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void savedLanguageAppliesAndDenialDialogStillOpensLogin() {
        prefs.edit().putInt("language", 0).commit();
        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertEquals("Версия 1.50.5", ((TextView) splash.findViewById(R.id.logoText)).getText().toString());
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // The denial is fed in by calling onRequestPermissionsResult with the splash's own request
        // code. The splash then explains with permission_explain, and its positive button still
        // leads to login.
        splash.onRequestPermissionsResult(LoadingActivity.APP_PERMISSIONS_REQUEST, asked,
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permission_explain),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = nextStartedActivity(2000);
        assertEquals(loginActivity.class.getName(), next.getComponent().getClassName());
    }
}
