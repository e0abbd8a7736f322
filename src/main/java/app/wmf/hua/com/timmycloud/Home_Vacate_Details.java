/*
 * Shows one leave request that arrives as a Map in the intent's "Map" extra. It copies its fields
 * into fixed text views and builds one table row per approval step from the request's
 * processResults JSON. It lets the user withdraw a request whose passed value is "0". Withdrawal
 * sends an HTTP DELETE on a worker thread and reports back through the handler: message 1 opens a
 * spinner dialog and message 2 closes it and shows a toast. The map field is stored in onCreate
 * and later read by that thread to build the request URL.
 */
package app.wmf.hua.com.timmycloud;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.wmf.hua.com.bean.Bean;
import app.wmf.hua.com.utils.HttpUtils;
import app.wmf.hua.com.utils.LogUtils;
import app.wmf.hua.com.utils.SystemStyleUtils;
import app.wmf.hua.com.utils.TimerUtils;
import app.wmf.hua.com.utils.ToastUtils;

import java.net.SocketTimeoutException;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * UI_请假详情
 */
public class Home_Vacate_Details extends BaseActivity {
    /**
     * btRecall is made visible only for passed "0" and hidden for "1" and "2". Any other value
     * leaves the visibility the layout gave it.
     */
    private Button btBack, btRecall;
    private TextView tvApplyTime,tvTypeName,tvApproveName,tvStaffName,tvStartTime,tvEndTime,tvPassed;
    private LinearLayout list_Layout;
    private Bean myBean = Bean.getInstance();
    private ProgressDialog progressDialog = null;
    /**
     * Set once in onCreate from the intent extra. Every key read here must be present, because
     * get(...).toString() on a missing key throws NullPointerException.
     */
    private Map<String, Object> map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_vacate_details);
        SystemStyleUtils.setStatusBarColor(this, R.color.black);
        initView();
        initControl();
        // The cast is unchecked, so an extra that is not a Map fails here with ClassCastException.
        // A missing extra makes the next line throw, because map is then null.
        map = (Map<String, Object>) getIntent().getSerializableExtra("Map");
        tvApplyTime.setText(map.get("applyTime").toString());
        tvTypeName.setText(map.get("typeName").toString());
        tvApproveName.setText(map.get("approveName").toString());
        tvStaffName.setText(map.get("staffName").toString());
        tvStartTime.setText(map.get("startTime").toString());
        tvEndTime.setText(map.get("endTime").toString());

        // The status is compared as a string, so an Integer or a String value both match. For
        // example Integer 1 becomes "1", which shows approved and hides recall.
        if ("0".equals(map.get("passed").toString())){
            tvPassed.setText(getResources().getString(R.string.awaiting_approval));
            btRecall.setVisibility(View.VISIBLE);
        }else if ("1".equals(map.get("passed").toString())){
            tvPassed.setText(getResources().getString(R.string.approved));
            btRecall.setVisibility(View.GONE);
        }else if ("2".equals(map.get("passed").toString())){
            tvPassed.setText(getResources().getString(R.string.not_pass));
            btRecall.setVisibility(View.GONE);
        }

        /**
         * 请假审核状态和审核人列表 processResults
         */
        try {
            // A malformed array, or an entry missing a field, stops row creation at that entry.
            // Rows already added and the header fields stay on screen, because the exception is
            // only printed.
            String processResults = map.get("processResults").toString();
            LogUtils.LogI(processResults);
            JSONArray jsonArray = new JSONArray(processResults);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String approveTime = jsonObject.getString("approveTime");
                String approveName = jsonObject.getString("approveName");
                int passed = jsonObject.getInt("passed");
                // Starts as under_approval, so a passed value outside 0–2 still gets a label. The
                // passed == 0 branch sets the same text.
                String passedText = getResources().getString(R.string.under_approval);
                if (passed == 0)
                    passedText = getResources().getString(R.string.under_approval);
                else if (passed == 1)
                    passedText = getResources().getString(R.string.passed);
                else if (passed == 2)
                    passedText = getResources().getString(R.string.not_pass);
                // The one approveTime value is split into date and time columns by TimerUtils. The
                // index i only drives row striping in addLayout.
                addLayout(i, TimerUtils.TimestamptoDate(approveTime), TimerUtils.TimestamptoTime(approveTime), approveName, passedText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 初始化控件
     */
    private void initView() {
        // Must run after setContentView, because these ids come from home_vacate_details. It must
        // also run before initControl, which attaches listeners to the buttons found here.
        btBack = (Button) findViewById(R.id.back);
        btRecall = (Button) findViewById(R.id.recall);

        tvApplyTime = (TextView) findViewById(R.id.applyTime);
        tvTypeName = (TextView) findViewById(R.id.typeName);
        tvApproveName = (TextView) findViewById(R.id.approveName);
        tvStaffName = (TextView) findViewById(R.id.staffName);
        tvStartTime = (TextView) findViewById(R.id.startTime);
        tvEndTime = (TextView) findViewById(R.id.endTime);
        tvPassed = (TextView) findViewById(R.id.passed);
        list_Layout = (LinearLayout) findViewById(R.id.list);
    }

    /**
     * 返回和撤回按钮事件
     */
    private void initControl() {
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Each tap starts a new background delete request.
        btRecall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UploadData();
            }
        });
    }

    /**
     * 动态添加布局
     */
    private void addLayout(int i, String approveDate, String approveTime, String approveName, String passed) {
        // Even rows (i = 0, 2, …) get the parsed fixed colour and odd rows get white, so adjacent
        // approval steps are striped.
        LinearLayout linearLayout = new LinearLayout(this);
        if (i % 2 == 0)
            linearLayout.setBackgroundColor(Color.parseColor("#F5F5F5"));
        else
            linearLayout.setBackgroundColor(Color.WHITE);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setPadding(10, 10, 10, 10);
        linearLayout.setGravity(Gravity.CENTER);

        // Width 0 with a weight lets the row divide space by weight. The four columns weigh 1, 1,
        // 1 and 2, so the status column gets 2/5 of the width and the others 1/5 each.
        LinearLayout.LayoutParams layoutParams0 = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1f); //前两个参数代表控件的宽高
        TextView textView0 = new TextView(this);
        textView0.setText(approveDate);
        textView0.setTextColor(getResources().getColor(R.color.black_small));
        textView0.setGravity(Gravity.CENTER);
        textView0.setTextSize(12);
        textView0.setLayoutParams(layoutParams0);
        linearLayout.addView(textView0);

        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1f); //前两个参数代表控件的宽高
        TextView textView1 = new TextView(this);
        textView1.setText(approveTime);
        textView1.setTextColor(getResources().getColor(R.color.black_small));
        textView1.setGravity(Gravity.CENTER);
        textView1.setTextSize(12);
        textView1.setLayoutParams(layoutParams1);
        linearLayout.addView(textView1);

        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1f); //前两个参数代表控件的宽高
        TextView textView2 = new TextView(this);
        textView2.setText(approveName);
        textView2.setTextColor(getResources().getColor(R.color.black_small));
        textView2.setGravity(Gravity.CENTER);
        textView2.setTextSize(12);
        textView2.setLayoutParams(layoutParams2);
        linearLayout.addView(textView2);

        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 2f); //前两个参数代表控件的宽高
        TextView textView3 = new TextView(this);
        textView3.setText(passed);
        textView3.setTextColor(getResources().getColor(R.color.black_small));
        textView3.setGravity(Gravity.CENTER);
        textView3.setTextSize(12);
        textView3.setLayoutParams(layoutParams3);
        linearLayout.addView(textView3);

        // Rows are appended in call order, so they appear in the same order as the processResults
        // array.
        list_Layout.addView(linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * 撤回请假
     */
    private void UploadData() {
        // The request runs off the main thread, because Android rejects network calls there.
        // Everything that touches the UI is posted through handler instead.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Message 1 makes the handler open the spinner on the main thread before the
                    // blocking request starts.
                    handler.obtainMessage(1, getResources().getString(R.string.recalling)).sendToTarget();
                    // The URL joins the server address from the Bean singleton with the request's
                    // id from map. The stored token is sent along with it.
                    String str = HttpUtils.HttpDelete(myBean.getServiceIP() + "/api/v1/leave/" + map.get("id").toString(),
                            myBean.getToken());
                    LogUtils.LogI(str);
                    JSONObject jsonObject = new JSONObject(str);
                    // These fields are read with getInt/getString, which throw if a field is
                    // absent (data, read with optString, may be missing from an error reply). That lands in the generic catch below and shows login_tips_8.
                    int result = jsonObject.getInt("result");
                    int errCode = jsonObject.getInt("errCode");
                    String msg = jsonObject.getString("msg");
                    String data = jsonObject.optString("data");

                    // On success the toast is queued first and then finish() closes the activity.
                    // The toast uses the activity as context, and the handler still delivers it.
                    if (result == 200) {
                        handler.obtainMessage(2, getResources().getString(R.string.recall_success)).sendToTarget();
                        finish();
                    } else {
                        // errCode 200005 shows vacate_has_expired. errCode 400002 calls
                        // HttpUtils.ReLogin and shows login_tips_8. Any other code is appended to
                        // login_tips_7, so errCode 500 shows that text followed by "500".
                        if (errCode == 200005)
                            handler.obtainMessage(2, getResources().getString(R.string.vacate_has_expired)).sendToTarget();
                        else if (errCode == 400002) {
                            HttpUtils.ReLogin();
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                        } else
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();
                    }
                } catch (SocketTimeoutException e) {
                    // Every failure path sends message 2, which also closes the spinner that
                    // message 1 opened, so the dialog is not left on screen.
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
     * 创建  Handler
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what 1 opens the dialog with msg.obj as its text. what 2 closes it and shows msg.obj
            // as a toast. what 3 only closes it.
            if (msg.what == 1)
                showProgressDialog((String) msg.obj); //开启对话框
            if (msg.what == 2) {
                cancleProgressDialog(); //关闭对话框
                ToastUtils.showMessage(Home_Vacate_Details.this, (String) msg.obj);
            }
            if (msg.what == 3)
                cancleProgressDialog(); //关闭对话框
        }
    };

    /**
     * 关闭progressDialog
     */
    private void cancleProgressDialog() {
        // It only cancels a dialog that is showing. Setting the field to null makes later calls
        // no-ops.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * 显示progressDialog
     */
    private void showProgressDialog(String msg) {
        // Any previous dialog is closed first, so the field refers to at most one dialog at a
        // time.
        cancleProgressDialog();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        // Returning false leaves every key to the dialog's default handling, so this listener
        // changes no behaviour.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                return false;
            }
        });
        progressDialog.show();
    }

    /**
     * The lifecycle overrides only delegate to the superclass.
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

    /**
     * 捕获返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back event (repeat count 0) finishes the activity. Repeats from a held
        // key, and all other keys, go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
