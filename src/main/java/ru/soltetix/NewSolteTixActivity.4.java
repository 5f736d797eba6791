package ru.soltetix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.GestureDetectorCompat;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.places.panorama.PanoramaService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ru.soltetix.DB.SolteTixDB;
import ru.soltetix.DB.NewDevice;
import ru.soltetix.DB.NewDeviceType;
import ru.soltetix.utils.LanguageSelector;

/**
 * Main device list. On a tablet with show_as_tablet set, the list and the map share a sliding
 * two-pane layout.
 */
@SuppressWarnings("deprecation")
public class NewSolteTixActivity extends AppCompatActivity implements DataUpdater.DataUpdaterInterface, PanoramaService.SearchListener {

	public  String api_key = "";
	public  String user_pwd = "";
	public  String mapsource = "";
	public  boolean osmNew2000 = false;
	public  String server = "";
	public  String serverV13 = "";

	public static boolean loadtimer_fl = false;
	public static boolean firsttimeload = true;
	public static String cur_group_name="";
	/**
	 * This is the sid of the group currently shown, or 0 at the top level. It is mirrored in
	 * preferences.
	 */
	public static int cur_parent_id=0;
	/**
	 * This is the depth of group nesting, where 0 is the top level.
	 */
	public static int struct_level=0;
	public static String struct_where = "";

	Cursor Mcursor;
	NoSlidingPaneLayout slidelay;
	private ListView new_devices;

	Handler reloadHandler;
	Handler refreshHandler;
	private NewDeviceAdapter newdeviceAdapter;

	boolean sortBtnToggle;
	String mainListSort;

	PopupWindow sortSelectWindow;
	String[] sortSelectLbls;
	String[] sortSelectValues;

	public static Context context;
	public boolean backpress_semafor = true;
	public boolean notificationOnce;
	public long notificationId;

	public boolean isTablet = false;

	List<NewDevice> devList;
	List<NewDeviceType> devTypeList;
	DataUpdater mDataUpdater;
	Handler header_clock_handler;
	private boolean isSat;
	SolteTixDB releaseDB;
	ProgressDialog waitd;
	private int localeIndex;

	private boolean clustersOn;
	Double gl_maxLat;
	Double gl_maxLon;
	Double gl_minLat;
	Double gl_minLon;
	private GestureDetectorCompat mDetector;
	Handler osmRedoHandler;
	Handler yaRedoHandler;
	MaterialToolbar toolbar;

	/**
	 * Projection used for every main-list query. Android cursor adapters require the "_id" column.
	 */
	public final String[] mainlistcolumns = {"_id", "sid", "name", "v", "v_state", "ts",
			"_on", "off_30days", "owner", "type", "delegatecount",
			"group_type", "group_level", "obj_count",
			"gsm", "sat", "epwr_n", "ipwr", "tmp", "alarm_n", "panic_n",
			"textinfopak", "textinfo", "device_limit_edit", "version"};

