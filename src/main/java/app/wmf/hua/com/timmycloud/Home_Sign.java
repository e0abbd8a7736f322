/*
 * Shows the user's card records for the current or previous month in a list, lets the user switch
 * between the two months and load further pages with pull-up, and opens the add-record screen once
 * location permissions are granted. GetData bumps a load counter and, for a first page, clears the
 * shared row list. It then fetches one page on a worker thread and parses it into row maps.
 * Results reach the main thread only through handler messages, which show or dismiss a progress
 * dialog, toast an error, or append rows when the response belongs to the latest load. The flag
 * field records the selected month so that load-more and onResume request the same range.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.wmf.hua.com.adapter.SignAdapter;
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

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONObject;

public class Home_Sign extends BaseActivity
{

    /**
     * The view* text views act as tab indicators: the selected month's one gets the darkorange
     * background.
     */
    private TextView tvLastMonth, tvThisMonth, tvViewLastMonth, tvViewThisMonth;

    /**
     * Same instance the adapter was built with; it is only mutated on the main thread (in GetData
     * before the worker starts, and in the handler), and each change is followed by
     * notifyDataSetChanged.
     */
    private List<Map<String, Object>> list = new ArrayList<>();//数据
    /**
     * Incremented by every GetData call; the handler compares a response's tag against it to drop
     * results of superseded requests.
     */
    private int loadId;//最近一次加载的编号

    private SignAdapter adapter;

    private Bean myBean = Bean.getInstance();

    private ProgressDialog progressDialog;

    private Button btAdd,btBack;

    private ListView mlistView;

    private RefreshLayout mRefreshLayout;

    /**
     * false selects this month and true last month; set by the tab taps and read by load-more and
     * onResume to pick the same date range.
     */
    boolean flag=false;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_sign);
        SystemStyleUtils.setStatusBarColor(this, R.color.black);
        initView();
        initControl();


        RefreshLayout refreshLayout = (RefreshLayout)findViewById(R.id.refreshLayout);
        // Allows pull-up load-more even when the rows do not fill the screen, so a short first
        // page can still be extended.
        refreshLayout.setEnableLoadmoreWhenContentNotFull(true);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setRefreshFooter(new ClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale));
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                LogUtils.LogI("下拉刷新成功");
                // Pull-down only logs and closes the header after 1000 ms; it does not call
                // GetData.
                refreshLayout.finishRefresh(1000);

            }
        });
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                LogUtils.LogI("上拉加载更多成功");
                // The footer closes right away; the request below continues in the background and
                // its rows appear when message 3 arrives.
                refreshLayout.finishLoadmore();
                if(flag){//上月记录

                    // Offset is the number of rows already shown, so with 20 rows listed the
                    // request asks for offset 20, limit 20, and true keeps the existing rows. The
                    // end bound adds 86,400,000 - 1 = 86,399,999 ms to the last-day timestamp,
                    // stopping 1 ms short of a full day past it.
                    GetData(TimerUtils.DatetoTimestamp(TimerUtils.getLastMounthFirstDay()), TimerUtils.DatetoTimestamp(TimerUtils.getLastMounthLastDay())+24*60*60*1000-1,list.size(),20,true);
                }
                else//本月记录
                {
                    GetData(TimerUtils.DatetoTimestamp(TimerUtils.getThisMounthFirstDay()), TimerUtils.DatetoTimestamp(TimerUtils.getThisMounthLastDay())+24*60*60*1000-1,list.size(),20,true);
                }
            }
        });

    }

    /**
     * 自定义初始化方法
     */
    private void initView()
    {
        btBack = (Button)findViewById(R.id.back);
        btAdd = (Button)findViewById(R.id.add);

        tvLastMonth = (TextView) findViewById(R.id.lastMonth);
        tvThisMonth = (TextView) findViewById(R.id.thisMonth);

        tvViewLastMonth = (TextView) findViewById(R.id.viewLastMonth);
        tvViewThisMonth = (TextView) findViewById(R.id.viewThisMonth);


        mlistView = (ListView) findViewById(R.id.list);


    }

    private void initControl()
    {
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Home_Sign.this,Home_Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
                finish();
            }
        });


        // Language 1 shows the add button and 2 hides it. For 0, the choice follows whether the
        // this-month label's loaded text is the Chinese string. Any other value leaves the
        // layout's visibility.
        if (SPUtil.getInstance(Home_Sign.this).getSelectLanguage() == 1)//中文
        {
            btAdd.setVisibility(View.VISIBLE);
        }
        else if (SPUtil.getInstance(Home_Sign.this).getSelectLanguage() ==2)//en
        {
            btAdd.setVisibility(View.INVISIBLE);
        }
        else if (SPUtil.getInstance(Home_Sign.this).getSelectLanguage() ==0)//系统默认
        {
            if (tvThisMonth.getText().toString().equals("本月"))
            {
                btAdd.setVisibility(View.VISIBLE);
            }
            else
            {
                btAdd.setVisibility(View.INVISIBLE);
            }
        }

        btAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both fine and coarse location must be granted before the add screen opens; this
                // screen then finishes.
                if (ContextCompat.checkSelfPermission(Home_Sign.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        &&ContextCompat.checkSelfPermission(Home_Sign.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        ) { // 已经同意。
                    Intent intent = new Intent(Home_Sign.this,Home_Sign_Add.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                    finish();
                } else {
                    // When the system says a rationale should be shown for fine location, only a
                    // toast appears and no request is made; otherwise both permissions are
                    // requested with request code 100.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Home_Sign.this, Manifest.permission.ACCESS_FINE_LOCATION)) {

                        ToastUtils.showMessage(Home_Sign.this,getResources().getString(R.string.permissions_prompt_2));
                    }
                    else {
                        ActivityCompat.requestPermissions(Home_Sign.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
                    }
                }

            }
        });

        //监听本月切换
        tvThisMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The indicator is switched and flag reset before loading, so later load-more and
                // resume calls also use this month.
                tvViewThisMonth.setBackgroundResource(R.color.darkorange);
                tvViewLastMonth.setBackgroundResource(R.color.background);
                flag=false;
                // Offset 0 with false starts a fresh first page, clearing the list before the
                // request.
                GetData(TimerUtils.DatetoTimestamp(TimerUtils.getThisMounthFirstDay()), TimerUtils.DatetoTimestamp(TimerUtils.getThisMounthLastDay())+24*60*60*1000-1,0,20,false);
            }
        });

        //监听上月切换
        tvLastMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                tvViewThisMonth.setBackgroundResource(R.color.background);
                tvViewLastMonth.setBackgroundResource(R.color.darkorange);
                flag=true;
                GetData(TimerUtils.DatetoTimestamp(TimerUtils.getLastMounthFirstDay()), TimerUtils.DatetoTimestamp(TimerUtils.getLastMounthLastDay())+24*60*60*1000-1,0,20,false);
            }
        });

        // The adapter wraps the shared list itself, so later changes to list show after
        // notifyDataSetChanged.
        adapter = new SignAdapter(Home_Sign.this, list);
        mlistView.setAdapter(adapter);
    }

    /**
     * 根据起始日期与结束日期请求数据
     * @param startTime 起始日期
     * @param endTime   结束日期
     * @param isLoadMore 是否上拉加载更多
     */
    private void GetData(final long startTime, final long endTime, final long offset, final long limit, final boolean isLoadMore)
    {
        // Captured per request: if a this-month load tagged 5 is still running when last month is
        // tapped (tag 6), message 3 from tag 5 fails the loadId check and its rows are dropped.
        final int load = ++loadId;
        // Rows are collected in a fresh list on the worker thread and handed over whole, so the
        // shared list is never touched off the main thread.
        final List<Map<String, Object>> loaded = new ArrayList<Map<String, Object>>();
        if (!isLoadMore) {
            list.clear();
            adapter.notifyDataSetChanged();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    if (!isLoadMore) {
                        // A first-page request cleared the old rows before this thread started, so
                        // the list is replaced rather than appended. Load-more skips that and appends.
                        handler.obtainMessage(1,getResources().getString(R.string.login_tips_9)).sendToTarget();
                    }
                    // The query carries the staff id, the millisecond range and the paging values;
                    // the token is passed separately to HttpGet.
                    String cardRecordUrl =myBean.getServiceIP()+"/api/v1/cardRecord?staffId=" + myBean.getUserID()+"&startTime="+startTime+"&endTime="+endTime+"&offset="+offset+"&limit="+limit;
                    String responseText= HttpUtils.HttpGet(cardRecordUrl,myBean.getToken());
                    LogUtils.LogI(responseText);
                    Log.i("请求打卡记录", ""+responseText);
                    JSONObject json = new JSONObject(responseText);
                    // getInt and getString throw JSONException on a missing key or wrong type,
                    // which the generic catch turns into the same toast as a timeout.
                    int result = json.getInt("result");
                    int errCode = json.getInt("errCode");
                    String msg = json.getString("msg");
                    String data = json.getString("data");
                    // Only result 200 reads data; otherwise errCode chooses between the re-login
                    // path and a toast showing the code.
                    if (result==200)
                    {
                        JSONObject jobj_data = new JSONObject(data);

                        int total = jobj_data.getInt("total");
                        String rows = jobj_data.getString("rows");
                        JSONArray jsonArray = new JSONArray(rows);
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            JSONObject jdata = jsonArray.getJSONObject(i);
                            String arriveDate = jdata.getString("arriveDate");//打卡日期
                            String arriveTime = jdata.getString("arriveTime");

                            String address = jdata.getString("address");
                            String longitude = jdata.getString("longitude");
                            String latitude = jdata.getString("latitude");

                            Map<String, Object> data1 = new HashMap<String, Object>();

                            // Keeps characters 5 to 9 of the formatted date; a formatted string
                            // shorter than 10 characters throws, and the whole page is abandoned
                            // through the generic catch.
                            data1.put("date",TimerUtils.TimestamptoDate(arriveDate).substring(5,10));
                            data1.put("time",TimerUtils.TimestamptoTime(arriveTime));
                            data1.put("place",address);
                            data1.put("longitude",longitude);
                            data1.put("latitude",latitude);
                            loaded.add(data1);

                        }
                        // arg1 carries this request's tag for the handler's staleness check.
                        handler.obtainMessage(3, load, 0, loaded).sendToTarget();
                    }
                    else if(errCode==400002)//用户未登录或登录超时
                    {
                        // ReLogin runs on this worker thread before the toast is posted.
                        HttpUtils.ReLogin();
                        handler.obtainMessage(2,getResources().getString(R.string.login_tips_8)).sendToTarget();

                    }
                    else
                    {
                        handler.obtainMessage(2,getResources().getString(R.string.login_tips_7)+errCode).sendToTarget();
                    }

                }
                catch (SocketTimeoutException e)
                {
                    // The specific catches must come before Exception, which would otherwise make
                    // them unreachable; all three show the same message and differ only in the
                    // logged prefix.
                    handler.obtainMessage(2,getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("SocketTimeoutException:" + e.getMessage());
                    e.printStackTrace();
                }
                catch (HttpHostConnectException e)
                {
                    handler.obtainMessage(2,getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("HttpHostConnectException:" + e.getMessage());
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    handler.obtainMessage(2,getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("Exception:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Built by the default constructor during activity construction on the main thread, so it is
     * bound to the main looper and every message below runs there. Code 1 shows the progress
     * dialog with obj as text, 2 dismisses it and toasts obj, 3 dismisses it and appends the obj
     * rows.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 1)
            {
                showProgressDialog((String) msg.obj );
            }
            if (msg.what ==2)
            {
                cancleProgressDialog();
                ToastUtils.showMessage(Home_Sign.this,(String) msg.obj);
            }
            if (msg.what ==3)
            {
                cancleProgressDialog();
                // A stale response still dismisses the dialog and refreshes the adapter, but its
                // rows are not added.
                if (msg.arg1 == loadId) {
                    list.addAll((List<Map<String, Object>>) msg.obj);
                }
                adapter.notifyDataSetChanged();//刷新listview数据

            }

        };
    };

    /**
     * 取消显示加载窗口
     */
    private void cancleProgressDialog() {
        // Nulling the reference makes repeat calls no-ops and lets the next show build a fresh
        // dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * 显示加载窗口
     * @param message
     */
    private void showProgressDialog(String message) {
        // Dismissing first keeps at most one dialog open.
        cancleProgressDialog();
        // No dialog is created once the activity is finishing, since its window may already be
        // going away.
        if (isFinishing()) {
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event)
            {
                // Returning false leaves key handling to the dialog's defaults, so back can still
                // cancel it.
                return false;
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        // Each resume reloads the first page of the selected month and replaces whatever list was
        // shown.
        if(flag)
        {
            GetData(TimerUtils.DatetoTimestamp(TimerUtils.getLastMounthFirstDay()), TimerUtils.DatetoTimestamp(TimerUtils.getLastMounthLastDay())+24*60*60*1000-1,0,20,false);
        }
        else
        {
            GetData(TimerUtils.DatetoTimestamp(TimerUtils.getThisMounthFirstDay()), TimerUtils.DatetoTimestamp(TimerUtils.getThisMounthLastDay())+24*60*60*1000-1,0,20,false);
        }
        // onCreate issues no request, so the first rows on screen come from the call above, made
        // before super.onResume.
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    // 监听按键响应
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Repeat count 0 acts only on the first event of a held back key, returning to the home
        // screen the same way as the back button.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            startActivity(new Intent(Home_Sign.this, Home_Activity.class));
            overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
            finish();
            return true;
        }
        else{
            return super.onKeyDown(keyCode, event);
        }
    }
}
