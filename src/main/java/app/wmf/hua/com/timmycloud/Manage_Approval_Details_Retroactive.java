/*
 * Shows one approval record fetched from the server and lets the current user pass or reject it,
 * with a remark. onCreate reads the "Map" extra for type and detailId, and every onResume starts
 * GetData on a new thread, which stores keyId and the display strings in fields and then posts
 * message 3 so the handler fills the text views on the main thread. UploadData posts keyId, the
 * chosen passed value and the remark, while forwarding hands keyId and the map to
 * Manage_Approval_Forwarding. Worker threads reach the UI through handler messages: 1 opens the
 * spinner, 2 closes it and shows a toast, 3 closes it and shows the data.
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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Manage_Approval_Details_Retroactive extends BaseActivity {
    /**
     * Shared instance that supplies the server address, the token and the current user id for both
     * requests.
     */
    private Bean myBean = Bean.getInstance();
    /**
     * Read from the intent with a default of true; when true, llView is hidden, and the value is
     * passed on unchanged when forwarding.
     */
    private boolean isApproved;
    private Map<String, Object> map;
    /**
     * keyId stays 0 until GetData succeeds, and it is the id sent by upload and forwarding;
     * detailId and type come from the map and build the detail query.
     */
    private long keyId, detailId, type;
    private ProgressDialog progressDialog;
    private LinearLayout llView;
    private Button btBack, btUpload, btForwarding;
    private CheckBox cbPass, cbNotPass;
    private EditText etRemark;
    private TextView tvStaffName, tvRetroactiveTime, tvRetroactiveAddress, tvTypeName, tvPassed;
    /**
     * Written by the GetData thread and read by the handler on message 3; if the server's passed
     * value is not 0, 1 or 2, Data_Passed keeps whatever it held before.
     */
    private String Data_StaffName, Data_RetroactiveTime, Data_RetroactiveAddress, Data_TypeName, Data_Passed;
    /**
     * Sent as "passed" on upload: 1 after tapping cbPass, 2 after tapping cbNotPass.
     */
    private long passed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_approval_details_retroactive);
        SystemStyleUtils.setStatusBarColor(this, R.color.black);

        Intent intent = getIntent();
        isApproved = intent.getBooleanExtra("isApproved", true);
        // The map must hold "type" and "detailId" as Long values; a missing key makes the unboxing
        // cast throw NullPointerException, and an Integer value makes it throw ClassCastException.
        map = (Map<String, Object>) intent.getSerializableExtra("Map");
        type = (long) map.get("type");
        detailId = (long) map.get("detailId");

        // initView must run first, because initControl attaches listeners to the views it looks
        // up.
        initView();
        initControl();
    }

    /**
     * 控件初始化
     */
    private void initView() {
        llView = findViewById(R.id.view);
        btBack = findViewById(R.id.back);
        btUpload = findViewById(R.id.upload);
        btForwarding = findViewById(R.id.forwarding);
        cbPass = findViewById(R.id.pass);
        cbNotPass = findViewById(R.id.notPass);
        etRemark = findViewById(R.id.remark);
        tvStaffName = findViewById(R.id.staffName);
        tvRetroactiveTime = findViewById(R.id.retroactiveTime);
        tvRetroactiveAddress = findViewById(R.id.retroactiveAddress);
        tvTypeName = findViewById(R.id.typeName);
        tvPassed = findViewById(R.id.passed);

        if (isApproved) {
            llView.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化控件操作
     */
    private void initControl() {
        // Upload sends 1 unless cbNotPass is tapped first.
        passed = 1;

        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Manage_Approval_Details_Retroactive.this, Manage_Approval.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
            }
        });

        // Forwarding sends keyId as it stands, so if it is tapped before GetData has finished, the
        // id sent is 0.
        btForwarding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Manage_Approval_Details_Retroactive.this, Manage_Approval_Forwarding.class);
                intent.putExtra("keyId", keyId);
                intent.putExtra("Map", (Serializable) map);
                intent.putExtra("isApproved", isApproved);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });

        btUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UploadData();
            }
        });

        // The two boxes act as a radio pair: each click sets both checked states outright, so
        // tapping a box that is already checked leaves it checked.
        cbPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cbPass.setChecked(true);
                cbNotPass.setChecked(false);
                passed = 1;
            }
        });
        cbNotPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cbPass.setChecked(false);
                cbNotPass.setChecked(true);
                passed = 2;
            }
        });
    }

    /**
     * 获取数据
     */
    private void GetData() {
        // The request runs on a new thread, and every outcome goes to the handler; message 1 goes
        // first so the spinner shows while the call is pending.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, getResources().getString(R.string.login_tips_9)).sendToTarget();

                    // For example, detailId 15 and type 3 give
                    // ".../api/v1/admin/approveCenterDetail?detailId=15&type=3", sent with the
                    // stored token.
                    String result = HttpUtils.HttpGet(myBean.getServiceIP() + "/api/v1/admin/approveCenterDetail?detailId=" +
                            String.valueOf(detailId) + "&type=" + String.valueOf(type), myBean.getToken());
                    LogUtils.LogI(result);
                    JSONObject jsonObject = new JSONObject(result);
                    int ServerResult = jsonObject.getInt("result");
                    int ServerErrCode = jsonObject.getInt("errCode");
                    // The value of "msg" is thrown away, but org.json getString throws when a key
                    // is absent, so a response without "msg" or "data" ends in the generic catch.
                    jsonObject.getString("msg");
                    String ServerData = jsonObject.getString("data");

                    if (ServerResult == 200) {
                        JSONObject objectData = new JSONObject(ServerData);
                        // Stored in the field so that later uploads and forwarding use the
                        // server's record id rather than detailId.
                        keyId = objectData.getLong("id");
                        String StaffName = objectData.getString("staffName");
                        String RetroactiveTime = objectData.getString("arriveTime");
                        String TypeName = objectData.getString("typeName");
                        long Passed = objectData.getLong("passed");

                        Data_StaffName = StaffName;
                        // The raw "arriveTime" string is converted by TimerUtils before display.
                        Data_RetroactiveTime = TimerUtils.TimestamptoNormalTime(RetroactiveTime);
                        Data_RetroactiveAddress = "";
                        Data_TypeName = TypeName;

                        // Maps the status code to a label: 0 gives awaiting_approval, 1 gives
                        // passed, 2 gives not_pass.
                        if (Passed == 0) {
                            Data_Passed = getResources().getString(R.string.awaiting_approval);
                        } else if (Passed == 1) {
                            Data_Passed = getResources().getString(R.string.passed);
                        } else if (Passed == 2) {
                            Data_Passed = getResources().getString(R.string.not_pass);
                        }

                        handler.sendEmptyMessage(3);
                    } else {
                        // Error code 400002 calls HttpUtils.ReLogin before the toast; any other
                        // code is appended to the tip text, so 500 shows login_tips_7 followed by
                        // 500.
                        if (ServerErrCode == 400002) {
                            HttpUtils.ReLogin();
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                        } else {
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + ServerErrCode).sendToTarget();
                        }
                    }
                } catch (java.net.SocketTimeoutException e) {
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("SocketTimeoutException:" + e.getMessage());
                    e.printStackTrace();
                } catch (org.apache.http.conn.HttpHostConnectException e) {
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
     * 上传数据
     */
    private void UploadData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Like GetData, this shows the spinner through message 1 before the blocking
                    // call.
                    handler.obtainMessage(1, getResources().getString(R.string.submiting)).sendToTarget();

                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("id", keyId);
                    params.put("passed", passed);
                    // The remark is read from the EditText on this worker thread at the moment of
                    // sending.
                    params.put("remark", etRemark.getText().toString());
                    // approveId is the logged-in user's id from the shared bean, not an id taken
                    // from the record.
                    params.put("approveId", myBean.getUserID());
                    String result = HttpUtils.HttpPost(myBean.getServiceIP() + "/api/v1/admin/supplementApprove", myBean.getToken(), params);
                    LogUtils.LogI(result);
                    JSONObject jsonObject = new JSONObject(result);
                    int ServerResult = jsonObject.getInt("result");
                    int ServerErrCode = jsonObject.getInt("errCode");
                    jsonObject.getString("msg");
                    jsonObject.getString("data");

                    // On success the toast is posted, and then this screen opens Manage_Approval
                    // and finishes itself.
                    if (ServerResult == 200) {
                        handler.obtainMessage(2, getResources().getString(R.string.submit_success)).sendToTarget();

                        Intent intent = new Intent(Manage_Approval_Details_Retroactive.this, Manage_Approval.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                        finish();
                    } else {
                        if (ServerErrCode == 400002) {
                            HttpUtils.ReLogin();
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                        } else if (ServerErrCode == 200002) {
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_6)).sendToTarget();
                        } else {
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + ServerErrCode).sendToTarget();
                        }
                    }
                } catch (java.net.SocketTimeoutException e) {
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("SocketTimeoutException:" + e.getMessage());
                    e.printStackTrace();
                } catch (org.apache.http.conn.HttpHostConnectException e) {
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
     * 关闭进度条
     */
    private void cancleProgressDialog() {
        // Closes the dialog only if it is showing and then drops the reference, so a second
        // message 2 or 3 does nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * 进度条
     */
    private void showProgressDialog(String strText) {
        // A new dialog is built on each call and replaces the field, so only the latest one can be
        // closed by cancleProgressDialog.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(strText);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // A touch outside the dialog does not close it; the key listener returns false, so keys
        // get the dialog's default handling.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                return false;
            }
        });
        progressDialog.show();
    }

    /**
     * 消息接收器
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Each code is checked on its own; codes other than 1, 2 and 3 are ignored.
            if (msg.what == 1) {
                showProgressDialog((String) msg.obj);
            }

            if (msg.what == 2) {
                cancleProgressDialog();

                // The toast text is whatever string the worker put in msg.obj, including an error
                // code appended to it.
                ToastUtils.showMessage(Manage_Approval_Details_Retroactive.this, (String) msg.obj);
            }

            if (msg.what == 3) {
                cancleProgressDialog();

                tvStaffName.setText(Data_StaffName);
                tvRetroactiveTime.setText(Data_RetroactiveTime);
                tvRetroactiveAddress.setText(Data_RetroactiveAddress);
                tvTypeName.setText(Data_TypeName);
                tvPassed.setText(Data_Passed);
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The detail is fetched again on every resume, so returning to this screen reloads it and
        // shows the spinner once more.
        GetData();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only the first back press, with a repeat count of 0, is handled here; it leaves for
     * Manage_Approval the same way the back button does, and other keys or repeats go to the
     * default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            Intent intent = new Intent(Manage_Approval_Details_Retroactive.this, Manage_Approval.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
