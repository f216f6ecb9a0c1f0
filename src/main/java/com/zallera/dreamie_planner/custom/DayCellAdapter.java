/*
 * Supplies the cells of a calendar GridView from a list of CalendarDay entries. Each cell shows
 * the day number and a nested grid of that day's notes. The constructor fixes today's date and
 * resolves the accent colour once. getView then styles the number and, for days that carry a notes
 * LiveData, attaches an observer tied to the lifecycle owner. GridView recycles cells, so each
 * cell view keeps the day it observes in its tag and its nested grid keeps the observer. A reused
 * cell therefore stops following its old day before it follows the new one.
 */
package com.zallera.dreamie_planner.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.zallera.dreamie_planner.R;
import com.zallera.dreamie_planner.data.CalendarDay;
import com.zallera.dreamie_planner.data.Event;
import com.zallera.dreamie_planner.data.GridMetrics;

import java.util.Calendar;
import java.util.List;

/**
 * Day cells of the month grid: the day number (dimmed outside the month, today in the accent
 * colour) over the day's notes. styleRes 0 draws with the app's theme, any other value with that
 * theme style, as the theme preview does.
 */
public class DayCellAdapter extends BaseAdapter {
    private final Context context;
    private final List<CalendarDay> days;
    private final GridMetrics settings;
    private final LifecycleOwner lifecycleOwner;
    /**
     * Read once when the adapter is built, so the highlight follows these values rather than the
     * clock at bind time.
     */
    private final int today, currentMonth, currentYear;
    private final int accentColor;

    public DayCellAdapter(Context context, List<CalendarDay> days, int styleRes, LifecycleOwner lifecycleOwner) {
        // Inflation and attribute lookup both use this context, so cells take the given style's
        // colours when styleRes is non-zero.
        this.context = styleRes == 0 ? context : new ContextThemeWrapper(context, styleRes);
        this.days = days;
        this.settings = GridMetrics.getInstance(context);
        this.lifecycleOwner = lifecycleOwner;
        Calendar now = Calendar.getInstance();
        today = now.get(Calendar.DATE);
        currentMonth = now.get(Calendar.MONTH);
        currentYear = now.get(Calendar.YEAR);
        TypedValue typedValue = new TypedValue();
        // resolveRefs true follows attribute references, so typedValue.data holds the final colour
        // value.
        this.context.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        accentColor = typedValue.data;
    }

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public CalendarDay getItem(int position) {
        return days.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        CalendarDay day = getItem(position);
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_grid_day, parent, false);
        }
        TextView dayView = view.findViewById(R.id.tv_grid_day);
        // The layout's own colours, for the days that are not today.
        if (dayView.getTag() == null) dayView.setTag(dayView.getTextColors());
        dayView.setText(String.valueOf(day.day));
        dayView.setAlpha(day.inMonth ? 1f : 0.4f);
        // Both sides use zero-based months, since CalendarDay and Calendar.MONTH share that
        // convention.
        if (day.day == today && day.month == currentMonth && day.year == currentYear) {
            dayView.setTypeface(null, Typeface.BOLD);
            dayView.setTextColor(accentColor);
        } else {
            dayView.setTypeface(null, Typeface.NORMAL);
            // Restores the colours saved in the tag, because an earlier bind of this recycled cell
            // may have set the accent colour.
            dayView.setTextColor((ColorStateList) dayView.getTag());
        }

        GridView notesGrid = view.findViewById(R.id.gv_grid_day);
        // A fresh adapter on every bind, so no notes of the previous day linger; the grid starts
        // hidden until the observer reports notes.
        EventGridAdapter adapter = new EventGridAdapter(context);
        notesGrid.setAdapter(adapter);
        // The nested grid takes no touch or focus, so presses go to the day cell and not to the
        // notes inside it.
        notesGrid.setEnabled(false);
        notesGrid.setFocusable(false);
        notesGrid.setClickable(false);
        notesGrid.setVisibility(View.GONE);
        // A reused cell first stops following the day it showed.
        if (view.getTag() != null) ((CalendarDay) view.getTag()).notes.removeObserver((Observer<List<Event>>) notesGrid.getTag());
        // A null tag marks a cell with no observer, so the next reuse of this view skips
        // removeObserver.
        view.setTag(day.notes != null ? day : null);
        if (day.notes != null) {
            // More notes than fit one per row switch to icons only, as many per row as fit.
            Observer<List<Event>> observer = events -> {
                // Example: if getSixColumnCount() gives 3, four notes set compact and the grid
                // uses getSeventhItemCount() columns without titles, while three notes keep one
                // titled note per row.
                boolean compact = events.size() > settings.getSixColumnCount();
                notesGrid.setNumColumns(compact ? settings.getSeventhItemCount() : 1);
                adapter.setEvents(events, compact);
                notesGrid.setVisibility(events.isEmpty() ? View.GONE : View.VISIBLE);
            };
            notesGrid.setTag(observer);
            // observe ties the observer to lifecycleOwner, which removes it when the owner is
            // destroyed and delivers the current value once the owner is started.
            day.notes.observe(lifecycleOwner, observer);
        }

        // The height is read from GridMetrics on every bind, so invalidating the grid is enough to
        // resize all cells.
        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                settings.getColumnWidth()));
        return view;
    }
}
