/*
 * Shows the mine tab, with an about-us row and the same bottom tab bar as the other tab screens.
 * onCreate sets the layout, finds the views, wires the listeners, then highlights the mine button
 * and hides manage and statistics for users who are not senior. Each move starts its target with a
 * slide and finishes this activity, so it is replaced rather than stacked. The back key goes to a
 * new Home_Activity with the reverse slide.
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
 * The mine tab: the entry to Mine_About_Us and the tab bar of Home_Activity. The entry starts
 * Mine_About_Us and finishes this screen, since Mine_About_Us comes back by starting a new
 * Mine_Activity.
 */
public class Mine_Activity extends BaseActivity {
    private Button btHome, btManage, btStatistics, btAddress, btMine;
    private LinearLayout llAboutUs;
    /**
     * Shared Bean singleton, read only for isSenior() during onCreate; later changes show only in
     * a new Mine_Activity.
     */
    private Bean myBean = Bean.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initView, because findViewById looks up views in this layout.
        setContentView(R.layout.activity_mine);
        SystemStyleUtils.setStatusBarColor(this, R.color.black);

        // Views are bound before initControl attaches listeners to them.
        initView();
        initControl();
        // The mine button is highlighted because this is the mine screen.
        btMine.setBackgroundResource(R.drawable.button_onpress);

        // Manage and statistics are offered only to senior users, as on Home_Activity.
        if (!myBean.isSenior()) {
            // GONE removes the two buttons from the layout entirely, so they take no space and
            // cannot be clicked.
            btManage.setVisibility(View.GONE);
            btStatistics.setVisibility(View.GONE);
        }
    }

    /**
     * The ids must name a Button or LinearLayout in activity_mine, matching the casts, or a
     * ClassCastException is thrown.
     */
    private void initView() {
        btHome = (Button) findViewById(R.id.home);
        btManage = (Button) findViewById(R.id.manage);
        btStatistics = (Button) findViewById(R.id.statistics);
        btAddress = (Button) findViewById(R.id.address);
        btMine = (Button) findViewById(R.id.mine);
        llAboutUs = (LinearLayout) findViewById(R.id.aboutUs);
    }

    private void initControl() {
        btHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slide from the right for forward moves; finish() keeps the tab screens from
                // accumulating on the back stack.
                Intent it = new Intent(Mine_Activity.this, Home_Activity.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
        btManage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Mine_Activity.this, Manage_Activity.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
        btStatistics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Mine_Activity.this, Statistics_Activity.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
        btAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Mine_Activity.this, Address_Activity.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
        // Already on this tab, so the press does nothing.
        btMine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        llAboutUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same start, slide and finish steps as the tab buttons.
                Intent it = new Intent(Mine_Activity.this, Mine_About_Us.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
    }

    /**
     * These overrides only delegate to the superclass.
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
            Intent it = new Intent(Mine_Activity.this, Home_Activity.class);
            startActivity(it);
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            finish();
            // Consumes the key so the default back handling does not also run.
            return true;
        }
        // Other keys and back repeats get the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
