/*
 * Mirrors the app's notes into an Android calendar through the CalendarContract provider, and
 * reads calendar events back into notes. When a note is written, its fields are packed into a
 * bracketed extras block at the end of the event description, and its schedule becomes a
 * recurrence rule. When events are read, that block and the rule are parsed back into an Event and
 * a Schedule. Background tasks drive the work: listing an account's writable calendars, checking
 * the saved calendar, pushing or deleting one note, and a two-way sync that pushes changed notes,
 * pulls newer events and then deletes on both sides. The shared static dateHelper must be set
 * before queryEvents runs, and the task constructors set it.
 */
package com.zallera.dreamie_planner.data;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zallera.dreamie_planner.R;
import com.zallera.dreamie_planner.custom.NoteAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarSync {

    /**
     * Cursor reads depend on these positions: 0 is the id, 1 the display name, 2 the account name
     * and 3 the access level. Reordering the array breaks findCalendar and queryCalendars.
     */
    private static final String[] CALENDAR_PROJECTION = {
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.DELETED,
    };

    /**
     * queryEvents reads columns 0 to 7 by the indexes in the trailing comments. Column 8 is
     * requested but not read, because the selection already keeps only rows with deleted = 0.
     */
    private static final String[] EVENT_PROJECTION = {
            CalendarContract.Events._ID,                    // 0
            CalendarContract.Events.TITLE,                  // 1
            CalendarContract.Events.DESCRIPTION,            // 2
            CalendarContract.Events.DTSTART,                // 3
            CalendarContract.Events.DTEND,                  // 4
            CalendarContract.Events.EVENT_TIMEZONE,         // 5
            CalendarContract.Events.EVENT_LOCATION,         // 6
            CalendarContract.Events.RRULE,                  // 7
            CalendarContract.Events.DELETED,                // 8
    };

    /**
     * The index into this array is the frequency byte used throughout: buildRrule looks the name
     * up by index and parseFreq returns the index. Values 2 and 3 line up with the month and year
     * cases in countRecurrenceWeeks and countOccurrences. A frequency outside 0 to 3 makes
     * buildRrule throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] FREQUENCIES = {"DAILY", "WEEKLY", "MONTHLY", "YEARLY"};

    /**
     * Shared by every method and task in this class. buildRrule and parseUntil create it when it
     * is missing, and the InsertEventTask and SyncCalendarTask constructors always set it.
     * queryEvents uses it without a check, so it relies on one of those having run first.
     */
    private static DateFormats dateHelper;


    /**
     * Confirms that the calendar saved for an account still exists. On a match it writes the
     * display name into the passed object and returns that same object, otherwise it returns null.
     * ConnectCalendarTask catches the SecurityException the provider raises when calendar
     * permission is missing.
     */
    private static AccountInfo findCalendar(Context context, AccountInfo account) {
        AccountInfo result = null;
        ContentResolver resolver = context.getContentResolver();
        // The values must stay in the same order as the three ? placeholders in the selection
        // below.
        String[] filter = {String.valueOf(account.calendarId), account.accountName, account.accountType};
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI, CALENDAR_PROJECTION,
                "((_id = ?) AND (account_name = ?) AND (account_type = ?))", filter, null);
        // A null cursor gives the same null result as no matching row.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                account.displayName = cursor.getString(1);
                result = account;
            }
            cursor.close();
        }
        return result;
    }

    /**
     * The fixed tag lets all calendar sync lines be filtered out of the debug log together.
     */
    private static void logCalendar(String message) {
        Utils.logDebug("[DreamieCalendar] " + message);
    }

    /**
     * Builds the extras block appended to the event description. Example: due 1000 ms, origin 2,
     * a time of day, icon "ic_star", colour "palette_red", updatedAt 5 and day flag "1" give
     * "\n[dreamie:n-1000:o-2:t-1:i-star:c-red:u-5:dl-1:]". getIcon and getColor must be
     * non-null. The bracketed part must hold no whitespace, because queryEvents finds it with
     * \[dreamie\S+].
     */
    static String encodeNoteExtras(com.zallera.dreamie_planner.data.Event note) {
        return "\n[dreamie" +
                ":n-" + (note.getDueDate() == null ? "" : note.getDueDate().getTime()) +
                ":o-" + note.getOrigin() +
                ":t-" + (note.getHasTime() ? 1 : 0) +
                ":i-" + (note.getIcon().isEmpty() ? "" : note.getIcon().replace("ic_", "")) +
                ":c-" + (note.getColor().isEmpty() ? "" : note.getColor().replace("palette_", "")) +
                ":u-" + note.getUpdatedAt() +
                ":dl-" + note.getDayFlag() +
                ":]";
    }

    /**
     * Each field is found by its own regex run over the whole group, so field order does not
     * matter, and a missing field leaves the new Event's default. Example:
     * "[dreamie:n-1000:o-2:t-1:i-star:c-red:u-5:dl-1:]" yields due time 1000, origin 2, a time of
     * day, icon ic_star, colour palette_red, updatedAt 5, day flag "1" and done set to true.
     */
    static com.zallera.dreamie_planner.data.Event parseNoteExtras(String group) {
        Matcher matcher;
        Calendar calendar = Calendar.getInstance();
        Event note = new Event();

        // The split is only used to count parts. A block needs more than two colon-separated
        // pieces, so "[dreamie:n-5]", which splits into two, is logged as an error and a blank
        // Event is returned.
        String[] extras = group.split(":");

        if (extras.length > 2) {

            // A note with no due date is encoded as an empty "n-", which \d+ does not match, so
            // the due date stays unset.
            matcher = Pattern.compile("n-\\d+").matcher(group);
            if (matcher.find()) {
                calendar.setTimeInMillis(Long.parseLong(matcher.group().replace("n-", "")));
                note.setDueDate(calendar.getTime());
            }
            // Only one digit after "o-" is read.
            matcher = Pattern.compile("o-\\d").matcher(group);
            if (matcher.find()) {
                note.setOrigin(Byte.parseByte(matcher.group().replace("o-", "")));
            } else {
                // This is the same origin queryEvents gives to events that carry no extras
                // block.
                note.setOrigin((byte) 3);
            }
            matcher = Pattern.compile("t-\\d").matcher(group);
            if (matcher.find()) {
                note.setHasTime(Byte.parseByte(matcher.group().replace("t-", "")) == 1);
            }
            // An empty icon is encoded as "i-" followed by a colon, which \w+ does not match, so
            // the icon stays unset. Otherwise the "ic_" prefix that encodeNoteExtras stripped is
            // restored.
            matcher = Pattern.compile("i-\\w+").matcher(group);
            if (matcher.find()) {
                note.setIcon("ic_" + matcher.group().replace("i-", ""));
            }
            // encodeNoteExtras strips only a "palette_" prefix, so a colour stored as plain
            // "default" goes out as "default" and must come back without a prefix. Every other
            // value gets "palette_" added back.
            matcher = Pattern.compile("c-\\w+").matcher(group);
            if (matcher.find()) {
                String color = matcher.group().replace("c-", "");
                if (color.equals("default")) {
                    note.setColor(color);
                } else if (!color.isEmpty()) {
                    note.setColor("palette_" + color);
                }
            }
            matcher = Pattern.compile("u-\\d+").matcher(group);
            if (matcher.find()) {
                note.setUpdatedAt(Long.parseLong(matcher.group().replace("u-", "")));
            }
            // The day flag is written with string concatenation, so a null flag arrives as the
            // text "null". It is stored as "0" and the note is marked not done. A one-character
            // flag also sets done when it equals 1. Longer flags are kept as they are, without
            // touching done.
            matcher = Pattern.compile("dl-(\\d+|null)").matcher(group);
            if (matcher.find()) {
                String flag = matcher.group().replace("dl-", "");
                if (flag.equals("null")) {
                    note.setDone(false);
                    flag = "0";
                } else if (flag.length() == 1) {
                    note.setDone(Byte.parseByte(flag) == 1);
                }
                note.setDayFlag(flag);
            } else {
                // Used only when the block has no dl- field. A single digit after "d-" is read,
                // and it sets done the same way.
                matcher = Pattern.compile("d-\\d").matcher(group);
                if (matcher.find()) {
                    note.setDayFlag(matcher.group().replace("d-", ""));
                    if (note.getDayFlag().length() == 1) {
                        note.setDone(Byte.parseByte(note.getDayFlag()) == 1);
                    }
                }
            }

        } else {
            Utils.logError("Wrong extra length: " + extras.length);
        }

        return note;
    }

    /**
     * Removes the event row addressed by its id. The count of deleted rows is not checked.
     */
    private static void deleteEvent(Context context, long eventId) {
        // delete event
        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
        context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Lists the account's calendars that are not deleted and whose access level allows editing
     * events. accountType is copied from the argument, because the projection does not include
     * that column.
     */
    private static List<AccountInfo> queryCalendars(Context context, String accountName, String accountType) {
        List<AccountInfo> result = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        // "0" matches deleted = 0, so calendars that are pending deletion are left out.
        String[] filter = {"0", accountName, accountType};
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI, CALENDAR_PROJECTION,
                "((deleted = ?) AND (account_name = ?) AND (account_type = ?))",
                filter, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Levels above CAL_ACCESS_OVERRIDE are contributor, editor, owner and root.
                // Calendars the app can only read, respond to or override are therefore skipped.
                if (Integer.parseInt(cursor.getString(3)) > CalendarContract.Calendars.CAL_ACCESS_OVERRIDE) {
                    AccountInfo info = new AccountInfo();
                    info.calendarId = cursor.getLong(0);
                    info.displayName = cursor.getString(1);
                    info.accountName = cursor.getString(2);
                    info.accountType = accountType;
                    result.add(info);
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Converts an occurrence count into the number of periods crossed while stepping forward one
     * week at a time, weeks times. The period is a month for frequency 2, a year for 3, and a
     * week otherwise. Example: count 7 with three days gives weeks = ceil(7/3) = 3 steps. Weekly
     * then yields 3, and monthly yields 0 or 1 depending on whether a month boundary falls in
     * those weeks. An empty label returns count unchanged.
     */
    private static int countRecurrenceWeeks(Context context, Date date, int count, byte frequency, String label) {
        if (label == null || label.isEmpty()) {
            return count;
        }
        int[] weekDays = RecurrenceHelper.getInstance(context).parseWeekDays(label);
        Calendar calendar = Calendar.getInstance();
        // Float division rounds the week count up. Seven occurrences over two listed days give
        // ceil(3.5) = 4 weekly steps.
        int weeks = (int) Math.ceil(count / (weekDays.length * 1.f));
        int value;
        switch (frequency) {
            case 2:
                value = Calendar.MONTH;
                break;
            case 3:
                value = Calendar.YEAR;
                break;
            default:
                value = Calendar.WEEK_OF_YEAR;
        }
        calendar.setTime(date);
        // old holds the period value at the start date. count is then reset because it is reused
        // as the result.
        int old = calendar.get(value);
        count = 0;
        for (int i = 0; i < weeks; i++) {
            // next week
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
            // Only a change of the chosen field is counted. Four weekly steps inside one month add
            // nothing for a monthly rule, and the step that crosses into the next month adds one.
            if (calendar.get(value) != old) {
                count++;
                old = calendar.get(value);
            }
        }
        return count;
    }

    /**
     * Uses whole minutes between start and end; any sub-minute remainder is dropped. Example: 90
     * minutes gives "PT1H30M", 120 minutes "PT2H" and 45 minutes "PT0H45M".
     */
    static String formatDuration(long start, long end) {
        // The division truncates, so 89 minutes and 59 seconds counts as 89 minutes.
        int minutes = (int) ((end - start) / DateUtils.MINUTE_IN_MILLIS);
        int remainder = minutes % 60;
        int hours = minutes / 60;
        // A zero minute part is left out but the hour part is always written, so a duration under
        // one minute gives "PT0H".
        String minutePart = (remainder > 0 ? remainder + "M" : "");
        return "PT" + hours + "H" + minutePart;
    }

    /**
     * Reads the events whose DTSTART lies in [start, end], inclusive at both ends, from one
     * calendar and turns each row into an Event. It returns null only when the provider gives no
     * cursor, after logging an analytics error. SyncCalendarTask.sync takes that null as a reason
     * to stop. An empty range gives an empty array.
     */
    private static Event[] queryEvents(Context context, long calendarId, long start, long end) {
        Event note;

        // \S+ stops at the first whitespace, so the block must be one unbroken token. Greedy
        // matching runs to the last "]" before that whitespace, which takes in the whole
        // "[dreamie:...:]" block.
        Pattern pattern = Pattern.compile("\\[dreamie\\S+]");
        Matcher matcher;
        Calendar calendar = Calendar.getInstance();
        List<Event> list = new ArrayList<>();

        ContentResolver resolver = context.getContentResolver();
        String[] filter = {"0", String.valueOf(start), String.valueOf(end), String.valueOf(calendarId)};
        logCalendar(String.format(Locale.US, "getEvents;query: id: %d (%s - %s)",
                calendarId, new Date(start).toString(), new Date(end).toString()));
        Cursor cursor = resolver.query(CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION,
                "((deleted = ?) AND (dtstart >= ?) AND (dtstart <= ?) AND (calendar_id = ?))",
                filter, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String notes = cursor.getString(2);
                    // A missing description is treated as empty text, so the event counts as
                    // external.
                    notes = notes == null ? "" : notes;
                    matcher = pattern.matcher(notes);
                    if (matcher.find()) {
                        // parse extras
                        String group = matcher.group();
                        // Removing the block and trimming also drops the newline encodeNoteExtras
                        // put before it, so the notes hold only the user's own text again.
                        notes = notes.replace(group, "").trim();
                        note = parseNoteExtras(group);
                    } else {
                        // external event
                        note = new Event();
                        // Events without a block were not written by this app. The external flag
                        // marks them, and pullNotes uses it to stamp them when their
                        // content changed.
                        note.setExternal(true);
                        note.setOrigin((byte) 3);
                    }

                    note.setEventId(cursor.getLong(0));     // event id
                    note.setTitle(cursor.getString(1));     // title
                    note.setNotes(notes);                   // notes
                    long dtstart = cursor.getLong(3);       // dtstart
                    long dtend = cursor.getLong(4);         // dtend

                    TimeZone tz;
                    // TimeZone.getTimeZone returns GMT for an id it does not know, while a null id
                    // throws. The catch sends that case to the device zone.
                    try {
                        tz = TimeZone.getTimeZone(cursor.getString(5));
                    } catch (Exception e) {
                        tz = TimeZone.getDefault();
                    }
                    // The same Calendar is reused for every row, so the zone has to be set again
                    // for each event before the start time is applied.
                    calendar.setTimeZone(tz);
                    calendar.setTimeInMillis(dtstart);
                    // All-day notes are stored at midnight GMT. Rebuilding the date from the year,
                    // month and day read in the event zone keeps the same calendar day locally.
                    // Origins 1 and 2 pin the date to the first of the month.
                    if (!note.getHasTime()) {
                        // set the correct date due the timeZone difference
                        if (note.getOrigin() == 2 || note.getOrigin() == 1) {
                            // for these periods the date is the first day of the month
                            note.setViewDate(dateHelper.makeDate(
                                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1));
                        } else {
                            note.setViewDate(dateHelper.makeDate(calendar.get(Calendar.YEAR),
                                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)));
                        }
                    } else {
                        // For timed events the view date is the exact start instant, read in the
                        // event's own zone.
                        note.setViewDate(calendar.getTime());
                        // insertOrUpdateEvent writes the end time as DTEND, so DTEND maps back
                        // to it. Recurring events have no DTEND and read as 0, which skips this.
                        if (dtend > 0) {
                            // set end time for timed events
                            calendar.setTimeInMillis(dtend);
                            note.setEndTime(calendar.getTime());
                        }
                    }
                    note.setPlace(cursor.getString(6));

                    // The recurrence rule is turned back into the Schedule fields that buildRrule
                    // wrote.
                    String rrule = cursor.getString(7);     // recurrence rule
                    if (rrule != null && !rrule.isEmpty()) {
                        note.setRepeating(true);
                        // parse schedule info
                        Schedule shared = new Schedule();
                        // parseCount gives 1 when there is no COUNT, so a repeat count of 0 only
                        // arises from an explicit COUNT=0.
                        shared.setRepeatCount(parseCount(rrule));
                        shared.setFrequency(parseFreq(rrule));
                        shared.endTime = parseUntil(rrule);
                        shared.setByDay(parseByDay(rrule));
                        // endType 1 means the rule ends at a date and 0 means it ends after a
                        // count, matching the cases in buildRrule.
                        if (shared.endTime != null) {
                            shared.setEndType((byte) 1);
                        } else {
                            shared.setEndType((byte) 0);
                        }
                        // A rule with no BYDAY gets all seven days when it has an end date or a
                        // zero count. The week conversion below then works over every day.
                        if (shared.getByDay().isEmpty() && (shared.endTime != null || shared.getRepeatCount() == 0)) {
                            shared.setByDay("SU,MO,TU,WE,TH,FR,SA");
                        }
                        // Without UNTIL, COUNT holds occurrences, and this converts it back to
                        // periods, reversing countOccurrences in buildRrule. Example: a weekly
                        // rule with BYDAY=MO,WE,FR and COUNT=6 gives ceil(6/3) = 2 weekly steps,
                        // and each step changes the week of year, so the repeat count becomes 2.
                        if (shared.endTime == null && !shared.getByDay().isEmpty()) {
                            shared.setRepeatCount(countRecurrenceWeeks(context, note.getViewDate(), shared.getRepeatCount(),
                                    shared.getFrequency(), shared.getByDay()));
                        }
                        note.schedule = shared;
                    }
                    // Events with and without the extras block go into the same result array.
                    list.add(note);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return list.toArray(new Event[0]);
        } else {
            AnalyticsLogger.getInstance(context).logCalendarError();
            return null;
        }
    }

    /**
     * Returns {start, end} in milliseconds for the period around date: case 1 is the calendar
     * year, 2 the month and 3 the day, and anything else spans two years on either side. Start
     * keeps the time of day of date, because no case clears the hour. With limit false, the end is
     * the period's last millisecond. For the 15th of a month at 10:00 with recurrence 2, that is
     * the 1st at 10:00 to the month's last day at 23:59:59.999.
     */
    static long[] computeRange(Date date, byte recurrence, boolean limit) {
        long millis;
        long millis2;
        TimeZone timeZone = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Logs the device zone's UTC offset at date, which is added to the end below when limit is
        // set.
        Utils.logDebug("getMillis " + timeZone.getOffset(calendar.getTimeInMillis()));
        switch (recurrence) {
            case 1:
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, Calendar.JANUARY);
                millis = calendar.getTimeInMillis();    // start
                if (limit) {
                    calendar.add(Calendar.YEAR, 1);
                    // add offset
                    calendar.add(Calendar.MILLISECOND, timeZone.getOffset(calendar.getTimeInMillis()));
                } else {
                    // getActualMaximum(MONTH) is December, so the end falls on the year's last
                    // day.
                    calendar.set(Calendar.MONTH, calendar.getActualMaximum(Calendar.MONTH));
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                    calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
                    calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
                    calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
                    calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
                }
                millis2 = calendar.getTimeInMillis();  // end
                break;
            case 2:
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                millis = calendar.getTimeInMillis();    // start
                if (limit) {
                    calendar.add(Calendar.MONTH, 1);
                    // add offset
                    calendar.add(Calendar.MILLISECOND, timeZone.getOffset(calendar.getTimeInMillis()));
                } else {
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                    calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
                    calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
                    calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
                    calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
                }
                millis2 = calendar.getTimeInMillis();  // end
                break;
            case 3:
                millis = calendar.getTimeInMillis();    // start
                if (limit) {
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    // add offset
                    calendar.add(Calendar.MILLISECOND, timeZone.getOffset(calendar.getTimeInMillis()));
                } else {
                    calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
                    calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
                    calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
                    calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
                }
                millis2 = calendar.getTimeInMillis();  // end
                break;
            default:
                // The default case shifts the year only, so the range runs from the same day and
                // time two years back to two years ahead.
                int year = calendar.get(Calendar.YEAR);
                calendar.set(Calendar.YEAR, year - 2);
                // start
                millis = calendar.getTimeInMillis();
                calendar.set(Calendar.YEAR, year + 2);
                // end
                millis2 = calendar.getTimeInMillis();
                break;
        }
        return new long[]{millis, millis2};
    }

    /**
     * Builds the FREQ part, then one end clause, then BYDAY. A count end is converted by
     * countOccurrences, a date end becomes UNTIL, and any other combination falls back to COUNT=1.
     * Example: frequency 0, endType 0 and interval 5 with no label give "FREQ=DAILY;COUNT=5",
     * because countOccurrences returns the count unchanged for a daily rule.
     */
    public static String buildRrule(Context context, int interval, byte frequency, byte endType, String label, Date date, Date endTime) {
        if (dateHelper == null) {
            dateHelper = DateFormats.getInstance();
        }
        String rrule = "FREQ=" + FREQUENCIES[frequency];
        if (endType == 0 && interval > 0) {
            rrule += ";COUNT=" + countOccurrences(context, date, interval, frequency, label);
        } else if (endType == 1 && endTime != null) {
            rrule += ";UNTIL=" + dateHelper.formatIcalDateTime(endTime);
        } else {
            rrule += ";COUNT=1";
        }
        // The label is appended exactly as written, and parseByDay reads it back from the same
        // position.
        if (label != null && !label.isEmpty()) {
            rrule += ";BYDAY=" + label;
        }
        return rrule;
    }

    /**
     * Turns a number of weeks, months or years after start into the number of occurrences on the
     * labelled weekdays up to start plus that many periods, inclusive. An empty label or a daily
     * rule returns count as it is. Arrays.binarySearch requires parseWeekDays to return Calendar
     * weekday numbers sorted in ascending order.
     */
    private static int countOccurrences(Context context, Date start, int count, byte frequency, String label) {
        if (label == null || label.isEmpty() || frequency == 0) {
            return count;
        }

        RecurrenceHelper settings = RecurrenceHelper.getInstance(context);

        Calendar calendar = Calendar.getInstance();

        int field;
        switch (frequency) {
            case 2:
                field = Calendar.MONTH;
                break;
            case 3:
                field = Calendar.YEAR;
                break;
            default:
                field = Calendar.WEEK_OF_YEAR;
                break;
        }

        // count lowest time interval
        calendar.setTime(start);
        // endTime is the last instant an occurrence may fall on: start moved forward by count
        // periods.
        calendar.add(field, count);
        Date endTime = calendar.getTime();

        // count occurrences for the lowest time interval
        calendar.setTime(start);
        Date date = calendar.getTime();
        int[] weDays = settings.parseWeekDays(label);
        int num = 0;
        // When the start date's weekday is not in the label, one occurrence is counted for the
        // start itself, because the event's start is always an instance in the calendar.
        if (Arrays.binarySearch(weDays, calendar.get(Calendar.DAY_OF_WEEK)) < 0) {
            num = 1;

        }
        // Checks the start's own week. Setting DAY_OF_WEEK keeps the week and the time of day, and
        // a day counts only if it is not before start and not after endTime.
        for (int day : weDays) {
            calendar.set(Calendar.DAY_OF_WEEK, day);
            date = calendar.getTime();
            if ((date.after(start) || date.equals(start)) && (date.before(endTime) || date.equals(endTime))) {
                num++;
            }
        }

        // count occurrences for the rest dates
        do {
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
            for (int day : weDays) {
                calendar.set(Calendar.DAY_OF_WEEK, day);
                date = calendar.getTime();
                if (date.before(endTime) || date.equals(endTime)) {
                    num++;
                }
            }
        } while (date.before(endTime));

        return num;
    }

    /**
     * Returns the comma-separated day list after BYDAY=, or "" when it is missing. The match ends
     * at the next ";". Example: "FREQ=WEEKLY;BYDAY=MO,WE" gives "MO,WE".
     */
    static String parseByDay(String rrule) {
        String days = "";
        Matcher matcher;
        try {
            matcher = Pattern.compile("BYDAY=(\\w+,*)+").matcher(rrule);
            if (matcher.find()) {
                days = matcher.group().replace("BYDAY=", "");
            }
        } catch (Exception e) {
            Utils.logError(e.getMessage());
        }
        return days;
    }

    /**
     * Returns null when the rule has no UNTIL. If the date parser throws, the exception is logged
     * and null is returned.
     */
    static Date parseUntil(String rrule) {
        Date endTime = null;
        if (dateHelper == null) {
            dateHelper = DateFormats.getInstance();
        }
        Matcher matcher;
        try {
            // \w+ stops at the next ";", so only the UNTIL value reaches the parser.
            matcher = Pattern.compile("UNTIL=\\w+").matcher(rrule);
            if (matcher.find()) {
                String until = matcher.group().replace("UNTIL=", "");
                endTime = dateHelper.parseIcalDateTime(until);
            }
        } catch (Exception e) {
            Utils.logError(e.getMessage());
        }
        return endTime;
    }

    /**
     * Defaults to 1, the same count buildRrule writes when no other end applies. A non-numeric
     * value makes parseInt throw, and the caught exception leaves the count at 1.
     */
    static int parseCount(String rrule) {
        int count = 1;
        Matcher matcher;
        try {
            matcher = Pattern.compile("COUNT=\\w+").matcher(rrule);
            if (matcher.find()) {
                count = Integer.parseInt(matcher.group().replace("COUNT=", ""));
            }
        } catch (Exception e) {
            Utils.logError(e.getMessage());
        }
        return count;
    }

    /**
     * Returns the index of the name in FREQUENCIES, so "FREQ=MONTHLY" gives 2. A missing or
     * unknown name gives 0, the same as DAILY.
     */
    static byte parseFreq(String rrule) {
        byte frequency = 0;
        Matcher matcher;
        try {
            matcher = Pattern.compile("FREQ=\\w+").matcher(rrule);
            if (matcher.find()) {
                String freq = matcher.group().replace("FREQ=", "");
                for (byte i = 0; i < FREQUENCIES.length; i++) {
                    if (freq.equals(FREQUENCIES[i])) {
                        frequency = i;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Utils.logError(e.getMessage());
        }
        return frequency;
    }

    /**
     * Writes a note to the calendar: it updates the event when the note already has an event id
     * and inserts one otherwise. It returns the event id, or 0 when an insert returns no URI. It
     * changes the passed note by appending the extras block to its notes text.
     */
    private static long insertOrUpdateEvent(Context context, AccountInfo account, com.zallera.dreamie_planner.data.Event note) {
        long calendarId = account.calendarId;
        Calendar calendar = Calendar.getInstance();

        String extras = CalendarSync.encodeNoteExtras(note);
        note.setNotes(note.getNotes() + extras);

        Schedule schedule;
        String rrule = "";
        // Notes that do not repeat, or that have no schedule, get an empty RRULE.
        if (note.getRepeating() && (schedule = note.schedule) != null) {
            rrule = CalendarSync.buildRrule(context, schedule.getRepeatCount(), schedule.getFrequency(),
                    schedule.getEndType(), schedule.getByDay(), note.getViewDate(), schedule.endTime);
        }

        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.TITLE, note.getTitle());
        values.put(CalendarContract.Events.DESCRIPTION, note.getNotes());
        values.put(CalendarContract.Events.EVENT_LOCATION, note.getPlace());
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.RRULE, rrule);
        // DURATION starts out cleared and is set again further down, depending on whether the note
        // repeats.
        values.put(CalendarContract.Events.DURATION, (Integer) null);

        // DTSTART is taken from getDateTime. For timed notes getEndTime, when present, becomes
        // the end.
        calendar.setTime(note.getDateTime());
        long millis = calendar.getTimeInMillis();

        if (note.getHasTime()) {
            // Without an end time the event lasts one hour, cut at 23:59:59.999 when it would
            // cross midnight. For example, 23:30 ends at 23:59:59.999 the same day.
            if (note.getEndTime() == null) {
                // here we need to change date if it's just one hour event
                int day = calendar.get(Calendar.DATE);
                calendar.add(Calendar.HOUR_OF_DAY, 1);
                if (calendar.get(Calendar.DATE) != day) {
                    calendar.add(Calendar.DATE, -1);
                    calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
                    calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
                    calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
                    calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
                }
            } else {
                // A timed note with an end time takes it as the event end, and it also feeds the
                // DURATION of repeating events.
                calendar.setTime(note.getEndTime());
            }
            // The zone is the device default that Calendar.getInstance used.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, calendar.getTimeZone().getID());
            values.put(CalendarContract.Events.ALL_DAY, 0);
        } else {
            // All-day events must start at midnight in UTC. The time fields are cleared before the
            // zone switches to GMT, so the pending local year, month and day are read as midnight
            // GMT, the form the provider expects.
            TimeZone tz = TimeZone.getTimeZone("GMT");
            values.put(CalendarContract.Events.ALL_DAY, 1);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, tz.getID());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.setTimeZone(tz);

            millis = calendar.getTimeInMillis();
            // The all-day end is the next midnight GMT, exactly one day later.
            calendar.add(Calendar.DATE, 1);
        }
        values.put(CalendarContract.Events.DTSTART, millis);

        // Recurring events use DURATION and leave DTEND null. An all-day repeating note with an
        // end time gets formatDuration over one day, which is "PT24H".
        if (note.getRepeating()) {
            values.putNull(CalendarContract.Events.DTEND);
            if (note.getEndTime() == null) {
                values.put(CalendarContract.Events.DURATION, note.getHasTime() ? "PT1H" : "P1D");
            } else {
                values.put(CalendarContract.Events.DURATION, formatDuration(millis, calendar.getTimeInMillis()));
            }
        } else {
            values.put(CalendarContract.Events.DTEND, calendar.getTimeInMillis());
            values.putNull(CalendarContract.Events.DURATION);
        }

        // Logs both the note's times and the values written, so a wrong event time can be traced
        // to its input.
        logCalendar(String.format(Locale.US, "insertEvent;%s: note: [noteID: %d eventID: %d title: '%s' time: %s (%s - %s)]" +
                        " event:[time: (%s - %s) timeZone: %s duration: %s rrule: %s]",
                note.getEventId() > 0 ? "update" : "new", note.noteId, note.getEventId(), note.getTitle(), note.getViewDate().toString(),
                note.getDateTime() == null ? "null" : note.getDateTime().toString(),
                note.getEndTime() == null ? "null" : note.getEndTime().toString(),
                new Date(millis).toString(), (values.get(CalendarContract.Events.DTEND) == null
                        ? "null" : new Date(calendar.getTimeInMillis()).toString()), values.get(CalendarContract.Events.EVENT_TIMEZONE),
                values.get(CalendarContract.Events.DURATION), values.get(CalendarContract.Events.RRULE)));

        long id = 0;
        // An event id of 0 or less means the note has never been bound to an event.
        if (note.getEventId() > 0) {
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, note.getEventId());
            resolver.update(uri, values, null, null);
            id = note.getEventId();
        } else {
            Uri uri = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
            if (uri != null) {
                // The new row id is the last path segment of the returned URI. It is parsed as an
                // int and widened to the long id.
                id = Integer.parseInt(Objects.requireNonNull(uri.getLastPathSegment()));
            }
        }

        return id;
    }


    /**
     * Fills a shared list with the account's writable calendars and tells the adapter about it.
     * onPreExecute clears the list on the UI thread, doInBackground queries the provider, and
     * onPostExecute appends the results or shows the empty view when there are none. The list
     * belongs to the caller and is changed here only in the UI-thread callbacks.
     */
    public static class LoadEventsTask extends AsyncTask<Void, Void, List<AccountInfo>> {

        private final WeakReference<Context> contextRef;
        private final WeakReference<NoteAdapter> adapterRef;
        private final WeakReference<TextView> viewRef;
        private final AccountInfo account;
        private final List<AccountInfo> events;
        private NoteAdapter adapter;
        /**
         * The item count seen before clearing, which gives the removal range.
         */
        private int eventCount;

        public LoadEventsTask(Context context, NoteAdapter adapter, TextView view,
                              List<AccountInfo> list, AccountInfo account) {
            contextRef = new WeakReference<>(context);
            adapterRef = new WeakReference<>(adapter);
            viewRef = new WeakReference<>(view);
            events = list;
            this.account = account;
        }

        @Override
        protected List<AccountInfo> doInBackground(Void... voids) {
            Context context = contextRef.get();
            List<AccountInfo> result = new ArrayList<>();
            if (context != null) {
                // When the context has already been collected, the empty result makes
                // onPostExecute show the empty view.
                result = new ArrayList<>(queryCalendars(context, account.accountName, account.accountType));
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<AccountInfo> result) {
            TextView viewById = viewRef.get();
            adapter = adapterRef.get();
            if (!isCancelled() && viewById != null && adapter != null) {
                if (result.size() > 0) {
                    events.addAll(result);
                    // The list was emptied in onPreExecute, so the inserted range starts at 0 and
                    // covers every item.
                    adapter.notifyItemRangeInserted(0, events.size());
                    viewById.setVisibility(View.GONE);
                } else {
                    viewById.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Clearing the list and announcing the removal before the query keeps the adapter's
            // count in step with the list.
            adapter = adapterRef.get();
            if (adapter != null) {
                eventCount = adapter.getItemCount();
                if (eventCount > 0) {
                    events.clear();
                    adapter.notifyItemRangeRemoved(0, eventCount);
                }
            }
        }
    }

    /**
     * Checks that the calendar saved in preferences still exists for its account, then shows
     * either its name with the change label or the connect label with the name hidden.
     */
    public static class ConnectCalendarTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<Context> contextRef;
        private final WeakReference<Button> buttonRef;
        private final WeakReference<TextView> viewRef;
        private final AppPreferences accountPrefs;
        private AccountInfo account;

        public ConnectCalendarTask(Context context, Button button, TextView view) {
            contextRef = new WeakReference<>(context);
            buttonRef = new WeakReference<>(button);
            viewRef = new WeakReference<>(view);
            accountPrefs = AppPreferences.getInstance(context);
        }

        /**
         * Called only from onPostExecute. When connected is true, account is non-null because
         * doInBackground returned account != null.
         */
        private void updateButton(boolean connected) {
            Button button = buttonRef.get();
            TextView view = viewRef.get();
            Context context = contextRef.get();
            if (!isCancelled() && context != null && button != null && view != null) {
                if (connected) {
                    button.setText(context.getString(R.string.btn_change));
                    view.setText(account.displayName);
                    view.setVisibility(View.VISIBLE);
                } else {
                    button.setText(context.getString(R.string.btn_connect));
                    view.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... v) {
            Context context = contextRef.get();
            // A calendarId of 0 or less means no calendar has been chosen, so the task reports not
            // connected without querying.
            account = accountPrefs.getAccount();
            if (context != null && account.calendarId > 0) {
                try {
                    account = findCalendar(context, account);
                } catch (SecurityException e) {
                    Utils.logError(e.getMessage());
                    // A refused calendar permission is reported as not connected.
                    account = null;
                }
            } else {
                account = null;
            }

            return account != null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                Utils.logDebug("ConnectTask " + result);
                updateButton(result);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Dropping the account means a cancelled task cannot show stale calendar data.
            account = null;
        }
    }

    /**
     * Notes deleted here lose their event and are deleted. Other notes are inserted into or updated in
     * the calendar.
     */
    public static class InsertEventTask extends AsyncTask<Void, Void, Boolean> {

        private final long noteId;
        private final AppPreferences accountPrefs;
        private final NoteRepository noteStore;
        private final WeakReference<Context> contextRef;
        private AccountInfo account;
        private final ViewStateListener callback;
        private boolean permissionDenied;
        private Event note;

        public InsertEventTask(Application application, Context context, long noteId,
                               ViewStateListener callback) {
            // Sets the shared dateHelper that the static helpers use, such as buildRrule when
            // insertOrUpdateEvent runs.
            dateHelper = DateFormats.getInstance();
            noteStore = new NoteRepository(application);
            contextRef = new WeakReference<>(context);
            accountPrefs = AppPreferences.getInstance(context.getApplicationContext());
            account = accountPrefs.getAccount();
            this.callback = callback;
            this.noteId = noteId;
        }

        /**
         * Returns true when the provider gave a positive event id. A refused permission sets
         * permissionDenied, which onPostExecute turns into a reset. Any other exception is logged
         * and gives false.
         */
        private Boolean insertEvent() {
            Context context = contextRef.get();
            long id = 0;

            if (context != null && account != null && account.calendarId > 0) {
                try {
                    id = insertOrUpdateEvent(context, account, note);
                    // Only a note that had no event stores the new id. An updated note keeps the
                    // id it already had.
                    if (note.getEventId() == 0) {
                        noteStore.setEventId(note.noteId, id);
                    }
                } catch (SecurityException e) {
                    Utils.logError(e.getMessage());
                    permissionDenied = true;
                } catch (Exception e) {
                    Utils.logError(e.getMessage());
                }
            }
            return id > 0;
        }

        /**
         * Removes the note's event when it is bound and then deletes the note itself. It always
         * returns null, and onPostExecute does not use the result.
         */
        private Boolean deleteEvent() {
            Context context = contextRef.get();
            if (context != null && account != null && account.calendarId > 0) {
                try {
                    if (note.getEventId() > 0) {
                        CalendarSync.deleteEvent(context, note.getEventId());
                        note.setEventId(0);
                    }
                    noteStore.deleteNote(note, null);
                } catch (SecurityException e) {
                    Utils.logError(e.getMessage());
                    permissionDenied = true;
                } catch (Exception e) {
                    Utils.logDebug(e.getMessage());
                }
            }
            return null;
        }

        @Override
        protected Boolean doInBackground(Void... v) {
            // The note is loaded on the background thread. Its deleted flag decides between
            // removing and writing the event.
            note = noteStore.getNoteForSync(noteId);
            if (note != null) {
                if (note.getDeleted()) {
                    return deleteEvent();
                } else {
                    return insertEvent();
                }
            }
            // A note id not found in the store leads to a null result and no calendar change.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onStart always runs on completion. onReset follows only when the provider refused
            // permission.
            if (!isCancelled() && callback != null) {
                callback.onStart();
                if (permissionDenied) {
                    callback.onReset();
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            account = null;
        }
    }

    /**
     * Two-way sync between local notes and one calendar over the range from computeRange.
     * getUpdatedAt acts as the change stamp, and the side with the later stamp wins.
     */
    public static class SyncCalendarTask extends AsyncTask<Void, Void, Boolean> {

        private final NoteRepository noteStore;
        private final WeakReference<Context> contextRef;
        private AccountInfo account;
        private final RecurrenceHelper settings;
        private final AppPreferences accountPrefs;
        private final byte recurrence;
        /**
         * Set only when the provider throws SecurityException during sync.
         */
        private boolean syncFailed;
        /**
         * Holds the date passed in until sync replaces it with the start of the computed range.
         */
        private Date startDate;
        private Date endDate;
        /**
         * Starts as the events read by queryEvents. putNotes then adds the notes it binds to new
         * events, so that deleteNotes sees them.
         */
        private Event[] notes;
        private final ViewStateListener callback;

        public SyncCalendarTask(Application application, Context context, Date date, byte recurrence,
                                ViewStateListener callback) {
            Utils.logDebug("Syncing start...");
            dateHelper = DateFormats.getInstance();
            noteStore = new NoteRepository(application);
            contextRef = new WeakReference<>(context);
            settings = RecurrenceHelper.getInstance(context.getApplicationContext());
            accountPrefs = AppPreferences.getInstance(context.getApplicationContext());
            account = accountPrefs.getAccount();
            startDate = date;
            this.recurrence = recurrence;
            this.callback = callback;
        }

        /**
         * Handles each note marked deleted locally: its event is removed when it has one, and then
         * the note is removed from the store. Nothing happens when the context has been collected.
         */
        private void deleteEvents(Event[] all) {
            Context context = contextRef.get();
            if (context != null) {
                logCalendar(String.format(Locale.US, "SyncCalendarTask;deleteEvents;checking: %d notes got deleted locally",
                        all.length));
                for (Event note : all) {
                    if (note.getEventId() > 0) {
                        CalendarSync.deleteEvent(context, note.getEventId());
                        note.setEventId(0);
                        logCalendar(String.format(Locale.US, "SyncCalendarTask;deleteEvents;delete: %s", note.getTitle()));
                    }
                    noteStore.deleteNote(note, null);
                }
            }
        }

        /**
         * Deletes local notes in the range whose event id has no matching event. Each match
         * removes the event from a working copy, so a second note with the same event id counts as
         * deleted.
         */
        private boolean deleteNotes() {
            boolean result = false;
            List<Event> eventList = new ArrayList<>(Arrays.asList(notes));
            List<Event> deletedList = new ArrayList<>();
            // Only notes inside the same range as the queried events are checked, so a note
            // outside it is never taken as deleted.
            Event[] list = noteStore.getNotesBetween(startDate, endDate);
            logCalendar(String.format(Locale.US, "SyncCalendarTask;deleteNotes;checking: %d notes / %d events",
                    list.length, notes.length));
            for (Event note : list) {
                // Notes with no event were never pushed, so a missing event says nothing about
                // them.
                if (note.getEventId() > 0) {
                    int pos = -1;
                    for (int i = 0; i < eventList.size(); i++) {
                        if (note.getEventId().equals(eventList.get(i).getEventId())) {
                            pos = i;
                            break;
                        }
                    }
                    if (pos == -1) {
                        deletedList.add(note);
                    } else {
                        eventList.remove(pos);
                    }
                }
            }
            if (deletedList.size() > 0) {
                result = true;
                for (Event note : deletedList) {
                    note.setEventId(0);
                    logCalendar(String.format(Locale.US, "SyncCalendarTask;deleteNotes;delete: %s", note.getTitle()));
                    noteStore.deleteNote(note, null);
                }
            }
            logCalendar(String.format(Locale.US, "SyncCalendarTask;deleteNotes;summary: deleted %d notes", deletedList.size()));
            return result;
        }

        /**
         * Tells whether an external event's content differs from the stored note. It compares
         * title, notes, place, the exact view date instant, the repeating flag and then the
         * schedule fields, and stops at the first difference. A missing schedule on either side
         * compares as a default Schedule, and end times are compared through their toString text.
         */
        private boolean notesDiffer(Event eventNote, Event storedNote) {
            Schedule eventSchedule;
            Schedule storedSchedule;

            boolean result = RecurrenceHelper.isDifferent(eventNote.getTitle(), storedNote.getTitle())
                    || RecurrenceHelper.isDifferent(eventNote.getNotes(), storedNote.getNotes())
                    || RecurrenceHelper.isDifferent(eventNote.getPlace(), storedNote.getPlace());

            if (!result) {
                result = !eventNote.getViewDate().equals(storedNote.getViewDate());
            }
            if (!result) {
                if ((eventNote.getRepeating() && !storedNote.getRepeating())
                        || (!eventNote.getRepeating() && storedNote.getRepeating())) {
                    result = true;
                }
            }
            if (!result) {
                eventSchedule = eventNote.schedule == null ? new Schedule() : eventNote.schedule;
                storedSchedule = storedNote.schedule == null ? new Schedule() : storedNote.schedule;

                result = eventSchedule.getRepeatCount() != storedSchedule.getRepeatCount()
                        || !eventSchedule.getFrequency().equals(storedSchedule.getFrequency())
                        || RecurrenceHelper.isDifferent(eventSchedule.getByDay(), storedSchedule.getByDay())
                        || ((eventSchedule.endTime == null && storedSchedule.endTime != null)
                        || (eventSchedule.endTime != null && storedSchedule.endTime == null)
                        || (eventSchedule.endTime != null && RecurrenceHelper.isDifferent(
                        eventSchedule.endTime.toString(), storedSchedule.endTime.toString())));
            }
            return result;
        }

        /**
         * Saves events that are new locally (noteId 0) or stamped later than the stored note.
         * Notes deleted locally are skipped.
         */
        private boolean pullNotes() {
            Schedule schedule;
            Event storedNote;
            Context context = contextRef.get();
            boolean result = false;
            if (context != null) {
                if (notes.length > 0) {
                    // One timestamp is used for every external change found in this run.
                    long currentTime = new Date().getTime();
                    for (Event note : notes) {
                        // update note's info from the calendar
                        storedNote = noteStore.getEventOrEmpty(note.getEventId());
                        if (!storedNote.getDeleted()) {
                            // Copying the stored noteId makes the save update that row rather than
                            // create a new note.
                            note.noteId = storedNote.noteId;
                            // An external event carries no stamp of its own. Giving a changed one
                            // the current time lets it pass the newer-than-stored test below.
                            if (note.getExternal() && notesDiffer(note, storedNote)) {
                                note.setUpdatedAt(currentTime);
                            }
                            if (note.noteId == 0 || note.getUpdatedAt() > storedNote.getUpdatedAt()) {
                                result = true;
                                schedule = note.schedule == null ? new Schedule() : note.schedule;
                                // Recurrence dates are rebuilt from the parsed schedule, and a
                                // one-off note uses a default Schedule. schedule.startTime takes
                                // the first generated date, so generateRecurrentDates must return
                                // at least one.
                                note.dates = settings.generateRecurrentDates(note.getViewDate(), schedule.getFrequency(),
                                        schedule.getRepeatCount(), schedule.endTime == null ? 0 : schedule.endTime.getTime(),
                                        schedule.getByDay());
                                schedule.startTime = note.dates[0];
                                note.schedule = schedule;
                                // The save runs asynchronously, so the store may not yet show it
                                // when deleteNotes runs later in this sync.
                                noteStore.saveNoteAsync(note, null);
                            }
                        } else {
                            logCalendar(String.format(Locale.US, "SyncCalendarTask;pullNotes: this event got deleted locally '%s'",
                                    note.getTitle()));
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Pushes the notes from getNotesChangedSince. Bound notes are written only when newer than
         * their event; unbound ones become new events.
         */
        private void putNotes(Event[] readyList) {
            Context context = contextRef.get();
            if (context != null && readyList.length > 0) {
                // A working copy, because the array cannot grow. It replaces notes only when new
                // bindings were added.
                List<Event> eventList = new ArrayList<>(Arrays.asList(notes));
                logCalendar(String.format(Locale.US, "SyncCalendarTask;putNotes: %d notes / %d events",
                        readyList.length, notes.length));
                for (Event note : readyList) {
                    if (note.getEventId() != 0) {
                        // update the event if the note is newer
                        for (Event e : notes) {
                            // A bound note whose event lies outside the queried range matches
                            // nothing here and is not written.
                            if (note.getEventId().equals(e.getEventId()) && note.getUpdatedAt() > e.getUpdatedAt()) {
                                insertOrUpdateEvent(context, account, note);
                                // The event now carries the extras block, so pullNotes must not
                                // take its old content for a changed external event.
                                e.setExternal(false);
                                break;
                            }
                        }
                    } else {
                        // create new event and bind it with a note
                        long id = insertOrUpdateEvent(context, account, note);
                        note.setEventId(id);
                        noteStore.setEventId(note.noteId, id);
                        // Appending the newly bound note to notes matters. deleteNotes deletes any
                        // local note whose event id is missing from notes, so without this a note
                        // just pushed would be deleted in the same run.
                        eventList.add(note);
                    }
                }
                // The size differs only when new events were created in this run.
                if (eventList.size() != notes.length) {
                    logCalendar(String.format(Locale.US, "SyncCalendarTask;putNotes:summary: put %d notes to events",
                            eventList.size() - notes.length));
                    notes = eventList.toArray(new Event[0]);
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return sync(false);
        }

        /**
         * Runs one sync in a fixed order. putNotes pushes local changes first, so an event it just
         * overwrote keeps its old stamp and pullNotes will not pull it back. pullNotes then saves
         * newer events, deleteNotes removes notes whose events are gone, and deleteEvents clears
         * locally deleted notes. The result is true when pullNotes saved something or deleteNotes
         * removed notes, and a manual run uses the offset end from computeRange.
         */
        public boolean sync(boolean manual) {
            Event[] readyList;
            Context context = contextRef.get();
            boolean result = false;
            if (context != null && account != null && account.calendarId > 0) {
                try {
                    // manual becomes the limit flag, so a manual sync ends at the next period plus
                    // the zone offset rather than at the period's last millisecond.
                    long[] range = computeRange(startDate, recurrence, manual);
                    startDate = new Date(range[0]);
                    endDate = new Date(range[1]);
                    // get all events between the selected dates
                    notes = queryEvents(context, account.calendarId, range[0], range[1]);
                    if (notes == null) {
                        // some error occurs
                        Utils.logError("Stop syncing calendar due to provider error");
                        return false;
                    }
                    logCalendar(String.format(Locale.US, "SyncCalendarTask;start: %s - %s got %d events",
                            startDate.toString(), endDate.toString(), notes.length));
                    // Notes changed since the stamp saved by the last successful sync.
                    readyList = noteStore.getNotesChangedSince(accountPrefs.getUpdateTime());
                    putNotes(readyList);
                    result = pullNotes();
                    if (!result) {
                        result = deleteNotes();
                    } else {
                        deleteNotes();
                    }
                    // The notes deleted here (getDeletedNotes lists them) lose their calendar
                    // event and are removed.
                    deleteEvents(noteStore.getDeletedNotes());
                } catch (SecurityException e) {
                    Utils.logError(e.getMessage());
                    syncFailed = true;
                }
            } else if (accountPrefs.isCalendarIdChanged()) {
                accountPrefs.setCalendarIdChanged(false);
                return true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Utils.logDebug("Sync done " + result);
            // The stamp is written only when the events were read and no permission was refused,
            // so notes not pushed yet are pushed on the next run. It is the time getNotesChangedSince
            // receives then.
            if (notes != null && !syncFailed) saveLastSync();
            if (!isCancelled() && callback != null) {
                callback.onStop();
                if (syncFailed) {
                    callback.onReset();
                }
            }
        }

        /**
         * Stores the current time as the sync stamp that getNotesChangedSince reads on the next
         * run.
         */
        public void saveLastSync() {
            accountPrefs.setUpdateTime(new Date().getTime());
        }

        @Override
        protected void onCancelled() {
            // The range and account are cleared so that a cancelled task keeps nothing from the
            // calendar.
            super.onCancelled();
            account = null;
            startDate = null;
            endDate = null;
        }
    }
}
