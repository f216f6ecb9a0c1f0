package com.zallera.dreamie_planner.custom;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;
import androidx.paging.PagedListAdapter;

import com.zallera.dreamie_planner.R;
import com.zallera.dreamie_planner.data.Event;
import com.zallera.dreamie_planner.data.RecurrenceHelper;
import com.zallera.dreamie_planner.data.ReminderCallback;
import com.zallera.dreamie_planner.data.Utils;

import java.util.Objects;

/**
 * Binds Event rows for the note list dialog. Tapping the title reports the event's id and view
 * date. Tapping the icon flips its done flag, but not for external events.
 */
public class NoteAdapter2 extends PagedListAdapter<Event, NoteAdapter2.NoteViewHolder> {
    private final Context context;
    private final ReminderCallback noteListener;
    private final RecurrenceHelper resourceHelper;

    public NoteAdapter2(Context context, ReminderCallback noteListener) {
        super(RecurrenceHelper.DIFF_CALLBACK);

        this.context = context;
        resourceHelper = RecurrenceHelper.getInstance(context);
        this.noteListener = noteListener;
    }


    @Override
    public void onBindViewHolder(NoteViewHolder holder, int position) {
        Event event = getItem(position);
        // A null item goes to clear(), which changes nothing, so the row keeps whatever it last
        // showed.
        if (event != null) {
            holder.bind(event);
        } else {
            holder.clear();
        }
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NoteViewHolder(LayoutInflater.from(parent.getContext()), parent);
    }

    class NoteViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final ImageView iconView;


        NoteViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.item_dialog_note_list, parent, false));

            titleView = itemView.findViewById(R.id.tv_note_item_title);
            iconView = itemView.findViewById(R.id.img_note_item_icon);
        }

        private void onTitleClick(Event event, View view) {
            if (noteListener != null) {
                noteListener.openNote(event.noteId, event.getViewDate());
            }
        }

        private void onLockClick(Event event, View view) {
            // External events show the lock icon and ignore taps, so their flag stays as it is.
            if (noteListener != null && !event.getExternal()) {
                event.setDone(!event.getDone()); // is complete
                noteListener.addNote(event);
            }
        }

        void bind (final Event event) {

            // The title falls back to the notes text when getTitle() is empty. The strikethrough
            // is only applied when getDone() is set and there is text.
            String title = event.getTitle();
            if(title.isEmpty()){
                title = event.getNotes();
            }
            if(event.getDone() && !title.isEmpty()) {
                SpannableString spannableTitle = new SpannableString(title);
                spannableTitle.setSpan(new StrikethroughSpan(), 0, spannableTitle.length(), 0);
                titleView.setText(spannableTitle);
            }else{
                titleView.setText(title);
            }
            titleView.setContentDescription(title);

            int color;
            // If the color lookup for getColor() throws, the error is logged and the theme's
            // accent color is used, so the row still binds.
            try {
                color = ContextCompat.getColor(context, resourceHelper.getResourceId(context, event.getColor(), "color"));
            } catch (Exception e) {
                Utils.logError(e.getMessage());
                Objects.requireNonNull(context);
                color = ContextCompat.getColor(context, R.color.colorAccent);
            }
            // External events always get the lock drawable; the others use the drawable named by
            // getIcon().
            Drawable drawable = ContextCompat.getDrawable(context, resourceHelper.getResourceId(context,
                    event.getExternal() ? "ic_action_lock" : event.getIcon(),
                    "drawable"));

            iconView.setImageDrawable(drawable);
            // SRC_ATOP tints only the icon's opaque pixels with the resolved color.
            iconView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

            iconView.setContentDescription(resourceHelper.formatIconColor(event.getIcon(), event.getColor()));

            // Events with getDone() set are dimmed to 40% opacity. The else branch restores full
            // opacity so a recycled holder does not stay dimmed.
            if(event.getDone()){
                titleView.setAlpha(0.4f);
                iconView.setAlpha(0.4f);
            }else{
                titleView.setAlpha(1f);
                iconView.setAlpha(1f);
            }

            // Listeners are set on every bind so they capture the event now shown, not one from an
            // earlier bind of this holder.
            titleView.setOnClickListener(view -> onTitleClick(event, view));
            iconView.setOnClickListener(view -> onLockClick(event, view));
            itemView.setContentDescription(resourceHelper.formatNote(event));

        }

        void clear () {
        }
    }
}
