/*
 * Lets an approver hand an approval record over to another staff member, with an optional remark.
 * onCreate reads the record id, the detail map and its "type" from the launching Intent, wires the
 * buttons and spinner, then GetUser loads the staff list on a worker thread. Worker threads reach
 * the UI only through the handler: message 1 opens the progress dialog, 2 closes it and shows a
 * toast, 3 closes it and refreshes the spinner. Choosing a spinner entry stores that person's id
 * in approveId, which UploadData posts to an endpoint chosen by type; going back opens the detail
 * screen chosen by the same type.
 */
package app.wmf.hua.com.timmycloud;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.wmf.hua.com.bean.Bean;
import app.wmf.hua.com.utils.HttpUtils;
import app.wmf.hua.com.utils.LogUtils;
import app.wmf.hua.com.utils.SystemStyleUtils;
import app.wmf.hua.com.utils.ToastUtils;

import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * [审批管理]转发（转责）
 */
public class Manage_Approval_Forwarding extends BaseActivity {

    private Button btBack;
    /**
     * Holds only the most recently created dialog: showProgressDialog overwrites it and
     * cancleProgressDialog nulls it after closing, so an earlier dialog whose reference was
     * replaced is no longer reachable from here.
     */
    private ProgressDialog progressDialog;
    private Spinner spUser;
    private ArrayAdapter<String> adapterUser;
    /**
     * Backing list of the spinner adapter built in initSpinner; the adapter wraps this same list,
     * so appending here and then calling notifyDataSetChanged is what makes new names appear.
     */
    private List<String> listUser = new ArrayList<>();
    private EditText etRemarks;
    private Button btUpload;
    /**
     * Shared singleton that supplies the server address, the auth token and the signed-in user's
     * id.
     */
    private Bean myBean = Bean.getInstance();
    /**
     * Id of the chosen forward target, kept as a string; it stays null until the spinner reports
     * its first selection.
     */
    private String approveId;
    /**
     * Id/name pairs kept in step with listUser, so spinner position n refers to element n here.
     */
    private List<Map<String, Object>> MapUser = new ArrayList<>();
    /**
     * Detail map of the record received from the Intent; it is handed back unchanged when
     * returning to the detail screen.
     */
    private Map<String, Object> map;
    /**
     * Defaults to true when the extra is absent; this screen only passes it back to the detail
     * screen.
     */
    private boolean isApproved;
    /**
     * Chooses both the upload endpoint and the detail screen to return to, for values 0 through 4;
     * for any other value no endpoint or screen is picked.
     */
    private long type;
    /**
     * Id of the record being forwarded, sent as "id" in the upload; defaults to 0 when the extra
     * is missing.
     */
    private long keyId;

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and handleMessage may touch views and dialogs.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Message 1 carries the dialog text as a String in obj.
                showProgressDialog((String) msg.obj);
            }

            if (msg.what == 2) {
                // Message 2 ends a request with a toast of the String in obj, used for both errors
                // and success.
                cancleProgressDialog();
                ToastUtils.showMessage(Manage_Approval_Forwarding.this, (String) msg.obj);
            }
            if (msg.what == 3) {
                cancleProgressDialog();
                // Message 3 redraws the spinner after the posted list additions, which were queued
                // earlier on the same looper and so have already run.
                adapterUser.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_approval_forwarding);
        SystemStyleUtils.setStatusBarColor(this, R.color.black);
        Intent intent = getIntent();
        keyId = intent.getLongExtra("keyId", 0);
        isApproved = intent.getBooleanExtra("isApproved", true);
        // The "Map" extra must hold "type" as a Long: the cast unboxes it, so a missing key or
        // another number type fails here before any view is set up.
        map = (Map<String, Object>) intent.getSerializableExtra("Map");
        type = (long) map.get("type");
        LogUtils.LogI("type:" + type);
        initView();
        initControl();
        // Must run before GetUser, because message 3 from that request calls notifyDataSetChanged
        // on the adapter created here.
        initSpinner();
        GetUser();// 获取列表信息
    }

    private void initView() {
        btBack = (Button) findViewById(R.id.back);
        btUpload = (Button) findViewById(R.id.upload);
        spUser = (Spinner) findViewById(R.id.user);
        etRemarks = (EditText) findViewById(R.id.remark);
    }

    private void initControl() {
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each type opens its own detail screen with the same map and isApproved, then
                // finishes this screen; the same table is repeated in onKeyDown.
                if (type == 0) {
                    Intent intent = new Intent(Manage_Approval_Forwarding.this, Manage_Approval_Details_Vacate.class);
                    intent.putExtra("Map", (Serializable) map);
                    intent.putExtra("isApproved", isApproved);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    finish();
                } else if (type == 1) {
                    Intent intent = new Intent(Manage_Approval_Forwarding.this, Manage_Approval_Details_BusinessTrip.class);
                    intent.putExtra("Map", (Serializable) map);
                    intent.putExtra("isApproved", isApproved);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    finish();
                } else if (type == 2) {
                    Intent intent = new Intent(Manage_Approval_Forwarding.this, Manage_Approval_Details_OfficialTrip.class);
                    intent.putExtra("Map", (Serializable) map);
                    intent.putExtra("isApproved", isApproved);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    finish();
                }else if (type == 3) {
                    Intent intent = new Intent(Manage_Approval_Forwarding.this, Manage_Approval_Details_Overtime.class);
                    intent.putExtra("Map", (Serializable) map);
                    intent.putExtra("isApproved", isApproved);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    finish();
                }else if (type == 4) {
                    Intent intent = new Intent(Manage_Approval_Forwarding.this, Manage_Approval_Details_Retroactive.class);
                    intent.putExtra("Map", (Serializable) map);
                    intent.putExtra("isApproved", isApproved);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    finish();
                }
            }
        });

        btUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs whether or not a person has been selected yet.
                UploadData();
            }
        });
    }

    /**
     * @Title: GetUser
     * @Description: 获取用户列表信息
     */
    private void GetUser() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Posts message 1 from the worker thread so the dialog is shown on the main
                    // thread.
                    handler.obtainMessage(1, getResources().getString(R.string.login_tips_9)).sendToTarget();
                    // Staff list request authenticated with the stored token; the body is expected
                    // to be JSON with result, errCode, msg and data.
                    String strResult = HttpUtils.HttpGet(myBean.getServiceIP() + "/api/v1/staff/admin", myBean.getToken());
                    LogUtils.LogI(strResult);
                    JSONObject jsonObject = new JSONObject(strResult);
                    // getInt and getString throw when a key is absent, which lands in the generic
                    // catch below and shows login_tips_8.
                    int result = jsonObject.getInt("result");
                    int errCode = jsonObject.getInt("errCode");
                    String errMsg = jsonObject.getString("msg");
                    String Data = jsonObject.getString("data");
                    if (result == 200) {
                        JSONArray array = new JSONArray(Data);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject data = array.getJSONObject(i);
                            int id = data.getInt("id");
                            String name = data.getString("name");
                            // The signed-in user is left out so a record cannot be forwarded back
                            // to them. MapUser and listUser are appended together, on the main
                            // thread as listUser backs the spinner, so each spinner position
                            // indexes the same person in both lists.
                            if (id != myBean.getUserID()) {
                                // This local map shadows the field of the same name; the field
                                // keeps the record's detail map.
                                Map<String, Object> map = new HashMap<>();
                                map.put("id", id);
                                map.put("name", name);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MapUser.add(map);
                                        listUser.add(name);
                                    }
                                });
                            }
                        }
                    } else if (errCode == 400002) {
                        // errCode 400002 triggers HttpUtils.ReLogin before the toast; any other
                        // failure shows login_tips_7 with the code appended, e.g. errCode 500
                        // gives that text followed by "500".
                        HttpUtils.ReLogin();
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    } else {
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();
                    }
                    // Message 3 is sent even when "result" is not 200. The list then stays empty,
                    // and message 2 before it has already closed the dialog and shown the error.
                    handler.sendEmptyMessage(3);
                } catch (SocketTimeoutException e) {
                    // On any exception only message 2 is sent, so the dialog closes with
                    // login_tips_8 and the spinner keeps whatever entries were already added.
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("SocketTimeoutException:" + e.getMessage());
                    e.printStackTrace();
                } catch (HttpHostConnectException e) {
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
     * @Title: UploadData
     * @Description: 提交信息
     * type： 0 请假 1 出差 2 外勤 3 加班
     */
    private void UploadData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Request body: the record id, the chosen person's id and the remark text.
                    handler.obtainMessage(1, getResources().getString(R.string.submiting)).sendToTarget();
                    Map<String, Object> map = new HashMap<>();
                    map.put("id", keyId);
                    // Holds whatever the spinner last selected and is still null if no selection
                    // event has fired.
                    map.put("approveId", approveId);
                    map.put("remark", etRemarks.getText().toString());
                    String strResult = null;
                    Log.i("上传信息", "上传信息" + map +type+myBean.getServiceIP() );
                    // Endpoint per type: 0 leaveChange, 1 tripChange, 2 workLeaveChange, 3
                    // overtimeChange, 4 supplementChange; for other values strResult stays null
                    // and no request is sent.
                    if (type == 0) {
                        strResult = HttpUtils.HttpPost(myBean.getServiceIP() + "/api/v1/admin/leaveChange", myBean.getToken(), map);
                    } else if (type == 1) {
                        strResult = HttpUtils.HttpPost(myBean.getServiceIP() + "/api/v1/admin/tripChange", myBean.getToken(), map);
                    } else if (type == 2) {
                        strResult = HttpUtils.HttpPost(myBean.getServiceIP() + "/api/v1/admin/workLeaveChange", myBean.getToken(), map);
                    }else if (type == 3) {
                        strResult = HttpUtils.HttpPost(myBean.getServiceIP() + "/api/v1/admin/overtimeChange", myBean.getToken(), map);
                    }else if (type == 4) {
                        strResult = HttpUtils.HttpPost(myBean.getServiceIP() + "/api/v1/admin/supplementChange", myBean.getToken(), map);
                    }
                    Log.i("上传信息", "上传信息" + strResult);
                    LogUtils.LogI(strResult);
                    JSONObject jsonObject = new JSONObject(strResult);
                    int result = jsonObject.getInt("result");
                    int errCode = jsonObject.getInt("errCode");
                    String errMsg = jsonObject.getString("msg");
                    String Data = jsonObject.getString("data");
                    // On success the toast is shown, then the approval list screen is opened and
                    // this screen finished, so the user does not return here.
                    if (result == 200) {
                        handler.obtainMessage(2, getResources().getString(R.string.forward_success)).sendToTarget();
                        Intent intent = new Intent(Manage_Approval_Forwarding.this, Manage_Approval.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                        finish();
                    } else {
                        // Same error split as GetUser: 400002 re-logs in, any other code is
                        // appended to login_tips_7.
                        if (errCode == 400002) {
                            HttpUtils.ReLogin();
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                        } else {
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // All three catches show the same login_tips_8 message; they differ only in
                    // the log prefix.
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("SocketTimeoutException:" + e.getMessage());
                    e.printStackTrace();
                } catch (HttpHostConnectException e) {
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
     * @Title:initSpinner
     * @Description:初始化下拉框
     */
    private void initSpinner() {
        //将可选内容与ArrayAdapter连接起来
        adapterUser = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, listUser);
        //设置下拉列表的风格
        adapterUser.setDropDownViewResource(R.layout.spinner_style);
        //将adapter 添加到spinner中
        spUser.setAdapter(adapterUser);
        //添加事件Spinner事件监听
        spUser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                //取得一个文本控件对象
                TextView view = (TextView) arg1;
                // arg1 is cast to TextView, which holds for the select_dialog_item layout given to
                // the adapter; the selected view is restyled each time it is chosen.
                view.setTextColor(getResources().getColor(R.color.black_small));
                view.setTextSize(14f);
                view.setGravity(Gravity.CENTER);//设置文本对齐方式
                // arg2 indexes MapUser directly, which relies on MapUser and listUser being
                // appended together; the first entry gets selected once the refreshed list is no
                // longer empty.
                LogUtils.LogI("审批人 ID:" + MapUser.get(arg2).get("id") + " NAME:" + MapUser.get(arg2).get("name"));
                // The integer id is stored as its string form, e.g. 17 becomes "17", and sent as
                // such in UploadData.
                approveId = MapUser.get(arg2).get("id").toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * 取消进度框
     */
    private void cancleProgressDialog() {
        // The checks let message 2 or 3 arrive when no dialog is open, and clearing the field
        // keeps a later call from cancelling the same dialog twice.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * 进度框
     *
     * @param msg
     */
    private void showProgressDialog(String msg) {
        // Each call builds a new dialog; tapping outside does not close it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false hands every key, including back, to the dialog's default
                // handling.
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
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled, not auto-repeats; it opens the same detail screen
        // as the on-screen back button.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            if (type == 0) {
                Intent intent = new Intent(Manage_Approval_Forwarding.this, Manage_Approval_Details_Vacate.class);
                intent.putExtra("Map", (Serializable) map);
                intent.putExtra("isApproved", isApproved);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
            } else if (type == 1) {
                Intent intent = new Intent(Manage_Approval_Forwarding.this, Manage_Approval_Details_BusinessTrip.class);
                intent.putExtra("Map", (Serializable) map);
                intent.putExtra("isApproved", isApproved);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
            } else if (type == 2) {
                Intent intent = new Intent(Manage_Approval_Forwarding.this, Manage_Approval_Details_OfficialTrip.class);
                intent.putExtra("Map", (Serializable) map);
                intent.putExtra("isApproved", isApproved);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
            }else if (type == 3) {
                Intent intent = new Intent(Manage_Approval_Forwarding.this, Manage_Approval_Details_Overtime.class);
                intent.putExtra("Map", (Serializable) map);
                intent.putExtra("isApproved", isApproved);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
            }else if (type == 4) {
                Intent intent = new Intent(Manage_Approval_Forwarding.this, Manage_Approval_Details_Retroactive.class);
                intent.putExtra("Map", (Serializable) map);
                intent.putExtra("isApproved", isApproved);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
            }
            // The back key is consumed even when type matches no branch, so in that case the
            // screen stays open.
            return true;
        }
        // Every other key goes to the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
