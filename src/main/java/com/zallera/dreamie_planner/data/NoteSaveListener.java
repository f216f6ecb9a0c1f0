package com.zallera.dreamie_planner.data;

/**
 * Receives the options chosen when a note is saved.
 */
public interface NoteSaveListener {
    void setOptions(boolean isRepeating, int when, byte alarm, byte what, String category, long eventDate);
  }
