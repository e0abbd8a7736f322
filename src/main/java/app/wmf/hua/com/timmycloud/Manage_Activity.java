/*
 * Shows the manage tab, whose list rows each open one manager screen and whose bottom bar switches
 * to the other tabs. onCreate inflates the layout, binds the views in initView, attaches the
 * listeners in initControl, then marks the current tab and hides the senior-only tabs using the
 * shared Bean. Every navigation starts its target, plays a slide animation and finishes this
 * activity, so a switch replaces this screen rather than stacking on top of it. The back key does
 * the same towards Home_Activity with the opposite slide.
 */
package app.wmf.hua.com.timmycloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.wmf.hua.com.bean.Bean;
import app.wmf.hua.com.utils.SystemStyleUtils;

/**
 * The manage tab: the entries to the manager screens and the tab bar of Home_Activity. Each entry
 * starts its screen and finishes this one, since those screens come back by starting a new
 * Manage_Activity.
 */
public class Manage_Activity extends BaseActivity {
    private Button btHome, btManage, btStatistics, btAddress, btMine;
    /**
     * Rows of the manage list; each one opens a single Manage_* screen.
     */
    private LinearLayout llApproval, llVacateUser, llOvertimeUser, llOutworkUser, llStaffAdd;
    /**
     * Shared Bean singleton. Only isSenior() is read here, once in onCreate, so a change of
     * seniority shows only in the next Manage_Activity created.
     */
    private Bean myBean = Bean.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, since findViewById searches it and would
        // otherwise return null, making initControl fail with a NullPointerException.
        setContentView(R.layout.activity_manage);
        // Black status bar; SystemStyleUtils leaves systems before 5.0 unchanged.
        SystemStyleUtils.setStatusBarColor(this, R.color.black);

        // initView must run before initControl, which attaches listeners to the fields it fills.
        initView();
        initControl();
        // The manage button is highlighted because this is the manage screen.
        btManage.setBackgroundResource(R.drawable.button_onpress);

        // Manage and statistics are offered only to senior users, as on Home_Activity.
        if (!myBean.isSenior()) {
            // GONE rather than INVISIBLE makes the buttons take no space in the bar; their
            // listeners stay attached, but a gone view receives no clicks.
            btManage.setVisibility(View.GONE);
            btStatistics.setVisibility(View.GONE);
        }
    }

    /**
     * Each id must name a view of the cast type in activity_manage, or the cast throws
     * ClassCastException.
     */
    private void initView() {
        btHome = (Button) findViewById(R.id.home);
        btManage = (Button) findViewById(R.id.manage);
        btStatistics = (Button) findViewById(R.id.statistics);
        btAddress = (Button) findViewById(R.id.address);
        btMine = (Button) findViewById(R.id.mine);
        llApproval = (LinearLayout) findViewById(R.id.approval);
        llVacateUser = (LinearLayout) findViewById(R.id.vacateUser);
        llOvertimeUser = (LinearLayout) findViewById(R.id.overtimeUser);
        llOutworkUser = (LinearLayout) findViewById(R.id.outworkUser);
        llStaffAdd = (LinearLayout) findViewById(R.id.staffAdd);
    }

    private void initControl() {
        btHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forward moves slide the new screen in from the right. finish() then removes this
                // one, so repeated tab switches do not pile activities up on the back stack.
                Intent it = new Intent(Manage_Activity.this, Home_Activity.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
        // Already on this tab, so the press does nothing.
        btManage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        btStatistics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Manage_Activity.this, Statistics_Activity.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
        btAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Manage_Activity.this, Address_Activity.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
        btMine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Manage_Activity.this, Mine_Activity.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
        llApproval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rows use the same start, slide and finish steps as the tab buttons.
                Intent it = new Intent(Manage_Activity.this, Manage_Approval.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
        llVacateUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Manage_Activity.this, Manage_Vacate_User.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
        llOvertimeUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Manage_Activity.this, Manage_Overtime_User.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
        llOutworkUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Manage_Activity.this, Manage_Outwork_User.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
        llStaffAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Manage_Activity.this, Manage_StaffAdd.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
    }

    /**
     * These lifecycle overrides only call the superclass and add no behaviour.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns to the home screen with the reverse slide. Repeat count 0 makes a held key
        // act once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent it = new Intent(Manage_Activity.this, Home_Activity.class);
            startActivity(it);
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            // Because this screen is finished and a new Home_Activity is started, back always
            // lands on home, whatever lay beneath this screen.
            finish();
            // Returning true consumes the event, so the default back handling does not run as
            // well.
            return true;
        }
        // Other keys and the repeats of a held back key are passed to the superclass.
        return super.onKeyDown(keyCode, event);
    }
}
