/*
 * MonthGridView laid out with three columns. Spacing and stretch mode come from the parent
 * constructor, and refreshLayout forwards to updateLayout.
 */
package com.zallera.dreamie_planner.custom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The twelve months of a year in four rows of three columns, each a quarter screen width high.
 */
public class YearGridView extends MonthGridView {

    public YearGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after super has set seven columns, so this value wins; twelve months fill exactly
        // four rows.
        setNumColumns(3);
    }

    /**
     * As updateLayout: every cell takes its height from GridMetrics again.
     */
    public void refreshLayout() {
        updateLayout();
    }
}
