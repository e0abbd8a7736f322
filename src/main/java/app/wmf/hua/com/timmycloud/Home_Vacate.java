/*
 * Shows the current user's leave requests in a paged list with two tabs, pending and decided, and
 * opens a detail screen or an add screen from it. Every load goes through GetData, which queries
 * the leave API on a worker thread and posts results to the handler, so the shared list and
 * adapter are changed only on the UI thread. A fresh first page loads in onResume and on each tab
 * tap, while pulling up appends the next page using the current row count as the offset. The
 * counter loadId ties each posted result to the call that made it, so rows from a superseded load
 * are dropped.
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

import app.wmf.hua.com.adapter.VacateAdapter;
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

public class Home_Vacate extends BaseActivity {
    private Button btBack,btAdd;
    private ListView mlistView;
    private ProgressDialog progressDialog;
    private TextView tvIsApproved,tvNotApproved,tvViewIsApproved,tvViewNotApproved;
    private VacateAdapter adapter;
    /**
     * Given to VacateAdapter at setup and afterwards only changed in place, by clear or addAll,
     * each time followed by notifyDataSetChanged; each row map also travels to the detail screen.
     */
    private List<Map<String,Object>> list = new ArrayList<Map<String, Object>>();
    /**
     * Incremented on every GetData call; a page of rows is added only when the number it carries
     * still equals this value.
     */
    private int loadId;//最近一次加载的编号
    private Bean myBean = Bean.getInstance();
    /**
     * Chooses the query GetData sends: true asks for passeds 1 and 2, false for passeds 0; it
     * starts false, so the first load in onResume asks for passeds 0.
     */
    private boolean isApproved = false;
    private RefreshLayout mRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_vacate);
        SystemStyleUtils.setStatusBarColor(Home_Vacate.this, R.color.black);
        initView();
        initControl();
    }

    private void initView(){
        btBack = findViewById(R.id.back);
        btAdd = findViewById(R.id.add);
        mlistView = findViewById(R.id.list);
        mRefreshLayout = findViewById(R.id.refreshLayout);
        tvIsApproved = findViewById(R.id.istApproved);
        tvNotApproved = findViewById(R.id.notApproved);
        tvViewIsApproved = findViewById(R.id.viewIsApproved);
        tvViewNotApproved = findViewById(R.id.viewNotApproved);
    }

    private void initControl(){
        // Both this button and the hardware back key in onKeyDown open Home_Activity with the same
        // left-slide animation and finish this screen.
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Home_Vacate.this, Home_Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
            }
        });
        tvNotApproved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvViewNotApproved.setBackgroundResource(R.color.darkorange);
                tvViewIsApproved.setBackgroundResource(R.color.background);
                // The flag must be set before GetData because the worker thread reads it when it
                // builds the URL.
                isApproved = false;
                //更新ListView数据
                GetData(0,10,false);
            }
        });
        tvIsApproved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvViewNotApproved.setBackgroundResource(R.color.background);
                tvViewIsApproved.setBackgroundResource(R.color.darkorange);
                isApproved = true;
                //更新ListView数据
                GetData(0,10,false);
            }
        });
        btAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Home_Vacate.this, Home_Vacate_Add.class);
                startActivity(intent);
                // This screen is finished rather than left on the back stack, unlike the detail
                // screen opened from a row.
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
        //配置Listview
        adapter = new VacateAdapter(Home_Vacate.this,list);
        mlistView.setAdapter(adapter);
        mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Home_Vacate.this, Home_Vacate_Details.class);
                // The row is a HashMap built in GetData, which is Serializable, so it can travel
                // in the Intent; this activity stays open, and its onResume reloads the first page
                // on return.
                intent.putExtra("Map",(Serializable)list.get(position));
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
        // 设置是否启用上拉加载更多功能
        mRefreshLayout.setEnableLoadmoreWhenContentNotFull(true);
        // 配置下拉刷新的View
        mRefreshLayout.setRefreshHeader(new ClassicsHeader(this));
        // 配置上拉加载更多的View
        mRefreshLayout.setRefreshFooter(new ClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale));
        // 设置下拉刷新事件
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // 调用此方法结束刷新
                LogUtils.LogI("下拉刷新成功");
                // Pull-down only logs and closes the header after 1000 ms; it does not call
                // GetData, so the rows stay as they were.
                refreshlayout.finishRefresh(1000);
            }
        });

        // 设置上拉加载更多事件
        mRefreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                //加载下一页数据
                LogUtils.LogI("上拉加载更多成功");
                // The offset equals the rows already shown: with 10 rows the request asks for
                // offset=10&limit=10, the second page.
                GetData(list.size(),10,true);
            }
        });
    }

    /**
     * Fetches one page of leave records on a worker thread and reports back through handler. A
     * fresh load (isLoadMore false) empties the list and shows the progress dialog first. A
     * load-more keeps the rows already shown and appends to them. The rows reach the list on the
     * UI thread, and only from the latest load.
     */
    private void GetData(final long offset,final long limit, final boolean isLoadMore){
        // The number is taken on the calling UI thread before the worker starts, so any later call
        // gets a higher value and makes this one stale.
        final int load = ++loadId;
        // Each call collects into its own list, so a worker never writes into the shown rows; the
        // handler decides whether to add them.
        final List<Map<String, Object>> loaded = new ArrayList<Map<String, Object>>();
        // A fresh load empties the view at once rather than when the reply arrives, so rows from
        // the other tab do not linger during the request.
        if (!isLoadMore) {
            list.clear();
            adapter.notifyDataSetChanged();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response;
                try {
                    if(!isLoadMore){
                        // Message 1 opens the progress dialog only for fresh loads; a load-more
                        // shows only the refresh footer.
                        handler.obtainMessage(1,getResources().getString(R.string.login_tips_9)).sendToTarget();
                    }

                    // Decided requests repeat passeds as 1 and 2, pending ones send passeds 0;
                    // both carry staffId from myBean and send its token with the GET.
                    if(isApproved){
                        response = HttpUtils.HttpGet(myBean.getServiceIP()+"/api/v1/leave?staffId="+myBean.getUserID()+"&passeds=1&passeds=2&offset="+offset+"&limit="+limit,myBean.getToken());
                    }else{
                        response = HttpUtils.HttpGet(myBean.getServiceIP()+"/api/v1/leave?staffId="+myBean.getUserID()+"&passeds=0&offset="+offset+"&limit="+limit,myBean.getToken());
                    }
                    LogUtils.LogI(response);
                    // Every key read with getInt or getString must be present, or a JSONException
                    // goes to the generic catch below and the whole page is reported as failed,
                    // even if only one row lacks a field.
                    JSONObject jsonObject = new JSONObject(response);
                    int result = jsonObject.getInt("result");
                    int errCode = jsonObject.getInt("errCode");
                    String msg = jsonObject.getString("msg");
                    String data = jsonObject.getString("data");
                    // Only result 200 counts as success; data is then parsed again as an object
                    // holding total and a rows array.
                    if( result == 200 ){
                        JSONObject object = new JSONObject(data);
                        int total = object.getInt("total");
                        String rows = object.getString("rows");
                        JSONArray array = new JSONArray(rows);
                        for(int i=0;i<array.length();++i){
                            JSONObject obj = array.getJSONObject(i);
                            String id = obj.getString("id");
                            String applyTime = obj.getString("applyTime");
                            String staffName = obj.getString("staffName");
                            String startTime = obj.getString("startTime");
                            String endTime = obj.getString("endTime");
                            String typeName = obj.getString("typeName");
                            String passed = obj.getString("passed");
                            String approveName = obj.getString("approveName");
                            String processResults = obj.getString("processResults");
                            Map<String,Object> map = new HashMap<String, Object>();
                            map.put("id",id);
                            // The three time fields are stored already converted by TimerUtils, so
                            // the adapter and the detail screen receive formatted text rather than
                            // raw timestamps.
                            map.put("applyTime",TimerUtils.TimestamptoNormalTime(applyTime));
                            map.put("typeName",typeName);
                            map.put("approveName",approveName);
                            map.put("staffName",staffName);
                            map.put("startTime",TimerUtils.TimestamptoNormalTime(startTime));
                            map.put("endTime",TimerUtils.TimestamptoNormalTime(endTime));
                            map.put("passed",passed);
                            map.put("processResults",processResults);
                            loaded.add(map);
                        }
                        // arg1 carries this call's load number so the handler can compare it with
                        // loadId.
                        handler.obtainMessage(3, load, 0, loaded).sendToTarget();
                    }else {
                        // Error code 400002 calls HttpUtils.ReLogin before the message is posted;
                        // any other code is shown appended to the login_tips_7 text, for example
                        // that text followed by 500.
                        if(errCode == 400002){
                            HttpUtils.ReLogin();
                            handler.obtainMessage(2,getResources().getString(R.string.login_tips_8)).sendToTarget();
                        }else {
                            handler.obtainMessage(2,getResources().getString(R.string.login_tips_7)+errCode).sendToTarget();
                        }
                    }
                }catch (SocketTimeoutException e) {
                    // Timeouts, refused connections and every other failure, parse errors
                    // included, post message 2 with the same login_tips_8 text; only the log line
                    // tells them apart.
                    handler.obtainMessage(2,getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("SocketTimeoutException:"+e.getMessage());
                    e.printStackTrace();
                }catch (HttpHostConnectException e) {
                    handler.obtainMessage(2,getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("HttpHostConnectException:"+e.getMessage());
                    e.printStackTrace();
                }catch (Exception e){
                    handler.obtainMessage(2,getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("Exception:"+e.getMessage());
                    e.printStackTrace();

                }
            }
        }).start();

    }

    //取消进度条对话框
    private void cancleProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    //显示进度条对话框
    private void showProgressDialog(String msg) {
        // Closing the old dialog first keeps at most one in the field; on a finishing activity no
        // new dialog is created at all.
        cancleProgressDialog();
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

                // Returning false leaves every key, back included, to the dialog's default
                // handling; only touches outside are blocked above.
                return false;
            }
        });
        progressDialog.show();
    }

    //数据处理
    @SuppressLint("HandlerLeak")
    private Handler handler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The three message codes: 1 opens the progress dialog with the given text. 2 closes
            // it, shows the error text and marks load-more as failed. 3 closes it, adds the
            // latest load's rows, redraws the list and marks load-more as done. This Handler is created with the activity on the
            // main thread, so these calls run on the UI thread.
            if(msg.what == 1){
                showProgressDialog((String) msg.obj);
            }
            if(msg.what == 2){
                cancleProgressDialog();
                ToastUtils.showMessage(Home_Vacate.this,(String)msg.obj);
                // Error messages carry no load number, so any failed load, fresh or stale, closes
                // the dialog and marks load-more as failed.
                mRefreshLayout.finishLoadmore(false);
            }
            if(msg.what == 3){
                cancleProgressDialog();
                // Stale rows are dropped, but the list is still redrawn and the footer still
                // closed as successful.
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
        // This runs on every resume, including return from the detail screen, so the list restarts
        // at the first page of the current tab.
        GetData(0,10,false);
        super.onResume();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event is handled, ending in Home_Activity; repeats from a held
        // key fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            startActivity(new Intent(Home_Vacate.this, Home_Activity.class));
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
