/*
 * Shows the location points of one stored history entry on a map and lets the user step through
 * entries with previous and next buttons. The map is either Yandex MapKit or osmdroid, chosen by
 * the "map_source" preference. onCreate reads preferences and the launching intent, opens a cursor
 * over the top-level rows (parent=0) of the local "historymes" table, and seeks to the row whose
 * _id matches the requested one. It then deserializes that row's "locations" blob into markers and
 * accuracy circles. changePoint moves the shared cursor position currentDot and redraws; at the
 * last row it calls getNextH, whose background task fetches more entries, inserts them into the
 * same table and requeries the cursor. Going back returns the final position and row id to the
 * caller.
 */
package ru.soltetix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;
import com.yandex.runtime.ui_view.ViewProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

import ru.soltetix.DB.SolteTixDB;
import ru.soltetix.DB.Hlocation;
import ru.soltetix.DB.Hmessage;
import ru.soltetix.utils.LanguageSelector;
import ru.soltetix.utils.RepeatListener;
import ru.soltetix.yakit.YaMarker;

public class HistoryMap extends AppCompatActivity {
	/**
	 * Static reference to this activity, assigned in onCreate. The async task callbacks use it for
	 * toasts, and unlogin casts it to Activity to finish it.
	 */
	public static Context context;

	/**
	 * Time zone offset read from preferences in onCreate; it defaults to "+03:00" when unset.
	 */
	public static String user_tz ="";
	/**
	 * getNextTask compares the number of entries it receives with this value; a short batch clears
	 * getnFL, which stops further fetches.
	 */
	public static int LIMIT_NEXT_CNT = 14;// limit for next history messages request 
	private static final String TAGd = "historyMap";

	public String api_key = "";
	public String user_pwd = "";
	public String mapsource = "";
	/**
	 * Read from "map_hd_mode". When true, the osm map uses a custom tile source with 512-pixel
	 * tiles instead of the stock osmdroid sources.
	 */
	public boolean osmNew2000 = false;
	public String server = "";
	/**
	 * Built in onCreate by replacing the "/v1/" path segment of server, so ".../v1/" becomes
	 * ".../v1.3/" here and ".../v1.4/" in serverV14; in this class only serverV14 builds requests.
	 */
	public String serverV13 = "";
	public String sid = "";
	public String name ="";
	public int icon_type = 0;
	public int icon_color = 0;
	Double scale_aspect = 100.0;
	SolteTixDB solteTixDB;
	/**
	 * All rows of historymes with parent=0, in query order; currentDot is a position in it.
	 * onPostExecute replaces it after a successful fetch, and onDestroy closes it.
	 */
	Cursor mCursor;

	/**
	 * Position in mCursor of the entry on screen. changePoint's border check keeps it between 0
	 * and getCount()-1 when it steps.
	 */
	int currentDot = 0;
	ProgressDialog dialog;
	/**
	 * Comes from the intent and defaults to -1. getNextH sends it as the history_id parameter, and
	 * each response's "history_id" field overwrites it, so the next request carries the server's
	 * latest value.
	 */
	int history_id = -1;

	/**
	 * Yandex camera listener that rewrites the scale label; it is created only on the "yandex"
	 * path.
	 */
	CameraListener mapListener;
	public String serverV14 = "";
	/**
	 * Stays true until a fetch returns fewer than LIMIT_NEXT_CNT entries; changePoint calls
	 * getNextH only while it is true.
	 */
	public boolean getnFL = true;

	
	//Yandex - osmdroid
	YaMarker[] Marks;
	/**
	 * The deserialized Hlocation list of the entry on screen, rebuilt on each change of entry;
	 * changePoint sets it to null when reading the blob fails.
	 */
	ArrayList<Hlocation> curdorLocations;
	
	/**
	 * mapView and mapObjects are set only when map_source is "yandex"; mapObjects is the
	 * collection cleared and refilled on every redraw.
	 */
	MapView mapView;
	MapObjectCollection mapObjects;

	/**
	 * The osmdroid fields below are set only when map_source is "osm"; osmMarks and osmOvals are
	 * index-aligned with curdorLocations.
	 */
	org.osmdroid.views.MapView osmmap;
	Marker[] osmMarks;
	Polygon[] osmOvals;
	IMapController osmmapController;
	ScaleBarOverlay scaleBarOverlay;

	/**
	 * The _id of the entry on screen. It starts from the intent's "current_dot" extra, is updated
	 * by changePoint, and is returned as "current_id".
	 */
	long currentId;

