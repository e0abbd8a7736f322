/*
 * Drives the sign-in, field-work, schedule and statistics screens against a local API server whose
 * clock the tests can move. A before-step restarts that server with a TestClock and points the app
 * at it. Records dated last month are then posted straight to the server, while this month's
 * records go through the add screens with a faked location fix and geocoder answer. Helpers wait
 * on list rows, toasts and progress dialogs, because loads finish asynchronously.
 */
package app.wmf.hua.com.timmycloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import app.wmf.hua.com.bean.Bean;

import apiserver.ApiServer;

import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Sign-in and field-work records, the week schedule and the user's own statistics. */
public class RecordsTest extends AppTest {
    /**
     * Both location permissions, in this order, both for granting them and for comparing the
     * request an add screen makes without them.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /** The server's "now": the system's, or the instant a test sets. */
    private static final class TestClock extends Clock {
        /**
         * Null means the real time. The field is volatile so that a time set on the test thread is
         * seen by whatever thread asks the server's clock.
         */
        volatile Instant at;

        @Override
        public Instant instant() {
            return at == null ? Instant.now() : at;
        }

        @Override
        public ZoneId getZone() {
            return ZoneId.systemDefault();
        }

        @Override
        public Clock withZone(ZoneId zone) {
            // The zone is ignored: the clock always reports the system default zone, the same zone
            // the at helper uses to build instants.
            return this;
        }
    }

    private final TestClock clock = new TestClock();
    /**
     * The 15th of the previous month is a valid date in every month, and it keeps lastMonth clear
     * of both month edges.
     */
    private final LocalDate lastMonth = LocalDate.now().minusMonths(1).withDayOfMonth(15);

    @Before
    public void serverWithClock() {
        // Stops the server that the base class started before replacing it, so only the clocked
        // server answers. The system property then sends the app's requests to the new port.
        server.stop();
        server = ApiServer.start(0, clock);
        System.setProperty("timmycloud.server", "http://127.0.0.1:" + server.port());
    }

    @Test
    public void signInAtThePositionShowsInTheMonthLists() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        Home_Activity home = loginChinese(SENIOR);
        // Backdating the clock makes the server stamp this record with last month. Resetting it to
        // null afterwards lets the later sign-in through the UI carry the real time.
        clock.at = at(lastMonth, 10, 0);
        post(token(), "cardRecord", "address", "上月地址", "longitude", 116.3, "latitude", 39.9);
        clock.at = null;
        home.findViewById(R.id.menu).performClick();
        // The home menu opens as a popup window, so the add button is found in the latest popup's
        // content rather than in the activity.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.button7).performClick();
        Home_Sign_Add add = next(home, Home_Sign_Add.class);
        upload(add, "北京市海淀区中关村大街1号");
        home = next(add, Home_Activity.class);
        // The last day of this month: the first page must reach through its end.
        clock.at = at(YearMonth.now().atEndOfMonth(), 12, 0);
        Home_Sign sign = click(home, R.id.sign, Home_Sign.class);
        add = click(sign, R.id.add, Home_Sign_Add.class);
        upload(add, "北京市朝阳区建国路8号");
        Home_Sign list = next(add, Home_Sign.class);
        waitRows(list, "place", "北京市海淀区中关村大街1号", "北京市朝阳区建国路8号");
        list.findViewById(R.id.lastMonth).performClick();
        waitRows(list, "place", "上月地址");
        // A date row shows month and day only: for a lastMonth of 2024-04-15, substring(5) gives
        // "04-15".
        waitRows(list, "date", lastMonth.toString().substring(5));
        // Pausing and resuming must reload the last-month tab that is showing, not fall back to
        // this month.
        reload(() -> pauseAndResume(list));
        waitRows(list, "place", "上月地址");

