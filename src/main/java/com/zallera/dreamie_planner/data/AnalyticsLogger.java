/*
 * Sends user choices to Firebase Analytics as "select_content" events. Each event is a fresh
 * Bundle of string parameters, usually item_name plus content_type, and sometimes value, origin,
 * theme, color or icon. getInstance lazily fills two static fields, the FirebaseAnalytics handle
 * and the singleton. Every log method and setCollectionEnabled reads that static handle, so
 * getInstance must run before any of them. The handle is built from the Context passed on the
 * first call, and later contexts are ignored.
 */
package com.zallera.dreamie_planner.data;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLogger {
    private static AnalyticsLogger instance;
    private static FirebaseAnalytics analytics;
    /**
     * Indexed by the origin byte in logDeleteListItem: 0 overview, 1 yearly, 2 monthly, 3 daily, 4
     * weekly.
     */
    private static final String[] originNames = { "overview", "yearly", "monthly", "daily", "weekly"};

    public static AnalyticsLogger getInstance(Context context) {
        // Created only on the first call; a Context passed later does not replace it.
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(context);
        }
        if (instance == null) {
            instance = new AnalyticsLogger();
        }
        return instance;
    }

    public void setCollectionEnabled(boolean enabled) {
        analytics.setAnalyticsCollectionEnabled(enabled);
    }

    public void logTimeFormat(boolean is24Hr) {
        Bundle bundle = new Bundle();
        // Sends a readable label rather than a boolean: true becomes "24-hour" and false becomes
        // "12-hour".
        bundle.putString("value", is24Hr ? "24-hour" : "12-hour");
        bundle.putString("item_name", "time format");
        bundle.putString("content_type", "settings");
        analytics.logEvent("select_content", bundle);
    }

    public void logPin(boolean pinned) {
        Bundle bundle = new Bundle();
        bundle.putString("value", pinned ? "on" : "off");
        bundle.putString("item_name", "pin");
        bundle.putString("content_type", "settings");
        analytics.logEvent("select_content", bundle);
    }

    /**
     * day is sent unchanged as the value parameter.
     */
    public void logFirstDayOfWeek(String day) {
        Bundle bundle = new Bundle();
        bundle.putString("value", day);
        bundle.putString("item_name", "first day of week");
        bundle.putString("content_type", "settings");
        analytics.logEvent("select_content", bundle);
    }

    /**
     * The bottom_sheet and editor events carry no value, so item_name and content_type alone
     * identify them.
     */
    public void logTitleClick() {
        Bundle bundle = new Bundle();
        bundle.putString("item_name", "click title");
        bundle.putString("content_type", "bottom_sheet");
        analytics.logEvent("select_content", bundle);
    }

    public void logSetDate() {
        Bundle bundle = new Bundle();
        bundle.putString("item_name", "set date");
        bundle.putString("content_type", "editor");
        analytics.logEvent("select_content", bundle);
    }

    public void logSetTime() {
        Bundle bundle = new Bundle();
        bundle.putString("item_name", "set time");
        bundle.putString("content_type", "editor");
        analytics.logEvent("select_content", bundle);
    }

    public void logSetNotification() {
        Bundle bundle = new Bundle();
        bundle.putString("item_name", "set notification");
        bundle.putString("content_type", "editor");
        analytics.logEvent("select_content", bundle);
    }

    public void logDeleteListItem(byte origin) {
        Bundle bundle = new Bundle();
        // origin must be 0 to 4. Any other byte, including a negative one, throws
        // ArrayIndexOutOfBoundsException before anything is logged. Example: origin 2 sends
        // "monthly".
        bundle.putString("origin", originNames[origin]);
        bundle.putString("item_name", "delete");
        bundle.putString("content_type", "list item");
        analytics.logEvent("select_content", bundle);
    }

    /**
     * Carries no item_name; the chosen color and icon go under their own keys with content_type
     * "icon".
     */
    public void logIconSelect(String color, String icon) {
        Bundle bundle = new Bundle();
        bundle.putString("color", color);
        bundle.putString("icon", icon);
        bundle.putString("content_type", "icon");
        analytics.logEvent("select_content", bundle);
    }

    public void logThemeSelect(String theme) {
        Bundle bundle = new Bundle();
        bundle.putString("theme", theme);
        bundle.putString("item_name", "apply");
        bundle.putString("content_type", "theme");
        analytics.logEvent("select_content", bundle);
    }

    public void logRateUs(boolean yes) {
        Bundle bundle = new Bundle();
        // true sends "rate now" and false sends "no, thanks".
        bundle.putString("item_name", yes ? "rate now" : "no, thanks");
        bundle.putString("content_type", "rate us");
        analytics.logEvent("select_content", bundle);
    }

    public void logConnectAccount() {
        Bundle bundle = new Bundle();
        bundle.putString("item_name", "connect");
        bundle.putString("content_type", "account");
        analytics.logEvent("select_content", bundle);
    }

    public void logRemoveAccount() {
        Bundle bundle = new Bundle();
        bundle.putString("item_name", "remove");
        bundle.putString("content_type", "account");
        analytics.logEvent("select_content", bundle);
    }

    public void logCalendarError() {
        Bundle bundle = new Bundle();
        bundle.putString("item_name", "calendar error");
        bundle.putString("content_type", "account");
        analytics.logEvent("select_content", bundle);
    }

    /**
     * Shares content_type "theme" with logThemeSelect; item_name "purchase" versus "apply" tells
     * the two apart.
     */
    public void logPurchase(String theme) {
        Bundle bundle = new Bundle();
        bundle.putString("theme", theme);
        bundle.putString("item_name", "purchase");
        bundle.putString("content_type", "theme");
        analytics.logEvent("select_content", bundle);
    }
}
