/*
 * Lists the calendars in a RecyclerView, one text row per AccountInfo showing its displayName.
 * Each holder registers its click handler once on the name view. The handler reads the adapter
 * position at tap time and passes that index, with the name, to the DialogCallback's onSelect.
 */
package com.zallera.dreamie_planner.custom;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zallera.dreamie_planner.R;
import com.zallera.dreamie_planner.data.AccountInfo;
import com.zallera.dreamie_planner.data.DialogCallback;

import java.util.List;

/**
 * One row per calendar of LoadEventsTask's list, showing its display name. A tap passes the
 * calendar's index and name to the listener.
 */
public class NoteAdapter extends RecyclerView.Adapter<NoteAdapter.CalendarViewHolder> {
    /**
     * Held by reference; the indexes reported to the listener are positions in this list, in its
     * order.
     */
    private final List<AccountInfo> calendars;
    private final DialogCallback listener;

    public NoteAdapter(List<AccountInfo> calendars, DialogCallback listener) {
        this.calendars = calendars;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(CalendarViewHolder holder, int position) {
        // Only displayName is shown; the other AccountInfo fields stay with the list for whoever
        // reads the reported index.
        holder.nameView.setText(calendars.get(position).displayName);
    }

    @Override
    public CalendarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CalendarViewHolder(LayoutInflater.from(parent.getContext()), parent);
    }

    @Override
    public int getItemCount() {
        return calendars.size();
    }


    class CalendarViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;

        CalendarViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.calendar_list_item, parent, false));

            nameView = itemView.findViewById(R.id.txt_calendar_list_item);
            // The listener goes on the text view, not on itemView, so the tap target is the name
            // view's area.
            nameView.setOnClickListener(this::onItemClick);
        }

        private void onItemClick(View view) {
            // Read at tap time rather than at bind time, so the index matches the row even after
            // items move.
            int position = getAdapterPosition();
            listener.onSelect(position, calendars.get(position).displayName);
        }
    }
}
