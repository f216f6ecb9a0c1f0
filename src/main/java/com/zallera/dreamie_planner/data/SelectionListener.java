package com.zallera.dreamie_planner.data;

/**
 * Receives the month, year, week or day that a view shows.
 */
public interface SelectionListener {
        void setMonth(int month, int year);

        void setYear(int year);

        void setWeek(int week, int year);

        void setDay(int day, int month, int year);
    }
