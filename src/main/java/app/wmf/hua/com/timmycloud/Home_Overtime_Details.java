/*
 * Shows the details of one overtime application, passed in as a serializable map, and fills the
 * header fields and a table of approval steps parsed from the JSON array stored under
 * "processResults". While the application is awaiting approval (passed "0") a recall button is
 * shown; tapping it sends an HTTP DELETE for the application's id on a worker thread. That thread
 * reports back only through the handler, so the spinner dialog and toasts are touched on the main
 * thread. A successful recall closes the activity.
 */
package app.wmf.hua.com.timmycloud;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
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

public class Home_Overtime_Details extends BaseActivity {
    /**
     * Shared singleton that supplies the server address and token used by the recall request.
     */
    private Bean myBean = Bean.getInstance();
    private Button btBack, btRecall;
    private TextView tvApplyTime, tvTypeName, tvApproveName, tvStaffName, tvStartTime, tvEndTime, tvPassed;
    private LinearLayout list_Layout;
    /**
     * Set in onCreate from the "Map" extra; the recall request reads its "id" entry later, so it
     * must stay assigned for the activity's life.
     */
    private Map<String, Object> map;
    /**
     * Null whenever no spinner is held; it is created and cleared only from handler messages, so
     * only on the main thread.
     */
    private ProgressDialog progressDialog;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // What 1 carries the spinner text as a String in obj.
                showProgressDialog((String) msg.obj);
            }
            if (msg.what == 2) {
                // What 2 closes the spinner and then toasts the String in obj, so every result of
                // the recall ends the spinner.
                cancleProgressDialog();
                ToastUtils.showMessage(Home_Overtime_Details.this, (String) msg.obj);
            }
            if (msg.what == 3) {
                // What 3 only closes the spinner, without a message.
                cancleProgressDialog();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_overtime_details);
        SystemStyleUtils.setStatusBarColor(this, R.color.black);
        initView();
        initControl();
        // Unchecked cast: the intent must carry a Map under "Map", and each key read below must be
        // present, because these reads sit outside the try and a null value throws from onCreate.
        map = (Map<String, Object>) getIntent().getSerializableExtra("Map");
        tvApplyTime.setText(map.get("applyTime").toString());
        tvTypeName.setText(map.get("typeName").toString());
        tvApproveName.setText(map.get("approveName").toString());
        tvStaffName.setText(map.get("staffName").toString());
        // Start and end share the single "date" entry, so a date value D with startTime "18:00"
        // shows as "D 18:00".
        tvStartTime.setText(map.get("date").toString() + " " + map.get("startTime").toString());
        tvEndTime.setText(map.get("date").toString() + " " + map.get("endTime").toString());

        // Comparing the toString result lets a stored Integer 0 or String "0" both match; any
        // other code leaves the status text and recall button as the layout defines them.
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
        // Any parse failure or missing "processResults" is only logged; rows added before the
        // failure stay on screen.
        try {
            String processResults = map.get("processResults").toString();
            LogUtils.LogI(processResults);
            JSONArray jsonArray = new JSONArray(processResults);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String approveTime = jsonObject.getString("approveTime");
                String approveName = jsonObject.getString("approveName");
                int passed = jsonObject.getInt("passed");
                // Default used for codes other than 0, 1 and 2.
                String approvalStatus = getResources().getString(R.string.under_approval);
                if (passed == 0) {
                    approvalStatus = getResources().getString(R.string.under_approval);
                } else if (passed == 1) {
                    approvalStatus = getResources().getString(R.string.passed);
                } else if (passed == 2) {
                    approvalStatus = getResources().getString(R.string.not_pass);
                }
                // The same approveTime value feeds both converters, giving the date column and the
                // time column of one row.
                addLayout(i, TimerUtils.TimestamptoDate(approveTime), TimerUtils.TimestamptoTime(approveTime), approveName, approvalStatus);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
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

    private void initControl() {
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();//返回键
            }
        });
        btRecall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                UploadData();//撤回提交数据
            }
        });
    }

    /**
     * Builds one table row of four centered columns and appends it to list_Layout; index parity
     * alternates the background, so rows 0, 2, 4 are light grey and rows 1, 3 are white.
     */
    private void addLayout(int index, String approveDate, String approveTime, String approveName, String passed) {
        LinearLayout tableRow = new LinearLayout(this);
        if (index % 2 == 0) {
            tableRow.setBackgroundColor(Color.parseColor("#F5F5F5"));
        } else {
            tableRow.setBackgroundColor(Color.WHITE);
        }
        tableRow.setOrientation(LinearLayout.HORIZONTAL);
        tableRow.setPadding(10, 10, 10, 10);
        tableRow.setGravity(Gravity.CENTER);

        // Zero width with weight 1 lets the weights alone split the row, so columns line up across
        // rows whatever their text length.
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        TextView tv1 = new TextView(this);
        tv1.setText(approveDate);
        tv1.setTextColor(getResources().getColor(R.color.black_small));
        tv1.setGravity(Gravity.CENTER);
        tv1.setTextSize(12);
        tv1.setLayoutParams(layoutParams2);
        tableRow.addView(tv1);

        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        TextView tv2 = new TextView(this);
        tv2.setText(approveTime);
        tv2.setTextColor(getResources().getColor(R.color.black_small));
        tv2.setGravity(Gravity.CENTER);
        tv2.setTextSize(12);
        tv2.setLayoutParams(layoutParams3);
        tableRow.addView(tv2);

        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        TextView tv3 = new TextView(this);
        tv3.setText(approveName);
        tv3.setTextColor(getResources().getColor(R.color.black_small));
        tv3.setGravity(Gravity.CENTER);
        tv3.setTextSize(12);
        tv3.setLayoutParams(layoutParams4);
        tableRow.addView(tv3);

        // Weight 2 against three columns of weight 1 gives the status column two fifths of the
        // row.
        LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2);
        TextView tv4 = new TextView(this);
        tv4.setText(passed);
        tv4.setTextColor(ContextCompat.getColor(this, R.color.black_small));
        tv4.setGravity(Gravity.CENTER);
        tv4.setTextSize(12);
        tv4.setLayoutParams(layoutParams5);
        tableRow.addView(tv4);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        list_Layout.addView(tableRow, layoutParams);
    }

    /**
     * The request runs on its own thread because Android forbids network calls on the main thread;
     * results return through handler messages 1 and 2.
     */
    private void UploadData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Posted before the request so the spinner is visible while the DELETE blocks.
                    handler.obtainMessage(1, getResources().getString(R.string.recalling)).sendToTarget();
                    // Target is the server address plus "/api/v1/overtime/" plus the application's
                    // id, sent with the stored token.
                    String json_Result = HttpUtils.HttpDelete(myBean.getServiceIP()+"/api/v1/overtime/" + map.get("id").toString(), myBean.getToken());
                    LogUtils.LogI(json_Result);
                    JSONObject jsonObject = new JSONObject(json_Result);
                    // getInt throws if "result" or "errCode" is missing, which lands in the
                    // generic catch below.
                    int result = jsonObject.getInt("result");
                    int errCode = jsonObject.getInt("errCode");
                    // These reads require "msg" to exist in the response even though its value is
                    // unused; a reply missing it throws and falls into the generic catch, never
                    // reaching the result check. "data" may be absent from an error reply.
                    jsonObject.getString("msg");
                    jsonObject.optString("data");
                    if (result == 200) {
                        handler.obtainMessage(2, getResources().getString(R.string.recall_success)).sendToTarget();
                        // finish is called from the worker thread; the toast still appears because
                        // it was already queued to the handler.
                        finish();
                    } else {
                        // Error code 400002 triggers a re-login before the notice is shown.
                        if (errCode == 400002) {
                            HttpUtils.ReLogin();
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                        } else {
                            // Other failures append the numeric code to the message, for example
                            // code 500 shows the login_tips_7 text followed by 500.
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // All three catches show the same notice; they differ only in the log prefix.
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

    private void cancleProgressDialog() {
        // Only a showing dialog is cancelled and released; nulling it keeps a second call from
        // cancelling it again.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    //ProgressDialog初始化
    private void showProgressDialog(String message) {
        // Closes any earlier spinner first so at most one is held in progressDialog.
        cancleProgressDialog();
        progressDialog = new ProgressDialog(Home_Overtime_Details.this);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Outside taps do not dismiss it, and the key listener returning false leaves keys such as
        // back to the dialog's default handling.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        progressDialog.show();
    }

    /**
     * These lifecycle overrides add nothing beyond the superclass behaviour.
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
        //点返回键执行操作
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Only the first back press, with repeat count 0, closes the screen; repeats from a
            // held key fall through to the superclass.
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
