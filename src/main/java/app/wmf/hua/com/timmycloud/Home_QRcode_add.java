/*
 * Creates a temporary visitor QR code for the signed-in user. On creation it binds the views and
 * seeds a validity window of today 00:00 to 23:59. It also makes one random card number and starts
 * a worker thread that fetches the device list and company name, handing results to the main
 * thread through the Handler. Upload checks the form, then posts it from a second worker thread.
 * On success the Handler opens GenerateQRcode_Activity with the card, times, device serial and
 * company name, and finishes this screen. The back button and the back key both return to
 * Home_Activity.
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
import android.support.annotation.Nullable;
import android.util.Log;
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
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONObject;

public class Home_QRcode_add extends BaseActivity {
    /**
     * The four date and time buttons show the chosen values, and their text, not the fields below,
     * is what the upload check and the POST body read.
     */
    private Button btBack,btUpload,btEndDate,btStartDate,btEndtime,btStartTime;
    private EditText etRemark,visitorName;
    private Spinner spDevice,spOpenTimes;
    /**
     * Compact forms with no separators, such as "yyyyMMdd" and "HHmm", joined into the
     * twelve-digit validtimeStart and validtime extras for the QR screen.
     */
    private String startdate1,starttime1,enddate1,endtime1;
    /**
     * Dashed and colon forms of the same values; enddate2 and endtime2 are joined with a space
     * into the vatime2 extra.
     */
    private  String startdate2,starttime2,enddate2,endtime2;
    /**
     * vaTimes is set by the open-times spinner, dynamicDeviceId and serial by the device spinner,
     * and companyName by the worker thread in getDeviceList before it posts what 3.
     */
    private String vaTimes,dynamicDeviceId,serial,companyName;
    /**
     * Made once in initView, so the number sent to the server as temporayyCardNum is the same one
     * handed to the QR screen.
     */
    private  String cardNum;
    private Boolean isHomeCome = false;
    /**
     * listDevice backs adapterDevice and mapsDevice holds the full entry at the same index, so a
     * spinner position picks the matching id and serial; both are appended only in what 3 on the
     * main thread.
     */
    private List<String> listDevice = new ArrayList<>();
    private List<String> listTimes = new ArrayList<>();
    private List<Map<String,Object >> mapsDevice = new ArrayList<>();
    private ArrayAdapter<String> adapterDevice,adapterTimes;
    /**
     * Shared singleton that supplies the server address, token, user id and user name for both
     * requests.
     */
    private Bean myBean = Bean.getInstance();
    /**
     * Holds the dialog currently shown, or null when none is showing, so cancleProgressDialog
     * knows what to close.
     */
    private ProgressDialog progressDialog;
    /**
     * Created with no looper argument while the activity is built, so it runs on the main thread;
     * the worker threads only post messages to it and never touch views directly.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        // what 1 shows a progress dialog with the given text. what 2 closes it and toasts the
        // given text. what 3 closes it, adds the loaded devices and refreshes both spinners.
        // what 4 closes it, toasts the given text and opens the QR screen.
        public void handleMessage(Message msg){
            if (msg.what == 1){
                String message = (String) msg.obj;
                showProgressDialog(message);
            }
            if (msg.what == 2){
                String message = (String) msg.obj;
                cancleProgressDialog();
                ToastUtils.showMessage(Home_QRcode_add.this,message);
            }
            if (msg.what == 3){
                cancleProgressDialog();
                // The cast relies on what 3 always carrying the list built in getDeviceList; every
                // entry needs a "name", or toString throws here.
                for (Map<String,Object> map : (List<Map<String,Object>>) msg.obj){
                    mapsDevice.add(map);
                    listDevice.add(map.get("name").toString());
                }
                // Both adapters wrap the lists themselves, so notifying is what makes the appended
                // devices appear in the spinner.
                adapterTimes.notifyDataSetChanged();
                adapterDevice.notifyDataSetChanged();

            }
            if (msg.what == 4){
                cancleProgressDialog();
                ToastUtils.showMessage(Home_QRcode_add.this,(String) msg.obj);
                // Runs only after a 200 result from the upload, so the QR screen never shows a
                // card that the server rejected.
                createQRcode();
            }
        }
    };
    /**
     * 取消通信状态
     */
    private void cancleProgressDialog(){
        // The guard makes a what 2, 3 or 4 with no dialog showing harmless, and clearing the field
        // lets the next showProgressDialog start fresh.
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.cancel();
            progressDialog = null;
        }
    }
    /**
     * 生成定长的随机字符串
     *
     * @return 返回结果
     */
    private String generateCardNumber() {
        // nextInt(999999999) yields 0 to 999999998, so adding 1 gives 1 to 999999999, at most nine
        // digits; padding to ten makes the first digit always 0, for example 42 becomes
        // "0000000042".
        return String.format("%010d",new SecureRandom().nextInt(999999999)+1);
    }
    private void createQRcode() {
        // validtimeStart and validtime come from the compact fields, for example "yyyyMMdd" plus
        // "0905" gives twelve digits; companyName stays null if the company request did not return
        // 200.
        Intent intent = new Intent(this,GenerateQRcode_Activity.class);
        intent.putExtra("visitorName",String.valueOf(visitorName.getText()));
        intent.putExtra("validtimeStart",startdate1+starttime1);
        intent.putExtra("validtime",enddate1+endtime1);
        intent.putExtra("cardNum",cardNum);
        intent.putExtra("deviceSerial",serial);
        Log.i("ceshi-----------","hhhh"+serial);
        intent.putExtra("validvalus",vaTimes);
        intent.putExtra("companyName",companyName);
        intent.putExtra("vatime2",enddate2+" "+endtime2);
        startActivity(intent);
        // Finishing here means the back key on the QR screen does not return to this filled-in
        // form.
        this.finish();
    }
    /**
     * 获取设备列表
     */
    private void getDeviceList(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // The dialog is posted before the one-second pause, so the user sees the
                    // loading text while the requests have not started yet.
                    handler.obtainMessage(1,getResources().getString(R.string.login_tips_9)).sendToTarget();
                    Thread.sleep(1000);
                    //获取设备列表
                    String deviceListUrl = myBean.getServiceIP() + "/api/v1/qrDevice";
                    String token = myBean.getToken();
                    String responDevices = HttpUtils.HttpGet(deviceListUrl,token);
                    LogUtils.LogI(responDevices);
                    Log.i("请求设备", "run: "+responDevices);
                    // Each response must carry result, errCode, msg and data; if a key is missing,
                    // getInt or getString throws JSONException, which lands in the last catch and
                    // shows the network message.
                    JSONObject jsonObject = new JSONObject(responDevices);
                    int result = jsonObject.getInt("result");
                    int errCode = jsonObject.getInt("errCode");
                    String msg = jsonObject.getString("msg");
                    String data = jsonObject.getString("data");
                    List<Map<String,Object>> devices = new ArrayList<>();
                    // Any other result leaves devices empty, but what 3 is still sent, so the
                    // spinner stays empty and the upload click refuses with the permission
                    // message.
                    if (result == 200 ){
                        JSONArray jsonArray = new JSONArray(data);
                        for (int i = 0 ; i< jsonArray.length();i++){
                            JSONObject temp = jsonArray.getJSONObject(i);
                            int id = temp.getInt("id");
                            String name = temp.getString("name");
                            String deviceSerial = temp.getString("serial");
                            Map map = new HashMap();
                            map.put("id",id);
                            map.put("name",name);
                            map.put("serial",deviceSerial);
                            // The adapter's lists are filled on the main thread by what 3.
                            devices.add(map);
                        }
                    }
                    //获取公司名字
                    String comInfoUrl = myBean.getServiceIP() + "/api/v1/comInfo";
                    String responComInfo = HttpUtils.HttpGet(comInfoUrl,token);
                    LogUtils.LogI(responComInfo);
                    JSONObject jsonObject1 = new JSONObject(responComInfo);
                    int result1 = jsonObject1.getInt("result");
                    int errCode1 = jsonObject1.getInt("errCode");
                    String msg1 = jsonObject1.getString("msg");
                    String data1 = jsonObject1.getString("data");
                    if (result1 == 200){
                        JSONObject jsonObject11 = new JSONObject(data1);
                        int id = jsonObject11.getInt("id");
                        String name = jsonObject11.getString("name");
                       // Written on the worker thread and read only later, in createQRcode on the
                       // main thread after the upload succeeds.
                       companyName = name;
                    }


                    /***操作界面***/
                    handler.obtainMessage(3,devices).sendToTarget();
                }catch (SocketTimeoutException e) {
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
     * 初始化控件
     */
    private void initControl(){
        // Leaves through Home_Activity with a slide animation instead of returning to whatever
        // screen came before.
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Home_QRcode_add.this,Home_Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
            }
        });
        btUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: devices loaded, name filled, then start before end; only
                // when all pass does the upload start. toString on the field text is not null
                // here, so the empty-string test is the one that decides.
                if (listDevice.size() == 0){
                    ToastUtils.showMessage(Home_QRcode_add.this,getResources().getString(R.string.tips_qrcode_permission));
                }else if (visitorName.getText().toString() == null || visitorName.getText().toString().equals("")){
                    ToastUtils.showMessage(Home_QRcode_add.this,getResources().getString(R.string.tipsadd_fail));
                }else if(TimerUtils.NormalTimetoTimestamp(btStartDate.getText().toString()+" "+btStartTime.getText().toString(),"yyyy-MM-dd HH:mm")
                        >=TimerUtils.NormalTimetoTimestamp(btEndDate.getText().toString()+" "+btEndtime.getText().toString(),"yyyy-MM-dd HH:mm")){
                    ToastUtils.showMessage(Home_QRcode_add.this,getResources().getString(R.string.time_tips));
                }else {
                    // The QR screen opens, and this activity finishes, only once the server has
                    // accepted the card (what 4 of the handler).
                   uplaodDate();
                }
            }
        });
        btStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             Calendar calendar = Calendar.getInstance();
                // Opens on today; the picker only allows dates from today's midnight up to
                // TimerUtils.addDate(), so past dates cannot be chosen.
                DatePickerDialog datePickerDialog = new DatePickerDialog(Home_QRcode_add.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        String tmoent,tmofDay;
                        // DatePicker months are zero-based, so the value is raised by one and
                        // padded; month index 2 becomes "03" and day 7 becomes "07".
                        if (month+1 < 10){
                            tmoent = "0"+(month+1);
                        }else {
                            tmoent = ""+(month+1);
                        }
                        if ( dayOfMonth<10){
                            tmofDay = "0"+dayOfMonth;
                        }else {
                            tmofDay = ""+dayOfMonth;
                        }
                        // One choice updates all three forms together: button text, the dashed
                        // copy and the compact copy.
                        btStartDate.setText(year+"-"+tmoent+"-"+tmofDay);
                        startdate2 = year+"-"+tmoent+"-"+tmofDay;
                        startdate1 = year+tmoent+tmofDay;
                    }
                },calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
                //可以通过DatePicker控件，设置最大限制日期，最小限制日期等：
                datePickerDialog.getDatePicker().setMinDate(TimerUtils.NormalTimetoTimestamp(TimerUtils.getToday0000(),"yyyy-MM-dd HH:mm:ss"));
                datePickerDialog.getDatePicker().setMaxDate(TimerUtils.addDate());
                datePickerDialog.show();
            }
        });
        btEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                // Same as the start picker and same date range; nothing here keeps the end date
                // after the start, so the upload click check catches a reversed window.
                DatePickerDialog datePickerDialog = new DatePickerDialog(Home_QRcode_add.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        String tmoent,tmofDay;
                        if (month+1 < 10){
                            tmoent = "0"+(month+1);
                        }else {
                            tmoent = ""+(month+1);
                        }
                        if ( dayOfMonth<10){
                            tmofDay = "0"+dayOfMonth;
                        }else {
                            tmofDay = ""+dayOfMonth;
                        }
                        btEndDate.setText(year+"-"+tmoent+"-"+tmofDay);
                        enddate2 = year+"-"+tmoent+"-"+tmofDay;
                        enddate1 = year+tmoent+tmofDay;
                    }
                },calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
                //可以通过DatePicker控件，设置最大限制日期，最小限制日期等：
                datePickerDialog.getDatePicker().setMinDate(TimerUtils.NormalTimetoTimestamp(TimerUtils.getToday0000(),"yyyy-MM-dd HH:mm:ss"));
                datePickerDialog.getDatePicker().setMaxDate(TimerUtils.addDate());
                datePickerDialog.show();
            }
        });
        btStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always opens at 00:00 in 24-hour mode, not at the time already shown on the
                // button.
                TimePickerDialog dialog = new TimePickerDialog(Home_QRcode_add.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String hourDay,minuteDay;
                        if (hourOfDay < 10){
                            hourDay = "0"+hourOfDay;
                        }else {
                            hourDay = ""+hourOfDay;
                        }
                        if ( minute<10){
                            minuteDay = "0"+minute;
                        }else {
                            minuteDay = ""+minute;
                        }
                        // Padding keeps a fixed width; 9 hours and 5 minutes become "09:05" on the
                        // button and "0905" in the compact field.
                        btStartTime.setText(hourDay+":"+minuteDay);
                        starttime2 = hourDay+":"+minuteDay;
                        starttime1 = hourDay+minuteDay;
                    }//五个参数意思分别为：上下文，时间监听器，初始小时显示，初始分钟显示，是否为24小时显示
                },0,0,true);
                dialog.show();
            }
        });
        btEndtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the start-time picker, writing the end fields that feed validtime and
                // vatime2.
                TimePickerDialog dialog = new TimePickerDialog(Home_QRcode_add.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String hourDay,minuteDay;
                        if (hourOfDay < 10){
                            hourDay = "0"+hourOfDay;
                        }else {
                            hourDay = ""+hourOfDay;
                        }
                        if ( minute<10){
                            minuteDay = "0"+minute;
                        }else {
                            minuteDay = ""+minute;
                        }
                        btEndtime.setText(hourDay+":"+minuteDay);
                        endtime2 = hourDay+":"+minuteDay;
                        endtime1 = hourDay+minuteDay;
                    }//五个参数意思分别为：上下文，时间监听器，初始小时显示，初始分钟显示，是否为24小时显示
                },0,0,true);
                dialog.show();
            }
        });
    }
    /**
     * 初始化开门次数
     */
    private void initOpentimes(){
        // Eight choices; the selected string is sent as effectiveTime and passed on as validvalus.
        listTimes.add("1");
        listTimes.add("2");
        listTimes.add("3");
        listTimes.add("4");
        listTimes.add("5");
        listTimes.add("6");
        listTimes.add("7");
        listTimes.add("8");
    }
    @SuppressLint("WrongViewCast")
    private void initView(){
        /***控件绑定***/
        btBack =findViewById(R.id.back);
        btUpload =findViewById(R.id.upload);
        btEndDate =findViewById(R.id.end_date);
        btStartDate =findViewById(R.id.start_date);
        btStartTime = findViewById(R.id.start_time);
        btEndtime =findViewById(R.id.end_time);
        visitorName = findViewById(R.id.visitor_name);
        etRemark =findViewById(R.id.remark);
        spDevice =findViewById(R.id.device);
        spOpenTimes =findViewById(R.id.opentimes);
        // One card number for the life of this screen; a failed upload retried from the same
        // screen reuses it.
        cardNum = generateCardNumber();

        // The defaults fill both the button text and the backing fields, so createQRcode has
        // complete values even when no picker is opened; the compact fields take
        // TimerUtils.getNowDate2 and the others getNowDate.
        btStartDate.setText(TimerUtils.getNowDate());
        btStartTime.setText("00:00");
        btEndDate.setText(TimerUtils.getNowDate());
        btEndtime.setText("23:59");
        startdate1 = TimerUtils.getNowDate2();
        starttime1 = "0000";
        startdate2 = TimerUtils.getNowDate();
        enddate1 = TimerUtils.getNowDate2();
        endtime1 = "2359";
        enddate2 = TimerUtils.getNowDate();
        endtime2 = "23:59";
    }
    private void initSpinner(){
        // The adapter wraps listDevice itself, which starts empty and fills only when what 3
        // arrives.
        adapterDevice = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, listDevice);
        adapterDevice.setDropDownViewResource(R.layout.spinner_style);
        spDevice.setAdapter(adapterDevice);
        spDevice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The cast assumes the row view is a TextView; the styling is applied to the
                // selected view each time a selection is reported.
                TextView textView = (TextView)view;
                textView.setTextColor(getResources().getColor(R.color.black_small));
                textView.setTextSize(14);
                textView.setGravity(Gravity.CENTER);
                // position indexes mapsDevice directly, which works because what 3 appends to both
                // lists together and in the same order.
                dynamicDeviceId = mapsDevice.get(position).get("id").toString();
                serial =  mapsDevice.get(position).get("serial").toString();
                Log.i("serial", "onItemSelected: "+serial);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    private void initSpinner2(){
        // listTimes is already filled by initOpentimes when this runs, so the spinner has its
        // eight entries from the start.
        adapterTimes = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, listTimes);
        adapterTimes.setDropDownViewResource(R.layout.spinner_style);
        spOpenTimes.setAdapter(adapterTimes);
        spOpenTimes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView textView = (TextView)view;
                textView.setTextColor(getResources().getColor(R.color.black_small));
                textView.setTextSize(14);
                textView.setGravity(Gravity.CENTER);
                // The selection sets vaTimes, the value sent as effectiveTime and handed to the QR
                // screen.
                vaTimes = listTimes.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    private void showProgressDialog(String message) {
            // A new dialog is built on every call. It can't be closed by a touch outside, and the
            // key listener returns false, so keys keep their default handling.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return false;
                }
            });
            progressDialog.show();

        }
    /**
     * 传递给服务器
     */
    private void uplaodDate(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // 去网络请求消息
                    handler.obtainMessage(1,getResources().getString(R.string.submiting)).sendToTarget();
                    String data;
                    String url = myBean.getServiceIP() + "/api/v1/qrcode";
                    HashMap map = new HashMap();
                    // staffId and staffName come from the shared Bean, so they identify the
                    // signed-in user and not the visitor.
                    map.put("staffId", myBean.getUserID());
                    map.put("staffName", myBean.getUserName());
                    map.put("temporayyCardNum", cardNum);
                    map.put("machineId", dynamicDeviceId);
                    map.put("serial", serial);
                    map.put("visitorName", visitorName.getText());
                    // Times are rebuilt from the button text with seconds added, for example
                    // "yyyy-MM-dd" plus " 09:05" plus ":00".
                    map.put("startTime", btStartDate.getText().toString().trim() + " " + btStartTime.getText().toString().trim() + ":00");
                    map.put("validtimes",btEndDate.getText().toString().trim() + " " + btEndtime.getText().toString().trim()+":00");
                    map.put("effectiveTime", vaTimes);// 有效次数
                    map.put("remark", etRemark.getText().toString().trim());
                    String response = HttpUtils.HttpPost(url, myBean.getToken(), map);
                    LogUtils.LogI(response);
                    JSONObject jsonObject = new JSONObject(response);
                    int result = jsonObject.getInt("result");
                    int errCode = jsonObject.getInt("errCode");
                    String msg = jsonObject.getString("msg");
                    data = jsonObject.getString("data");
                    // A result of 200 goes to what 4. Otherwise errCode picks the message: 400002
                    // first calls HttpUtils.ReLogin, and any code not listed is appended to the
                    // generic failure text.
                    if (result == 200){
                        handler.obtainMessage(4, getResources().getString(R.string.submit_success)).sendToTarget();
                    }else if (errCode == 400002){//token 失效
                        HttpUtils.ReLogin();
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    }else if (errCode == 200001){
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_5)).sendToTarget();
                    }else if (errCode == 200002){
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_6)).sendToTarget();
                    }else {
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_7)+errCode).sendToTarget();
                    }

                }catch (SocketTimeoutException e) {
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

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: initView binds the views and makes cardNum before anything reads them.
        // The device load posts to the main queue, so its what 3 runs only after onCreate returns,
        // when initSpinner has already made adapterDevice.
        setContentView(R.layout.home_qrcontext);
        //设置状态栏风格
        SystemStyleUtils.setStatusBarColor(Home_QRcode_add.this,R.color.black);
        /***控件绑定***/
        initView();
        getDeviceList();
        // Fills listTimes before initSpinner2 wraps it in its adapter.
        initOpentimes();
        initControl();
        initSpinner2();
        initSpinner();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event navigates, matching the back button; repeated events from
        // a held key fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            Intent intent = new Intent(this, Home_Activity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            this.finish();
            return true;
        }else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
