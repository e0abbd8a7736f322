/*
 * Screen for filing a leave request: on creation it fetches the leave types and the approvers from
 * the server on a background thread and fills two spinners with them. The user then picks start
 * and end dates and times through picker dialogs, chooses a type and an approver, and submits
 * everything as one POST. Background threads reach the UI only through the shared handler: code 1
 * opens a progress dialog, code 2 closes it, re-enables the upload button and shows a toast, and
 * code 3 closes it and refreshes both spinners. Leaving the screen by the back button, the back
 * key or a successful upload returns to Home_Activity or Home_Vacate, chosen by the isHomeCome
 * extra.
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

public class Home_Vacate_Add extends BaseActivity {
    private Button btBack,btUpload,btStartDate,btEndDate,btStartTime,btEndTime;
    private Spinner spReason,spUser;
    private EditText etRemarks;

    /**
     * The adapter wraps listReason itself, so names added to that list appear in the spinner once
     * notifyDataSetChanged runs.
     */
    private ArrayAdapter<String> adapterReason;
    private List<String> listReason = new ArrayList<String>();

    private ArrayAdapter<String> adapterUser;
    private List<String> listUser = new ArrayList<String>();

    private ProgressDialog progressDialog;

    /**
     * Shared singleton; the server address, token and user id are read from it each time a request
     * is built.
     */
    private Bean myBean = Bean.getInstance();

    /**
     * Each map holds the id and name of one entry, at the same index as its name in listReason or
     * listUser. The spinner position is used directly as the index here, so both lists must always
     * be added to in pairs.
     */
    private List<Map<String,Object>> MapReason = new ArrayList<Map<String,Object>>();
    private List<Map<String,Object>> MapUser = new ArrayList<Map<String,Object>>();

    /**
     * All three stay null until the matching spinner reports a selection; the upload click tests
     * typeId and approveId before any request is made.
     */
    private String typeId,typeName,approveId;

    /**
     * Set from the launching intent and read in the back button, the back key handler and the
     * upload success path to pick the screen to return to.
     */
    private Boolean isHomeCome = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_vacate_add);
        SystemStyleUtils.setStatusBarColor(this, R.color.black);
        // A missing extra gives false, which sends the user back to Home_Vacate.
        isHomeCome = getIntent().getBooleanExtra("isHomeCome",false);
        // Views are found before listeners are attached, and both spinner adapters are created
        // before GetType starts, because message 3 calls notifyDataSetChanged on adapterReason and
        // adapterUser.
        initView();
        initControl();
        initSpinner();
        initSpinner2();
        GetType();
    }

    private void initView(){
        btBack = findViewById(R.id.back);
        btUpload = findViewById(R.id.upload);
        btStartDate = findViewById(R.id.start_date);
        btEndDate = findViewById(R.id.end_date);
        btStartTime = findViewById(R.id.start_time);
        btEndTime = findViewById(R.id.end_time);
        btStartTime = findViewById(R.id.start_time);
        btEndTime = findViewById(R.id.end_time);
        spReason = findViewById(R.id.reason);
        spUser = findViewById(R.id.user);
        etRemarks = findViewById(R.id.remark);

        // Both dates start as today's date. The upload check later joins date and time text and
        // parses it with the pattern yyyy-MM-dd HH:mm, so the pickers below write that same shape.
        btStartDate.setText(TimerUtils.getNowDate());
        btEndDate.setText(TimerUtils.getNowDate());
    }

    private void initControl(){
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target screen depends on how this screen was opened; finish() removes it
                // from the back stack after the slide animation is set.
                if (isHomeCome){
                    Intent intent = new Intent(Home_Vacate_Add.this, Home_Activity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    finish();
                }else{
                    Intent intent = new Intent(Home_Vacate_Add.this, Home_Vacate.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    finish();
                }
            }
        });

        btUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Date and time text are joined with a space, for example "2000-01-02" and "09:05"
                // become "2000-01-02 09:05".
                long star = TimerUtils.NormalTimetoTimestamp(btStartDate.getText().toString() + " " + btStartTime.getText().toString(),"yyyy-MM-dd HH:mm");
                long end = TimerUtils.NormalTimetoTimestamp(btEndDate.getText().toString() + " " +btEndTime.getText().toString(),"yyyy-MM-dd HH:mm");
                // Equal start and end times are rejected too, since only a strictly later end
                // passes.
                if (star >= end){
                    ToastUtils.showMessage(Home_Vacate_Add.this,getResources().getString(R.string.time_tips));
                }else if (typeId == null || approveId == null){
                    ToastUtils.showMessage(Home_Vacate_Add.this,getResources().getString(R.string.name_tips));
                }else{
                    // The button stays disabled until a code 2 message arrives; every path through
                    // UploadData, success, error code or exception, sends one.
                    btUpload.setEnabled(false);
                    UploadData();
                }
            }
        });

        btStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the current date, not on the date already shown on the
                // button.
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog date = new DatePickerDialog(Home_Vacate_Add.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                        // DatePicker months are zero-based, so index 2 becomes 3 and is padded to
                        // "03"; a day of 5 becomes "05" while the year is written unpadded.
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
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog date = new DatePickerDialog(Home_Vacate_Add.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                        // Same conversion as the start date: month plus one, then month and day
                        // padded to two digits.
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
                // The dialog opens at 00:00 in 24-hour mode, independent of the time already on
                // the button.
                TimePickerDialog timeDialog = new TimePickerDialog(Home_Vacate_Add.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int i, int i1)
                    {
                        String hour,minute;
                        // Hour and minute are padded to two digits, so hour 9 and minute 5 give
                        // "09:05", matching the HH:mm part of the parse pattern.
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

                        btStartTime.setText(hour + ":" + minute);
                    }
                }, 0, 0, true);
                timeDialog.show();
            }
        });

        btEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the start time dialog: opens at 00:00 in 24-hour mode.
                TimePickerDialog timeDialog = new TimePickerDialog(Home_Vacate_Add.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int i, int i1) {
                        String hour,minute;
                        // Padding as for the start time, for example hour 14 and minute 30 give
                        // "14:30".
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

    private void GetType(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Shows the progress dialog on the main thread before any network work starts.
                    handler.obtainMessage(1, getResources().getString(R.string.login_tips_9)).sendToTarget();
                    // Waits one second before sending the first request.
                    Thread.sleep(1000);
                    String url = myBean.getServiceIP()+"/api/v1/leaveType";
                    String token = myBean.getToken();
                    String responseStr = HttpUtils.HttpGet(url,token);
                    LogUtils.LogI(responseStr);
                    // A reply missing result, errCode, msg or data throws a JSONException, which
                    // falls to the generic catch and shows login_tips_8.
                    JSONObject object = new JSONObject(responseStr);
                    int result = object.getInt("result");
                    int errCode = object.getInt("errCode");
                    String errMessage = object.getString("msg");
                    String data = object.getString("data");
                    // Only a result of 200 fills the leave types. Any other result leaves that
                    // list empty and is reported, and the approver request below still runs.
                    if (result == 200) {
                        JSONArray array = new JSONArray(data);
                        for (int i=0;i<array.length();i++) {
                            JSONObject obj = array.getJSONObject(i);
                            int id = obj.getInt("id");
                            String name = obj.getString("name");
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("id", id);
                            map.put("name", name);
                            // The map and name are added together on the main thread, the same
                            // thread that reads the lists through the adapter and the selection
                            // listener, keeping both lists index-aligned.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    MapReason.add(map);
                                    listReason.add(name);
                                }
                            });
                        }
                    } else if (errCode == 400002) {
                        HttpUtils.ReLogin();
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    } else {
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();
                    }

                    // The approver request is sent with a freshly read address and token, whatever
                    // the outcome of the leave type request.
                    String url2 = myBean.getServiceIP()+"/api/v1/staff/admin";
                    String token2 = myBean.getToken();
                    String responseStr2 = HttpUtils.HttpGet(url2,token2);
                    LogUtils.LogI(responseStr2);
                    JSONObject object2 = new JSONObject(responseStr2);
                    int result2 = object2.getInt("result");
                    int errCode2 = object2.getInt("errCode");
                    String errMessage2 = object2.getString("msg");
                    String data2 = object2.getString("data");
                    // As with the leave types, only a result of 200 fills the approver lists.
                    if (result2 == 200) {
                        JSONArray array = new JSONArray(data2);
                        for (int i=0;i<array.length();i++) {
                            JSONObject obj = array.getJSONObject(i);
                            int id2 = obj.getInt("id");
                            String name2 = obj.getString("name");
                            Map<String, Object> map2 = new HashMap<String, Object>();
                            map2.put("id", id2);
                            map2.put("name", name2);
                            // Posted like the leave types so MapUser and listUser grow in step on
                            // the main thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    MapUser.add(map2);
                                    listUser.add(name2);
                                }
                            });
                        }
                    } else if (errCode2 == 400002) {
                        HttpUtils.ReLogin();
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    } else {
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode2).sendToTarget();
                    }
                    // Sent after all the post calls above, and the main queue runs them in order,
                    // so the adapters refresh only once both lists are filled. It is sent even
                    // when a result was not 200.
                    handler.sendEmptyMessage(3);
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

    private void UploadData(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Message 1 replaces any dialog still showing with one that reads submiting.
                    handler.obtainMessage(1, getResources().getString(R.string.submiting)).sendToTarget();
                    Map<String,Object> params = new HashMap<String,Object>();
                    // The view texts and selected ids are read here on the background thread when
                    // the request is built.
                    params.put("staffId",myBean.getUserID());
                    // typeId and approveId are set only when a spinner item is selected. If one is
                    // still null, the upload button shows name_tips instead.
                    params.put("typeId",Long.parseLong(typeId));
                    params.put("typeName",typeName);
                    // Built with the same joining and pattern as the check in the upload click, so
                    // the server receives the values that were compared there.
                    params.put("startTime",TimerUtils.NormalTimetoTimestamp(btStartDate.getText().toString() + " " + btStartTime.getText().toString(),"yyyy-MM-dd HH:mm"));
                    params.put("endTime",TimerUtils.NormalTimetoTimestamp(btEndDate.getText().toString() + " " +btEndTime.getText().toString(),"yyyy-MM-dd HH:mm"));
                    params.put("approveId",Long.parseLong(approveId));
                    params.put("remark",etRemarks.getText().toString());

                    String url = myBean.getServiceIP()+"/api/v1/leave";
                    String token = myBean.getToken();
                    // The params map is sent together with the token in the POST.
                    String responseStr = HttpUtils.HttpPost(url,token,params);
                    LogUtils.LogI(responseStr);
                    JSONObject object = new JSONObject(responseStr);
                    int result = object.getInt("result");
                    int errCode = object.getInt("errCode");
                    String errMessage = object.getString("msg");
                    String data = object.getString("data");
                    // On success a toast is queued through message 2, then the screen navigates
                    // back exactly as the back button does.
                    if (result == 200){
                        handler.obtainMessage(2, getResources().getString(R.string.submit_success)).sendToTarget();
                        if (isHomeCome){
                            Intent intent = new Intent(Home_Vacate_Add.this, Home_Activity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                            finish();
                        }else{
                            Intent intent = new Intent(Home_Vacate_Add.this, Home_Vacate.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                            finish();
                        }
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

    private void initSpinner() {
        // 建立数据源
        adapterReason = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, listReason);
        // 绑定 Adapter到控件
        adapterReason.setDropDownViewResource(R.layout.spinner_style);
        spReason.setAdapter(adapterReason);
        spReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // arg1 is the view of the selected item, cast to TextView and restyled each time a
                // selection is made.
                TextView textView = (TextView)arg1;
                textView.setTextColor(getResources().getColor(R.color.black_small));
                textView.setTextSize(14);
                textView.setGravity(Gravity.CENTER);
                // arg2 is the spinner position, used as an index into MapReason because it was
                // filled in the same order as listReason.
                LogUtils.LogI("事由 ID:" + MapReason.get(arg2).get("id") + " NAME:" + MapReason.get(arg2).get("name"));
                // The integer id is stored as text; UploadData turns it back into a number with
                // Long.parseLong.
                typeId = MapReason.get(arg2).get("id").toString();
                typeName = MapReason.get(arg2).get("name").toString();
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    private void initSpinner2(){
        // 建立数据源
        adapterUser = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, listUser);
        // 绑定 Adapter到控件
        adapterUser.setDropDownViewResource(R.layout.spinner_style);
        spUser.setAdapter(adapterUser);
        spUser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                TextView textView = (TextView)arg1;
                textView.setTextColor(getResources().getColor(R.color.black_small));
                textView.setTextSize(14);
                textView.setGravity(Gravity.CENTER);
                // Position arg2 indexes MapUser, kept in the same order as listUser.
                LogUtils.LogI("审批人 ID:" + MapUser.get(arg2).get("id") + " NAME:" + MapUser.get(arg2).get("name"));
                // Only the approver id is kept; unlike the leave type, no name is sent for the
                // approver.
                approveId = MapUser.get(arg2).get("id").toString();
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    private void cancleProgressDialog() {
        // Nulling the field lets the next check skip a dialog that is already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * Created in a field initializer while the activity is built, so it is bound to the main
     * looper and its messages run on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Codes are tested with separate ifs; codes 1 and 2 expect a String in msg.obj.
            if (msg.what == 1) {
                // 显示ProgressDialog
                showProgressDialog((String) msg.obj);
            }
            if (msg.what == 2) {
                // 取消ProgressDialog
                cancleProgressDialog();
                // Re-enabling here covers every code 2 sender, including the load errors in
                // GetType.
                btUpload.setEnabled(true);
                ToastUtils.showMessage(Home_Vacate_Add.this, (String) msg.obj);
            }
            if (msg.what == 3){
                cancleProgressDialog();
                // Message 3 is the only place where the spinners are told their lists changed.
                adapterReason.notifyDataSetChanged();
                adapterUser.notifyDataSetChanged();
            }
        };
    };

    private void showProgressDialog(String message) {
        // Each message 1 closes the last dialog, builds a new one and the field then points to it.
        cancleProgressDialog();
        // The activity context is used so the dialog is attached to this screen.
        progressDialog = new ProgressDialog(Home_Vacate_Add.this);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Touches outside the dialog do not close it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                // Returning false leaves every key event, including back, to the dialog's default
                // handling.
                return false;
            }
        });
        progressDialog.show();
    }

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
        // A repeat count of 0 means a held back key navigates only once.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (isHomeCome){
                startActivity(new Intent(Home_Vacate_Add.this, Home_Activity.class));
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
            }else{
                startActivity(new Intent(Home_Vacate_Add.this, Home_Vacate.class));
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
            }
            // Returning true consumes the back key so the default finish does not also run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
