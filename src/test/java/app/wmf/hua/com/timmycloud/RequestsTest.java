/*
 * Files leave, retroactive, overtime, business-trip and official-trip requests through their add
 * screens as the plain user. It then checks the row each list shows and what the server stored,
 * which it reads back over HTTP. Setup and decisions bypass the UI: create posts requests directly
 * with the plain user's token, and decide passes or refuses them with the senior user's token.
 * This lets the list, paging, details and recall tests start from a known server state.
 */
package app.wmf.hua.com.timmycloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.wmf.hua.com.bean.Bean;
import app.wmf.hua.com.utils.HttpUtils;
import app.wmf.hua.com.utils.TimerUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The employee's leave, retroactive, overtime, business-trip and official-trip requests. */
public class RequestsTest extends AppTest {
    /**
     * A fixed start in the future, shared by every kind's requests in the details test.
     */
    private static final String START = "2030-05-06 09:00";

    @Test
    public void leaveAddedFromItsListIsPending() throws Exception {
        Home_Vacate list = click(login(PLAIN), R.id.vacate, Home_Vacate.class);
        // The add screen is first opened and left with back, to check that back returns to the
        // list before the real form is filled.
        click(click(list, R.id.add, Home_Vacate_Add.class), R.id.back, Home_Vacate.class);
        Home_Vacate_Add add = click(list, R.id.add, Home_Vacate_Add.class);
        pick(add, R.id.reason, 1);
        period(add, "2030-05-07", "2030-05-08");
        assertRow(submit(add, Home_Vacate.class), "病假", "2030-05-07 09:00", "李娜");
        // The server must hold the period's default times, 09:00 on the start date to 18:00 on the
        // end date, together with the remark.
        assertEquals("2030-05-07 09:00 2030-05-08 18:00 remark", sent("leave"));
    }

    @Test
    public void retroactiveAddedFromItsListIsPending() throws Exception {
        Home_Retroactive list = click(login(PLAIN), R.id.retroactive, Home_Retroactive.class);
        // With the token stale, the add screen's data load fails and it toasts login_tips_8. The
        // test goes back to the list and opens a fresh add screen for the real submission.
        Bean.getInstance().setToken("stale");
        ShadowToast.reset();
        Home_Retroactive_Add add = click(list, R.id.add, Home_Retroactive_Add.class);
        assertEquals(add.getString(R.string.login_tips_8), waitToast());
        add = click(click(add, R.id.back, Home_Retroactive.class), R.id.add, Home_Retroactive_Add.class);
        pick(add, R.id.reason, 1);
        pick(add, R.id.user, 1);
        ((TextView) add.findViewById(R.id.date)).setText("2030-05-07");
        ((TextView) add.findViewById(R.id.time)).setText("17:45");
        type(add, R.id.remark, "remark");
        assertRow(submit(add, Home_Retroactive.class), "下班补签", "2030-05-07 17:45", "李娜");
        // A retroactive sign takes a single instant, so the stored start and end are the same,
        // 17:45.
        assertEquals("2030-05-07 17:45 2030-05-07 17:45 remark", sent("supplement"));
    }

    @Test
    public void overtimeAddedFromItsListIsPending() throws Exception {
        Home_Overtime list = click(login(PLAIN), R.id.overtime, Home_Overtime.class);
        Home_Overtime_Add add = click(list, R.id.add, Home_Overtime_Add.class);
        pick(add, R.id.reason, 1);
        pick(add, R.id.user, 1);
        ((TextView) add.findViewById(R.id.date)).setText("2030-05-11");
        ((TextView) add.findViewById(R.id.end_time)).setText("20:30");
        type(add, R.id.remark, "remark");
        assertRow(submit(add, Home_Overtime.class), "周末加班", "2030-05-11", "李娜");
        // Only the end time is set, so the stored start shows the form's default start of 09:00 on
        // the chosen date.
        assertEquals("2030-05-11 09:00 2030-05-11 20:30 remark", sent("overtime"));
    }

