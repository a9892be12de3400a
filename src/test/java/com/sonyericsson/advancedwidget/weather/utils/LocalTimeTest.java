/*
 * Checks LocalTime's same-date, day-difference and hour helpers against instants one hour either
 * side of a UTC midnight, with the zone given as a float GMT offset in hours, fractional offsets
 * included.
 */
package com.sonyericsson.advancedwidget.weather.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class LocalTimeTest {
    private static final long HOUR = 3600000L;
    /** 2026-12-18 00:00 UTC */
    private static final long MIDNIGHT_UTC = 1797552000000L;

    @Test
    public void dayDifferenceFollowsTheLocalDateAcrossMidnight() {
        long before = MIDNIGHT_UTC - HOUR; // 23:00 UTC
        long after = MIDNIGHT_UTC + HOUR; // 01:00 UTC the next day
        assertEquals(1, LocalTime.getDayDiff(before, after, 0f));
        assertFalse(LocalTime.isSameDate(before, after, 0f));
        // At GMT-2 both are on the earlier date (21:00 and 23:00).
        assertEquals(0, LocalTime.getDayDiff(before, after, -2f));
        assertTrue(LocalTime.isSameDate(before, after, -2f));
        // At GMT+5.5 both are on the later date (04:30 and 06:30).
        assertTrue(LocalTime.isSameDate(before, after, 5.5f));
        // Adding two days to after gives 3: one date change from before to after, then two more.
        assertEquals(3, LocalTime.getDayDiff(before, after + 2 * 24 * HOUR, 0f));
        // Swapping the arguments gives a negative difference.
        assertEquals(-1, LocalTime.getDayDiff(after, before, 0f));
    }

    @Test
    public void hoursFollowTheOffsetAndFailWhenTimeRunsBackwards() {
        assertEquals(23, LocalTime.getHourOfDay(MIDNIGHT_UTC - HOUR, 0f));
        assertEquals(4, LocalTime.getHourOfDay(MIDNIGHT_UTC - HOUR, 5.5f));
        // 01:00 UTC at GMT-4 is 21:00 on the previous date.
        assertEquals(21, LocalTime.getHourOfDay(MIDNIGHT_UTC + HOUR, -4f));
        // From 23:00 to 01:00:59.999 is two whole hours; the extra 59999 ms does not round up to
        // three.
        assertEquals(2, LocalTime.getHourDiff(MIDNIGHT_UTC - HOUR, MIDNIGHT_UTC + HOUR + 59999));
        // One millisecond back already gives -1, where truncating the quotient would give 0.
        assertEquals(-1, LocalTime.getHourDiff(MIDNIGHT_UTC, MIDNIGHT_UTC - 1));
        // The calendar keeps the half hour, so midnight UTC reads 05:30.
        Calendar india = LocalTime.getCalendar(5.5f);
        india.setTimeInMillis(MIDNIGHT_UTC);
        assertEquals(5, india.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, india.get(Calendar.MINUTE));
    }
}
