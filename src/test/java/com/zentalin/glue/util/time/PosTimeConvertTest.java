/*
 * Builds calendars at fixed clock times and checks two things: that PosTimeConvert moves times
 * before 07:00 back to the previous day as the work date, and that it maps hours to shift groups 1
 * to 3.
 */
package com.zentalin.glue.util.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Calendar;

import org.junit.Test;

/** Work date (the day starts at 07:00) and shift through PosTimeConvert. */
public class PosTimeConvertTest {

    /**
     * clear() drops the current time's milliseconds and other fields, so the result depends only
     * on the arguments; the seconds are always 5.
     */
    private static Calendar at(int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2026, Calendar.MARCH, day, hour, minute, 5);
        return cal;
    }

    @Test
    public void workDateStartsAtSeven() throws Exception {
        Calendar early = at(1, 6, 59);
        // getWorkDate changes the calendar it is given and returns that same object, so early
        // itself now holds the last day of the previous month.
        assertSame(early, PosTimeConvert.getWorkDate(early));
        assertEquals(28, early.get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.FEBRUARY, early.get(Calendar.MONTH));
        assertEquals("20260301", PosTimeConvert.getStringWorkDate(at(1, 7, 0), "yyyyMMdd"));
        // With a null pattern the text runs from year to second with no separators.
        assertEquals("20260228065905", PosTimeConvert.getStringWorkDate(at(1, 6, 59), null));
        assertEquals("2026-02-28", PosTimeConvert.getStringWorkDate(at(1, 0, 0).getTime(), "yyyy-MM-dd"));
    }

    @Test
    public void shifts() throws Exception {
        // Each hour maps to the group at the same index, checking both ends of each shift: 7 and
        // 14 give 1, 15 and 22 give 2, and 23, 0 and 6 give 3 across midnight.
        int[] hours = {7, 14, 15, 22, 23, 0, 6};
        String[] groups = {"1", "1", "2", "2", "3", "3", "3"};
        for (int i = 0; i < hours.length; i++) {
            assertEquals("hour " + hours[i], groups[i], PosTimeConvert.getWorkGroup(at(2, hours[i], 30)));
        }
    }
}
