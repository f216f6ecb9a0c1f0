/*
 * Callback to get or set an enabled flag, add, remove or update an AppTheme, and finish.
 */
package com.zallera.dreamie_planner.data;

public interface ActionModeCallback {
    boolean isEnabled();

    void onAdd(AppTheme theme);

    void onRemove(AppTheme theme);

    void onFinish();

    void setEnabled(boolean active);

    void onUpdate(AppTheme theme);
  }
