/*
 * Lists one day's overtime records for the staff ID held in Bean, with previous-day and next-day
 * controls and pull-up paging. initControl wires the controls and starts the first load, and every
 * later load goes through GetData: offset 0 replaces the rows and the current row count appends.
 * GetData fetches and parses on a new thread, then posts messages to handler, which shows or
 * closes the spinner, toasts errors and appends rows on the UI thread. loadId lets the handler
 * ignore rows from a request that a newer load has replaced. The back button and back key both go
 * to Manage_Activity and finish.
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
 * @Description ：加班统计 - 加班用户列表 Activity
 */

public class Manage_Overtime_User extends BaseActivity {

    private Button btBack;
    private TextView tvDate; //日期
    private TextView tvLastDate; //日期 - 前一天
    private TextView tvNextDate; //日期 - 后一天
    private ListView mlistView;
    private List<Map<String, Object>> list = new ArrayList<>(); //所有的数据
    /**
     * Each GetData call takes the next number; the handler appends a result only when its arg1
     * still equals this value.
     */
    private int loadId;//最近一次加载的编号
    private TypeUserAdapter adapter; //加班记录适配器
    private Bean myBean = Bean.getInstance();
    private ProgressDialog progressDialog;  //进度条对话框
    /**
     * Changed by the previous and next taps: one tap on next makes it 1, and TimerUtils.getDate
     * turns it into the date text.
     */
    private int day = 0; //偏移量默认为0,代表当天

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_overtime_user);
        SystemStyleUtils.setStatusBarColor(this, R.color.black);
        initView();
        initControl();
    }

    private RefreshLayout refreshLayout;

    private void initView() {
        btBack = (Button) findViewById(R.id.back);
        mlistView = (ListView) findViewById(R.id.list);
        tvDate = (TextView) findViewById(R.id.date);
        tvLastDate = (TextView) findViewById(R.id.lastDate);
        tvNextDate = (TextView) findViewById(R.id.nextDate);
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
    }

    private void initControl() {

        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts Manage_Activity with a slide animation and finishes this activity,
                // matching onKeyDown's back-key path.
                Intent intent = new Intent(Manage_Overtime_User.this, Manage_Activity.class);
                Manage_Overtime_User.this.startActivity(intent);
                Manage_Overtime_User.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                Manage_Overtime_User.this.finish();
            }

        });

        //前一天
        tvLastDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                day--;
                // tvDate is updated before the request because GetData and later load-more calls
                // read the date from it.
                tvDate.setText(TimerUtils.getDate(day));
                GetData(tvDate.getText().toString(), 0, 20, false);
            }
        });

        //后一天
        tvNextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                day++;
                tvDate.setText(TimerUtils.getDate(day));
                // loadMore false makes GetData empty the list before the next day's rows arrive.
                GetData(tvDate.getText().toString(), 0, 20, false);
            }
        });

        //点击事件
        mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Tapping a row has no effect.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        });

        //设置上下刷新功能
        refreshLayout.setEnableLoadmoreWhenContentNotFull(true);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setRefreshFooter(new ClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale));

        //下拉刷新监听器
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                LogUtils.LogI("下拉刷新成功");
                // Only stops the header animation after 1000 ms; no data is fetched.
                refreshlayout.finishRefresh(1000);
            }
        });

        //上拉加载监听器
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                LogUtils.LogI("上拉加载更多成功");
                // The footer closes before the fetch, and the next page starts at the current row
                // count, so 40 held rows give offset 40, limit 20.
                refreshlayout.finishLoadmore();
                GetData(tvDate.getText().toString(), list.size(), 20, true);
            }
        });

        //新数据 - 首次加载当天数据
        adapter = new TypeUserAdapter(this, list);
        // The adapter wraps this same list instance. Message 3 fills it in place and
        // notifyDataSetChanged shows the changes, so list must keep this instance.
        mlistView.setAdapter(adapter);
        // Loading starts after setAdapter because GetData notifies the adapter immediately.
        tvDate.setText(TimerUtils.getDate(day));
        GetData(tvDate.getText().toString(), 0, 20, false);
    }

    /**
     * 测试数据
     */
    private void initData() {
        //添加测试数据，模拟从服务器返回数据，并将每条数据放到一个map对象中
        for (int i = 0; i < 10; i++) {
            //将数据放到Map对象中
            Map<String, Object> m = new HashMap<>();
            // Adds ten fixed rows with the date, name and type keys that GetData also fills, then
            // rebinds a new adapter.
            m.put("date", "2018-07-05");
            m.put("name", "张三" + i);
            m.put("type", "普通加班");
            //将存储数据的map对象放到list中
            list.add(m);
        }

        //在ListView中显示数据
        adapter = new TypeUserAdapter(this, list);
        mlistView.setAdapter(adapter);
    }

    /**
     * 获取服务器上的加班记录
     *
     * @param date
     * @param offset
     * @param limit
     * @param loadMore
     */
    private void GetData(String date, long offset, long limit, boolean loadMore) {
        // Captured on the UI thread and sent back as arg1 of message 3 for the handler's
        // comparison with loadId.
        final int load = ++loadId;
        // Filled on the worker thread and passed whole in message 3, so the shown list is only
        // changed on the UI thread.
        final List<Map<String, Object>> loaded = new ArrayList<Map<String, Object>>();
        if (!loadMore) {
            // Fresh loads clear the old rows right away; load-more leaves them and appends.
            list.clear();
            adapter.notifyDataSetChanged();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //数据加载前
                    if (loadMore == false) {
                        // The spinner appears for fresh loads only.
                        handler.obtainMessage(1, getResources().getString(R.string.login_tips_9)).sendToTarget();
                    }

                    // The date text from tvDate is sent unchanged as the date parameter; offset
                    // and limit page the results.
                    String url = myBean.getServiceIP() + "/api/v1/admin/overtime" + "?staffId=" + myBean.getUserID() + "&date=" + date + "&offset=" + offset + "&limit=" + limit;
                    String res = HttpUtils.HttpGet(url, myBean.getToken());
                    LogUtils.LogI(res);
                    JSONObject jsonObject = new JSONObject(res);

                    // A missing key makes getInt or getString throw, which the catch-all turns
                    // into the login_tips_8 toast.
                    int result = jsonObject.getInt("result");
                    int errCode = jsonObject.getInt("errCode");
                    String msg = jsonObject.getString("msg");
                    String data = jsonObject.getString("data");
                    if (result == 200) {
                        JSONObject obj = new JSONObject(data);
                        int total = obj.getInt("total");
                        String rows = obj.getString("rows");
                        JSONArray arr = new JSONArray(rows);
                        //获取数据成功
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject object = arr.getJSONObject(i);

                            // This local shadows GetData's date parameter for the rest of the loop
                            // body; the URL was already built from the parameter.
                            String date = object.getString("date"); //日期
                            String staffName = object.getString("staffName"); //员工姓名,"张三"
                            String typeName = object.getString("typeName"); //类型名称,"普通加班"

                            Map<String, Object> dataList = new HashMap<String, Object>();
                            // substring(5, 10) keeps characters 5 to 9 of the converted text, the
                            // MM-dd part for a yyyy-MM-dd string; text shorter than 10 characters
                            // throws and ends in the catch-all toast.
                            dataList.put("date", TimerUtils.TimestamptoDate(date).substring(5, 10));
                            dataList.put("name", staffName);
                            dataList.put("type", typeName);
                            loaded.add(dataList);
                        }
                        //更新数据
                        handler.obtainMessage(3, load, 0, loaded).sendToTarget();
                    } else {
                        // Code 400002 triggers HttpUtils.ReLogin and then the toast; other codes
                        // are shown after the login_tips_7 text.
                        if (errCode == 400002) {
                            HttpUtils.ReLogin();
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                        } else {
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();
                        }
                    }

                } catch (SocketTimeoutException e) {
                    // Every catch branch posts the same login_tips_8 toast, which closes any
                    // spinner; the branches differ only in the logged prefix.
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
     * 关闭提示框
     */
    private void cancleProgressDialog() {
        // No-op when there is no dialog or it has already closed, which lets messages 2 and 3 call
        // it every time.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * 显示提示框
     *
     * @param message
     */
    private void showProgressDialog(String message) {
        // Closing the previous dialog first keeps a single spinner on screen, and nothing is shown
        // once the activity is finishing.
        cancleProgressDialog();
        if (isFinishing()) {
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false passes all key events on to the dialog's default handling.
                return false;
            }
        });
        progressDialog.show();
    }

    /**
     * Built with the activity, so it runs on the UI thread; message 1 shows the spinner with obj
     * as text, 2 closes it and toasts obj, 3 closes it and appends rows when arg1 matches loadId.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            //显示提示框
            if (msg.what == 1) {
                String tip = (String) msg.obj;
                showProgressDialog(tip);
            }

            //显示提示信息
            if (msg.what == 2) {
                String tip = (String) msg.obj;
                cancleProgressDialog();
                ToastUtils.showMessage(Manage_Overtime_User.this, tip);
            }

            //更新数据
            if (msg.what == 3) {
                cancleProgressDialog();
                // Results from an older load are skipped, though the dialog still closes and the
                // view still refreshes.
                if (msg.arg1 == loadId) {
                    list.addAll((List<Map<String, Object>>) msg.obj);
                }
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * These lifecycle overrides only call through to BaseActivity.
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
        // Only the first press of a held back key navigates, and true stops the default back
        // handling from running as well.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            Intent intent = new Intent(Manage_Overtime_User.this, Manage_Activity.class);
            Manage_Overtime_User.this.startActivity(intent);
            Manage_Overtime_User.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            Manage_Overtime_User.this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
