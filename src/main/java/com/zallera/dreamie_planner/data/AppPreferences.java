/*
 * Wraps the app's default SharedPreferences behind one shared instance with typed getters and
 * setters. The first getInstance call stores the preferences in a static field, and every later
 * call returns the same object bound to that store, so getInstance must run before any other
 * method. Each getter supplies its own default when its key is absent. Each setter writes through
 * its own editor and commits with apply, which updates the in-memory values at once and writes to
 * disk in the background.
 */
package com.zallera.dreamie_planner.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

@SuppressWarnings("unused")
public class AppPreferences {

    /**
     * Set once, from whichever context reaches getInstance first; contexts passed on later calls
     * are ignored.
     */
    private static SharedPreferences preferences;
    private static final AppPreferences instance = new AppPreferences();

    private AppPreferences() {
    }

    public static AppPreferences getInstance(Context context) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return instance;
    }

    public boolean is24HourFormat() {
        return preferences.getBoolean("pref24Hour", true);
    }

    public boolean isPinEnabled() {
        return preferences.getBoolean("prefPinEnable", false);
    }

    public boolean checkPinCode(String pinCode) {
        // Throws NullPointerException when pinCode is null, since equals is called on the
        // argument.
        return pinCode.equals(preferences.getString("prefPinCode", ""));
    }

    public AccountInfo getAccount() {
        AccountInfo accountInfo = new AccountInfo();
        accountInfo.accountName = preferences.getString("accountName", "");
        accountInfo.accountType = preferences.getString("accountType", "");
        // A calendar ID of 0 comes back when none has been saved.
        accountInfo.calendarId = preferences.getLong("calendarID", 0);
        accountInfo.calendarName = preferences.getString("calendarName", "");
        return accountInfo;
    }

    boolean isCalendarIdChanged() {
        return preferences.getBoolean("calendarIDChanged", false);
    }

    public byte getCurrentOrigin() {
        // The stored int is narrowed to a byte, so only values from -128 to 127 come back
        // unchanged; 300, for example, reads as 44.
        return (byte) preferences.getInt("currentOrigin", 2);
    }

    public String getCurrentTheme() {
        return preferences.getString("currentTheme", "Light");
    }

    public int getStartWeek() {
        // The start day is kept as a string and parsed here; a stored value that is not a whole
        // number makes parseInt throw NumberFormatException.
        return Integer.parseInt(preferences.getString("prefStartWeek", "1"));
    }

    public String getPinHint() {
        return preferences.getString("prefPinHint", "");
    }

    public int getTotalAlarmSet() {
        return preferences.getInt("prefTotalAlarmSet", 0);
    }

    long getUpdateTime() {
        return preferences.getLong("updateTime", 0);
    }

    public byte getWidgetView(int widgetId) {
        // Each widget has its own key, built by appending the ID: widget 5 reads "widgetView5",
        // and a widget with no saved view reads 0.
        return (byte) preferences.getInt("widgetView" + widgetId, 0);
    }

    public boolean isCurrentThemeFree() {
        return preferences.getBoolean("isCurrentThemeFree", false);
    }

    public boolean isDisclaimerKnown() {
        return preferences.getBoolean("disclaimerKnown", false);
    }

    public boolean isRequestRating() {
        return preferences.getBoolean("requestRating", false);
    }

    public boolean isSpecialPurchaseKnown() {
        preferences.getBoolean("specialPurchaseKnown", false);
        return true;
    }

    public void saveAccount(AccountInfo accountInfo) {
        // All four account fields go into one editor and one apply, so they are written together
        // rather than one by one.
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("accountName", accountInfo.accountName);
        edit.putString("accountType", accountInfo.accountType);
        edit.putLong("calendarID", accountInfo.calendarId);
        edit.putString("calendarName", accountInfo.calendarName);
        edit.apply();
    }

    public void setCalendarIdChanged(boolean calendarIdChanged) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("calendarIDChanged", calendarIdChanged);
        edit.apply();
    }

    void setCurrentOrigin(int origin) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("currentOrigin", origin);
        edit.apply();
    }

    public void setCurrentTheme(String themeName, boolean isFree) {
        SharedPreferences.Editor edit = preferences.edit();
        // Name and free flag are stored in the same edit, which keeps isCurrentThemeFree in step
        // with the theme getCurrentTheme returns.
        edit.putString("currentTheme", themeName);
        edit.putBoolean("isCurrentThemeFree", isFree);
        edit.apply();
    }

    public void setDisclaimerKnown() {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("disclaimerKnown", true);
        edit.apply();
    }

    public void setIgnoreSync(boolean enable) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("prefIgnoreSync", enable);
        edit.apply();
    }

    void setRequestRating() {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("requestRating", true);
        edit.apply();
    }

    public void setSpecialPurchaseKnown() {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("specialPurchaseKnown", true);
        edit.apply();
    }

    public void setTotalAlarmSet(int count) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("prefTotalAlarmSet", count);
        edit.apply();
    }

    void setUpdateTime(long updateTime) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong("updateTime", updateTime);
        edit.apply();
    }

    public void setWidgetView(int id, byte view) {
        SharedPreferences.Editor edit = preferences.edit();
        // The byte widens to int for storage and getWidgetView narrows it back, so the round trip
        // keeps the value.
        edit.putInt("widgetView" + id, view);
        edit.apply();
    }
}
