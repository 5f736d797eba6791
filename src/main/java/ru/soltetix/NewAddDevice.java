/*
 * Lets the user register a tracking device with the monitoring server. onCreate localizes the
 * screen, fills the model, marker colour and marker icon spinners, and loads the account's group
 * tree so a parent node can be picked. btnclick builds a form string in datares through
 * getNewDevData, may ask for a PIN save mode, and passes the string to addnewDev or editnewDev,
 * each of which starts an addDevTask. The reply code decides the next step: open the main screen,
 * offer to re-send as an edit with the returned device id, or open CanDelegateDialog, whose
 * password leads to onCanDelegateSend and addDelegateTask. Every AsyncTask shares the waitd
 * progress dialog and uses credentials loaded from shared preferences in onCreate, and device
 * models are cached in the newdevtypes table and fetched only when it is empty.
 */
package ru.soltetix;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import ru.soltetix.DB.SolteTixDB;
import ru.soltetix.DB.NewDeviceType;
import ru.soltetix.DB.StructNode;
import ru.soltetix.utils.JsonHelper;
import ru.soltetix.utils.LanguageSelector;

// класс-активность для добавления нового устройства

public class NewAddDevice extends AppCompatActivity {

	private static final String TAGd = "adddevact";

	/**
	 * Credentials and base URL, read from shared preferences in onCreate. getGroupTree,
	 * getDevTypes, addnewDev, editnewDev and readdnewDev append api_key as stored and user_pwd
	 * URL-encoded, and onCanDelegateSend sends user_login as the logins field.
	 */
	public String api_key = "";
	public String user_pwd = "";
	public String user_login = "";
	public String server = "";
	/**
	 * Derived from server by replacing "/v1/" with "/v1.3/", so a base URL ending in /v1/ ends in
	 * /v1.3/ here, and a base without that text is copied unchanged. Only getGroupTree uses it.
	 */
	public String serverV13 = ""; // для работы с API нужного уровня

	/**
	 * One progress dialog shared by all four AsyncTasks: each onPreExecute stores a new dialog
	 * here, each onPostExecute dismisses the one stored at that moment, and onDestroy dismisses
	 * the last one.
	 */
	ProgressDialog waitd;
	/**
	 * Set to this activity in onCreate; the adapters use it for resources, and the static
	 * CanDelegateDialog casts it back to NewAddDevice to call onCanDelegateSend.
	 */
	public static Context context;// контекст для вызова из статических методов
	/**
	 * Top-level nodes of the group tree. getGroupTreeRequest replaces this list on the worker
	 * thread only when the reply has an objects array, and getGroupTreeTask.onPostExecute reads it
	 * to build the tree rows.
	 */
	public ArrayList<StructNode> structura;

    /**
     * Form string for device_add and device_edit. Once filled it starts with '&', so it can be
     * appended straight after the pwd parameter. getNewDevData resets and rebuilds it, and the PIN
     * dialog buttons append a pin_save_mode before sending.
     */
    String datares = "";
    /**
     * Server id from the last device_add or device_edit reply that carried a numeric device_id. It
     * stays -1 until then, and readdnewDev sends nothing while it is -1.
     */
    int newdevid = -1;

	/**
	 * The adapter's cursor over newdevtypes is requeried after a model download and closed in
	 * onDestroy.
	 */
	NewModelAdapter modelAdapter; // для выбора модели устройства
	MarkerTypeAdapter mtAdapter;
	/**
	 * Starts at 0, the sid of the root label, and is sent as parent_id. A tap on a tree row
	 * replaces it with that row's server id.
	 */
	long selectedParent = 0; // выбранный родительский узел в дереве

	/**
	 * Kept so addDelegateTask can close the dialog after a successful delegation.
	 */
	CanDelegateDialog canDelegateDialog = null; // диалог для отправки запроса на делегирование

	/**
	 * Set by replies 3109, 3110 and 3111; while it is true, btnclick sends through editnewDev
	 * instead of addnewDev.
	 */
	private boolean editMode = false;


