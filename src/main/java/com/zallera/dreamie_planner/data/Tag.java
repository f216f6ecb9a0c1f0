/*
 * Holds one public dateStamp; only code in this package can construct it.
 */
package com.zallera.dreamie_planner.data;

public class Tag {
    public String dateStamp;

    Tag() {}
}
