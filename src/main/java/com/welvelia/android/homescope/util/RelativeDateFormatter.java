/*
 * Formats a millisecond time with a resource-defined pattern chosen by how far in the past it
 * lies: today, yesterday, within the last six days, within roughly the last year, or else a
 * pattern the caller passes in. initFormats loads the patterns into static fields and has to run
 * before any formatting. All the calendars and the Time object are shared statics that each call
 * overwrites, so formatting goes through the synchronized formatTime.
 */
package com.welvelia.android.homescope.util;

import android.content.res.Resources;
import android.text.format.Time;

import java.util.Calendar;

import pt.meo.android.smarthome.R;

public class RelativeDateFormatter {
    private static final Time sharedTime = new Time();

    private static final Calendar calendar = Calendar.getInstance();
    private static final Calendar todayStart = Calendar.getInstance();
    private static final Calendar yesterdayStart = Calendar.getInstance();
    private static final Calendar weekStart = Calendar.getInstance();
    private static final Calendar yearStart = Calendar.getInstance();
    private static final Calendar dayStart = Calendar.getInstance();

    private static String todayFormat;
    private static String yesterdayFormat;
    private static String thisWeekFormat;
    private static String thisYearFormat;
    private static String anyDayLongMonthFormat;
    private static String anyDayShortMonthFormat;
    private static String anyDayYearFormat;

    /**
     * The boundaries are recomputed on every call so that they follow the current clock. The
     * checks run from the narrowest range outward, because the week range also contains yesterday.
     */
    public static synchronized String formatTime(final long millis, final String anyDayFormat, final boolean relative) {
        if (millis < 0) {
            throw new IllegalArgumentException(millis + " is not a valid millisecond time");
        }

        computeBoundaries();
        calendar.setTimeInMillis(millis);

        // Times at or after now skip the relative patterns and use anyDayFormat, as do past times
        // before yearStart.
        if (relative && (millis < System.currentTimeMillis())) {
            if (isSameDay(todayStart, calendar)) {
                return formatCalendar(calendar, todayFormat);
            }
            else if (isSameDay(yesterdayStart, calendar)) {
                return formatCalendar(calendar, yesterdayFormat);
            }
            else if (isWithinLastWeek(calendar)) {
                return formatCalendar(calendar, thisWeekFormat);
            }
            else if (isWithinLastYear(calendar)) {
                return formatCalendar(calendar, thisYearFormat);
            }
        }

        return formatCalendar(calendar, anyDayFormat);
    }

    public static String formatTimeWithDefault(final long millis, final boolean relative) {
        return formatTime(millis, anyDayLongMonthFormat, relative);
    }

    private static String formatCalendar(final Calendar theCalendar, final String format) {
        sharedTime.set(theCalendar.getTimeInMillis());
        return sharedTime.format(format);
    }

    /**
     * Changes the given calendar in place and returns that same calendar, so callers can use the
     * result inline.
     */
    private static Calendar resetToMidnight(final Calendar theCalendar) {
        theCalendar.set(Calendar.HOUR_OF_DAY, 0);
        theCalendar.set(Calendar.MINUTE, 0);
        theCalendar.set(Calendar.SECOND, 0);
        theCalendar.set(Calendar.MILLISECOND, 0);

        return theCalendar;
    }

    /**
     * Example: if now is a Wednesday afternoon, todayStart becomes Wednesday 00:00, yesterdayStart
     * Tuesday 00:00 and weekStart the previous Thursday 00:00.
     */
    private static void computeBoundaries() {
        final long now = System.currentTimeMillis();

        todayStart.setTimeInMillis(now);
        resetToMidnight(todayStart);

        yesterdayStart.setTimeInMillis(now);
        yesterdayStart.add(Calendar.DAY_OF_YEAR, -1);
        resetToMidnight(yesterdayStart);

        weekStart.setTimeInMillis(now);
        weekStart.add(Calendar.DAY_OF_YEAR, -6);
        resetToMidnight(weekStart);

        yearStart.setTimeInMillis(now);
        // Going back eleven months and then setting day 1 puts yearStart on the first of the month
        // eleven months back, so a time in month 12 gives day 1 of month 1 of the same year.
        yearStart.add(Calendar.MONTH, -11);
        resetToMidnight(yearStart);
        yearStart.set(Calendar.DATE, 1);
    }

    /**
     * Until this runs, every format field is null, including the default pattern that
     * formatTimeWithDefault passes on.
     */
    public static void initFormats(final Resources resources) {
        todayFormat = resources.getString(R.string.date_format_today);
        yesterdayFormat = resources.getString(R.string.date_format_yesterday);
        thisWeekFormat = resources.getString(R.string.date_format_this_week);
        thisYearFormat = resources.getString(R.string.date_format_this_year);
        anyDayYearFormat = resources.getString(R.string.date_format_anyday_yyyy);
        anyDayShortMonthFormat = resources.getString(R.string.date_format_anyday_short_month);
        anyDayLongMonthFormat = resources.getString(R.string.date_format_anyday_long_month);
    }

    /**
     * theCalendar must already be at midnight. cal2's midnight is worked out in dayStart, so cal2
     * keeps its time of day.
     */
    private static boolean isSameDay(final Calendar theCalendar, final Calendar cal2) {
        // Working in dayStart leaves cal2 untouched. Calendar.equals also compares settings such
        // as the time zone, which match here because all these calendars come from
        // Calendar.getInstance.
        dayStart.setTimeInMillis(cal2.getTimeInMillis());
        final Calendar resetCal = resetToMidnight(dayStart);
        return theCalendar.equals(resetCal);
    }

    private static boolean isWithinLastWeek(final Calendar datetime) {
        // The range is half-open, from weekStart inclusive to todayStart exclusive, so times from
        // today never count here.
        return datetime.compareTo(weekStart) >= 0
                && datetime.compareTo(todayStart) < 0;
    }

    private static boolean isWithinLastYear(final Calendar datetime) {
        return datetime.compareTo(yearStart) >= 0
                && datetime.compareTo(todayStart) < 0;
    }
}