	/**
	 * The order matters: the locale is applied to the resources before setContentView, so the
	 * layout and every getString below use the stored language. That stored value is an index into
	 * locale_list, and when none is stored LanguageSelector derives it from the system language.
	 * The same index later picks span offsets for the localized hint strings. The method ends by
	 * starting the tree download, and it first queues the model download if the cached table is
	 * empty.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		SharedPreferences load = getSharedPreferences(getString(R.string.preference_file_key),Context.MODE_PRIVATE);
		Resources res = getResources();
		Configuration conf  = res.getConfiguration();

		int selectedLang = load.getInt("language", new LanguageSelector(this).matchLangLocale(conf.locale.getLanguage()));
		Locale locale = new Locale(getResources().getStringArray(R.array.locale_list)[selectedLang]);

		conf.locale = locale;
		res.updateConfiguration(conf, res.getDisplayMetrics());

		setContentView(R.layout.newadddevice);

		MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.newad_activity_title);

		context = this;

		SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key),Context.MODE_PRIVATE);

		api_key = sharedPref.getString("api_key", "");
		user_login = sharedPref.getString("user_login", "");
		user_pwd = sharedPref.getString("user_pwd", "");
		server = sharedPref.getString("server", getString(R.string.newhost));
		serverV13 = server.replace("/v1/","/v1.3/");

		SpannableString prewarning = new SpannableString(getString(R.string.newad_prewarning));

		// Clickable part of the warning text. A tap opens a title-less dialog with a transparent
		// window, showing the card drawable stretched to fill it. The underline is switched off,
		// so only the colour span marks the link.
		ClickableSpan clickspan = new ClickableSpan() {
			@Override
			public void onClick(View textView) {

				Dialog dialog = new Dialog(context);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
						android.graphics.Color.TRANSPARENT));

				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface arg0) {
					}
				});

				ImageView cardView = new ImageView(context);
				cardView.setImageDrawable(getResources().getDrawable(R.drawable.soltetix_card));
				dialog.addContentView(cardView, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));

				dialog.show();
			}

			@Override
			public void updateDrawState(TextPaint ds) {// override updateDrawState
				super.updateDrawState(ds);
				ds.setUnderlineText(false); // set to false to remove underline
			}
		};

		ForegroundColorSpan newspan = new ForegroundColorSpan(getResources().getColor(R.color.text_link));


		// Same language index as the one applied to the locale above; here it only selects span
		// positions.
		int lang = sharedPref.getInt("language", new LanguageSelector(context).matchLangLocale( res.getConfiguration().locale.getLanguage() ));

		// The offsets are character positions inside the localized newad_prewarning text, one pair
		// per language index, and they must follow any edit of that string. A language index other
		// than 0 or 1 gets no link. setSpan throws IndexOutOfBoundsException if an end offset
		// passes the text's length.
		switch (lang){

			case 0:
				prewarning.setSpan(clickspan, 252, 267, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				prewarning.setSpan(newspan, 252, 267, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

				break;

			case 1:
				prewarning.setSpan(clickspan, 201, 216, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				prewarning.setSpan(newspan, 201, 216, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

				break;
		}

		SpannableString prewarning2 = new SpannableString(getString(R.string.newad_prewarning2));
		// Bolds the first nine characters of the second warning string in every language.
		prewarning2.setSpan(new StyleSpan(Typeface.BOLD), 0, 9, 0);


        SpannableString iconHint = new SpannableString(getString(R.string.newad_icon_hint3)); // значок маркера


        // The marker image is drawn at 27 by 27 pixels and replaces one character of the icon
        // hint, aligned to the text baseline.
        Drawable marker0 = getResources().getDrawable(R.drawable.marker_0_2);
        marker0.setBounds(0,0,27,27);
        ImageSpan markspan = new ImageSpan(marker0, ImageSpan.ALIGN_BASELINE);


		// The replaced character sits at a different position for language indexes 0, 1 and 2. Any
		// other index leaves the hint without an image.
		switch (lang){

			case 0:
                iconHint.setSpan(markspan,6,7,Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				break;

			case 1:
                iconHint.setSpan(markspan,8,9,Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				break;

			case 2:
                iconHint.setSpan(markspan,16,17,Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				break;

		}

		((TextView) findViewById(R.id.newad_icon_hint)).setText(iconHint);

		((TextView) findViewById(R.id.newad_prewarning)).setText(TextUtils.concat(prewarning, "\n", prewarning2));

		((TextView) findViewById(R.id.newad_prewarning)).setMovementMethod(LinkMovementMethod.getInstance());
		((TextView) findViewById(R.id.newad_prewarning)).setHighlightColor(Color.TRANSPARENT);


		((CheckBox)findViewById(R.id.newed_autooff)).setVisibility(View.GONE);


		// Opens the database that theDB holds until onDestroy. When newdevtypes has no rows the
		// model list is downloaded, and getDevsTypesTask requeries this still-empty cursor once
		// the rows are stored.
		theDB = new SolteTixDB(context);
		Cursor cu = theDB.db.query("newdevtypes", null, null, null, null, null, null);
		if(cu.getCount() == 0){getDevTypes();}

		modelAdapter = new NewModelAdapter(this,cu);
		Spinner dtypes = (Spinner) findViewById(R.id.newad_spmodel);
		dtypes.setAdapter(modelAdapter);

		dtypes.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

				// Here l is the row id the model adapter reports for the chosen item, and the
				// listed ids are the models with a second phone number. getNewDevData checks the
				// same list, so both places must change together. For these models the second
				// phone field and its labels appear, and the first label switches to the numbered
				// title.
				if (l == 14 || l == 17 || l == 21 || l == 22 || l == 23 || l == 24 || l == 26){ // модели со вторым номером телефона

					findViewById(R.id.newad_etphone2).setVisibility(View.VISIBLE);
					findViewById(R.id.newad_phone_bottom2).setVisibility(View.VISIBLE);
					findViewById(R.id.newad_phone_head2).setVisibility(View.VISIBLE);

					((TextView)findViewById(R.id.newad_phone_head)).setText(getString(R.string.newed_phonenum1_title));

				} else {

					findViewById(R.id.newad_etphone2).setVisibility(View.GONE);
					findViewById(R.id.newad_phone_bottom2).setVisibility(View.GONE);
					findViewById(R.id.newad_phone_head2).setVisibility(View.GONE);

					((TextView)findViewById(R.id.newad_phone_head)).setText(getString(R.string.newad_lblphone));

				}

			}

			// With no selection the form falls back to the single-phone layout.
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

				findViewById(R.id.newad_etphone2).setVisibility(View.GONE);
				findViewById(R.id.newad_phone_bottom2).setVisibility(View.GONE);
				findViewById(R.id.newad_phone_head2).setVisibility(View.GONE);

				((TextView)findViewById(R.id.newad_phone_head)).setText(getString(R.string.newad_lblphone));

			}
		});


		// Position p of the colour spinner is drawn from the colour resource named marker_color
		// plus p, so the marker_colors array only sets the number of rows. Every position needs a
		// matching resource; otherwise getIdentifier returns 0 and getColor throws
		// Resources.NotFoundException.
		String[]colors = getResources().getStringArray(R.array.marker_colors);
		MarkerColorAdapter mcAdapter = new MarkerColorAdapter(NewAddDevice.context,R.layout.new_markercolor_item,colors);
		((Spinner)findViewById(R.id.newad_cspinner)).setAdapter(mcAdapter);
		((Spinner)findViewById(R.id.newad_cspinner)).setSelection(0);


		((Spinner)findViewById(R.id.newad_cspinner)).setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			// A new colour redraws the icon spinner, because MarkerTypeAdapter reads the colour
			// position each time it builds a row. mtAdapter is looked up when the callback runs,
			// not when it is registered.
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                int savPos = ((Spinner) findViewById(R.id.newad_tspinner)).getSelectedItemPosition();


                mtAdapter.notifyDataSetChanged();

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Twenty-six icon positions. The strings only size the adapter: with colour c, position p
		// shows drawable marker_c_p, so every colour needs all 26 drawables.
		String[]markerTypes = {"0","1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17","18","19","20","21","22","23","24","25"};

		mtAdapter = new MarkerTypeAdapter(NewAddDevice.context,R.layout.new_marker_item,markerTypes);
		((Spinner)findViewById(R.id.newad_tspinner)).setAdapter(mtAdapter);
		((Spinner)findViewById(R.id.newad_tspinner)).setSelection(0);

		// Starts the tree download; the tree rows are added when the reply arrives.
		getGroupTree();

	}

	/**
	 * Draws the closed spinner and its drop-down rows as a plain colour swatch. The text of the
	 * strings is never shown, and only the row position picks the colour.
	 */
	public class MarkerColorAdapter extends ArrayAdapter{

		private LayoutInflater mInflater;
		private String[] colorslist;

		public MarkerColorAdapter(Context ctx,int resource,String[] list){
			super(ctx,resource,list);
			mInflater = (LayoutInflater) LayoutInflater.from(ctx);
			colorslist = list;
		}


		@Override
		public View getView(int pos,View view,ViewGroup parent){
            view = mInflater.inflate(R.layout.new_markercolor_item, parent, false);

            TextView tv = (TextView)view.findViewById(R.id.newad_marker_color);

			tv.setBackgroundColor(context.getResources().getColor(context.getResources().getIdentifier("marker_color" + String.valueOf(pos), "color", context.getPackageName())));

            return view;
        }

        @Override
        public View getDropDownView(int pos,View view,ViewGroup parent){

            view = mInflater.inflate(R.layout.new_markercolor_item, parent, false);

            TextView tv = (TextView)view.findViewById(R.id.newad_marker_color);

			tv.setBackgroundColor(context.getResources().getColor(context.getResources().getIdentifier("marker_color" + String.valueOf(pos), "color", context.getPackageName())));

            return view;
        }

	}


	/**
	 * Shows the marker drawable for the current colour and the row's icon position. Because the
	 * colour comes from the other spinner at draw time, notifyDataSetChanged is enough to recolour
	 * every row. Example: colour position 3 with row 5 loads marker_3_5.
	 */
	public class MarkerTypeAdapter extends ArrayAdapter{

		private LayoutInflater mInflater;

		public MarkerTypeAdapter(Context ctx,int resource,String[] list){
			super(ctx,resource,list);
			mInflater = (LayoutInflater) LayoutInflater.from(ctx);
		}


		@Override
		public View getView(int pos,View view,ViewGroup parent){
            view = mInflater.inflate(R.layout.new_marker_item, parent, false);

            int selectedD = ((Spinner)findViewById(R.id.newad_cspinner)).getSelectedItemPosition();

            ImageView tv = (ImageView)view.findViewById(R.id.newad_marker_type);
            tv.setImageDrawable(context.getResources().getDrawable(context.getResources().getIdentifier("marker_"+String.valueOf(selectedD)+"_"+String.valueOf(pos), "drawable", context.getPackageName())));

            return view;
        }

        @Override
        public View getDropDownView(int pos,View view,ViewGroup parent){

            view = mInflater.inflate(R.layout.new_marker_item, parent, false);

            int selectedD = ((Spinner)findViewById(R.id.newad_cspinner)).getSelectedItemPosition();

            ImageView tv = (ImageView)view.findViewById(R.id.newad_marker_type);
            tv.setImageDrawable(context.getResources().getDrawable(context.getResources().getIdentifier("marker_"+String.valueOf(selectedD)+"_"+String.valueOf(pos), "drawable", context.getPackageName())));

            return view;
        }

	}


