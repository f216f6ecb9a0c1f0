/*
 * Holds one dated record tied to a note through noteId: a date stamp, date-time text and a done
 * flag. Event.getViewDate parses getDateTime when an instance is attached as repeatDay, and
 * getDone reads false when unset.
 */
package com.zallera.dreamie_planner.data;

public class Account {
    public long noteId;

    private String dateStamp, dateTime;

    private Boolean done;

    /**
     * May return null, unlike getDateTime, which returns "" when unset.
     */
    public String getDateStamp() {
        return dateStamp;
    }

    public String getDateTime() {
        return dateTime == null ? "" : dateTime;
    }

    public Boolean getDone() {
        return done == null ? false : done;
    }

    public void setDateStamp(String dateStamp) {
        this.dateStamp = dateStamp;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setDone(boolean done) {
        this.done = done;
    }
}
