/*
 * Callback receiving chosen repeat settings: count, unit, counting, days and end.
 */
package com.zallera.dreamie_planner.data;

public interface NoteSaveListener {
    void setOptions(boolean isRepeat, int repeatNo, byte repeatUnit, byte repeatCounting, String repeatDays, long repeatEnd);
  }
