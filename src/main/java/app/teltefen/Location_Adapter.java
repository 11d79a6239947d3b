/*
 * Shows the parallel name and flag arrays as rows of a RecyclerView and hands a tapped row's
 * position to the listener. Names sets the row count, so Flags must be at least as long. Each row
 * is inflated from location_item, and its flag and name views are looked up once per holder.
 */
package app.teltefen;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class Location_Adapter extends RecyclerView.Adapter<Location_Adapter.Holder> {

    public interface OnItemListener {
        void OnItemClick(int Index);
    }

    private final String[] Names;
    private final int[] Flags;
    private final OnItemListener Listener;

    public Location_Adapter(String[] names, int[] flags, OnItemListener listener) {
        Names = names;
        Flags = flags;
        Listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.location_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        holder.Name.setText(Names[position]);
        holder.Flag.setImageResource(Flags[position]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for the position at tap time instead of using the bound one, since a holder
                // is reused for other rows; it is RecyclerView.NO_POSITION (-1) while the adapter
                // is being updated.
                Listener.OnItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return Names.length;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView Flag;
        final TextView Name;

        Holder(View view) {
            super(view);
            Flag = view.findViewById(R.id.flag);
            Name = view.findViewById(R.id.name);
        }
    }
}
