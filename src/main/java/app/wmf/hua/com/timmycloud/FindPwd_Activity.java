/*
 * Runs a two-step password reset screen. The first panel asks for a phone number and for a
 * four-digit code that the screen itself draws at random and shows on a button. A match hides that
 * panel and reveals the second one, while a mismatch draws a new code. The second panel checks
 * that the message code and both password fields are filled and that the passwords agree, and it
 * reports the result with a toast. Leaving by the back button or back key opens the login screen
 * with a slide-right animation and closes this one.
 */
package app.wmf.hua.com.timmycloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.wmf.hua.com.utils.SystemStyleUtils;
import app.wmf.hua.com.utils.ToastUtils;

public class FindPwd_Activity extends BaseActivity {

    private Button btBack;
    private EditText etPhone;
    private EditText etVerification;
    private Button btVerification;
    private Button btGetVerification;
    /**
     * Trimmed copies of the second panel's inputs, refreshed on each press of the change button.
     */
    private String MsgVerification;
    private EditText etMsgVerification;
    private String NewPassword;
    private EditText etNewPassword;
    private String ConfirmPassword;
    private EditText etConfirmPassword;
    private Button btChangePwd;
    /**
     * view1 holds the phone and code step and view2 the new-password step; only the first check
     * switches between them.
     */
    private LinearLayout view1;
    private LinearLayout view2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);

        //修改系统状态栏
        SystemStyleUtils.setStatusBarColor(FindPwd_Activity.this, R.color.black);

        initView();
        initControl();
    }


    private void initView() {
        btBack = (Button)findViewById(R.id.back);
        etMsgVerification = (EditText)findViewById(R.id.msgVerification);
        etNewPassword = (EditText)findViewById(R.id.newPassword);
        etConfirmPassword = (EditText)findViewById(R.id.confirmPassword);

        etVerification = (EditText)findViewById(R.id.verification);

        etPhone = (EditText)findViewById(R.id.phone);

        btGetVerification = (Button)findViewById(R.id.getVerification);

        btChangePwd = (Button)findViewById(R.id.changePwd);

        btVerification = (Button)findViewById(R.id.code);

        view1 = (LinearLayout)findViewById(R.id.view1);
        view2 = (LinearLayout)findViewById(R.id.view2);

        // Math.random() is in [0,1), so random*9+1 is in [1,10), and times 1000 it gives 1000 to
        // 9999 after the int cast; e.g. 0.5 gives 5.5*1000 = 5500. The same formula is used
        // wherever the code is redrawn.
        btVerification.setText(""+(int)((Math.random() *9 + 1) * 1000));

    }


    private void initControl(){

        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(FindPwd_Activity.this, Login_Activity.class);
                FindPwd_Activity.this.startActivity(intent);

                FindPwd_Activity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                FindPwd_Activity.this.finish();
            }
        });


        btGetVerification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-empty before comparing; the phone text is not checked
                // beyond that.
                if (etPhone.length() > 0 && etVerification.length() > 0) {

                    // The code is compared exactly as typed, so spaces around the digits count as
                    // a mismatch.
                    if (etVerification.getText().toString().equals(btVerification.getText().toString())) {

                        view1.setVisibility(View.GONE);
                        view2.setVisibility(View.VISIBLE);

                    }else {
                        ToastUtils.showMessage(getApplicationContext(),R.string.verification_code_error);
                        // A wrong guess replaces the shown code, so the next attempt must match
                        // the new one.
                        btVerification.setText(""+(int)((Math.random() *9 + 1) * 1000));
                    }

                }else {
                    ToastUtils.showMessage(getApplicationContext(),R.string.input_cannot_be_empty);
                }

            }
        });

        btChangePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MsgVerification = etMsgVerification.getText().toString().trim();
                NewPassword = etNewPassword.getText().toString().trim();
                ConfirmPassword = etConfirmPassword.getText().toString().trim();

                // Lengths are tested on the raw text, while the comparison below uses the trimmed
                // values, so spaces around a password do not cause a mismatch.
                if (etMsgVerification.length() > 0 && etNewPassword.length() > 0 && etConfirmPassword.length() > 0) {

                    if (NewPassword.equals(ConfirmPassword)) {

                        // Matching passwords only produce the success toast; the screen stays on
                        // the second panel.
                        ToastUtils.showMessage(getApplicationContext(),R.string.change_success);
                    }else {

                        ToastUtils.showMessage(getApplicationContext(),R.string.inconsistent_password);
                    }

                } else {
                    ToastUtils.showMessage(getApplicationContext(), R.string.input_cannot_be_empty);
                }

            }
        });

        btVerification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the code draws a fresh one, the same as after a wrong guess.
                btVerification.setText(""+(int)((Math.random() *9 + 1) * 1000));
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


    // 监听返回键，返回登录页
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        // Only the first back event of a held key triggers; returning true keeps the default back
        // handling from also running.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

            startActivity(new Intent(FindPwd_Activity.this, Login_Activity.class));
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
