package app.wmf.hua.com.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Conversions between epoch milliseconds and the texts the screens show and send. Every pattern
 * uses the default time zone. Timestamps come in as text because the screens read them from JSON
 * with getString; text that is not a number throws NumberFormatException, which the screens'
 * worker threads catch.
 */
public class TimerUtils {

    private static final String DATE = "yyyy-MM-dd";
    private static final String TIME = "HH:mm";
    private static final String NORMAL_TIME = "yyyy-MM-dd HH:mm";

    /**
     * @param ms epoch milliseconds as text
     * @return "yyyy-MM-dd HH:mm"
     */
    public static String TimestamptoNormalTime(String ms) {
        return TimestamptoTime(ms, NORMAL_TIME);
    }

    /**
     * @return "yyyy-MM-dd"
     */
    public static String TimestamptoDate(String ms) {
        return TimestamptoTime(ms, DATE);
    }

    /**
     * @return "HH:mm"
     */
    public static String TimestamptoTime(String ms) {
        return TimestamptoTime(ms, TIME);
    }

    public static String TimestamptoTime(String ms, String pattern) {
        return format(new Date(Long.parseLong(ms.trim())), pattern);
    }

    /**
     * Parses text written in the given pattern. Text that does not match gives 0, so two
     * unparsable times compare as equal.
     */
    public static long NormalTimetoTimestamp(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
        } catch (ParseException e) {
            LogUtils.LogE("NormalTimetoTimestamp ParseException:" + text + " " + pattern);
            return 0;
        }
    }

    /**
     * @param date "yyyy-MM-dd"
     * @return 00:00 of that day
     */
    public static long DatetoTimestamp(String date) {
        return NormalTimetoTimestamp(date, DATE);
    }

    /**
     * @param time "HH:mm"
     * @return that time on 1970-01-01, so TimestamptoTime gives the same "HH:mm" back
     */
    public static long TimetoTimestamp(String time) {
        return NormalTimetoTimestamp(time, TIME);
    }

    /**
     * @return today as "yyyy-MM-dd"
     */
    public static String getNowDate() {
        return format(new Date(), DATE);
    }

    /**
     * @return today as "yyyyMMdd"
     */
    public static String getNowDate2() {
        return format(new Date(), "yyyyMMdd");
    }

    /**
     * @return today as "yyyy-MM-dd 00:00:00"
     */
    public static String getToday0000() {
        return format(new Date(), DATE) + " 00:00:00";
    }

    /**
     * The latest day the date pickers offer: one month from now.
     */
    public static long addDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * @param dayOffset days from today, negative for earlier days
     * @return "yyyy-MM-dd"
     */
    public static String getDate(int dayOffset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        return format(calendar.getTime(), DATE);
    }

    /**
     * @param monthOffset months from this one, negative for earlier months
     * @return "yyyy-MM"
     */
    public static String getMouth(int monthOffset) {
        Calendar calendar = monthStart(monthOffset);
        return format(calendar.getTime(), "yyyy-MM");
    }

    public static String getThisMounthFirstDay() {
        return format(monthStart(0).getTime(), DATE);
    }

    public static String getThisMounthLastDay() {
        return format(monthEnd(0).getTime(), DATE);
    }

    public static String getLastMounthFirstDay() {
        return format(monthStart(-1).getTime(), DATE);
    }

    public static String getLastMounthLastDay() {
        return format(monthEnd(-1).getTime(), DATE);
    }

    public static String getThisYearFirstDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        return format(calendar.getTime(), DATE);
    }

    /**
     * Weeks run from Sunday to Saturday, whatever the locale's first day of the week.
     *
     * @param weekOffset weeks from this one, negative for earlier weeks
     * @return that week's Sunday as "yyyy-MM-dd"
     */
    public static String getThisWeekFirstDay(int weekOffset) {
        return format(weekStart(weekOffset).getTime(), DATE);
    }

    /**
     * @return that week's Saturday as "yyyy-MM-dd"
     */
    public static String getThisWeekLastDay(int weekOffset) {
        Calendar calendar = weekStart(weekOffset);
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        return format(calendar.getTime(), DATE);
    }

    private static Calendar monthStart(int monthOffset) {
        Calendar calendar = Calendar.getInstance();
        // The day is set first, so adding months from the 31st cannot skip a shorter month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, monthOffset);
        return calendar;
    }

    private static Calendar monthEnd(int monthOffset) {
        Calendar calendar = monthStart(monthOffset);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar;
    }

    private static Calendar weekStart(int weekOffset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - calendar.get(Calendar.DAY_OF_WEEK));
        calendar.add(Calendar.DAY_OF_MONTH, weekOffset * 7);
        return calendar;
    }

    private static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
