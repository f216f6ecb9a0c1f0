/*
 * MonthGridView laid out with four columns. Spacing and stretch mode come from the parent
 * constructor, and refreshLayout forwards to updateLayout.
 */
package com.zallera.dreamie_planner.custom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The seven days of a week in two rows of four columns, each half the screen body high.
 */
public class WeekGridView extends MonthGridView {

    public WeekGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after super has set seven columns, so this value wins; seven days fill one row of
        // four and one of three.
        setNumColumns(4);
    }

    /**
     * As updateLayout: every cell takes its height from GridMetrics again.
     */
    public void refreshLayout() {
        updateLayout();
    }
}
