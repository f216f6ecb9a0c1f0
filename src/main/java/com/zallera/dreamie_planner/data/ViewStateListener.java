/*
 * Callback receiving three signals without arguments: reset, start and stop.
 */
package com.zallera.dreamie_planner.data;

public interface ViewStateListener {
    void onReset();
    void onStart();
    void onStop();
}
