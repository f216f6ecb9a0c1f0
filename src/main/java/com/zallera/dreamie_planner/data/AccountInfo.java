/*
 * Plain holder of one calendar's account name and type, its numeric id and two names. All fields
 * are public and mutable, and nothing is checked.
 */
package com.zallera.dreamie_planner.data;

/**
 * The connected calendar: the account that owns it, its id and names. AppPreferences stores it,
 * CalendarSync lists and checks it.
 */
public class AccountInfo {
    public String accountName;
    public String accountType;
    public long calendarId;
    public String calendarName;
    public String displayName;
}
