package ru.soltetix;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;
import java.util.concurrent.TimeUnit;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

import ru.soltetix.DB.SolteTixDB;
import ru.soltetix.osm.AFOsmMarker;

public class OSMMapActivity extends AppCompatActivity implements
        DataUpdater.DataUpdaterInterface {

    static Handler reloadHandlerM;
    static ProgressDialog waitd;
    public static Context context;
    MapView osmmap;
    IMapController osmmapController;
    SolteTixDB releaseDB;
    Thread reloadTimerM;
    public static boolean loadtimer_flM;
    private LocationManager locationManager;
    SlidingPaneLayout slidelay;
    Cursor cursor = null;
    AFOsmMarker osmMark1;
    boolean isTablet = false;

    /**
     * Moves the map and the single device marker to lat/lng and rebuilds the marker from the
     * cursor's current row, so the cursor must already sit on a valid row. Returns without changes
     * if either coordinate is the "no data" string.
     */
    public void PanTo(String lat, String lng) {
        Drawable markerD = null;
        Bitmap markerB = null;
        if (lat.equals(getString(R.string.nodata))
                || lng.equals(getString(R.string.nodata))) {
            return;
        }
        osmmapController.animateTo(new GeoPoint(Double.valueOf(lat), Double.valueOf(lng)));
        Log.d("osmmap", "panto " + lat + ", " + lng);

        osmMark1.setPosition(new GeoPoint(Double.valueOf(lat), Double.valueOf(lng)));
        //An icon:
        Bitmap bmp = null;
        // Every icon type except 2 gets a direction arrow that is drawn over the marker later.
        // Type 2 uses the marker image itself as the rotated icon.
        if (cursor.getInt(cursor.getColumnIndex("icon_type")) != 2) {
            bmp = BitmapFactory.decodeResource(getResources(),
                    getMarkerArrowIcon(cursor.getInt(cursor.getColumnIndex("icon_color"))));
            // ratio of the extra transparent space below the arrow to the arrow height
            double heightRatio;
            switch (cursor.getInt(cursor.getColumnIndex("icon_type"))) {
                case 0:
                    heightRatio = 0.75;
                    break;
                case 9:
                    heightRatio = 1.06;
                    break;
                case 12:
                    heightRatio = 1.09;
                    break;
                case 13:
                    heightRatio = 1.09;
                    break;
                case 21:
                    heightRatio = 1.156;
                    break;
                case 22:
                    heightRatio = 1.313;
                    break;
                case 23:
                    heightRatio = 1.187;
                    break;
                case 24:
                    heightRatio = 1.06;
                    break;
                case 25:
                    heightRatio = 0.843;
                    break;
                default:
                    heightRatio = 1.0;
            }
            // The arrow is drawn at the top of a taller transparent bitmap, so rotating the whole
            // bitmap swings the arrow around a point below it. For example, a 40 px arrow with
            // type 0 gives 2 * (40 + 30) = 140 px of height.
            Bitmap outBmp = Bitmap.createBitmap(bmp.getWidth(),
                    2 * (bmp.getHeight() + (int) Math.floor(heightRatio * bmp.getHeight())),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(outBmp);
            canvas.drawBitmap(bmp, 0, 0, null);
            bmp = outBmp;
        } else {
            bmp = BitmapFactory.decodeResource(getResources(),
                    getMarkerIcon(cursor.getInt(cursor.getColumnIndex("icon_color")),
                            cursor.getInt(cursor.getColumnIndex("icon_type"))));
        }
        //Turn icon:
        Matrix matrix = new Matrix();
        // The azimuth is applied in degrees around the bitmap's centre. The padding above decides
        // how far the arrow lands from the marker once both are centred together.
        matrix.postRotate(cursor.getInt(cursor.getColumnIndex("azimuth")));
        Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0,
                bmp.getWidth(), bmp.getHeight(), matrix, true);

        Drawable d = new BitmapDrawable(getResources(), rotatedBitmap);
        //Marker icon:
        {
            Resources res = context.getResources();
            markerD = (res.getDrawable(getMarkerIcon(cursor.getInt(cursor.getColumnIndex("icon_color")),
                    cursor.getInt(cursor.getColumnIndex("icon_type")))));
            markerB = ((BitmapDrawable) markerD).getBitmap();
        }
        //Draw icon:
        if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2) {
            osmMark1.setIcon(d);
        } else {
            if (cursor.getInt(cursor.getColumnIndex("v_state")) < 2) {
                osmMark1.setIcon(markerD);
            } else {
                // When v_state is 2 or more, the rotated arrow and the marker are centred on one
                // canvas sized to the larger of the two. The marker is drawn last so it stays on
                // top.
                Bitmap resultBitmap = Bitmap.createBitmap(Math.max(markerB.getWidth(), rotatedBitmap.getWidth()),
                        Math.max(markerB.getHeight(), rotatedBitmap.getHeight()), markerB.getConfig());
                Canvas canvas = new Canvas(resultBitmap);
                canvas.drawBitmap(rotatedBitmap,
                        (resultBitmap.getWidth() - rotatedBitmap.getWidth()) / 2,
                        (resultBitmap.getHeight() - rotatedBitmap.getHeight()) / 2, null);
                canvas.drawBitmap(markerB, (resultBitmap.getWidth() - markerB.getWidth()) / 2,
                        (resultBitmap.getHeight() - markerB.getHeight()) / 2, null);
                osmMark1.setIcon(new BitmapDrawable(getResources(), resultBitmap));
            }
        }
        if (cursor.getString(cursor.getColumnIndex("_on")).equals("1")) {
            osmMark1.setImage(context.getResources().getDrawable(
                    R.drawable.green32));
        } else if (cursor.getString(cursor.getColumnIndex("_on")).equals("1")
                && cursor.getString(cursor.getColumnIndex("off_30days")).equals("1")) {
            osmMark1.setImage(context.getResources().getDrawable(
                    R.drawable.red32));
        } else if (cursor.getString(cursor.getColumnIndex("_on")).equals("1")) {
            osmMark1.setImage(context.getResources().getDrawable(
                    R.drawable.yellow32));
        }
        osmMark1.setSubDescription(cursor.getString(cursor
                .getColumnIndex("timeoff")));
        ((SoltetixInfoWindow) osmMark1.getInfoWindow()).setCoordStr(getString(R.string.nm_gpsfrom) + " " +
                cursor.getString(cursor.getColumnIndex("gps")));
        ((SoltetixInfoWindow) osmMark1.getInfoWindow()).setTs(cursor.getString(cursor
                .getColumnIndex("ts")));
        ((SoltetixInfoWindow) osmMark1.getInfoWindow()).setV(cursor.getString(cursor
                .getColumnIndex("v")));
        // A positive lbs_radius means the position is approximate, so the info window shows the
        // error in metres. Otherwise the accuracy line is hidden.
        if (Double.valueOf(cursor.getString(cursor
                .getColumnIndex("lbs_radius"))) > 0) {
            ((SoltetixInfoWindow) osmMark1.getInfoWindow()).setLbsStr(getString(R.string.koord_error) + " " + cursor.getString(cursor
                    .getColumnIndex("lbs_radius")) + getString(R.string.metr), true);
        } else {
            ((SoltetixInfoWindow) osmMark1.getInfoWindow()).setLbsStr("", false);
        }
        {
            String place = cursor.getString(cursor
                    .getColumnIndex("place"));
            // An empty, null or "no data" place leaves the previously set place in the info window
            // unchanged.
            if (place != null && !place.isEmpty() && !place.equals(getString(R.string.nodata))) {
                ((SoltetixInfoWindow) osmMark1.getInfoWindow()).setPlace(place);
            }
        }
        // An open info window only picks up the new texts after it is closed and shown again.
        if (osmMark1.isInfoWindowShown()) {
            osmMark1.closeInfoWindow();
            osmMark1.showInfoWindow();
        }
        osmmap.invalidate();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("osmmap", "map resume");
        loadtimer_flM = true;

        // A new timer thread is created only when the previous one has ended. The previous one
        // ends within about a second of loadtimer_flM turning false in onStop or onDestroy.
        if (!reloadTimerM.isAlive()) {
            reloadTimerM = new Thread(new Runnable() {
                public void run() {
                    int UPD_INTERVAL = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).
                            getInt("upd_interval", Integer.valueOf(getString(R.string.default_upd_interval)));
                    try {
                        // Counts whole seconds and sends message 3 when the count reaches
                        // upd_interval, then starts again from 0. With 30, a reload is requested
                        // about every 30 s. The flag is static, so clearing it from any instance
                        // stops the loop.
                        for (int i = 0; loadtimer_flM; ) {
                            // update with timer:
                            if (loadtimer_flM && i == UPD_INTERVAL) {
                                i = 0;
                                Log.d("osmmap", "inside timer:" + reloadTimerM.getName());
                                reloadHandlerM.sendEmptyMessage(3);
                            }
                            TimeUnit.SECONDS.sleep(1);
                            i++;
                        }
                    } catch (InterruptedException e) {
                        Log.d("osmmap", "timer with" + e.toString());
                    }
                    catch (Exception e) {
                        Log.d("osmmap", "timer with" + e.toString());
                    }
                    Log.d("osmmap", "exit timer:" + reloadTimerM.getName());
                }
            });
            reloadTimerM.start();
        }
        //Pan center:
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    if (cursor != null && !cursor.isClosed()) {
                        osmmapController.setCenter(new GeoPoint(Double.valueOf(cursor.getString(
                                cursor.getColumnIndex("lat"))), Double.valueOf(cursor.getString(
                                cursor.getColumnIndex("lng")))));
                        if (cursor.getString(
                                cursor.getColumnIndex("lbs_radius")) != null
                                && !cursor.getString(
                                cursor.getColumnIndex("lbs_radius")).equals("")) {
                            // Builds a box of lbs_radius metres around the point, at about
                            // 0.0000089 degrees of latitude per metre. The longitude span is
                            // widened by 1/cos(latitude), with 0.018 roughly converting degrees to
                            // radians. For example, 1000 m at latitude 55 gives ±0.0089° of
                            // latitude and about ±0.0162° of longitude.
                            Double radius = Double.valueOf(cursor.getString(
                                    cursor.getColumnIndex("lbs_radius")));
                            Double north = Double.valueOf(cursor.getString(
                                    cursor.getColumnIndex("lat"))) + (radius * 0.0000089);
                            Double south = Double.valueOf(cursor.getString(
                                    cursor.getColumnIndex("lat"))) - (radius * 0.0000089);
                            Double east = Double.valueOf(cursor.getString(
                                    cursor.getColumnIndex("lng"))) + (radius * 0.0000089) / Math.cos(
                                    0.018 * Double.valueOf(cursor.getString(cursor.getColumnIndex("lat"))));
                            Double west = Double.valueOf(cursor.getString(
                                    cursor.getColumnIndex("lng"))) - (radius * 0.0000089) / Math.cos(
                                    0.018 * Double.valueOf(cursor.getString(cursor.getColumnIndex("lat"))));
                            BoundingBox bb = new BoundingBox(north, east, south, west);
                            osmmap.zoomToBoundingBox(bb, false);
                        }
                    }
                } catch (Exception e) {
                    Log.d("osmmap", "error read db: " + e.toString());
                }
                osmmap.invalidate();
            }
        }, 300);
        //Update data:
        reloadHandlerM.sendEmptyMessage(5);
        //Start track location changes:
        try {
            this.startRequestLocation();
        } catch (Exception e) {
            Log.d("osmmap", "try start locations update with exc." + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        loadtimer_flM = false;
        Log.d("osmmap", "map destroy");
        if (waitd != null) {
            waitd.dismiss();
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        if (releaseDB.db.isOpen()) {
            releaseDB.close();
        }
        SharedPreferences.Editor ed;
        ed = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();
        // The slide pane only exists on tablets, so its open state is saved only there.
        if (isTablet) {
            ed.putBoolean("open_state_pane", slidelay.isOpen());
            ed.commit();
        }
        if (locationListener != null) {
            locationListener = null;
        }
        if (locationManager != null) {
            locationManager = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStop() {
        Log.d("osmmap", "stop map");
        // The timer and location updates stop here rather than in onDestroy, so a hidden map does
        // no polling. onResume starts both again.
        loadtimer_flM = false;
        stopRequestLocation();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back always returns to NewSolteTixActivity and closes the map, instead of popping the
        // back stack.
        Intent intent = new Intent(context, NewSolteTixActivity.class);
        startActivity(intent);
        this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Every menu item, including the home/up button, acts as Back.
        this.onBackPressed();
        return true;
    }

    // listener for command button click:
    public void bnCommandAction(View v) {
        try {
            // Uses the first row of the cursor. Ids are passed as strings, and the map is closed
            // after the new screen opens.
            if (cursor.moveToFirst()) {
                Intent intent = new Intent(context, NewShortCommands.class);
                intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
                intent.putExtra("sid", String.valueOf(cursor.getInt(cursor.getColumnIndex("sid"))));
                intent.putExtra("id", String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                intent.putExtra("lat", cursor.getString(cursor.getColumnIndex("lat")));
                intent.putExtra("lng", cursor.getString(cursor.getColumnIndex("lng")));
                intent.putExtra("imei", cursor.getString(cursor.getColumnIndex("imei")));
                startActivity(intent);
                finish();
            }
        } catch (Exception e) {
            Log.d("osmmap", "map try gotoCommand with:" + e.toString());
        }
    }
    // listener for track button click:
    public void bnTrackAction(View v) {
        try {
            // Same extras as the command screen, but opens the track view for the first row.
            if (cursor.moveToFirst()) {
                Intent intent = new Intent(context, NewTrackActivity.class);
                intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
                intent.putExtra("sid", String.valueOf(cursor.getInt(cursor.getColumnIndex("sid"))));
                intent.putExtra("id", String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                intent.putExtra("lat", cursor.getString(cursor.getColumnIndex("lat")));
                intent.putExtra("lng", cursor.getString(cursor.getColumnIndex("lng")));
                intent.putExtra("imei", cursor.getString(cursor.getColumnIndex("imei")));
                startActivity(intent);
                finish();
            }
        } catch (Exception e) {
            Log.d("osmmap", "map try gotoTrack with:" + e.toString());
        }
    }

}
