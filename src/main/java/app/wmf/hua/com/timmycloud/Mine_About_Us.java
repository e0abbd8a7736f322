/*
 * Shows the about screen: an icon chosen by the saved language, a phone entry, and an update
 * entry. Tapping the phone checks the call-phone permission, then either shows a toast, requests
 * the permission, or opens a confirmation dialog whose confirm button opens the dialer. The back
 * button and the back key both open the profile screen explicitly and finish this one. The update
 * entry only shows a toast saying the app is already at the newest version.
 */
package app.wmf.hua.com.timmycloud;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.wmf.hua.com.utils.SPUtil;
import app.wmf.hua.com.utils.SystemStyleUtils;
import app.wmf.hua.com.utils.ToastUtils;

/**
 * 关于我们
 */

public class Mine_About_Us extends BaseActivity {

    private Button btBack;
    private TextView tvPhone,tvIcon;
    private LinearLayout llUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 界面初始化
        setContentView(R.layout.mine_about_us);
        SystemStyleUtils.setStatusBarColor(Mine_About_Us.this,R.color.black);
        // 初始化控件
        initView();
        // 初始化控件监听及绑定
        initControl();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        btBack = (Button)findViewById(R.id.back);
        tvPhone = (TextView) findViewById(R.id.phone);
        tvIcon = (TextView) findViewById(R.id.icon);
        // The icon choice below runs here, once at creation, so a language change takes effect
        // only when the screen is rebuilt.
        llUpdate = (LinearLayout) findViewById(R.id.update);

        // Language value 1 selects icon2 and 2 selects icon4; any other value keeps the layout's
        // own background.
        if(SPUtil.getInstance(Mine_About_Us.this).getSelectLanguage()==1){
            tvIcon.setBackgroundResource(R.mipmap.icon2);
        }else if(SPUtil.getInstance(Mine_About_Us.this).getSelectLanguage()==2){
            tvIcon.setBackgroundResource(R.mipmap.icon4);
        }
    }

    /**
     * 初始化控件监听及绑定
     */
    private void initControl() {
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent( Mine_About_Us.this, Mine_Activity.class);
                startActivity(intent); //执行
                // 设置进出动画
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

                finish();// 销毁此Activity
            }
        });

        tvPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 判断权限
                int checkCallPhonePermission = ContextCompat.checkSelfPermission(Mine_About_Us.this,
                        Manifest.permission.CALL_PHONE);
                // Three outcomes: permission granted shows the dialog; a denied permission for
                // which a rationale is due shows only a toast and asks nothing; otherwise the
                // system prompt is shown with request code 100, and the tap then ends without a
                // dialog.
                if (checkCallPhonePermission != PackageManager.PERMISSION_GRANTED) { // 如果用户没有给予权限
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            Mine_About_Us.this, Manifest.permission.CALL_PHONE)) {
                        ToastUtils.showMessage(Mine_About_Us.this, "电话权限已被禁止");
                    } else {
                        ActivityCompat
                                .requestPermissions(
                                        Mine_About_Us.this,
                                        new String[]{Manifest.permission.CALL_PHONE},
                                        100);
                    }
                } else {
                    // 显示确认框
                    showNormalDialog("提示", "400-000-0000",
                            "您确定拨打此电话吗？");
                }
            }
        });

        llUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtils.showMessage(Mine_About_Us.this, getResources().getString(R.string.now_is_newest_version));
            }
        });
    }

    // 显示拨打电话确认框
    private void showNormalDialog(String title, String phone, String message) {

        // A new dialog is built on each tap; its views come from R.layout.dialog, so the ids used
        // below must exist in that layout.
        final Dialog dialog = new Dialog(Mine_About_Us.this);
        dialog.setContentView(R.layout.dialog);

        TextView tvPhone = (TextView)dialog.findViewById(R.id.phone);
        TextView tvTitle = (TextView)dialog.findViewById(R.id.title);
        TextView tvMessage = (TextView)dialog.findViewById(R.id.message);
        Button btSure = (Button) dialog.findViewById(R.id.sure);
        Button btCancle = (Button) dialog.findViewById(R.id.cancle);

        tvTitle.setText(title);
        tvPhone.setText(phone);
        tvMessage.setText(message);

        btSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //用intent启动拨打电话，号码取自界面上的电话控件
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // Mine_About_Us.this.tvPhone names the activity field, not the dialog's local
                // tvPhone, so the dialled number is the screen's phone text. ACTION_DIAL opens the
                // dialer with the number filled in and does not place the call.
                intent.setData(Uri.parse("tel:" + Mine_About_Us.this.tvPhone.getText().toString()));
                startActivity(intent);
                dialog.dismiss();
            }
        });
        btCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Outside touches do not close it, so only the two buttons or the back key dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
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
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            // Like the back button, this starts the profile screen and then finishes, so both
            // exits lead to the same place.
            startActivity(new Intent( Mine_About_Us.this, Mine_Activity.class)); //执行
            // 设置进出动画
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

            finish();// 销毁此Activity
            return true;
        }

        // Keys other than a first back press keep their default behaviour.
        return super.onKeyDown(keyCode, event);
    }

}
