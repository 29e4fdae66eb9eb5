/*
 * Shows a cleaning device's live state on one screen and sends mode commands to it. On resume it
 * asks the device for its work status and clock data, then subscribes to pushed property reports.
 * Both the push receiver and the status reply call clearAll, set at most one mode flag from a
 * status code, and redraw the label, battery icon, map-or-animation view and button availability
 * from those flags. Taps write a mode byte into the shared msg_workMode and send it, and the three
 * tabs stay locked until a reply or error arrives. isStopped makes callbacks that arrive after
 * onStop skip their UI work.
 */
package com.brarerex.brarerexX901.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACDeviceDataMgr;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.entity.PropertyInfo;
import com.brarerex.brarerexX901.entity.TimeAreaInfo;
import com.brarerex.brarerexX901.ui.CanvasView600;
import com.brarerex.brarerexX901.ui.PopupWindowWithMask;
import com.brarerex.brarerexX901.utils.DeviceUtils;
import com.brarerex.brarerexX901.utils.DialogUtils;
import com.brarerex.brarerexX901.utils.DisplayUtil;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.SpUtils;
import com.brarerex.brarerexX901.utils.TimeUtil;
import com.brarerex.brarerexX901.utils.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 单屏主界面
 */
public class MapActivity_600 extends BaseActivity implements View.OnClickListener {
    private final String TAG = MapActivity_600.class.getSimpleName();
    private Context context;
    private LayoutInflater inflater;
    /**
     * Read from SharedPreferences in getDeviceInfo. Every send uses them as the device address,
     * and physicalDeviceId also prefixes the keys of the per-device settings saved from property
     * reports.
     */
    private String physicalDeviceId, subdomain;
    private long deviceId;
    /**
     * Battery level from byte 5 of a status reply. Only clickTab reads it, for the low-battery
     * warning; property pushes do not update it.
     */
    private int batteryCap;
    byte sendByte;
    /**
     * Raw values from TimeAreaInfo events. setAreaAndTime divides area by 100 to get square metres
     * and time by 60 to get minutes.
     */
    private int area, time;
    //====================X系列==============================
    private RelativeLayout relativeLayout, rl_map;
    private ImageView image_gif, image_back, image_setting, image_recharge, image_along, image_control,
            image_start, image_keyPoint, image_clock;
    private ImageView image_battery;
    private TextView tv_recharge, tv_state, tv_area, tv_time, tv_start, tv_keyPoint;
    private RelativeLayout tab_start, tab_recharge, tab_keyPoint;
    private CanvasView600 canvasView;
    private LinearLayout.LayoutParams params;
    private PopupWindowWithMask popWnd_control;
    /**
     * clearAll resets the mode flags together and each status report rebuilds them. isX800 and
     * isStopped are outside that reset: isX800 is set from the subdomain, and isStopped follows
     * onStop and onResume.
     */
    private boolean isStart, isKeyPoint, isRecharge, isStandBy, isPause, isSleeping, isX800, isStopped,
            isCharging_cdz, isCharging_spq, isRemote, isError, isTempKeyPoint, isAlongWall;
    /**
     * Set when a tab press sends a command, so the error callback and the stopped branch know they
     * must unlock the tabs again.
     */
    private boolean isClickTab;
    /**
     * One message object reused for every mode command. Its code is fixed once in getDeviceInfo,
     * and each sender overwrites its content just before sending.
     */
    private ACDeviceMsg msg_workMode;
    private ACDeviceDataMgr.PropertyReceiver myPropertyReceiver;
    public static boolean isAutoScale = false;
    public static Path chPath;
    public static Point chPoint;
    private View anchorView;
    private PopupWindow popWnd_error;
    /**
     * Selectors passed to showGif to choose which animation to load.
     */
    private final int TAG_KEY_POINT = 1;
    private final int TAG_RECHARGE = 2;
    private final int TAG_STAND_BY = 3;
    private final int TAG_RANDOM = 4;
    private final int TAG_ALONG_WALL = 5;
    private boolean isMaxMode;
    public static final int START_AUTO_SCALE = 8;
    /**
     * Kept in a field so sendPauseOrStandby can dismiss the pause/stop dialog after a choice.
     */
    Dialog alertDialog;

