package ru.soltetix;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.mapkit.places.panorama.PanoramaService;
import com.yandex.mapkit.places.panorama.PanoramaView;
import com.yandex.runtime.image.ImageProvider;
import com.yandex.runtime.ui_view.ViewProvider;

import ru.soltetix.DB.SolteTixDB;
import ru.soltetix.yakit.YaMarker;

/**
 * Shows one device, selected by sid, on a Yandex map as a marker, a balloon and an optional
 * accuracy circle, and can show a street panorama.
 */
public class NewYMactivity extends AppCompatActivity implements
        DataUpdater.DataUpdaterInterface
        , PanoramaService.SearchListener
{
    /**
     * ImageProvider.fromResource reads icons through this static context, so it must be set before
     * a marker with v_state below 2 is drawn.
     */
    public static Context context;

    MapView mapView;
    MapObjectCollection mapObjects;

    SolteTixDB releaseDB;

    YaMarker mMark1;
    PanoramaView panoramaView;
    /**
     * While false, panorama search results are ignored.
     */
    boolean panoramaVisible = false;
    Cursor cursor = null;
    long sid = 0;

    public void InitMap() {
        // Only the row whose sid equals this field is read.
        String whereStmt = "sid=" + String.format("%d", sid);
        try {
            cursor = releaseDB.db.query("newdevstats", null,
                    whereStmt, null, null, null, null);
            // Only the first row is used. On an empty result the first getString throws, the catch
            // below logs it, and the map keeps its previous state.
            cursor.moveToFirst();

            Point markPoint = new Point(Double.valueOf(cursor.getString(cursor.getColumnIndex("lat")))
                    , Double.valueOf(cursor.getString(cursor.getColumnIndex("lng"))));
            // The first call creates the marker and the balloon. Later calls only move them, so
            // both always share one point.
            if (mMark1 == null) {
                mMark1 = new YaMarker(cursor.getLong(cursor.getColumnIndex("sid")));
                mMark1.mMark = mapObjects.addPlacemark(markPoint);
                // User data 0 marks the device marker and 1 the balloon, since both use the same
                // tap listener.
                mMark1.mMark.setUserData(new Integer(0));
                mMark1.mMark.addTapListener(markerTapListener);

                mMark1.mBalloon = mapObjects.addPlacemark(markPoint);
                mMark1.mBalloon.setUserData(new Integer(1));
                mMark1.mBalloon.setZIndex(YaMarker.BalloonZ);
                mMark1.mBalloon.addTapListener(markerTapListener);
            } else {
                mMark1.mMark.setGeometry(markPoint);
                mMark1.mBalloon.setGeometry(markPoint);
            }
            mMark1.mMark.setZIndex(YaMarker.MarkerZ);

            // InitMap always zooms to 15, while PanTo keeps the current zoom.
            mapView.getMap().move(new CameraPosition(markPoint, 15, 0, 0));

            // The accuracy circle and the error line in the balloon appear only for a radius above
            // zero.
            if (Double.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius"))) > 0) {
                if (mMark1.mOval == null) {
                    mMark1.mOval = mapObjects.addCircle(new Circle(markPoint, Float.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius")))),
                            getResources().getColor(R.color.soltetix_map_aprox_stroke),
                            mMark1.OvalStrokeWidth,
                            getResources().getColor(R.color.soltetix_map_aprox));
                } else {
                    mMark1.mOval.setGeometry(new Circle(markPoint, Float.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius")))));
                }
                mMark1.mOval.setZIndex(mMark1.OvalZ);
            }

            Matrix mtx = new Matrix();
            Bitmap photoBitmap;
            if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2)
                photoBitmap = BitmapFactory.decodeResource(getResources()
                    , getMarkerIcon(cursor.getInt(cursor.getColumnIndex("icon_color")), cursor.getInt(cursor.getColumnIndex("icon_type"))));
            else {
                Bitmap bmp = BitmapFactory.decodeResource(getResources()
                        , getMarkerArrowIcon(cursor.getInt(cursor.getColumnIndex("icon_color"))));

                // height factor of the arrow canvas depends on the icon type
                double dy = 1.0;
                // Icon types not listed keep a factor of 1.0.
                switch (cursor.getInt(cursor.getColumnIndex("icon_type"))) {
                    case 0:
                        dy = 0.75;
                        break;
                    case 9:
                        dy = 1.06;
                        break;
                    case 12:
                        dy = 1.09;
                        break;
                    case 13:
                        dy = 1.09;
                        break;
                    case 21:
                        dy = 1.156;
                        break;
                    case 22:
                        dy = 1.313;
                        break;
                    case 23:
                        dy = 1.187;
                        break;
                    case 24:
                        dy = 1.06;
                        break;
                    case 25:
                        dy = 0.843;
                        break;
                }
                // Arrow height plus the scaled gap: for a 40 px arrow and type 0, 40 + floor(40 *
                // 0.75) = 70, and the canvas becomes 140 px tall.
                int height = (int)Math.floor(bmp.getHeight() * dy) + bmp.getHeight();
                // The arrow is drawn at the top of a canvas twice that height, so the canvas
                // centre lies well below the arrow. The arrow therefore sits away from the centre,
                // and after rotation it points along the azimuth once the result is centred on the
                // icon.
                photoBitmap = Bitmap.createBitmap(bmp.getWidth(), height * 2, Bitmap.Config.ARGB_8888);
                Canvas comboImage = new Canvas(photoBitmap);
                comboImage.drawBitmap(bmp, 0f, 0f,  null);
            }

            // Android's postRotate turns clockwise on screen for positive degrees, so azimuth 90
            // moves the arrow to the right side.
            mtx.postRotate(cursor.getInt(cursor.getColumnIndex("azimuth")));
            // Rotating by matrix grows the bitmap to the rotated bounds and keeps the old centre
            // at the new centre.
            Bitmap rotatedBMP = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), mtx, true);

            // For icon type 2 the rotated icon itself is the marker. For other types the rotated
            // arrow is used only when v_state is 2 or more.
            if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2)
                mMark1.mMark.setIcon(ImageProvider.fromBitmap(rotatedBMP));
            else {
                int vState = cursor.getInt(cursor.getColumnIndex("v_state"));
                Drawable d = getResources().getDrawable(getMarkerIcon(cursor.getInt(cursor.getColumnIndex("icon_color")), cursor.getInt(cursor.getColumnIndex("icon_type"))));

                if (vState < 2)
                    mMark1.mMark.setIcon(ImageProvider.fromResource(context, getMarkerIcon(cursor.getInt(cursor.getColumnIndex("icon_color")), cursor.getInt(cursor.getColumnIndex("icon_type")))));
                else {
                    // The cast requires the marker drawable to be a BitmapDrawable. Any other type
                    // throws.
                    Bitmap d0 = ((BitmapDrawable) d).getBitmap();
                    // The canvas is large enough for either image and uses the icon's config.
                    Bitmap result = Bitmap.createBitmap(Math.max(d0.getWidth(), rotatedBMP.getWidth()), Math.max(d0.getHeight(), rotatedBMP.getHeight()), d0.getConfig());
                    Canvas canvas = new Canvas(result);
                    // The arrow is drawn first so the device icon covers it where they overlap.
                    canvas.drawBitmap(rotatedBMP, (result.getWidth() - rotatedBMP.getWidth()) / 2, (result.getHeight() - rotatedBMP.getHeight()) / 2, null);
                    canvas.drawBitmap(d0, (result.getWidth() - d0.getWidth()) / 2, (result.getHeight() - d0.getHeight()) / 2, null);
                    mMark1.mMark.setIcon(ImageProvider.fromBitmap(result));
                }
            }

            View bg = getLayoutInflater().inflate(R.layout.yakit_baloon_layout, null);

            ((TextView)bg.findViewById(R.id.yk_balloon_name)).setText(cursor.getString(cursor.getColumnIndex("name")));

            // _on "1" gives green. "0" gives red if off_30days is "1", otherwise yellow. Any other
            // value keeps the layout's default image.
            if (cursor.getString(cursor.getColumnIndex("_on")).equals("1")) {
                ((ImageView)bg.findViewById(R.id.yk_balloon_simg)).setImageResource(R.drawable.green32);
            } else if (cursor.getString(cursor.getColumnIndex("_on")).equals("0")) {
                if (cursor.getString(cursor.getColumnIndex("off_30days")).equals("1")){
                    ((ImageView)bg.findViewById(R.id.yk_balloon_simg)).setImageResource(R.drawable.red32);
                } else {
                    ((ImageView)bg.findViewById(R.id.yk_balloon_simg)).setImageResource(R.drawable.yellow32);
                }
            }

            ((TextView)bg.findViewById(R.id.yk_balloon_stext)).setText(cursor.getString(cursor.getColumnIndex("timeoff")));

            // Resulting lines: speed text v (unless nodata), then ts, then the GPS source, then
            // the error radius. Example: v "12", ts T, radius "150" give "12\nT\n<gpsfrom>
            // <gps>\n<koord_error> 150<metr>".
            String baloon_text = cursor.getString(cursor.getColumnIndex("ts")) + "\n" +
                    getString(R.string.nm_gpsfrom) + " " + cursor.getString(cursor.getColumnIndex("gps"));
            if (!cursor.getString(cursor.getColumnIndex("v")).equals(getString(R.string.nodata))) {
                baloon_text = cursor.getString(cursor.getColumnIndex("v")) + "\n" + baloon_text;
            }
            if (Double.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius"))) > 0) {
                baloon_text = baloon_text + "\n" +
                        getString(R.string.koord_error) + " " +
                        cursor.getString(cursor.getColumnIndex("lbs_radius")) +
                        getString(R.string.metr);
            }
            ((TextView)bg.findViewById(R.id.yk_balloon_text)).setText(baloon_text);

            String place = cursor.getString(cursor.getColumnIndex("place"));
            // The place row stays as the layout defines it unless place is non-null, non-empty and
            // not nodata.
            if (place != null && !place.isEmpty() && !place.equals(getString(R.string.nodata))) {
                ((TextView)bg.findViewById(R.id.yk_balloon_place)).setText(place);
                ((TextView)bg.findViewById(R.id.yk_balloon_place)).setVisibility(View.VISIBLE);
            }

            // The horizontal anchor of 0.5 centres the balloon over the point.
            mMark1.mBalloon.setView(new ViewProvider(bg), new IconStyle().setAnchor(new PointF(0.5f, YaMarker.anchorY)));
        } catch (Exception e) {
            // Any failure stops the update midway. Changes already made to the marker, circle or
            // camera remain.
            Log.d("mapact","read DB with " + e.toString());
        }
    }

    // Interface for a PanoramaService search response.
    @Override
    public void onPanoramaSearchResult(String panoramaId) {
        // The view is shown only while the panorama is wanted. Results that arrive after it was
        // turned off change nothing.
        if (panoramaVisible) {
            panoramaView.setVisibility(View.VISIBLE);

            panoramaView.getPlayer().openPanorama(panoramaId);
            panoramaView.getPlayer().enableMove();
            panoramaView.getPlayer().enableRotation();
            panoramaView.getPlayer().enableZoom();
            panoramaView.getPlayer().enableMarkers();

            placePanMark(panoramaView.getPlayer().position()); // Show a placemark on map.
        }
    }

    @Override
    public void onPanoramaSearchError(com.yandex.runtime.Error error) {
        Log.d("mapact","panorama search error: " + error.toString());
        // On a failed search the panorama view is hidden whatever panoramaVisible is.
        panoramaView.setVisibility(View.GONE);
    }

    /**
     * The move is skipped only when both coordinates equal nodata. Icon, azimuth and balloon text
     * come from the cursor row read by InitMap, so InitMap must have run first. It also needs
     * mMark1 and cursor to be set. Exceptions are not caught here and reach the caller.
     */
    public void PanTo(String sLat, String sLong) {
        if (!sLat.equals(getString(R.string.nodata)) || !sLong.equals(getString(R.string.nodata))) {
            // These two values are only written to the log.
            String az = String.valueOf(cursor.getInt(cursor.getColumnIndex("azimuth")));
            String azi = String.valueOf(cursor.getInt(cursor.getColumnIndex("v_state")));
            Log.d("mapact", "panto " + sLat + ", " + sLong + ", azimuth " + az + ", v_state " + azi);

            Point markPoint = new Point(Double.valueOf(sLat), Double.valueOf(sLong));
            mMark1.mMark.setGeometry(markPoint);
            mMark1.mBalloon.setGeometry(markPoint);

            mapView.getMap().move(new CameraPosition(markPoint, mapView.getMap().getCameraPosition().getZoom(), 0, 0));

            Matrix mtx = new Matrix();
            Bitmap photoBitmap;
            if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2)
                photoBitmap = BitmapFactory.decodeResource(getResources()
                        , getMarkerIcon(cursor.getInt(cursor.getColumnIndex("icon_color")), cursor.getInt(cursor.getColumnIndex("icon_type"))));
            else {
                Bitmap bmp = BitmapFactory.decodeResource(getResources()
                        , getMarkerArrowIcon(cursor.getInt(cursor.getColumnIndex("icon_color"))));

                // height factor of the arrow canvas depends on the icon type
                double dy = 1.0;
                switch (cursor.getInt(cursor.getColumnIndex("icon_type"))) {
                    case 0:
                        dy = 0.75;
                        break;
                    case 9:
                        dy = 1.06;
                        break;
                    case 12:
                        dy = 1.09;
                        break;
                    case 13:
                        dy = 1.09;
                        break;
                    case 21:
                        dy = 1.156;
                        break;
                    case 22:
                        dy = 1.313;
                        break;
                    case 23:
                        dy = 1.187;
                        break;
                    case 24:
                        dy = 1.06;
                        break;
                    case 25:
                        dy = 0.843;
                        break;
                }
                int height = (int)Math.floor(bmp.getHeight() * dy) + bmp.getHeight();
                photoBitmap = Bitmap.createBitmap(bmp.getWidth(), height * 2, Bitmap.Config.ARGB_8888);
                Canvas comboImage = new Canvas(photoBitmap);
                comboImage.drawBitmap(bmp, 0f, 0f,  null);
            }
            mtx.postRotate(cursor.getInt(cursor.getColumnIndex("azimuth")));
            Bitmap rotatedBMP = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), mtx, true);

            if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2)
                mMark1.mMark.setIcon(ImageProvider.fromBitmap(rotatedBMP));
            else {
                int vState = cursor.getInt(cursor.getColumnIndex("v_state"));
                Drawable d = getResources().getDrawable(getMarkerIcon(cursor.getInt(cursor.getColumnIndex("icon_color")), cursor.getInt(cursor.getColumnIndex("icon_type"))));

                if (vState < 2) {
                    mMark1.mMark.setIcon(ImageProvider.fromResource(context, getMarkerIcon(cursor.getInt(cursor.getColumnIndex("icon_color")), cursor.getInt(cursor.getColumnIndex("icon_type")))));
                } else {
                    Bitmap d0 = ((BitmapDrawable) d).getBitmap();
                    Bitmap result = Bitmap.createBitmap(Math.max(d0.getWidth(), rotatedBMP.getWidth()), Math.max(d0.getHeight(), rotatedBMP.getHeight()), d0.getConfig());
                    Canvas canvas = new Canvas(result);
                    canvas.drawBitmap(rotatedBMP, (result.getWidth() - rotatedBMP.getWidth()) / 2, (result.getHeight() - rotatedBMP.getHeight()) / 2, null);
                    canvas.drawBitmap(d0, (result.getWidth() - d0.getWidth()) / 2, (result.getHeight() - d0.getHeight()) / 2, null);
                    mMark1.mMark.setIcon(ImageProvider.fromBitmap(result));
                }
            }

            if (Double.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius"))) > 0) {
                if (mMark1.mOval == null) {
                    mMark1.mOval = mapObjects.addCircle(new Circle(markPoint, Float.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius")))),
                            getResources().getColor(R.color.soltetix_map_aprox_stroke),
                            mMark1.OvalStrokeWidth,
                            getResources().getColor(R.color.soltetix_map_aprox));
                    // Here the circle's Z index is set only when the circle is created.
                    mMark1.mOval.setZIndex(mMark1.OvalZ);
                } else {
                    mMark1.mOval.setGeometry(new Circle(markPoint, Float.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius")))));
                }
            }

            View bg = getLayoutInflater().inflate(R.layout.yakit_baloon_layout, null);

            ((TextView)bg.findViewById(R.id.yk_balloon_name)).setText(cursor.getString(cursor.getColumnIndex("name")));

            if (cursor.getString(cursor.getColumnIndex("_on")).equals("1")) {
                ((ImageView)bg.findViewById(R.id.yk_balloon_simg)).setImageResource(R.drawable.green32);
            } else if (cursor.getString(cursor.getColumnIndex("_on")).equals("0")) {
                if (cursor.getString(cursor.getColumnIndex("off_30days")).equals("1")){
                    ((ImageView)bg.findViewById(R.id.yk_balloon_simg)).setImageResource(R.drawable.red32);
                } else {
                    ((ImageView)bg.findViewById(R.id.yk_balloon_simg)).setImageResource(R.drawable.yellow32);
                }
            }

            ((TextView)bg.findViewById(R.id.yk_balloon_stext)).setText(cursor.getString(cursor.getColumnIndex("timeoff")));

            String baloon_text = cursor.getString(cursor.getColumnIndex("ts")) + "\n" +
                    getString(R.string.nm_gpsfrom) + " " + cursor.getString(cursor.getColumnIndex("gps"));
            if (!cursor.getString(cursor.getColumnIndex("v")).equals(getString(R.string.nodata))) {
                baloon_text = cursor.getString(cursor.getColumnIndex("v")) + "\n" + baloon_text;
            }
            if (Double.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius"))) > 0) {
                baloon_text = baloon_text + "\n" +
                        getString(R.string.koord_error) + " " +
                        cursor.getString(cursor.getColumnIndex("lbs_radius")) +
                        getString(R.string.metr);
            }
            ((TextView)bg.findViewById(R.id.yk_balloon_text)).setText(baloon_text);

            String place = cursor.getString(cursor.getColumnIndex("place"));
            if (place != null && !place.isEmpty() && !place.equals(getString(R.string.nodata))) {
                ((TextView)bg.findViewById(R.id.yk_balloon_place)).setText(place);
                ((TextView)bg.findViewById(R.id.yk_balloon_place)).setVisibility(View.VISIBLE);
            }

            mMark1.mBalloon.setView(new ViewProvider(bg), new IconStyle().setAnchor(new PointF(0.5f, YaMarker.anchorY)));
        }
    }
}
