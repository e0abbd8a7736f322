/*
 * Shows one field record already loaded by Home_Outwork, read from the Map extra. The text is read
 * from the map once, in onCreate, and does not change. The back button and the back key both just
 * finish.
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
 * Shows one field record passed in as the "Map" extra by Home_Outwork. Home_Outwork stays open
 * under this screen, so back only finishes.
 */
public class Home_Outwork_Details extends BaseActivity {

    private Button btBack;
    private TextView tvDate;
    private TextView tvTime;
    private TextView tvAddress;
    private TextView tvLongitude;
    private TextView tvLatitude;
    private TextView tvRemark;

    private Map<String, Object> map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_outwork_details);

        // 设置状态栏的颜色
        SystemStyleUtils.setStatusBarColor(this, R.color.black);

        initView();
        initControl();

        // 获取参数: the row Home_Outwork built (date "MM-dd", time "HH:mm", name is the address).
        map = (Map<String, Object>) getIntent().getSerializableExtra("Map");

        // Each of the six keys is read with toString, so the map must hold a non-null value for
        // every one of them.
        tvDate.setText(map.get("date").toString());
        tvTime.setText(map.get("time").toString());
        tvAddress.setText(map.get("name").toString());
        tvLongitude.setText(map.get("longitude").toString());
        tvLatitude.setText(map.get("latitude").toString());
        tvRemark.setText(map.get("remark").toString());
    }

    private void initView() {
        btBack = (Button) findViewById(R.id.back);
        tvDate = (TextView) findViewById(R.id.date);
        tvTime = (TextView) findViewById(R.id.time);
        tvAddress = (TextView) findViewById(R.id.address);
        tvLongitude = (TextView) findViewById(R.id.longitude);
        tvLatitude = (TextView) findViewById(R.id.latitude);
        tvRemark = (TextView) findViewById(R.id.remark);
    }

    private void initControl() {
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing is enough here; the previous screen shows again without a new start.
                finish();
            }
        });
    }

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
        // A repeat count of 0 makes a held back key finish only once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
