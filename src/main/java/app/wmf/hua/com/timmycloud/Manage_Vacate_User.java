/*
 * Shows a paged list of leave records for a single day, fetched from the server 20 rows at a time.
 * The date arrows move a day offset and reload from the first row, and pull-up loading appends the
 * next page at an offset equal to the current list size. GetData makes the request on a worker
 * thread and sends results back to a main-thread Handler: code 1 shows the progress dialog, code 2
 * closes it and shows a toast, and code 3 delivers parsed rows. Each request takes a new loadId,
 * and rows are appended only if they belong to the latest request. The list is shared with the
 * adapter, so both change together.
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

import app.wmf.hua.com.adapter.TypeUserAdapter;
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

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 请休公司用户统计
 */

public class Manage_Vacate_User extends BaseActivity {

    private Button btBack;
    // 控件
    private ListView mlistView;
    /**
     * Created in initControl before the first GetData call; GetData calls notifyDataSetChanged on
     * it, so it must exist before any load starts.
     */
    private TypeUserAdapter adapter;
    /**
     * Shared with the adapter; GetData clears it and message 3 appends to this same instance.
     */
    private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    /**
     * Incremented by every GetData call, including load-more; message 3 compares its arg1 with
     * this, so a reply from an older request is dropped. For example, tapping next-day twice
     * quickly makes loads 1 and 2, and a late reply tagged 1 is ignored.
     */
    private int loadId;//最近一次加载的编号
    private ProgressDialog progressDialog;
    /**
     * Shared singleton that supplies the server address, user id and token for each request.
     */
    private Bean myBean = Bean.getInstance();
    /**
     * Offset handed to TimerUtils.getDate; the previous-day and next-day taps lower and raise it
     * by one, starting from 0.
     */
    private int day = 0;

