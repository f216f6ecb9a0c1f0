package com.zallera.dreamie_planner.data;

/**
 * Reports clearing, and selecting an item or a colour by index and label.
 */
public interface DialogCallback {
    void onClear();

    void onSelect(int which, String item);

    void onColorSelect(int which, String item);
  }
