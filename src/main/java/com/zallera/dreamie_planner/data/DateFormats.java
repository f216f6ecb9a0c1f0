/*
 * Wraps SimpleDateFormat and DateFormat behind one shared instance. Each stored pattern gets a
 * format method and, where the app reads it back, a parse method. Every call builds a new
 * formatter through fixed, ical or a locale format and hands it to the null-tolerant format and
 * parse helpers, so no formatter state survives between calls.
 */
package com.zallera.dreamie_planner.data;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date texts of the app: the database forms (which sort in time order), the notification form,
 * the iCal UTC form of calendar rules and the labels shown on screen. Formats are made per call,
 * so the shared instance can be used from any thread. Null dates format to null; null or bad text
 * parses to null.
 */
public class DateFormats {
    /**
     * The same values as DateFormat.FULL and MEDIUM; formatDateStyled takes either, and
     * formatMonthYear picks full month names only for FULL.
     */
    public static final int STYLE_FULL = DateFormat.FULL;
    public static final int STYLE_MEDIUM = DateFormat.MEDIUM;

    /**
     * Fixed-width fields run from the year down to the second, so comparing two of these strings
     * as text gives the same order as comparing the times, which text range queries depend on.
     */
    private static final String DB_DATE = "yyyy-MM-dd";
    private static final String DB_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String NOTI_DATE_TIME = "yyyy-MM-dd HH:mm";
    private static final String ICAL_DATE_TIME = "yyyyMMdd'T'HHmmss'Z'";

    private static DateFormats instance;

    private DateFormats() {
    }

    public static synchronized DateFormats getInstance() {
        if (instance == null)
            instance = new DateFormats();
        return instance;
    }

    private static SimpleDateFormat fixed(String pattern) {
        // Locale.US keeps digits and separators ASCII on every device, so stored text reads back
        // the same whatever the device language.
        return new SimpleDateFormat(pattern, Locale.US);
    }

    private static SimpleDateFormat ical() {
        SimpleDateFormat format = fixed(ICAL_DATE_TIME);
        // The trailing Z is only a quoted literal; setting UTC is what makes the fields actually
        // mean UTC.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String format(DateFormat format, Date date) {
        return date == null ? null : format.format(date);
    }

    private static Date parse(DateFormat format, String text) {
        if (text == null || text.isEmpty())
            return null;
        try {
            // Strict parsing rejects out-of-range fields, so a month of 13 gives null instead of
            // rolling into the next year.
            format.setLenient(false);
            // DateFormat.parse(String) needs a match only at the start, so extra characters after
            // the last field are ignored rather than failing.
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public String formatDbDate(Date date) {
        return format(fixed(DB_DATE), date);
    }

    public String formatDbDateTime(Date date) {
        return format(fixed(DB_DATE_TIME), date);
    }

    public Date parseDbDateTime(String text) {
        return parse(fixed(DB_DATE_TIME), text);
    }

    public String formatNotiDateTime(Date date) {
        return format(fixed(NOTI_DATE_TIME), date);
    }

    public Date parseNotiDateTime(String text) {
        return parse(fixed(NOTI_DATE_TIME), text);
    }

    public String formatIcalDateTime(Date date) {
        return format(ical(), date);
    }

    public Date parseIcalDateTime(String text) {
        return parse(ical(), text);
    }

    /**
     * Midnight of the given day; month is zero-based, as in Calendar.
     */
    public Date makeDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear zeroes the hour, minute, second and millisecond, so only the date set below
        // remains, in the default time zone.
        calendar.clear();
        // Calendar is lenient by default, so overflow rolls over; for example, day 0 gives the
        // last day of the previous month.
        calendar.set(year, month, day);
        return calendar.getTime();
    }

    public String formatDateStyled(Date date, int style) {
        // Uses the device's default locale, unlike the stored forms.
        return format(DateFormat.getDateInstance(style), date);
    }

    public String formatMonthYear(Date date, int style) {
        // LLLL and LLL are standalone month names, which some languages spell differently from the
        // MMMM form used inside a date.
        return format(new SimpleDateFormat(style == STYLE_FULL ? "LLLL yyyy" : "LLL yyyy", Locale.getDefault()), date);
    }

    public String formatMonth(Date date) {
        return format(new SimpleDateFormat("LLL", Locale.getDefault()), date);
    }

    public String formatWeekday(Date date) {
        // Short weekday name followed by the day of month without zero padding.
        return format(new SimpleDateFormat("EEE d", Locale.getDefault()), date);
    }
}
