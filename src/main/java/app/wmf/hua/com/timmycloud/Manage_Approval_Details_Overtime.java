/*
 * Shows one overtime approval record and lets the user approve it, reject it or forward it. Each
 * onResume starts GetData on a worker thread, which fetches the record by detailId and type from
 * the launching Intent's map, stores the text in the Data_ fields and keyId, and signals the
 * main-thread handler to fill the views. The checkboxes set passed, signin and signout, and
 * UploadData posts these with the remark and keyId. Forwarding also depends on keyId, so both
 * actions send 0 if used before the first fetch finishes.
 */
package app.wmf.hua.com.timmycloud;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.wmf.hua.com.bean.Bean;
import app.wmf.hua.com.utils.HttpUtils;
import app.wmf.hua.com.utils.LogUtils;
import app.wmf.hua.com.utils.SystemStyleUtils;
import app.wmf.hua.com.utils.TimerUtils;
import app.wmf.hua.com.utils.ToastUtils;

import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;

/**
 * 加班审批详情
 *
 */

public class Manage_Approval_Details_Overtime extends BaseActivity {

    /**
     * Container that is hidden when the record has already been approved; the other views stay
     * visible.
     */
    private LinearLayout llView;
    private Button btBack; // 后退
    private Button btUpload, btForwarding; // 提交, 转发
    private CheckBox cbPass, cbNotPass, cbSignIn, cbSignBack;
    private EditText etRemark;
    private TextView tvStaffName, tvStartTime, tvEndTime, tvTypeName, tvPassed;

    /**
     * type and detailId come only from the Intent map and are sent as query parameters to the
     * detail request.
     */
    private long type;
    /**
     * keyId is the record id returned by the detail request; it stays 0 until GetData succeeds and
     * is sent by both upload and forwarding.
     */
    private long detailId, keyId;
    private boolean isApproved;
    /**
     * passed is 1 for pass or 2 for not pass; signin and signout are 0 or 1 and start at 0 because
     * fields default to zero.
     */
    private long passed, signin, signout;

    private Bean myBean = Bean.getInstance();
    private ProgressDialog progressDialog;
    private Map<String, Object> map;

