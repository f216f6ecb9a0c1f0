package com.zallera.dreamie_planner.data;

import java.util.Date;

/**
 * Receives a date to show, a date to add a note on, a note whose done flag changed and a note
 * to open.
 */
public interface ReminderCallback {

        void showDate(byte origin, int day, int month, int year);

        void addNoteOn(byte origin, int day, int month, int year);

        void addNote(Event oneOff);

        void openNote(long id, Date date);
    }