	/**
	 * Tree row that keeps its node's server id in sid. sid is -1 until set, 0 for the root label
	 * and the node's server_id otherwise, and the tap listener copies it into selectedParent.
	 */
	protected class NodeTextView extends TextView{

		long sid;

		public NodeTextView(Context context) {

			super(context);

			super.setSingleLine(true);
			super.setEllipsize(TextUtils.TruncateAt.END);
			super.setMinEms(4);
			
            // Before API 23 the medium device-default text appearance is applied through the older
            // two-argument setter; newer versions keep the default appearance.
            if (Build.VERSION.SDK_INT < 23) {

                super.setTextAppearance(context,android.R.style.TextAppearance_DeviceDefault_Medium);

            }
			

			sid = -1;

		}

	}


	/**
	 * Adds a node and then, depth first, its subnodes as flat rows of the single newad_tree_lay
	 * container, with the left margin showing depth. A node whose type is 0 or less is skipped
	 * with its whole subtree. Children get 15 more pixels until the parent's margin passes 200,
	 * then 5 more. From a root at 20 the margins run 35, 50 and on to 200, then 215, 220 and 225.
	 */
	public void addToTree(StructNode sn,int layout_margin){ // добавляем на экран элемент структуры

		if(sn.type >0){

			NodeTextView tv = new NodeTextView(context);
			tv.sid  = sn.server_id;
			tv.setText(getString(R.string.ag_prefix) + " " + sn.descr);
			tv.setTextColor(getResources().getColor(R.color.text_black));

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.setMargins(layout_margin,3,5,3);
			tv.setLayoutParams(lp);

			tv.setOnClickListener(this.treeNodeOnClickListener);

			((LinearLayout)findViewById(R.id.newad_tree_lay)).addView(tv);

			if (sn.subnodes != null) for(int i=0;i<sn.subnodes.size();++i){

				if(layout_margin >200){
					addToTree(sn.subnodes.get(i), layout_margin + 5);
				}
				else {
					addToTree(sn.subnodes.get(i), layout_margin + 15);
				}
			}

		}
	}

	/**
	 * All tree rows, the root label included, live in the same LinearLayout, so whitening the
	 * siblings clears the highlight from the whole tree before the tapped row is marked. The row's
	 * sid becomes the parent_id sent with the new device.
	 */
	public View.OnClickListener treeNodeOnClickListener = new View.OnClickListener() {
		public void onClick(View arg0) {

			selectedParent = ((NodeTextView)arg0).sid;

			// найдём все соседние элементы и сбросим фон

			ViewGroup vg = (ViewGroup)arg0.getParent();

			for(int i=0;i<vg.getChildCount();++i){
				vg.getChildAt(i).setBackgroundColor(Color.parseColor("#ffffff"));
			}

			// выделим поле уровня в котором находимся

			arg0.setBackgroundColor(getResources().getColor(R.color.ag_parent_select));

			Log.d(TAGd,"parent selected:"+String.valueOf(((NodeTextView)arg0).sid));

		}
	};


	/**
	 * Reads the fields of one tree object whose opening brace the caller has already consumed; the
	 * caller then calls endObject. The objects array is read recursively, one call per nested
	 * object. Entries that are not objects and unknown names are skipped, and a node without an
	 * objects array keeps subnodes null. On a parse error the exception is logged, the reader is
	 * passed to JsonHelper.skipRestOfObject, and null is returned, which the caller leaves out of
	 * its list.
	 */
	private StructNode getNextStructNode(JsonReader reader){

		StructNode structNode = new StructNode();


		try{

			while (reader.hasNext()) {

				String curname = reader.nextName();

				if (curname.equals("server_device_id")) {
					structNode.server_id = reader.nextInt();
				} else if (curname.equals("parent_id")) {
					structNode.parent_id = reader.nextInt();
				} else if (curname.equals("descr")) {
					structNode.descr = reader.nextString();
				} else if (curname.equals("type")) {
					structNode.type = reader.nextInt();
				} else if (curname.equals("level")) {
					structNode.level = reader.nextInt();
				} else if (curname.equals("objects_count")) {
					structNode.subcount = reader.nextInt();
				} else 	if (curname.equals("objects")) {

					if (reader.peek() == JsonToken.BEGIN_ARRAY) {

						structNode.subnodes = new ArrayList<StructNode>();

						reader.beginArray();

						while (reader.hasNext()) {

							if (reader.peek() == JsonToken.BEGIN_OBJECT) {

								StructNode subnode = new StructNode();
								subnode = null;

								reader.beginObject();

								subnode = getNextStructNode(reader);

								reader.endObject();

								if(subnode != null){
									structNode.subnodes.add(subnode);
								}

							} else {
								reader.skipValue();
							}

						}

						reader.endArray();

					} else {
						reader.skipValue();
					}

				} else {
					reader.skipValue();
				}
			}

			return structNode;

		}
		catch (Exception e){

			Log.d(TAGd,"exception during structure reading:"+e.toString());

			JsonHelper.skipRestOfObject(reader);

			return null;

		}

	}


	/**
	 * Splits the prepared URL at '?' and posts the query part as the body to the path part. It
	 * returns the reply's code field, or an empty string when the reply has none. A status other
	 * than 200, or any exception, gives "error.invalid url"; that includes a URL without '?',
	 * where reqs[1] does not exist. While reading, it may replace structura with the parsed
	 * top-level nodes.
	 */
	private String getGroupTreeRequest(String sparams) throws IOException {

		Log.d(TAGd,"get tree request begin");

		InputStream in = null;
		int response = -1;

		String errorCode = "";

		try {

			String reqs[] = sparams.split("\\?");

			URL url = new URL(reqs[0]);

			HttpURLConnection huc;

			if (url.toString().contains("https")) {
				huc = (HttpsURLConnection) url.openConnection();
				((HttpsURLConnection) huc).setRequestMethod("POST");
			} else {
				huc = (HttpURLConnection) url.openConnection();
				((HttpURLConnection) huc).setRequestMethod("POST");
			}

			// 20000 ms is a 20-second read limit, and 25000 ms gives 25 seconds to connect.
			huc.setReadTimeout(20000);// миллисекунды
			huc.setConnectTimeout(25000);
			huc.setDoInput(true);
			huc.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream(huc.getOutputStream());
			wr.writeBytes(reqs[1]);
			wr.flush();
			wr.close();


			response = ((HttpURLConnection) huc).getResponseCode();

			// Only a 200 reply is parsed; any other status is reported as the same generic error
			// as a broken URL.
			if (response != HttpURLConnection.HTTP_OK) {
				Log.d(TAGd,"deleg request error");
				errorCode = "error.invalid url";
			}
			else {
				in = huc.getInputStream();

				InputStreamReader isr = new InputStreamReader(in, "UTF-8");
				com.google.gson.stream.JsonReader json_reader = new com.google.gson.stream.JsonReader(isr);

				json_reader.beginObject();

				while (json_reader.hasNext()) {
					String name = json_reader.nextName();
					if(name.equals("code")){
						errorCode = json_reader.nextString();
					} else	if (name.equals("objects")) {

						// structura is replaced only when "objects" is an array. Non-object array
						// items are skipped.
						if (json_reader.peek() == JsonToken.BEGIN_ARRAY) {

							structura = new ArrayList<StructNode>();

							json_reader.beginArray();

							while (json_reader.hasNext()) {

								if (json_reader.peek() == JsonToken.BEGIN_OBJECT) {

									StructNode root_item = new StructNode();
									root_item = null;

									json_reader.beginObject();

									root_item = getNextStructNode(json_reader);

									json_reader.endObject();

									if (root_item != null) {
										structura.add(root_item);
									}

								} else {
									json_reader.skipValue();
								}

							}

							json_reader.endArray();

						} else {
							json_reader.skipValue();
						}
					}
					else {
						json_reader.skipValue();
					}

				}

				json_reader.endObject();

				json_reader.close();
			}

		} catch (Exception e) {

			if (in != null) {
				in.close();
			}

			return "error.invalid url";

		} finally {

			if (in != null) {
				in.close();
			}

		}


		return errorCode;
	}


