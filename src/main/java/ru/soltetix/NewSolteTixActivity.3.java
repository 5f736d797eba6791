package ru.soltetix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PointF;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.Cluster;
import com.yandex.mapkit.map.ClusterListener;
import com.yandex.mapkit.map.ClusterTapListener;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.mapkit.places.panorama.PanoramaService;
import com.yandex.runtime.ui_view.ViewProvider;

import org.osmdroid.api.IMapController;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

import ru.soltetix.DB.SolteTixDB;
import ru.soltetix.yakit.YaClusterImageProvider;
import ru.soltetix.yakit.YaMarker;
import ru.soltetix.yakit.YaUserData;

/**
 * Activity that shows devices on one of two map engines, chosen by mapsource: "yandex" for MapKit
 * or "osm" for osmdroid.
 */
public class NewSolteTixActivity extends AppCompatActivity implements DataUpdater.DataUpdaterInterface,
        PanoramaService.SearchListener  {

    public static Context context;
    public boolean isTablet = false;
    private int localeIndex;

    SolteTixDB releaseDB;

    MapView mapView;
    IMapController osmmapController;
    MapObjectCollection mapBalloons;
    private ClusterTapListener clusterTapListener;
    private ClusterListener clusterListener;
    private MapObjectTapListener balloonTapListener;
    private MapObjectTapListener markerTapListener;
    /**
     * Sid of the device whose balloon is open; 0 means no balloon is open.
     */
    long lastTappedId;

    private LocationManager locationManager;

    Handler osmRedoHandler;
    /**
     * Center sector at the last redraw. The scroll handler compares the current center sector
     * against this and the one below.
     */
    int oldSC_X;
    int oldSC_Y;

    private boolean isSat;

    boolean spanonce;

    public String mapsource="";
    public boolean osmNew2000=false;

    org.osmdroid.views.MapView osmmap;
    ScaleBarOverlay scaleBarOverlay;
    Marker myLocMark;
    /**
     * Sets up listeners for the engine named by mapsource. For "yandex" it only builds the
     * listener objects, and clusterTapListener is attached later, in onClusterAdded. For "osm",
     * osmmap and osmmapController must be set before this call. Any other value only fetches the
     * location manager.
     */
    public void InitMap() {
        spanonce=false;

        if(mapsource.equals("yandex")) {

            clusterTapListener = new ClusterTapListener() {
                @Override
                public boolean onClusterTap(Cluster cluster) {
                    // Bounds start at opposite extremes so the first placemark replaces all four.
                    double maxLat = -Double.MAX_VALUE;
                    double minLat = Double.MAX_VALUE;
                    double maxLon = -Double.MAX_VALUE;
                    double minLon = Double.MAX_VALUE;

                    for (PlacemarkMapObject ppl : cluster.getPlacemarks()) {
                        maxLat = Math.max(ppl.getGeometry().getLatitude(), maxLat);
                        minLat = Math.min(ppl.getGeometry().getLatitude(), minLat);
                        maxLon = Math.max(ppl.getGeometry().getLongitude(), maxLon);
                        minLon = Math.min(ppl.getGeometry().getLongitude(), minLon);
                    }

                    // fit the cluster's bounding box, then zoom out one step
                    mapView.getMap().move(
                            mapView.getMap().cameraPosition(new BoundingBox(new Point(minLat, minLon), new Point(maxLat, maxLon))),
                            new com.yandex.mapkit.Animation(Animation.Type.LINEAR, 2), new Map.CameraCallback() {
                                @Override
                                public void onMoveFinished(boolean finished) {
                                    // Runs only after the fit has finished, so it reads the fitted
                                    // camera and steps one zoom level out. For example, 14.6
                                    // becomes 13.6, which keeps edge placemarks off the screen
                                    // border. Tilt and azimuth reset to 0.
                                    mapView.getMap().move(new com.yandex.mapkit.map.CameraPosition(
                                                    mapView.getMap().getCameraPosition().getTarget(),
                                                    (float) mapView.getMap().getCameraPosition().getZoom() - 1,
                                                    0,
                                                    0),
                                            new com.yandex.mapkit.Animation(Animation.Type.LINEAR, 2), null);
                                }
                            });

                    // Returning true consumes the tap, so the map does not handle it further.
                    return true;
                }
            };

            clusterListener = new ClusterListener() {
                @Override
                public void onClusterAdded(Cluster cluster) {
                    // The icon label is the cluster size, so a cluster of 12 placemarks shows
                    // "12".
                    cluster.getAppearance().setIcon(new YaClusterImageProvider(context, Integer.toString(cluster.getSize())));
                    cluster.addClusterTapListener(clusterTapListener);
                }
            };

            balloonTapListener = new MapObjectTapListener() {
                @Override
                public boolean onMapObjectTap(MapObject mapObject, Point point) {
                    try {
                        // Balloon user data is the long sid set when the balloon is created. Any
                        // other type is logged and the tap is still consumed.
                        long id = (long) mapObject.getUserData();
                        gotoDevState(id);
                    } catch (Exception e) {
                        Log.d("devlistact", "balloon tap exception: "+e.toString());
                    }

                    return true;
                }
            };

            markerTapListener = new MapObjectTapListener() {
                @Override
                public boolean onMapObjectTap(MapObject mapObject, Point point) {
                    YaUserData ud;
                    try {
                        // Marker user data must be YaUserData; otherwise the tap is logged and
                        // consumed with no balloon.
                        ud = (YaUserData) mapObject.getUserData();
                    } catch (Exception e) {
                        Log.d("devlistact", "tap ya marker with exc.: "+e.toString());
                        return true;
                    }
                    // Every marker tap clears the balloons, so at most one balloon is visible.
                    mapBalloons.clear();
                    SolteTixDB db = new SolteTixDB(context);
                    // The column indexes read below follow this array: 1 name, 2 _on, 3
                    // off_30days, 4 timeoff, 5 gps, 6 ts, 7 v, 8 group_type, 9 place, 10
                    // lbs_radius.
                    Cursor cursor = releaseDB.db.query("newdevstats",
                            new String[]{"sid", "name", "_on", "off_30days", "timeoff", "gps", "ts", "v", "group_type", "place", "lbs_radius"},
                            "sid=" + String.valueOf(ud.id), null, null, null, null);
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {

                        // Tapping the same marker again leaves the balloon cleared and resets
                        // lastTappedId, so a third tap opens it again.
                        if (lastTappedId != ud.id) {
                            lastTappedId = ud.id;
                            PlacemarkMapObject pl = mapBalloons.addPlacemark(point);
                            pl.setZIndex(YaMarker.BalloonZ);
                            pl.setUserData(ud.id);

                            View view = getLayoutInflater().inflate(R.layout.yakit_baloon_layout, null);

                            ((TextView) view.findViewById(R.id.yk_balloon_name)).setText(cursor.getString(1));

                            // "1" shows green. "0" shows red when off for 30 days and yellow
                            // otherwise. Any other value keeps the layout's image.
                            if (cursor.getString(2).equals("1"))   //on
                                ((ImageView) view.findViewById(R.id.yk_balloon_simg)).setImageResource(R.drawable.green32);
                            else if (cursor.getString(2).equals("0")) {
                                if (cursor.getString(3).equals("1"))   //off_30days
                                    ((ImageView) view.findViewById(R.id.yk_balloon_simg)).setImageResource(R.drawable.red32);
                                else
                                    ((ImageView) view.findViewById(R.id.yk_balloon_simg)).setImageResource(R.drawable.yellow32);
                            }

                            ((TextView) view.findViewById(R.id.yk_balloon_stext)).setText(cursor.getString(4));

                            // Yields "ts\n<gps from> gps", with v prepended as the first line
                            // unless it equals the nodata string.
                            String balltext = cursor.getString(6) + "\n" + getString(R.string.nm_gpsfrom) + " " + cursor.getString(5);
                            if (!cursor.getString(7).equals(getString(R.string.nodata)))
                                balltext = cursor.getString(7) + "\n" + balltext;

                            // A positive radius adds a coordinate-error line; for example, 150
                            // gives "<error> 150<m>".
                            double lbs_rad = Double.valueOf(cursor.getString(10));
                            if (lbs_rad > 0)
                                balltext += "\n" + getString(R.string.koord_error) + " " + cursor.getString(10) + getString(R.string.metr);


                            ((TextView) view.findViewById(R.id.yk_balloon_text)).setText(balltext);

                            String placeStr = cursor.getString(9);
                            // The place row is shown only for a real value; otherwise it keeps the
                            // layout's visibility.
                            if (placeStr != null && !placeStr.isEmpty() && !placeStr.equals(getString(R.string.nodata))) {
                                ((TextView) view.findViewById(R.id.yk_balloon_place)).setText(placeStr);
                                view.findViewById(R.id.yk_balloon_place).setVisibility(View.VISIBLE);
                            }


                            String groupStr = "";


                            // groupStr only serves as a flag: group_type above 0 shows
                            // ud.groupName, not the hint text.
                            if (cursor.getInt(8) > 0)
                                groupStr = getString(R.string.allmap_balloon_group_hint);

                            if (groupStr != null && !groupStr.isEmpty()) {
                                ((TextView) view.findViewById(R.id.yk_balloon_gname)).setText(ud.groupName);
                                view.findViewById(R.id.yk_balloon_gname).setVisibility(View.VISIBLE);
                            }

                            // X 0.5 centers the balloon horizontally over the point.
                            pl.setView(new ViewProvider(view), new IconStyle().setAnchor(new PointF(0.5f, YaMarker.anchorY)));

                            pl.addTapListener(balloonTapListener);
                        } else
                            lastTappedId = 0;


                    }

                    cursor.close();
                    db.close();
                    return true;

                }


            };

        } else
        if(mapsource.equals("osm")) {

            findViewById(R.id.osmmap_zoomin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    osmmap.getController().zoomIn();
                }
            });
            findViewById(R.id.osmmap_zoomout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    osmmap.getController().zoomOut();
                }
            });

            // Events are delayed 300 ms after the last scroll or zoom, so a drag triggers one
            // redraw check, not one per frame.
            osmmap.setMapListener(new DelayedMapListener(new MapListener() {
                @Override
                public boolean onScroll(ScrollEvent event) {

                    // redraw only when the map center moved by at least 5 sectors
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    // A sector is one fifth of the visible longitude span, and latitude is divided
                    // by the same size. A redraw happens when the center moves 5 sectors, about
                    // one screen width. For example, a 0.5° span gives 0.1° sectors; center
                    // longitude 37.62 gives scx 376, so the next redraw comes at scx ≤ 371 or ≥
                    // 381.
                    double sectorSize = osmmap.getProjection().getBoundingBox().getLongitudeSpan() / 5;
                    // Uses the display size, so this is the map center only while the map fills
                    // the screen.
                    GeoPoint currentMapCenter = (GeoPoint) osmmap.getProjection().fromPixels(dm.widthPixels / 2, dm.heightPixels / 2);
                    int scx = (int) (currentMapCenter.getLongitude() / sectorSize);
                    int scy = (int) (currentMapCenter.getLatitude() / sectorSize);
                    if (scx <= oldSC_X - 5 || scx >= oldSC_X + 5 || scy <= oldSC_Y - 5 || scy >= oldSC_Y + 5) {
                        osmmap.invalidate();
                        oldSC_X = scx;
                        oldSC_Y = scy;
                        osmRedoHandler.sendEmptyMessage(9);
                    }


                    Log.d("devlistact", "osmmap scroll event");
                    return true;
                }

                @Override
                public boolean onZoom(ZoomEvent event) {
                    // Zoom changes the sector size, so it always redraws and re-bases the
                    // reference sector instead of comparing against it.
                    osmmap.invalidate();
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    double sectorSize = osmmap.getProjection().getBoundingBox().getLongitudeSpan() / 5;
                    GeoPoint currentMapCenter = (GeoPoint) osmmap.getProjection().fromPixels(dm.widthPixels / 2, dm.heightPixels / 2);
                    oldSC_X = (int) (currentMapCenter.getLongitude() / sectorSize);
                    oldSC_Y = (int) (currentMapCenter.getLatitude() / sectorSize);
                    osmRedoHandler.sendEmptyMessage(9);
                    Log.d("devlistact", "osmmap zoom event");
                    return true;
                }
            }, 300));

            findViewById(R.id.osmmap_mylocation).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Taps during an animation are ignored.
                        if( !osmmap.isAnimating()) {
                            if (myLocMark != null)
                                osmmapController.setCenter(myLocMark.getPosition());
                            else
                                Toast.makeText(context, getString(R.string.newmap_nomylocation), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(context, getString(R.string.newmap_nomylocation), Toast.LENGTH_LONG).show();
                        Log.d("devlistact", "osm my position failed:" + e.toString());
                    }
                }
            });

            findViewById(R.id.osmmap_layers).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( !osmmap.isAnimating()) {
                        SharedPreferences preferences = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        if (!isSat) {
                            ((TextView) findViewById(R.id.osmmap_copyright)).setText(getString(R.string.osm_copyright_lbl2));
                            isSat = true;
                            String[] baseUrl = {"https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"};
                            // This service orders the URL as zoom/y/x. Tile zoom 5, x 17, y 10
                            // gives ".../5/10/17.png". Zoom range is 0–18 with 256 px tiles.
                            final OnlineTileSourceBase ARCGIS = new OnlineTileSourceBase("ARCGisOnline", 0, 18, 256, "", baseUrl) {
                                @Override
                                public String getTileURLString(long pMapTileIndex) {
                                    return getBaseUrl()
                                            + MapTileIndex.getZoom(pMapTileIndex) + "/" + MapTileIndex.getY(pMapTileIndex) + "/" + MapTileIndex.getX(pMapTileIndex) + ".png";
                                }
                            };
                            osmmap.setTileSource(ARCGIS);
                            ((ImageButton) findViewById(R.id.osmmap_layers)).setImageResource(R.drawable.maplayers_pressed);
                        } else {
                            isSat = false;
                            ((TextView) findViewById(R.id.osmmap_copyright)).setText(getString(R.string.osm_copyright_lbl));
                            if(osmNew2000) {
                                // Zoom range is 1–18 with 512 px tiles. osmdroid spreads requests
                                // across the listed hosts.
                                final XYTileSource AFOSM = new XYTileSource("AF",
                                        1, 18, 512, ".png", new String[]{
                                        "https://osm.maptiles.example/osm/", "https://a.osm.maptiles.example/osm/",
                                        "https://b.osm.maptiles.example/osm/", "https://c.osm.maptiles.example/osm/",
                                }, "© OpenStreetMap contributors");
                                osmmap.setTileSource(AFOSM);
                            }
                            else {
                                if (localeIndex == 0)
                                    osmmap.setTileSource(TileSourceFactory.MAPNIK);
                                else
                                    osmmap.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
                            }
                            ((ImageButton) findViewById(R.id.osmmap_layers)).setImageResource(R.drawable.maplayers);
                        }
                        // The layer choice is saved under "osmmap_sat_layer"; apply() writes
                        // asynchronously.
                        editor.putBoolean("osmmap_sat_layer", isSat).apply();
                    }
                }
            });

            osmmapController.setZoom(13);

            scaleBarOverlay = new ScaleBarOverlay(osmmap);
            scaleBarOverlay.setCentred(false);
            osmmap.getOverlays().add(scaleBarOverlay);
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Offset is 48 dp on phones and 80 dp on tablets, converted to pixels and used for
            // both x and y. For example, density 2.0 gives 96 px on a phone.
            int scale_k = 48;
            if (isTablet)
                scale_k = 80;
            int leftOffset = (int)(scale_k * dm.density);
            scaleBarOverlay.setScaleBarOffset(leftOffset, leftOffset);

            findViewById(R.id.osmmap_copyright).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url;
                    // The attribution link follows the current layer.
                    if (isSat)
                        url = getString(R.string.osm_copyright_link2);
                    else
                        url = getString(R.string.osm_copyright_link);
                    Uri address = Uri.parse(url);
                    Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, address);
                    startActivity(openLinkIntent);

                }
            });

        }

        if(mapsource.equals("osm")) {
            MapEventsOverlay mapEventsOverlay = new MapEventsOverlay(context, new MapEventsReceiver() {
                @Override
                public boolean singleTapConfirmedHelper(GeoPoint geoPoint) {
                    // A tap on empty map closes every open info window. Returning false lets other
                    // overlays still see the tap.
                    InfoWindow.closeAllInfoWindowsOn(osmmap);
                    return false;
                }

                @Override
                public boolean longPressHelper(GeoPoint geoPoint) {
                    return false;
                }
            });
            // At index 0 this overlay sits under the markers, which get touch events first, so
            // marker taps are not swallowed by it.
            osmmap.getOverlays().add(0, mapEventsOverlay);
        }




        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);



    }




    /**
     * Builds a drawable name such as "marker_2_3" from statecolor 2 and directionLength 3.
     * getIdentifier returns 0 when no such drawable exists.
     */
    public int getMarkerIcon(int statecolor, int directionLength) {
        String marker = "marker_"+String.valueOf(statecolor)+"_"+String.valueOf(directionLength);
        return getResources().getIdentifier(marker, "drawable", getPackageName());
    }

    /**
     * For example, statecolor 2 gives "marker_triangle_2"; the result is 0 if absent.
     */
    public int getMarkerArrowIcon(int statecolor) {
        String marker = "marker_triangle_"+String.valueOf(statecolor);
        return getResources().getIdentifier(marker, "drawable", getPackageName());
    }

    /**
     * Read from a bool resource, so the answer follows resource qualifiers, not a runtime size
     * check.
     */
    public boolean isTabletDevice(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }


}
