/*
 * Supplies one cell per CalendarMonth: the month name, bold in the accent colour for the current
 * month, above an embedded GridView of that month's events. getView subscribes each cell to the
 * month's notes through lifecycleOwner. Each new list reaches updateEvents, which hides the inner
 * grid when the list is empty and otherwise picks a full or compact layout. The root view's tag
 * keeps the month a cell showed and the inner grid's tag keeps its observer, so a recycled cell
 * can unsubscribe before it subscribes again.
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
import com.zallera.dreamie_planner.data.CalendarMonth;
import com.zallera.dreamie_planner.data.DateFormats;
import com.zallera.dreamie_planner.data.Event;
import com.zallera.dreamie_planner.data.GridMetrics;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MiniMonthAdapter extends BaseAdapter {
    private final Context context;
    private final List<CalendarMonth> months;
    private final DateFormats calendar;
    private final GridMetrics settings;
    /**
     * Read once, in Calendar.MONTH numbering where January is 0. CalendarMonth.month is compared
     * against it, so it must count the same way.
     */
    private final int currentMonth;
    private final int currentYear;
    private final int accentColor;
    private final androidx.lifecycle.LifecycleOwner lifecycleOwner;

    public MiniMonthAdapter(Context context, List<CalendarMonth> months, androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        this.context = context;
        this.months = months;
        this.calendar = DateFormats.getInstance();
        this.settings = GridMetrics.getInstance(context);
        final Calendar now = Calendar.getInstance();
        this.currentMonth = now.get(Calendar.MONTH);
        this.currentYear = now.get(Calendar.YEAR);
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
        this.accentColor = typedValue.data;
        this.lifecycleOwner = lifecycleOwner;
    }

    private void updateEvents(GridView g, EventGridAdapter adapter, List<Event> events) {
        if (events.isEmpty()) {
            g.setVisibility(View.GONE);

        } else { // switch to compact style?
            // If getQuarterColumnCount returns 3, four events get getThirdItemCount columns with
            // compact items, while three events stay in one full-style column.
            boolean compact = events.size() > settings.getQuarterColumnCount();
            g.setNumColumns(compact ? settings.getThirdItemCount() : 1);
            adapter.setEvents(events, compact);
            g.setVisibility(View.VISIBLE);
            g.setContentDescription(compact ? "compact style events" : "full style events");
        }
    }

    @Override
    public CalendarMonth getItem(int position) {
        return months.get(position);
    }

    @Override
    public int getCount() {
        return months.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        CalendarMonth monthInfo = getItem(position);
        Date date = calendar.makeDate(monthInfo.year, monthInfo.month, 1);

        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.item_grid_month,
                    parent, false);
        }
        TextView daytv = view.findViewById(R.id.tv_grid_month);
        // The layout's own colours, for the months that are not the current one.
        if (daytv.getTag() == null) daytv.setTag(daytv.getTextColors());

        daytv.setText(calendar.formatMonth(date));
        daytv.setContentDescription(calendar.formatMonthYear(date, DateFormats.STYLE_FULL));

        GridView gridView = view.findViewById(R.id.gv_grid_month);
        // A fresh adapter on every bind keeps a recycled cell from showing the previous month's
        // events until the observer delivers this month's list.
        EventGridAdapter adapter = new EventGridAdapter(context);
        gridView.setAdapter(adapter);
        gridView.setEnabled(false);
        gridView.setPressed(false);
        gridView.setFocusable(false);
        gridView.setClickable(false);

        // The callback captures this cell's gridView and adapter. It is tied to the lifecycleOwner
        // given to the constructor. A reused cell first stops following the month it showed.
        if (view.getTag() != null) ((CalendarMonth) view.getTag()).notes.removeObserver((Observer<List<Event>>) gridView.getTag());
        // The view tag and the grid tag are set together just below, so the removal above pairs a
        // month with the observer it was given.
        Observer<List<Event>> observer = events -> updateEvents(gridView, adapter, events);
        view.setTag(monthInfo);
        gridView.setTag(observer);
        // If notes already holds a list, observe hands it to the callback once the owner is
        // active, so the grid fills without a separate call.
        monthInfo.notes.observe(lifecycleOwner, observer);

        if (monthInfo.month == currentMonth && monthInfo.year == currentYear) {
            daytv.setTypeface(null, Typeface.BOLD);
            daytv.setTextColor(accentColor);
        } else {
            daytv.setTypeface(null, Typeface.NORMAL);
            // Restoring the cached layout colours stops a recycled cell that showed the current
            // month from keeping the accent colour.
            daytv.setTextColor((ColorStateList) daytv.getTag());
        }

        // Every cell's height is set to getQuarterWidth on each bind, which overrides the height
        // in the inflated layout.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                settings.getQuarterWidth());
        view.setLayoutParams(layoutParams);

        return view;
    }
}
