/*
 * Shows the signed-in approver a paged list of approval requests, split into a pending tab and an
 * approved tab, and opens a detail screen for a tapped row. GetData fetches one page from the
 * approveCenter endpoint on a worker thread, turns each row into a map and posts messages to the
 * handler, which runs on the UI thread and alone changes the shared list behind the adapter. A
 * fresh load clears the list and shows a progress dialog; a load-more appends the next page. Each
 * call gets a number from loadId, so only the latest call's rows are added. onCreate must fill
 * TypeName before any fetch runs, since every parsed row looks up its label there.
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

import app.wmf.hua.com.adapter.ApprovalAdapter;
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

@SuppressWarnings("all")
public class Manage_Approval extends BaseActivity
{
	private Button btBack;
	private TextView tvIsApproved,tvNotApproved;
	private TextView tvViewIsApproved,tvViewNotApproved;
	private RefreshLayout refreshLayout;
	private ListView mlistView;
	/**
	 * Rows shown by the adapter; each map holds applyTime, staffName, dataDate, typeName, type and
	 * detailId, with type and detailId stored as Long.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
	/**
	 * A response is appended only when the number it carries matches this value, so any later
	 * GetData call, including a load-more, makes earlier in-flight results be dropped.
	 */
	private int loadId;//最近一次加载的编号
	private ApprovalAdapter adapter;
	private ProgressDialog progressDialog;
	private Bean myBean = Bean.getInstance();
	/**
	 * Picks the query: true asks for passeds 1 and 2, false for passeds 0. It is also passed to
	 * the detail screens.
	 */
	private boolean isApproved = false;
	private String approval_vacate = "";
	private String approval_business_trip = "";
	private String approval_official_trip = "";
	private String approval_overtime = "";
	private String approval_retroactive = "";
	/**
	 * Indexed by the row's type, 0 to 4. A type outside that range throws inside the worker and
	 * ends as the generic failure toast.
	 */
	private String[] TypeName = new String[5];
	
	/**
	 * TypeName is filled after initControl, but no fetch starts until onResume or a tab tap, so it
	 * is ready before any row is parsed.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_approval);
		
		SystemStyleUtils.setStatusBarColor(this, R.color.black);
		initView();
		initControl();
		
        approval_vacate  = getString(R.string.approval_vacate);
        approval_business_trip = getString(R.string.approval_business_trip);
        approval_official_trip = getString(R.string.approval_official_trip);
        approval_overtime = getString(R.string.approval_overtime);
        approval_retroactive = getString(R.string.approval_retroactive);
        TypeName[0] = approval_vacate;
        TypeName[1] = approval_business_trip;
        TypeName[2] = approval_official_trip;
        TypeName[3] = approval_overtime;
        TypeName[4] = approval_retroactive;
	}

	/**
	 * 初始化资源
	 */
	private void initView()
	{
		btBack = (Button) findViewById(R.id.back);
		mlistView = (ListView) findViewById(R.id.list);
		tvIsApproved = (TextView) findViewById(R.id.istApproved);
		tvNotApproved = (TextView) findViewById(R.id.notApproved);
		tvViewIsApproved = (TextView) findViewById(R.id.viewIsApproved);
		tvViewNotApproved = (TextView) findViewById(R.id.viewNotApproved);
		refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
	}

	/**
	 * 资源的控制
	 */
	private void initControl()
	{
		// The on-screen back button opens Manage_Activity and closes this screen, like the
		// hardware back key in onKeyDown.
		btBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Manage_Approval.this,Manage_Activity.class);
				startActivity(intent);

				// 实现页面切换的动画
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				finish();
			}
		});

		// Switching tabs moves the orange marker, sets the query flag and reloads from offset 0,
		// which also clears the current rows.
		tvNotApproved.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				tvViewNotApproved.setBackgroundResource(R.color.darkorange);
				tvViewIsApproved.setBackgroundResource(R.color.background);
				isApproved = false;
				GetData(0,20,false);
			}
		});

		tvIsApproved.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				tvViewNotApproved.setBackgroundResource(R.color.background);
				tvViewIsApproved.setBackgroundResource(R.color.darkorange);
				isApproved = true;
				GetData(0,20,false);
			}
		});

		// Routes by the row's type, 0 to 4, to one detail screen each, passing the whole row map
		// as a Serializable extra with the tab flag.
		mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The map holds Long objects, so the cast unboxes them; a row with no type entry
				// would fail here.
				long type = (long)list.get(position).get("type");
				long detailId = (long)list.get(position).get("detailId");
				LogUtils.LogI(type + "");
				LogUtils.LogI(detailId + "");
				if (type == 0)
				{
					Intent intent = new Intent(Manage_Approval.this, Manage_Approval_Details_Vacate.class);
					intent.putExtra("Map",(Serializable) list.get(position));
					intent.putExtra("isApproved", isApproved);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
				else if (type == 1)
				{
					Intent intent = new Intent(Manage_Approval.this, Manage_Approval_Details_BusinessTrip.class);
					intent.putExtra("Map",(Serializable) list.get(position));
					intent.putExtra("isApproved", isApproved);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
				else if (type == 2)
				{
					Intent intent = new Intent(Manage_Approval.this, Manage_Approval_Details_OfficialTrip.class);
					intent.putExtra("Map",(Serializable) list.get(position));
					intent.putExtra("isApproved", isApproved);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
				else if (type == 3)
				{
					Intent intent = new Intent(Manage_Approval.this, Manage_Approval_Details_Overtime.class);
					intent.putExtra("Map",(Serializable) list.get(position));
					intent.putExtra("isApproved", isApproved);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					// Only the type 3 branch also closes this list after starting the detail
					// screen.
					finish();
				}
				else if (type == 4)
				{
					Intent intent = new Intent(Manage_Approval.this, Manage_Approval_Details_Retroactive.class);
					intent.putExtra("Map",(Serializable) list.get(position));
					intent.putExtra("isApproved", isApproved);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});

		//设置 Header 和 Footer 为 Classics风格
		refreshLayout.setEnableLoadmoreWhenContentNotFull(true);
		refreshLayout.setRefreshHeader(new ClassicsHeader(this));
		refreshLayout.setRefreshFooter(new ClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale));
		// Pull-down refresh requests no data; it only closes the header after a 1000 ms delay.
		refreshLayout.setOnRefreshListener(new OnRefreshListener()
		{
			@Override
			public void onRefresh(RefreshLayout refreshLayout)
			{
				LogUtils.LogI("下拉刷新成功");
				refreshLayout.finishRefresh(1000);
			}
		});
		refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener()
		{
			@Override
			public void onLoadmore(RefreshLayout refreshLayout)
			{
				LogUtils.LogI("上拉加载更多成功");
				// The footer is closed before the request starts, so it does not wait for the
				// result. The offset is the current row count: with 20 rows it asks for rows 21 to
				// 40.
				refreshLayout.finishLoadmore();
				GetData(list.size(),20,true);
			}
		});

        // The adapter is given the same list object, so later clears and appends show after
        // notifyDataSetChanged.
        adapter = new ApprovalAdapter(this,list);
		mlistView.setAdapter(adapter);
	}

	/**
	 * Offset and limit go straight into the query string. Rows reach the list only through message
	 * 3, while failures become message 2 with a toast text.
	 */
	private void GetData(final long offset, final long limit, final boolean isLoadMore)
	{
		// Taken on the UI thread before the worker starts, so each call gets a distinct number to
		// compare in the handler.
		final int load = ++loadId;
		final List<Map<String, Object>> loaded = new ArrayList<Map<String, Object>>();
		// A fresh load empties the list at once, so old rows vanish before the new page arrives.
		if (!isLoadMore) {
			list.clear();
			adapter.notifyDataSetChanged();
		}
		// Network and JSON work run off the UI thread, and the list is never touched here; rows
		// collect in loaded and are handed over by message.
		Thread thread = new Thread(new Runnable() 
        {
            public void run() 
            {
            	try
        		{
        			// Only a fresh load shows the progress dialog, while a load-more shows none.
        			if (isLoadMore == false)
        			{
            			handler.obtainMessage(1,getResources().getString(R.string.login_tips_9)).sendToTarget();
            		}

        			String strRet = "";
        			if (isApproved)
					{
						strRet = HttpUtils.HttpGet(myBean.getServiceIP()+"/api/v1/admin/approveCenter?approveId="+myBean.getUserID()+"&passeds=1&passeds=2&offset="+offset+"&limit="+limit,myBean.getToken());
					}
					else
					{
						strRet = HttpUtils.HttpGet(myBean.getServiceIP()+"/api/v1/admin/approveCenter?approveId="+myBean.getUserID()+"&passeds=0&offset="+offset+"&limit="+limit,myBean.getToken());
					}

        			LogUtils.LogI(strRet);
        			JSONObject jsonObject = new JSONObject(strRet);
					int result = jsonObject.getInt("result");
					int errCode = jsonObject.getInt("errCode");
					String msg = jsonObject.getString("msg");
					String data = jsonObject.getString("data");
        			
        			// result 200 means success; otherwise errCode 400002 triggers a re-login, and
        			// any other code is shown with the number added.
        			if (result == 200) 
					{
        				JSONObject object = new JSONObject(data);
        				final long total = object.getInt("total");
        				String rows = object.getString("rows");
        				JSONArray array = new JSONArray(rows);

        				for (int i = 0; i < array.length(); i++)
        				{
        					JSONObject jsonOrder = array.getJSONObject(i);
        					String applyTime = jsonOrder.getString("applyTime");
        					String staffName = jsonOrder.getString("staffName");
        					String dataDate = jsonOrder.getString("dataDate");
        					final long type = jsonOrder.getLong("type");
        					final long detailId = jsonOrder.getLong("detailId");

        					Map<String, Object> map = new HashMap<String, Object>();
        					map.put("applyTime", TimerUtils.TimestamptoDate(applyTime));
        					map.put("staffName", staffName);
        					map.put("dataDate", TimerUtils.TimestamptoDate(dataDate));
        					// The type from the server selects the label, for example type 1 gives
        					// approval_business_trip.
        					map.put("typeName", TypeName[(int)type]);
        					map.put("type", type);
        					map.put("detailId", detailId);
							loaded.add(map);
        				}

						// arg1 carries this call's number, so the handler can tell whether a newer
						// call has started since.
						handler.obtainMessage(3, load, 0, loaded).sendToTarget();
					}
        			else if(errCode == 400002)
					{
						// After ReLogin runs, the user sees the same text as for a timeout.
						HttpUtils.ReLogin();
						handler.obtainMessage(2,getResources().getString(R.string.login_tips_8)).sendToTarget();
					}
					else
					{
						// The error code is added after the text, so a code of 500 shows as that
						// message followed by 500.
						handler.obtainMessage(2,getResources().getString(R.string.login_tips_7)+errCode).sendToTarget();
					}
				} 
        		catch (SocketTimeoutException e)
        		{
					handler.obtainMessage(2,getResources().getString(R.string.login_tips_8)).sendToTarget();
					LogUtils.LogE("SocketTimeoutException:"+e.getMessage());
					e.printStackTrace();
				}
				catch (HttpHostConnectException e)
				{
					handler.obtainMessage(2,getResources().getString(R.string.login_tips_8)).sendToTarget();
					LogUtils.LogE("HttpHostConnectException:"+e.getMessage());
					e.printStackTrace();
				}
        		catch (Exception e)
				{
					// Any other failure, including bad JSON or an out-of-range type, ends the same
					// way as a timeout: dialog closed and the same toast.
					handler.obtainMessage(2,getResources().getString(R.string.login_tips_8)).sendToTarget();
					LogUtils.LogE("Exception:"+e.getMessage());
					e.printStackTrace();
				}
        	}
		});
		
		thread.start();
	}
	
    /**
     * Created with the activity on the UI thread, so these cases run there: 1 shows the dialog
     * with the given text, 2 closes it and toasts, 3 closes it and appends rows.
     */
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
    {
		@Override
		public void handleMessage(Message msg) 
		{
			if (msg.what==1) 
			{
				showProgressDialog((String)msg.obj);
			}

			if (msg.what==2) 
			{
				cancleProgressDialog();
				ToastUtils.showMessage(Manage_Approval.this,(String)msg.obj);
			}

			if (msg.what==3) 
			{
				cancleProgressDialog();
				// A stale page is skipped, but the adapter is still refreshed.
				if (msg.arg1 == loadId) {
					list.addAll((List<Map<String, Object>>) msg.obj);
				}
				adapter.notifyDataSetChanged();
			}
		};
	};

	/**
	 * 取消进度对话框
	 *
	 */
	private void cancleProgressDialog()
	{
		// Safe to call with no dialog; clearing the field makes the next show build a new dialog.
		if (progressDialog != null && progressDialog.isShowing()) 
		{
			progressDialog.cancel();
			progressDialog = null;
		}
	}

	/**
	 * 显示进度对话框
	 *
	 * @param message
	 */
	private void showProgressDialog(String message)
	{
		// Any dialog still shown is closed first, so only one stays on screen; none is shown once
		// the activity is finishing.
		cancleProgressDialog();
		if (isFinishing()) {
			return;
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
								 KeyEvent event)
			{
				// Returning false leaves key presses to the dialog's default handling.
				return false;
			}
		});
		progressDialog.show();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	protected void onResume() 
	{
		// Runs on every return to the front, including the first start, so the current tab is
		// reloaded from offset 0.
		GetData(0,20,false);
		super.onResume();
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Only the first back press goes to Manage_Activity; repeats from a held key fall through
		// to the default handling.
		if (keyCode==KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount()==0) 
		{
			startActivity(new Intent(Manage_Approval.this, Manage_Activity.class));
			// 实现页面切换的动画
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