    /**
     * getDeviceInfo must run before initView, because initView passes subdomain, deviceId and
     * physicalDeviceId into the canvas view and the control panel. setListener must come last,
     * since it needs the views that initView finds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        EventBus.getDefault().register(this);
        getDeviceInfo();
        initView();
        setListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared first so that replies to the queries sent just below are applied to the UI
        // again.
        isStopped = false;
        // A fresh receiver is built and registered on every resume, because onStop drops the
        // previous reference.
        getClockInfo();
        getWorkStatus();
        initPropertyReceiver();
        registerPropertyReceiver();
    }

    /**
     * The receiver decodes each JSON property report and rebuilds the whole screen from it, in the
     * same way as the 0x41 status reply in sendToDevice_WorkStatus. Reports that arrive while
     * stopped are ignored.
     */
    public void initPropertyReceiver() {
        myPropertyReceiver = new ACDeviceDataMgr.PropertyReceiver() {
            @Override
            public void onPropertyReceive(String publisher, long topic, String property) {
                if (!isStopped) {
                    // Gson returns null for a null or empty string, and in that case the whole
                    // update is skipped.
                    PropertyInfo propertyInfo = new Gson().fromJson(property, PropertyInfo.class);
                    if (propertyInfo != null) {
                        // Flags are reset before the switch so no earlier mode lingers. For
                        // example, a 0x06 report followed by 0x0c leaves only isPause set.
                        clearAll();
                        int errorCode = propertyInfo.getError_info();
                        // isError is set before the switch so that the standby and pause cases can
                        // show the error text. The popup is rebuilt only when it is not already
                        // showing, so repeated error reports don't re-inflate it.
                        if (errorCode != 0) {
                            isError = true;
                            if (popWnd_error != null && !popWnd_error.isShowing()) {
                                showErrorPopup(errorCode);
                            }
                        } else {
                            if (popWnd_error != null && popWnd_error.isShowing()) {
                                popWnd_error.dismiss();
                            }
                        }
                        int workStatus = propertyInfo.getWork_pattern();
                        MyLog.e(TAG, "initPropertyReceiver==:" + workStatus);
                        // A status code with no case here leaves every mode flag false and
                        // tv_state showing its previous text.
                        switch (workStatus) {
                            case 0x00://离线模式
                                tv_state.setText(getString(R.string.map_aty_offline));
                                break;
                            case 0x01://休眠
                                tv_state.setText(getString(R.string.map_aty_sleep_));
                                isSleeping = true;
                                break;
                            case 0x02://待机
                                isStandBy = true;
                                if (isError) {
                                    tv_state.setText(getString(R.string.map_aty_device_error));
                                } else {
                                    tv_state.setText(getString(R.string.map_aty_standby_mode));
                                }
                                break;
                            case 0x04://沿墙清扫
                                tv_state.setText(getString(R.string.map_aty_alongwall));
                                isAlongWall = true;
                                break;
                            case 0x05://重点清扫
                                tv_state.setText(getString(R.string.map_aty_keyPoint_mode));
                                isKeyPoint = true;
                                break;
                            case 0x06://自动清扫
                                tv_state.setText(getString(R.string.map_aty_plan_mode));
                                isStart = true;
                                break;
                            case 0x08://回充
                                tv_state.setText(getString(R.string.map_aty_recharge_mode));
                                isRecharge = true;
                                break;
                            case 0x09://充电
                                tv_state.setText(getString(R.string.map_aty_charge));
                                isCharging_cdz = true;
                                break;
                            case 0x0a://遥控
                                tv_state.setText(getString(R.string.map_aty_remotecontrol));
                                isRemote = true;
                                break;
                            case 0x0b://充电
                                tv_state.setText(getString(R.string.map_aty_charge));
                                isCharging_spq = true;
                                break;
                            case 0x0c://暂停
                                if (isError) {
                                    tv_state.setText(getString(R.string.map_aty_device_error));
                                } else {
                                    tv_state.setText(getString(R.string.map_aty_pause));
                                }
                                isPause = true;
                                break;
                            case 0x0d://临时重点
                                tv_state.setText(getString(R.string.map_aty_temp_focus));
                                isTempKeyPoint = true;
                                break;
                        }
                        //当前拖地抹力度
                        int mopForce = propertyInfo.getCleaning_cleaning();
                        // A vacuum value of 1 counts as max mode. Mop force and max mode are saved
                        // under keys prefixed with physicalDeviceId, so each device keeps its own
                        // values.
                        int vacuumMode = propertyInfo.getVacuum_cleaning();
                        int batLevel = propertyInfo.getBattery_level();
                        isMaxMode = vacuumMode == 1;
                        SpUtils.saveInt(context, physicalDeviceId + "mopForce", mopForce);
                        showMapGif();
                        SpUtils.saveBoolean(context, physicalDeviceId + "isMaxMode", isMaxMode);
                        // While either charging code is active, a level of 98 or more shows the
                        // full icon: 97 shows the charging icon, 98 shows the full one.
                        if (isCharging_cdz || isCharging_spq) {
                            if (batLevel >= 98) {
                                image_battery.setImageResource(R.drawable.map_aty_charge_full);
                            } else {
                                image_battery.setImageResource(R.drawable.map_aty_charging);
                            }
                        } else {
                            setBatteryImage(batLevel);
                        }
                        // Runs only after all flags are final, because it derives tab selection
                        // and the area/time text from them.
                        initStates();
                        popWnd_control.setCurStatus(workStatus);
                        // The buttons are refreshed only while the panel is closed, since opening
                        // it greys them out. The panel's dismiss listener refreshes them when it
                        // closes.
                        if (popWnd_control != null && !popWnd_control.isShowing()) {
                            setControlAndAlongWallStatus();
                        }
                        // Closes the control panel as soon as the device enters auto, key-point or
                        // recharge mode.
                        hidePopControl();
                    }
                }
            }
        };
    }

