/*
 * Binds each history row from a cursor with columns d_ts, s_ts, hmes, lvl, locations and _id. Each
 * row shows two timestamps with the time-zone suffix and a message colored by level. A date
 * separator appears when a row's server day differs from the row above. The server time is hidden
 * when it is within 15 s of the other timestamp. A copy button puts the row on the clipboard. A
 * map button appears when the serialized locations list is non-empty. A package marker appears
 * when the historymes table has rows whose parent is this row's _id.
 */
package ru.soltetix;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.soltetix.DB.SolteTixDB;

public class HistoryAdapter extends CursorAdapter {
    private LayoutInflater mInflater;
    /**
     * Appended verbatim to every displayed and copied timestamp; the constructor replaces this
     * default.
     */
    private String user_tz = "+03:00";
    private final Context mContext;
    /**
     * These values are handed unchanged to HistoryMap when the map button is pressed.
     */
    private String sid;
    private String name;
    private int history_id;

    public HistoryAdapter(Context context, Cursor c, String tz, String sid, String name, int history_id) {
        // Passing true turns on auto-requery, so the list refreshes when the cursor's data
        // changes.
        super(context, c, true);
        mInflater = LayoutInflater.from(context);
        user_tz = tz;
        mContext = context;
        this.sid = sid;
        this.name = name;
        this.history_id = history_id;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.newhistoryitem, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        // Timestamps are parsed from the text after their first ':'. That text must start with a
        // space followed by the date, matching this pattern's leading space. If the value has no
        // prefix ending in ':', the first ':' found is inside the time, parsing fails, and the
        // surrounding catch handles it.
        SimpleDateFormat sdf = new SimpleDateFormat(" dd.MM.yyyy HH:mm:ss");
        SimpleDateFormat sdfIndex = new SimpleDateFormat("dd.MM.yyyy");

        final String curdts = cursor.getString(cursor.getColumnIndex("d_ts"));
        final String cursts = cursor.getString(cursor.getColumnIndex("s_ts"));

        ((TextView) view.findViewById(R.id.nhi_dtime)).setText(curdts + user_tz);
        ((TextView) view.findViewById(R.id.nhi_stime)).setText(cursts + user_tz);

        // Hidden by default because rows are recycled and may still show a separator from an
        // earlier bind.
        view.findViewById(R.id.nhi_daybreak).setVisibility(View.GONE);
        try {
            // The first row has no predecessor, so it never gets a separator.
            if (cursor.getPosition() != 0) {
                cal1.setTime(sdf.parse(cursts.substring(cursts.indexOf(":") + 1)));

                // The cursor is moved back to read the previous row's s_ts and then forward again.
                // This restores the position the rest of bindView reads from.
                cursor.moveToPrevious();
                String old_time = cursor.getString(cursor.getColumnIndex("s_ts"));

                cursor.moveToNext();

                cal2.setTime(sdf.parse(old_time.substring(old_time.indexOf(":") + 1)));

                // A separator appears when the day, month or year of the two server timestamps
                // differ. The separator shows the current row's date.
                if (cal1.get(Calendar.DATE) != cal2.get(Calendar.DATE) || cal1.get(Calendar.MONTH) != cal2.get(Calendar.MONTH) || cal1
                        .get(Calendar.YEAR) != cal2.get(Calendar.YEAR)) {
                    ((TextView) view.findViewById(R.id.nhi_daybreak)).setText(sdfIndex.format(cal1.getTime()));
                    ((TextView) view.findViewById(R.id.nhi_daybreak)).setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            Log.d("hist_adp", "try to get date from history server ts with ex:" + e.toString());
        }
        //check that datetime and sertime the same
        try {
            Date dts_cdate = sdf.parse(curdts.substring(curdts.indexOf(":") + 1));
            Date sts_cdate = sdf.parse(cursts.substring(cursts.indexOf(":") + 1));

            // For example, times of 10:00:00 and 10:00:12 differ by 12000 ms, so the server time
            // is hidden. INVISIBLE keeps its space in the layout.
            if (Math.abs(sts_cdate.getTime() - dts_cdate.getTime()) < 15000) {
                view.findViewById(R.id.nhi_stime).setVisibility(View.INVISIBLE);
            } else {
                view.findViewById(R.id.nhi_stime).setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            // If either timestamp fails to parse, both times stay visible.
            view.findViewById(R.id.nhi_stime).setVisibility(View.VISIBLE);
            Log.d("hist_adp", "try to calculate ts diff with ex:" + e.toString());
        }
        final String curhmes = cursor.getString(cursor.getColumnIndex("hmes"));
        ((TextView) view.findViewById(R.id.nhi_msg)).setText(curhmes);

        // Levels 1 to 6 pick a color resource; any other value leaves the text color as it was.
        switch (cursor.getInt(cursor.getColumnIndex("lvl"))) {
            case 1:
                ((TextView) view.findViewById(R.id.nhi_msg)).setTextColor(context.getResources().getColor(R.color.history_lv1));
                break;
            case 2:
                ((TextView) view.findViewById(R.id.nhi_msg)).setTextColor(context.getResources().getColor(R.color.history_lv2));
                break;
            case 3:
                ((TextView) view.findViewById(R.id.nhi_msg)).setTextColor(context.getResources().getColor(R.color.history_lv3));
                break;
            case 4:
                ((TextView) view.findViewById(R.id.nhi_msg)).setTextColor(context.getResources().getColor(R.color.history_lv4));
                break;
            case 5:
                ((TextView) view.findViewById(R.id.nhi_msg)).setTextColor(context.getResources().getColor(R.color.history_lv5));
                break;
            case 6:
                ((TextView) view.findViewById(R.id.nhi_msg)).setTextColor(context.getResources().getColor(R.color.history_lv6));
                break;
            default:
                break;
        }

        // The listener captures this row's final strings, so a copy uses the values from the time
        // of binding.
        view.findViewById(R.id.nhi_copy_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Toast.makeText(mContext, mContext.getString(R.string.nh_item_copied), Toast.LENGTH_LONG).show();
                    // Clipboard text is both timestamps with the zone suffix, then "\n\r", then
                    // the message.
                    String clipText = curdts + user_tz + " " + cursts + user_tz + "\n\r" + curhmes;
                    ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("1", clipText);
                    clipboard.setPrimaryClip(clip);
                } catch (Exception e) {
                    // Any failure while copying shows an error dialog instead of the toast result.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(mContext.getString(R.string.error));
                    builder.setMessage(mContext.getString(R.string.nh_item_copy_fail));
                    builder.show();
                }


            }
        });

        // The map button stays hidden unless the locations blob deserializes to a non-empty
        // ArrayList.
        view.findViewById(R.id.nhi_map).setVisibility(View.GONE);
        byte[] x = cursor.getBlob(cursor.getColumnIndex("locations"));
        if (x != null) {
            // check that map info is good
            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(x);
                // The blob is read with Java object serialization; any read or cast failure is
                // logged, and the button stays hidden.
                ObjectInputStream ois = new ObjectInputStream(bis);
                ArrayList<?> hc_obj = (ArrayList<?>) ois.readObject();
                if (hc_obj != null && hc_obj.size() > 0) {
                    view.findViewById(R.id.nhi_map).setVisibility(View.VISIBLE);
                    // This row's _id is passed to HistoryMap as "current_dot".
                    final long ind = cursor.getLong(cursor.getColumnIndex("_id"));
                    view.findViewById(R.id.nhi_map).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(mContext, HistoryMap.class);
                            intent.putExtra("sid", sid);
                            intent.putExtra("name", name);
                            intent.putExtra("current_dot", ind);
                            intent.putExtra("history_id", history_id);
                            ((HistoryActivity) mContext).startActivityForResult(intent, 2);
                        }
                    });
                }

            } catch (Exception e) {
                Log.d("hist_adp", "try retreive locations with ex:" + e.toString());
            }

        }
        //check that pkg exist
        SolteTixDB db = new SolteTixDB(mContext);

        // A new SolteTixDB is opened for every bind. Its query selects historymes rows whose
        // parent column equals this row's _id.
        Cursor mesCursor = db.db.query("historymes", null, "parent=" + String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))),
                null, null, null, null, null);

        view.findViewById(R.id.nhi_pkg).setVisibility(View.INVISIBLE);

        // Any matching child row makes the package marker visible. The cursor and the database are
        // closed before returning.
        if (mesCursor.moveToFirst()) {
            view.findViewById(R.id.nhi_pkg).setVisibility(View.VISIBLE);
        }
        mesCursor.close();
        db.close();
    }

}
