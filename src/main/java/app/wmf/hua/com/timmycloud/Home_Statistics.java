/*
 * Shows a monthly attendance report for either this month or last month. The two tab labels
 * recolor their indicator strips, record the choice in isLastMonth, and call GetData with a month
 * string from TimerUtils.getMouth. GetData runs a worker thread that requests the report using the
 * shared Bean's server address and token, parses the JSON into a map, and posts it to handler.
 * handler runs on the main thread and passes the map to updateData. loadId numbers each request so
 * that a slower, older reply cannot overwrite the fields. onResume reloads the selected month, and
 * both the back button and the back key return to Home_Activity.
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
import android.widget.Button;
import android.widget.TextView;

import app.wmf.hua.com.bean.Bean;
import app.wmf.hua.com.utils.HttpUtils;
import app.wmf.hua.com.utils.LogUtils;
import app.wmf.hua.com.utils.SystemStyleUtils;
import app.wmf.hua.com.utils.TimerUtils;
import app.wmf.hua.com.utils.ToastUtils;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;

public class Home_Statistics extends BaseActivity {

	private Button btBack;
	/**
	 * tvLastMonth and tvThisMonth are the tab labels; tvViewLastMonth and tvViewThisMonth are the
	 * strips under them, and darkorange marks the selected tab.
	 */
	private TextView tvLastMonth;
	private TextView tvThisMonth;
	private TextView tvViewLastMonth;
	private TextView tvViewThisMonth;
	private TextView tvShouldDay;
	private TextView tvRealDay;//实到天数
	private TextView tvRealHour;
	private TextView tvAbsenceDay;
	private TextView tvAbsenceHour;
	private TextView tvLateTime;
	private TextView tvLateMinute;
	private TextView tvEarlyTime;
	private TextView tvEarlyMinute;
	private TextView tvNormalOvertime;
	private TextView tvSabbaticalsDay;
	private TextView tvSabbaticalsHour;
	private TextView tvVacateDay;
	private TextView tvVacateHour;
	private TextView tvVacationDay;
	private TextView tvVacationHour;
	private TextView tvTripDay;
	private TextView tvTripHour;
	private TextView tvWeekOvertime;
	private TextView tvVacationOvertime;
	
	/**
	 * Holds at most one spinner at a time and is set back to null once the spinner is cancelled.
	 */
	private ProgressDialog progressDialog;
	private boolean isLastMonth;//是否选中上月
	private int loadId;//最近一次加载的编号
	/**
	 * This shared instance supplies the server address and token, and it is read on the worker
	 * thread inside GetData.
	 */
	private Bean myBean = Bean.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView runs, because findViewById returns null for views
		// that are not inflated yet.
		setContentView(R.layout.home_statistics);

		SystemStyleUtils.setStatusBarColor(Home_Statistics.this,R.color.black);

		// initView must run first, because initControl attaches listeners to the views that
		// initView looks up.
		initView();
		initControl();
	}

	private void initView() {
		btBack = (Button) findViewById(R.id.back);
		tvLastMonth = (TextView) findViewById(R.id.lastMonth);
		tvThisMonth = (TextView) findViewById(R.id.thisMonth);
		tvViewLastMonth = (TextView) findViewById(R.id.viewLastMonth);
		tvViewThisMonth = (TextView) findViewById(R.id.viewThisMonth);
		// This field and the report fields after it are written only by updateData.
		tvShouldDay = (TextView) findViewById(R.id.shouldDay);
		tvRealDay = (TextView) findViewById(R.id.realDay);
		tvRealHour = (TextView) findViewById(R.id.realHour);
		tvAbsenceDay = (TextView) findViewById(R.id.absenceDay);
		tvAbsenceHour = (TextView) findViewById(R.id.absenceHour);
		tvLateTime = (TextView) findViewById(R.id.lateTime);
		tvLateMinute = (TextView) findViewById(R.id.lateMinute);
		tvEarlyTime = (TextView) findViewById(R.id.earlyTime);
		tvEarlyMinute = (TextView) findViewById(R.id.earlyMinute);
		tvNormalOvertime = (TextView) findViewById(R.id.normalOvertime);
		tvSabbaticalsDay = (TextView) findViewById(R.id.sabbaticalsDay);
		tvSabbaticalsHour = (TextView) findViewById(R.id.sabbaticalsHour);
		tvVacateDay = (TextView) findViewById(R.id.vacateDay);
		tvVacateHour = (TextView) findViewById(R.id.vacateHour);
		tvVacationDay = (TextView) findViewById(R.id.vacationDay);
		tvVacationHour = (TextView) findViewById(R.id.vacationHour);
		tvTripDay = (TextView) findViewById(R.id.tripDay);
		tvTripHour = (TextView) findViewById(R.id.tripHour);
		tvWeekOvertime = (TextView) findViewById(R.id.weekOvertime);
		tvVacationOvertime = (TextView) findViewById(R.id.vacationOvertime);
	}

	private void initControl() {
		btBack.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Home_Activity is started explicitly and this screen then finishes, instead of
				// simply popping back; the transition call must come after startActivity.
				Intent intent = new Intent(Home_Statistics.this, Home_Activity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				finish();
			}
		});

		tvThisMonth.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				tvViewThisMonth.setBackgroundResource(R.color.darkorange);
				tvViewLastMonth.setBackgroundResource(R.color.background);
				// The choice is recorded before loading so that a later onResume reloads this same
				// month. The offset is 0 for this tab and -1 for the last-month tab.
				isLastMonth = false;
				GetData(TimerUtils.getMouth(0));
			}
		});

		tvLastMonth.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				tvViewThisMonth.setBackgroundResource(R.color.background);
				tvViewLastMonth.setBackgroundResource(R.color.darkorange);
				isLastMonth = true;
				GetData(TimerUtils.getMouth(-1));
			}
		});
	}

	/**
	 * Every lookup assumes its key is present, because a missing key gives null and toString would
	 * throw. GetData always builds the map with all 20 keys. Some keys feed differently named
	 * fields: "ontime" goes to the real-day field, "lv" to the early fields, "holiday" to
	 * sabbaticals, and "leave" to vacate.
	 */
	private void updateData(Map<String,Object> map){
		tvShouldDay.setText(map.get("should").toString());
		tvRealDay.setText(map.get("ontime").toString());
		tvRealHour.setText(map.get("workHour").toString());
		tvAbsenceDay.setText(map.get("absent").toString());
		tvAbsenceHour.setText(map.get("absentHour").toString());
		tvLateTime.setText(map.get("late").toString());
		tvLateMinute.setText(map.get("lateMinute").toString());
		tvEarlyTime.setText(map.get("lv").toString());
		tvEarlyMinute.setText(map.get("lvMinute").toString());
		tvNormalOvertime.setText(map.get("normalOvertimeHour").toString());
		tvSabbaticalsDay.setText(map.get("holiday").toString());
		tvSabbaticalsHour.setText(map.get("holidayHour").toString());
		tvVacateDay.setText(map.get("leave").toString());
		tvVacateHour.setText(map.get("leaveHour").toString());
		tvVacationDay.setText(map.get("vacation").toString());
		tvVacationHour.setText(map.get("vacationHour").toString());
		tvTripDay.setText(map.get("trip").toString());
		tvTripHour.setText(map.get("tripHour").toString());
		tvWeekOvertime.setText(map.get("weekendOvertimeHour").toString());
		tvVacationOvertime.setText(map.get("holidayOvertimeHour").toString());
	}

	/**
	 * Fetches the report for one month on a worker thread and reports back only through handler
	 * messages: 1 shows the spinner, 2 closes it and shows a toast, 3 closes it and fills the
	 * fields. Every path after message 1 sends exactly one message 2 or 3, so the spinner is
	 * always closed. Only the latest load fills the fields.
	 */
	private void GetData(String date){
		// The counter is incremented on the main thread, since clicks and onResume call this
		// method there. Trace: tapping this month gives load 1, then tapping last month gives load
		// 2. When the reply for load 1 arrives, arg1 is 1 while loadId is 2, so that reply is
		// dropped.
		final int load = ++loadId;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The worker thread cannot touch views, so it sends message 1 to handler.
					// handler was created with the activity on the main thread, so it runs the
					// message there.
					handler.obtainMessage(1, getResources().getString(R.string.login_tips_9)).sendToTarget();
					// This pause keeps the spinner up for at least a second before the request
					// starts. An interruption here falls into the last catch block.
					Thread.sleep(1000);

					// The month string is appended to the query as is, without encoding.
					String Url = myBean.getServiceIP() + "/api/v1/report?month=" + date;
					String response = HttpUtils.HttpGet(Url,myBean.getToken());
					LogUtils.LogI(response);

					JSONObject jsonObject = new JSONObject(response);
					// All four keys are read before result is checked. A reply missing any of them
					// throws JSONException, which goes to the generic catch instead of the errCode
					// branches.
					int result = jsonObject.getInt("result");
					int errCode = jsonObject.getInt("errCode");
					String msg = jsonObject.getString("msg");
					String data = jsonObject.getString("data");

					if (result == 200) {
						// "data" holds a nested JSON text that is parsed a second time. Each field
						// is read as a string, so numbers are shown as their text, and any missing
						// field throws into the catch.
						JSONObject dataJson = new JSONObject(data);
						String should = dataJson.getString("should");
						String ontime = dataJson.getString("ontime");
						String leave = dataJson.getString("leave");
						String leaveHour = dataJson.getString("leaveHour");
						String holiday = dataJson.getString("holiday");
						String holidayHour = dataJson.getString("holidayHour");
						String vacation = dataJson.getString("vacation");
						String vacationHour = dataJson.getString("vacationHour");
						String absent = dataJson.getString("absent");
						String late = dataJson.getString("late");
						String lateMinute = dataJson.getString("lateMinute");
						String lv = dataJson.getString("lv");
						String lvMinute = dataJson.getString("lvMinute");
						String normalOvertimeHour = dataJson.getString("normalOvertimeHour");
						String weekendOvertimeHour = dataJson.getString("weekendOvertimeHour");
						String holidayOvertimeHour = dataJson.getString("holidayOvertimeHour");
						String trip = dataJson.getString("trip");
						String tripHour = dataJson.getString("tripHour");
						String workHour = dataJson.getString("workHour");
						String absentHour = dataJson.getString("absentHour");

						Map<String, Object> userMap = new HashMap<String, Object>();
						userMap.put("should", should);
						userMap.put("ontime", ontime);
						userMap.put("leave", leave);
						userMap.put("leaveHour", leaveHour);
						userMap.put("holiday", holiday);
						userMap.put("holidayHour", holidayHour);
						userMap.put("vacation", vacation);
						userMap.put("vacationHour", vacationHour);
						userMap.put("absent", absent);
						userMap.put("late", late);
						userMap.put("lateMinute", lateMinute);
						userMap.put("lv", lv);
						userMap.put("lvMinute", lvMinute);
						userMap.put("normalOvertimeHour", normalOvertimeHour);
						userMap.put("weekendOvertimeHour", weekendOvertimeHour);
						userMap.put("holidayOvertimeHour", holidayOvertimeHour);
						userMap.put("trip", trip);
						userMap.put("tripHour", tripHour);
						userMap.put("workHour", workHour);
						userMap.put("absentHour", absentHour);

						// arg1 carries this request's number so that handler can discard stale
						// results; arg2 is unused.
						handler.obtainMessage(3, load, 0, userMap).sendToTarget();

					} else {
						// An errCode of 400002 calls ReLogin and then shows a toast. An errCode of
						// 400001 shows the no-data text. Any other code is appended to the
						// message, so 400005 gives login_tips_7 followed by "400005".
						if (errCode == 400002){
							HttpUtils.ReLogin();

							handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
						}else if(errCode == 400001){
							handler.obtainMessage(2, getResources().getString(R.string.last_month_not_data)).sendToTarget();
						}else{
							handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();
						}
					}

				} catch (SocketTimeoutException e) {
					// The two specific catches must come before catch Exception, because Java
					// rejects a subclass catch that appears after its superclass. All three
					// catches send the same toast and differ only in their log prefix.
					handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
					LogUtils.LogE("SocketTimeoutException:"+e.getMessage());
					e.printStackTrace();
				} catch (HttpHostConnectException e) {
					handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
					LogUtils.LogE("HttpHostConnectException:"+e.getMessage());
					e.printStackTrace();
				} catch (Exception e) {
					handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
					LogUtils.LogE("Exception:"+e.getMessage());
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void cancleProgressDialog() {
		// The dialog is cancelled only if it is showing; a dialog that exists but is hidden keeps
		// its reference.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
			progressDialog = null;
		}
	}

	private void showProgressDialog(String text) {
		// Any previous spinner is closed first, so that back-to-back loads replace it instead of
		// stacking a second dialog.
		cancleProgressDialog();
		// Showing a dialog on an activity that is closing can fail, because Android refuses to
		// attach a window to it.
		if (isFinishing()) {
			return;
		}
		progressDialog = new ProgressDialog(Home_Statistics.this);
		progressDialog.setMessage(text);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning false passes every key, including back, on to the dialog's default
				// handling.
				return false;
			}
		});
		progressDialog.show();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				showProgressDialog((String) msg.obj);
			}

			if (msg.what == 2) {
				cancleProgressDialog();
				ToastUtils.showMessage(Home_Statistics.this, (String) msg.obj);
			}

			if (msg.what == 3) {
				cancleProgressDialog();
				// A stale reply still closes the spinner but leaves the fields unchanged.
				if (msg.arg1 == loadId) {
					updateData((Map<String,Object>) msg.obj);
				}
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Runs on every resume, including the first one after onCreate, so the month of the
		// highlighted tab is always reloaded.
		GetData(TimerUtils.getMouth(isLastMonth ? -1 : 0));

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	//监听后退键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Requiring a repeat count of 0 ignores the auto-repeat events sent while the key is held
		// down. Returning true consumes the press, so the default back handling, which finishes
		// without opening Home_Activity, does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent(Home_Statistics.this, Home_Activity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
