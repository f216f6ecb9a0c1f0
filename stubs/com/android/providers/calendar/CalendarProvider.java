// Stand-in for the device's calendar provider (CalendarContract.AUTHORITY), which this machine
// does not have: the Calendars and Events columns the app reads and writes, kept in SQLite. Not in
// the app's manifest: tests and the Robolectric start register it. Like the real one, it refuses
// callers without calendar permission.
package com.android.providers.calendar;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

public class CalendarProvider extends ContentProvider {
    private static final int CALENDARS = 1;
    private static final int CALENDAR_ID = 2;
    private static final int EVENTS = 3;
    private static final int EVENT_ID = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars/#", CALENDAR_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "calendar.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Calendars (" + Calendars._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Calendars.ACCOUNT_NAME + " TEXT, " + Calendars.ACCOUNT_TYPE + " TEXT, "
                        + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, " + Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER, "
                        + Calendars.DELETED + " INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE Events (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Events.CALENDAR_ID + " INTEGER, " + Events.TITLE + " TEXT, " + Events.DESCRIPTION + " TEXT, "
                        + Events.EVENT_LOCATION + " TEXT, " + Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER, "
                        + Events.DURATION + " TEXT, " + Events.EVENT_TIMEZONE + " TEXT, " + Events.ALL_DAY + " INTEGER, "
                        + Events.RRULE + " TEXT, " + Events.DELETED + " INTEGER NOT NULL DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private String table(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == CALENDARS || match == CALENDAR_ID) return "Calendars";
        if (match == EVENTS || match == EVENT_ID) return "Events";
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static boolean byId(Uri uri) {
        int match = MATCHER.match(uri);
        return match == CALENDAR_ID || match == EVENT_ID;
    }

    /**
     * A URI ending in an id narrows the selection to that row; the id goes last in the arguments.
     */
    private static String where(Uri uri, String selection) {
        if (!byId(uri)) return selection;
        return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!byId(uri)) return selectionArgs;
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        if (n > 0) System.arraycopy(selectionArgs, 0, args, 0, n);
        args[n] = uri.getLastPathSegment();
        return args;
    }

    private void enforce(String permission) {
        Context context = getContext();
        if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission denial: requires " + permission);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        enforce(Manifest.permission.READ_CALENDAR);
        return helper.getReadableDatabase().query(table(uri), projection, where(uri, selection), args(uri, selectionArgs),
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        enforce(Manifest.permission.WRITE_CALENDAR);
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        enforce(Manifest.permission.WRITE_CALENDAR);
        return helper.getWritableDatabase().update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        enforce(Manifest.permission.WRITE_CALENDAR);
        // Rows are removed outright here. The platform's provider, for callers that are not sync
        // adapters, only sets the DELETED flag on an event and leaves the row until a sync removes
        // it.
        return helper.getWritableDatabase().delete(table(uri), where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives no MIME type for any URI, whereas the platform's provider names types
        // for its calendar and event URIs.
        return null;
    }
}
