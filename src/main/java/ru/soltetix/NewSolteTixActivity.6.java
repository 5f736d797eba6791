package ru.soltetix;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.google.android.material.appbar.MaterialToolbar;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.mapkit.places.panorama.PanoramaService;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import ru.soltetix.DB.SolteTixDB;

public class NewSolteTixActivity extends AppCompatActivity implements DataUpdater.DataUpdaterInterface, PanoramaService.SearchListener
{
    public static Context context;
    private LocationManager locationManager;
    public String api_key="";
    public String user_pwd="";
    public String server="";
    public String mapsource="";
    public static boolean loadtimer_fl;
    String mainListSort;
    MapView mapView;
    MaterialToolbar toolbar;
    public boolean isTablet = false;
    private NewDeviceAdapter newdeviceAdapter;
    private ListView new_devices;
    /**
     * The navigation state is static and mirrored in the preferences under struct_level,
     * cur_parent_id and cur_group_name. Both copies must be changed together.
     */
    public static int struct_level;
    public static int cur_parent_id;
    public static String cur_group_name="";
    public static String struct_where="";
    /**
     * These context menu item ids must stay distinct from each other.
     */
    public static int CM_DELETE=1;
    public static int CM_EDIT=3;
    public static int CM_DELEGATE=2;
    public static int CM_FLINKS=4;
    public static int CM_PASTE=5;
    SolteTixDB releaseDB;
    private boolean gotoAllMapFlag;
    Cursor Mcursor;
    Handler yaRedoHandler;
    Handler osmRedoHandler;
    public final String[] mainlistcolumns = {"_id", "sid", "name", "v", "v_state", "ts", "_on", "off_30days", "owner",
            "type", "delegatecount", "group_type", "group_level", "obj_count", "gsm", "sat", "epwr_n", "ipwr", "tmp",
            "alarm_n", "panic_n", "textinfopak", "textinfo", "device_limit_edit", "version"};

    NoSlidingPaneLayout slidelay;

DataUpdater mDataUpdater;

    @Override
    public void onStop() {
        Log.d("devlistact","stop dev");
        loadtimer_fl=false;
        writelog("dev onstop loadtimer=false");
        // The header clock thread is interrupted on every stop, so it has to be recreated when the
        // activity is shown again.
        if (header_clock_task.isAlive()) header_clock_task.interrupt();

        SharedPreferences settings = getSharedPreferences(getString(R.string.preference_file_key), 0);
        SharedPreferences.Editor editor = settings.edit();
        // Only the tablet layout has the sliding pane, the location updates and the embedded map,
        // so only it saves and stops them.
        if (isTablet) {
            Log.d("devlistact", "is open " + String.valueOf(slidelay.isOpen()));
            editor.putBoolean("open_main_pane", slidelay.isOpen());
            editor.commit();
            stopRequestLocation();
            if (mapsource.equals("yandex")) {
                if (mapView != null) mapView.onStop();
                MapKitFactory.getInstance().onStop();
            } else if (mapsource.equals("osm")) {


            }
        }



        // The first visible list position is saved so the list can scroll back to it later.
        editor.putInt("last_vis_pos",new_devices.getFirstVisiblePosition());

        // Leaving for the all-device map keeps data updates running. The flag is cleared here, so
        // only that one stop skips stopUpdate().
        if (!gotoAllMapFlag) mDataUpdater.stopUpdate(); else gotoAllMapFlag=false;

        // one_device_enable is reset on every stop, whatever the layout.
        editor.putBoolean("one_device_enable", false);
        editor.commit();
        super.onStop();
    }


