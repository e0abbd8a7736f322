/*
 * Runs the sign-in screen. On start it picks a server base address and logo from the saved
 * language choice, refills the last saved name and password, and shows the device identifier once
 * phone-state permission is granted. Tapping login checks the fields, saves them and starts a
 * background thread that sends a GET request with the name and an MD5 hash of the password. That
 * thread parses the JSON reply into the shared Bean singleton and posts results to a Handler,
 * which drives the progress dialog, error toasts and the move to the home screen. The language
 * dialog saves a new choice, rewrites the refresh-widget texts and restarts this screen.
 */
package app.wmf.hua.com.timmycloud;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.wmf.hua.com.bean.Bean;
import app.wmf.hua.com.utils.HttpUtils;
import app.wmf.hua.com.utils.LocalManageUtil;
import app.wmf.hua.com.utils.LogUtils;
import app.wmf.hua.com.utils.SPUtil;
import app.wmf.hua.com.utils.SecretUtils;
import app.wmf.hua.com.utils.SystemStyleUtils;
import app.wmf.hua.com.utils.ToastUtils;

import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;

public class Login_Activity extends BaseActivity {
    /**
     * Private preferences file holding the "LoginName" and "Password" keys, written through editor
     * on a valid login tap and read back in initView.
     */
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    private Button btLogin;
    private TextView tvFindPassword,tvRegister,tvLanguage,tvLogo,tvVersion,tvDevice;
    private EditText etLoginName,etPassword;
    /**
     * Shared singleton: initView and the language buttons write the server base address,
     * LoginThread reads it to build the URL, then stores the session fields after a successful
     * login.
     */
    private Bean myBean = Bean.getInstance();
    /**
     * Null whenever no progress dialog is tracked; showProgressDialog creates it and
     * cancleProgressDialog resets it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        SystemStyleUtils.setStatusBarColor(this, R.color.black);
        // initView must run before initControl, because the listeners are attached to views that
        // initView looks up.
        initView();
        initControl();
    }

    private void initView() {
        settings = getSharedPreferences("TimmyCloud", Context.MODE_PRIVATE);
        editor = settings.edit();
        btLogin = (Button) findViewById(R.id.login);
        tvLogo = (TextView) findViewById(R.id.logo);
        tvLanguage = (TextView) findViewById(R.id.language);
        tvFindPassword = (TextView) findViewById(R.id.findPassword);
        tvRegister = (TextView) findViewById(R.id.register);
        etLoginName = (EditText) findViewById(R.id.loginName);
        etPassword = (EditText) findViewById(R.id.password);
        tvVersion = (TextView) findViewById(R.id.version);
        tvDevice = (TextView) findViewById(R.id.device);

        LogUtils.LogI("当前语言是：" + SPUtil.getInstance(this).getSelectLanguage());
        //-----当前语言是1不弹窗直接换LOGO-----
        if(SPUtil.getInstance(this).getSelectLanguage() == 1) {
            tvLogo.setBackgroundResource(R.mipmap.logo2);

            myBean.setServiceIP("http://203.0.113.10");

            //-----当前语言是2不弹窗直接换LOGO-----
        }else if(SPUtil.getInstance(this).getSelectLanguage() == 2) {
            tvLogo.setBackgroundResource(R.mipmap.logo4);
            myBean.setServiceIP("http://203.0.113.10:82");
        }else if(SPUtil.getInstance(this).getSelectLanguage() == 0) {
            //-----当前语言是0时按界面文字换LOGO-----
            if(tvLanguage.getText().toString().equals("语言")) {
                tvLogo.setBackgroundResource(R.mipmap.logo2);
                myBean.setServiceIP("http://203.0.113.10");

            } else {
                tvLogo.setBackgroundResource(R.mipmap.logo4);
                myBean.setServiceIP("http://203.0.113.10:82");
            }
        }

        // Appends the version name to the label text that comes from the layout.
        tvVersion.setText(tvVersion.getText().toString()+ SystemStyleUtils.getVersionName(this));

        // With no saved entry getString returns null, and setText(null) leaves the field empty.
        etLoginName.setText(settings.getString("LoginName", null));
        etPassword.setText(settings.getString("Password", null));

        //获取IMEI，先判断权限

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            // The request is sent only when no rationale is due; otherwise nothing is asked and
            // the device label keeps its text without an identifier. Request code 100 is matched
            // in onRequestPermissionsResult.
            if (! ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE))
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 100);
            }
        }
        else
        {
            tvDevice.setText(tvDevice.getText().toString() + SystemStyleUtils.getIMEI(this));
        }

    }

    private void initControl() {
        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-empty and the password at least 6 characters long: an
                // empty field gives login_tips_2, and a 5-character password gives login_tips_1.
                // The name is stored trimmed, but the request uses the untrimmed text.
                if(etLoginName.length() > 0 && etPassword.length() > 0) {
                    if(etPassword.length() >= 6) {
                        editor.putString("LoginName", etLoginName.getText().toString().trim());
                        editor.putString("Password", etPassword.getText().toString());
                        editor.commit();
                        // Only the MD5 hash of the password is passed on, so the request and the
                        // Bean carry the hash rather than the typed text.
                        LoginThread(etLoginName.getText().toString(), SecretUtils.md5(etPassword.getText().toString()));
                    } else {
                        ToastUtils.showMessage(Login_Activity.this, R.string.login_tips_1);
                    }
                } else {
                    ToastUtils.showMessage(Login_Activity.this, R.string.login_tips_2);
                }

            }
        });

        //找回密码
        tvFindPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Login_Activity.this, FindPwd_Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                // finish removes this screen, so pressing back on the next screen does not return
                // here.
                finish();
            }
        });

        //注册
        tvRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Login_Activity.this, Register_Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });

        tvLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });


    }

    private final NotLeakHandler mHandler = new NotLeakHandler(this);
    /**
     * Created as a field initializer while the activity is built on the main thread, so every
     * message it handles runs on the UI thread. Code 1 shows a progress dialog with obj as text, 2
     * closes it and toasts obj, 3 closes it and opens the home screen; other codes are ignored.
     */
    private class NotLeakHandler extends Handler {

