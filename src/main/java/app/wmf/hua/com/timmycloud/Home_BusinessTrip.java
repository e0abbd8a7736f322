/*
 * Shows a paged list of the current staff member's business-trip requests and switches between a
 * pending filter and an approved filter. Resuming the screen or tapping a filter calls GetData for
 * the first 10 rows, and a pull-up load-more calls it again with the current row count as the
 * offset. GetData fetches and parses JSON on a worker thread and posts messages to handler on the
 * main thread, which shows a progress dialog, reports an error or appends rows. The shared state
 * is list, which backs the adapter, isApproved, which picks the query, and loadId, which stamps
 * each request so that late results from an older request are dropped.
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

import app.wmf.hua.com.adapter.BusinessTripAdapter;
import app.wmf.hua.com.bean.Bean;
import app.wmf.hua.com.utils.HttpUtils;
import app.wmf.hua.com.utils.LogUtils;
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

/**
 * 出差
 */

public class Home_BusinessTrip extends BaseActivity {

    //控件
    private RefreshLayout mRefreshLayout;//刷新布局
    private ListView mlistView;//ListView
    private Button btBack;//返回
    private Button btAdd;//新增
    private ProgressDialog progressDialog;
    private TextView tvIsApproved;//已审批
    private TextView tvNotApproved;//待审批
    private TextView tvViewIsApproved;//已审批框
    private TextView tvViewNotApproved;//待审批框
    //变量
    private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    /**
     * Raised by every GetData call and read by handler for message 3. Example: the filters are
     * tapped twice quickly, starting loads 5 and 6; if load 5 answers after load 6 has started,
     * its arg1 of 5 no longer equals 6 and its rows are discarded.
     */
    private int loadId;//最近一次加载的编号
    /**
     * Wraps list itself, so every change to list must be followed by notifyDataSetChanged on the
     * main thread.
     */
    private BusinessTripAdapter adapter;
    private Bean myBean = Bean.getInstance();
    /**
     * Read inside the worker thread when the URL is built, so a request uses the filter in force
     * when the thread runs rather than when GetData was called.
     */
    private boolean isApproved = false;//是否审批完成

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_businesstrip);
        SystemStyleUtils.setStatusBarColor(this, R.color.black);//设置状态栏颜色
        initView();
        initControl();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        //初始化控件
        btBack = (Button) findViewById(R.id.back);
        btAdd = (Button) findViewById(R.id.add);
        mlistView = (ListView) findViewById(R.id.list);
        mRefreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        tvIsApproved = (TextView) findViewById(R.id.istApproved);
        tvNotApproved = (TextView) findViewById(R.id.notApproved);
        tvViewIsApproved = (TextView) findViewById(R.id.viewIsApproved);
        tvViewNotApproved = (TextView) findViewById(R.id.viewNotApproved);

    }

    /**
     * 实现控件逻辑处理
     */
    private void initControl() {

        //返回上一个Activity
        btBack.setOnClickListener(new View.OnClickListener() {//设置返回按钮的监听事件
            @Override
            public void onClick(View v) {
                // Going back opens Home_Activity explicitly and finishes this screen instead of
                // only finishing it.
                Intent intent = new Intent(Home_BusinessTrip.this, Home_Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);//转场动画 新页面从左边进入,本页面向右边退出
                finish();//退出本Activity
            }
        });

        //点击 待审批
        tvNotApproved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvViewNotApproved.setBackgroundResource(R.color.darkorange);//本view
                tvViewIsApproved.setBackgroundResource(R.color.background);//对方view
                // GetData with isLoadMore false clears the list, so switching filters always
                // restarts from offset 0.
                isApproved = false;//否，不是已审批的
                GetData(0, 10, false);
            }
        });

        //点击 已审批
        tvIsApproved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvViewNotApproved.setBackgroundResource(R.color.background);//对方view
                tvViewIsApproved.setBackgroundResource(R.color.darkorange);//本view
                isApproved = true;//是，是已审批的
                GetData(0, 10, false);
            }
        });

        //点击 新增
        btAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Home_BusinessTrip.this, Home_BusinessTrip_Add.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);//转场动画 新页面从右边进入,本页面向左边退出
                // This screen is finished, so coming back from the add screen needs a fresh
                // launch.
                finish();//退出本Activity
            }

        });

        //适配器
        adapter = new BusinessTripAdapter(this, list);
        mlistView.setAdapter(adapter);
        //ListView的点击事件
        mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Home_BusinessTrip.this, Home_BusinessTrip_Details.class);
                // Each row is a HashMap holding only String values, so the cast to Serializable
                // holds and the details screen gets a copy under the key Map.
                intent.putExtra("Map", (Serializable) list.get(position));
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);//转场动画 新页面从右边进入，本页面向左边退出

            }
        });

        // Without this, load-more could not fire while fewer than a screenful of rows is shown.
        mRefreshLayout.setEnableLoadmoreWhenContentNotFull(true);//内容不满一页时也允许上拉加载
        mRefreshLayout.setRefreshHeader(new ClassicsHeader(this));//传入下拉刷新Header
        mRefreshLayout.setRefreshFooter(new ClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale));//传入上拉加载Footer
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {
                LogUtils.LogI("下拉刷新成功");
                // Pull-down does not fetch data; it only logs and ends the header animation after
                // 1000 ms.
                layout.finishRefresh(1000);//延迟1000毫秒结束刷新
            }
        });
        mRefreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout layout) {
                LogUtils.LogI("上拉加载更多成功");
                // The offset is the row count already shown. Example: with 10 rows loaded the
                // request asks for offset=10&limit=10.
                GetData(list.size(), 10, true);
            }
        });

    }

    /**
     * offset and limit go straight into the query string. isLoadMore false means a full reload
     * that clears rows and shows the dialog, and true means appending the next page.
     */
    private void GetData(final long offset, final long limit, final boolean isLoadMore) {
        // Taken on the main thread before the thread starts, so each call gets its own stamp.
        final int load = ++loadId;
        // A fresh list per call, filled only on the worker thread and handed to the main thread in
        // the message, so the adapter's list is never changed off the main thread.
        final List<Map<String, Object>> loaded = new ArrayList<Map<String, Object>>();
        // Clearing at once removes the old filter's rows before the response arrives.
        if (!isLoadMore) {
            list.clear();
            adapter.notifyDataSetChanged();
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (isLoadMore == false) {
                        // Only full reloads show the dialog; load-more relies on the footer
                        // animation.
                        handler.obtainMessage(1, getResources().getString(R.string.login_tips_9)).sendToTarget();//获取中...
                    }

                    String response;
                    //GET请求Json
                    if (isApproved == true) {
                        // Approved requests ask for passeds 1 and 2 in one query, while pending
                        // requests ask for passeds 0.
                        response = HttpUtils.HttpGet(myBean.getServiceIP()
                                        + "/api/v1/trip?staffId=" + myBean.getUserID()
                                        + "&passeds=1&passeds=2&offset=" + offset + "&limit=" + limit,
                                myBean.getToken());
                    } else {
                        response = HttpUtils.HttpGet(myBean.getServiceIP()
                                        + "/api/v1/trip?staffId=" + myBean.getUserID()
                                        + "&passeds=0&offset=" + offset + "&limit=" + limit,
                                myBean.getToken());
                    }
                    LogUtils.LogI(response);
                    //解析Json
                    JSONObject responseObject = new JSONObject(response);
                    // getInt and getString throw when a key is missing or not convertible, and the
                    // generic catch turns that into message 2.
                    int result = responseObject.getInt("result");
                    int errCode = responseObject.getInt("errCode");
                    String msg = responseObject.getString("msg");
                    String data = responseObject.getString("data");
                    // Rows are parsed only when result is 200. errCode 400002 leads to a re-login,
                    // and any other code shows login_tips_7 followed by the code.
                    if (result == 200) {
                        JSONObject object = new JSONObject(data);
                        int total = object.getInt("total");
                        String rows = object.getString("rows");
                        JSONArray array = new JSONArray(rows);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.getJSONObject(i);
                            String id = jsonObject.getString("id");
                            String applyTime = jsonObject.getString("applyTime");
                            String staffName = jsonObject.getString("staffName");
                            String startTime = jsonObject.getString("startTime");
                            String endTime = jsonObject.getString("endTime");
                            String typeName = jsonObject.getString("typeName");
                            String passed = jsonObject.getString("passed");
                            String approveName = jsonObject.getString("approveName");
                            String processResults = jsonObject.getString("processResults");
                            //添加到ArrayList<Map>
                            Map<String, Object> map1 = new HashMap<String, Object>();
                            map1.put("id", id);
                            // All three time fields pass through TimerUtils.TimestamptoNormalTime
                            // before they are stored, so the adapter and details screen receive
                            // converted values.
                            map1.put("applyTime", TimerUtils.TimestamptoNormalTime(applyTime));
                            map1.put("typeName", typeName);
                            map1.put("approveName", approveName);
                            map1.put("staffName", staffName);
                            map1.put("startTime", TimerUtils.TimestamptoNormalTime(startTime));
                            map1.put("endTime", TimerUtils.TimestamptoNormalTime(endTime));
                            map1.put("passed", passed);
                            map1.put("processResults", processResults);
                            loaded.add(map1);
                        }
                        // arg1 carries this request's stamp so handler can tell whether it is
                        // still the latest.
                        handler.obtainMessage(3, load, 0, loaded).sendToTarget();//成功
                    } else if (errCode == 400002) {
                        // ReLogin runs on this worker thread before the message is posted.
                        HttpUtils.ReLogin();
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    } else {
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();
                    }
                } catch (SocketTimeoutException e1) {
                    // All three catch branches post the same message 2 text and differ only in the
                    // log prefix.
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();//失败
                    LogUtils.LogE("SocketTimeoutException:" + e1.getMessage());
                    e1.printStackTrace();
                } catch (HttpHostConnectException e1) {
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();//失败
                    LogUtils.LogE("HttpHostConnectException:" + e1.getMessage());
                    e1.printStackTrace();
                } catch (Exception e2) {
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();//失败
                    LogUtils.LogE("Exception:" + e2.getMessage());
                    e2.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * 关闭圆形进度条
     */
    private void cancleProgressDialog() {
        // Setting the field to null after cancel lets showProgressDialog always build a new
        // dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            //关闭进度条
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * 显示圆形进度条
     */
    private void showProgressDialog(String message) {
        // Cancelling first keeps at most one dialog open, and the isFinishing check avoids showing
        // a dialog on an activity that is closing.
        cancleProgressDialog();
        if (isFinishing()) {
            return;
        }
        //创建进度条
        progressDialog = new ProgressDialog(this);
        //设置内容
        progressDialog.setMessage(message);
        //设置样式
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        //取消外部事件
        progressDialog.setCanceledOnTouchOutside(false);
        //提示框按键监听事件,不拦截任何按键
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Both branches return false, so the back key and every other key get the dialog's
                // default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return false;//不拦截,交给对话框默认处理
                } else {
                    return false;//不拦截,交给对话框默认处理
                }
            }
        });
        //显示进度条
        progressDialog.show();
    }

    //在主线程处理子线程发来的消息
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 shows the dialog with the text in obj, message 2 shows a toast and fails
            // load-more, and message 3 delivers rows.
            if (msg.what == 1) {
                showProgressDialog((String) msg.obj);
            }
            if (msg.what == 2) {
                cancleProgressDialog();
                ToastUtils.showMessage(Home_BusinessTrip.this, (String) msg.obj);
                // Called for failed full reloads too, so the footer is ended whichever kind of
                // load failed.
                mRefreshLayout.finishLoadmore(false);
            }
            if (msg.what == 3) {
                cancleProgressDialog();
                // Because loadId is only changed on the main thread, this comparison sees the
                // current stamp.
                if (msg.arg1 == loadId) {
                    list.addAll((List<Map<String, Object>>) msg.obj);
                }
                // Only the latest load's rows are added, and the ListView redraws only after this
                // notification.
                adapter.notifyDataSetChanged();
                // The footer always ends as a success here, even when stale rows were discarded.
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
        // Each return to this screen, including coming back from the details screen, reloads the
        // first page under the current filter.
        GetData(0, 10, false);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Checking the repeat count ignores the repeated events sent while the back key is held,
        // so the home screen is started once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            startActivity(new Intent(this, Home_Activity.class));
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);//转场动画 新页面从左边进入,本页面向右边退出
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
