package ru.soltetix;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import org.osmdroid.api.IMapController;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

import ru.soltetix.DB.SolteTixDB;
import ru.soltetix.osm.AFOsmMarker;

/** OSM карта */
public class OSMMapActivity extends AppCompatActivity
       implements DataUpdater.DataUpdaterInterface {

    public  static Context context  = null;

    MapView osmmap;
    SolteTixDB releaseDB;
    IMapController osmmapController;
    public  boolean mapNew2000 = false;

    ScaleBarOverlay scaleBarOverlay;
    String lat = "";
    String lng = "";
    Cursor cursor = null;
    AFOsmMarker osmMark1;
    Marker myLocMark;
    int sid = -1;
    private GeoPoint lastLocation = null;
    private boolean isSat = false;
    private int localeIndex = 0;  /*выбранный локал*/

    boolean isTablet = false;


    /**
     * Needs lat and lng to hold decimal numbers, and context, osmmap, osmmapController and
     * releaseDB to be set first. A bad coordinate throws here, before any button is wired.
     */
    public void InitMap(){
        osmmapController.setCenter(new GeoPoint(Double.valueOf(lat),Double.valueOf(lng)));
        osmmapController.setZoom(17);
        osmmap.invalidate();

        //местоположение
        ImageView btn = findViewById(R.id.osmmap_zoomin);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Zoom clicks are ignored while the map is animating, so repeated taps cannot
                // stack zoom steps.
                if(!osmmap.isAnimating())
                    osmmap.getController().zoomIn();
            }
        });
        btn = findViewById(R.id.osmmap_zoomout);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!osmmap.isAnimating())
                    osmmap.getController().zoomOut();
            }
        });
        btn = findViewById(R.id.osmmap_mylocation);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (lastLocation != null) {
                        if (!osmmap.isAnimating() ) {
                            osmmapController.setCenter(lastLocation);
                            // The location marker is created once, on the first press, and later
                            // presses only move it.
                            if (myLocMark == null) {
                                myLocMark = new Marker(osmmap);
                                myLocMark.setAnchor(0.5f, 0.5f);
                                myLocMark.setIcon(context.getResources().getDrawable(R.drawable.person));
                                osmmap.getOverlays().add(myLocMark);
                            }
                            myLocMark.setPosition(lastLocation);
                        }
                    } else {
                        Toast.makeText(context,
                                getString(R.string.newmap_nomylocation), Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception e){
                    Toast.makeText(context,
                            getString(R.string.newmap_nomylocation), Toast.LENGTH_LONG).show();
                    Log.d("osmmap", "osm my position failed:" + e.toString());
                }
          }
        });
        btn = findViewById(R.id.osmmap_layers);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!osmmap.isAnimating()) {
                    SharedPreferences sPref =
                          context.getSharedPreferences(
                                  getString(R.string.preference_file_key),
                                  Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = sPref.edit();

                    if(!isSat){
                        isSat = true;
                        TextView tv = (TextView) findViewById(R.id.osmmap_copyright);
                        tv.setText( getString(R.string.osm_copyright_lbl2) );
                        String[] baseUrl = {
                                "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"};
                                    // The ArcGIS tile path puts the row before the column:
                                    // zoom/y/x, with 256 px tiles at zoom 0 to 18.
                                    osmmap.setTileSource(new OnlineTileSourceBase("ARCGisOnline",
                                    0, 18, 256, "", baseUrl) {
                            @Override
                            public String getTileURLString(long pMapTileIndex) {
                                return getBaseUrl()
                                        + MapTileIndex.getZoom(pMapTileIndex)
                                        + "/" + MapTileIndex.getY(pMapTileIndex)
                                        + "/" + MapTileIndex.getX(pMapTileIndex)
                                        + ".png";
                            }
                        });
                                    ImageButton ibtn = (ImageButton) (findViewById(R.id.osmmap_layers));
                                    ibtn.setImageResource( R.drawable.maplayers_pressed);
                    } else {
                        isSat = false;
                        TextView tv = (TextView) findViewById(R.id.osmmap_copyright);
                        tv.setText( getString(R.string.osm_copyright_lbl) );

                        if (mapNew2000) {
                            // These tiles are 512 px at zoom 1 to 18. The library spreads requests
                            // across the listed base URLs.
                            final XYTileSource AFTileSource = new XYTileSource("AF", 1,
                                                    18, 512, ".png",
                                    new String[]{"https://osm.maptiles.example/osm/",
                                     "https://a.osm.maptiles.example/osm/",
                                     "https://b.osm.maptiles.example/osm/",
                                     "https://c.osm.maptiles.example/osm/"
                            }, "\u00A9 OpenStreetMap contributors");
                                    osmmap.setTileSource(AFTileSource);
                        } else {
                            // localeIndex 0 selects MAPNIK, and any other value selects the
                            // library default.
                            if (localeIndex == 0)
                                osmmap.setTileSource(TileSourceFactory.MAPNIK);
                            else
                                osmmap.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
                                  }

                                    ImageButton ibtn = (ImageButton) (findViewById(R.id.osmmap_layers));
                                    ibtn.setImageResource( R.drawable.maplayers);
                    }
                    // The new layer state is saved after the toggle, so the stored value matches
                    // what is on screen.
                    ed.putBoolean("osmmap_sat_layer", isSat);
                    ed.apply();
                }
            }
        });

        //отображение линейки
        scaleBarOverlay = new ScaleBarOverlay(osmmap);
        // With centring off, the bar is placed by the offset set below.
        scaleBarOverlay.setCentred(false);
        osmmap.getOverlays().add(this.scaleBarOverlay);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int dp;
        if(isTablet)
            dp = 80;
        else
            dp = 48;
        // Converts dp to pixels. For example, 48 dp at density 2.0 gives 96 px, and a tablet's 80
        // dp gives 160 px.
        int x = (int) (dp * dm.density);
        this.scaleBarOverlay.setScaleBarOffset(x, x);

        // Only the first row for this sid is used.
        String wh = "sid="+String.format("%d", sid);
        // Any read or parse failure, such as no row, a null column or a non-numeric radius, lands
        // in the catch below. The steps after the failing one are then skipped.
        try {
            cursor = releaseDB.db.query("newdevstats", null, wh, null,
                    null, null, null);
            cursor.moveToFirst();

            osmMark1 = new AFOsmMarker(osmmap, Double.valueOf(
                    cursor.getString(cursor.getColumnIndex("lbs_radius")) ));
            osmMark1.setAnchor(0.5f, 0.5f);
            osmMark1.setPosition(new GeoPoint(
                    Double.valueOf(cursor.getString(cursor.getColumnIndex("lat"))),
                    Double.valueOf(cursor.getString(cursor.getColumnIndex("lng")))
            ));
            osmMark1.setInfoWindow(new SoltetixInfoWindow(osmmap));
            osmMark1.setTitle(cursor.getString(cursor.getColumnIndex("name")));
            // _on "1" gives green. "0" gives red if off for 30 days, otherwise yellow. Any other
            // value sets no image.
            if (cursor.getString(cursor.getColumnIndex("_on")).equals("1"))
                osmMark1.setImage(context.getResources().getDrawable(R.drawable.green32));
            else if (cursor.getString(cursor.getColumnIndex("_on")).equals("0")){
                if (cursor.getString(cursor.getColumnIndex("off_30days")).equals("1"))
                    osmMark1.setImage(context.getResources().getDrawable(R.drawable.red32));
                else
                    osmMark1.setImage(context.getResources().getDrawable(R.drawable.yellow32));
            }
            osmMark1.setSubDescription(cursor.getString(cursor.getColumnIndex("timeoff")));
            ((SoltetixInfoWindow)(osmMark1.getInfoWindow())).
                    setCoordStr(getString(R.string.nm_gpsfrom) + " " +
                            cursor.getString(cursor.getColumnIndex("gps")));
            ((SoltetixInfoWindow)(osmMark1.getInfoWindow())).
                    setTs(cursor.getString(cursor.getColumnIndex("ts")));
            ((SoltetixInfoWindow)(osmMark1.getInfoWindow())).
                    setV(cursor.getString(cursor.getColumnIndex("v")));
            String tws = cursor.getString(cursor.getColumnIndex("lbs_radius"));
            Double twd = Double.valueOf(tws);
            // The accuracy text is shown only for a positive LBS radius.
            if (twd > 0){
                ((SoltetixInfoWindow)(osmMark1.getInfoWindow())).
                        setLbsStr(getString(R.string.koord_error) + " " +
                                cursor.getString(cursor.getColumnIndex("lbs_radius")) +
                                getString(R.string.metr), true);

            }
            else {
                ((SoltetixInfoWindow) (osmMark1.getInfoWindow())).setLbsStr("", false);
            }

            tws = cursor.getString(cursor.getColumnIndex("place"));
            // Empty values and the "no data" placeholder leave the place unset.
            if (tws != null && !tws.isEmpty() && !tws.equals(getString(R.string.nodata)))
                ((SoltetixInfoWindow) (osmMark1.getInfoWindow())).setPlace(tws);

            osmMark1.setIcon(context.getResources().
                    getDrawable(getMarkerIcon(
                            cursor.getInt(cursor.getColumnIndex("icon_color")),
                            cursor.getInt(cursor.getColumnIndex("icon_type"))
                    )));
            Drawable vicon = context.getResources().
                    getDrawable(getMarkerIcon(
                            cursor.getInt(cursor.getColumnIndex("icon_color")),
                            cursor.getInt(cursor.getColumnIndex("icon_type"))
                    ));
            // Assumes the icon resource decodes to a BitmapDrawable. Its bitmap is drawn over the
            // arrow later.
            final Bitmap curmarkBitmap = ((BitmapDrawable) vicon).getBitmap();

            osmMark1.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker, MapView mapView) {
                    if (osmMark1.isInfoWindowShown())
                        osmMark1.closeInfoWindow();
                    else
                        osmMark1.showInfoWindow();
                    // Returning true consumes the tap, so it only toggles this marker's info
                    // window.
                    return true;
                }
            });

            osmmap.getOverlays().add(osmMark1);
            Bitmap bmcomp = null;
            // Type 2 rotates the icon itself. Other types rotate a separate arrow instead.
            if(cursor.getInt(cursor.getColumnIndex("icon_type")) == 2){
                bmcomp = BitmapFactory.decodeResource(getResources(),
                        getMarkerIcon(
                                cursor.getInt(cursor.getColumnIndex("icon_color")),
                                cursor.getInt(cursor.getColumnIndex("icon_type"))
                        ));
            }
            else {
                Bitmap bmpp = BitmapFactory.decodeResource(getResources(),
                        getMarkerArrowIcon(
                                cursor.getInt(cursor.getColumnIndex("icon_color"))
                        ));
                // k sets how far the arrow sits from the centre, in arrow heights. Types not
                // listed keep 1.0.
                double k = 1.0;
                switch (cursor.getInt(cursor.getColumnIndex("icon_type"))) {
                    case 0:
                        k = 0.75;
                        break;
                    case 9:
                        k = 1.06;
                        break;
                    case 12:
                    case 13:
                        k = 1.09;
                        break;
                    case 21:
                        k = 1.156;
                        break;
                    case 22:
                        k = 1.313;
                        break;
                    case 23:
                        k = 1.187;
                        break;
                    case 24:
                        k = 1.06;
                        break;
                    case 25:
                        k = 0.843;
                        break;
                }
                // Example: with a 32 px arrow and k 0.75, offs is 24 and nheight is (32 + 24) * 2
                // = 112. The arrow is drawn at the top of this tall canvas. Rotating the canvas
                // about its centre therefore swings the arrow around the point where the icon is
                // later centred.
                int offs = (int) Math.floor(k * bmpp.getHeight());
                int nheight = (bmpp.getHeight() + offs) * 2;
                bmcomp = Bitmap.createBitmap(bmpp.getWidth(), nheight, Bitmap.Config.ARGB_8888);
                Canvas cmpCanvas = new Canvas(bmcomp);
                cmpCanvas.drawBitmap(bmpp, 0, 0, null);
            }

            Matrix matrix = new Matrix();
            // The azimuth is used directly as degrees.
            matrix.postRotate(cursor.getInt(cursor.getColumnIndex("azimuth")));
            // Rotating by a non-right angle enlarges the bitmap to the rotated bounds. Filtering
            // smooths the edges.
            Bitmap corierBitmap = Bitmap.createBitmap(bmcomp,
                    0,0, bmcomp.getWidth(),bmcomp.getHeight(),
                    matrix, true);
            BitmapDrawable corierDrawable = new BitmapDrawable(getResources(), corierBitmap);
            // For type 2 the rotated icon replaces the marker icon.
            if(cursor.getInt(cursor.getColumnIndex("icon_type")) == 2){
                osmMark1.setIcon(corierDrawable);
            }
            else if (cursor.getInt(cursor.getColumnIndex("v_state")) >= 2) {  //накладываем значок поверх стрелки
                int wdth = curmarkBitmap.getWidth();
                if (corierBitmap.getWidth() > wdth)     wdth = corierBitmap.getWidth();

                // The canvas takes the larger width and height of the two bitmaps. Both are
                // centred, so the icon lands on the arrow's pivot.
                Bitmap bmOverlay = Bitmap.createBitmap( wdth,
                        Math.max(curmarkBitmap.getHeight(), corierBitmap.getHeight()),
                                   curmarkBitmap.getConfig());
                Canvas canvas = new Canvas(bmOverlay);

                canvas.drawBitmap(corierBitmap, (bmOverlay.getWidth() - corierBitmap.getWidth())/2, (bmOverlay.getHeight() - corierBitmap.getHeight())/2, null);
                canvas.drawBitmap(curmarkBitmap, (bmOverlay.getWidth() - curmarkBitmap.getWidth())/2, (bmOverlay.getHeight() - curmarkBitmap.getHeight())/2, null);

                osmMark1.setIcon(new BitmapDrawable(getResources(), bmOverlay));
            }
        } catch (Exception e){
            Log.d("osmmap", "read DB with "+e.toString());
        }

        MapEventsReceiver mapEventsReceiver = new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                    // A tap on empty map closes every open info window. Returning false leaves the
                    // tap available to other overlays.
                    InfoWindow.closeAllInfoWindowsOn(osmmap);
                    return false;
            }
            @Override
            public boolean longPressHelper(GeoPoint p) {
                return false;
            }
        };
        MapEventsOverlay overlay = new MapEventsOverlay(context, mapEventsReceiver);
        // Inserted at index 0 so it lies under the markers, which get taps first.
        this.osmmap.getOverlays().add(0, overlay);

        // Opens the device's info window at start when the marker was created.
        if (osmMark1 != null)
            osmMark1.showInfoWindow();
        osmmap.invalidate();

    }

}