    @Test
    public void businessTripAddedFromItsListIsPending() throws Exception {
        Home_BusinessTrip list = click(login(PLAIN), R.id.business_trip, Home_BusinessTrip.class);
        Home_BusinessTrip_Add add = click(list, R.id.add, Home_BusinessTrip_Add.class);
        period(add, "2030-05-07", "2030-05-09");
        assertRow(submit(add, Home_BusinessTrip.class), "出差", "2030-05-07 09:00", "李娜");
        assertEquals("2030-05-07 09:00 2030-05-09 18:00 remark", sent("trip"));
    }

    @Test
    public void officialTripAddedFromItsListIsPending() throws Exception {
        Home_OfficialTrip list = click(login(PLAIN), R.id.official_trip, Home_OfficialTrip.class);
        Home_OfficialTrip_Add add = click(list, R.id.add, Home_OfficialTrip_Add.class);
        period(add, "2030-05-07", "2030-05-07");
        assertRow(submit(add, Home_OfficialTrip.class), "公出", "2030-05-07 09:00", "李娜");
        assertEquals("2030-05-07 09:00 2030-05-07 18:00 remark", sent("workLeave"));
    }

    /** Each home-menu form refuses an end not after its start, then submits and returns home. */
    @Test
    @SuppressWarnings("unchecked")
    public void homeMenuFormsCheckTheTimesAndReturnHome() throws Exception {
        Home_Activity home = login(PLAIN);
        int[] buttons = {R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5};
        String[] kinds = {"leave", "supplement", "trip", "overtime", "workLeave"};
        Class<?>[] screens = {Home_Vacate_Add.class, Home_Retroactive_Add.class, Home_BusinessTrip_Add.class,
                Home_Overtime_Add.class, Home_OfficialTrip_Add.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(R.id.menu).performClick();
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                    .findViewById(buttons[i]).performClick();
            Activity add = next(home, (Class<? extends Activity>) screens[i]);
            pick(add, R.id.user, 0);
            // Every kind except retroactive has an end time. Setting it to 09:00, the same as the
            // default start, must be refused with the time_tips toast, and no pending request may
            // reach the server. Moving the end to 10:00 then lets the submission go through.
            if (!kinds[i].equals("supplement")) {
                ((TextView) add.findViewById(R.id.end_time)).setText("09:00");
                ShadowToast.reset();
                add.findViewById(R.id.upload).performClick();
                assertEquals(kinds[i], add.getString(R.string.time_tips), ShadowToast.getTextOfLatestToast());
                // The kind labels the assertion, so a failure names the form.
                assertEquals(kinds[i], 0, list(kinds[i], "0").getInt("total"));
                ((TextView) add.findViewById(R.id.end_time)).setText("10:00");
            }
            // Home is replaced on each pass by the screen that the submission returns to, which is
            // the one the next menu click must use.
            home = submit(add, Home_Activity.class);
            assertEquals(kinds[i], 1, list(kinds[i], "0").getInt("total"));
        }
    }

    /** Pending and decided tabs; ten rows a page, newest first, and a pull up loads the rest. */
    @Test
    public void leaveListTabsAndPaging() throws Exception {
        for (int day = 1; day <= 12; day++) {
            create("leave", "2030-05-" + (day < 10 ? "0" + day : day) + " 09:00");
        }
        // Row 11 is the oldest request, 2030-05-01, because the list is newest first. Refusing it
        // leaves 11 pending: a first page of 10 and 1 more after the pull up.
        decide("leave", list("leave", "0").getJSONArray("rows").getJSONObject(11).getLong("id"), 2);
        Home_Vacate list = click(login(PLAIN), R.id.vacate, Home_Vacate.class);
        ListView rows = list.findViewById(R.id.list);
        waitUntil(() -> rows.getCount() == 10);
        assertEquals("2030-05-12 09:00", cell(rows, 0, R.id.date));
        // The list is scrolled to its last loaded row and the looper idled, so the pull up is
        // taken as reaching the end of the list.
        rows.setSelection(9);
        shadowOf(Looper.getMainLooper()).idle();
        pullUp(list.findViewById(R.id.refreshLayout));
        waitUntil(() -> rows.getCount() == 11);
        assertEquals("2030-05-02 09:00", cell(rows, 10, R.id.date));
        tab(list, R.id.istApproved, 1);
        assertEquals("2030-05-01 09:00", cell(rows, 0, R.id.date));
    }

