/*
 * Shows the current user's supplement records from the server's supplement endpoint in a paged
 * list, with two tabs for approved and pending records. GetData runs the HTTP request on a worker
 * thread and parses each JSON row into a map. It passes results back to the UI thread through the
 * handler: code 1 shows the progress dialog, 2 reports an error, and 3 appends rows. The field
 * loadId is shared by GetData and the handler so that only the newest request's rows are appended.
 * The first page loads on every onResume, a tab tap reloads from offset 0, and pulling up appends
 * the next page.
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

import app.wmf.hua.com.adapter.RetroactiveAdapter;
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

public class Home_Retroactive extends BaseActivity {
    private Button btBack;
    private Button btAdd;
    private TextView tvIsApproved;
    private TextView tvNotApproved;
    private TextView tvViewIsApproved;
    private TextView tvViewNotApproved;
    private ListView mlistView;
    private RefreshLayout mRefreshLayout;
    private ProgressDialog progressDialog;
    private List<Map<String, Object>> list = new ArrayList<>();
    /**
     * Incremented on the UI thread by each GetData call, and each result message carries the value
     * from the time of its call. Suppose a tab switch starts request 2 while request 1 is still
     * pending: the late reply has arg1 = 1 but loadId is 2, so its rows are dropped.
     */
    private int loadId;//最近一次加载的编号
    private RetroactiveAdapter adapter;
    private Bean myBean = Bean.getInstance();
    /**
     * Chooses the query filter: true asks for passeds=1 and passeds=2, false asks for passeds=0.
     * The worker thread reads it when the request is built, not when GetData is called.
     */
    private boolean isApproved = false;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {       //显示加载提示
                showProgressDialog((String) msg.obj);
            }
            if (msg.what == 2) {        //提示错误
                cancleProgressDialog();
                ToastUtils.showMessage(Home_Retroactive.this, (String) msg.obj);
                // Tells the footer that a load-more attempt failed, so the spinner stops and a
                // later pull can try again.
                mRefreshLayout.finishLoadmore(false);
            }
            if (msg.what == 3) {        //获取数据成功
                cancleProgressDialog();
                // Rows from a request that a newer GetData call has replaced are discarded.
                if (msg.arg1 == loadId) {
                    list.addAll((List<Map<String, Object>>) msg.obj);
                }
                //通知listView刷新数据
                adapter.notifyDataSetChanged();
                mRefreshLayout.finishLoadmore(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_retroactive);
        //设置状态栏
        SystemStyleUtils.setStatusBarColor(this, R.color.black);
        initView();
        initControl();
    }

    private void initView() {
        btBack = (Button) findViewById(R.id.back);
        btAdd = (Button) findViewById(R.id.add);
        mlistView = (ListView) findViewById(R.id.list);
        mRefreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        tvIsApproved = (TextView) findViewById(R.id.istApproved);
        tvNotApproved = (TextView) findViewById(R.id.notApproved);
        tvViewIsApproved = (TextView) findViewById(R.id.viewIsApproved);
        tvViewNotApproved = (TextView) findViewById(R.id.viewNotApproved);
    }

    private void initControl() {
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Behaves like the hardware back key below: it opens the home screen explicitly
                // and finishes this activity instead of popping the back stack.
                Intent myintent = new Intent(Home_Retroactive.this, Home_Activity.class);
                startActivity(myintent);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                Home_Retroactive.this.finish();
            }
        });
        tvNotApproved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves the orange underline to the pending tab, then reloads 10 rows from offset
                // 0, which first clears the current list.
                tvViewNotApproved.setBackgroundResource(R.color.darkorange);
                tvViewIsApproved.setBackgroundResource(R.color.background);
                isApproved = false;
                GetData(0,10,false);
            }
        });
        tvIsApproved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvViewNotApproved.setBackgroundResource(R.color.background);
                tvViewIsApproved.setBackgroundResource(R.color.darkorange);
                isApproved = true;
                GetData(0,10,false);
            }
        });
        btAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myintent = new Intent(Home_Retroactive.this, Home_Retroactive_Add.class);
                startActivity(myintent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                Home_Retroactive.this.finish();
            }
        });
        // The adapter keeps this same list instance, so the list must only be mutated
        // (clear/addAll) and never reassigned, or the ListView would keep showing the old object.
        adapter = new RetroactiveAdapter(this, list);
        mlistView.setAdapter(adapter);
        mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent myintent = new Intent(Home_Retroactive.this, Home_Retroactive_Details.class);
                // The cast works because every row is built as a HashMap in GetData, and HashMap
                // is Serializable.
                myintent.putExtra("Map", (Serializable) list.get(position));
                startActivity(myintent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });


        //当数据不满一页时，可以上拉加载
        mRefreshLayout.setEnableLoadmoreWhenContentNotFull(true);
        //设置 Header 为 经典 样式
        mRefreshLayout.setRefreshHeader(new ClassicsHeader(this));
        //设置 Footer 为 经典 样式，缩放显示
        mRefreshLayout.setRefreshFooter(new ClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale));

        // Pull-down does not fetch anything; it only closes the header after 1000 ms.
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
                // The offset equals the number of rows already accepted. For example, after two
                // full pages list.size() is 20, so the next request asks for rows 20 to 29.
                GetData(list.size(), 10, true);
            }
        });

    }

    //开启新的线程获取补签记录
    private void GetData(final long offset, final long limit, final boolean isLoadMore) {
        // Captured as a final local so the worker thread can tag its reply, even if loadId changes
        // again before that reply arrives.
        final int load = ++loadId;
        final List<Map<String, Object>> loaded = new ArrayList<Map<String, Object>>();
        // A fresh load clears the rows immediately, so the old tab's records disappear before the
        // new ones arrive. A load-more keeps them and appends.
        if (!isLoadMore) {
            list.clear();
            adapter.notifyDataSetChanged();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The modal dialog appears only for a first-page load. A load-more relies on
                    // the footer spinner instead.
                    if (!isLoadMore) {
                        handler.obtainMessage(1, getResources().getString(R.string.login_tips_9)).sendToTarget();
                    }
                    String strResult;
                    // Both branches send the same staffId, offset, limit and token and differ only
                    // in the passeds filter.
                    if (isApproved) {
                        strResult = HttpUtils.HttpGet(myBean.getServiceIP() + "/api/v1/supplement?staffId=" + myBean.getUserID() + "&passeds=1&passeds=2&offset=" + offset + "&limit=" + limit, myBean.getToken());
                    } else {
                        strResult = HttpUtils.HttpGet(myBean.getServiceIP() + "/api/v1/supplement?staffId=" + myBean.getUserID() + "&passeds=0&offset=" + offset + "&limit=" + limit, myBean.getToken());
                    }
                    LogUtils.LogI(strResult);
                    //创建JSON对象
                    JSONObject jsonObject = new JSONObject(strResult);
                    // getInt and getString throw JSONException when a key is missing, for example
                    // an error reply without "data". That exception lands in the generic catch and
                    // shows the login_tips_8 message instead of the errCode message.
                    int result = jsonObject.getInt("result");
                    int errCode = jsonObject.getInt("errCode");
                    String msg = jsonObject.getString("msg");
                    String strData = jsonObject.getString("data");
                    if (result == 200) {               //成功
                        JSONObject mJsonData = new JSONObject(strData);
                        // A successful body has the shape {"total": n, "rows": [...]}, with rows
                        // read as a string and re-parsed as an array.
                        int total = mJsonData.getInt("total");
                        String strRows = mJsonData.getString("rows");
                        JSONArray mJsonRows = new JSONArray(strRows);
                        // A row missing any of these fields throws and ends the loop; no row of
                        // this page reaches the list.
                        for (int j = 0; j < mJsonRows.length(); j++) {
                            //依次取出数组内容
                            JSONObject mJsonObject = mJsonRows.getJSONObject(j);
                            String id = mJsonObject.getString("id");
                            String ApplyTime = mJsonObject.getString("applyTime");
                            String RetroactiveTime = mJsonObject.getString("arriveTime");
                            String staffName = mJsonObject.getString("staffName");
                            String typeName = mJsonObject.getString("typeName");
                            String passed = mJsonObject.getString("passed");
                            String approveName = mJsonObject.getString("approveName");
                            String processResults = mJsonObject.getString("processResults");

                            //创建map集合
                            Map<String, Object> myMap = new HashMap<>();
                            //向map集合中添加数据
                            myMap.put("id", id);
                            // Stored times are converted by TimerUtils first. Note also the key
                            // rename: the server's arriveTime is stored as retroactiveTime, which
                            // is the key readers of this map must use.
                            myMap.put("applyTime", TimerUtils.TimestamptoNormalTime(ApplyTime));
                            myMap.put("typeName", typeName);
                            myMap.put("retroactiveTime", TimerUtils.TimestamptoNormalTime(RetroactiveTime));
                            myMap.put("approveName", approveName);
                            myMap.put("staffName", staffName);
                            myMap.put("passed", passed);
                            myMap.put("processResults", processResults);
                            //向list集合中添加数据
                            loaded.add(myMap);
                        }
                        //发送消息
                        handler.obtainMessage(3, load, 0, loaded).sendToTarget();
                    } else if (errCode == 400002) {
                        HttpUtils.ReLogin();
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    } else {
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();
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

    //取消进度条
    private void cancleProgressDialog() {
        // Nulling the field means the next showProgressDialog builds a new dialog, and repeated
        // cancel calls do nothing.
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    //显示进度条
    private void showProgressDialog(String strMsg) {
        // Cancelling first keeps at most one dialog open. The isFinishing check stops a dialog
        // from being attached to a closing activity, which Android rejects with a window error.
        cancleProgressDialog();
        if (isFinishing()) {
            return;
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(strMsg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // 设置点击进度对话框外的区域对话框不消失
        progressDialog.setCanceledOnTouchOutside(false);
        // 按键不做拦截，交由默认处理
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                return false;
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause(); // Always call the superclass
    }

    @Override
    protected void onResume() {
        // Runs every time the screen returns to the foreground, for example back from the details
        // screen. It reloads the first page for whichever tab isApproved currently selects and
        // discards any rows from earlier pages.
        GetData(0, 10, false);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //捕获back键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled here, by opening the home screen and finishing.
        // Auto-repeated key events and other keys go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            Intent intent = new Intent(Home_Retroactive.this, Home_Activity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
