/*
 * Walks the tab bar and the manage screen as the senior user, with each click handing the screen
 * it reached on to the next click.
 */
package app.wmf.hua.com.timmycloud;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.Test;

/** The tab bar and the manage screen's entries. */
public class NavigationTest extends AppTest {

    @Test
    public void eachTabLeadsToItsScreen() {
        Manage_Activity manage = click(login(SENIOR), R.id.manage, Manage_Activity.class);
        Statistics_Activity statistics = click(manage, R.id.statistics, Statistics_Activity.class);
        Address_Activity address = click(statistics, R.id.address, Address_Activity.class);
        Mine_Activity mine = click(address, R.id.mine, Mine_Activity.class);
        click(mine, R.id.home, Home_Activity.class);
        // The back key goes straight to onKeyDown of the mine screen, which is still the screen
        // that starts the next one, so next must find home there as well.
        mine.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        next(mine, Home_Activity.class);
    }

    @Test
    public void manageEntriesOpenTheirScreens() {
        Home_Activity home = login(SENIOR);
        int[] entries = {R.id.approval, R.id.vacateUser, R.id.overtimeUser, R.id.outworkUser, R.id.staffAdd};
        Class<?>[] screens = {Manage_Approval.class, Manage_Vacate_User.class, Manage_Overtime_User.class,
                Manage_Outwork_User.class, Manage_StaffAdd.class};
        // The entries and screens arrays pair up by index, so they must keep the same length and
        // order. Each pass reopens manage from home because an entry leaves the manage screen.
        for (int i = 0; i < entries.length; i++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) screens[i];
            click(click(home, R.id.manage, Manage_Activity.class), entries[i], screen);
        }
    }
}
