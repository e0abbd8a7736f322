/*
 * Lets a user file an overtime request: it picks a date, a start and end time, a reason and an
 * approver, then sends them to the server. onCreate builds the views and spinners first and then
 * starts a background thread that loads the reason and approver lists. Worker threads talk to the
 * main thread only through the handler's messages 1 to 3 and posted runnables, which change the
 * adapter lists and the progress dialog. The upload button checks the times and both selections
 * before UploadData posts the form, and both back paths and a successful upload return to the
 * screen chosen by isHomeCome.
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

public class Home_Overtime_Add extends BaseActivity {

    private Button btBack;
    private Button btUpload;
    private Button btDate;
    private Button btStartTime;
    private Button btEndTime;
    private Spinner spReason;
    private Spinner spUser;
    private EditText etRemarks;
    private ArrayAdapter<String> adapterReason;
    private List<String> listReason = new ArrayList<>();
    private ArrayAdapter<String> adapterUser;
    private List<String> listUser = new ArrayList<>();
    /**
     * Instance from Bean.getInstance(), read for the server address and the token on every request
     * and for the staff id put in the upload.
     */
    private Bean myBean = Bean.getInstance();
    /**
     * Kept parallel to listReason: each row's id and name are added in the same posted runnable,
     * so spinner position i in listReason matches row i here, even when two reasons share a name.
     */
    private List<Map<String, Object>> MapReason = new ArrayList<>();
    /**
     * Parallel to listUser in the same way, holding each approver's id and name by spinner
     * position.
     */
    private List<Map<String, Object>> MapUser = new ArrayList<>();
    /**
     * typeId, typeName and approveId stay null until the matching spinner reports a selection, and
     * the upload button checks them for null before UploadData runs.
     */
    private String typeId;
    private String typeName;
    private String approveId;
    /**
     * Holds only the most recently shown dialog, because showProgressDialog replaces it and
     * cancleProgressDialog clears it.
     */
    private ProgressDialog progressDialog;
    /**
     * Read from the starting intent's extra, false when absent; true sends back navigation and a
     * successful upload to Home_Activity, false to Home_Overtime.
     */
    private Boolean isHomeCome=false;

    /**
     * Created with no Looper argument while the activity is built, so it runs its messages on the
     * main thread, where views and adapters may be touched.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Message 1 shows a dialog with msg.obj as text, 2 dismisses it and toasts msg.obj, and 3
        // dismisses it and redraws both spinners after their lists were filled.
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showProgressDialog((String) msg.obj);
            }
            if (msg.what == 2) {
                cancleProgressDialog();
                ToastUtils.showMessage(Home_Overtime_Add.this, (String) msg.obj);
            }
            if (msg.what == 3) {
                cancleProgressDialog();
                adapterReason.notifyDataSetChanged();
                adapterUser.notifyDataSetChanged();
            }
        }
    };

    /**
     * The adapters are created by initSpinner and initSpinner2 before GetOvertimeType starts its
     * thread, so they already exist when message 3 calls notifyDataSetChanged on them.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_overtime_add);
        SystemStyleUtils.setStatusBarColor(this, R.color.black);
        //接收表单设置状态值
        isHomeCome = getIntent().getBooleanExtra("isHomeCome", false);
        //初始化页面部件
        initView();
        //初始化元件事件
        initControl();
        //初始化元件
        initSpinner();
        //初始化元件
        initSpinner2();
        //数据网络请求
        GetOvertimeType();
    }

    private void initView() {
        btBack = (Button) findViewById(R.id.back);
        btUpload = (Button) findViewById(R.id.upload);
        btDate = (Button) findViewById(R.id.date);
        btStartTime = (Button) findViewById(R.id.start_time);
        btEndTime = (Button) findViewById(R.id.end_time);
        spReason = (Spinner) findViewById(R.id.reason);
        spUser = (Spinner) findViewById(R.id.user);
        etRemarks = (EditText) findViewById(R.id.remark);
        // The date button starts with today's date as text, and UploadData later converts that
        // text with DatetoTimestamp, so the format set here and by the date picker must match what
        // that method parses.
        btDate.setText(TimerUtils.getNowDate());
    }

    private void initControl() {
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same destination choice as onKeyDown and a successful upload; finish() removes
                // this screen so going back does not return to the form.
                if(isHomeCome){
                    Intent intent = new Intent(Home_Overtime_Add.this, Home_Activity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    finish();
                }else{
                    Intent intent = new Intent(Home_Overtime_Add.this, Home_Overtime.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    finish();
                }
            }
        });

        btUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start and end are converted from the buttons' HH:mm text; equal or reversed
                // times are rejected, e.g. start 18:00 with end 17:30 shows time_tips.
                long startTime = TimerUtils.TimetoTimestamp(btStartTime.getText().toString());
                long endTime = TimerUtils.TimetoTimestamp(btEndTime.getText().toString());
                if (startTime >= endTime) {
                    ToastUtils.showMessage(Home_Overtime_Add.this, getResources().getString(R.string.time_tips));
                } else if (typeId == null || approveId == null) {
                    ToastUtils.showMessage(Home_Overtime_Add.this, getResources().getString(R.string.name_tips));
                } else {
                    UploadData();
                }
            }
        });

        btDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                // The picker opens on the current date from Calendar, not on the date already
                // shown on the button.
                new DatePickerDialog(Home_Overtime_Add.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String select_month;
                        String select_day;
                        // DatePicker months are zero-based, so monthOfYear 2 with dayOfMonth 5
                        // becomes month 3 and the text ends in "-03-05", zero-padded to two digits
                        // each.
                        int month = monthOfYear + 1;
                        if (month < 10) {
                            select_month = "0" + month;
                        } else {
                            select_month = ("" + month);
                        }
                        if (dayOfMonth < 10) {
                            select_day = "0" + dayOfMonth;
                        } else {
                            select_day = ("" + dayOfMonth);
                        }
                        btDate.setText(year + "-" + select_month + "-" + select_day);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        btStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a 24-hour picker at 00:00 each time, not at the time already on the
                // button.
                new TimePickerDialog(Home_Overtime_Add.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String select_hour;
                        String select_minute;
                        // Hours and minutes are padded to two digits, e.g. hour 9 and minute 5
                        // give "09:05".
                        if (hourOfDay < 10) {
                            select_hour = "0" + hourOfDay;
                        } else {
                            select_hour = ("" + hourOfDay);
                        }
                        if (minute < 10) {
                            select_minute = "0" + minute;
                        } else {
                            select_minute = ("" + minute);
                        }
                        btStartTime.setText(select_hour + ":" + select_minute);
                    }
                }, 0, 0, true).show();
            }
        });

        btEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Formats the end time the same way as the start-time picker, writing to the end
                // button.
                new TimePickerDialog(Home_Overtime_Add.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String select_hour;
                        String select_minute;
                        if (hourOfDay < 10) {
                            select_hour = "0" + hourOfDay;
                        } else {
                            select_hour = ("" + hourOfDay);
                        }
                        if (minute < 10) {
                            select_minute = "0" + minute;
                        } else {
                            select_minute = ("" + minute);
                        }
                        btEndTime.setText(select_hour + ":" + select_minute);
                    }
                }, 0, 0, true).show();
            }
        });
    }

    /**
     * Runs the reason request and then the approver request one after the other on a single worker
     * thread. An exception in the first one skips the second and message 3, so both lists stay
     * empty and only the failure toast appears.
     */
    private void GetOvertimeType() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Message 1 goes first so the loading dialog is up before the network calls
                    // block the thread.
                    handler.obtainMessage(1, getResources().getString(R.string.login_tips_9)).sendToTarget();

                    String url = myBean.getServiceIP() + "/api/v1/overtimeType";
                    String result =  HttpUtils.HttpGet(url,myBean.getToken());
                    LogUtils.LogI(result);

                    JSONObject resultObject = new JSONObject(result);
                    // getInt and getString throw if the key is missing, so msg is read only to
                    // make a reply without it fail into the catch below. Removing these lines
                    // would let such replies through.
                    int code = resultObject.getInt("result");
                    int errCode = resultObject.getInt("errCode");
                    resultObject.getString("msg");
                    String data = resultObject.getString("data");
                    // A non-200 result is reported. The approver request still runs and message 3
                    // is still sent, leaving the reason spinner empty.
                    if (code == 200) {
                        JSONArray jsonArray = new JSONArray(data);
                        // Rows are read in server order, and a row without an integer id or a name
                        // throws into the catch blocks, so no later rows are added.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject type = jsonArray.getJSONObject(i);
                            int id = type.getInt("id");
                            String name = type.getString("name");
                            Map<String, Object> temp = new HashMap<>();
                            temp.put("id", id);
                            temp.put("name", name);
                            // The lists back the adapters, so rows are added on the main thread,
                            // where they are processed in order before message 3 arrives.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    MapReason.add(temp);
                                    listReason.add(name);
                                }
                            });
                        }
                    } else if (errCode == 400002) {
                        // An errCode of 400002 calls ReLogin and shows login_tips_8; any other
                        // code is appended to login_tips_7, so code 500 shows that text followed
                        // by "500".
                        HttpUtils.ReLogin();
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    } else {
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();
                    }

                    // Fetches the approvers with the same token, and each non-200 reply is handled
                    // like the reason request, each with its own toast.
                    String url2 = myBean.getServiceIP() + "/api/v1/staff/admin";
                    String result2 =  HttpUtils.HttpGet(url2,myBean.getToken());
                    LogUtils.LogI(result2);

                    JSONObject resultObject2 = new JSONObject(result2);
                    int code2 = resultObject2.getInt("result");
                    int errCode2 = resultObject2.getInt("errCode");
                    resultObject2.getString("msg");
                    String data2 = resultObject2.getString("data");
                    if (code2 == 200) {
                        JSONArray jsonArray2 = new JSONArray(data2);
                        for (int i = 0; i < jsonArray2.length(); i++) {
                            JSONObject approver = jsonArray2.getJSONObject(i);
                            int id2 = approver.getInt("id");
                            String name2 = approver.getString("name");
                            Map<String, Object> temp = new HashMap<>();
                            temp.put("id", id2);
                            temp.put("name", name2);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    MapUser.add(temp);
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
                    // Sent once, after the rows of both lists have been posted to the main
                    // thread, so the adapters are refreshed together there and the dialog from
                    // message 1 is dismissed.
                    handler.sendEmptyMessage(3);
                } catch (SocketTimeoutException e) {
                    // Timeouts, failed connections and any other exception, including JSON errors,
                    // all show the same login_tips_8 toast, which also closes the dialog; only the
                    // log text tells them apart.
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
     * Sends the form as one POST on a worker thread. It reads the views' current text, so edits
     * made while the request runs are not included.
     */
    private void UploadData() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Shows the submitting dialog; every path through the try and catches below
                    // ends in a message 2 that dismisses it.
                    handler.obtainMessage(1, getResources().getString(R.string.submiting)).sendToTarget();

                    String url = myBean.getServiceIP() + "/api/v1/overtime";
                    Map<String, Object> params = new HashMap<>();
                    // typeId and approveId hold the map ids as strings, e.g. Integer 7 becomes "7"
                    // and is sent as 7L.
                    params.put("staffId", myBean.getUserID());
                    // typeId and approveId are set only by the spinner listeners. If no item was
                    // ever selected they are null, and the upload button shows name_tips instead.
                    params.put("typeId", Long.parseLong(typeId));
                    params.put("typeName", typeName);
                    // The date and both times are sent as separate timestamps from the button
                    // texts, so the server gets the day apart from the start and end times.
                    params.put("date", TimerUtils.DatetoTimestamp(btDate.getText().toString()));
                    params.put("startTime", TimerUtils.TimetoTimestamp(btStartTime.getText().toString()));
                    params.put("endTime", TimerUtils.TimetoTimestamp(btEndTime.getText().toString()));
                    params.put("approveId", Long.parseLong(approveId));
                    params.put("remark", etRemarks.getText().toString());

                    // Both the token and the params map go to HttpPost; the reply must carry
                    // result, errCode, msg and data or the getters below throw into the catch.
                    String result = HttpUtils.HttpPost(url, myBean.getToken(), params);
                    LogUtils.LogI(result);

                    JSONObject resultObject = new JSONObject(result);
                    int code = resultObject.getInt("result");
                    int errCode = resultObject.getInt("errCode");
                    resultObject.getString("msg");
                    resultObject.getString("data");
                    // The success toast is queued before the screen closes, so it still shows
                    // while the next activity opens.
                    if (code == 200) {
                        handler.obtainMessage(2, getResources().getString(R.string.submit_success)).sendToTarget();
                        // Returns to the same screen as the back button, decided by isHomeCome.
                        if(isHomeCome){
                            Intent intent = new Intent(Home_Overtime_Add.this, Home_Activity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                            finish();
                        }else{
                            Intent intent = new Intent(Home_Overtime_Add.this, Home_Overtime.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                            finish();
                        }
                    } else {
                        // errCode 400002 calls ReLogin; 200001 and 200002 get their own messages,
                        // and any other code is appended to login_tips_7.
                        if (errCode == 400002) {
                            HttpUtils.ReLogin();
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                        } else if (errCode == 200001) {
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_5)).sendToTarget();
                        } else if (errCode == 200002) {
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_6)).sendToTarget();
                        } else {
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();
                        }
                    }

                } catch (SocketTimeoutException e) {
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
     * Builds the reason spinner on listReason, which is empty until the loading thread's runnables
     * fill it.
     */
    private void initSpinner() {
        adapterReason = new ArrayAdapter<String>(Home_Overtime_Add.this, android.R.layout.select_dialog_item, listReason);
        adapterReason.setDropDownViewResource(R.layout.spinner_style);
        spReason.setAdapter(adapterReason);
        spReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected view is cast to TextView, which holds for the select_dialog_item
                // layout given to the adapter, and is restyled each time a reason is chosen.
                TextView tv = (TextView) view;
                tv.setTextColor(getResources().getColor(R.color.black_small)); //设置颜色
                tv.setTextSize(14.0f); //设置大小
                tv.setGravity(Gravity.CENTER); //设置居中
                LogUtils.LogI("事由 ID:" + MapReason.get(position).get("id") + " NAME:" + MapReason.get(position).get("name"));
                // Position indexes MapReason, which matches listReason because both are filled
                // together; the id is kept as a string for Long.parseLong in UploadData.
                typeId = MapReason.get(position).get("id").toString();
                typeName = MapReason.get(position).get("name").toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Builds the approver spinner in the same way as initSpinner, on listUser and MapUser.
     */
    private void initSpinner2() {
        adapterUser = new ArrayAdapter<String>(Home_Overtime_Add.this, android.R.layout.select_dialog_item, listUser);
        adapterUser.setDropDownViewResource(R.layout.spinner_style);
        spUser.setAdapter(adapterUser);
        spUser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = (TextView) view;
                tv.setTextColor(getResources().getColor(R.color.black_small)); //设置颜色
                tv.setTextSize(14.0f); //设置大小
                tv.setGravity(Gravity.CENTER); //设置居中
                LogUtils.LogI("审批人 ID:" + MapUser.get(position).get("id") + " NAME:" + MapUser.get(position).get("name"));
                // Only the approver id is stored; the approver name is not sent with the upload.
                approveId = MapUser.get(position).get("id").toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Cancels only a dialog that is still showing and drops the reference, so a second message 2
     * or 3 does nothing.
     */
    private void cancleProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    private void showProgressDialog(String message) {
        // A new dialog is created on each call and replaces the field, so any earlier dialog still
        // showing is no longer held here.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        // Returning false leaves every key to the dialog's default handling, and together with
        // setCanceledOnTouchOutside(false) only keys such as back can close it early.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        progressDialog.show();
    }

    /**
     * These lifecycle overrides only call the superclass and add no behaviour.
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

    /**
     * Back is handled like the on-screen back button and consumed with true, so the default finish
     * of the activity does not run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is acted on; repeats from a held key have a non-zero repeat
        // count and fall through to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if(isHomeCome){
                Intent intent = new Intent(Home_Overtime_Add.this, Home_Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
            }else{
                Intent intent = new Intent(Home_Overtime_Add.this, Home_Overtime.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
            }
            return true;
        }
        // Every key other than back is left to the superclass.
        return super.onKeyDown(keyCode, event);
    }
}
