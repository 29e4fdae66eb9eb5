/*
 * Drives a device status screen that shows the current work mode, battery level, timer indicator,
 * error popup and either an animation or a live map, and lets the user start, stop, recharge or
 * run key-point mode. Device identifiers come from SpUtils in onCreate. Each onResume sends a
 * status query (code 65) and a timer query (code 66) and subscribes to property pushes. Query
 * replies and pushes both reset the mode flags with clearAll, set them again from the reported
 * mode, then pick a GIF or the map and refresh the tabs through initStates. Tab clicks send code
 * 70 with a mode byte and keep the tabs disabled until a reply or error arrives. The isStopped
 * flag, set in onStop, makes late callbacks do nothing.
 */
package com.brarerex.brarerexX901.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.entity.PropertyInfo;
import com.brarerex.brarerexX901.entity.TimeAreaInfo;
import com.brarerex.brarerexX901.ui.CanvasView;
import com.brarerex.brarerexX901.ui.PopupWindowWithMask;
import com.brarerex.brarerexX901.utils.DeviceUtils;
import com.brarerex.brarerexX901.utils.DisplayUtil;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.SpUtils;
import com.brarerex.brarerexX901.utils.TimeUtil;
import com.brarerex.brarerexX901.utils.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MapActivity_430 extends BaseActivity implements View.OnClickListener {

    private final String TAG = MapActivity_430.class.getSimpleName();

    public static final String INTENT_ACTION = "com.example.MapActivity";
    /**
     * Mode flags for the latest reported state. Every status update clears them with clearAll and
     * sets only the ones that match the reported mode. They drive the tab selection, the choice of
     * animation and whether the direction control is enabled.
     */
    private boolean isStart, isRandom, isRecharge, isKeyPoint, isRemote, isStandBy, isAlongWall, isCharging, isMaxMode, isError, isSleeping;
    /**
     * Record which animation image_gif is showing, so a push that repeats the same mode does not
     * reload it. resetAll clears them all, and showGif sets the one it loads.
     */
    private boolean isRandomGif, isKeyPointGif, isRechargeGif, isStandbyGif, isAlongWallGif;
    /**
     * True while canvasView is shown in place of the GIF. The push handler checks it so the map is
     * not reset on every push.
     */
    private boolean isShowMap;
    /**
     * Id of the tab clicked last. The code-70 reply reads it to decide whether a "charging" reply
     * should stop processing. It is set back to 0 once that case is handled.
     */
    private int curId;
    private ACDeviceDataMgr.PropertyReceiver myPropertyReceiver;
    private Context context;
    private String physicalDeviceId;
    private String subdomain;
    private long deviceId;
    private Intent intent_clock;
    private TextView tv_start, tv_keyPoint, tv_recharge, tv_area, tv_time, tv_state;
    private RelativeLayout tab_start, tab_recharge, tab_keyPoint;
    private ImageView image_start, image_recharge, image_keyPoint, image_battery, image_clock;
    private CanvasView canvasView;
    private LinearLayout.LayoutParams params;
    private RelativeLayout relativeLayout;
    /**
     * isClickTab is true between a tab click and its reply or error, and marks that the tabs must
     * be made clickable again. isStopped is true between onStop and the next onResume.
     */
    private boolean isClickTab, isStopped;
    private PopupWindow popWnd_control, popWnd_error;
    private ImageView image_control;
    private ImageView image_gif, image_back, image_setting;
    /**
     * A single message with code 70, reused for every tab click. clickTab only replaces its
     * content byte.
     */
    private ACDeviceMsg msg_workMode;
    /**
     * Last battery level taken from a push or a status reply. clickTab reads it for the
     * low-battery toast.
     */
    private int batteryCap;
    /**
     * Reference view; the error popup drops down below it.
     */
    private View anchorView;
    private boolean registerTag;

    // 显示GIF的类型
    private final int TAG_KEY_POINT = 1;
    private final int TAG_RECHARGE = 2;
    private final int TAG_STAND_BY = 3;
    private final int TAG_RANDOM = 4;
    private final int TAG_ALONG_WALL = 5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getDeviceInfo must run before initView, because initTitle reads subdomain and CanvasView
        // is built from the device ids. setListener runs last because it needs the views that
        // initView finds.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        // Needed so getEvent receives TimeAreaInfo events; onDestroy undoes it.
        EventBus.getDefault().register(this);//注册
        getDeviceInfo();
        initView();
        setListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before the queries go out, otherwise their replies would be dropped by the
        // isStopped checks.
        isStopped = false;
        // A fresh receiver is built on each resume because onStop sets the field to null. It is
        // registered only after the subscription in registerPropertyReceiver succeeds.
        initPropertyReceiver();
        getClockInfo();
        getWorkStatus();
        registerPropertyReceiver();
    }

    /**
     * Builds the push handler. Each push is a JSON string parsed into PropertyInfo, and it updates
     * the same flags and views as the code-65 reply. Unlike that reply, it reloads an animation
     * only when that animation is not already showing.
     */
    public void initPropertyReceiver() {
        myPropertyReceiver = new ACDeviceDataMgr.PropertyReceiver() {

            @Override
            public void onPropertyReceive(String deviceId, long bindId, String value) {
                // After onStop pushes are ignored, so the views are not touched while the screen
                // is hidden.
                if (isStopped) {
                    return;
                }
                // Gson returns null when value is null, and the check below stops processing in
                // that case.
                final PropertyInfo propertyInfo = new Gson().fromJson(value, PropertyInfo.class);
                if (null == propertyInfo) {
                    return;
                }
                // Flags are cleared first, so only the flags for this push's work pattern end up
                // set.
                clearAll();
                //---------------------------------根据错误状态设置弹窗显示-------------------------------------
                int errorCode = propertyInfo.getError_info();
                MyLog.e(TAG, "errorCode----:" + errorCode);
                // A non-zero error code opens the popup only when it is not already showing, so
                // repeated pushes with the same error do not re-inflate it. A zero code closes any
                // open popup.
                if (errorCode != 0) {
                    isError = true;
                    // 查询到设备故障，且弹窗没有显示则弹出提示
                    if (popWnd_error != null && !popWnd_error.isShowing()) {
                        showErrorPopup(errorCode);
                    }
                } else {
                    if (popWnd_error != null && popWnd_error.isShowing()) {
                        popWnd_error.dismiss();
                    }
                }
                int workPattern = propertyInfo.getWork_pattern();
                MyLog.e(TAG, "initPropertyReceiver  onPropertyReceive " + workPattern);
                // Pattern 6 sets only isStart, which leads to the map below. Patterns 0 and 11 set
                // no flag, so they fall through to the standby animation. Any value not listed
                // leaves tv_state unchanged. Case 2 reads isError, which the error check above has
                // just set.
                switch (workPattern) {
                    case 3://随机清扫
                        tv_state.setText(getString(R.string.map_aty_random));
                        isRandom = true;
                        isStart = true;
                        break;
                    case 6://规划清扫
                        tv_state.setText(getString(R.string.map_aty_plan_mode));
                        isStart = true;
                        break;
                    case 2://待机
                        isStandBy = true;
                        if (isError) {
                            tv_state.setText(getString(R.string.map_aty_device_error));
                        } else {
                            tv_state.setText(getString(R.string.map_aty_standby_mode));
                        }
                        break;
                    case 4://沿墙
                        tv_state.setText(getString(R.string.map_aty_alongwall));
                        isAlongWall = true;
                        isStart = true;
                        break;
                    case 5://重点清扫
                        tv_state.setText(getString(R.string.map_aty_keyPoint_mode));
                        isKeyPoint = true;
                        break;
                    case 8://回充
                        tv_state.setText(getString(R.string.map_aty_recharge_mode));
                        isRecharge = true;
                        break;
                    case 10://遥控
                        tv_state.setText(getString(R.string.map_aty_remotecontrol));
                        isRemote = true;
                        break;
                    case 1://休眠
                        tv_state.setText(getString(R.string.map_aty_sleep_));
                        isSleeping = true;
                        break;
                    case 0://离线
                        tv_state.setText(getString(R.string.map_aty_offline));
                        break;
                    case 9://充电
                        tv_state.setText(getString(R.string.map_aty_charge));
                        isCharging = true;
                        break;
                    case 11://寻找
                        tv_state.setText(getString(R.string.map_aty_find_));
                        break;
                }
                int vacuumCleaning = propertyInfo.getVacuum_cleaning();
                batteryCap = propertyInfo.getBattery_level();
                // A vacuum_cleaning value of 1 means max power; any other value stores false.
                isMaxMode = vacuumCleaning == 1;//最大功率模式
                // Priority order is key point, then recharge, then started (random, along-wall,
                // otherwise the map), and otherwise standby. Example: pattern 6 gives isStart true
                // with isRandom and isAlongWall false, so showMap runs unless the map is already
                // visible.
                if (isKeyPoint) {
                    if (!isKeyPointGif) {
                        showGif(TAG_KEY_POINT);
                    }
                } else if (isRecharge) {
                    if (!isRechargeGif) {
                        showGif(TAG_RECHARGE);
                    }
                } else if (isStart) {
                    if (isRandom) {
                        if (!isRandomGif) {
                            showGif(TAG_RANDOM);
                        }
                    } else if (isAlongWall) {
                        if (!isAlongWallGif) {
                            showGif(TAG_ALONG_WALL);
                        }
                    } else if (!isShowMap) {
                        showMap();
                    }
                } else if (!isStandbyGif) {
                    showGif(TAG_STAND_BY);
                }
                // Stored under the key physicalDeviceId + "isMaxMode".
                SpUtils.saveBoolean(context, physicalDeviceId + "isMaxMode", isMaxMode);
                //设置左下角电池状态显示
                if (isCharging) {
                    // While charging, a level of 98 or more shows the full icon; for example 97
                    // still shows the charging icon. Otherwise DisplayUtil picks the icon from the
                    // level.
                    if (batteryCap >= 98) {
                        image_battery.setImageResource(R.drawable.map_aty_charge_full);
                    } else {
                        image_battery.setImageResource(R.drawable.map_aty_charging);
                    }
                } else {
                    setBatteryImage(batteryCap);
                }
                // Runs after all flags are set, because initStates reads them to select the tabs
                // and reset the area and time text.
                initStates();//设置各种UI状态
                // The control button is updated only while the control popup is closed. While it
                // is open, the popup's dismiss listener does this update when it closes.
                if (popWnd_control != null && !popWnd_control.isShowing()) {
                    setControlAndAlongWallStatus();
                }
                // Closes the control popup once the device is started, in key-point mode or
                // recharging.
                hidePopControl();
            }
        };
    }

    /**
     * Subscribes to property pushes for subdomain and deviceId, and registers the receiver only
     * when the subscription succeeds. On error nothing is registered, and the screen updates only
     * from query replies.
     */
    private void registerPropertyReceiver() {
        AC.deviceDataMgr().subscribeProperty(subdomain, deviceId, new VoidCallback() {
            @Override
            public void success() {
                // 订阅成功，注册接收器
                AC.deviceDataMgr().registerPropertyReceiver(myPropertyReceiver);
            }

            @Override
            public void error(ACException exception) {
            }
        });
    }

    // region 查询设备状态
    private void getWorkStatus() {
        // Status query, code 65 with a single zero byte. The case-65 branch of
        // sendToDevice_WorkStatus reads the 9-byte reply.
        ACDeviceMsg msg = new ACDeviceMsg(65, new byte[]{0});
        sendToDevice_WorkStatus(msg, physicalDeviceId);
    }
    // endregion

    // region 查询设备定时信息
    public void getClockInfo() {
        // Timer query, code 66 with a single zero byte. The reply is parsed in
        // sendToDevice_ClockInfo, which expects 50 bytes.
        ACDeviceMsg msg = new ACDeviceMsg(66, new byte[]{0});
        sendToDevice_ClockInfo(msg, physicalDeviceId);
    }
    // endregion

    // region 获取设备信息
    private void getDeviceInfo() {
        // context is set here first because everything that runs later through initView uses it.
        context = this;
        physicalDeviceId = SpUtils.getSpString(context, "physicalDeviceId");
        subdomain = SpUtils.getSpString(context, "subdomain");
        deviceId = SpUtils.getLong(context, "deviceId");
        // Built once with code 70 and no content; clickTab fills in the mode byte before each
        // send.
        msg_workMode = new ACDeviceMsg();
        msg_workMode.setCode(70);
    }
    // endregion

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getEvent(TimeAreaInfo info) {
        if (isStandBy || isRecharge || isRandom) {
            return;
        }
        tv_area.setText((double) info.getArea() / 100 + "㎡");
        tv_time.setText(info.getTime() / 60 + "min");
    }

    // region 组件初始化
    private void initView() {
        initTitle();
        // Created with no content. showErrorPopup inflates and sets a new content view each time
        // the popup opens.
        popWnd_error = new PopupWindow(context);
        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        image_gif = (ImageView) findViewById(R.id.image_gif);
        // Standby animation is shown at start. isStandbyGif stays false here, so the first status
        // update loads it again through showGif.
        Glide.with(this).load(Integer.valueOf(R.drawable.standby)).skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(image_gif);
        image_back = (ImageView) findViewById(R.id.image_back);
        image_setting = (ImageView) findViewById(R.id.image_setting);
        image_start = (ImageView) findViewById(R.id.image_start);
        image_recharge = (ImageView) findViewById(R.id.image_recharge);
        image_keyPoint = (ImageView) findViewById(R.id.image_key_point);
        anchorView = findViewById(R.id.view_);
        tv_state = (TextView) findViewById(R.id.tv_state);
        tv_area = (TextView) findViewById(R.id.tv_area);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_start = (TextView) findViewById(R.id.tv_start);
        tv_recharge = (TextView) findViewById(R.id.tv_recharge);
        tv_keyPoint = (TextView) findViewById(R.id.tv_keyPoint);
        tab_start = (RelativeLayout) findViewById(R.id.tab_start);
        tab_recharge = (RelativeLayout) findViewById(R.id.tab_recharge);
        tab_keyPoint = (RelativeLayout) findViewById(R.id.tab_keyPoint);
        // The map view is built with the device ids, added to relativeLayout at full size and kept
        // hidden until showMap.
        canvasView = new CanvasView(this, deviceId, physicalDeviceId, subdomain);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        canvasView.setLayoutParams(params);
        relativeLayout.addView(canvasView);
        canvasView.setVisibility(View.GONE);
        // The control popup is opened with the button disabled (see onClick). Its dismiss listener
        // re-evaluates the button from the current mode flags.
        popWnd_control = new PopupWindowWithMask(context, relativeLayout, physicalDeviceId, subdomain);
        popWnd_control.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setControlAndAlongWallStatus();
            }
        });
        // Must run before setListener, because it assigns image_clock and image_control.
        initZoom();
    }

    private void initTitle() {
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        // Maps each known subdomain to the model label placed into map_aty_title. Any other
        // subdomain leaves the title from the layout.
        if (subdomain.equals("ilifex420")) {
            tv_title.setText(getString(R.string.map_aty_title, "X420"));
        } else if (subdomain.equals("zhiyitest")) {
            tv_title.setText(getString(R.string.map_aty_title, "X430"));
        } else if (subdomain.equals("ilifex610")) {
            tv_title.setText(getString(R.string.map_aty_title, "X610"));
        } else if (subdomain.equals("ilifex620")) {
            tv_title.setText(getString(R.string.map_aty_title, "X620"));
        }
    }

    /**
     * Places the battery, clock and direction-control icons through DisplayUtil. The control
     * starts disabled until a status update reports standby.
     */
    public void initZoom() {
        image_battery = DisplayUtil.initRightZoom(context, relativeLayout, R.id.image_battery);
        image_battery.setImageResource(R.drawable.map_aty_battery4);
        image_clock = DisplayUtil.initRightZoom(context, relativeLayout, R.id.image_clock);
        image_clock.setImageResource(R.drawable.map_aty_clock_gray);
        image_control = DisplayUtil.initLeftZoom(context, relativeLayout, R.id.image_control, R.drawable.remote_gray);
        setControlStatus(false);
        image_clock.setClickable(true);
    }
    // endregion

    // region 设置点击监听事件
    private void setListener() {
        image_back.setOnClickListener(this);
        image_setting.setOnClickListener(this);
        tab_start.setOnClickListener(this);
        tab_recharge.setOnClickListener(this);
        tab_keyPoint.setOnClickListener(this);
        image_clock.setOnClickListener(this);
        image_control.setOnClickListener(this);
    }
    // endregion

    // region 组件的点击事件
    @Override
    public void onClick(View v) {
        // Recharge and key-point clicks are refused with a toast while isCharging is true, and no
        // message is sent. The start tab is not blocked.
        switch (v.getId()) {
            case R.id.image_back://返回
                finish();
                break;
            case R.id.image_clock://定时
                intent_clock = new Intent(this, ClockingActivity.class);
                startActivity(intent_clock);
                break;
            case R.id.image_control://方向控制
                // The button is disabled while the popup is open, and the dismiss listener
                // restores it.
                if (popWnd_control != null) {
                    setControlStatus(false);
                    popWnd_control.showAtLocation(relativeLayout, Gravity.CENTER, 0, 0);
                }
                break;
            case R.id.image_setting://设置
                Intent intent = new Intent(context, SettingActivity_430.class);
                startActivity(intent);
                break;
            case R.id.tab_start://开始/暂停 键的点击事件
                clickTab(R.id.tab_start);
                break;
            case R.id.tab_recharge://回充的点击事件
                if (isCharging) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                    return;
                }
                clickTab(R.id.tab_recharge);
                break;
            case R.id.tab_keyPoint://重点清扫的点击事件
                if (isCharging) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                    return;
                }
                clickTab(R.id.tab_keyPoint);
                break;
        }
    }
    // endregion

    // region 清空所有的状态
    private void clearAll() {
        // Resets tab selection and all mode flags. It does not touch the GIF flags or batteryCap,
        // and callers set the flags again right after.
        image_start.setSelected(false);
        image_recharge.setSelected(false);
        image_keyPoint.setSelected(false);

        tv_start.setSelected(false);
        tv_recharge.setSelected(false);
        tv_keyPoint.setSelected(false);

        isStart = false;
        isRandom = false;
        isRecharge = false;
        isKeyPoint = false;
        isRemote = false;
        isStandBy = false;
        isAlongWall = false;
        isCharging = false;
        isMaxMode = false;
        isError = false;
        isSleeping = false;
    }
    // endregion

    // region 点击底部的一排Image
    private void clickTab(int id) {
        // curId is stored so the code-70 reply knows which tab started the request.
        this.curId = id;
        // 工作模式：2 待机，3 随机清扫，5 重点清扫，6 规划清扫，8 回充
        switch (id) {
            case R.id.tab_start://开始/暂停 键的点击事件
                // A running device is sent byte 2 (standby), so this tab toggles start and stop.
                // Otherwise the mode comes from the stored key physicalDeviceId + "workMode": 100
                // or 6 sends 6, 3 sends 3. Any other stored value leaves the content from the
                // previous send in msg_workMode.
                if (isStart) {
                    msg_workMode.setContent(new byte[]{2});
                } else {
                    // The warning covers levels 1 through 6. The start command is still sent
                    // afterwards.
                    if (batteryCap > 0 && batteryCap <= 6) {//低电量提示
                        ToastUtils.showToast(context, getString(R.string.low_battery));
                    }
                    int preType = SpUtils.getInt(context, physicalDeviceId + "workMode");
                    if (preType == 100 || preType == 6) {
                        msg_workMode.setContent(new byte[]{6});
                    } else if (preType == 3) {
                        msg_workMode.setContent(new byte[]{3});
                    }
                }
                break;
            case R.id.tab_recharge://回充的点击事件
                // Toggle: recharge is sent as 8, and when already recharging, 2 returns the device
                // to standby.
                if (isRecharge) {
                    msg_workMode.setContent(new byte[]{2});
                } else {
                    msg_workMode.setContent(new byte[]{8});
                }
                break;
            case R.id.tab_keyPoint://重点清扫的点击事件
                // Same toggle for key-point mode: 5 starts it, and 2 stops it when already active.
                if (isKeyPoint) {
                    msg_workMode.setContent(new byte[]{2});
                } else {
                    msg_workMode.setContent(new byte[]{5});
                }
                break;
        }
        // Tabs stay disabled until the reply or error callback makes them clickable again, so no
        // second mode change can be sent in between.
        isClickTab = true;
        setAllUnClickable();//避免过渡状态时误点击
        MyLog.e(TAG, "下发工作状态 msg_workMode.getContent() = " + msg_workMode.getContent()[0]);
        sendToDevice_WorkStatus(msg_workMode, physicalDeviceId);
    }
    // endregion

    // region 设置左下角电池电量的图片
    public void setBatteryImage(int batteryCap) {
        DisplayUtil.setBatteryImage(batteryCap, image_battery);
    }
    // endregion

    // region 下发 设置设备工作状态消息
    public void sendToDevice_WorkStatus(ACDeviceMsg msg, String physicalDeviceId) {
        // One reply handler serves both the status query (reply code 65) and the mode change
        // (reply code 70). Both branches rebuild the flags and then share the animation,
        // persistence and UI refresh steps below the switch.
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg message) {
                // After onStop, the reply only restores tab clickability if a click was pending,
                // then stops.
                if (isStopped) {
                    if (isClickTab) {
                        isClickTab = false;
                        setAllClickable();
                    }
                    return;
                }
                int opType = message.getCode();
                switch (opType) {
                    case 70://设置工作模式的回复
                        byte[] array70 = message.getContent();
                        // A code-70 reply must carry exactly one byte; any other length is
                        // ignored.
                        if (array70 == null || array70.length != 1) {
                            return;
                        }
                        setAllClickable();
                        byte type70 = array70[0];
                        // If a recharge or key-point click gets reply 9 (charging), the toast is
                        // shown and processing stops with the flags unchanged. curId is reset so
                        // later replies are not caught by this check. The start tab has no such
                        // case.
                        if (curId != 0) {
                            switch (curId) {
                                case R.id.tab_start:
                                    break;
                                case R.id.tab_recharge:
                                    if (type70 == 9) {
                                        ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                                        curId = 0;
                                        return;
                                    }
                                    break;
                                case R.id.tab_keyPoint:
                                    if (type70 == 9) {
                                        ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                                        curId = 0;
                                        return;
                                    }
                                    break;
                            }
                        }
                        // Flags are rebuilt from the mode byte the device returned, not from the
                        // byte that was sent.
                        clearAll();
                        MyLog.e(TAG, "sendToDevice_WorkStatus success 下发工作模式 = " + type70);
                        if (type70 == 6) {
                            tv_state.setText(getString(R.string.map_aty_plan_mode));
                            isStart = true;
                        } else if (type70 == 5) {
                            tv_state.setText(getString(R.string.map_aty_keyPoint_mode));
                            isKeyPoint = true;
                        } else if (type70 == 8) {
                            tv_state.setText(getString(R.string.map_aty_recharge_mode));
                            isRecharge = true;
                        } else if (type70 == 2) {
                            tv_state.setText(getString(R.string.map_aty_standby_mode));
                            isStandBy = true;
                        } else if (type70 == 3) {
                            tv_state.setText(getString(R.string.map_aty_random));
                            isRandom = true;
                            isStart = true;
                        } else if (type70 == 9) {
                            tv_state.setText(getString(R.string.map_aty_charge));
                            isCharging = true;
                            ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                        } else if (type70 == 10) {
                            tv_state.setText(getString(R.string.map_aty_remote));
                            isRemote = true;
                        } else if (type70 == 4) {
                            tv_state.setText(getString(R.string.map_aty_alongwall));
                            isAlongWall = true;
                            isStart = true;
                        }
                        break;
                    // The 9-byte reply holds the mode in byte 0, the power mode in byte 3 (1 means
                    // max), the battery level in byte 5 and the error code in byte 8.
                    case 65://查询设备状态：工作模式，功率模式，电量，错误码
                        byte[] array69 = message.getContent();
                        if (array69 == null || array69.length != 9) {
                            return;
                        }
                        clearAll();
                        // The mask reads the byte as 0..255; for example a byte of 0xC8 is -56 as
                        // a Java byte but 200 after masking.
                        int errorCode = (array69[8] & 0xFF);
                        if (errorCode != 0) {
                            isError = true;
                            // 查询到设备故障，且弹窗没有显示则弹出提示
                            if (popWnd_error != null && !popWnd_error.isShowing()) {
                                showErrorPopup(errorCode);
                            }
                        } else {
                            if (popWnd_error != null && popWnd_error.isShowing()) {
                                popWnd_error.dismiss();
                            }
                        }
                        byte type69 = array69[0];
                        MyLog.e(TAG, "sendToDevice_WorkStatus success 查询设备状态 = " + type69);
                        if (type69 == 0) {
                            tv_state.setText(getString(R.string.map_aty_offline));
                        } else if (type69 == 1) {
                            tv_state.setText(getString(R.string.map_aty_sleep));
                            isSleeping = true;
                        } else if (type69 == 2) {
                            // isError was set just above, so in standby a device with an error
                            // shows the error text instead of the standby text.
                            if (isError) {
                                tv_state.setText(getString(R.string.map_aty_device_error));
                            } else {
                                tv_state.setText(getString(R.string.map_aty_standby_mode));
                            }
                            isStandBy = true;
                        } else if (type69 == 3) {
                            tv_state.setText(getString(R.string.map_aty_random));
                            isRandom = true;
                            isStart = true;
                        } else if (type69 == 4) {
                            tv_state.setText(getString(R.string.map_aty_alongwall));
                            isAlongWall = true;
                            isStart = true;
                        } else if (type69 == 5) {
                            isKeyPoint = true;
                            tv_state.setText(getString(R.string.map_aty_keyPoint_mode));
                        } else if (type69 == 6) {
                            isStart = true;
                            tv_state.setText(getString(R.string.map_aty_plan_mode));
                        } else if (type69 == 8) {
                            isRecharge = true;
                            tv_state.setText(getString(R.string.map_aty_recharge_mode));
                        } else if (type69 == 9) {
                            tv_state.setText(getString(R.string.map_aty_charge));
                            isCharging = true;
                        } else if (type69 == 10) {
                            tv_state.setText(getString(R.string.map_aty_remote));
                            isRemote = true;
                        } else if (type69 == 11) {
                            tv_state.setText(getString(R.string.map_aty_find));
                        }
                        isMaxMode = array69[3] == 1;//最大功率模式

                        batteryCap = array69[5];
                        if (isCharging) {
                            if (batteryCap >= 98) {
                                image_battery.setImageResource(R.drawable.map_aty_charge_full);
                            } else {
                                image_battery.setImageResource(R.drawable.map_aty_charging);
                            }
                        } else {
                            setBatteryImage(batteryCap);
                        }
                        // Stored under the key physicalDeviceId + "batteryCap".
                        SpUtils.saveInt(context, physicalDeviceId + "batteryCap", batteryCap);
                        break;
                }
                // Unlike the push handler, the key-point, recharge and started branches do not
                // check the GIF flags, so each reply reloads the animation. Only standby is
                // skipped when it is already showing.
                if (isKeyPoint) {
                    showGif(TAG_KEY_POINT);
                } else if (isRecharge) {
                    showGif(TAG_RECHARGE);
                } else if (isStart) {
                    if (isRandom) {
                        showGif(TAG_RANDOM);
                    } else if (isAlongWall) {
                        showGif(TAG_ALONG_WALL);
                    } else {
                        showMap();
                    }
                } else {
                    if (!isStandbyGif) {
                        showGif(TAG_STAND_BY);
                    }
                }
                SpUtils.saveBoolean(context, physicalDeviceId + "isMaxMode", isMaxMode);
                initStates();//设置各种UI状态
                // Here the control button is updated even while the control popup is open.
                setControlAndAlongWallStatus();
            }

            @Override
            public void error(ACException exception) {
                // Shows a toast for the error code and, if a tab click was waiting, makes the tabs
                // clickable again.
                MyLog.e(TAG, "sendToDevice_WorkStatus error e.toString = " + exception.toString());
                ToastUtils.showErrorToast(context, exception.getErrorCode());
                if (isClickTab) {
                    isClickTab = false;
                    setAllClickable();
                }
            }
        });
    }
    // endregion

    // region 下发 请求设备定时消息
    public void sendToDevice_ClockInfo(ACDeviceMsg msg, String physicalDeviceId) {
        // Sets the clock icon from the timer table, then syncs the device clock with code 76. The
        // current-time message goes out on every successful reply, whether timers are present or
        // not.
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg message) {
                if (isStopped) {
                    return;
                }
                byte[] array66 = message.getContent();
                // A valid reply is 10 entries of 5 bytes. The clock icon is changed only while
                // image_battery is visible.
                if (array66 == null || array66.length != 10 * 5) {
                    // 查询定时失败不显示小钟
                    if (image_battery.getVisibility() == View.VISIBLE) {
                        image_clock.setImageResource(R.drawable.map_aty_clock_gray);
                    }
                    // 即使设备没有预约时间，也要下发时间
                    ACDeviceMsg msg = new ACDeviceMsg(76, TimeUtil.getTimeBytes());
                    sendToDevice_CurTime(msg, physicalDeviceId);
                    return;
                }
                // 不为0的话显示小钟
                for (int i = 0; i < array66.length; i++) {
                    if (i % 5 != 0) {
                        continue;
                    }
                    // 当前周期性不为零，说明有预约信息
                    if (array66[i + 1] != 0) {
                        if (image_battery.getVisibility() == View.VISIBLE) {
                            image_clock.setImageResource(R.drawable.map_aty_clock);
                        }
                        ACDeviceMsg msg = new ACDeviceMsg(76, TimeUtil.getTimeBytes());
                        sendToDevice_CurTime(msg, physicalDeviceId);
                        return;
                    }
                }
                // 所有定时的周期性都为零说明没有预约信息
                if (image_battery.getVisibility() == View.VISIBLE) {
                    image_clock.setImageResource(R.drawable.map_aty_clock_gray);
                }
                ACDeviceMsg msg = new ACDeviceMsg(76, TimeUtil.getTimeBytes());
                sendToDevice_CurTime(msg, physicalDeviceId);
            }

            @Override
            public void error(ACException exception) {
                // On a failed query the clock stays gray and no time sync is sent.
                if (image_battery.getVisibility() == View.VISIBLE) {
                    image_clock.setImageResource(R.drawable.map_aty_clock_gray);
                }
            }
        });
    }
    // endregion

    // region 下发 同步设备当前时间
    public void sendToDevice_CurTime(ACDeviceMsg msg, String physicalDeviceId) {
        // Sends the time-sync message; the reply and any error are ignored.
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg message) {
            }

            @Override
            public void error(ACException exception) {
            }
        });
    }
    // endregion

    // region 弹出错误码提示框
    private void showErrorPopup(int errorCode) {
        // 加载popupView布局
        View popupView_error = LayoutInflater.from(context).inflate(R.layout.popup_error, null);
        // 初始化
        initErrorPopup(errorCode, popupView_error);
        //设置popwindow的背景
        popWnd_error.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //设置popupView
        popWnd_error.setContentView(popupView_error);
        popWnd_error.setOutsideTouchable(false);
        popWnd_error.setFocusable(false);
        //设置popupView的宽高
        popWnd_error.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popWnd_error.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        //显示在参照View的下方
        popWnd_error.showAsDropDown(anchorView);
    }
    // endregion

    // region 初始化 设备错误码弹窗
    public void initErrorPopup(int errorCode, View popupView) {
        // DeviceUtils.setErroeText fills the message for the code. The delete icon closes the
        // popup, and the next non-zero error code can then open it again.
        TextView tv_error = (TextView) popupView.findViewById(R.id.tv_error);
        ImageView image_delete = (ImageView) popupView.findViewById(R.id.image_delete);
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
    // endregion

    // region 根据各种状态设置UI显示
    public void initStates() {
        // Tab selection and the start label follow the flags. Area and time are set to "——" when
        // the device is not started (only if not already dashes) or is in random mode.
        tv_start.setText(getString(isStart ? R.string.map_aty_stop_clean : R.string.map_aty_start_clean));
        image_start.setSelected(isStart);
        tv_start.setSelected(isStart);
        image_recharge.setSelected(isRecharge);
        tv_recharge.setSelected(isRecharge);
        image_keyPoint.setSelected(isKeyPoint);
        tv_keyPoint.setSelected(isKeyPoint);
        if ((!isStart && !tv_area.getText().equals("——")) || isRandom) {
            tv_area.setText("——");
            tv_time.setText("——");
        }
    }
    // endregion

    // region 显示绘图
    public void showMap() {
        // resetAll clears all display flags first, so isShowMap must be set after it or it would
        // be lost.
        image_gif.setVisibility(View.GONE);
        canvasView.setVisibility(View.VISIBLE);
        resetAll();
        isShowMap = true;
    }
    // endregion

    // region 显示GIF
    public void showGif(int tag) {
        // As in showMap, the matching GIF flag is set after resetAll so only the shown animation
        // stays marked.
        canvasView.setVisibility(View.GONE);
        image_gif.setVisibility(View.VISIBLE);
        resetAll();
        switch (tag) {
            case TAG_KEY_POINT:
                isKeyPointGif = true;
                DisplayUtil.setGifShow(context, R.drawable.keypoint, image_gif);
                break;
            case TAG_RECHARGE:
                isRechargeGif = true;
                DisplayUtil.setGifShow(context, R.drawable.recharge, image_gif);
                break;
            case TAG_STAND_BY:
                isStandbyGif = true;
                DisplayUtil.setGifShow(context, R.drawable.standby, image_gif);
                break;
            case TAG_RANDOM:
                isRandomGif = true;
                DisplayUtil.setGifShow(context, R.drawable.random, image_gif);
                break;
            case TAG_ALONG_WALL:
                isAlongWallGif = true;
                DisplayUtil.setGifShow(context, R.drawable.alongwall, image_gif);
                break;
        }
    }
    // endregion

    // region 重置所有Gif状态
    public void resetAll() {
        // isSleeping is cleared here too, so it stays set only when no animation or map switch
        // follows a status update.
        isKeyPointGif = false;
        isRechargeGif = false;
        isStandbyGif = false;
        isRandomGif = false;
        isAlongWallGif = false;
        isShowMap = false;
        isSleeping = false;
    }
    // endregion

    // region 设置方向控制的状态
    public void setControlStatus(boolean isClickable) {
        // Icon and clickability always change together.
        image_control.setImageResource(isClickable ? R.drawable.map_aty_dir_clickable : R.drawable.map_aty_dir_unclickable);
        image_control.setClickable(isClickable);
    }
    // endregion

    // region 根据各种工作模式设置方向控制的状态
    public void setControlAndAlongWallStatus() {
        // Any busy, error, charging or sleeping flag disables the control, and standby alone
        // enables it. When no flag is set (offline, for example), the button keeps its current
        // state.
        if (isError || isRemote || isRecharge || isKeyPoint || isStart || isCharging || isSleeping) {
            setControlStatus(false);
        } else if (isStandBy) {
            setControlStatus(true);
        }
    }
    // endregion

    // region 设置所有的点击可用
    public void setAllClickable() {
        tab_start.setClickable(true);
        tab_keyPoint.setClickable(true);
        tab_recharge.setClickable(true);
    }
    // endregion

    // region 设置所有的不可点击
    public void setAllUnClickable() {
        tab_start.setClickable(false);
        tab_keyPoint.setClickable(false);
        tab_recharge.setClickable(false);
    }
    // endregion

    // region 隐藏控制弹窗
    public void hidePopControl() {
        // The control popup is closed only in started, key-point or recharge modes.
        if (isStart || isKeyPoint || isRecharge) {
            if (popWnd_control != null && popWnd_control.isShowing()) {
                popWnd_control.dismiss();
            }
        }
    }
    // endregion

    @Override
    protected void onStop() {
        super.onStop();
        // Makes any callbacks still in flight return early. The receiver field is dropped, and
        // onResume builds and registers a new one.
        isStopped = true;
        if (popWnd_error != null && popWnd_error.isShowing()) {
            popWnd_error.dismiss();
        }
        if (myPropertyReceiver != null) {
            myPropertyReceiver = null;
        }
    }


    //region 处理返回键的点击事件
    @Override
    public void onBackPressed() {
        // The first back press closes an open error popup; only a later press leaves the screen.
        if (popWnd_error != null && popWnd_error.isShowing()) {
            popWnd_error.dismiss();
        } else {
            super.onBackPressed();
        }
    }
    //endregion

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Checked first so that unregistering happens only when a registration is active.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

}
