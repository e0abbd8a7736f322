/*
 * Lets a user file an official trip request, from loading approvers to posting the form. onCreate
 * wires the views, then GetUser fetches approvers on a worker thread while the date, time and
 * approver controls fill in the form. The upload button checks the form and calls UploadData. Both
 * network calls run on their own threads and reach the UI only through handler messages, which
 * show or close a progress dialog, toast a result, refresh the spinner or leave the screen.
 * listUser, MapUser and approveId are the state shared between the worker thread's posted
 * runnables, the spinner and the upload.
 */
package app.wmf.hua.com.timmycloud;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import app.wmf.hua.com.bean.Bean;
import app.wmf.hua.com.utils.HttpUtils;
import app.wmf.hua.com.utils.LogUtils;
import app.wmf.hua.com.utils.SystemStyleUtils;
import app.wmf.hua.com.utils.TimerUtils;
import app.wmf.hua.com.utils.ToastUtils;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for submitting an official trip request. It loads the approvers into a spinner, lets the
 * user pick a start and end date and time, and posts the request. The server names the type.
 */
public class Home_OfficialTrip_Add extends BaseActivity {
    /**
     * The four date and time buttons also hold the form's state: their texts are parsed into
     * timestamps both by the upload check and by UploadData.
     */
    private Button btBack,btUpload,btStartDate,btEndDate,btStartTime,btEndTime;
    private Spinner spUser;
    private EditText etRemarks;

    /**
     * Wraps listUser itself, so items added to the list become the adapter's data; the spinner
     * redraws only after notifyDataSetChanged in message 3.
     */
    private ArrayAdapter<String> adapterUser;
    private List<String> listUser = new ArrayList<String>();

    private ProgressDialog progressDialog;

    /**
     * Shared singleton that supplies the server address and token for both requests, and the user
     * id for the upload.
     */
    private Bean myBean = Bean.getInstance();

    /**
     * One map per approver with "id", the Integer read from JSON, and "name", kept in the same
     * order as listUser.
     */
    private List<Map<String,Object>> MapUser = new ArrayList<Map<String,Object>>();

    /**
     * String form of the selected approver's id. It stays null until the spinner reports a
     * selection, and UploadData parses it back to a long.
     */
    private String approveId;

