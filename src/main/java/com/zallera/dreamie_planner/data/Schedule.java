/*
 * Holds a repeat rule: start and end times, a byDay string, repeat count, end type and frequency.
 */
package com.zallera.dreamie_planner.data;

import java.util.Date;

/**
 * endType, frequency and repeatCount are primitives, so unset values read as 0, never null.
 */
public class Schedule {
    public long scheduleId;

    /**
     * Public Date fields, set independently of startTimeText and endTimeText. Unlike Event, no
     * getter here parses the text into them, so the two forms can differ.
     */
    public Date startTime, endTime;

    private String endTimeText, startTimeText, byDay;

    private int repeatCount;

    private byte endType, frequency;

    public String getByDay() {
        return byDay == null ? "" : byDay;
    }

    public Byte getEndType() {
        return endType;
    }

    public String getEndTimeText() {
        return endTimeText == null ? "" : endTimeText;
    }

    /**
     * Returns null when unset, unlike byDay and endTimeText, which return "".
     */
    public String getStartTimeText() {
        return startTimeText;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public Byte getFrequency() {
        return frequency;
    }

    /**
     * null is accepted and later read back as "" by getByDay.
     */
    public void setByDay(String byDay) {
        this.byDay = byDay;
    }

    public void setEndType(byte endType) {
        this.endType = endType;
    }

    public void setEndTimeText(String endTimeText) {
        this.endTimeText = endTimeText;
    }

    public void setStartTimeText(String startTimeText) {
        this.startTimeText = startTimeText;
    }

    /**
     * No range check: any int, including 0 or a negative one, is stored as given.
     */
    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public void setFrequency(byte frequency) {
        this.frequency = frequency;
    }
}
