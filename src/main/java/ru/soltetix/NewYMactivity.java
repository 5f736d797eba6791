/*
 * Shows one tracked device on a Yandex MapKit map: its marker with a direction arrow, a tappable
 * info balloon, an accuracy circle, the phone's own position, and street panoramas found by
 * tapping the map. On tablets a side pane also shows the device's state panels and daily
 * statistics. All device data is read from the local SolteTixDB table newdevstats through the
 * shared cursor for the intent's sid. A one-second ticker thread and several UI actions post to
 * the static reloadHandlerM, which asks DataUpdater to refresh that sid for the static
 * date_from/date_to window; dataUpdaterResult then requeries the cursor and redraws through
 * fillStats and PanTo. onCreate has to run before anything else, because it sets the static
 * context, waitd and reloadHandlerM that the listeners, the date picker fragment and the async
 * tasks rely on.
 */
package ru.soltetix;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.InputListener;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.mapkit.places.panorama.DirectionChangeListener;
import com.yandex.mapkit.places.panorama.PanoramaChangeListener;
import com.yandex.mapkit.places.panorama.PanoramaLayer;
import com.yandex.mapkit.places.panorama.PanoramaService;
import com.yandex.mapkit.places.panorama.PanoramaView;
import com.yandex.mapkit.places.PlacesFactory;
import com.yandex.mapkit.places.panorama.Player;
import com.yandex.runtime.image.ImageProvider;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import ru.soltetix.DB.SolteTixDB;
import ru.soltetix.DB.NewDeviceMicroStatus;
import ru.soltetix.DB.NewDeviceStatus;
import ru.soltetix.DB.NewDeviceV7Status;
import ru.soltetix.yakit.YaMarker;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Message;
import android.util.DisplayMetrics;
import com.google.android.material.appbar.MaterialToolbar;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import ru.soltetix.utils.LanguageSelector;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.runtime.ui_view.ViewProvider;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.widget.CheckBox;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.widget.DatePicker;
import androidx.fragment.app.DialogFragment;
import com.google.gson.stream.JsonReader;
import java.io.InputStreamReader;

/**
 * Implementing DataUpdater.DataUpdaterInterface makes this activity the receiver of refresh
 * results in dataUpdaterResult. Implementing PanoramaService.SearchListener lets the map tap
 * handler pass the activity itself to findNearest, so search outcomes arrive in
 * onPanoramaSearchResult and onPanoramaSearchError.
 */
