/*
 * Base class for the Robolectric screen tests. Before each test it starts the API server on a free
 * port and points the app at it through the timmycloud.server system property, and after each test
 * it stops the server and clears the property. Helpers start a screen, follow the intent that a
 * screen starts, type and read text, and pump the main looper until a condition holds. Other
 * helpers talk to the server directly through HttpUtils, to log in and post the data a test begins
 * with. login goes through Login_Activity as a user would.
 */
package app.wmf.hua.com.timmycloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import app.wmf.hua.com.utils.HttpUtils;
import app.wmf.hua.com.utils.SecretUtils;

import apiserver.ApiServer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the stand-in API server on a free port for each test, points HttpUtils at it, and drives
 * the screens from Login_Activity as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * These accounts exist on the server; the tests treat SENIOR as approver 1 with manage rights
     * and PLAIN as a user without them.
     */
    protected static final String SENIOR = "13800000001";
    /**
     * The second approver, who receives forwarded requests.
     */
    protected static final String APPROVER2 = "13800000002";
    protected static final String PLAIN = "13800000003";
    /**
     * The one password of every account; it goes to the server as its md5, as the app sends it.
     */
    protected static final String PASSWORD = "123456";

    protected ApiServer server;

    @Before
    public void startServer() {
        // READ_PHONE_STATE is granted to the app before any screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Port 0 lets the server take any free port, and port() gives the one it took, so tests do
        // not clash over a fixed port.
        server = ApiServer.start(0);
        // The app reads this property for its server address; a test may change it to make
        // requests fail.
        System.setProperty("timmycloud.server", "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the property keeps a later test from using this stopped server.
        System.clearProperty("timmycloud.server");
    }

    /** Runs the main looper until the condition holds; the screens answer from worker threads. */
    protected static void waitUntil(BooleanSupplier condition) {
        // Gives up after 20 seconds; each turn idles the main looper so results posted from worker
        // threads run, checks the condition, and sleeps 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The timeout is checked after the condition, so a condition that holds at the last
            // moment still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup takes the screen through create, start and resume, so its views exist and its
        // first requests have started.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits for the screen to start another one, checks which, and starts it. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> screen) {
        // The one-element array lets the lambda keep the intent it found.
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        // The new screen is built with the started intent, so its extras arrive as the app sent
        // them.
        return start(screen, started[0]);
    }

    protected static <T extends Activity> T click(Activity on, int id, Class<T> screen) {
        on.findViewById(id).performClick();
        return next(on, screen);
    }

    protected static void type(Activity on, int id, String text) {
        ((EditText) on.findViewById(id)).setText(text);
    }

    protected static String waitToast() {
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(Activity on, int id) {
        return ((android.widget.TextView) on.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity on, int id) {
        View view = on.findViewById(id);
        assertNotNull(view);
        return view.getVisibility() == View.VISIBLE;
    }

    /** A drag upwards over the pull-to-refresh layout, the list laid out at its end: load more. */
    protected static void pullUp(View layout) {
        // Idling first lets the layout be measured, so width and height are not zero.
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f, y = layout.getHeight() - 10f;
        // The touch goes down 10 px above the bottom, moves up by 40 and then 200, and is released
        // there, with events 20 ms apart: a drag upwards.
        float[] ys = {y, y - 40, y - 200, y - 200};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            // Each event is recycled after it is dispatched, as MotionEvent.obtain expects.
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, actions[i], x, ys[i], 0);
            layout.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** An API path of the stand-in server, to set up over HTTP what a job starts from. */
    protected String url(String path) {
        return "http://127.0.0.1:" + server.port() + "/api/v1/" + path;
    }

    /** Checks that the server answered result 200 and gives the answer's data. */
    protected static JSONObject data(String answer) throws Exception {
        JSONObject json = new JSONObject(answer);
        // The whole answer is the assertion message, so a failure shows what the server said.
        assertEquals(answer, 200, json.getInt("result"));
        // data comes as a string holding JSON, so it is parsed a second time.
        return new JSONObject(json.getString("data"));
    }

    protected String token(String mobile) throws Exception {
        // The login query sends the md5 of the password, the same as the login screen.
        return data(HttpUtils.HttpGet(url("login?mobile=" + mobile + "&password=" + SecretUtils.md5(PASSWORD)), null))
                .getString("token");
    }

    protected JSONObject post(String token, String path, Object... keysAndValues) throws Exception {
        Map<String, Object> body = new HashMap<>();
        // The arguments alternate key and value; with an odd count the last key has no value and
        // the array read fails.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return data(HttpUtils.HttpPost(url(path), token, body));
    }

    protected Home_Activity login(String mobile) {
        // Each call starts a new login screen, so earlier screens are left as they are.
        Login_Activity login = start(Login_Activity.class, new Intent());
        type(login, R.id.loginName, mobile);
        type(login, R.id.password, PASSWORD);
        return click(login, R.id.login, Home_Activity.class);
    }
}
