/*
 * Value holder for one grid day. The date parts are final, while notes is assigned afterwards and
 * is what DayCellAdapter observes.
 */
package com.zallera.dreamie_planner.data;

import androidx.lifecycle.LiveData;

import java.util.List;

/**
 * One day cell of a month or week grid. Month is zero-based; inMonth is false for the leading and
 * trailing days of the neighbouring months. notes stays null where a grid shows no notes.
 */
public class CalendarDay {
    public final int day;
    public final int month;
    public final int year;
    public final boolean inMonth;
    /**
     * Mutable, so a day can be built first and its query attached later; DayCellAdapter skips
     * observing while it is null.
     */
    public LiveData<List<Event>> notes;

    public CalendarDay(int day, int month, int year, boolean inMonth) {
        this.day = day;
        this.month = month;
        this.year = year;
        this.inMonth = inMonth;
    }
}