public class NewYMactivity extends AppCompatActivity implements DataUpdater.DataUpdaterInterface,
		PanoramaService.SearchListener {
	private static final String TAGd = "mapact";

	/**
	 * Ticker thread started in onCreate. onResume replaces it with a fresh thread when the
	 * previous one has already left its loop after loadtimer_flM went false.
	 */
	Thread reloadTimerM;
	/**
	 * Static so the static DatePickerFragment1 can post to it. It is assigned at the end of
	 * onCreate, and its handleMessage ignores msg.what, so codes 3 (timer), 5 (resume) and 7 (date
	 * change or fling) all start the same onceSidUpdate call.
	 */
	static Handler reloadHandlerM;
	/**
	 * Loop condition of the ticker thread. onCreate and onResume set it true, onStop and onDestroy
	 * set it false, and the thread notices within one one-second sleep. Being static, it is shared
	 * by every instance of this activity.
	 */
	public static boolean loadtimer_flM;
	/**
	 * Shared non-cancelable progress dialog, created in onCreate. It is shown before date-driven
	 * reloads, notification requests and SIM balance requests, and dismissed when their results
	 * arrive.
	 */
	static ProgressDialog waitd;

	/**
	 * Singleton updater obtained in onCreate with this activity registered as its result listener.
	 */
	DataUpdater mDataUpdater;
	/**
	 * Opened in onCreate only when sid is positive, so it stays null otherwise. It serves the
	 * newdevstats, newdevMicrostats and newdevtypes queries and is closed in onDestroy.
	 */
	SolteTixDB releaseDB;
	List<NewDeviceMicroStatus> devMicroStatusList;
	List<NewDeviceStatus> devStatList;
	List<NewDeviceV7Status> devV7StatusList;

	MapView mapView;
	/**
	 * Object collection added to the map in onCreate. The device marker, balloon, accuracy circle,
	 * own-location mark and panorama mark are all placed in it.
	 */
	MapObjectCollection mapObjects;
	/**
	 * Placemark for the phone's own position, created on the first location fix and moved on later
	 * ones.
	 */
	PlacemarkMapObject mLocation;
	/**
	 * Device marker bundle (mark, balloon and circle), created on the first InitMap call. PanTo
	 * expects it to exist already.
	 */
	YaMarker mMark1;
	PanoramaView panoramaView;
	/**
	 * Created in onCreate from PlacesFactory. Its findNearest starts the search triggered by a map
	 * tap.
	 */
	private PanoramaService panoramaService;

    /**
     * Keeps the latest panorama search session referenced while its result is pending; a new tap
     * replaces it with a fresh session.
     */
    private PanoramaService.SearchSession searchSession;
    /**
     * Null until the first fix arrives. While it is null, the my-location button shows a toast
     * instead of moving the camera.
     */
    private Point lastLocation = null;
    // менеджер подключения к GPS
    private LocationManager locationManager;
    /**
     * Registered with both the GPS and network providers in startRequestLocation, so fixes from
     * either source land here and overwrite lastLocation.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAGd, "location result= " + location.getLatitude() + ", " + location.getLongitude());
            // MapKit points take latitude first, matching the order logged above.
            lastLocation = new Point(location.getLatitude(), location.getLongitude());

			// The placemark change is posted to the main-thread executor of AppExecutors before
			// any map object is touched, because the fix may be delivered outside the map's own
			// callbacks.
			AppExecutors.getInstance().mainThread().execute(() -> {
				// The first fix creates the placemark with the person icon; later fixes only move
				// it. Z-index 8 is reapplied in both branches, the same level placePanMark uses
				// for the panorama mark.
				if (mLocation == null) {
					mLocation = mapObjects.addPlacemark(lastLocation);
					mLocation.setIcon(ImageProvider.fromResource(context, R.drawable.person));
					mLocation.setZIndex(8);

				} else {
					mLocation.setGeometry(lastLocation);
					mLocation.setZIndex(8);
				}
			});
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * Map tap listener that turns a tap into a nearest-panorama search at the tapped point, but
     * only while the panorama layer is valid. Long taps do nothing.
     */
    private final InputListener inputListener = new InputListener() {
        @Override
        public void onMapTap(Map map, Point point) {
            if (panoramaLayer.isValid()) {
                // The activity itself is the SearchListener. context is cast because the static
                // field is typed as Context; onCreate sets it to this activity before any tap can
                // arrive.
                searchSession = panoramaService.findNearest(point, (NewYMactivity) context);
            }
        }

        @Override
        public void onMapLongTap(Map map, Point point) {
        }
    };
    /**
     * Panorama position marker on the map. It is created lazily by placePanMark and redrawn with a
     * rotated icon by directionChangeListener.
     */
    PlacemarkMapObject mPanoramaMark;
    /**
     * Camera listener that recalculates the scale ruler text; it is built and registered in
     * onCreate.
     */
    CameraListener mapListener;

    /**
     * Redraws the panorama marker so it points along the player's current view azimuth each time
     * the view direction changes. Nothing is drawn until placePanMark has created the marker.
     */
    private final DirectionChangeListener directionChangeListener = new DirectionChangeListener() {
        @Override
        public void onPanoramaDirectionChanged(Player player) {
            Log.d(TAGd, "panorama direction change: " + String.valueOf(player.direction().getAzimuth()));
            if (mPanoramaMark != null) {
                // rotate the panorama marker to the current view direction
                Drawable image = ContextCompat.getDrawable(context, R.drawable.pan_marker);
                // Matrix rotation needs a Bitmap, so the drawable is first painted into an
                // ARGB_8888 bitmap of its intrinsic size. The bounds are set to the canvas size so
                // the drawable fills that bitmap exactly.
                Bitmap mutableBitmap = Bitmap.createBitmap(image.getIntrinsicWidth(), image.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(mutableBitmap);
                image.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                image.draw(canvas);
                Matrix matrix = new Matrix();
                matrix.postRotate((float)player.direction().getAzimuth());
                // Rotating with a matrix grows the result to the rotated bounding box. For
                // example, a 40×40 icon turned 45° comes out about 57×57, because 40 × (cos45° +
                // sin45°) ≈ 56.6. Filtering smooths the edges.
                mutableBitmap = Bitmap.createBitmap(mutableBitmap, 0, 0, mutableBitmap.getWidth(), mutableBitmap.getHeight(), matrix, true);
                mPanoramaMark.setIcon(ImageProvider.fromBitmap(mutableBitmap));
            }
        }
    };

    /**
     * Panorama coverage layer created in onCreate over the map window. Its validity gates the tap
     * search in inputListener.
     */
    PanoramaLayer panoramaLayer;

    private final PanoramaChangeListener panoramaChangeListener = new PanoramaChangeListener() {
        @Override
        public void onPanoramaChanged(Player player) {
            Log.d(TAGd, "panorama changed: " + String.valueOf(player.position().getLatitude())+", "+ String.valueOf(player.position().getLongitude()));
            // placePanMark creates the marker on the first change and moves it on later ones.
            placePanMark(player.position());
        }
    };

    /**
     * Read by onPanoramaSearchResult. A search result is opened only while this is true and is
     * dropped otherwise.
     */
    boolean panoramaVisible = false;

	/**
	 * Credentials and server base are loaded from preferences in onCreate. They are used to build
	 * the notification and SIM balance request URLs.
	 */
	public String api_key = "";
	public String user_pwd = "";
	public String server = "";
	public String serverV13 = "";

    /**
     * Loaded from preferences. While it is false, dataUpdaterResult may show a pending server
     * notification; it then sets this true so the same notification is not shown twice.
     */
    public boolean notificationOnce;
	public boolean mapHDmode = false;

    /**
     * Static and used inside fillStats for intents, preferences, strings and toasts, so it must be
     * set before fillStats runs.
	 * This static context is used to build the intent, open SolteTixDB and load the marker icon.
     * ImageProvider.fromResource reads icons through this static context, so it must be set before
     * a marker with v_state below 2 is drawn.
     * Static so the task callbacks can show toasts. It must be assigned before any result arrives.
     */
    public static Context context;

    /**
     * Shared newdevstats cursor for this sid. onCreate opens it; onStart, dataUpdaterResult and
     * getSimBalTask requery or reopen it; onDestroy closes it. Most readers call moveToFirst
     * first, but the balloon tap handler reads whatever position the cursor is at.
     */
    Cursor cursor = null;
	/**
	 * Exists only in the tablet layout. onDestroy reads it only when isTablet is set.
	 */
	SlidingPaneLayout slidelay;

    boolean mapr = false;

    /**
     * stateCreate and onDateSet cut this value as substring(0,3) + substring(4,6). It must
     * therefore keep the sign, two-digit hours, colon, two-digit minutes shape; a shorter string
     * throws there.
     */
    public static String user_tz = ""; // profile time zone offset, e.g. "+03:00"
    /**
     * Static start and end of the daily statistics window in the profile's zone. Each is built as
     * a yyyy-MM-dd day, then T00:00:00 or T23:59:59, then user_tz. Every reload request sends
     * both.
     */
    public static String date_from = "";
	public static String date_to = "";
    /**
     * Server device id read from the intent's int extra "sid", or -1 when it is absent. It keys
     * every newdevstats and newdevMicrostats query by sid, as well as the refresh and balance
     * requests.
     */
    long sid = 0;

    /**
     * Server notification state refreshed from each successful update result. notificationNow
     * stays true while the notification dialog is open, so a second one is not stacked on top of
     * it.
     */
    public boolean notificationEmpty = true;
    public boolean notificationNow = false;
    public String notificationNew = "";
    public long notificationId;
    AlertDialog.Builder notificationDialog = null;

	/**
	 * Set in onCreate only when the resource flag and the show_as_tablet preference both say
	 * tablet. It selects the layout and decides whether stateCreate and fillStats run at all.
	 */
	boolean isTablet = false;

	/**
	 * Static views so the static DatePickerFragment1 can update the title, the date button and the
	 * next-day button. They are assigned in stateCreate.
	 */
	public static TextView tvDaylyTitle;
	public static Button btn_datepick;
	public static ImageButton btn_nextdayly;

	/**
	 * Upgrade warning flags copied from each update result. The dialog is offered at most once,
	 * guarded by the onetimeupgradewarning preference.
	 */
	boolean upd_warningA = false;
	boolean upd_warningB = false;
	boolean upd_warning_over = false;

    /**
     * Tap handler shared by the device marker (user data 0) and its balloon (user data 1); InitMap
     * sets both values.
     */
    private MapObjectTapListener markerTapListener = new MapObjectTapListener() {
        @Override
        public boolean onMapObjectTap(MapObject mapObject, Point point) {
            if (mapObject instanceof PlacemarkMapObject) {
                // user data 0: toggle the device balloon
                if (mapObject.getUserData() != null && (Integer) mapObject.getUserData() == 0) {
                    // Tapping the marker flips the balloon's visibility, so repeated taps show and
                    // hide it.
                    mMark1.mBalloon.setVisible(!mMark1.mBalloon.isVisible());
                }
                // user data 1: copy the place address to the clipboard
                if (mapObject.getUserData() != null && (Integer) mapObject.getUserData() == 1) {
                    // Tapping the balloon copies the place text to the clipboard. Any failure,
                    // such as a closed cursor or a null place, is swallowed and nothing is copied.
                    try {
                        String place = cursor.getString(cursor.getColumnIndex("place"));
                        if (!place.isEmpty()) {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setPrimaryClip(ClipData.newPlainText("Location", place));
                            Toast.makeText(context, getString(R.string.dsi_loc_toast_copy), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // Returning true reports every placemark tap as handled, whichever branch ran.
            return true;
        }
    };

    /**
     * Tablet-only setup, called from onCreate once the cursor sits on its row. It opens the daily
     * window on today in the profile's zone, wires the previous, next and date-picker controls
     * plus a downward fling that reloads, then fills the pane through fillStats.
     */
    public void stateCreate(Bundle savedInstanceState) {
        // Turns "+03:00" into "+0300" so it forms the custom zone id "GMT+0300". Likewise "-05:30"
        // gives "GMT-0530".
        String tz = user_tz.substring(0, 3) + user_tz.substring(4, 6);

        TimeZone timeZone = TimeZone.getTimeZone("GMT" + tz);
        // Only the day part is formatted, in the profile's zone. Appending the clock time and
        // user_tz then gives that zone's midnight and end of day, even when the phone runs in
        // another zone.
        SimpleDateFormat tmz = new SimpleDateFormat("yyyy-MM-dd'T'");
        SimpleDateFormat qc = new SimpleDateFormat("dd.MM.yyyy");
        tmz.setTimeZone(timeZone);

        qc.setTimeZone(timeZone);

        Log.d(TAGd, "profile timezone str " + tz);

        // For example, with user_tz "+03:00" the bounds become <day>T00:00:00+03:00 and
        // <day>T23:59:59+03:00, where <day> is today's date in that zone.
        date_from = tmz.format(new Date()) + "00:00:00" + user_tz;
        date_to = tmz.format(new Date()) + "23:59:59" + user_tz;

        ((Button) findViewById(R.id.newds_dayly_datepick)).setText(qc.format(new Date()).substring(0, 10));

        btn_datepick = ((Button) findViewById(R.id.newds_dayly_datepick));
        btn_datepick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker reads and writes btn_datepick directly, so that field must be
                // assigned before the fragment opens; it is, just above.
                new DatePickerFragment1().show(getSupportFragmentManager(), "datePicker1");
             }
        });

        ((TextView) findViewById(R.id.newds_daily)).setText(getString(R.string.devstat_dayly_title)+ " " + getString(R.string.today));
		tvDaylyTitle = (TextView) findViewById(R.id.newds_daily);

        btn_nextdayly = ((ImageButton) findViewById(R.id.newds_dayly_nextdate));
        // The window starts at today, so stepping forward stays disabled until the user goes back
        // at least one day.
        btn_nextdayly.setEnabled(false);

        ((ImageButton) findViewById(R.id.newds_dayly_prevdate)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Both formatters here use the phone's default zone. A day parsed from the
                        // button text therefore formats back to the same calendar day in
                        // yyyy-MM-dd.
                        SimpleDateFormat qcy = new SimpleDateFormat("yyyy-MM-dd");
                        SimpleDateFormat qc = new SimpleDateFormat("dd.MM.yyyy");
                        try {
                            ((ImageButton) findViewById(R.id.newds_dayly_nextdate)).setEnabled(true);
	                        tvDaylyTitle.setText(getString(R.string.devstat_dayly_title));
                            // The button text must be dd.MM.yyyy. Anything else throws
                            // ParseException, which is only logged, and the date window stays as
                            // it was.
                            Date date = qc.parse(btn_datepick.getText().toString());
                            Calendar c = Calendar.getInstance();
                            c.setTime(date);
                            // Calendar.add rolls across month and year ends, so the first day of a
                            // month steps back to the last day of the previous month.
                            c.add(Calendar.DATE, -1);

                            btn_datepick.setText(qc.format(c.getTime()));

                            date_from = qcy.format(c.getTime()) + "T00:00:00" + user_tz;
                            date_to = qcy.format(c.getTime()) + "T23:59:59" + user_tz;

                            // Shows the wait dialog before the reload; dataUpdaterResult dismisses
                            // it when the answer arrives.
                            waitd.setMessage(getString(R.string.nt_wait));
                            waitd.show();
                            // The handler does not inspect code 7; any message triggers the same
                            // refresh, now with the new window.
                            reloadHandlerM.sendEmptyMessage(7);

                        } catch (ParseException e) {
                            Log.d(TAGd, "date parse exeption:" + e.toString());
                        }
                    }
                });

        ((ImageButton) findViewById(R.id.newds_dayly_nextdate)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View _view) {
                        // qcy renders the chosen day in the phone's zone, while qcytz renders the
                        // current moment in the profile's zone. Comparing them stops forward
                        // stepping at the profile's current day.
                        SimpleDateFormat qcy = new SimpleDateFormat("yyyy-MM-dd");
                        SimpleDateFormat qcytz = new SimpleDateFormat("yyyy-MM-dd");
                        qcytz.setTimeZone(timeZone);
                        SimpleDateFormat qc = new SimpleDateFormat("dd.MM.yyyy");
                        try {
	                        tvDaylyTitle.setText(getString(R.string.devstat_dayly_title));
                            Date date = qc.parse(btn_datepick.getText().toString());
                            Calendar c = Calendar.getInstance();
                            c.setTime(date);
                            c.add(Calendar.DATE, 1);

                            btn_datepick.setText(qc.format(c.getTime()));

                            date_from = qcy.format(c.getTime()) + "T00:00:00" + user_tz;
                            date_to = qcy.format(c.getTime()) + "T23:59:59" + user_tz;

                            // When the new day equals today in the profile's zone, the title gets
                            // the today suffix and the next button is disabled again, so this
                            // button cannot step beyond today.
                            if (qcy.format(c.getTime()).equals(qcytz.format(new Date()))) {
	                            tvDaylyTitle.setText(getString(R.string.devstat_dayly_title)+ " " + getString(R.string.today));
                                ((ImageButton) findViewById(R.id.newds_dayly_nextdate)).setEnabled(false);
                            }

							waitd.setMessage(getString(R.string.nt_wait));
							waitd.show();
                            reloadHandlerM.sendEmptyMessage(7);
						} catch (ParseException e) {
							Log.d(TAGd, "date parse exeption:" + e.toString());
						}
					}
				});

		ScrollView scrolll = (ScrollView) findViewById(R.id.newds_scroll);
		// The detector is fed from the scroll view's touch stream, and MyGestureListener decides
		// what a fling does.
		mDetector = new GestureDetectorCompat(this, new MyGestureListener());

		scrolll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mDetector.onTouchEvent(event);

				// Returning false leaves the event to the scroll view, so scrolling keeps working
				// while flings are watched.
				return false;
			}
		});

		// Requires the cursor to be on a row; onCreate calls stateCreate only after moveToFirst
		// has succeeded.
		fillStats(cursor);
	}

	/**
	 * Turns a mainly vertical fling with positive Y velocity, that is a downward swipe, into a
	 * reload request with code 7.
	 */
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
			Log.d(TAGd, "fling event x:" +
					String.format("%f", velocityX) + " y:" + String.format("%f", velocityY));

			// vertical downward fling reloads the data
			if (!(Math.abs(velocityX) > Math.abs(velocityY))) {
				// Example: velocityX 200 with velocityY 1500 reloads. velocityX 1500 with
				// velocityY 200 is horizontal and ignored, and velocityY −1500 is an upward fling
				// and ignored. Equal magnitudes count as vertical.
				if (velocityY > 0) {
					reloadHandlerM.sendEmptyMessage(7);
				}
			}

			return true;
		}

		@Override
		public boolean onDown(MotionEvent event) {
			return true;
		}
	}

	private GestureDetectorCompat mDetector;


	/**
	 * Layout onClick handler for the hint icons. The view's tag string picks a toast text, and a
	 * tag matching none of the known values shows nothing.
	 */
	public void showHint(View _view) {
		String tag = (String) _view.getTag();

		// The contains checks only group the tags; the equals checks choose the text. A tag like
		// "gsm_9" passes the group test and still shows nothing.
		if(tag.contains("gsm")) {
			if (tag.equals("gsm_1")) {
                Toast.makeText(context, getString(R.string.dsi_hint_gsm1), Toast.LENGTH_LONG).show();
			} else if (tag.equals("gsm_1o")) {
				Toast.makeText(context, getString(R.string.dsi_hint_gsm1o), Toast.LENGTH_LONG).show();
			} else if (tag.equals("gsm_2")) {
				Toast.makeText(context, getString(R.string.dsi_hint_gsm2), Toast.LENGTH_LONG).show();
			} else if (tag.equals("gsm_3")) {
				Toast.makeText(context, getString(R.string.dsi_hint_gsm3), Toast.LENGTH_LONG).show();
			} else if (tag.equals("gsm_4")) {
				Toast.makeText(context, getString(R.string.dsi_hint_gsm4), Toast.LENGTH_LONG).show();
			}
		}
		if(tag.contains("gps")) {
			if (tag.equals("gps_1")) {
				Toast.makeText(context, getString(R.string.dsi_hint_gps1), Toast.LENGTH_LONG).show();
			} else if (tag.equals("gps_2")) {
				Toast.makeText(context, getString(R.string.dsi_hint_gps2), Toast.LENGTH_LONG).show();
			} else if (tag.equals("gps_3")) {
				Toast.makeText(context, getString(R.string.dsi_hint_gps3), Toast.LENGTH_LONG).show();
			} else if (tag.equals("gps_4")) {
				Toast.makeText(context, getString(R.string.dsi_hint_gps4), Toast.LENGTH_LONG).show();
			}
		}
		if(tag.contains("power")) {
			if (tag.equals("power_1")) {
				Toast.makeText(context, getString(R.string.dsi_hint_power1), Toast.LENGTH_LONG).show();
			} else if (tag.equals("power_2")) {
				Toast.makeText(context, getString(R.string.dsi_hint_power2), Toast.LENGTH_LONG).show();
			} else if (tag.equals("power_3")) {
				Toast.makeText(context, getString(R.string.dsi_hint_power3), Toast.LENGTH_LONG).show();
			} else if (tag.equals("power_4")) {
				Toast.makeText(context, getString(R.string.dsi_hint_power4), Toast.LENGTH_LONG).show();
			}
		}
		if(tag.contains("inout")) {
			if (tag.equals("inout_1")) {
				// Reads the polarity text that fillStats put into the input/output panel. It is
				// found through the activity because that panel is attached to the late layout.
				String hintAdd = ((TextView) findViewById(R.id.dsi_content_line1_pol)).getText().toString();

				// Blank polarity shows the plain hint; otherwise the polarity label and its text
				// are appended after it.
				if(hintAdd.trim().isEmpty()) {
					Toast.makeText(context, getString(R.string.dsi_hint_inout1), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, getString(R.string.dsi_hint_inout1)+" "+
							getString(R.string.nc_custom_micro_config_polarity_hint)+": "+hintAdd, Toast.LENGTH_LONG).show();
				}
			}
		}
		if(tag.contains("sens")) {
			if (tag.equals("sens_1")) {
				Toast.makeText(context, getString(R.string.dsi_hint_sens1), Toast.LENGTH_LONG).show();
			} else if (tag.equals("sens_2")) {
				Toast.makeText(context, getString(R.string.dsi_hint_sens2), Toast.LENGTH_LONG).show();
			} else if (tag.equals("sens_3")) {
				Toast.makeText(context, getString(R.string.dsi_hint_sens3), Toast.LENGTH_LONG).show();
			}
		}
		if(tag.contains("timer")) {
			if (tag.equals("timer_1")) {
				Toast.makeText(context, getString(R.string.dsi_hint_timer1), Toast.LENGTH_LONG).show();
			} else if (tag.equals("timer_2")) {
				Toast.makeText(context, getString(R.string.dsi_hint_timer2), Toast.LENGTH_LONG).show();
			} else if (tag.equals("timer_3")) {
				Toast.makeText(context, getString(R.string.dsi_hint_timer3), Toast.LENGTH_LONG).show();
			}
		}
		if(tag.contains("loc")) {
			if (tag.equals("loc_1")) {
				Toast.makeText(context, getString(R.string.dsi_hint_loc1), Toast.LENGTH_LONG).show();
			}
		}

    }

    /**
     * Fills the tablet state pane from the cursor's current row, so the caller must have moved the
     * cursor to a row. Types outside 13, 14, 17, 20–24 and 26 fill the fixed views of the early
     * layout. Those listed types instead get freshly inflated panels in newds_late_lay, and types
     * 13 and 20 also need their newdevMicrostats row. Both paths finish by filling the daily
     * statistics block.
     */
    public void fillStats(Cursor rcursor){
        TextView curStateT = (TextView) findViewById(R.id.newds_curstate);
        // The toolbar title is refreshed from the row's name on every fill.
        getSupportActionBar().setTitle(rcursor.getString(rcursor.getColumnIndex("name")));
        int device_type = rcursor.getInt(rcursor.getColumnIndex("type"));
        // Types not listed here use the fixed early layout; the listed ones take the panel branch
        // further down.
        if (device_type != 13 &&
                device_type != 14 &&
                device_type != 17 &&
                device_type != 20 &&
                device_type != 21 &&
                device_type != 22 &&
                device_type != 23 &&
                device_type != 24 &&
                device_type != 26) {
            // находим внешние View


            TextView timeoff = (TextView) findViewById(R.id.newds_timeoff);
            ImageView onimg = (ImageView) findViewById(R.id.newds_onimj);
            TextView gsm = (TextView) findViewById(R.id.newds_gsm);
            TextView sat = (TextView) findViewById(R.id.newds_sat);
            TextView ipwr = (TextView) findViewById(R.id.newds_ipwr);
            TextView ipwrMax = (TextView) findViewById(R.id.newds_ipwr_max);
            TextView epwr = (TextView) findViewById(R.id.newds_epwr);
            TextView v = (TextView) findViewById(R.id.newds_v);
            TextView tmp = (TextView) findViewById(R.id.newds_tmp);
            TextView geo = (TextView) findViewById(R.id.newds_geo);
            TextView tscrd = (TextView) findViewById(R.id.newds_tscrd);
            TextView panic = (TextView) findViewById(R.id.newds_panic);
            TextView alarm = (TextView) findViewById(R.id.newds_alarm);
            TextView t1 = (TextView) findViewById(R.id.newds_t1);
            TextView t2 = (TextView) findViewById(R.id.newds_t2);
            TextView geo2 = (TextView) findViewById(R.id.newds_geo2);
            TextView settings = (TextView) findViewById(R.id.newds_settings);

            curStateT.setText(rcursor.getString(rcursor.getColumnIndex("ontext")));
            timeoff.setText(rcursor.getString(rcursor.getColumnIndex("timeoff")));

            String onstring = rcursor.getString(rcursor.getColumnIndex("_on"));
            String off30days = rcursor.getString(rcursor.getColumnIndex("off_30days"));
            // Status lamp rules: "_on" equal to "1" gives green. "0" gives red when off_30days is
            // "1" and yellow otherwise. Any other value leaves the previous image.
            if (onstring.equals("1")) {

                onimg.setImageResource(R.drawable.green32);
            } else if (onstring.equals("0")) {
                if (off30days.equals("1")) {
                    onimg.setImageResource(R.drawable.red32);
                } else {
                    onimg.setImageResource(R.drawable.yellow32);
                }


            }

            gsm.setText(rcursor.getString(rcursor.getColumnIndex("gsm")));
            sat.setText(rcursor.getString(rcursor.getColumnIndex("sat")));
            // An internal power value of "0" shows the absent text. Otherwise the capacity is
            // appended only when batmah is not "0", giving "<ipwr> <volt> / <batmah> <mAh>".
            if (rcursor.getString(rcursor.getColumnIndex("ipwr")).equals("0")) {
                ipwr.setText(getString(R.string.absent));
            } else {
                if (!rcursor.getString(rcursor.getColumnIndex("batmah")).equals("0")) {
                    ipwr.setText(rcursor.getString(rcursor.getColumnIndex("ipwr")) + " " + getString(R.string.volt) + " / " + rcursor.getString(rcursor.getColumnIndex("batmah")) + " " + getString(R.string.mah));
                } else {
                    ipwr.setText(rcursor.getString(rcursor.getColumnIndex("ipwr")) + " " + getString(R.string.volt));
                }
            }
            // The maximum-capacity hint is hidden first. It is shown again only for types 12, 16
            // and 18, each with its fixed figure formatted into the hint string.
            ipwrMax.setVisibility(View.GONE);
            switch (rcursor.getInt(rcursor.getColumnIndex("type"))) {
                case 12: {
                    ipwrMax.setVisibility(View.VISIBLE);
                    ipwrMax.setText(String.format(getString(R.string.newds_ipwr_max_hint), "1100"));
                    break;
                }
                case 16: {
                    ipwrMax.setVisibility(View.VISIBLE);
                    ipwrMax.setText(String.format(getString(R.string.newds_ipwr_max_hint), "2200"));
                    break;
                }
                case 18: {
                    ipwrMax.setVisibility(View.VISIBLE);
                    ipwrMax.setText(String.format(getString(R.string.newds_ipwr_max_hint), "3500"));
                    break;
                }
            }
            epwr.setText(rcursor.getString(rcursor.getColumnIndex("epwr")));
            v.setText(rcursor.getString(rcursor.getColumnIndex("v")));
            tmp.setText(rcursor.getString(rcursor.getColumnIndex("tmp")) + " " + getString(R.string.cels));
            geo.setText(rcursor.getString(rcursor.getColumnIndex("lng")) + "  " + rcursor.getString(rcursor.getColumnIndex("lat")));
            tscrd.setText(rcursor.getString(rcursor.getColumnIndex("tscrd")));
            panic.setText(rcursor.getString(rcursor.getColumnIndex("panic")));
            alarm.setText(rcursor.getString(rcursor.getColumnIndex("alarm")));
            // Timer 1 text rules: "01.01.1970" counts as no data, and mode "F" shows the interval
            // and mode. Otherwise, for types other than 12, a date and time already in the past
            // shows interval and mode, while a future one is shown in full as date time, interval,
            // mode.
            String t1date = rcursor.getString(rcursor.getColumnIndex("alarmdate_11"));

            if (t1date.equals("01.01.1970")) {

                t1.setText(getString(R.string.nodata));

            } else if (rcursor.getString(rcursor.getColumnIndex("workingmode_1")).equals("F")) {
                t1.setText(getString(R.string.interval) + " " + rcursor.getString(rcursor.getColumnIndex("interval_1")) + ", " + rcursor.getString(rcursor.getColumnIndex("workingmode_1")));

            } else {
                if (rcursor.getInt(rcursor.getColumnIndex("type")) != 12) {
                    SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                    try {
                        // Date and time are joined and parsed as dd.MM.yyyy HH:mm in the phone's
                        // zone. An unparsable pair falls back to the full text in the catch.
                        Date mdate = format.parse(rcursor.getString(rcursor.getColumnIndex("alarmdate_11")) + " " + rcursor.getString(rcursor.getColumnIndex("alarmdate_12")));
                        if (new Date().after(mdate)) {
                            t1.setText(getString(R.string.interval) + " " + rcursor.getString(rcursor.getColumnIndex("interval_1")) + ", " + rcursor.getString(rcursor.getColumnIndex("workingmode_1")));

                        } else {
                            t1date = t1date + " " + rcursor.getString(rcursor.getColumnIndex("alarmdate_12"));
                            t1date = t1date + ", " + rcursor.getString(rcursor.getColumnIndex("interval_1"));
                            t1date = t1date + ", " + rcursor.getString(rcursor.getColumnIndex("workingmode_1"));
                            t1.setText(t1date);
                        }
                    } catch (ParseException e) {

                        t1date = t1date + " " + rcursor.getString(rcursor.getColumnIndex("alarmdate_12"));
                        t1date = t1date + ", " + rcursor.getString(rcursor.getColumnIndex("interval_1"));
                        t1date = t1date + ", " + rcursor.getString(rcursor.getColumnIndex("workingmode_1"));
                        t1.setText(t1date);
                    }
                } else {
                    // Type 12 skips the past-or-future check and shows the full text.
                    t1date = t1date + " " + rcursor.getString(rcursor.getColumnIndex("alarmdate_12"));
                    t1date = t1date + ", " + rcursor.getString(rcursor.getColumnIndex("interval_1"));
                    t1date = t1date + ", " + rcursor.getString(rcursor.getColumnIndex("workingmode_1"));
                    t1.setText(t1date);
                }
            }

            // Timer 2 repeats the timer 1 rules using the alarmdate_21, alarmdate_22, interval_2
            // and workingmode_2 columns.
            String t2date = rcursor.getString(rcursor.getColumnIndex("alarmdate_21"));
            if (t2date.equals("01.01.1970")) {

                t2.setText(getString(R.string.nodata));

            } else if (rcursor.getString(rcursor.getColumnIndex("workingmode_2")).equals("F")) {
                t2.setText(getString(R.string.interval) + " " + rcursor.getString(rcursor.getColumnIndex("interval_2")) + ", " + rcursor.getString(rcursor.getColumnIndex("workingmode_2")));
            } else {
                if (rcursor.getInt(rcursor.getColumnIndex("type")) != 12) {
                    SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                    try {
                        Date mdate = format.parse(rcursor.getString(rcursor.getColumnIndex("alarmdate_21")) + " " + rcursor.getString(rcursor.getColumnIndex("alarmdate_22")));
                        if (new Date().after(mdate)) {
                            t2.setText(getString(R.string.interval) + " " + rcursor.getString(rcursor.getColumnIndex("interval_2")) + ", " + rcursor.getString(rcursor.getColumnIndex("workingmode_2")));
                        } else {
                            t2date = t2date + " " + rcursor.getString(rcursor.getColumnIndex("alarmdate_22")) + ", " + rcursor.getString(rcursor.getColumnIndex("interval_2")) + ", " + rcursor.getString(rcursor.getColumnIndex("workingmode_2"));
                            t2.setText(t2date);
                        }
                    } catch (ParseException e) {
                        t2.setText(t2date + " " + rcursor.getString(rcursor.getColumnIndex("alarmdate_22")) + ", " + rcursor.getString(rcursor.getColumnIndex("interval_2")) + ", " + rcursor.getString(rcursor.getColumnIndex("workingmode_2")));
                    }
                } else {
                    t2.setText(t2date + " " + rcursor.getString(rcursor.getColumnIndex("alarmdate_22")) + ", " + rcursor.getString(rcursor.getColumnIndex("interval_2")) + ", " + rcursor.getString(rcursor.getColumnIndex("workingmode_2")));
                }
            }

            geo2.setText(rcursor.getString(rcursor.getColumnIndex("place")));
            settings.setText(rcursor.getString(rcursor.getColumnIndex("alwayson")));
            // When device_limit_edit is "1", the overflow button is hidden.
            if (rcursor.getString(rcursor.getColumnIndex("device_limit_edit")).equals("1")) {
                ImageButton ibor = (ImageButton) findViewById(R.id.newsd_overflow);
                ibor.setVisibility(View.GONE);
            }


            // For type 12 the external power and alarm button rows are hidden.
            if (rcursor.getInt(rcursor.getColumnIndex("type")) == 12) {
                LinearLayout extpwrlay = (LinearLayout) findViewById(R.id.newds_extpwr_lay);
                LinearLayout alarmblay = (LinearLayout) findViewById(R.id.newds_alarmb_lay);
                extpwrlay.setVisibility(View.GONE);
                alarmblay.setVisibility(View.GONE);
            }


            //------  SIM BAL
            LinearLayout simbalay = (LinearLayout) findViewById(R.id.newds_simbal_lay);
            // SIM balance text. For types 12 and 18, a limit of "1" shows only the package text or
            // no data, and a limit of "0" shows the balance with " / package" appended when a
            // package text exists. Other types show no data for "1" and the balance for "0". Any
            // other limit value leaves the text as it was.
            simbalay.setVisibility(View.VISIBLE);
            TextView simbal = (TextView) findViewById(R.id.newds_simbal);
            TextView simbalts = (TextView) findViewById(R.id.nds_simbalts);


            if (device_type == 12 || device_type == 18) {
                if (rcursor.getString(rcursor.getColumnIndex("device_limit_edit")).equals("1")) {
                    if (!rcursor.getString(rcursor.getColumnIndex("textinfopak")).equals("")) {
                        simbal.setText(rcursor.getString(rcursor.getColumnIndex("textinfopak")));
                    } else {
                        simbal.setText(getString(R.string.nodata));
                        simbalts.setVisibility(View.GONE);
                    }
                } else {
                    if (rcursor.getString(rcursor.getColumnIndex("device_limit_edit")).equals("0")) {
                        if (rcursor.getString(rcursor.getColumnIndex("textinfopak")).equals("")) {
                            simbal.setText(rcursor.getString(rcursor.getColumnIndex("textinfo")));
                        } else {
                            simbal.setText(rcursor.getString(rcursor.getColumnIndex("textinfo")) + " / " + rcursor.getString(rcursor.getColumnIndex("textinfopak")));
                        }
                    }
                }
            } else {
                if (rcursor.getString(rcursor.getColumnIndex("device_limit_edit")).equals("1")) {
                    simbal.setText(getString(R.string.nodata));
                    simbalts.setVisibility(View.GONE);
                } else {
                    if (rcursor.getString(rcursor.getColumnIndex("device_limit_edit")).equals("0")) {
                        simbal.setText(rcursor.getString(rcursor.getColumnIndex("textinfo")));
                    }
                }
            }

            // The balance timestamp is hidden when it holds the 01.01.1970 marker or the no data
            // text.
            if (rcursor.getString(rcursor.getColumnIndex("textinfots")).contains("01.01.1970") || rcursor.getString(rcursor.getColumnIndex("textinfots")).contains(getString(R.string.nodata))) {
                simbalts.setVisibility(View.GONE);
            } else {
                simbalts.setText(rcursor.getString(rcursor.getColumnIndex("textinfots")));
            }
        }
        else
        {
            Cursor microcursor = null;
            // Panel branch. Types 13 and 20 also need their newdevMicrostats row, which is looked
            // up by sid.
            if (device_type == 13 || device_type == 20) {

                microcursor = releaseDB.db.query("newdevMicrostats", null, "sid=" + String.valueOf(sid), null, null, null, null);
                // Without a micro row the panels cannot be filled, so the screen returns to
                // NewSolteTixActivity and finishes; the micro cursor is closed before returning.
                if (!microcursor.moveToFirst()) {
                    Log.d("mapact", "no micro record, goto main");
                    startActivity(new Intent(context, NewSolteTixActivity.class));
                    finish();
                    microcursor.close();
                    return;
                }
            }
            rcursor.getString(rcursor.getColumnIndex("device_limit_edit"));
            rcursor.getInt(rcursor.getColumnIndex("owner"));
            rcursor.getString(rcursor.getColumnIndex("name"));
            // imei and phone feed the number panel below.
            String imei = rcursor.getString(rcursor.getColumnIndex("imei"));
            String phone = rcursor.getString(rcursor.getColumnIndex("phone"));

            // рисуем панели
            // 4. --включаем новый вид, надо его заполнить
            findViewById(R.id.newds_early_lay).setVisibility(View.GONE);
            // The early layout and current state text are hidden, and the late layout takes their
            // place.
            curStateT.setVisibility(View.GONE);
            // заполняем остальные
            // находим лэйаут
            LinearLayout late_laypout=((LinearLayout)findViewById(R.id.newds_late_lay));
            late_laypout.setVisibility(View.VISIBLE);
            // 4.1 дополняем его новыми панелями

            LayoutInflater inflater = getLayoutInflater();
            // Panels are rebuilt from scratch on each call. Clearing first keeps repeated fills,
            // one after every tablet refresh, from stacking duplicate panels.
            late_laypout.removeAllViews();

            View nump = inflater.inflate(R.layout.dsi_tablet_name, null);

            /* 1. Название и базовые данные */
            ((TextView)nump.findViewById(R.id.dsi_content_imei)).setText(imei);
            // The model name comes from newdevtypes by type id and is formatted into the IMEI
            // hint; a missing row formats "device" instead.
            Cursor cc = releaseDB.db.query("newdevtypes", null, "_id=" + String.valueOf(device_type), null, null, null, null);
            if (cc.moveToFirst()) {
                String dev_name = cc.getString(cc.getColumnIndex("name"));
                ((TextView) nump.findViewById(R.id.dsi_content_imei_hint)).setText(String.format(getString(R.string.dsi_content_imei_hint), dev_name));
            }
            else
                {
                    ((TextView) nump.findViewById(R.id.dsi_content_imei_hint)).setText(String.format(getString(R.string.dsi_content_imei_hint),"device"));
            }
            cc.close();


            // Types 14, 17, 21–24 and 26 keep their phone number in phone_n and may have a second
            // SIM in phone2_n, which is shown only when non-empty. Other types use phone and hide
            // the second SIM row.
            if (device_type == 14 || device_type == 17 || device_type == 21 || device_type == 22 || device_type == 23 || device_type == 24 || device_type == 26) {

                ((TextView) nump.findViewById(R.id.dsi_content_sim)).setText(rcursor.getString(rcursor.getColumnIndex("phone_n")));
            } else {

                ((TextView) nump.findViewById(R.id.dsi_content_sim)).setText(phone);
            }
            if (device_type == 14 || device_type == 17 || device_type == 21 || device_type == 22 || device_type == 23 || device_type == 24 || device_type == 26) {
                if (!rcursor.getString(rcursor.getColumnIndex("phone2_n")).isEmpty()) {
                    ((TextView) nump.findViewById(R.id.dsi_content_sim2)).setText(rcursor.getString(rcursor.getColumnIndex("phone2_n")));
                    nump.findViewById(R.id.dsi_content_sim2).setVisibility(View.VISIBLE);
                    nump.findViewById(R.id.dsi_content_sim2_hint).setVisibility(View.VISIBLE);
                } else {
                    nump.findViewById(R.id.dsi_content_sim2).setVisibility(View.GONE);
                    nump.findViewById(R.id.dsi_content_sim2_hint).setVisibility(View.GONE);

                }
            } else {
                nump.findViewById(R.id.dsi_content_sim2).setVisibility(View.GONE);
                nump.findViewById(R.id.dsi_content_sim2_hint).setVisibility(View.GONE);
            }
            View gsmp;
            // The same types use the two-SIM GSM layout; the others use the single-SIM one.
            if (device_type == 14 || device_type == 17 || device_type == 21 || device_type == 22 || device_type == 23 || device_type == 24 || device_type == 26) {
                gsmp = inflater.inflate(R.layout.dsi_tablet_gsm_omega, null);
            } else {
                gsmp = inflater.inflate(R.layout.dsi_tablet_gsm, null);
            }
            String gsmdata = rcursor.getString(rcursor.getColumnIndex("gsm"));
            if (gsmdata != null) {
                // Text with "dB" after its first character is handled here: the number before "dB"
                // picks the bars, and lower numbers get fuller icons. Examples: "75 dB" gives 75
                // and the 66 yellow icon, "0 dB" gives level 0, and "96 dB" gives the 16 red icon
                // plus a red hint. Text starting with "dB" goes to the plain-level branch instead.
                if (gsmdata.indexOf("dB") > 0) {
                    ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_tv)).setText(gsmdata);
                    String only_num = gsmdata.substring(0, gsmdata.indexOf("dB"));
                    // A non-numeric prefix hides the icon and shows no data.
                    try {
                        int gsmnum = Integer.valueOf(only_num.trim());
                        if (gsmnum == 0) {
                            ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_0);
                        } else if (gsmnum <= 60) {
                            ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                        } else if (gsmnum <= 70) {
                            ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_83_green);
                        } else if (gsmnum <= 80) {
                            ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_66_yellow);
                        } else if (gsmnum <= 90) {
                            ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_50_yellow);
                        } else if (gsmnum <= 95) {
                            ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_33_yellow);
                        } else {
                            ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_16_red);
                            ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_hint)).setImageResource(R.drawable.dsi_icon_gsm_red);
                        }
                    } catch (Exception ex) {
                        ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setVisibility(View.GONE);
                        ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.nodata));
                    }
                }
                else {

                    // Without "dB", the text is read as a level from 0 to 8: 0 gives level 0, 1
                    // red, 2–4 yellow with rising fill, and 5–8 green. An empty string sets
                    // nothing, a number outside 0–8 leaves the layout's default icon and text, and
                    // a non-number hides the icon and shows no data.
                    try {
                        if (!gsmdata.isEmpty())
                        switch (Integer.valueOf(gsmdata.trim()))
                        {
                            case 0: {
                                ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_0);
                                ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level0));
                                break;
                            }
                            case 1: {
                                ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_16_red);
                                ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level1));
                                break;
                            }
                            case 2: {
                                ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_33_yellow);
                                ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level2));
                                break;
                            }
                            case 3: {
                                ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_50_yellow);
                                ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level3));
                                break;
                            }
                            case 4: {
                                ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_66_yellow);
                                ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level4));
                                break;
                            }
                            case 5: {
                                ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_83_green);
                                ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level5));
                                break;
                            }
                            case 6: {
                                ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                                ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level6));
                                break;
                            }
                            case 7: {
                                ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                                ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level7));
                                break;
                            }

                            case 8: {
                                ((ImageView) gsmp.findViewById(R.id.dsi_content_gsm_iv)).setImageResource(R.drawable.dsi_icon_gsm_level_100_green);
                                ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.gsm_level8));
                                break;
                            }

                        }

                    }

                    catch (Exception ex)
                    {
                        ((ImageView)gsmp.findViewById(R.id.dsi_content_gsm_iv)).setVisibility(View.GONE);
                        ((TextView)gsmp.findViewById(R.id.dsi_content_gsm_tv)).setText(getString(R.string.nodata));
                    }
                }
            }

            ((TextView)gsmp.findViewById(R.id.dsi_content_gsm_ts)).setText(rcursor.getString(rcursor.getColumnIndex("gsm_ts")));
            ((TextView)gsmp.findViewById(R.id.dsi_content_lbs)).setText(rcursor.getString(rcursor.getColumnIndex("lbs")));


            // mnc_codes and mnc_values are parallel arrays: the operator name at index i belongs
            // to the code at index i.
            String[] mnc_array=getResources().getStringArray(R.array.mnc_codes);
            String[] mnccode_array=getResources().getStringArray(R.array.mnc_values);
            // For two-SIM types, the current operator and the SIM 1 and SIM 2 operator names all
            // start as no data and are replaced when their code is found in the array.
            if (device_type == 14 || device_type == 17 || device_type == 21 || device_type == 22 || device_type == 23 || device_type == 24 || device_type == 26) {
                String cur_mnc = rcursor.getString(rcursor.getColumnIndex("cur_mnc"));
                ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_cur_oper)).setText(getString(R.string.nc_custom1_oper_hint) + ":" + getString(R.string.nodata_common));
                ((TextView) gsmp.findViewById(R.id.dsi_content_gsmoper)).setText(this.getString(R.string.nodata_common));
                ((TextView) gsmp.findViewById(R.id.dsi_content_gsmoper2)).setText(this.getString(R.string.nodata_common));
                String mnc = rcursor.getString(rcursor.getColumnIndex("sim1_mnc"));
                final String mnc2 = rcursor.getString(rcursor.getColumnIndex("sim2_mnc"));
                final SharedPreferences prefs = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                    // The tap hint card stays until it is tapped once. That tap stores
                    // simbal_refresh_hint, so later fills hide the card at once.
                    if ((prefs.getBoolean("simbal_refresh_hint", false))) {
                        gsmp.findViewById(R.id.dsi_content_gsm_tap_card).setVisibility(View.GONE);
                    } else {

                        gsmp.findViewById(R.id.dsi_content_gsm_tap_card).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.setVisibility(View.GONE);
                                prefs.edit().putBoolean("simbal_refresh_hint", true).apply();


                            }
                        });
                    }

                    // One pass over the codes resolves all three codes. Each match also sets the
                    // text size by name length: more than 8 characters gets 8sp, 6 to 8 characters
                    // 10sp, and up to 5 characters 12sp. For example, a 9-character name gets 8sp.
                    for (int i = 0; i < mnc_array.length; i = i + 1) {
                        if (cur_mnc.equals(mnc_array[i])) {
                            ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_cur_oper)).setText(getString(R.string.nc_custom1_oper_hint) + ":" + mnccode_array[i]);
                        }
                        if (mnc.equals(mnc_array[i])) {
                            if (mnccode_array[i].length() > 5) {
                                ((TextView) gsmp.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                                if (mnccode_array[i].length() > 8) {
                                    ((TextView) gsmp.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                }
                            } else {
                                ((TextView) gsmp.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }

                            ((TextView) gsmp.findViewById(R.id.dsi_content_gsmoper)).setText(mnccode_array[i]);

                        }

                        // Tags 1 and 2 tell refreshSimBal which SIM to ask about, and
                        // getSimBalTask which balance view to update.
                        gsmp.findViewById(R.id.dsi_content_gsmoper).setTag(1);

                        gsmp.findViewById(R.id.dsi_content_gsmoper).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Looked up through the activity because the panel is attached to
                                // the late layout by the time it is clicked.
                                refreshSimBal(findViewById(R.id.dsi_content_gsmoper));

                            }
                        });
                        //sim2
                        if (mnc2.equals(mnc_array[i])) {
                            if (mnccode_array[i].length() > 5) {
                                ((TextView)gsmp.findViewById(R.id.dsi_content_gsmoper2)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                                if (mnccode_array[i].length() > 8) {
                                    ((TextView)gsmp.findViewById(R.id.dsi_content_gsmoper2)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                }
                            }
                            else
                            {
                                ((TextView)gsmp.findViewById(R.id.dsi_content_gsmoper2)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            }
                            ((TextView)gsmp.findViewById(R.id.dsi_content_gsmoper2)).setText(mnccode_array[i]);

                        }

                        gsmp.findViewById(R.id.dsi_content_gsmoper2).setTag(2);

                        gsmp.findViewById(R.id.dsi_content_gsmoper2).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                refreshSimBal(findViewById(R.id.dsi_content_gsmoper2));
                            }
                        });
                    }
                    // Empty balances show the common no data text.
                    String bal1 = rcursor.getString(rcursor.getColumnIndex("sim1_bal"));

                    if (bal1.isEmpty()) {
                        ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_sim1bal)).setText(getString(R.string.nodata_common));
                    } else {
                        ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_sim1bal)).setText(rcursor.getString(rcursor.getColumnIndex("sim1_bal")));
                    }
                    String bal2 = rcursor.getString(rcursor.getColumnIndex("sim2_bal"));

                    if (bal2.isEmpty()) {
                        ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_sim2bal)).setText(getString(R.string.nodata_common));
                    } else {
                        ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_sim2bal)).setText(rcursor.getString(rcursor.getColumnIndex("sim2_bal")));
                    }

                    // With two SIMs, the active one gets the green SIM background, where used_sim
                    // 1 means SIM 1. With one SIM, the unused SIM's operator and balance are
                    // hidden.
                    if (rcursor.getInt(rcursor.getColumnIndex("sim_cnt")) == 2) {
                        if (rcursor.getInt(rcursor.getColumnIndex("used_sim")) == 1) {
                            ((TextView) gsmp.findViewById(R.id.dsi_content_gsmoper)).setBackgroundResource(R.drawable.dsi_icon_sim_green);

                        } else {
                            ((TextView) gsmp.findViewById(R.id.dsi_content_gsmoper2)).setBackgroundResource(R.drawable.dsi_icon_sim_green);

                        }
                    } else {
                        if (rcursor.getInt(rcursor.getColumnIndex("used_sim")) == 1){
                            ((TextView) gsmp.findViewById(R.id.dsi_content_gsmoper2)).setVisibility(View.GONE);
                            ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_sim2bal)).setVisibility(View.GONE);
                        } else
                        {
                            ((TextView) gsmp.findViewById(R.id.dsi_content_gsmoper)).setVisibility(View.GONE);
                            ((TextView) gsmp.findViewById(R.id.dsi_content_gsm_sim1bal)).setVisibility(View.GONE);
                        }
                    }


            }
            else {
                // Single-SIM types resolve one mnc the same way, with the same text-size rule.
                String mnc = rcursor.getString(rcursor.getColumnIndex("mnc"));
                ((TextView) gsmp.findViewById(R.id.dsi_content_gsmoper)).setText(this.getString(R.string.nodata_common));
                for (int i = 0; i < mnc_array.length; i = i + 1) {
                    if (mnc.equals(mnc_array[i])) {
                        if (mnccode_array[i].length() > 5) {
                            ((TextView)gsmp.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                            if (mnccode_array[i].length() > 8) {
                                ((TextView)gsmp.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                            }
                        }
                        else
                        {
                            ((TextView)gsmp.findViewById(R.id.dsi_content_gsmoper)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        }
                        ((TextView)gsmp.findViewById(R.id.dsi_content_gsmoper)).setText(mnccode_array[i]);
                    }
                }
            }

            // GPS panel. The satellite count tints the icon red up to 2, yellow from 3 to 5 and
            // green from 6; the no data text or a non-number gives red. For example, "4" gives
            // yellow.
            View gpsp = inflater.inflate(R.layout.dsi_tablet_gps, null);
            String simsat = rcursor.getString(rcursor.getColumnIndex("sat"));
            // Compared against the no data text through the static context, so this relies on
            // onCreate having assigned it.
            if (simsat.equals(context.getString(R.string.nodata_common))) {
                DrawableCompat.setTint(((ImageView) gpsp.findViewById(R.id.dsi_content_gps_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));
            } else {
                try {
                    int gpssat = Integer.parseInt(simsat);
                    if (gpssat <= 2) {
                        DrawableCompat.setTint(((ImageView) gpsp.findViewById(R.id.dsi_content_gps_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));

                    } else if (gpssat <= 5) {
                        DrawableCompat.setTint(((ImageView) gpsp.findViewById(R.id.dsi_content_gps_iv)).getDrawable(), getResources().getColor(R.color.dsi_yellow));

                    } else {
                        DrawableCompat.setTint(((ImageView) gpsp.findViewById(R.id.dsi_content_gps_iv)).getDrawable(), getResources().getColor(R.color.dsi_green));

                    }
                } catch (Exception ex) {
                    DrawableCompat.setTint(((ImageView) gpsp.findViewById(R.id.dsi_content_gps_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));

                }
            }
            ((TextView) gpsp.findViewById(R.id.dsi_content_gps)).setText(simsat);
            String speed = rcursor.getString(rcursor.getColumnIndex("v"));
            if (speed.equals(getString(R.string.nodata))) {
                speed = getString(R.string.nodata_common);
            }
            // Commas split the speed parts onto separate lines: "A, B" becomes "A" and " B", the
            // second keeping its leading space.
            speed = speed.replace(",", "\n");
            ((TextView) gpsp.findViewById(R.id.dsi_content_speed)).setText(speed);
            ((TextView) gpsp.findViewById(R.id.dsi_content_h)).setText(String.valueOf(rcursor.getInt(rcursor.getColumnIndex("height"))) + getString(R.string.metr));
            ((TextView) gpsp.findViewById(R.id.dsi_content_cracc)).setText(rcursor.getString(rcursor.getColumnIndex("lbs_radius")) + getString(R.string.metr));

            ((TextView) gpsp.findViewById(R.id.dsi_content_coords)).setText(rcursor.getString(rcursor.getColumnIndex("tscrd")) + "  " + rcursor.getString(rcursor.getColumnIndex("lat")) + " " + rcursor.getString(rcursor.getColumnIndex("lng")));

            // Power panel. The battery icon is hidden first and made visible only for a non-empty
            // voltage that is not the no data text; a voltage that fails to parse hides it again
            // in the catch.
            View powerp = inflater.inflate(R.layout.dsi_tablet_power, null);
            String voltage = rcursor.getString(rcursor.getColumnIndex("ipwr"));
            ((ImageView) powerp.findViewById(R.id.dsi_content_bat_iv)).setVisibility(View.GONE);
            if ((!voltage.isEmpty()) && (!voltage.equals(context.getString(R.string.nodata_common)))) {
                ((ImageView) powerp.findViewById(R.id.dsi_content_bat_iv)).setVisibility(View.VISIBLE);
            }

            try {
                double voltagex = Double.valueOf(voltage.trim());
                // Levels 1 to 5 map to the 100, 75, 50, 25 and 0 battery icons in the switch
                // below.
                int level = 1;
                // Types 13 and 20 use inclusive thresholds of 4.1, 3.90, 3.61 and 3.31 V. For
                // example, 3.7 V is below 3.90 but at least 3.61, so it gets level 3.
                if ((device_type == 13) || (device_type == 20)) {
                    if (voltagex >= 4.1) {
                        level = 1;
                    } else if (voltagex >= 3.90) {
                        level = 2;
                    } else if (voltagex >= 3.61) {
                        level = 3;
                    } else if (voltagex >= 3.31) {
                        level = 4;
                    } else {
                        level = 5;
                    }
                }
                else if ((device_type == 14) ||
                        (device_type == 17) ||
                        (device_type == 21) ||
                        (device_type == 22) ||
                        (device_type == 23) ||
                        (device_type == 24) ||
                        (device_type == 26))
                {
                    // battery thresholds depend on the firmware version
                    double voltev1 = 5.94;
                    double voltev2 = 5.59;
                    double voltev3 = 4.69;
                    double voltev4 = 4.49;
                    // For the two-SIM types the thresholds depend on the firmware version string
                    // and are compared as strictly greater. Versions 8.0, 8.2 and 8.4 use
                    // 4.09/3.89/3.59/3.29, versions 8.3, 8.5 and 8.7 use 4.94/4.59/4.29/3.99, and
                    // any other version keeps 5.94/5.59/4.69/4.49. For example, version "8.3" at
                    // 4.4 V passes only the third threshold, so it gets level 3.
                    String cur_ver = rcursor.getString(rcursor.getColumnIndex("version"));
                    if (cur_ver.equals("8.2") ||
                            cur_ver.equals("8.4") ||
                            cur_ver.equals("8.0")) {
                        voltev1 = 4.09;
                        voltev2 = 3.89;
                        voltev3 = 3.59;
                        voltev4 = 3.29;
                    } else if (cur_ver.equals("8.3") ||
                            cur_ver.equals("8.5") ||
                            cur_ver.equals("8.7")) {
                        voltev1 = 4.94;
                        voltev2 = 4.59;
                        voltev3 = 4.29;
                        voltev4 = 3.99;
                    }

                    if (voltagex > voltev1) {
                        level = 1;
                    } else if (voltagex > voltev2) {
                        level = 2;
                    } else if (voltagex > voltev3) {
                        level = 3;
                    } else if (voltagex > voltev4) {
                        level = 4;
                    } else level = 5;
                }
                else if (device_type >= 12) {
                    if (voltagex >= 4.95) {
                        level = 1;
                    } else if (voltagex >= 4.60) {
                        level = 2;
                    } else if (voltagex >= 4.31) {
                        level = 3;
                    } else if (voltagex >= 4.01) {
                        level = 4;
                    } else {
                        level = 5;
                    }
                } else {
                    if (voltagex >= 5.95) {
                        level = 1;
                    } else if (voltagex >= 5.7) {
                        level = 2;
                    } else if (voltagex >= 5.51) {
                        level = 3;
                    } else if (voltagex >= 5.21) {
                        level = 4;
                    } else {
                        level = 5;
                    }

                }
                switch (level) {
                    case 1: {
                        ((ImageView) powerp.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_100_green);

                        break;
                    }
                    case 2: {
                        ((ImageView) powerp.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_75_green);

                        break;
                    }
                    case 3: {
                        ((ImageView) powerp.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_50_yellow);

                        break;
                    }
                    case 4: {
                        ((ImageView) powerp.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_25_red);

                        break;
                    }
                    case 5: {
                        ((ImageView) powerp.findViewById(R.id.dsi_content_bat_iv)).setImageResource(R.drawable.dsi_icon_battery_0_red);

                        break;
                    }
                }
            } catch (Exception ex) {

                ((ImageView) powerp.findViewById(R.id.dsi_content_bat_iv)).setVisibility(View.GONE);
            }

            ((TextView) powerp.findViewById(R.id.dsi_content_bat)).setText(voltage + getString(R.string.volt));
            // Micro types show a fixed battery limit text and tint the heater, charger and
            // external power icons from their flags. A zero epwr_n also hides the external power
            // label.
            if ((device_type == 13) || (device_type == 20)) {
                ((TextView) powerp.findViewById(R.id.dsi_content_bat_spent)).setText(getString(R.string.dsi_bat_limit_micro));
                // heater
                if (rcursor.getInt(rcursor.getColumnIndex("heater_on"))==0) {
                    DrawableCompat.setTint(((ImageView) powerp.findViewById(R.id.dsi_content_heat)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                    ((TextView) powerp.findViewById(R.id.dsi_content_heat_tv)).setText(R.string.off);
                }
                else
                {
                    DrawableCompat.setTint(((ImageView) powerp.findViewById(R.id.dsi_content_heat)).getDrawable(), getResources().getColor(R.color.dsi_red));
                    ((TextView) powerp.findViewById(R.id.dsi_content_heat_tv)).setText(R.string.on);

                }


                //charge
                if (rcursor.getInt(rcursor.getColumnIndex("charger_on"))==0) {
                    DrawableCompat.setTint(((ImageView) powerp.findViewById(R.id.dsi_content_charge)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                }
                else
                {
                    DrawableCompat.setTint(((ImageView) powerp.findViewById(R.id.dsi_content_charge)).getDrawable(), getResources().getColor(R.color.dsi_red));

                }
                //внешнее питание
                String epwr=rcursor.getString(rcursor.getColumnIndex("epwr"));
                if (rcursor.getInt(rcursor.getColumnIndex("epwr_n")) != 0) {
                    DrawableCompat.setTint(((ImageView) powerp.findViewById(R.id.dsi_content_epwr_iv)).getDrawable(), getResources().getColor(R.color.dsi_black));

                }
                else
                {
                    powerp.findViewById(R.id.dsi_content_epwr_lbl).setVisibility(View.GONE);
                    DrawableCompat.setTint(((ImageView) powerp.findViewById(R.id.dsi_content_epwr_iv)).getDrawable(), getResources().getColor(R.color.dsi_grey));

                }

                ((TextView) powerp.findViewById(R.id.dsi_content_epwr)).setText(epwr);
            }
            else {

                ((TextView) powerp.findViewById(R.id.dsi_content_bat_spent)).setText(getString(R.string.dsi_bat_spent_pre, rcursor.getString(rcursor.getColumnIndex("batmah"))));

                ((TextView) powerp.findViewById(R.id.dsi_content_bat_spent)).setVisibility(View.VISIBLE);
                //внешнее питание

                if ((rcursor.getInt(rcursor.getColumnIndex("has_ext_pwr_info")) == 1) && (rcursor.getInt(rcursor.getColumnIndex("has_usb_pwr_info")) != 1)) {
                    ((TextView) powerp.findViewById(R.id.dsi_content_epwr)).setVisibility(View.GONE);
                    // Rows that have external power info but no USB power info hide the external
                    // power text, icon and label entirely.
                    powerp.findViewById(R.id.dsi_content_epwr_iv).setVisibility(View.GONE);
                    powerp.findViewById(R.id.dsi_content_epwr_lbl).setVisibility(View.GONE);
                } else {
                    String epwr = rcursor.getString(rcursor.getColumnIndex("epwr"));
                    if (rcursor.getInt(rcursor.getColumnIndex("epwr_n")) != 0) {
                        DrawableCompat.setTint(((ImageView) powerp.findViewById(R.id.dsi_content_epwr_iv)).getDrawable(), getResources().getColor(R.color.dsi_black));

                    } else {
                        powerp.findViewById(R.id.dsi_content_epwr_lbl).setVisibility(View.GONE);
                        DrawableCompat.setTint(((ImageView) powerp.findViewById(R.id.dsi_content_epwr_iv)).getDrawable(), getResources().getColor(R.color.dsi_grey));

                    }

                    ((TextView) powerp.findViewById(R.id.dsi_content_epwr)).setText(epwr);
                }
                //heater
                powerp.findViewById(R.id.dsi_content_heat_tv).setVisibility(View.GONE);
                // Heater views start hidden. They are shown only for devices that report external
                // or USB power info and a nonzero has_heater; heater_raw 1 tints the icon red with
                // the on text.
                powerp.findViewById(R.id.dsi_content_heat).setVisibility(View.GONE);
                if ((rcursor.getInt(rcursor.getColumnIndex("has_ext_pwr_info")) == 1) || (rcursor.getInt(rcursor.getColumnIndex("has_usb_pwr_info")) == 1)) {
                    if (rcursor.getInt(rcursor.getColumnIndex("has_heater")) != 0) {
                        powerp.findViewById(R.id.dsi_content_heat_tv).setVisibility(View.VISIBLE);
                        powerp.findViewById(R.id.dsi_content_heat).setVisibility(View.VISIBLE);
                        if (rcursor.getInt(rcursor.getColumnIndex("heater_raw")) == 1) {
                            DrawableCompat.setTint(((ImageView) powerp.findViewById(R.id.dsi_content_heat)).getDrawable(), getResources().getColor(R.color.dsi_red));
                            ((TextView) powerp.findViewById(R.id.dsi_content_heat_tv)).setText(R.string.on);

                        } else {
                            DrawableCompat.setTint(((ImageView) powerp.findViewById(R.id.dsi_content_heat)).getDrawable(), getResources().getColor(R.color.dsi_grey));
                            ((TextView) powerp.findViewById(R.id.dsi_content_heat_tv)).setText(R.string.off);

                        }
                    }
                    //charge

                    try {
                        double dtmp = Double.valueOf(voltage.trim());

                        // Java binds && tighter than ||, so this reads as (external info and
                        // external power on) or (USB info and USB power on).
                        if ((rcursor.getInt(rcursor.getColumnIndex("has_ext_pwr_info")) == 1)
                                && (rcursor.getInt(rcursor.getColumnIndex("ext_pwr")) == 1) || (rcursor.getInt(rcursor.getColumnIndex("has_usb_pwr_info")) == 1)
                                && (rcursor.getInt(rcursor.getColumnIndex("usb_pwr")) == 1)
                                ) {


                            // With power connected, the charge icon turns red below 4.1 V and is
                            // hidden at 4.1 V or more. A voltage that does not parse leaves the
                            // icon untouched.
                            if (dtmp < 4.1) {
                                DrawableCompat.setTint(((ImageView) powerp.findViewById(R.id.dsi_content_charge)).getDrawable(), getResources().getColor(R.color.dsi_red));

                            } else {
                                powerp.findViewById(R.id.dsi_content_charge).setVisibility(View.GONE);
                            }
                        } else {

                            // With neither external nor USB power present, the charge icon is
                            // hidden.
                            powerp.findViewById(R.id.dsi_content_charge).setVisibility(View.GONE);

                        }
                    } catch (Exception ignored) {
                    }
                }

            }

            View inoutp = inflater.inflate(R.layout.dsi_tablet_inout, null);
            if ((device_type == 13) || (device_type == 20)) {

                // Input/output panel, filled only for micro types; the line states come from the
                // micro row.
                int microrawstate = microcursor.getInt(microcursor.getColumnIndex("Mline1mode_raw"));
                boolean microstate = microcursor.getInt(microcursor.getColumnIndex("MLine1Active")) == 1;
                boolean microstate2 = microcursor.getInt(microcursor.getColumnIndex("MLine2Active")) == 1;
                TextView line1 = (TextView) inoutp.findViewById(R.id.dsi_content_line1);
                TextView line2 = (TextView) inoutp.findViewById(R.id.dsi_content_line2);
                TextView line1_pol = (TextView) inoutp.findViewById(R.id.dsi_content_line1_pol);
                // The polarity text starts empty and hidden. Raw mode 4 or 5 fills it with one of
                // two labels, which showHint reads for the inout_1 hint.
                line1_pol.setText("");
                line1_pol.setVisibility(View.GONE);

                ImageView line2_iv = (ImageView) inoutp.findViewById(R.id.dsi_content_line2_iv);
                ImageView line1_iv = (ImageView) inoutp.findViewById(R.id.dsi_content_line1_iv);
                if (!microstate) {
                    DrawableCompat.setTint(line1_iv.getDrawable(), getResources().getColor(R.color.dsi_grey));
                    line1.setText(R.string.dsi_inout_line1_off);
                } else {
                    DrawableCompat.setTint(line1_iv.getDrawable(), getResources().getColor(R.color.dsi_red));
                    line1.setText(R.string.dsi_inout_line1_on);

                }

                if (microrawstate == 4) {
                    line1_pol.setText(getString(R.string.nc_custom_micro_config_pol1));
                } else if (microrawstate == 5) {
                    line1_pol.setText(getString(R.string.nc_custom_micro_config_pol2));
                }

                if (!microstate2) {
                    DrawableCompat.setTint(line2_iv.getDrawable(), getResources().getColor(R.color.dsi_grey));
                    line2.setText(R.string.dsi_inout_line2_off);
                    line2_iv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            Intent gcintent=new Intent(context, NewCommandsActivity.class);
                            gcintent.putExtra("sid",String.valueOf(rcursor.getLong(rcursor.getColumnIndex("sid"))));
                            gcintent.putExtra("name", rcursor.getString(rcursor.getColumnIndex("name")));
                            gcintent.putExtra("id",String.valueOf(rcursor.getLong(rcursor.getColumnIndex("_id"))));
                            gcintent.putExtra("imei",rcursor.getString(rcursor.getColumnIndex("imei")));
                            gcintent.putExtra("lat",rcursor.getString(rcursor.getColumnIndex("lat")));
                            gcintent.putExtra("lng",rcursor.getString(rcursor.getColumnIndex("lng")));
                            gcintent.putExtra("gotocom", "micro_line2_turnon");
                            startActivity(gcintent);
                            finish();

                        }
                    });

                } else {
                    DrawableCompat.setTint(line2_iv.getDrawable(), getResources().getColor(R.color.dsi_red));
                    line2.setText(R.string.dsi_inout_line2_on);
                    line2_iv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            Intent gcintent=new Intent(context, NewCommandsActivity.class);
                            gcintent.putExtra("sid",String.valueOf(rcursor.getLong(rcursor.getColumnIndex("sid"))));
                            gcintent.putExtra("name", rcursor.getString(rcursor.getColumnIndex("name")));
                            gcintent.putExtra("id",String.valueOf(rcursor.getLong(rcursor.getColumnIndex("_id"))));
                            gcintent.putExtra("imei",rcursor.getString(rcursor.getColumnIndex("imei")));
                            gcintent.putExtra("lat",rcursor.getString(rcursor.getColumnIndex("lat")));
                            gcintent.putExtra("lng",rcursor.getString(rcursor.getColumnIndex("lng")));
                            gcintent.putExtra("gotocom", "micro_line2_turnoff");
                            startActivity(gcintent);
                            finish();

                        }
                    });
                }
                // The config icon and its label share one listener that opens NewShortCommands
                // preset to the micro configuration command.
                View.OnClickListener goToposcmd=new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Intent gcintent=new Intent(context, NewShortCommands.class);
                        gcintent.putExtra("sid",String.valueOf(rcursor.getLong(rcursor.getColumnIndex("sid"))));
                        gcintent.putExtra("name", rcursor.getString(rcursor.getColumnIndex("name")));
                        gcintent.putExtra("id",String.valueOf(rcursor.getLong(rcursor.getColumnIndex("_id"))));
                        gcintent.putExtra("imei",rcursor.getString(rcursor.getColumnIndex("imei")));
                        gcintent.putExtra("lat",rcursor.getString(rcursor.getColumnIndex("lat")));
                        gcintent.putExtra("lng",rcursor.getString(rcursor.getColumnIndex("lng")));
                        gcintent.putExtra("gotocom", "micro_config");
                        startActivity(gcintent);
                        finish();

                    }
                };
                inoutp.findViewById(R.id.dsi_content_toconfig).setOnClickListener(goToposcmd);
                inoutp.findViewById(R.id.dsi_content_toconfig_lbl).setOnClickListener(goToposcmd);

            }

            // Sensors panel. Micro types keep this layout and fill its SIM balance with the same
            // limit rules as the early layout; other types switch to the omega layout.
            View sensp = inflater.inflate(R.layout.dsi_tablet_sens, null);
            //  ONLY MICRO HAVE BALANCE
            if ((device_type == 13) || (device_type == 20)) {

                TextView bal = (TextView) sensp.findViewById(R.id.dsi_content_bal);
                TextView balts = (TextView) sensp.findViewById(R.id.dsi_content_bal_pack);
                if (rcursor.getString(rcursor.getColumnIndex("device_limit_edit")).equals("1")) {
                    bal.setText(getString(R.string.nodata));
                    balts.setVisibility(View.GONE);
                } else {
                    if (rcursor.getString(rcursor.getColumnIndex("device_limit_edit")).equals("0")) {
                        bal.setText(rcursor.getString(rcursor.getColumnIndex("textinfo")));
                    }
                }
                if (rcursor.getString(rcursor.getColumnIndex("textinfots")).contains("01.01.1970") || rcursor.getString(rcursor.getColumnIndex("textinfots")).contains(getString(R.string.nodata))) {
                    balts.setVisibility(View.GONE);
                } else {
                    balts.setText(rcursor.getString(rcursor.getColumnIndex("textinfots")));
                }
            } else {
                sensp = inflater.inflate(R.layout.dsi_panel_sens_omega, null);
            }
            ((TextView) sensp.findViewById(R.id.dsi_content_temp)).setText(rcursor.getString(rcursor.getColumnIndex("tmp")) + " " + context.getString(R.string.cels));

            // v_state 1 shows movement off, 2 shows movement on, and 0 or any other value shows no
            // data.
            int movmentstate = rcursor.getInt(rcursor.getColumnIndex("v_state"));

                switch (movmentstate) {
                    case 0: {
                        ((TextView) sensp.findViewById(R.id.dsi_content_dir)).setText(getString(R.string.nodata));

                        break;
                    }
                    case 1: {
                        ((TextView) sensp.findViewById(R.id.dsi_content_dir)).setText(getString(R.string.dsi_movement_off));

                        break;
                    }

                    case 2: {
                        ((TextView) sensp.findViewById(R.id.dsi_content_dir)).setText(getString(R.string.dsi_movement_on));

                        break;
                    }
                    default: {
                        ((TextView) sensp.findViewById(R.id.dsi_content_dir)).setText(getString(R.string.nodata));

                        break;
                    }

                }

            // Temperature tint: below −20 is blue, above 40 red, and otherwise black. parseInt
            // needs a whole number, so text such as "21.5" throws and keeps the default tint. For
            // example, "-25" gives blue.
            if (!rcursor.getString(rcursor.getColumnIndex("tmp")).isEmpty()&&!rcursor.getString(rcursor.getColumnIndex("tmp")).equals(context.getString(R.string.nodata_common))){
                String temps = rcursor.getString(rcursor.getColumnIndex("tmp")).trim();
                try {
                    int temper = Integer.parseInt(temps);
                    if (temper < -20) {
                        DrawableCompat.setTint(((ImageView) sensp.findViewById(R.id.dsi_content_temp_iv)).getDrawable(), getResources().getColor(R.color.dsi_blue));

                    } else if (temper > 40) {
                        DrawableCompat.setTint(((ImageView) sensp.findViewById(R.id.dsi_content_temp_iv)).getDrawable(), getResources().getColor(R.color.dsi_red));

                    }
                    else
                    {
                        DrawableCompat.setTint(((ImageView) sensp.findViewById(R.id.dsi_content_temp_iv)).getDrawable(), getResources().getColor(R.color.dsi_black));

                    }
                } catch (Exception ex) {
                }
            }
            ((TextView) sensp.findViewById(R.id.dsi_content_temp)).setText(rcursor.getString(rcursor.getColumnIndex("tmp")) + " " + context.getString(R.string.cels));

            // Timer panel. Micro types show time, interval and mode for each timer, hiding a mode
            // row whose text is blank. Other types hide the mode rows and both icons and show
            // date, time and interval.
            View timerp = inflater.inflate(R.layout.dsi_tablet_timer, null);

            if ((device_type == 13) || (device_type == 20)) {

                ((TextView) timerp.findViewById(R.id.dsi_content_t1)).setText("T1" + " " + rcursor.getString(rcursor.getColumnIndex("alarmdate_12")) + " " + rcursor.getString(rcursor.getColumnIndex("interval_1")));
                if (rcursor.getString(rcursor.getColumnIndex("workingmode_1")).trim().isEmpty()) {
                    timerp.findViewById(R.id.dsi_content_t1mode).setVisibility(View.GONE);
                }
                else
                {
                    ((TextView) timerp.findViewById(R.id.dsi_content_t1mode)).setText(getString(R.string.dsi_t_mode)+": "+ (rcursor.getString(rcursor.getColumnIndex("workingmode_1"))));
                }
                ((TextView) timerp.findViewById(R.id.dsi_content_t2)).setText("T2" + " " + rcursor.getString(rcursor.getColumnIndex("alarmdate_22")) + " " + rcursor.getString(rcursor.getColumnIndex("interval_2")));
                if (rcursor.getString(rcursor.getColumnIndex("workingmode_2")).trim().isEmpty()) {
                    timerp.findViewById(R.id.dsi_content_t2mode).setVisibility(View.GONE);
                }
                else
                {
                    ((TextView) timerp.findViewById(R.id.dsi_content_t2mode)).setText(getString(R.string.dsi_t_mode)+": "+ (rcursor.getString(rcursor.getColumnIndex("workingmode_2"))));
                }
            }else

            {
                timerp.findViewById(R.id.dsi_content_t1mode).setVisibility(View.GONE);
                timerp.findViewById(R.id.dsi_content_t2mode).setVisibility(View.GONE);
                timerp.findViewById(R.id.dsi_content_timer_ext_iv).setVisibility(View.GONE);
                timerp.findViewById(R.id.dsi_content_bat_iv).setVisibility(View.GONE);
                ((TextView) timerp.findViewById(R.id.dsi_content_t1)).setText("T1" + " " + rcursor.getString(rcursor.getColumnIndex("alarmdate_11")) + " " + rcursor.getString(rcursor.getColumnIndex("alarmdate_12")) + " " + rcursor.getString(rcursor.getColumnIndex("interval_1")));
                ((TextView) timerp.findViewById(R.id.dsi_content_t2)).setText("T2" + " " + rcursor.getString(rcursor.getColumnIndex("alarmdate_21")) + " " + rcursor.getString(rcursor.getColumnIndex("alarmdate_22")) + " " + rcursor.getString(rcursor.getColumnIndex("interval_2")));
            }

            View locp = inflater.inflate(R.layout.dsi_panel_loc, null);
            // A trailing comma is dropped, so "A, B," becomes "A, B". The trimmed text is also
            // what the copy button puts on the clipboard.
            String str = rcursor.getString(rcursor.getColumnIndex("place")).trim();
            if (str.endsWith(",")) {
                str = str.substring(0, str.length() - 1);
            }
            ((TextView) locp.findViewById(R.id.dsi_content_loc)).setText(str);
            final String placecopy=str;
            ImageButton copyt_btn = (ImageButton) locp.findViewById(R.id.dsi_content_copyloc);
            copyt_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Location",placecopy);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(context,getString(R.string.dsi_loc_toast_copy), Toast.LENGTH_SHORT).show();
                }
            });

            /* СОСТОЯНИЕ */
            View upstatk = inflater.inflate(R.layout.dsi_uplink_state, null);

            ((TextView)upstatk.findViewById(R.id.dsi_uplink_curstate)).setText(rcursor.getString(rcursor.getColumnIndex("ontext")));
            ((TextView)upstatk.findViewById(R.id.dsi_uplink_toff)).setText(rcursor.getString(rcursor.getColumnIndex("timeoff")));

            // The uplink state panel uses the same lamp rules as the early layout.
            String onstring = rcursor.getString(rcursor.getColumnIndex("_on"));
            String off30days=rcursor.getString(rcursor.getColumnIndex("off_30days"));
            if (onstring.equals("1"))
            {

                ((ImageView)upstatk.findViewById(R.id.dsi_uplink_img)).setImageResource(R.drawable.green32);

            }
            else if (onstring.equals("0"))
            {
                if (off30days.equals("1")) {
                    ((ImageView)upstatk.findViewById(R.id.dsi_uplink_img)).setImageResource(R.drawable.red32);
                }
                else {

                    ((ImageView)upstatk.findViewById(R.id.dsi_uplink_img)).setImageResource(R.drawable.yellow32);
                }

            }
            //СОСТОЯНИЕ КОНЕЦ

            late_laypout.addView(upstatk);

            // Panel order is uplink state, number, GSM, GPS and power, then input/output for micro
            // types only, then sensors, timers and location last.
            late_laypout.addView(nump);
            late_laypout.addView(gsmp);
            late_laypout.addView(gpsp);
            if ((device_type == 13) || (device_type == 20)) {
                late_laypout.addView(powerp);
                late_laypout.addView(inoutp);
                late_laypout.addView(sensp);
                late_laypout.addView(timerp);
            }
            else
            {
                late_laypout.addView(powerp);
                late_laypout.addView(sensp);
                late_laypout.addView(timerp);

            }
            late_laypout.addView(locp);

            // The micro cursor is open only for types 13 and 20, and it is closed here once every
            // panel has read it.
            if ((device_type == 13) || (device_type == 20)) {
                microcursor.close();
            }
            if (device_type == 14 ||
                    device_type == 17 ||
                    device_type == 21 ||
                    device_type == 22 ||
                    device_type == 23 ||
                    device_type == 24 ||
                    device_type == 26) {
                // For the two-SIM types with firmware other than 8.2 and 8.4, the daily statistics
                // title, date controls and the ll14, ll15 and ll17 rows are hidden.
                if (!rcursor.getString(rcursor.getColumnIndex("version")).equals("8.2")&&!rcursor.getString(rcursor.getColumnIndex("version")).equals("8.4"))
                {
                    findViewById(R.id.newds_daily).setVisibility(View.GONE);
                    findViewById(R.id.newds_dayly_lay).setVisibility(View.GONE);

                    findViewById(R.id.newds_ll14).setVisibility(View.GONE);
                    findViewById(R.id.newds_ll15).setVisibility(View.GONE);
                    findViewById(R.id.newds_ll17).setVisibility(View.GONE);

                }

            }
        }

        // Daily statistics are filled for every type from the row's mileage, speed, move time and
        // fuel columns.
        TextView mileage = (TextView) findViewById(R.id.newds_mileage);
        TextView avgsp = (TextView) findViewById(R.id.newds_avgsp);
        TextView maxsp = (TextView) findViewById(R.id.newds_maxsp);
        TextView movetime = (TextView) findViewById(R.id.newds_movetime);
        TextView fuel = (TextView) findViewById(R.id.newds_fuel);

        ImageView imj15 = (ImageView) findViewById(R.id.newds_imj15);
        ImageView imj16 = (ImageView) findViewById(R.id.newds_imj16);
        ImageView imj17 = (ImageView) findViewById(R.id.newds_imj17);
        ImageView imj18 = (ImageView) findViewById(R.id.newds_imj18);
        ImageView imj19 = (ImageView) findViewById(R.id.newds_imj19);

        LinearLayout ll14 = (LinearLayout) findViewById(R.id.newds_ll14);
        LinearLayout ll15 = (LinearLayout) findViewById(R.id.newds_ll15);
        LinearLayout ll16 = (LinearLayout) findViewById(R.id.newds_ll16);
        LinearLayout ll17 = (LinearLayout) findViewById(R.id.newds_ll17);
        LinearLayout ll18 = (LinearLayout) findViewById(R.id.newds_ll18);


        mileage.setText(rcursor.getString(rcursor.getColumnIndex("mileage")) + " " + getString(R.string.km));
        avgsp.setText(rcursor.getString(rcursor.getColumnIndex("avgspeed")) + " " + getString(R.string.kmph));
        maxsp.setText(rcursor.getString(rcursor.getColumnIndex("maxspeed")) + " " + getString(R.string.kmph));
        try {
            // Move time is seconds, split into hours, minutes and seconds: 3725 gives 1 h 2 min 5
            // s. Zero or negative shows "0 h", and text that is not a long is shown as it is.
            long mtl = Long.parseLong(rcursor.getString(rcursor.getColumnIndex("movetime")));
            if (mtl > 0) {
                movetime.setText(String.valueOf(mtl / 3600) + " " + getString(R.string.hours) + " " + String.valueOf(((mtl % 3600) / 60)) + " " + getString(R.string.mins) + " " + String.valueOf((mtl % 60)) + " " + getString(R.string.sec));
            } else {
                movetime.setText("0" + " " + getString(R.string.hours));
            }
        } catch (Exception ex) {
            movetime.setText(rcursor.getString(rcursor.getColumnIndex("movetime")));
        }
        fuel.setText(rcursor.getString(rcursor.getColumnIndex("fuelcalk")) + " " + getString(R.string.litr));

    }

	/**
	 * Layout onClick handler that opens NewDevStatsDetails with settings extras chosen by type.
	 * Types 12 and up, other than 13 and 20, take them from newdevV7stats; lower types from
	 * newdevstats columns; types 13 and 20 from newdevMicrostats. The V7 and micro rows are looked
	 * up by the row's _id, and the timer strings t1 and t2 are added for all types.
	 */
	@SuppressLint({"Range", "SimpleDateFormat"})
	public void gotoSetDetails (View view)
	{
		String buffstr="";
		Intent in;
		in = new Intent(context,NewDevStatsDetails.class);
		// With no cursor or no row, nothing is started; the else belongs to the inner if.
		if (cursor!=null)
			if (cursor.moveToFirst())	
			{
				in.putExtra("sid", cursor.getInt(cursor.getColumnIndex("sid")));
				in.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
				in.putExtra("type", cursor.getInt(cursor.getColumnIndex("type")));
				in.putExtra("emode", cursor.getString(cursor.getColumnIndex("englishmode")));
				if ((cursor.getInt(cursor.getColumnIndex("type"))>=12)&&(cursor.getInt(cursor.getColumnIndex("type"))!=13)&&(cursor.getInt(cursor.getColumnIndex("type"))!=20))
				{
					SolteTixDB db;
					// A separate database helper is opened for this lookup and closed right after
					// it.
					db = new SolteTixDB(context);
					String buf="_id = "+cursor.getInt(cursor.getColumnIndex("_id"));
					Cursor curV7=db.db.query("newdevV7stats", null,buf, null, null, null, null);
					if (curV7.moveToFirst())
					{
						in.putExtra("V7WorkingMode",curV7.getString(curV7.getColumnIndex("V7WorkingMode")));
						in.putExtra("V7WorkingModeText",curV7.getString(curV7.getColumnIndex("V7WorkingModeText")));
						in.putExtra("V7MonitoringMode",curV7.getString(curV7.getColumnIndex("V7MonitoringMode")));
						in.putExtra("V7GprsInterval",curV7.getString(curV7.getColumnIndex("V7GprsInterval")));
						in.putExtra("V7TimeZone",curV7.getString(curV7.getColumnIndex("V7TimeZone")));
						in.putExtra("V7OperatorRtcCorrectMode",curV7.getString(curV7.getColumnIndex("V7OperatorRtcCorrectMode")));
						in.putExtra("V7RtcCorrectMode",curV7.getString(curV7.getColumnIndex("V7RtcCorrectMode")));
						in.putExtra("V7OperatorRtcCorrectInterval",curV7.getString(curV7.getColumnIndex("V7OperatorRtcCorrectInterval")));
						in.putExtra("V7NaviRtcCorrectInterval",curV7.getString(curV7.getColumnIndex("V7NaviRtcCorrectInterval")));
						in.putExtra("V7MinTimeDiffToCorrect",curV7.getString(curV7.getColumnIndex("V7MinTimeDiffToCorrect")));
						in.putExtra("V7GsmForcedRestartIdleTime",curV7.getString(curV7.getColumnIndex("V7GsmForcedRestartIdleTime")));
						in.putExtra("V7MaxCallAttempts",curV7.getString(curV7.getColumnIndex("V7MaxCallAttempts")));
						in.putExtra("V7DtmfOutgoingCallUsage",curV7.getString(curV7.getColumnIndex("V7DtmfOutgoingCallUsage")));
						in.putExtra("V7MaxSmsAttepmts",curV7.getString(curV7.getColumnIndex("V7MaxSmsAttepmts")));
						in.putExtra("V7MaxTimeToSendSms",curV7.getString(curV7.getColumnIndex("V7MaxTimeToSendSms")));
						in.putExtra("V7ForwardUnknownIncomingSmsMode",curV7.getString(curV7.getColumnIndex("V7ForwardUnknownIncomingSmsMode")));
						in.putExtra("V7NotifyPhoneDeleted",curV7.getString(curV7.getColumnIndex("V7NotifyPhoneDeleted")));						
						in.putExtra("V7NotifyLowBattery",curV7.getString(curV7.getColumnIndex("V7NotifyLowBattery")));						
						in.putExtra("V7MaxNaviSearchTimeForSms",curV7.getString(curV7.getColumnIndex("V7MaxNaviSearchTimeForSms")));
						in.putExtra("V7MaxNaviSearchTimeForOneTimeGprs",curV7.getString(curV7.getColumnIndex("V7MaxNaviSearchTimeForOneTimeGprs")));
						in.putExtra("V7HasBackupPowerSupplyInSleep",curV7.getString(curV7.getColumnIndex("V7HasBackupPowerSupplyInSleep")));
						in.putExtra("V7UseAdditionalNaviCurvePoints",curV7.getString(curV7.getColumnIndex("V7UseAdditionalNaviCurvePoints")));												

						in.putExtra("V7PanicButtonTimeout",curV7.getString(curV7.getColumnIndex("V7PanicButtonTimeout")));
						in.putExtra("V7PanicButtonPhone1Mode",curV7.getString(curV7.getColumnIndex("V7PanicButtonPhone1Mode")));
						in.putExtra("V7PanicButtonPhone2Mode",curV7.getString(curV7.getColumnIndex("V7PanicButtonPhone2Mode")));
						in.putExtra("V7PanicButtonGprsMode",curV7.getString(curV7.getColumnIndex("V7PanicButtonGprsMode")));
						in.putExtra("V7SmsNotifyForGprsFailMode",curV7.getString(curV7.getColumnIndex("V7SmsNotifyForGprsFailMode")));
						
						in.putExtra("V7NotifyBalance",curV7.getString(curV7.getColumnIndex("V7NotifyBalance")));
						in.putExtra("V7SmsLimitPerDay",curV7.getString(curV7.getColumnIndex("V7SmsLimitPerDay")));
						in.putExtra("V7SmsFormat",curV7.getString(curV7.getColumnIndex("V7SmsFormat")));

						in.putExtra("V7PanicButtonServiceMode",curV7.getString(curV7.getColumnIndex("V7PanicButtonServiceMode")));
						
						in.putExtra("V7ChangeSettingsNotifyMode",curV7.getString(curV7.getColumnIndex("V7ChangeSettingsNotifyMode")));
						
						in.putExtra("V7TaskInfoOnline",curV7.getString(curV7.getColumnIndex("V7TaskInfoOnline")));
						in.putExtra("V7TaskInfoPhone",curV7.getString(curV7.getColumnIndex("V7TaskInfoPhone")));
						in.putExtra("V7TaskInfoSms",curV7.getString(curV7.getColumnIndex("V7TaskInfoSms")));
						in.putExtra("V7TaskInfoGprs",curV7.getString(curV7.getColumnIndex("V7TaskInfoGprs")));
					}
					curV7.close();
					db.close();
				}
				else if ((cursor.getInt(cursor.getColumnIndex("type"))!=13)&&(cursor.getInt(cursor.getColumnIndex("type"))!=20))
				{
					in.putExtra("alwon", cursor.getString(cursor.getColumnIndex("alwayson")));
					in.putExtra("bbe", cursor.getString(cursor.getColumnIndex("blackboxenabled")));
					in.putExtra("smswtgr", cursor.getString(cursor.getColumnIndex("smswaittimegsmregistration")));
					in.putExtra("smswtbs", cursor.getString(cursor.getColumnIndex("smswaittimebeforesleep")));
					in.putExtra("acmt", cursor.getString(cursor.getColumnIndex("audiocheckmaxtime")));
					in.putExtra("satsmt", cursor.getString(cursor.getColumnIndex("sattelitesearchmaxtime")));
					in.putExtra("smsmode",cursor.getString(cursor.getColumnIndex("smsmode")));
					in.putExtra("batn", cursor.getString(cursor.getColumnIndex("batterynotify")));
					// The "alan" extra is always the no data text.
					in.putExtra("alan",getString(R.string.nodata));
					in.putExtra("hjn",cursor.getString(cursor.getColumnIndex("hijacknotify")));
					in.putExtra("epwm",cursor.getString(cursor.getColumnIndex("externalpowerworkingmode")));
					in.putExtra("eiwm", cursor.getString(cursor.getColumnIndex("externalinputworkingmode")));
					in.putExtra("butwm",cursor.getString(cursor.getColumnIndex("buttonworkingmode")));
					in.putExtra("accwm",cursor.getString(cursor.getColumnIndex("accworkingmode")));
					in.putExtra("accn",cursor.getString(cursor.getColumnIndex("accnotifymode")));
					in.putExtra("accsens",cursor.getString(cursor.getColumnIndex("accsensivity")));
					in.putExtra("accidle",cursor.getString(cursor.getColumnIndex("accidletime")));
					in.putExtra("agpse", cursor.getString(cursor.getColumnIndex("agpsenables")));
				}
				else if ((cursor.getInt(cursor.getColumnIndex("type"))==13)||(cursor.getInt(cursor.getColumnIndex("type"))==20))
				{
					SolteTixDB db = new SolteTixDB(context);				
					String buf="_id = "+cursor.getInt(cursor.getColumnIndex("_id"));
					Cursor curMicro=db.db.query("newdevMicrostats", null, buf, null, null, null, null);
					if (curMicro.moveToFirst())
					{
						in.putExtra("Mtimezone", curMicro.getString(curMicro.getColumnIndex("Mtimezone")));
						in.putExtra("Mline2timetext", curMicro.getString(curMicro.getColumnIndex("Mline2timetext")));
						in.putExtra("Musersmspwd", curMicro.getString(curMicro.getColumnIndex("Musersmspwd")));
						in.putExtra("Mphonenum1", curMicro.getString(curMicro.getColumnIndex("Mphonenum1")));
						in.putExtra("Mphonenum2", curMicro.getString(curMicro.getColumnIndex("Mphonenum2")));
						in.putExtra("Mcalltime", curMicro.getString(curMicro.getColumnIndex("Mcalltime")));
						in.putExtra("Mtoutstarttime", curMicro.getString(curMicro.getColumnIndex("Mtoutstarttime")));
						in.putExtra("Mtoutstoptime", curMicro.getString(curMicro.getColumnIndex("Mtoutstoptime")));
						in.putExtra("Mapn", curMicro.getString(curMicro.getColumnIndex("Mapn")));
						in.putExtra("Mapnusername", curMicro.getString(curMicro.getColumnIndex("Mapnusername")));
						in.putExtra("Mapnpassword", curMicro.getString(curMicro.getColumnIndex("Mapnpassword")));
						in.putExtra("Mdns", curMicro.getString(curMicro.getColumnIndex("Mdns")));
						in.putExtra("Mserveraddrprimary", curMicro.getString(curMicro.getColumnIndex("Mserveraddrprimary")));
						in.putExtra("Mserverport", curMicro.getString(curMicro.getColumnIndex("Mserverport")));
						in.putExtra("Mserveraddraux", curMicro.getString(curMicro.getColumnIndex("Mserveraddraux")));
						in.putExtra("Mserverportaux", curMicro.getString(curMicro.getColumnIndex("Mserverportaux")));
						in.putExtra("Mperiodgprstime", curMicro.getString(curMicro.getColumnIndex("Mperiodgprstime")));
						in.putExtra("Mversion", curMicro.getString(curMicro.getColumnIndex("Mversion")));
						in.putExtra("Mextpwon", curMicro.getString(curMicro.getColumnIndex("Mextpwon")));
						in.putExtra("Mextpwoff", curMicro.getString(curMicro.getColumnIndex("Mextpwoff")));
						in.putExtra("Mstartmove", curMicro.getString(curMicro.getColumnIndex("Mstartmove")));
						in.putExtra("Mstopmove", curMicro.getString(curMicro.getColumnIndex("Mstopmove")));

						in.putExtra("Mevacuation", curMicro.getString(curMicro.getColumnIndex("Mevacuation")));
						in.putExtra("Mline1mode", curMicro.getString(curMicro.getColumnIndex("Mline1mode")));
						in.putExtra("Mline2mode", curMicro.getString(curMicro.getColumnIndex("Mline2mode")));
						in.putExtra("Mlinetime1", curMicro.getString(curMicro.getColumnIndex("Mlinetime1")));
						in.putExtra("Mlinetime2", curMicro.getString(curMicro.getColumnIndex("Mlinetime2")));
					}
					curMicro.close();
					db.close();
				}
				buffstr=cursor.getString(cursor.getColumnIndex("alarmdate_11"));
				// Same "01.01.1970" rule as the timer panels, but written in the full date time,
				// interval, mode form with no past-or-future check.
				if (buffstr.equals("01.01.1970"))
				{
					in.putExtra("t1",getString(R.string.nodata));
				}
				else
				{
					buffstr=cursor.getString(cursor.getColumnIndex("alarmdate_11"))+" "+cursor.getString(cursor.getColumnIndex("alarmdate_12"))+", "+cursor.getString(cursor.getColumnIndex("interval_1"))+", "+cursor.getString(cursor.getColumnIndex("workingmode_1"));
					in.putExtra("t1",buffstr);
				}
				buffstr=cursor.getString(cursor.getColumnIndex("alarmdate_21"));
				if (buffstr.equals("01.01.1970"))
				{
					in.putExtra("t2",getString(R.string.nodata));
				}
				else
				{
					buffstr=cursor.getString(cursor.getColumnIndex("alarmdate_21"))+" "+cursor.getString(cursor.getColumnIndex("alarmdate_22"))+", "+cursor.getString(cursor.getColumnIndex("interval_2"))+", "+cursor.getString(cursor.getColumnIndex("workingmode_2"));
					in.putExtra("t2",buffstr);
				}
				startActivity(in);
			}
		else return;
		
	}

	/**
	 * Creates the panorama marker on first use with the pan_marker icon. Otherwise it moves the
	 * marker and shows it again if it was hidden. Z-index 8 matches the own-location mark.
	 */
	private void placePanMark(Point pan)
	{
		if (mPanoramaMark==null)
		{
			mPanoramaMark= mapObjects.addPlacemark(pan);
			mPanoramaMark.setIcon(ImageProvider.fromResource(context,R.drawable.pan_marker));
			mPanoramaMark.setZIndex(8);
		}
		else
		{
			mPanoramaMark.setGeometry(pan);
			mPanoramaMark.setZIndex(8);
			if (!mPanoramaMark.isVisible())
				mPanoramaMark.setVisible(true);
		}
	}

    /**
     * Asks each enabled provider for updates at most every 35 s, with no minimum distance. A
     * provider disabled at this moment is not registered. Without location permission a
     * SecurityException propagates, which onResume catches and logs.
     */
    public void startRequestLocation() throws SecurityException {
        Log.d("mapact", "location updates started");
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 35000, 0, locationListener);
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 35000, 0, locationListener);
    }

    /**
     * Removes the listener from both providers; called from onPause.
     */
    public void stopRequestLocation() throws SecurityException {
        Log.d("mapact", "location updates stopped");
        locationManager.removeUpdates(locationListener);
    }

    /**
     * Startup order matters. The locale comes before setContentView, and MapKitFactory.initialize
     * before the layout with the MapView is inflated. Views and map listeners come before the
     * static context and waitd, followed by the database row, the ticker thread and finally the
     * reload handler.
     */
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
        // The stored "language" index picks an entry of locale_list. Without a stored index, it
        // defaults to the index matched from the system locale's language.
        String newlanguage = getResources().getStringArray(R.array.locale_list)[sharedPref.getInt("language", languageSelector.matchLangLocale(localelang))];
        conf.locale = new Locale(newlanguage); //локаль из списка
        // Updating the configuration before setContentView makes later string and layout lookups
        // use the chosen language.
        res.updateConfiguration(conf, dm);


        this.api_key = sharedPref.getString("api_key", "");
        this.user_pwd = sharedPref.getString("user_pwd","");
        this.server = sharedPref.getString("server",getString(R.string.newhost));
        // serverV13 swaps the "/v1/" path segment of the server base for "/v1.3/".
        this.serverV13 = this.server.replace("/v1/","/v1.3/");
        this.notificationOnce = sharedPref.getBoolean("notificationOnce", true);
        this.notificationId = sharedPref.getLong("notificationId", 0);
        // Writes the static user_tz through this; "+03:00" is used when no profile zone was
        // stored.
        this.user_tz = sharedPref.getString("user_tz", "+03:00");

        this.mapHDmode = sharedPref.getBoolean("map_hd_mode", false);
        // The preference defaults to the resource flag, and tablet mode below needs both the flag
        // and the preference.
        boolean tablet = sharedPref.getBoolean("show_as_tablet", isTabletDevice(this)); // или в строках res/values капризничает
        SharedPreferences.Editor ed = sharedPref.edit();
        // one_device_enable is reset to false and committed synchronously.
        ed.putBoolean("one_device_enable",false);
        ed.commit();

        this.upd_warning_over = false;
        this.mDataUpdater = DataUpdater.getsInstance(AppExecutors.getInstance(),
                getApplicationContext(), this);

        // MapKit has to be initialised before a MapView is created, which happens in
        // setContentView below.
        MapKitFactory.initialize(this);

        if (isTabletDevice(this) && tablet) {
            Log.d("mapact", "tablet");

            isTablet = true;

            setContentView(R.layout.tablet_state_layout_y);

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The state pane takes a third of the screen width in landscape and width / 2.5 in
            // portrait. For example, a 1920 px wide landscape screen gives 640 px, and a 1200 ×
            // 1920 portrait screen gives 480 px.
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
            // Pane state saved in onDestroy is restored here, open by default. With the pane open,
            // the map pane gets the rest of the width plus 10 px: 1920 − 640 + 10 = 1290.
            if (sharedPref.getBoolean("open_state_pane", true)) {
                slidelay.openPane();

                // делаем правое карта что-то пытаемся задавать в px, а poll-ами нельзя,
                // но суть в том, что мы как будто знаем визуальный размр правого в посторонних единицах и от этого отталкиваемся
                SlidingPaneLayout.LayoutParams mapparm = (SlidingPaneLayout.LayoutParams) (
                        (LinearLayout) findViewById(R.id.state_map_pane)).getLayoutParams();
                mapparm.width = metrics.widthPixels - statepanewidth + 10; // как ни странно но на 10 px широже получается( может там рамочки есть?
                ((LinearLayout) findViewById(R.id.state_map_pane)).setLayoutParams(mapparm);

            } else {  // левая скрыта
                ((ImageView) findViewById(R.id.slide_ruchka_img)).setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_right_black_24dp));
                SlidingPaneLayout.LayoutParams mapparm = (SlidingPaneLayout.LayoutParams) (
                        (LinearLayout) findViewById(R.id.state_map_pane)).getLayoutParams();
                // With the pane closed, the map pane takes the full width plus 10 px.
                mapparm.width = metrics.widthPixels  + 10;
                ((LinearLayout) findViewById(R.id.state_map_pane)).setLayoutParams(mapparm);
            }

            // A transparent fade colour keeps the sliding pane from dimming the map.
            slidelay.setSliderFadeColor(getResources().getColor(android.R.color.transparent)); // потушим

            // The handle toggles the pane and swaps the chevron between left and right.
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

            // Effectively final copy that the anonymous slide listener can capture.
            final int statepanewidthf = statepanewidth; // иначе функии не дадут использовать
            slidelay.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {
                public void onPanelSlide(View view, float v) {
                    Log.d("onslide", "v "+ String.valueOf(v) + ",view.w " + String.valueOf(view.getWidth()));
                    // делаем правое карта что-то пытаемся задавать в px, а poll-ами нельзя,
                    SlidingPaneLayout.LayoutParams mapparm = (SlidingPaneLayout.LayoutParams) (
                            (LinearLayout) findViewById(R.id.state_map_pane)).getLayoutParams();
                    // The map pane shrinks as the slide offset v goes from 0 (closed) to 1 (open).
                    // With 1920 px and a 640 px pane, v = 0.5 gives 1920 − 320 + 10 = 1610.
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
                    // Overwrites the pixel width from the line above, so a closed pane leaves the
                    // map at MATCH_PARENT.
                    mapparm.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    ((LinearLayout) findViewById(R.id.state_map_pane)).setLayoutParams(mapparm);
                }
            });

        } else {
            Log.d("mapact", "phone");
            setContentView(R.layout.newyandexmap);
        }


        // The action bar must be set before fillStats and the title code call getSupportActionBar.
        MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // A tap on the up arrow reaches onOptionsItemSelected, which acts as back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // красивая стрелочка

        mapView = (MapView) findViewById(R.id.map);



        // Device objects go into their own child collection of the map's root collection.
        mapObjects = mapView.getMap().getMapObjects().addCollection();
        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        // кнопки
        findViewById(R.id.ya_map_myloc_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Centres on the last fix at zoom 15.
                if (lastLocation != null)
                    mapView.getMap().move(new CameraPosition(lastLocation, 15, 0, 0));
                else
                    Toast.makeText(context, getString(R.string.newmap_nomylocation), Toast.LENGTH_LONG).show();
            }
        });
        findViewById(R.id.ya_map_zoomin).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Zoom steps only when the result stays within range. At zoom 18.5 with a maximum
                // of 19, 19.5 exceeds it and nothing happens; zoom out checks the minimum the same
                // way.
                if (mapView.getMap().getCameraPosition().getZoom() + 1 <= mapView.getMap().getMaxZoom()) {
                    mapView.getMap().move(new CameraPosition(mapView.getMap().getCameraPosition().getTarget(), mapView.getMap().getCameraPosition().getZoom() + 1, 0, 0));
                }
            }
        });
        findViewById(R.id.ya_map_zoomout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mapView.getMap().getCameraPosition().getZoom() - 1 >= mapView.getMap().getMinZoom()) {
                    mapView.getMap().move(new CameraPosition(mapView.getMap().getCameraPosition().getTarget(), mapView.getMap().getCameraPosition().getZoom() - 1, 0, 0));
                }
            }
        });


        mapListener = new CameraListener() {
            public void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateReason cameraUpdateReason, boolean finish) {
                // Updates only when a camera move has finished, not on every intermediate frame.
                if (finish) {
                    // The ruler is taken as 60 logical pixels wide, scaled to physical pixels by
                    // the view's scale factor.
                    double metr_in_px = 60 * mapView.getScaleFactor();
                    double width_in_px = mapView.getWidth();
                    double view_width = mapView.getMap().getVisibleRegion().getTopRight().getLongitude()
                            - mapView.getMap().getVisibleRegion().getTopLeft().getLongitude(); // ширина видимой области в градусах долготы
                    // 111120 is metres per degree (60 nautical miles), times the cosine of the
                    // latitude. Example: a span of 0.01°, width of 1000 px and scale factor 2 give
                    // 111120*0.01/1000*120 = 133 m at the equator.
                    int visible_ruler_width = (int) (111120 * Math.cos(Math.toRadians(cameraPosition.getTarget().getLatitude())) * view_width / width_in_px * metr_in_px); // метры в 1 px * pxlweb гугла * уменьшающ. коэф(метры)
                    TextView ruler = (TextView) findViewById(R.id.ya_ruler);
                    ruler.setText(String.valueOf(visible_ruler_width) + getString(R.string.metr));
                }

            }
        };

        mapView.getMap().addCameraListener(mapListener);
        panoramaView = (PanoramaView) findViewById(R.id.panview);
        panoramaView.getPlayer().addPanoramaChangeListener(panoramaChangeListener);
        panoramaView.getPlayer().addDirectionChangeListener(directionChangeListener);
        // The panorama layer and service come from PlacesFactory; the layer is bound to this map
        // window.
        panoramaLayer = PlacesFactory.getInstance().createPanoramaLayer(mapView.getMapWindow());
        panoramaService = PlacesFactory.getInstance().createPanoramaService();
        mapView.getMap().addInputListener(inputListener);
        // The toggle listener receives this activity so it can switch panorama mode.
        findViewById(R.id.ya_map_panorama_btn).setOnClickListener(new NewYMactivityPanoramaToggleListener(this));

        // The static context is assigned here. The listeners created above read it only when they
        // fire, which is after this line.
        this.context = this;
        // waitd is static and replaced by each new instance of the activity.
        NewYMactivity.waitd = new ProgressDialog(this.context);
        waitd.setCancelable(false);

        // параметры, переданные с предыдущего экрана
        Intent intent = getIntent();
        String full_name =  intent.getStringExtra("name"); // сразу засеим в тайтл
        intent.getStringExtra("lat");
        intent.getStringExtra("lng");
        // Stored in a long. A missing extra gives -1, and then the database is not opened.
        this.sid = intent.getIntExtra("sid", -1);
        getSupportActionBar().setTitle(full_name);

        if (this.sid > 0) {
            this.releaseDB = new SolteTixDB(this);
            // The selection is built by formatting the id into "sid=<n>".
            String selectionid = "sid=" + String.format("%d", this.sid);
            try {
                this.cursor = this.releaseDB.db.query("newdevstats",
                        null, selectionid, null, null, null, null);
            } catch (Exception e) {
                Log.d("mapact", "read DB with " + e.toString());
            }

            // Without a row, the screen returns to NewSolteTixActivity and finishes. On tablets a
            // found row fills the state pane right away.
            if (this.cursor != null && this.cursor.moveToFirst()) {
                this.getSupportActionBar().setTitle(this.cursor.getString(this.cursor.getColumnIndex("name")));
                if (isTablet) {
                    this.stateCreate(bundle);
                }
            } else {
                Log.d("mapact", "no record, goto main");
                this.startActivity(new Intent(this.context, NewSolteTixActivity.class));
                this.finish();
            }


        }


        // Ticker thread: it counts seconds and posts message 3 each time the count reaches
        // upd_interval, then restarts from zero. For example, interval 30 posts at 30 s, 60 s and
        // 90 s. An interval of 0 matches only on the first check, and a negative one never
        // matches.
        loadtimer_flM = true;
        reloadTimerM = new Thread(new Runnable() {
            public void run() {
                // The interval is read once, when the thread starts; the default comes from the
                // default_upd_interval string resource parsed as an integer.
                int interval = sharedPref.getInt("upd_interval", Integer.valueOf(getString(R.string.default_upd_interval)));
                long worktime = 0;
                try {
                    // The thread exits within about a second after loadtimer_flM turns false. An
                    // interruption or any other exception also ends it and is passed to writelog.
                    while (loadtimer_flM) { // слабая надежда залочить уход из потока единимственно
                        if (loadtimer_flM)
                                if (worktime == interval) {
                                    Log.d("mapact", "inside timer:" + reloadTimerM.getName());
                                    writelog("inside timer:" + reloadTimerM.getName());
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
        // Created on the main thread after the ticker starts. Every message, whatever its code,
        // calls onceSidUpdate with the current sid, the static date window and the tablet flag.
        // The answer comes back through dataUpdaterResult.
        reloadHandlerM = new Handler() {
            public void handleMessage(Message msg) {
                mDataUpdater.onceSidUpdate(sid, date_from, date_to, isTablet);
            }
        };
   }

    /**
     * Reads the boolean resource isTablet for the current configuration.
     */
    public boolean isTabletDevice(Context activityContext) {
        // признак планшета задаётся в ресурсах
        return activityContext.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Draws the device on the map from the cursor row. It creates the marker and balloon on the
     * first call or moves them, centres the camera at zoom 15, adds or resizes the accuracy
     * circle, builds the rotated icon and fills the balloon. Any exception, such as a coordinate
     * that is not a number, is logged and leaves the drawing where it stopped.
     */
    public void InitMap() {
        String whereStmt = "sid=" + String.format("%d", sid);
        try {
            // Reopens the cursor when it is missing or closed.
            if (cursor == null || cursor.isClosed())
                cursor = releaseDB.db.query("newdevstats", null,
                        whereStmt, null, null, null, null);
            // The moveToFirst result is not checked here; an empty cursor makes the next read
            // throw, and the catch below logs it.
            cursor.moveToFirst();

            Point markPoint = new Point(Double.valueOf(cursor.getString(cursor.getColumnIndex("lat")))
                    , Double.valueOf(cursor.getString(cursor.getColumnIndex("lng"))));
            // The marker gets user data 0 and the balloon user data 1, so the shared
            // markerTapListener can tell them apart.
            if (mMark1 == null) {
                mMark1 = new YaMarker(cursor.getLong(cursor.getColumnIndex("sid")));
                mMark1.mMark = mapObjects.addPlacemark(markPoint);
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

            mapView.getMap().move(new CameraPosition(markPoint, 15, 0, 0));

            // The circle appears only for a positive lbs_radius, which is used as its radius.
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

            // For icon_type 2 the whole marker image is rotated. Other types draw the triangle
            // arrow at the top of a tall transparent canvas; rotating that canvas about its centre
            // swings the arrow around the marker's middle.
            Matrix mtx = new Matrix();
            Bitmap photoBitmap;
            if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2)
                photoBitmap = BitmapFactory.decodeResource(getResources()
                    , getMarkerIcon(cursor.getInt(cursor.getColumnIndex("icon_color")), cursor.getInt(cursor.getColumnIndex("icon_type"))));
            else {
                // The arrow bitmap depends only on icon_color, and its height sets the canvas size
                // below.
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
                // The canvas height is 2 × (h + floor(h × dy)) for arrow height h, which leaves a
                // gap of floor(h × dy) between the arrow's lower edge and the centre. Example: h =
                // 40 and icon_type 22 (dy 1.313) give floor(52.52) = 52, a 40 × 184 canvas, the
                // centre at y 92, the arrow at 0–40 and a gap of 52.
                int height = (int)Math.floor(bmp.getHeight() * dy) + bmp.getHeight();
                photoBitmap = Bitmap.createBitmap(bmp.getWidth(), height * 2, Bitmap.Config.ARGB_8888);
                Canvas comboImage = new Canvas(photoBitmap);
                comboImage.drawBitmap(bmp, 0f, 0f,  null);
            }

            // Positive angles turn clockwise on screen, so the azimuth in degrees turns the arrow
            // clockwise from straight up.
            mtx.postRotate(cursor.getInt(cursor.getColumnIndex("azimuth")));
            Bitmap rotatedBMP = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), mtx, true);

            if (cursor.getInt(cursor.getColumnIndex("icon_type")) == 2)
                mMark1.mMark.setIcon(ImageProvider.fromBitmap(rotatedBMP));
            else {
                int vState = cursor.getInt(cursor.getColumnIndex("v_state"));
                Drawable d = getResources().getDrawable(getMarkerIcon(cursor.getInt(cursor.getColumnIndex("icon_color")), cursor.getInt(cursor.getColumnIndex("icon_type"))));

                // v_state below 2 shows the plain marker without the arrow.
                if (vState < 2)
                    mMark1.mMark.setIcon(ImageProvider.fromResource(context, getMarkerIcon(cursor.getInt(cursor.getColumnIndex("icon_color")), cursor.getInt(cursor.getColumnIndex("icon_type")))));
                else {
                    // The cast requires the marker resource to be a bitmap drawable.
                    Bitmap d0 = ((BitmapDrawable) d).getBitmap();
                    // Otherwise a canvas large enough for both images is made; the rotated arrow
                    // is drawn first and the marker is centred on top. Example: a 60 × 60 marker
                    // and an unrotated 40 × 184 arrow canvas give a 60 × 184 result, with the
                    // arrow at x 10 and the marker at y 62.
                    Bitmap result = Bitmap.createBitmap(Math.max(d0.getWidth(), rotatedBMP.getWidth()), Math.max(d0.getHeight(), rotatedBMP.getHeight()), d0.getConfig());
                    Canvas canvas = new Canvas(result);
                    canvas.drawBitmap(rotatedBMP, (result.getWidth() - rotatedBMP.getWidth()) / 2, (result.getHeight() - rotatedBMP.getHeight()) / 2, null);
                    canvas.drawBitmap(d0, (result.getWidth() - d0.getWidth()) / 2, (result.getHeight() - d0.getHeight()) / 2, null);
                    mMark1.mMark.setIcon(ImageProvider.fromBitmap(result));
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

            // Balloon text lines: the speed comes first when it is not the no data text, then ts,
            // then the gps source, then the coordinate error in metres when lbs_radius is
            // positive.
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
            // The place row appears only for a non-empty value other than the no data text.
            if (place != null && !place.isEmpty() && !place.equals(getString(R.string.nodata))) {
                ((TextView)bg.findViewById(R.id.yk_balloon_place)).setText(place);
                ((TextView)bg.findViewById(R.id.yk_balloon_place)).setVisibility(View.VISIBLE);
            }

            // Anchor x 0.5 centres the balloon horizontally over the point; the vertical anchor
            // comes from YaMarker.
            mMark1.mBalloon.setView(new ViewProvider(bg), new IconStyle().setAnchor(new PointF(0.5f, YaMarker.anchorY)));
        } catch (Exception e) {
            Log.d("mapact","read DB with " + e.toString());
        }
    }

    // Interface for a PanoramaService search response.
    @Override
    public void onPanoramaSearchResult(String panoramaId) {
        // Opens the found panorama only while panorama mode is on. It enables moving, rotating,
        // zooming and markers, then marks the panorama position on the map.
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
        // A failed search hides the panorama view.
        panoramaView.setVisibility(View.GONE);
    }

    /**
     * Redraws the existing marker at new coordinates after a refresh; InitMap must already have
     * created mMark1. It proceeds unless both strings are the no data text, and the caller in
     * dataUpdaterResult catches and logs any error raised here.
     */
    public void PanTo(String sLat, String sLong) {
        if (!sLat.equals(getString(R.string.nodata)) || !sLong.equals(getString(R.string.nodata))) {
            String az = String.valueOf(cursor.getInt(cursor.getColumnIndex("azimuth")));
            String azi = String.valueOf(cursor.getInt(cursor.getColumnIndex("v_state")));
            Log.d("mapact", "panto " + sLat + ", " + sLong + ", azimuth " + az + ", v_state " + azi);

            Point markPoint = new Point(Double.valueOf(sLat), Double.valueOf(sLong));
            mMark1.mMark.setGeometry(markPoint);
            mMark1.mBalloon.setGeometry(markPoint);

            // Keeps the current zoom, unlike InitMap, which sets zoom 15.
            mapView.getMap().move(new CameraPosition(markPoint, mapView.getMap().getCameraPosition().getZoom(), 0, 0));

            Matrix mtx = new Matrix();
            Bitmap photoBitmap;
            // The icon and the balloon below are rebuilt with the same rules as in InitMap.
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

            // Same circle rule as InitMap: only a positive radius adds or resizes the circle.
            if (Double.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius"))) > 0) {
                if (mMark1.mOval == null) {
                    mMark1.mOval = mapObjects.addCircle(new Circle(markPoint, Float.valueOf(cursor.getString(cursor.getColumnIndex("lbs_radius")))),
                            getResources().getColor(R.color.soltetix_map_aprox_stroke),
                            mMark1.OvalStrokeWidth,
                            getResources().getColor(R.color.soltetix_map_aprox));
                    // The z-index is set only when the circle is first created.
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

    /**
     * Forwards start to the MapView and MapKit. After 200 ms on the main thread, it requeries or
     * reopens the cursor and, when the cursor has a row, runs InitMap.
     */
    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
        MapKitFactory.getInstance().onStart();

        // инициализируем карту после небольшой паузы
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

        // readDB
        String Where = "sid=" + String.format("%d", sid);
        try {
            if (cursor != null && !cursor.isClosed()) cursor.requery();
            else cursor = releaseDB.db.query("newdevstats", null, Where, null, null, null, null);
        } catch (Exception ex) {
            Log.d("mapact", "read DB with " + ex.toString());
        }

        if ((cursor != null) && (cursor.moveToFirst())) {
            Log.d("mapact", "pre initmap");
            InitMap();
            Log.d("mapact", "post initmap");
        }
            }
        }, 200);
    }

    // Поток, который принудительно обновляет данные раз в upd_interval сек
    @Override
    public void onResume() {
        Log.d("mapact", "map resume");
        writelog("map resume");
        super.onResume();
        // Re-arms the loop flag that onStop cleared.
        loadtimer_flM = true;
        // If onStop and onResume come within a second, the old thread has not yet seen the false
        // flag and keeps running with it set true again, so no second thread is started.
        if (!reloadTimerM.isAlive()) {
            reloadTimerM = new Thread(new Runnable() {
                public void run() {
                    // The new thread rereads upd_interval, so a changed interval takes effect
                    // here.
                    SharedPreferences shprefs = context.getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
                    int i = 0;
                    int t = shprefs.getInt("upd_interval", Integer.valueOf(getString(R.string.default_upd_interval)));
                    try {
                        while (loadtimer_flM) {
                            if (loadtimer_flM && i == t) {
                                Log.d("mapact", "inside timer:" +reloadTimerM.getName());
                                writelog("inside timer:" +reloadTimerM.getName());
                                reloadHandlerM.sendEmptyMessage(3);
                                i = 0;
                            }
                            TimeUnit.SECONDS.sleep(1);
                            i++;
                        }
                    } catch (InterruptedException ex) {
                        writelog("timer with" + ex.toString());
                    } catch (Exception ex) {
                        writelog("timer with"+ex.toString());
                    }
                    Log.d("mapact", "exit timer:" +reloadTimerM.getName());
                }
            });
            reloadTimerM.start();
        }
        // Code 5 forces an immediate refresh on every resume.
        reloadHandlerM.sendEmptyMessage(5);
        try {
            // Location updates run only between resume and pause.
            startRequestLocation();
        } catch (Exception ex) {
            Log.d("mapact",  "try start locations update with exc." + ex.getMessage());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            stopRequestLocation();
        } catch (Exception ex) {
            Log.d("mapact",  "try stop locations update with exc." + ex.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // Stops the ticker before the cursor and database are closed.
        loadtimer_flM = false;
        Log.d("mapact", "map destroy");
        writelog("map destroy");
        if (waitd != null) waitd.dismiss();

        // The cursor is closed before the database, so later callbacks find it closed.
        if (cursor != null && !cursor.isClosed()) cursor.close();
        if (releaseDB != null && releaseDB.db.isOpen()) releaseDB.close();

        mapr = false;

        SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        // The tablet pane state is saved for the next onCreate.
        if (isTablet) {
            ed.putBoolean("open_state_pane", slidelay.isOpen());
            ed.commit();
        }

        // Drops the references; onPause has already removed the listener from the manager.
        if (locationListener!=null) locationListener = null;
        if (locationManager!=null) locationManager = null;

        super.onDestroy();
    }

    @Override
    public void onStop() {
        Log.d("mapact", "stop map");
        writelog("map stop");
        // Stopping the screen ends the ticker within a second; onResume restarts it.
        loadtimer_flM = false;
        super.onStop();
        mapView.onStop();
        MapKitFactory.getInstance().onStop();

    }

    @Override
    public void onBackPressed() {
        // Back opens NewSolteTixActivity and finishes this screen rather than returning through
        // the back stack.
        Intent intent = new Intent(context, NewSolteTixActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu item, including the toolbar's up arrow, acts as back.
        this.onBackPressed();
        return true;
    }

    /**
     * Layout onClick handlers. Each opens another screen for this device with name, sid and _id as
     * strings plus the coordinates and IMEI, then finishes; errors are only logged.
     */
    public void bnCommandAction(@SuppressWarnings("unused") View v) {
        try {
            if (cursor != null && cursor.moveToFirst()) {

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
        } catch (Exception ex) {
            Log.d("mapact", "map try gotoCommand with:" + ex.toString());
        }
    }

    public void bnTrackAction(@SuppressWarnings("unused") View v) {
        try {
            if (cursor != null && cursor.moveToFirst()) {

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
        } catch (Exception ex) {
            Log.d("mapact", "map try gotoTrack with:" + ex.toString());
        }
    }

    public void bnHistoryAction(@SuppressWarnings("unused") View v) {
        try {
            if (cursor != null && cursor.moveToFirst()) {

                Intent intent = new Intent(context, HistoryActivity.class);
                intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
                intent.putExtra("sid", String.valueOf(cursor.getInt(cursor.getColumnIndex("sid"))));
                intent.putExtra("id", String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                intent.putExtra("lat", cursor.getString(cursor.getColumnIndex("lat")));
                intent.putExtra("lng", cursor.getString(cursor.getColumnIndex("lng")));
                intent.putExtra("imei", cursor.getString(cursor.getColumnIndex("imei")));
                startActivity(intent);
                finish();
            }
        } catch (Exception ex) {
            Log.d("mapact", "map try gotoHistory with:" + ex.toString());
        }
    }

    /**
     * The state screen receives only the row _id.
     */
    public void bnStateAction(@SuppressWarnings("unused") View v) {
        Intent intent = new Intent(context, NewDeviceStatesActivity.class);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                intent.putExtra("id", String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                startActivity(intent);
                finish();
            }
        } catch (Exception ex) {
            Log.d("mapact", "map try gotoCommand with:" + ex.toString());
        }
    }

    /**
     * Builds an SSLSocketFactory for TLS whose trust managers are made from the certificates in
     * the raw keystore resource alone. No key managers are passed, so no client certificate is
     * offered.
     */
    public SSLSocketFactory soltetixHttpsSocketFactory() throws Exception
    {
        // фабрика сокетов с доверенными сертификатами из raw-ресурса
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = context.getResources().openRawResource(R.raw.testcontrol);
        trustStore.load(in, "".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, tmf.getTrustManagers(), null);
        return sslContext.getSocketFactory();
    }

    /**
     * Shows a server notification in a non-cancelable dialog. On OK, a checked hide box calls
     * noNotification, and notificationNow is cleared so a later notification may appear.
     */
    public void ShowNotification(final String notification, final long ntid) {
        // Build an AlertDialog
        notificationDialog = new AlertDialog.Builder(context);
        notificationDialog.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.login_notification, null);
        TextView noteText = (TextView)view.findViewById(R.id.login_noteText);
        noteText.setText(notification+"\n\n");
        CheckBox hidenote = (CheckBox)view.findViewById(R.id.login_noteHide);
        hidenote.setChecked(false);
        notificationDialog.setView(view);

        // add a button
        notificationDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CheckBox hidenote = (CheckBox)view.findViewById(R.id.login_noteHide);
                if (hidenote.isChecked()) noNotification(ntid);
                notificationNow = false;
                dialog.dismiss();
            }
        });
        // show() can throw while the activity is going away; the exception is dropped.
        try {
            notificationDialog.show();
        } catch (Exception ex) {
            // что тут можно сделать? :-)
        }
    }

    /**
     * Asks the server to stop showing notification ntid; it does nothing without an active network
     * connection.
     */
    public void noNotification(long ntid) {
        // отключить показ уведомления на сервере
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // fetch data
            String url = server+"user/notify_noshow?";
            try {
                // The password is URL-encoded, while api_key is appended as it is.
                url += "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd,"UTF-8");
            } catch (UnsupportedEncodingException ex) {
                Log.d("mapact", ex.toString());
            }
            url +="&id="+String.valueOf(ntid);
            // The logged URL leaves out api_key and the password.
            Log.d("mapact", server + "user/notify_noshow?id=" + String.valueOf(ntid));
            new noNotifyTask().execute(url);
        }
    }

    /**
     * Shows the wait dialog during the request. The result text is used for nothing beyond
     * dismissing it.
     */
    public class noNotifyTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute(){
            waitd.setMessage(getString(R.string.login_notewait));
            waitd.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            // ответ не используется, важно только, что запрос прошёл
            try {
                return noNotifyRequest(urls[0]);
            } catch (IOException ex) {
                waitd.dismiss();
                return "error.invalid url";
             }
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            // A finishing activity skips the dismiss.
            if (isFinishing()) return;
            if (waitd != null) waitd.dismiss();
        }
    }

    /**
     * Performs a GET with a 15 s connect timeout and a 10 s read timeout. It returns "ok" for HTTP
     * 200, "error.invalid url" for another status, and "exception" when connecting or reading
     * fails; the body is never read.
     */
    private String noNotifyRequest(String address) throws IOException {
        InputStream is = null;
        HttpURLConnection conn;

        try {
            URL url = new URL(address);
            // The https check only chooses which cast to apply.
            if (url.toString().contains("https")) {
                conn = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection) conn).setRequestMethod("GET");
            } else {
                conn = (HttpURLConnection) url.openConnection();
                ((HttpURLConnection) conn).setRequestMethod("GET");
            }
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();
            int response = conn.getResponseCode();
            if (response != HttpURLConnection.HTTP_OK) {
                return "error.invalid url";
            }
            is = conn.getInputStream();
            if (is == null) return "ok";
        } catch (Exception ex) {
            Log.d("mapact", ex.toString());
            return "exception";
        } finally {
            if (is != null) is.close();
        }
        return "ok";
    }

    /**
     * Logs out: it resets session preferences, deletes all newdevstats rows, opens loginActivity
     * and finishes this activity through the static context.
     */
    public void unlogin() {
        // выход: сброс настроек, очистка таблицы устройств и переход на экран входа
        Log.d("mapact", "enter unlogin");
        SharedPreferences shprefs = context.getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        boolean rememberMe = shprefs.getBoolean("rememberme_key", false);
        SharedPreferences.Editor ed = shprefs.edit();
        ed.putBoolean("one_device_enable", false);
        ed.putBoolean("notificationOnce", false);
        ed.putBoolean("one_device_enable", false);
        ed.putBoolean("onetimeupgradewarning", false);
        ed.putString("user_profile_phone", "");
        ed.putString("user_profile_email", "");
        ed.putInt("last_vis_pos", 0);
        ed.putBoolean("service_loop_stop", false);
        ed.remove("map_cluster_toggle");
        // With remember-me on, the login and password stay stored and filleditors is set.
        // Otherwise the login, password and filter are cleared and lang_not_set is raised. api_key
        // is cleared and rememberme_key reset in both cases.
        if (rememberMe) {
            ed.putBoolean("rememberme_key", false);
            ed.putBoolean("filleditors", true);
            ed.putString("api_key", "");
            ed.commit();
        } else {
            ed.putBoolean("rememberme_key", false);
            ed.putBoolean("filleditors", false);
            ed.putString("api_key", "");
            ed.putString("user_pwd", "");
            ed.putString("user_login", "");
            ed.putString("filter", "");
            ed.putBoolean("lang_not_set", true);
            ed.commit();
        }
        Log.d("mapact", "keys purge");
        SolteTixDB db = new SolteTixDB(context);
        // Empties the whole device table, not just this device's row.
        db.db.delete("newdevstats", null,null);
        db.close();
        // The editor is reused after its first commit, so ftload_fl goes out in a second commit.
        ed.putBoolean("ftload_fl", true);
        ed.commit();
        Intent intent = new Intent(context, loginActivity.class);
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    /**
     * Receives each DataUpdater result. It offers an app upgrade once, shows a pending server
     * notification, redraws from the requeried cursor on "ok", and handles the no-devices,
     * connection and authentication results.
     */
    @Override
    public void dataUpdaterResult(Intent intent) {
        if (waitd != null) waitd.dismiss();

        final SharedPreferences shprefs = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        final SharedPreferences.Editor ed = shprefs.edit();

        String result = intent.getStringExtra("result");
        Log.d("mapact", "dataservice result: " + result);

        upd_warningA = intent.getBooleanExtra("updwarning_a",false);
        upd_warningB = intent.getBooleanExtra("updwarning_b",false);
        // Shown at most once, since onetimeupgradewarning is stored before the dialog is built.
        if ((upd_warningA||upd_warningB) && !shprefs.getBoolean("onetimeupgradewarning",false)) {
            ed.putBoolean("onetimeupgradewarning",true).apply();
            final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setTitle(R.string.login_upd_warning_title);
            if (upd_warningA) builder.setMessage(R.string.login_upd_warning_a);
            // When both flags are set, message B replaces A and a cancel button is added.
            if (upd_warningB) {
                builder.setMessage(R.string.login_upd_warning_b);
                builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
            }
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        // Opens the store app for this package, falling back to the store's web
                        // page when no app handles the market link, then finishes.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    finish();
                }
            });
            upd_warningA = false;
            upd_warningB = false;
            builder.show();
        }

        if (result.equals("ok")) {
            // Missing extras keep the current values as defaults.
            notificationOnce = intent.getBooleanExtra("notification_once",notificationOnce);
            notificationId = intent.getLongExtra("notification_id",notificationId);
            notificationNew = intent.getStringExtra("notification_new");
            notificationEmpty = intent.getBooleanExtra("notification_empty",notificationEmpty);
            // A notification appears only when it was not already shown once, is not empty and is
            // not open now. Its id and the shown flag are stored before the dialog opens.
            if (!notificationOnce && !notificationEmpty && !notificationNow) {
                ed.putLong("notificationId",notificationId);
                notificationNow = true;
                notificationOnce = true;
                ed.putBoolean("notificationOnce",true);
                ShowNotification(notificationNew,notificationId);
                ed.commit();
            }
            try {
                // A closed cursor skips the redraw. Otherwise tablets refill the pane, and both
                // layouts move the marker through PanTo.
                if (!cursor.isClosed()) {
                    cursor.requery();
                    if ((cursor != null) && (cursor.moveToFirst())) {
                        if (isTablet) fillStats(cursor);
                        PanTo(cursor.getString(cursor.getColumnIndex("lat")), cursor.getString(cursor.getColumnIndex("lng")));
                    } else {
                        // The device row is gone after the update, so the screen goes back to the
                        // device list.
                        Log.d("mapact", "no record, goto main");
                        Intent intent1 = new Intent(context, NewSolteTixActivity.class);
                        startActivity(intent1);
                        finish();
                    }
                }
            }  catch (Exception ex) {
                writelog("try panto after db write with "+ex.toString());
            }

        } else if (result.equals("no_devices")) {
            SolteTixDB db = new SolteTixDB(context);
            // When the server reports no devices and local rows remain, the whole table is cleared
            // before the alert is shown.
            if (cursor.getCount() > 0) db.db.delete("newdevstats", null,null);
            db.close();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getString(R.string.newmain_nodevices));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } else if (result.equals("requery")) {
        } else if (result.equals("error.invalid url")) {
            Log.d("mapact", getString(R.string.error_conn_error));
        } else if (result.equals("auth error")) {
            Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
            // An authentication error logs the user out straight away.
            unlogin();
        } else if (result.equals("monitoring error")) {
            Toast.makeText(context, getString(R.string.monitoring_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "marker_<style>_<sub>" and looks it up as a drawable; for example, style 3 and sub 0
     * give marker_3_0. getIdentifier returns 0 when no such resource exists.
     */
    public int getMarkerIcon(int style, int sub) {
        String s = "marker_"+String.valueOf(style)+"_"+String.valueOf(sub);
        return  this.getResources().getIdentifier( s, "drawable", this.getPackageName() );
    }

    /**
     * Same lookup for "marker_triangle_<style>".
     */
    public int getMarkerArrowIcon(int style) {
        String s = "marker_triangle_"+String.valueOf(style);
        return this.getResources().getIdentifier(s, "drawable", this.getPackageName());
    }

    public void writelog(String s) {

    }

    /**
     * Requests the SIM balance for this device. It stops with a toast when offline, reads the SIM
     * number from the tapped view's tag, adds it to the URL only when positive, shows the wait
     * dialog and starts getSimBalTask.
     */
    public void refreshSimBal(View v)  {

        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        if (!isConnected) {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
            return;
        }

        int sim = -1;
        if ((v != null) && (v.getTag() != null)) {
            try {
                // Unboxes an Integer tag; any other tag type throws and leaves sim at −1.
                sim = (int) v.getTag();
            } catch (Exception e) {
                sim = -1;
            }
        }
        String url = server + "monitoring/sim_get_balance?";
        try {
            url += "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") + "&server_device_id=" + String.valueOf(sid);
            // A sim of −1 or 0 leaves the parameter out.
            if (sim > 0) url += "&sim=" + String.valueOf(sim);
        } catch (UnsupportedEncodingException e) {
            Log.d("mapact", e.toString());
        }

        if (waitd != null) {
            waitd.setMessage(getString(R.string.nt_wait));
            waitd.show();
        }
        getSimBalTask gettask = new getSimBalTask(sim);
        gettask.execute(url);
        return;
    }

    //получение баланса
    public class getSimBalTask extends  AsyncTask<String, Void, String> {
        /**
         * SIM number 1 or 2 picks the two-SIM balance view in onPostExecute; any other value makes
         * two-SIM devices skip the update.
         */
        int num;
        String message = "";
        String balans = "";
        String balans_pak = "";
        String balans_ts = "";

        public getSimBalTask(int n) {
            num = n;
        }

        /**
         * POSTs to the URL with its parameters in the query string, with a 25 s connect timeout
         * and a 20 s read timeout. An HTTP 200 body is read as one JSON object, other statuses
         * return their code as text (for example "500"), and failures return "error.invalid url".
         */
        @Override
          protected String  doInBackground(String... urls) {
                InputStream in = null;
              try {
                  URL url = new URL(urls[0]);

                  // Create connection
                  HttpURLConnection urlConnection;
                  if (url.toString().contains("https")) {
                      urlConnection = (HttpsURLConnection) url.openConnection();
                      ((HttpsURLConnection) urlConnection).setRequestMethod("POST");
                  } else {
                      urlConnection = (HttpURLConnection) url.openConnection();
                      ((HttpURLConnection) urlConnection).setRequestMethod("POST");
                  }
                  urlConnection.setReadTimeout(20000);
                  urlConnection.setConnectTimeout(25000);
                  urlConnection.setDoInput(true);
                  // the query holds the api key and password, so only host and path are logged
                  Log.d("mapact", "send getSimBal request " + url.getHost() + url.getPath());
                  urlConnection.connect();
                  // check response code
                  int x = urlConnection.getResponseCode();
                  if (x == 200) {
                      in = urlConnection.getInputStream();
                      Log.d("mapact", "got response on deldev");

                      //разбираем ответ
                      InputStreamReader jread = new InputStreamReader(in, "UTF-8");
                      // Only code, message, balance, balance_pak and balance_ts are read; other
                      // fields are skipped.
                      JsonReader json = new JsonReader(jread);

                      // code 1001 (or no code at all) means success, any other code is returned as is
                      String s = "OK";
                      json.beginObject();
                      while (json.hasNext()) {
                          String name = json.nextName();
                          if (name.equals("code")) {
                              // nextString also accepts a JSON number, so a numeric code still
                              // compares as text.
                              s = json.nextString();
                              if (s.equals("1001")) {
                                  s = "OK";
                              }

                          } else if (name.equals("message")) {
                              message = json.nextString();
                          } else if (name.equals("balance")) {
                              balans = json.nextString();
                          } else if (name.equals("balance_pak")) {
                              balans_pak = json.nextString();
                          } else if (name.equals("balance_ts")) {
                              balans_ts = json.nextString();
                          } else {
                              json.skipValue();
                          }
                      }
                      json.endObject();
                      json.close();
                      //ответ проанализирован
                      return s;

                  } else {
                      return String.valueOf(x);
                  }

              } catch (Exception e) {
                  Log.d("mapact", e.toString());

              } finally {
                  try {
                      if (in != null)
                          in.close();
                  } catch (IOException e) {
                      return "error.invalid url";
                  }
              }

              return "error.invalid url";
          }

          /**
           * AsyncTask runs this on the main thread after doInBackground, so the fields it filled
           * are visible here.
           */
          @Override
        protected void onPostExecute(String result) {
              if (waitd != null) waitd.dismiss();
              //обрабатываем ошибки
              if (result.equals("OK")) {
                  // Requeries or reopens the cursor to learn the type and limit flag before
                  // choosing views.
                  String selection = "sid=" + String.format("%d", sid);
                  if (cursor != null && !cursor.isClosed()) cursor.requery();
                  else cursor = releaseDB.db.query("newdevstats", null, selection, null, null, null, null);
                  if ((cursor != null) && (cursor.moveToFirst())) {
                      // Target views are newds_simbal and nds_simbalts by default, the sensors
                      // panel views for types 13 and 20, and the SIM 1 or SIM 2 balance for the
                      // two-SIM types.
                      TextView v = findViewById(R.id.newds_simbal);
                      TextView v1 = findViewById(R.id.nds_simbalts);
                      if ((cursor.getInt(cursor.getColumnIndex("type")) == 13) || (cursor.getInt(cursor.getColumnIndex("type")) == 20)) {
                          v = findViewById(R.id.dsi_content_bal);
                          v1 = findViewById(R.id.dsi_content_bal_pack);
                      } else if ((cursor.getInt(cursor.getColumnIndex("type")) == 14) ||
                              (cursor.getInt(cursor.getColumnIndex("type")) == 17) ||
                              (cursor.getInt(cursor.getColumnIndex("type")) == 21) ||
                              (cursor.getInt(cursor.getColumnIndex("type")) == 22) ||
                              (cursor.getInt(cursor.getColumnIndex("type")) == 23) ||
                              (cursor.getInt(cursor.getColumnIndex("type")) == 24) ||
                              (cursor.getInt(cursor.getColumnIndex("type")) == 26)) {
                          if (num == 1)
                              v = findViewById(R.id.dsi_content_gsm_sim1bal);
                          else if (num == 2)
                              v = findViewById(R.id.dsi_content_gsm_sim2bal);
                          else return;
                      }



                      if ((cursor.getInt(cursor.getColumnIndex("type")) == 14) ||
                              (cursor.getInt(cursor.getColumnIndex("type")) == 17) ||
                              (cursor.getInt(cursor.getColumnIndex("type")) == 21) ||
                              (cursor.getInt(cursor.getColumnIndex("type")) == 22) ||
                              (cursor.getInt(cursor.getColumnIndex("type")) == 23) ||
                              (cursor.getInt(cursor.getColumnIndex("type")) == 24) ||
                              (cursor.getInt(cursor.getColumnIndex("type")) == 26)) {
                          // Two-SIM types: limit "1" shows the package text or no data at 8sp.
                          // Limit "0" shows the balance alone at 12sp, or the balance and package
                          // on two lines at 8sp.
                          if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                              //только пакетный
                              if (!balans_pak.equals("")) {
                                  v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                  v.setText(balans_pak);
                              } else {
                                  v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                  v.setText(getString(R.string.nodata));
                              }
                          } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                              //только баланс либо пакет и баланс
                              if (balans_pak.equals("")) {
                                  v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                  v.setText(balans);
                              } else {
                                  v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                                  v.setText(balans + "\n" + balans_pak);
                              }
                          }
                      } else if ((cursor.getInt(cursor.getColumnIndex("type")) == 12) ||
                              (cursor.getInt(cursor.getColumnIndex("type")) == 18)) {
                          // Types 12 and 18 follow the same text rules as fillStats, joining
                          // balance and package with " / ". The timestamp is shown unless it holds
                          // the 01.01.1970 marker or the no data text.
                          if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                              //только пакетный
                              if (!balans_pak.equals(""))
                                  v.setText(balans_pak);
                              else {
                                  v.setText(getString(R.string.nodata));
                                  v1.setVisibility(View.GONE);
                              }
                          } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                              //только баланс либо пакет и баланс
                              if (balans_pak.equals(""))
                                  v.setText(balans);
                              else
                                  v.setText(balans + " / " + balans_pak);
                          }
                          if ((!balans_ts.contains("01.01.1970")) && (!balans_ts.contains(getString(R.string.nodata)))) {
                              v1.setText(balans_ts);
                          } else
                              v1.setVisibility(View.GONE);

                      } else {
                          // Other types: limit "1" gives no data and hides the timestamp, while
                          // limit "0" shows the balance.
                          if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("1")) {
                              v.setText(getString(R.string.nodata));
                              v1.setVisibility(View.GONE);
                          } else if (cursor.getString(cursor.getColumnIndex("device_limit_edit")).equals("0")) {
                              v.setText(balans);
                          }
                          if ((!balans_ts.contains("01.01.1970")) && (!balans_ts.contains(getString(R.string.nodata)))) {
                              v1.setText(balans_ts);
                          } else
                              v1.setVisibility(View.GONE);
                      }
                  }
              } else if (result.equals("2001")) {
                  // Known error codes map to their messages; any other result shows the server's
                  // message text, which may be empty.
                  Toast.makeText(context, getString(R.string.ec2001), Toast.LENGTH_LONG).show();
              } else if (result.equals("1007")) {
                  Toast.makeText(context, getString(R.string.ec1007), Toast.LENGTH_LONG).show();
              } else if (result.equals("3119")) {
                  Toast.makeText(context, getString(R.string.ec3119), Toast.LENGTH_LONG).show();
              } else if (result.equals("2002")) {
                  Toast.makeText(context, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
              } else Toast.makeText(context, message, Toast.LENGTH_LONG).show();
              Log.d("mapact", result);
          }

          }

    /**
     * Static date dialog for the daily window. It reaches the activity through the static views,
     * user_tz, waitd and reloadHandlerM, so the activity must already have run onCreate and
     * stateCreate.
     */
    public static class DatePickerFragment1 extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Start the picker at the date shown on the button
            final String selectedDate = btn_datepick.getText().toString();
            // The button text dd.MM.yyyy splits into day, month and year. The month is reduced by
            // 1 because DatePickerDialog counts months from 0.
            String[] date = selectedDate.split("\\.");

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, Integer.valueOf(date[2]), Integer.valueOf(date[1]) - 1, Integer.valueOf(date[0]));
        }

        /**
         * Receives the picked day with a zero-based month, rewrites the button text, the window
         * bounds and the next-day state, then reloads.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The padding checks use the zero-based month: month 8 prints "09" and month 9 prints
            // "10". Days below 10 get a leading zero.
            btn_datepick.setText(String.format((day < 10) ? "0%d." : "%d.", day) +
                    String.format((month < 9) ? "0%d." : "%d.", (month + 1))
                    + String.valueOf(year));
            date_from = String.valueOf(year) + "-" +
                    String.format((month < 9) ? "0%d" : "%d", (month + 1)) + "-" +
                    String.format((day < 10) ? "0%d" : "%d", day) +
                    "T00:00:00" + user_tz;
            date_to = String.valueOf(year) + "-" +
                    String.format((month < 9) ? "0%d" : "%d", (month + 1)) + "-" +
                    String.format((day < 10) ? "0%d" : "%d", day) +
                    "T23:59:59" + user_tz;

            // Today in the profile's zone; for example, user_tz "+03:00" gives the zone GMT+0300.
            String us_tz = user_tz.substring(0, 3) + user_tz.substring(4, 6);
            TimeZone tz = TimeZone.getTimeZone("GMT" + us_tz);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            sdf.setTimeZone(tz);
            String date = sdf.format(new Date());

            // Picking today shows the today title and disables the next button; any other day
            // re-enables it.
            if (date.equals(String.valueOf(year) + "-" +
                    String.format((month < 9) ? "0%d" : "%d", (month + 1)) + "-" +
                    String.format((day >= 10) ? "%d" : "0%d", day))) {
                tvDaylyTitle.setText(getString(R.string.devstat_dayly_title) + " " + getString(R.string.today));
                btn_nextdayly.setEnabled(false);
            } else {
                tvDaylyTitle.setText(getString(R.string.devstat_dayly_title));
                btn_nextdayly.setEnabled(true);
            }

            waitd.setMessage(getString(R.string.nt_wait));
            waitd.show();
            // Code 7 starts the reload with the new window.
            reloadHandlerM.sendEmptyMessage(7);
          }
      }
}