	// a fast downward fling on the list triggers a reload
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			Log.d("devlistact", "fling event x:" + String.format("%f", velocityX) + " y:" + String.format("%f", velocityY));
			// A fling counts only when it is mostly vertical and moving downward at more than 5000
			// pixels per second. Sideways or upward flings are ignored.
			if (Math.abs(velocityX) < Math.abs(velocityY))
				if (velocityY > 5000) reloadHandler.sendEmptyMessage(7);
			return true;
		}

		/**
		 * onDown must return true, or GestureDetector drops the rest of the gesture and onFling is
		 * never called.
		 */
		public boolean onDown(MotionEvent event) {
			return true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		writelog("dev oncreate begin");

		context = this;

		SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);

		api_key = sharedPref.getString("api_key", "");
		user_pwd = sharedPref.getString("user_pwd", "");
		firsttimeload = sharedPref.getBoolean("ftload_fl", true);
		mDataUpdater = DataUpdater.getsInstance(AppExecutors.getInstance(), getApplicationContext(), this);

		osmNew2000 = sharedPref.getBoolean("map_hd_mode", false);

		server = sharedPref.getString("server", getString(R.string.newhost));
		// Derives the v1.3 base by swapping the path segment: a server ending in "/v1/" becomes
		// one ending in "/v1.3/". A server without "/v1/" is left as is.
		serverV13 = server.replace("/v1/", "/v1.3/");

		// The minimums start at Double.MAX_VALUE so the first smaller coordinate replaces them.
		// The maximums start at Double.MIN_VALUE, the smallest positive double.
		gl_maxLon = gl_maxLat = Double.MIN_VALUE;
		gl_minLon = gl_minLat = Double.MAX_VALUE;

		Resources res = getResources();
		Configuration conf1 = res.getConfiguration();
		// The language must be applied to the resources before setContentView runs below, so that
		// the inflated layouts pick up the chosen locale. The stored "language" index selects an
		// entry of locale_list, and when it is unset, matchLangLocale of the current system
		// language supplies the default.
		conf1.locale = new Locale(getResources().getStringArray(R.array.locale_list)[sharedPref.getInt("language", new LanguageSelector(context).matchLangLocale(conf1.locale.getLanguage()))]);
		res.updateConfiguration(conf1, res.getDisplayMetrics());

		// This default is read after the locale override above, so it checks the newly applied
		// language.
		localeIndex = sharedPref.getInt("language", conf1.locale.getLanguage().equals("ru") ? 0 : 1);

		// The default map source depends on the applied language. A stored "map_source" always
		// wins.
		if (res.getConfiguration().locale.getLanguage().equals("ru")) {
			mapsource = sharedPref.getString("map_source", getString(R.string.default_map_source));
		} else {
			mapsource = sharedPref.getString("map_source", getString(R.string.alt_map_source));
		}
		isSat = sharedPref.getBoolean("osmmap_sat_layer", false);
		cur_group_name = sharedPref.getString("cur_group_name", getString(R.string.nma_title));
		cur_parent_id = sharedPref.getInt("cur_parent_id", 0);
		struct_level = sharedPref.getInt("struct_level", 0);

		sortSelectLbls = getResources().getStringArray(R.array.mainlist_sort_lbls);
		sortSelectValues = getResources().getStringArray(R.array.mainlist_sort_values);

		notificationOnce = sharedPref.getBoolean("notificationOnce", true);
		notificationId = sharedPref.getLong("notificationId", 0);

		//определяем тип устройства: телефон или планшет. На планшете (если show_as_tablet) лэйаут
		//из 2 частей, в которых список и карта
		boolean show_as_tablet = sharedPref.getBoolean("show_as_tablet", isTabletDevice(context));
		boolean fromMap = getIntent().getBooleanExtra("fromMapFirstPage", false);

		if (isTabletDevice(context) && show_as_tablet) {
			writelog("is tablet");
			isTablet = true;

			if (mapsource.equals("yandex")) {
				// MapKit has to be initialized before the Yandex map stub is inflated below.
				MapKitFactory.initialize(this);
			}

			setContentView(R.layout.tablet_main_layout);

			if (mapsource.equals("yandex")) {
				getLayoutInflater().inflate(R.layout.map_stub_ya, (LinearLayout) findViewById(R.id.main_map_pane_target));
			} else {
				View view = getLayoutInflater().inflate(R.layout.map_stub_osm, null);
				((LinearLayout) findViewById(R.id.main_map_pane_target)).addView(view);
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
				Context ctx = getApplicationContext();
				// osmdroid settings and the user agent are set before any OSM map view loads
				// tiles.
				org.osmdroid.config.Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
				org.osmdroid.config.Configuration.getInstance().setUserAgentValue("ru.soltetix");
			}

			writelog("start calculation screen size");
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// The list pane is a third of the width in landscape and width/2.5 in portrait. For
			// example, 1920 px gives 640 and 800 px gives 320.
			int statepanewidth = metrics.widthPixels / 3;

			if (metrics.heightPixels > metrics.widthPixels) {
				statepanewidth = (int) (metrics.widthPixels / 2.5);
				Log.d("devlistact", "orientation portrait");
				writelog("orientation portrait");
			}

			SlidingPaneLayout.LayoutParams params = (SlidingPaneLayout.LayoutParams)
					((LinearLayout) findViewById(R.id.main_list_pane)).getLayoutParams();
			params.width = statepanewidth;
			((LinearLayout) findViewById(R.id.main_list_pane)).setLayoutParams(params);

			slidelay = findViewById(R.id.tablet_main_lay);

			boolean openMainPane = sharedPref.getBoolean("open_main_pane", true);

			if (openMainPane) {
				slidelay.openPane();
				SlidingPaneLayout.LayoutParams params1 = (SlidingPaneLayout.LayoutParams) ((LinearLayout) findViewById(R.id.main_map_pane)).getLayoutParams();
				// The map fills the rest of the screen plus 10 px. For example, 1920 - 640 + 10 =
				// 1290.
				params1.width = metrics.widthPixels - statepanewidth + 10;
				((LinearLayout) findViewById(R.id.main_map_pane)).setLayoutParams(params1);
			} else {
				((ImageView) findViewById(R.id.slide_ruchka_img)).setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_right_black_24dp));
				SlidingPaneLayout.LayoutParams params1 = (SlidingPaneLayout.LayoutParams) ((LinearLayout) findViewById(R.id.main_map_pane)).getLayoutParams();
				params1.width = metrics.widthPixels + 10;
				((LinearLayout) findViewById(R.id.main_map_pane)).setLayoutParams(params1);
			}

			slidelay.setSliderFadeColor(getResources().getColor(android.R.color.transparent));

			findViewById(R.id.slide_ruchka).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (slidelay.isOpen()) {
						slidelay.closePane();
						((ImageView) findViewById(R.id.slide_ruchka_img)).setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_right_black_24dp));
					} else {
						slidelay.openPane();
						((ImageView) findViewById(R.id.slide_ruchka_img)).setImageDrawable(getResources().getDrawable(R.drawable.ic_chevron_left_black_24dp));
					}
				}
			});

			// This is a final copy so the anonymous listener can capture it.
			final int statepanewidthf = statepanewidth;
			slidelay.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {
				@Override
				public void onPanelSlide(@NonNull View view, float v) {
					Log.d("onslide", "v " + String.valueOf(v) + ",view.w " + String.valueOf(view.getWidth()));
					SlidingPaneLayout.LayoutParams params = (SlidingPaneLayout.LayoutParams)
							((LinearLayout) findViewById(R.id.main_map_pane)).getLayoutParams();
					// The map width follows the slide offset linearly. With a 640 px pane on a
					// 1920 px screen, v=0 gives 1930 and v=0.5 gives 1610.
					params.width = metrics.widthPixels - (int)(statepanewidthf*v) + 10;
					((LinearLayout) findViewById(R.id.main_map_pane)).setLayoutParams(params);
				}

				@Override
				public void onPanelOpened(@NonNull View view) {
					SlidingPaneLayout.LayoutParams params = (SlidingPaneLayout.LayoutParams)
							((LinearLayout) findViewById(R.id.main_map_pane)).getLayoutParams();
					params.width = metrics.widthPixels - statepanewidthf + 10;
					((LinearLayout) findViewById(R.id.main_map_pane)).setLayoutParams(params);
				}

				@Override
				public void onPanelClosed(@NonNull View view) {
					SlidingPaneLayout.LayoutParams params = (SlidingPaneLayout.LayoutParams)
							((LinearLayout) findViewById(R.id.main_map_pane)).getLayoutParams();
					params.width = metrics.widthPixels + 10;
					params.width = ViewGroup.LayoutParams.MATCH_PARENT;
					((LinearLayout) findViewById(R.id.main_map_pane)).setLayoutParams(params);
				}
			});

		} else {
			// On a phone, firstpage 1 opens the all-devices map and returns before any toolbar or
			// list setup, so nothing below runs in that case.
			if (!fromMap) {
				int firstscreen = sharedPref.getInt("firstpage", 0);
				if (firstscreen == 0) setContentView(R.layout.newmain);
				else if (firstscreen == 1) {
					gotoAllMap();
					return;
				}
			}

			setContentView(R.layout.newmain);
			writelog("is phone. ususal startup");
		}

 		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		int firstscreen = sharedPref.getInt("firstpage", 0);

		// Inside a group the up button means back. At the top level it means logout when the list
		// is the first page or on a tablet; otherwise it means back to the map.
		if (struct_level > 0)
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.previous);
		else {
			if (firstscreen == 0 || (isTabletDevice(context) && show_as_tablet)) {
				getSupportActionBar().setHomeAsUpIndicator(R.drawable.logout);
			} else {
				getSupportActionBar().setHomeAsUpIndicator(R.drawable.previous);
			}
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.newmain_activity_title));

		writelog("dev read sharedpref for api key, pwd and ftl_flag");
		String filter = sharedPref.getString("filter", "");
		String app_ver = sharedPref.getString("app_ver", "");
		String new_app_ver = "";
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			new_app_ver = pinfo.versionName;
		} catch (Exception e) {
			Log.d("devlistact", "couldn't get new_app_ver");
		}

		// A changed versionName forces a first-time load on the next data fetch. If the lookup
		// failed, new_app_ver stays "" and is compared as such.
		if (!app_ver.equals(new_app_ver)) {
			SharedPreferences.Editor prefsEditr2 = sharedPref.edit();
			prefsEditr2.putBoolean("ftload_fl", true);
			prefsEditr2.putString("app_ver", new_app_ver);
			prefsEditr2.commit();
			firsttimeload = true;
			Log.d("devlistact", "new app version:" + new_app_ver);
		}

		devList = new ArrayList<NewDevice>();
		devTypeList = new ArrayList<NewDeviceType>();
        new_devices = (ListView) findViewById(R.id.new_devices);

		// The persisted level and parent reopen the list inside the group the user last entered.
		if (struct_level > 0) {
			struct_where = "parent_id=" + String.valueOf(cur_parent_id);
			toolbar.setTitle(cur_group_name);
		} else {
			toolbar.setTitle(getString(R.string.newmain_activity_title));
			struct_where = "parent_id=0";
		}

		header_clock_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				updateSubtitle();
			}
		};

		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		// A stored offset such as "+03:00" becomes zone "GMT+03:00", and the subtitle reads
		// "dd.MM.yyyy HH:mm+03:00".
		sdf.setTimeZone(TimeZone.getTimeZone("GMT" + sharedPref.getString("user_tz", "+03:00")));
		String tz = sharedPref.getString("user_tz", "+03:00");
		toolbar.setSubtitle(sdf.format(new Date()) + tz);

        releaseDB = new SolteTixDB(this);

		Cursor MC;

		mainListSort = sharedPref.getString("main_list_sort", "pos");

		// A saved filter takes precedence over the group level, and the list opens with the search
		// results instead of the group's children. The % wrappers are added around the bound
		// argument, so % and _ typed by the user also act as wildcards.
		if (!filter.equals("")) {
			String where = "group_type=0 AND (name_lc LIKE ? COLLATE NOCASE OR imei LIKE ? OR phone LIKE ? COLLATE NOCASE)";
			MC = releaseDB.db.query("newdevstats", mainlistcolumns, where, new String[]{"%" + filter + "%","%" + filter + "%","%" + filter + "%"} ,
					null, null,"group_type DESC," + mainListSort + ",pos");
		} else MC = releaseDB.db.query("newdevstats", mainlistcolumns, struct_where, null, null, null,
				"group_type DESC," + mainListSort + ",pos");

		newdeviceAdapter = new NewDeviceAdapter(this, MC);
		// Clustering defaults to on when the initial list has 50 or more rows. A stored choice
		// always wins.
		clustersOn = sharedPref.getBoolean("map_cluster_toggle", MC.getCount() >= 50);

		final SearchView eSearch2 = (SearchView) findViewById(R.id.eSearch2);
		eSearch2.setQuery(sharedPref.getString("filter", ""), false);
		eSearch2.setIconifiedByDefault(false);
		eSearch2.setQueryHint(getString(R.string.main_search_hint));
		eSearch2.findViewById(R.id.search_plate).setBackgroundColor(getResources().getColor(R.color.main_search_fg));

		((ImageView)eSearch2.findViewById(R.id.search_close_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d("devlistact", "main filter save=");
				eSearch2.setQuery("",false);
				SharedPreferences.Editor prefsEditr2 = sharedPref.edit();
				prefsEditr2.putString("filter", "");
				prefsEditr2.commit();
				eSearch2.clearFocus();
			}
		});

		eSearch2.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				Log.d("devlistact", "main filter save="+s);
				SharedPreferences.Editor prefsEditr2 = sharedPref.edit();
				prefsEditr2.putString("filter", s);
				prefsEditr2.commit();
				eSearch2.clearFocus();
				return false;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				Cursor PaloCursor;
				// An empty query falls back to the current group's rows. Any text searches every
				// device (group_type=0) across all groups.
				String where = (!s.equals("")) ? "group_type=0 AND ("+"name_lc LIKE ? COLLATE NOCASE OR "+"imei LIKE ? OR "+
						"phone LIKE ? COLLATE NOCASE)" : struct_where;
				String cols = "";
				for (String mct: mainlistcolumns)
					cols += mct+",";
				String query = "SELECT "+cols.substring(0, cols.length() - 1) +" FROM "+
						"newdevstats"+ " WHERE "+where+" ORDER BY "+"group_type DESC," + mainListSort + ",pos";

				try {
					// Only the search branch contains placeholders, and struct_where is always
					// "parent_id=N", so a "?" decides whether the three LIKE arguments are bound.
					if (query.contains("?")) {
						PaloCursor = releaseDB.db.rawQuery(query, new String[]{"%" + s + "%", "%" + s + "%", "%" + s + "%"});
						newdeviceAdapter.changeCursor(PaloCursor);
					} else {
						PaloCursor = releaseDB.db.rawQuery(query, null);
						newdeviceAdapter.changeCursor(PaloCursor);
					}
					Log.d("devlistact", "main filter=" + s);
					s.equals("");
				} catch (Exception e) {
					Log.d("devlistact", "query with exc.: " + e.getMessage());
				}
				return false;
			}
		});

		eSearch2.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				Log.d("devlistact", "main filter save=");
				SharedPreferences.Editor prefsEditr2 = sharedPref.edit();
				prefsEditr2.putString("filter", "");
				prefsEditr2.commit();
				return true;
			}
		});

		findViewById(R.id.main_header_sortselect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// sortBtnToggle tracks whether the popup is open, so a second tap on the header
				// closes it.
				if (!sortBtnToggle) {
					sortBtnToggle = true;

					View sortSelctorView = getLayoutInflater().inflate(R.layout.mainsort, null);
					LinearLayout sortSelctorLay = (LinearLayout) sortSelctorView.findViewById(R.id.main_sort_lay);

					for (int i = 0; i < sortSelectLbls.length; i++) {
						View mainSortItemView = getLayoutInflater().inflate(R.layout.mainsortitem, null);

						if (mainListSort.equals(sortSelectValues[i]))
							mainSortItemView.findViewById(R.id.main_sort_item_chk).setVisibility(View.VISIBLE);

						((TextView) mainSortItemView.findViewById(R.id.main_sort_item_text)).setText(sortSelectLbls[i]);

						final int j = i;
						((TextView) mainSortItemView.findViewById(R.id.main_sort_item_text)).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								mainListSort = sortSelectValues[j];
								SharedPreferences.Editor prefsEdit = sharedPref.edit();
								prefsEdit.putString("main_list_sort", mainListSort);
								prefsEdit.commit();

								// The re-query uses the text currently in the search box, not the
								// saved preference.
								String filter = eSearch2.getQuery().toString();
								Cursor MC;
								if (!filter.equals("")) {
									String where = "group_type=0 AND (name_lc LIKE ? COLLATE NOCASE OR imei LIKE ? " +
											"OR phone LIKE ? COLLATE NOCASE)";
									MC = releaseDB.db.query("newdevstats", mainlistcolumns, where, new String[]{"%" + filter + "%",
													"%" + filter + "%", "%" + filter + "%"}, null, null,
											"group_type DESC," + mainListSort + ",pos");
									newdeviceAdapter.changeCursor(MC);
								} else {
									String where = struct_where;
									MC = releaseDB.db.query("newdevstats", mainlistcolumns, where, null, null, null,
											"group_type DESC," + mainListSort + ",pos");
									newdeviceAdapter.changeCursor(MC);
								}
								sortBtnToggle = false;
								sortSelectWindow.dismiss();
							}
						});

						sortSelctorLay.addView(mainSortItemView);
					}

					sortSelectWindow = new PopupWindow(sortSelctorView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					sortSelectWindow.setTouchInterceptor(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
								sortSelectWindow.dismiss();
								return true;
							}
							return false;
						}
					});

					sortSelectWindow.showAsDropDown(view);
				} else {
					sortBtnToggle = false;
					if (sortSelectWindow != null)
						sortSelectWindow.dismiss();
				}
			}
		});

		new_devices.setAdapter(this.newdeviceAdapter);
		writelog("dev setup list query and list adapter");

		new_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				Log.d("devlistact", "loadtimer = false");

				//query the clicked row: SELECT sid, name, group_type FROM newdevstats WHERE _id=id
				String[] projection = {"sid", "name", "group_type"};
				// The id here is the row's _id from the adapter's cursor.
				String where = "_id = " + String.valueOf(id);
				Cursor cs = releaseDB.db.query("newdevstats", projection, where, null, null, null, null);
				if (cs.moveToFirst()) {
					// A positive group_type marks a group row, and anything else is a single
					// device that opens on the map.
					if (cs.getInt(cs.getColumnIndex("group_type")) > 0) {
						//a group: step into it and re-query the list with its children
						cur_group_name = cs.getString(cs.getColumnIndex("name"));
						struct_level++;
						cur_parent_id = cs.getInt(cs.getColumnIndex("sid"));
						struct_where = "parent_id=" + String.valueOf(cur_parent_id);

						toolbar.setTitle(cur_group_name);
						getSupportActionBar().setHomeAsUpIndicator(R.drawable.previous);

						SharedPreferences.Editor prefsEditr2 = sharedPref.edit();
						prefsEditr2.putInt("struct_level", struct_level);
						prefsEditr2.putInt("cur_parent_id", cur_parent_id);
						prefsEditr2.putString("cur_group_name", cur_group_name);
						prefsEditr2.commit();

						Cursor MC2 = releaseDB.db.query("newdevstats", mainlistcolumns, struct_where, null, null, null,
								"group_type DESC," + mainListSort + ",pos");

						newdeviceAdapter.changeCursor(MC2);

						if (isTablet) {
							// The trailing ")" closes the "(parent_id=" parenthesis opened in the
							// where clauses below.
							String ids = String.valueOf(cur_parent_id) + getParentIdsForMap(cur_parent_id) + ")";

							try {
								if (mapsource.equals("yandex")) {
									String[] projection1 = {"lat", "lng", "_id", "sid", "lbs_radius", "azimuth", "v_state","name",
											"icon_type", "icon_color", "group_type"};
									Mcursor = releaseDB.db.query("newdevstats", projection1, "(group_type=0 OR group_type=2) AND (parent_id=" +
											ids, null, null, null, null);
								} else {
									String[] projection1 = {"lat", "lng", "_id", "sid", "lbs_radius", "azimuth", "v_state", "name",
											"_on", "off_30days", "timeoff", "gps", "ts", "v", "icon_type", "icon_color",
											"group_type", "place"};
									Mcursor = releaseDB.db.query("newdevstats", projection1, "(group_type=0 OR group_type=2) AND (parent_id=" +
											ids, null, null, null, null);
								}

							} catch (Exception e) {
								Log.d("devlistact", "read DB with " + e.toString());
							}

							updateDevicesVector();

							// The map redraw is requested only after Mcursor has been replaced and
							// updateDevicesVector has run.
							if (mapsource.equals("yandex")) yaRedoHandler.sendEmptyMessage(2);
							else if (mapsource.equals("osm")) {
								osmRedoHandler.sendEmptyMessage(2);
							}
						}
					} else {
						struct_level++;
						goToMap(id);
					}
				}
				cs.close();
			}
		});

		mDetector = new GestureDetectorCompat(this, new MyGestureListener());

		new_devices.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Every touch is fed to the detector, but returning false leaves scrolling and
				// item clicks to the ListView.
				mDetector.onTouchEvent(event);
				return false;
            }
        });

		registerForContextMenu(new_devices);

		// This flag gates reloadHandler, and it is set before the handler exists so the first
		// message is honoured.
		loadtimer_fl = true;

		//main list reload handler
		reloadHandler = new Handler() {

			public void handleMessage(Message msg) {

				// A reload clears backpress_semafor before fetching.
				if (loadtimer_fl) {
					backpress_semafor = false;
					getDevStats();
                }
            }
        };

		refreshHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (newdeviceAdapter != null && newdeviceAdapter.getCursor() != null)
					newdeviceAdapter.getCursor().requery();
				if (waitd != null)
					waitd.dismiss();
			}
		};

		// On a tablet, the map is built right away only when a first-time load is not pending.
		if (isTablet && (!firsttimeload))
			mapCreate();

		// "loadingplatestate" holds a View visibility constant that defaults to GONE. Any
		// exception is ignored and leaves the view unchanged.
		try {
			findViewById(R.id.newmain_download_notready_lay).setVisibility(sharedPref.getInt("loadingplatestate", View.GONE));
		} catch (Exception e) {
		}
		preparationWork(false);
	}

}