        private WeakReference<Login_Activity> mWeakReference;

        public NotLeakHandler(Login_Activity activity) {
            mWeakReference = new WeakReference<Login_Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final Login_Activity activity = mWeakReference.get();
            // Drops messages that arrive after the screen is finishing or destroyed, so no dialog
            // or navigation is attempted on a screen that is going away.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            if (msg.what == 1) {
                showProgressDialog(msg.obj.toString());
            }
             else if (msg.what == 2) {
                cancleProgressDialog();
                ToastUtils.showMessage(Login_Activity.this, msg.obj.toString());
            } else if (msg.what == 3) {
                cancleProgressDialog();
                Intent intent = new Intent(Login_Activity.this, Home_Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        }
    }

    /**
     * Does the network work off the main thread; every UI change goes through mHandler as codes 1,
     * 2 or 3.
     */
    private void LoginThread(final String loginName, final String password) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    mHandler.obtainMessage(1, getResources().getString(R.string.login_tips_3)).sendToTarget();

                    // Delays the request by one second after the progress message is posted.
                    Thread.sleep(1000);

                    // Builds base + "/api/v1/login?mobile=<name>&password=<hash>". Only the name
                    // is URL-encoded; for example "a b" is sent as "a+b".
                    String result = HttpUtils.HttpGet(myBean.getServiceIP()+ "/api/v1/login?mobile=" + URLEncoder.encode(loginName, "UTF-8") + "&password=" + password, null);

