/*
 * Shows a month's attendance report, one row per staff member, and lets the user step between
 * months, open a row's details or switch to the other tabs. Each load is started in onCreate or by
 * a month arrow. It empties the shared list, and then a worker thread fetches the report for the
 * chosen month, turns each staff entry into a map and posts the outcome to the main-thread
 * handler. The handler shows or closes the progress dialog, shows toasts, and appends rows only
 * when the reply belongs to the latest load. loadId is the counter that ties each reply to its
 * request.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.wmf.hua.com.adapter.StatisticsAdapter;
import app.wmf.hua.com.bean.Bean;
import app.wmf.hua.com.utils.HttpUtils;
import app.wmf.hua.com.utils.LogUtils;
import app.wmf.hua.com.utils.SystemStyleUtils;
import app.wmf.hua.com.utils.TimerUtils;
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
 * APP统计展示界面
 */
public class Statistics_Activity extends BaseActivity {
    private Button btHome, btManage, btStatistics, btAddress, btMine;
    private TextView tvMonth, tvLastMonth, tvNextMonth;
    private ListView mlistView;
    private StatisticsAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * Rows shown by the list view, one map per staff member; it is changed only on the main
     * thread, emptied in GetData and filled by handler message 3.
     */
    private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    /**
     * Raised by each GetData call; a reply carrying an older number is stale, and its rows are
     * dropped.
     */
    private int loadId;//最近一次加载的编号
    /**
     * Month offset from the current month, passed to TimerUtils.getMouth: 0 at start, minus one
     * per previous-arrow tap and plus one per next-arrow tap.
     */
    private int month = 0;
    /**
     * Shared singleton that supplies the server address and the token for every request.
     */
    private Bean myBean = Bean.getInstance();

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showProgressDialog((String) msg.obj);
            }
            if (msg.what == 2) {
                cancleProgressDialog();
                ToastUtils.showMessage(Statistics_Activity.this, (String) msg.obj);
                // Nothing is added to the list on a failure; this only refreshes the view under
                // the toast.
                adapter.notifyDataSetChanged();
            }
            if (msg.what == 3) {
                cancleProgressDialog();
                // Example: two quick previous-arrow taps start loads 2 and 3; if load 2's reply
                // arrives afterwards, arg1 is 2 while loadId is 3, so its rows are dropped, but
                // the dialog is still closed.
                if (msg.arg1 == loadId) {
                    list.addAll((List<Map<String, Object>>) msg.obj);
                }
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);
        SystemStyleUtils.setStatusBarColor(Statistics_Activity.this, R.color.black);
        initView();
        // Must run before GetData, which calls notifyDataSetChanged on the adapter created here.
        initControl();
        // Uses offset 0, the same value initControl puts in the month label, so the label and the
        // data refer to the same month.
        GetData(TimerUtils.getMouth(0));
    }

    private void initView() {
        btHome = (Button) findViewById(R.id.home);
        btManage = (Button) findViewById(R.id.manage);
        btStatistics = (Button) findViewById(R.id.statistics);
        btAddress = (Button) findViewById(R.id.address);
        btMine = (Button) findViewById(R.id.mine);
        mlistView = (ListView) findViewById(R.id.list);
        tvMonth = (TextView) findViewById(R.id.month);
        tvLastMonth = (TextView) findViewById(R.id.lastMonth);
        tvNextMonth = (TextView) findViewById(R.id.nextMonth);
    }

    private void initControl() {
        //按钮的默认选择
        btStatistics.setBackgroundResource(R.drawable.button_onpress);
        //初始化当前月份
        tvMonth.setText(TimerUtils.getMouth(month));
        tvLastMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The offset changes first, so the label and the request use the same new month.
                month--;
                tvMonth.setText(TimerUtils.getMouth(month));
                GetData(TimerUtils.getMouth(month));
            }
        });
        tvNextMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                month++;
                tvMonth.setText(TimerUtils.getMouth(month));
                GetData(TimerUtils.getMouth(month));
            }
        });
        // Each tab button opens its activity and finishes this one, so switching tabs does not
        // pile screens on the back stack.
        btHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Statistics_Activity.this, Home_Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
        btManage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Statistics_Activity.this, Manage_Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
        // Already on this tab, so a tap does nothing.
        btStatistics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        btAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Statistics_Activity.this, Address_Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
        btMine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Statistics_Activity.this, Mine_Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
        mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(Statistics_Activity.this, Manage_Statistics.class);
                // Passes the tapped row's map to the detail screen; rows are built as HashMap,
                // which is Serializable, so the cast holds. This screen is not finished, so going
                // back shows the same month again.
                intent.putExtra("Map", (Serializable) list.get(i));
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
        // The adapter shares the list instance that handler message 3 fills, so
        // notifyDataSetChanged alone shows new rows.
        adapter = new StatisticsAdapter(Statistics_Activity.this, list);
        mlistView.setAdapter(adapter);
    }

    //获取指定月份的考勤统计数据
    private void GetData(final String mouth) {
        // Pre-increment, so this request's number equals loadId at the moment it starts; the first
        // load is number 1.
        final int load = ++loadId;
        // Rows are gathered in a list owned by the worker thread and handed over whole in message
        // 3, so the shared list is not touched off the main thread.
        final List<Map<String, Object>> loaded = new ArrayList<Map<String, Object>>();
        list.clear();
        adapter.notifyDataSetChanged();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on a worker thread, so the dialog is shown through the handler; the
                    // list was emptied before the request, so a failed fetch leaves an empty list.
                    handler.obtainMessage(1, getResources().getString(R.string.login_tips_9)).sendToTarget();
                    // Holds the request back one second after the dialog message is posted.
                    Thread.sleep(1000);
                    // The month string is appended as the month query parameter of the report
                    // endpoint on the configured server.
                    String urlPath = myBean.getServiceIP() + "/api/v1/admin/report?month=" + mouth;
                    String result = HttpUtils.HttpGet(urlPath, myBean.getToken());
                    LogUtils.LogI(result);
                    JSONObject jsonObject = new JSONObject(result);
                    // getInt and getString throw JSONException when a key is missing, so any reply
                    // without result, errCode, msg or data, error replies included, ends in the
                    // generic catch below.
                    int resultCode = jsonObject.getInt("result");
                    int errCode = jsonObject.getInt("errCode");
                    jsonObject.getString("msg");
                    String data = jsonObject.getString("data");
                    if (resultCode == 200) {
                        JSONArray jsonArray = new JSONArray(data);
                        // Every listed key must be present in each entry; one missing key aborts
                        // the whole load through the generic catch, and no rows from this reply
                        // are shown.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = jsonArray.getJSONObject(i);
                            String staffName = item.getString("staffName");
                            String should = item.getString("should");
                            String ontime = item.getString("ontime");
                            String leave = item.getString("leave");
                            String leaveHour = item.getString("leaveHour");
                            String holiday = item.getString("holiday");
                            String holidayHour = item.getString("holidayHour");
                            String vacation = item.getString("vacation");
                            String vacationHour = item.getString("vacationHour");
                            String absent = item.getString("absent");
                            String late = item.getString("late");
                            String lateMinute = item.getString("lateMinute");
                            String lv = item.getString("lv");
                            String lvMinute = item.getString("lvMinute");
                            String normalOvertimeHour = item.getString("normalOvertimeHour");
                            String weekendOvertimeHour = item.getString("weekendOvertimeHour");
                            String holidayOvertimeHour = item.getString("holidayOvertimeHour");
                            String trip = item.getString("trip");
                            String tripHour = item.getString("tripHour");
                            String workHour = item.getString("workHour");
                            String absentHour = item.getString("absentHour");
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("staffName", staffName);
                            // One-based row number, taken from the entry's position in the array.
                            map.put("number", i + 1);
                            // Plain string comparison of the should and ontime values: "22" and
                            // "22" set the marker text, while "22" and "21" leave it empty.
                            if (should.equals(ontime)) {
                                map.put("state", getResources().getString(R.string.loaded_tips_1));
                            } else {
                                map.put("state", "");
                            }
                            map.put("should", should);
                            map.put("ontime", ontime);
                            map.put("leave", leave);
                            map.put("leaveHour", leaveHour);
                            map.put("holiday", holiday);
                            map.put("holidayHour", holidayHour);
                            map.put("vacation", vacation);
                            map.put("vacationHour", vacationHour);
                            map.put("absent", absent);
                            map.put("late", late);
                            map.put("lateMinute", lateMinute);
                            map.put("lv", lv);
                            map.put("lvMinute", lvMinute);
                            map.put("normalOvertimeHour", normalOvertimeHour);
                            map.put("weekendOvertimeHour", weekendOvertimeHour);
                            map.put("holidayOvertimeHour", holidayOvertimeHour);
                            map.put("trip", trip);
                            map.put("tripHour", tripHour);
                            map.put("workHour", workHour);
                            map.put("absentHour", absentHour);
                            loaded.add(map);
                        }
                        // Sent even for an empty array, which closes the dialog and leaves the
                        // list empty.
                        handler.obtainMessage(3, load, 0, loaded).sendToTarget();
                    } else {
                        // Code 400002 calls HttpUtils.ReLogin before the toast, and 400001 puts
                        // the month in front of the message. Any other code is appended to a
                        // generic error text; for example, 400009 gives that text followed by
                        // 400009.
                        if (errCode == 400002) {
                            HttpUtils.ReLogin();
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                        } else if (errCode == 400001) {
                            handler.obtainMessage(2, mouth + getResources().getString(R.string.no_schedule)).sendToTarget();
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
     * 取消加载数据对话框
     */
    private void cancleProgressDialog() {
        // The field is cleared only when the dialog was showing; a dialog closed some other way
        // stays referenced until showProgressDialog replaces it.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
                progressDialog = null;
            }
        }
    }

    /**
     * 显示加载数据对话框
     *
     * @param message
     */
    private void showProgressDialog(String message) {
        // A new dialog is built on every call and replaces the field, once the last one is closed.
        cancleProgressDialog();
        // No dialog is opened once the activity is finishing, so a load that outlives a tab switch
        // does not show one on a closing screen.
        if (isFinishing()) {
            return;
        }
        progressDialog = new ProgressDialog(Statistics_Activity.this);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false leaves every key to the dialog's default handling.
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

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held back key acts, so repeats don't start Home again. Back
        // goes to Home with the reverse slide and finishes this screen instead of returning to
        // whatever was below it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            Intent intent = new Intent(Statistics_Activity.this, Home_Activity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
