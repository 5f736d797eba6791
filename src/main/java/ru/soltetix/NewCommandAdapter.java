/*
 * List adapter that shows one row per command, with its name and an info button. Tapping the
 * button opens CommandInfoActivity with the command's name, its description and the adapter's
 * devname.
 */
package ru.soltetix;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import ru.soltetix.DB.command;

public class NewCommandAdapter extends ArrayAdapter<command> {

    /**
     * Read when the button is tapped, not when the row is built, so a value set after the list is
     * shown still reaches CommandInfoActivity.
     */
    public String devname = "";

    private ArrayList<command> coms;

    public NewCommandAdapter(Context context, ArrayList<command> coms) {
        super(context, R.layout.newcomitem, coms);
        this.coms = coms;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        // Reuses the recycled row when one is given. The listener set below replaces any earlier
        // one, so a reused row opens the command now at this position.
        if(view==null)
        view = LayoutInflater.from(getContext()).inflate(R.layout.newcomitem, parent, false);

    final command item = coms.get(position);
        if (item != null) {
            TextView ncc_name = view.findViewById(R.id.nci_name);
            ImageButton ibtn = view.findViewById(R.id.nci_descbtn);
            ibtn.setTag(ncc_name);

            ibtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(getContext(), CommandInfoActivity.class);

                    intent.putExtra("comname", item.name);
                    intent.putExtra("cominfo", item.desc);
                    intent.putExtra("devname", devname);
                    getContext().startActivity(intent);

                }
            });

            if (ncc_name != null) {
                ncc_name.setText(item.name);
            }

        }


        // Return the completed view to render on screen
        return view;
    }


}
