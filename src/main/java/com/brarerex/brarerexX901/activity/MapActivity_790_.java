/*
 * Shows and controls one cleaning device on a map screen, driven by its status code. onCreate
 * reads the device ids from preferences and builds the views, fragments and popups. Each onResume
 * asks the device for its status and timer table, subscribes to pushed property updates and
 * registers a broadcast receiver for time and area. Device replies, pushed properties and button
 * taps all write the shared fields (curStatus, errorCode, batteryNo and others) and then call
 * setStatus, which redraws the tabs, switches between the map and animation fragments and saves
 * values per device. Once onStop sets isStoped, async replies are dropped.
 */
package com.brarerex.brarerexX901.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACDeviceDataMgr;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.google.gson.Gson;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.entity.PropertyInfo;
import com.brarerex.brarerexX901.fragment.GifFragment;
import com.brarerex.brarerexX901.fragment.MapFragment;
import com.brarerex.brarerexX901.ui.PopupWindowWithMask;
import com.brarerex.brarerexX901.utils.AlertDialogUtils;
import com.brarerex.brarerexX901.utils.DeviceUtils;
import com.brarerex.brarerexX901.utils.DisplayUtil;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.SpUtils;
import com.brarerex.brarerexX901.utils.TimeUtil;
import com.brarerex.brarerexX901.utils.ToastUtils;

/**
 * Keeps one reusable control message and the latest device state in fields that both the async
 * callbacks and the click handlers read.
 */
