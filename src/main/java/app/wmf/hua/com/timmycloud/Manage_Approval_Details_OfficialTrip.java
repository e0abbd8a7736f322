/*
 * Shows one approval record fetched from the server and lets the approver submit a pass or
 * not-pass decision with a remark. onCreate reads type and detailId from the "Map" extra. Each
 * onResume runs GetData on a worker thread: it loads the record, fills keyId and the Data_
 * strings, and posts message 3. UploadData posts keyId, passed, the remark and the user ID on
 * another worker thread. Both threads reach the UI only through handler messages: 1 shows a
 * progress dialog, 2 closes it and toasts text, and 3 closes it and fills the text views.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.wmf.hua.com.bean.Bean;
import app.wmf.hua.com.utils.HttpUtils;
import app.wmf.hua.com.utils.LogUtils;
import app.wmf.hua.com.utils.SystemStyleUtils;
import app.wmf.hua.com.utils.TimerUtils;
import app.wmf.hua.com.utils.ToastUtils;

import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;

public class Manage_Approval_Details_OfficialTrip extends BaseActivity {

	private LinearLayout llView;
	private Button btBack, btUpload, btForwarding;

	private CheckBox cbPass, cbNotPass;

	private EditText etRemark;

	private TextView tvStaffName, tvStartTime, tvEndTime, tvTypeName, tvPassed;

	private Bean myBean = Bean.getInstance();
	private ProgressDialog progressDialog;

	/**
	 * Read from the "isApproved" extra, defaulting to true when absent; when true, initView hides
	 * llView and the flag is handed on unchanged to the forwarding screen.
	 */
	private boolean isApproved;

	/**
	 * The Serializable "Map" extra; onCreate needs Long values under "type" and "detailId", and
	 * the forwarding button passes the same map on.
	 */
	private Map<String, Object> map;

	/**
	 * keyId stays 0 until GetData reads "id", so forwarding or submitting before the load finishes
	 * sends 0. passed holds the decision to submit: 1 for pass, 2 for not pass.
	 */
	private long keyId, detailId, type, passed;

	/**
	 * Written on the GetData worker thread and read by the handler on message 3; Data_Passed keeps
	 * its previous value (null at first) when the server's code is not 0, 1 or 2.
	 */
	private String Data_StaffName, Data_StartTime, Data_EndTime,
			Data_TypeName, Data_Passed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_approval_details_officialtrip);
		SystemStyleUtils.setStatusBarColor(this, R.color.black);

		Intent intent = this.getIntent();
		isApproved = intent.getBooleanExtra("isApproved", true);
		map = (Map<String, Object>) intent.getSerializableExtra("Map");

		// A missing key yields null and unboxing it into the long field throws, as does a value
		// that is not a Long.
		type = (Long) map.get("type");
		detailId = (Long) map.get("detailId");

		// initView must run first, because initControl attaches listeners to the views it finds.
		initView();
		initControl();
	}

	private void initView() {
		this.llView = (LinearLayout) this.findViewById(R.id.view);

		this.btBack = (Button) this.findViewById(R.id.back);
		this.btUpload = (Button) this.findViewById(R.id.upload);
		this.btForwarding = (Button) this.findViewById(R.id.forwarding);
		
		this.cbPass = (CheckBox) this.findViewById(R.id.pass);
		this.cbNotPass = (CheckBox) this.findViewById(R.id.notPass);

		this.etRemark = (EditText) this.findViewById(R.id.remark);

		this.tvStaffName = (TextView) this.findViewById(R.id.staffName);
		this.tvStartTime = (TextView) this.findViewById(R.id.startTime);
		this.tvEndTime = (TextView) this.findViewById(R.id.endTime);
		this.tvTypeName = (TextView) this.findViewById(R.id.typeName);
		this.tvPassed = (TextView) this.findViewById(R.id.passed);
		
		if (isApproved) {
			llView.setVisibility(View.GONE);
		}
	}

	private void initControl() {
		// The decision defaults to pass, so submitting without touching either checkbox sends
		// passed = 1.
		passed = 1;
		
		this.btBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Back starts Manage_Approval anew, then finishes this screen.
				Intent intent = new Intent(
						Manage_Approval_Details_OfficialTrip.this,
						Manage_Approval.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
				finish();
			}
		});
		this.btForwarding.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(
						Manage_Approval_Details_OfficialTrip.this,
						Manage_Approval_Forwarding.class);
				// keyId, the original map and isApproved let the forwarding screen work on the
				// same record.
				intent.putExtra("keyId", keyId);
				intent.putExtra("Map", (Serializable) map);
				intent.putExtra("isApproved", isApproved);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
				finish();
			}
		});
		this.btUpload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UploadData();
			}
		});
		// The two checkboxes act as a radio pair: a click checks that box and unchecks the other.
		// Clicking an already checked box leaves it checked, because setChecked(true) runs after
		// the toggle.
		this.cbPass.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cbPass.setChecked(true);
				cbNotPass.setChecked(false);
				
				passed = 1;
			}
		});
		this.cbNotPass.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cbPass.setChecked(false);
				cbNotPass.setChecked(true);
				
				passed = 2;
			}
		});
	}

	/**
	 * Fetches the record's details; the results return only through the handler, so nothing here
	 * touches views.
	 */
	private void GetData() {
		new Thread(new Runnable() {
			public void run() {
				try {
					// Message 1 raises the progress dialog before the request starts; every branch
					// below ends with message 2 or 3, which closes it.
					handler.obtainMessage(
							1,
							Manage_Approval_Details_OfficialTrip.this
									.getResources().getString(
											R.string.login_tips_9)).sendToTarget();
					// For example, detailId 15 and type 3 give serviceIP +
					// "/api/v1/admin/approveCenterDetail?detailId=15&type=3".
					String url = myBean.getServiceIP()
							+ "/api/v1/admin/approveCenterDetail?detailId="
							+ detailId + "&type=" + type;

					String retovalue = HttpUtils.HttpGet(url,
							myBean.getToken());
					LogUtils.LogI(retovalue);
					JSONObject jsonObject = new JSONObject(retovalue);
					// getInt and getString throw a JSONException when a key is absent, so a reply
					// missing result, errCode, msg or data ends in the generic catch.
					int result = jsonObject.getInt("result");
					int errCode = jsonObject.getInt("errCode");
					jsonObject.getString("msg");
					String data = jsonObject.getString("data");

					if (result == 200) {
						JSONObject jsonObjectdata = new JSONObject(data);
						keyId = jsonObjectdata.getLong("id");
						String staffName = jsonObjectdata.getString("staffName");
						String startTime = jsonObjectdata.getString("startTime");
						String endTime = jsonObjectdata.getString("endTime");
						String typeName = jsonObjectdata.getString("typeName");
						// This local shadows the passed field, so loading the record's status does
						// not change the decision the user will submit.
						long passed = jsonObjectdata.getLong("passed");

						Data_StaffName = staffName;
						Data_StartTime = TimerUtils
								.TimestamptoNormalTime(startTime);
						Data_EndTime = TimerUtils
								.TimestamptoNormalTime(endTime);
						Data_TypeName = typeName;

						// Maps the server's status code to text: 0 awaiting approval, 1 passed, 2
						// not passed.
						if (passed == 0) {
							Data_Passed = getResources().getString(R.string.awaiting_approval);
						} else if (passed == 1) {
							Data_Passed = getResources().getString(R.string.passed);
						} else if (passed == 2) {
							Data_Passed = getResources().getString(R.string.not_pass);
						}
						
						// Sent only after every Data_ field is assigned, so the handler sees
						// complete values.
						handler.sendEmptyMessage(3);
					} else if (errCode == 400002) {
						// errCode 400002 triggers HttpUtils.ReLogin and then shows login_tips_8.
						HttpUtils.ReLogin();
						handler.obtainMessage(
								2,
								Manage_Approval_Details_OfficialTrip.this
										.getResources().getString(
												R.string.login_tips_8)).sendToTarget();
					} else {
						// Any other failure shows login_tips_7 with the code appended, e.g.
						// errCode 500 gives that text followed by "500".
						handler.obtainMessage(
								2,
								Manage_Approval_Details_OfficialTrip.this
										.getResources().getString(
												R.string.login_tips_7)
										+ errCode).sendToTarget();
					}
				} catch (SocketTimeoutException e) {
					// Timeouts, refused connections and any other exception, including a reply
					// that is not JSON, all close the dialog with login_tips_8 and are logged.
					handler.obtainMessage(
							2,
							Manage_Approval_Details_OfficialTrip.this
									.getResources().getString(
											R.string.login_tips_8)).sendToTarget();
					LogUtils.LogE("SocketTimeoutException:" + e.getMessage());
					e.printStackTrace();
				} catch (HttpHostConnectException e) {
					handler.obtainMessage(
							2,
							Manage_Approval_Details_OfficialTrip.this
									.getResources().getString(
											R.string.login_tips_8)).sendToTarget();
					LogUtils.LogE("HttpHostConnectException:" + e.getMessage());
					e.printStackTrace();
				} catch (Exception e) {
					handler.obtainMessage(
							2,
							Manage_Approval_Details_OfficialTrip.this
									.getResources().getString(
											R.string.login_tips_8)).sendToTarget();
					LogUtils.LogE("Exception:" + e.getMessage());
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Sends the decision for keyId; it depends on GetData having set keyId and on passed
	 * reflecting the checkboxes.
	 */
	private void UploadData() {
		new Thread(new Runnable() {
			public void run() {
				try {
					handler.obtainMessage(
							1,
							Manage_Approval_Details_OfficialTrip.this
									.getResources().getString(R.string.submiting))
							.sendToTarget();
					String url = myBean.getServiceIP()
							+ "/api/v1/admin/workLeaveApprove";

					// The request body is id, passed, remark and approveId.
					Map<String, Object> maps = new HashMap<String, Object>();
					maps.put("id", keyId);
					maps.put("passed", passed);
					maps.put("remark", etRemark.getText().toString());
					maps.put("approveId", myBean.getUserID());

					String retovalue = HttpUtils.HttpPost(url, myBean.getToken(), maps);

					LogUtils.LogI(retovalue);
					JSONObject jsonObject = new JSONObject(retovalue);
					int result = jsonObject.getInt("result");
					int errCode = jsonObject.getInt("errCode");
					jsonObject.getString("msg");
					jsonObject.getString("data");

					if (result == 200) {
						// The success toast is queued before this activity starts the list screen
						// and finishes itself.
						handler.obtainMessage(
								2,
								Manage_Approval_Details_OfficialTrip.this
										.getResources().getString(
												R.string.submit_success)).sendToTarget();

						Intent intent = new Intent(
								Manage_Approval_Details_OfficialTrip.this,
								Manage_Approval.class);
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_left,
								R.anim.out_to_right);
						finish();
					} else if (errCode == 400002) {
						HttpUtils.ReLogin();
						handler.obtainMessage(
								2,
								Manage_Approval_Details_OfficialTrip.this
										.getResources().getString(
												R.string.login_tips_8)).sendToTarget();
					} else if (errCode == 200002) {
						// errCode 200002 is handled only on submit and maps to login_tips_6.
						handler.obtainMessage(
								2,
								Manage_Approval_Details_OfficialTrip.this
										.getResources().getString(
												R.string.login_tips_6)).sendToTarget();
					} else {
						handler.obtainMessage(
								2,
								Manage_Approval_Details_OfficialTrip.this
										.getResources().getString(
												R.string.login_tips_7)
										+ errCode).sendToTarget();
					}
				} catch (SocketTimeoutException e) {
					handler.obtainMessage(
							2,
							Manage_Approval_Details_OfficialTrip.this
									.getResources().getString(
											R.string.login_tips_8)).sendToTarget();
					LogUtils.LogE("SocketTimeoutException:" + e.getMessage());
					e.printStackTrace();
				} catch (HttpHostConnectException e) {
					handler.obtainMessage(
							2,
							Manage_Approval_Details_OfficialTrip.this
									.getResources().getString(
											R.string.login_tips_8)).sendToTarget();
					LogUtils.LogE("HttpHostConnectException:" + e.getMessage());
					e.printStackTrace();
				} catch (Exception e) {
					handler.obtainMessage(
							2,
							Manage_Approval_Details_OfficialTrip.this
									.getResources().getString(
											R.string.login_tips_8)).sendToTarget();
					LogUtils.LogE("Exception:" + e.getMessage());
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Created with the no-argument constructor during construction on the main thread, so it binds
	 * to that thread's looper and handleMessage runs on the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Separate ifs rather than else-if, but each what value matches exactly one branch;
			// other values do nothing.
			if (msg.what == 1) {
				showProgressDialog((String) msg.obj);
			}

			if (msg.what == 2) {
				cancleProgressDialog();
				ToastUtils.showMessage(
						Manage_Approval_Details_OfficialTrip.this,
						(String) msg.obj);
			}

			if (msg.what == 3) {
				cancleProgressDialog();
				tvStaffName.setText(Data_StaffName);
				tvStartTime.setText(Data_StartTime);
				tvEndTime.setText(Data_EndTime);
				tvTypeName.setText(Data_TypeName);
				tvPassed.setText(Data_Passed);
			}
		};
	};

	/**
	 * Nulling the reference after cancel makes repeated calls, such as after a success toast, do
	 * nothing.
	 */
	private void cancleProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
			progressDialog = null;
		}
	}

	private void showProgressDialog(String message) {
		// Each message 1 builds a fresh dialog and overwrites the field, so only the most recent
		// dialog can be closed by cancleProgressDialog.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog
				.setOnKeyListener(new ProgressDialog.OnKeyListener() {
						public boolean onKey(DialogInterface paramDialogInterface, int paramInt, KeyEvent paramKeyEvent)
						{
							// Returning false leaves every key event unconsumed, so the dialog's
							// default key handling still applies.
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
		// Running GetData here reloads the record each time the screen comes to the foreground,
		// not only at creation.
		GetData();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of back is handled, so a held key does not start Manage_Approval
		// repeatedly; true marks the event consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			startActivity(new Intent(
					Manage_Approval_Details_OfficialTrip.this,
					Manage_Approval.class));
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
