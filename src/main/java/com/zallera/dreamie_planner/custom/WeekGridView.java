package com.zallera.dreamie_planner.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.zallera.dreamie_planner.R;

/**
 * The seven days of a week in two rows of four columns, each half the screen body high.
 */
public class WeekGridView extends GridView {

    public WeekGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumColumns(4);
        setStretchMode(STRETCH_COLUMN_WIDTH);
        int stroke = getResources().getDimensionPixelOffset(R.dimen.stroke_width);
        setHorizontalSpacing(stroke);
        setVerticalSpacing(stroke);
    }

    /**
     * Rebuilds every cell, so each takes its height from GridMetrics again; called after a load
     * and after a configuration change.
     */
    public void refreshLayout() {
        invalidateViews();
    }
}
