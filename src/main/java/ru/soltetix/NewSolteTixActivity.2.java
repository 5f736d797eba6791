package ru.soltetix;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.mapkit.places.panorama.PanoramaService;
import com.yandex.mapkit.places.panorama.PanoramaView;
import com.yandex.runtime.image.ImageProvider;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.MapTileIndex;

import ru.soltetix.DB.SolteTixDB;

public class NewSolteTixActivity extends AppCompatActivity implements DataUpdater.DataUpdaterInterface, PanoramaService.SearchListener
{
    MapObjectCollection mapObjects, mapMarkers, mapBalloons;
    public String mapsource = "";

    @Override
    public void onPanoramaSearchResult(String panoId)
    {
        // A search result that arrives after the panorama was hidden is ignored.
        if (panoramaVisible)
        {
            panoramaView.setVisibility(View.VISIBLE);
            panoramaView.getPlayer().openPanorama(panoId);
            panoramaView.getPlayer().enableMove();
            panoramaView.getPlayer().enableRotation();
            panoramaView.getPlayer().enableZoom();
            panoramaView.getPlayer().enableMarkers();
            // Moves the map marker to where the panorama player stands.
            placePanMark(panoramaView.getPlayer().position());
        }
    }

    @Override
    public void onPanoramaSearchError(com.yandex.runtime.Error error)
    {
        Log.d("devlistact", "panorama search error: " + error.toString());
        panoramaView.setVisibility(View.GONE);
    }

    /**
     * Keeps a single panorama placemark: it is created once, then moved and re-shown. Z-index 8
     * draws it over objects with a lower z-index.
     */
    private void placePanMark(Point point)
    {
        if (mPanoramaMark == null)
        {
            mPanoramaMark = mapObjects.addPlacemark(point);
            mPanoramaMark.setIcon(ImageProvider.fromResource(context, R.drawable.pan_marker));
            mPanoramaMark.setZIndex(8f);
        }
        else
        {
            mPanoramaMark.setGeometry(point);
            mPanoramaMark.setZIndex(8f);
            if (!mPanoramaMark.isVisible())
                mPanoramaMark.setVisible(true);
        }
    }

    boolean panoramaVisible;

    public static int cur_parent_id; //текущий parent_id (из списка групп)
    public static Context context;

    private boolean clustersOn;

