/*
 * Shows one leave request from the approval list and lets the approver pass or reject it with a
 * remark. The launching Intent supplies a Map holding "type" and "detailId", plus an "isApproved"
 * flag. On each onResume, GetData fetches the detail on a worker thread, stores formatted strings
 * and the server record id (keyId) in fields, and posts message 3 so the handler fills the text
 * views on the UI thread. UploadData posts keyId, the chosen passed value and the remark on
 * another thread. Both threads talk to the UI only through handler codes 1 (show spinner), 2
 * (close spinner and toast) and 3 (close spinner and fill views).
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

public class Manage_Approval_Details_Vacate extends BaseActivity {

    /**
     * Shared singleton that supplies the server address, the token and the current user id for
     * every request made here.
     */
    private Bean myBean = Bean.getInstance(); // Initialize shared data
    /**
     * detailId comes from the Intent, while keyId is the record id returned by the server; keyId
     * stays 0 until a GetData call succeeds, and both UploadData and forwarding send it.
     */
    private long detailId,keyId;

    /**
     * type is forwarded unchanged as a query parameter; passed holds the decision sent on upload,
     * 1 for pass and 2 for not pass, as set by the checkbox listeners.
     */
    private  long type,passed;

    private Button btBack,btForwarding,btUpload;
    private CheckBox cbPass,cbNotPass;
    private EditText etRemark;

    private TextView tvStaffName,tvStartTime,tvEndTime,tvTypeName,tvPassed;

    private LinearLayout llView;

    /**
     * Defaults to true when the Intent lacks the extra, and true hides llView in initView.
     */
    private boolean isApproved;

    /**
     * Written on the GetData worker thread and read by the handler on message 3; they are assigned
     * before sendEmptyMessage(3), so the handler sees the finished values.
     */
    private String Data_StaffName,Data_StartTime,Data_EndTime,Data_TypeName,Data_Passed;

    /**
     * Kept as a field so the forwarding screen receives the same Map this screen was opened with.
     */
    private Map<String, Object> map;

    // Dialog window
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.manage_approval_details_vacate);

        SystemStyleUtils.setStatusBarColor(this, R.color.black);

        Intent intent = getIntent();

        isApproved = intent.getBooleanExtra("isApproved",true);

        // Getting parameters
        map = (Map<String, Object>) intent.getSerializableExtra("Map");
        // Casting an Object to long unboxes through Long, so both entries must be stored as Long;
        // an Integer value would throw ClassCastException here.
        type = (long) map.get("type");
        detailId = (long) map.get("detailId");

        // initView must run first because the listeners in initControl are attached to the views
        // it looks up.
        initView();
        initControl();

    }

    private void initView(){
        llView = (LinearLayout) findViewById(R.id.view);

        btBack = (Button) findViewById(R.id.back);
        btUpload = (Button) findViewById(R.id.upload);
        btForwarding = (Button) findViewById(R.id.forwarding);

        cbPass = (CheckBox) findViewById(R.id.pass);
        cbNotPass = (CheckBox) findViewById(R.id.notPass);


        etRemark = (EditText) findViewById(R.id.remark);

        tvStaffName = (TextView) findViewById(R.id.staffName);
        tvStartTime = (TextView) findViewById(R.id.startTime);
        tvEndTime = (TextView) findViewById(R.id.endTime);
        tvTypeName = (TextView) findViewById(R.id.typeName);
        tvPassed = (TextView) findViewById(R.id.passed);

        if(isApproved){
            llView.setVisibility(View.GONE);
        }
    }

    private void initControl(){

        // Initialized to pass
        passed = 1;

        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Return to the approval list
                Intent intent = new Intent(Manage_Approval_Details_Vacate.this, Manage_Approval.class);
                startActivity(intent);
                // Slides left-to-right to signal a return; the same transition is used by the back
                // key and after a successful upload.
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
            }
        });

        btForwarding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the forwarding page
                Intent intent = new Intent(Manage_Approval_Details_Vacate.this, Manage_Approval_Forwarding.class);
                // This is 0 if the details have not loaded yet.
                intent.putExtra("keyId",keyId); // Put in event ID
                intent.putExtra("Map", (Serializable)map);
                intent.putExtra("isApproved",isApproved);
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

        // The two boxes act as a radio pair: each listener sets both states explicitly, so
        // clicking an already ticked box keeps it ticked instead of toggling it off.
        cbPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
    }

    /**
     * Get data
     */
    private void GetData() {
        // The network call runs off the main thread; views are touched only through the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Pop up the window
                    handler.obtainMessage(1, getResources().getString(R.string.login_tips_9)).sendToTarget();
                    // Request the leave details
                    String returnValue = HttpUtils.HttpGet(myBean.getServiceIP() + "/api/v1/admin/approveCenterDetail?detailId="+detailId+"&type="+type,myBean.getToken());
                    LogUtils.LogI(returnValue);

                    JSONObject jsonObject = new JSONObject(returnValue);
                    // getInt and getString throw JSONException when a key is missing; the generic
                    // catch turns that into the login_tips_8 toast.
                    int result = jsonObject.getInt("result");
                    int errCode = jsonObject.getInt("errCode");
                    String msg = jsonObject.getString("msg");
                    String data = jsonObject.getString("data");

                    if (result == 200) {

                        JSONObject item = new JSONObject(data);

                        // The record's own id, which differs from detailId, is what the approve
                        // and forwarding calls use.
                        keyId = item.getLong("id");
                        String staffName = item.getString("staffName");
                        String startTime = item.getString("startTime");
                        String endTime = item.getString("endTime");
                        String typeName = item.getString("typeName");
                        long Passed = item.getLong("passed");

                        Data_StaffName = staffName;
                        Data_StartTime = TimerUtils.TimestamptoNormalTime(startTime);
                        Data_EndTime = TimerUtils.TimestamptoNormalTime(endTime);
                        Data_TypeName = typeName;

                        // A status outside 0 to 2 leaves Data_Passed as it was, which is null on
                        // the first load.
                        if(Passed == 0){
                            Data_Passed = getResources().getString(R.string.awaiting_approval);
                        }else if(Passed == 1){
                            Data_Passed = getResources().getString(R.string.passed);
                        }else if(Passed == 2){
                            Data_Passed = getResources().getString(R.string.not_pass);
                        }

                        handler.sendEmptyMessage(3);

                    } else if (errCode == 400002) {
                        // Token no longer valid, log in again
                        HttpUtils.ReLogin();
                        // Message 2 closes the spinner opened by message 1 and shows the text as a
                        // toast.
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    } else {
                        // The error code is appended to the text, so errCode 500 yields the
                        // login_tips_7 string followed by "500".
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();
                    }

                } catch (java.net.SocketTimeoutException e) {
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("SocketTimeoutException:"+e.getMessage());
                    e.printStackTrace();
                } catch (HttpHostConnectException e) {
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("HttpHostConnectException:"+e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    // All three catch branches show the same toast; only the log prefix tells the
                    // cases apart.
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("Exception:"+e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Upload the approval result
     */
    private void UploadData(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Pop up the window
                    handler.obtainMessage(1, getResources().getString(R.string.submiting)).sendToTarget();
                    // Submit the approval
                    Map<String, Object> map = new HashMap<String, Object>();

                    map.put("id", keyId);
                    map.put("passed", passed);
                    // The remark is read when the thread runs, i.e. right after the upload button
                    // is pressed.
                    map.put("remark", etRemark.getText().toString());
                    // The approver is identified by the logged-in user id from the shared Bean.
                    map.put("approveId", myBean.getUserID());

                    String returnValue = HttpUtils.HttpPost(myBean.getServiceIP()+"/api/v1/admin/leaveApprove",myBean.getToken(),map);
                    LogUtils.LogI(returnValue);

                    JSONObject jsonObject = new JSONObject(returnValue);
                    int result = jsonObject.getInt("result");
                    int errCode = jsonObject.getInt("errCode");
                    String msg = jsonObject.getString("msg");
                    String data = jsonObject.getString("data");

                    if (result == 200) {
                        // The success toast is queued before the screen is left, so it is still
                        // shown as the list reopens.
                        handler.obtainMessage(2, getResources().getString(R.string.submit_success)).sendToTarget();
                        // Return to the approval list
                        Intent intent = new Intent(Manage_Approval_Details_Vacate.this, Manage_Approval.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                        finish();

                    } else if (errCode == 400002) {
                        // Token no longer valid, log in again
                        HttpUtils.ReLogin();
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    } else if (errCode == 200002) {
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_6)).sendToTarget();
                    } else {
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();
                    }

                }
                catch (java.net.SocketTimeoutException e) {
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("SocketTimeoutException:"+e.getMessage());
                    e.printStackTrace();
                } catch (HttpHostConnectException e) {
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("HttpHostConnectException:"+e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("Exception:"+e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     *  Handler processing messages from the background threads
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Each code is tested separately; a message matches at most one branch because what
            // holds a single value.
            if (msg.what == 1) {
                // Pop up the dialog window
                showProgressDialog((String) msg.obj);
            }

            if (msg.what == 2) {
                // Pop down the dialog box
                cancleProgressDialog();
                ToastUtils.showMessage(Manage_Approval_Details_Vacate.this,(String) msg.obj);
            }

            if (msg.what == 3) {
                // Pop down the dialog box
                cancleProgressDialog();

                // Filled only on code 3, so on any failure the views keep whatever an earlier load
                // put there.
                tvStaffName.setText(Data_StaffName);
                tvStartTime.setText(Data_StartTime);
                tvEndTime.setText(Data_EndTime);
                tvTypeName.setText(Data_TypeName);
                tvPassed.setText(Data_Passed);

            }
        }
    };

    /**
     * Dialog box to cancel
     */
    private void cancleProgressDialog() {
        // Does nothing when no dialog exists or it is already gone; clearing the field lets the
        // next showProgressDialog start afresh.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * A dialog box shows
     * @param msg
     */
    private void showProgressDialog(String msg) {

        // A new dialog is built on every call and the field points to the latest one, which
        // cancleProgressDialog later closes.
        progressDialog = new ProgressDialog(Manage_Approval_Details_Vacate.this);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Touches outside the spinner do not dismiss it, so it stays until message 2 or 3 arrives.
        progressDialog.setCanceledOnTouchOutside(false);

        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false leaves every key, back included, to the dialog's default
                // handling.
                return false;
            }
        });

        progressDialog.show();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The checkboxes come back ticked as they were before the screen was recreated, so passed
        // follows them rather than the pass set in initControl.
        passed = cbNotPass.isChecked() ? 2 : 1;
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onResume() {
        /* Get data */
        GetData();
        super.onResume();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first back event is handled; held-key repeats (repeat count above 0) fall
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Reopens the approval list rather than relying on the back stack, matching the back
            // button.
            Intent intent = new Intent(this, Manage_Approval.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
