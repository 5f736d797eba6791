package ru.soltetix;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.yandex.mapkit.places.panorama.PanoramaService;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

import ru.soltetix.DB.SolteTixDB;
import ru.soltetix.DB.NewDeviceType;

/**
 * Device list screen. Its AsyncTasks run server requests off the UI thread and report results as
 * toasts. Each task's onPostExecute returns early once the activity is finishing.
 */
public class NewSolteTixActivity extends AppCompatActivity implements
		DataUpdater.DataUpdaterInterface,
		PanoramaService.SearchListener {
	
	public static Context context;
	/**
	 * Static, so it is shared by every instance and outlives recreation of the activity while the
	 * process lives.
	 */
	public static boolean firsttimeload = true;

	Handler reloadHandler;
	List<NewDeviceType> devTypeList;
	ProgressDialog waitd;
	DataUpdater mDataUpdater;
	public boolean justStarted;
	public boolean allowDataUpdate = false;

	String curtzstrfinal = "";


	private class SoltetixInfoWindow extends MarkerInfoWindow {
		public long devid;

		public SoltetixInfoWindow(org.osmdroid.views.MapView mapView, long devId) {
			super(R.layout.bonuspack_bubble, mapView);
			devid = devId;
		}
	
		@Override
		public void onOpen(Object item) {
			super.onOpen(item);

			// The listener is attached again on every open, so a click always goes to this
			// bubble's devid.
			LinearLayout layout = (LinearLayout) mView.findViewById(R.id.bonuspack_buble_fon);

			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goToMap(devid);
				}
			});
		}

		public void setV(String v) {
			TextView tv;
			tv = mView.findViewById(R.id.bubble_v);
			// A value equal to the "no data" string hides the row instead of showing that text.
			if (!v.equals(getString(R.string.nodata))) {
				tv.setText(v);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
		}

		public void setTs(String ts) {
			TextView tv = mView.findViewById(R.id.bubble_ts);
			tv.setText(ts);
		}

		public void setCoordStr(String coordStr) {
			TextView tv = mView.findViewById(R.id.bubble_coord_str);
			tv.setText(coordStr);
		}

		public void setLbsStr(String lbsStr, boolean showLbs) {
			TextView tv;
			tv = mView.findViewById(R.id.bubble_lbs_str);
			if (showLbs) {
				tv.setText(lbsStr);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}

		}

		public void setGroupName(String gname) {
			TextView tv = mView.findViewById(R.id.bubble_gname);
			tv.setVisibility(View.VISIBLE);
			tv.setText(gname);
		}
	}

	public class getDevsTypesTask extends AsyncTask<String, Void, String> {
		ProgressDialog dtwaitd = null;
		boolean fromMap;

		public getDevsTypesTask(boolean frommap) {
			fromMap = frommap;
		}

		@Override
		protected void onPreExecute() {
			dtwaitd = new ProgressDialog(context);
			dtwaitd.setMessage(getString(R.string.newmain_wait2));
			dtwaitd.setCancelable(false);
			// The dialog is created every time but shown only on first load. Dismissing an unshown
			// dialog later does no harm.
			if (firsttimeload) {
				dtwaitd.show();
			}

		}

		@Override
		protected String doInBackground(String... urlArr) {
			String r = "";
			try {
				r = inetRequest(urlArr[0]);
			} catch (IOException e) {
				if (dtwaitd.isShowing()) {
					dtwaitd.dismiss();
				}
				// Sentinel string that onPostExecute compares against. Both must stay identical.
				return "error.invalid url";
			}
			return r;
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismiss can throw once the window is gone. The failure is ignored so that finishing
			// or error paths still complete.
			if (isFinishing()) {
				try {
					if (dtwaitd != null) {
						dtwaitd.dismiss();
					}
				} catch (Exception e) {
				}
				return;
			}
			try {
				if (dtwaitd != null) {
					dtwaitd.dismiss();
				}
			} catch (Exception e) {
			}
			if (result.equals("error.invalid url")) {
				Toast.makeText(context, getString(R.string.error_conn_error), Toast.LENGTH_LONG).show();
			} else if (result.equals("auth error")) {
				Toast.makeText(context, getString(R.string.auth_error), Toast.LENGTH_LONG).show();
			} else if (result.equals("monitoring error")) {
				Toast.makeText(context, getString(R.string.monitoring_error), Toast.LENGTH_LONG).show();
			} else if (result.equals("ok")) {
				// Types are saved only for an "ok" result. An empty list skips opening the
				// database.
				if (!devTypeList.isEmpty()) {
					Iterator<NewDeviceType> it = devTypeList.iterator();
					NewDeviceType t;

					SolteTixDB db = new SolteTixDB(context);

					while (it.hasNext()) {
						t = it.next();
						// Ids are formatted with Locale.US to keep ASCII digits. The name goes in
						// as a bound argument. "insert or replace" overwrites a row with the same
						// _id, so repeat loads do not duplicate.
						db.db.execSQL(String.format(Locale.US, "insert or replace into newdevtypes (_id,sid,name) values (%d,%d,?)", t.id, t.sid), new Object[]{t.name});
					}
					db.close();
				}
				Calendar cal = Calendar.getInstance();

				// Stores day of month and the zero-based Calendar.MONTH (March is 2). No year is
				// stored.
				int lastloadday = cal.get(Calendar.DAY_OF_MONTH);
				int lastloadmonth = cal.get(Calendar.MONTH);
				SharedPreferences prefs = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt("typeloadday", lastloadday);
				ed.putInt("typeloadmonth", lastloadmonth);
				ed.commit();

				// Only first load starts the updater and shows the cancellable wait dialog. Later
				// loads set service_loop_stop and refresh through getDevStats.
				if (firsttimeload) {
					justStarted = true;
					try {
						if (fromMap) {
							mDataUpdater.onceUpdate();
						}
						mDataUpdater.startUpdate();
						findViewById(R.id.newmain_download_notready_lay).setVisibility(View.VISIBLE);
						waitd = new ProgressDialog(context);
						waitd.setMessage(getString(R.string.newmain_wait));
						waitd.setCancelable(true);
						waitd.show();
					} catch (Exception e) {
						Log.d("devlistact", "firsttimeload exc.: " + e.toString());
					}
				} else {
					// The flag is written only when it is not already set, which avoids a
					// redundant commit.
					boolean stopped = prefs.getBoolean("service_loop_stop", false);
					if (!stopped) {
						ed.putBoolean("service_loop_stop", true);
						ed.commit();
						Log.d("devlistact", "service_loop_stop=true");
					}
					getDevStats();
				}
				// Reached only on "ok". Error results leave allowDataUpdate unchanged.
				allowDataUpdate = true;
			}
			writelog("dev getdevtypestask exit");
		}

	}

	public class noNotifyTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			waitd = new ProgressDialog(context);
			waitd.setMessage(getString(R.string.login_notewait));
			waitd.setCancelable(false);
			waitd.show();
		}

		@Override
		protected String doInBackground(String... urlArr) {
			try {
				return noNotifyRequest(urlArr[0]);
			} catch (IOException e) {
				waitd.dismiss();
				return "error.invalid url";
			}

		}

		@Override
		protected void onPostExecute(String result) {
			if (isFinishing()) {
				return;
			}

			if (waitd != null) {
				waitd.dismiss();
			}

		}
	}

	public class delDevTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... urlArr) {
			try {
				return delDevRequest(urlArr[0]);
			} catch (IOException e) {
				return "error.invalid url";
			}

		}

		@Override
		protected void onPostExecute(String result) {
			if (isFinishing()) {
				return;
			}

			if (result.equals("OK")) {
				// success needs no message
			} else if (result.equals("3112")) {
				Toast.makeText(context, getString(R.string.ec3112), Toast.LENGTH_LONG).show();
			} else if (result.equals("3113")) {
				Toast.makeText(context, getString(R.string.ec3113), Toast.LENGTH_LONG).show();
			} else if (result.equals("2002")) {
				Toast.makeText(context, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
			} else if (result.equals("2001") || result.equals("2115") || result.equals("2116")) {
				Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
				unlogin();
			} else if (result.equals("3001")) {
				Toast.makeText(context, getString(R.string.ec3001), Toast.LENGTH_LONG).show();
			} else if (result.equals("1012")) {
				Toast.makeText(context, getString(R.string.ec1012), Toast.LENGTH_LONG).show();
			} else if (result.equals("3120")) {
				Toast.makeText(context, getString(R.string.ec3120), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
			}
			Log.d("devlistact", result);
		}

	}

	public class delGroupTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... urlArr) {
			try {
				return delGroupRequest(urlArr[0]);
			} catch (IOException e) {
				return "error.invalid url";
			}

		}

		@Override
		protected void onPostExecute(String result) {
			if (isFinishing()) {
				return;
			}
			// Unlike delDevTask, success here triggers a reload. 3120 has no branch and falls to
			// the generic message.
			if (result.equals("OK")) {
				reloadHandler.sendEmptyMessage(11);
			} else if (result.equals("3112")) {
				Toast.makeText(context, getString(R.string.ec3112), Toast.LENGTH_LONG).show();
			} else if (result.equals("3113")) {
				Toast.makeText(context, getString(R.string.ec3113), Toast.LENGTH_LONG).show();
			} else if (result.equals("2002")) {
				Toast.makeText(context, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
			} else if (result.equals("2001") || result.equals("2115") || result.equals("2116")) {
				Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
				unlogin();
			} else if (result.equals("3001")) {
				Toast.makeText(context, getString(R.string.ec3001), Toast.LENGTH_LONG).show();
			} else if (result.equals("1012")) {
				Toast.makeText(context, getString(R.string.ec1012), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
			}
			Log.d("devlistact", result);
		}

	}

	public class TzChangeTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... urlArr) {
			try {
				return tzChangeRequest(urlArr[0]);
			} catch (IOException e) {
				return "error.invalid url";
			}

		}

		@Override
		protected void onPostExecute(String result) {
			if (isFinishing()) {
				return;
			}

			if (result.equals("OK")) {
				Log.d("devlistact", "timezone changed:" + curtzstrfinal);
				// здесь нужно записать новый пользовательский тз
				SharedPreferences prefs = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = prefs.edit();
				// After the server accepts the change, system and user zones are set to the same
				// value and the pending-change flag is cleared.
				ed.putBoolean("user_tz_changed", false);
				ed.putString("system_tz", curtzstrfinal);
				ed.putString("user_tz", curtzstrfinal);
				ed.commit();
			} else {
				Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
			}
			Log.d("devlistact", result);
			// Runs for every result, success or failure, while the activity is not finishing.
			preparationWork(false);
		}

	}
}
