/*
 * Shows a form for filing a retroactive clock-in request and sends it to the server. On creation
 * it binds the views, wires the buttons and two spinners, and starts a background thread that
 * loads the reason types and the approver list. The parsed entries are posted back to the UI
 * thread into paired lists: one map list keeps id and name, and one string list feeds each
 * spinner. Spinner selections store the chosen ids. The upload button then posts them, with the
 * picked date and time and the remark, on another thread. Both threads report to the UI only
 * through the handler's message codes 1, 2 and 3.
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
 * 主页面里补卡界面 点击进入此界面
 * 功能：1.新增一个补卡申请 2.获得补卡类型列表 3.获得审批人列表
 */
public class Home_Retroactive_Add extends BaseActivity {

    // view声明
    private Button btBack;//返回按钮
    /**
     * Buttons btDate and btTime show the chosen date and time as text, and UploadData reads that
     * text back to build the timestamps.
     */
    private Button btUpload;//上传按钮
    private Button btDate;//确定日期按钮
    private Button btTime;//确定时间按钮
    private Spinner spReason;//事由下拉框
    private Spinner spUser;//审批人下拉框
    private EditText etRemarks;//备注

    /**
     * Each adapter wraps the list object passed to it rather than a copy, so items added to
     * listReason or listUser appear once notifyDataSetChanged is called.
     */
    private ArrayAdapter<String> adapterReason;
    private ArrayAdapter<String> adapterUser;
    /**
     * Display lists for the spinners. Entry i here matches entry i of MapReason or MapUser,
     * because both are appended in the same posted runnable, and the selection listeners rely on
     * that to turn a position into an id.
     */
    private List<String> listReason = new ArrayList<String>();
    private List<String> listUser = new ArrayList<String>();
    /**
     * Shared singleton that supplies the server address, the token and the user id for every
     * request made here.
     */
    private Bean myBean = Bean.getInstance();

    //创建两个Map类型 存放事由及审批人
    private List<Map<String, Object>> MapReason = new ArrayList<Map<String, Object>>();
    /**
     * Each map holds "id" as an Integer and "name" as a String, and is added on the UI thread
     * only.
     */
    private List<Map<String, Object>> MapUser = new ArrayList<Map<String, Object>>();

    //事由ID及NAME
    private String typeId;
    /**
     * Set only by the spinner listeners. typeId and approveId keep the integer id as text, for
     * example "3", and stay null until a spinner reports a selection, which the upload button
     * checks before sending.
     */
    private String typeName;
    //审批人ID
    private String approveId;