    /**
     * Each kind's details show the request and its approval steps; recall removes a pending
     * request, and a request decided meanwhile is refused with that kind's message. Back on the
     * list goes home.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void detailsShowTheRequestAndRecallFollowsItsState() throws Exception {
        // Each row holds the kind, its home button, list screen, details screen and time field,
        // and the message for a refused recall. A message of 0 means the generic login_tips_7 text
        // followed by the server code 200005.
        Object[][] kinds = {
                {"leave", R.id.vacate, Home_Vacate.class, Home_Vacate_Details.class, R.id.startTime, R.string.vacate_has_expired},
                {"supplement", R.id.retroactive, Home_Retroactive.class, Home_Retroactive_Details.class, R.id.retroactiveTime, 0},
                {"overtime", R.id.overtime, Home_Overtime.class, Home_Overtime_Details.class, R.id.startTime, 0},
                {"trip", R.id.business_trip, Home_BusinessTrip.class, Home_BusinessTrip_Details.class, R.id.startTime,
                    R.string.business_trip_has_expired},
                {"workLeave", R.id.official_trip, Home_OfficialTrip.class, Home_OfficialTrip_Details.class, R.id.startTime,
                    R.string.official_trip_has_expired}};
        Home_Activity home = login(PLAIN);
        for (Object[] k : kinds) {
            String kind = (String) k[0];
            create(kind, START);
            // The second request is the one decided later. Row 0 is expected to be this newer
            // request, and it is the one opened before the decision.
            long decided = create(kind, START);
            Activity list = click(home, (Integer) k[1], (Class<? extends Activity>) k[2]);
            ListView rows = list.findViewById(R.id.list);
            waitUntil(() -> rows.getCount() == 2);
            Activity details = open(rows, 0, (Class<? extends Activity>) k[3]);
            assertEquals(kind, START, text(details, (Integer) k[4]));
            assertEquals(kind, "王强 张伟 " + details.getString(R.string.awaiting_approval),
                    text(details, R.id.staffName) + " " + text(details, R.id.approveName) + " " + text(details, R.id.passed));
            // The decision comes after the details are open, so the recall that follows meets a
            // request that is no longer pending and must be refused.
            decide(kind, decided, 1);
            ShadowToast.reset();
            details.findViewById(R.id.recall).performClick();
            int refused = (Integer) k[5];
            assertEquals(kind, refused == 0 ? details.getString(R.string.login_tips_7) + 200005 : details.getString(refused), waitToast());

            // Only the first request is still pending, and recalling it must succeed and close the
            // details screen. The pending tab is then emptied.
            tab(list, R.id.notApproved, 1);
            details = open(rows, 0, (Class<? extends Activity>) k[3]);
            ShadowToast.reset();
            details.findViewById(R.id.recall).performClick();
            assertEquals(kind, details.getString(R.string.recall_success), waitToast());
            assertTrue(kind, details.isFinishing());
            tab(list, R.id.notApproved, 0);

            // The decided request must show as approved, and its first approval step shows the
            // approver and the passed state in its third and fourth child views.
            tab(list, R.id.istApproved, 1);
            details = open(rows, 0, (Class<? extends Activity>) k[3]);
            assertEquals(kind, details.getString(R.string.approved), text(details, R.id.passed));
            ViewGroup step = (ViewGroup) ((ViewGroup) details.findViewById(R.id.list)).getChildAt(0);
            assertEquals(kind, "张伟 " + details.getString(R.string.passed),
                    ((TextView) step.getChildAt(2)).getText() + " " + ((TextView) step.getChildAt(3)).getText());
            Bean.getInstance().setToken("stale"); // a failed reload leaves no row of the other tab
            ShadowToast.reset();
            list.findViewById(R.id.notApproved).performClick();
            assertEquals(kind, list.getString(R.string.login_tips_8), waitToast());
            assertEquals(kind, 0, rows.getCount());
            // Back from the list goes home, and the next kind starts from that screen.
            home = click(list, R.id.back, Home_Activity.class);
        }
    }

    // ---------------------------------------------------------------- screen helpers

    /** Waits for the spinner's rows from the server, lets it lay out, and selects a row. */
    private static void pick(Activity on, int id, int position) {
        Spinner spinner = on.findViewById(id);
        // The spinner's rows come from the server, so the selection waits until the wanted
        // position exists. The first idle lets the spinner lay out. The second idle runs the
        // selection's listener before the form is read.
        waitUntil(() -> spinner.getCount() > position);
        shadowOf(Looper.getMainLooper()).idle();
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills a form with start and end dates (09:00 to 18:00), approver 李娜 and a remark. */
    private static void period(Activity add, String startDate, String endDate) {
        // Row 1 of the approver spinner.
        pick(add, R.id.user, 1);
        ((TextView) add.findViewById(R.id.start_date)).setText(startDate);
        ((TextView) add.findViewById(R.id.end_date)).setText(endDate);
        type(add, R.id.remark, "remark");
    }

    /** Submits the form: the success toast, then the screen it returns to. */
    private static <T extends Activity> T submit(Activity add, Class<T> back) {
        ShadowToast.reset();
        add.findViewById(R.id.upload).performClick();
        // The success toast must appear before the screen the form returns to is taken from the
        // started activities.
        assertEquals(add.getString(R.string.submit_success), waitToast());
        return next(add, back);
    }

    private static void assertRow(Activity list, String type, String date, String approver) {
        ListView rows = list.findViewById(R.id.list);
        waitUntil(() -> rows.getCount() == 1);
        assertEquals(type + " " + date + " " + approver,
                cell(rows, 0, R.id.typeName) + " " + cell(rows, 0, R.id.date) + " " + cell(rows, 0, R.id.approveName));
    }

    /** Opens a tab of a list screen and waits for its fresh load. */
    private static void tab(Activity list, int tab, int count) {
        Dialog before = ShadowDialog.getLatestDialog();
        list.findViewById(tab).performClick();
        ListView rows = list.findViewById(R.id.list);
        // The tab counts as loaded only when a new progress dialog has closed and the row count
        // matches. A dialog left over from an earlier load would not count.
        waitUntil(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing()
                && rows.getCount() == count);
    }

    private static String cell(ListView rows, int row, int id) {
        // The row is rendered through the adapter with no view to reuse, so a row that is off
        // screen can be read too.
        View view = rows.getAdapter().getView(row, null, rows);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T open(ListView rows, int row, Class<T> details) {
        // The item click gets the rendered row view and the row's position as its id. The details
        // screen is then taken from the list's activity.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        return next((Activity) rows.getContext(), details);
    }

    // ---------------------------------------------------------------- the server over HTTP

    /** The plain user's requests of a kind in the given states, as the server lists them. */
    private JSONObject list(String kind, String passeds) throws Exception {
        // passeds selects the states to list: "0" is pending, as the form and list tests use it.
        // The result is the response's data object, holding total and rows.
        return new JSONObject(HttpUtils.HttpGet(url(kind + "?passeds=" + passeds + "&limit=0"), token(PLAIN))).getJSONObject("data");
    }

    /** Start, end and remark of the plain user's only request of that kind, as the server holds it. */
    private String sent(String kind) throws Exception {
        JSONArray rows = list(kind, "0").getJSONArray("rows");
        // The form tests file exactly one request of the kind, and the single-row assertion
        // catches any duplicate submission.
        assertEquals(1, rows.length());
        JSONObject row = rows.getJSONObject(0);
        return TimerUtils.TimestamptoNormalTime(row.getString("startTime")) + " "
                + TimerUtils.TimestamptoNormalTime(row.getString("endTime")) + " " + row.getString("remark");
    }

    /** Files a request of the plain user with approver 张伟 from start to 18:00 that day; its id. */
    private long create(String kind, String start) throws Exception {
        long from = TimerUtils.NormalTimetoTimestamp(start, "yyyy-MM-dd HH:mm");
        // One field set serves every kind: date and time for retroactive signs, start and end for
        // periods. The end is 9 hours after the start, so a 09:00 start ends at 18:00.
        return post(token(PLAIN), kind, "typeId", 1, "date", start.substring(0, 10), "time", from,
                "startTime", from, "endTime", from + 9 * 3600_000L, "approveId", 1).getLong("id");
    }

    /** 张伟 passes (1) or refuses (2) the request. */
    private void decide(String kind, long id, int passed) throws Exception {
        // Sends the decision to the kind's admin approve endpoint with the senior user's token.
        post(token(SENIOR), "admin/" + kind + "Approve", "id", id, "passed", passed, "remark", "", "approveId", 1);
    }
}
