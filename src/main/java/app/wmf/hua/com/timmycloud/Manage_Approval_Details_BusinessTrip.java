/*
 * Shows one business-trip approval record and lets the approver pass or reject it, with a remark.
 * onCreate reads the "isApproved" flag and the "Map" extra (detailId, type), initView binds views,
 * and initControl wires the buttons. Each onResume runs GetData on a worker thread, which stores
 * the record's id and display strings, then posts message 3 so the handler fills the views on the
 * main thread. Submit runs UploadData, which posts keyId, passed and the remark, then returns to
 * Manage_Approval. The handler's codes are 1 (show progress), 2 (close progress and toast) and 3
 * (close progress and fill views).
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
 * 出差
 */

public class Manage_Approval_Details_BusinessTrip extends BaseActivity {
    // 全局变量
    private long keyId;// 单据id
    /**
     * detailId and type come from the "Map" extra and form the query string of the detail request
     * in GetData.
     */
    private long detailId;
    private long type;
    /**
     * Defaults to true when the extra is missing, which hides the action area in initView.
     */
    private boolean isApproved; // true.已审批  false.未审批
    /**
     * Received from the previous page and handed unchanged to the forwarding page.
     */
    private Map<String, Object> map;
    /**
     * Decision sent as "passed" in UploadData: 1 means pass, 2 means not pass; the detail response
     * also uses 0 for awaiting approval.
     */
    private long passed;
    // 组件
    private Button btBack;
    private Button btUpload;
    private Button btForwarding;
    private CheckBox cbPass;
    private CheckBox cbNotPass;
    private EditText etRemark;
    /**
     * Container that initView hides for records already approved.
     */
    private LinearLayout llView;
    private TextView tvStaffName;
    private TextView tvStartTime;
    private TextView tvEndTime;
    private TextView tvTypeName;
    private TextView tvPassed;
    // 组件赋值
    private String Data_StaffName;
    private String Data_StartTime;
    private String Data_EndTime;
    private String Data_TypeName;
    private String Data_Passed;

