/*
 * Shows the signed-in staff member's field-work records for a chosen period, this month by
 * default, or last month or the year to date, and pages through them ten at a time. A tab click,
 * the first page on each resume, or a pull-up load calls GetData, which runs the HTTP request on a
 * new thread. The thread posts its result back through the handler, so the UI is only touched on
 * the main thread. The shared row list is only changed on the main thread and is read by the
 * adapter and by the item click. loadId tags each request so that rows from a superseded request
 * are not appended.
 */
package app.wmf.hua.com.timmycloud;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.wmf.hua.com.adapter.OutworkAdapter;
import app.wmf.hua.com.bean.Bean;
import app.wmf.hua.com.utils.HttpUtils;
import app.wmf.hua.com.utils.LogUtils;
import app.wmf.hua.com.utils.SPUtil;
import app.wmf.hua.com.utils.SystemStyleUtils;
import app.wmf.hua.com.utils.TimerUtils;
import app.wmf.hua.com.utils.ToastUtils;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONObject;

public class Home_Outwork extends BaseActivity {

    private Button btBack;
    private Button btAdd;
    private ListView mlistView;
    private RefreshLayout mRefreshLayout;
    private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    /**
     * Raised by every GetData call. The handler compares a result's tag with it, so rows come only
     * from the most recent request.
     */
    private int loadId;//最近一次加载的编号
    private OutworkAdapter adapter;
    private Bean myBean = Bean.getInstance();

