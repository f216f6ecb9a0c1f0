package com.zallera.dreamie_planner.data;

import java.util.Date;

/**
 * Fields are boxed and stay null until set. The getters map null to "", false, 0 or 1, so callers
 * never see null for them, except the Date getters.
 */
public class Event {
    public long eventId;

    private Long groupId;

    private Boolean deleted;
    private Boolean allDay;
    private Boolean pinned;
    private Boolean starred;

    private String startDateText, endDateText;

    private Date startDate, endDate;

    private String dueDateText;

    private Date dueDate;

    private String title;
    private String note;
    private String dayFlag;
    private String location;
    private String category;

    private Date syncDate;

    private String color;

    private Byte repeatMode;
    private Integer repeatCount;
    private Byte alarmType;
    private Long remindAt;
    private Boolean shared;

    public boolean completed;

    public Schedule schedule;

    public Date[] dates;

    public Account account;

    /**
     * parseDate reads the database date-time format. parseDateTime reads the notification format.
     * Each getter below uses one of them, and they are not interchangeable.
     */
    private Date parseDate(String text){
        return DateFormats.getInstance().parseDbDateTime(text);
    }

    private Date parseDateTime(String text){
        return DateFormats.getInstance().parseNotiDateTime(text);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNotes(String note) {
        this.note = note;
    }

    public void setStartDate(Date date) {
        startDate = date;
    }

    public void setStartDateText(String text) {
        startDateText = text;
    }

    public void setEndDate(Date date) {
        endDate = date;
    }

    public void setEndDateText(String text) {
        endDateText = text;
    }

    /**
     * These setters take primitives. Once a field is set it cannot be cleared back to null, so the
     * getter defaults stop applying.
     */
    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public void setDayFlag(String flag) {
        this.dayFlag = flag;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setDueDate(Date date) {
        this.dueDate = date;
    }

    public void setDueDateText(String text) {
        this.dueDateText = text;
    }

    public void setSyncDate(Date date) {
        this.syncDate = date;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public void setAlarmType(byte type) {
        this.alarmType = type;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setRepeatMode(byte mode) {
        this.repeatMode = mode;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setRemindAt(long remindAt) {
        this.remindAt = remindAt;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public String getNotes() {
        return note == null ? "" : note;
    }

    /**
     * Parses startDateText on first call and caches the result. A later setStartDateText does not
     * refresh a cached Date. If parsing yields null, the next call parses again.
     */
    public Date getStartDate() {
        if (startDate == null) {
            startDate = parseDate(startDateText);
        }
        return startDate;
    }

    public String getStartDateText() {
        return startDateText == null ? "" : startDateText;
    }

    public Date getEndDate() {
        if (endDate == null) {
            endDate = parseDate(endDateText);
        }
        return endDate;
    }

    public String getEndDateText() {
        return endDateText == null ? "" : endDateText;
    }

    public Boolean getStarred() {
        return starred == null ? false : starred;
    }

    public Boolean getAllDay() {
        return allDay == null ? false : allDay;
    }

    /**
     * With no stored flag, the flag is derived from allDay as "1" or "0". hasNoDayFlag tells a
     * derived value from a stored one.
     */
    public String getDayFlag() {
        if (dayFlag == null) {
            return getAllDay() ? "1" : "0";
        }
        return dayFlag;
    }

    public boolean hasNoDayFlag() {
        return dayFlag == null;
    }

    public Long getGroupId() {
        return groupId == null ? 0 : groupId;
    }

    public String getLocation() {
        return location == null ? "" : location;
    }

    /**
     * Due dates are parsed with the notification format, not the database format used for start
     * and end.
     */
    public Date getDueDate() {
        if (dueDate == null) {
            dueDate = parseDateTime(dueDateText);
        }
        return dueDate;
    }

    public String getDueDateText() {
        return dueDateText == null ? "" : dueDateText;
    }

    /**
     * With an account attached, the sync date comes from parsing the account's display name.
     * Otherwise it comes from endDateText. The result is cached like the other dates.
     */
    public Date getSyncDate() {
        if (syncDate == null) {
            syncDate = account != null ? parseDate(account.getDisplayName()) : parseDate(endDateText);
        }
        return syncDate;
    }

    public String getCategory() {
        return category == null ? "" : category;
    }

    public Boolean getDeleted() {
        return deleted == null ? false : deleted;
    }

    public Boolean getShared() {
        return shared == null ? false : shared;
    }

    /**
     * An unset repeat count reads as 1, not 0.
     */
    public Integer getRepeatCount() {
        return repeatCount == null ? 1 : repeatCount;
    }

    public Byte getAlarmType() {
        return alarmType == null ? 0 : alarmType;
    }

    public Boolean getPinned() {
        return pinned == null ? false : pinned;
    }

    public Byte getRepeatMode() {
        return repeatMode == null ? 0 : repeatMode;
    }

    public String getColor() {
        return color == null ? "" : color;
    }

    public Long getRemindAt() {
        return remindAt == null ? 0 : remindAt;
    }
}