	/**
	 * Shows a progress dialog that cannot be cancelled, runs getGroupTreeRequest off the UI
	 * thread, and builds the tree on the UI thread. Code 1001 adds the root label with sid 0,
	 * highlighted while selectedParent is still 0, followed by every top-level node at margin 20.
	 * Code 2001 shows its own message, and any other result shows the generic error.
	 */
	public class getGroupTreeTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

			waitd = new ProgressDialog(NewAddDevice.context);
			waitd.setMessage(getString(R.string.ag_tree_loading));
			waitd.setCancelable(false);

			waitd.show();

		}

		@Override
		protected String doInBackground(String... params) {

			try {

				return getGroupTreeRequest(params[0]);

			} catch (IOException e) {

				if(waitd.isShowing()){
					waitd.dismiss();
				}

				return "error.invalid url";
			}

		}

		@Override
		protected void onPostExecute(String result) {

			if(waitd != null){
				waitd.dismiss();
			}

			if(result.equals("1001")){


                NodeTextView tv = new NodeTextView(context);
                tv.setText(getString(R.string.ag_rootnode_lbl));
                tv.setTextColor(getResources().getColor(R.color.text_black));
                tv.sid = 0;

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(5,3,5,3);
                tv.setLayoutParams(lp);

                tv.setOnClickListener(treeNodeOnClickListener);

                ((LinearLayout)findViewById(R.id.newad_tree_lay)).addView(tv);

				if(selectedParent == 0){
					tv.setBackgroundColor(getResources().getColor(R.color.ag_parent_select));
				}


				if(structura != null && structura.size() != 0) {
					for (int i = 0; i < structura.size(); ++i) {
						addToTree(structura.get(i), 20);
					}
				}

			}
			else if(result.equals("2001"))
			{
				Toast.makeText(NewAddDevice.context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(NewAddDevice.context, getString(R.string.ec), Toast.LENGTH_LONG).show();
			}

			Log.d(TAGd,result);

		}
	}


	/**
	 * Runs only with a connected active network; otherwise it shows the offline toast. The tree
	 * endpoint is addressed on serverV13. THREAD_POOL_EXECUTOR lets this task run alongside the
	 * model download, which is started with execute().
	 */
	public void getGroupTree(){

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isConnected()) {

			String dataurl = serverV13 + "monitoring/state?";
			try {
				dataurl += "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8");
			}
			catch(UnsupportedEncodingException e)
			{
				Log.d(TAGd,e.toString());
			}

			new getGroupTreeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataurl);

		} else {

			Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();

		}


	}


	/**
	 * Checks and collects the form into datares, then returns the PIN text, which btnclick uses to
	 * decide on the PIN dialog. If the IMEI is not exactly 15 characters, it shows a toast and
	 * returns "error", leaving datares empty. Name and phones are URL-encoded, while IMEI, fuel
	 * and PIN go in as typed; an empty name, phone or fuel is left out, and an empty PIN adds
	 * pin_save_mode=1. Example: name "Car 1", IMEI 123456789012345, model id 5, nothing else, root
	 * parent:
	 * &name=Car+1&imei=123456789012345&type=5&pin_save_mode=1&parent_id=0&icon_type=0&icon_color=0.
	 */
	public String getNewDevData(){

		datares = "";

		EditText eted1 = (EditText) findViewById(R.id.newad_etname);
		EditText eted2 = (EditText) findViewById(R.id.newad_etimei);
		EditText eted3 = (EditText) findViewById(R.id.newad_etphone);
		EditText eted4 = (EditText) findViewById(R.id.newad_etphone2);
		EditText eted5 = (EditText) findViewById(R.id.newad_etpid);
		EditText eted6 = (EditText) findViewById(R.id.newad_etfuel);

		Spinner spmodel = (Spinner) findViewById(R.id.newad_spmodel);


		if (eted2.getText().length() != 15) { // даём сообщение о правильном введении imei

			Toast.makeText(context, getString(R.string.newad_badimei), Toast.LENGTH_LONG).show();
			return "error";
		} else {


			String sdevimei = eted2.getText().toString();
			String sdevname = eted1.getText().toString();
			String sdevphone = eted3.getText().toString();
			String sdevphone2 = eted4.getText().toString();

			try {
				sdevname = URLEncoder.encode(sdevname, "UTF-8");
				sdevphone = URLEncoder.encode(sdevphone, "UTF-8");

				if (!sdevphone2.isEmpty()) {
					sdevphone2 = URLEncoder.encode(sdevphone2, "UTF-8");
				}

			} catch (UnsupportedEncodingException e) {
				Log.d(TAGd, e.toString());
			}

			String devpid = eted5.getText().toString();
			String devfuel = eted6.getText().toString();

			if (!sdevname.equals("")) {
				datares += "&name=" + sdevname;
			}

			datares += "&imei=" + sdevimei;

			if (!sdevphone.equals("")) {
				datares += "&phone=" + sdevphone;
			}

			// Same model id list as the spinner listener. For these models phone_2 is always sent,
			// as "&phone_2=" when the field is empty.
			if (spmodel.getSelectedItemId() == 14 || spmodel.getSelectedItemId() == 17 || spmodel.getSelectedItemId() == 21 || spmodel.getSelectedItemId() == 22 || spmodel.getSelectedItemId() == 23 || spmodel.getSelectedItemId() == 24 || spmodel.getSelectedItemId() == 26){ // модели со вторым номером телефона

				datares += "&phone_2=" + sdevphone2;
			}

			// type is the row id of the chosen model, not its spinner position.
			datares += "&type=" + String.valueOf(spmodel.getSelectedItemId());

			if (!devfuel.equals("")) {
				datares += "&fuel=" + devfuel;
			}
			if (!devpid.equals("")) {
				datares += "&pin=" + devpid;
			} else {
				datares += "&pin_save_mode=1"; // если пустой то mode 1
			}

			datares += "&parent_id=" + String.valueOf(this.selectedParent);

			// Icon type and colour are sent as spinner positions, the same numbers that pick the
			// marker drawable and the colour resource.
			datares += "&icon_type="+String.valueOf(((Spinner)findViewById(R.id.newad_tspinner)).getSelectedItemPosition())
			+"&icon_color="+String.valueOf(((Spinner)findViewById(R.id.newad_cspinner)).getSelectedItemPosition());


			return devpid;

		}
	}


	/**
	 * Rebuilds datares on every call, so each attempt carries one pin_save_mode. A non-empty PIN
	 * opens a choice: the positive button appends pin_save_mode=3, the negative one appends
	 * pin_save_mode=2, and both then send; the neutral button sends nothing. With an empty PIN the
	 * data already holds pin_save_mode=1 and is sent at once. editMode routes every send to
	 * device_edit instead of device_add.
	 */
	public void btnclick(View v) {

		String pid = getNewDevData();

		if (!pid.equals("error")) {

			if (!pid.equals("")) { // нужно показать диалог по выбору режима

				AlertDialog.Builder builderd = new AlertDialog.Builder(this);
				builderd.setCancelable(true);
				builderd.setMessage(context.getString(R.string.newad_pidmode));

				builderd.setPositiveButton(context.getString(R.string.newad_sendpin), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						datares += "&pin_save_mode=3";

						if (!datares.equals("")) {
							if (editMode) {
								editnewDev(datares);
							} else {
								addnewDev(datares);
							}

						}

						dialog.dismiss();

					}
				});

				builderd.setNegativeButton(context.getString(R.string.newad_savepin), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						datares += "&pin_save_mode=2";

						if (!datares.equals("")) {

							if (editMode) {
								editnewDev(datares);
							} else {
								addnewDev(datares);
							}

						}

						dialog.dismiss();
					}
				});


				builderd.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				builderd.show();

			} else { // отправляем обычный запрос

				if (!datares.equals("")) {

					if (editMode) {
						editnewDev(datares);
					} else {
						addnewDev(datares);
					}

				}

			}


		}


	}


	/**
	 * Builds a TLS socket factory whose trust managers come from a keystore of the platform
	 * default type, loaded from the raw resource testcontrol. Any failure to load the keystore or
	 * initialise the factory is thrown to the caller.
	 */
	public SSLSocketFactory soltetixHttpsSocketFactory() throws Exception {

		// для автофона

		KeyStore keyStore;
		keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(context.getResources().openRawResource(R.raw.testcontrol), "".toCharArray());

		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
		trustManagerFactory.init(keyStore);

		SSLContext sslcontext = SSLContext.getInstance( "TLS" );
		sslcontext.init( null, trustManagerFactory.getTrustManagers(), null );


		return sslcontext.getSocketFactory();

	}


	/**
	 * Result of one device_add or device_edit call. res holds "OK", the server's code, an HTTP
	 * status or "error.invalid url". newdev_id stays -1 unless the reply had a numeric device_id.
	 * cdi is never null and keeps device_id -1 unless can_delegate_from supplied one.
	 */
	private class AddDevOtvet{

		public String res;
		public int newdev_id;

		public CanDelegateInfo cdi; // CanDelegate

		public AddDevOtvet(){

			res = "";
			newdev_id = -1;

			cdi = new CanDelegateInfo();

		}

	}

	/**
	 * Unlike the tree and delegation requests, this one keeps every parameter in the URL query and
	 * opens a POST with no body. On HTTP 200, res starts as "OK" and stays so when the reply has
	 * no code field. Code 1001 also yields "OK", and any other code is stored as it is, e.g.
	 * "3109". Another status becomes its number as text, e.g. "500", which addDevTask shows as the
	 * generic error. Any exception gives "error.invalid url".
	 */
	private AddDevOtvet addDevRequest(String sparams) throws IOException {

		InputStream in = null;
		int response = -1;

		AddDevOtvet ado = new AddDevOtvet();

		try {
			// достаём адрес

			URLEncoder.encode(sparams, "UTF-8");

			URL url = new URL(sparams);

			HttpURLConnection huc;

			if (url.toString().contains("https")) {
				huc = (HttpsURLConnection) url.openConnection();
				((HttpsURLConnection) huc).setRequestMethod("POST");

			} else {

				huc = (HttpURLConnection) url.openConnection();
				((HttpURLConnection) huc).setRequestMethod("POST");

			}

			huc.setReadTimeout(20000);// миллисекунды
			huc.setConnectTimeout(25000); // 25 сек
			huc.setDoInput(true);


			// в лог без параметров запроса: в них пароль и ключ
			Log.d(TAGd,"send adddev request "+sparams.split("\\?")[0]);
			writelog("send adddev request "+sparams);

			huc.connect();

			response = ((HttpURLConnection) huc).getResponseCode();

			if (response == HttpURLConnection.HTTP_OK) {

				in = huc.getInputStream();

				ado.res = "OK";

				Log.d(TAGd,"got response on adddev");
				writelog("got response on adddev");

				InputStreamReader isr = new InputStreamReader(in, "UTF-8");
				com.google.gson.stream.JsonReader json_reader = new com.google.gson.stream.JsonReader(isr);


				json_reader.beginObject();

				while (json_reader.hasNext()) {
					String name_var = json_reader.nextName();


					switch(name_var) {

						case "code":

							String code = json_reader.nextString(); // код ошибки


							if (code.equals("1001")) { // успешно
								ado.res = "OK";
							}
							else {

								ado.res = code;
							}

							break;

						case "device_id":

							// A numeric device_id goes both into the reply and into newdevid,
							// which editnewDev and readdnewDev send back later. A value that is
							// not a number is skipped and leaves newdevid unchanged.
							if(json_reader.peek() == JsonToken.NUMBER){
								newdevid = json_reader.nextInt();
								ado.newdev_id = newdevid;
							}
							else
							{
								json_reader.skipValue();
							}


							break;

						// can_delegate_from names the other account's device and login. The id is
						// read with nextString, which JsonReader also allows on a number token. A
						// value Long.valueOf cannot parse is logged and leaves device_id at -1.
						case "can_delegate_from": // CanDelegate

							if (json_reader.peek() == JsonToken.BEGIN_OBJECT) {

								json_reader.beginObject();

								while (json_reader.hasNext()) {

									String can_del_var = json_reader.nextName();

									if (can_del_var.equals("device_id")) {

										try {
											ado.cdi.device_id = Long.valueOf(json_reader.nextString());
										}catch(Exception e){
											writelog(e.toString());
										}

									}
									else if (can_del_var.equals("login")) {
										ado.cdi.login = json_reader.nextString();
									}  else {
										json_reader.skipValue();
									}

								}

								json_reader.endObject();

							}

							else {
								json_reader.skipValue();
							}

							break;

						default:

							json_reader.skipValue();
							break;
					}


				}


				json_reader.endObject();

				json_reader.close();

			} else {

				ado.res = String.valueOf(response);

			}


		} catch (Exception e) {

			Log.d(TAGd,e.toString());
			writelog(e.toString());

			ado.res = "error.invalid url";

		} finally {

			if (in != null) {
				in.close();
			}

		}

		return ado;

	}


	/**
	 * device_id -1 means there is no delegation target; addDevTask opens the password dialog only
	 * when it is 0 or more.
	 */
	private class CanDelegateInfo{ // информация об устройстве для отправки запроса на делегирование

		public long device_id;
		public String login;

		public CanDelegateInfo(){
			device_id = -1;
			login = "";

		}

	}


	/**
	 * Asks for the other account's password and the access level, then calls onCanDelegateSend on
	 * the activity held in the static context. The reply object arrives through the field set by
	 * newInstance, not through fragment arguments. An instance built any other way therefore has a
	 * null addDevOtvet, which onCanDelegateSend answers with the generic error toast.
	 */
	public static class CanDelegateDialog extends DialogFragment {

		AddDevOtvet addDevOtvet;

		public static CanDelegateDialog newInstance(AddDevOtvet adOtv) {

			CanDelegateDialog f = new CanDelegateDialog();

			f.addDevOtvet = adOtv;

			return f;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

			getDialog().setTitle(getString(R.string.ad_candelegate_title));

			final View v = inflater.inflate(R.layout.candelegatedialog, null);

			((RadioButton)v.findViewById(R.id.ad_cdia_rbfull)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					Toast.makeText(context, getString(R.string.deleg_access_full_hint), Toast.LENGTH_LONG).show();

				}
			});

			((RadioButton)v.findViewById(R.id.ad_cdia_rblimit)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					Toast.makeText(context, getString(R.string.deleg_access_limit_hint), Toast.LENGTH_LONG).show();

				}
			});


			((Button)v.findViewById(R.id.ad_cdia_btnsend)).setOnClickListener(new View.OnClickListener() {
				// The password must contain something besides whitespace, but it is sent
				// untrimmed. A checked full-access button maps to all_data true.
				@Override
				public void onClick(View arg0) {

					// запускаем запрос
					if(!((EditText) v.findViewById(R.id.ad_cdia_epwd)).getText().toString().trim().equals(""))
					{
						((NewAddDevice) context).onCanDelegateSend(addDevOtvet, ((EditText)v.findViewById(R.id.ad_cdia_epwd)).getText().toString(), ((RadioButton) v.findViewById(R.id.ad_cdia_rbfull)).isChecked());
					}
					else
					{
						Toast.makeText(context, getString(R.string.ad_candelegate_badpass), Toast.LENGTH_LONG).show();
					}

				}
			});


			return v;

		}

		@Override
		public void onDismiss(DialogInterface arg0) {

			super.onDismiss(arg0);

		}

		@Override
		public void onCancel(DialogInterface dialog) {

			super.onCancel(dialog);

		}

	}


	/**
	 * Builds the delegated_add request on server, not serverV13. It carries the other account's
	 * login, the typed password, the device id from the reply, the current user's login as logins,
	 * and limited=0 for full access or 1 otherwise. encLogins starts as the raw login, so it still
	 * has a value if encoding throws. A null reply or null cdi only shows the generic error.
	 */
	public void onCanDelegateSend(AddDevOtvet adevOtv,String pwd,boolean all_data){

		if(adevOtv != null && adevOtv.cdi != null){

			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();

			if (networkInfo != null && networkInfo.isConnected()) {

				// строим запрос

				String dataurl = server + "monitoring/delegated_add?login=";
				String encLogins = user_login;
				try {
					dataurl += URLEncoder.encode(adevOtv.cdi.login, "UTF-8") + "&pwd=" + URLEncoder.encode(pwd, "UTF-8") + "&device_id=" + String.valueOf(adevOtv.cdi.device_id);
					encLogins = URLEncoder.encode(user_login, "UTF-8");
				}
				catch(UnsupportedEncodingException e){
					Log.d(TAGd,e.toString());
				}

				dataurl += "&logins="+encLogins+"&limited="+(all_data ? "0":"1");

				writelog(dataurl);

				new addDelegateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataurl);
			}
			else
			{
				Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
			}

		}
		else
		{
			Toast.makeText(this, getString(R.string.ec), Toast.LENGTH_LONG).show();
		}

	}


	/**
	 * Posts the delegation request split at '?', as the tree request does. The result is the
	 * reply's code; for code 3115 the server's message is kept to show with the error. A status
	 * other than 200, or an exception, gives "error.invalid url".
	 */
	public class addDelegateTask extends AsyncTask<String, Void, String> {

		String addDelegMsg; // данные доп сообщения об ошибке

		@Override
		protected void onPreExecute() {

			waitd = new ProgressDialog(NewAddDevice.context);
			waitd.setMessage(getString(R.string.deleg_wait_add));
			waitd.setCancelable(false);

			waitd.show();

		}

		@Override
		protected String doInBackground(String... params) {

			Log.d(TAGd,"delegate request begin");

			InputStream in = null;
			int response = -1;

			String errorCode = "";

			try {

				String reqs[] = params[0].split("\\?");

				URL url = new URL(reqs[0]);

				HttpURLConnection huc;

				if (url.toString().contains("https")) {
					huc = (HttpsURLConnection) url.openConnection();
					((HttpsURLConnection) huc).setRequestMethod("POST");
				} else {
					huc = (HttpURLConnection) url.openConnection();
					((HttpURLConnection) huc).setRequestMethod("POST");
				}

				// 5*60*1000 = 300000 ms, five minutes for both connecting and reading, far longer
				// than the 20 and 25 seconds of the other requests.
				huc.setReadTimeout(5*60*1000);// миллисекунды
				huc.setConnectTimeout(5*60*1000);
				huc.setDoInput(true);
				huc.setDoOutput(true);

				DataOutputStream wr = new DataOutputStream(huc.getOutputStream());
				wr.writeBytes(reqs[1]);
				wr.flush();
				wr.close();


				response = ((HttpURLConnection) huc).getResponseCode();

				if (response != HttpURLConnection.HTTP_OK) {
					Log.d(TAGd,"deleg request error");
					errorCode = "error.invalid url";
				}
				else {
					in = huc.getInputStream();

					InputStreamReader isr = new InputStreamReader(in, "UTF-8");
					com.google.gson.stream.JsonReader json_reader = new com.google.gson.stream.JsonReader(isr);

					json_reader.beginObject();

					while (json_reader.hasNext()) {
						String name = json_reader.nextName();
						if(name.equals("code")){
							errorCode = json_reader.nextString();
						}
						else if(name.equals("message")){
							addDelegMsg = json_reader.nextString();
						}
						else {
							json_reader.skipValue();
						}

					}

					json_reader.endObject();

					json_reader.close();
				}

			} catch (Exception e) {

				if (in != null) {
					try
					{
						in.close();
					}
					catch(IOException ioe)
					{
						Log.d(TAGd,ioe.toString());
					}
				}

				return "error.invalid url";

			} finally {

				if (in != null) {
					try
					{
						in.close();
					}
					catch(IOException ioe)
					{
						Log.d(TAGd,ioe.toString());
					}
				}

			}


			return errorCode;



		}

		@Override
		protected void onPostExecute(String result) {

			// Once the activity is finishing, the result is ignored and nothing is touched. On
			// 1001 the delegation dialog is closed if it is visible, the main screen is opened and
			// this activity finishes. Each other listed code has its own message, and 3115 also
			// shows the server's message text.
			if (isFinishing()) return;

			if(waitd != null){
				waitd.dismiss();
			}

			if(result.equals("1001")){

				try {
					// DialogFragment.dismiss can throw IllegalStateException after the activity
					// has saved its state; the exception is swallowed so navigation still happens.
					if (canDelegateDialog != null && canDelegateDialog.isVisible()) {
						canDelegateDialog.dismiss();
					}
				}catch(Exception e){

				}

				Intent intent_main = new Intent(NewAddDevice.context, NewSolteTixActivity.class);

				startActivity(intent_main);
				finish();

			} else if(result.equals("3112")){

				Toast.makeText(NewAddDevice.context, getString(R.string.ec3112), Toast.LENGTH_LONG).show();

			} else if(result.equals("3113")){

				Toast.makeText(NewAddDevice.context, getString(R.string.ec3113), Toast.LENGTH_LONG).show();

			}
			else if(result.equals("2002")){

				Toast.makeText(NewAddDevice.context, getString(R.string.ec2002), Toast.LENGTH_LONG).show();

			}
			else if(result.equals("2001")){

				Toast.makeText(NewAddDevice.context, getString(R.string.login_error_mes), Toast.LENGTH_LONG).show();

			}
			else if(result.equals("3001")){

				Toast.makeText(NewAddDevice.context, getString(R.string.ec3001), Toast.LENGTH_LONG).show();

			}
			else if(result.equals("3115")){

				Toast.makeText(NewAddDevice.context, getString(R.string.ec3115)+": "+addDelegMsg, Toast.LENGTH_LONG).show();

			}
			else if(result.equals("1012")){
				Toast.makeText(NewAddDevice.context, getString(R.string.ec1012), Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(NewAddDevice.context, getString(R.string.ec), Toast.LENGTH_LONG).show();
			}

			Log.d(TAGd,result);

		}
	}


	/**
	 * Runs addDevRequest and keeps its full reply in addDevOtvet, so onPostExecute can reach the
	 * delegation data. device_add, device_edit and the re-send all use this task, so any reply
	 * code below can follow any of them.
	 */
	public class addDevTask extends AsyncTask<String, Void, String> {

		AddDevOtvet addDevOtvet;

		@Override
		protected void onPreExecute() {

			waitd = new ProgressDialog(NewAddDevice.context);
			waitd.setMessage(getString(R.string.newad_wait));
			waitd.setCancelable(false);

			waitd.show();

		}

		@Override
		protected String doInBackground(String... params) {

			try {

				addDevOtvet = addDevRequest(params[0]);

				return addDevOtvet.res;


			} catch (IOException e) {
				if(waitd.isShowing()){
					waitd.dismiss();
				}

				return "error.invalid url";
			}

		}

		@Override
		protected void onPostExecute(String result) {

			if(waitd != null){
				waitd.dismiss();
			}

			writelog(result);

			// Success opens the main screen, but unlike a successful delegation it does not finish
			// this activity.
			if(result.equals("OK")){


				Intent intent_main = new Intent(NewAddDevice.context, NewSolteTixActivity.class);
				startActivity(intent_main);

			} else if(result.equals("3103")){

				// запрашиваем пароль логина у которого скопировать устройство и отправляем параметры из addDevOtv в асинтвск

				if(addDevOtvet.cdi != null && addDevOtvet.cdi.device_id >= 0){

					// Only a target id of 0 or more opens the dialog; otherwise the 3103 message
					// is shown.
					canDelegateDialog = CanDelegateDialog.newInstance(addDevOtvet);
					canDelegateDialog.show(getSupportFragmentManager(), "cddia");

				}
				else
				{
					Toast.makeText(NewAddDevice.context, getString(R.string.ec3103), Toast.LENGTH_LONG).show();
				}


			} else if(result.equals("3105")){

				Toast.makeText(NewAddDevice.context, getString(R.string.ec3105), Toast.LENGTH_LONG).show();

			} else if(result.equals("3106")){

				Toast.makeText(NewAddDevice.context, getString(R.string.ec3106), Toast.LENGTH_LONG).show();

			} else if(result.equals("3108")){

				Toast.makeText(NewAddDevice.context, getString(R.string.ec3108), Toast.LENGTH_LONG).show();

			} else if(result.equals("3114")){

				Toast.makeText(NewAddDevice.context, getString(R.string.ec3114), Toast.LENGTH_LONG).show();

			} else if(result.equals("2002")){

				Toast.makeText(NewAddDevice.context, getString(R.string.ec2002), Toast.LENGTH_LONG).show();

			} else if(result.equals("2003")){

				Toast.makeText(NewAddDevice.context, getString(R.string.ec2003), Toast.LENGTH_LONG).show();

			} else if(result.equals("3001")){

				Toast.makeText(NewAddDevice.context, getString(R.string.ec3001), Toast.LENGTH_LONG).show();

			} else if(result.equals("1012")){
				Toast.makeText(NewAddDevice.context, getString(R.string.ec1012), Toast.LENGTH_LONG).show();
			}
			else if(result.equals("3109")){

				// Codes 3109, 3110 and 3111 differ only in their message. Each switches to edit
				// mode. OK re-sends the same datares as device_edit with the stored device id.
				// Cancel locks IMEI and model, so the user can change the other fields and send an
				// edit.
				editMode = true;

				AlertDialog.Builder adb = new AlertDialog.Builder(NewAddDevice.context);
				adb.setCancelable(true);
				adb.setMessage(NewAddDevice.context.getString(R.string.ec3109));
				adb.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						if(!datares.equals("")){
							readdnewDev(datares);

						}

						dialog.dismiss();

					}

				});


				adb.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						changeUIedit();

						dialog.dismiss();
					}
				});

				adb.show();


			} else if(result.equals("3110")){

				editMode = true;


				AlertDialog.Builder adb = new AlertDialog.Builder(NewAddDevice.context);
				adb.setCancelable(true);
				adb.setMessage(NewAddDevice.context.getString(R.string.ec3110));
				adb.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						if(!datares.equals("")){
							readdnewDev(datares);

						}

						dialog.dismiss();

					}

				});


				adb.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						changeUIedit();

						dialog.dismiss();
					}
				});

				adb.show();


			} else if(result.equals("3111")){

				editMode = true;


				AlertDialog.Builder adb = new AlertDialog.Builder(NewAddDevice.context);
				adb.setCancelable(true);
				adb.setMessage(NewAddDevice.context.getString(R.string.ec3111));
				adb.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						if(!datares.equals("")){
							readdnewDev(datares);

						}

						dialog.dismiss();

					}

				});


				adb.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						changeUIedit();
						dialog.dismiss();
					}
				});

				adb.show();


			} else if(result.equals("3122")){

				// Code 3122 only shows a message and leaves the form as it is.
				AlertDialog.Builder adb = new AlertDialog.Builder(NewAddDevice.context);
				adb.setCancelable(true);
				adb.setMessage(NewAddDevice.context.getString(R.string.ecNoSuchDevice));
				adb.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

					}

				});

				adb.show();

			}
			else {

				Toast.makeText(NewAddDevice.context, getString(R.string.ec), Toast.LENGTH_LONG).show();

			}

			Log.d(TAGd,result);

		}
	}


	/**
	 * Prefixes the form string with the device_add endpoint, the api key and the encoded password,
	 * then runs addDevTask. Without a connected network it only shows a toast.
	 */
	public void addnewDev(String params) {


		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isConnected()) {

			String dataurl = server + "monitoring/device_add?";

			try {
				dataurl += "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") + params;
			}
			catch(UnsupportedEncodingException e){
				Log.d(TAGd,e.toString());
			}

			new addDevTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataurl);

		} else {

			Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();

		}

	}


	/**
	 * Works like addnewDev but against device_edit, with newdevid appended as device_id; it sends
	 * whatever newdevid holds, -1 included.
	 */
	public void editnewDev(String params) {

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isConnected()) {

			String dataurl = server + "monitoring/device_edit?";

			try {
				dataurl += "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") + params + "&device_id=" + newdevid;
			}
			catch(UnsupportedEncodingException e){
				Log.d(TAGd,e.toString());
			}

			new addDevTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataurl);

		} else {

			Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();

		}

	}


	/**
	 * Used by the OK button of the 3109 to 3111 dialogs. Unlike editnewDev, it sends nothing while
	 * newdevid is -1, and then no message is shown.
	 */
	public void readdnewDev(String params) {

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isConnected()) {

			String dataurl = server + "monitoring/device_edit?";

			if (newdevid != -1) {

				try {
					dataurl += "api_key=" + api_key + "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") + params + "&device_id=" + newdevid;
				}
				catch(UnsupportedEncodingException e){
					Log.d(TAGd,e.toString());
				}

				new addDevTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataurl);

			}

		} else {

			Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();

		}


	}


	/**
	 * Locks IMEI and model, which an edit keeps, and relabels the send button; editMode has
	 * already been set by the reply handler.
	 */
	public void changeUIedit(){

		findViewById(R.id.newad_etimei).setEnabled(false);
		findViewById(R.id.newad_spmodel).setEnabled(false);

		((Button)findViewById(R.id.bntsenddev)).setText(getString(R.string.newed_bntedit));

	}


	/**
	 * Releases, in order, what onCreate and the tasks opened: the last progress dialog, the model
	 * cursor, then the database. The framework teardown runs last.
	 */
	@Override
	public void onDestroy() {

		if (waitd != null) {
			waitd.dismiss();
		}


		if (modelAdapter != null ) {
			modelAdapter.getCursor().close();
		}

		if (theDB != null && theDB.db.isOpen()) {
			theDB.close();
		}

		super.onDestroy();

	}



	/**
	 * Database opened in onCreate for the model cursor and closed in onDestroy.
	 */
	SolteTixDB theDB;

	/**
	 * Filled by inetRequest on the worker thread when a device_type object follows code 1001, then
	 * written to newdevtypes in getDevsTypesTask.onPostExecute.
	 */
	List<NewDeviceType> devTypeList;

	/**
	 * Maps the results of inetRequest. "error.invalid url" shows the connection error, "auth
	 * error" shows its message and logs out through unlogin, "monitoring error" shows its message,
	 * and "ok" stores the types. An empty result, from a missing or unlisted code, only closes the
	 * progress dialog.
	 */
	public class getDevsTypesTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

			waitd = new ProgressDialog(NewAddDevice.context);
			waitd.setMessage(getString(R.string.newmain_wait2));
			waitd.setCancelable(false);

			waitd.show();

		}

		@Override
		protected String doInBackground(String... params) {

			try {
				return inetRequest(params[0]);

			} catch (IOException e) {

				if(waitd.isShowing()){
					waitd.dismiss();
				}

				return "error.invalid url";
			}

		}

		@Override
		protected void onPostExecute(String result) {

			if(waitd != null){
				waitd.dismiss();
			}

			if(result.equals("error.invalid url")){

				Toast.makeText(NewAddDevice.context, getString(R.string.error_conn_error), Toast.LENGTH_LONG).show();

			}
			else if(result.equals("auth error"))
			{
				Toast.makeText(NewAddDevice.context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
				unlogin();
			}
			else if(result.equals("monitoring error"))
			{
				Toast.makeText(NewAddDevice.context, getString(R.string.monitoring_error), Toast.LENGTH_LONG).show();
			}
			else if(result.equals("ok"))
			{
				// сохраняем типы устройств в базу

				if(devTypeList != null && !devTypeList.isEmpty()){

					Iterator<NewDeviceType> nddt = devTypeList.iterator();

					// A separate database handle, which shadows the field, is opened for the
					// inserts and closed afterwards. "insert or replace" overwrites a row with the
					// same _id, so repeated downloads do not duplicate models, and requery then
					// refreshes the spinner's cursor.
					SolteTixDB theDB = new SolteTixDB(context);


					while(nddt.hasNext()){

						NewDeviceType ndt = nddt.next();

						theDB.db.execSQL("insert or replace into newdevtypes (_id,sid,name) values (?,?,?)",
								new Object[]{ndt.id, ndt.sid, ndt.name});

					}

					theDB.close();

					modelAdapter.getCursor().requery();

				}


				// Records the day and month of the download. Calendar.MONTH is zero-based, so the
				// first month of the year is stored as 0.
				Calendar calendar = Calendar.getInstance();

				int day = calendar.get(Calendar.DAY_OF_MONTH);
				int month = calendar.get(Calendar.MONTH);

				SharedPreferences.Editor ed = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();

				ed.putInt("typeloadday", day);
				ed.putInt("typeloadmonth", month);
				ed.commit();

			}

		}
	}


	/**
	 * POSTs with all parameters in the URL, as addDevRequest does. The reply becomes "ok" for
	 * 1001, "auth error" for 2001, 2115 or 2116, "monitoring error" for 3001, and an empty string
	 * for any other or missing code. A status other than 200, or any exception, gives
	 * "error.invalid url".
	 */
	private String inetRequest(String sparams) throws IOException {


		InputStream in = null;
		int response = -1;
		String dtType = "";

		try {


			URLEncoder.encode(sparams, "UTF-8");

			URL url = new URL(sparams);

			HttpURLConnection huc;

			if (url.toString().contains("https")) {
				huc = (HttpsURLConnection) url.openConnection();
				((HttpsURLConnection) huc).setRequestMethod("POST");
			} else {
				huc = (HttpURLConnection) url.openConnection();
				((HttpURLConnection) huc).setRequestMethod("POST");
			}

			huc.setReadTimeout(20000);
			huc.setConnectTimeout(25000);
			huc.setDoInput(true);

			huc.connect();


			response = ((HttpURLConnection) huc).getResponseCode();

			if (response == HttpURLConnection.HTTP_OK) {

				in = huc.getInputStream();

				InputStreamReader isr = new InputStreamReader(in, "UTF-8");
				com.google.gson.stream.JsonReader json_reader = new com.google.gson.stream.JsonReader(isr);

				json_reader.beginObject();

				while (json_reader.hasNext()) {
					String name = json_reader.nextName();

					switch(name){

						case "code":

							String code = json_reader.nextString(); // код ошибки

							switch(code){

								case "1001": // успешно

									dtType = "ok";

									break;

								case "2001":
								case "2115":
								case "2116":

									dtType = "auth error";

									break;

								case "3001":

									dtType = "monitoring error";

									break;

							}

							break;

						case "device_type":

							// device_type is parsed only if "code" 1001 came earlier in the same
							// object. When it comes before "code", or the code differs, it is
							// skipped.
							if(dtType.equals("ok")){

								devTypeList = new ArrayList<NewDeviceType>();

								json_reader.beginObject();

								// device_type is an object of objects keyed by names the code
								// ignores. Each inner object yields one NewDeviceType from its id,
								// code and name fields; an absent field leaves -1, -1 or an empty
								// name.
								while (json_reader.hasNext()) {

									String ddd = json_reader.nextName(); // id - не нужен

									if (!ddd.equals("")) {

										json_reader.beginObject();

										int devcode = -1;
										String name_model = "";
										int sid_dtype = -1;

										while (json_reader.hasNext()) {

											String xxx = json_reader.nextName();

											if (xxx.equals("id")) {
												sid_dtype = json_reader.nextInt();
											} else if (xxx.equals("code")) {
												devcode = json_reader.nextInt();
											} else if (xxx.equals("name")) {
												name_model = json_reader.nextString();
											} else {
												json_reader.skipValue();
											}

										}

										json_reader.endObject();

										NewDeviceType ntct = new NewDeviceType(sid_dtype,devcode,name_model);

										devTypeList.add(ntct);

									}

								}

								json_reader.endObject();
							}
							else
							{
								json_reader.skipValue();
							}

							break;

						default:
							json_reader.skipValue();
							break;

					}
					
				}

				json_reader.endObject();

				json_reader.close();
			}
			else {
				dtType = "error.invalid url";
			}


		} catch (Exception e) {

			if (in != null) {
				in.close();
			}

			return "error.invalid url";

		} finally {

			if (in != null) {
				in.close();
			}

		}


		return dtType;

	}





	/**
	 * Called from onCreate only when the cached model table is empty. execute runs it on
	 * AsyncTask's serial executor while the tree task uses the thread pool, so the two downloads
	 * can overlap.
	 */
	public void getDevTypes() {

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isConnected()) {

			String dataurl = server + "monitoring/device_type?";

			try{
				dataurl += "api_key="+api_key+"&pwd="+ URLEncoder.encode(user_pwd, "UTF-8");
			}
			catch(UnsupportedEncodingException e){

				Log.d(TAGd,e.toString());
			}


			new getDevsTypesTask().execute(dataurl);

		} else {

			Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();

		}

	}


	/**
	 * Logs the user out after an authentication error in the model download. Several notification
	 * and display settings are reset, and api_key is cleared in both branches. If rememberme_key
	 * was true, login and password stay and filleditors becomes true; otherwise login, password
	 * and filter are cleared and lang_not_set is raised. Then the newdevstats table is emptied,
	 * and the login screen replaces this activity.
	 */
	public void unlogin()
	{
		Log.d(TAGd,"enter unlogin");

		SharedPreferences sharedPref = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);


		boolean rememberMemory = sharedPref.getBoolean("rememberme_key", false);

		SharedPreferences.Editor ed = sharedPref.edit();

		ed.putBoolean("notificationOnce",false);
		ed.putBoolean("one_device_enable", false);
		ed.putBoolean("onetimeupgradewarning", false);
		ed.putString("user_profile_phone", "");
		ed.putString("user_profile_email", "");
		ed.putInt("last_vis_pos", 0);
		ed.putBoolean("service_loop_stop", false);
		ed.remove("map_cluster_toggle");

		if (rememberMemory) { // если это сессионный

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

		// чистим базу от данных

		Log.d(TAGd,"keys purge");

		SolteTixDB thedb = new SolteTixDB(context);
		thedb.db.delete("newdevstats", null, null);

		thedb.close();

		// The editor stays usable after commit, so this second commit stores ftload_fl as well.
		ed.putBoolean("ftload_fl", true);
		ed.commit();

		Intent intent_main = new Intent(context, loginActivity.class);
		context.startActivity(intent_main);

		((Activity) context).finish();


	}


	public void writelog(String s){

	}

}
