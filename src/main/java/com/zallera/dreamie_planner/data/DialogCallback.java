package com.zallera.dreamie_planner.data;

/**
 * Reports clearing, and selecting or unselecting an item by index and label.
 */
public interface DialogCallback {
    void onClear();

    void onSelect(int which, String item);

    void onUnselect(int which, String item);
  }
