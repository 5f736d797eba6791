/*
 * Lists, toggles, deletes and shares the friend links of one device, using a remote server.
 * onCreate reads the server address and credentials from shared preferences and applies the saved
 * language. If the intent carried a positive device id, getLinks starts GetFriendLinks, whose
 * parsed result replaces friendLinks, and fillLinks then draws one row per link. Each row's
 * controls call back into the activity to change state, copy, delete, edit, or send the link by
 * email or SMS. Every server call puts its parameters in the URL of a POST, reads a JSON object,
 * turns code "1001" into "OK", and lets onPostExecute show the outcome on the UI thread.
 */
package ru.soltetix;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import ru.soltetix.DB.FriendLink;
import ru.soltetix.utils.LanguageSelector;

/**
 * Screen state lives in fields so that the inner AsyncTask classes and the per-row listeners can
 * read and update it.
 */
public class FriendLinks extends AppCompatActivity {
	public static String TAGd = "friend links activity";


	/**
	 * Device name from the "devname" extra, null if that extra is absent; it is forwarded
	 * unchanged to AddEditFriendLink.
	 */
	String _devname = "";
	/**
	 * Device id from the "devsid" extra, or -1 when absent; links load only when it is positive,
	 * and it is forwarded as "devid".
	 */
	long sid;

	/**
	 * Stays null until a response contains a "links" object; GetFriendLinks then replaces it with
	 * a new list, and fillLinks and RemoveLink read it.
	 */
	ArrayList<FriendLink> friendLinks = null;
	String expireDateStr = "";

	String expireTimeStr = "";

	/**
	 * Set in onCreate to today's date with time 23:59, in the "dd.MM.yyyy HH:mm" form also used
	 * for link expiry dates.
	 */
	String defaultDTStr = "";
	/**
	 * Set to this activity in onCreate; listeners and tasks cast it back to FriendLinks to call
	 * its methods.
	 */
	public Context context;
	/**
	 * Endpoint paths such as "user/friend_list?" are appended to server with no separator, so the
	 * stored value decides whether the joined URL is valid.
	 */
	String server, serverV13, api_key, user_pwd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Credentials are loaded before any request method can run, because every request URL is
		// built from these fields.
		SharedPreferences preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		server = preferences.getString("server", getString(R.string.newhost));
		api_key = preferences.getString("api_key", "");
		user_pwd = preferences.getString("user_pwd", "");
		context = this;

		//change language
		Resources res = getResources();
		Configuration conf = res.getConfiguration();
		// Picks locale_list at the saved "language" index, defaulting to LanguageSelector's match
		// for the current language; an index outside the array would throw here.
		conf.locale = new Locale(getResources().getStringArray(R.array.locale_list)[preferences.getInt("language", new LanguageSelector(context).matchLangLocale(conf.locale.getLanguage()))]);
		// Applied before setContentView so the inflated layout and later getString calls use the
		// chosen locale.
		res.updateConfiguration(conf, res.getDisplayMetrics());

