/*
 * Builds the list of dates for a repeating event and provides small formatting and resource
 * helpers for displaying events. generateRecurrentDates starts from the given date and adds later
 * dates in one of two ways: by stepping one calendar unit at a time, or, when weekday codes are
 * given, by walking week by week over those weekdays up to a computed end. getInstance creates the
 * singleton and also fills the static Calendar and DateFormats. endOfPeriod and formatNote depend
 * on those, so getInstance must run first. A DiffUtil callback for lists of Event sits here as
 * well.
 */
package com.zallera.dreamie_planner.data;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;

import com.zallera.dreamie_planner.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecurrenceHelper {
    private static RecurrenceHelper instance;
    private static DateFormats settings;
    /**
     * One shared Calendar, used only by endOfPeriod, which changes its state on every call.
     */
    private static Calendar calendar;

    private RecurrenceHelper() {
    }

    /**
     * Returns n - 1 dates, each one unit after the previous, and leaves out date itself, so an n
     * of 1 or less gives an empty list. Stepping by MONTH from day 31 lands on the last day of a
     * shorter month, and later steps keep that smaller day.
     */
    private List<Date> generateDates(Date date, int type, int n) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        List<Date> result = new ArrayList<>();

        for (int i = 1; i < n; i++) {
            calendar.add(type, 1);
            result.add(calendar.getTime());
        }
        return result;
    }

    /**
     * Returns dates on the given weekdays strictly after date and up to end inclusive, all with
     * date's time of day. Within each week the order follows days.
     */
    private List<Date> generateWeekdayDates(Date date, Date end, int[] days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        Date date0 = calendar.getTime();
        List<Date> result = new ArrayList<>();

        for (int day : days) {
            // Setting DAY_OF_WEEK moves within the calendar's current week, so a listed day can
            // fall before date and is then dropped by the after check.
            calendar.set(Calendar.DAY_OF_WEEK, day);
            date0 = calendar.getTime();

            if (date0.after(date) && (date0.before(end) || date0.equals(end)))
                result.add(date0);
        }

        // Runs at least once. It ends after the week in which the last listed day reaches end,
        // so only that day decides when to stop.
        do {
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
            for (int day : days) {
                calendar.set(Calendar.DAY_OF_WEEK, day);
                date0 = calendar.getTime();

                if (date0.before(end) || date0.equals(end))
                    result.add(date0);
            }
        } while (date0.before(end));

        return result;
    }

    /**
     * Adds period units to date and sets the time to 23:59:59, leaving date's milliseconds as they
     * were. For example, WEEK_OF_YEAR with period 2 gives the last second of the day two weeks
     * later.
     */
    private Date endOfPeriod(Date date, int unit, int period) {
        calendar.setTime(date);
        calendar.add(unit, period);
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));

        return calendar.getTime();
    }

    /**
     * Creates the singleton on first use, and the Calendar and DateFormats whenever they are still
     * null.
     */
    public static RecurrenceHelper getInstance(Context appContext) {
        if (instance == null)
            instance = new RecurrenceHelper();

        if (calendar == null)
            calendar = Calendar.getInstance();

        if (settings == null)
            settings = DateFormats.getInstance();

        return instance;
    }

    /**
     * The result always starts with date, so at least one date is returned. Frequency 1, 2 and 3
     * step by week, month and year, and any other value steps by day. Without weekDays, n is the
     * total count including date. With weekDays and frequency 1 to 3, n is the number of units up
     * to the end bound. Example: frequency 2, n 3 and no weekDays gives date plus two monthly
     * dates.
     */
    public Date[] generateRecurrentDates(Date date, byte frequency, int n, long endAt, String weekDays) {
        List<Date> result = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        result.add(date);
        int count = 1;

        if (weekDays == null || weekDays.isEmpty()) {
            switch (frequency) {
                case 1:
                    if (n > 1)
                        result.addAll(generateDates(date, Calendar.WEEK_OF_YEAR, n));
                    break;

                case 2:
                    if (n > 1)
                        result.addAll(generateDates(date, Calendar.MONTH, n));
                    break;

                case 3:
                    if (n > 1)
                        result.addAll(generateDates(date, Calendar.YEAR, n));
                    break;

                default:
                    if (n > 1)
                        result.addAll(generateDates(date, Calendar.DAY_OF_YEAR, n));
            }
        } else {
            int[] days = parseWeekDays(weekDays);
            Date date0;

            switch (frequency) {
                case 1:
                    if (n > 0)
                        result.addAll(generateWeekdayDates(date, endOfPeriod(date, Calendar.WEEK_OF_YEAR, n), days));
                    break;
                case 2:
                    if (n > 0)
                        result.addAll(generateWeekdayDates(date, endOfPeriod(date, Calendar.MONTH, n), days));
                    break;
                case 3:
                    if (n > 0)
                        result.addAll(generateWeekdayDates(date, endOfPeriod(date, Calendar.YEAR, n), days));
                    break;
                default:
                    // With any other frequency, a positive endAt is the bound, pushed to the last
                    // second of its day so dates on that day are kept. Otherwise n is the total
                    // count.
                    if (endAt > 0) {
                        calendar.setTimeInMillis(endAt);
                        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
                        calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
                        calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
                        result.addAll(generateWeekdayDates(date, calendar.getTime(), days));
                    } else if (n > 1) {
                        // Takes the listed weekdays of date's own week that fall after it, then
                        // whole later weeks, until count reaches n. With n 4, days MO,TH and a
                        // start on a Wednesday, this gives date, that Thursday, then the next
                        // Monday and Thursday.
                        calendar.setTime(date);
                        for (int day : days) {
                            calendar.set(Calendar.DAY_OF_WEEK, day);
                            date0 = calendar.getTime();
                            if (date0.after(date) && count < n) {
                                result.add(date0);
                                count++;
                            }
                        }

                        while (count < n) {
                            calendar.add(Calendar.WEEK_OF_YEAR, 1);
                            for (int day : days) {
                                calendar.set(Calendar.DAY_OF_WEEK, day);
                                date0 = calendar.getTime();
                                if (count < n) {
                                    result.add(date0);
                                    count++;
                                }
                            }
                        }
                    }
            }
        }

        Utils.logDebug("generateRecurrentDates (d:" + date + " u:" + frequency + " n:" + n + " e:" + endAt + " d:" + weekDays + ") >> " + result.size());
        return result.toArray(new Date[0]);
    }

    /**
     * Replaces the two-letter codes with Calendar day numbers and splits on commas, so "MO,TH"
     * becomes "2,5" and then [2, 5]. Spaces or unknown codes make parseInt throw
     * NumberFormatException.
     */
    int[] parseWeekDays(String weekDays) {
        weekDays = weekDays.replace("SU", String.valueOf(Calendar.SUNDAY))
                .replace("MO", String.valueOf(Calendar.MONDAY))
                .replace("TU", String.valueOf(Calendar.TUESDAY))
                .replace("WE", String.valueOf(Calendar.WEDNESDAY))
                .replace("TH", String.valueOf(Calendar.THURSDAY))
                .replace("FR", String.valueOf(Calendar.FRIDAY))
                .replace("SA", String.valueOf(Calendar.SATURDAY));

        String[] weekDayList = weekDays.split(",");
        int[] result = new int[weekDayList.length];

        for (int i = 0; i < weekDayList.length; i++) {
            result[i] = Integer.parseInt(weekDayList[i]);
        }
        return result;
    }

    public String formatIconColor(String icon, String color) {
        return String.format("icon[%s] color[%s]", icon, color);
    }

    /**
     * Uses the static settings, so getInstance must have run first. A null view date prints as
     * empty text.
     */
    public String formatNote(Event event) {
        return String.format(Locale.US, "icon[%s] color[%s] title[%s] date[%s] isDone[%s]", event.getIcon(),
                event.getColor(), event.getTitle(), event.getViewDate() == null ? "" : settings.formatDateStyled(event.getViewDate(), DateFormats.STYLE_FULL), event.getDone());
    }

    /**
     * A null, empty, "default" or unknown name falls back to the theme's gridIconColor for colors
     * and to ic_circle for any other type. type must not be null.
     */
    public int getResourceId(Context context, String name, String type) {
        if (name == null || name.isEmpty() || name.equals("default")) {
            if (type.equals("color")) {
                TypedValue typedValue = new TypedValue();
                context.getTheme().resolveAttribute(R.attr.gridIconColor, typedValue, true);
                return typedValue.resourceId;
            } else
                return context.getResources().getIdentifier("ic_circle", "drawable", context.getPackageName());
        }
        try {
            int id = context.getResources().getIdentifier(name, type, context.getPackageName());
            // getIdentifier gives 0 for an unknown name rather than throwing.
            if (id == 0) throw new Resources.NotFoundException(name);
            return id;
        } catch (Exception exc) {
            Utils.logError("No resource ID found for: " + name + " >> " + exc.getMessage());
            if (type.equals("color")) {
                TypedValue typedValue = new TypedValue();
                context.getTheme().resolveAttribute(R.attr.gridIconColor, typedValue, true);
                return typedValue.resourceId;
            } else
                return context.getResources().getIdentifier("ic_circle", "drawable", context.getPackageName());
        }
    }

    /**
     * The colour of a note's colour name (see getResourceId), or the accent colour when that colour
     * can't be read.
     */
    public int getNoteColor(Context context, String name) {
        try {
            return ContextCompat.getColor(context, getResourceId(context, name, "color"));
        } catch (Exception e) {
            Utils.logError(e.getMessage());
            return ContextCompat.getColor(context, R.color.colorAccent);
        }
    }

    public String formatWeek(int week, int year) {
        return String.format(Locale.US, "week[%d] year[%d]", week, year);
    }

    /**
     * null with null and empty with empty count as equal, but null with empty counts as different.
     * So (null, "") gives true, ("", "") gives false and ("red", "red") gives false.
     */
    static boolean isDifferent(String noteColor, String oldColor) {
        return !((noteColor == null && oldColor == null) ||
                (noteColor != null && noteColor.equals(oldColor)) ||
                (noteColor != null && oldColor != null && noteColor.isEmpty() && oldColor.isEmpty()));
    }

    /**
     * Items are matched by change stamp, so two events with equal getUpdatedAt count as one list
     * item. Contents compare only noteId and the date-time text.
     */
    public static final DiffUtil.ItemCallback<Event> DIFF_CALLBACK = new DiffUtil.ItemCallback<Event>() {
        @Override
        public boolean areItemsTheSame(@NonNull Event oldItem, @NonNull Event newItem) {
            // Calls equals on the old item's getUpdatedAt, so that value must not be null.
            return oldItem.getUpdatedAt().equals(newItem.getUpdatedAt());
        }

        @Override
        public boolean areContentsTheSame(@NonNull Event oldItem, @NonNull Event newItem) {
            // Calls equals on the old item's date-time text, so it must not be null.
            return oldItem.noteId == newItem.noteId && oldItem.getDateTimeText().equals(newItem.getDateTimeText());
        }
    };
}