public class MapActivity_790_ extends BaseActivity implements View.OnClickListener {
    private final String TAG = MapActivity_790_.class.getSimpleName();
    FragmentManager fm;
    MapFragment mapFragment;
    GifFragment gifFragment;
    private ImageView image_back;
    private ImageView image_setting;
    /**
     * Last error code reported by the device; setStatus reads this field, so callers store it
     * before calling setStatus.
     */
    int errorCode;
    private ImageView image_start;
    private TextView tv_status;
    private TextView tv_area;
    private TextView tv_time;
    private TextView image_battery;
    private ImageView image_clock;
    private RelativeLayout tab_start;
    private RelativeLayout tab_recharge;
    private RelativeLayout tab_keyPoint;
    private TextView tv_start;
    private TextView tv_recharge;
    private TextView tv_keyPoint;
    private ImageView image_recharge;
    private ImageView image_keyPoint;
    private View anchorView;
    private RelativeLayout relativeLayout;
    private ImageView image_control;
    AlertDialog alertDialog;
    private PopupWindowWithMask controlPopup;
    private PopupWindow errorPopup;
    private Context context;
    private String subdomain;
    private long deviceId;
    private String physicalId;
    private IntentFilter filter;
    private MyReceiver receiver;
    /**
     * True while the broadcast receiver is registered; it keeps onResume and onStop from
     * registering or unregistering it twice.
     */
    boolean flag;
    /**
     * isMap and isGif track which fragment was last shown, so setStatus only commits a transaction
     * when the visible fragment must change; both start false.
     */
    boolean isMap;
    boolean isGif;
    /**
     * Set in onStop and cleared in onResume; device callbacks check it and drop results that
     * arrive while the screen is stopped.
     */
    boolean isStoped;
    /**
     * Action of the broadcasts MyReceiver listens for; they carry the workTime and cleanArea
     * extras.
     */
    public static final String INTENT_ACTION = "com.example.MapActivity";
    Gson gson;
    private ACDeviceDataMgr.PropertyReceiver myPropertyReceiver;
    int batteryNo ;
    int mopForce;
    int curStatus;
    boolean hasPoint;
    /**
     * The command byte last sent from the start tab or the select dialog;
     * sendToDeviceWithOption_start compares the reply status with it.
     */
    byte sendByte;
    /**
     * These keys are appended to physicalId to build per-device preference keys, e.g. physicalId +
     * KEY_CARPET.
     */
    public static final String KEY_CARPET = "KEY_CARPET";
    public static final String KEY_DEVICEID = "KEY_DEVICEID";
    public static final String KEY_SUBDOMAIN = "KEY_SUBDOMAIN";
    public static final String KEY_PHYSICALID = "KEY_PHYSICALID";
    public static final String KEY_MOP_FORCE = "KEY_MOP_FORCE";
    public static final String KRY_CUR_STATUS = "KRY_CUR_STATUS";
    public static final String KEY_IS_MAX = "KET_IS_MAX";
    public static final String KEY_BATTERY_LEVEL = "KEY_BATTERY_LEVEL";
    int carpet;
    /**
     * Single reusable command message: the click handlers set its code to 0x46 and replace its
     * one-byte content before each send.
     */
    private ACDeviceMsg mAcDevMsg;
    int cleanArea;
    int workTime;
    boolean isMaxMode;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getDeviceInfo must run first because it sets context, which initView and initZoom use to
        // create views and popups.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        getDeviceInfo();//获取id
        initView();
        initReceiver();
        setListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Status, timer and subscription requests are repeated on every resume so the screen
        // catches up with changes made while it was stopped.
        isStoped = false;
        getClockInfo(); //获取定时清洗设置
        getDevStatus();
        initPropertyReceiver();
        registerPropertyReceiver();
        // The receiver is registered only if not already registered; onStop clears the flag when
        // it unregisters.
        if (!flag) {
            flag = true;
            registerReceiver(receiver, filter);
        }
    }


    public void initReceiver() {
        receiver = new MyReceiver();
        filter = new IntentFilter();
        filter.addAction(INTENT_ACTION);
    }


    /**
     * Builds a fresh property listener on each resume, since onStop drops the old reference. The
     * listener parses the pushed JSON into PropertyInfo, stores the fields, then updates the UI
     * the same way getDevStatus does.
     */
    public void initPropertyReceiver() {
        myPropertyReceiver = new ACDeviceDataMgr.PropertyReceiver() {
            @Override
            public void onPropertyReceive(final String subdomain, long deviceId, String property) {
                if (!isStoped) {
                    PropertyInfo info = gson.fromJson(property, PropertyInfo.class);
                    errorCode = info.getError_info();
                    batteryNo = info.getBattery_level();
                    curStatus = info.getWork_pattern();
                    // A vacuum_cleaning value of 1 turns on max mode; any other value turns it
                    // off.
                    isMaxMode = info.getVacuum_cleaning() == 1 ? true : false;
                    mopForce = info.getCleaning_cleaning();
                    //设置状态描述
                    setStatus(curStatus, batteryNo, mopForce, isMaxMode);
                    setTimeAndArea(curStatus);
                    MyLog.e(TAG, "onPropertyReceive curStatus = " + curStatus);
                    // A nonzero error shows the error popup unless it is already showing, and
                    // switches from the map to the animation fragment for the current status.
                    if (errorCode != 0) {
                        if (errorPopup != null && !errorPopup.isShowing()) {
                            showErrorPopup(errorCode);
                        }
                        if (isMap) {
                            showGif();
                        }
                        gifFragment.setGif(curStatus);
                    } else {
                        if (errorPopup != null && errorPopup.isShowing()) {
                            errorPopup.dismiss();
                        }
                    }

                }

            }
        };
    }

    /**
     * 订阅属性
     */
    private void registerPropertyReceiver() {
        // The listener is registered only after the subscription succeeds; on failure nothing is
        // registered, and the screen keeps only what getDevStatus fetched.
        AC.deviceDataMgr().subscribeProperty(subdomain, deviceId, new VoidCallback() {
            @Override
            public void success() {

                AC.deviceDataMgr().registerPropertyReceiver(myPropertyReceiver);
            }

            @Override
            public void error(ACException e) {

            }
        });
    }

    public void showMap() {
        // Both fragments stay attached to the container; switching only shows one and hides the
        // other, so neither is rebuilt.
        fm.beginTransaction().show(mapFragment).hide(gifFragment).commit();
        isMap = true;
        isGif = false;
    }

    public void showGif() {
        fm.beginTransaction().show(gifFragment).hide(mapFragment).commit();
        isGif = true;
        isMap = false;
    }

    /**
     * 显示错误信息
     */
    private void showErrorPopup(int errorCode) {

        // A new content view is inflated for each display, but errorPopup is the single window
        // created in initView.
        View view = LayoutInflater.from(context).inflate(R.layout.popup_error, null);
        initErrorPopup(errorCode, view);
        // Transparent background with no outside touch and no focus, so taps and the back key
        // still reach the activity; onBackPressed dismisses the popup.
        errorPopup.setBackgroundDrawable(new ColorDrawable(0x0000));
        errorPopup.setContentView(view);
        //false点击外部后不隐藏
        errorPopup.setOutsideTouchable(false);
        //PopupWindow不获得焦点
        errorPopup.setFocusable(false);
        errorPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        errorPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Shown at full width just below anchorView.
        errorPopup.showAsDropDown(anchorView);

    }

    public void initErrorPopup(int errorCode, View view) {
        RelativeLayout rl_error = view.findViewById(R.id.rl_error);
        // subdomain must be non-null here, since equals is called on it; one subdomain literal
        // gets its own background color.
        if (subdomain.equals("ilifex790")) {
            rl_error.setBackgroundColor(Color.parseColor("#F0939F"));
        }
        TextView tv_error = view.findViewById(R.id.tv_error);
        ImageView image_delete = view.findViewById(R.id.image_delete);
        //根据错误码设置错误提示
        DeviceUtils.setErroeText(context, errorCode, tv_error);
        image_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (errorPopup != null) {
                    errorPopup.dismiss();
                }
            }
        });
    }

    private void getDevStatus() {
        // Queries status with code 0x41 and a single zero byte; the reply is read by fixed byte
        // index.
        final ACDeviceMsg devMsg = new ACDeviceMsg(0x41, new byte[]{0});
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, devMsg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg acDeviceMsg) {
                if (!isStoped) {
                    byte[] content = acDeviceMsg.getContent();
                    if (content != null) {
                        // Byte layout used here: 0 status, 1 carpet, 3 max mode (1 means on), 4
                        // mop force, 5 battery level, 8 error code. The reply must hold at least 9
                        // bytes.
                        curStatus = content[0];
                        carpet = content[1];
                        isMaxMode = content[3] == 1 ? true : false;
                        mopForce = content[4];
                        batteryNo = content[5];
                        // errorCode is stored before setStatus, which reads it to pick the status
                        // text and to decide whether the control button is enabled.
                        errorCode = content[8];
                        //设置状态描述
                        setStatus(curStatus, batteryNo, mopForce, isMaxMode);
                        setTimeAndArea(curStatus);
                        // Only this path saves the carpet value, under physicalId + KEY_CARPET.
                        SpUtils.saveInt(context,physicalId+KEY_CARPET,carpet);
                        if (errorCode != 0) {
                            if (errorPopup != null && !errorPopup.isShowing()) {
                                showErrorPopup(errorCode);
                            }

                        } else {
                            if (errorPopup != null && errorPopup.isShowing()) {
                                errorPopup.dismiss();
                            }
                        }
                    }
                }
            }

            @Override
            public void error(ACException e) {

            }
        });
    }
    /**
     * 设置状态信息
     */

    public void setStatus(int status, int battery, int mop, boolean maxMode) {
        // Status text depends on both the status and the current errorCode field.
        tv_status.setText(DeviceUtils.getStatusStr(context, status,errorCode));
        // Command replies pass -1 for battery, so the battery text and the saved max mode, mop and
        // battery values keep their previous contents; only a full status read or a property push
        // refreshes them.
        if(battery != -1) {
            image_battery.setText(battery + "%");
            SpUtils.saveBoolean(context,physicalId+KEY_IS_MAX,maxMode);
            SpUtils.saveInt(context,physicalId+KEY_MOP_FORCE,mop);
            SpUtils.saveInt(context,physicalId+KEY_BATTERY_LEVEL,battery);
        }
        SpUtils.saveInt(context,physicalId+KRY_CUR_STATUS,status);
        // Status 6 or 12 shows the map fragment; any other status shows the animation fragment for
        // that status, e.g. status 8 shows the animation and selects the recharge tab.
        if (status != 6 && status != 12) {
            if (!isGif) {
                showGif();
            }
            gifFragment.setGif(status);
        } else {
            if (!isMap) {
                showMap();
            }
        }

        //设置底部图标
        image_start.setSelected(status == 6);
        tv_start.setSelected(status == 6);
        // The start tab shows its stop-clean label only when status is 6.
        tv_start.setText(status == 6 ? getString(R.string.map_aty_stop_clean) : getString(R.string.map_aty_start_clean));
        image_keyPoint.setSelected(status == 5 || status == 13 );
        tv_keyPoint.setSelected(status == 5 || status == 13);
        image_recharge.setSelected(status == 8);
        tv_recharge.setSelected(status == 8);
        // Any nonzero error disables the control button; without an error it is enabled only for
        // status 2, 10 or 12.
        if (errorCode != 0) {
            setControlStatus(false);
        } else {
            setControlStatus(status == 2 || status == 10 || status == 12);
        }

        // Passes the status on to the control popup.
        controlPopup.setCurStatus(status);
    }

    /**
     * Time and area appear only for status 6, using values last set by MyReceiver. Area is in
     * hundredths: 1234 becomes "12.34㎡". Time is in seconds, cut down to whole minutes: 125
     * becomes "2min".
     */
    public void setTimeAndArea(int status) {
        if (status != 6) {
            tv_time.setText(getString(R.string.map_aty_gang));
            tv_area.setText(getString(R.string.map_aty_gang));
        } else {
            tv_area.setText((double) (cleanArea) / 100 + "㎡");
            tv_time.setText(workTime / 60 + "min");
        }
    }

    /**
     * 获取定时清洗信息
     */
    public void getClockInfo() {
        // Cleared before the request, so a failed request reports no timer.
        hasPoint = false;
        final ACDeviceMsg msg = new ACDeviceMsg(0x42, new byte[]{0x0});
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg acDeviceMsg) {
                if (!isStoped) {
                    byte[] content = acDeviceMsg.getContent();
                    // Only a reply of exactly 50 bytes is scanned, as ten 5-byte groups. The byte
                    // after each group start (index 1, 6, 11 … 46) is tested, and the first
                    // nonzero one means a timer exists. The highest index read is 46, which stays
                    // in range.
                    if (content != null && content.length == 50) {
                        for (int i = 0; i < content.length; i++) {
                            if (i % 5 == 0) {

                                if (content[i + 1] != 0) {
                                    hasPoint = true;
                                    break;
                                }


                            }
                        }
                    }
                    // Runs only when the screen is not stopped, so a reply that arrives after
                    // onStop also skips the time sync in setClockStatus.
                    setClockStatus(hasPoint);
                }
            }

            @Override
            public void error(ACException e) {
                // The error path still updates the icon and still syncs the time.
                setClockStatus(hasPoint);

            }
        });
    }


    public void adjustTime() {
        // Sends code 0x4c with the current time bytes; sendToDevice_CurTime ignores the reply.
        ACDeviceMsg msg = new ACDeviceMsg(0x4c, TimeUtil.getTimeBytes());
        sendToDevice_CurTime(msg, physicalId);
    }

    /**
     * 设置定时图标状态
     *
     * @param hasClock 是否有定时
     */
    public void setClockStatus(boolean hasClock) {
        // The clock icon starts GONE in initZoom and appears once the battery view is visible,
        // which is the first time a timer query completes.
        if (image_battery.getVisibility() == View.VISIBLE) {
            image_clock.setImageResource(hasClock ? R.drawable.map_aty_clock : R.drawable.map_aty_clock_gray);
            image_clock.setVisibility(View.VISIBLE);
        }
        // Every completed timer query ends with a clock sync, so a sync happens on each resume
        // unless the reply was dropped.
        adjustTime();//设置同步时间

    }


    private void getDeviceInfo() {
        context = this;
        // The device ids come from preferences, so they must already be saved when this screen
        // opens.
        physicalId = SpUtils.getSpString(context, "physicalDeviceId");
        subdomain = SpUtils.getSpString(context, "subdomain");
        deviceId = SpUtils.getLong(context, "deviceId");
        mAcDevMsg = new ACDeviceMsg();
        // Later commands use this message with code 0x46; only its content changes.
        mAcDevMsg.setCode(0x46);
    }

    private void initView() {
        // initZoom must come before the control popup is created: it assigns relativeLayout, which
        // the popup constructor receives.
        initZoom();
        gson = new Gson();
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(getString(R.string.map_aty_title,"X790"));
        // Created once and reused; showErrorPopup only fills it with a new view.
        errorPopup = new PopupWindow(context);

        image_back = findViewById(R.id.image_back);
        image_setting = findViewById(R.id.image_setting);
        image_start = findViewById(R.id.image_start);
        image_recharge = findViewById(R.id.image_recharge);
        image_keyPoint = findViewById(R.id.image_key_point);
        anchorView = findViewById(R.id.view_);
        tv_status = findViewById(R.id.tv_state);
        tv_area = findViewById(R.id.tv_area);
        tv_time = findViewById(R.id.tv_time);
        tv_start = findViewById(R.id.tv_start);
        tv_recharge = findViewById(R.id.tv_recharge);
        tv_keyPoint = findViewById(R.id.tv_keyPoint);
        tab_start = findViewById(R.id.tab_start);
        tab_recharge = findViewById(R.id.tab_recharge);
        tab_keyPoint = findViewById(R.id.tab_keyPoint);

        controlPopup = new PopupWindowWithMask(context, relativeLayout, physicalId, subdomain);
        // Closing the popup re-enables the button from curStatus alone (status 2, 10 or 12);
        // clicking it had disabled the button.
        controlPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                setControlStatus(curStatus == 2 || curStatus == 10 || curStatus == 12);
            }
        });
        initFragment();

    }

    public void initFragment() {

        fm = getSupportFragmentManager();
        mapFragment = new MapFragment();
        gifFragment = new GifFragment();
        Bundle bundle = new Bundle();
        // Only the map fragment gets the device ids as arguments.
        bundle.putLong(KEY_DEVICEID, deviceId);
        bundle.putString(KEY_SUBDOMAIN, subdomain);
        bundle.putString(KEY_PHYSICALID, physicalId);
        mapFragment.setArguments(bundle);
        //开启事务
        FragmentTransaction transaction = fm.beginTransaction();
        //第一个参数是放置fragment的容器id，第二个参数是要添加的fragment
        transaction.add(R.id.container, gifFragment);
        transaction.add(R.id.container, mapFragment);
        // The animation fragment starts visible and the map hidden, but isGif and isMap stay
        // false. The first setStatus therefore commits one more show and hide.
        transaction.hide(mapFragment).show(gifFragment).commit();
        // Starts the animation for status 2 until the device reports its real status.
        gifFragment.setGif(2);
    }

    public void initZoom() {
        relativeLayout = findViewById(R.id.relativeLayout);
        // Builds the battery, clock and control views in code inside relativeLayout; each is 30dp
        // square and anchored to a bottom corner with 20dp bottom and 25dp side margins.
        image_battery = new TextView(context);
        // The id must be set because the clock view is positioned ABOVE this id.
        image_battery.setId(R.id.image_battery);
        image_battery.setTextColor(Color.WHITE);
        image_battery.setTextSize(12);
        image_battery.setBackgroundResource(R.drawable.battery_image);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(context, 30), DisplayUtil.dip2px(context, 30));
        relativeLayout.addView(image_battery);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.bottomMargin = DisplayUtil.dip2px(context, 20);
        params.rightMargin = DisplayUtil.dip2px(context, 25);
        image_battery.setLayoutParams(params);
        image_battery.setGravity(Gravity.CENTER);


        image_clock = new ImageView(context);
        image_clock.setId(R.id.image_clock);
        // Hidden until setClockStatus chooses its icon.
        image_clock.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(context, 30), DisplayUtil.dip2px(context, 30));
        relativeLayout.addView(image_clock);
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params2.addRule(RelativeLayout.ABOVE, R.id.image_battery);
        params2.bottomMargin = DisplayUtil.dip2px(context, 20);
        params2.rightMargin = DisplayUtil.dip2px(context, 25);
        image_clock.setLayoutParams(params2);

        image_control = new ImageView(context);
        image_control.setId(R.id.image_control);

        image_control.setOnClickListener(this);
        // The control button starts disabled; setStatus enables it once the device reports a
        // suitable status with no error.
        setControlStatus(false);
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(context, 30), DisplayUtil.dip2px(context, 30));
        relativeLayout.addView(image_control);
        params3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params3.bottomMargin = DisplayUtil.dip2px(context, 20);
        params3.leftMargin = DisplayUtil.dip2px(context, 25);
        image_control.setLayoutParams(params3);

        image_battery.setClickable(true);
        image_clock.setClickable(true);

    }

    private void setListener() {
        image_back.setOnClickListener(this);
        image_setting.setOnClickListener(this);
        tab_start.setOnClickListener(this);
        tab_recharge.setOnClickListener(this);
        tab_keyPoint.setOnClickListener(this);
        image_battery.setOnClickListener(this);
        image_clock.setOnClickListener(this);
    }


    @Override

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.image_setting:
                startActivity(new Intent(context, SettingActivity_790.class));

                break;
            //开始清扫
            case R.id.tab_start:
                // At status 11 only a toast is shown and nothing is sent.
                if(curStatus == 11){
                    ToastUtils.showToast(context,getString(R.string.map_aty_charging));
                    break;
                }
                mAcDevMsg.setCode(0x46);
                // At status 6 a tap opens a dialog to send 12 or 2; any other status sends 6.
                // sendByte keeps the requested value for the reply check.
                if (curStatus == 6) {
                    showSelectDialog();
                    return;
                } else {
                    mAcDevMsg.setContent(new byte[]{6});
                }
                sendByte = mAcDevMsg.getContent()[0];
                sendToDeviceWithOption_start(mAcDevMsg);
                break;

            //返回基站，改变充电状态
            case R.id.tab_recharge:
                // Recharge toggles: at status 8 it sends 2, otherwise 8; status 9 or 11 only shows
                // a toast.
                if (curStatus == 9 || curStatus == 11) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                } else {
                    mAcDevMsg.setCode(0x46);
                    if (curStatus == 8) {
                        mAcDevMsg.setContent(new byte[]{2});
                    } else {
                        mAcDevMsg.setContent(new byte[]{8});
                    }
                    sendToDeviceWithOption(mAcDevMsg);
                }
                break;
            //改变重点清洁状态
            case R.id.tab_keyPoint:
                if (curStatus == 9 || curStatus == 11) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_can_not_execute));
                } else {
                    mAcDevMsg.setCode(0x46);
                    // Key point toggles the same way: at status 5 it sends 2, otherwise 5.
                    if (curStatus == 5) {
                        mAcDevMsg.setContent(new byte[]{2});
                    } else {
                        mAcDevMsg.setContent(new byte[]{5});
                    }
                    sendToDeviceWithOption(mAcDevMsg);
                }
                break;
            //改变控制面板状态，
            case R.id.image_control:
                if (controlPopup != null && !controlPopup.isShowing()) {
                    // The button is disabled while the popup is open; the popup's dismiss listener
                    // re-enables it.
                    setControlStatus(false);
                    controlPopup.showAtLocation(relativeLayout, Gravity.CENTER, 0, 0);
                }
                break;

            case R.id.image_clock:
                startActivity(new Intent(this, ClockingActivity_780_.class));
                break;
            case R.id.image_along:
                mAcDevMsg.setCode(0x46);
                // From status 4 this sends 2. From status 2, 12 or 10 it sends 4. Any other status
                // only shows a toast.
                if (curStatus == 2 || curStatus == 12 || curStatus == 4 || curStatus == 10) {
                    byte mode = (curStatus == 4) ? (byte) 2 : (byte) 4;

                    mAcDevMsg.setContent(new byte[]{mode});
                    sendToDeviceWithOption(mAcDevMsg);
                } else {
                    ToastUtils.showToast(context, getString(R.string.map_aty_can_not_execute));
                }

                break;
            default:
                break;
        }
    }


    public void sendToDeviceWithOption(final ACDeviceMsg msg) {

        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg acDeviceMsg) {
                byte[] content = acDeviceMsg.getContent();
                // The reply's first byte becomes the new status, and the UI is redrawn with
                // battery -1 so saved battery and mode values stay unchanged.
                curStatus = content[0];
                MyLog.e(TAG, "sendToDeviceWithOption curStatus = " + curStatus);
                setStatus(curStatus,-1, mopForce, isMaxMode);
            }

            @Override
            public void error(ACException e) {
                // Failures show a toast built from the error code.
                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });
    };
    /**
     * The physicalId parameter hides the field of the same name; both callbacks ignore the
     * outcome.
     */
    public void sendToDevice_CurTime(final ACDeviceMsg msg,String physicalId) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg acDeviceMsg) {

            }

            @Override
            public void error(ACException e) {

            }
        });
    };
    public void setControlStatus(boolean able) {
        // The icon and clickability always change together, so a greyed button never takes clicks.
        image_control.setImageResource(able ? R.drawable.map_aty_dir_clickable_ : R.drawable.map_aty_dir_unclickable_);
        image_control.setClickable(able);
    }


    @Override
    protected void onStop() {
        super.onStop();
        isStoped = true;
        if (flag) {
            flag = false;
            // Unregisters only if onResume registered it.
            unregisterReceiver(receiver);
        }
        //隐藏错误提示
        if (errorPopup != null && errorPopup.isShowing()) {
            errorPopup.dismiss();
        }
        if (myPropertyReceiver != null) {
            // Only the field reference is dropped; onResume builds a new listener before
            // subscribing again.
            myPropertyReceiver = null;
        }
    }

    @Override
    public void onBackPressed() {

        // When the error popup is open, the first back press only closes it.
        if (errorPopup != null && errorPopup.isShowing()) {
            errorPopup.dismiss();
        } else {
            super.onBackPressed();
        }

    }

    public void showSelectDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_select_mode_dialog, null);
        TextView tv_pause = view.findViewById(R.id.tv_pause);
        TextView tv_stop = view.findViewById(R.id.tv_stop);
        tv_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both choices close the dialog, put their byte into the shared message (code 0x46
                // was set in onClick), record it in sendByte and send it.
                AlertDialogUtils.hidden(alertDialog);
                mAcDevMsg.setContent(new byte[]{12});
                sendByte = mAcDevMsg.getContent()[0];
                sendToDeviceWithOption_start(mAcDevMsg);
            }
        });
        tv_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogUtils.hidden(alertDialog);
                mAcDevMsg.setContent(new byte[]{2});
                sendByte = mAcDevMsg.getContent()[0];
                sendToDeviceWithOption_start(mAcDevMsg);
            }
        });
        int width = DisplayUtil.dip2px(context, 300);
        int height = DisplayUtil.dip2px(context, 140);
        // The dialog is kept in alertDialog so the click handlers can hide it.
        alertDialog = AlertDialogUtils.showDialog(context, view, width, height);
    }

    public void sendToDeviceWithOption_start(final ACDeviceMsg msg) {

        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg acDeviceMsg) {
                byte[] content = acDeviceMsg.getContent();
                MyLog.e(TAG, "sendToDeviceWithOption_start  success " + content[0]);
                curStatus = content[0];
                // The UI changes only when the reported status equals the byte requested. If 6 was
                // sent and 6 comes back, setStatus runs. If 11 comes back, a toast is shown and
                // curStatus becomes 11 without a redraw, so the next start tap only shows a toast.
                // Any other reply changes curStatus silently.
                if (curStatus == sendByte) {
                    setStatus(curStatus,-1, mopForce, isMaxMode);
                } else if (curStatus == 11) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_charge));
                }
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "sendToDeviceWithOption_start error " + e.toString());
                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });
    }


    public boolean isWork(int status) {

        return status == 3 || status == 4 || status == 5 || status == 6 || status == 8;
    }

    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras default to 0. The values are stored even when they are not shown, so
            // setTimeAndArea can use them after the status becomes 6.
            workTime  = intent.getIntExtra("workTime",0);
            cleanArea  = intent.getIntExtra("cleanArea",0);
            MyLog.e(TAG,"onReceive workTime = "+workTime+" cleanArea = "+cleanArea);
            // Same rule and units as setTimeAndArea: only status 6 shows area and time; any other
            // status shows the placeholder text.
            if( curStatus != 6){
                tv_time.setText(getString(R.string.map_aty_gang));
                tv_area.setText(getString(R.string.map_aty_gang));
            }else{
                tv_area.setText((double) (cleanArea) / 100 + "㎡");
                tv_time.setText(workTime / 60 + "min");
            }


        }
    }
}
