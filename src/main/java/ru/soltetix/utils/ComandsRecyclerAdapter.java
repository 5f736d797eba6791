/*
 * Shows a list of command objects in a RecyclerView, one row per command with its name and an info
 * icon. Tapping a row passes that row's command to the onCommandClickInterface handler given to
 * the constructor. Tapping the icon opens CommandInfoActivity with the command's name, its
 * description and the device name held by the adapter. The list is supplied through swapCursor,
 * and until then the adapter reports no rows.
 */
package ru.soltetix.utils;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.soltetix.CommandInfoActivity;
import ru.soltetix.DB.command;
import ru.soltetix.R;

public class ComandsRecyclerAdapter extends RecyclerView.Adapter<ComandsRecyclerAdapter.CommandsViewHolder> {

    private final Context mContext;

    /**
     * Null until swapCursor is called; getItemCount treats null as empty, so no row is bound
     * before a list arrives.
     */
    private List<command> mList;

    final private onCommandClickInterface mClickHandler;

    private int selectedPosition;

    private final String devName;

    public ComandsRecyclerAdapter(Context context, String devname, onCommandClickInterface commandClickHandler){
        mContext = context;
        devName = devname;
        mClickHandler = commandClickHandler;
    }

    public interface onCommandClickInterface{
        void onCommandClick(command cmd );
    }

    @Override
    public int getItemCount() {
        if (mList==null){
            return 0;
        }
        return mList.size();
    }

    private void setPosition(int pos)
    {
        selectedPosition = pos;
    }
    public int getPosition()
    {
        return selectedPosition;
    }

    /**
     * Returns null instead of throwing when there is no list or the position is outside 0..size-1;
     * for example, -1 with a three-item list gives null.
     */
    public command getComAtPos(int position){
        try {
            if (mList!=null && mList.size()>0 && position < mList.size() && position >= 0) {
                return mList.get(position);
            }
        } catch (Exception ex){

        }
        return null;
    }

    class CommandsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView comName;
        ImageView descBtn;

        CommandsViewHolder(View itemView) {
            super(itemView);
            comName = itemView.findViewById(R.id.nci_name);
            descBtn = itemView.findViewById(R.id.nci_descbtn);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The adapter position can be -1 if the row is being removed or the data changed since
            // layout; getComAtPos then returns null and the click is ignored.
            int adapterPosition = getAdapterPosition();
            command com = getComAtPos(adapterPosition);
            if (com == null) {
                return;
            }
            mClickHandler.onCommandClick(com);
        }
    }

    @NonNull
    @Override
    public CommandsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.newcomitem,parent,false);
        view.setFocusable(true);
        return new CommandsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CommandsViewHolder holder, int position) {
        final command vp = mList.get(position);
        holder.comName.setText(vp.name);
        // Holders are recycled, so the icon's visibility is set in both branches; otherwise a row
        // with no description could still show the icon left from an earlier row.
        if (vp.desc != null && !vp.desc.isEmpty()) {
            holder.descBtn.setVisibility(View.VISIBLE);
            holder.descBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, CommandInfoActivity.class);
                    intent.putExtra("comname", vp.name);
                    intent.putExtra("cominfo", vp.desc);
                    intent.putExtra("devname", devName);
                    mContext.startActivity(intent);
                }
            });
        } else {
            holder.descBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the list reference and redraws all rows; passing null empties the view.
     */
    public void swapCursor(List<command> list){
        mList = list;
        notifyDataSetChanged();
    }
}
