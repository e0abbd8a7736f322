/*
 * Runs the main home screen after login. It shows navigation tiles and buttons, each of which
 * opens another screen and finishes this one, and it hides some controls based on flags held in
 * the shared Bean singleton. The open button drives a door-opening flow in three steps.
 * GetDoorData fetches the machine list on a worker thread and posts message 3 to the handler. The
 * handler then calls showDoorDialog, where the user picks a machine and a door; those choices land
 * in deviceId and doorId, which UploadData posts on another worker thread. Progress and result
 * messages reach the UI only through the handler, using what codes 1, 2 and 3.
 */
package app.wmf.hua.com.timmycloud;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.wmf.hua.com.bean.Bean;
import app.wmf.hua.com.popupwindow.AdapterItemClick;
import app.wmf.hua.com.popupwindow.SpinnerPopupWindow;
import app.wmf.hua.com.utils.HttpUtils;
import app.wmf.hua.com.utils.LogUtils;
import app.wmf.hua.com.utils.SPUtil;
import app.wmf.hua.com.utils.SystemStyleUtils;
import app.wmf.hua.com.utils.ToastUtils;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements AdapterItemClick so that this activity can be passed as the listener argument when
 * each SpinnerPopupWindow is built. Its own itemClick is empty; the real selection handling is
 * installed on each popup through setItemClick.
 */
public class Home_Activity extends BaseActivity implements AdapterItemClick {
    private Button btHome, btManage, btStatistics, btAddress, btMine, btMenu, btOpen;
    private LinearLayout llSign, llSchedul, llBusinessTrip, llVacate, llRetroactive, llOfficialTrip, llOutwork, llOvertime, llHomeStatistics;
    /**
     * Shared session state read throughout the screen: the senior and door-permission flags, the
     * server address and the request token.
     */
    private Bean myBean = Bean.getInstance();
    /**
     * Holds at most one progress dialog. It is replaced on each what-1 message and set back to
     * null once it is cancelled.
     */
    private ProgressDialog progressDialog;
    /**
     * Written by the GetDoorData worker thread and read by the door dialog. Each entry holds the
     * keys id, name and door1 to door4.
     */
    private List<Map<String, Object>> machineList = new ArrayList<Map<String, Object>>();
    /**
     * Machine chosen in the door dialog; it is sent as attenceMachineId. It stays 0 until a
     * machine is picked.
     */
    private int deviceId = 0;
    /**
     * Door number from 1 to 4 chosen in the door dialog's second picker; it is sent as door.
     */
    private int doorId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        SystemStyleUtils.setStatusBarColor(this, R.color.black);

        // initView must run before initControl, because the listeners are attached to the fields
        // that initView assigns.
        initView();
        initControl();
        // Marks the home tab as the active one in the bottom bar.
        btHome.setBackgroundResource(R.drawable.button_onpress);

        // Users without the senior flag lose the manage and statistics tabs entirely; GONE also
        // frees their space in the layout.
        if (!myBean.isSenior()) {
            btManage.setVisibility(View.GONE);
            btStatistics.setVisibility(View.GONE);
        }

