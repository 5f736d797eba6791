package ru.soltetix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.soltetix.DB.SolteTixDB;
import stub.server.MonitoringServer;

/**
 * Base of the job tests: a fresh stand-in server for each test, the app's server setting pointed
 * at it, and waits that run the main looper while the app's background requests finish.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected static final String API_KEY = "demo0000000000000000000000000001";

    protected MonitoringServer server;
    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void startServer() throws IOException {
        server = MonitoringServer.start(0, Paths.get("stubs/server/seed.json"));
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        prefs.edit().putString("server", server.getBaseUrl()).commit();
        // DataUpdater is a process-wide singleton: it must see this test's application.
        DataUpdater.setApplicationContext(app);
    }

    @After
    public void stopServer() {
        // A list screen left open keeps the update loop running into the next test.
        DataUpdater.getsInstance(AppExecutors.getInstance(), app, result -> { }).stopUpdate();
        server.stop();
    }

    /** Stores the seed user's session, as a login with "demo"/"demo" does. */
    protected void logIn() {
        prefs.edit().putString("api_key", API_KEY).putString("user_pwd", "demo")
                .putString("user_login", "demo").putString("user_tz", "+03:00").commit();
    }

    /**
     * Logs in and loads the account's rows into newdevstats as the device list does: the database
     * is opened first, then DataUpdater's update loop runs one round.
     */
    protected void loadDevices() {
        logIn();
        new SolteTixDB(app).close();
        boolean[] done = new boolean[1];
        DataUpdater updater = DataUpdater.getsInstance(AppExecutors.getInstance(), app,
                result -> done[0] |= "ok".equals(result.getStringExtra("result")));
        // a loop that a screen left waiting would not ask again within the time given here
        updater.stopUpdate();
        waitUntil(() -> !DataUpdater.maincyclIsAlive, 5000);
        updater.startUpdate();
        try {
            assertTrue(waitUntil(() -> done[0], 15000));
        } finally {
            updater.stopUpdate();
            waitUntil(() -> !DataUpdater.maincyclIsAlive, 5000);
        }
    }

    /** Runs the main looper, with the clock, until the condition holds; false when time is up. */
    protected static boolean waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The next Activity that the app starts, waiting for it; null when none starts in time. */
    protected Intent nextStartedActivity(long millis) {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, millis);
        return started[0];
    }
}
