/*
 * Contact-directory screen. It wires the bottom navigation buttons, hides the admin tabs for
 * non-senior users, and, if the contact feature is on, loads the staff tree on a background
 * thread. GetData flattens the returned departments and staff into mDatas as FileBean rows,
 * storing department ids negated so the sign separates departments from staff. AnalysisJson
 * recurses into child departments. The worker thread reaches the UI only through handler messages:
 * 1 shows a progress dialog, 2 closes it and toasts an error, and 3 closes it and builds the tree
 * adapter over mDatas.
 */
package app.wmf.hua.com.timmycloud;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import app.wmf.hua.com.adapter.AddressTreeAdapter;
import app.wmf.hua.com.bean.AddressBean;
import app.wmf.hua.com.bean.Bean;
import app.wmf.hua.com.bean.FileBean;
import app.wmf.hua.com.utils.HttpUtils;
import app.wmf.hua.com.utils.LogUtils;
import app.wmf.hua.com.utils.SystemStyleUtils;
import app.wmf.hua.com.utils.ToastUtils;

import com.zhy.tree.bean.Node;
import com.zhy.tree.bean.TreeListViewAdapter;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONObject;

/*
通讯录
 */

public class Address_Activity extends BaseActivity
{
    private Button btHome;
    private Button btManage;
    private Button btStatistics;
    private Button btAddress;
    private Button btMine;
    private ListView lvTree;
    private EditText etSearch;

    /**
     * Flat parent-linked node list. The worker thread writes it, and the main thread reads it only
     * after message 3 arrives.
     */
    private List<FileBean> mDatas = new ArrayList<FileBean>();
    /**
     * Raw base-class type so the handler can replace it with a fresh AddressTreeAdapter on each
     * load.
     */
    private TreeListViewAdapter mAdapter;

    private Bean myBean=Bean.getInstance();

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because the findViewById calls depend on it.
        // initControl must come after initView because it attaches listeners to those views.
        setContentView(R.layout.activity_address);

        SystemStyleUtils.setStatusBarColor(this,R.color.black);

        initView();
        initControl();

        // Marks the address tab as the current one.
        btAddress.setBackgroundResource(R.drawable.button_onpress);

