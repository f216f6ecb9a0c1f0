package com.zallera.dreamie_planner.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.zallera.dreamie_planner.R;

/**
 * The twelve months of a year in four rows of three columns, each a quarter screen width high.
 */
public class YearGridView extends GridView {

    public YearGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumColumns(3);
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
