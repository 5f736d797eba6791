/*
 * Shows one device's message history for a period the user picks, caching it in the local table
 * historymes and listing it from there. onCreate opens DateIntPickerActivity at once, and
 * onActivityResult turns the chosen period into a getFirstH call. getFirstTask clears the table
 * and then runs historyFRequest in the background, which streams the JSON reply into top-level
 * rows (parent=0) and child rows whose parent is the top row's _id. Scrolling to the bottom calls
 * getNextH, which sends the stored history_id to fetch more rows. Search, the detail panel from
 * showBlock and HistoryMap results all re-query the same table, and the shared fields history_id,
 * getnFl and endOfScrollFl control the paging.
 */
package ru.soltetix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import ru.soltetix.DB.SolteTixDB;
import ru.soltetix.DB.Hlocation;
import ru.soltetix.DB.Hmessage;
import ru.soltetix.utils.LanguageSelector;

public class HistoryActivity extends AppCompatActivity {
    private static final String TAGd = "historyact";
    /**
     * Set to this activity in onCreate. The tasks, dialogs and unlogin read it, and unlogin casts
     * it to Activity to finish it.
     */
    public static Context context;
    /**
     * Offset added to both ends of the requested period and to copied timestamps. It falls back to
     * "+03:00" when the preference is missing.
     */
    public static String user_tz = "";
    /**
     * LIMIT_CNT is sent as the limit of the first request. LIMIT_NEXT_CNT is the limit of each
     * next-page request, and historyNRequest also uses it as the threshold that decides whether
     * more pages exist.
     */
    public static int LIMIT_CNT = 66;
    public static int LIMIT_NEXT_CNT = 14;
    /**
     * Filled from the "count" field of the first and next responses. The shown code only writes
     * them to logs.
     */
    public int hmsg_cnt;
    public int hnmsg_cnt;
    SolteTixDB solteTixDB;
    public int diff_cnt;
    public String api_key = "";
    public String user_pwd = "";
    public String server = "";
    /**
     * Built in onCreate from server by replacing "/v1/" with "/v1.4/", so "host/api/v1/" becomes
     * "host/api/v1.4/". A server string without "/v1/" stays as it is. Both request URLs start
     * with this value.
     */
    public String serverV14 = "";
    public String sid = "";
    public String id = "";
    public String name = "";
    public String lat = "";
    public String lng = "";
    public String imei = "";
    /**
     * Stays -1 until a response carries "history_id". The scroll listener asks for next pages only
     * when it is above zero, and it goes into every HistoryAdapter and the HistoryMap intent.
     */
    public int history_id = -1;
    /**
     * True while more pages may exist. Each request method sets it from the number of items it
     * received.
     */
    public boolean getnFl = true;
    /**
     * Latch set when the list reaches its end, so only one next-page request is sent at a time. It
     * is cleared after a successful next page and when a new period is chosen.
     */
    public boolean endOfScrollFl = false;
    /**
     * Raw values returned by the picker. They are used unchanged in the request and passed back to
     * the picker when it is reopened.
     */
    private String ofdate = "";
    private String otdate = "";
    private String oftime = "";
    private String ottime = "";
    public ProgressBar pg_bar;
    Calendar pdate = Calendar.getInstance();
    ListView historyView;
    ListView childHistoryView;
    ArrayList<Hmessage> hmessages;
    ArrayList<Hmessage> hnmessages;
    public SimpleAdapter hisSimpleAdapter;
    ArrayList<Map<String, Object>> data;
    Hmessage curmes;
    ArrayList<Hmessage> biglist;
    ProgressDialog waitd;
    /**
     * Fallback list position used when the map result carries no "current_dot".
     */
    int clickedItem = 0;
    int lastclicked = 0;
    SearchView searchView;

