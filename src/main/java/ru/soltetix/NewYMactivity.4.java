package ru.soltetix;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.mapkit.places.panorama.PanoramaService;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import ru.soltetix.DB.SolteTixDB;
import ru.soltetix.utils.LanguageSelector;

/**
 * Map screen for one device, picked by the "sid" extra. It uses a sliding two-pane layout on
 * tablets and a single map on phones, and a background timer asks DataUpdater to reload the device
 * every upd_interval seconds.
 */
public class NewYMactivity extends AppCompatActivity
        implements DataUpdater.DataUpdaterInterface,
        PanoramaService.SearchListener  {

    MapView mapView;
    SolteTixDB releaseDB;
    static Handler reloadHandlerM;
    static ProgressDialog waitd; // отображаем крутилку-ожидание
    MapObjectCollection mapObjects;
    private LocationManager locationManager;
    DataUpdater mDataUpdater;

    CameraListener mapListener;

    private Point lastLocation = null;
    public static Context context;
    public String api_key="";
    public String user_pwd="";
    public String server="";
    public String serverV13="";
    public boolean mapHDmode = false;

    Cursor cursor = null;
    long sid=0;

    public static String user_tz = ""; //"+05:45"
    public static String date_from="";
    public static String date_to="";

    Thread reloadTimerM;
    public static boolean loadtimer_flM;

    public boolean notificationOnce;
    public long notificationId;

    boolean upd_warning_over = false;

    public void startRequestLocation() throws SecurityException {
        Log.d("mapact", "location updates started");
        // Updates come every 35 s with no distance threshold, only from providers enabled right
        // now. If neither is enabled, no updates are requested. Without location permission,
        // Android throws SecurityException.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 35000, 0, locationListener);
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 35000, 0, locationListener);
    }
    public void stopRequestLocation() throws SecurityException {
        Log.d("mapact", "location updates stopped");
        locationManager.removeUpdates(locationListener);
    }

    boolean isTablet = false;
    SlidingPaneLayout slidelay;


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // настройки языка
        Resources res = getResources();
        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();

        LanguageSelector languageSelector = new LanguageSelector(this);
        String localelang = conf.locale.getLanguage();
        // The stored "language" index must lie within locale_list; otherwise the array lookup
        // throws. With no stored index, the system language is matched.
        String newlanguage = getResources().getStringArray(R.array.locale_list)[sharedPref.getInt("language", languageSelector.matchLangLocale(localelang))];
        conf.locale = new Locale(newlanguage); //локаль из списка
        res.updateConfiguration(conf, dm);


        this.api_key = sharedPref.getString("api_key", "");
        this.user_pwd = sharedPref.getString("user_pwd","");
        this.server = sharedPref.getString("server",getString(R.string.newhost));
        // Derived by plain substring replace. For example ".../v1/" becomes ".../v1.3/"; a server
        // without "/v1/" is used unchanged.
        this.serverV13 = this.server.replace("/v1/","/v1.3/");
        this.notificationOnce = sharedPref.getBoolean("notificationOnce", true);
        this.notificationId = sharedPref.getLong("notificationId", 0);
        this.user_tz = sharedPref.getString("user_tz", "+03:00");

        this.mapHDmode = sharedPref.getBoolean("map_hd_mode", false);
        boolean tablet = sharedPref.getBoolean("show_as_tablet", isTabletDevice(this)); // или в строках res/values капризничает
        SharedPreferences.Editor ed = sharedPref.edit();
        // Cleared on every start. commit() writes synchronously, so the value is stored before the
        // screen builds.
        ed.putBoolean("one_device_enable",false);
        ed.commit();

        this.upd_warning_over = false;
        this.mDataUpdater = DataUpdater.getsInstance(AppExecutors.getInstance(),
                getApplicationContext(), this);

        MapKitFactory.initialize(this);

        // Tablet mode needs both the resource flag and the "show_as_tablet" preference, so the
        // preference cannot turn on tablet mode on a phone.
        if (isTabletDevice(this) && tablet) {
            Log.d("mapact", "tablet");

            isTablet = true;

            setContentView(R.layout.tablet_state_layout_y);

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Landscape gives the state pane a third of the screen, portrait gives width/2.5.
            // Example: 1200 px gives 400, and a 800 px portrait screen gives 320.
            int statepanewidth = metrics.widthPixels / 3;

            if (metrics.heightPixels > metrics.widthPixels) {
                statepanewidth = (int) (metrics.widthPixels / 2.5); // hardcoded
                Log.d("mapact", "orientation portrait");
            }

            // делаем левое состояние статичной фиксированной ширины в screen pixel
            SlidingPaneLayout.LayoutParams stateparm = (SlidingPaneLayout.LayoutParams) (
                    (LinearLayout) findViewById(R.id.state_state_pane)).getLayoutParams();
            stateparm.width = statepanewidth;
            ((LinearLayout) findViewById(R.id.state_state_pane)).setLayoutParams(stateparm);

            slidelay = findViewById(R.id.tablet_state_lay);
            if (sharedPref.getBoolean("open_state_pane", true)) {
                slidelay.openPane();

                // делаем правое карта что-то пытаемся задавать в px, а poll-ами нельзя,
                // но суть в том, что мы как будто знаем визуальный размр правого в посторонних единицах и от этого отталкиваемся
                SlidingPaneLayout.LayoutParams mapparm = (SlidingPaneLayout.LayoutParams) (
                        (LinearLayout) findViewById(R.id.state_map_pane)).getLayoutParams();
                // Map pane width is the screen minus the state pane plus 10. Example: 1920-640+10
                // = 1290 px.
                mapparm.width = metrics.widthPixels - statepanewidth + 10; // как ни странно но на 10 px широже получается( может там рамочки есть?
                ((LinearLayout) findViewById(R.id.state_map_pane)).setLayoutParams(mapparm);

            } else {  // левая скрыта
                ((ImageView) findViewById(R.id.slide_ruchka_img)).setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_right_black_24dp));
                SlidingPaneLayout.LayoutParams mapparm = (SlidingPaneLayout.LayoutParams) (
                        (LinearLayout) findViewById(R.id.state_map_pane)).getLayoutParams();
                mapparm.width = metrics.widthPixels  + 10;
                ((LinearLayout) findViewById(R.id.state_map_pane)).setLayoutParams(mapparm);
            }

            slidelay.setSliderFadeColor(getResources().getColor(android.R.color.transparent)); // потушим

            this.findViewById(R.id.slide_ruchka).setOnClickListener(new View.OnClickListener() {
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

            // The anonymous listener can capture only an effectively final local, and
            // statepanewidth is reassigned above.
            final int statepanewidthf = statepanewidth; // иначе функии не дадут использовать
            slidelay.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {
                public void onPanelSlide(View view, float v) {
                    Log.d("onslide", "v "+ String.valueOf(v) + ",view.w " + String.valueOf(view.getWidth()));
                    // делаем правое карта что-то пытаемся задавать в px, а poll-ами нельзя,
                    SlidingPaneLayout.LayoutParams mapparm = (SlidingPaneLayout.LayoutParams) (
                            (LinearLayout) findViewById(R.id.state_map_pane)).getLayoutParams();
                    // The slide offset v runs from 0 (closed) to 1 (open). Example: with width
                    // 1920, pane 640 and v=0.5, the map pane is 1920-320+10 = 1610 px.
                    mapparm.width = metrics.widthPixels - (int) (v * statepanewidthf) + 10;

                    ((LinearLayout) findViewById(R.id.state_map_pane)).setLayoutParams(mapparm);
                }

                @Override
                public void onPanelOpened(View view) {
                    SlidingPaneLayout.LayoutParams mapparm = (SlidingPaneLayout.LayoutParams) (
                            (LinearLayout) findViewById(R.id.state_map_pane)).getLayoutParams();
                    mapparm.width = metrics.widthPixels - statepanewidthf   + 10;
                    ((LinearLayout) findViewById(R.id.state_map_pane)).setLayoutParams(mapparm);
                }

                @Override
                public void onPanelClosed(View view) {
                    SlidingPaneLayout.LayoutParams mapparm = (SlidingPaneLayout.LayoutParams) (
                            (LinearLayout) findViewById(R.id.state_map_pane)).getLayoutParams();
                    mapparm.width = metrics.widthPixels  + 10; // как ни странно но на 10 px широже получается( может там рамочки есть?
                    // When the pane is closed, the map pane ends up matching its parent; the value
                    // set on the line above does not take effect.
                    mapparm.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    ((LinearLayout) findViewById(R.id.state_map_pane)).setLayoutParams(mapparm);
                }
            });

        } else {
            Log.d("mapact", "phone");
            setContentView(R.layout.newyandexmap);
        }


        MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // красивая стрелочка

        mapView = (MapView) findViewById(R.id.map);



        mapObjects = mapView.getMap().getMapObjects().addCollection();
        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        // кнопки
        findViewById(R.id.ya_map_myloc_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With no location known yet, a toast is shown instead of moving the camera.
                if (lastLocation != null)
                    mapView.getMap().move(new CameraPosition(lastLocation, 15, 0, 0));
                else
                    Toast.makeText(context, getString(R.string.newmap_nomylocation), Toast.LENGTH_LONG).show();
            }
        });
        findViewById(R.id.ya_map_zoomin).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Zooms one step only if the result stays within max zoom; at the limit the tap
                // does nothing.
                if (mapView.getMap().getCameraPosition().getZoom() + 1 <= mapView.getMap().getMaxZoom()) {
                    mapView.getMap().move(new CameraPosition(mapView.getMap().getCameraPosition().getTarget(), mapView.getMap().getCameraPosition().getZoom() + 1, 0, 0));
                }
            }
        });
        findViewById(R.id.ya_map_zoomout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same rule against min zoom.
                if (mapView.getMap().getCameraPosition().getZoom() - 1 >= mapView.getMap().getMinZoom()) {
                    mapView.getMap().move(new CameraPosition(mapView.getMap().getCameraPosition().getTarget(), mapView.getMap().getCameraPosition().getZoom() - 1, 0, 0));
                }
            }
        });


        mapListener = new CameraListener() {
            public void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateReason cameraUpdateReason, boolean finish) {
                // Computed only when a camera move finishes, so the label does not change during a
                // drag.
                if (finish) {
                    double metr_in_px = 60 * mapView.getScaleFactor();
                    double height_in_px = mapView.getHeight();
                    double view_width = mapView.getMap().getVisibleRegion().getTopRight().getLongitude()
                            - mapView.getMap().getVisibleRegion().getTopLeft().getLongitude(); // ширина видимой области в градусах долготы
                    // 111120 is metres per degree (60 nautical miles). Example: a span of 0.01°,
                    // height of 1000 px and scale factor 2 give 111120*0.01/1000*120 = 133 m.
                    int visible_ruler_width = (int) (111120 * view_width / height_in_px * metr_in_px); // метры в 1 px * pxlweb гугла * уменьшающ. коэф(метры)
                    TextView ruler = (TextView) findViewById(R.id.ya_ruler);
                    ruler.setText(String.valueOf(visible_ruler_width) + getString(R.string.metr));
                }

            }
        };

        mapView.getMap().addCameraListener(mapListener);

        // The static context must be set before the dialog is built and before any button toast
        // uses it.
        this.context = this;
        NewYMactivity.waitd = new ProgressDialog(this.context);
        waitd.setCancelable(false);

        // параметры, переданные с предыдущего экрана
        Intent intent = getIntent();
        String full_name =  intent.getStringExtra("name"); // сразу засеим в тайтл
        intent.getStringExtra("lat");
        intent.getStringExtra("lng");
        // The default of -1 skips the database lookup, so the title stays as passed and no state
        // pane is filled.
        this.sid = intent.getIntExtra("sid", -1);
        getSupportActionBar().setTitle(full_name);

        if (this.sid > 0) {
            this.releaseDB = new SolteTixDB(this);
            String selectionid = "sid=" + String.format("%d", this.sid);
            try {
                this.cursor = this.releaseDB.db.query("newdevstats",
                        null, selectionid, null, null, null, null);
            } catch (Exception e) {
                Log.d("mapact", "read DB with " + e.toString());
            }

            // With no stored row, the main screen is opened and this one finished. finish() does
            // not return, so the timer below still starts.
            if (this.cursor != null && this.cursor.moveToFirst()) {
                this.getSupportActionBar().setTitle(this.cursor.getString(this.cursor.getColumnIndex("name")));
                if (isTablet) {
                    // Only the tablet layout has the state pane to fill.
                    this.stateCreate(bundle);
                }
            } else {
                Log.d("mapact", "no record, goto main");
                this.startActivity(new Intent(this.context, NewSolteTixActivity.class));
                this.finish();
            }


        }


        loadtimer_flM = true;
        reloadTimerM = new Thread(new Runnable() {
            public void run() {
                // The fallback is the resource string parsed as an int, so it must hold plain
                // digits.
                int interval = sharedPref.getInt("upd_interval", Integer.valueOf(getString(R.string.default_upd_interval)));
                long worktime = 0;
                try {
                    // loadtimer_flM is static, so clearing it stops the loop of every running
                    // timer thread, not just this one. The loop ends within about a second of the
                    // flag being cleared.
                    while (loadtimer_flM) { // слабая надежда залочить уход из потока единимственно
                        if (loadtimer_flM)
                                if (worktime == interval) {
                                    Log.d("mapact", "inside timer:" + reloadTimerM.getName());
                                    writelog("inside timer:" + reloadTimerM.getName());
                                    // reloadHandlerM is assigned only after start(). A positive
                                    // interval makes the first send come at least that many
                                    // seconds later, by which time the handler is set.
                                    reloadHandlerM.sendEmptyMessage(3);
                                    worktime = 0;
                                }

                        TimeUnit.SECONDS.sleep(1);
                        worktime += 1;
                    }
                } catch (InterruptedException e) {
                    writelog("timer with" + e.toString());
                } catch (Exception e) {
                    writelog("timer with" + e.toString());
                }
                Log.d("mapact", "exit timer:" + reloadTimerM.getName());
            }
        }); // thread
        reloadTimerM.start();
        Log.d("mapact", "start timer:" + reloadTimerM.getName());
        writelog("start timer:" + reloadTimerM.getName());
        reloadHandlerM = new Handler() {
            public void handleMessage(Message msg) {
                // The message code is ignored; any message triggers a single update for sid with
                // the shared static date range.
                mDataUpdater.onceSidUpdate(sid, date_from, date_to, isTablet);
            }
        };
   }

    public boolean isTabletDevice(Context activityContext) {
        // признак планшета задаётся в ресурсах
        return activityContext.getResources().getBoolean(R.bool.isTablet);
    }
}