        //未拥有管理权限
        if(!myBean.isSenior())
        {
            btManage.setVisibility(View.GONE);
            btStatistics.setVisibility(View.GONE);
        }
        //未开通通讯录功能则不请求数据
        if(myBean.isShowContact())
        {
            LogUtils.LogI("显示通讯录");
            GetData();
        }
        else
        {
            LogUtils.LogI("不显示通讯录");
        }

    }

    private void initView()
    {
        btHome = (Button) findViewById(R.id.home);
        btManage = (Button) findViewById(R.id.manage);
        btStatistics = (Button) findViewById(R.id.statistics);
        btAddress = (Button) findViewById(R.id.address);
        btMine = (Button) findViewById(R.id.mine);
        lvTree = (ListView)findViewById(R.id.tree);
        etSearch=(EditText)findViewById(R.id.search);
    }

    /**
     * Each tab button starts its screen and then finishes this one, so tabs replace each other
     * instead of stacking. The address button does nothing because it is the current screen.
     */
    private void initControl()
    {
        btHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Address_Activity.this, Home_Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });

        btManage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(Address_Activity.this,Manage_Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                finish();
            }
        });


        btStatistics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(Address_Activity.this,Statistics_Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                finish();
            }
        });

        btAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        btMine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(Address_Activity.this,Mine_Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                finish();
            }
        });
        //搜索框
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Builds a fixed sample tree: a root with id -1 and parent 0, three departments under it, and
     * three staff under each. For example, staff 5 has parent -2 and so sits under the department
     * -2. It then sends message 3 to show the tree.
     */
    private void initDatas()
    {
        mDatas.add(new FileBean(-1, 0, "演示集团"));
        mDatas.add(new FileBean(-2, -1, "技术部"));
        mDatas.add(new FileBean(-3, -1, "客服部"));
        mDatas.add(new FileBean(-4, -1, "销售部"));

        mDatas.add(new FileBean(5, -2, "技术1号"));
        mDatas.add(new FileBean(6, -2, "技术2号"));
        mDatas.add(new FileBean(7, -2, "技术3号"));

        mDatas.add(new FileBean(8, -3, "客服1号"));
        mDatas.add(new FileBean(9, -3, "客服2号"));
        mDatas.add(new FileBean(10, -3, "客服3号"));

        mDatas.add(new FileBean(11, -4, "销售1号"));
        mDatas.add(new FileBean(12, -4, "销售2号"));
        mDatas.add(new FileBean(13, -4, "销售3号"));


        handler.sendEmptyMessage(3);
    }

    /**
     * Created as a field while the activity is constructed on the main thread, so the messages it
     * receives are handled on that thread. Each what value is tested on its own.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler=new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if(msg.what==1)
            {
                // The message object must be the String to show in the dialog.
                showProgressDialog((String)msg.obj);
            }

            if(msg.what==2)
            {
                cancleProgressDialog();
                ToastUtils.showMessage(Address_Activity.this,(String)msg.obj);
            }

            if(msg.what==3)
            {
                cancleProgressDialog();

                LogUtils.LogI("数据:"+mDatas.size());
                try
                {
                    // An expand level of 1 opens the tree one level deep at first. Only the
                    // checked IllegalAccessException is caught here.
                    mAdapter = new AddressTreeAdapter<FileBean>(lvTree, Address_Activity.this,
                            mDatas, 1);
                    mAdapter.setOnTreeNodeClickListener(new TreeListViewAdapter.OnTreeNodeClickListener() {
                        @Override
                        public void onClick(Node node, int position)
                        {
                            // Departments carry negative ids, so only staff nodes open the detail
                            // screen.
                            if(node.getId()>0)
                            {
                                Intent intent = new Intent(Address_Activity.this, Address_User_Details.class);
                                // Passes the same JSON text from which the tree adapter reads its
                                // username key.
                                intent.putExtra("beanString", node.getName());
                                startActivity(intent);
                                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                            }
                        }
                    });
                    lvTree.setAdapter(mAdapter);
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
            }
        }
    };


    /**
     * Runs the request on a new thread. It posts the progress dialog first and then waits one
     * second before sending the request.
     */
    private void GetData()
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    handler.obtainMessage(1,getResources().getString(R.string.login_tips_9)).sendToTarget();
                    Thread.sleep(1000);

                    // A GET to the staff endpoint under the stored server address, carrying the
                    // login token.
                    String responseData = HttpUtils.HttpGet(myBean.getServiceIP()+"/api/v1/staffs",myBean.getToken());
                    LogUtils.LogI(responseData);
                    // The response must contain result, errCode, msg and data. If any is missing,
                    // a JSONException is thrown, the generic catch below handles it, and an error
                    // message is sent.
                    JSONObject staffsJson = new JSONObject(responseData);
                    int result=staffsJson.getInt("result");
                    int errCode=staffsJson.getInt("errCode");
                    String msg=staffsJson.getString("msg");
                    String data=staffsJson.getString("data");

                    if(result==200)
                    {
                        // The list is cleared only after a successful reply, so a failed reload
                        // leaves earlier nodes in place.
                        mDatas.clear();

                        JSONArray DataArray=new JSONArray(data);
                        for(int i = 0; i < DataArray.length(); i++)
                        {
                            JSONObject JsonObject = DataArray.getJSONObject(i);

                            int Id=JsonObject.getInt("id");
                            String Name=JsonObject.getString("name");
                            // Top-level departments get parent 0, making them roots. For example,
                            // department 3 becomes node -3, and its staff member 17 becomes node
                            // 17 with parent -3.
                            mDatas.add(new FileBean(-Id,0,Name));
                            // Sub-departments are added before this department's own staff.
                            AnalysisJson(JsonObject.getString("children"),-Id);

                            String staffs=JsonObject.getString("staffs");
                            JSONArray StaffJsonArray=new JSONArray(staffs);
                            for(int j=0;j<StaffJsonArray.length();j++)
                            {
                                JSONObject StaffJsonObject=StaffJsonArray.getJSONObject(j);

                                int StaffId=StaffJsonObject.getInt("id");
                                String StaffName=StaffJsonObject.getString("name");
                                String Mobile=StaffJsonObject.getString("mobile");
                                String Email=StaffJsonObject.getString("email");
                                String Phone=StaffJsonObject.getString("phone");
                                String Address=StaffJsonObject.getString("address");
                                String DepartmentName=StaffJsonObject.getString("departmentName");

                                AddressBean addressBean=new AddressBean();
                                addressBean.setUsername(StaffName);
                                addressBean.setMobile(Mobile);
                                addressBean.setEmail(Email);
                                addressBean.setPhone(Phone);
                                addressBean.setAddress(Address);
                                addressBean.setDepartmentName(DepartmentName);

                                // The node name is the AddressBean's string form, which the
                                // adapter and detail screen treat as JSON.
                                mDatas.add(new FileBean(StaffId,-Id,addressBean.toString()));
                            }
                        }

                        LogUtils.LogI("加载数据完成");
                        // Message 3 rebuilds the adapter on the main thread over the list filled
                        // here.
                        handler.sendEmptyMessage(3);
                    }
                    else
                    {
                        if(errCode==400002)
                        {
                            // For this error code it calls HttpUtils.ReLogin and then shows the
                            // same message used for network failures.
                            HttpUtils.ReLogin();
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                        }
                        else
                        {
                            // Any other failure code is appended to the message text.
                            handler.obtainMessage(2, getResources().getString(R.string.login_tips_7)+errCode).sendToTarget();
                        }
                    }
                }
                catch (SocketTimeoutException e)
                {
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("SocketTimeoutException:"+e.getMessage());
                    e.printStackTrace();
                }
                catch(HttpHostConnectException e)
                {
                    handler.obtainMessage(2,getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("HttpHostConnectException:"+e.getMessage());
                    e.printStackTrace();
                }
                catch(Exception e)
                {
                    handler.obtainMessage(2,getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("Exception:"+e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Depth-first parse of one children array. ID is the parent's node id, already negated. Each
     * child department is added as (-Id, ID), then its staff as (StaffId, -Id), then its own
     * children. For example, department 8 under node -3 becomes (-8, -3). An exception stops this
     * level and the levels below it, but GetData goes on with the remaining top-level departments.
     */
    private void AnalysisJson(String jsonData,int ID)
    {
        try
        {
            JSONArray DataArray = new JSONArray(jsonData);
            for (int i = 0; i < DataArray.length(); i++)
            {
                JSONObject JsonObject = DataArray.getJSONObject(i);

                int Id = JsonObject.getInt("id");
                String Name = JsonObject.getString("name");
                mDatas.add(new FileBean(-Id, ID, Name));
                //人员
                String StaffsData=JsonObject.getString("staffs");
                JSONArray StaffJsonArray=new JSONArray(StaffsData);
                for(int j=0;j<StaffJsonArray.length();j++)
                {
                    JSONObject StaffJsonObject=StaffJsonArray.getJSONObject(j);

                    int StaffId=StaffJsonObject.getInt("id");
                    String StaffName=StaffJsonObject.getString("name");
                    String Mobile=StaffJsonObject.getString("mobile");
                    String Email=StaffJsonObject.getString("email");
                    String Phone=StaffJsonObject.getString("phone");
                    String Address=StaffJsonObject.getString("address");
                    String DepartmentName=StaffJsonObject.getString("departmentName");

                    AddressBean addressBean=new AddressBean();
                    addressBean.setUsername(StaffName);
                    addressBean.setMobile(Mobile);
                    addressBean.setEmail(Email);
                    addressBean.setPhone(Phone);
                    addressBean.setAddress(Address);
                    addressBean.setDepartmentName(DepartmentName);
                    mDatas.add(new FileBean(StaffId,-Id,addressBean.toString()));
                }

                String Newjson = JsonObject.getString("children");
                LogUtils.LogI("children:" + Newjson);
                // Only the exact text "[]" skips recursion. Any other empty form would still parse
                // as an empty array and add nothing.
                if (!Newjson.equals("[]"))
                {
                    LogUtils.LogI(Name+"递归了一次");
                    AnalysisJson(Newjson, -Id);
                }
            }
        }
        catch(Exception e)
        {
            LogUtils.LogI(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Shared by showProgressDialog and cancleProgressDialog. Both run on the main thread through
     * the handler, so access stays on one thread.
     */
    private ProgressDialog progressDialog=null;
    //取消进度条
    private void cancleProgressDialog(){
        // Only a dialog that is still showing is cancelled and cleared.
        if(progressDialog!=null){
            if(progressDialog.isShowing()){
                progressDialog.cancel();
                progressDialog=null;
            }
        }
    }

    //显示进度条
    private void showProgressDialog(String Message){
        progressDialog=new ProgressDialog(this);
        progressDialog.setMessage(Message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Touching outside the dialog does not dismiss it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false leaves key handling to the dialog's defaults, so Back can still
                // cancel it.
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

    /**
     * A first Back press returns to Home with the reverse slide animation and finishes this
     * screen. The repeat-count check ignores auto-repeat while the key is held, and returning true
     * stops default Back handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent intent=new Intent(Address_Activity.this,Home_Activity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