    public void mapCreate()
    {
        writelog("start mapcreate");
        Log.d("devlistact", "map create start");

        // mapsource must be "yandex" or "osm". Any other value sets up no map view or redraw task.
        if (mapsource.equals("yandex"))
        {
            mapView = findViewById(R.id.map);

            mapObjects = mapView.getMap().getMapObjects();
            mapBalloons = mapObjects.addCollection();
            mapMarkers = mapObjects.addCollection();

            findViewById(R.id.ya_map_myloc_btn).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Centres on the user's own placemark and zooms in one step. Until a location
                    // exists, only a toast is shown.
                    if (myLocPlacemark != null)
                        mapView.getMap().move(new CameraPosition(myLocPlacemark.getGeometry(), mapView.getMap().getCameraPosition().getZoom() + 1, 0.0f, 0.0f));
                    else
                        Toast.makeText(context, getString(R.string.newmap_nomylocation), Toast.LENGTH_LONG).show();
                }
            });

            findViewById(R.id.ya_map_zoomin).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Steps zoom by 1 and does nothing if that would pass the map's maximum.
                    if (mapView.getMap().getCameraPosition().getZoom() + 1 <= mapView.getMap().getMaxZoom())
                        mapView.getMap().move(new CameraPosition(mapView.getMap().getCameraPosition().getTarget(), mapView.getMap().getCameraPosition().getZoom() + 1, 0.0f, 0.0f));
                }
            });

            findViewById(R.id.ya_map_zoomout).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Steps zoom by 1 and does nothing if that would go below the map's minimum.
                    if (mapView.getMap().getCameraPosition().getZoom() - 1 >= mapView.getMap().getMinZoom())
                        mapView.getMap().move(new CameraPosition(mapView.getMap().getCameraPosition().getTarget(), mapView.getMap().getCameraPosition().getZoom() - 1, 0.0f, 0.0f));
                }
            });

            cameraListener = new CameraListener()
            {
                @Override
                public void onCameraPositionChanged(@NonNull Map map, @NonNull CameraPosition cameraPosition, @NonNull CameraUpdateReason cameraUpdateReason, boolean finished)
                {
                    // Only recompute once a camera move has finished, not on every frame of a
                    // gesture.
                    if (finished)
                    {
                        //линейка - обновляем
                        DisplayMetrics dm = context.getResources().getDisplayMetrics();
                        // A sector is a fifth of the screen width in longitude, times
                        // sectorMagnifier. Example: if that fifth spans 0.01° with magnifier 1, a
                        // target at longitude 37.62 falls in sector 3762.
                        Point t1 = mapView.screenToWorld(new ScreenPoint(100.f, dm.heightPixels/2));
                        Point t2 = mapView.screenToWorld(new ScreenPoint(100 + dm.widthPixels/5, dm.heightPixels/2));
                        double sqd = sectorMagnifier*(t2.getLongitude()-t1.getLongitude());
                        Point p = mapView.getMap().getCameraPosition().getTarget();
                        int ind_x = (int) (p.getLongitude()/sqd), ind_y = (int)(p.getLatitude()/sqd);
                        // Redraw only after the camera moves 5 or more sectors on either axis from
                        // the last redraw. oldSC_X and oldSC_Y start at 0, so the first finished
                        // move usually triggers a redraw.
                        if ((ind_x <= oldSC_X-5) || (ind_x >= oldSC_X+5) || (ind_y <= oldSC_Y-5) || (ind_y >= oldSC_Y+5))
                        {
                            oldSC_X = ind_x;
                            oldSC_Y = ind_y;
                            // The handler ignores the message code and only checks whether a
                            // redraw task is running.
                            yaRedoHandler.sendEmptyMessage(4);
                        }
                        // Converts the visible longitude span to metres at 111120 m per degree (60
                        // nautical miles of 1852 m). The ruler label below shows sc*60*m metres.
                        double m = (mapView.getMap().getVisibleRegion().getTopRight().getLongitude() - mapView.getMap().getVisibleRegion().getTopLeft().getLongitude()) * 111120 / mapView.getHeight();
                        double sc = mapView.getScaleFactor();
                        TextView tv = (TextView) findViewById(R.id.ya_ruler);
                        tv.setText(String.valueOf((int)(sc*60*m)) + getString(R.string.metr));
                        Log.d("devlistact", "yamap scroll event");
                    }
                }
            };

            mapView.getMap().addCameraListener(cameraListener);

            yaRedoTask = new YaRedoTask();
        }
        else if (mapsource.equals("osm"))
        {

            osmmap = (org.osmdroid.views.MapView) findViewById(R.id.osmmapview);


            SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
            if (isSat)
            {
                TextView copytv = (TextView) findViewById(R.id.osmmap_copyright);
                copytv.setText(getString(R.string.osm_copyright_lbl2));
                String[] baseUrl = { "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/" };
                // This ArcGIS service orders tiles as zoom/y/x, not x/y, hence the custom URL
                // builder. It serves zoom 0 to 18 with 256 px tiles.
                osmmap.setTileSource(new OnlineTileSourceBase("ARCGisOnline", 0, 18, 256, "", baseUrl)
                {
                    @Override
                    public String getTileURLString(long pMapTileIndex)
                    {
                        return getBaseUrl()
                                + MapTileIndex.getZoom(pMapTileIndex)
                                + "/" + MapTileIndex.getY(pMapTileIndex)
                                + "/" + MapTileIndex.getX(pMapTileIndex)
                                + ".png";
                    }
                });
                ((ImageButton)findViewById(R.id.osmmap_layers)).setImageResource(R.drawable.maplayers_pressed);

            }
            else
            {
                // osmNew2000 and isSat are read only here, so they must be set before mapCreate
                // runs.
                if (osmNew2000)
                {
                    String[] osmautofonmap = {
                            "https://osm.tiles.example/osm/",
                            "https://a.osm.tiles.example/osm/",
                            "https://b.osm.tiles.example/osm/",
                            "https://c.osm.tiles.example/osm/"};
                    // These tiles are 512 px and start at zoom 1. Listing several base URLs lets
                    // osmdroid spread tile requests across the hosts.
                    XYTileSource autofoncustommap = new XYTileSource(
                            "AF",
                            1, 18, 512, ".png",
                            osmautofonmap,
                            "© OpenStreetMap contributors");
                    osmmap.setTileSource(autofoncustommap);
                }
                else
                {
                    // The saved language wins. Without one, 0 is used for a Russian locale and 1
                    // for any other.
                    int lang = sharedPrefs.getInt("language" , (getResources().getConfiguration().locale.getLanguage().equals("ru") ? 0 : 1));
                    if (lang == 0)
                        osmmap.setTileSource(TileSourceFactory.MAPNIK);
                    else
                        osmmap.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
                }

                ((ImageButton)findViewById(R.id.osmmap_layers)).setImageResource(R.drawable.maplayers);

            }

            osmmap.setBuiltInZoomControls(false);
            osmmap.setMultiTouchControls(true);
            osmmap.setTilesScaledToDpi(true);
            osmmapController = osmmap.getController();

            osmRedoTask = new OsmRedoTask();
        }

        // The trailing ")" closes the "(parent_id=" group opened in the selection string below.
        String args = String.valueOf(cur_parent_id) + getParentIdsForMap(cur_parent_id);
        args += ")";
        Log.d("devlistact", args);
        //args = Устройство, где parent_id является дочерним для parent_id (переданного из основной активити) или равен
        try
        {
            // Only group types 0 and 2 are loaded. The OSM projection adds the status columns _on,
            // off_30days, timeoff, gps, ts, v and place.
            if (mapsource.equals("yandex"))
                Mcursor = releaseDB.db.query("newdevstats", new String[]{"lat", "lng", "_id", "sid", "lbs_radius", "azimuth", "v_state", "name", "icon_type", "icon_color", "group_type"}, "(group_type=0 OR group_type=2) AND (parent_id=" + args, null, null, null, null);
            else
                Mcursor = releaseDB.db.query("newdevstats", new String[]{"lat", "lng", "_id", "sid", "lbs_radius", "azimuth", "v_state", "name", "_on", "off_30days", "timeoff", "gps", "ts", "v", "icon_type", "icon_color", "group_type", "place"}, "(group_type=0 OR group_type=2) AND (parent_id=" + args, null, null, null, null);
        }
        catch(Exception e)
        {
            // A failed query is only logged, and Mcursor keeps its previous value.
            Log.d("devlistact", "read DB with " + e.toString());
        };

        SharedPreferences sharedPrefs = context.getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);

        if ((Mcursor.moveToFirst()))
        {
            // With more than 9000 devices, sectors are 4 times larger, so redraws need 4 times
            // larger camera moves.
            if (Mcursor.getCount() > 9000)
                sectorMagnifier = 4;

            // The user's saved toggle wins. Without one, clustering starts on only for 50 or more
            // devices.
            clustersOn = sharedPrefs.getBoolean("map_cluster_toggle", (Mcursor.getCount() < 50 ? false : true));
            updateDevicesVector();
            Log.d("devlistact", "pre initmap");
            writelog("pre initmap");
            InitMap();
            Log.d("devlistact", "post initmap");
            writelog("post initmap");
        }
        else
        {
            //else: список устройств пуст
            Log.d("devlistact", "no record, no markers to show");
        }

        yaRedoHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                    // A message that arrives while a redraw runs is dropped, not queued. A fresh
                    // task is created each time because an AsyncTask can be executed only once.
                    if (yaRedoTask.getStatus() != AsyncTask.Status.RUNNING)
                    {
                        yaRedoTask = new YaRedoTask();
                        yaRedoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
            }
        };
        osmRedoHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                    // Same rule as the Yandex handler: one redraw at a time, with a new task
                    // instance for each run.
                    if (osmRedoTask.getStatus() != AsyncTask.Status.RUNNING)
                    {
                        osmRedoTask = new OsmRedoTask();
                        osmRedoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
            }
        };

    }


    private CameraListener cameraListener;

    PlacemarkMapObject mPanoramaMark;
    MapView mapView;
    PlacemarkMapObject myLocPlacemark;
    org.osmdroid.views.MapView osmmap;
    IMapController osmmapController;
    PanoramaView panoramaView;
    public boolean osmNew2000 = false;
    YaRedoTask yaRedoTask;
    OsmRedoTask osmRedoTask;

    SolteTixDB releaseDB;

    Handler yaRedoHandler;
    Handler osmRedoHandler;

    Cursor Mcursor;

    private boolean isSat;

    /**
     * Multiplier for sector size in camera-move detection. It is raised to 4 for very large device
     * lists.
     */
    private int sectorMagnifier = 1;
    /**
     * Sector indices of the last redraw, compared with the 5-sector threshold.
     */
    int oldSC_X;
    int oldSC_Y;

}
