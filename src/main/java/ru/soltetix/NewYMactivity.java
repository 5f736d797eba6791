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

public class NewYMactivity extends AppCompatActivity implements DataUpdater.DataUpdaterInterface,
		PanoramaService.SearchListener {
	private static final String TAGd = "mapact";

	Thread reloadTimerM;
	static Handler reloadHandlerM;
	public static boolean loadtimer_flM;
	static ProgressDialog waitd;

	DataUpdater mDataUpdater;
	SolteTixDB releaseDB;
	List<NewDeviceMicroStatus> devMicroStatusList;
	List<NewDeviceStatus> devStatList;
	List<NewDeviceV7Status> devV7StatusList;

	MapView mapView;
	MapObjectCollection mapObjects;
	PlacemarkMapObject mLocation;
	YaMarker mMark1;
	PanoramaView panoramaView;
	private PanoramaService panoramaService;

    private PanoramaService.SearchSession searchSession;
    private Point lastLocation = null;
    private LocationManager locationManager;
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAGd, "location result= " + location.getLatitude() + ", " + location.getLongitude());
            lastLocation = new Point(location.getLatitude(), location.getLongitude());

			// Location callbacks may arrive off the UI thread, so map objects are touched only on
			// the main thread. The first fix creates the placemark, and later fixes only move it.
			AppExecutors.getInstance().mainThread().execute(() -> {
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

    private final InputListener inputListener = new InputListener() {
        @Override
        public void onMapTap(Map map, Point point) {
            // A panorama is searched only while the panorama layer is valid. The result comes back
            // to this activity as the SearchListener, so context must be this activity when a tap
            // arrives.
            if (panoramaLayer.isValid()) {
                searchSession = panoramaService.findNearest(point, (NewYMactivity) context);
            }
        }

        @Override
        public void onMapLongTap(Map map, Point point) {
        }
    };
    PlacemarkMapObject mPanoramaMark;
    CameraListener mapListener;

    private final DirectionChangeListener directionChangeListener = new DirectionChangeListener() {
        @Override
        public void onPanoramaDirectionChanged(Player player) {
            Log.d(TAGd, "panorama direction change: " + String.valueOf(player.direction().getAzimuth()));
            if (mPanoramaMark != null) {
                // rotate the panorama marker to the current view direction
                Drawable image = ContextCompat.getDrawable(context, R.drawable.pan_marker);
                // The marker is redrawn from the original drawable on every change, so rotations
                // never add up on an already rotated bitmap.
                Bitmap mutableBitmap = Bitmap.createBitmap(image.getIntrinsicWidth(), image.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(mutableBitmap);
                image.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                image.draw(canvas);
                Matrix matrix = new Matrix();
                // The azimuth is applied in degrees about the bitmap origin. createBitmap then
                // fits the result into a new bitmap, which is larger than the drawable at angles
                // that are not multiples of 90.
                matrix.postRotate((float)player.direction().getAzimuth());
                // Passing true filters the rotated pixels, which smooths edges at uneven angles.
                mutableBitmap = Bitmap.createBitmap(mutableBitmap, 0, 0, mutableBitmap.getWidth(), mutableBitmap.getHeight(), matrix, true);
                mPanoramaMark.setIcon(ImageProvider.fromBitmap(mutableBitmap));
            }
        }
    };

    PanoramaLayer panoramaLayer;

    private final PanoramaChangeListener panoramaChangeListener = new PanoramaChangeListener() {
        @Override
        public void onPanoramaChanged(Player player) {
            Log.d(TAGd, "panorama changed: " + String.valueOf(player.position().getLatitude())+", "+ String.valueOf(player.position().getLongitude()));
            // This keeps the map marker on the position of the panorama now shown.
            placePanMark(player.position());
        }
    };

    boolean panoramaVisible = false;

	public String api_key = "";
	public String user_pwd = "";
	public String server = "";
	public String serverV13 = "";

    public boolean notificationOnce;
	public boolean mapHDmode = false;

    public static Context context;

    Cursor cursor = null;
	SlidingPaneLayout slidelay;

    boolean mapr = false;

    public static String user_tz = ""; // profile time zone offset, e.g. "+03:00"
    public static String date_from = "";
	public static String date_to = "";
    long sid = 0;

    public boolean notificationEmpty = true;
    public boolean notificationNow = false;
    public String notificationNew = "";
    public long notificationId;
    AlertDialog.Builder notificationDialog = null;

	boolean isTablet = false;

	public static TextView tvDaylyTitle;
	public static Button btn_datepick;
	public static ImageButton btn_nextdayly;

	boolean upd_warningA = false;
	boolean upd_warningB = false;
	boolean upd_warning_over = false;

    private MapObjectTapListener markerTapListener = new MapObjectTapListener() {
        @Override
        public boolean onMapObjectTap(MapObject mapObject, Point point) {
            if (mapObject instanceof PlacemarkMapObject) {
                // user data 0: toggle the device balloon
                if (mapObject.getUserData() != null && (Integer) mapObject.getUserData() == 0) {
                    mMark1.mBalloon.setVisible(!mMark1.mBalloon.isVisible());
                }
                // user data 1: copy the place address to the clipboard
                if (mapObject.getUserData() != null && (Integer) mapObject.getUserData() == 1) {
                    try {
                        // This needs the cursor to be open and on a row with a "place" column. Any
                        // failure, including a null place, is swallowed, and nothing is copied.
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
            // Returning true marks the tap as handled for every map object that has this listener.
            return true;
        }
    };

    public void stateCreate(Bundle savedInstanceState) {
        // user_tz must already hold the "+HH:MM" form, at least six characters, or substring
        // throws. The colon is dropped, so "+03:00" becomes "+03" + "00" = "+0300" and the zone ID
        // becomes "GMT+0300".
        String tz = user_tz.substring(0, 3) + user_tz.substring(4, 6);

        TimeZone timeZone = TimeZone.getTimeZone("GMT" + tz);
        // 'T' is a literal, so this yields the "yyyy-MM-ddT" prefix that the time and offset are
        // appended to.
        SimpleDateFormat tmz = new SimpleDateFormat("yyyy-MM-dd'T'");
        SimpleDateFormat qc = new SimpleDateFormat("dd.MM.yyyy");
        tmz.setTimeZone(timeZone);

        qc.setTimeZone(timeZone);

        Log.d(TAGd, "profile timezone str " + tz);

        // The query covers the whole current day in the profile zone, not the device zone. With
        // user_tz "+03:00" the bounds are "<day>T00:00:00+03:00" to "<day>T23:59:59+03:00".
        date_from = tmz.format(new Date()) + "00:00:00" + user_tz;
        date_to = tmz.format(new Date()) + "23:59:59" + user_tz;

        ((Button) findViewById(R.id.newds_dayly_datepick)).setText(qc.format(new Date()).substring(0, 10));

        btn_datepick = ((Button) findViewById(R.id.newds_dayly_datepick));
        btn_datepick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerFragment1().show(getSupportFragmentManager(), "datePicker1");
             }
        });

        ((TextView) findViewById(R.id.newds_daily)).setText(getString(R.string.devstat_dayly_title)+ " " + getString(R.string.today));
		tvDaylyTitle = (TextView) findViewById(R.id.newds_daily);

        btn_nextdayly = ((ImageButton) findViewById(R.id.newds_dayly_nextdate));
        // The screen opens on today, so stepping forward is disabled until the user steps back.
        btn_nextdayly.setEnabled(false);

        ((ImageButton) findViewById(R.id.newds_dayly_prevdate)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        SimpleDateFormat qcy = new SimpleDateFormat("yyyy-MM-dd");
                        SimpleDateFormat qc = new SimpleDateFormat("dd.MM.yyyy");
                        try {
                            ((ImageButton) findViewById(R.id.newds_dayly_nextdate)).setEnabled(true);
	                        tvDaylyTitle.setText(getString(R.string.devstat_dayly_title));
                            // The button text is the only record of the shown day. Parsing and
                            // re-formatting it in the same default zone keeps the calendar day
                            // unchanged across the one-day shift.
                            Date date = qc.parse(btn_datepick.getText().toString());
                            Calendar c = Calendar.getInstance();
                            c.setTime(date);
                            c.add(Calendar.DATE, -1);

                            btn_datepick.setText(qc.format(c.getTime()));

                            date_from = qcy.format(c.getTime()) + "T00:00:00" + user_tz;
                            date_to = qcy.format(c.getTime()) + "T23:59:59" + user_tz;

                            waitd.setMessage(getString(R.string.nt_wait));
                            waitd.show();
                            // waitd and reloadHandlerM are static and must be set before these
                            // buttons are pressed. Message 7 asks for a reload using the new
                            // date_from and date_to.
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
                        SimpleDateFormat qcy = new SimpleDateFormat("yyyy-MM-dd");
                        // "Today" is judged in the profile zone, matching how stateCreate picked
                        // the first day.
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

                            // Once the shown day reaches today in the profile zone, forward
                            // stepping is disabled again, so the user cannot step into future
                            // days.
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
		// The detector is built before the touch listener below, which feeds it every event from
		// the scroll view.
		mDetector = new GestureDetectorCompat(this, new MyGestureListener());

		scrolll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mDetector.onTouchEvent(event);

				// Returning false lets the ScrollView still scroll. The detector only watches the
				// events.
				return false;
			}
		});

		fillStats(cursor);
	}

	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
			Log.d(TAGd, "fling event x:" +
					String.format("%f", velocityX) + " y:" + String.format("%f", velocityY));

			// vertical downward fling reloads the data
			if (!(Math.abs(velocityX) > Math.abs(velocityY))) {
				if (velocityY > 0) {
					reloadHandlerM.sendEmptyMessage(7);
				}
			}

			return true;
		}

		@Override
		public boolean onDown(MotionEvent event) {
			// Returning true from onDown lets the detector keep tracking the gesture. Without it,
			// onFling is never reported.
			return true;
		}
	}

	private GestureDetectorCompat mDetector;


	public void showHint(View _view) {
		// The tag must be a non-null String. Each group is first matched by keyword and then by
		// exact tag, so an unknown tag shows nothing. A tag containing several keywords would run
		// several groups.
		String tag = (String) _view.getTag();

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
				String hintAdd = ((TextView) findViewById(R.id.dsi_content_line1_pol)).getText().toString();

				// The polarity note is added only when the polarity label has visible text.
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
}
