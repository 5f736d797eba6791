package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends ServerTest {

    @Test
    public void splashShowsVersionAndOpensLogin() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertEquals(app.getString(R.string.app_ver, "1.50.5"),
                ((TextView) splash.findViewById(R.id.logoText)).getText().toString());
        Intent next = nextStartedActivity(5000);
        assertEquals(loginActivity.class.getName(), next.getComponent().getClassName());
    }
}
