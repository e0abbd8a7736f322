/*
 * Files requests through the API as an employee and then works through the manager screens as
 * SENIOR, approver 1, or as APPROVER2. ask adds approveId 1 to each request so that it waits on
 * SENIOR, and only reads the decided request back from the server. The screens load
 * asynchronously, so rows waits on the list count and loaded waits for a progress dialog to come
 * and go. item reads adapter rows as maps, whose type field 0 to 4 selects the details screen.
 */
package app.wmf.hua.com.timmycloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import app.wmf.hua.com.bean.Bean;
import app.wmf.hua.com.utils.HttpUtils;
import app.wmf.hua.com.utils.TimerUtils;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The manager's jobs: approval centre, pass, refuse, forward, adding staff, the company's day lists and statistics. */
public class ManagerTest extends AppTest {
    /**
     * An account without manage rights that files the requests.
     */
    private static final String EMPLOYEE = "13800000004";
    /**
     * A fixed day for the requests; the screens show it as it is sent.
     */
    private static final String DAY = "2024-05-06";

    @Test
    public void approvalCentrePagesAndOpensEachKind() throws Exception {
        String t = token(EMPLOYEE);
        // 18 leaves plus the four other kinds give 22 requests: a full first page of 20 and two
        // more.
        for (int i = 0; i < 18; i++) {
            ask(t, "leave", "typeId", 1, "startTime", DAY + " 09:00", "endTime", DAY + " 18:00");
        }
        ask(t, "trip", "startTime", DAY + " 09:00", "endTime", DAY + " 18:00");
        ask(t, "workLeave", "startTime", DAY + " 09:00", "endTime", DAY + " 18:00");
        ask(t, "overtime", "typeId", 1, "date", DAY, "startTime", "18:00", "endTime", "20:00");
        ask(t, "supplement", "typeId", 1, "date", DAY, "time", "09:00");
        Manage_Approval approval = approval(SENIOR);
        ListView list = rows(approval, 20);
        // Selecting the last row puts the list at its end, so the pull-up loads the next page
        // rather than refreshing.
        list.setSelection(19);
        pullUp(approval.findViewById(R.id.refreshLayout));
        rows(approval, 22);
        List<Class<? extends Activity>> screens = List.of(Manage_Approval_Details_Vacate.class, Manage_Approval_Details_BusinessTrip.class,
                Manage_Approval_Details_OfficialTrip.class, Manage_Approval_Details_Overtime.class,
                Manage_Approval_Details_Retroactive.class);
        // End times for types 0 to 3; type 4, the supplement, has only one time, which the screen
        // shows in retroactiveTime.
        String[] ends = {DAY + " 18:00", DAY + " 18:00", DAY + " 18:00", DAY + " 20:00"};
        // The row type and the index into screens match: leave 0, trip 1, work leave 2, overtime
        // 3, supplement 4.
        for (int type = 0; type < 5; type++) {
            Activity details = open(approval, type, screens.get(type));
            waitUntil(() -> "赵敏".equals(text(details, R.id.staffName)));
            // Overtime starts at 18:00, and the other kinds start at 09:00.
            assertEquals(DAY + (type == 3 ? " 18:00" : " 09:00"), text(details, type == 4 ? R.id.retroactiveTime : R.id.startTime));
            if (type < 4) {
                assertEquals(ends[type], text(details, R.id.endTime));
            }
            assertEquals(details.getString(R.string.awaiting_approval), text(details, R.id.passed));
            // The decision area shows only while a request awaits approval.
            assertTrue(shown(details, R.id.view));
        }
    }

