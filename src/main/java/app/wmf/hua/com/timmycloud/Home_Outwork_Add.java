/*
 * Records a field visit at the device's current position. onCreate checks the location permission,
 * then uses a cached fix or waits for the first live one, shows longitude and latitude, and starts
 * a Geocoder lookup on a worker thread. The upload button posts the position, the address and the
 * typed remark from a second worker thread. Worker threads never touch views: they post numbered
 * messages to the handler, which updates the text, shows or closes the progress dialog and leaves
 * the screen. location and address are shared by these paths and are written only on the main
 * thread.
 */
package app.wmf.hua.com.timmycloud;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.wmf.hua.com.bean.Bean;
import app.wmf.hua.com.utils.HttpUtils;
import app.wmf.hua.com.utils.LogUtils;
import app.wmf.hua.com.utils.SystemStyleUtils;
import app.wmf.hua.com.utils.ToastUtils;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;

/**
 * Field work at the device's position: the position comes from LocationManager, its address from
 * Geocoder, and upload posts both with a remark to /api/v1/fieldRecord (the server stamps the
 * time).
 */
public class Home_Outwork_Add extends BaseActivity {
    private Button btBack, btUpload;
    private TextView tvAddress, tvLongitude, tvLatitude;
    private EditText etRemarks;

    /**
     * Created by message 1 and reset to null once cancelled, so it is non-null while a
     * submission's spinner is up.
     */
    private ProgressDialog progressDialog;

    /**
     * Shared singleton; UploadData reads the user id, server address and token from it when the
     * request is sent, not when the screen opens.
     */
    private Bean myBean = Bean.getInstance();

    private Boolean isHomeCome = false;

