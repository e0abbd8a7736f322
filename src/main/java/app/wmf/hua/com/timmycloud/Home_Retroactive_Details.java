/*
 * Shows one retroactive sign-in application, passed in through the intent extra "Map", and lets
 * the user recall it while it is still pending. onCreate fills the header views from that map,
 * then parses its processResults JSON array and adds one striped row per approval step through
 * addLayout. The recall button runs UploadData on a worker thread, which reaches the UI only
 * through handler messages: 1 opens the progress dialog, 2 closes it and shows a toast, and 3 only
 * closes it. initView must run before initControl and before any text is set, because both use the
 * view fields it assigns.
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
import android.view.ViewGroup;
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

public class Home_Retroactive_Details extends BaseActivity {
    private Button btBack, btRecall;
    private TextView tvApplyTime, tvTypeName, tvApproveName, tvStaffName, tvRetroactiveTime, tvPassed;
    /**
     * Request data from the caller, read once in onCreate and again for the id in UploadData. The
     * header keys and passed are read with toString() outside any try, so they must be present
     * before onCreate reaches them.
     */
    private Map<String, Object> map;
    private LinearLayout list_Layout;
    private Bean myBean = Bean.getInstance();
    private ProgressDialog progressDialog;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The three codes are checked one after another, not as else-branches. msg.obj must be
            // a String for codes 1 and 2.
            if (msg.what == 1) {
                showProgressDialog((String) (msg.obj));
            }
            if (msg.what == 2) {
                cancleProgressDialog();
                ToastUtils.showMessage(Home_Retroactive_Details.this, (String) (msg.obj));
            }
            if (msg.what == 3) {
                cancleProgressDialog();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_retroactive_details);
        SystemStyleUtils.setStatusBarColor(this, R.color.black);
        initView();
        initControl();
        // The extra must be present, because every header line below dereferences map.
        map = (Map<String, Object>) getIntent().getSerializableExtra("Map");
        tvApplyTime.setText("" + map.get("applyTime").toString());//申请时间:
        tvTypeName.setText("" + map.get("typeName").toString());//申请类型:
        tvApproveName.setText("" + map.get("approveName").toString());
        tvStaffName.setText("" + map.get("staffName").toString());
        tvRetroactiveTime.setText("" + map.get("retroactiveTime").toString());//补签时间:
        // passed is compared as text. Only "0" leaves the recall button visible, while "1" and "2"
        // hide it. Any other value leaves both the status text and the button as the layout set
        // them.
        if ("0".equals(map.get("passed").toString())) {
            tvPassed.setText("" + getResources().getString(R.string.awaiting_approval));//待审批
            btRecall.setVisibility(View.VISIBLE);
        } else if ("1".equals(map.get("passed").toString())) {
            tvPassed.setText("" + getResources().getString(R.string.approved));//已通过
            btRecall.setVisibility(View.GONE);
        } else if ("2".equals(map.get("passed").toString())) {
            tvPassed.setText("" + getResources().getString(R.string.not_pass));//未通过
            btRecall.setVisibility(View.GONE);
        }
        // A parse failure is caught here, for example when the third step lacks approveTime. It
        // stops further rows from being added, and rows already added stay on screen.
        try {
            String processResults = map.get("processResults").toString();
            LogUtils.LogI(processResults);
            JSONArray jsonArray = new JSONArray(processResults);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String approveTime = jsonObject.getString("approveTime");//申批时间
                String approveName = jsonObject.getString("approveName");//申批人
                int passed = jsonObject.getInt("passed");//流程状态
                // Preset to the in-approval text, so a passed value outside 0..2 still shows a
                // status.
                String status = getResources().getString(R.string.under_approval);//审批中
                if (passed == 0) {
                    status = getResources().getString(R.string.under_approval);//审批中
                } else if (passed == 1) {
                    status = getResources().getString(R.string.passed);//通过
                } else if (passed == 2) {
                    status = getResources().getString(R.string.not_pass);//未通过
                }
                // The same approveTime string is formatted twice, as a date and as a time, to fill
                // the first two columns. i selects the row shading.
                addLayout(i, TimerUtils.TimestamptoDate(approveTime), TimerUtils.TimestamptoTime(approveTime), approveName, status);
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
        tvRetroactiveTime = (TextView) findViewById(R.id.retroactiveTime);
        tvPassed = (TextView) findViewById(R.id.passed);
        list_Layout = (LinearLayout) findViewById(R.id.list);
    }

    private void initControl() {
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btRecall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UploadData();
            }
        });
    }

    /**
     * Builds one horizontal row of four centred 12sp cells and appends it to list_Layout. The
     * cells share the width by weight 1:1:1:2, so the status cell gets two fifths. For example, a
     * row with 500 pixels to share gives cells of 100, 100, 100 and 200 pixels.
     */
    private void addLayout(int i, String date, String Time, String name, String states) {
        LinearLayout linearLayout = new LinearLayout(this);
        // Alternate shading: i = 0, 2, 4 get light grey and odd indices get white, so the first
        // step is always grey.
        if (i % 2 == 0) {
            linearLayout.setBackgroundColor(Color.parseColor("#F5F5F5"));
        } else {
            linearLayout.setBackgroundColor(Color.WHITE);
        }
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setPadding(10, 10, 10, 10);
        linearLayout.setGravity(Gravity.CENTER);
        TextView textView1 = new TextView(this);
        // A width of 0 with a weight lets the LinearLayout split the space by weight rather than
        // by text length.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        textView1.setText("" + date);
        textView1.setTextColor(getResources().getColor(R.color.black_small));
        textView1.setGravity(Gravity.CENTER);
        textView1.setTextSize(12);
        textView1.setLayoutParams(params1);
        linearLayout.addView(textView1);

        TextView textView2 = new TextView(this);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        textView2.setText("" + Time);
        textView2.setTextColor(getResources().getColor(R.color.black_small));
        textView2.setGravity(Gravity.CENTER);
        textView2.setTextSize(12);
        textView2.setLayoutParams(params2);
        linearLayout.addView(textView2);

        TextView textView = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        textView.setText("" + name);
        textView.setTextColor(getResources().getColor(R.color.black_small));
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(12);
        textView.setLayoutParams(params);
        linearLayout.addView(textView);

        TextView textView3 = new TextView(this);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2.0f);
        textView3.setText("" + states);
        textView3.setTextColor(getResources().getColor(R.color.black_small));
        textView3.setGravity(Gravity.CENTER);
        textView3.setTextSize(12);
        textView3.setLayoutParams(params3);
        linearLayout.addView(textView3);

        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Rows stack in call order, so the steps appear in the order of the processResults array.
        list_Layout.addView(linearLayout, params4);
    }

    /**
     * 撤回申请
     */
    private void UploadData() {
        // The DELETE request runs on a new thread. Every UI change goes back through handler
        // except finish(), which is called directly on success.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, "" + getResources().getString(R.string.recalling)).sendToTarget();//撤回中,请稍后
                    //DELETE /supplement/{id}	撤回补签申请
                    String result = HttpUtils.HttpDelete(myBean.getServiceIP() + "/api/v1/supplement/" + map.get("id").toString(), myBean.getToken());
                    LogUtils.LogI(result);
                    JSONObject jsonObject = new JSONObject(result);
                    // The reply must carry result, errCode and msg (data may be absent from an error
                    // reply). A missing one throws JSONException and ends in the generic
                    // network-error toast.
                    int code = jsonObject.getInt("result");//状态码
                    int errCode = jsonObject.getInt("errCode");//错误码
                    String msg = jsonObject.getString("msg");//描述
                    String data = jsonObject.optString("data");
                    // result is checked first, so errCode is not consulted on a 200 reply. The
                    // toast is posted before finish(), and the handler shows it as the screen
                    // closes.
                    if (code == 200) {
                        handler.obtainMessage(2, "" + getResources().getString(R.string.recall_success)).sendToTarget();//撤回成功
                        finish();
                    } else if (errCode == 400002) {
                        HttpUtils.ReLogin();
                        handler.obtainMessage(2, "" + getResources().getString(R.string.login_tips_8)).sendToTarget();//网络错误或网络超时,请联系管理员!
                    } else {
                        // Any other failure shows the error code appended to the message text,
                        // e.g. errCode 500 shows the message followed by 500.
                        handler.obtainMessage(2, "" + getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();//登录失败,请稍后再试!错误码:
                    }
                } catch (SocketTimeoutException e) {
                    handler.obtainMessage(2, "" + getResources().getString(R.string.login_tips_8)).sendToTarget();//网络错误或网络超时,请联系管理员!
                    LogUtils.LogE("SocketTimeoutException:" + e.getMessage());
                    e.printStackTrace();
                } catch (HttpHostConnectException e) {
                    handler.obtainMessage(2, "" + getResources().getString(R.string.login_tips_8)).sendToTarget();//网络错误或网络超时,请联系管理员!
                    LogUtils.LogE("HttpHostConnectException:" + e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    handler.obtainMessage(2, "" + getResources().getString(R.string.login_tips_8)).sendToTarget();//网络错误或网络超时,请联系管理员!
                    LogUtils.LogE("Exception:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 关闭ProgressDialog
     */
    private void cancleProgressDialog() {
        // The field is cleared only when a showing dialog is cancelled. A dialog that is no longer
        // showing keeps its reference until showProgressDialog replaces it.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
                progressDialog = null;
            }
        }
    }

    /**
     * 启动ProgressDialog
     *
     * @param message ProgressDialog上显示的文字
     */
    private void showProgressDialog(String message) {
        cancleProgressDialog();
        // An earlier dialog is closed first, then each call creates a new dialog in the field.
        progressDialog = new ProgressDialog(Home_Retroactive_Details.this);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Touches outside the dialog do not dismiss it. The key listener returns false, so key
        // events, back included, get the dialog's default handling.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                return false;
            }
        });
        progressDialog.show();
    }

    /**
     * These lifecycle overrides only call through to the superclass.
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
        // Only the first press of back closes the screen here. Repeats from a held key fall
        // through to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