                    // A null reply gives the same login_tips_8 message as the network failures
                    // below.
                    if (result != null) {
                        JSONObject jsoObj = new JSONObject(result);
                        // Each getInt/getString throws JSONException when its key is missing,
                        // including "msg", whose value is read and discarded; the generic catch
                        // then reports login_tips_8.
                        int result1 = jsoObj.getInt("result");
                        int errCode = jsoObj.getInt("errCode");
                        jsoObj.getString("msg");
                        String data = jsoObj.getString("data");
                        // Success requires "result" to equal 200. Otherwise errCode picks a
                        // message, and an unlisted code is appended to login_tips_7; for example
                        // errCode 123 shows that text followed by "123".
                        if (result1 == 200) {
                            JSONObject jsoObj1 = new JSONObject(data);
                            String token = jsoObj1.getString("token");
                            int id = jsoObj1.getInt("id");
                            String name = jsoObj1.getString("name");
                            boolean showContact = jsoObj1.getBoolean("showContact");
                            boolean senior = jsoObj1.getBoolean("senior");
                            boolean doorPerm = jsoObj1.getBoolean("doorPerm");

                            // The Bean is filled before code 3 is sent, so the home screen already
                            // finds the token and user data when it starts.
                            myBean.setToken(token);
                            myBean.setUserID(id);
                            myBean.setUserName(name);
                            myBean.setLoginName(loginName);
                            myBean.setLoginPassword(password);
                            myBean.setShowContact(showContact);
                            myBean.setSenior(senior);
                            myBean.setDoorPerm(doorPerm);

                            mHandler.sendEmptyMessage(3);

                        } else if (errCode == 100001) {
                            mHandler.obtainMessage(2, getResources().getString(R.string.login_tips_4)).sendToTarget();
                        } else if (errCode == 200001) {
                            mHandler.obtainMessage(2, getResources().getString(R.string.login_tips_5)).sendToTarget();
                        } else if (errCode == 200002) {
                            mHandler.obtainMessage(2, getResources().getString(R.string.login_tips_6)).sendToTarget();
                        } else {
                            mHandler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();
                        }

                    } else {
                        mHandler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    }

                } catch (SocketTimeoutException e) {
                    mHandler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("SocketTimeoutException:" + e.getMessage());
                    e.printStackTrace();
                } catch (HttpHostConnectException e) {
                    mHandler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("HttpHostConnectException:" + e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    mHandler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("Exception:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //设备获取电话权限回调
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a grant the identifier is appended to the device label. A denial leaves the label
        // unchanged, because the rationale call's result is not used.
        if(requestCode == 100){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                tvDevice.setText(tvDevice.getText().toString() + SystemStyleUtils.getIMEI(this));
            }
            else
            {
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE);
            }
        }
    }

