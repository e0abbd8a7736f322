package app.wmf.hua.com.timmycloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import apiserver.ApiServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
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
    protected static final String SENIOR = "13800000001";
    protected static final String APPROVER2 = "13800000002";
    protected static final String PLAIN = "13800000003";
    protected static final String PASSWORD = "123456";

    protected ApiServer server;

    @Before
    public void startServer() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        server = ApiServer.start(0);
        System.setProperty("timmycloud.server", "http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("timmycloud.server");
    }

    /** Runs the main looper until the condition holds; the screens answer from worker threads. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits for the screen to start another one, checks which, and starts it. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> screen) {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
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

    protected Home_Activity login(String mobile) {
        Login_Activity login = start(Login_Activity.class, new Intent());
        type(login, R.id.loginName, mobile);
        type(login, R.id.password, PASSWORD);
        return click(login, R.id.login, Home_Activity.class);
    }
}