    /**
     * Chooses goBack's destination.
     */
    private Boolean isHomeCome = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_officialtrip_add);
        SystemStyleUtils.setStatusBarColor(this, R.color.black);
        // Without the extra this stays false, so leaving the screen goes to Home_OfficialTrip.
        isHomeCome = getIntent().getBooleanExtra("isHomeCome",false);
        initView();
        initControl();
        // The adapter must exist before GetUser runs, because its message 3 refreshes it.
        initSpinner();
        GetUser();
    }

    /**
     * Must run before initControl and initSpinner, which attach listeners and an adapter to these
     * fields.
     */
    private void initView(){
        btBack = findViewById(R.id.back);
        btUpload = findViewById(R.id.upload);
        btStartDate = findViewById(R.id.start_date);
        btEndDate = findViewById(R.id.end_date);
        btStartTime = findViewById(R.id.start_time);
        btEndTime = findViewById(R.id.end_time);
        spUser = findViewById(R.id.user);
        etRemarks = findViewById(R.id.remark);

        // Both dates start as today. The time buttons keep their layout text until a time is
        // picked.
        btStartDate.setText(TimerUtils.getNowDate());
        btEndDate.setText(TimerUtils.getNowDate());
    }

    /**
     * Opened with isHomeCome true, leaving goes back to Home_Activity; otherwise to
     * Home_OfficialTrip. The back button, the back key and a successful upload all use this.
     */
    private void goBack(){
        if (isHomeCome){
            startActivity(new Intent(Home_OfficialTrip_Add.this, Home_Activity.class));
        }else{
            startActivity(new Intent(Home_OfficialTrip_Add.this, Home_OfficialTrip.class));
        }
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        finish();
    }

    private void initControl(){
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        btUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start and end are built from the four button texts with the pattern "yyyy-MM-dd
                // HH:mm"; the end must come after the start.
                long star = TimerUtils.NormalTimetoTimestamp(btStartDate.getText().toString() + " " + btStartTime.getText().toString(),"yyyy-MM-dd HH:mm");
                long end = TimerUtils.NormalTimetoTimestamp(btEndDate.getText().toString() + " " +btEndTime.getText().toString(),"yyyy-MM-dd HH:mm");
                // The comparison is ">=", so a start equal to the end is also rejected; with both
                // dates equal, 09:00 to 08:30 fails here. The time check runs before the approver
                // check, so a bad range is reported first.
                if (star >= end){
                    ToastUtils.showMessage(Home_OfficialTrip_Add.this,getResources().getString(R.string.time_tips));
                }else if (approveId == null){
                    ToastUtils.showMessage(Home_OfficialTrip_Add.this,getResources().getString(R.string.name_tips));
                }else{
                    UploadData();
                }
            }
        });

        btStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh Calendar on each click makes the picker open on today rather than on the
                // date already shown.
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog date = new DatePickerDialog(Home_OfficialTrip_Add.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                        // DatePicker months are zero-based; month and day are padded to two
                        // digits to fit "yyyy-MM-dd".
                        i1 ++;
                        String themonth;
                        String themday;
                        if (i1 < 10){
                            themonth = "0" + i1;
                        }else{
                            themonth = ""+ i1;
                        }
                        if (i2 < 10){
                            themday = "0" + i2;
                        }else{
                            themday = "" + i2;
                        }
                        // Picking the fifth of March gives i1 = 2, raised to 3, so the text
                        // becomes year + "-03-05".
                        btStartDate.setText(i + "-" + themonth + "-" + themday);
                    }
                },calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                date.show();
            }
        });

        btEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as the start date listener; only the target button differs.
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog date = new DatePickerDialog(Home_OfficialTrip_Add.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                        i1 ++;
                        String themonth;
                        String themday;
                        if (i1 < 10){
                            themonth = "0" + i1;
                        }else{
                            themonth = ""+ i1;
                        }
                        if (i2 < 10){
                            themday = "0" + i2;
                        }else{
                            themday = "" + i2;
                        }
                        btEndDate.setText(i + "-" + themonth + "-" + themday);
                    }
                },calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                date.show();
            }
        });

        btStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker always opens at 00:00 in 24-hour mode, the final true argument,
                // whatever the button already shows.
                TimePickerDialog timeDialog = new TimePickerDialog(Home_OfficialTrip_Add.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int i, int i1) {
                        // Hour and minute are padded to two digits to fit "HH:mm".
                        String hour,minute;
                        if (i < 10){
                            hour = "0" + i;
                        }else{
                            hour = "" + i;
                        }

                        if (i1 < 10){
                            minute = "0" + i1;
                        }else{
                            minute = "" + i1;
                        }
                        // For example, 9 and 5 become "09:05".
                        btStartTime.setText(hour + ":" + minute);
                    }
                }, 0, 0, true);
                timeDialog.show();
            }
        });

        // Same steps as the start time listener, writing to the end time button.
        btEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog timeDialog = new TimePickerDialog(Home_OfficialTrip_Add.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int i, int i1) {
                        String hour,minute;
                        if (i < 10){
                            hour = "0" + i;
                        }else{
                            hour = "" + i;
                        }

                        if (i1 < 10){
                            minute = "0" + i1;
                        }else{
                            minute = "" + i1;
                        }
                        btEndTime.setText(hour + ":" + minute);
                    }
                }, 0, 0, true);
                timeDialog.show();
            }
        });
    }

    /**
     * Loads the approvers from /api/v1/staff/admin on a worker thread.
     */
    private void GetUser(){
        // The request runs off the UI thread, and every result goes back through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Message 1 opens the progress dialog before the request starts, so it is
                    // showing while the call blocks.
                    handler.obtainMessage(1, getResources().getString(R.string.login_tips_9)).sendToTarget();
                    String url = myBean.getServiceIP()+"/api/v1/staff/admin";
                    String token = myBean.getToken();
                    String responseStr = HttpUtils.HttpGet(url,token);
                    LogUtils.LogI(responseStr);
                    // A body that does not parse, or lacks any of the four keys, throws here and
                    // ends in the generic catch below with login_tips_8.
                    JSONObject object = new JSONObject(responseStr);
                    int result = object.getInt("result");
                    int errCode = object.getInt("errCode");
                    String errMessage = object.getString("msg");
                    String data = object.getString("data");
                    // Success is decided by result alone; errCode only chooses among the failure
                    // branches.
                    if (result == 200) {
                        JSONArray array = new JSONArray(data);
                        // An empty array still reaches message 3, which closes the dialog and
                        // leaves the spinner with no items.
                        for (int i=0;i<array.length();i++) {
                            JSONObject obj = array.getJSONObject(i);
                            int id = obj.getInt("id");
                            String name = obj.getString("name");
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("id", id);
                            map.put("name", name);
                            // MapUser and listUser grow together, so a spinner position indexes
                            // both.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    MapUser.add(map);
                                    listUser.add(name);
                                }
                            });
                        }
                        // This message joins the same queue after every posted runnable, so by the
                        // time it is handled each approver is already in both lists.
                        handler.sendEmptyMessage(3);
                    }else if (errCode == 400002){
                        // token过时
                        HttpUtils.ReLogin();
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    }else{
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();
                    }
                } catch (SocketTimeoutException e) {
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("SocketTimeoutException:" + e.getMessage());
                    e.printStackTrace();
                }catch (HttpHostConnectException e){
                    // 连接超时
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("HttpHostConnectException:" + e.getMessage());
                    e.printStackTrace();
                }catch (Exception e){
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("Exception:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Posts the official trip request to /api/v1/workLeave on a worker thread. On result 200,
     * message 4 leaves for the same screen the back button would.
     */
    private void UploadData(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The dialog text here is the submitting string, not the one used while
                    // loading approvers.
                    handler.obtainMessage(1, getResources().getString(R.string.submiting)).sendToTarget();
                    Map<String,Object> params = new HashMap<String,Object>();
                    params.put("staffId",myBean.getUserID());
                    // The timestamps are rebuilt from the button texts with the same pattern as
                    // the upload check, so they match the values that passed it.
                    params.put("startTime",TimerUtils.NormalTimetoTimestamp(btStartDate.getText().toString() + " " + btStartTime.getText().toString(),"yyyy-MM-dd HH:mm"));
                    params.put("endTime",TimerUtils.NormalTimetoTimestamp(btEndDate.getText().toString() + " " +btEndTime.getText().toString(),"yyyy-MM-dd HH:mm"));
                    // approveId is set when an approver is selected; the upload button shows
                    // name_tips instead of starting an upload while it is still null.
                    params.put("approveId",Long.parseLong(approveId));
                    // The remark is sent as typed; an empty field gives an empty string.
                    params.put("remark",etRemarks.getText().toString());

                    String url = myBean.getServiceIP()+"/api/v1/workLeave";
                    String token = myBean.getToken();
                    String responseStr = HttpUtils.HttpPost(url,token,params);
                    LogUtils.LogI(responseStr);
                    JSONObject object = new JSONObject(responseStr);
                    int result = object.getInt("result");
                    int errCode = object.getInt("errCode");
                    String errMessage = object.getString("msg");
                    String data = object.getString("data");
                    // Only result == 200 leads to message 4, which toasts and leaves; every other
                    // outcome keeps the form filled for another try.
                    if (result == 200){
                        handler.obtainMessage(4, getResources().getString(R.string.submit_success)).sendToTarget();
                    }else if (errCode == 400002){
                        HttpUtils.ReLogin();
                        // token过时
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    }else if (errCode == 200001){
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_5)).sendToTarget();
                    }else if (errCode == 200002){
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_6)).sendToTarget();
                    }else{
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();
                    }
                } catch (SocketTimeoutException e) {
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("SocketTimeoutException:" + e.getMessage());
                    e.printStackTrace();
                }catch (HttpHostConnectException e){
                    // 连接超时
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("HttpHostConnectException:" + e.getMessage());
                    e.printStackTrace();
                }catch (Exception e){
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("Exception:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Must run before GetUser in onCreate, because message 3 calls notifyDataSetChanged on
     * adapterUser.
     */
    private void initSpinner() {
        // 建立数据源
        adapterUser = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, listUser);
        // 绑定 Adapter到控件
        adapterUser.setDropDownViewResource(R.layout.spinner_style);
        // The spinner's own listener does two things, styling the shown item and recording the
        // approver id.
        spUser.setAdapter(adapterUser);
        spUser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // arg1 is the view shown for the chosen item. ArrayAdapter with a layout resource
                // and no field id needs that row to be a TextView, which makes the cast hold; the
                // style is reapplied on each selection.
                TextView textView = (TextView)arg1;
                textView.setTextColor(getResources().getColor(R.color.black_small));
                textView.setTextSize(14);
                textView.setGravity(Gravity.CENTER);
                LogUtils.LogI("审批人 ID:" + MapUser.get(arg2).get("id") + " NAME:" + MapUser.get(arg2).get("name"));
                // arg2 is a position in listUser, and it indexes MapUser because both lists grow
                // together.
                approveId = MapUser.get(arg2).get("id").toString();
            }
            // Nothing is done here, so approveId keeps its last value.
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Setting the field to null makes a second call harmless; messages 2, 3 and 4 all call this
     * before doing their own work.
     */
    private void cancleProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * A Handler built without a Looper binds to the thread that creates it. This field is set
     * while the activity is constructed on the main thread, so handleMessage runs on the UI thread
     * even when worker threads send the messages.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Message codes: 1 shows the dialog with the text in obj, 2 closes it and toasts obj, 3
        // closes it and refreshes the approver spinner, 4 closes it, toasts obj and leaves.
        public void handleMessage(Message msg) {
            // The codes are checked with separate ifs, but each message carries only one code, so
            // at most one branch runs.
            if (msg.what == 1) {
                // 显示ProgressDialog
                showProgressDialog((String) msg.obj);
            }
            if (msg.what == 2) {
                // 取消ProgressDialog
                cancleProgressDialog();
                ToastUtils.showMessage(Home_OfficialTrip_Add.this, (String) msg.obj);
            }
            if (msg.what == 3){
                cancleProgressDialog();
                // Refreshes the spinner from listUser, which the runnables posted earlier on the
                // same queue have already filled.
                adapterUser.notifyDataSetChanged();
            }
            if (msg.what == 4){
                cancleProgressDialog();
                ToastUtils.showMessage(Home_OfficialTrip_Add.this, (String) msg.obj);
                // Runs after the toast, so the message stays on screen while the next activity
                // opens.
                goBack();
            }
        };
    };

    /**
     * Each call builds a new dialog and replaces the field, so cancleProgressDialog can close only
     * the most recent one.
     */
    private void showProgressDialog(String message) {
        progressDialog = new ProgressDialog(Home_OfficialTrip_Add.this);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Touching outside never closes the dialog. The key listener returns false, which leaves
        // key handling to the dialog, so the back key can still cancel it.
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
     * The three lifecycle overrides only call their superclass methods.
     */
    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The repeat count of 0 means holding the back key triggers goBack once rather than on
        // every repeat.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            goBack();
            // Returning true consumes the key, so the default back handling does not also finish
            // the activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
