package com.zallera.dreamie_planner.data;

import java.util.Date;

/**
 * Receives reminder date, alarm time, an added note and date changes.
 */
public interface ReminderCallback {

        void setReminder(byte type, int year, int month, int day);

        void setAlarm(byte type, int hourOfDay, int minute, int is24Hour);

        void addNote(Event oneOff);

        void setDate(long id, Date date);
    }
