/*
 * Builds the row of short weekday names once, in the constructor, rotated to start on the week
 * start stored in AppPreferences, and binds one label per position.
 */
package com.zallera.dreamie_planner.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zallera.dreamie_planner.R;
import com.zallera.dreamie_planner.data.AppPreferences;
import com.google.android.gms.common.util.ArrayUtils;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;

/**
 *  Shows the short weekday names, starting with the configured first day of the week
 */
public class WeekdayLabelAdapter extends RecyclerView.Adapter<WeekdayLabelAdapter.DayLabelViewHolder> {

    private final String[] labels;

    public WeekdayLabelAdapter(Context context) {

        int startDay = AppPreferences.getInstance(context).getStartWeek();
        // getShortWeekdays returns eight entries, with index 0 unused and Calendar.SUNDAY (1)
        // through SATURDAY (7) at their own indices, which is why the copies start at 1 and end at
        // 8.
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        String[] result;
        if(startDay == Calendar.SUNDAY){
            // natural order [Su...Sa]
            result = Arrays.copyOfRange(names, 1, 8);
        }else {
            // rotate so the week begins with startDay, e.g. [Mo...Sa][Su]
            String[] arr = Arrays.copyOfRange(names, 1, startDay);
            // For Wednesday (4), arr is [Su, Mo, Tu] and end is [We, Th, Fr, Sa], giving [We, Th,
            // Fr, Sa, Su, Mo, Tu]. A startDay below 1 makes copyOfRange throw.
            String[] end = Arrays.copyOfRange(names, startDay, 8);
            result = ArrayUtils.concat(end, arr);
        }
        this.labels = result;
    }

    @Override
    public WeekdayLabelAdapter.DayLabelViewHolder onCreateViewHolder(
            ViewGroup viewGroup, int itemViewType) {
         return new DayLabelViewHolder(LayoutInflater.from(viewGroup.getContext()), viewGroup);
    }

    @Override
    public int getItemCount() {
        return this.labels.length;
    }

    @Override
    public void onBindViewHolder(WeekdayLabelAdapter.DayLabelViewHolder dayViewHolder, int position) {
        dayViewHolder.label.setText(this.labels[position]);
    }

    class DayLabelViewHolder extends RecyclerView.ViewHolder {
        final TextView label;

        DayLabelViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
            super(inflater.inflate(R.layout.item_label_day, viewGroup, false));
            // The inflated layout's root must itself be a TextView, or this cast fails.
            this.label = (TextView)itemView;
        }
    }
}