        // A token the server rejects makes the this-month load fail. The list must then show the
        // login_tips_8 toast and no rows at all, not the last-month rows it had.
        Bean.getInstance().setToken("stale");
        ShadowToast.reset();
        list.findViewById(R.id.thisMonth).performClick();
        assertEquals(list.getString(R.string.login_tips_8), waitToast());
        assertEquals(0, ((ListView) list.findViewById(R.id.list)).getCount());
    }

    @Test
    public void fieldWorkWithRemarkInEachTabAndItsDetails() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        Home_Activity home = loginChinese(SENIOR);
        // The first record is stamped last month. The clock then moves to the last day of this
        // month for the record added through the UI.
        clock.at = at(lastMonth, 10, 0);
        post(token(), "fieldRecord", "address", "上月客户", "longitude", 116.3, "latitude", 39.9, "remark", "上月拜访");
        clock.at = at(YearMonth.now().atEndOfMonth(), 12, 0);
        Home_Outwork_Add add = click(click(home, R.id.outwork, Home_Outwork.class), R.id.add, Home_Outwork_Add.class);
        type(add, R.id.remark, "拜访客户");
        upload(add, "北京市西城区金融街5号");
        Home_Outwork list = next(add, Home_Outwork.class);
        waitRows(list, "remark", "拜访客户");
        list.findViewById(R.id.lastMonth).performClick();
        waitRows(list, "remark", "上月拜访");
        list.findViewById(R.id.thisYear).performClick();
        // The year tab includes last month's visit only when last month falls in this year. In
        // January, last month is December of the previous year, so only this month's visit is
        // listed.
        boolean sameYear = lastMonth.getYear() == LocalDate.now().getYear();
        waitRows(list, "remark", sameYear ? new String[] {"拜访客户", "上月拜访"} : new String[] {"拜访客户"});
        Bean.getInstance().setToken("stale"); // a failed reload leaves no row of the other tab
        ShadowToast.reset();
        list.findViewById(R.id.lastMonth).performClick();
        assertEquals(list.getString(R.string.login_tips_8), waitToast());
        assertEquals(0, ((ListView) list.findViewById(R.id.list)).getCount());
        list.findViewById(R.id.thisYear).performClick();
        waitRows(list, "remark", sameYear ? new String[] {"拜访客户", "上月拜访"} : new String[] {"拜访客户"});
        ((ListView) list.findViewById(R.id.list)).performItemClick(null, 0, 0);
        Home_Outwork_Details details = next(list, Home_Outwork_Details.class);
        assertEquals("北京市西城区金融街5号", text(details, R.id.address));
        assertEquals("拜访客户", text(details, R.id.remark));
        // The longitude comes from the simulated fix in upload (116.31), not from the 116.3 posted
        // with last month's record, which proves that row 0 is the record added through the UI.
        assertEquals("116.31", text(details, R.id.longitude));
        assertEquals(YearMonth.now().atEndOfMonth().toString().substring(5), text(details, R.id.date));
    }

    @Test
    public void addWithoutLocationPermissionAsksAndOpensNothing() {
        Home_Activity home = loginChinese(SENIOR);
        Activity sign = click(home, R.id.sign, Home_Sign.class);
        Activity outwork = click(click(sign, R.id.back, Home_Activity.class), R.id.outwork, Home_Outwork.class);
        // Both list screens must do the same thing when the add button is pressed without the
        // location permissions granted.
        for (Activity list : new Activity[] {sign, outwork}) {
            list.findViewById(R.id.add).performClick();
            assertArrayEquals(LOCATION, shadowOf(list).getLastRequestedPermission().requestedPermissions);
            // Only the system's permission screen is started.
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(list).getNextStartedActivity().getAction());
            // After the permission request has been taken, the queue of started activities must be
            // empty, so no add screen was opened.
            assertNull(shadowOf(list).getNextStartedActivity());
        }
    }

    @Test
    public void scheduleShowsTheShiftWeekBySundayLast() {
        // Each pass checks a week that starts on the previous-or-same Sunday. That Sunday sits in
        // slot 7, and Monday to Saturday follow it in slots 1 to 6. For a Wednesday the 10th,
        // date_7 is the 7th, date_1 the 8th and date_6 the 13th.
        Home_Schedule schedule = click(login(SENIOR), R.id.schedule, Home_Schedule.class);
        // A click id of 0 means no click, so the first pass checks the week shown on opening,
        // which must match the this-week click of the third pass.
        int[] clicks = {0, R.id.lastWeek, R.id.thisWeek, R.id.nextWeek};
        int[] weeks = {0, -1, 0, 1};
        for (int i = 0; i < clicks.length; i++) {
            if (clicks[i] != 0) {
                schedule.findViewById(clicks[i]).performClick();
            }
            LocalDate sunday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY)).plusWeeks(weeks[i]);
            waitUntil(() -> text(schedule, R.id.date_7).equals(sunday.toString()));
            assertEquals(sunday.plusDays(1).toString(), text(schedule, R.id.date_1));
            assertEquals(sunday.plusDays(6).toString(), text(schedule, R.id.date_6));
            assertEquals("09:00～12:00\n13:00～18:00", text(schedule, R.id.time_1).trim());
            assertEquals("09:00～12:00\n13:00～18:00", text(schedule, R.id.time_5).trim());
            assertEquals(schedule.getString(R.string.rest), text(schedule, R.id.time_6));
            assertEquals(schedule.getString(R.string.rest), text(schedule, R.id.time_7));
        }
    }

    @Test
    public void ownStatisticsOfThisAndLastMonth() {
        // The clock is set to midnight on the 1st, so no work day of this month has passed yet.
        // This gives 0 absences while shouldDay still counts every weekday of the month.
        clock.at = at(YearMonth.now().atDay(1), 0, 0);
        Home_Statistics stats = click(login(SENIOR), R.id.homeStatistics, Home_Statistics.class);
        int thisMonth = workDays(YearMonth.now()).size(), lastMonthDays = workDays(YearMonth.now().minusMonths(1)).size();
        waitUntil(() -> text(stats, R.id.shouldDay).equals("" + thisMonth));
        assertEquals("0", text(stats, R.id.absenceDay));
        stats.findViewById(R.id.lastMonth).performClick();
        // Last month has no sign-ins, so every one of its weekdays counts as absent, at 8 hours
        // each. With 21 weekdays that makes 21 days and 168 hours.
        waitUntil(() -> text(stats, R.id.absenceDay).equals("" + lastMonthDays));
        assertEquals("" + lastMonthDays, text(stats, R.id.shouldDay));
        assertEquals("" + lastMonthDays * 8, text(stats, R.id.absenceHour));
        reload(() -> pauseAndResume(stats));
        assertEquals("" + lastMonthDays, text(stats, R.id.absenceDay));
        ShadowToast.reset();
        // The plain user has nothing on record for last month, so opening statistics must toast
        // last_month_not_data.
        Home_Statistics none = click(login(PLAIN), R.id.homeStatistics, Home_Statistics.class);
        assertEquals(none.getString(R.string.last_month_not_data), waitToast());
    }

    /** Late, early, absent, and the days and hours of passed requests (a refused one covers nothing). */
    @Test
    public void reportCountsLateEarlyAbsentAndRequestDays() throws Exception {
        List<LocalDate> work = workDays(YearMonth.now());
        String li = token(APPROVER2), zhang = token(SENIOR);
        // Each triple is a work-day index, an hour and a minute. Day 0 signs in at 09:05 and out
        // at 17:50, which makes it 5 minutes late and 10 minutes early against the 09:00 to 18:00
        // shifts. Day 1 signs in at 08:55 and out at 18:05, which is on time.
        int[][] signs = {{0, 9, 5}, {0, 17, 50}, {1, 8, 55}, {1, 18, 5}};
        for (int[] s : signs) {
            clock.at = at(work.get(s[0]), s[1], s[2]);
            post(li, "cardRecord", "address", "公司", "longitude", 116.3, "latitude", 39.9);
        }
        // Each request is a kind, a day, an end hour and a decision. The leave on day 2 (09:00 to
        // 18:00) passes as 1 day and 8 hours, and the trip on day 3 (09:00 to 12:00) passes as 1
        // day and 3 hours. The leave on day 4 is refused, which leaves that day absent.
        Object[][] requests = {{"leave", work.get(2), 18, 1}, {"trip", work.get(3), 12, 1}, {"leave", work.get(4), 18, 2}};
        for (Object[] r : requests) {
            LocalDate day = (LocalDate) r[1];
            long id = post(li, (String) r[0], "typeId", 1, "startTime", at(day, 9, 0).toEpochMilli(),
                    "endTime", at(day, (Integer) r[2], 0).toEpochMilli(), "approveId", 1, "remark", "").getLong("id");
            post(zhang, "admin/" + r[0] + "Approve", "id", id, "passed", r[3], "remark", "", "approveId", 1);
        }
        // With the clock late on the last day of the month, every work day of the month has
        // passed, so each day without a sign-in or a passed request counts as absent.
        clock.at = at(YearMonth.now().atEndOfMonth(), 23, 0);
        Home_Statistics stats = click(login(APPROVER2), R.id.homeStatistics, Home_Statistics.class);
        // Days 0 to 3 are covered by sign-ins or passed requests. Everything else is absent,
        // including the day of the refused leave.
        int absent = work.size() - 4;
        waitUntil(() -> text(stats, R.id.shouldDay).equals("" + work.size()));
        int[] ids = {R.id.realDay, R.id.realHour, R.id.lateTime, R.id.lateMinute, R.id.earlyTime, R.id.earlyMinute,
                R.id.vacateDay, R.id.vacateHour, R.id.tripDay, R.id.tripHour, R.id.absenceDay, R.id.absenceHour};
        // realHour 17.9 matches the two signed spans, 8h45 plus 9h10, which come to about 17.92
        // hours.
        String[] expected = {"2", "17.9", "1", "5", "1", "10", "1", "8", "1", "3", "" + absent, "" + absent * 8};
        for (int i = 0; i < ids.length; i++) {
            // The resource entry name labels the assertion, so a failure names the field that
            // differs.
            assertEquals(stats.getResources().getResourceEntryName(ids[i]), expected[i], text(stats, ids[i]));
        }
    }

    /**
     * Switches the login screen to Chinese through the language dialog before signing in, because
     * the expected addresses and remarks are Chinese. The screen restarts after the switch, so the
     * new login screen is picked up with next.
     */
    private Home_Activity loginChinese(String mobile) {
        Login_Activity login = start(Login_Activity.class, new Intent());
        login.findViewById(R.id.language).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.chinese).performClick();
        login = next(login, Login_Activity.class);
        type(login, R.id.loginName, mobile);
        type(login, R.id.password, PASSWORD);
        return click(login, R.id.login, Home_Activity.class);
    }

    /** Gives the add screen its first fix and the address of it, then uploads. */
    private static void upload(Activity add, String address) {
        Address found = new Address(Locale.CHINA);
        found.setAddressLine(0, address);
        // The fake geocoder is set on the add screen's own geocoder field, which is read by
        // reflection, so it answers with this address for the coming fix.
        shadowOf((Geocoder) ReflectionHelpers.getField(add, "geocoder")).setFromLocation(List.of(found));
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(116.31);
        here.setLatitude(39.98);
        // The fix carries the current wall time, so the add screen sees a new fix.
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(here);
        // The next add screen waits for its own fix, after its geocoder has an answer.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        // Upload is pressed only after the geocoded address has reached the address view. Pressing
        // earlier could send a record without its address.
        waitUntil(() -> text(add, R.id.address).equals(address));
        add.findViewById(R.id.upload).performClick();
    }

    /** Runs the action and waits until the load that it starts has closed its progress dialog. */
    private static void reload(Runnable action) {
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        // Waiting until the latest dialog is a different one that has closed makes sure the load
        // this action started has finished. A dialog left over from an earlier load would not
        // count.
        waitUntil(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The user leaves the screen and comes back to it. */
    private static void pauseAndResume(Activity on) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(on);
        instrumentation.callActivityOnResume(on);
    }

    /** Waits until the rows of the list hold these values under the key. */
    private static void waitRows(Activity on, String key, String... expected) {
        ListView list = (ListView) on.findViewById(R.id.list);
        // Rows are compared as a set together with their count, so the order of the rows is not
        // checked. The expected values must be distinct, because Set.of throws on duplicates.
        waitUntil(() -> {
            Set<String> values = new HashSet<>();
            for (int i = 0; i < list.getCount(); i++) {
                values.add(((Map<?, ?>) list.getAdapter().getItem(i)).get(key).toString());
            }
            return list.getCount() == expected.length && values.equals(Set.of(expected));
        });
    }

    private static List<LocalDate> workDays(YearMonth month) {
        List<LocalDate> days = new ArrayList<>();
        for (LocalDate d = month.atDay(1); !d.isAfter(month.atEndOfMonth()); d = d.plusDays(1)) {
            // getValue runs from 1 for Monday to 7 for Sunday, so the list holds Monday to Friday
            // only.
            if (d.getDayOfWeek().getValue() <= 5) {
                days.add(d);
            }
        }
        return days;
    }

    private static Instant at(LocalDate day, int hour, int minute) {
        return day.atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant();
    }

    private static String token() {
        return Bean.getInstance().getToken();
    }
}
