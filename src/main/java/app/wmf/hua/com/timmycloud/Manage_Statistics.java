/*
 * Shows one set of attendance statistics passed in by the screen that opens it, one value per text
 * view. onCreate builds the layout, finds all the views, wires the back button, and then fills the
 * views from the Map carried in the launching Intent under the extra "Map". The back button and
 * the hardware back key both close the screen with the same left-to-right slide animation. Nothing
 * is fetched or refreshed here, so the values shown are fixed for the life of the screen.
 */
package app.wmf.hua.com.timmycloud;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.wmf.hua.com.utils.SystemStyleUtils;

import java.util.Map;

/**
 * 用户统计
 */

public class Manage_Statistics extends BaseActivity {

    private Button btBack;
    /**
     * Holds the statistics Map read from the Intent; it is set once in initData and read nowhere
     * else.
     */
    private Map<String, Object> map;
    // 控件
    private TextView tvShouldDay,tvRealDay,tvRealHour,tvAbsenceDay,tvAbsenceHour,tvLateTime,tvLateMinute,tvEarlyTime,tvEarlyMinute,tvVacationOvertime,
    tvSabbaticalsDay,tvSabbaticalsHour,tvVacateDay,tvVacateHour,tvVacationDay,tvVacationHour,tvTripDay,tvTripHour,tvWeekOvertime,tvNormalOvertime;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: initView must run first, because initControl and initData both
        // use the view fields it fills.
        super.onCreate(savedInstanceState);
        // 界面初始化
        setContentView(R.layout.manage_statistics);
        SystemStyleUtils.setStatusBarColor(Manage_Statistics.this,R.color.black);
        // 初始化控件
        initView();
        // 初始化控件监听及绑定
        initControl();
        // 初始化数据
        initData();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        btBack = (Button)findViewById(R.id.back);
        // Each id must exist in the manage_statistics layout; a missing one leaves its field null
        // and the matching setText in initData would then throw.
        tvShouldDay = (TextView) findViewById(R.id.shouldDay);
        tvRealDay = (TextView) findViewById(R.id.realDay);
        tvRealHour = (TextView) findViewById(R.id.realHour);
        tvAbsenceDay = (TextView) findViewById(R.id.absenceDay);
        tvAbsenceHour = (TextView) findViewById(R.id.absenceHour);
        tvLateTime = (TextView) findViewById(R.id.lateTime);
        tvLateMinute = (TextView) findViewById(R.id.lateMinute);
        tvEarlyTime = (TextView) findViewById(R.id.earlyTime);
        tvEarlyMinute = (TextView) findViewById(R.id.earlyMinute);
        tvNormalOvertime = (TextView) findViewById(R.id.normalOvertime);
        tvSabbaticalsDay = (TextView) findViewById(R.id.sabbaticalsDay);
        tvSabbaticalsHour = (TextView) findViewById(R.id.sabbaticalsHour);
        tvVacateDay = (TextView) findViewById(R.id.vacateDay);
        tvVacateHour = (TextView) findViewById(R.id.vacateHour);
        tvVacationDay = (TextView) findViewById(R.id.vacationDay);
        tvVacationHour = (TextView) findViewById(R.id.vacationHour);
        tvTripDay = (TextView) findViewById(R.id.tripDay);
        tvTripHour = (TextView) findViewById(R.id.tripHour);
        tvWeekOvertime = (TextView) findViewById(R.id.weekOvertime);
        tvVacationOvertime = (TextView) findViewById(R.id.vacationOvertime);
    }

    /**
     * 初始化控件监听及绑定
     */
    private void initControl() {
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The transition is set right after finish so the leaving screen slides out to the
                // right instead of using the default animation.
                finish();// 销毁此Activity
                // 设置进出动画
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
    }

    // 将传入的统计数据显示到各控件
    private void initData(){
        // Precondition: the launching Intent must carry a Map under "Map"; the cast is unchecked,
        // and a missing extra leaves map null, so the first get below would throw.
        map = (Map<String, Object>)getIntent().getSerializableExtra("Map");

        // Every key read below must be present with a non-null value, since toString is called
        // directly; the text is whatever the sender's value type prints, e.g. an Integer 22 shows
        // as "22".
        tvShouldDay.setText(map.get("should").toString());
        tvRealDay.setText(map.get("ontime").toString());
        tvRealHour.setText(map.get("workHour").toString());
        tvAbsenceDay.setText(map.get("absent").toString());
        tvAbsenceHour.setText(map.get("absentHour").toString());
        tvLateTime.setText(map.get("late").toString());
        tvLateMinute.setText(map.get("lateMinute").toString());
        // Keys map to views by the strings in this code: "lv" and "lvMinute" feed the early-leave
        // views, "holiday" feeds the sabbaticals views and "vacation" feeds the vacation views.
        tvEarlyTime.setText(map.get("lv").toString());
        tvEarlyMinute.setText(map.get("lvMinute").toString());
        tvNormalOvertime.setText(map.get("normalOvertimeHour").toString());
        tvSabbaticalsDay.setText(map.get("holiday").toString());
        tvSabbaticalsHour.setText(map.get("holidayHour").toString());
        tvVacateDay.setText(map.get("leave").toString());
        tvVacateHour.setText(map.get("leaveHour").toString());
        tvVacationDay.setText(map.get("vacation").toString());
        tvVacationHour.setText(map.get("vacationHour").toString());
        tvTripDay.setText(map.get("trip").toString());
        tvTripHour.setText(map.get("tripHour").toString());
        tvWeekOvertime.setText(map.get("weekendOvertimeHour").toString());
        tvVacationOvertime.setText(map.get("holidayOvertimeHour").toString());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // onDestory调用有可能不执行，其不能保证一定被调用
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 监听back返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 limits this to the first press, so auto-repeats from a held key go
        // to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            finish();// 销毁此Activity
            // 设置进出动画
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            return true;
        }

        // Keys other than back keep the platform's default behaviour.
        return super.onKeyDown(keyCode, event);
    }

}
