/*
 * Shows a week of shift times, one column per weekday, and lets the user step a week back, return
 * to the current week, or step a week ahead. The week field is an offset that TimerUtils turns
 * into StartDate and EndDate, and each change calls GetData with them. GetData fetches the
 * staffShift list on a worker thread and posts the parsed days to handler as message 3, tagged
 * with its load number. handler replaces list only when that tag matches loadId, then updateData
 * copies list into the fourteen date and time views. Messages 1 and 2 open the progress dialog or
 * show an error toast.
 */
package app.wmf.hua.com.timmycloud;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.wmf.hua.com.bean.Bean;
import app.wmf.hua.com.utils.HttpUtils;
import app.wmf.hua.com.utils.LogUtils;
import app.wmf.hua.com.utils.SystemStyleUtils;
import app.wmf.hua.com.utils.TimerUtils;
import app.wmf.hua.com.utils.ToastUtils;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONObject;

public class Home_Schedule extends BaseActivity {
    private Bean myBean = Bean.getInstance();
    private Button btBack;
    private TextView tvLastWeek, tvThisWeek, tvNextWeek;//上周，这周，下周
    private TextView tvDate_1, tvDate_2, tvDate_3, tvDate_4, tvDate_5, tvDate_6, tvDate_7;//周一到周日对应的日期
    private TextView tvTime_1, tvTime_2, tvTime_3, tvTime_4, tvTime_5, tvTime_6, tvTime_7;//周一到周日对应的时间
    /**
     * Bounds of the requested week, recomputed from week before every GetData call.
     */
    private String StartDate, EndDate;
    private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    /**
     * Incremented on the main thread for each fetch, so a reply whose tag differs is ignored.
     * Example: onCreate starts load 1, then two quick next-week taps start loads 2 and 3. If load
     * 2 answers last, its days are dropped.
     */
    private int loadId;//最近一次加载的编号
    /**
     * 0 is the current week, -1 the previous week and 1 the next. No bound is applied in either
     * direction.
     */
    private int week = 0;
    private ProgressDialog progressDialog;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showProgressDialog((String) (msg.obj));
            }
            if (msg.what == 2) {
                cancleProgressDialog();
                ToastUtils.showMessage(Home_Schedule.this, (String) (msg.obj));
            }
            if (msg.what == 3) {
                cancleProgressDialog();
                // updateData runs even for a stale reply, so the views are redrawn from the list
                // kept by the latest accepted load.
                if (msg.arg1 == loadId) {
                    list.clear();
                    // obj is the loaded list built by the matching GetData call, and its maps are
                    // copied into list.
                    list.addAll((List<Map<String, Object>>) msg.obj);
                }
                updateData();//刷新列表
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_schedule);
        SystemStyleUtils.setStatusBarColor(this, R.color.black);
        initView();
        initControl();
        // Offset 0 asks TimerUtils for the current week's bounds.
        StartDate = TimerUtils.getThisWeekFirstDay(week);
        EndDate = TimerUtils.getThisWeekLastDay(week);
        //开始获取值班表
        GetData(StartDate, EndDate);
    }

    private void initView() {
        btBack = (Button) findViewById(R.id.back);
        tvLastWeek = (TextView) findViewById(R.id.lastWeek);
        tvThisWeek = (TextView) findViewById(R.id.thisWeek);
        tvNextWeek = (TextView) findViewById(R.id.nextWeek);
        tvDate_1 = (TextView) findViewById(R.id.date_1);
        tvDate_2 = (TextView) findViewById(R.id.date_2);
        tvDate_3 = (TextView) findViewById(R.id.date_3);
        tvDate_4 = (TextView) findViewById(R.id.date_4);
        tvDate_5 = (TextView) findViewById(R.id.date_5);
        tvDate_6 = (TextView) findViewById(R.id.date_6);
        tvDate_7 = (TextView) findViewById(R.id.date_7);
        tvTime_1 = (TextView) findViewById(R.id.time_1);
        tvTime_2 = (TextView) findViewById(R.id.time_2);
        tvTime_3 = (TextView) findViewById(R.id.time_3);
        tvTime_4 = (TextView) findViewById(R.id.time_4);
        tvTime_5 = (TextView) findViewById(R.id.time_5);
        tvTime_6 = (TextView) findViewById(R.id.time_6);
        tvTime_7 = (TextView) findViewById(R.id.time_7);
    }

    private void initControl() {
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back opens Home_Activity with a left-to-right slide and finishes this screen,
                // the same as the hardware back key in onKeyDown.
                Intent intent = new Intent(Home_Schedule.this, Home_Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
            }
        });
        tvLastWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap moves the offset by one week and fetches again. The earlier fetch keeps
                // running, but its reply will no longer match loadId.
                week--;
                StartDate = TimerUtils.getThisWeekFirstDay(week);
                EndDate = TimerUtils.getThisWeekLastDay(week);
                GetData(StartDate, EndDate);
            }
        });
        tvThisWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the offset rather than stepping it, so any number of earlier taps is
                // undone.
                week = 0;
                StartDate = TimerUtils.getThisWeekFirstDay(week);
                EndDate = TimerUtils.getThisWeekLastDay(week);
                GetData(StartDate, EndDate);
            }
        });
        tvNextWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                week++;
                StartDate = TimerUtils.getThisWeekFirstDay(week);
                EndDate = TimerUtils.getThisWeekLastDay(week);
                GetData(StartDate, EndDate);
            }
        });
    }

    /**
     * 获取值班表
     *
     * @param Start 开始时间
     * @param End   结束时间
     */
    private void GetData(final String Start, final String End) {
        // Runs off the main thread, and results reach list and the views only through handler
        // message 3, and only from the latest fetch.
        final int load = ++loadId;
        // A new list for each call, so a later fetch never writes into an earlier fetch's result.
        final List<Map<String, Object>> loaded = new ArrayList<Map<String, Object>>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, "" + getResources().getString(R.string.login_tips_9)).sendToTarget();//正在获取数据,请稍后...
                    // The request starts one second after the progress message is posted.
                    Thread.sleep(1000);
                    String result = HttpUtils.HttpGet(myBean.getServiceIP() + "/api/v1/staffShift?startDate=" + Start + "&endDate=" + End, myBean.getToken());
                    LogUtils.LogI(result);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("result");//状态码
                    int errCode = jsonObject.getInt("errCode");//错误码
                    String msg = jsonObject.getString("msg");//描述
                    // data is read with getString here, so a reply without it throws and ends in
                    // the network-error toast, even with result 200.
                    String data = jsonObject.getString("data");
                    if (code == 200) {
                        JSONArray jsonArray = new JSONArray(data);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jobj = jsonArray.getJSONObject(i);
                            String day = jobj.getString("day");
                            boolean rest = jobj.getBoolean("rest");
                            String times = jobj.getString("times");
                            JSONArray jsonArray2 = new JSONArray(times);
                            String times2 = "";
                            // Each shift appends its start and end followed by "<br>", so a day
                            // with two shifts shows two lines once Html.fromHtml renders it.
                            for (int j = 0; j < jsonArray2.length(); j++) {
                                JSONObject jobj2 = jsonArray2.getJSONObject(j);
                                String StartTime = jobj2.getString("startTime");
                                String EndTime = jobj2.getString("endTime");
                                times2 = times2 + TimerUtils.TimestamptoTime(StartTime) + "～" + TimerUtils.TimestamptoTime(EndTime) + "<br>";
                            }
                            Map<String, Object> maps = new HashMap<>();
                            maps.put("day", TimerUtils.TimestamptoTime(day, "yyyy-MM-dd"));
                            // A rest day shows the rest text, and any shifts listed for it are
                            // dropped.
                            if (rest) {
                                maps.put("workTime", getResources().getString(R.string.rest));//休息
                            } else {
                                maps.put("workTime", "" + times2);
                            }
                            // loaded starts empty, so inserting at i appends in response order.
                            loaded.add(i, maps);
                        }
                        // The load number travels in arg1, so handler can tell whether this reply
                        // is still the latest one.
                        handler.obtainMessage(3, load, 0, loaded).sendToTarget();
                    } else {
                        // A non-200 result shows the error code after the message. list and the
                        // views keep the previous week's data.
                        handler.obtainMessage(2, "" + getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();//登录失败,请稍后再试!错误码:
                    }
                } catch (SocketTimeoutException e) {
                    handler.obtainMessage(2, "" + getResources().getString(R.string.login_tips_8)).sendToTarget();//网络错误或网络超时,请联系管理员!
                    LogUtils.LogE("SocketTimeoutException:" + e.getMessage());
                    e.printStackTrace();
                } catch (HttpHostConnectException e) {
                    handler.obtainMessage(2, "" + getResources().getString(R.string.login_tips_8)).sendToTarget();//网络错误或网络超时,请联系管理员!
                    LogUtils.LogE("HttpHostConnectException:" + e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    handler.obtainMessage(2, "" + getResources().getString(R.string.login_tips_8)).sendToTarget();//网络错误或网络超时,请联系管理员!
                    LogUtils.LogE("Exception:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void updateData() {
        // Exactly seven days are required, and any other count leaves every view unchanged. Index
        // 0 fills the seventh column and indices 1 to 6 fill columns one to six. With columns
        // running Monday to Sunday, the reply's first day therefore lands in the Sunday column.
        if (list.size() == 7) {
            tvDate_1.setText("" + list.get(1).get("day").toString());
            tvDate_2.setText("" + list.get(2).get("day").toString());
            tvDate_3.setText("" + list.get(3).get("day").toString());
            tvDate_4.setText("" + list.get(4).get("day").toString());
            tvDate_5.setText("" + list.get(5).get("day").toString());
            tvDate_6.setText("" + list.get(6).get("day").toString());
            tvDate_7.setText("" + list.get(0).get("day").toString());
            tvTime_1.setText(Html.fromHtml("" + list.get(1).get("workTime").toString()));
            tvTime_2.setText(Html.fromHtml("" + list.get(2).get("workTime").toString()));
            tvTime_3.setText(Html.fromHtml("" + list.get(3).get("workTime").toString()));
            tvTime_4.setText(Html.fromHtml("" + list.get(4).get("workTime").toString()));
            tvTime_5.setText(Html.fromHtml("" + list.get(5).get("workTime").toString()));
            tvTime_6.setText(Html.fromHtml("" + list.get(6).get("workTime").toString()));
            tvTime_7.setText(Html.fromHtml("" + list.get(0).get("workTime").toString()));

            // Each time data arrives, all seven time cells are set to 16sp.
            tvTime_1.setTextSize(16F);
            tvTime_2.setTextSize(16F);
            tvTime_3.setTextSize(16F);
            tvTime_4.setTextSize(16F);
            tvTime_5.setTextSize(16F);
            tvTime_6.setTextSize(16F);
            tvTime_7.setTextSize(16F);
        }
    }

    /**
     * 关闭ProgressDialog
     */
    private void cancleProgressDialog() {
        // The field is cleared only when a showing dialog is cancelled.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
                progressDialog = null;
            }
        }
    }

    /**
     * 启动ProgressDialog
     *
     * @param message ProgressDialog上显示的文字
     */
    private void showProgressDialog(String message) {
        // A dialog still shown is closed before the new one takes the field.
        cancleProgressDialog();
        // No dialog is created once the activity is finishing, so a late message 1 after leaving
        // the screen opens nothing.
        if (isFinishing()) {
            return;
        }
        progressDialog = new ProgressDialog(Home_Schedule.this);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                return false;
            }
        });
        progressDialog.show();
    }

    /**
     * These lifecycle overrides only call through to the superclass.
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of back is handled, and it returns to Home_Activity like the
        // on-screen back button. Repeats from a held key go to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            Intent intent = new Intent(Home_Schedule.this, Home_Activity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