    /**
     * The locale is applied before setContentView so the layout inflates with the chosen
     * language's strings. The picker is started before the database and views are set up, which
     * works because its result reaches onActivityResult only after onCreate has returned.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // lang setup
        SharedPreferences settings = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        LanguageSelector langSelector = new LanguageSelector(this);
        // The stored "language" value is an index into the locale_list array. When it is missing,
        // the index comes from matching the current configuration's language code.
        conf.locale = new Locale(this.getResources().getStringArray(R.array.locale_list)[settings.getInt("language", langSelector.matchLangLocale(conf.locale.getLanguage()))]);
        res.updateConfiguration(conf, res.getDisplayMetrics());

        setContentView(R.layout.newhistory_layout);

        //Create Top Toolbar
        MaterialToolbar newToolba = findViewById(R.id.toolbar);
        setSupportActionBar(newToolba);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setSubtitle("");

        Log.d(TAGd, "history create");

        api_key = settings.getString("api_key", "");
        user_pwd = settings.getString("user_pwd", "");
        server = settings.getString("server", getString(R.string.newhost));
        user_tz = settings.getString("user_tz", "+03:00");
        serverV14 = server.replace("/v1/", "/v1.4/");
        context = this;

        // The show_as_tablet preference defaults to the device's own tablet flag. linearLayout38
        // is hidden only when the device is a tablet and this preference is true.
        boolean usetonlyone = settings.getBoolean("show_as_tablet", isTabletDevice(this));

        if (isTabletDevice(context) && usetonlyone) {
            findViewById(R.id.linearLayout38).setVisibility(View.GONE);
        }

        Intent in = getIntent();
        sid = in.getStringExtra("sid");
        name = in.getStringExtra("name");
        id = in.getStringExtra("id");
        lat = in.getStringExtra("lat");
        lng = in.getStringExtra("lng");
        imei = in.getStringExtra("imei");

        getSupportActionBar().setTitle(name);

        Log.d(TAGd, "goto date pick");
        // Request code 1 marks the picker. On this first launch ofdate, otdate, oftime and ottime
        // are still empty strings, so the picker gets no previous range.
        Intent servIntent = new Intent(HistoryActivity.context, DateIntPickerActivity.class);
        servIntent.putExtra("sid", sid);
        servIntent.putExtra("id", id);
        servIntent.putExtra("imei", imei);
        servIntent.putExtra("name", name);
        servIntent.putExtra("lat", lat);
        servIntent.putExtra("lng", lng);
        servIntent.putExtra("parent", 2);
        //put old saved dates and times
        servIntent.putExtra("ofdate", ofdate);
        servIntent.putExtra("otdate", otdate);
        servIntent.putExtra("oftime", oftime);
        servIntent.putExtra("ottime", ottime);
        startActivityForResult(servIntent, 1);

        //start DB
        solteTixDB = new SolteTixDB(HistoryActivity.context);

        // init view
        pg_bar = (ProgressBar) findViewById(R.id.nh_pbar);
        historyView = (ListView) findViewById(R.id.historyView);
        childHistoryView = (ListView) findViewById(R.id.historyChildView);

        historyView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Paging starts only when the list is longer than the screen and its last row is
                // showing. For example, with 66 rows and 10 visible, it fires when
                // firstVisibleItem reaches 56. The latch is set before history_id and getnFl are
                // checked, so if either blocks the request, no further request is made until a new
                // period resets it.
                if (totalItemCount > visibleItemCount) {
                    if ((firstVisibleItem == (totalItemCount - visibleItemCount)) && !endOfScrollFl) {
                        Log.d(TAGd, "end of scroll");
                        endOfScrollFl = true;
                        //send nexts
                        if (history_id > 0 && getnFl) {
                            // The rest of the history_get_next URL, appended after the credentials
                            // in getNextH. For example, with history_id 812 it reads
                            // "&history_id=812&limit=14".
                            String nexturl = "&history_id=" + String.valueOf(history_id) + "&limit=" + String.valueOf(LIMIT_NEXT_CNT);
                            pg_bar.setVisibility(View.VISIBLE);
                            getNextH(nexturl);
                        }
                    }
                }
            }
        });

        historyView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Hides the keyboard and clears focus so the detail overlay is not covered by the
                // soft input.
                searchView.clearFocus();
                View view2 = HistoryActivity.this.getCurrentFocus();
                if (view2 != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) HistoryActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(view2.getWindowToken(), 0);
                    view2.clearFocus();
                }

                // showBlock looks this id up as the _id of historymes, so the adapter's row id has
                // to be that column.
                showBlock(id);
            }
        });


        // Tapping the overlay background closes the child list's cursor and then hides the
        // overlay. showBlock and onBackPressed release the same cursor in the same way.
        findViewById(R.id.nh_child_lay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.nh_child_lay) {
                    //hide view
                    (((HistoryAdapter) childHistoryView.getAdapter()).getCursor()).close();
                    view.setVisibility(View.GONE);
                }
            }
        });

        //SearchView
        searchView = findViewById(R.id.nh_search);
        searchView.setQueryHint(getString(R.string.nh_search_hint));
        searchView.setIconifiedByDefault(false);
        // The close button clears the text without submitting. The resulting text change then
        // reloads the top-level rows through onQueryTextChange.
        ImageView icon = searchView.findViewById(R.id.search_close_btn);

        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.setQuery("", false);
                searchView.clearFocus();
            }
        });

        // Both callbacks use the same rules. Non-blank text matches every row, parents and
        // children alike, by a substring LIKE on the lowercase column hmes_lc. Blank text brings
        // back only the rows with parent=0.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                findViewById(R.id.nh_errmsg).setVisibility(View.GONE);
                if (!s.trim().equals("")) {
                    String req = s.toLowerCase();
                    // For example, typing "Door" gives req "door" and the pattern "%door%". There
                    // is no parent filter, so child messages can show in the main list while a
                    // search is active.
                    Cursor hcur = solteTixDB.db.query("historymes", null, "hmes_lc LIKE ? COLLATE NOCASE", new String[]{"%" + req + "%"}, null, null, null);
                    // changeCursor hands the new cursor to the adapter. Before the first page is
                    // bound there is no adapter, and the cursor is not attached to anything.
                    if (historyView.getAdapter() != null)
                        ((HistoryAdapter) historyView.getAdapter()).changeCursor(hcur);

                    if (hcur.getCount() == 0)
                        showQueryResultEmpty();
                } else {
                    //SQL
                    Cursor hcur = solteTixDB.db.query("historymes", null, "parent=0", null, null, null, null);
                    // No top-level rows for the period: the "no messages" text takes the place of
                    // the search-empty text.
                    if (hcur.getCount() == 0) {
                        findViewById(R.id.nh_errmsg).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.nh_errmsg)).setText(getString(R.string.nh_nomsg));
                    }
                    if (historyView.getAdapter() != null)
                        ((HistoryAdapter) historyView.getAdapter()).changeCursor(hcur);
                }

                searchView.clearFocus();
                // Returning false leaves the SearchView's default handling of the submit in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                findViewById(R.id.nh_errmsg).setVisibility(View.GONE);
                if (!s.trim().equals("")) {
                    String req = s.toLowerCase();

                    Cursor hcur = solteTixDB.db.query("historymes", null, "hmes_lc LIKE ? COLLATE NOCASE", new String[]{"%" + req + "%"}, null, null, null);
                    if (historyView.getAdapter() != null)
                        ((HistoryAdapter) historyView.getAdapter()).changeCursor(hcur);

                    if (hcur.getCount() == 0)
                        showQueryResultEmpty();
                    // Without an adapter to take over the cursor, it is closed here.
                    if (historyView.getAdapter() == null)
                        hcur.close();

                } else {
                    Cursor hcur = solteTixDB.db.query("historymes", null, "parent=0", null, null, null, null);
                    if (hcur.getCount() == 0) {
                        findViewById(R.id.nh_errmsg).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.nh_errmsg)).setText(getString(R.string.nh_nomsg));
                    }
                    if (historyView.getAdapter() != null)
                        ((HistoryAdapter) historyView.getAdapter()).changeCursor(hcur);

                    searchView.clearFocus();
                }
                return false;
            }
        });

        searchView.clearFocus();

    }

    /**
     * Reuses the nh_errmsg view that the empty-period case also uses, so only one of the two
     * messages is visible at a time.
     */
    public void showQueryResultEmpty() {
        TextView tv = ((TextView) findViewById(R.id.nh_errmsg));
        tv.setText(getString(R.string.hist_queryresult_empty));
        tv.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the detail overlay from one row, sets up its copy and map buttons, and lists that
     * row's children in childHistoryView. The overlay becomes visible only when the row has at
     * least one child. A row that no longer exists leaves the panel unchanged.
     */
    public void showBlock(long id) {
        Cursor blocc = solteTixDB.db.query("historymes",
                null,
                "_id=" + String.valueOf(id), null, null, null, null);

        // The map button is hidden first and shown again only if non-empty locations are read from
        // the row below.
        findViewById(R.id.nhcpi_map).setVisibility(View.GONE);
        // Closes the previous child cursor before a new adapter replaces it.
        if (childHistoryView.getAdapter() != null)
            (((HistoryAdapter) childHistoryView.getAdapter()).getCursor()).close();

        if (blocc.moveToFirst()) {
            final String pdts = blocc.getString(blocc.getColumnIndex("d_ts"));
            final String psts = blocc.getString(blocc.getColumnIndex("s_ts"));
            final String phmes = blocc.getString(blocc.getColumnIndex("hmes"));
            ((TextView) findViewById(R.id.nhpi_dtime)).setText(pdts);
            ((TextView) findViewById(R.id.nhpi_stime)).setText(psts);
            ((TextView) findViewById(R.id.nhpi_msg)).setText(phmes);

            //set copy btn
            findViewById(R.id.nhcpi_copy_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The toast is shown before the clipboard write, so if the write fails the
                        // user sees both the toast and the error dialog.
                        Toast.makeText(context, getString(R.string.nh_item_copied), Toast.LENGTH_LONG).show();

                        // d_ts and s_ts already start with their localized labels, added during
                        // parsing. With user_tz "+03:00" the text is "<d_ts>+03:00 <s_ts>+03:00",
                        // then "\n\r", then the message.
                        String cpstr = pdts + user_tz + " " + psts + user_tz + "\n\r" + phmes;
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("1", cpstr);
                        clipboard.setPrimaryClip(clip);
                    } catch (Exception ex) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(context);
                        adb.setTitle(context.getString(R.string.error));
                        adb.setMessage(context.getString(R.string.nh_item_copy_fail));
                        adb.show();
                    }
                }
            });

            //try retreive locations
            byte[] byte_loc = blocc.getBlob(blocc.getColumnIndex("locations"));
            if (byte_loc != null) {
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(byte_loc);
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    // A stored null list reads back as null and hides the map. Any failure to
                    // deserialize is only logged, so the panel still opens.
                    ArrayList<Hlocation> locations = (ArrayList<Hlocation>) ois.readObject();

                    if (locations != null && locations.size() > 0) {
                        findViewById(R.id.nhcpi_map).setVisibility(View.VISIBLE);
                        findViewById(R.id.nhcpi_map).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(HistoryActivity.context, HistoryMap.class);
                                intent.putExtra("sid", sid);
                                intent.putExtra("name", name);
                                // Inside this listener, id refers to the showBlock parameter and
                                // not to the field, so current_dot carries the row's _id as a
                                // long.
                                intent.putExtra("current_dot", id);
                                intent.putExtra("history_id", history_id);

                                // Request code 2 sends the result to the map branch of
                                // onActivityResult.
                                startActivityForResult(intent, 2);
                            }
                        });
                    }
                } catch (Exception ex) {
                    Log.d("hist_adp", "try retreive locations with ex:" + ex.toString());
                }
            }

            //set list
            Cursor chcur;

            // The child list follows the current search, so while text is entered only the
            // children that match it are shown.
            if (!searchView.getQuery().toString().trim().equals(""))
                chcur = solteTixDB.db.query("historymes",
                        null,
                        "parent=" + String.valueOf(id) + " AND hmes_lc LIKE ? COLLATE NOCASE", new String[]{"%" + searchView.getQuery().toString().toLowerCase() + "%"}, null, null, null);
            else
                chcur = solteTixDB.db.query("historymes",
                        null,
                        "parent=" + String.valueOf(id), null, null, null, null);

            HistoryAdapter hAdapter = new HistoryAdapter(context, chcur, user_tz, sid, name, history_id);
            childHistoryView.setAdapter(hAdapter);
            // The adapter is set even when it is empty, and it keeps its cursor until the overlay
            // is dismissed or showBlock runs again.
            if (chcur.getCount() > 0) {
                findViewById(R.id.nh_child_lay).setVisibility(View.VISIBLE);
            }
        }
        // Only the single-row cursor is closed here, because chcur now belongs to the child
        // adapter.
        blocc.close();

    }

    /**
     * Builds a flat, case-insensitive match list in memory. Each parent is added before the
     * matches found in its nested messages. For example, the query "DOOR" on "Door open" with the
     * child "door closed" returns both. Null or empty input returns null, and any exception is
     * logged and also gives null.
     */
    public ArrayList<Hmessage> filterHistory(String query, ArrayList<Hmessage> hmessages) {
        try {
            if (hmessages != null && hmessages.size() > 0) {
                ArrayList<Hmessage> newList = new ArrayList<>();
                for (Hmessage mes : hmessages) {
                    if (mes.hmes.toLowerCase().contains(query.toLowerCase())) newList.add(mes);
                    if (mes.messages != null) newList.addAll(filterHistory(query, mes.messages));
                }
                return newList;
            }
        } catch (Exception ex) {
            Log.d(TAGd, "try filter history with ex:" + ex.toString());
        }
        return null;
    }

    /**
     * Reads the isTablet resource flag, so the answer depends on which resource qualifiers matched
     * the device.
     */
    public static boolean isTabletDevice(Context activityContext) {
        return activityContext.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * The support Toolbar's subtitle view is private, so reflection is used to reach it and make
     * the long period subtitle scroll as a marquee. setSelected(true) is needed for the marquee to
     * run, and a repeat limit of -1 repeats it forever. If the field is missing or not yet
     * created, the exception is only logged.
     */
    @Override
    public void onStart() {
        super.onStart();

        //marquee subtitleTV
        try {
            Field f = Toolbar.class.getDeclaredField("mSubtitleTextView");
            f.setAccessible(true);
            TextView subtitleTextView = (TextView) f.get((Toolbar) findViewById(R.id.toolbar));
            subtitleTextView.setTextSize(12);
            subtitleTextView.setMaxEms(25);
            subtitleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            subtitleTextView.setMarqueeRepeatLimit(-1);
            subtitleTextView.setSelected(true);
        } catch (Exception ex) {
            Log.d(TAGd, "updatesubtitle with ex:" + ex.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Delayed by 500 ms so the keyboard is hidden after the resume has finished handing focus
        // back to the search field.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                searchView.clearFocus();
                View view2 = HistoryActivity.this.getCurrentFocus();
                if (view2 != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) HistoryActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(view2.getWindowToken(), 0);
                    view2.clearFocus();
                }
            }
        }, 500);
    }

    /**
     * Empties historymes so cached history does not outlive the screen. The main list's cursor is
     * closed before the database helper is closed.
     */
    @Override
    public void onDestroy() {
        if (waitd != null) waitd.dismiss();

        solteTixDB.db.delete("historymes", null, null);
        if ((HistoryAdapter) historyView.getAdapter() != null)
            ((HistoryAdapter) historyView.getAdapter()).getCursor().close();
        solteTixDB.close();

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == 1) {
            // A picker result without data only shows a toast, and the current list stays as it
            // is.
            if (data != null) {
                // A new period restarts paging: the end-of-scroll latch is cleared and more pages
                // are allowed again.
                endOfScrollFl = false;
                getnFl = true;
                String fd = data.getStringExtra("fdate");
                String td = data.getStringExtra("tdate");
                String ft = data.getStringExtra("ftime");
                String tt = data.getStringExtra("ttime");
                // The raw values are stored before they are reformatted below. The reformatting
                // only affects the subtitle.
                ofdate = fd;
                otdate = td;
                oftime = ft;
                ottime = tt;

                boolean imponly = data.getBooleanExtra("imponly", false);

                // Zero-pads single-digit fields for display. If the first separator is at index 1,
                // the first field gets a leading zero. If the last separator comes before index 5,
                // the middle field is padded. Time example: "9:5:7" becomes "09:5:7", and then,
                // because the last ':' is at index 4, "09:05:7". The last field is never padded.
                fd = fd.replace('-', '.');
                td = td.replace('-', '.');

                if (fd.indexOf(".") < 2) fd = "0" + fd;
                if (fd.lastIndexOf(".") < 5) {
                    String[] fes = fd.split("\\.");
                    fd = fes[0] + ".0" + fes[1] + "." + fes[2];
                }
                if (td.indexOf(".") < 2) td = "0" + td;
                if (td.lastIndexOf(".") < 5) {
                    String[] fes = td.split("\\.");
                    td = fes[0] + ".0" + fes[1] + "." + fes[2];
                }
                if (ft.indexOf(":") < 2) ft = "0" + ft;
                if (ft.lastIndexOf(":") < 5) {
                    String[] fes = ft.split(":");
                    ft = fes[0] + ":0" + fes[1] + ":" + fes[2];
                }
                if (tt.indexOf(":") < 2) tt = "0" + tt;
                if (tt.lastIndexOf(":") < 5) {
                    String[] fes = tt.split(":");
                    tt = fes[0] + ":0" + fes[1] + ":" + fes[2];
                }

                getSupportActionBar().setSubtitle(getString(R.string.nh_title) + " " + fd + " " + ft + " - " + td + " " + tt + " ");
                try {
                    // the request uses the dates and times as the picker returned them
                    String fds = ofdate + "T" + oftime + user_tz;
                    fds = URLEncoder.encode(fds, "UTF-8");
                    String tds = otdate + "T" + ottime + user_tz;
                    tds = URLEncoder.encode(tds, "UTF-8");
                    // fsf starts with sid because getFirstH appends it right after
                    // "&server_device_id=", so sid becomes that parameter's value and the rest
                    // become further parameters.
                    String fsf = sid + "&limit=" + String.valueOf(LIMIT_CNT) + "&date_from=" + fds + "&date_to=" + tds;

                    // Only when the picker's imponly flag is set is the request narrowed with
                    // level=3.
                    if (imponly)
                        fsf += "&level=3";

                    Log.d(TAGd, "got period:" + fsf);

                    getFirstH(fsf);
                } catch (Exception ex) {
                    Log.d(TAGd, "error data convertion from picker:" + ex.toString());
                    return;
                }
            } else {
                Toast.makeText(context, getString(R.string.nt_datepickerror), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 2) {

            // Returning from the map hides the keyboard and the child overlay. With RESULT_OK it
            // also re-queries the list, keeping any search, and reopens the row the map reports.
            View view2 = HistoryActivity.this.getCurrentFocus();
            if (view2 != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) HistoryActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view2.getWindowToken(), 0);
                view2.clearFocus();
            }

            findViewById(R.id.nh_child_lay).setVisibility(View.GONE);
            if (resultCode == Activity.RESULT_OK) {
                //refresh list
                Cursor hcur;

                if (!searchView.getQuery().toString().trim().equals("")) {
                    hcur = solteTixDB.db.query("historymes", null, "hmes_lc LIKE ? COLLATE NOCASE", new String[]{"%" + searchView.getQuery().toString().toLowerCase() + "%"}, null, null, null);
                } else {
                    //SQL
                    hcur = solteTixDB.db.query("historymes", null, "parent=0", null, null, null, null);
                }
                if (historyView.getAdapter() != null) {
                    ((HistoryAdapter) historyView.getAdapter()).changeCursor(hcur);
                } else {
                    // If the list was never bound, for example after an empty period, the result
                    // binds a new adapter here.
                    HistoryAdapter hsAdapter = new HistoryAdapter(context, hcur, user_tz, sid, name, history_id);
                    historyView.setAdapter(hsAdapter);
                }

                // The map's position is 1-based here and is lowered by one, so current_dot 5
                // scrolls to position 4, and 0 stays 0.
                int pos = data.getIntExtra("current_dot", clickedItem);
                if (pos > 0) pos--;
                long id = data.getLongExtra("current_id", 0);
                showBlock(id);
                historyView.smoothScrollToPosition(pos);
            }
        }
    }

    /**
     * Builds a TLS socket factory whose trust comes only from the keystore in a raw resource,
     * opened with an empty password. The keystore is read through the static context field. The
     * SSLContext local declared later shadows that name only from its own declaration onward.
     */
    public SSLSocketFactory soltetixHttpsSocketFactory() throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // Load the raw resource, which contains the keystore with
        // the trusted certificates
        trusted.load(context.getResources().openRawResource(R.raw.testcontrol), "".toCharArray());
        /*
         * Create a TrustManager that trusts the CAs in our KeyStore
         */
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(trusted);
        /*
         * Create an SSLContext that uses our TrustManager
         */
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);

        return context.getSocketFactory();
    }

    /**
     * Runs on getNextTask's worker thread. It returns "OK", a server code, "no_history" or
     * "error.invalid url". While parsing it inserts the next page into historymes and updates
     * history_id, hnmsg_cnt and getnFl. Because rows are written as the stream is read, a failure
     * midway leaves the rows inserted up to that point.
     */
    private String historyNRequest(String myurl) throws IOException {
        writelog("his getnext begin");

        InputStream is = null;
        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = null;

            // The HTTPS branch is chosen when the text "https" appears anywhere in the URL. Both
            // branches then get the same method and timeouts.
            if (url.toString().contains("https")) {

                HttpsURLConnection conns = (HttpsURLConnection) url.openConnection();

                conn = conns;
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setRequestMethod("POST");
            // The read timeout is 30 s and the connect timeout 45 s. When either expires, the
            // catch below turns the exception into the error string.
            conn.setReadTimeout(30000 /* milliseconds */);
            conn.setConnectTimeout(45000 /* milliseconds */);
            conn.setDoInput(true);
            // Starts the query
            Log.d(TAGd, "send history getnext request");
            conn.connect();
            int response = conn.getResponseCode();
            // Any status other than 200 returns the generic error without reading the body.
            if (response != 200) {
                writelog("history getnext error");
                return ("error." + "invalid url");
            }
            is = conn.getInputStream();
            Log.d(TAGd, "got response on history getnext");
            String result = "";
            int counter = 0;


            JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
            reader.beginObject();
            while (reader.hasNext()) {
                String n = reader.nextName();
                // The success code "1001" is rewritten to "OK", which is what onPostExecute
                // checks. Any other code is returned as it stands so a matching toast can be
                // chosen.
                if (n.equals("code")) {
                    String q = reader.nextString();
                    if (q.equals("1001")) q = "OK";
                    result = q;
                } else if (n.equals("history_id")) {
                    history_id = reader.nextInt();
                } else if (n.equals("count")) {
                    hnmsg_cnt = reader.nextInt();
                } else if (n.equals("history") && result.equals("OK")) {
                    // A history value that is not an array ends the request early with
                    // "no_history".
                    if (reader.peek() == JsonToken.BEGIN_ARRAY) reader.beginArray();
                    else {
                        reader.close();
                        Log.d(TAGd, "got history list - no history");
                        if (is != null) is.close();
                        return ("no_history");
                    }

                    while (reader.hasNext()) {
                        // Array elements that are not objects are skipped one at a time.
                        if (reader.peek() == JsonToken.BEGIN_OBJECT)
                            reader.beginObject();
                        else {
                            reader.skipValue();
                            continue;
                        }

                        Hmessage curent = new Hmessage();

                        while (reader.hasNext()) {
                            String a = reader.nextName();

                            // The localized label is stored together with the time, so list rows
                            // and copied text show it without extra formatting.
                            if (a.equals("stime"))
                                curent.s_ts = getString(R.string.nh_stime) + ": " + reader.nextString();
                            else if (a.equals("dtime"))
                                curent.d_ts = getString(R.string.nh_dtime) + ": " + reader.nextString();
                            else if (a.equals("msg")) {
                                // A msg that is not a string is skipped, so hmes keeps whatever
                                // default Hmessage gives it.
                                if (reader.peek() == JsonToken.STRING) curent.hmes = reader.nextString();
                                else reader.skipValue();
                            } else if (a.equals("lvl")) {
                                curent.lvl = reader.nextInt();
                            } else if (a.equals("lat")) curent.lat = reader.nextDouble();
                            else if (a.equals("lng")) curent.lon = reader.nextDouble();
                            else if (a.equals("location")) {
                                // Each location object becomes an Hlocation built from lat, lng,
                                // gps, radius and dtime. Unknown keys and elements that are not
                                // objects are skipped.
                                if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                                    reader.beginArray();
                                    ArrayList<Hlocation> locations = new ArrayList<>();
                                    while (reader.hasNext()) {
                                        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                            reader.beginObject();
                                            Hlocation loc = new Hlocation();
                                            while (reader.hasNext()) {
                                                String ename = reader.nextName();
                                                if (ename.equals("lat"))
                                                    loc.lat = reader.nextDouble();
                                                else if (ename.equals("lng"))
                                                    loc.lon = reader.nextDouble();
                                                else if (ename.equals("gps"))
                                                    loc.gps = reader.nextBoolean();
                                                else if (ename.equals("radius"))
                                                    loc.radius = reader.nextInt();
                                                else if (ename.equals("dtime"))
                                                    loc.dtime = reader.nextString();
                                                else reader.skipValue();
                                            }
                                            reader.endObject();
                                            locations.add(loc);
                                        } else reader.skipValue();
                                    }
                                    reader.endArray();

                                    curent.locations = locations;
                                } else reader.skipValue();
                            } else if (a.equals("messages"))
                                curent.messages = getHistPkgMessages(reader);
                            else reader.skipValue();
                        }

                        //ADD TO DB
                        ContentValues cv = new ContentValues();
                        // Top-level rows get parent 0, and hmes_lc holds the lowercased text that
                        // the search's LIKE queries match against.
                        cv.put("d_ts", curent.d_ts);
                        cv.put("s_ts", curent.s_ts);
                        cv.put("hmes", curent.hmes);
                        cv.put("hmes_lc", curent.hmes.toLowerCase());
                        cv.put("lvl", curent.lvl);
                        cv.put("parent", 0);

                        // A null locations list is still serialized, as a null object, and
                        // showBlock reads it back as null.
                        ByteArrayOutputStream loc_bytes = new ByteArrayOutputStream();
                        ObjectOutputStream oos = new ObjectOutputStream(loc_bytes);
                        try {
                            oos.writeObject(curent.locations);
                            oos.flush();
                            cv.put("locations", loc_bytes.toByteArray());
                        } catch (Exception ex) {
                            Log.d(TAGd, "try to convert locations to bytes with ex:" + ex.toString());
                        }

                        // The new row id becomes the parent value of every child, linking the two
                        // levels. SQLiteDatabase.insert returns -1 when the insert fails.
                        long plat = solteTixDB.db.insert("historymes", null, cv);
                        //ADD CHILDREN
                        if (curent.messages != null && curent.messages.size() > 0)
                            for (Hmessage chmes : curent.messages) {
                                ContentValues chcont = new ContentValues();
                                chcont.put("d_ts", chmes.d_ts);
                                chcont.put("s_ts", chmes.s_ts);
                                chcont.put("hmes", chmes.hmes);
                                chcont.put("hmes_lc", chmes.hmes.toLowerCase());
                                chcont.put("lvl", chmes.lvl);
                                chcont.put("parent", plat);
                                solteTixDB.db.insert("historymes", null, chcont);
                            }
                        counter++;
                        reader.endObject();
                    }

                    reader.endArray();
                    Log.d(TAGd, "history getnext got:" + String.valueOf(counter) + " must cnt:" + String.valueOf(hnmsg_cnt));

                    // A page shorter than LIMIT_NEXT_CNT marks the end. For example, 9 items set
                    // getnFl to false and stop further next-page requests, while 14 keep paging
                    // on.
                    if (counter < LIMIT_NEXT_CNT) {
                        getnFl = false;
                    } else getnFl = true;

                } else reader.skipValue();
            }
            reader.endObject();
            reader.close();

            // Makes sure that the InputStream is closed after the app is
            // finished using it.
            if (is != null) is.close();
            return result;
        } catch (Exception ex) {
            Log.d(TAGd, ex.toString());
            writelog("his getnext exception " + ex.toString());
            if (is != null) is.close();
            return ("error." + "invalid url");
        }
    }

    /**
     * Called from the scroll listener when the list reaches its end. It needs an active, connected
     * network. The URL is serverV14 + "monitoring/history_get_next?api_key=…&pwd=<encoded>"
     * followed by post_par. When offline it only shows a toast, and endOfScrollFl stays set.
     */
    public void getNextH(String post_par) {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            // Construct the URL for the history query
            String urlStr = serverV14 + "monitoring/history_get_next?";
            try {
                urlStr += "api_key=" + api_key +
                        "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") +
                        post_par;
            } catch (UnsupportedEncodingException e) {
                Log.d(TAGd, e.toString());
            }

            new getNextTask().execute(urlStr);
        } else {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same parsing and insert steps as historyNRequest, but for the first page: it fills hmsg_cnt
     * and reports "no_history" when the array holds no objects. getFirstTask's onPreExecute has
     * already emptied the table, so the rows written here form the new list.
     */
    private String historyFRequest(String myurl) throws IOException {
        writelog("dev devstatrequest begin");
        InputStream is = null;
        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = null;
            if (url.toString().contains("https")) {
                HttpsURLConnection conns = (HttpsURLConnection) url.openConnection();

                conn = conns;
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setRequestMethod("POST");
            conn.setReadTimeout(30000 /* milliseconds */);
            conn.setConnectTimeout(45000 /* milliseconds */);
            conn.setDoInput(true);
            // Starts the query
            Log.d(TAGd, "send history getfirst request");
            conn.connect();
            int response = conn.getResponseCode();
            if (response != 200) {
                writelog("history getfirst error");
                return ("error." + "invalid url");
            }

            is = conn.getInputStream();
            Log.d(TAGd, "got response on history getfirst");
            String result = "";
            int counter = 0;

            JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
            reader.beginObject();
            while (reader.hasNext()) {
                String n = reader.nextName();
                if (n.equals("code")) {
                    String q = reader.nextString();
                    if (q.equals("1001")) q = "OK";
                    result = q;
                } else if (n.equals("history_id")) {
                    history_id = reader.nextInt();
                } else if (n.equals("count")) {
                    hmsg_cnt = reader.nextInt();
                } else if (n.equals("history") && result.equals("OK")) {
                    if (reader.peek() == JsonToken.BEGIN_ARRAY) reader.beginArray();
                    else {
                        reader.close();
                        Log.d(TAGd, "got history list - no history");
                        if (is != null) is.close();
                        return ("no_history");
                    }


                    while (reader.hasNext()) {
                        if (reader.peek() == JsonToken.BEGIN_OBJECT)
                            reader.beginObject();
                        else {
                            reader.skipValue();
                            continue;
                        }

                        Hmessage curent = new Hmessage();

                        while (reader.hasNext()) {
                            String a = reader.nextName();

                            if (a.equals("stime"))
                                curent.s_ts = getString(R.string.nh_stime) + ": " + reader.nextString();
                            else if (a.equals("dtime"))
                                curent.d_ts = getString(R.string.nh_dtime) + ": " + reader.nextString();
                            else if (a.equals("msg")) {
                                if (reader.peek() == JsonToken.STRING) curent.hmes = reader.nextString();
                                else reader.skipValue();
                            } else if (a.equals("lvl"))
                                curent.lvl = reader.nextInt();
                            else if (a.equals("lat")) curent.lat = reader.nextDouble();
                            else if (a.equals("lng")) curent.lon = reader.nextDouble();
                            else if (a.equals("location")) {
                                if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                                    reader.beginArray();
                                    ArrayList<Hlocation> locations = new ArrayList<>();
                                    while (reader.hasNext()) {
                                        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                            reader.beginObject();
                                            Hlocation loc = new Hlocation();
                                            while (reader.hasNext()) {
                                                String ename = reader.nextName();
                                                if (ename.equals("lat"))
                                                    loc.lat = reader.nextDouble();
                                                else if (ename.equals("lng"))
                                                    loc.lon = reader.nextDouble();
                                                else if (ename.equals("gps"))
                                                    loc.gps = reader.nextBoolean();
                                                else if (ename.equals("radius"))
                                                    loc.radius = reader.nextInt();
                                                else if (ename.equals("dtime"))
                                                    loc.dtime = reader.nextString();
                                                else reader.skipValue();
                                            }
                                            reader.endObject();
                                            locations.add(loc);
                                        } else reader.skipValue();
                                    }
                                    reader.endArray();

                                    curent.locations = locations;
                                } else reader.skipValue();
                            } else if (a.equals("messages"))
                                curent.messages = getHistPkgMessages(reader);
                            else reader.skipValue();
                        }

                        //ADD TO DB
                        ContentValues cv = new ContentValues();
                        cv.put("d_ts", curent.d_ts);
                        cv.put("s_ts", curent.s_ts);
                        cv.put("hmes", curent.hmes);
                        cv.put("hmes_lc", curent.hmes.toLowerCase());
                        cv.put("lvl", curent.lvl);
                        cv.put("parent", 0);

                        ByteArrayOutputStream loc_bytes = new ByteArrayOutputStream();
                        ObjectOutputStream oos = new ObjectOutputStream(loc_bytes);
                        try {
                            oos.writeObject(curent.locations);
                            oos.flush();
                            cv.put("locations", loc_bytes.toByteArray());
                        } catch (Exception ex) {
                            Log.d(TAGd, "try to convert locations to bytes with ex:" + ex.toString());
                        }

                        long plat = solteTixDB.db.insert("historymes", null, cv);
                        //ADD CHILDREN
                        if (curent.messages != null && curent.messages.size() > 0)
                            for (Hmessage chmes : curent.messages) {
                                ContentValues chcont = new ContentValues();
                                chcont.put("d_ts", chmes.d_ts);
                                chcont.put("s_ts", chmes.s_ts);
                                chcont.put("hmes", chmes.hmes);
                                chcont.put("hmes_lc", chmes.hmes.toLowerCase());
                                chcont.put("lvl", chmes.lvl);
                                chcont.put("parent", plat);
                                solteTixDB.db.insert("historymes", null, chcont);
                            }
                        counter++;
                        reader.endObject();
                    }

                    reader.endArray();
                    // A successful reply with zero usable items is reported as "no_history", so
                    // the screen shows the empty message instead of an empty list.
                    if (counter == 0) result = "no_history";
                    Log.d(TAGd, "history getfirst got:" + String.valueOf(counter) + " must cnt:" + String.valueOf(hmsg_cnt));

                    // The first page enables paging only when it holds at least 33 items. For
                    // example, 40 items set getnFl to true and 20 set it to false.
                    if (counter < 33) {
                        getnFl = false;
                    } else getnFl = true;
                } else reader.skipValue();
            }
            reader.endObject();
            reader.close();

            // Makes sure that the InputStream is closed after the app is
            // finished using it.
            if (is != null) is.close();
            return result;
        } catch (Exception ex) {
            Log.d(TAGd, ex.toString());
            writelog("his getfirst exception " + ex.toString());
            if (is != null) is.close();
            return ("error." + "invalid url");
        }
    }

    /**
     * Recursively reads a "messages" array into Hmessage objects. It keeps stime, dtime, msg, lvl,
     * lat, lng and nested messages, and skips location and any other key. A value that is not an
     * array is skipped and gives null. Any exception, such as a msg that is not a string, is
     * logged and also gives null.
     */
    public ArrayList<Hmessage> getHistPkgMessages(JsonReader reader) {
        // Parse nested history messages
        try {
            ArrayList<Hmessage> chlist = new ArrayList<>();

            if (reader.peek() == JsonToken.BEGIN_ARRAY) reader.beginArray();
            else {
                reader.skipValue();
                return null;
            }

            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.BEGIN_OBJECT)
                    reader.beginObject();
                else {
                    // The first element that is not an object ends the array: that element and
                    // everything after it are skipped, and the objects collected so far are
                    // returned.
                    reader.skipValue();
                    while (reader.hasNext()) reader.skipValue();
                    reader.endArray();
                    return chlist;
                }

                Hmessage curent = new Hmessage();

                while (reader.hasNext()) {
                    String a = reader.nextName();

                    if (a.equals("stime"))
                        curent.s_ts = getString(R.string.nh_stime) + ": " + reader.nextString();
                    else if (a.equals("dtime"))
                        curent.d_ts = getString(R.string.nh_dtime) + ": " + reader.nextString();
                    else if (a.equals("msg")) curent.hmes = reader.nextString();
                    else if (a.equals("lvl")) curent.lvl = reader.nextInt();
                    else if (a.equals("lat")) curent.lat = reader.nextDouble();
                    else if (a.equals("lng")) curent.lon = reader.nextDouble();
                    else if (a.equals("messages"))
                        curent.messages = getHistPkgMessages(reader);
                    else reader.skipValue();
                }
                reader.endObject();

                chlist.add(curent);
            }
            reader.endArray();

            return chlist;
        } catch (Exception ex) {
            Log.d(TAGd, "get pkg messages with ex:" + ex.toString());
            return null;
        }
    }


    /**
     * Builds serverV14 + "monitoring/history_get_first?api_key=…&pwd=<encoded>&server_device_id="
     * + post_par, where post_par already starts with sid. The request runs in getFirstTask only
     * while a connected network is active.
     */
    public void getFirstH(String post_par) {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            // Construct the URL for the history query
            String urlStr = serverV14 + "monitoring/history_get_first?api_key=" + api_key;
            try {
                urlStr += "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") +
                        "&server_device_id=" + post_par;
            } catch (UnsupportedEncodingException e) {
                Log.d(TAGd, e.toString());
            }

            new getFirstTask().execute(urlStr);
        } else {
            Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.newtrack_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The Up arrow goes through onBackPressed, so it first closes the detail overlay and
        // otherwise reopens the picker.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * super.onBackPressed is never called. Back either closes an open detail overlay and its
     * cursor, or it empties historymes and reopens the picker with the last period.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.nh_child_lay).getVisibility() == View.VISIBLE) {
            findViewById(R.id.nh_child_lay).setVisibility(View.GONE);

            if (childHistoryView != null && childHistoryView.getAdapter() != null) {
                (((HistoryAdapter) childHistoryView.getAdapter()).getCursor()).close();
            }
            return;
        }

        solteTixDB.db.delete("historymes", null, null);
        Intent servIntent = new Intent(HistoryActivity.context, DateIntPickerActivity.class);
        servIntent.putExtra("sid", sid);
        servIntent.putExtra("id", id);
        servIntent.putExtra("imei", imei);
        servIntent.putExtra("name", name);
        servIntent.putExtra("lat", lat);
        servIntent.putExtra("lng", lng);
        servIntent.putExtra("parent", 2);
        // Dates go back with '.' separators. Times lose their last three characters, so "09:30:00"
        // becomes "09:30". Empty or very short times are left out.
        servIntent.putExtra("ofdate", ofdate.replace('-', '.'));
        servIntent.putExtra("otdate", otdate.replace('-', '.'));
        if (oftime.length() >= 3)
            servIntent.putExtra("oftime", oftime.substring(0, oftime.length() - 3));
        if (ottime.length() >= 3)
            servIntent.putExtra("ottime", ottime.substring(0, ottime.length() - 3));

        startActivityForResult(servIntent, 1);
    }

    /**
     * Signs the user out. It resets per-session preferences, clears the cached device stats, opens
     * loginActivity and finishes this activity through the static context.
     */
    public void unlogin() {
        Log.d(TAGd, "enter unlogin");
        //if remember me delete keys only
        SharedPreferences setting = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        boolean rem_me = setting.getBoolean("rememberme_key", false);
        SharedPreferences.Editor editor = setting.edit();
//purge prefs
        editor.putBoolean("notificationOnce", false);
        editor.putBoolean("one_device_enable", false);
        editor.putBoolean("onetimeupgradewarning", false);
        editor.putString("user_profile_phone", "");
        editor.putString("user_profile_email", "");
        editor.putInt("last_vis_pos", 0);
        editor.putBoolean("service_loop_stop", false);
        editor.remove("map_cluster_toggle");
//purge prefs
        if (rem_me) {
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
            //lang off in new auth
            editor.putBoolean("lang_not_set", true);
            editor.commit();
        }

        // delete keys
        Log.d(TAGd, "keys purge");
        // Uses its own database helper, separate from the field, to empty newdevstats and then
        // close it.
        SolteTixDB solteTixDB = new SolteTixDB(context);
        solteTixDB.db.delete("newdevstats", null, null);
        solteTixDB.close();

        // ftload_fl goes through a second commit on the same editor, after the branch's own
        // commit.
        editor.putBoolean("ftload_fl", true);
        editor.commit();
        Intent servIntent = new Intent(context, loginActivity.class);
        context.startActivity(servIntent);
        // End old session
        ((Activity) context).finish();
    }

    /**
     * Opens the short-commands screen with the device extras this activity received. finish
     * follows, so onDestroy empties historymes.
     */
    public void bnCommandAction(View v) {
        try {
            Intent intent = new Intent(HistoryActivity.context, NewShortCommands.class);

            intent.putExtra("name", name);
            intent.putExtra("sid", sid);
            intent.putExtra("id", id);
            intent.putExtra("lat", lat);
            intent.putExtra("lng", lng);
            intent.putExtra("imei", imei);
            startActivity(intent);
            finish();
        } catch (Exception ex) {
            Log.d(TAGd, "track try gotoCommand with:" + ex.toString());
        }
    }

    /**
     * Picks the map screen from the map_source preference ("yandex" or "osm"). sid is passed as an
     * Integer. When either coordinate is "0" or the nodata text, a toast is shown instead of
     * opening the map.
     */
    public void bnMapAction(View v) {
        SharedPreferences settings = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        Intent intent = null;

        if (settings.getString("map_source", getString(R.string.default_map_source)).equals("yandex"))
            intent = new Intent(HistoryActivity.context, NewYMactivity.class);
        else if (settings.getString("map_source", getString(R.string.default_map_source)).equals("osm"))
            intent = new Intent(HistoryActivity.context, OSMMapActivity.class);

        intent.putExtra("sid", Integer.valueOf(sid));
        intent.putExtra("name", name);
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        if (lat.equals("0") || lat.equals(getString(R.string.nodata)) || lng.equals("0") || lng.equals(getString(R.string.nodata))) {
            Toast.makeText(context, getString(R.string.newds_badgeo), Toast.LENGTH_LONG).show();
        } else startActivity(intent);
    }

    /**
     * Fetches one next page in the background. A successful page keeps the current search applied
     * when the list is refreshed. On any other result endOfScrollFl stays set, so no automatic
     * retry happens until a new period is picked.
     */
    public class getNextTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String response = "";
            try {
                response = historyNRequest(params[0]);
            } catch (IOException ex) {
                // An IOException, for example from closing the stream, is reported with the same
                // generic error string as other failures.
                response = ("error." + "invalid url");
            }
            return response;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            if (result.equals("OK")) {
                // Clearing the latch allows the next end-of-scroll event to request another page.
                endOfScrollFl = false;

                if (!searchView.getQuery().toString().trim().equals("")) {
                    Cursor hcur = solteTixDB.db.query("historymes", null, "hmes_lc LIKE ? COLLATE NOCASE", new String[]{"%" + searchView.getQuery().toString().toLowerCase() + "%"}, null, null, null);
                    if (historyView.getAdapter() != null)
                        ((HistoryAdapter) historyView.getAdapter()).changeCursor(hcur);
                } else {
                    //SQL
                    Cursor hcur = solteTixDB.db.query("historymes", null, "parent=0", null, null, null, null);
                    // Re-querying the top-level rows makes the newly inserted page appear under
                    // the existing adapter.
                    HistoryAdapter historyAdapter = (HistoryAdapter) historyView.getAdapter();
                    historyAdapter.changeCursor(hcur);
                }

                pg_bar.setVisibility(View.GONE);
            } else {
                pg_bar.setVisibility(View.GONE);
                // Known server codes pick their own toast text. The codes 2001, 2115 and 2116 also
                // sign the user out.
                if (result.equals("3112"))
                    Toast.makeText(context, getString(R.string.ec3112), Toast.LENGTH_LONG).show();
                else if (result.equals("1007"))
                    Toast.makeText(context, getString(R.string.ec1007), Toast.LENGTH_LONG).show();
                else if (result.equals("2002"))
                    Toast.makeText(context, getString(R.string.ec2002), Toast.LENGTH_LONG).show();
                else if (result.equals("2001") || result.equals("2115") || result.equals("2116")) {
                    Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
                    unlogin();
                } else if (result.equals("1011"))
                    Toast.makeText(context, getString(R.string.ec1011), Toast.LENGTH_LONG).show();
                else if (result.equals("3001"))
                    Toast.makeText(context, getString(R.string.ec3001), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();
            }

            Log.d(TAGd, result);
        }
    }

    /**
     * Loads the first page for a new period, showing a blocking dialog while it runs.
     */
    public class getFirstTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            waitd = new ProgressDialog(context);
            waitd.setMessage(getString(R.string.nh_wait));
            waitd.setCancelable(false);
            waitd.show();

            // The table is emptied on the UI thread before the background insert starts, so rows
            // from the previous period never mix with the new ones.
            solteTixDB.db.delete("historymes", null, null);
        }

        @Override
        protected String doInBackground(String... params) {

            String response = "";
            try {
                response = historyFRequest(params[0]);

            } catch (IOException ex) {
                if (waitd.isShowing()) {
                    waitd.dismiss();
                }
                response = ("error." + "invalid url");
            }
            return response;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {

            // When the activity is already finishing, the UI is not touched, and onDestroy
            // dismisses the dialog.
            if (HistoryActivity.this.isFinishing()) {
                return;
            }

            searchView.clearFocus();
            View view2 = HistoryActivity.this.getCurrentFocus();
            if (view2 != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) HistoryActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view2.getWindowToken(), 0);
                view2.clearFocus();
            }
            searchView.setEnabled(false);
            // Clears any earlier search text so the new period is shown unfiltered. The text
            // change runs the blank-query branch against the old adapter before the new adapter is
            // set below.
            searchView.setQuery("", false);
            searchView.setEnabled(true);

            if (result.equals("OK")) {
                ((TextView) findViewById(R.id.nh_errmsg)).setVisibility(View.GONE);
                //SQL LOADER
                Cursor hcur = solteTixDB.db.query("historymes", null, "parent=0", null, null, null, null);

                // A new adapter receives the history_id that this request just stored, which a
                // changed cursor alone would not carry.
                HistoryAdapter historyAdapter = new HistoryAdapter(context, hcur, user_tz, sid, name, history_id);
                historyView.setAdapter(historyAdapter);
                historyView.setVisibility(View.VISIBLE);

                if (waitd != null) {
                    waitd.dismiss();
                }
            } else {
                if (waitd != null) {
                    waitd.dismiss();
                }
                // An empty period hides the list and shows the "no messages" text. The picker is
                // not reopened.
                if (result.equals("no_history")) {
                    TextView tv = (TextView) findViewById(R.id.nh_errmsg);
                    tv.setText(getString(R.string.nh_nomsg));
                    tv.setVisibility(View.VISIBLE);
                    historyView.setVisibility(View.GONE);
                } else {
                    // For any other failure the matching toast is shown and the picker is reopened
                    // so the user can choose again. The sign-out codes return before reaching the
                    // picker.
                    if (result.equals("3112"))
                        Toast.makeText(context, getString(R.string.ec3112), Toast.LENGTH_LONG).show();
                    else if (result.equals("1007"))
                        Toast.makeText(context, getString(R.string.ec1007), Toast.LENGTH_LONG).show();
                    else if (result.equals("1009"))
                        Toast.makeText(context, getString(R.string.ec1009), Toast.LENGTH_LONG).show();
                    else if (result.equals("2001") || result.equals("2115") || result.equals("2116")) {
                        Toast.makeText(context, getString(R.string.ec2001b), Toast.LENGTH_LONG).show();
                        unlogin();
                        return;
                    } else if (result.equals("3001"))
                        Toast.makeText(context, getString(R.string.ec3001), Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(context, getString(R.string.ec), Toast.LENGTH_LONG).show();

                    Log.d(TAGd, "goto date pick");
                    Intent servIntent = new Intent(HistoryActivity.context, DateIntPickerActivity.class);
                    servIntent.putExtra("sid", sid);
                    servIntent.putExtra("id", id);
                    servIntent.putExtra("imei", imei);
                    servIntent.putExtra("name", name);
                    servIntent.putExtra("lat", lat);
                    servIntent.putExtra("lng", lng);
                    servIntent.putExtra("parent", 2);
                    //put old saved dates and times
                    servIntent.putExtra("ofdate", ofdate.replace('-', '.'));
                    servIntent.putExtra("otdate", otdate.replace('-', '.'));
                    // Strips the seconds again, turning "09:30:00" into "09:30", the same way
                    // onBackPressed does.
                    servIntent.putExtra("oftime", oftime.substring(0, oftime.length() - 3));
                    servIntent.putExtra("ottime", ottime.substring(0, ottime.length() - 3));
                    startActivityForResult(servIntent, 1);
                }

            }
            Log.d(TAGd, result);
        }
    }

    /**
     * Opens the device states screen with only the device id, then finishes this activity.
     */
    public void bnStateAction(View v) {
        Intent intent = new Intent(HistoryActivity.context, NewDeviceStatesActivity.class);

        intent.putExtra("id", id);
        startActivity(intent);
        finish();
    }

    /**
     * Opens the track screen with the same device extras as the commands button, then finishes
     * this activity so its history cache is emptied.
     */
    public void bnTrackAction(View v) {
        try {
            Intent intent = new Intent(HistoryActivity.context, NewTrackActivity.class);

            intent.putExtra("name", name);
            intent.putExtra("sid", sid);
            intent.putExtra("id", id);
            intent.putExtra("lat", lat);
            intent.putExtra("lng", lng);
            intent.putExtra("imei", imei);
            startActivity(intent);
            finish();
        } catch (Exception ex) {
            Log.d(TAGd, "map try gotoTrack with:" + ex.toString());
        }
    }

    public void writelog(String text) {
    }
}
