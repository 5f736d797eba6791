/*
 * Follows the track feature from the bottom bar through the date picker to the track screen, on
 * both the Yandex map and osmdroid. openYesterdayTrack drives that path. A first track screen,
 * opened with device extras only, finishes at once and starts the picker. The picker's yesterday
 * button starts a second track screen, which is created and shown so its loading begins. Tests
 * then wait for the drawn track and check the request sent, thinned points, the start, end and
 * stop markers, balloons and speed colours. Other tests check the picker's period rule and
 * group-type-2 limit, and logout on an authorisation error code.
 */
package ru.soltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolylineMapObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.soltetix.DB.SolteTixDB;

public class TrackTest extends ServerTest {
    /** The bottom-bar extras for a device, read from its newdevstats row. */
    static Intent deviceExtras(Application app, Class<?> screen, String sid) {
        SolteTixDB db = new SolteTixDB(app);
        Cursor c = db.db.query("newdevstats", new String[]{"_id", "name"}, "sid=?", new String[]{sid}, null, null, null);
        assertTrue(c.moveToFirst());
        Intent intent = new Intent(app, screen).putExtra("sid", sid).putExtra("id", c.getString(0))
                .putExtra("name", c.getString(1)).putExtra("lat", "55.75").putExtra("lng", "37.62")
                .putExtra("imei", "86000000000000" + sid.charAt(2));
        c.close();
        db.close();
        return intent;
    }

    /**
     * Depth-first search returning the first TextView whose text equals the string. contentEquals
     * compares against the CharSequence, so styled text still matches. It returns null when
     * nothing matches, and press then throws rather than failing an assertion.
     */
    static View viewWithText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = viewWithText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    static void press(Activity a, int textId) {
        // performClick returns true only when a click listener ran, so a label with no handler
        // fails here.
        assertTrue(viewWithText(a.getWindow().getDecorView(), a.getString(textId)).performClick());
    }

    /** Bottom bar → picker (parent 1) → "yesterday" → the track screen, built but not yet loaded. */
    private NewTrackActivity openYesterdayTrack(String mapSource, boolean dots) {
        prefs.edit().putString("map_source", mapSource).commit();
        loadDevices();
        NewTrackActivity first = Robolectric.buildActivity(NewTrackActivity.class,
                deviceExtras(app, NewTrackActivity.class, "101")).setup().get();
        assertTrue(first.isFinishing());
        Intent toPicker = shadowOf(app).getNextStartedActivity();
        assertEquals(DateIntPickerActivity.class.getName(), toPicker.getComponent().getClassName());
        assertEquals(1, toPicker.getIntExtra("parent", 0));
        DateIntPickerActivity picker = Robolectric.buildActivity(DateIntPickerActivity.class, toPicker).setup().get();
        ((CheckBox) picker.findViewById(R.id.dp_dots)).setChecked(dots);
        press(picker, R.string.lbl_yesterday);
        Intent toTrack = shadowOf(app).getNextStartedActivity();
        assertEquals(NewTrackActivity.class.getName(), toTrack.getComponent().getClassName());
        assertTrue(toTrack.getBooleanExtra("fortrack", false));
        // The screen is created before being started so that, for osm, its map's data connection
        // is turned off before start and resume can fetch any tiles.
        ActivityController<NewTrackActivity> c = Robolectric.buildActivity(NewTrackActivity.class, toTrack).create();
        if (mapSource.equals("osm")) c.get().osmmap.setUseDataConnection(false);
        return c.start().resume().visible().get();
    }

