/*
 * Shows a paged list of notes and handles opening, multi-selection and done toggling from each
 * row. PagedListAdapter diffs pages with RecurrenceHelper.DIFF_CALLBACK. bind sets every listener
 * again on each bind, so the lambdas capture the row's current Event. Selection lives on the Event
 * objects, so isSelectionMode scans the loaded list on every tap. The host is reached by casting
 * the context: ReminderCallback opens a note and Activity refreshes its menu, while the
 * NoteEditorListener, when given, receives done changes.
 */
package com.zallera.dreamie_planner.custom;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.paging.PagedList;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.zallera.dreamie_planner.R;
import com.zallera.dreamie_planner.data.DateFormats;
import com.zallera.dreamie_planner.data.Event;
import com.zallera.dreamie_planner.data.NoteEditorListener;
import com.zallera.dreamie_planner.data.RecurrenceHelper;
import com.zallera.dreamie_planner.data.ReminderCallback;

/**
 * Paged note rows of the screens' lists: icon tinted with the note's colour, title (struck through
 * and dimmed when done) and, with showDate, its date. A tap opens the note, a long tap selects it
 * (Event.selected); while any note is selected a tap toggles selection instead. Tapping the icon
 * toggles done and reports it with setDone.
 */
public class NoteListAdapter extends PagedListAdapter<Event, NoteListAdapter.NoteViewHolder> {
    private final Context context;
    private final NoteEditorListener listener;
    /**
     * False hides the date line on every row; true shows it for notes that have a view date.
     */
    private final boolean showDate;
    private final RecurrenceHelper resourceHelper;

    public NoteListAdapter(Context context, NoteEditorListener listener, boolean showDate) {
        super(RecurrenceHelper.DIFF_CALLBACK);
        this.context = context;
        this.listener = listener;
        this.showDate = showDate;
        resourceHelper = RecurrenceHelper.getInstance(context);
    }

    /**
     * Scans every loaded note and skips the null placeholders of pages not yet loaded, so the cost
     * grows with the list and is paid on each row tap.
     */
    public boolean isSelectionMode() {
        PagedList<Event> notes = getCurrentList();
        if (notes != null)
            for (Event note : notes)
                if (note != null && note.selected)
                    return true;
        return false;
    }

    /**
     * The callers clear the flags; this lets the host's menu drop its selection actions.
     */
    public void exitSelectionMode() {
        // Only an Activity host has an options menu to refresh; with any other context this does
        // nothing.
        if (context instanceof Activity)
            ((Activity) context).invalidateOptionsMenu();
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NoteViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_note_list, parent, false));
    }

    @Override
    public void onBindViewHolder(NoteViewHolder holder, int position) {
        Event event = getItem(position);
        // getItem gives null for a placeholder whose page has not loaded, and such a row is not
        // bound.
        if (event != null)
            holder.bind(event);
    }

    class NoteViewHolder extends RecyclerView.ViewHolder {
        final ImageView iconView;
        final TextView titleView;
        final TextView dateView;

        NoteViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.img_note_item_icon);
            titleView = view.findViewById(R.id.tv_note_item_title);
            dateView = view.findViewById(R.id.tv_note_item_date);
        }

        private void toggleSelection(Event event) {
            // Flips the flag on the shared Event object, then rebinds the row so setActivated
            // shows the new state.
            event.selected = !event.selected;
            notifyItemChanged(getAdapterPosition());
            // Runs on every toggle, selecting or deselecting, so the host menu always re-reads the
            // selection state.
            exitSelectionMode();
        }

        private void onClick(Event event) {
            // Once any note is selected, a plain tap adds or removes that note instead of opening
            // it.
            if (isSelectionMode())
                toggleSelection(event);
            else if (context instanceof ReminderCallback)
                // Opening a note goes through the host, as the note list sheet does.
                ((ReminderCallback) context).openNote(event.noteId, event.getViewDate());
        }

        /**
         * With no listener nothing is saved, so the tap changes nothing at all.
         */
        private void onIconClick(Event event) {
            // Notes from the calendar without the app's extras show the lock and stay as they are.
            if (listener != null && !event.getExternal()) {
                // The Event is flipped first, so the listener receives the new state. For a
                // repeating note's occurrence row, the view date passed on is that occurrence's
                // date-time from repeat_day.
                event.setDone(!event.getDone());
                listener.setDone(event.noteId, event.getDone(), event.getViewDate());
                notifyItemChanged(getAdapterPosition());
            }
        }

        void bind(Event event) {
            // An untitled note falls back to its notes text, so the row still has a label.
            String title = event.getTitle().isEmpty() ? event.getNotes() : event.getTitle();
            // The span covers the whole text; empty text is set without a span.
            if (event.getDone() && !title.isEmpty()) {
                SpannableString struck = new SpannableString(title);
                struck.setSpan(new StrikethroughSpan(), 0, struck.length(), 0);
                titleView.setText(struck);
            } else {
                titleView.setText(title);
            }
            // External notes show the lock drawable in place of their own icon, which matches
            // onIconClick leaving them untouched.
            iconView.setImageDrawable(ContextCompat.getDrawable(context, resourceHelper.getResourceId(context,
                    event.getExternal() ? "ic_action_lock" : event.getIcon(), "drawable")));
            iconView.setColorFilter(resourceHelper.getNoteColor(context, event.getColor()), PorterDuff.Mode.SRC_ATOP);
            // The spoken description names the note's own icon and colour even when the lock is
            // drawn.
            iconView.setContentDescription(resourceHelper.formatIconColor(event.getIcon(), event.getColor()));
            // Done rows fade to 40% opacity on both the title and the icon.
            float alpha = event.getDone() ? 0.4f : 1f;
            titleView.setAlpha(alpha);
            iconView.setAlpha(alpha);
            // Visibility is set on every bind, since a recycled holder may come from a list built
            // with either flag.
            dateView.setVisibility(showDate ? View.VISIBLE : View.GONE);
            if (showDate && event.getViewDate() != null)
                dateView.setText(DateFormats.getInstance().formatDateStyled(event.getViewDate(), DateFormats.STYLE_FULL));
            // Exposes the selection through the row's activated drawable state.
            itemView.setActivated(event.selected);
            itemView.setContentDescription(resourceHelper.formatNote(event));
            // Set on each bind, so the lambda uses this row's Event and not the one a recycled
            // holder showed before.
            itemView.setOnClickListener(view -> onClick(event));
            // Returning true consumes the long press, so no click follows it.
            itemView.setOnLongClickListener(view -> {
                toggleSelection(event);
                return true;
            });
            iconView.setOnClickListener(view -> onIconClick(event));
        }
    }
}
