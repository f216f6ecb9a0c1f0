/*
 * Supplies one cell per CalendarDay: its weekday label, bold in the accent colour for today, above
 * an embedded GridView of that day's events. Each bind observes the day's notes through
 * lifecycleOwner and sends every list to updateEvents, which hides the inner grid when the list is
 * empty or picks a full or compact layout. The root view's tag keeps the day a cell last showed
 * and the inner grid's tag keeps its observer, so getView can unsubscribe a recycled cell first.
 */
package com.zallera.dreamie_planner.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.zallera.dreamie_planner.R;
import com.zallera.dreamie_planner.data.CalendarDay;
import com.zallera.dreamie_planner.data.DateFormats;
import com.zallera.dreamie_planner.data.Event;
import com.zallera.dreamie_planner.data.GridMetrics;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MonthGridAdapter extends BaseAdapter {
    private final Context context;
    private final List<CalendarDay> days;
    private final DateFormats calendar;
    private final GridMetrics settings;
    /**
     * today, currentMonth and currentYear are captured when the adapter is built, so a new adapter
     * is needed to move the highlight to a new day. currentMonth is zero-based, like
     * Calendar.MONTH.
     */
    private final int today;
    private final int currentMonth;
    private final int currentYear;
    private final int accentColor;
    private final androidx.lifecycle.LifecycleOwner lifecycleOwner;

    public MonthGridAdapter(Context context, List<CalendarDay> days, androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        this.context = context;
        this.calendar = DateFormats.getInstance();
        this.days = days;
        this.settings = GridMetrics.getInstance(context);
        final Calendar now = Calendar.getInstance();
        this.today = now.get(Calendar.DATE);
        this.currentMonth = now.get(Calendar.MONTH);
        this.currentYear = now.get(Calendar.YEAR);
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // With resolveRefs set to true, a referenced colour is followed to its value, so data can
        // be passed directly to setTextColor.
        theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
        this.accentColor = typedValue.data;
        this.lifecycleOwner = lifecycleOwner;
    }

    private void updateEvents(GridView g, EventGridAdapter adapter, List<Event> events) {
        if (events.isEmpty()) {
            // GONE rather than INVISIBLE lets the cell's layout reclaim the grid's space on days
            // without events.
            g.setVisibility(View.GONE);

        } else { // switch to compact style?
            // If getBodyItemCount returns 2, a day with 3 events switches to getQuarterPaddedCount
            // columns of compact items, while 2 events keep one full-style column.
            boolean compact = events.size() > settings.getBodyItemCount();
            g.setNumColumns(compact ? settings.getQuarterPaddedCount() : 1);
            adapter.setEvents(events, compact);
            g.setVisibility(View.VISIBLE);
            g.setContentDescription(compact ? "compact style events" : "full style events");
        }
    }

    @Override
    public CalendarDay getItem(int position) {
        return days.get(position);
    }

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        CalendarDay dayInfo = getItem(position);
        Date date = calendar.makeDate(dayInfo.year, dayInfo.month, dayInfo.day);

        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.item_grid_month,
                    parent, false);
        }
        TextView daytv = view.findViewById(R.id.tv_grid_month);
        // The layout's own colours, for the cells that are not today.
        if (daytv.getTag() == null) daytv.setTag(daytv.getTextColors());

        daytv.setText(calendar.formatWeekday(date));
        daytv.setContentDescription(calendar.formatDateStyled(date, DateFormats.STYLE_FULL));

        GridView gridView = view.findViewById(R.id.gv_grid_month);
        EventGridAdapter adapter = new EventGridAdapter(context);
        gridView.setAdapter(adapter);
        gridView.setEnabled(false);
        gridView.setPressed(false);
        gridView.setFocusable(false);
        // Disabling the inner grid and clearing its focus and click flags stops it from reacting
        // to presses inside the cell.
        gridView.setClickable(false);

        // The callback captures this cell's gridView and adapter. It is tied to the lifecycleOwner
        // given to the constructor. A reused cell first stops following the day it showed.
        if (view.getTag() != null) ((CalendarDay) view.getTag()).notes.removeObserver((Observer<List<Event>>) gridView.getTag());
        Observer<List<Event>> observer = events -> updateEvents(gridView, adapter, events);
        view.setTag(dayInfo);
        gridView.setTag(observer);
        // The observer is registered under the constructor's lifecycleOwner. It is removed when
        // the cell is reused for another day, or when the owner is destroyed.
        dayInfo.notes.observe(lifecycleOwner, observer);

        // All three fields must match: the 15th of another month or year keeps the normal style.
        if (dayInfo.day == today && dayInfo.month == currentMonth && dayInfo.year == currentYear) {
            daytv.setTypeface(null, Typeface.BOLD);
            daytv.setTextColor(accentColor);
        } else {
            daytv.setTypeface(null, Typeface.NORMAL);
            // The colours cached in the tag on the first bind undo the accent colour that a
            // recycled cell may carry from showing today.
            daytv.setTextColor((ColorStateList) daytv.getTag());
        }

        // Height is getBodyHalfHeight for every cell and is reapplied on each bind.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                settings.getBodyHalfHeight());
        view.setLayoutParams(layoutParams);

        return view;
    }
}