    @Test
    public void passAndRefuseDecideTheRequests() throws Exception {
        String t = token(EMPLOYEE);
        ask(t, "supplement", "typeId", 1, "date", DAY, "time", "09:00");
        ask(t, "leave", "typeId", 1, "startTime", DAY + " 09:00", "endTime", DAY + " 18:00");
        ask(t, "overtime", "typeId", 1, "date", DAY, "startTime", "18:00", "endTime", "20:00");
        Manage_Approval approval = approval(SENIOR);
        rows(approval, 3);
        Activity overtime = open(approval, 3, Manage_Approval_Details_Overtime.class);
        waitUntil(() -> "赵敏".equals(text(overtime, R.id.staffName)));
        // signIn and signBack tick the overtime's sign-in and sign-out, which the server stores as
        // 1 each.
        overtime.findViewById(R.id.signIn).performClick();
        overtime.findViewById(R.id.signBack).performClick();
        type(overtime, R.id.remark, "同意加班");
        // Uploading the decision returns to the approval list, which then holds 2 pending rows.
        approval = click(overtime, R.id.upload, Manage_Approval.class);
        rows(approval, 2);
        Activity leave = open(approval, 0, Manage_Approval_Details_Vacate.class);
        waitUntil(() -> "赵敏".equals(text(leave, R.id.staffName)));
        leave.findViewById(R.id.notPass).performClick();
        type(leave, R.id.remark, "人手不足");
        approval = click(leave, R.id.upload, Manage_Approval.class);
        rows(approval, 1);
        // The approved tab lists the two decided requests.
        approval.findViewById(R.id.istApproved).performClick();
        rows(approval, 2);
        Bean.getInstance().setToken("stale"); // a failed load leaves no row of the other tab
        ShadowToast.reset();
        approval.findViewById(R.id.notApproved).performClick();
        assertEquals(approval.getString(R.string.login_tips_8), waitToast());
        // The tab switch cleared the old rows, so the failed load shows 0 rows.
        assertEquals(0, ((ListView) approval.findViewById(R.id.list)).getCount());
        // passeds=1 lists passed requests and passeds=2 refused ones, as the passed codes in
        // processResults show.
        JSONObject passed = only(t, "overtime?passeds=1");
        assertEquals(1, passed.getInt("signin"));
        assertEquals(1, passed.getInt("signout"));
        // The process results hold the approver, the passed code and the remark, in that order.
        assertTrue(passed.getString("processResults").matches(".*张伟.*\"passed\":1.*同意加班.*"));
        assertTrue(only(t, "leave?passeds=2").getString("processResults").matches(".*张伟.*\"passed\":2.*人手不足.*"));
    }

    @Test
    public void refusalSurvivesRecreatingTheLeaveDetails() throws Exception {
        String t = token(EMPLOYEE);
        ask(t, "leave", "typeId", 1, "startTime", DAY + " 09:00", "endTime", DAY + " 18:00");
        Manage_Approval approval = approval(SENIOR);
        rows(approval, 1).performItemClick(null, 0, 0);
        // A controller is built directly, so that the same details screen can be recreated later.
        ActivityController<Manage_Approval_Details_Vacate> details = Robolectric.buildActivity(
                Manage_Approval_Details_Vacate.class, shadowOf(approval).getNextStartedActivity()).setup();
        waitUntil(() -> "赵敏".equals(text(details.get(), R.id.staffName)));
        details.get().findViewById(R.id.notPass).performClick();
        Activity leave = details.recreate().get(); // e.g. the device is rotated
        waitUntil(() -> "赵敏".equals(text(leave, R.id.staffName)));
        click(leave, R.id.upload, Manage_Approval.class);
        // The refusal chosen before the recreate was the one uploaded.
        only(t, "leave?passeds=2");
    }

    @Test
    public void forwardHandsTheRequestToTheOtherApprover() throws Exception {
        String t = token(EMPLOYEE);
        ask(t, "leave", "typeId", 1, "startTime", DAY + " 09:00", "endTime", DAY + " 18:00");
        // The trip's id is kept to read its detail as the second approver.
        long id = ask(t, "trip", "startTime", DAY + " 09:00", "endTime", DAY + " 18:00");
        Manage_Approval approval = approval(SENIOR);
        rows(approval, 2);
        Activity trip = open(approval, 1, Manage_Approval_Details_BusinessTrip.class);
        waitUntil(() -> "赵敏".equals(text(trip, R.id.staffName)));
        Manage_Approval_Forwarding forwarding = click(trip, R.id.forwarding, Manage_Approval_Forwarding.class);
        Spinner user = forwarding.findViewById(R.id.user);
        // One entry means the other approver's list has loaded, without the current user.
        waitUntil(() -> user.getCount() == 1);
        assertEquals("李娜", user.getItemAtPosition(0));
        type(forwarding, R.id.remark, "请李娜审批");
        // After forwarding, SENIOR keeps only the leave, type 0, and APPROVER2 gets the trip, type
        // 1.
        assertEquals(0L, item(rows(click(forwarding, R.id.upload, Manage_Approval.class), 1), 0).get("type"));
        assertEquals(1L, item(rows(approval(APPROVER2), 1), 0).get("type"));
        JSONObject detail = data(HttpUtils.HttpGet(url("admin/approveCenterDetail?type=1&detailId=" + id), token(APPROVER2)));
        assertEquals("请李娜审批", detail.getJSONArray("forwards").getJSONObject(0).getString("remark"));
    }

