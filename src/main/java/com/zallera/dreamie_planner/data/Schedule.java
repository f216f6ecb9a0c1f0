package com.zallera.dreamie_planner.data;

import java.util.Date;

/**
 * endType, frequency and interval are primitives, so unset values read as 0, never null.
 */
public class Schedule {
    public long scheduleId;

    public Date startTime, endTime;

    private String timeSlot, rrule, label;

    private int interval;

    private byte endType, frequency;

    public String getLabel() {
        return label == null ? "" : label;
    }

    public Byte getEndType() {
        return endType;
    }

    public String getTimeSlot() {
        return timeSlot == null ? "" : timeSlot;
    }

    /**
     * Returns null when unset, unlike label and timeSlot, which return "".
     */
    public String getRrule() {
        return rrule;
    }

    public int getInterval() {
        return interval;
    }

    public Byte getFrequency() {
        return frequency;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setEndType(byte endType) {
        this.endType = endType;
    }

    public void setTimeSlot(String timeSlot) {
        this.timeSlot = timeSlot;
    }

    public void setRrule(String rrule) {
        this.rrule = rrule;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setFrequency(byte frequency) {
        this.frequency = frequency;
    }
}
