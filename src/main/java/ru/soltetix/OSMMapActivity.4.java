package ru.soltetix;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.google.android.material.appbar.MaterialToolbar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;

import ru.soltetix.DB.SolteTixDB;
import ru.soltetix.utils.LanguageSelector;

public class OSMMapActivity extends AppCompatActivity  implements DataUpdater.DataUpdaterInterface {
    public static Context context;
    public static boolean loadtimer_flM;
    static Handler reloadHandlerM;
    static ProgressDialog waitd;
    SolteTixDB releaseDB;
    Thread reloadTimerM;
    boolean upd_warning_over = false;

    public String api_key = "";
    public String user_pwd = "";
    public String server = "";
    public String serverV13 = "";
    public boolean mapNew2000 = false;
    String lat = "";
    String lng = "";
    Cursor cursor = null;
    int sid=-1;
    private boolean isSat = false;
    private int localeIndex = 0;
    MapView osmmap;
    IMapController osmmapController;
    SlidingPaneLayout slidelay;

    boolean isTablet = false;

    public long notificationId;
    public boolean notificationOnce;

    public static String date_from="",date_to="";

    DataUpdater mDataUpdater;
    public static String user_tz = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);

        //устанавливаем локаль в зависимости от настроек
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        // The index comes from the "language" preference, or from matchLangLocale on the system
        // language if unset, and picks an entry of locale_list. It must stay within that array's
        // bounds.
        Locale locale = new Locale(getResources().getStringArray(R.array.locale_list)[sharedPref.getInt("language", new LanguageSelector(this).matchLangLocale(conf.locale.getLanguage()))]);
        conf.locale = locale;
        res.updateConfiguration(conf, res.getDisplayMetrics());
        // With no saved preference, "ru" gives index 0 and any other language gives 1. Index 0
        // later selects the MAPNIK tile source.
        localeIndex=sharedPref.getInt("language",  (conf.locale.getLanguage().equals("ru") ? 0 : 1));

        api_key = sharedPref.getString("api_key", "");
        user_pwd = sharedPref.getString("user_pwd", "");

        server = sharedPref.getString("server", getString(R.string.newhost));
        // Only the "/v1/" segment is rewritten, so "…/v1/…" becomes "…/v1.3/…". A server string
        // without that segment is copied unchanged.
        serverV13 = server.replace("/v1/", "/v1.3/");

        notificationOnce = sharedPref.getBoolean("notificationOnce", true);
        notificationId = sharedPref.getLong("notificationId", 0);
        user_tz = sharedPref.getString("user_tz", "+03:00");
        mapNew2000 = sharedPref.getBoolean("map_hd_mode", false);

        boolean show_as_tablet=sharedPref.getBoolean("show_as_tablet",isTabletDevice(this));

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("one_device_enable", false);
        editor.commit();

        upd_warning_over=false;

        isSat = sharedPref.getBoolean("osmmap_sat_layer", false);

        mDataUpdater = DataUpdater.getsInstance(AppExecutors.getInstance(), this.getApplicationContext(), this);

        // The tablet layout needs both a tablet device and the preference, so the preference can
        // turn the tablet layout off but never turn it on for a phone.
        if (isTabletDevice(this) && show_as_tablet) {
            Log.d("osmmap", "tablet");
            isTablet = true;

            setContentView(R.layout.tablet_state_layout);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // The pane takes a third of the width in landscape and width / 2.5 in portrait. For
            // example, 1200 px gives 400, and 800 px portrait gives 320.
            int statepanewidth = displayMetrics.widthPixels / 3;
            if (displayMetrics.heightPixels > displayMetrics.widthPixels) {
                statepanewidth = (int)((double)displayMetrics.widthPixels / 2.5);
                Log.d("osmmap", "orientation portrait");
            }

            SlidingPaneLayout.LayoutParams lp = (SlidingPaneLayout.LayoutParams) ((LinearLayout) findViewById(R.id.state_state_pane)).getLayoutParams();
            lp.width = statepanewidth;
            ((LinearLayout) findViewById(R.id.state_state_pane)).setLayoutParams(lp);

            slidelay = findViewById(R.id.tablet_state_lay);

            if (sharedPref.getBoolean("open_state_pane", true)) {
                slidelay.openPane();
                SlidingPaneLayout.LayoutParams lpa2 = (SlidingPaneLayout.LayoutParams) ((LinearLayout) findViewById(R.id.state_map_pane)).getLayoutParams();
                // The map pane gets the rest of the screen plus 10 px, e.g. 1200 - 400 + 10 = 810.
                lpa2.width = displayMetrics.widthPixels - statepanewidth+10;
                ((LinearLayout) findViewById(R.id.state_map_pane)).setLayoutParams(lpa2);
            } else {
                ((ImageView) findViewById(R.id.slide_ruchka_img)).setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_right_black_24dp));
                SlidingPaneLayout.LayoutParams lpa2 = (SlidingPaneLayout.LayoutParams) ((LinearLayout) findViewById(R.id.state_map_pane)).getLayoutParams();
                lpa2.width = displayMetrics.widthPixels + 10;
                ((LinearLayout) findViewById(R.id.state_map_pane)).setLayoutParams(lpa2);
            }

            // With a transparent fade colour, the panes are not tinted while sliding.
            slidelay.setSliderFadeColor(getResources().getColor(android.R.color.transparent));
            findViewById(R.id.slide_ruchka).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (slidelay.isOpen()) {
                        slidelay.closePane();
                        ((ImageView) findViewById(R.id.slide_ruchka_img)).setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_right_black_24dp));
                    } else {
                        slidelay.openPane();
                        ((ImageView) findViewById(R.id.slide_ruchka_img)).setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_left_black_24dp));
                    }
                }
            });

