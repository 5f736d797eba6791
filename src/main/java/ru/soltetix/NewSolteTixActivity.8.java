package ru.soltetix;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import com.google.gson.stream.JsonReader;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.ClusterListener;
import com.yandex.mapkit.map.ClusterizedPlacemarkCollection;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.mapkit.places.panorama.PanoramaService;
import com.yandex.runtime.image.ImageProvider;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import org.osmdroid.util.GeoPoint;
import ru.soltetix.yakit.YaMarker;
import ru.soltetix.yakit.YaUserData;

public class NewSolteTixActivity extends AppCompatActivity
        implements DataUpdater.DataUpdaterInterface, PanoramaService.SearchListener  {

    private boolean clustersOn;

    private ClusterListener clusterListener;

    /**
     * Shared by both tasks; the worker thread and the UI thread move the same cursor position.
     * Columns used: 0 latitude, 1 longitude, 2 row key, 3 user-data id, 4 accuracy radius, 5
     * angle, 6 state.
     */
    Cursor Mcursor;

    public static Context context;

    MapObjectCollection mapMarkers;

    MapView mapView;
    org.osmdroid.views.MapView osmmap;
    private MapObjectTapListener markerTapListener;

    /**
     * Multiplies the Yandex sector width; larger values make fewer, wider cells.
     */
    private int sectorMagnifier = 1;

    void updateDevicesVector() {
    }

    public void writelog(String t){
    }


    /**
     * Sends a body-less POST and maps the reply. An HTTP 200 returns the JSON "code" field, with
     * 1001 turned into "OK" and a missing code giving "OK". Any other status returns the status
     * number as text. Any exception returns "error.invalid url".
     */
    private String delGroupRequest(String urlString) throws IOException {
        InputStream is = null;

        try {
            URL url = new URL(urlString);
            HttpURLConnection conn;
            // The connection type is picked by the substring "https" anywhere in the URL, not only
            // by the scheme.
            if (url.toString().contains("https")) {
                conn = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection) conn).setRequestMethod("POST");
            } else {
                conn = (HttpURLConnection) url.openConnection();
                ((HttpURLConnection) conn).setRequestMethod("POST");
            }
            // Read timeout 20 s, connect timeout 25 s.
            conn.setReadTimeout(20000 /* milliseconds */);
            conn.setConnectTimeout(25000 /* milliseconds */);
            conn.setDoInput(true);

            // Starts the query
            Log.d("devlistact","send delgroup request "+urlString);
            String resText = "OK";

            conn.connect();
            int response = ((HttpURLConnection) conn).getResponseCode();
            if (response == 200) {
                is = conn.getInputStream();
                Log.d("devlistact", "got response on delgroup");
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                JsonReader reader = new JsonReader(isr);

                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    // JsonReader.nextString also accepts a numeric value, so the code may arrive
                    // as a number or as a string.
                    if (name.equals("code")) {

                        resText = reader.nextString();
                        // code 1001 is reported as success
                        if (resText.equals("1001")) {
                            resText = "OK";
                        }
                    } else {
                        reader.skipValue();
                    }
                }

                reader.endObject();
                reader.close();

                return resText;
            }
            else {
                return String.valueOf(response);
            }

        } catch (Exception er) {
            Log.d("devlistact", er.toString());
        } finally {
            // A failure while closing the stream propagates out as IOException, even after a value
            // has been returned.
            if (is != null) {
                is.close();
            }
        }
        // Reached after any caught exception, not only after a malformed URL.
        return "error.invalid url";

    }

    /**
     * Same request and reply mapping as delGroupRequest: 200 gives the "code" field, with 1001 and
     * a missing code both giving "OK". Other statuses give the number as text, and exceptions give
     * "error.invalid url".
     */
    public String tzChangeRequest(String urlString) throws IOException {
        InputStream is = null;

        try {
            URL url = new URL(urlString);
            HttpURLConnection conn;
            if (url.toString().contains("https")) {
                conn = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection) conn).setRequestMethod("POST");
            } else {
                conn = (HttpURLConnection) url.openConnection();
                ((HttpURLConnection) conn).setRequestMethod("POST");
            }
            conn.setReadTimeout(20000 /* milliseconds */);
            conn.setConnectTimeout(25000 /* milliseconds */);
            conn.setDoInput(true);

            // Starts the query
            Log.d("devlistact","send tzchange request "+urlString);
            String resText = "OK";

            conn.connect();
            int response = ((HttpURLConnection) conn).getResponseCode();
            if (response == 200) {
                is = conn.getInputStream();
                Log.d("devlistact", "got response on tzchange");
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                JsonReader reader = new JsonReader(isr);

                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("code")) {

                        resText = reader.nextString();
                        // code 1001 is reported as success
                        if (resText.equals("1001")) {
                            resText = "OK";
                        }
                    } else {
                        reader.skipValue();
                    }
                }

                reader.endObject();
                reader.close();

                return resText;
            }
            else {
                return String.valueOf(response);
            }

        } catch (Exception er) {
            Log.d("devlistact", er.toString());
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return "error.invalid url";

    }

    /**
     * Groups cursor rows into grid cells of the OSM view. The projection is read on the UI thread
     * in onPreExecute, and the cursor is scanned in doInBackground.
     */
    public class OsmRedoTask extends android.os.AsyncTask<Void, String, String> {
        boolean tanyMarkersExists;
        double  tosmSectorSize;
        int     tcurcenterX, tcurcenterY;
        Map<Long, Vector<Integer>> tintbySector;

        public OsmRedoTask() {
            tintbySector = new HashMap<Long, Vector<Integer>>();
            tcurcenterX = tcurcenterY = 0;
            tanyMarkersExists = false;
        }

        @Override
        protected void onPreExecute() {
            Log.d("devlistact", "osmRedoTask pre");
            DisplayMetrics metrics;
            metrics =  context.getResources().getDisplayMetrics();

            // Sector width is one fifth of the visible longitude span; a 10 degree span gives 2
            // degree cells.
            tosmSectorSize = osmmap.getProjection().getBoundingBox().getLongitudeSpan() / 5;
            GeoPoint osmLatiLong = (GeoPoint) osmmap.getProjection().fromPixels(metrics.widthPixels / 2, metrics.heightPixels / 2);
            tcurcenterX = (int) (osmLatiLong.getLongitude()/tosmSectorSize);
            tcurcenterY = (int) (osmLatiLong.getLatitude()/tosmSectorSize);

            Log.d("devlistact","osmRedotask pre end");
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = "";

            Log.d("devlistact", "osmRedotask do begin");
            try {
                // An empty or null cursor leaves tanyMarkersExists false and the sector map empty,
                // but the result is still "ok".
                if (Mcursor != null && Mcursor.moveToFirst()) {
                    tanyMarkersExists=true;
                    long tsect;
                    do {
                        String s1 = Mcursor.getString(0);
                        String s2 = Mcursor.getString(1);
                        if (s1 != null && !s1.equals("0") && s1.matches(".*\\d+.*")) {
                            if (s2 != null && !s2.equals("0") && s2.matches(".*\\d+.*")) {

                                double x = Double.valueOf(s2);
                                double y = Double.valueOf(s1);
                                int lx = (int) (x / tosmSectorSize);
                                int ly = (int) (y / tosmSectorSize);
                                double deltaX=7;
                                if (lx >= tcurcenterX-deltaX && lx <= tcurcenterX+deltaX && ly>=tcurcenterY-deltaX && ly <=tcurcenterY+deltaX) {
                                    if ((osmmap.getZoomLevel() != osmmap.getMaxZoomLevel()) && clustersOn) {
                                        // Cell key is lx shifted 16 bits in int arithmetic plus
                                        // ly; for example, lx=3 and ly=5 give 196613. It is used
                                        // only below max zoom with clustering on; otherwise column
                                        // 2 keys each row.
                                        tsect = (long) (lx << 16) + ly;
                                    } else {
                                        tsect = Mcursor.getLong(2);
                                    }
                                    Vector<Integer> bs=tintbySector.get(tsect);
                                    if (bs == null) bs=new Vector<Integer>();

                                    // Only the cursor position is stored, not values;
                                    // onPostExecute moves back to it, so the cursor must keep the
                                    // same rows until then.
                                    bs.add(Mcursor.getPosition());
                                    tintbySector.put(tsect,bs);
                                }
                            }
                        }

                    } while (Mcursor.moveToNext());
                }

                Log.d("devlistact", "osmRedotask do end");
                result = "ok";

            } catch (Exception er) {
                Log.d("devlistact", "yaredotask exception:" + er.toString());
            }
            return result;
        }

    }

    /**
     * Groups cursor rows into longitude and latitude grid cells around the camera target and then
     * draws them on the Yandex map. onPreExecute and onPostExecute run on the UI thread, while
     * doInBackground reads the shared Mcursor on a worker thread.
     */
    public class YaRedoTask extends android.os.AsyncTask<Void, String, String> {
        double  tyaSectorSize;
        double  tmetersIn100Pixels;
        int     tcurcenterX, tcurcenterY;
        Map<Long, Vector<Integer>> tintbySector;

        boolean tanyMarkersExists, maxzoom_reached;

        public YaRedoTask() {
            tintbySector = new HashMap<Long, Vector<Integer>>();
            tcurcenterX = tcurcenterY = 0;
            tanyMarkersExists = false;
            maxzoom_reached=false;
        }

        @Override
        protected void onPreExecute() {
            Log.d("devlistact", "yaRedoTask pre");
            DisplayMetrics metrics;
            metrics =  context.getResources().getDisplayMetrics();

            Point pt0=mapView.screenToWorld(new ScreenPoint(100,metrics.heightPixels/2));
            Point pt1=mapView.screenToWorld(new ScreenPoint(100+metrics.widthPixels/5,metrics.heightPixels/2));
            // Sector width is the longitude spanned by one fifth of the screen width, scaled by
            // sectorMagnifier; on a 1080-pixel-wide screen that is the span of 216 pixels.
            tyaSectorSize = sectorMagnifier * (pt1.getLongitude()-pt0.getLongitude());

            Point yaLatiLong = mapView.getMap().getCameraPosition().getTarget();
            tcurcenterX = (int) (yaLatiLong.getLongitude()/tyaSectorSize);
            tcurcenterY = (int) (yaLatiLong.getLatitude()/tyaSectorSize);

            // This is exact float equality, so any zoom below the maximum counts as not reached.
            maxzoom_reached=(mapView.getMap().getCameraPosition().getZoom()==mapView.getMap().getMaxZoom());

            Log.d("devlistact","yaRedotask pre end");
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = "";

            Log.d("devlistact", "yaRedotask do begin");

            try {
                if (Mcursor != null && Mcursor.moveToFirst()) {
                    tanyMarkersExists=true;
                    long tsect;
                    do {
                        String s1 = Mcursor.getString(0); //lati
                        String s2 = Mcursor.getString(1); //longi
                        // Rows with a null coordinate, the literal "0", or no digit are skipped. A
                        // value that has a digit but does not parse throws, which ends the whole
                        // scan in the catch with result "".
                        if (s1 != null && !s1.equals("0") && s1.matches(".*\\d+.*")) {
                            if (s2 != null && !s2.equals("0") && s2.matches(".*\\d+.*")) {
                                double y = Double.valueOf(s1);
                                double x = Double.valueOf(s2);
                                int ly = (int) (y / tyaSectorSize);
                                int lx = (int) (x / tyaSectorSize);
                                double deltaX=7;
                                // Only rows within 7 cells of the center cell, a 15 by 15 cell
                                // window, are kept; rows outside are not drawn at all.
                                if (lx >= tcurcenterX-deltaX && lx <= tcurcenterX+deltaX && ly>=tcurcenterY-deltaX && ly <=tcurcenterY+deltaX) {
                                    // At max zoom, or with clustering off, rows are keyed by
                                    // column 2 instead of by cell, so distinct keys are not merged
                                    // by location.
                                    if (maxzoom_reached || !clustersOn) {
                                        tsect=Mcursor.getLong(2);
                                    }
                                    else {
                                        // The shift runs in int arithmetic before widening, so the
                                        // key is lx times 65536 plus ly; for example, lx=3 and
                                        // ly=5 give 196613. Each key is one grid cell, and all
                                        // rows in a cell become one cluster group.
                                        tsect = (long) (lx << 16) + ly;
                                    }
                                    Vector<Integer> bs=tintbySector.get(tsect);
                                    if (bs == null) bs=new Vector<Integer>();
                                    bs.add(Mcursor.getPosition());
                                    tintbySector.put(tsect,bs);
                                }
                            }
                        }

                    } while (Mcursor.moveToNext());
                }
                Log.d("devlistact", "yaRedotask do end");
                result = "ok";

            } catch (Exception er) {
                Log.d("devlistact", "yaredotask exception:" + er.toString());
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            Log.d("devlistact", "yaRedoTask post begin");
            // When the activity is finishing, the map is left untouched.
            if (isFinishing())
                return;

            // Earlier objects are removed first, so redrawing does not stack duplicate placemarks.
            yaClearObjects();
            ClusterizedPlacemarkCollection devicesclusterizedCollection =
                    mapMarkers.addClusterizedPlacemarkCollection(clusterListener);

            for (Map.Entry<Long,Vector<Integer>> entry : tintbySector.entrySet()) {
                try {
                    Vector<Integer> va = entry.getValue();
                    if (va != null) {

                        int vcnt = va.size();

                        for (Integer il: va) {
                            try {
                                Mcursor.moveToPosition(il);
                                PlacemarkMapObject placemarkMapObject;
                                // A cell with one row gets a plain placemark, plus an accuracy
                                // circle when column 4 is above 0. Cells with several rows go to
                                // the clustered collection.
                                if (va.size() == 1) {
                                    if (Double.valueOf(Mcursor.getString(4)) > 0) {
                                        Circle circle = new Circle(
                                                new Point(Double.valueOf(Mcursor.getString(0)),
                                                        Double.valueOf(Mcursor.getString(1))),
                                                (float) (Float.valueOf(Mcursor.getString(4)).floatValue()));
                                        mapMarkers.addCircle(circle, getResources().getColor((R.color.soltetix_map_aprox_stroke)),
                                                YaMarker.OvalStrokeWidth, getResources().getColor((R.color.soltetix_map_aprox)))
                                                .setZIndex(YaMarker.OvalZ);
                                    }

                                    placemarkMapObject =  mapMarkers.addPlacemark(new Point(Double.valueOf(Mcursor.getString(0)),
                                            Double.valueOf(Mcursor.getString(1))));
                                }
                                else {
                                    placemarkMapObject = devicesclusterizedCollection.addPlacemark(new Point(Double.valueOf(Mcursor.getString(0)),
                                            Double.valueOf(Mcursor.getString(1))));

                                }
                                try {
                                    // Cells with more than 100 rows use the resource icon
                                    // directly, skipping per-row bitmap decoding, rotation and
                                    // compositing.
                                    if (vcnt > 100) {
                                        placemarkMapObject.setIcon(ImageProvider.fromResource(NewSolteTixActivity.context, getMarkerIcon(Mcursor.getInt(Mcursor.getColumnIndex("icon_color")),
                                                Mcursor.getInt(Mcursor.getColumnIndex("icon_type")))));
                                    }
                                    else {
                                        Bitmap bm;
                                        if (Mcursor.getInt(Mcursor.getColumnIndex("icon_type")) == 2) {
                                            bm = BitmapFactory.decodeResource(getResources(), getMarkerIcon(Mcursor.getInt(Mcursor.getColumnIndex("icon_color")),
                                                    Mcursor.getInt(Mcursor.getColumnIndex("icon_type"))));
                                        } else {
                                            Bitmap newReal = BitmapFactory.decodeResource(getResources(), getMarkerArrowIcon((Mcursor.getInt(Mcursor.getColumnIndex("icon_color")))));
                                            double graterY;

                                            switch (Mcursor.getInt(Mcursor.getColumnIndex("icon_type"))) {
                                                case 0: graterY = 0.75; break;
                                                case 9: graterY = 1.06; break;
                                                case 24: graterY = 1.06; break;

                                                case 12: graterY = 1.09; break;
                                                case 13: graterY = 1.09; break;
                                                case 23: graterY = 1.187; break;
                                                case 22: graterY = 1.313; break;
                                                case 21: graterY = 1.156; break;
                                                case 25: graterY = 0.843; break;
                                                default: graterY = 1; break;
                                            }

                                            int tw = newReal.getWidth();
                                            int th = newReal.getHeight();
                                            // The arrow is drawn at the top of a canvas taller
                                            // than itself, so rotating the whole bitmap about its
                                            // center swings the arrow around that center. For
                                            // example, th=40 with graterY 0.75 gives 30, and
                                            // rasy=2*(30+40)=140.
                                            int curvYcorrection = (int) (Math.floor(th * graterY));

                                            int rasy = 2 * (curvYcorrection + th);

                                            bm = Bitmap.createBitmap(tw, rasy, Bitmap.Config.ARGB_8888);

                                            Canvas comboImage = new Canvas(bm);
                                            comboImage.drawBitmap(newReal, 0, 0, null);
                                        }

                                        Matrix matrix = new Matrix();
                                        // Column 5 gives the rotation angle in degrees.
                                        matrix.postRotate(Mcursor.getInt(5));
                                        Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                                        BitmapDrawable dr = new BitmapDrawable(getResources(), rotatedBitmap);

                                        if (Mcursor.getInt(Mcursor.getColumnIndex("icon_type")) == 2) {
                                            placemarkMapObject.setIcon(ImageProvider.fromBitmap(rotatedBitmap));
                                        } else {
                                            int state = Mcursor.getInt(6);
                                            Drawable osmDrawable = getResources().getDrawable(getMarkerIcon(Mcursor.getInt(Mcursor.getColumnIndex("icon_color")),
                                                    Mcursor.getInt(Mcursor.getColumnIndex("icon_type"))));
                                            // Below state 2 the plain icon is used and the rotated
                                            // bitmap built above is left unused. At state 2 or
                                            // higher, the icon is composited over the rotated
                                            // arrow.
                                            if (state < 2) {
                                                placemarkMapObject.setIcon(ImageProvider.fromResource(NewSolteTixActivity.context, getMarkerIcon(Mcursor.getInt(Mcursor.getColumnIndex("icon_color")),
                                                        Mcursor.getInt(Mcursor.getColumnIndex("icon_type")))));
                                            } else {
                                                // This cast throws if the resource is not a bitmap
                                                // drawable. The catch below then leaves the
                                                // placemark without a custom icon, user data or tap
                                                // listener.
                                                Bitmap secondBitmap = ((BitmapDrawable) osmDrawable).getBitmap();

                                                // marker icon drawn centered over the rotated arrow
                                                Bitmap bitmap = Bitmap.createBitmap(Math.max(secondBitmap.getWidth(), rotatedBitmap.getWidth()),
                                                        Math.max(secondBitmap.getHeight(), rotatedBitmap.getHeight()), secondBitmap.getConfig());
                                                Canvas canvas = new Canvas(bitmap);
                                                canvas.drawBitmap(rotatedBitmap, (bitmap.getWidth() - rotatedBitmap.getWidth()) / 2, (bitmap.getHeight() - rotatedBitmap.getHeight()) / 2, null);
                                                canvas.drawBitmap(secondBitmap, (bitmap.getWidth() - secondBitmap.getWidth()) / 2,
                                                        (bitmap.getHeight() - secondBitmap.getHeight()) / 2, null);
                                                placemarkMapObject.setIcon(ImageProvider.fromBitmap(bitmap));
                                            }
                                        }
                                    }


                                    placemarkMapObject.setUserData(new YaUserData(Mcursor.getLong(3)));
                                    placemarkMapObject.addTapListener(markerTapListener);
                                } catch (Exception e) {
                                    Log.d("devlistact", "read device from cursor exc.: " + e.toString());
                                }


                            } catch (Exception e) {
                                Log.d("devlistact", "read device from cursor exc.: " + e.toString());
                            }
                        }

                    }

                } catch (Exception er) {
                    Log.d("devlistact", "yaredotask with exception: " + er.toString());
                }
            }

            // MapKit groups the clustered placemarks using a radius of 30 and a minimum zoom of
            // 15.
            devicesclusterizedCollection.clusterPlacemarks(30, 15);

            Log.d("devlistact", "yaRedoTask post ends");
            }
    }



}
