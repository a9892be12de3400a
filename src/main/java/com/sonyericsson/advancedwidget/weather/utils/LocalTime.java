package com.sonyericsson.advancedwidget.weather.utils;

import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

/**
 * Dates and hours at a GMT offset given in hours, for example 5.5. Times are milliseconds since
 * 1970 UTC.
 */
public class LocalTime {
    private static final long ONE_HOUR = 60 * 60 * 1000;
    private static final long ONE_DAY = 24 * ONE_HOUR;

    private LocalTime() {
    }

    /** Days since 1970 at the offset. */
    private static long getLocalDay(long time, float gmtOffset) {
        return Math.floorDiv(time + (long)(gmtOffset * ONE_HOUR), ONE_DAY);
    }

    public static boolean isSameDate(long time1, long time2, float gmtOffset) {
        return getLocalDay(time1, gmtOffset) == getLocalDay(time2, gmtOffset);
    }

    /**
     * Local dates from time1 to time2, for example 1 from 23:00 to 01:00 the next day; -1 when
     * time2 is before time1.
     */
    public static int getDayDiff(long time1, long time2, float gmtOffset) {
        return time2 < time1 ? -1 : (int)(getLocalDay(time2, gmtOffset) - getLocalDay(time1, gmtOffset));
    }

    /** Hour of the day, 0 to 23, at the offset. */
    public static int getHourOfDay(long time, float gmtOffset) {
        return (int)(Math.floorMod(time + (long)(gmtOffset * ONE_HOUR), ONE_DAY) / ONE_HOUR);
    }

    /** Whole hours from time1 to time2; -1 when time2 is before time1. */
    public static int getHourDiff(long time1, long time2) {
        return time2 < time1 ? -1 : (int)((time2 - time1) / ONE_HOUR);
    }

    /** A calendar fixed at the offset and set to now. */
    public static GregorianCalendar getCalendar(float gmtOffset) {
        return new GregorianCalendar(new SimpleTimeZone((int)(gmtOffset * ONE_HOUR), "GMT"));
    }
}
