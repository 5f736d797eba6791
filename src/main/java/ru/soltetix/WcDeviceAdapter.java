/*
 * Binds device rows from a cursor into list items that show a name and a type icon. The adapter
 * keeps the sid given to its constructor; bindView marks the row whose sid column equals it with a
 * check image before the name, and picks the icon from the type column. newView only inflates the
 * row layout, which bindView then fills.
 */
package ru.soltetix;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class WcDeviceAdapter extends CursorAdapter {
    private LayoutInflater mInflater;
    private String sid;

    /**
     * Passing true enables auto-requery, so the list reloads when the cursor's content changes.
     */
    public WcDeviceAdapter(Context context, Cursor c, String sid) {
        super(context, c, true);
        mInflater = LayoutInflater.from(context);
        this.sid = sid;
    }

    @Override
    public void bindView(View convertView, Context context, Cursor cursor) {
        TextView nameWC = (TextView) convertView.findViewById(R.id.wcdi_name);
        // The integer sid column is compared as text, so a sid of "7" matches 7 but "07" does not;
        // sid must not be null.
        if(sid.equals(String.valueOf(cursor.getInt(cursor.getColumnIndex("sid"))))){
            // The leading space is replaced by the span over index 0 to 1 with a 40-by-40 pixel
            // check icon; unmarked rows keep a plain leading space so names line up.
            SpannableString sstr = new SpannableString(" "+cursor.getString(cursor.getColumnIndex("name")));
            Drawable d = context.getResources().getDrawable(R.drawable.ic_action_accept);
            d.setBounds(0, 0, 40, 40);
            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
            sstr.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            nameWC.setText(sstr);
        } else {
            nameWC.setText(" "+cursor.getString(cursor.getColumnIndex("name")));
        }

        ImageView typeWC = (ImageView) convertView.findViewById(R.id.wcdi_type);
        int t = cursor.getInt(cursor.getColumnIndex("type"));
        // Types without a case, such as 3 to 8, get the layout default, so a recycled row does not
        // keep its previous icon.
        switch (t) {
            case 1:
                typeWC.setImageResource(R.drawable.ic_model_1);
                break;
            case 2:
                typeWC.setImageResource(R.drawable.ic_model_2);
                break;
            case 9:
                typeWC.setImageResource(R.drawable.ic_model_9);
                break;
            case 10:
                typeWC.setImageResource(R.drawable.ic_model_10);
                break;
            case 11:
                typeWC.setImageResource(R.drawable.ic_model_11);
                break;
            case 12:
                typeWC.setImageResource(R.drawable.ic_model_12);
                break;
            case 13:
                typeWC.setImageResource(R.drawable.ic_model_13);
                break;
            case 14:
                typeWC.setImageResource(R.drawable.ic_model_14);
                break;
            case 15:
                typeWC.setImageResource(R.drawable.ic_model_15);
                break;
            case 16:
                typeWC.setImageResource(R.drawable.ic_model_16);
                break;
            case 17:
                typeWC.setImageResource(R.drawable.ic_model_17);
                break;
            case 18:
                typeWC.setImageResource(R.drawable.ic_model_18);
                break;
            case 19:
                typeWC.setImageResource(R.drawable.ic_model_19);
                break;
            case 20:
                typeWC.setImageResource(R.drawable.ic_model_20);
                break;
            case 21:
                typeWC.setImageResource(R.drawable.ic_model_21);
                break;
            case 22:
                typeWC.setImageResource(R.drawable.ic_model_22);
                break;
            case 23:
                typeWC.setImageResource(R.drawable.ic_model_23);
                break;
            case 24:
                typeWC.setImageResource(R.drawable.ic_model_24);
                break;
            case 25:
                typeWC.setImageResource(R.drawable.ic_model_25);
                break;
            case 26:
                typeWC.setImageResource(R.drawable.ic_model_26);
                break;
            // Any other type, including 3 to 8, shows the type-1 icon.
            default:
                typeWC.setImageResource(R.drawable.ic_model_1);
                break;
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing false leaves the row unattached, because the list adds it itself; the view is
        // then recycled and refilled through bindView.
        View view = mInflater.inflate(R.layout.wc_device_itme, parent,
                false);
        return view;
    }
}