    /**
     * Set only in GetLocation after the permission check passes; it stays null otherwise, which is
     * why onDestroy checks it before removing updates.
     */
    private LocationManager locationManager;
    /**
     * Made once in onCreate on the main thread; GetAddress uses it on its worker thread.
     */
    private Geocoder geocoder;
    /**
     * The device's position, null until the first fix. The address stays empty when the Geocoder
     * finds none.
     */
    private Location location;
    /**
     * Written only by message 3 on the main thread and read when upload is tapped. If the user
     * taps before the lookup answers, the value held at that moment is sent.
     */
    private String address = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_outwork_add);
        SystemStyleUtils.setStatusBarColor(this, R.color.black);
        // Without the extra this stays false, so leaving the screen goes to Home_Outwork.
        isHomeCome = getIntent().getBooleanExtra("isHomeCome", false);
        // The views must be found before initControl attaches listeners to the buttons.
        initView();
        initControl();
        // The Geocoder must exist before GetLocation, because a cached fix goes straight through
        // showLocation to GetAddress, which uses it.
        geocoder = new Geocoder(this, Locale.getDefault());
        GetLocation();
    }

    private void initView() {
        btBack = (Button) findViewById(R.id.back);
        btUpload = (Button) findViewById(R.id.upload);
        tvAddress = (TextView) findViewById(R.id.address);
        tvLongitude = (TextView) findViewById(R.id.longitude);
        tvLatitude = (TextView) findViewById(R.id.latitude);
        etRemarks = (EditText) findViewById(R.id.remark);
    }

    /**
     * Opened with isHomeCome true, leaving goes back to Home_Activity; otherwise to Home_Outwork.
     * The back button, the back key and a successful upload all use this.
     */
    private void goBack() {
        // goBack starts a fresh activity rather than returning to one below, then finishes this
        // one so it leaves the back stack.
        if (isHomeCome) {
            startActivity(new Intent(Home_Outwork_Add.this, Home_Activity.class));
        } else {
            startActivity(new Intent(Home_Outwork_Add.this, Home_Outwork.class));
        }
        // This must come right after startActivity so the slide animation applies to this
        // transition.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        finish();
    }

    private void initControl() {
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        btUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent before the first position fix.
                if (location == null) {
                    ToastUtils.showMessage(Home_Outwork_Add.this, getResources().getString(R.string.locating));
                } else {
                    // The remark is read from the field at tap time. Longitude comes before
                    // latitude here, the reverse of GetAddress's parameter order.
                    UploadData(address, location.getLongitude(), location.getLatitude(), etRemarks.getText().toString());
                }
            }
        });
    }

    /**
     * Takes the last known position of the GPS, then the network provider. Without one, it asks
     * every enabled provider for updates on the main looper and keeps the first that arrives. The
     * home menu opens this screen without checking the location permission, so it is asked for
     * here when missing.
     */
    @SuppressLint("MissingPermission")
    private void GetLocation() {
        // If either permission is missing, both are requested and the method returns.
        // onRequestPermissionsResult matches request code 100 and calls GetLocation again once
        // both are granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
            return;
        }
        try {
            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            // The GPS cache is preferred. The network provider's cached fix is used only when GPS
            // has none.
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last == null) {
                last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (last != null) {
                showLocation(last);
                return;
            }
            // requested records whether any provider was enabled. If both are off, no update will
            // ever come, so the failure text is shown at once.
            boolean requested = false;
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // A zero time and zero distance ask for the earliest update. The main looper makes
                // the callback run on the main thread, where showLocation touches views.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
                requested = true;
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // Both providers share one listener, so the first fix from either ends both
                // registrations. For example, a network fix that arrives before GPS is kept, and
                // the pending GPS request is dropped.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
                requested = true;
            }
            if (!requested) {
                tvAddress.setText(R.string.location_fail);
                ToastUtils.showMessage(Home_Outwork_Add.this, getResources().getString(R.string.location_fail));
            }
        } catch (Exception e) {
            // Any exception while querying providers ends locating; location stays null, so upload
            // keeps showing the locating toast.
            tvAddress.setText(R.string.location_fail);
            ToastUtils.showMessage(Home_Outwork_Add.this, getResources().getString(R.string.location_fail));
            LogUtils.LogE("Exception:" + e.getMessage());
            e.printStackTrace();
        }
    }

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location loc) {
            // One fix is enough: the updates stop at the first one.
            locationManager.removeUpdates(this);
            showLocation(loc);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private void showLocation(Location loc) {
        // The fix is stored before the lookup starts, so upload works even if the address never
        // arrives.
        location = loc;
        LogUtils.LogI("经度:" + loc.getLongitude() + " 纬度:" + loc.getLatitude());
        tvLongitude.setText(String.valueOf(loc.getLongitude()));
        tvLatitude.setText(String.valueOf(loc.getLatitude()));
        GetAddress(loc.getLatitude(), loc.getLongitude());
    }

    /**
     * Looks up the address of the position with the Geocoder on a worker thread; message 3 shows
     * it, message 5 says that none was found (the address then goes empty).
     */
    private void GetAddress(final double latitude, final double longitude) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The lookup can block on the network, which is why it runs off the main
                    // thread; the third argument caps the result at one address.
                    List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    // The list must be non-null, non-empty and have a first address line; any
                    // other case goes to message 5.
                    if (addresses != null && addresses.size() > 0 && addresses.get(0).getAddressLine(0) != null) {
                        handler.obtainMessage(3, addresses.get(0).getAddressLine(0)).sendToTarget();
                    } else {
                        handler.obtainMessage(5, getResources().getString(R.string.address_fail)).sendToTarget();
                    }
                } catch (Exception e) {
                    // A lookup that throws is reported the same way as one that finds nothing.
                    handler.obtainMessage(5, getResources().getString(R.string.address_fail)).sendToTarget();
                    LogUtils.LogE("Exception:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Posts the field record to /api/v1/fieldRecord on a worker thread. On result 200, message 4
     * leaves for the same screen the back button would.
     */
    private void UploadData(final String address, final double longitude, final double latitude, final String remark) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Posted before the request, so the spinner shows while HttpPost blocks this
                    // thread.
                    handler.obtainMessage(1, getResources().getString(R.string.submiting)).sendToTarget();
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("staffId", myBean.getUserID());
                    params.put("address", address);
                    params.put("longitude", longitude);
                    params.put("latitude", latitude);
                    params.put("remark", remark);

                    String url = myBean.getServiceIP() + "/api/v1/fieldRecord";
                    String responseStr = HttpUtils.HttpPost(url, myBean.getToken(), params);
                    LogUtils.LogI(responseStr);
                    // getInt and getString throw when a key is missing or not convertible. A reply
                    // without any of the four keys therefore ends in the last catch with the
                    // login_tips_8 toast, even if result was 200.
                    JSONObject object = new JSONObject(responseStr);
                    int result = object.getInt("result");
                    int errCode = object.getInt("errCode");
                    String errMessage = object.getString("msg");
                    String data = object.getString("data");
                    // result is checked first, so errCode is ignored on success.
                    if (result == 200) {
                        handler.obtainMessage(4, getResources().getString(R.string.submit_success)).sendToTarget();
                    } else if (errCode == 400002) {
                        // ReLogin runs on this worker thread before the toast message is posted.
                        HttpUtils.ReLogin();
                        // token过时
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    } else {
                        // The error code is appended to the text; for example, result 500 with
                        // errCode 123 toasts the login_tips_7 text followed by 123.
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();
                    }
                } catch (SocketTimeoutException e) {
                    // All three catches post the same message 2 and differ only in the logged
                    // prefix; the specific exceptions must stay above the general one to be caught
                    // separately.
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE("SocketTimeoutException:" + e.getMessage());
                    e.printStackTrace();
                } catch (HttpHostConnectException e) {
                    // 连接超时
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
        // Only a showing dialog is cancelled and cleared. Message 2 or 4 without a prior message 1
        // does nothing here.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    private void showProgressDialog(String msg) {
        // Each call makes a new dialog and replaces the reference, so only the latest one can be
        // closed by cancleProgressDialog.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // A touch outside does not close the spinner while the request runs.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false consumes no key, so the dialog's own key handling still applies.
                return false;
            }
        });
        progressDialog.show();
    }

    /**
     * Message codes: 1 shows the dialog with the text in obj, 2 closes it and toasts obj, 3 shows
     * the address in obj, 4 closes the dialog, toasts obj and leaves, 5 shows and toasts obj in
     * place of an address.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Built while the activity is constructed on the main thread, so it runs there. what holds
        // one value, so at most one branch runs even though the checks are separate ifs.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showProgressDialog((String) msg.obj);
            }
            if (msg.what == 2) {
                cancleProgressDialog();
                ToastUtils.showMessage(Home_Outwork_Add.this, (String) msg.obj);
            }
            if (msg.what == 3) {
                // Only a found address reaches the field that upload sends; message 5 changes the
                // text view alone.
                address = (String) msg.obj;
                tvAddress.setText(address);
            }
            if (msg.what == 4) {
                cancleProgressDialog();
                ToastUtils.showMessage(Home_Outwork_Add.this, (String) msg.obj);
                // The dialog is closed before goBack finishes the activity.
                goBack();
            }
            if (msg.what == 5) {
                tvAddress.setText((String) msg.obj);
                ToastUtils.showMessage(Home_Outwork_Add.this, (String) msg.obj);
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // An empty result array counts as not granted; a single denied entry also clears the
            // flag.
            boolean granted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (granted) {
                // The retry starts the whole flow again, now past the permission check.
                GetLocation();
            } else {
                ToastUtils.showMessage(Home_Outwork_Add.this, getResources().getString(R.string.permissions_prompt_2));
            }
        }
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
        // Updates still pending when the screen goes are stopped.
        if (locationManager != null) {
            // Removing by listener stops any GPS or network request still waiting, so no callback
            // reaches a finished screen.
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 means holding back fires goBack only once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