    @Test
    public void dayListsOfTheCompanyMoveByDay() throws Exception {
        // TimerUtils.getDate gives a day relative to today, so these are the days the screens open
        // on and move to.
        String today = TimerUtils.getDate(0), yesterday = TimerUtils.getDate(-1);
        String t = token(EMPLOYEE), other = token(PLAIN);
        // The employee files for today and PLAIN for yesterday, so each day lists one person.
        ask(t, "leave", "typeId", 1, "startTime", today + " 09:00", "endTime", today + " 18:00");
        ask(other, "leave", "typeId", 2, "startTime", yesterday + " 09:00", "endTime", yesterday + " 18:00");
        ask(t, "overtime", "typeId", 1, "date", today, "startTime", "18:00", "endTime", "20:00");
        ask(other, "overtime", "typeId", 1, "date", yesterday, "startTime", "18:00", "endTime", "20:00");
        // A field record is filed only for today, so the outwork list for yesterday is empty.
        post(t, "fieldRecord", "address", "北京市西城区金融街5号", "longitude", 116.36, "latitude", 39.91, "remark", "拜访客户");
        Home_Activity home = login(SENIOR);
        List<Class<? extends Activity>> screens = List.of(Manage_Vacate_User.class, Manage_Overtime_User.class, Manage_Outwork_User.class);
        int[] entries = {R.id.vacateUser, R.id.overtimeUser, R.id.outworkUser};
        for (int i = 0; i < 3; i++) {
            Activity day = click(click(home, R.id.manage, Manage_Activity.class), entries[i], screens.get(i));
            assertEquals(today, text(day, R.id.date));
            assertEquals("赵敏", item(rows(day, 1), 0).get("name"));
            // Leave and overtime rows show the date without the year, substring(5) drops "yyyy-",
            // while outwork rows show the place.
            assertEquals(i < 2 ? today.substring(5) : "北京市西城区金融街5号", item(rows(day, 1), 0).get(i < 2 ? "date" : "place"));
            day.findViewById(R.id.lastDate).performClick();
            assertEquals(yesterday, text(day, R.id.date));
            if (i < 2) {
                // The count is 1 both before and after the move, so the wait is on the name.
                waitUntil(() -> "王强".equals(first(day)));
                assertEquals(yesterday.substring(5), item(rows(day, 1), 0).get("date"));
            } else {
                rows(day, 0);
            }
            day.findViewById(R.id.nextDate).performClick();
            waitUntil(() -> "赵敏".equals(first(day)));
            assertEquals(today, text(day, R.id.date));
            Bean.getInstance().setToken("stale"); // a failed load leaves no row of the day before
            ShadowToast.reset();
            day.findViewById(R.id.lastDate).performClick();
            assertEquals(day.getString(R.string.login_tips_8), waitToast());
            assertEquals(0, ((ListView) day.findViewById(R.id.list)).getCount());
        }
    }

    @Test
    public void companyStatisticsByMonthOpenAPersonsFigures() throws Exception {
        String t = token(EMPLOYEE);
        post(t, "cardRecord", "address", "北京市西城区金融街5号", "longitude", 116.36, "latitude", 39.91);
        Statistics_Activity stats = click(login(SENIOR), R.id.statistics, Statistics_Activity.class);
        // Current month, the one before, and back to current; comparing each with the one before
        // picks lastMonth or nextMonth.
        int[] months = {0, -1, 0};
        JSONObject own = null;
        for (int i = 0; i < months.length; i++) {
            if (i > 0) {
                Dialog before = ShadowDialog.getLatestDialog();
                stats.findViewById(months[i] < months[i - 1] ? R.id.lastMonth : R.id.nextMonth).performClick();
                // The row count stays 3 across months, so the wait is on a new progress dialog
                // that has closed.
                loaded(before);
            }
            assertEquals(TimerUtils.getMouth(months[i]), text(stats, R.id.month));
            // The employee's own report for that month is what the row must match.
            own = data(HttpUtils.HttpGet(url("report?month=" + TimerUtils.getMouth(months[i])), t));
            assertEquals(own.getString("should"), zhaoMin(rows(stats, 3)).get("should"));
        }
        ListView list = rows(stats, 3);
        // The employee's row is last; the position picks the row.
        list.performItemClick(null, list.getCount() - 1, 0);
        Manage_Statistics person = next(stats, Manage_Statistics.class);
        int[] ids = {R.id.shouldDay, R.id.realDay, R.id.absenceDay, R.id.lateTime, R.id.earlyTime, R.id.realHour, R.id.absenceHour};
        // keys lines up with ids, field for field.
        String[] keys = {"should", "ontime", "absent", "late", "lv", "workHour", "absentHour"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(keys[i], own.getString(keys[i]), text(person, ids[i]));
        }
    }