    @Test
    public void yesterdaysTrackOnTheMapSdk() {
        NewTrackActivity track = openYesterdayTrack("yandex", false);
        // The track has 8 points and one is thinned out, so 7 points give 6 polylines; the single
        // stop becomes one object in mapStops.
        assertTrue(waitUntil(() -> polylines(track).size() == 6 && track.mapStops.getObjects().size() == 1, 15000));
        // Reads the parameters of the first recorded call to the track path.
        Map<String, String> req = server.requests("monitoring/track").get(0);
        assertEquals("101", req.get("server_device_id"));
        assertEquals("0", req.get("nolbs"));
        // 8 points; the second point of the stop lies on the first and is thinned out
        List<PolylineMapObject> lines = polylines(track);
        assertEquals(55.72, lines.get(0).getGeometry().getPoints().get(0).getLatitude(), 1e-9);
        assertEquals(55.735, lines.get(3).getGeometry().getPoints().get(0).getLatitude(), 1e-9);
        assertEquals(55.75, lines.get(5).getGeometry().getPoints().get(1).getLatitude(), 1e-9);
        List<MapObject> objs = track.mapObjects.getObjects();
        // The start and end markers are the last two objects in mapObjects, with the start first.
        PlacemarkMapObject start = (PlacemarkMapObject) objs.get(objs.size() - 2);
        PlacemarkMapObject end = (PlacemarkMapObject) objs.get(objs.size() - 1);
        assertEquals(55.72, start.getGeometry().getLatitude(), 1e-9);
        assertEquals(55.75, end.getGeometry().getLatitude(), 1e-9);
        // tapping the stop and the start opens their balloons
        PlacemarkMapObject stop = (PlacemarkMapObject) track.mapStops.getObjects().get(0);
        stop.tap(stop.getGeometry());
        View balloon = ((PlacemarkMapObject) track.mapBalloons.getObjects().get(0)).getView().getView();
        assertEquals("Стоянка 20 мин", ((TextView) balloon.findViewById(R.id.yk_stopballoon_stop)).getText().toString());
        start.tap(start.getGeometry());
        balloon = ((PlacemarkMapObject) track.mapBalloons.getObjects().get(0)).getView().getView();
        assertEquals(track.getString(R.string.track_trstart), ((TextView) balloon.findViewById(R.id.yk_ti_title)).getText().toString());
        assertEquals("68" + track.getString(R.string.kmph), ((TextView) balloon.findViewById(R.id.yk_ti_maxsp)).getText().toString());
        // the thinning measures the ground: the first two points lie 748 m apart
        assertEquals(747, track.calcDistanse(track.tracks, 0, 1));
        // a tap mid-leg, away from any point, shows the leg's end (47 km/h) averaged with the next point (54 km/h)
        PolylineMapObject leg = lines.get(4);
        List<Point> ends = leg.getGeometry().getPoints();
        // Taps the midpoint of leg 4's two ends; (47 + 54) / 2 = 50.5, which the balloon shows as
        // 50.
        leg.tap(new Point((ends.get(0).getLatitude() + ends.get(1).getLatitude()) / 2, (ends.get(0).getLongitude() + ends.get(1).getLongitude()) / 2));
        balloon = ((PlacemarkMapObject) track.mapBalloons.getObjects().get(0)).getView().getView();
        assertEquals("50 " + track.getString(R.string.kmph), ((TextView) balloon.findViewById(R.id.yk_ts_v)).getText().toString());
    }

    /**
     * Keeps only the polylines of mapTracks, skipping any other object kind, so list indexes count
     * legs only.
     */
    private static List<PolylineMapObject> polylines(NewTrackActivity track) {
        List<PolylineMapObject> lines = new ArrayList<>();
        for (MapObject o : track.mapTracks.getObjects()) if (o instanceof PolylineMapObject) lines.add((PolylineMapObject) o);
        return lines;
    }

    @Test
    public void noticeCodeShowsTheTrackAsDotsOnOsmWithSpeedColours() {
        // Code 1010 on the next track request still lets the track draw, and the nt_withnotice
        // toast appears, as asserted below.
        server.setNextCode("monitoring/track", 1010);
        NewTrackActivity track = openYesterdayTrack("osm", true);
        // Dots are counted only after the end marker is among the overlays.
        assertTrue(waitUntil(() -> track.osmStopMarker != null && track.osmmap.getOverlays().contains(track.osmStopMarker), 15000));
        assertEquals(track.getString(R.string.nt_withnotice), ShadowToast.getTextOfLatestToast());
        String[] colours = track.getResources().getStringArray(R.array.track_speed_colors);
        List<Integer> dots = new ArrayList<>();
        // Dots are recognised as markers whose icon is a ShapeDrawable with a filled paint; their
        // colours are collected in overlay order.
        for (Overlay o : track.osmmap.getOverlays())
            if (o instanceof Marker && ((Marker) o).getIcon() instanceof ShapeDrawable) {
                Paint p = ((ShapeDrawable) ((Marker) o).getIcon()).getPaint();
                if (p.getStyle() == Paint.Style.FILL) dots.add(p.getColor());
            }
        // dots on the inner points; each takes the mean speed to the next point: 50, 27, 20, 43 km/h
        int[] expected = {3, 2, 1, 3};
        assertEquals(expected.length, dots.size());
        for (int i = 0; i < expected.length; i++) assertEquals(Color.parseColor(colours[expected[i]]), (int) dots.get(i));
        assertEquals(55.72, track.osmStartMarker.getPosition().getLatitude(), 1e-9);
        assertEquals(55.75, track.osmStopMarker.getPosition().getLatitude(), 1e-9);
        assertEquals(1, track.osmstopMarks.size());
    }

