/*
 * A GridView fixed at seven stretched columns whose horizontal and vertical gaps both equal the
 * stroke width dimension. Subclasses change only the column count.
 */
package com.zallera.dreamie_planner.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.zallera.dreamie_planner.R;

/**
 * Six weeks of day cells, seven columns; the strokes between cells are the grid's spacing.
 */
public class MonthGridView extends GridView {

    public MonthGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumColumns(7);
        setStretchMode(STRETCH_COLUMN_WIDTH);
        // getDimensionPixelOffset truncates to whole pixels, so both axes get the same integer
        // spacing.
        int stroke = getResources().getDimensionPixelOffset(R.dimen.stroke_width);
        setHorizontalSpacing(stroke);
        setVerticalSpacing(stroke);
    }

    /**
     * Rebuilds every cell, so each takes its height from GridMetrics again; called after a load
     * and after a configuration change.
     */
    public void updateLayout() {
        // invalidateViews makes the grid rebuild every visible cell through its adapter's getView.
        invalidateViews();
    }
}
