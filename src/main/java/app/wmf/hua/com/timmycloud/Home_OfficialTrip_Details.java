/*
 * Shows the details of one application record that arrives as a serialized Map in the launching
 * Intent, and lets the user recall it while it is still pending. onCreate fills the text fields
 * from the map, then parses its processResults JSON array into one row per approval step. The
 * recall button runs UploadData on a worker thread, which sends an HTTP DELETE and reports back
 * through the handler. Messages with what 1 open the progress dialog and messages with what 2
 * close it and show a toast, so views are only touched on the main thread.
 */
package app.wmf.hua.com.timmycloud;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

public class Home_OfficialTrip_Details extends BaseActivity {
    /**
     * Shared singleton that supplies the server address and token for the recall request.
     */
    private Bean myBean = Bean.getInstance();
    private Button btBack; //返回
    private Button btRecall; //撤回
    private TextView tvApplyTime; //申请时间
    private TextView tvTypeName; //类型
    private TextView tvApproveName; //审批人
    private TextView tvStaffName; //申请人
    private TextView tvStartTime; //开始时间
    private TextView tvEndTime; //结束时间
    private TextView tvPassed; //审批状态
    private LinearLayout list_Layout; //审批流程
    private ProgressDialog progressDialog = null;
    /**
     * Set once in onCreate and read again by UploadData for the record's id, so it must be
     * assigned before the recall button can be pressed.
     */
    private Map<String,Object> map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home_officialtrip_details);
        SystemStyleUtils.setStatusBarColor(Home_OfficialTrip_Details.this, R.color.black);
        initView();
        initControl();

        Intent intent = getIntent();
        // The map must hold non-null values for every key read below, otherwise toString throws
        // and onCreate fails.
        map = (Map<String, Object>) intent.getSerializableExtra("Map");

        tvApplyTime.setText(map.get("applyTime").toString());
        tvTypeName.setText(map.get("typeName").toString());
        tvApproveName.setText(map.get("approveName").toString());
        tvStaffName.setText(map.get("staffName").toString());
        tvStartTime.setText(map.get("startTime").toString());
        tvEndTime.setText(map.get("endTime").toString());

        // Only a pending record (passed 0) keeps the recall button; for a value other than 0, 1 or
        // 2 the status text and button visibility stay as the layout defines them.
        if ("0".equals(map.get("passed").toString())) {
            tvPassed.setText(getResources().getString(R.string.awaiting_approval));
            btRecall.setVisibility(View.VISIBLE);
        } else if ("1".equals(map.get("passed").toString())) {
            tvPassed.setText(getResources().getString(R.string.approved));
            btRecall.setVisibility(View.GONE);
        } else if ("2".equals(map.get("passed").toString())) {
            tvPassed.setText(getResources().getString(R.string.not_pass));
            btRecall.setVisibility(View.GONE);
        }

        // A parse failure stops the loop, but rows added before it stay; with three steps where
        // the second lacks passed, only row 0 is shown.
        try {
            String processResults = map.get("processResults").toString();
            LogUtils.LogI(processResults);
            JSONArray jsonArray = new JSONArray(processResults);

            for (int x = 0; x < jsonArray.length(); x++) {
                JSONObject item = jsonArray.getJSONObject(x);
                String approveTime = item.getString("approveTime");
                String approveName = item.getString("approveName");
                int passed = item.getInt("passed");
                // The same raw approveTime feeds both helpers, whose outputs fill the first and
                // second columns of the row.
                String approveDate = TimerUtils.TimestamptoDate(approveTime);
                String approveTime1 = TimerUtils.TimestamptoTime(approveTime);
                // Default label, so a passed value other than 1 or 2 is shown as under approval.
                String state = getResources().getString(R.string.under_approval);

                if (passed == 0)
                    state = getResources().getString(R.string.under_approval);
                else if (passed == 1)
                    state = getResources().getString(R.string.passed);
                else if (passed == 2)
                    state = getResources().getString(R.string.not_pass);
                // The loop index is passed on so addLayout can alternate row colours.
                addLayout(x, approveDate, approveTime1, approveName, state);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initView() {
        btBack = findViewById(R.id.back);
        btRecall = findViewById(R.id.recall);
        tvApplyTime = findViewById(R.id.applyTime);
        tvTypeName = findViewById(R.id.typeName);
        tvApproveName = findViewById(R.id.approveName);
        tvStaffName = findViewById(R.id.staffName);
        tvStartTime = findViewById(R.id.startTime);
        tvEndTime = findViewById(R.id.endTime);
        tvPassed = findViewById(R.id.passed);
        list_Layout = findViewById(R.id.list);

    }

    private void initControl() {

        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btRecall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UploadData();
            }
        });
    }

    /**
     * Builds one horizontal row of four centred 12-size text cells and appends it to the bottom of
     * list_Layout, so rows appear in array order.
     */
    private void addLayout(int x, String approveDate, String approveTime, String approveName, String state) {
        LinearLayout layout = new LinearLayout(Home_OfficialTrip_Details.this);
        // Even indexes get the grey background and odd ones white: rows 0 and 2 are grey, row 1 is
        // white.
        if((x % 2) == 0){
            layout.setBackgroundColor(Color.parseColor("#F5F5F5"));
        }else {
            layout.setBackgroundColor(Color.WHITE);
        }
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(10,10,10,10);
        layout.setGravity(Gravity.CENTER);


        TextView textView_1 = new TextView(Home_OfficialTrip_Details.this);
        // Zero width with weight 1 lets the weights alone divide the row width.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.FILL_PARENT,1);
        textView_1.setText(approveDate);
        textView_1.setTextColor(getResources().getColor(R.color.black_small));
        textView_1.setGravity(Gravity.CENTER);
        textView_1.setTextSize(12);
        textView_1.setLayoutParams(lp1);
        layout.addView(textView_1);

        TextView textView_2 = new TextView(Home_OfficialTrip_Details.this);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.FILL_PARENT,1);
        textView_2.setText(approveTime);
        textView_2.setTextColor(getResources().getColor(R.color.black_small));
        textView_2.setGravity(Gravity.CENTER);
        textView_2.setTextSize(12);
        textView_2.setLayoutParams(lp2);
        layout.addView(textView_2);

        TextView textView_3 = new TextView(Home_OfficialTrip_Details.this);
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.FILL_PARENT,1);
        textView_3.setText(approveName);
        textView_3.setTextColor(getResources().getColor(R.color.black_small));
        textView_3.setGravity(Gravity.CENTER);
        textView_3.setTextSize(12);
        textView_3.setLayoutParams(lp3);
        layout.addView(textView_3);


        TextView textView_5 = new TextView(Home_OfficialTrip_Details.this);
        LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.FILL_PARENT,2);
        textView_5.setText(state);
        textView_5.setTextColor(getResources().getColor(R.color.black_small));
        textView_5.setGravity(Gravity.CENTER);
        textView_5.setTextSize(12);
        textView_5.setLayoutParams(lp5);
        layout.addView(textView_5);


        // Each row spans the full list width and is only as tall as its text.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        list_Layout.addView(layout, lp);

    }

    /**
     * Recalls the record on a new thread so the network call never blocks the UI; every path ends
     * by sending what 2, which closes the dialog opened by what 1.
     */
    private void UploadData() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    //{"result": "200","data": "","msg": "string","errCode": "0"}
                    //{"result": "500","msg": "错误信息","errCode": "错误代码"}
                    handler.obtainMessage(1, getResources().getString(R.string.recalling)).sendToTarget();
                    // The record id from the intent map is appended to the path, and the token
                    // from the shared bean authorises the request.
                    String result = HttpUtils.HttpDelete(myBean.getServiceIP()+"/api/v1/workLeave/"+map.get("id").toString(),myBean.getToken());
                    LogUtils.LogI(result);

                    JSONObject jsonObject = new JSONObject(result);
                    // JSONObject.getInt also accepts numeric strings such as "200", so quoted
                    // codes parse; a missing result or errCode throws and ends in the general
                    // catch.
                    int mResult = jsonObject.getInt("result");
                    int errCode = jsonObject.getInt("errCode");
                    // getString throws when msg is absent, which also sends the flow to the
                    // general catch.
                    String msg = jsonObject.getString("msg");
                    String data = jsonObject.optString("data");
                    // On success the toast is queued before finish, so the message still reaches
                    // the handler.
                    if (mResult == 200) {
                        handler.obtainMessage(2, getResources().getString(R.string.recall_success)).sendToTarget();
                        Home_OfficialTrip_Details.this.finish();
                    } else if (mResult == 500) {
                        // For 200005 an expired-record message is shown; for 400002 ReLogin runs
                        // first and then a notice; any other code is appended to a generic
                        // message, such as the prefix followed by 300001.
                        if(errCode == 200005)
                            handler.obtainMessage(2, getResources().getString(R.string.official_trip_has_expired)).sendToTarget();
                        else if(errCode == 400002){
                            HttpUtils.ReLogin();
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                        }else
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();
                    } else {
                        // Results other than 200 and 500 use the same generic message with errCode
                        // appended.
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

    /**
     * Created while the activity is being constructed on the main thread, so handleMessage runs
     * there and can update the dialog and show toasts.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1)
                showProgressDialog((String) msg.obj);

            if (msg.what == 2) {
                cancleProgressDialog();
                ToastUtils.showMessage(Home_OfficialTrip_Details.this, (String) msg.obj);
            }

            // what 3 only closes the dialog, without a toast.
            if (msg.what == 3) {
                cancleProgressDialog();
            }
        }
    };

    /**
     * 取消进度对话框
     */
    private void cancleProgressDialog() {
        // The null check makes repeated calls harmless, and clearing the field lets
        // showProgressDialog tell that no dialog is open.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * 设置进度对话框
     */
    private void showProgressDialog(String msg) {
        cancleProgressDialog();
        // An earlier dialog is closed before the field is overwritten.
        progressDialog = new ProgressDialog(Home_OfficialTrip_Details.this);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Taps outside the dialog do not dismiss it while the request runs.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Returning false leaves every key event to the dialog's default handling.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event finishes the activity; repeated events from a held key go
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