    /** Sets one of the picker's time buttons through its dialog, as the user does. */
    private static void pickTime(DateIntPickerActivity picker, int button, int hour, int minute) {
        // The click opens the dialog only when the main looper runs. updateTime sets the values
        // and the positive button applies them. The second idle lets the button text update.
        picker.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickerRefusesAnEndBeforeTheStartAndLimitsGroupType2() {
        loadDevices();
        DateIntPickerActivity picker = Robolectric.buildActivity(DateIntPickerActivity.class,
                deviceExtras(app, DateIntPickerActivity.class, "101").putExtra("parent", 1).putExtra("ofdate", "")
                        .putExtra("otdate", "").putExtra("oftime", "").putExtra("ottime", "")).setup().get();
        // colour by speed off: its legend goes, the option stays
        ((CheckBox) picker.findViewById(R.id.dp_color)).setChecked(false);
        // Unchecking writes track_color false to the preferences at once, before any show press.
        assertFalse(prefs.getBoolean("track_color", true));
        assertEquals(View.GONE, picker.findViewById(R.id.dp_srl_lay).getVisibility());
        assertTrue(picker.findViewById(R.id.dp_color).isShown());
        press(picker, R.string.lbl_period);
        pickTime(picker, R.id.dp_bnTime1, 23, 0);
        // An end of 22:30 before a start of 23:00 is refused on show with a toast; no screen
        // starts and the picker stays open.
        pickTime(picker, R.id.dp_bnTime2, 22, 30);
        assertEquals("22:30", ((TextView) picker.findViewById(R.id.dp_bnTime2)).getText().toString());
        press(picker, R.string.lbl_show);
        assertEquals(picker.getString(R.string.dp_wrong_per), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(picker.isFinishing());
        pickTime(picker, R.id.dp_bnTime2, 23, 0);
        press(picker, R.string.lbl_show);
        Intent toTrack = shadowOf(app).getNextStartedActivity();
        assertEquals(NewTrackActivity.class.getName(), toTrack.getComponent().getClassName());
        // An end equal to the start is accepted. The end gets seconds 59, so the period 23:00:00
        // to 23:00:59 covers the whole minute.
        assertEquals("23:00:00", toTrack.getStringExtra("ftime"));
        assertEquals("23:00:59", toTrack.getStringExtra("ttime"));
        // fdate is the first date button's text with dots turned into dashes.
        assertEquals(((TextView) picker.findViewById(R.id.dp_bnDate1)).getText().toString().replace('.', '-'),
                toTrack.getStringExtra("fdate"));

        // a group of type 2 (listed as an object): the picker only tells the limitation
        DateIntPickerActivity limited = Robolectric.buildActivity(DateIntPickerActivity.class,
                deviceExtras(app, DateIntPickerActivity.class, "502").putExtra("parent", 1)).setup().get();
        // For sid 502 the head shows the limitation text. The interval layout is INVISIBLE, so it
        // keeps its space but shows no controls.
        assertEquals(limited.getString(R.string.grouptype2_limitation_tr),
                ((TextView) limited.findViewById(R.id.dp_head)).getText().toString());
        assertEquals(View.INVISIBLE, limited.findViewById(R.id.dp_int_lay).getVisibility());
    }

    @Test
    public void authErrorOnTheTrackLogsOut() {
        loadDevices();
        // Code 2001 answers the next track request.
        server.setNextCode("monitoring/track", 2001);
        // the state screen's "track for this day" link
        Intent day = deviceExtras(app, NewTrackActivity.class, "101").putExtra("fortrack", true)
                .putExtra("fdate", "2024-03-05").putExtra("ftime", "00:00:00")
                .putExtra("tdate", "2024-03-05").putExtra("ttime", "23:59:59");
        // This intent already carries fortrack and a full period, so the screen requests the track
        // directly instead of going through the picker.
        Robolectric.buildActivity(NewTrackActivity.class, day).setup();
        Intent next = nextStartedActivity(15000);
        assertEquals(loginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(app.getString(R.string.ec2001b), ShadowToast.getTextOfLatestToast());
        // date_from joins fdate, ftime and the user_tz "+03:00" stored by logIn: 2024-03-05, T,
        // 00:00:00, then +03:00.
        assertEquals("2024-03-05T00:00:00+03:00", server.requests("monitoring/track").get(0).get("date_from"));
        // The logout leaves api_key as an empty string and removes every newdevstats row, as the
        // count check below confirms.
        assertEquals("", prefs.getString("api_key", null));
        SolteTixDB db = new SolteTixDB(app);
        try (Cursor rows = db.db.query("newdevstats", null, null, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
        db.close();
    }
}
