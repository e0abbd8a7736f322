/*
 * Lists the current user's applications in two tabs, pending and decided, with paging and a detail
 * screen for each entry. GetData fetches one page on a worker thread and turns each JSON row into
 * a map of display strings. It posts the page to handler as message 3, and the handler appends the
 * page to list, which the adapter shows. loadId ties each reply to the request that started it,
 * and a reply whose number is no longer current is dropped. This keeps a slow reply for an earlier
 * tab or reload out of the list. isApproved selects the tab and is read by the worker when it
 * builds the URL.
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

import app.wmf.hua.com.adapter.OfficialTripAdapter;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONObject;

public class Home_OfficialTrip extends BaseActivity {

    /**
     * Supplies the server address and user id in each request URL, and the token passed with it.
     */
    private Bean myBean = Bean.getInstance(); // 全局变量

    private Button btBack;
    private RefreshLayout mRefreshLayout;
    private ListView mlistView;

    private TextView tvIsApproved; // 已审批
    private TextView tvNotApproved; // 未审批
    private TextView tvViewIsApproved; // 已审批下的横线
    private TextView tvViewNotApproved; // 未审批下的横线
    private Button btAdd;

    private ProgressDialog progressDialog;

    private OfficialTripAdapter adapter;
    /**
     * The adapter holds this same list, so message 3 fills it in place and tells the adapter to
     * redraw.
     */
    private List<Map<String,Object>> list = new ArrayList<Map<String, Object>>();
    /**
     * Only GetData increments it and only the handler compares it, both on the main thread. The
     * worker sees just its own copy, held in load.
     */
    private int loadId;//最近一次加载的编号

    /**
     * false requests passeds=0 and true requests passeds=1 and 2. It is written on tab clicks and
     * read later by the worker thread.
     */
    private boolean isApproved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_officialtrip);

        // 设置状态栏的颜色
        SystemStyleUtils.setStatusBarColor(this, R.color.black);

        // onCreate loads nothing itself. The first page comes from onResume, which follows
        // onCreate, and by then initControl has created the adapter that GetData notifies.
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
        // 按钮单机事件
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Home_OfficialTrip.this, Home_Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                Home_OfficialTrip.this.finish();
            }
        });

        // A tab switch moves the orange underline, then reloads from offset 0. GetData empties the
        // list at once, so the old tab's rows never show under the new heading.
        tvNotApproved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvViewNotApproved.setBackgroundResource(R.color.darkorange);
                tvViewIsApproved.setBackgroundResource(R.color.background);
                isApproved = false;
                GetData(0, 10, false);
            }
        });

        tvIsApproved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvViewNotApproved.setBackgroundResource(R.color.background);
                tvViewIsApproved.setBackgroundResource(R.color.darkorange);
                isApproved = true;
                GetData(0, 10, false);
            }
        });

        // The add screen replaces this one, which finishes. An item click, by contrast, leaves
        // this screen open.
        btAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Home_OfficialTrip.this, Home_OfficialTrip_Add.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                Home_OfficialTrip.this.finish();
            }
        });

        adapter = new OfficialTripAdapter(this, list);
        mlistView.setAdapter(adapter);

        // The row map is passed whole. GetData builds it as a HashMap, which is Serializable, so
        // the cast holds. This screen stays open, so returning to it runs onResume and reloads the
        // first page.
        mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 跳转到其他页面，附带参数
                Intent intent = new Intent(Home_OfficialTrip.this, Home_OfficialTrip_Details.class);
                intent.putExtra("Map", (Serializable) list.get(position));
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });


        mRefreshLayout.setEnableLoadmoreWhenContentNotFull(true);//是否在列表不满一页时候开启上拉加载功能
        mRefreshLayout.setRefreshHeader(new ClassicsHeader(this));
        mRefreshLayout.setRefreshFooter(new ClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale));
        // Pull-to-refresh only closes the header after one second and fetches nothing. Reloads
        // come from tab clicks and onResume.
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                LogUtils.LogI("下拉刷新成功");
                refreshLayout.finishRefresh(1000);
            }
        });
        // Requests the next 10 rows after those shown. With 10 rows listed, the URL carries
        // offset=10&limit=10 and the reply is appended.
        mRefreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                LogUtils.LogI("上拉加载更多成功");

                GetData(list.size(), 10, true);
            }
        });

    }

    /** <p>获取申请列表</p> */
    private void GetData(final long offset, final long limit, final boolean isAddData){
        // Every call takes a new number, appends included, so any later call makes this page
        // stale. A tab switch during a load-more therefore drops the appended page.
        final int load = ++loadId;
        // Rows are collected locally and handed over only on success, so a page that fails partway
        // adds nothing.
        final List<Map<String, Object>> loaded = new ArrayList<Map<String, Object>>();
        // A fresh load empties the list on the calling thread before the request, so the view goes
        // blank at once rather than when the reply arrives.
        if (!isAddData) {
            list.clear();
            adapter.notifyDataSetChanged();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only fresh loads show the blocking spinner, while a load-more relies on the
                    // refresh footer.
                    if (!isAddData){
                        handler.obtainMessage(1, getResources().getString(R.string.login_tips_9)).sendToTarget();
                    }

                    String response = "";
                    // isApproved is read here at request time. A tab changed after this point does
                    // not affect this request, but loadId makes its reply stale.
                    if (isApproved){
                        // http帮助类
                        response = HttpUtils.HttpGet(
                                myBean.getServiceIP() + "/api/v1/workLeave?staffId=" + myBean.getUserID() + "&passeds=1&passeds=2" + "&offset=" + offset + "&limit=" + limit,
                                myBean.getToken());
                    }else {
                        // http帮助类
                        response = HttpUtils.HttpGet(
                                myBean.getServiceIP() + "/api/v1/workLeave?staffId=" + myBean.getUserID() + "&passeds=0" + "&offset=" + offset + "&limit=" + limit,
                                myBean.getToken());
                    }

                    LogUtils.LogI(response);

                    // result, errCode, msg and data must all be present. A missing key or
                    // malformed JSON ends in the generic catch with the login_tips_8 toast.
                    JSONObject jo_result = new JSONObject(response);
                    int result = jo_result.getInt("result");
                    int errCode = jo_result.getInt("errCode");
                    String msg = jo_result.getString("msg");
                    String data = jo_result.getString("data");

                    if (result == 200) {

                        // data holds an object whose rows array lists the entries. Each entry must
                        // carry every key read below, or the whole page is abandoned.
                        JSONObject jo_data = new JSONObject(data);
                        int total = jo_data.getInt("total");
                        String rows = jo_data.getString("rows");

                        JSONArray jsonRows = new JSONArray(rows);
                        for (int i=0;i < jsonRows.length();i++){
                            JSONObject objc = jsonRows.getJSONObject(i);
                            String id = objc.getString("id");
                            String applyTime = objc.getString("applyTime");
                            String staffName = objc.getString("staffName");
                            String startTime = objc.getString("startTime");
                            String endTime = objc.getString("endTime");
                            String typeName = objc.getString("typeName");
                            String passed = objc.getString("passed");
                            String approveName = objc.getString("approveName");
                            String processResults = objc.getString("processResults");

                            Map<String, Object> map = new HashMap<>();
                            map.put("id", id);
                            // The three times are converted to display text here, while
                            // processResults is stored as its raw JSON text.
                            map.put("applyTime", TimerUtils.TimestamptoNormalTime(applyTime));
                            map.put("typeName", typeName);
                            map.put("approveName", approveName);
                            map.put("staffName", staffName);
                            map.put("startTime", TimerUtils.TimestamptoNormalTime(startTime));
                            map.put("endTime", TimerUtils.TimestamptoNormalTime(endTime));
                            map.put("passed", passed);
                            map.put("processResults", processResults);

                            loaded.add(map);
                        }

                        // arg1 carries this call's number so the handler can tell whether a newer
                        // GetData has started since.
                        handler.obtainMessage(3, load, 0, loaded).sendToTarget();

                    } else if (errCode == 400002){
                        HttpUtils.ReLogin();
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    }else if (errCode == 200001){
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_5)).sendToTarget();
                    }else if (errCode == 200002){
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_6)).sendToTarget();
                    }else{
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();
                    }


                } catch (java.net.SocketTimeoutException ex) {
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("SocketTimeoutException:" + ex.getMessage());
                    ex.printStackTrace();
                } catch (HttpHostConnectException ex) {
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("HttpHostConnectException:" + ex.getMessage());
                    ex.printStackTrace();
                } catch (Exception e) {
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("Exception:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * <p> Handler操作</p>
     **/
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Runs on the main thread, where it was created with the activity. Message 2 closes the
        // spinner, toasts obj and marks the load-more as failed. Message 3 closes the spinner and
        // marks the footer done whether or not the page is kept. Rows are appended only when arg1
        // still equals loadId. For example, reply 4 arriving after call 5 has started is dropped.
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showProgressDialog((String)msg.obj) ;
            }

            if (msg.what == 2){
                cancleProgressDialog();
                ToastUtils.showMessage(Home_OfficialTrip.this, (String)msg.obj);
                mRefreshLayout.finishLoadmore(false);
            }

            if (msg.what == 3){
                cancleProgressDialog();
                if (msg.arg1 == loadId) {
                    list.addAll((List<Map<String, Object>>) msg.obj);
                }
                // Runs even for a dropped page, which leaves the view matching the list that the
                // newer fresh load cleared.
                adapter.notifyDataSetChanged();
                mRefreshLayout.finishLoadmore(true);
            }
        }
    };

    //关闭等待框
    private void cancleProgressDialog() {
        // The field is cleared only when the dialog is showing, so a hidden dialog keeps its
        // reference until the next showProgressDialog.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
                progressDialog = null;
            }
        }
    }

    //弹出等待框
    private void showProgressDialog(String desc) {
        cancleProgressDialog();
        // Checked after closing any earlier dialog, so a spinner message that arrives once the
        // screen is finishing just clears and opens nothing.
        if (isFinishing()) {
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(desc);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        //设置点击屏幕不消失
        progressDialog.setCanceledOnTouchOutside(false);
        // Returning false consumes no key, leaving key handling to the dialog itself.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                return false;
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Every resume reloads the first page of the selected tab, the initial load included. The
        // request starts before super.onResume.
        GetData(0, 10, false);
        super.onResume();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mirrors the back button, opening the home screen with the left slide on the first press
        // only. Repeats and other keys go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            startActivity(new Intent(Home_OfficialTrip.this, Home_Activity.class));
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            Home_OfficialTrip.this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