//для динамического изменения размера карты взависимости от панели
            final int statepanewidthf=statepanewidth;
            slidelay.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View view, float v) {
                    Log.d("onslide", "v " + String.valueOf(v) + ",view.w " + String.valueOf(view.getWidth()));
                    SlidingPaneLayout.LayoutParams lp = (SlidingPaneLayout.LayoutParams) ((LinearLayout) findViewById(R.id.state_map_pane)).getLayoutParams();
                    // The slide offset v runs from 0 (closed) to 1 (open), so the map width
                    // shrinks in proportion. With a 400 px pane on a 1200 px screen, v = 0.5 gives
                    // 1200 - 200 + 10 = 1010.
                    lp.width = displayMetrics.widthPixels - (int)(v * statepanewidthf) + 10;
                    ((LinearLayout) findViewById(R.id.state_map_pane)).setLayoutParams(lp);
                }

                @Override
                public void onPanelOpened(View view) {
                    SlidingPaneLayout.LayoutParams lp = (SlidingPaneLayout.LayoutParams) ((LinearLayout) findViewById(R.id.state_map_pane)).getLayoutParams();
                    lp.width = displayMetrics.widthPixels - statepanewidthf + 10;
                    ((LinearLayout) findViewById(R.id.state_map_pane)).setLayoutParams(lp);
                }

                @Override
                public void onPanelClosed(View view) {
                    SlidingPaneLayout.LayoutParams lp = (SlidingPaneLayout.LayoutParams) ((LinearLayout) findViewById(R.id.state_map_pane)).getLayoutParams();
                    lp.width = displayMetrics.widthPixels + 10;
                    lp.width = SlidingPaneLayout.LayoutParams.MATCH_PARENT;
                    ((LinearLayout) findViewById(R.id.state_map_pane)).setLayoutParams(lp);
                }
            });

        }
        else
        {
            Log.d("osmmap", "phone");
            setContentView(R.layout.osmmaplayout);
        }

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The static context must be set before the ProgressDialog below is built from it.
        context = this;

        waitd = new ProgressDialog(context);
        waitd.setCancelable(false);

        // permitAll lifts every StrictMode thread check for this thread, so disk and network calls
        // on the main thread are no longer flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Context ctx = getApplicationContext();
        org.osmdroid.config.Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
        // osmdroid sends this value as the User-Agent of tile requests.
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue("ru.soltetix");

        osmmap = (MapView) findViewById(R.id.osmmapview);

        if (isSat) {
            ((TextView) findViewById(R.id.osmmap_copyright)).setText(getString(R.string.osm_copyright_lbl2));
			String[] _imgUrl ={
					"https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"
			};
			// These tiles cover zoom 0 to 18 at 256 px.
			OnlineTileSourceBase customtileSource = new OnlineTileSourceBase(
					"ARCGisOnline", 0, 18, 256, "", _imgUrl) {
				@Override
				public String getTileURLString(long pMapTileIndex) {
					// The URL order is zoom/y/x, so zoom 5, x 10, y 12 gives base + "5/12/10.png".
					return getBaseUrl() + MapTileIndex.getZoom(pMapTileIndex) + "/"
							+ MapTileIndex.getY(pMapTileIndex) + "/"
							+ MapTileIndex.getX(pMapTileIndex) + ".png";
				}
			};


			osmmap.setTileSource(customtileSource);

			((ImageButton) findViewById(R.id.osmmap_layers)).setImageResource(R.drawable.maplayers_pressed);
        }
        else {

            if (mapNew2000)
            {
                // This source serves 512 px tiles for zoom 1 to 18 from four mirror base URLs.
                XYTileSource newTileSource = new XYTileSource("AF",1, 18, 512, ".png",
                        new String[] {"https://osm.tiles.example/osm/",
                                "https://a.osm.tiles.example/osm/",
                                "https://b.osm.tiles.example/osm/",
                                "https://c.osm.tiles.example/osm/"},
                        "© OpenStreetMap contributors");
                osmmap.setTileSource(newTileSource);
            }
            else {
                if (localeIndex == 0) {
                    osmmap.setTileSource(TileSourceFactory.MAPNIK);
                } else {
                    osmmap.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
                }

            }

            ((ImageButton) findViewById(R.id.osmmap_layers)).setImageResource(R.drawable.maplayers);
        }

        osmmap.setBuiltInZoomControls(false);
        osmmap.setMultiTouchControls(true);
        osmmap.setTilesScaledToDpi(true);

        osmmapController = osmmap.getController();

        Intent intent = getIntent();

        String name = intent.getStringExtra("name");
        lat = intent.getStringExtra("lat");
        lng = intent.getStringExtra("lng");
        sid = intent.getIntExtra("sid", -1);

        getSupportActionBar().setTitle(name);

        // The database is read and InitMap runs only for a positive sid. Otherwise only the
        // toolbar title from the intent is set, but the timer below still starts.
        if (sid > 0) {

            releaseDB = new SolteTixDB(this);

            String sel = "sid=" + String.format("%d", sid);
            try {
                cursor = releaseDB.db.query("newdevstats", null, sel, null, null, null, null);
            }
            catch (Exception e)
            {
                Log.d("osmmap", "read DB with " + e.toString());
            }

            // If no row matches the sid, the activity opens the main screen and finishes itself.
            if (cursor.moveToFirst()) {
                getSupportActionBar().setTitle(cursor.getString(cursor.getColumnIndex("name")));

                // The state pane exists only in the tablet layout, so it is built only there.
                if (isTablet) stateCreate(savedInstanceState);

                Log.d("osmmap", "pre initmap");
                InitMap();

                Log.d("osmmap", "post initmap");
            } else {
                Log.d("osmmap", "no record, goto main");
                startActivity(new Intent(context, NewSolteTixActivity.class));
                finish();
            }
        }

        loadtimer_flM = true;
        // The timer ticks once a second and sends a message each time count reaches the interval.
        // For example, an interval of 30 gives a refresh about every 30 s. Because the interval is
        // read once at thread start, a changed preference applies only to a new activity. An
        // interval of 0 fires only on the first pass, and a negative one never fires.
        reloadTimerM=new Thread(new Runnable() {
            @Override
            public void run() {

                int interval = sharedPref.getInt("upd_interval", Integer.valueOf(getString(R.string.default_upd_interval)));
                int count = 0;

                try {

                    // The static flag is checked once per second, so clearing it ends the thread
                    // within about a second. An interrupt ends it at once through the catch.
                    while (loadtimer_flM) {
                        if (loadtimer_flM) {
                            if (count == interval) {
                                Log.d("osmmap", "inside timer:" + reloadTimerM.getName());
                                reloadHandlerM.sendEmptyMessage(3);
                                count = 0;
                            }
                        }

                        TimeUnit.SECONDS.sleep(1);
                        count++;
                    }
                }
                catch (InterruptedException e) {
                    Log.d("osmmap", "timer with" + e.toString());
                }
                catch (Exception e) {
                    Log.d("osmmap", "timer with" + e.toString());
                }

                Log.d("osmmap", "exit timer:" + reloadTimerM.getName());
            }
        });

         reloadTimerM.start();
        Log.d("osmmap", "start timer:" + reloadTimerM.getName());

        // Every message triggers the same refresh, whatever its what value. The static date range
        // and the current sid are passed in.
        reloadHandlerM = new Handler() {
            public void handleMessage(android.os.Message msg) {
                mDataUpdater.onceSidUpdate(sid, date_from, date_to, isTablet);
            }
        };

        findViewById(R.id.osmmap_copyright).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Uri uri = Uri.parse((isSat) ? getString(R.string.osm_copyright_link2) : getString(R.string.osm_copyright_link));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });



		// Both location methods below depend on this field, so they can only be called after
		// onCreate.
		locationManager = (LocationManager)getApplicationContext().getSystemService(LOCATION_SERVICE);
    }

    private LocationManager locationManager;

    /**
     * Each enabled provider is registered with a 35000 ms minimum interval and no minimum
     * distance, so GPS and network fixes can both reach the same listener. A missing location
     * permission raises SecurityException in the caller.
     */
    public void startRequestLocation() throws SecurityException{

        Log.d("osmmap", "location updates started");

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    35000,
                    0, locationListener);
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    35000,
                    0, locationListener);
        }
    }

    public void stopRequestLocation() throws SecurityException{
        Log.d("osmmap", "location updates stopped");
        // removeUpdates unregisters the listener from every provider at once.
        locationManager.removeUpdates(locationListener);
    }

    public static boolean isTabletDevice(Context context){
        // The flag comes from a resource, so it follows the resource qualifiers of the current
        // configuration.
        return context.getResources().getBoolean(R.bool.isTablet);
    }
}