    /**
     * Auto-clean and pause show the map view. Otherwise an animation is chosen with the priority
     * key point, then recharge, then along-wall. The standby animation is also the fallback for
     * sleep, charging, remote, offline, temporary key point and unknown codes.
     */
    private void showMapGif() {
        if (isStart || isPause) {
            showMap();
        } else {
            if (isKeyPoint) {
                showGif(TAG_KEY_POINT);
            } else if (isRecharge) {
                showGif(TAG_RECHARGE);
            } else if (isAlongWall) {
                showGif(TAG_ALONG_WALL);
            } else {
                showGif(TAG_STAND_BY);
            }
        }
    }

    /**
     * The receiver is registered only after the subscription succeeds. On failure nothing is
     * registered and no message is shown, so the screen updates only when it is resumed again.
     */
    private void registerPropertyReceiver() {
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

    private void getWorkStatus() {
        // A one-byte zero payload with code 0x41. The reply is decoded in the 0x41 branch of
        // sendToDevice_WorkStatus.
        ACDeviceMsg msg = new ACDeviceMsg(0x41, new byte[]{0});
        sendToDevice_WorkStatus(msg, physicalDeviceId);
    }

    public void getClockInfo() {
        // A one-byte zero payload with code 0x42. sendToDevice_ClockInfo handles the reply without
        // checking its code.
        ACDeviceMsg msg = new ACDeviceMsg(0x42, new byte[]{0});
        sendToDevice_ClockInfo(msg, physicalDeviceId);
    }

    private void getDeviceInfo() {
        // Set first, because the SpUtils reads below and the later view setup use it.
        context = this;
        physicalDeviceId = SpUtils.getSpString(context, "physicalDeviceId");
        subdomain = SpUtils.getSpString(context, "subdomain");
        deviceId = SpUtils.getLong(context, "deviceId");

        msg_workMode = new ACDeviceMsg();
        // Only the code is set here. clickTab, the along-wall button and sendPauseOrStandby each
        // fill in the one-byte content before sending.
        msg_workMode.setCode(0x46);
    }

    /**
     * Delivered on the main thread. The values are always stored but shown only during auto-clean
     * or pause; in other states initStates keeps the dash placeholders.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getEvent(TimeAreaInfo timeAreaInfo) {
        area = timeAreaInfo.getArea();
        time = timeAreaInfo.getTime();
        if (isStart || isPause) {
            setAreaAndTime();
        }
    }

    private void initView() {
        initTitle(subdomain);
        inflater = LayoutInflater.from(context);
        // Created empty so the null and isShowing checks elsewhere work before any error occurs.
        // showErrorPopup sets its content each time it opens it.
        popWnd_error = new PopupWindow(context);
        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        rl_map = (RelativeLayout) findViewById(R.id.rl_map);
        image_gif = (ImageView) findViewById(R.id.image_gif);
        image_back = (ImageView) findViewById(R.id.image_back);
        image_setting = (ImageView) findViewById(R.id.image_setting);
        image_start = (ImageView) findViewById(R.id.image_start);
        image_recharge = (ImageView) findViewById(R.id.image_recharge);
        image_keyPoint = (ImageView) findViewById(R.id.image_key_point);
        anchorView = (View) findViewById(R.id.view_);
        tv_state = (TextView) findViewById(R.id.tv_state);
        tv_area = (TextView) findViewById(R.id.tv_area);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_start = (TextView) findViewById(R.id.tv_start);
        tv_recharge = (TextView) findViewById(R.id.tv_recharge);
        tv_keyPoint = (TextView) findViewById(R.id.tv_keyPoint);
        tab_start = (RelativeLayout) findViewById(R.id.tab_start);
        tab_recharge = (RelativeLayout) findViewById(R.id.tab_recharge);
        tab_keyPoint = (RelativeLayout) findViewById(R.id.tab_keyPoint);
        // Built in code instead of from the layout and sized to fill rl_map. showMap and showGif
        // switch between it and image_gif.
        canvasView = new CanvasView600(MapActivity_600.this, deviceId, physicalDeviceId, subdomain);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        canvasView.setLayoutParams(params);
        rl_map.addView(canvasView);

        // Opening the panel greys out the control and along-wall buttons, so on dismiss they are
        // recalculated from the current flags.
        popWnd_control = new PopupWindowWithMask(context, relativeLayout, physicalDeviceId, subdomain);
        popWnd_control.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setControlAndAlongWallStatus();
            }
        });

        // Must follow the lookup of relativeLayout, because the battery, clock, control and
        // along-wall views are obtained through it.
        initZoom();
    }

    private void initTitle(String subdomain) {
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        // The title is formatted with a fixed model string; the subdomain argument is not used in
        // the text.
        tv_title.setText(getString(R.string.map_aty_title, "X660"));
    }

    public void initZoom() {
        // These views come from DisplayUtil helpers instead of findViewById. They show default
        // icons until the first status reply arrives.
        image_battery = DisplayUtil.initRightZoom(context, relativeLayout, R.id.image_battery);
        image_battery.setImageResource(R.drawable.map_aty_battery4);

        image_clock = DisplayUtil.initRightZoom(context, relativeLayout, R.id.image_clock);
        image_clock.setImageResource(R.drawable.map_aty_clock_gray);
        image_control = DisplayUtil.initLeftZoom(context, relativeLayout, R.id.image_control, R.drawable.remote_gray);
        // The control button starts disabled and becomes usable only after a standby or remote
        // status arrives.
        setControlStatus(false);
        image_along = DisplayUtil.initLeftZoom(context, relativeLayout, R.id.image_along, R.drawable.along_wall_disable);
        image_clock.setClickable(true);
    }

    /**
     * Every clickable view routes to onClick. image_control, image_along and image_clock must
     * already be assigned by initZoom.
     */
    private void setListener() {
        image_back.setOnClickListener(this);
        image_setting.setOnClickListener(this);
        tab_start.setOnClickListener(this);
        tab_recharge.setOnClickListener(this);
        tab_keyPoint.setOnClickListener(this);

        image_control.setOnClickListener(this);
        image_along.setOnClickListener(this);
        image_clock.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                if (image_gif != null) {
                    // Releases the Glide load on the animation view before leaving the screen.
                    Glide.clear(image_gif);
                }
                finish();
                break;
            case R.id.image_setting:
                startActivity(new Intent(context, SettingActivity_800.class));
                break;
            case R.id.tab_start:
                // Starting is refused only for the 0x0b charging state. The key-point and recharge
                // tabs refuse both charging states.
                if (isCharging_spq) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                    return;
                }
                clickTab(R.id.tab_start);
                break;
            case R.id.tab_keyPoint:
                if (isCharging_cdz || isCharging_spq) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                    return;
                }
                // Key point can't start while recharging or cleaning along walls, so only a toast
                // is shown.
                if (isRecharge || isAlongWall) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_can_not_execute));
                } else {
                    clickTab(R.id.tab_keyPoint);
                }
                break;
            case R.id.tab_recharge:
                if (isCharging_cdz || isCharging_spq) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                    return;
                }
                // Recharge is likewise refused during key point or along-wall cleaning.
                if (isKeyPoint || isAlongWall) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_can_not_execute));
                } else {
                    clickTab(R.id.tab_recharge);
                }
                break;

            case R.id.image_control: //控制面板
                if (popWnd_control != null) {
                    // Both side buttons are greyed while the panel is open. The dismiss listener
                    // set in initView restores them.
                    setControlStatus(false);
                    setAlongWallStatus(false);
                    popWnd_control.showAtLocation(relativeLayout, Gravity.CENTER, 0, 0);
                }
                break;
            case R.id.image_along://沿墙清扫
                // Works as a toggle. From standby, pause or remote it sends 0x04, the along-wall
                // code. While already along-wall it sends 0x02, the standby code. isClickTab is
                // not set, so the tabs stay unlocked.
                if (isStandBy || isPause || isRemote) {
                    msg_workMode.setContent(new byte[]{0X04});
                    sendToDevice_WorkStatus(msg_workMode, physicalDeviceId);
                } else if (isAlongWall) {
                    msg_workMode.setContent(new byte[]{0X02});
                    sendToDevice_WorkStatus(msg_workMode, physicalDeviceId);
                } else {
                    ToastUtils.showToast(context, getString(R.string.map_aty_can_not_execute));
                }
                break;
            case R.id.image_clock:
                startActivity(new Intent(this, ClockingActivity_780_.class));
                break;
        }
    }

    /**
     * Resets tab selection and every mode flag, including isMaxMode and isError. It leaves isX800,
     * isStopped, isClickTab and batteryCap alone. Callers set the new flag afterwards and call
     * initStates to redraw.
     */
    private void clearAll() {
        image_start.setSelected(false);
        image_recharge.setSelected(false);
        image_keyPoint.setSelected(false);
        tv_start.setSelected(false);
        tv_recharge.setSelected(false);
        tv_keyPoint.setSelected(false);
        isRecharge = false;
        isStart = false;
        isKeyPoint = false;
        isStandBy = false;
        isPause = false;
        isCharging_cdz = false;
        isCharging_spq = false;
        isTempKeyPoint = false;
        isSleeping = false;
        isRemote = false;
        isMaxMode = false;
        isError = false;
        isAlongWall = false;
    }

    /**
     * Each tab is a toggle. If its mode is already active it sends 0x02 (standby) to stop;
     * otherwise it sends the mode's code. For example, pressing recharge while idle sends 0x08,
     * and pressing it again during recharge sends 0x02.
     */
    private void clickTab(int tabId) {
        switch (tabId) {
            case R.id.tab_start:
                if (isStart) {
                    // On an isX800 device, stopping auto-clean opens the pause/stop dialog
                    // instead. It returns before the tabs are locked.
                    if (isX800) {
                        showSelectDialog();
                        return;
                    } else {
                        msg_workMode.setContent(new byte[]{0x02});
                    }
                } else {
                    // A level from 1 to 6 only shows a warning; the start command is still sent. A
                    // level of 0 shows no warning.
                    if (batteryCap > 0 && batteryCap <= 6) {
                        ToastUtils.showToast(context, getString(R.string.low_battery));
                    }
                    msg_workMode.setContent(new byte[]{0x06});
                }
                break;
            case R.id.tab_keyPoint:
                if (isKeyPoint || isTempKeyPoint) {
                    msg_workMode.setContent(new byte[]{0x02});
                } else {
                    msg_workMode.setContent(new byte[]{0x05});
                }
                break;
            case R.id.tab_recharge:
                if (isRecharge) {
                    msg_workMode.setContent(new byte[]{0x02});
                } else {
                    msg_workMode.setContent(new byte[]{0x08});
                }
                break;

        }
        // Tabs are locked before sending. They are unlocked in the 0x46 reply branch, in the error
        // callback, or in the stopped branch of the success callback.
        isClickTab = true;
        setAllUnClickable();
        sendToDevice_WorkStatus(msg_workMode, physicalDeviceId);
        MyLog.e(TAG, "clickTab msg_workMode.getContent()[0] " + msg_workMode.getContent()[0]);
    }

    /**
     * Lets the user choose between pause and stop. Each choice goes through sendPauseOrStandby,
     * which also closes the dialog.
     */
    public void showSelectDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.layout_select_mode_dialog, null);
        alertDialog = DialogUtils.showUnifyDialog(context, layout);
        alertDialog.show();
        layout.findViewById(R.id.tv_pause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPauseOrStandby(R.id.tv_pause);
            }
        });
        layout.findViewById(R.id.tv_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPauseOrStandby(R.id.tv_stop);
            }
        });
    }

    public void setBatteryImage(int batteryCap) {
        DisplayUtil.setBatteryImage(batteryCap, image_battery);
    }

    /**
     * Closes the dialog, then sends 0x0C (pause) or 0x02 (standby). Unlike clickTab, it does not
     * lock the tabs.
     */
    private void sendPauseOrStandby(int id) {
        alertDialog.dismiss();
        if (id == R.id.tv_pause) {
            msg_workMode.setContent(new byte[]{0x0C});
        } else if (id == R.id.tv_stop) {
            msg_workMode.setContent(new byte[]{0x02});
        }
        sendByte = msg_workMode.getContent()[0];
        sendToDevice_WorkStatus(msg_workMode, physicalDeviceId);
    }

    /**
     * 查询工作状态
     */
    public void sendToDevice_WorkStatus(ACDeviceMsg msgWorkStatus, final String physicalDeviceId) {
        // Handles replies to both the status query (0x41) and mode commands (0x46), chosen by the
        // reply's code. After either branch the map/animation view, tab states and side buttons
        // are redrawn; a reply with any other code still triggers that redraw with the current
        // flags.
        MyLog.e(TAG, "获取工作状态：" + physicalDeviceId + "<--->" + subdomain);
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, msgWorkStatus, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg responseMsg) {
                if (!isStopped) {
                    switch (responseMsg.getCode()) {
                        case 0x41:
                            byte[] bytes2 = responseMsg.getContent();
                            // The status payload is read by index: byte 0 holds the status, 3 max
                            // mode, 5 battery, 8 the error code and 9 the device type, so it must
                            // be at least 10 bytes long. & 0xff makes the value unsigned, so 0x80
                            // reads as 128 instead of -128.
                            int devType2 = bytes2[9] & 0xff;
                            SpUtils.saveInt(context, "devType", devType2);
                            MyLog.e(TAG, "byte.length===:" + bytes2.length + "," + devType2 + "," + (devType2 == 128));
                            // isX800 is only ever set to true here, which makes clickTab open the
                            // pause/stop dialog on this subdomain.
                            if (subdomain.equals("ilifex660")) {
                                isX800 = true;
                            }
                            // Done after the device type is saved but before the error check, so
                            // isError reflects only this reply.
                            clearAll();
                            int errorCode = bytes2[8] & 0xff;
                            MyLog.e(TAG, "sendToDevice_WorkStatus 查询设备状态 success " + bytes2[0] + "," + bytes2[8]);
                            if (errorCode != 0) {
                                isError = true;
                                if (popWnd_error != null && !popWnd_error.isShowing()) {
                                    showErrorPopup(errorCode);
                                }
                            } else {
                                if (popWnd_error != null && popWnd_error.isShowing()) {
                                    popWnd_error.dismiss();
                                }
                            }
                            // A signed byte, but every code compared below is under 0x80, so the
                            // sign never changes which branch is taken.
                            byte currentStatus = bytes2[0];
                            if (currentStatus == 0x00) {
                                tv_state.setText(getString(R.string.map_aty_offline));
                            } else if (currentStatus == 0x01) {//休眠
                                tv_state.setText(getString(R.string.map_aty_sleep_));
                                isSleeping = true;
                            } else if (currentStatus == 0x02) {//待机
                                if (isError) {
                                    tv_state.setText(getString(R.string.map_aty_device_error));
                                } else {
                                    tv_state.setText(getString(R.string.map_aty_standby_mode));
                                }
                                isStandBy = true;
                            } else if (currentStatus == 0x04) {
                                tv_state.setText(getString(R.string.map_aty_alongwall));
                                isAlongWall = true;
                            } else if (currentStatus == 0x05) {//重点清扫中
                                isKeyPoint = true;
                                tv_state.setText(getString(R.string.map_aty_keyPoint_mode));
                            } else if (currentStatus == 0x06) {//计划清扫中
                                isStart = true;
                                tv_state.setText(getString(R.string.map_aty_plan_mode));
                            } else if (currentStatus == 0x08) {
                                isRecharge = true;
                                tv_state.setText(getString(R.string.map_aty_recharge_mode));
                            } else if (currentStatus == 0x09) {
                                tv_state.setText(getString(R.string.map_aty_charge));
                                isCharging_cdz = true;
                            } else if (currentStatus == 0x0a) {
                                tv_state.setText(getString(R.string.map_aty_remote));
                                isRemote = true;
                            } else if (currentStatus == 0x0b) {
                                tv_state.setText(getString(R.string.map_aty_charge));
                                isCharging_spq = true;
                            } else if (currentStatus == 0x0c) {
                                if (isError) {
                                    tv_state.setText(getString(R.string.map_aty_device_error));
                                } else {
                                    tv_state.setText(getString(R.string.map_aty_pause));
                                }
                                isPause = true;
                            } else if (currentStatus == 0x0d) {//临时重点清扫
                                tv_state.setText(getString(R.string.map_aty_temp_focus));
                                isTempKeyPoint = true;
                            }
                            // Battery is also stored in batteryCap, so clickTab can warn about low
                            // battery on the next start.
                            isMaxMode = bytes2[3] == 1;
                            batteryCap = bytes2[5];
                            if (isCharging_cdz || isCharging_spq) {
                                if (batteryCap >= 98) {
                                    image_battery.setImageResource(R.drawable.map_aty_charge_full);
                                } else {
                                    image_battery.setImageResource(R.drawable.map_aty_charging);
                                }
                            } else {
                                setBatteryImage(batteryCap);
                            }
                            // The panel receives the raw status code, not the derived flags.
                            popWnd_control.setCurStatus(currentStatus);
                            break;
                        case 0x46://下发工作模式
                            byte[] bytes = responseMsg.getContent();
                            // A command reply must be exactly one byte. Otherwise the method
                            // returns before clearing flags or redrawing anything.
                            if (bytes == null || bytes.length != 1) {
                                return;
                            }
                            clearAll();
                            byte workMode = bytes[0];
                            MyLog.e(TAG, "sendToDevice_WorkStatus  下发工作模式  success " + workMode);
                            // Mode replies carry no error byte, so isError stays false after
                            // clearAll and pause shows plain pause text. Code 0x05 sets its flag
                            // without changing tv_state, and 0x07 leaves every flag false, so
                            // showMapGif falls back to the standby animation.
                            if (workMode == 0x06) {
                                tv_state.setText(getString(R.string.map_aty_plan_mode));
                                isStart = true;
                            } else if (workMode == 0x05) {
                                isKeyPoint = true;
                            } else if (workMode == 0x07) {
                                // no state change for this mode
                            } else if (workMode == 0x08) {
                                tv_state.setText(getString(R.string.map_aty_recharge_mode));
                                isRecharge = true;
                            } else if (workMode == 0x02) {
                                tv_state.setText(getString(R.string.map_aty_standby_mode));
                                isStandBy = true;
                            } else if (workMode == 0x09) {
                                tv_state.setText(getString(R.string.map_aty_charge));
                                isCharging_cdz = true;
                                ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                            } else if (workMode == 0x0a) {
                                tv_state.setText(getString(R.string.map_aty_remote));
                                isRemote = true;
                            } else if (workMode == 0x04) {
                                tv_state.setText(getString(R.string.map_aty_alongwall));
                                isAlongWall = true;
                            } else if (workMode == 0x0c) {
                                tv_state.setText(getString(R.string.map_aty_pause));
                                isPause = true;
                            } else if (workMode == 0x0d) {
                                tv_state.setText(getString(R.string.map_aty_temp_focus));
                                isTempKeyPoint = true;
                            }
                            popWnd_control.setCurStatus(workMode);
                            // Unlocks the tabs that clickTab locked before sending.
                            setAllClickable();
                            break;
                    }
                    showMapGif();
                    initStates();
                    setControlAndAlongWallStatus();
                } else {
                    // When the screen is stopped, the UI is left alone, but tabs locked by a
                    // pending tab press are still unlocked so they are usable after returning.
                    if (isClickTab) {
                        isClickTab = false;
                        setAllClickable();
                    }
                }
            }

            @Override
            public void error(ACException e) {
                // The error code is shown in a toast. Tabs locked by a tab press are unlocked so
                // the user can try again.
                MyLog.e(TAG, "sendToDevice_WorkStatus error e " + e.toString());
                ToastUtils.showErrorToast(context, e.getErrorCode());
                if (isClickTab) {
                    isClickTab = false;
                    setAllClickable();
                }
            }
        });
    }

    /**
     * 查询时钟接口
     */
    public void sendToDevice_ClockInfo(ACDeviceMsg msgClockInfo, final String physicalDeviceId) {
        // The reply is read only when it is exactly 50 bytes long, as ten 5-byte groups. A group
        // counts as set when its second byte is nonzero. For example, bytes[1] = 0 and bytes[6] =
        // 1 match at i = 5, which gives the coloured clock icon. Any other length counts as no
        // clock.
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, msgClockInfo, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg responseMsg) {
                if (!isStopped) {
                    boolean isClock = false;
                    byte[] bytes = responseMsg.getContent();
                    if (bytes != null && bytes.length == 50) {
                        for (int i = 0; i < bytes.length; i++) {
                            if (i % 5 == 0 && bytes[i + 1] != 0) {
                                isClock = true;
                                break;
                            }
                        }
                        if (isClock) {
                            // The clock icon changes only while the battery icon is visible. After
                            // the icon is chosen, the current time is sent with code 0x4c.
                            if (image_battery.getVisibility() == View.VISIBLE) {
                                image_clock.setImageResource(R.drawable.map_aty_clock);
                                image_clock.setVisibility(View.VISIBLE);
                            }
                            ACDeviceMsg msgCurTime = new ACDeviceMsg(0x4c, TimeUtil.getTimeBytes());
                            sendToDevice_CurTime(msgCurTime, physicalDeviceId);
                            return;
                        }
                    }
                    if (image_battery.getVisibility() == View.VISIBLE) {
                        image_clock.setImageResource(R.drawable.map_aty_clock_gray);
                        image_clock.setVisibility(View.VISIBLE);
                    }
                    ACDeviceMsg msgCurTime = new ACDeviceMsg(0x4c, TimeUtil.getTimeBytes());
                    sendToDevice_CurTime(msgCurTime, physicalDeviceId);

                }
            }

            @Override
            public void error(ACException e) {
                // On failure the grey icon is shown and no time is sent. This callback does not
                // check isStopped.
                if (image_battery.getVisibility() == View.VISIBLE) {
                    image_clock.setImageResource(R.drawable.map_aty_clock_gray);
                    image_clock.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    /**
     * 设置机器的当前时间
     */
    public void sendToDevice_CurTime(ACDeviceMsg msgCurTime, final String physicalDeviceId) {
        // Fire-and-forget: both callbacks are empty, so a failed time update is silent and leaves
        // the UI unchanged.
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, msgCurTime, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg responseMsg) {

            }

            @Override
            public void error(ACException e) {

            }

        });
    }

    /**
     * Derives the start label, the selection of the three tabs and the area/time text from the
     * mode flags. It must run after the flags are rebuilt.
     */
    public void initStates() {
        // The if below overrides this only for standby, where it forces the start label. The other
        // branch repeats the same choice.
        tv_start.setText(isStart || isAlongWall ? getString(R.string.map_aty_stop_clean) : getString(R.string.map_aty_start_clean));
        if (isStandBy) {
            tv_start.setText(getString(R.string.map_aty_start_clean));
        } else if (isStart || isAlongWall) {
            tv_start.setText(getString(R.string.map_aty_stop_clean));
        }

        image_start.setSelected(isStart || isAlongWall);
        tv_start.setSelected(isStart || isAlongWall);

        image_recharge.setSelected(isRecharge);
        tv_recharge.setSelected(isRecharge);

        image_keyPoint.setSelected(isKeyPoint || isTempKeyPoint);
        tv_keyPoint.setSelected(isKeyPoint || isTempKeyPoint);

        // Area and time are shown only during auto-clean or pause; every other state shows the
        // placeholders.
        if (!isStart && !isPause) {
            setAreaAndTimeEmpty();
        } else {
            setAreaAndTime();
        }
    }

    private void setAreaAndTimeEmpty() {
        tv_area.setText("——");
        tv_time.setText("——");
    }

    private void setAreaAndTime() {
        // Both zero counts as no data yet. For example, area 1234 and time 150 show "12.34㎡" and
        // "2min", because time uses integer division.
        if (area == 0 && time == 0) {
            setAreaAndTimeEmpty();
        } else {
            tv_area.setText(area / 100.0 + "㎡");
            tv_time.setText(time / 60 + "min");
        }

    }

    /**
     * The content is inflated again for each error, so its text always matches the given code. The
     * popup sits full width below anchorView.
     */
    private void showErrorPopup(int errorCode) {
        View popView = LayoutInflater.from(context).inflate(R.layout.popup_error, null);
        initErrorPopup(errorCode, popView);
        // A transparent background, and with focus and outside touch off the rest of the screen
        // stays usable while the popup is shown.
        popWnd_error.setBackgroundDrawable(new ColorDrawable(0));
        popWnd_error.setContentView(popView);
        popWnd_error.setOutsideTouchable(false);
        popWnd_error.setFocusable(false);
        popWnd_error.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        popWnd_error.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popWnd_error.showAsDropDown(anchorView);
    }

    /**
     * DeviceUtils turns the error code into text. The close icon only hides the popup, so the next
     * report with a nonzero error shows it again.
     */
    public void initErrorPopup(int errorCode, View popView) {
        TextView tv_error = (TextView) popView.findViewById(R.id.tv_error);
        ImageView image_delete = (ImageView) popView.findViewById(R.id.image_delete);
        DeviceUtils.setErroeText(context, errorCode, tv_error);
        image_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popWnd_error != null) {
                    popWnd_error.dismiss();
                }
            }
        });
    }

    /**
     * The opposite of showGif: it hides the animation and shows the canvas container.
     */
    public void showMap() {
        image_gif.setVisibility(View.GONE);
        rl_map.setVisibility(View.VISIBLE);
    }

    /**
     * 根据当前状态设置遥控和沿墙按钮是否可用
     */
    public void setControlAndAlongWallStatus() {
        //控制状态设置
        if (isRecharge || isKeyPoint || isStart || isAlongWall || isSleeping
                || isCharging_cdz || isCharging_spq || isError) {
            // Busy, sleeping, charging or error states disable the remote control. Standby or
            // remote enable it. Any other state, such as pause, offline or temporary key point,
            // leaves the button as it was.
            setControlStatus(false);
        } else if (isStandBy || isRemote) {
            setControlStatus(true);
        }
        //沿墙清扫状态设置
        if (isRecharge || isKeyPoint || isStart
                || isSleeping || isCharging_cdz || isCharging_spq || isError) {
            // Along-wall is also enabled during pause and during along-wall itself, so the button
            // can stop it. States matched by neither branch keep the previous setting.
            setAlongWallStatus(false);
        } else if (isStandBy || isPause || isRemote || isAlongWall) {
            setAlongWallStatus(true);
        }
    }

    /**
     * The icon and clickability are set together, so the button never looks enabled while ignoring
     * taps.
     */
    public void setControlStatus(boolean isOk) {
        image_control.setImageResource(isOk ? R.drawable.map_aty_dir_clickable_ : R.drawable.map_aty_dir_unclickable_);
        image_control.setClickable(isOk);
    }

    public void setAlongWallStatus(boolean isOk) {
        image_along.setImageResource(isOk ? R.drawable.along_wall_enable : R.drawable.along_wall_disable);
        image_along.setClickable(isOk);
    }

    /**
     * Covers only the three tabs. The control, along-wall and clock buttons are handled
     * separately.
     */
    public void setAllClickable() {
        tab_start.setClickable(true);
        tab_keyPoint.setClickable(true);
        tab_recharge.setClickable(true);
    }

    public void setAllUnClickable() {
        tab_start.setClickable(false);
        tab_keyPoint.setClickable(false);
        tab_recharge.setClickable(false);
    }


    /**
     * Called after every property report, so an open control panel closes once the device enters
     * auto, key-point or recharge mode.
     */
    public void hidePopControl() {
        if (isStart || isKeyPoint || isRecharge) {
            if (popWnd_control != null && popWnd_control.isShowing()) {
                popWnd_control.dismiss();
            }
        }
    }

    /**
     * Hides the map and loads the animation for the given selector. An unknown value leaves
     * whatever image_gif showed before.
     */
    public void showGif(int workingMode) {
        rl_map.setVisibility(View.GONE);
        image_gif.setVisibility(View.VISIBLE);
        switch (workingMode) {
            case TAG_KEY_POINT:
                DisplayUtil.setGifShow(context, R.drawable.keypoint, image_gif);
                break;
            case TAG_RECHARGE:
                DisplayUtil.setGifShow(context, R.drawable.recharge, image_gif);
                break;
            case TAG_STAND_BY:
                DisplayUtil.setGifShow(context, R.drawable.standby, image_gif);
                break;
            case TAG_RANDOM:
                DisplayUtil.setGifShow(context, R.drawable.random, image_gif);
                break;
            case TAG_ALONG_WALL:
                DisplayUtil.setGifShow(context, R.drawable.alongwall, image_gif);
                break;
        }
    }

    /**
     * isStopped makes pending callbacks skip their UI work. Dropping the receiver reference means
     * onResume builds a new one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
        if (popWnd_error != null && popWnd_error.isShowing()) {
            popWnd_error.dismiss();
        }
        if (myPropertyReceiver != null) {
            myPropertyReceiver = null;
        }
    }

    /**
     * When the error popup is showing, the first back press only closes it.
     */
    @Override
    public void onBackPressed() {
        if (popWnd_error != null && popWnd_error.isShowing()) {
            popWnd_error.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Unregisters only if onCreate's registration is still active.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }


}
