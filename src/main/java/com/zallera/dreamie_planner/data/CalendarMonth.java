/*
 * Holds a year and a zero-based month fixed at construction. The notes LiveData field stays null
 * until it is assigned.
 */
package com.zallera.dreamie_planner.data;

import androidx.lifecycle.LiveData;

import java.util.List;

/**
 * One month cell of the year grid with the LiveData of its month notes. Month is zero-based.
 */
public class CalendarMonth {
    public final int month;
    public final int year;
    public LiveData<List<Event>> notes;

    public CalendarMonth(int month, int year) {
        this.month = month;
        this.year = year;
    }
}
