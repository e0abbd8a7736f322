/*
 * Checks login and its error toasts, the language switch, the home buttons by rights, opening a
 * door, renewing a stale token, and that answers arriving after a screen is left open no dialog.
 * Tests read and set the app-wide Bean singleton for the user name, token and server address, and
 * use AppTest's helpers to click, type and wait for toasts. doorDialogShown tells the door dialog
 * apart from other dialogs by its sure button, and pick clicks a row in the latest popup list.
 */
package app.wmf.hua.com.timmycloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import app.wmf.hua.com.bean.Bean;

import com.scwang.smartrefresh.layout.footer.ClassicsFooter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, language and home jobs against the stand-in server. */
public class LoginTest extends AppTest {

    @Test
    public void loginOpensHomeAndRemembersTheUser() {
        login(SENIOR);
        assertEquals("张伟", Bean.getInstance().getUserName());
        // A successful login saves the credentials, so a new login screen starts with both fields
        // filled in.
        Login_Activity again = start(Login_Activity.class, new Intent());
        assertEquals(SENIOR, text(again, R.id.loginName));
        assertEquals(PASSWORD, text(again, R.id.password));
    }

    @Test
    public void badLoginsShowTheirMessageAndStay() {
        Login_Activity login = start(Login_Activity.class, new Intent());
        // Each case is mobile, password and the expected toast: wrong password, unknown number,
        // empty password, and a five-character password.
        String[][] cases = {
                {SENIOR, "654321", login.getString(R.string.login_tips_6)},
                {"13900000000", PASSWORD, login.getString(R.string.login_tips_5)},
                {SENIOR, "", login.getString(R.string.login_tips_2)},
                {SENIOR, "12345", login.getString(R.string.login_tips_1)}};
        for (String[] c : cases) {
            // The reset makes waitToast wait for this case's toast rather than return the last
            // one.
            ShadowToast.reset();
            type(login, R.id.loginName, c[0]);
            type(login, R.id.password, c[1]);
            login.findViewById(R.id.login).performClick();
            assertEquals(c[2], waitToast());
            // No screen may start after a refused login.
            assertNull(shadowOf(login).getNextStartedActivity());
        }
    }

    @Test
    public void languageSwitchRestartsLoginInTheOtherLanguage() {
        Login_Activity login = start(Login_Activity.class, new Intent());
        login.findViewById(R.id.language).performClick();
        // Choosing a language in the dialog restarts the login screen in that language.
        ShadowDialog.getLatestDialog().findViewById(R.id.chinese).performClick();
        Login_Activity chinese = next(login, Login_Activity.class);
        assertEquals("语言", text(chinese, R.id.language));
        assertEquals(R.mipmap.logo2, shadowOf(chinese.findViewById(R.id.logo).getBackground()).getCreatedFromResId());
        // The server address depends on the language, so it is kept to compare after switching
        // back.
        String chineseServer = Bean.getInstance().getServiceIP();
        // The refresh footer's static text is set from the app's strings when the language
        // changes.
        assertEquals(chinese.getString(R.string.REFRESH_FOOTER_PULLUP), ClassicsFooter.REFRESH_FOOTER_PULLUP);
        chinese.findViewById(R.id.language).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.english).performClick();
        Login_Activity english = next(chinese, Login_Activity.class);
        assertEquals("Language", text(english, R.id.language));
        assertEquals(R.mipmap.logo4, shadowOf(english.findViewById(R.id.logo).getBackground()).getCreatedFromResId());
        assertNotEquals(chineseServer, Bean.getInstance().getServiceIP());
        // After English is chosen, the footer text is English again.
        assertEquals("Pull up loads more", ClassicsFooter.REFRESH_FOOTER_PULLUP);
    }

    @Test
    public void homeOffersManageAndOpenByRights() {
        Home_Activity senior = login(SENIOR);
        assertTrue(shown(senior, R.id.manage) && shown(senior, R.id.statistics) && shown(senior, R.id.open));
        Home_Activity plain = login(PLAIN);
        // A user without rights gets none of the three buttons.
        assertFalse(shown(plain, R.id.manage) || shown(plain, R.id.statistics) || shown(plain, R.id.open));
    }

    @Test
    public void openDoorSendsTheChosenDoor() {
        Home_Activity home = login(SENIOR);
        // Open first loads the machines and then shows the door dialog, so the test waits for that
        // dialog.
        home.findViewById(R.id.open).performClick();
        waitUntil(LoginTest::doorDialogShown);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Sure with no door picked is refused with a toast.
        dialog.findViewById(R.id.sure).performClick();
        assertEquals(home.getString(R.string.select), ShadowToast.getTextOfLatestToast());
        // name1 and name2 each open a popup list; row 0 is picked in each.
        dialog.findViewById(R.id.name1).performClick();
        pick(0);
        dialog.findViewById(R.id.name2).performClick();
        pick(0);
        dialog.findViewById(R.id.sure).performClick();
        // The reset comes after the click, since the answer arrives later; it clears the select
        // toast, so waitToast waits for the server's answer.
        ShadowToast.reset();
        assertEquals(home.getString(R.string.login_tips_12), waitToast());
    }

    @Test
    public void staleTokenIsRenewedByReLogin() {
        Home_Activity home = login(SENIOR);
        // The server refuses the stale token; the app shows the login tip and logs in again, which
        // stores a new token.
        Bean.getInstance().setToken("stale");
        home.findViewById(R.id.open).performClick();
        assertEquals(home.getString(R.string.login_tips_8), waitToast());
        assertNotEquals("stale", Bean.getInstance().getToken());
        home.findViewById(R.id.open).performClick();
        waitUntil(LoginTest::doorDialogShown);
    }

    @Test
    public void leavingLoginDuringTheRequestShowsNoDialog() {
        Login_Activity login = start(Login_Activity.class, new Intent());
        type(login, R.id.loginName, SENIOR);
        type(login, R.id.password, PASSWORD);
        // A null token lets the wait below see when the login answer has arrived.
        Bean.getInstance().setToken(null);
        login.findViewById(R.id.login).performClick();
        // The test leaves for the password screen while the login request is still running.
        click(login, R.id.findPassword, FindPwd_Activity.class);
        waitUntil(() -> Bean.getInstance().getToken() != null);
        // Idling runs whatever the answer posted to the main thread; no dialog may come of it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void leavingHomeBeforeTheMachinesArriveShowsNoDoorDialog() {
        Home_Activity home = login(SENIOR);
        // The reset empties the shown list, so the first shown dialog is this request's progress
        // dialog.
        ShadowDialog.reset();
        home.findViewById(R.id.open).performClick();
        // The back key leaves home before the machine list arrives.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // the machine list has arrived once the progress dialog is closed
        waitUntil(() -> !ShadowDialog.getShownDialogs().isEmpty() && !ShadowDialog.getShownDialogs().get(0).isShowing());
        assertFalse(doorDialogShown());
    }

    private static boolean doorDialogShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the door dialog has a sure button, which keeps the progress dialog from matching.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.sure) != null;
    }

    private static void pick(int row) {
        // The popup's content view is the list itself.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        list.performItemClick(null, row, row);
    }
}