		setContentView(R.layout.friendlinks);
		MaterialToolbar toolbar = findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);
		// The up arrow is handled in onOptionsItemSelected, which finishes the activity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		_devname = intent.getStringExtra("devname");
		// A missing extra gives -1, which the check below treats as "no device".
		sid = intent.getLongExtra("devsid", -1);
		getSupportActionBar().setTitle(getString(R.string.fl_title));

		// Today's date is kept and only hours and minutes are moved to 23:59; the seconds are
		// dropped because the pattern has no seconds field.
		SimpleDateFormat dDate = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		Date deDate = new Date();
		deDate.setHours(23);
		deDate.setMinutes(59);
		defaultDTStr = dDate.format(deDate);
		// Without a positive id no request is sent and the list container stays empty.
		if (sid > 0) getLinks(sid);
	}


	/**
	 * Sends a request only when a connected network is active, otherwise shows the offline toast.
	 * api_key is inserted as is and only the password is URL-encoded.
	 */
	public void getLinks(long sid) {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected())
		{
			String _req = server + "user/friend_list?";
			try {
				_req += "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") + "&server_device_id=" + String.valueOf(sid);
			} catch (UnsupportedEncodingException e) {
				Log.d(TAGd, e.toString());
			}

			// The request runs in the background; GetFriendLinks.onPostExecute renders the rows on
			// the UI thread.
			new GetFriendLinks().execute(_req);
		}
		else Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
	}

	/**
	 * Rebuilds the whole list view from friendLinks, inflating one friendlink_item per entry.
	 * Callers must ensure friendLinks is non-null before calling it.
	 */
	public void fillLinks() {
		LinearLayout llinks = findViewById(R.id.fl_linkslay);
		// Clearing first keeps a re-render after a delete from duplicating rows.
		llinks.removeAllViews();
		for (int i = 0; i < friendLinks.size(); i++) {
			// Final so that the anonymous listeners below each capture their own link entry.
			final FriendLink curfl = friendLinks.get(i);

			LayoutInflater inflater = getLayoutInflater();
			final View lchild = inflater.inflate(R.layout.friendlink_item, null, false);
			TextView tname = lchild.findViewById(R.id.fli_name);
			tname.setText(curfl.name);
			TextView turl = lchild.findViewById(R.id.fli_url);
			turl.setText(curfl.url);
			// An expiry value of "0" selects the fli_expire0 text instead of a date.
			if (curfl.expireDate.equals("0")) {
				((TextView) lchild.findViewById(R.id.fli_expire)).setText(getString(R.string.fli_expire0));
			}
			else {
				((TextView) lchild.findViewById(R.id.fli_expire)).setText(getString(R.string.fli_expireN) + " " + curfl.expireDate);
				// Uses the same pattern as defaultDTStr. For example "01.01.2000 10:00" parses,
				// lies before now, and turns the text red. A value that fails to parse is only
				// logged, and the text keeps its default colour.
				SimpleDateFormat dDate = new SimpleDateFormat("dd.MM.yyyy HH:mm");
				try {
					Date mSDate = dDate.parse(curfl.expireDate);
					Date tdate = new Date();
					if (mSDate.before(tdate)) {
						((TextView) lchild.findViewById(R.id.fli_expire)).setTextColor(getResources().getColor(R.color.text_red));
					}

				} catch (Exception e) {
					Log.d(TAGd, "Link datastr to data w/e:" + e.toString());
				}
			}
			final SwitchCompat state = lchild.findViewById(R.id.fli_state);
			// Only state 1 shows as on; any other value shows as off.
			state.setChecked(curfl.state == 1);
			state.setText(getString(curfl.state == 1 ? R.string.fl_link_on_togle : R.string.fl_link_off_togle));
			// The listener is attached after setChecked, so setting the initial value does not
			// send a request.
			state.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					state.setText(getString(isChecked ? R.string.fl_link_on_togle : R.string.fl_link_off_togle));
					// The local entry is updated at once. If the server call fails,
					// ChangeLinkState reloads the list and the row shows the server's value again.
					curfl.state = isChecked ? 1 : 0;
					((FriendLinks)context).changeState(isChecked, curfl.id);
				}
			});

			// Copies this row's URL to the clipboard.
			ImageButton copyb = lchild.findViewById(R.id.fli_copy);
			copyb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((FriendLinks)context).copyUrlClipboard(curfl.url);
				}
			});
			// Opens a confirmation dialog; deletion happens only after OK.
			ImageButton delb = lchild.findViewById(R.id.fli_del);
			delb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((FriendLinks)context).linkDelete(curfl.name, curfl.id);
				}
			});
			// Hands the whole link to editLink, which opens the editor with its fields.
			ImageButton editb = lchild.findViewById(R.id.fli_edit);
			editb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((FriendLinks)context).editLink(curfl);
				}
			});

			//email processing
			final EditText cemail = lchild.findViewById(R.id.fli_email);
			ImageButton mailb = lchild.findViewById(R.id.fli_sendmail);
			mailb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The text is checked on each click, so the value at click time is what gets
					// sent.
					String emailpattern = cemail.getText().toString();
					Pattern pattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
					if (TextUtils.isEmpty(emailpattern) || !pattern.matcher(emailpattern).matches()) {
						Toast.makeText(context, context.getString(R.string.fl_wrongmail), Toast.LENGTH_LONG).show();
					}
					else {
						((FriendLinks)context).sendEmail(curfl.id, emailpattern);
					}
				}
			});
			//sms processing
			final EditText cphone = lchild.findViewById(R.id.fli_phone);
			ImageButton smsb = lchild.findViewById(R.id.fli_sendphone);
			smsb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String phonepattern = cphone.getText().toString();
					// PhoneNumberUtils.isGlobalPhoneNumber accepts an optional leading plus
					// followed by digits, dots and dashes. Spaces or brackets make it fail and
					// show the wrong-phone toast.
					if (TextUtils.isEmpty(phonepattern) || !PhoneNumberUtils.isGlobalPhoneNumber(phonepattern)) {
						Toast.makeText(context, context.getString(R.string.fl_wrongphone), Toast.LENGTH_LONG).show();
					}
					else {
						((FriendLinks)context).sendSMS(curfl.id, phonepattern);
					}
				}
			});

			// Rows are added in list order, so the screen keeps the order in which the server
			// listed the links.
			llinks.addView(lchild);
		}
	}

	/**
	 * Passes the device id and name plus the link's id, name, expiry and limited flag to
	 * AddEditFriendLink. finish() then removes this screen from the back stack.
	 */
	public void editLink(FriendLink curfl) {
		Intent addl = new Intent(context, AddEditFriendLink.class);
		addl.putExtra("devid", sid);
		addl.putExtra("devname", _devname);
		addl.putExtra("flid", curfl.id);
		addl.putExtra("flname", curfl.name);
		addl.putExtra("fldate", curfl.expireDate);
		addl.putExtra("fllimited", curfl.limited);
		startActivity(addl);
		finish();
	}

	/**
	 * Sends the new enabled state of one link. ChangeLinkState shows no progress dialog, so the
	 * switch stays usable while the request runs.
	 */
	public void changeState(boolean isChecked, int flid) {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected())
		{
			String _req = server + "user/friend_enable?";
			try {
				// The char '1' or '0' is appended, so the parameter reads enable=1 or enable=0.
				_req += "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") + "&id=" + String.valueOf(flid) + "&enable=" + (isChecked ? '1' : '0');
			} catch (UnsupportedEncodingException e) {
				Log.d(TAGd, e.toString());
			}
			new ChangeLinkState().execute(_req);
		}
		else Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
	}

	/**
	 * Puts the URL on the clipboard as plain text labelled "FriendLink". Any exception while doing
	 * so shows the failure toast instead of the success toast.
	 */
	public void copyUrlClipboard(String url) {
		try {
			ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("FriendLink", url);

			clipboard.setPrimaryClip(clip);
			Toast.makeText(context, getString(R.string.fli_copylinktoast), Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(context, getString(R.string.fli_copylinkfailtoast), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds a cancelable dialog whose message ends with the link name. The OK handler checks
	 * connectivity and starts RemoveLink with the link id, so the row can be dropped locally once
	 * the server confirms.
	 */
	public void linkDelete(String linkname, final int linkid) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(getString(R.string.fli_deletetitle));
		alertDialog.setMessage(getString(R.string.fli_deletereq) + " " + linkname + "?");
		alertDialog.setCancelable(true);
		alertDialog.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			}
		);
		alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
					if (networkInfo != null && networkInfo.isConnected())
					{
						String _req = server + "user/friend_remove?";
						try {
							_req += "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") + "&id=" + String.valueOf(linkid);
						} catch (UnsupportedEncodingException e) {
							Log.d(TAGd, e.toString());
						}
						new RemoveLink(linkid).execute(_req);

						dialog.dismiss();
					}
					else Toast.makeText(context, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
				}
			}
		);
		// show() returns at once; nothing happens until the user taps a button.
		alertDialog.show();
	}

	/**
	 * The address is URL-encoded too, so characters such as "+" survive in the query string
	 * instead of being read as a space.
	 */
	public void sendEmail(final int linkid, String email) {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected())
		{
			String _req = server + "user/friend_send_email?";
			try {
				// The link id is sent, not the URL; the server works out what to mail from the id.
				_req += "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") + "&id=" + String.valueOf(linkid) + "&email=" + URLEncoder.encode(email, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.d(TAGd, e.toString());
			}
			new SendEmail(email).execute(_req);
		}
		else Toast.makeText(context, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
	}

	/**
	 * The phone number is URL-encoded, so a leading "+" reaches the server intact.
	 */
	public void sendSMS(final int linkid, String phone) {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected())
		{
			String _req = server + "user/friend_send_sms?";
			try {
				_req += "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") + "&id=" + String.valueOf(linkid) + "&phone=" + URLEncoder.encode(phone, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.d(TAGd, e.toString());
			}
			new SendSMS(phone).execute(_req);
		}
		else Toast.makeText(context, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Builds a TLS socket factory whose trust managers accept the certificates in the keystore
	 * loaded from raw resource testcontrol, using the default keystore type. Any failure to open,
	 * load or initialise is thrown to the caller.
	 */
	public SSLSocketFactory soltetixHttpsSocketFactory() throws Exception {
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());

		InputStream caInput = context.getResources().openRawResource(R.raw.testcontrol); // this cert file stored in \app\src\main\res\raw folder path

		trustStore.load(caInput, "".toCharArray());
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(trustStore);

		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

		SSLSocketFactory sf = sslContext.getSocketFactory();
		return sf;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated menu supplies the fl_addlink_menu item handled below.
		getMenuInflater().inflate(R.menu.friendlinks_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The two checks are independent, and the superclass is still called for every item.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		if (item.getItemId() == R.id.fl_addlink_menu) {
			// No link extras are passed, so the editor receives only the device id and name.
			Intent addl = new Intent(context, AddEditFriendLink.class);
			addl.putExtra("devid", sid);
			addl.putExtra("devname", _devname);
			startActivity(addl);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Fetches the device's links and fills friendLinks on the background thread. A non-cancelable
	 * progress dialog covers the request.
	 */
	public class GetFriendLinks extends AsyncTask<String, String, String> {
		/**
		 * Created in onPreExecute and dismissed in onPostExecute.
		 */
		ProgressDialog waitd;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			waitd = new ProgressDialog(context);

			waitd.setMessage(getString(R.string.fl_waitd));
			waitd.setCancelable(false);
			waitd.show();
		}

		@Override
		public String doInBackground(String... params) {
			InputStream in = null;
			int response = -1;

			URL url;
			String result = "OK";

			try {
				url = new URL(params[0]);
				HttpURLConnection conn;
				if (url.toString().contains("https"))
				{
					conn = (HttpURLConnection) url.openConnection();
					((HttpsURLConnection) conn).setRequestMethod("POST");
				}
				else {
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
				}
				// Starts the query
				conn.setReadTimeout(20000);
				conn.setConnectTimeout(25000);
				conn.setDoInput(true);
				Log.d(TAGd, "send friend_list request");
				conn.connect();
				response = conn.getResponseCode();
				// Any status other than 200 is returned as its number, for example "404", which
				// onPostExecute treats as a generic error.
				if (response == HttpURLConnection.HTTP_OK) {
					in = conn.getInputStream();
					Log.d(TAGd, "got response on friend_list" + String.valueOf(response));

					InputStreamReader isr = new InputStreamReader(in, "UTF-8");
					JsonReader reader = new JsonReader(isr);
					// The expected shape is an object with "code" and "links". "links" is itself
					// an object whose values are link objects; their keys are ignored. Unknown
					// fields and any non-object values are skipped.
					reader.beginObject();

					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("code")) {
							// Gson's nextString also accepts a JSON number, so the code may arrive
							// either quoted or unquoted.
							result = reader.nextString();
							// server code 1001 means success
							if (result.equals("1001"))
								result = "OK";
						}
						else if (name.equals("links")) {
							if (reader.peek() == JsonToken.BEGIN_OBJECT) {
								reader.beginObject();
								// The list is replaced only when "links" is an object; otherwise
								// friendLinks keeps its previous value, possibly null.
								friendLinks = new ArrayList<FriendLink>();
								while (reader.hasNext()) {
									if (reader.peek() == JsonToken.BEGIN_OBJECT) {
										reader.beginObject();
										FriendLink _link = new FriendLink();
										while (reader.hasNext()) {
											String dname = reader.nextName();
											if (dname.equals("id"))
												_link.id = reader.nextInt();
											else if (dname.equals("URL"))
												_link.url = reader.nextString();
											else if (dname.equals("state"))
												_link.state = reader.nextInt();
											else if (dname.equals("name"))
												_link.name = reader.nextString();
											else if (dname.equals("expire_date"))
												_link.expireDate = reader.nextString();
											else if (dname.equals("limited"))
												_link.limited = reader.nextInt();
											else
												reader.skipValue();
										}
										// Fields missing from a link keep FriendLink's default
										// values.
										friendLinks.add(_link);
										reader.endObject();
									} else reader.skipValue();
								}
								reader.endObject();
							} else reader.skipValue();
						} else reader.skipValue();
					}
					reader.endObject();
					reader.close();
					// Returns the last code seen. If the response has no "code" field, the result
					// stays "OK".
					return (result);
				} else {
					return (String.valueOf(response));
				}
			} catch (Exception e) {
				Log.d(TAGd, e.toString());
			} finally {
				// The dialog is dismissed here only once a stream was opened; onPostExecute
				// dismisses it again, which also covers the error paths.
				if (in != null) {
					waitd.dismiss();
				}
			}
			// Reached only after an exception was caught above.
			return "error.invalid url";
		}



		@Override
		public void onPostExecute(String result) {
			if(waitd != null)waitd.dismiss();
			// Rows are drawn only for "OK" with a non-null list. "3112" gets its own message, and
			// every other code, HTTP status or "error.invalid url" gets the generic one.
			if (result.equals("OK")) {
				if(friendLinks != null) {
					fillLinks();
				}

			} else {
				if(result.equals("3112")) {
					Toast.makeText(context, getString(R.string.ec3112), Toast.LENGTH_LONG).show();
				}
				else Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Sends an enable or disable request. On any result other than "OK" it shows an error and
	 * calls getLinks, so every switch is redrawn from the server's state.
	 */
	public class ChangeLinkState extends AsyncTask<String, String, String> {
		@Override
		public String doInBackground(String... params) {
			InputStream in = null;
			int response = -1;

			URL url;
			String result = "OK";

			try {
				url = new URL(params[0]);
				HttpURLConnection conn;
				if (url.toString().contains("https"))
				{
					conn = (HttpURLConnection) url.openConnection();
					((HttpsURLConnection) conn).setRequestMethod("POST");
				}
				else {
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
				}
				// Starts the query
				conn.setReadTimeout(20000);
				conn.setConnectTimeout(25000);
				conn.setDoInput(true);
				Log.d(TAGd, "send friendlink_enable request");
				conn.connect();
				response = conn.getResponseCode();
				if (response == HttpURLConnection.HTTP_OK) {
					in = conn.getInputStream();
					Log.d(TAGd, "got response on friend_enable " + String.valueOf(response));

					InputStreamReader isr = new InputStreamReader(in, "UTF-8");
					JsonReader reader = new JsonReader(isr);
					reader.beginObject();

					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("code")) {
							result = reader.nextString();
							// server code 1001 means success
							if (result.equals("1001"))
								result = "OK";
						}
						else reader.skipValue();
					}
					reader.endObject();
					reader.close();
					return (result);
				} else {
					return (String.valueOf(response));
				}
			} catch (Exception e) {
				Log.d(TAGd, e.toString());
			}
			return "error.invalid url";
		}



		@Override
		public void onPostExecute(String result) {
			Log.d(TAGd, "friend_link enable result:" + result);
			if (!result.equals("OK")) {
				Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
				getLinks(sid);
			}
		}

	}

	/**
	 * Deletes a link on the server. On success it removes the entry with the same id from
	 * friendLinks and redraws the list.
	 */
	public class RemoveLink extends AsyncTask<String, String, String> {
		ProgressDialog waitd;
		/**
		 * Id supplied by linkDelete, matched against friendLinks once the server confirms.
		 */
		int link_id;

		public RemoveLink(int link_id) {
			this.link_id = link_id;
		}

		@Override
		public void onPreExecute() {
			waitd = new ProgressDialog(context);
			waitd.setCancelable(false);
			waitd.setMessage(getString(R.string.fl_waitd));
			waitd.show();
		}

		@Override
		public String doInBackground(String... params) {
			InputStream in = null;
			int response = -1;

			URL url;
			String result = "OK";

			try {
				url = new URL(params[0]);
				HttpURLConnection conn;
				if (url.toString().contains("https"))
				{
					conn = (HttpURLConnection) url.openConnection();
					((HttpsURLConnection) conn).setRequestMethod("POST");
				}
				else {
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
				}
				// Starts the query
				conn.setReadTimeout(20000);
				conn.setConnectTimeout(25000);
				conn.setDoInput(true);
				Log.d(TAGd, "send friendlink_remove request");
				conn.connect();
				response = conn.getResponseCode();
				if (response == HttpURLConnection.HTTP_OK) {
					in = conn.getInputStream();
					Log.d(TAGd, "got response on friend_remove " + String.valueOf(response));

					InputStreamReader isr = new InputStreamReader(in, "UTF-8");
					JsonReader reader = new JsonReader(isr);
					reader.beginObject();

					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("code")) {
							result = reader.nextString();
							// server code 1001 means success
							if (result.equals("1001"))
								result = "OK";
						}
						else reader.skipValue();
					}
					reader.endObject();
					reader.close();
					return (result);
				} else {
					return (String.valueOf(response));
				}
			} catch (Exception e) {
				Log.d(TAGd, e.toString());
			} finally {
				if (in != null) {
					waitd.dismiss();
				}
			}
			return "error.invalid url";
		}



		@Override
		public void onPostExecute(String result) {
			waitd.dismiss();
			Log.d(TAGd, "friend_link remove result:" + result);
			if (result.equals("OK")) {
				//search link id and remove it from array
				for (int i = 0; i < friendLinks.size(); i++) {
					if (friendLinks.get(i).id == link_id) {
						friendLinks.remove(i);
						fillLinks();
						return;
					}
				}
			} else {
				Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Asks the server to email a link. The progress dialog covers the request, and emailstr is
	 * kept so the success toast can name the address.
	 */
	public class SendEmail extends AsyncTask<String, String, String> {
		ProgressDialog waitd;
		String emailstr;

		public SendEmail(String emailstr) {
			super();
			this.emailstr = emailstr;

		}

		@Override
		public void onPreExecute() {
			waitd = new ProgressDialog(context);
			waitd.setCancelable(false);
			waitd.setMessage(getString(R.string.fl_waitd));
			waitd.show();
		}

		@Override
		public String doInBackground(String... params) {
			InputStream in = null;
			int response = -1;

			URL url;
			String result = "OK";

			try {
				url = new URL(params[0]);
				HttpURLConnection conn;
				if (url.toString().contains("https"))
				{
					conn = (HttpURLConnection) url.openConnection();
					((HttpsURLConnection) conn).setRequestMethod("POST");
				}
				else {
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
				}
				// Starts the query
				conn.setReadTimeout(20000);
				conn.setConnectTimeout(25000);
				conn.setDoInput(true);
				Log.d(TAGd, "send friendlink_sendEmail request");
				conn.connect();
				response = conn.getResponseCode();
				if (response == HttpURLConnection.HTTP_OK) {
					in = conn.getInputStream();
					Log.d(TAGd, "got response on friend_sendEmail " + String.valueOf(response));

					InputStreamReader isr = new InputStreamReader(in, "UTF-8");
					JsonReader reader = new JsonReader(isr);
					reader.beginObject();

					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("code")) {
							result = reader.nextString();
							// server code 1001 means success
							if (result.equals("1001"))
								result = "OK";
						}
						else reader.skipValue();
					}
					reader.endObject();
					reader.close();
					return (result);
				} else {
					return (String.valueOf(response));
				}
			} catch (Exception e) {
				Log.d(TAGd, e.toString());
			} finally {
				if (in != null) {
					waitd.dismiss();
				}
			}
			return "error.invalid url";
		}



		@Override
		public void onPostExecute(String result) {
			waitd.dismiss();
			Log.d(TAGd, "friend_link sendEmail result:" + result);
			if (result.equals("OK")) {
				Toast.makeText(context, getString(R.string.fl_emailsended) + " " + emailstr, Toast.LENGTH_LONG).show();
			} else {
				// Codes 2105 and 2106 have their own messages; every other failure shows the
				// generic error.
				if(result.equals("2105"))
					Toast.makeText(context, getString(R.string.ec2105), Toast.LENGTH_LONG).show();
				else if(result.equals("2106"))
					Toast.makeText(context, getString(R.string.ec2106), Toast.LENGTH_LONG).show();
				else Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Asks the server to text a link. phonenum is kept for the success toast, and message holds
	 * any string "response" field, which is written only to the log.
	 */
	public class SendSMS extends AsyncTask<String, String, String> {
		ProgressDialog waitd;
		String phonenum, message ="";

		public SendSMS(String phonenum) {
			super();
			this.phonenum = phonenum;

		}

		@Override
		public void onPreExecute() {
			waitd = new ProgressDialog(context);
			waitd.setCancelable(false);
			waitd.setMessage(getString(R.string.fl_waitd));
			waitd.show();
		}

		@Override
		public String doInBackground(String... params) {
			InputStream in = null;
			int response = -1;

			URL url;
			String result = "OK";

			try {
				url = new URL(params[0]);
				HttpURLConnection conn;
				if (url.toString().contains("https"))
				{
					conn = (HttpURLConnection) url.openConnection();
					((HttpsURLConnection) conn).setRequestMethod("POST");
				}
				else {
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
				}
				// Starts the query
				conn.setReadTimeout(20000);
				conn.setConnectTimeout(25000);
				conn.setDoInput(true);
				Log.d(TAGd, "send friendlink_sendSMS request");
				conn.connect();
				response = conn.getResponseCode();
				if (response == HttpURLConnection.HTTP_OK) {
					in = conn.getInputStream();
					Log.d(TAGd, "got response on friend_sendSMS " + String.valueOf(response));

					InputStreamReader isr = new InputStreamReader(in, "UTF-8");
					JsonReader reader = new JsonReader(isr);
					reader.beginObject();

					while (reader.hasNext()) {
						String name = reader.nextName();
						if (name.equals("code")) {
							result = reader.nextString();
							// server code 1001 means success
							if (result.equals("1001"))
								result = "OK";
						}
						else if(name.equals("response")) {
							// A "response" value that is not a string is skipped, so message stays
							// empty.
							if (reader.peek() == JsonToken.STRING) {
								message = reader.nextString();
							}
							else reader.skipValue();
						}
						else reader.skipValue();

					}
					reader.endObject();
					reader.close();
					return (result);
				} else {
					return (String.valueOf(response));
				}
			} catch (Exception e) {
				Log.d(TAGd, e.toString());
			} finally {
				if (in != null) {
					waitd.dismiss();
				}
			}
			return "error.invalid url";
		}



		@Override
		public void onPostExecute(String result) {
			waitd.dismiss();
			Log.d(TAGd, "friend_link sendEmail result:" + result + " message:" + message);
			if (result.equals("OK")) {
				Toast.makeText(context, getString(R.string.fl_phonesended) + " " + phonenum, Toast.LENGTH_LONG).show();
			} else {
				// Codes 2103, 1012, 2104 and 2003 each have their own message; any other failure
				// shows the generic error.
				if(result.equals("2103"))
					Toast.makeText(context, getString(R.string.ec2103), Toast.LENGTH_LONG).show();
				else if(result.equals("1012"))
					Toast.makeText(context, getString(R.string.ec1012), Toast.LENGTH_LONG).show();
				else if(result.equals("2104"))
					Toast.makeText(context, getString(R.string.ec2104), Toast.LENGTH_LONG).show();
				else if(result.equals("2003"))
					Toast.makeText(context, getString(R.string.ec2003), Toast.LENGTH_LONG).show();
				else Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
			}
		}

	}


}
