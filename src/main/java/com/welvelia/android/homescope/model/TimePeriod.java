/*
 * Models day, week, month and year periods over a Calendar. truncateTo moves a calendar to the
 * period start, and increment and decrement step it by one period through the constant's Calendar
 * field. isPeriodPast and periodEnd work on a clone, so they leave the passed calendar untouched.
 */
package com.welvelia.android.homescope.model;

import java.util.Calendar;

public enum TimePeriod {
    DAY(Calendar.DAY_OF_YEAR, "day") {
        @Override
        public void truncateTo(Calendar pCalendar) {
            pCalendar.set(Calendar.HOUR_OF_DAY, 0);
            pCalendar.set(Calendar.MINUTE, 0);
            pCalendar.set(Calendar.SECOND, 0);
            pCalendar.set(Calendar.MILLISECOND, 0);
        }
    },
    WEEK(Calendar.WEEK_OF_YEAR, "week") {
        @Override
        public void truncateTo(Calendar pCalendar) {
            DAY.truncateTo(pCalendar);
            // The time is cleared first, then the day moves to the calendar's first day of week,
            // which follows the calendar's locale.
            pCalendar.set(Calendar.DAY_OF_WEEK, pCalendar.getFirstDayOfWeek());
        }
    },
    MONTH(Calendar.MONTH, "month") {
        @Override
        public void truncateTo(Calendar pCalendar) {
            DAY.truncateTo(pCalendar);
            pCalendar.set(Calendar.DAY_OF_MONTH, 1);
        }
    },
    YEAR(Calendar.YEAR, "year") {
        @Override
        public void truncateTo(Calendar pCalendar) {
            DAY.truncateTo(pCalendar);
            pCalendar.set(Calendar.DAY_OF_MONTH, 1);
            pCalendar.set(Calendar.MONTH, Calendar.JANUARY);
        }
    };

    private final int calendarField;
    private final String label;

    private TimePeriod(int pField, String pLabel) {
        calendarField = pField;
        label = pLabel;
    }

    public String getLabel() {
        return label;
    }

    public abstract void truncateTo(Calendar pCalendar);

    public void increment(Calendar pCalendar) {
        pCalendar.add(calendarField, 1);
    }

    public void decrement(Calendar pCalendar) {
        pCalendar.add(calendarField, -1);
    }

    public boolean isPeriodPast(Calendar pStartTime) {
        Calendar endOfPeriod = (Calendar) pStartTime.clone();
        this.increment(endOfPeriod);
        // A period is past once start plus one period is at or before now: a MONTH starting on 1
        // March is past from 1 April at the same time of day.
        return endOfPeriod.compareTo(Calendar.getInstance()) <= 0;
    }

    public Calendar periodEnd(Calendar pStartTime) {
        Calendar end = (Calendar) pStartTime.clone();
        this.increment(end);
        // One period minus one day gives the last day of the period. A start of 1 March gives 31
        // March, and for DAY the result equals the start.
        end.add(Calendar.DAY_OF_YEAR, -1);
        return end;
    }
}
