/*
 * Single-method callback asking the implementer to reload.
 */
package com.zallera.dreamie_planner.data;

public interface Reloadable {

    void reload();
}