    /**
     * Only providers that are currently enabled are registered. Each uses a 35 s minimum interval
     * and a 0 m minimum distance, and both share one listener.
     */
    public void startRequestLocation() throws SecurityException {
        Log.d("devlistact","location updates started");
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 35000, 0, locationListener);
        }
        if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,35000, 0, locationListener);
        }
    }
    public void stopRequestLocation() throws SecurityException {
        Log.d("devlistact", "location updates stopped");
        // This removes the listener from every provider it was registered with.
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onBackPressed()
    {
        SharedPreferences settings = context.getSharedPreferences(getString(R.string.preference_file_key), 0);

                if (struct_level>0)
                {
                    Log.d("devlistact", "struct_level "+String.valueOf(struct_level)+" cur_parent_id "+String.valueOf(cur_parent_id));

                    // When stepping back to level 0, the root filter and the stored navigation
                    // state are reset without a lookup.
                    if (struct_level-1==0)
                    {
                        // With firstpage 0 the home button shows a logout icon at the root. Home
                        // calls onBackPressed, which at level 0 offers the logout dialog.
                        if (settings.getInt("firstpage",0)==0) getSupportActionBar().setHomeAsUpIndicator(R.drawable.logout);
                        toolbar.setTitle(getString(R.string.newmain_activity_title));
                        struct_where="parent_id=0";

                        SharedPreferences.Editor editor = context.getSharedPreferences(getString(R.string.preference_file_key), 0).edit();
                        editor.putInt("struct_level",0);
                        editor.putInt("cur_parent_id",0);
                        editor.putString("cur_group_name","");
                        editor.commit();

                        cur_parent_id=0;

                    } else {
                        String[] columns = new String[]{
                                "sid",
                                "name",
                                "group_type",
                                "parent_id",
                        };
                        String where="sid = "+cur_parent_id;
                        Cursor parentCursor=releaseDB.db.query("newdevstats", columns, where, null, null, null, null);
                        // The row for the current group gives its own parent_id, and the list
                        // moves up to that level. If no row has this sid, struct_where and the
                        // stored preferences stay unchanged.
                        if (parentCursor.moveToFirst())
                        {

                            cur_parent_id=parentCursor.getInt(parentCursor.getColumnIndex("parent_id"));
                            struct_where="parent_id="+String.valueOf(cur_parent_id);

                            if (cur_parent_id>0)
                            {
                                where="sid = "+cur_parent_id;
                                Cursor groupCursor=releaseDB.db.query("newdevstats", columns, where, null, null, null, null);
                                if (groupCursor.moveToFirst())
                                {
                                    cur_group_name=groupCursor.getString(groupCursor.getColumnIndex("name"));
                                    toolbar.setTitle(cur_group_name);

                                }
                                groupCursor.close();
                            } else
                            {
                                toolbar.setTitle(getString(R.string.newmain_activity_title));

                                Log.d("devlistact", "set parent=0");
                            }
                            SharedPreferences.Editor editor = context.getSharedPreferences(getString(R.string.preference_file_key), 0).edit();
                            editor.putInt("struct_level",struct_level-1);
                            editor.putInt("cur_parent_id",cur_parent_id);
                            editor.putString("cur_group_name",cur_group_name);
                            editor.commit();
                        }
                        parentCursor.close();
                    }

                    // Groups come first (group_type DESC), then the user's chosen sort, then pos
                    // as the tie-breaker.
                    Cursor dbCursor=releaseDB.db.query("newdevstats", mainlistcolumns, struct_where, null, null, null, "group_type DESC,"+mainListSort+",pos");
                    newdeviceAdapter.changeCursor(dbCursor);
                    // struct_level is decremented here, after the preferences above already stored
                    // struct_level-1. Both end at the same level when the parent row was found.
                    struct_level--;
                    if (isTablet)
                    {
                        String add_where;
                        // all_parents is cur_parent_id followed by whatever getParentIdsForMap
                        // returns, placed inside "(parent_id=" ... ")". The returned text must
                        // therefore be empty or continue that SQL condition. With cur_parent_id 7
                        // and an empty return, the filter is "(parent_id=7)".
                        String all_parents=String.valueOf(cur_parent_id)+getParentIdsForMap(cur_parent_id);
                        // Only rows with group_type 0 or 2 reach the map. Rows with any other
                        // group_type stay in the list but are not drawn.
                        add_where="(group_type=0 OR group_type=2) AND (parent_id="+all_parents+")";
                        try {
                            if (mapsource.equals("yandex")) {
                                Mcursor = releaseDB.db.query("newdevstats", new String[]{"lat", "lng", "_id", "sid", "lbs_radius", "azimuth", "v_state", "name", "icon_type", "icon_color", "group_type"}, add_where, null, null, null, null);

                            } else
                            {
                                Mcursor = releaseDB.db.query("newdevstats", new String[]{"lat", "lng", "_id", "sid", "lbs_radius", "azimuth", "v_state", "name", "_on", "off_30days", "timeoff", "gps", "ts", "v", "icon_type", "icon_color", "group_type", "place"}, add_where, null, null, null, null);

                            }
                        } catch (Exception e) {
                            Log.d("devlistact", "read DB with "+e.toString());
                        }
                        updateDevicesVector();
                        if (mapsource.equals("yandex")) {
                            // Message 2 asks the map handler for the active map source to redraw
                            // from the new Mcursor. Map sources other than yandex and osm get no
                            // redraw.
                            yaRedoHandler.sendEmptyMessage(2);
                        } else if (mapsource.equals("osm")) {
                            osmRedoHandler.sendEmptyMessage(2);
                        }
                    }
                    Log.d("devlistact", "after struct_level "+String.valueOf(struct_level)+" cur_parent_id "+String.valueOf(cur_parent_id));
        } else
                {
                    // At the top level, back asks for logout confirmation when firstpage is 0 or
                    // the tablet layout is in use. Otherwise it opens the all-device map instead.
                    if ((settings.getInt("firstpage", 0) == 0) || ((isTabletDevice(context)) && (settings.getBoolean("show_as_tablet", isTabletDevice(context))) ))
                    {
                        AlertDialog.Builder dialogBox = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                        dialogBox.setCancelable(true);
                        dialogBox.setTitle(context.getString(R.string.newmain_exitdialog_text));
                        dialogBox.setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        unlogin();
                                    }
                                });
                        dialogBox.setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        dialogBox.show();
                    } else
                    {
                        gotoAllMap();
                    }
                }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        if (isTablet) inflater.inflate(R.menu.newmain_menu_tablet, menu);
        else inflater.inflate(R.menu.newmain_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The item checks are separate ifs rather than else-ifs, and every path still falls
        // through to super.
        if (item.getItemId() == android.R.id.home) this.onBackPressed();

        if (item.getItemId()==R.id.action_newmain_add)
        {
            Intent oIntent = new Intent(context, NewAddDevice.class);
            startActivity(oIntent);
        }
        if (item.getItemId()==R.id.action_newmain_addgroup)
        {
            // A group can only be created when the current list shows at least one row.
            if ((new_devices!=null) && (newdeviceAdapter.getCount()>0)) {
                Intent oIntent = new Intent(context, AddGroupActivity.class);
                startActivity(oIntent);
            } else
            {
                Toast toast=Toast.makeText(context, getString(R.string.main_group_no_device), Toast.LENGTH_LONG); toast.show();
            }
        }
        if (item.getItemId()==R.id.action_newmain_about)
        {
            Intent aboutIntent = new Intent(context, newAboutActivity.class);
            aboutIntent.putExtra("from_main", true);
            startActivity(aboutIntent);
        }
        if (item.getItemId()==R.id.action_contact_us)
        {
            Intent aboutIntent = new Intent(context, ConnectUsActivity.class);
            aboutIntent.putExtra("from_main", true);
            startActivity(aboutIntent);
        }

        if (item.getItemId()==R.id.action_newmain_map)
        {
            gotoAllMap();
        }
        if (item.getItemId()==R.id.action_newmain_settings)
        {
            Intent oIntent = new Intent(context, SettingsActivity.class);
            oIntent.putExtra("source",true);
            Cursor mCursor=releaseDB.db.query("newdevstats", new String[]{"_id"}, null, null, null, null, null);
            if(mCursor.moveToFirst()) {
                // map_cluster_toggle is true for 50 or more rows in newdevstats. When the table is
                // empty the extra is not put at all.
                oIntent.putExtra("map_cluster_toggle", (!(mCursor.getCount()<50)) );
            }
            mCursor.close();
            startActivity(oIntent);
            // Opening settings or profile finishes this activity, so returning from there
            // recreates it.
            finish();
        }

        if (item.getItemId()==R.id.action_newmain_profile)
        {
            Intent oIntent = new Intent(context, ProfileActivity.class);
            startActivity(oIntent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // A position without a row id (-1) only offers paste. Every real row always gets delete,
        // whatever its flags.
        if (acmi.id==-1)
        {
            menu.add(0, CM_PASTE, 0, getString(android.R.string.paste));
        } else
        {
            String[] columns = new String[]{
                    "owner",
                    "group_type",
                    "device_delegate_limited",
                    "device_limit_edit",
            };
            String where="_id="+String.valueOf(acmi.id);
            Cursor mCursor=releaseDB.db.query("newdevstats", columns, where, null, null, null, null);
            if (mCursor.moveToFirst())
            {
                if (mCursor.getInt(mCursor.getColumnIndex("device_delegate_limited")) == 0)
                    menu.add(0, CM_EDIT, 0, getString(R.string.newmain_editdev));
                // Friend links and delegation are offered only for rows with group_type 0 or
                // below. Delegation is shown to the owner, or to a non-owner whose
                // delegate-limited and edit-limit flags are both 0.
                if (mCursor.getInt(mCursor.getColumnIndex("group_type"))<=0)
                {
                    menu.add(0, CM_FLINKS, 0, getString(R.string.fl_title));
                    if (mCursor.getInt(mCursor.getColumnIndex("owner")) == 1)
                        menu.add(0, CM_DELEGATE, 0, getString(R.string.newmain_delegatedev));
                    else if ((mCursor.getInt(mCursor.getColumnIndex("device_delegate_limited")) == 0) && (mCursor.getInt(mCursor.getColumnIndex("device_limit_edit")) == 0))
                        menu.add(0, CM_DELEGATE, 0, getString(R.string.newmain_delegatedev));
                }
            }
            mCursor.close();
            menu.add(0, CM_DELETE, 0, getString(R.string.delete));
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        if (item.getItemId()==CM_DELETE) {
            final AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            String[] columns = new String[]{"name","imei","owner","device_limit_edit","group_type","sid",};
            String where="_id="+String.valueOf(acmi.id);
            Cursor mCursor=releaseDB.db.query("newdevstats", columns, where, null, null, null, null);
            if (mCursor.moveToFirst())
            {
                final String dname = mCursor.getString(mCursor.getColumnIndex("name"));
                final long gsid = mCursor.getLong(mCursor.getColumnIndex("sid"));
                AlertDialog.Builder dialogBox;
                //сейчас мы удаляем отдельное устройство
                if (mCursor.getInt(mCursor.getColumnIndex("group_type")) == 0) {
                    final String imei = mCursor.getString(mCursor.getColumnIndex("imei"));
                    // A non-owner cannot delete the device, only refuse the delegation, and this
                    // needs confirmation.
                    if (mCursor.getInt(mCursor.getColumnIndex("owner")) != 1){
                        //если не владелец то отказываемся от делегирования с запросом подтверждения
                        dialogBox = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                        dialogBox.setCancelable(true);

                        // The message is assembled from spans so that the name, the IMEI and the
                        // last sentence are bold. Each span covers its whole piece only.
                        SpannableString p1a=new SpannableString(getString(R.string.deleg_sec2_delstr_p1a));
                        SpannableString nn=new SpannableString(" "+dname);
                        nn.setSpan(new StyleSpan(Typeface.BOLD), 0, nn.length(), 0);
                        SpannableString p2=new SpannableString(", "+getString(R.string.deleg_sec2_delstr_p2)+" ");
                        SpannableString imi=new SpannableString(imei);
                        imi.setSpan(new StyleSpan(Typeface.BOLD), 0, imi.length(), 0);
                        SpannableString p3=new SpannableString("?\n");
                        SpannableString p4=new SpannableString(getString(R.string.deleg_sec2_delstr_p4a));
                        p4.setSpan(new StyleSpan(Typeface.BOLD), 0, p4.length(), 0);
                        SpannableStringBuilder ssb=new SpannableStringBuilder(p1a);
                        ssb.append(nn);
                        ssb.append(p2);
                        ssb.append(imi);
                        ssb.append(p3);
                        ssb.append(p4);
                        dialogBox.setMessage(ssb);


                        dialogBox.setPositiveButton(getString(R.string.delete),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.d("devlistact", "start refuse to delegate:"+dname );
                                        refuseDelegate(acmi.id);
                                    }
                                });
                        dialogBox.setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        dialogBox.show();



                        } else if (String.valueOf(mCursor.getInt(mCursor.getColumnIndex("device_limit_edit"))).equals("1")) {
                            //запрещаем удаление устройства при ограничении делегата
                            Toast toast = Toast.makeText(context, getString(R.string.delete_restricted), Toast.LENGTH_LONG);
                            toast.show();
                        } else
                            {
                            //владелец и ограничения не установлены - удаляем устройство
                            dialogBox = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                            dialogBox.setCancelable(true);
                            dialogBox.setMessage(context.getString(R.string.newmain_deletedev) + " \"" + dname + "\" " + context.getString(R.string.with) + " IMEI " + imei + ". " + context.getString(R.string.newmain_deldevplus));
                            dialogBox.setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            deleteDev(acmi.id);
                                        }
                                    });
                            dialogBox.setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            dialogBox.show();
                        }
                    } else {
                        dialogBox = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                        dialogBox.setCancelable(true);
                        SpannableString qq = new SpannableString(context.getString(R.string.newmain_delgroup) + " \"" + dname + "\"?");
                        qq.setSpan(new StyleSpan(Typeface.BOLD), 0, qq.length(), 0);
                        dialogBox.setMessage(qq);
                        dialogBox.setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        delGroup(String.valueOf(gsid));

                                    }
                                });
                        dialogBox.setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        dialogBox.show();
                    }

            }
            mCursor.close();
            return true;
        }
        if (item.getItemId()==CM_EDIT) {
            final AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Intent oIntent = new Intent(context, NewEditDeviceActivity.class);
            String[] columns = new String[]{"sid","group_type",};
            String where="_id="+String.valueOf(acmi.id);
            Cursor mCursor=releaseDB.db.query("newdevstats", columns, where, null, null, null, null);
            if (mCursor.moveToFirst())
            {
                // group_type above 0 opens the group editor with the group's sid. Everything else
                // opens the device editor.
                if (mCursor.getInt(mCursor.getColumnIndex("group_type"))>0) //если это группа переходим на окно ее редактирования (создания)
                {
                    Intent groupIntent= new Intent(context, AddGroupActivity.class);
                    groupIntent.putExtra("sid",mCursor.getLong(mCursor.getColumnIndex("sid")));
                    startActivity(groupIntent);
                } else {
                    oIntent.putExtra("sid",mCursor.getLong(mCursor.getColumnIndex("sid")));
                    startActivity(oIntent);
                }
            }
            mCursor.close();
            return true;
        }
        if (item.getItemId()==CM_DELEGATE) {
            final AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Intent oIntent = new Intent(context, DelegateActivity.class);
            String[] columns = new String[]{"name","imei","phone","device_limit_edit","owner",};
            String where="_id="+String.valueOf(acmi.id);
            Cursor mCursor=releaseDB.db.query("newdevstats", columns, where, null, null, null, null);
            if (mCursor.moveToFirst())
            {
                // device_limit_edit is passed as a string and owner as an int. The receiving
                // activity must read them with matching types.
                oIntent.putExtra("dle",mCursor.getString(mCursor.getColumnIndex("device_limit_edit")));
                oIntent.putExtra("_id",acmi.id);
                oIntent.putExtra("name",mCursor.getString(mCursor.getColumnIndex("name")));
                oIntent.putExtra("imei",mCursor.getString(mCursor.getColumnIndex("imei")));
                oIntent.putExtra("phone",mCursor.getString(mCursor.getColumnIndex("phone")));
                oIntent.putExtra("owner",mCursor.getInt(mCursor.getColumnIndex("owner")));
                startActivity(oIntent);
            }
            mCursor.close();
            return true;
        }
        if (item.getItemId()==CM_FLINKS) {
            final AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Intent oIntent = new Intent(context, FriendLinks.class);
            String[] columns = new String[]{"name","sid",};
            String where="_id="+String.valueOf(acmi.id);
            Cursor mCursor=releaseDB.db.query("newdevstats", columns, where, null, null, null, null);
            if (mCursor.moveToFirst())
            {
                oIntent.putExtra("devname",mCursor.getString(mCursor.getColumnIndex("name")));
                oIntent.putExtra("devsid",(long)mCursor.getInt(mCursor.getColumnIndex("sid")));
                startActivity(oIntent);
            }
            mCursor.close();
            return true;
        }

        // Paste has no return of its own and falls through to super.onContextItemSelected.
        if (item.getItemId()==CM_PASTE) {
            SearchView sv = (SearchView) findViewById(R.id.eSearch2);
           if (sv!=null)
           {
               ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
               String pasteData = null;
               if(clipboard.hasPrimaryClip()){
                   ClipData clip = clipboard.getPrimaryClip();
                   // Only plain-text clips are accepted, and only their first item is used.
                   if(clip.getDescription().hasMimeType(android.content.ClipDescription.MIMETYPE_TEXT_PLAIN))
                       pasteData = clip.getItemAt(0).coerceToText(this).toString();
               }

               // Empty or missing clipboard text leaves the search field untouched. setQuery with
               // false fills the field without submitting it.
               if (!TextUtils.isEmpty(pasteData)) {
                   sv.setQuery(pasteData, false);
               }
           }
        }


        return super.onContextItemSelected(item);
    }

    public void deleteDev(long id)
    {
        // The server-side deletion is started first. The local row is removed right after, without
        // waiting for its result, and the list cursor is re-queried so the row disappears.
        delDev(String.valueOf(id));
        SolteTixDB localDB=new SolteTixDB(context);
        localDB.deleteDevice(id);
        localDB.close();
        newdeviceAdapter.getCursor().requery();
    }

    public void refuseDelegate(long id)
    {
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Without an active connected network no request is sent and only a toast is shown.
        if (networkInfo != null && networkInfo.isConnected())
        {
            String urlString = server+"monitoring/delegated_optout?api_key="+api_key;

            try {
                // Only the password is URL-encoded, and api_key goes in as is. UTF-8 is always
                // available in Java, so the catch is not expected to run. If it did, the URL would
                // lack pwd and device_id.
                urlString += "&pwd=" + URLEncoder.encode(user_pwd, "UTF-8") + "&device_id=" + String.valueOf(id);
            } catch (UnsupportedEncodingException e) {
                Log.d("devlistact", e.toString());
            }

            // The task gets the URL and the id as strings. The thread pool executor lets it run
            // alongside other AsyncTasks instead of queuing behind them.
            new refuseDelegateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{urlString, String.valueOf(id)});
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.error_network_offline), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    Thread header_clock_task;

}