    private TextView tvLastMonth;
    private TextView tvThisMonth;
    private TextView tvThisYear;
    private TextView tvViewLastMonth;
    private TextView tvViewThisMonth;
    private TextView tvViewThisYear;
    /**
     * Start and end of the current range, kept so that later page loads and resumes query the same
     * period as the last selected tab. Both begin as this month, matching the default highlighted
     * tab.
     */
    private long startTime = TimerUtils.DatetoTimestamp(TimerUtils.getThisMounthFirstDay());
    private long endTime = TimerUtils.DatetoTimestamp(TimerUtils.getThisMounthLastDay());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_outwork);
        SystemStyleUtils.setStatusBarColor(this, R.color.black);

        initView();
        initControl();
    }

    private void initView() {
        btBack = (Button) findViewById(R.id.back);
        btAdd = (Button) findViewById(R.id.add);
        mlistView = (ListView)findViewById(R.id.list);
        tvLastMonth = (TextView)findViewById(R.id.lastMonth);
        tvThisMonth = (TextView)findViewById(R.id.thisMonth);
        tvThisYear = (TextView)findViewById(R.id.thisYear);
        tvViewLastMonth = (TextView)findViewById(R.id.viewLastMonth);
        tvViewThisMonth = (TextView)findViewById(R.id.viewThisMonth);
        tvViewThisYear = (TextView)findViewById(R.id.viewThisYear);
        mRefreshLayout = (RefreshLayout)findViewById(R.id.refreshLayout);
    }

    private void initControl() {

        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Home_Outwork.this, Home_Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
            }
        });

        // Each tab highlights its own indicator, resets the range, and reloads from offset 0.
        // Because isLoadMore is false, the list is cleared first.
        tvThisMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvViewThisMonth.setBackgroundResource(R.color.darkorange);
                tvViewLastMonth.setBackgroundResource(R.color.background);
                tvViewThisYear.setBackgroundResource(R.color.background);
                startTime = TimerUtils.DatetoTimestamp(TimerUtils.getThisMounthFirstDay());
                endTime = TimerUtils.DatetoTimestamp(TimerUtils.getThisMounthLastDay());
                // Adding 24*60*60*1000-1 = 86,399,999 ms to endTime extends the upper bound to one
                // millisecond before a full day past endTime. The product stays within int range
                // and is widened when added to the long.
                GetData(startTime, endTime + 24 * 60 * 60 * 1000 - 1, 0, 10,false);
            }
        });

        tvLastMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvViewThisMonth.setBackgroundResource(R.color.background);
                tvViewLastMonth.setBackgroundResource(R.color.darkorange);
                tvViewThisYear.setBackgroundResource(R.color.background);
                startTime = TimerUtils.DatetoTimestamp(TimerUtils.getLastMounthFirstDay());
                endTime = TimerUtils.DatetoTimestamp(TimerUtils.getLastMounthLastDay());
                GetData(startTime, endTime + 24 * 60 * 60 * 1000 - 1, 0, 10,false);
            }
        });

        tvThisYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvViewThisMonth.setBackgroundResource(R.color.background);
                tvViewLastMonth.setBackgroundResource(R.color.background);
                tvViewThisYear.setBackgroundResource(R.color.darkorange);
                // Year to date: from the year's first day through this month's last day, not the
                // year's end.
                startTime = TimerUtils.DatetoTimestamp(TimerUtils.getThisYearFirstDay());
                endTime = TimerUtils.DatetoTimestamp(TimerUtils.getThisMounthLastDay());
                GetData(startTime, endTime + 24 * 60 * 60 * 1000 - 1, 0, 10,false);
            }
        });

        // Language choice 1 always shows the add button and 2 always hides it. With 0 the layout's
        // resolved tab text decides: the button shows only when the this-month tab text equals the
        // literal compared here.
        if (SPUtil.getInstance(this).getSelectLanguage() == 1) {
            btAdd.setVisibility(View.VISIBLE);
        } else if (SPUtil.getInstance(this).getSelectLanguage() == 2) {
            btAdd.setVisibility(View.INVISIBLE);
        } else if (SPUtil.getInstance(this).getSelectLanguage() == 0) {
            if(tvThisMonth.getText().toString().equals("本月")) {
                btAdd.setVisibility(View.VISIBLE);
            } else {
                btAdd.setVisibility(View.INVISIBLE);
            }
        }

        btAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both location permissions must already be granted before the add screen opens,
                // and this screen then finishes.
                if (ContextCompat.checkSelfPermission(Home_Outwork.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Home_Outwork.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Home_Outwork.this, Home_Outwork_Add.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    finish();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(Home_Outwork.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ToastUtils.showMessage(Home_Outwork.this, getResources().getString(R.string.permissions_prompt_2));
                } else {
                    ActivityCompat.requestPermissions(Home_Outwork.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
                }
            }
        });

        adapter = new OutworkAdapter(this, list);
        mlistView.setAdapter(adapter);
        mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Home_Outwork.this, Home_Outwork_Details.class);
                // The tapped row's map is passed whole as a serializable extra. It holds only the
                // String values built in GetData.
                intent.putExtra("Map", (Serializable) list.get(position));
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        // Lets a pull-up load fire even when the rows do not fill the screen, so a short first
        // page can still page on.
        mRefreshLayout.setEnableLoadmoreWhenContentNotFull(true);
        mRefreshLayout.setRefreshHeader(new ClassicsHeader(Home_Outwork.this));
        mRefreshLayout.setRefreshFooter(new ClassicsFooter(Home_Outwork.this).setSpinnerStyle(SpinnerStyle.Scale));
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                LogUtils.LogI("下拉刷新成功");
                refreshlayout.finishRefresh(1000);
            }
        });
        mRefreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                LogUtils.LogI("上拉加载更多成功");
                // The next page starts at the number of rows already held. For example, 20 rows
                // loaded gives offset 20. The range runs through the end of the last day, as the
                // tabs ask it.
                GetData(startTime, endTime + 24 * 60 * 60 * 1000 - 1, list.size(), 10, true);
            }
        });
    }

    /**
     * Fetches one page of records in [startTime, endTime] starting at offset, with at most limit
     * rows. A fresh load clears the list here on the main thread before the thread starts, so an
     * empty list shows while waiting. Parsed rows go into a private list that the handler later
     * appends, and the background thread never touches the shared list.
     */
    private void GetData(final long startTime, final long endTime, final long offset, final long limit, final boolean isLoadMore) {
        // The value captured here is sent back as arg1 of the success message for the stale check.
        final int load = ++loadId;
        final List<Map<String, Object>> loaded = new ArrayList<Map<String, Object>>();
        if (!isLoadMore) {
            list.clear();
            adapter.notifyDataSetChanged();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only fresh loads show the blocking progress dialog; a page load relies on
                    // the footer spinner instead.
                    if (!isLoadMore) {
                        handler.obtainMessage(1, getResources().getString(R.string.login_tips_9)).sendToTarget();
                    }
                    // The query string carries the user ID, range, offset and limit. The token
                    // from the shared bean goes to HttpGet separately.
                    String url = myBean.getServiceIP() + "/api/v1/fieldRecord?staffId=" + myBean.getUserID() + "&startTime=" + startTime + "&endTime=" + endTime + "&offset=" + offset + "&limit=" + limit;
                    String ret = HttpUtils.HttpGet(url, myBean.getToken());
                    LogUtils.LogI(ret);
                    JSONObject object = new JSONObject(ret);
                    // getInt and getString throw when a key is missing. That failure lands in the
                    // generic catch below and shows the same message as a connection failure.
                    int result = object.getInt("result");
                    int errCode = object.getInt("errCode");
                    String msg = object.getString("msg");
                    String data = object.getString("data");

                    // Only result 200 is parsed as rows. Error code 400002 triggers a re-login
                    // before the message is shown. Any other code is shown with the code appended
                    // to the message.
                    if (result == 200) {
                        JSONObject dataObject = new JSONObject(data);
                        int total = dataObject.getInt("total");
                        String rows = dataObject.getString("rows");
                        JSONArray jsonArray = new JSONArray(rows);
                        // Each row keeps the raw arrival timestamp under signTime. Display date
                        // and time are derived separately, and every field is read with getString.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject dataDetails = jsonArray.getJSONObject(i);
                            String arriveDate = dataDetails.getString("arriveDate");
                            String arriveTime = dataDetails.getString("arriveTime");
                            String address = dataDetails.getString("address");
                            String longitude = dataDetails.getString("longitude");
                            String latitude = dataDetails.getString("latitude");
                            String remark = dataDetails.getString("remark");

                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("signTime", arriveTime);    //原始时间戳
                            // Keeps only the characters at indexes 5 through 9 of the formatted
                            // date string. A shorter string throws, and that error lands in the
                            // generic catch.
                            map.put("date", TimerUtils.TimestamptoDate(arriveDate).substring(5, 10));
                            map.put("time", TimerUtils.TimestamptoTime(arriveTime));
                            map.put("name", address);
                            map.put("longitude", longitude);
                            map.put("latitude", latitude);
                            map.put("remark", remark);
                            loaded.add(map);
                        }
                        // Sends the page with its load tag, even when it holds zero rows, so the
                        // dialog and footer are still closed.
                        handler.obtainMessage(3, load, 0, loaded).sendToTarget();
                    } else {
                        if (errCode == 400002) {
                            HttpUtils.ReLogin();
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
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

    /*
    **当前等待dialog
    */
    private ProgressDialog progressDialog;

    /*
    ** 取消等待框
    */
    private void cancleProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /*
    ** 显示等待框
    */
    private void showProgressDialog(String msg) {
        // Any dialog still showing is cancelled first, so repeated fresh loads do not stack
        // dialogs.
        cancleProgressDialog();
        // A dialog is not created for an activity that is already finishing.
        if (isFinishing()) {
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false lets key presses, including back, reach the dialog's default
                // handling.
                return false;
            }
        });
        progressDialog.show();
    }

    /**
     * Built when the activity is created on the main thread, so it handles messages on the main
     * looper. Message 1 shows the dialog with its text, 2 reports a failure, and 3 delivers rows.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showProgressDialog((String)msg.obj);
            }

            if (msg.what == 2) {
                cancleProgressDialog();
                ToastUtils.showMessage(Home_Outwork.this, (String)msg.obj);

                // A failed page load ends the footer animation in its failed state; for a fresh
                // load there is no footer to end.
                mRefreshLayout.finishLoadmore(false);
            }

            if (msg.what == 3) {
                cancleProgressDialog();
                // Results from a request that a later GetData has replaced are dropped. The dialog
                // and footer are still closed.
                if (msg.arg1 == loadId) {
                    list.addAll((List<Map<String, Object>>) msg.obj);
                }
                adapter.notifyDataSetChanged();

                mRefreshLayout.finishLoadmore(true);
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Reloads the first page of the current range on every resume. The first load after
        // onCreate also comes from here, and returning from the details screen refreshes the list.
        GetData(startTime, endTime + 24 * 60 * 60 * 1000 - 1, 0, 10, false);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event of a press opens the home screen and finishes this one.
        // Repeated events from a held key fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            startActivity(new Intent(Home_Outwork.this, Home_Activity.class));
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