    /**
     * Replaced by each showProgressDialog call and set back to null by cancleProgressDialog.
     */
    private ProgressDialog progressDialog;//显示正在加载进度条
    /**
     * Taken from the "isHomeCome" intent extra, defaulting to false, and used by the back button,
     * the back key and a successful upload to pick which screen to open.
     */
    private Boolean isHomeCome=false;//活动入口 true：从主页进入 false：从补卡列表页进入

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_retroactive_add);
        SystemStyleUtils.setStatusBarColor(Home_Retroactive_Add.this, R.color.black);
        //判断活动入口
        isHomeCome=getIntent().getBooleanExtra("isHomeCome",false);
        //********************************控件绑定**********************
        initView();//此页面view绑定
        // Views must be bound before the listeners and adapters are attached, because those steps
        // dereference the button and spinner fields.
        initControl();//此页面Control绑定
        //下拉框Spinner绑定
        initSpinner();//事由下拉框Spinner绑定
        initSpinner2();//审批人下拉框Spinner绑定
        // Fills the lists the two spinners were just bound to. The items show up only when message
        // 3 refreshes the adapters.
        GetType();//获得补卡类型列表
    }

    //绑定组件
    private void initView() {

        //获取返回按钮
        btBack = (Button) findViewById(R.id.back);
        //获取上传按钮
        btUpload = (Button) findViewById(R.id.upload);
        //获取日期选择按钮
        btDate = (Button) findViewById(R.id.date);
        //获取时间选择按钮
        btTime = (Button) findViewById(R.id.time);
        //获取事由,select下拉框控件
        spReason = (Spinner) findViewById(R.id.reason);
        //获取审批人select控件
        spUser = (Spinner) findViewById(R.id.user);
        //获取事由备注EditText
        etRemarks = (EditText) findViewById(R.id.remark);
        //默认date控件为当前日期
        btDate.setText(TimerUtils.getNowDate());
    }

    //控件单击处理事件
    private void initControl() {

        //上传按钮单击事件
        btUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //调用上传数据方法
                if (typeId == null || approveId == null) {
                    // Reached while either list is still empty or nothing has been selected yet,
                    // so no request is sent without both ids.
                    ToastUtils.showMessage(Home_Retroactive_Add.this, getResources().getString(R.string.name_tips));
                } else {
                    UploadData();
                }
            }
        });

        //返回按钮单击事件
        //点击返回，跳转至对应页面 使用Intent 在跳转界面过程中添加渐变效果
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //补卡添加页面若为从主页进入，点击返回按钮时返回主页 反之返回补卡列表
                if (isHomeCome){
                    // Starts a fresh instance of the entry screen and finishes this one, sliding
                    // in from the left. The back key and a successful upload use the same two
                    // branches.
                    Intent intent = new Intent(Home_Retroactive_Add.this, Home_Activity.class);
                    Home_Retroactive_Add.this.startActivity(intent);
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    finish();
                }else{
                    Intent intent = new Intent(Home_Retroactive_Add.this, Home_Retroactive.class);
                    Home_Retroactive_Add.this.startActivity(intent);
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    finish();
                }
            }
        });

        //日期选择按钮单击事件
        btDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the current system date each time, not on the date last
                // chosen.
                Calendar ca = Calendar.getInstance();//获取系统日期
                //创建日期选择器，指定默认日期为系统日期
                DatePickerDialog dpp = new DatePickerDialog(Home_Retroactive_Add.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        String MonthOfYear;
                        String DayOfMonth;
                        // DatePicker months are zero-based and both parts are padded to two
                        // digits, so month 2 and day 5 become "03" and "05", giving year-03-05.
                        if (month + 1 < 10) {
                            MonthOfYear = "0" + (month + 1);
                        } else {
                            MonthOfYear = (month + 1) + "";
                        }
                        if (dayOfMonth < 10) {
                            DayOfMonth = "0" + dayOfMonth;
                        } else {
                            DayOfMonth = dayOfMonth + "";
                        }
                        //每次选择完毕后，更新控件上的日期数据
                        btDate.setText(year + "-" + MonthOfYear + "-" + DayOfMonth);
                    }
                }, ca.get(Calendar.YEAR), ca.get(Calendar.MONTH), ca.get(Calendar.DAY_OF_MONTH));
                dpp.show();
            }
        });

        //时间选择按钮单击事件
        btTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //创建时间选择器 (默认时间为00:00，24小时制)
                TimePickerDialog tpp = new TimePickerDialog(Home_Retroactive_Add.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String Hour;
                        String Minute;
                        if (hourOfDay < 10) {
                            Hour = "0" + hourOfDay;
                        } else {
                            Hour = hourOfDay + "";
                        }
                        if (minute < 10) {
                            Minute = "0" + minute;
                        } else {
                            Minute = minute + "";
                        }
                        //每次选择完毕后，更新控件上的时间数据
                        btTime.setText(Hour + ":" + Minute);
                    }
                }, 0, 0, true);

                tpp.show();
            }
        });
    }

    /**
     * Runs both list requests in sequence on a worker thread. The second request runs even when
     * the first returns an error code, and message 3 follows both unless an exception stops the
     * thread first.
     */
    private void GetType() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Message 1 opens the progress dialog with the loading text from the UI
                    // thread.
                    handler.obtainMessage(1, getResources().getString(R.string.login_tips_9)).sendToTarget();
                    //获取补卡类型列表
                    //获取后台返回值
                    String responseStr = HttpUtils.HttpGet(myBean.getServiceIP()+ "/api/v1/supplementType",myBean.getToken());
                    LogUtils.LogI(responseStr);
                    //解析后台返回值，得到json对象
                    JSONObject result = new JSONObject(responseStr);
                    //获得返回码
                    int resultCode = result.getInt("result");
                    //获得错误码
                    int errCode = result.getInt("errCode");
                    //获得返回信息
                    String msg = result.getString("msg");
                    //获得返回数据
                    String data = result.getString("data");
                    //后台返回200，获取的补卡类型列表成功，进行下一步解析
                    if (resultCode == 200) {
                        //解析后台返回数据
                        JSONArray jsonArray = new JSONArray(data);
                        //遍历循环JSONArray
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            int type_id = jsonObject.getInt("id");
                            String type_name = jsonObject.getString("name");
                            //将遍历到的值存放入Map对象中
                            Map<String, Object> data0 = new HashMap<String, Object>();
                            data0.put("id", type_id);
                            data0.put("name", type_name);
                            //将存有值的Map放入List中
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    MapReason.add(data0);
                                    //将该值存放入在下拉框显示用的List中
                                    listReason.add(type_name);
                                }
                            });
                        }
                    } else if (errCode == 400002) {
                        // Error code 400002 triggers HttpUtils.ReLogin and shows login_tips_8.
                        HttpUtils.ReLogin();
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    } else {
                        // Any other failure shows login_tips_7 with the numeric code appended, for
                        // example the text followed by "500".
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();
                    }

                    //获取审批人列表
                    //获取后台返回值
                    String responseStr2 = HttpUtils.HttpGet(myBean.getServiceIP() + "/api/v1/staff/admin",myBean.getToken());
                    LogUtils.LogI(responseStr2);
                    //解析后台返回值,得到json对象
                    JSONObject result2 = new JSONObject(responseStr2);
                    //获得返回码
                    int resultCode2 = result2.getInt("result");
                    //获得错误码
                    int errCode2 = result2.getInt("errCode");
                    //获得返回信息
                    String msg2 = result2.getString("msg");
                    //获得返回数据
                    String data2 = result2.getString("data");
                    //如果200，获取的审批人信息成功
                    if (resultCode2 == 200) {
                        JSONArray jsonArray2 = new JSONArray(data2);
                        for (int j = 0; j < jsonArray2.length(); j++) {
                            JSONObject jsonObject2 = jsonArray2.getJSONObject(j);
                            int staff_id = jsonObject2.getInt("id");
                            String staff_name = jsonObject2.getString("name");
                            //将遍历到的值存放入Map中
                            Map<String, Object> data1 = new HashMap<String, Object>();
                            data1.put("id", staff_id);
                            data1.put("name", staff_name);
                            //将函数内的遍历的值分别存放到MapUser中取，供上传数据时使用
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    MapUser.add(data1);
                                    //将函数遍历的值存取listUser供下拉框显示使用
                                    listUser.add(staff_name);
                                }
                            });
                        }
                    } else if (errCode2 == 400002) {
                        HttpUtils.ReLogin();
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    } else {
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode2).sendToTarget();
                    }
                    // Message 3 closes the dialog if it is still open and refreshes both adapters,
                    // whichever branches ran above.
                    handler.sendEmptyMessage(3);
                } catch (Exception e) {
                    // Any parse or network exception ends the thread here. Message 3 is then never
                    // sent, so items already posted stay hidden until some later adapter refresh.
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();//发送handler消息
                    LogUtils.LogE(e.getMessage());
                    e.printStackTrace();
                }
            }
        }) .start();//开启线程
    }

    //上传数据函数方法
    private void UploadData() {
        // Builds the request on a worker thread, and the outcome is reported through handler
        // message 2. Callers must ensure typeId and approveId are non-null, as the upload button
        // does, or parseLong throws into the generic catch.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Message 1 shows the dialog with the submitting text while the POST is in
                    // progress.
                    handler.obtainMessage(1, getResources().getString(R.string.submiting)).sendToTarget();
                    // *************上传参数存放在Map里******************************
                    Map<String, Object> params = new HashMap<String, Object>();

                    //登录用户ID
                    params.put("staffId", myBean.getUserID());
                    //事由ID及NAME
                    params.put("typeId", Long.parseLong(typeId));
                    params.put("typeName", typeName);

                    //"日期+时间"转时间戳
                    params.put("date", TimerUtils.DatetoTimestamp(btDate.getText().toString()));
                    params.put("time", TimerUtils.TimetoTimestamp(btTime.getText().toString()));
                    params.put("approveId", Long.parseLong(approveId));
                    //事由备注
                    params.put("remark", etRemarks.getText().toString());

                    //获取后台返回值
                    String responseStr = HttpUtils.HttpPost(myBean.getServiceIP() + "/api/v1/supplement", myBean.getToken(), params);
                    LogUtils.LogI(responseStr);

                    //解析后台返回值，得到json对象
                    JSONObject result = new JSONObject(responseStr);
                    //获得返回码
                    int resultCode = result.getInt("result");
                    //获得错误码
                    int errCode = result.getInt("errCode");
                    //获得返回信息
                    String msg = result.getString("msg");
                    //获得返回数据
                    String data = result.getString("data");
                    //后台返回200，则提交成功，反之则根据错误码提示错误信息
                    if (resultCode == 200) {
                        //提示提交补卡申请成功
                        handler.obtainMessage(2,getResources().getString(R.string.submit_success)).sendToTarget();
                        //补卡上传申请成功后，判断活动入口，然后使用Intent跳转至对应页面
                        if (isHomeCome){
                            Intent intent = new Intent(Home_Retroactive_Add.this, Home_Activity.class);
                            Home_Retroactive_Add.this.startActivity(intent);
                            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                            finish();
                        }else{
                            Intent intent = new Intent(Home_Retroactive_Add.this, Home_Retroactive.class);
                            Home_Retroactive_Add.this.startActivity(intent);
                            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                            finish();
                        }
                    } else if (errCode == 400002) {
                        //重新登录
                        HttpUtils.ReLogin();
                        handler.obtainMessage(2,getResources().getString(R.string.login_tips_8)).sendToTarget();
                    } else if (errCode == 200001) {
                        handler.obtainMessage(2,getResources().getString(R.string.login_tips_5)).sendToTarget();
                    } else if (errCode == 200002) {
                        handler.obtainMessage(2,getResources().getString(R.string.login_tips_6)).sendToTarget();
                    } else {//提示提交失败
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();
                    }

                } catch (SocketTimeoutException e) { //请求超时
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("SocketTimeoutException:" + e.getMessage());
                    e.printStackTrace();
                } catch (HttpHostConnectException e) { //服务器连接异常
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("HttpHostConnectException:" + e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) { //其他异常
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();//发送handler消息
                    LogUtils.LogE("Exception:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //下拉框的值绑定Spinner
    private void initSpinner() {
        /*建立Adapter并且绑定数据源*/
        adapterReason = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, listReason);
        /*设置下拉列表的风格*/
        adapterReason.setDropDownViewResource(R.layout.spinner_style);
        /*添加Adapter到控件*/
        spReason.setAdapter(adapterReason);
        /*下拉框数据变化监听事件*/
        spReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
                /*将所选item的View转为TextView并设置样式*/
                TextView tv = (TextView) view;
                tv.setTextColor(getResources().getColor(R.color.black_small));
                tv.setTextSize(14.0f);
                tv.setGravity(Gravity.CENTER);
                // The position indexes MapReason directly, which holds because listReason and
                // MapReason are appended together in the same order.
                LogUtils.LogI("事由 ID:" + MapReason.get(position).get("id") + " NAME:" + MapReason.get(position).get("name"));
                // typeId and typeName are updated together, so the uploaded id and name always
                // come from the same entry.
                typeId = MapReason.get(position).get("id").toString();
                typeName = MapReason.get(position).get("name").toString();
            }

            // No action is taken, so the previously stored ids are kept.
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    //下拉框的值绑定Spinner  审批人下拉框及审批人列表的值反绑定
    private void initSpinner2() {
        /*建立Adapter并且绑定数据源*/
        adapterUser = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, listUser);
        /*设置下拉列表的风格*/
        adapterUser.setDropDownViewResource(R.layout.spinner_style);
        /*添加Adapter到控件*/
        spUser.setAdapter(adapterUser);
        /*下拉框数据变化监听事件*/
        spUser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
                /*将所选item的View转为TextView并设置样式*/
                TextView tv = (TextView) view;
                tv.setTextColor(getResources().getColor(R.color.black_small));
                tv.setTextSize(14.0f);
                tv.setGravity(Gravity.CENTER);
                // Position i maps to MapUser entry i, by the same pairing rule as the reason
                // spinner.
                LogUtils.LogI("审批人 ID:" + MapUser.get(position).get("id") + " NAME:" + MapUser.get(position).get("name"));
                approveId = MapUser.get(position).get("id").toString();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    //终止进度条
    private void cancleProgressDialog() {
        // Safe to call when no dialog exists or it is already hidden. Clearing the field lets the
        // next message 1 create a new dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    //显示进度条
    private void showProgressDialog(String strTips) {
        // Each call builds a new dialog and overwrites the field, so cancleProgressDialog closes
        // only the latest one.
        progressDialog = new ProgressDialog(Home_Retroactive_Add.this);
        progressDialog.setMessage(strTips);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 圆形
        // Touches outside the dialog do not dismiss it while a request is running.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false leaves key events unconsumed, so the dialog's default key
                // handling, including back, still applies.
                return false;
            }
        });
        progressDialog.show();
    }

    //Handler 消息传递用于进度条的实现（更新UI时，使用）
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message codes: 1 opens the dialog with the text in obj, 2 closes it and toasts obj,
            // and 3 closes it and refreshes both spinners.
            if (msg.what == 1) {
                //msg 内容msg.obj需要转化为String，一般是文字提示语句
                showProgressDialog((String) msg.obj);
            }
            if (msg.what == 2) {
                cancleProgressDialog();
                ToastUtils.showMessage(Home_Retroactive_Add.this, (String) msg.obj);
            }
            if (msg.what == 3) {
                cancleProgressDialog();
                // Both adapters are refreshed because GetType fills both lists before sending
                // message 3.
                adapterReason.notifyDataSetChanged();
                adapterUser.notifyDataSetChanged();
            }
        }
    };

    /**
     * These lifecycle overrides only pass through to BaseActivity and add no behaviour of their
     * own.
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

    //点击返回键，返回主页或补卡列表
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled, since repeats from a held key are ignored. It uses
        // the same routing as the back button.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (isHomeCome){
                startActivity(new Intent(Home_Retroactive_Add.this, Home_Activity.class));
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
            }else{
                startActivity(new Intent(Home_Retroactive_Add.this, Home_Retroactive.class));
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
            }
            // Returning true consumes the key, so the default back handling does not run in
            // addition to the finish() above.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
