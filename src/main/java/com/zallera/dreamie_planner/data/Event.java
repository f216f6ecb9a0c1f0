/*
 * Models one planner entry with mostly boxed fields, so each getter can supply a default for an
 * unset value: "" for text, false for flags, 0 for ids, times and bytes, and 1 for repeat count.
 * Dates are held both as text and as Date. The Date getters parse the text through the DateFormats
 * singleton on first use and cache the result. getViewDate prefers the attached repeatDay's
 * date-time over dateTimeText. The schedule, dates, repeatDay and selected fields have no setters
 * and are accessed directly.
 */
package com.zallera.dreamie_planner.data;

import java.util.Date;

public class Event {
    public long noteId;

    private Long eventId;

    private Boolean external;
    private Boolean done;
    private Boolean hasTime;
    private Boolean deleted;

    private String endTimeText, dateTimeText;

    private Date endTime, dateTime;

    private String dueDateText;

    private Date dueDate;

    private String color;
    private String note;
    private String dayFlag;
    private String icon;
    private String place;

    private Date viewDate;

    private String title;

    private Byte origin;
    private Integer repeatCount;
    private Byte frequency;
    private Long updatedAt;
    private Boolean repeating;

    /**
     * Primitive, so it starts false and needs no getter default.
     */
    public boolean selected;

    public Schedule schedule;

    public Date[] dates;

    /**
     * getViewDate reads this only while its cached viewDate is null, so attaching a repeat day
     * after the first call does not change the result.
     */
    public Account repeatDay;

    /**
     * Used by getEndTime, getDateTime and getViewDate. Only getDueDate uses parseDateTime, which
     * reads the notification format instead.
     */
    private Date parseDate(String text){
        return DateFormats.getInstance().parseDbDateTime(text);
    }

    private Date parseDateTime(String text){
        return DateFormats.getInstance().parseNotiDateTime(text);
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setNotes(String note) {
        this.note = note;
    }

    /**
     * Sets the cached Date directly without touching endTimeText, so the two can disagree;
     * getEndTime then returns this Date.
     */
    public void setEndTime(Date date) {
        endTime = date;
    }

    public void setEndTimeText(String text) {
        endTimeText = text;
    }

    /**
     * Passing null clears the cache, so the next getDateTime parses dateTimeText again.
     */
    public void setDateTime(Date date) {
        dateTime = date;
    }

    public void setDateTimeText(String text) {
        dateTimeText = text;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void setDayFlag(String flag) {
        this.dayFlag = flag;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setDueDate(Date date) {
        this.dueDate = date;
    }

    public void setDueDateText(String text) {
        this.dueDateText = text;
    }

    /**
     * A non-null value set here is returned by getViewDate without consulting repeatDay or
     * dateTimeText.
     */
    public void setViewDate(Date date) {
        this.viewDate = date;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    public void setRepeating(boolean repeating) {
        this.repeating = repeating;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public void setFrequency(byte frequency) {
        this.frequency = frequency;
    }

    public void setHasTime(boolean hasTime) {
        this.hasTime = hasTime;
    }

    public void setOrigin(byte origin) {
        this.origin = origin;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getColor() {
        return color == null ? "" : color;
    }

    public String getNotes() {
        return note == null ? "" : note;
    }

    /**
     * Parses endTimeText on first call and caches the result. A later setEndTimeText does not
     * refresh a cached Date. If parsing yields null, the next call parses again.
     */
    public Date getEndTime() {
        if (endTime == null) {
            endTime = parseDate(endTimeText);
        }
        return endTime;
    }

    public String getEndTimeText() {
        return endTimeText == null ? "" : endTimeText;
    }

    public Date getDateTime() {
        if (dateTime == null) {
            dateTime = parseDate(dateTimeText);
        }
        return dateTime;
    }

    public String getDateTimeText() {
        return dateTimeText == null ? "" : dateTimeText;
    }

    public Boolean getDeleted() {
        return deleted == null ? false : deleted;
    }

    public Boolean getDone() {
        return done == null ? false : done;
    }

    /**
     * With no stored flag, the flag is derived from done as "1" or "0". hasNoDayFlag tells a
     * derived value from a stored one.
     */
    public String getDayFlag() {
        if (dayFlag == null) {
            // Example: done true with no stored flag gives "1", and done unset gives "0".
            return getDone() ? "1" : "0";
        }
        return dayFlag;
    }

    public boolean hasNoDayFlag() {
        return dayFlag == null;
    }

    public Long getEventId() {
        // 0 when unset, so an unset id reads the same as an id of 0.
        return eventId == null ? 0 : eventId;
    }

    public String getIcon() {
        return icon == null ? "" : icon;
    }

    public Date getDueDate() {
        if (dueDate == null) {
            // Unlike the other date getters, this parses with the notification date-time format.
            dueDate = parseDateTime(dueDateText);
        }
        return dueDate;
    }

    public String getDueDateText() {
        return dueDateText == null ? "" : dueDateText;
    }

    /**
     * With a repeat day attached, the view date comes from parsing the repeat day's date-time.
     * Otherwise it comes from dateTimeText. The result is cached like the other dates.
     */
    public Date getViewDate() {
        if (viewDate == null) {
            // repeatDay.getDateTime returns "" rather than null, so the repeat-day branch always
            // hands a string to the parser.
            viewDate = repeatDay != null ? parseDate(repeatDay.getDateTime()) : parseDate(dateTimeText);
        }
        return viewDate;
    }

    public String getPlace() {
        return place == null ? "" : place;
    }

    public Boolean getExternal() {
        return external == null ? false : external;
    }

    public Boolean getRepeating() {
        return repeating == null ? false : repeating;
    }

    public Integer getRepeatCount() {
        // Defaults to 1, not 0 like the other numeric getters.
        return repeatCount == null ? 1 : repeatCount;
    }

    public Byte getFrequency() {
        return frequency == null ? 0 : frequency;
    }

    public Boolean getHasTime() {
        return hasTime == null ? false : hasTime;
    }

    public Byte getOrigin() {
        return origin == null ? 0 : origin;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public Long getUpdatedAt() {
        return updatedAt == null ? 0 : updatedAt;
    }
}
