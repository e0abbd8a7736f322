/*
 * Checks TimerUtils against Calendar arithmetic in the JVM's default time zone. Parsed
 * milliseconds are fed back through TimerUtils' formatters, and month and week bounds are checked
 * by stepping whole days with plusDays. The two private helpers use their own Locale.US yyyy-MM-dd
 * format, so the expected texts do not come from TimerUtils.
 */
package app.wmf.hua.com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

/**
 * The conversions the screens rely on: texts they write are read back to the same text, month
 * bounds meet, and a week runs from Sunday to Saturday.
 */
public class TimerUtilsTest {

    @Test
    public void textsReadBackUnchanged() throws Exception {
        // Home_Vacate_Add posts NormalTimetoTimestamp; Home_Vacate shows TimestamptoNormalTime.
        long start = TimerUtils.NormalTimetoTimestamp("2024-02-29 08:05", "yyyy-MM-dd HH:mm");
        assertEquals("2024-02-29 08:05", TimerUtils.TimestamptoNormalTime(String.valueOf(start)));
        assertEquals("2024-02-29", TimerUtils.TimestamptoDate(String.valueOf(start)));
        assertEquals("08:05", TimerUtils.TimestamptoTime(String.valueOf(start)));

        // DatetoTimestamp is 00:00 of the day; TimetoTimestamp reads back as the same HH:mm.
        long day = TimerUtils.DatetoTimestamp("2024-12-31");
        assertEquals("2024-12-31 00:00", TimerUtils.TimestamptoNormalTime(String.valueOf(day)));
        assertEquals("17:30", TimerUtils.TimestamptoTime(String.valueOf(TimerUtils.TimetoTimestamp("17:30"))));
        // A pattern with seconds must give the same instant as DatetoTimestamp, which is the day's
        // midnight.
        assertEquals(day, TimerUtils.NormalTimetoTimestamp("2024-12-31 00:00:00", "yyyy-MM-dd HH:mm:ss"));
        // With a pattern argument, TimestamptoTime formats by that pattern, so this gives the date
        // and not HH:mm.
        assertEquals("2024-12-31", TimerUtils.TimestamptoTime(String.valueOf(day), "yyyy-MM-dd"));

        // A time button still showing its label parses as 0, so start >= end stops the upload.
        assertEquals(0, TimerUtils.NormalTimetoTimestamp("2024-12-31 start", "yyyy-MM-dd HH:mm"));
    }

    @Test
    public void monthBoundsMeet() throws Exception {
        String first = TimerUtils.getThisMounthFirstDay();
        // getMouth(n) is expected to be the yyyy-MM text n months away, so adding "-01" names that
        // month's first day.
        assertEquals(TimerUtils.getMouth(0) + "-01", first);
        assertEquals(TimerUtils.getMouth(-1) + "-01", TimerUtils.getLastMounthFirstDay());
        // The last day of last month plus one day must be this month's first day; for a March run,
        // 02-29 or 02-28 steps to 03-01.
        assertEquals(first, plusDays(TimerUtils.getLastMounthLastDay(), 1));
        assertEquals(TimerUtils.getMouth(1) + "-01", plusDays(TimerUtils.getThisMounthLastDay(), 1));
        assertEquals(TimerUtils.getMouth(0).substring(0, 4) + "-01-01", TimerUtils.getThisYearFirstDay());
        assertEquals(TimerUtils.getNowDate(), TimerUtils.getDate(0));
        assertEquals(TimerUtils.getNowDate(), plusDays(TimerUtils.getDate(-1), 1));
    }

    @Test
    public void weekRunsFromSundayToSaturday() throws Exception {
        String sunday = TimerUtils.getThisWeekFirstDay(0);
        String saturday = TimerUtils.getThisWeekLastDay(0);
        assertEquals(Calendar.SUNDAY, calendarOf(sunday).get(Calendar.DAY_OF_WEEK));
        assertEquals(saturday, plusDays(sunday, 6));
        String today = TimerUtils.getNowDate();
        // String order matches date order here because yyyy-MM-dd is fixed width and zero-padded.
        assertTrue(sunday.compareTo(today) <= 0 && today.compareTo(saturday) <= 0);
        // The argument shifts by whole weeks: 1 is the next Sunday and -1 the Saturday before.
        assertEquals(plusDays(sunday, 7), TimerUtils.getThisWeekFirstDay(1));
        assertEquals(plusDays(saturday, -7), TimerUtils.getThisWeekLastDay(-1));
    }

    private static Calendar calendarOf(String date) throws Exception {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
        return calendar;
    }

    private static String plusDays(String date, int days) throws Exception {
        Calendar calendar = calendarOf(date);
        // Calendar.add carries into the month and year, so 2024-12-31 plus 1 gives 2025-01-01.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }
}