        // The open-door entry point exists only when the session has door permission, so
        // GetDoorData is unreachable otherwise.
        if (!myBean.isDoorPerm()) {

            btOpen.setVisibility(View.GONE);
        }
    }

    /**
     * Each cast depends on the id existing in activity_home with the matching widget type; a
     * missing id leaves the field null, and the later setOnClickListener call then fails.
     */
    private void initView() {
        btHome = (Button) findViewById(R.id.home);
        btManage = (Button) findViewById(R.id.manage);
        btStatistics = (Button) findViewById(R.id.statistics);
        btAddress = (Button) findViewById(R.id.address);
        btMine = (Button) findViewById(R.id.mine);
        btMenu = (Button) findViewById(R.id.menu);
        btOpen = (Button) findViewById(R.id.open);
        llSign = (LinearLayout) findViewById(R.id.sign);
        llSchedul = (LinearLayout) findViewById(R.id.schedule);
        llBusinessTrip = (LinearLayout) findViewById(R.id.business_trip);
        llVacate = (LinearLayout) findViewById(R.id.vacate);
        llRetroactive = (LinearLayout) findViewById(R.id.retroactive);
        llOfficialTrip = (LinearLayout) findViewById(R.id.official_trip);
        llOutwork = (LinearLayout) findViewById(R.id.outwork);
        llOvertime = (LinearLayout) findViewById(R.id.overtime);
        llHomeStatistics = (LinearLayout) findViewById(R.id.homeStatistics);
    }

    private void initControl() {
        // Tapping the current tab does nothing.
        btHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Each navigation listener follows the same pattern: start the target, play the
        // slide-in-from-right animation, then finish so that this screen leaves the back stack.
        btManage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Home_Activity.this, Manage_Activity.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
        btStatistics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Home_Activity.this, Statistics_Activity.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
        btAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Home_Activity.this, Address_Activity.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
        btMine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Home_Activity.this, Mine_Activity.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
        btMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilds and shows the quick-add menu from scratch on every tap.
                showPopupWindow();
            }
        });
        btOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This only starts the fetch. The door dialog appears later, when the worker
                // thread posts message 3.
                GetDoorData();
            }
        });
        llSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Home_Activity.this, Home_Sign.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
        llSchedul.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Home_Activity.this, Home_Schedule.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
        llBusinessTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Home_Activity.this, Home_BusinessTrip.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
        llVacate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Home_Activity.this, Home_Vacate.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
        llRetroactive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Home_Activity.this, Home_Retroactive.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
        llOfficialTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Home_Activity.this, Home_OfficialTrip.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
        llOutwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Home_Activity.this, Home_Outwork.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
        llOvertime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Home_Activity.this, Home_Overtime.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });
        llHomeStatistics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Home_Activity.this, Home_Statistics.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        });

        // Visibility of the outwork tile follows the stored language setting. Value 1 shows it,
        // value 2 hides it but keeps its space with INVISIBLE, and value 0 defers to the label
        // text below.
        if (SPUtil.getInstance(this).getSelectLanguage() == 1) {
            llOutwork.setVisibility(View.VISIBLE);
        } else if (SPUtil.getInstance(this).getSelectLanguage() == 2) {
            llOutwork.setVisibility(View.INVISIBLE);
        } else if (SPUtil.getInstance(this).getSelectLanguage() == 0) {
            // With setting 0, the tile shows only when the home button's current text equals this
            // exact literal. Any other loaded label hides it.
            if (btHome.getText().toString().equals("首页")) {
                llOutwork.setVisibility(View.VISIBLE);
            } else {
                llOutwork.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The network call and the JSON parsing run off the main thread, since Android forbids network
     * access there. Every UI effect is routed through handler messages.
     */
    private void GetDoorData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sent before the request so the spinner is already up while HttpGet blocks.
                    handler.obtainMessage(1, getResources().getString(R.string.login_tips_9)).sendToTarget();
                    // Authenticated GET for the machine list, built from the stored server address
                    // and token.
                    String Result = HttpUtils.HttpGet(myBean.getServiceIP() + "/api/v1/admin/machines", myBean.getToken());
                    LogUtils.LogI(Result);
                    JSONObject jsonObject = new JSONObject(Result);
                    // getInt and getString throw when a key is absent. In that case control jumps
                    // to the catch block, which shows login_tips_8 and never sends message 3.
                    int result = jsonObject.getInt("result");
                    int errCode = jsonObject.getInt("errCode");
                    String msg = jsonObject.getString("msg");
                    String data = jsonObject.getString("data");
                    // Success depends only on result. errCode is consulted only when result is not
                    // 200.
                    if (result == 200) {
                        // Cleared before the refill so that pressing open repeatedly does not pile
                        // duplicate machines into the list.
                        machineList.clear();
                        JSONArray jsonArray = new JSONArray(data);
                        // Example: two machines, where the second has door1 and door3 true. This
                        // yields two maps, and the second holds door1 true, door2 false, door3
                        // true, door4 false.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            int id = json.getInt("attenceMachineId");
                            String machineName = json.getString("attenceMachineName");
                            boolean door1 = json.getBoolean("door1");
                            boolean door2 = json.getBoolean("door2");
                            boolean door3 = json.getBoolean("door3");
                            boolean door4 = json.getBoolean("door4");
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("id", id);
                            map.put("name", machineName);
                            map.put("door1", door1);
                            map.put("door2", door2);
                            map.put("door3", door3);
                            map.put("door4", door4);
                            machineList.add(map);
                        }
                        // Posted only after the loop completes, so the dialog is built from the
                        // full list.
                        handler.sendEmptyMessage(3);
                    } else if (errCode == 400002) { // Token已失效
                        // Triggers the re-login helper, then reports the same message used for
                        // failures.
                        HttpUtils.ReLogin();
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    } else if (errCode == 401) {
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_10)).sendToTarget();
                    } else if (errCode == 300001) {
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_11)).sendToTarget();
                    } else {
                        // Codes that are not otherwise handled are appended to the text. For
                        // example, errCode 500 shows the login_tips_7 string followed by 500.
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();
                    }

                } catch (Exception e) {
                    // A parse error, a network error or an unexpected response all end in this
                    // single toast, and the spinner is cancelled by message 2.
                    handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    LogUtils.LogE(e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds a two-stage picker. The first popup lists the machines, and the second lists only the
     * doors flagged true for the machine chosen in the first.
     */
    private void showDoorDialog(final List<Map<String, Object>> machineList) {
        final Dialog dialog = new Dialog(this, R.style.dialog_style);
        dialog.setContentView(R.layout.dialog_door);

        final TextView mName1, mName2;
        Button sureButton, cancleButton;

        mName1 = (TextView) dialog.findViewById(R.id.name1);
        mName2 = (TextView) dialog.findViewById(R.id.name2);
        sureButton = (Button) dialog.findViewById(R.id.sure);
        cancleButton = (Button) dialog.findViewById(R.id.cancle);

        // Both popups take this activity as context and listener. Their click behaviour is then
        // replaced through setItemClick below.
        final SpinnerPopupWindow mNamePopWindow1 = new SpinnerPopupWindow(this, this);
        final SpinnerPopupWindow mNamePopWindow2 = new SpinnerPopupWindow(this, this);

        // number stores the list index so that a selection can be mapped back to its machineList
        // entry. id and name are stored as strings.
        for (int i = 0; i < machineList.size(); i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("number", i);
            map.put("id", machineList.get(i).get("id").toString());
            map.put("name", machineList.get(i).get("name").toString());
            mNamePopWindow1.addData(map);
        }

        mNamePopWindow1.setItemClick(new AdapterItemClick() {
            @Override
            public void itemClick(Map<String, Object> map) {
                // Emptying the door list and its label forces a fresh door choice. Without this
                // step, picking machine A then machine B would leave A's doors listed.
                mNamePopWindow2.removeData();
                mName2.setText("");
                // The stored number indexes back into machineList. For example, number 1 reads the
                // second machine's door1 flag, and only doors flagged true become entries in the
                // second popup.
                if ((boolean) machineList.get(Integer.valueOf(map.get("number").toString())).get("door1") == true) {
                    Map<String, Object> newMap = new HashMap<String, Object>();
                    newMap.put("id", 1);
                    newMap.put("name", getResources().getString(R.string.door) + "1");
                    mNamePopWindow2.addData(newMap);
                }
                if ((boolean) machineList.get(Integer.valueOf(map.get("number").toString())).get("door2") == true) {
                    Map<String, Object> newMap = new HashMap<String, Object>();
                    newMap.put("id", 2);
                    newMap.put("name", getResources().getString(R.string.door) + "2");
                    mNamePopWindow2.addData(newMap);
                }
                if ((boolean) machineList.get(Integer.valueOf(map.get("number").toString())).get("door3") == true) {
                    Map<String, Object> newMap = new HashMap<String, Object>();
                    newMap.put("id", 3);
                    newMap.put("name", getResources().getString(R.string.door) + "3");
                    mNamePopWindow2.addData(newMap);
                }
                if ((boolean) machineList.get(Integer.valueOf(map.get("number").toString())).get("door4") == true) {
                    Map<String, Object> newMap = new HashMap<String, Object>();
                    newMap.put("id", 4);
                    newMap.put("name", getResources().getString(R.string.door) + "4");
                    mNamePopWindow2.addData(newMap);
                }
                // The chosen machine's id is parsed back from the string stored in the popup map.
                deviceId = Integer.valueOf(map.get("id").toString());
                mName1.setText(map.get("name").toString());
                // The popup is dismissed last, after the door list and the label are already
                // updated.
                mNamePopWindow1.dismiss();
            }
        });
        mName1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dropdown is sized to the label's on-screen width before it is shown under
                // that label.
                mNamePopWindow1.setWidth(mName1.getWidth());
                mNamePopWindow1.setFocusable(true);
                mNamePopWindow1.setTouchable(true);
                mNamePopWindow1.showAsDropDown(mName1);
            }
        });
        mNamePopWindow2.setItemClick(new AdapterItemClick() {
            @Override
            public void itemClick(Map<String, Object> map) {
                // Door picks carry a numeric id from 1 to 4, assigned when the second popup was
                // filled.
                doorId = Integer.valueOf(map.get("id").toString());
                mName2.setText(map.get("name").toString());
                mNamePopWindow2.dismiss();
            }
        });
        mName2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same sizing and anchoring as the machine dropdown, applied to the door label.
                mNamePopWindow2.setWidth(mName2.getWidth());
                mNamePopWindow2.setFocusable(true);
                mNamePopWindow2.setTouchable(true);
                mNamePopWindow2.showAsDropDown(mName2);
            }
        });

        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both labels must hold text. Because a machine change clears the door label, the
                // user has to choose a door again after switching machines.
                if (mName1.length() > 0 && mName2.length() > 0) {
                    LogUtils.LogI("deviceId:" + deviceId + " doorId:" + doorId);
                    // UploadData reads deviceId and doorId from the fields set by the pickers, not
                    // from the labels.
                    UploadData();
                    dialog.dismiss();
                } else {
                    // When either choice is missing, the dialog stays open and a prompt toast is
                    // shown.
                    ToastUtils.showMessage(Home_Activity.this, R.string.select);
                }
            }
        });
        cancleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling closes the dialog without sending anything. deviceId and doorId keep
                // their last values.
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);// 无法触摸取消
        dialog.show();
    }

    /**
     * Sends the open request on a worker thread. The body holds attenceMachineId, door and imei,
     * and the outcome is reported through handler message 2.
     */
    private void UploadData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Shows the submitting spinner first; every branch below ends with message 2,
                    // which cancels it.
                    handler.obtainMessage(1, getResources().getString(R.string.submiting)).sendToTarget();
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("attenceMachineId", deviceId);
                    map.put("door", doorId);
                    // 获取手机IMEI
                    String mImei = SystemStyleUtils.getIMEI(getApplicationContext());
                    // When no IMEI is available (null or empty), a fixed fallback string is sent
                    // instead, so the request always carries an imei value.
                    if (mImei == null || mImei.equals("")) mImei = "timdvsvvsbbsb";
                    map.put("imei", mImei);

                    // Authenticated POST using the same server address and token as the machine
                    // fetch.
                    String Result = HttpUtils.HttpPost(myBean.getServiceIP() + "/api/v1/admin/opendoor", myBean.getToken(), map);
                    LogUtils.LogI(Result);
                    JSONObject jsonObject = new JSONObject(Result);
                    int result = jsonObject.getInt("result");
                    int errCode = jsonObject.getInt("errCode");
                    String msg = jsonObject.getString("msg");
                    String data = jsonObject.getString("data");
                    // Success shows the login_tips_12 text as a toast, and the same message also
                    // removes the spinner.
                    if (result == 200) {
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_12)).sendToTarget();
                    } else if (errCode == 400002) { // Token已失效
                        HttpUtils.ReLogin();
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_8)).sendToTarget();
                    } else if (errCode == 401) {
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_10)).sendToTarget();
                    } else if (errCode == 300001) {
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_11)).sendToTarget();
                    } else {
                        handler.obtainMessage(2, getResources().getString(R.string.login_tips_7) + errCode).sendToTarget();
                    }
                } catch (SocketTimeoutException e) {
                    // All three catch blocks show the same toast and differ only in their log
                    // prefix. The specific exceptions must come before Exception, because Java
                    // rejects a catch that an earlier catch already covers.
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
     * Inflates menu_home on every call. Each button opens an add screen and finishes this
     * activity, and the outsign and location rows follow the language setting.
     */
    private void showPopupWindow() {
        // 加载布局
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.menu_home, null);
        Button bt1 = (Button) view.findViewById(R.id.button1);
        Button bt2 = (Button) view.findViewById(R.id.button2);
        Button bt3 = (Button) view.findViewById(R.id.button3);
        Button bt4 = (Button) view.findViewById(R.id.button4);
        Button bt5 = (Button) view.findViewById(R.id.button5);
        Button bt6 = (Button) view.findViewById(R.id.button6);
        Button bt7 = (Button) view.findViewById(R.id.button7);
        Button bt8 = (Button) view.findViewById(R.id.button8);
        LinearLayout llOutSign = (LinearLayout) view.findViewById(R.id.out_sign);
        LinearLayout llLocationSign = (LinearLayout) view.findViewById(R.id.location_sign);
        // 创建PopupWindow实例
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // 设置可触摸
        popupWindow.setTouchable(true);
        // 设置监听
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so the popup's normal touch
                // handling still runs.
                return false;
            }
        });

        // 设置点击事件
        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Home_Activity.this, Home_Vacate_Add.class);
                // The add screens opened from this menu receive isHomeCome set to true. The
                // QR-code entry (bt8) passes no such extra.
                it.putExtra("isHomeCome", true);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
                // The popup is dismissed after finish; it is a separate window object held only by
                // these listeners.
                popupWindow.dismiss();
            }
        });

        bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Home_Activity.this, Home_Retroactive_Add.class);
                it.putExtra("isHomeCome", true);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
                popupWindow.dismiss();
            }
        });

        bt3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Home_Activity.this, Home_BusinessTrip_Add.class);
                it.putExtra("isHomeCome", true);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
                popupWindow.dismiss();
            }
        });

        bt4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Home_Activity.this, Home_Overtime_Add.class);
                it.putExtra("isHomeCome", true);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
                popupWindow.dismiss();
            }
        });

        bt5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Home_Activity.this, Home_OfficialTrip_Add.class);
                it.putExtra("isHomeCome", true);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
                popupWindow.dismiss();
            }
        });

        bt6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Home_Activity.this, Home_Outwork_Add.class);
                it.putExtra("isHomeCome", true);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
                popupWindow.dismiss();
            }
        });

        bt7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Home_Activity.this, Home_Sign_Add.class);
                it.putExtra("isHomeCome", true);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
                popupWindow.dismiss();
            }
        });

        // Same language rule as the outwork tile, except that hiding here uses GONE, which
        // collapses the two rows.
        if (SPUtil.getInstance(this).getSelectLanguage() == 1) {
            llOutSign.setVisibility(View.VISIBLE);
            llLocationSign.setVisibility(View.VISIBLE);
        } else if (SPUtil.getInstance(this).getSelectLanguage() == 2) {
            llOutSign.setVisibility(View.GONE);
            llLocationSign.setVisibility(View.GONE);
        } else if (SPUtil.getInstance(this).getSelectLanguage() == 0) {
            // With setting 0, the two rows show only when bt6's text equals this exact literal.
            if (bt6.getText().toString().equals("外勤签到")) {
                llOutSign.setVisibility(View.VISIBLE);
                llLocationSign.setVisibility(View.VISIBLE);
            } else {
                llOutSign.setVisibility(View.GONE);
                llLocationSign.setVisibility(View.GONE);
            }
        }

        bt8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Home_Activity.this, Home_QRcode_add.class);
                startActivity(it);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
                popupWindow.dismiss();
            }
        });
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // 控制点击空白处时隐藏弹出窗口
        popupWindow.setAnimationStyle(R.style.menu_anim);
        // Anchored under the HomeLayout view with no offset. The popup's width is MATCH_PARENT,
        // set in its constructor.
        popupWindow.showAsDropDown(findViewById(R.id.HomeLayout), 0, 0);
    }

    /**
     * The null check means a what-2 message with no spinner showing does nothing here. Nulling the
     * field releases the cancelled dialog.
     */
    private void cancleProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * Creates a new dialog on every call. If one were already showing, only the newest would stay
     * referenced for cancelling.
     */
    private void showProgressDialog(String m_str) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(m_str);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false leaves key events, including back, to the dialog's default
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
                // msg.obj must be a String for both code 1 and code 2, because the cast here fails
                // on any other type.
                showProgressDialog((String) msg.obj);
            }
            if (msg.what == 2) {
                cancleProgressDialog();
                ToastUtils.showMessage(Home_Activity.this, (String) msg.obj);
            }
            if (msg.what == 3) {
                cancleProgressDialog();
                // The screen may have been left while the list was loading; a dialog on a
                // finished activity has no window to attach to.
                if (!isFinishing() && !isDestroyed()) {
                    showDoorDialog(machineList);
                }
            }
        }
    };

    @Override
    protected void onPause() {
        // onPause, onResume and onDestroy only call the superclass and add no behaviour.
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
        // Back, counted only on its first press and not on repeats from holding the key, returns
        // to the login screen and finishes this one instead of simply closing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent it = new Intent(Home_Activity.this, Login_Activity.class);
            startActivity(it);
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            finish();
            // Returning true consumes the key so that the default back handling does not also run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 实现接口
    @Override
    public void itemClick(Map<String, Object> map) {

    }
}