        /**
         * Each button sets a server address, saves the language number (1 or 2), updates the
         * refresh texts, then restarts this screen so it is rebuilt under the new choice.
         */
        private void showDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_language);
        final Button chinese = (Button) dialog.findViewById(R.id.chinese);
        final Button english = (Button) dialog.findViewById(R.id.english);


        //bt监听
        chinese.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myBean.setServiceIP("http://203.0.113.10");
                LocalManageUtil.saveSelectLanguage(Login_Activity.this,1);/*如果点击了"中文，为1"*/
                setClassicsLanguage(1);/*下拉，上拉加载的语言的修改*/
                // Launching a fresh instance and finishing this one makes initView run again with
                // the newly saved language.
                Intent intent = new Intent(Login_Activity.this, Login_Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
                // Dismissed after finish so the dialog window does not outlive the finished
                // screen.
                dialog.dismiss();
            }
        });
        //bt监听
        english.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myBean.setServiceIP("http://203.0.113.10/en");
                LocalManageUtil.saveSelectLanguage(Login_Activity.this,2);/*如果点击了"英文，为2"*/
                setClassicsLanguage(2);
                /*下拉，上拉加载的语言的修改*/
                Intent intent = new Intent(Login_Activity.this, Login_Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 取消进度框
     */
    private void cancleProgressDialog() {
        // The reference is cleared only when the dialog is showing; a dialog that exists but is
        // hidden stays referenced.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * 显示进度框
     */
    private void showProgressDialog(String tips) {
        // Closing any current dialog first keeps repeated code-1 messages from stacking dialogs.
        cancleProgressDialog();
        progressDialog = new ProgressDialog(Login_Activity.this);
        progressDialog.setMessage(tips);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Touches outside do not close the dialog. The key listener returns false, so keys such as
        // back still get the dialog's default handling.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        progressDialog.show();
    }

    //修改下拉刷新和上拉加载更多的语言
    private void setClassicsLanguage(int language) {
        // These are static fields of the library classes, so the change applies to every refresh
        // header and footer created afterwards across the app. Chinese header texts are literals,
        // while Chinese footer texts come from string resources; any value other than 1 or 2
        // changes nothing.
        if (language == 1) {
            //下拉刷新
            ClassicsHeader.REFRESH_HEADER_PULLDOWN = "下拉可以刷新";
            ClassicsHeader.REFRESH_HEADER_REFRESHING = "正在刷新...";
            ClassicsHeader.REFRESH_HEADER_LOADING = "正在加载...";
            ClassicsHeader.REFRESH_HEADER_RELEASE = "释放立即刷新";
            ClassicsHeader.REFRESH_HEADER_FINISH = "刷新完成";
            ClassicsHeader.REFRESH_HEADER_FAILED = "刷新失败";
            ClassicsHeader.REFRESH_HEADER_LASTTIME = "上次更新 MM-dd HH:mm";

            //上拉加载更多
            ClassicsFooter.REFRESH_FOOTER_PULLUP = getResources().getString(R.string.REFRESH_FOOTER_PULLUP);
            ClassicsFooter.REFRESH_FOOTER_RELEASE = getResources().getString(R.string.REFRESH_FOOTER_RELEASE);
            ClassicsFooter.REFRESH_FOOTER_LOADING = getResources().getString(R.string.REFRESH_FOOTER_LOADING);
            ClassicsFooter.REFRESH_FOOTER_REFRESHING = getResources().getString(R.string.REFRESH_FOOTER_REFRESHING);
            ClassicsFooter.REFRESH_FOOTER_FINISH = getResources().getString(R.string.REFRESH_FOOTER_FINISH);
            ClassicsFooter.REFRESH_FOOTER_FAILED = getResources().getString(R.string.REFRESH_FOOTER_FAILED);
            ClassicsFooter.REFRESH_FOOTER_ALLLOADED = getResources().getString(R.string.REFRESH_FOOTER_ALLLOADED);
        } else if (language == 2) {
            //下拉刷新
            ClassicsHeader.REFRESH_HEADER_PULLDOWN = "Pull-down refreshes";
            ClassicsHeader.REFRESH_HEADER_REFRESHING = "onRefresh";
            ClassicsHeader.REFRESH_HEADER_LOADING = "Loading";
            ClassicsHeader.REFRESH_HEADER_RELEASE = "Release immediately refresh";
            ClassicsHeader.REFRESH_HEADER_FINISH = "Refresh to complete";
            ClassicsHeader.REFRESH_HEADER_FAILED = "Refresh the failure";
            ClassicsHeader.REFRESH_HEADER_LASTTIME = "MM-dd HH:mm";

            //上拉加载更多
            ClassicsFooter.REFRESH_FOOTER_PULLUP = "Pull up loads more";
            ClassicsFooter.REFRESH_FOOTER_RELEASE = "Release and load immediately";
            ClassicsFooter.REFRESH_FOOTER_LOADING = "Loading";
            ClassicsFooter.REFRESH_FOOTER_REFRESHING = "onRefresh";
            ClassicsFooter.REFRESH_FOOTER_FINISH = "Load completed";
            ClassicsFooter.REFRESH_FOOTER_FAILED = "Load fail";
            ClassicsFooter.REFRESH_FOOTER_ALLLOADED = "Complete loading";
        }
    }

    /**
     * The lifecycle overrides below only call through to the superclass.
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

}
