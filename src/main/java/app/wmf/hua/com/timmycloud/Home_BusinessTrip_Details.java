/*
 * Shows one business trip application received as a map extra and lets the applicant recall it
 * while it still awaits approval. onCreate binds the views, wires the buttons, copies the map's
 * fields into text views and turns the JSON text under "processResults" into one table row per
 * approval step through addLayout. The recall button starts UploadData, which sends an HTTP DELETE
 * on a worker thread. UploadData reports back only through handler messages, because views,
 * dialogs and toasts belong to the main thread. The map field serves both paths: onCreate reads
 * its display keys and the recall reads its "id".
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

import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONObject;

public class Home_BusinessTrip_Details extends BaseActivity {

    /**
     * Shared holder of the server address and token used by the recall request.
     */
    private Bean myBean = Bean.getInstance(); // 全局变量

    private Button btBack;
    private Button btRecall;
    private TextView tvApplyTime;
    private TextView tvTypeName;
    private TextView tvApproveName;
    private TextView tvStaffName;
    private TextView tvStartTime;
    private TextView tvEndTime;
    private TextView tvPassed;

    private LinearLayout list_Layout; //列表布局

    /**
     * Filled from the "Map" extra in onCreate, then read again on the worker thread for the trip
     * "id".
     */
    private Map<String, Object> map;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_businesstrip_details);

        // 设置状态栏的颜色
        SystemStyleUtils.setStatusBarColor(this, R.color.black);


        // initView must run before initControl and before the text is filled in, since both use
        // the view fields it assigns.
        initView();
        initControl();

        // 获取参数
        map = (Map<String, Object>) getIntent().getSerializableExtra("Map");

        // Each key read here must be present with a non-null value, because toString on a missing
        // entry throws before the rest of the screen is built.
        tvApplyTime.setText(map.get("applyTime").toString());
        tvTypeName.setText(map.get("typeName").toString());
        tvApproveName.setText(map.get("approveName").toString());
        tvStaffName.setText(map.get("staffName").toString());
        tvStartTime.setText(map.get("startTime").toString());
        tvEndTime.setText(map.get("endTime").toString());


        // Status codes arrive as text. "0" keeps the recall button visible, "1" and "2" hide it,
        // and any other value leaves both the status text and the button as the layout defined
        // them.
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

        // 此处添加列表
        try {
            // A parse failure, such as text that is not an array or an entry lacking one of the
            // three keys, jumps to the catch and stops adding rows. Rows already added stay on
            // screen.
            String processResults = map.get("processResults").toString();
            LogUtils.LogI(processResults);
            JSONArray jsonResults = new JSONArray(processResults);
            for (int i=0;i < jsonResults.length();i++){
                JSONObject objc = jsonResults.getJSONObject(i);
                String approveTime = objc.getString("approveTime");
                String approveName = objc.getString("approveName");
                int passed = objc.getInt("passed");
                // Because this defaults to the under-approval text, a passed value outside 0, 1
                // and 2 displays the same as 0.
                String info = getResources().getString(R.string.under_approval);
                if (passed == 0){
                    info = getResources().getString(R.string.under_approval);
                } else if (passed == 1){
                    info = getResources().getString(R.string.passed);
                } else if (passed == 2){
                    info = getResources().getString(R.string.not_pass);
                }
                // The same approveTime value feeds both TimerUtils conversions, one filling the
                // date column and the other the time column.
                String date = TimerUtils.TimestamptoDate(approveTime);
                String time = TimerUtils.TimestamptoTime(approveTime);
                // The loop index sets the row shade in addLayout, so step 0 is gray, step 1 white,
                // step 2 gray.
                addLayout(i, date, time, approveName, info);
            }
        }catch (Exception ex){
            ex.printStackTrace();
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
        // 按钮单机事件
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Home_BusinessTrip_Details.this.finish();
            }
        });
        // 按钮单击事件
        btRecall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UploadData();
            }
        });
    }

    /** 添加布局 */
    private void addLayout(int i, String date, String time, String user, String result){
        // Builds one horizontal row of four cells and appends it below any rows already in
        // list_Layout. Even indices get light gray and odd ones white.
        LinearLayout linearLayout = new LinearLayout(this);
        if (i % 2 == 0){
            linearLayout.setBackgroundColor(Color.parseColor("#F5F5F5"));
        }else {
            linearLayout.setBackgroundColor(Color.WHITE);
        }
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setPadding(10,10,10,10);
        linearLayout.setGravity(Gravity.CENTER);

        TextView textView1 = new TextView(this);
        // A zero width with a weight makes the row divide its width by weight rather than by text
        // length.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1.0f);
        textView1.setText(date);
        textView1.setTextColor(getResources().getColor(R.color.black_small));
        textView1.setGravity(Gravity.CENTER);
        textView1.setTextSize(12);
        textView1.setLayoutParams(lp1);
        linearLayout.addView(textView1);

        TextView textView2 = new TextView(this);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1.0f);
        textView2.setText(time);
        textView2.setTextColor(getResources().getColor(R.color.black_small));
        textView2.setGravity(Gravity.CENTER);
        textView2.setTextSize(12);
        textView2.setLayoutParams(lp2);
        linearLayout.addView(textView2);

        TextView textView3 = new TextView(this);
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1.0f);
        textView3.setText(user);
        textView3.setTextColor(getResources().getColor(R.color.black_small));
        textView3.setGravity(Gravity.CENTER);
        textView3.setTextSize(12);
        textView3.setLayoutParams(lp3);
        linearLayout.addView(textView3);

        TextView textView4 = new TextView(this);
        // The result cell gets weight 2 against 1 for each other cell. On a row 500 pixels wide
        // after padding, the cells get 100, 100, 100 and 200.
        LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,2.0f);
        textView4.setText(result);
        textView4.setTextColor(getResources().getColor(R.color.black_small));
        textView4.setGravity(Gravity.CENTER);
        textView4.setTextSize(12);
        textView4.setLayoutParams(lp4);
        linearLayout.addView(textView4);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        list_Layout.addView(linearLayout, layoutParams);
    }

    /** <p>撤回出差申请</p> */
    private void UploadData(){
        // Every outcome, success included, reaches the user as message 2. That message closes the
        // spinner opened by message 1 and shows a toast.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Queued before the request, so the spinner is up while the worker waits for
                    // the reply.
                    handler.obtainMessage(1, getResources().getString(R.string.recalling)).sendToTarget();

                    // http帮助类
                    String response = HttpUtils.HttpDelete(
                            myBean.getServiceIP() + "/api/v1/trip/" + map.get("id").toString(),
                            myBean.getToken());

                    LogUtils.LogI(response);

                    // The reply must be a JSON object with integer result and errCode and a string
                    // msg. If any is missing, the final catch shows the login_tips_8 text.
                    JSONObject jo_result = new JSONObject(response);
                    int result = jo_result.getInt("result");
                    int errCode = jo_result.getInt("errCode");
                    String msg = jo_result.getString("msg");
                    String data = jo_result.optString("data");

                    // Result 200 toasts success and closes the screen. For result 500, errCode
                    // 200005 shows the expired text and 400002 re-logs in and shows login_tips_8.
                    // Any other errCode or result shows login_tips_7 with the number appended.
                    if (result == 200) {
                        handler.obtainMessage(2, getResources().getString(R.string.recall_success)).sendToTarget();
                        finish();
                    } else if (result == 500){
                        if (errCode == 200005){
                            handler.obtainMessage(2, getResources().getString(R.string.business_trip_has_expired)).sendToTarget();
                        }else if(errCode == 400002){
                            HttpUtils.ReLogin();
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                        }else{
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();
                        }
                    }else {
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
        // The handler is created during field setup on the main thread, so it runs there. Message
        // 1 opens a spinner with the text in obj, 2 closes it and toasts obj, and 3 only closes
        // it.
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showProgressDialog((String)msg.obj) ;
            }

            if (msg.what == 2){
                cancleProgressDialog();
                ToastUtils.showMessage(Home_BusinessTrip_Details.this, (String)msg.obj);
            }

            if (msg.what == 3){
                cancleProgressDialog();
            }
        }
    };

    //关闭等待框
    private void cancleProgressDialog() {
        // The field is cleared only when the dialog is showing. A dialog that exists but is hidden
        // keeps its reference until showProgressDialog replaces it.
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
        // An earlier dialog is closed first, then each call creates a new dialog in the field.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(desc);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        //设置点击屏幕不消失
        progressDialog.setCanceledOnTouchOutside(false);
        // Returning false consumes no key, so the dialog's own key handling still applies.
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
        super.onResume();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    /**
     * Only the first back press finishes the screen. Repeats from a held key and every other key
     * go to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            //Click back button is executed code
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
