/*
 * Shows the signed-in staff member's overtime records in a paged list, with two tabs that switch
 * between an approved filter and a not-approved filter. Each load runs HttpUtils.HttpGet on a
 * worker thread and turns the JSON rows into display-ready maps. It then posts a message to the
 * UI-thread handler, which appends the rows to the list shared with OvertimeAdapter. A fresh load
 * clears that list and asks for the first 10 rows. A load-more request uses the current list size
 * as its offset. The loadId counter makes the handler drop results from any request that a newer
 * one has replaced.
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

import app.wmf.hua.com.adapter.OvertimeAdapter;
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

public class Home_Overtime extends BaseActivity {
    private Button btBack,btAdd;
    private ListView mlistView;
    private RefreshLayout mRefreshLayout;
    /**
     * Rows shown by the adapter, which holds this same list instance. It is only changed on the UI
     * thread: it is cleared in GetData and filled in the handler, so each change must be followed
     * by notifyDataSetChanged.
     */
    private List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
    /**
     * Raised by every GetData call. A result is kept only if the id it carries still equals this
     * value.
     */
    private int loadId;//最近一次加载的编号
    private OvertimeAdapter adapter;
    private Bean myBean = Bean.getInstance();
    private TextView tvIsApproved,tvNotApproved,tvViewIsApproved,tvViewNotApproved;
    /**
     * Picks the query filter for GetData. The worker thread reads it when it builds the URL, not
     * when the request is started.
     */
    private boolean isApproved = false;
    private ProgressDialog progressDialog;
    // 后台线程消息处理：1 显示进度框，2 失败提示，3 刷新列表
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Posted only by fresh loads. Load-more requests rely on the refresh footer instead of
            // a dialog.
            if(msg.what == 1){
                showProgressDialog((String)msg.obj);
            }
            // Failure path: it closes any dialog, shows the text, and marks the footer's load as
            // failed. It does not check loadId, so an error from a replaced request is still
            // shown.
            if(msg.what == 2){
                cancleProgressDialog();
                ToastUtils.showMessage(Home_Overtime.this, (String)msg.obj);
                mRefreshLayout.finishLoadmore(false);
            }
            if(msg.what == 3){
                cancleProgressDialog();
                // Drops results from requests that have been replaced. Example: a load-more
                // request gets id 3, then a tab tap makes id 4 and clears the list. When request 3
                // answers, 3 != 4, so its rows are ignored and the list waits for request 4.
                if (msg.arg1 == loadId) {
                    list.addAll((List<Map<String, Object>>) msg.obj);
                }
                // Runs even when the rows were dropped, so the footer and dialog still close.
                adapter.notifyDataSetChanged();
                mRefreshLayout.finishLoadmore(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_overtime);
        SystemStyleUtils.setStatusBarColor(this,R.color.black);
        initView();
        initControl();
    }

    private void initView(){
        btBack = (Button)findViewById(R.id.back);
        btAdd = (Button)findViewById(R.id.add);
        mlistView = (ListView)findViewById(R.id.list);
        mRefreshLayout = (RefreshLayout)findViewById(R.id.refreshLayout);
        tvIsApproved = (TextView)findViewById(R.id.istApproved);
        tvNotApproved = (TextView)findViewById(R.id.notApproved);
        tvViewIsApproved = (TextView)findViewById(R.id.viewIsApproved);
        tvViewNotApproved = (TextView)findViewById(R.id.viewNotApproved);
    }

    private void initControl(){
        btBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Home_Overtime.this, Home_Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
            }
        });
        tvNotApproved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvViewNotApproved.setBackgroundResource(R.color.darkorange);
                tvViewIsApproved.setBackgroundResource(R.color.background);
                isApproved = false;
                // Loads the first page again under the new filter. A fresh load clears the current
                // rows at once.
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
        btAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Home_Overtime.this, Home_Overtime_Add.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
        adapter = new OvertimeAdapter(this,list);
        mlistView.setAdapter(adapter);
        mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Home_Overtime.this, Home_Overtime_Details.class);
                // The cast holds because every row is a HashMap built in GetData. The details
                // screen gets its own serialized copy under the key "Map".
                intent.putExtra("Map",(Serializable) list.get(position));
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        // Lets load-more fire even when fewer rows than a full screen are shown, for example after
        // a first page of only 3 rows.
        mRefreshLayout.setEnableLoadmoreWhenContentNotFull(true);
        mRefreshLayout.setRefreshHeader(new ClassicsHeader(this));
        mRefreshLayout.setRefreshFooter(new ClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale));

        mRefreshLayout.setOnRefreshListener(new OnRefreshListener(){
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                LogUtils.LogI("下拉刷新成功");
                // Pull-down only closes the header after 1000 ms. It does not reload any data.
                refreshlayout.finishRefresh(1000);
            }
        });

        mRefreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                LogUtils.LogI("上拉加载更多成功");
                // The offset is the number of rows already shown. Example: after two pages,
                // list.size() is 20, so the request asks for offset=20&limit=10.
                GetData(list.size(), 10, true);
            }
        });
    }

    /**
     * Fetches one page for the current tab. A fresh load (IsloadMore false) empties the list
     * first. A load-more keeps the list and adds to it. Must be called on the UI thread, because
     * it touches the list and the adapter directly.
     */
    private void GetData(final long offset, final long limit, final boolean IsloadMore){
        // The request id is captured here so the handler can tell whether a newer request was
        // started before this one answered.
        final int load = ++loadId;
        final List<Map<String, Object>> loaded = new ArrayList<Map<String, Object>>();
        // Clearing before the request means rows from the other tab never stay on screen while the
        // new data is loading.
        if (!IsloadMore) {
            list.clear();
            adapter.notifyDataSetChanged();
        }
        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!IsloadMore) {
                        handler.obtainMessage(1, getResources().getString(R.string.login_tips_9)).sendToTarget();
                    }

                    String res = "";
                    // The approved tab sends the filter values passeds=1 and passeds=2. The other
                    // tab sends passeds=0. Both pass the staff id and the user's token.
                    if (isApproved) {
                        res = HttpUtils.HttpGet(myBean.getServiceIP() + "/api/v1/overtime?staffId=" + myBean.getUserID() + "&passeds=1&passeds=2&offset=" + offset + "&limit=" + limit, myBean.getToken());
                    } else {
                        res = HttpUtils.HttpGet(myBean.getServiceIP() + "/api/v1/overtime?staffId=" + myBean.getUserID() + "&passeds=0&offset=" + offset + "&limit=" + limit, myBean.getToken());
                    }

                    LogUtils.LogI(res);
                    JSONObject json = new JSONObject(res);
                    int result = json.getInt("result");
                    int errCode = json.getInt("errCode");
                    String msg = json.getString("msg");
                    String data = json.getString("data");

                    // Only result 200 is parsed. Any missing field, here or in a row, throws a
                    // JSONException, which the last catch turns into a failure message.
                    if (result == 200) {
                        json = new JSONObject(data);
                        int total = json.getInt("total");
                        String rows = json.getString("rows");
                        JSONArray rowsJSON = new JSONArray(rows);
                        for (int i = 0; i < rowsJSON.length(); i++) {
                            JSONObject obj = rowsJSON.getJSONObject(i);
                            String id = obj.getString("id");
                            String applyTime = obj.getString("applyTime");
                            String staffName = obj.getString("staffName");
                            String date = obj.getString("date");
                            String startTime = obj.getString("startTime");
                            String endTime = obj.getString("endTime");
                            String typeName = obj.getString("typeName");
                            String passed = obj.getString("passed");
                            String approveName = obj.getString("approveName");
                            String processResults = obj.getString("processResults");

                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("id", id);
                            // The times are changed to display strings before they are stored, so
                            // the adapter and the details screen receive formatted text, not raw
                            // timestamps.
                            applyTime = TimerUtils.TimestamptoNormalTime(applyTime);
                            map.put("applyTime", applyTime);
                            map.put("typeName", typeName);
                            date = TimerUtils.TimestamptoDate(date);
                            map.put("date", date);
                            map.put("approveName", approveName);
                            map.put("staffName", staffName);
                            startTime = TimerUtils.TimestamptoTime(startTime);
                            map.put("startTime", startTime);
                            endTime = TimerUtils.TimestamptoTime(endTime);
                            map.put("endTime", endTime);
                            map.put("passed", passed);
                            map.put("processResults", processResults);
                            loaded.add(map);
                        }
                        // arg1 carries this request's id, which the handler compares with loadId.
                        handler.obtainMessage(3, load, 0, loaded).sendToTarget();

                    } else if (errCode == 400002) {
                        // For this error code it calls ReLogin first, then reports with the same
                        // text used for network failures.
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
        });
        workThread.start();
    }

    /**
     * Setting the field to null after cancel means the next show builds a new dialog. When no
     * dialog is showing, the call does nothing.
     */
    private void cancleProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    private void showProgressDialog(String str) {
        // Closing any earlier dialog first keeps at most one dialog open. The isFinishing check
        // stops a dialog from being created for an activity that is closing.
        cancleProgressDialog();
        if (isFinishing()) {
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(str);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false leaves every key, including back, to the dialog's default
                // handling.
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
        // Reloads the first page each time the screen comes to the front, for example after
        // returning from the details screen. It uses whichever filter isApproved currently holds.
        GetData(0,10,false);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 limits this to the first press, so holding the key down does not
        // start Home_Activity more than once. It then goes back the same way as the back button.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent intent = new Intent(this, Home_Activity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