    /**
     * showProgressDialog replaces this reference with a new dialog; cancleProgressDialog cancels
     * whichever dialog it currently holds.
     */
    private ProgressDialog progressDialog;
    /**
     * Shared singleton that supplies the server address, token and user id for both requests.
     */
    private Bean myBean = Bean.getInstance();

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and is the only place the worker threads' results touch views.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showProgressDialog((String) msg.obj);
            }
            // Used for success and for every failure message; it closes any progress dialog before
            // showing the text.
            if (msg.what == 2) {
                cancleProgressDialog();
                ToastUtils.showMessage(Manage_Approval_Details_BusinessTrip.this, (String) msg.obj);
            }
            if (msg.what == 3) {
                cancleProgressDialog();
                tvStaffName.setText(Data_StaffName);
                tvStartTime.setText(Data_StartTime);
                tvEndTime.setText(Data_EndTime);
                tvTypeName.setText(Data_TypeName);
                tvPassed.setText(Data_Passed);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_approval_details_businesstrip);

        // 设置状态栏颜色
        SystemStyleUtils.setStatusBarColor(this, R.color.black);
        // 接收前一页面的传值
        Intent intent = getIntent();
        isApproved = intent.getBooleanExtra("isApproved", true);
        // The "type" and "detailId" entries must be Long values; a missing entry fails when
        // unboxed on the next lines.
        map = (Map<String, Object>) intent.getSerializableExtra("Map");
        type = (long) map.get("type");
        detailId = (long) map.get("detailId");

        initView();
        initControl();
    }

    /**
     * Must run after setContentView so the ids resolve in the inflated layout.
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
        tvStartTime = findViewById(R.id.startTime);
        tvEndTime = findViewById(R.id.endTime);
        tvTypeName = findViewById(R.id.typeName);
        tvPassed = findViewById(R.id.passed);
        // 已审批隐藏按钮
        if (isApproved) {
            llView.setVisibility(View.GONE);
        }
    }

    private void initControl() {
        // Starts as pass, so submitting without touching either checkbox sends 1.
        passed = 1;
        // 返回
        btBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Back returns to the approval list and finishes this page instead of only popping
                // it.
                Intent intent = new Intent(Manage_Approval_Details_BusinessTrip.this, Manage_Approval.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);// 页面切换动画
                finish();
            }
        });
        // 转发
        btForwarding.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Manage_Approval_Details_BusinessTrip.this, Manage_Approval_Forwarding.class);
                // keyId stays 0 until GetData has succeeded at least once.
                intent.putExtra("keyId", keyId);
                intent.putExtra("Map", (Serializable) map);
                intent.putExtra("isApproved", isApproved);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);// 页面切换动画
                finish();
            }
        });
        // 提交
        btUpload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 上传数据
                UploadData();
            }
        });
        // cbPass cbNotPass 互斥逻辑
        cbPass.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A click has already toggled the clicked box, so both states are set explicitly;
                // this keeps exactly one box checked and passed in step with it.
                cbPass.setChecked(true);
                cbNotPass.setChecked(false);
                passed = 1;
            }
        });
        cbNotPass.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cbPass.setChecked(false);
                cbNotPass.setChecked(true);
                passed = 2;
            }
        });
    }

    /**
     * Fetches the record on a new thread, showing a progress dialog through message 1 first and
     * reporting the outcome through message 3 or 2.
     */
    private void GetData() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // 进度框
                    handler.obtainMessage(1, getResources().getString(R.string.login_tips_9)).sendToTarget();

                    // For example detailId 15 and type 3 give
                    // "<serviceIP>/api/v1/admin/approveCenterDetail?detailId=15&type=3".
                    String strUrl = myBean.getServiceIP() + "/api/v1/admin/approveCenterDetail?detailId=" + detailId + "&type=" + type;
                    String result = HttpUtils.HttpGet(strUrl, myBean.getToken());
                    LogUtils.LogI(result);
                    JSONObject jsonResult = new JSONObject(result);

                    // "result" 200 means success; otherwise errCode chooses the message shown.
                    int status = jsonResult.getInt("result");
                    int errCode = jsonResult.getInt("errCode");
                    String msg = jsonResult.getString("msg");
                    String data = jsonResult.getString("data");

                    if (status == 200) {
                        // 更新页面
                        JSONObject jsonData = new JSONObject(data);

                        // The record id is what UploadData sends as "id" and what the forward
                        // button passes on.
                        keyId = jsonData.getLong("id");   // 单据keyId

                        String staffName = jsonData.getString("staffName");
                        String startTime = jsonData.getString("startTime");
                        String endTime = jsonData.getString("endTime");
                        String typeName = jsonData.getString("typeName");
                        long Passed = jsonData.getLong("passed");

                        Data_StaffName = staffName;
                        Data_StartTime = TimerUtils.TimestamptoNormalTime(startTime);
                        Data_EndTime = TimerUtils.TimestamptoNormalTime(endTime);
                        Data_TypeName = typeName;
                        // Any other passed value leaves Data_Passed as it was, which is null on
                        // the first load.
                        if (Passed == 0) {
                            Data_Passed = getResources().getString(R.string.awaiting_approval);
                        } else if (Passed == 1) {
                            Data_Passed = getResources().getString(R.string.passed);
                        } else if (Passed == 2) {
                            Data_Passed = getResources().getString(R.string.not_pass);
                        }
                        // The views are filled by the handler because this code runs off the main
                        // thread.
                        handler.sendEmptyMessage(3);
                    } else {
                        // 400002 triggers HttpUtils.ReLogin, then shows the same text used for
                        // connection failures.
                        if (errCode == 400002) {
                            // 尝试重新登录
                            HttpUtils.ReLogin();
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                        } else {
                            // Other codes are appended to the text, so errCode 500001 shows
                            // login_tips_7 followed by 500001.
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // 服务器连接失败
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("SocketTimeoutException:" + e.getMessage());
                    e.printStackTrace();
                } catch (HttpHostConnectException e) {
                    // 服务器连接失败
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("HttpHostConnectException:" + e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    // Any other failure, such as a missing JSON key or a malformed body, shows the
                    // same message as a lost connection.
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("Exception:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Submits the decision on a new thread; keyId must already be set by GetData.
     */
    private void UploadData() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // 进度框
                    handler.obtainMessage(1, getResources().getString(R.string.submiting)).sendToTarget();

                    // This local map shadows the field, so the extra received from the previous
                    // page is left untouched.
                    Map<String, Object> map = new HashMap<>();
                    map.put("id", keyId);
                    map.put("passed", passed);
                    // The remark is read when the worker thread runs, and an empty remark is sent
                    // as an empty string.
                    map.put("remark", etRemark.getText().toString());
                    map.put("approveId", myBean.getUserID());

                    String strUrl = myBean.getServiceIP() + "/api/v1/admin/tripApprove";
                    String result = HttpUtils.HttpPost(strUrl, myBean.getToken(), map);
                    LogUtils.LogI(result);
                    JSONObject jsonResult = new JSONObject(result);

                    int status = jsonResult.getInt("result");
                    int errCode = jsonResult.getInt("errCode");
                    String msg = jsonResult.getString("msg");
                    String data = jsonResult.getString("data");

                    if (status == 200) {
                        // 弹窗 跳转页面
                        handler.obtainMessage(2, getResources().getString(R.string.submit_success)).sendToTarget();

                        // 页面跳转
                        Intent intent = new Intent(Manage_Approval_Details_BusinessTrip.this, Manage_Approval.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);// 页面切换动画
                        finish();
                    } else {
                        if (errCode == 400002) {
                            // 尝试重新登录
                            HttpUtils.ReLogin();
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                        } else if (errCode == 200002) {
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_6)).sendToTarget();
                        } else {
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // 服务器连接失败
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("SocketTimeoutException:" + e.getMessage());
                    e.printStackTrace();
                } catch (HttpHostConnectException e) {
                    // 服务器连接失败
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

    // 关闭进度框
    private void cancleProgressDialog() {
        // Clearing the reference after cancelling keeps a later call from cancelling the same
        // dialog twice.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    // 进度框
    private void showProgressDialog(String msg) {
        // A new spinner dialog is built on every call rather than reused.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // 点击进度框外部不能取消
        progressDialog.setCanceledOnTouchOutside(false);
        // 按键事件不拦截，交由默认处理
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Returning false leaves every key event to the dialog's default handling.
                return false;
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The record is fetched again on every resume, so returning to this page reloads the data.
        GetData();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // 监听系统返回按钮
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Checking the repeat count means a held key does nothing beyond its first press, and back
        // leads to the approval list.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent intent = new Intent(this, Manage_Approval.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            finish();
            return true;
        }
        // Keys other than a first back press get the default behaviour.
        return super.onKeyDown(keyCode, event);
    }
}