    //设置当前时间
    private TextView tvDate,tvLastDate,tvNextDate;
    // 刷新、加载容器
    private RefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 界面初始化
        setContentView(R.layout.manage_vacate_user);
        SystemStyleUtils.setStatusBarColor(Manage_Vacate_User.this,R.color.black);
        // 初始化控件
        initView();
        // 初始化控件监听及绑定
        initControl();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        btBack = (Button)findViewById(R.id.back);
        mlistView= (ListView)findViewById(R.id.list);
        tvDate = (TextView)findViewById(R.id.date);
        tvLastDate = (TextView)findViewById(R.id.lastDate);
        tvNextDate = (TextView)findViewById(R.id.nextDate);
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
    }

    /**
     * 初始化控件监听及绑定
     */
    private void initControl() {
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent( Manage_Vacate_User.this, Manage_Activity.class);
                startActivity(intent); //执行
                // 设置进出动画
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();// 销毁此Activity
            }
        });
        //上一天
        tvLastDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                day--;
                tvDate.setText(TimerUtils.getDate(day));
                // A day change resets paging: offset 0 with userLoadMore false clears the list and
                // shows the dialog before the new day's first 20 rows arrive.
                GetData(tvDate.getText().toString(), 0, 20, false);
            }
        });
        //下一天
        tvNextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                day++;
                tvDate.setText(TimerUtils.getDate(day));
                GetData(tvDate.getText().toString(), 0, 20, false);
            }
        });
        mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        //刷新
        // 空列表时启用加载更多
        refreshLayout.setEnableLoadmoreWhenContentNotFull(true);
        //设置 Header 为 经典 样式
        refreshLayout.setRefreshHeader(new ClassicsHeader(Manage_Vacate_User.this));
        //设置 Footer 为 经典 样式
        refreshLayout.setRefreshFooter(new ClassicsFooter(Manage_Vacate_User.this).setSpinnerStyle(SpinnerStyle.Scale));
        //刷新监听
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                LogUtils.LogI("下拉刷新成功");
                // Refreshing does not reload anything; the header only closes after a 1000 ms
                // delay.
                refreshlayout.finishRefresh(1000);
            }
        });
        //加载更多
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(final RefreshLayout refreshlayout) {
                LogUtils.LogI("上拉加载更多成功");
                // The footer closes at once, and the request then continues in the background; its
                // rows arrive later through message 3.
                refreshlayout.finishLoadmore();
                // The offset is the number of rows already shown, so after a first page of 20 the
                // next request asks for rows 20 to 39 of the same date.
                GetData(tvDate.getText().toString(), list.size(), 20, true);
            }
        });

        // 初始化数据
        adapter = new TypeUserAdapter(Manage_Vacate_User.this,list);
        // The adapter is bound before the first GetData so that its clear and notify calls have a
        // live adapter.
        mlistView.setAdapter(adapter); //绑定适配器
        //获取时间年月日
        tvDate.setText(TimerUtils.getDate(day));

        //加载数据
        GetData(tvDate.getText().toString(), 0, 20, false);
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1){
                String msgTips = (String)msg.obj;
                showProgressDialog(msgTips);
            }
            if(msg.what==2){
                cancleProgressDialog();
                String msgTips = (String)msg.obj;
                ToastUtils.showMessage( Manage_Vacate_User.this, msgTips);
            }
            if(msg.what==3){
                // Rows are appended only when arg1 matches the current loadId, but the adapter is
                // notified in both cases; a stale reply therefore changes nothing on screen.
                cancleProgressDialog();
                if (msg.arg1 == loadId) {
                    list.addAll((List<Map<String, Object>>) msg.obj);
                }
                adapter.notifyDataSetChanged();
            }

        }
    };

    private void GetData(final String date, final long offset, final long limit, final boolean userLoadMore) {
        // Taking the new id on the calling thread, before the worker starts, makes any reply still
        // pending from an earlier call stale.
        final int load = ++loadId;
        // Rows are gathered in a separate list that only the worker touches, and the main thread
        // appends them in one step through message 3.
        final List<Map<String, Object>> loaded = new ArrayList<Map<String, Object>>();
        // A fresh load empties the shared list at once, on the calling thread; a load-more keeps
        // it so the new page is added to the end.
        if (!userLoadMore) {
            list.clear();
            adapter.notifyDataSetChanged();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The blocking dialog appears only for fresh loads; load-more relies on the
                    // list footer instead.
                    if (!userLoadMore) {
                        handler.obtainMessage(1, getResources().getString(R.string.login_tips_9)).sendToTarget();
                    }
                    // 服务器端API接口地址，查询当天00:00:00至23:59:59的请假记录
                    String url = myBean.getServiceIP()+"/api/v1/admin/leave?staffId="+ myBean.getUserID()
                            + "&startTime=" + TimerUtils.NormalTimetoTimestamp(date + " 00:00:00", "yyyy-MM-dd HH:mm:ss")
                            + "&endTime=" + TimerUtils.NormalTimetoTimestamp(date + " 23:59:59", "yyyy-MM-dd HH:mm:ss")
                            + "&offset=" + offset + "&limit=" + limit;
                    // 发送请求
                    String json = HttpUtils.HttpGet(url, myBean.getToken());

                    LogUtils.LogI(json);
                    JSONObject jsonObject1 = new JSONObject(json);
                    // 获取返回结果状态码
                    int result = jsonObject1.getInt("result");
                    int errCode = jsonObject1.getInt("errCode");
                    // Reads msg and later total without using them; getString and getInt throw if
                    // the key is absent, so a reply without these keys ends in the generic
                    // exception branch.
                    jsonObject1.getString("msg");
                    // 获取返回结果数据对象
                    String data = jsonObject1.getString("data");
                    // 判断通信结果
                    if (result == 200) {
                        JSONObject jsonObject3 = new JSONObject(data);
                        jsonObject3.getInt("total");
                        String rows = jsonObject3.getString("rows");
                        JSONArray jsonArray = new JSONArray(rows);
                        for(int i=0 ; i<jsonArray.length() ;i++){
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            String startTime = jsonObject.getString("startTime");
                            String staffName = jsonObject.getString("staffName");
                            String typeName = jsonObject.getString("typeName");

                            //使用HashMap封装数据，并添加到list当中
                            Map<String, Object> map = new HashMap<String, Object>();
                            // Keeps characters 5 to 9 of the formatted start time; for a value
                            // shaped like 2018-07-05 that gives 07-05.
                            map.put("date", TimerUtils.TimestamptoDate(startTime).substring(5,10));
                            map.put("name", staffName);
                            map.put("type", typeName);
                            loaded.add(map);
                        }
                        // arg1 carries this request's id, which handleMessage checks against
                        // loadId.
                        handler.obtainMessage(3, load, 0, loaded).sendToTarget();
                    } else if (errCode == 400002) {
                        HttpUtils.ReLogin();
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();

                    } else {
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();
                    }
                } catch (SocketTimeoutException ste) {
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("SocketTimeoutException:" + ste.getMessage());
                    ste.printStackTrace();
                } catch (HttpHostConnectException hhce) {
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("HttpHostConnectException:" + hhce.getMessage());
                    hhce.printStackTrace();
                } catch (Exception e) {
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("Exception:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void initData(){

        // 初始化数据
        for(int i=0;i<10;i++){
            //使用HashMap封装数据，并添加到list当中
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("date", "2018-07-05");
            map.put("name", "张三"+i);
            map.put("type", "病假");
            list.add(map);
        }
        adapter = new TypeUserAdapter(Manage_Vacate_User.this,list);
        mlistView.setAdapter(adapter); //绑定适配器

    }

    // 关闭加载提示框
    private void cancleProgressDialog() {
        // The field is cleared only when a dialog was showing, and cancelling when none is open
        // does nothing.
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    // 显示加载提示框
    private void showProgressDialog(String tips) {
        // Any earlier dialog is closed first, so at most one is tracked at a time.
        cancleProgressDialog();
        // Showing a dialog on a finishing activity is skipped, since a late message can arrive
        // after the user has left.
        if (isFinishing()) {
            return;
        }
        progressDialog = new ProgressDialog(Manage_Vacate_User.this);
        progressDialog.setMessage(tips);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                // Returning false leaves key handling to the dialog, so back can still cancel it
                // even though outside touches cannot.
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
        super.onResume();
    }

    // onDestory调用有可能不执行，其不能保证一定被调用
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 监听back返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            // Back always opens the management screen explicitly and then finishes, rather than
            // relying on the back stack.
            startActivity(new Intent( Manage_Vacate_User.this, Manage_Activity.class)); //执行
            // 设置进出动画
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            finish();// 销毁此Activity
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
