/*
 * Backs the small GridView inside a day cell with the notes that the cell's observer delivers.
 * setEvents swaps the whole list and the compact flag, then asks the grid to redraw. getView
 * resolves each note's icon name to a drawable through RecurrenceHelper. It tints that drawable
 * with the note's colour and hides the title in compact mode.
 */
package com.zallera.dreamie_planner.custom;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zallera.dreamie_planner.R;
import com.zallera.dreamie_planner.data.Event;
import com.zallera.dreamie_planner.data.RecurrenceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The notes inside one grid cell: each note's icon tinted with its colour, followed by its title
 * unless the cell shows the compact style.
 */
public class EventGridAdapter extends BaseAdapter {
    private final Context context;
    private final RecurrenceHelper resourceHelper;
    /**
     * Starts empty, so the grid has no rows before the first setEvents.
     */
    private List<Event> events = new ArrayList<>();
    private boolean compact;

    public EventGridAdapter(Context context) {
        this.context = context;
        this.resourceHelper = RecurrenceHelper.getInstance(context);
    }

    public void setEvents(List<Event> events, boolean compact) {
        // The list is stored by reference, so later changes the caller makes to it show on the
        // next redraw.
        this.events = events;
        this.compact = compact;
        // Without this the grid keeps its old row count and views after the list changes.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Event getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_grid_event, parent, false);
        }
        Event event = getItem(position);
        // Same reading as the note lists: location names the icon, title names the colour and
        // color holds the title text.
        ImageView icon = view.findViewById(R.id.img_grid_event);
        // The icon name is looked up through getResourceId with type "drawable", against this
        // adapter's context.
        icon.setImageDrawable(ContextCompat.getDrawable(context,
                resourceHelper.getResourceId(context, event.getIcon(), "drawable")));
        icon.setColorFilter(resourceHelper.getNoteColor(context, event.getColor()), PorterDuff.Mode.SRC_ATOP);
        TextView title = view.findViewById(R.id.tv_grid_event);
        title.setText(event.getTitle());
        // The item view is recycled, so visibility is set in both cases and never left over from
        // another note.
        title.setVisibility(compact ? View.GONE : View.VISIBLE);
        // One description for the whole item, built by formatNote from the note, so the item reads
        // as a single element.
        view.setContentDescription(resourceHelper.formatNote(event));
        return view;
    }
}