	/**
	 * Starts MapKit together with its view for the Yandex source. The camera fit is posted on the
	 * main thread with a 500 ms delay instead of running directly here. Any other source takes the
	 * osmdroid branch, where osmSetZoomSpan returns at once if no osm markers were built.
	 */
	public void onStart() {
		super.onStart();

		if (mapsource.equals("yandex")) {
			mapView.onStart();
			MapKitFactory.getInstance().onStart();
			
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					yaSetZoomSpan();
				}
			 }, 500);

		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					osmSetZoomSpan();
				}
			 }, 500);
		}


	}

	/**
	 * Only the Yandex source needs its view and MapKit stopped, mirroring the start calls in
	 * onStart.
	 */
	public void onStop() {
		super.onStop();
		if (mapsource.equals("yandex")) {
			mapView.onStop();
			MapKitFactory.getInstance().onStop();
		}
	}

	/**
	 * The helper and the cursor are closed here. The progress dialog is dismissed if it exists so
	 * a shown dialog does not outlive the activity's window.
	 */
	public void onDestroy() {
		solteTixDB.close();
		mCursor.close();

		if (dialog != null) {
			dialog.dismiss();
		}

		super.onDestroy();

	}

	// Yandex map marker tap listener
	private MapObjectTapListener markerTapListener = new MapObjectTapListener() {
		@Override
		public boolean onMapObjectTap(MapObject mapObject, Point point) {
			// A point's icon and its balloon carry the same integer user data, the point's index
			// in Marks. A tap on either one scans Marks for the matching balloon and toggles its
			// visibility. The method returns true in every case, so the tap counts as handled and
			// is not passed on.
			if ((mapObject instanceof PlacemarkMapObject) && (mapObject.getUserData() != null)) {

				for (YaMarker mark:Marks) {

					// Both user-data values are unboxed as Integer. The comparison only matches
					// balloons whose user data was set, which the build loops do for every entry.
					if ((mark.mBalloon.getUserData() != null) && (((Integer)mark.mBalloon.getUserData()).intValue() == ((Integer)mapObject.getUserData()).intValue()) ) {
						mark.mBalloon.setVisible(!mark.mBalloon.isVisible());
						return true;
					}
				}
			}
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		Log.d(TAGd, "tracks create");
		// "language" holds an index into R.array.locale_list; when it is unset, LanguageSelector
		// picks an index from the device language. The configuration is updated before
		// setContentView, so the layout is inflated with the chosen locale.
		SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		Resources res = getResources();
		Configuration conf = res.getConfiguration();
		conf.locale = new Locale(getResources().getStringArray(R.array.locale_list)[sharedPref.getInt("language", new LanguageSelector(this).matchLangLocale(conf.locale.getLanguage()))]);
		res.updateConfiguration(conf, res.getDisplayMetrics());

		api_key=sharedPref.getString("api_key", "");
		user_pwd=sharedPref.getString("user_pwd", "");
		// The map source defaults to R.string.default_map_source. The branches below only handle
		// "yandex" and "osm".
		mapsource= sharedPref.getString("map_source", getString(R.string.default_map_source));
		osmNew2000 = sharedPref.getBoolean("map_hd_mode", false);

		server=sharedPref.getString("server", getString(R.string.newhost));
		user_tz=sharedPref.getString("user_tz", "+03:00");
		serverV13 = server.replace("/v1/", "/v1.3/");
		serverV14 = server.replace("/v1/", "/v1.4/");

		// MapKitFactory.initialize runs before setContentView inflates the layout that contains
		// the MapView.
		if (mapsource.equals("yandex")) {
			MapKitFactory.initialize(this);

			setContentView(R.layout.history_map_yandex);
			mapView = (MapView) findViewById(R.id.map);
			mapObjects = mapView.getMap().getMapObjects();

			findViewById(R.id.his_map_ya_zoomin).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Zooms in by exactly one level, only while the result stays within the map's
					// maximum. It keeps the target and resets azimuth and tilt to 0. The zoom-out
					// handler below mirrors this against the minimum.
					if (mapView.getMap().getCameraPosition().getZoom()+1 <= mapView.getMap().getMaxZoom()) {
						mapView.getMap().move(new CameraPosition(mapView.getMap().getCameraPosition().getTarget(), mapView.getMap().getCameraPosition().getZoom()+1, 0, 0));
					}
				}
			});

			findViewById(R.id.his_map_ya_zoomout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mapView.getMap().getCameraPosition().getZoom()-1 >= mapView.getMap().getMinZoom()) {
						mapView.getMap().move(new CameraPosition(mapView.getMap().getCameraPosition().getTarget(), mapView.getMap().getCameraPosition().getZoom()-1, 0, 0));
					}
				}
			});

			mapListener = new CameraListener() {
				public void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateReason cameraUpdateReason, boolean b) {
					// The label is recomputed only when the last callback flag is true, that is,
					// for the final update of a camera move rather than every frame.
					if (b) {
						// Longitude span times 111120 and the cosine of the latitude, divided by
						// the view width, gives metres per pixel. The label shows 60 scaled pixels.
						// Example: 0.01° over 1000 px at the equator is 1.1112 m/px, and at scale
						// factor 2 this shows 133 metres.
						double meterScale = (mapView.getMap().getVisibleRegion().getTopRight().getLongitude() - mapView.getMap().getVisibleRegion().getTopLeft().getLongitude()) * 111120 * Math.cos(Math.toRadians(cameraPosition.getTarget().getLatitude())) / mapView.getWidth();
						double fScale = mapView.getScaleFactor();
						((TextView)findViewById(R.id.ya_ruler)).setText(String.valueOf((int)(fScale*60*meterScale))+getString(R.string.metr));
                    }
				}
			};
			mapView.getMap().addCameraListener(mapListener);

		} else if (mapsource.equals("osm")) {
			setContentView(R.layout.history_map_osm);
			// permitAll turns off StrictMode checks on this thread for the rest of the process.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			Context ctx = getApplicationContext();
			// osmdroid's configuration is loaded from default shared preferences and given a user
			// agent before the osmdroid MapView is looked up and starts requesting tiles.
			org.osmdroid.config.Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
			org.osmdroid.config.Configuration.getInstance().setUserAgentValue("ru.soltetix");
			// The layer switch control from the layout is hidden on this screen.
			findViewById(R.id.osmmap_layers).setVisibility(View.GONE);

		}


		//settings up a toolbar
		setSupportActionBar((MaterialToolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		sid = intent.getStringExtra("sid");
		name = intent.getStringExtra("name");
		// The "current_dot" extra is treated as a row _id, not a position; the loop below converts
		// it to a position.
		currentId  =  intent.getLongExtra("current_dot", 0);
		history_id = intent.getIntExtra("history_id", -1);

		getSupportActionBar().setTitle(name);

		solteTixDB = new SolteTixDB(context);
		// The icon colour and shape are looked up by device sid in newdevstats. Both stay 0 when
		// no row matches, and getMarkerIcon combines them into a drawable name.
		Cursor d_d = solteTixDB.db.query("newdevstats",new String[] { "icon_type","icon_color" },"sid="+sid ,null  , null, null, null);
		if(d_d != null){
			if(d_d.moveToFirst()){
				icon_type = d_d.getInt(d_d.getColumnIndex("icon_type"));
				icon_color = d_d.getInt(d_d.getColumnIndex("icon_color"));
			}
			d_d.close();
		}

		// Scans rows with parent=0 until _id equals currentId. If none matches, the cursor ends
		// after the last row and getPosition returns getCount(). The reads below then throw, and
		// the outer catch logs it, leaving the map without points.
		mCursor = solteTixDB.db.query("historymes", null, "parent="+0, null, null, null, null);
		mCursor.moveToFirst();
		while(!mCursor.isAfterLast()) {
			if (mCursor.getLong(mCursor.getColumnIndex("_id")) == currentId){
				break;
			}

			mCursor.moveToNext();
		}

		currentDot = mCursor.getPosition();
		try {
			((TextView)findViewById(R.id.hismap_ts_text)).setText(mCursor.getString(mCursor.getColumnIndex("d_ts")).substring(mCursor.getString(mCursor.getColumnIndex("d_ts")).indexOf(":")+1));

			// The arrows are hidden at the first and last positions; with a single row, both are
			// hidden.
			if(currentDot == 0) {
				findViewById(R.id.hismap_prev).setVisibility(View.INVISIBLE);
			}
			if(currentDot ==  mCursor.getCount()-1) {
				findViewById(R.id.hismap_next).setVisibility(View.INVISIBLE);
			}


			if (mapsource.equals("yandex")) {
				try {
					// The blob is an ArrayList<Hlocation> written with ObjectOutputStream in
					// getNextTask. If reading it fails, curdorLocations keeps its previous value,
					// null on first open, and the size() call below throws into the outer catch.
					curdorLocations = (ArrayList<Hlocation>) new ObjectInputStream(new ByteArrayInputStream(mCursor.getBlob(mCursor.getColumnIndex("locations")))).readObject();
				} catch (Exception e) {
					Log.d(TAGd, "try get locations with ex:" + e.toString());
				}

				// Each point gets three map objects: an icon placemark, a hidden balloon placemark
				// at the same point, and a circle of loc.radius metres. The balloon's view shows
				// time, coordinates and source (GPS or LBS). Marks keeps them in the list's order,
				// so the user-data index equals the array index.
				Marks = new YaMarker[curdorLocations.size()];
				int index = 0;
				for (Hlocation loc:curdorLocations) {
					YaMarker marker = new YaMarker(0);

					marker.mMark = mapObjects.addPlacemark(new Point(loc.lat,loc.lon));
					marker.mMark.setIcon(ImageProvider.fromResource(context, getMarkerIcon(icon_color, icon_type)));
					marker.mMark.setZIndex(marker.MarkerZ);
					marker.mMark.setUserData(index);
					marker.mMark.addTapListener(markerTapListener);

					marker.mBalloon = mapObjects.addPlacemark(new Point(loc.lat,loc.lon));

					View v = getLayoutInflater().inflate(R.layout.history_ya_balloon, null);

					((TextView) v.findViewById(R.id.yk_balloon_dtime)).setText(getString(R.string.nh_dtime_full)+": "+loc.dtime);
					((TextView) v.findViewById(R.id.yk_balloon_lattext)).setText(getString(R.string.latitude)+": "+String.valueOf(Math.abs(loc.lat))+" "+(loc.lat < 0 ? getString(R.string.latitude_S) : getString(R.string.latitude_N)));
					((TextView) v.findViewById(R.id.yk_balloon_lngtext)).setText(getString(R.string.lontitude)+": "+String.valueOf(Math.abs(loc.lon))+" "+(loc.lon < 0 ? getString(R.string.longitude_W) : getString(R.string.longitude_E)));
					((TextView) v.findViewById(R.id.yk_balloon_coordsfrom)).setText(loc.gps ? getString(R.string.hismap_coordsfromgps) : getString(R.string.hismap_coordsfromlbs));
					marker.mBalloon.setView(new ViewProvider(v), new IconStyle().setAnchor(new PointF(0.5f, marker.anchorY)));
					marker.mBalloon.setZIndex(marker.BalloonZ);
					marker.mBalloon.setUserData(index);
					marker.mBalloon.setVisible(false);
					marker.mBalloon.addTapListener(markerTapListener);

					marker.mOval = mapObjects.addCircle(new Circle(new Point(loc.lat,loc.lon), loc.radius), getResources().getColor(R.color.soltetix_map_aprox_stroke), marker.OvalStrokeWidth, getResources().getColor(R.color.soltetix_map_aprox));

					Marks[index] = marker;
					index++;

				}

			} else if (mapsource.equals("osm")) {

				osmmap = (org.osmdroid.views.MapView) findViewById(R.id.osmmapview);

					// A custom tile source covering zoom levels 1 to 18, with 512-pixel PNG tiles
					// and four interchangeable base URLs.
					if (osmNew2000) {
						org.osmdroid.tileprovider.tilesource.XYTileSource AFTileSourceDef = new org.osmdroid.tileprovider.tilesource.XYTileSource(
								"AF",
								1,
								18,
								512,
								".png",
								new String[]{
										"https://osm.maptiles.example/osm/",
										"https://a.osm.maptiles.example/osm/",
										"https://b.osm.maptiles.example/osm/",
										"https://c.osm.maptiles.example/osm/"
								},
								"© OpenStreetMap contributors");
						osmmap.setTileSource(AFTileSourceDef);
					} else {

						// Language index 0 picks MAPNIK, and any other index picks osmdroid's
						// DEFAULT_TILE_SOURCE. When "language" is unset, the index defaults to 0
						// for a Russian device locale and 1 otherwise.
						if (sharedPref.getInt("language",  (conf.locale.getLanguage().equals("ru")? 0 : 1)) == 0) {
							osmmap.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK);
						} else {
							osmmap.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.DEFAULT_TILE_SOURCE);
						}

					}

				// Built-in zoom buttons are off because the layout's own zoom-in and zoom-out
				// images drive the controller. Pinch zoom stays enabled.
				osmmap.setBuiltInZoomControls(false);
				osmmap.setMultiTouchControls(true);
				osmmap.setTilesScaledToDpi(true);


				osmmapController = osmmap.getController();

				((ImageView) findViewById(R.id.osmmap_zoomin)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						osmmap.getController().zoomIn();
					}
				});

				((ImageView) findViewById(R.id.osmmap_zoomout)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						osmmap.getController().zoomOut();
					}
				});

				scaleBarOverlay = new ScaleBarOverlay(osmmap);
				scaleBarOverlay. setCentred (false) ;
				osmmap.getOverlays().add(scaleBarOverlay);
				// A 32 dp inset converted to pixels; at density 2.0 the scale bar sits 64 px from
				// the left and top.
				int offset = (int)( 32  * context.getResources().getDisplayMetrics().density);
				scaleBarOverlay.setScaleBarOffset(offset, offset);

				findViewById(R.id.osmmap_copyright).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.osm_copyright_link)));
						startActivity(intent);
					}
				});

				// Zoom 13 is only the starting view; the delayed osmSetZoomSpan from onStart
				// replaces it with a fit of all points.
				osmmapController.setZoom(13);
				// draw track

				try {
					// Same deserialization as the Yandex branch; a failed read leaves
					// curdorLocations null, and the next line throws into the outer catch.
					curdorLocations = (ArrayList<Hlocation>) new ObjectInputStream(new ByteArrayInputStream(mCursor.getBlob(mCursor.getColumnIndex("locations")))).readObject();
				} catch (Exception e) {
					Log.d(TAGd, "try get locations with ex:" + e.toString());
				}

				osmMarks = new Marker[curdorLocations.size()];
				osmOvals = new Polygon[curdorLocations.size()];
				int index = 0;
				for (Hlocation loc:curdorLocations) {

					Marker marker = new Marker(osmmap);
					marker.setPosition(new GeoPoint(loc.lat, loc.lon));
					marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
					// Each marker gets its own HistoryInfoWindow, so the text set below belongs to
					// that marker alone.
					marker.setInfoWindow(new HistoryInfoWindow(osmmap));

					marker.setTitle(getString(R.string.nh_dtime_full)+": "+loc.dtime);
					((HistoryInfoWindow)marker.getInfoWindow()).setLat(getString(R.string.latitude)+": "+String.valueOf(Math.abs(loc.lat))+" "+(loc.lat < 0 ? getString(R.string.latitude_S) : getString(R.string.latitude_N)));
					((HistoryInfoWindow)marker.getInfoWindow()).setLng(getString(R.string.lontitude)+": "+String.valueOf(Math.abs(loc.lon))+" "+(loc.lon < 0 ? getString(R.string.longitude_W) : getString(R.string.longitude_E)));
					((HistoryInfoWindow)marker.getInfoWindow()).setLBS(loc.gps ? getString(R.string.hismap_coordsfromgps) : getString(R.string.hismap_coordsfromlbs));
					// The bubble's single coordinate line is hidden because latitude and longitude
					// are written into separate views.
					marker.getInfoWindow().getView().findViewById(R.id.bubble_coord_str).setVisibility(View.GONE);

					// Every open window on the map is closed before this one opens, so at most one
					// bubble is visible. A second tap on a marker whose bubble is open just closes
					// it. Returning true marks the click as consumed.
					marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
						@Override
						public boolean onMarkerClick(Marker marker, org.osmdroid.views.MapView mapView) {
							if (!marker.isInfoWindowShown()) {
								InfoWindow.closeAllInfoWindowsOn(osmmap);
								marker.showInfoWindow();
							} else {
								InfoWindow.closeAllInfoWindowsOn(osmmap);
							}

							return true;
						}
					});

					marker.setIcon(context.getResources().getDrawable(getMarkerIcon(icon_color, icon_type)));


					Polygon oval = new Polygon();
					// pointsAsCircle builds a polygon around the marker with loc.radius metres as
					// its radius, so the circle matches the Yandex circle drawn for the same
					// point.
					oval.setPoints(Polygon.pointsAsCircle(marker.getPosition(), loc.radius));
					oval.setFillColor(context.getResources().getColor(R.color.soltetix_history_map_aprox));
					oval.setStrokeWidth(Integer.parseInt(getString(R.string.osm_oval_stroke)));
					oval.setStrokeColor(context.getResources().getColor(R.color.soltetix_map_aprox_stroke)); 

					osmMarks[index] = marker;
					osmOvals[index] = oval;
					index++;

					osmmap.getOverlays().add(marker);
					// Circles go in at index 0 of the overlay list, and overlays are drawn in list
					// order. That puts them beneath the markers and the scale bar added earlier.
					osmmap.getOverlays().add(0, oval); //ovals bellow

				}

			} 

		} catch (Exception e) {
			// Catches every failure of the initial display, such as no matching row or an
			// unreadable blob. The arrow listeners below are attached anyway.
			Log.d(TAGd, "error read historymessage: " + e.toString());
		}

		// RepeatListener wraps the step, and exceptions from changePoint are logged here. The
		// next-arrow handler below mirrors this with +1.
		findViewById(R.id.hismap_prev).setOnTouchListener(new RepeatListener(100,900, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					changePoint(-1);

				} catch (Exception e) {
					Log.d(TAGd, "try to change history point with ex:" + e.toString());
				}
			}
		}));

		findViewById(R.id.hismap_next).setOnTouchListener(new RepeatListener(100,900, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					changePoint(+1);

				} catch (Exception e) {
					Log.d(TAGd, "try to change history point with ex:" + e.toString());
				}
			}
		}));


		// Prepared here but shown only by parcelBackIntent, and dismissed there or in onDestroy.
		dialog = new ProgressDialog(context);
		dialog.setMessage(getString(R.string.nh_wait));
		dialog.setCancelable(false);
	}


	/**
	 * Steps dotCnt rows (always +1 or -1 from the arrows) and redraws the map for the new entry.
	 * From an interior position either direction is allowed; from 0 only forward, and from the
	 * last row only backward. Example: with 5 rows and currentDot 4, +1 returns false and -1 moves
	 * to 3. It also returns false when the cursor has fewer than two rows or something throws.
	 */
	public boolean changePoint(int dotCnt) {
		try {
			if ((mCursor != null) && (mCursor.getCount() > 1)) {
				//check borders
				if ((currentDot > 0 && currentDot < (mCursor.getCount()-1))  || ((currentDot == 0 && dotCnt > 0) || (currentDot == mCursor.getCount()-1 && dotCnt < 0))) {

						currentDot = currentDot + dotCnt;


						if (currentDot == 0) {
							findViewById(R.id.hismap_prev).setVisibility(View.INVISIBLE);
						} else {
							findViewById(R.id.hismap_prev).setVisibility(View.VISIBLE);
						}

						if (currentDot ==  mCursor.getCount()-1) {
							findViewById(R.id.hismap_next).setVisibility(View.INVISIBLE);
							// Reaching the last row starts a fetch of more entries while getnFL is
							// true. The request is asynchronous, and onPostExecute later shows the
							// next arrow again and requeries.
							if (getnFL) getNextH();
						} else {
							findViewById(R.id.hismap_next).setVisibility(View.VISIBLE);
						}
						try {
							// The cursor is moved before reading. currentId is updated even when
							// the blob read that follows fails.
							mCursor.moveToPosition(currentDot);
							byte[] blob = mCursor.getBlob( mCursor.getColumnIndex("locations"));
							currentId  =  mCursor.getLong(mCursor.getColumnIndex("_id"));
							curdorLocations = (ArrayList<Hlocation>) new ObjectInputStream(new ByteArrayInputStream(blob)).readObject();

						} catch (Exception e) {
							curdorLocations = null;
							Log.d(TAGd, "try get locations with ex:" + e.toString());
						}

						// An entry without locations is skipped by recursing with the same step,
						// so the next entry in that direction is tried. Example: with 3 rows,
						// stepping from 1 to an empty row 2 recurses with +1, and the border check
						// returns false. currentDot then stays on row 2 while the map still shows
						// the previous points.
						if ((curdorLocations == null) || (curdorLocations.size() == 0)) {
							writelog("no locations in dot at:"+String.valueOf(currentDot));
							return changePoint(dotCnt);
						} else {

							((TextView)findViewById(R.id.hismap_ts_text)).setText(mCursor.getString(mCursor.getColumnIndex("d_ts")).substring(mCursor.getString(mCursor.getColumnIndex("d_ts")).indexOf(":")+1));

							if (mapsource.equals("yandex")) {


								// clear() drops every object in the collection, including the
								// previous icons, balloons and circles, before they are rebuilt in
								// the same order.
								mapObjects.clear();

								// draw track at yandex
								Marks = new YaMarker[curdorLocations.size()];
								int index = 0;
								for (Hlocation loc:curdorLocations) {

									YaMarker marker = new YaMarker(0);

									marker.mMark = mapObjects.addPlacemark(new Point(loc.lat,loc.lon));
									marker.mMark.setIcon(ImageProvider.fromResource(context, getMarkerIcon(icon_color, icon_type)));
									marker.mMark.setZIndex(marker.MarkerZ);
									marker.mMark.setUserData(index);
									marker.mMark.addTapListener(markerTapListener);

									marker.mBalloon = mapObjects.addPlacemark(new Point(loc.lat,loc.lon));

									View v = getLayoutInflater().inflate(R.layout.history_ya_balloon, null);
									
									((TextView) v.findViewById(R.id.yk_balloon_dtime)).setText(getString(R.string.nh_dtime_full)+": "+loc.dtime);
									((TextView) v.findViewById(R.id.yk_balloon_lattext)).setText(getString(R.string.latitude)+": "+String.valueOf(Math.abs(loc.lat))+" "+(loc.lat < 0 ? getString(R.string.latitude_S) : getString(R.string.latitude_N)));
									((TextView) v.findViewById(R.id.yk_balloon_lngtext)).setText(getString(R.string.lontitude)+": "+String.valueOf(Math.abs(loc.lon))+" "+(loc.lon < 0 ? getString(R.string.longitude_W) : getString(R.string.longitude_E)));
									((TextView) v.findViewById(R.id.yk_balloon_coordsfrom)).setText(loc.gps ? getString(R.string.hismap_coordsfromgps) : getString(R.string.hismap_coordsfromlbs));
									marker.mBalloon.setView(new ViewProvider(v), new IconStyle().setAnchor(new PointF(0.5f, marker.anchorY)));
									marker.mBalloon.setZIndex(marker.BalloonZ);
									marker.mBalloon.setUserData(index);
									marker.mBalloon.setVisible(false);
									marker.mBalloon.addTapListener(markerTapListener);

									marker.mOval = mapObjects.addCircle(new Circle(new Point(loc.lat,loc.lon), loc.radius), getResources().getColor(R.color.soltetix_map_aprox_stroke), marker.OvalStrokeWidth, getResources().getColor(R.color.soltetix_map_aprox));

									Marks[index] = marker;
									index++;

								}

								// Recentres on the new points while keeping the current zoom; only
								// the delayed fit in onStart changes zoom.
								yaMoveToGroup();


							} else {
								//remove all old overlays

								for (Overlay ov:new ArrayList<Overlay>(osmmap.getOverlays())) {
									if (ov.getClass() == Marker.class) {
										((Marker) ov).closeInfoWindow();
										osmmap.getOverlays().remove(ov);
									}
									if (ov.getClass() == org.osmdroid.views.overlay.Polygon.class) {
										osmmap.getOverlays().remove(ov);
									}
								}
								// add new ones

								osmMarks = new Marker[curdorLocations.size()];
								osmOvals = new Polygon[curdorLocations.size()];
								int index = 0;
								for (Hlocation loc:curdorLocations) {

									Marker marker = new Marker(osmmap);
									marker.setPosition(new GeoPoint(loc.lat, loc.lon));
									marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
									marker.setInfoWindow(new HistoryInfoWindow(osmmap));

									marker.setTitle(getString(R.string.nh_dtime_full)+": "+loc.dtime);
									((HistoryInfoWindow)marker.getInfoWindow()).setLat(getString(R.string.latitude)+": "+String.valueOf(Math.abs(loc.lat))+" "+(loc.lat < 0 ? getString(R.string.latitude_S) : getString(R.string.latitude_N)));
									((HistoryInfoWindow)marker.getInfoWindow()).setLng(getString(R.string.lontitude)+": "+String.valueOf(Math.abs(loc.lon))+" "+(loc.lon < 0 ? getString(R.string.longitude_W) : getString(R.string.longitude_E)));
									((HistoryInfoWindow)marker.getInfoWindow()).setLBS(loc.gps ? getString(R.string.hismap_coordsfromgps) : getString(R.string.hismap_coordsfromlbs));
									marker.getInfoWindow().getView().findViewById(R.id.bubble_coord_str).setVisibility(View.GONE);

									marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
										@Override
										public boolean onMarkerClick(Marker marker, org.osmdroid.views.MapView mapView) {
											if (!marker.isInfoWindowShown()) {
												InfoWindow.closeAllInfoWindowsOn(osmmap);
												marker.showInfoWindow();
											} else {
												InfoWindow.closeAllInfoWindowsOn(osmmap);
											}

											return true;
										}
									});

									marker.setIcon(context.getResources().getDrawable(getMarkerIcon(icon_color, icon_type)));

									Polygon oval = new Polygon();
									oval.setPoints(Polygon.pointsAsCircle(marker.getPosition(), loc.radius));
									oval.setFillColor(context.getResources().getColor(R.color.soltetix_history_map_aprox));
									oval.setStrokeWidth(Integer.parseInt(getString(R.string.osm_oval_stroke)));
									oval.setStrokeColor(context.getResources().getColor(R.color.soltetix_map_aprox_stroke));
	
									osmMarks[index] = marker;
									osmOvals[index] = oval;
									
									osmmap.getOverlays().add(marker);
									// Circles again go to the front of the overlay list so they
									// are drawn under all markers.
									osmmap.getOverlays().add(0, oval);
									index++;
								}

								osmmap.invalidate(); 

								// Recentres on the markers only, keeping the current zoom level.
								osmMoveToGroup();
							}

							return true;
						}

				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			// Any exception in the step is logged and reported as false; the view may already have
			// been partly updated.
			Log.d(TAGd, "try to change history point with ex:" + e.toString());
			writelog("historyMap try to change history point with ex:" + e.toString());
			return false;
		}
	}

	/**
	 * Sends a request only when the active network is connected; otherwise it just shows the
	 * offline toast.
	 */
	public void getNextH() {
		ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {

			String req= serverV14+"monitoring/history_get_next?";

			try {
				// Parameters travel in the query string: api_key as stored, the password
				// URL-encoded as UTF-8, history_id, and limit=LIMIT_NEXT_CNT.
				req=req+"api_key="+api_key+"&pwd="+URLEncoder.encode(user_pwd, "UTF-8")+"&history_id="+String.valueOf(history_id)+"&limit="+String.valueOf(LIMIT_NEXT_CNT);
			} catch (UnsupportedEncodingException e) {
				Log.d(TAGd, e.toString());
			}


			// The request runs on an AsyncTask; its result is handled on the main thread in
			// onPostExecute.
			new getNextTask().execute(req);

		} else {
			Toast.makeText(HistoryMap.this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Downloads the next batch of history entries, stores each in historymes and returns a result
	 * code string. onPostExecute turns that string into a requery, a toast, or a logout.
	 */
	public class getNextTask extends AsyncTask<String, Void, String > {

		@Override
		protected String doInBackground(String... url) {
			InputStream inputStream = null;
			try {

				writelog("his getnext begin");

				URL obj = new URL(url[0]);
				HttpURLConnection httpURLConnection=null;
				// The connection type is chosen by whether the URL text contains "https". Both
				// paths are used through HttpURLConnection with POST and no request body.
				if(!obj.toString().contains("https")) {
					httpURLConnection = (HttpURLConnection) obj.openConnection();
				} else {
					httpURLConnection = (HttpsURLConnection) obj.openConnection();

				}

				httpURLConnection.setRequestMethod("POST");
				// The read timeout is 30 s and the connect timeout 45 s.
				httpURLConnection.setReadTimeout(30000);
				httpURLConnection.setConnectTimeout(45000);
				httpURLConnection.setDoInput(true);

				Log.d(TAGd, "send history getnext request");

				httpURLConnection.connect();
				// Any status other than 200 returns "error.invalid url", which onPostExecute shows
				// as the generic error toast.
				if (httpURLConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {

					writelog("history getnext error");
					return "error.invalid url";
				}

				inputStream = httpURLConnection.getInputStream();


				Log.d(TAGd, "got response on history getnext");

				JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));

				jsonReader.beginObject();

				String errCode = "";

				String name;

				int cntH = 0;

				while (jsonReader.hasNext()) {
					name = jsonReader.nextName();

					// A "code" value of "1001" is rewritten to "OK". Any other value is returned
					// unchanged for onPostExecute to match.
					if (name.equals("code")) {
						errCode = jsonReader.nextString();

						if (errCode.equals("1001")) {
							errCode = "OK";
						}

					} else if (name.equals("history_id")) {
						history_id = jsonReader.nextInt();
					} else if (name.equals("history") && errCode.equals("OK")) {

						// A non-array "history" stops parsing and returns "no_history", which
						// onPostExecute treats as a generic error.
						if (jsonReader.peek() == JsonToken.BEGIN_ARRAY) {
							jsonReader.beginArray();
						} else {
							jsonReader.close();
							Log.d(TAGd, "got history list - no history");


							if (inputStream != null)
								inputStream.close();
							return "no_history";
						}

						while (jsonReader.hasNext()) {

							// Array elements that are not objects are skipped and not counted in
							// cntH.
							if (jsonReader.peek() != JsonToken.BEGIN_OBJECT) {
							 	jsonReader.skipValue();
								continue;
							}
							cntH++;

							jsonReader.beginObject();

							Hmessage hmessage = new Hmessage();

							while (jsonReader.hasNext()) {

								name = jsonReader.nextName();
								if (name.equals("stime")) {
									hmessage.s_ts = getString(R.string.nh_stime) + ": " + jsonReader.nextString();
								} else if (name.equals("dtime")) {
									hmessage.d_ts = getString(R.string.nh_dtime) + ": " + jsonReader.nextString();
								} else if (name.equals("msg")) {
									// A non-string "msg" is skipped and leaves hmes as Hmessage
									// initialised it.
									if (jsonReader.peek() != JsonToken.STRING) {
										jsonReader.skipValue();
										continue;
									};
									hmessage.hmes = jsonReader.nextString();
								} else if (name.equals("lvl")) {
									hmessage.lvl = jsonReader.nextInt();
								} else if (name.equals("lat")) {
									hmessage.lat = jsonReader.nextDouble();
								} else if (name.equals("lng")) {
									hmessage.lon = jsonReader.nextDouble();
								} else if (name.equals("location")) {

									// Each object in "location" becomes an Hlocation filled from
									// lat, lng (stored as lon), gps, radius and dtime; other keys
									// and non-object elements are skipped.
									if (jsonReader.peek() == JsonToken.BEGIN_ARRAY) {
										jsonReader.beginArray();
									} else {
										jsonReader.skipValue();
										continue;
									}
									ArrayList<Hlocation> locations = new ArrayList<Hlocation>();
									while (jsonReader.hasNext()) {
										if (jsonReader.peek() == JsonToken.BEGIN_OBJECT) {
											jsonReader.beginObject();
										} else {
											jsonReader.skipValue();
											continue;
										}
										Hlocation hlocation = new Hlocation();

										while (jsonReader.hasNext()) {
											name = jsonReader.nextName();

											if (name.equals("lat")) {
												hlocation.lat = jsonReader.nextDouble();
											} else if (name.equals("lng")) {
												hlocation.lon = jsonReader.nextDouble();
											} else if (name.equals("gps")) {
												hlocation.gps = jsonReader.nextBoolean();
											} else if (name.equals("radius")) {
												hlocation.radius = jsonReader.nextInt();
											} else if (name.equals("dtime")) {
												hlocation.dtime = jsonReader.nextString();
											} else {
												jsonReader.skipValue();
											}

										}

										jsonReader.endObject();
										locations.add(hlocation);
									}
									jsonReader.endArray();

									hmessage.locations = locations;
								} else if (name.equals("messages")) {
									// Nested "messages" are parsed by getHistPkgMessages, which
									// returns null when the value is not an array.
									hmessage.messages = getHistPkgMessages(jsonReader);
								} else {
									jsonReader.skipValue();
								}

							}

							// The entry is stored with parent 0, so the requery in onPostExecute
							// picks it up as a step target.
							ContentValues dothValues = new ContentValues();
							dothValues.put("d_ts", hmessage.d_ts);
							dothValues.put("s_ts", hmessage.s_ts);
							dothValues.put("hmes", hmessage.hmes);
							dothValues.put("hmes_lc", hmessage.hmes.toLowerCase());
							dothValues.put("lvl", hmessage.lvl);
							dothValues.put("parent", 0);

							// Locations are written with ObjectOutputStream, the same format
							// onCreate and changePoint read back. If writing fails, the row is
							// stored without a blob; reading it later fails, and changePoint skips
							// it as an empty entry.
							ByteArrayOutputStream s = new ByteArrayOutputStream();
							ObjectOutputStream out = new ObjectOutputStream(s);
							try {
							    out.writeObject(hmessage.locations);
							    out.flush();
							    dothValues.put("locations", s.toByteArray());
							}
							catch (Exception e) {

								Log.d(TAGd, "try to convert locations to bytes with ex:" + e.toString());
							}


							// This local shadows the history_id field. It holds the new row id
							// returned by insert, which becomes the parent of the child rows
							// below.
							long history_id = solteTixDB.db.insert("historymes", null, dothValues);
							if (hmessage.messages != null && hmessage.messages.size() > 0) {
								// Child messages are stored with that parent id and no locations,
								// so the parent=0 query used for stepping leaves them out.
								for (Hmessage h:hmessage.messages) {
									ContentValues dotValues = new ContentValues();
									dotValues.put("d_ts", h.d_ts);
									dotValues.put("s_ts", h.s_ts);
									dotValues.put("hmes", h.hmes);
									dotValues.put("hmes_lc", h.hmes.toLowerCase());
									dotValues.put("lvl", h.lvl);
									dotValues.put("parent", history_id);

									solteTixDB.db.insert("historymes", null, dotValues);
								}


							}

							jsonReader.endObject();
						}
						jsonReader.endArray();
						Log.d(TAGd, "got next messages cnt:" + String.valueOf(cntH));
						// A batch smaller than the limit is taken as the end of the available
						// history. Example: 14 entries keep getnFL true, and 9 set it false.
						if (cntH < LIMIT_NEXT_CNT) {
							getnFL = false;
						} else{
							getnFL = true;
						}


					} else {
						jsonReader.skipValue();
					}

				} // while(jsonReader.hasNext())

				jsonReader.endObject();

				jsonReader.close();

				if (inputStream != null)

				inputStream.close();


				// Returns "OK" for code 1001, the server's code otherwise, or an empty string when
				// no "code" field came; the empty string falls to the generic toast.
				return errCode;

			} catch (Exception e) {
				Log.d(TAGd, e.toString());
				writelog("his getnext exception "+e.toString());

			} finally{

				try {
					if (inputStream != null)
						inputStream.close();
				} catch (IOException e) {
					// A failure while closing the stream returns the error string; because this
					// return is inside finally, it replaces any earlier return value.
					return "error.invalid url";
				}
			}

			return "error.invalid url";
		}

		@Override
		protected void onPostExecute(String result) {

			// On success the next arrow is shown again and the cursor is requeried to include the
			// new rows. It is then moved back to currentDot so the entry on screen keeps its
			// position. If that throws, the database helper is reopened and the query repeated.
			if (result.equals("OK")) {
				try {
					findViewById(R.id.hismap_next).setVisibility(View.VISIBLE); //set back because it was hidden at the last dot

					mCursor.close();
					mCursor = solteTixDB.db.query("historymes", null, "parent="+0, null, null, null, null);
					mCursor.moveToPosition(currentDot);
				} catch (Exception e) {
					Log.d(TAGd, "requery w/exc:" + e.toString());
					if (solteTixDB != null) {
						solteTixDB.close();
					}
					solteTixDB = new SolteTixDB(context);
					mCursor = solteTixDB.db.query("historymes", null, "parent="+0, null, null, null, null);
					mCursor.moveToPosition(currentDot);
				}
			} else if (result.equals("3112")) {
				Toast.makeText(context, getString(R.string.ec3112), Toast.LENGTH_LONG).show();
			} else if (result.equals("1007")) {
				Toast.makeText(context, getString(R.string.ec1007), Toast.LENGTH_LONG).show();
			} else if (result.equals("2002")) {
				Toast.makeText(context, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
			} else if (result.equals("2001") || result.equals("2115") || result.equals("2116")) {
				Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
				unlogin();
			} else if (result.equals("1011")) {
				Toast.makeText(context, getString(R.string.ec1011), Toast.LENGTH_LONG).show();
			} else if (result.equals("3001")) {
				Toast.makeText(context, getString(R.string.ec3001), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
			}
			Log.d(TAGd, result);

		}
	}


	/**
	 * Parses a JSON array of message objects (stime, dtime, msg, lvl, lat, lng and nested
	 * messages, recursively) into Hmessage objects. A non-array value is skipped and yields null.
	 * At the first non-object element, the rest of the array is skipped and the list built so far
	 * is returned. Any exception yields null.
	 */
	public ArrayList<Hmessage> getHistPkgMessages(JsonReader jsonReader) {

		String name;
		ArrayList<Hmessage> messages = new ArrayList<Hmessage>();
		try {
			if (jsonReader.peek() == JsonToken.BEGIN_ARRAY) {
				jsonReader.beginArray();
			} else {
				jsonReader.skipValue();
				return null;
			}

			while (jsonReader.hasNext()) {

				if (jsonReader.peek() != JsonToken.BEGIN_OBJECT) {
					jsonReader.skipValue();
					while (jsonReader.hasNext()) {
						jsonReader.skipValue();
					}
					jsonReader.endArray();
					return messages;
				}

				jsonReader.beginObject();

				Hmessage hmessage = new Hmessage();

				while (jsonReader.hasNext()) {
					name = jsonReader.nextName();
					if (name.equals("stime")) {
						// Times are prefixed with their localized label and ": ", the layout that
						// the colon split in onCreate and changePoint relies on.
						hmessage.s_ts = getString(R.string.nh_stime) + ": " + jsonReader.nextString();
					} else if (name.equals("dtime")) {
						hmessage.d_ts = getString(R.string.nh_dtime) + ": " + jsonReader.nextString();

					} else if (name.equals("msg")) {
						hmessage.hmes = jsonReader.nextString();
					} else if (name.equals("lvl")) {
						hmessage.lvl = jsonReader.nextInt();
					} else if (name.equals("lat")) {
						hmessage.lat = jsonReader.nextDouble();
					} else if (name.equals("lng")) {
						hmessage.lon = jsonReader.nextDouble();
					} else if (name.equals("messages")) {
						hmessage.messages = getHistPkgMessages(jsonReader);
					} else {
						jsonReader.skipValue();
					}

				}

				jsonReader.endObject();

				messages.add(hmessage);
			}
			jsonReader.endArray();

		} catch (Exception e) {
			Log.d(TAGd, "get pkg messages with ex:" + e.toString());
			return null;

		}

		return messages;
	}


	/**
	 * Fits the Yandex camera to the bounding box of all marker positions with a 3-second smooth
	 * animation. When that move finishes, it zooms one level further out from the fitted zoom. A
	 * single point gives a box with equal corners.
	 */
	private void yaSetZoomSpan() /*Yandex maps*/ {
		if (Marks == null || Marks.length <= 0)
			return;

		// The extremes start at opposite limits so the first marker sets all four bounds.
		double maxLat = -Double.MAX_VALUE;
		double minLat = Double.MAX_VALUE;
		double maxLon = -Double.MAX_VALUE;
		double minLon = Double.MAX_VALUE;

		for (int i = 0; i < Marks.length; i++) {
			if (Marks[i] == null) continue;

			Point geoPoint = Marks[i].mMark.getGeometry();

			double lat = geoPoint.getLatitude();
			double lon = geoPoint.getLongitude();

			maxLat = Math.max(lat, maxLat);
			minLat = Math.min(lat, minLat);
			maxLon = Math.max(lon, maxLon);
			minLon = Math.min(lon, minLon);
		}
		mapView.getMap().move(mapView.getMap().cameraPosition(new BoundingBox(new Point(minLat, minLon), new Point(maxLat, maxLon))), new Animation(Animation.Type.SMOOTH, 3), new Map.CameraCallback() {
			public void onMoveFinished(boolean b) {
				mapView.getMap().move(new CameraPosition(mapView.getMap().getCameraPosition().getTarget(), mapView.getMap().getCameraPosition().getZoom()-1, 0, 0));
			}
		});


	}

	/**
	 * Centres the Yandex camera on the middle of the markers' bounding box without changing zoom
	 * or animating. Example: latitudes 55.0 and 56.0 give a centre latitude of 55.5. Marks must be
	 * non-null; changePoint calls this only after rebuilding it.
	 */
	public void yaMoveToGroup() {



		double maxLat = -Double.MAX_VALUE;
		double minLat = Double.MAX_VALUE;
		double maxLon = -Double.MAX_VALUE;
		double minLon = Double.MAX_VALUE;

		for (int i = 0; i < Marks.length; i++) {
			if (Marks[i] == null) {
				continue;
			}
			Point location = Marks[i].mMark.getGeometry();
			double lat = location.getLatitude();
			double lon = location.getLongitude();
			maxLat = Math.max(lat, maxLat);
			minLat = Math.min(lat, minLat);
			maxLon = Math.max(lon, maxLon);
			minLon = Math.min(lon, minLon);
		}

		mapView.getMap().move(new CameraPosition(new Point((maxLat+minLat)/2, (maxLon+minLon)/2),  mapView.getMap().getCameraPosition().getZoom(), 0, 0));

	}

	/**
	 * Unlike the Yandex fit, the box also includes every point of the accuracy circles, so the
	 * circles stay fully in view. Example: a 500 m radius extends the box by about 500/111120 ≈
	 * 0.0045° of latitude on each side of the marker.
	 */
	public void osmSetZoomSpan() {
		if (osmMarks == null || osmMarks.length <= 0)
			return;

		double maxLat = -Double.MAX_VALUE;
		double minLat = Double.MAX_VALUE;
		double maxLon = -Double.MAX_VALUE;
		double minLon = Double.MAX_VALUE;

		for (int i = 0; i < osmMarks.length; i++) {
			if (osmMarks[i] == null) continue;

			GeoPoint geoPoint = osmMarks[i].getPosition();
			double lat = geoPoint.getLatitude();
			double lon = geoPoint.getLongitude();

			maxLat = Math.max(lat, maxLat);
			minLat = Math.min(lat, minLat);
			maxLon = Math.max(lon, maxLon);
			minLon = Math.min(lon, minLon);

		}
		for (int i = 0; i < osmOvals.length; i++) {
			if (osmOvals[i] == null) continue;

			for (GeoPoint gp:osmOvals[i].getPoints()) {
				double lat = gp.getLatitude();
				double lon = gp.getLongitude();

				maxLat = Math.max(lat, maxLat);
				minLat = Math.min(lat, minLat);
				maxLon = Math.max(lon, maxLon);
				minLon = Math.min(lon, minLon);

			}
		}

		// osmdroid's BoundingBox takes north, east, south, west. The map is centred first and then
		// zoomed to the box without animation.
		org.osmdroid.util.BoundingBox boundingBox = new org.osmdroid.util.BoundingBox(maxLat, maxLon, minLat, minLon);
		osmmapController.setCenter(new GeoPoint((maxLat+minLat)/2, (maxLon+minLon)/2));
		osmmap.zoomToBoundingBox(boundingBox, false);

		osmmap.invalidate();

	}

	/**
	 * Centres the osmdroid map on the middle of the marker positions only, keeping the zoom level.
	 */
	public void osmMoveToGroup() {



		double maxLat = -Double.MAX_VALUE;
		double minLat = Double.MAX_VALUE;
		double maxLon = -Double.MAX_VALUE;
		double minLon = Double.MAX_VALUE;

		for (int i = 0; i < osmMarks.length; i++) {
			if (osmMarks[i] == null) {
				continue;
			}

			GeoPoint location = osmMarks[i].getPosition();
			double lat = location.getLatitude();
			double lon = location.getLongitude();
			maxLat = Math.max(lat, maxLat);
			minLat = Math.min(lat, minLat);
			maxLon = Math.max(lon, maxLon);
			minLon = Math.min(lon, minLon);
		}

		osmmapController.setCenter(new GeoPoint((maxLat+minLat)/2, (maxLon+minLon)/2));


		osmmap.invalidate();

	}

	/**
	 * Builds a drawable name from colour and shape and resolves it in this package. Example:
	 * colour 2 and shape 1 look up "marker_2_1". getIdentifier returns 0 when no drawable has that
	 * name.
	 */
	public int getMarkerIcon(int icolor, int ishape) {

		String marker_name = "marker_"+String.valueOf(icolor)+"_"+String.valueOf(ishape);
		return  getResources().getIdentifier(marker_name, "drawable",getPackageName());

	}

	/**
	 * Returns the cursor position as "current_dot" and the row id as "current_id" with RESULT_OK,
	 * then finishes. The toolbar's up button also comes here.
	 */
	public void onBackPressed() {

		Intent intent = new Intent();
		intent.putExtra("current_dot", currentDot);
		intent.putExtra("current_id", currentId);
		setResult(RESULT_OK, intent);
		finish();

	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The home item calls onBackPressed, which finishes the activity; the superclass
			// handler still runs afterwards.
			case android.R.id.home: //logo in toolbar clicked
				onBackPressed();
				break;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}



	/**
	 * osmdroid bubble built on the bonuspack_bubble layout. Each setter writes one string into a
	 * fixed view: latitude into bubble_v, longitude into bubble_ts, and the GPS or LBS source into
	 * bubble_lbs_str.
	 */
	private class HistoryInfoWindow extends MarkerInfoWindow {

		public HistoryInfoWindow(org.osmdroid.views.MapView mapView) {
			super(R.layout.bonuspack_bubble, mapView);
		}

		public void setDTime(String dTime) {
			((TextView) mView.findViewById(R.id.bubble_title)).setText(dTime);
		}

		public void setLat(String latText) {
			((TextView) mView.findViewById(R.id.bubble_v)).setText(latText);
		}

		public void setLng(String lngText) {
			((TextView) mView.findViewById(R.id.bubble_ts)).setText(lngText);
		}

		public void setLBS(String LBSText) {
			((TextView) mView.findViewById(R.id.bubble_lbs_str)).setText(LBSText);
		}

	}

	/**
	 * Shows the progress dialog, adds "witharray"=true and a bundle to the given intent on the
	 * background thread, then dismisses the dialog, sets the intent as a RESULT_OK result and
	 * finishes the activity.
	 */
	public class parcelBackIntent extends AsyncTask<Void, Void, Void> {
		Intent mIntent;

		public parcelBackIntent(Intent intent) {
			mIntent = intent;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.show();
		}

		protected Void doInBackground(Void... args0) {
			mIntent.putExtra("witharray", true);

			Bundle bundle = new Bundle();
			mIntent.putExtras(bundle);

			return null;
		}

		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			dialog.dismiss();
			setResult(RESULT_OK, mIntent);
			finish();
		}

	}

	/**
	 * Ends the session. Several flags and profile fields are reset and api_key is cleared. When
	 * "rememberme_key" was set, the login and password are kept and "filleditors" becomes true.
	 * Otherwise login, password and filter are cleared too, and "lang_not_set" is set. All
	 * newdevstats rows are then deleted, and loginActivity replaces this screen.
	 */
	public void unlogin() {
		Log.d(TAGd, "enter unlogin");
		SharedPreferences sharedPref = context.getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);

		boolean savelogin = sharedPref.getBoolean("rememberme_key", false);

		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("notificationOnce", false);
		editor.putBoolean("one_device_enable", false);
		editor.putBoolean("onetimeupgradewarning", false);

		editor.putString("user_profile_phone", "");
		editor.putString("user_profile_email", "");

		editor.putInt("last_vis_pos", 0);
		editor.putBoolean("service_loop_stop",	false);
		editor.remove("map_cluster_toggle");

		if (savelogin) {
			editor.putBoolean("rememberme_key", false);
			editor.putBoolean("filleditors", true);
			editor.putString("api_key", "");
			editor.commit();
		} else {
			editor.putBoolean("rememberme_key", false);
			editor.putBoolean("filleditors", false);
			editor.putString("api_key", "");
			editor.putString("user_pwd", "");
			editor.putString("user_login", "");
			editor.putString("filter", "");
			editor.putBoolean("lang_not_set", true);
			editor.commit();
		}

		Log.d(TAGd, "keys purge");
		SolteTixDB db = new SolteTixDB(context);
		db.db.delete("newdevstats", null, null);

		db.close();

		// The same editor is used again after its first commit; this second commit stores
		// ftload_fl.
		editor.putBoolean("ftload_fl", true);
		editor.commit();

		Intent intent = new Intent(context, loginActivity.class);
		context.startActivity(intent);
		((Activity)context).finish();

	}

	public void writelog (String msg) {
	}

}