    @Test
    public void usedStaffCodeIsNotUploaded() {
        Manage_StaffAdd add = staffAdd();
        type(add, R.id.userId, "1009");
        // S001 is a staff code already in use on the server.
        type(add, R.id.staffCode, "S001");
        type(add, R.id.staffName, "孙丽");
        ShadowToast.reset();
        add.findViewById(R.id.upload).performClick();
        long end = System.currentTimeMillis() + 1000;
        // After at least a second, with the code refused, no toast has come, so no upload ran.
        waitUntil(() -> System.currentTimeMillis() > end && add.getString(R.string.userId_tips).equals(text(add, R.id.validStaffCode)));
        assertNull("no upload reply", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadThatFailsClosesTheDialog() throws Exception {
        Manage_StaffAdd add = staffAdd();
        type(add, R.id.userId, "1009");
        type(add, R.id.staffCode, "S109");
        type(add, R.id.staffName, "孙丽");
        ShadowToast.reset();
        add.findViewById(R.id.upload).performClick();
        Thread.sleep(1500); // both checks answer; the upload starts when the screen reads their answers
        System.setProperty("timmycloud.server", "http://127.0.0.1:1"); // the server is gone by then
        assertEquals(add.getString(R.string.login_tips_8), waitToast());
        // The progress dialog is closed after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does: no image gives null
    public void emptyCameraShotLeavesNoPhoto() {
        Manage_StaffAdd add = staffAdd();
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        add.findViewById(R.id.photo).performClick();
        Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
        // An empty stream stands for a shot that saved nothing.
        shadowOf(add.getContentResolver()).registerInputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), new ByteArrayInputStream(new byte[0]));
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
        // With nothing to decode, the photo is left without a drawable.
        assertNull(((ImageView) add.findViewById(R.id.photo)).getDrawable());
    }

    private Manage_StaffAdd staffAdd() {
        Manage_StaffAdd add = click(click(login(SENIOR), R.id.manage, Manage_Activity.class), R.id.staffAdd, Manage_StaffAdd.class);
        // Four departments mean the list has loaded.
        waitUntil(() -> ((Spinner) add.findViewById(R.id.department)).getCount() == 4);
        return add;
    }

    private Manage_Approval approval(String mobile) {
        return click(click(login(mobile), R.id.manage, Manage_Activity.class), R.id.approval, Manage_Approval.class);
    }

    /** Clicks the first row of that request type and waits for its details screen. */
    private static <T extends Activity> T open(Manage_Approval approval, long type, Class<T> screen) {
        ListView list = approval.findViewById(R.id.list);
        int at = 0;
        // The row's type is unboxed from a Long; the scan stops at the first row of that type.
        while ((long) item(list, at).get("type") != type) {
            at++;
        }
        list.performItemClick(null, at, at);
        return next(approval, screen);
    }

    /** Waits until the screen's list has been told of n rows. */
    private static ListView rows(Activity on, int n) {
        ListView list = on.findViewById(R.id.list);
        // Waits on getCount, which counts the rows the adapter reports.
        waitUntil(() -> list.getCount() == n);
        return list;
    }

    /** The name in the list's only row once the list holds one row, else null. */
    private static Object first(Activity on) {
        ListView list = on.findViewById(R.id.list);
        // null while the list holds no row or more than one, so waits keep going.
        return list.getCount() == 1 ? item(list, 0).get("name") : null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> item(ListView list, int at) {
        return (Map<String, Object>) list.getItemAtPosition(at);
    }

    private static Map<String, Object> zhaoMin(ListView list) {
        // The employee's row comes last and is checked by name.
        Map<String, Object> row = item(list, list.getCount() - 1);
        assertEquals("赵敏", row.get("staffName"));
        return row;
    }

    /** Waits until a progress dialog newer than before has come and gone. */
    private static void loaded(Dialog before) {
        // The != check makes a dialog left over from before not count.
        waitUntil(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Files a request of that kind for the token's user, waiting on approver 1. */
    private long ask(String token, String kind, Object... keysAndValues) throws Exception {
        // The copy has two more slots for approveId 1, so every request waits on SENIOR.
        Object[] body = Arrays.copyOf(keysAndValues, keysAndValues.length + 2);
        body[body.length - 2] = "approveId";
        body[body.length - 1] = 1;
        return post(token, kind, body).getLong("id");
    }

    /** The employee's only request in that list query, as their list screen reads it. */
    private JSONObject only(String token, String query) throws Exception {
        JSONObject page = data(HttpUtils.HttpGet(url(query), token));
        // A total of 1 makes row 0 the one request.
        assertEquals(1, page.getInt("total"));
        return page.getJSONArray("rows").getJSONObject(0);
    }
}
