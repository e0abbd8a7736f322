package app.wmf.hua.com.timmycloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import app.wmf.hua.com.utils.SystemStyleUtils;

/**
 * Screen opened by the login's register link. The app names no registration endpoint, so it only
 * shows its title and a back button; back and the back key return to Login_Activity.
 */
public class Register_Activity extends BaseActivity {

    private Button btBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        //修改系统状态栏
        SystemStyleUtils.setStatusBarColor(Register_Activity.this, R.color.black);

        initView();
        initControl();
    }

    private void initView() {
        btBack = (Button) findViewById(R.id.back);
    }

    private void initControl() {
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Register_Activity.this, Login_Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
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
        // Like FindPwd_Activity: the first back press returns to Login_Activity with the reverse
        // slide and finishes this screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            startActivity(new Intent(Register_Activity.this, Login_Activity.class));
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