    /**
     * Written by the GetData worker thread just before it sends message 3, and read by the handler
     * when that message arrives.
     */
    private String Data_StaffName, Data_StartTime, Data_EndTime, Data_TypeName, Data_Passed;

    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) { // 显示加载框
                showProgressDialog((String) msg.obj);
            }

            if (msg.what == 2) { // 关闭加载框并提示
                cancleProgressDialog();
                ToastUtils.showMessage(Manage_Approval_Details_Overtime.this, (String) msg.obj);
            }

            if (msg.what == 3) {
                cancleProgressDialog();

                tvStaffName.setText(Data_StaffName);
                tvStartTime.setText(Data_StartTime);
                tvEndTime.setText(Data_EndTime);
                tvTypeName.setText(Data_TypeName);
                tvPassed.setText(Data_Passed);
            }
        };
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_approval_details_overtime);
        SystemStyleUtils.setStatusBarColor(this, R.color.black);

        Intent intent = getIntent();
        // With no extra, the default is true, so the container is hidden.
        isApproved = intent.getBooleanExtra("isApproved", true);
        map = (Map<String, Object>) intent.getSerializableExtra("Map");
        // The casts unbox Long values, so the map must hold Long objects; an Integer entry would
        // throw ClassCastException and stop onCreate.
        type = (long) map.get("type");
        detailId = (long) map.get("detailId");

         initView();
         initControl();
    }

    private void initView(){
        llView = (LinearLayout)findViewById(R.id.view);
        btBack = (Button)findViewById(R.id.back);
        btUpload = (Button)findViewById(R.id.upload);
        btForwarding = (Button)findViewById(R.id.forwarding);

        cbPass = (CheckBox)findViewById(R.id.pass);
        cbNotPass = (CheckBox)findViewById(R.id.notPass);
        cbSignIn = (CheckBox)findViewById(R.id.signIn);
        cbSignBack = (CheckBox)findViewById(R.id.signBack);

        etRemark = (EditText)findViewById(R.id.remark);

        tvStaffName = (TextView)findViewById(R.id.staffName);
        tvStartTime = (TextView)findViewById(R.id.startTime);
        tvEndTime = (TextView)findViewById(R.id.endTime);
        tvTypeName = (TextView)findViewById(R.id.typeName);
        tvPassed = (TextView)findViewById(R.id.passed);

        if (isApproved)
            llView.setVisibility(View.GONE);
    }

    private void initControl() {
        // Submitting without touching either choice therefore sends a pass.
        passed = 1; // 默认通过

        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Manage_Approval_Details_Overtime.this, Manage_Approval.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                Manage_Approval_Details_Overtime.this.finish();
            }
        });

        btForwarding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the original map, keyId and isApproved on to the forwarding screen so it
                // can identify the same record.
                Intent intent = new Intent(Manage_Approval_Details_Overtime.this, Manage_Approval_Forwarding.class);
                intent.putExtra("keyId", keyId);
                intent.putExtra("Map", (Serializable) map);
                intent.putExtra("isApproved", isApproved);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                Manage_Approval_Details_Overtime.this.finish();
            }
        });

        btUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UploadData();
            }
        });

        cbPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked box is forced back to checked, so clicking an already checked choice
                // cannot leave both boxes empty.
                cbPass.setChecked(true);
                cbNotPass.setChecked(false);
                passed = 1;
            }
        });

        cbNotPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbPass.setChecked(false);
                cbNotPass.setChecked(true);
                passed = 2;
            }
        });

        cbSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read after the click has toggled the box, so it matches the new
                // state.
                if (cbSignIn.isChecked())
                    signin = 1;
                else
                    signin = 0;
            }
        });

        cbSignBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cbSignBack.isChecked())
                    signout = 1;
                else
                    signout = 0;
            }
        });
    }

    /**
     * Runs the detail request off the main thread and reports every outcome through the handler.
     */
    private void GetData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, getResources().getString(R.string.login_tips_9)).sendToTarget();
                    // For example, with detailId 15 and type 2 the query becomes
                    // approveCenterDetail?detailId=15&type=2.
                    String URL_request = myBean.getServiceIP() + "/api/v1/admin/approveCenterDetail" + "?" +
                            "detailId=" + detailId +
                            "&type=" + type;
                    String response = HttpUtils.HttpGet(URL_request, myBean.getToken());
                    LogUtils.LogI(response);
                    JSONObject json = new JSONObject(response);
                    int result = json.getInt("result");
                    int errCode = json.getInt("errCode");
                    // The value is discarded, but getString throws JSONException if msg or data is
                    // missing, so such a reply ends in the generic catch with the login_tips_8
                    // toast even when result is not 200.
                    json.getString("msg");
                    String data = json.getString("data");

                    if (result == 200) {
                        json = new JSONObject(data);

                        keyId = json.getLong("id");
                        String jStaffName = json.getString("staffName");
                        String jStartTime = json.getString("startTime");
                        String jEndTime = json.getString("endTime");
                        String jTypeName = json.getString("typeName");
                        long jPassed = json.getLong("passed");

                        /**
                         * passed = 0 待审批
                         * passed = 1 已通过
                         * passed = 2 未通过
                         */
                        Data_StaffName = jStaffName;
                        Data_StartTime = TimerUtils.TimestamptoNormalTime(jStartTime);
                        Data_EndTime = TimerUtils.TimestamptoNormalTime(jEndTime);
                        Data_TypeName = jTypeName;
                        // Any other passed value leaves Data_Passed as it was, which is null on
                        // the first load.
                        if (jPassed == 0)
                            Data_Passed = getResources().getString(R.string.awaiting_approval);
                        else if (jPassed == 1)
                            Data_Passed = getResources().getString(R.string.passed);
                        else if (jPassed == 2)
                            Data_Passed = getResources().getString(R.string.not_pass);

                        // Message 3 is sent only after all Data_ fields are assigned, so the
                        // handler never sees a partly filled set.
                        handler.sendEmptyMessage(3);

                    } else if (errCode == 400002) { // token过期，重新登录获取
                        HttpUtils.ReLogin();
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    } else {
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();
                    }

                } catch (SocketTimeoutException e) { // 连接超时
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("SocketTimeoutException:" + e.getMessage());
                    e.printStackTrace();
                } catch (HttpHostConnectException e) { // 连接地址错误，可能由于断网
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("HttpHostConnectException:" + e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("Exception:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends the approval decision on a worker thread using the current passed, signin and signout
     * values, the remark and the signed-in user's id as approveId.
     */
    private void UploadData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, getResources().getString(R.string.submiting)).sendToTarget();

                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("id", keyId);
                    params.put("passed", passed);
                    params.put("signin", signin);
                    params.put("signout", signout);
                    // The remark text is read on the worker thread at send time, so edits made
                    // after tapping submit are not included.
                    params.put("remark", etRemark.getText().toString());
                    params.put("approveId", myBean.getUserID());

                    String URL_request = myBean.getServiceIP() + "/api/v1/admin/overtimeApprove";
                    String response = HttpUtils.HttpPost(URL_request, myBean.getToken(), params);

                    LogUtils.LogI(response);
                    JSONObject json = new JSONObject(response);
                    int result = json.getInt("result");
                    int errCode = json.getInt("errCode");
                    json.getString("msg");
                    json.getString("data");

                    // On success it toasts and returns to the approval list, finishing this
                    // screen.
                    if (result == 200) {
                        handler.obtainMessage(2, getResources().getString(R.string.submit_success)).sendToTarget();

                        Intent intent = new Intent(Manage_Approval_Details_Overtime.this, Manage_Approval.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                        Manage_Approval_Details_Overtime.this.finish();

                    } else if (errCode == 400002) { // token过期，重新登录获取
                        HttpUtils.ReLogin();
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    } else if (errCode == 200002) {
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_6)).sendToTarget();
                    } else {
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();
                    }
                } catch (SocketTimeoutException e) { // 连接超时
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("SocketTimeoutException:" + e.getMessage());
                    e.printStackTrace();
                } catch (HttpHostConnectException e) { // 连接地址错误，可能由于断网
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("HttpHostConnectException:" + e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("Exception:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Does nothing when no dialog is showing; clearing the reference makes the next show build a
     * new dialog.
     */
    private void cancleProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    private void showProgressDialog(String str_tips) {
        progressDialog = new ProgressDialog(Manage_Approval_Details_Overtime.this);
        progressDialog.setMessage(str_tips);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false); // 设置在点击Dialog外是否取消Dialog进度条
        // Returning false leaves every key event to the dialog's default handling.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        progressDialog.show();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        // GetData runs on every resume, not only the first, so the record is fetched again each
        // time the screen returns to the foreground.
        GetData();
        super.onResume();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The repeat count check makes a held back key act once; it then goes to the approval list
        // the same way as btBack.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            Intent intent = new Intent(Manage_Approval_Details_Overtime.this, Manage_Approval.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
