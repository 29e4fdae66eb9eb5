/*
 * Shows a cleaning device's live state (status text, battery and clock icons, three mode tabs, and
 * either an animation or a drawn map) and sends mode commands back to the device. State reaches
 * the screen along two paths that both rebuild the same mode flags from scratch via clearAll:
 * replies handled in sendToDevice_WorkStatus (a 9-byte status or a 1-byte mode reply) and pushed
 * JSON properties handled by myPropertyReceiver. Once the flags are set, showGif or showMap picks
 * the center view, initStates paints the tabs and setControl enables or disables the
 * remote-control button. onResume starts both queries and subscribes to pushes, onStop raises
 * isStopped so late callbacks return early, and an EventBus subscription supplies area and time
 * figures.
 */
package com.brarerex.brarerexX901.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
import com.brarerex.brarerexX901.utils.SpUtils;
import com.brarerex.brarerexX901.utils.TimeUtil;
import com.brarerex.brarerexX901.utils.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity is its own click listener, so one onClick switch on the view id serves the back,
 * settings, clock and control views and the three tabs wired in setListener.
 */
public class MapActivity_x7 extends BaseActivity implements View.OnClickListener {
    private final String TAG = MapActivity_x7.class.getSimpleName();

    public static final String INTENT_ACTION = "com.example.MapActivity";

    private ImageView image_gif, image_back, image_keyPoint;
    private ImageView image_start, image_recharge, image_setting, image_battery, image_clock, image_control;
    private TextView tv_state, tv_area, tv_time, tv_start, tv_recharge, tv_keyPoint;

    private RelativeLayout relativeLayout;
    private RelativeLayout tab_start, tab_recharge, tab_keyPoint;
    private CanvasView canvasView;
    private View anchorView;

    /**
     * isClickTab is true from the moment clickTab sends a command until a reply, an error or a
     * stopped-state callback re-enables the tabs.
     */
    private boolean isClickTab, isCharging, isAlongWall;
    private Context context;
    /**
     * isStopped is set in onStop and cleared in onResume; every device callback checks it first so
     * that no view is updated while the screen is not visible.
     */
    private boolean registerTag, isStopped;
    private long deviceId;
    private String physicalDeviceId;
    private String subdomain;
    /**
     * One message is reused by clickTab for every mode command: getDeviceInfo fixes its code to
     * 0x46, and only its content byte changes between sends.
     */
    private ACDeviceMsg msg_workMode;
    /**
     * These mode flags describe the device's last reported state; clearAll resets all of them
     * before each update, so only the flags for the new state end up true.
     */
    private boolean isRandom, isKeyPoint, isStandBy, isStart, isRecharge, isError, isSleeping, isMaxMode, isRemote;
    private LinearLayout.LayoutParams params;
    private PopupWindow popWnd_error, popWnd_control;

    private Intent intent_clock;
    /**
     * Selector values for showGif; they only need to be distinct, and each one maps to one
     * animation and one of the *Gif flags.
     */
    private final int TAG_KEY_POINT = 1, TAG_RECHARGE = 2, TAG_STAND_BY = 3, TAG_RANDOM = 4, TAG_ALONG_WALL = 5;
    private int batteryCap;
    private ACDeviceDataMgr.PropertyReceiver myPropertyReceiver;
    /**
     * These record which center view is showing, so the property receiver can skip reloading an
     * animation that is already playing; resetAll clears them all before showGif or showMap sets
     * one.
     */
    private boolean isKeyPointGif, isRechargeGif, isStandbyGif, isRandomGif, isAlongWallGif, isShowMap;

    /**
     * getDeviceInfo must run first because initView reads subdomain, deviceId and physicalDeviceId
     * for the title and CanvasView, and setListener runs last because it needs the views,
     * including those created in initZoom.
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
        // Cleared before the queries are sent so that their replies are not discarded.
        isStopped = false;
        // Both queries run on every resume, so returning from the settings or clock screens
        // refreshes the clock icon and the mode; a new receiver object is built each time.
        getClockInfo();
        getWorkStatus();
        // The receiver must exist before registerPropertyReceiver runs, because its success
        // callback registers whatever myPropertyReceiver holds at that moment.
        initPropertyReceiver();
        registerPropertyReceiver();
    }

    /**
     * Builds the handler for pushed property JSON. It mirrors the 0x41 branch of
     * sendToDevice_WorkStatus, but it does not restart an animation whose *Gif flag is already
     * set, and it does not save the battery level.
     */
    public void initPropertyReceiver() {
        myPropertyReceiver = new ACDeviceDataMgr.PropertyReceiver() {
            @Override
            public void onPropertyReceive(String subdomain, long deviceId, String properJson) {
                if (isStopped) {
                    return;
                }
                // A fresh Gson parses each push; a null result leaves the screen untouched.
                PropertyInfo propertyInfo = new Gson().fromJson(properJson, PropertyInfo.class);
                if (propertyInfo != null) {
                    // The flags are rebuilt from this message alone, so clearing first is what
                    // lets a mode end; tab selection is also cleared here and restored later by
                    // initStates.
                    clearAll();
                    int error = propertyInfo.getError_info();
                    // A nonzero error code opens the popup only when it is not already showing, so
                    // repeated pushes with the same error do not re-inflate it; a zero code closes
                    // it.
                    if (error != 0) {
                        isError = true;
                        if (popWnd_error != null && !popWnd_error.isShowing()) {
                            showErrorPopup(error);
                        }
                    } else {
                        if (popWnd_error != null && popWnd_error.isShowing()) {
                            popWnd_error.dismiss();
                        }
                    }
                    int workMode = propertyInfo.getWork_pattern();
                    // Work pattern values not listed, such as 7, set no flag and leave the status
                    // text as it was; 6 sets only isStart and later leads to showMap, while 3 and
                    // 4 also set isStart but pick an animation instead.
                    switch (workMode) {
                        case 0:
                            tv_state.setText(getString(R.string.map_aty_offline));
                            break;
                        case 1:
                            tv_state.setText(getString(R.string.map_aty_sleep_));
                            isSleeping = true;
                            break;
                        case 2:
                            isStandBy = true;
                            // isError was set above, so a device in standby that reports an error
                            // shows the error text rather than the standby text.
                            if (isError) {
                                tv_state.setText(getString(R.string.map_aty_device_error));
                            } else {
                                tv_state.setText(getString(R.string.map_aty_standby_mode));
                            }
                            break;
                        case 3:
                            tv_state.setText(getString(R.string.map_aty_random));
                            isStart = true;
                            isRandom = true;
                            break;
                        case 4:
                            tv_state.setText(getString(R.string.map_aty_alongwall));
                            isAlongWall = true;
                            isStart = true;
                            break;
                        case 5:
                            tv_state.setText(getString(R.string.map_aty_keyPoint_mode));
                            isKeyPoint = true;
                            break;
                        case 6:
                            tv_state.setText(getString(R.string.map_aty_plan_mode));
                            isStart = true;
                            break;
                        case 8:
                            tv_state.setText(getString(R.string.map_aty_recharge_mode));
                            isRecharge = true;
                            break;
                        case 9:
                            tv_state.setText(getString(R.string.map_aty_charge));
                            isCharging = true;
                            break;
                        case 10:
                            tv_state.setText(getString(R.string.map_aty_remotecontrol));
                            isRemote = true;
                            break;
                        case 11:
                            tv_state.setText(getString(R.string.map_aty_find_));
                            break;
                    }
                    int workForce = propertyInfo.getVacuum_cleaning();
                    int mopForce = propertyInfo.getCleaning_cleaning();
                    batteryCap = propertyInfo.getBattery_level();
                    // The value is stored per device by prefixing the key with physicalDeviceId.
                    SpUtils.saveInt(context, physicalDeviceId + "mopForce", mopForce);
                    // Only 1 and 2 change isMaxMode; any other value leaves it false, as clearAll
                    // set it.
                    if (workForce == 1) {
                        isMaxMode = true;
                    } else if (workForce == 2) {
                        isMaxMode = false;
                    }
                    // Precedence is key point, then recharge, then a started mode, and standby for
                    // everything else, including sleep, charging and offline. For example, pattern
                    // 6 sets only isStart, so it reaches showMap, and the map is redrawn only when
                    // isShowMap is false.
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
                    } else {
                        if (!isStandbyGif) {
                            showGif(TAG_STAND_BY);
                        }
                    }
                    // While charging, a level of 98 or above shows the full icon and anything
                    // lower shows the charging icon; otherwise setBatteryImage picks one of four
                    // levels.
                    if (isCharging) {
                        if (batteryCap >= 98) {
                            image_battery.setImageResource(R.drawable.map_aty_charge_full);
                        } else {
                            image_battery.setImageResource(R.drawable.map_aty_charging);
                        }
                    } else {
                        setBatteryImage(batteryCap);
                    }
                    initStates();
                    // setControl is skipped while the control popup is open, because its dismiss
                    // listener calls setControl instead. hidePopControl then closes that popup if
                    // the device is cleaning, docking or in key-point mode.
                    if (popWnd_control != null && !popWnd_control.isShowing()) {
                        setControl();
                    }
                    hidePopControl();
                }
            }
        };
    }

    /**
     * Subscribes to pushes for this device and registers the receiver only once the cloud call
     * succeeds; on failure nothing is registered, and the screen depends on the status query
     * alone.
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

    /**
     * Asks for the full status; the reply arrives in sendToDevice_WorkStatus under code 0x41 and
     * is used only if it carries exactly 9 bytes.
     */
    private void getWorkStatus() {
        ACDeviceMsg msg = new ACDeviceMsg(0x41, new byte[]{0});
        sendToDevice_WorkStatus(msg, physicalDeviceId);
    }

    /**
     * Asks for the clock schedule with code 0x42; sendToDevice_ClockInfo picks the clock icon from
     * the reply and then pushes the current time.
     */
    public void getClockInfo() {
        ACDeviceMsg msg_getClockInfo = new ACDeviceMsg(0x42, new byte[]{0});
        sendToDevice_ClockInfo(msg_getClockInfo, physicalDeviceId);
    }

    /*-------------初始化信息获取------------*/
    private void getDeviceInfo() {
        // Reads the identifiers saved in shared preferences under fixed keys; these feed every
        // cloud call, the title and CanvasView.
        context = MapActivity_x7.this;
        physicalDeviceId = SpUtils.getSpString(context, "physicalDeviceId");
        subdomain = SpUtils.getSpString(context, "subdomain");
        deviceId = SpUtils.getLong(context, "deviceId");
        msg_workMode = new ACDeviceMsg();
        msg_workMode.setCode(0x46);
    }

    /**
     * Receives area and time figures posted on EventBus and shows them on the main thread, except
     * in standby or recharge, where initStates keeps the dashes. Area is divided by 100 as a
     * double, so 1234 shows as 12.34㎡; time is divided by 60 and given the min suffix.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getEvent(TimeAreaInfo info) {
        if (isStandBy || isRecharge) {
            return;
        }
        tv_area.setText(info.getArea() / 100d + "㎡");
        tv_time.setText(info.getTime() / 60 + "min");
    }

    /*--------------------------------初始化View--------------------------------------*/
    private void initView() {
        // initTitle reads subdomain, so getDeviceInfo must have run before this.
        initTitle(subdomain);
        // Created empty here; showErrorPopup sets its content, size and background each time it is
        // shown.
        popWnd_error = new PopupWindow(context);
        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        image_gif = (ImageView) findViewById(R.id.image_gif);
        // The standby animation starts at once, before any status has arrived; Glide skips its
        // memory cache and keeps the source data in its disk cache.
        Glide.with(this).load(R.drawable.standby).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(image_gif);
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
        // The map view is built with the device identifiers, sized with -1, -1 (MATCH_PARENT) to
        // fill its parent, and added hidden; showMap reveals it and showGif hides it again.
        canvasView = new CanvasView(this, deviceId, physicalDeviceId, subdomain);
        params = new LinearLayout.LayoutParams(-1, -1);
        canvasView.setLayoutParams(params);
        relativeLayout.addView(canvasView);
        canvasView.setVisibility(View.GONE);
        // Dismissing the control popup re-evaluates whether the control button may be tapped,
        // because onClick disabled the button when it opened the popup.
        popWnd_control = new PopupWindowWithMask(context, relativeLayout, physicalDeviceId, subdomain);
        popWnd_control.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setControl();
            }
        });
        initZoom();
    }

    /**
     * Maps four known subdomain strings to the title text; any other subdomain leaves the title as
     * the layout set it.
     */
    private void initTitle(String title) {
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        if (title.equals("ilifex780")) {
            tv_title.setText(getString(R.string.map_aty_title, "X780"));
        } else if (title.equals("ilifex782")) {
            tv_title.setText(getString(R.string.map_aty_title, "X782"));
        } else if (title.equals("ilifex785")) {
            tv_title.setText(getString(R.string.map_aty_title, "X785"));
        } else if (title.equals("ilifex787")) {
            tv_title.setText(getString(R.string.map_aty_title, "X787"));
        }
    }

    /**
     * The battery, clock and control icons are created through DisplayUtil rather than found in
     * the layout, so they exist only after this runs. The clock stays hidden until
     * sendToDevice_ClockInfo answers, and the control button starts disabled.
     */
    public void initZoom() {
        image_battery = DisplayUtil.initRightZoom(context, relativeLayout, R.id.image_battery);
        image_battery.setImageResource(R.drawable.map_aty_battery4);
        image_clock = DisplayUtil.initRightZoom(context, relativeLayout, R.id.image_clock);
        image_clock.setVisibility(View.GONE);
        image_control = DisplayUtil.initLeftZoom(context, relativeLayout, R.id.image_control, R.drawable.remote_gray);
        setControlStatus(false);
        image_clock.setClickable(true);
    }

    /*-----------------------------Listener()------------------------------*/
    private void setListener() {
        // Must run after initView, because image_control and image_clock are created in initZoom.
        image_back.setOnClickListener(this);
        image_setting.setOnClickListener(this);
        tab_start.setOnClickListener(this);
        tab_recharge.setOnClickListener(this);
        tab_keyPoint.setOnClickListener(this);
        image_control.setOnClickListener(this);
        image_clock.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                // The animation is cleared from Glide before the activity finishes.
                if (image_gif != null) {
                    Glide.clear(image_gif);
                }
                finish();
                break;
            case R.id.image_setting:
                startActivity(new Intent(context, SettingActivity_x7.class));
                break;
            case R.id.image_clock:
                intent_clock = new Intent(this, ClockingActivity_780_.class);
                startActivity(intent_clock);
                break;
            // The control button is disabled while the popup is up; the popup's dismiss listener
            // calls setControl to restore it.
            case R.id.image_control:
                if (popWnd_control != null) {
                    setControlStatus(false);
                    popWnd_control.showAtLocation(relativeLayout, Gravity.CENTER, 0, 0);
                }
                break;
            case R.id.tab_keyPoint:
                // Key point is refused while heading to the dock on the four subdomains that
                // initTitle recognizes, and on any subdomain while charging.
                if (isRecharge && (subdomain.equals("ilifex780") || subdomain.equals("ilifex782") || subdomain.equals("ilifex785") || subdomain.equals("ilifex787"))) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_can_not));
                    return;
                }
                if (isCharging) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                    return;
                }
                clickTab(R.id.tab_keyPoint);
                break;
            // Going home is refused while charging. The start tab has no guard here, because
            // clickTab itself chooses between start and stop.
            case R.id.tab_recharge:
                if (isCharging) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                    return;
                }
                clickTab(R.id.tab_recharge);
                break;
            case R.id.tab_start:
                clickTab(R.id.tab_start);
                break;
        }
    }

    /**
     * Deselects all three tabs and resets every mode flag, including isError and isMaxMode; both
     * update paths call it before reading a new state, so flags from an earlier state cannot
     * linger.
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
        isCharging = false;
        isRandom = false;
        isRemote = false;
        isMaxMode = false;
        isSleeping = false;
        isError = false;
        isAlongWall = false;
    }

    /*------------------点击事件--------------------*/
    private void clickTab(int tag) {
        // Each tab toggles its mode. If the mode is not active, its mode byte is sent; otherwise
        // 0x02 is sent, which the 0x46 reply handler treats as standby. For example, tapping
        // recharge while isRecharge is false sends 0x08.
        switch (tag) {
            case R.id.tab_keyPoint:
                if (!isKeyPoint) {
                    msg_workMode.setContent(new byte[]{0x05});
                } else {
                    msg_workMode.setContent(new byte[]{0x02});
                }
                sendToDevice_WorkStatus(msg_workMode, physicalDeviceId);
                break;
            case R.id.tab_recharge:
                if (!isRecharge) {
                    msg_workMode.setContent(new byte[]{0x08});
                } else {
                    msg_workMode.setContent(new byte[]{0x02});
                }
                sendToDevice_WorkStatus(msg_workMode, physicalDeviceId);
                break;
            case R.id.tab_start:
                // Starting shows a warning for a battery level of 1 to 6 (0 gives none) but still
                // sends the command. The mode comes from the preference saved under
                // physicalDeviceId + "workMode": 100 or 6 sends 0x06, and 3 sends 0x03.
                if (!isStart) {
                    if (batteryCap > 0 && batteryCap <= 6) {
                        ToastUtils.showToast(context, getString(R.string.low_battery));
                    }
                    int flag = SpUtils.getInt(context, physicalDeviceId + "workMode");
                    if (flag == 100 || flag == 6) {
                        msg_workMode.setContent(new byte[]{0x06});
                    } else if (flag == 3) {
                        msg_workMode.setContent(new byte[]{0x03});
                    }

                } else {
                    msg_workMode.setContent(new byte[]{0x02});
                }
                sendToDevice_WorkStatus(msg_workMode, physicalDeviceId);
                break;
        }
        // The tabs stay disabled until the 0x46 reply, an error or a stopped-state callback calls
        // setAllClickable, so a second command cannot be sent before the first is answered.
        isClickTab = true;
        setAllUnClickable();
    }

    /*--------------------电池图标提示-----------------------*/
    public void setBatteryImage(int batteryCap) {
        // There are four bands: 6 or below, 7 to 34, 35 to 74, and 75 or above. For example, 50
        // falls in the third band, and 0 or a negative value falls in the first.
        if (batteryCap <= 6) {
            image_battery.setImageResource(R.drawable.map_aty_battery1);
        } else if (batteryCap < 35) {
            image_battery.setImageResource(R.drawable.map_aty_battery2);
        } else if (batteryCap < 75) {
            image_battery.setImageResource(R.drawable.map_aty_battery3);
        } else if (batteryCap >= 75) {
            image_battery.setImageResource(R.drawable.map_aty_battery4);
        }
    }

    /*----------------------------工作状态推送--------------------------------------*/
    public void sendToDevice_WorkStatus(ACDeviceMsg msg, final String physicalDeviceId) {
        // Sends any device message and handles its reply by code. Replies under 0x41 (full status)
        // and 0x46 (mode reply) both go through the same flag rebuild and view selection
        // afterwards; other codes skip the switch but still refresh the views from the current
        // flags.
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg acDeviceMsg) {
                // After onStop only the tab lock is released, so the tabs are usable again when
                // the screen returns; no view text is changed.
                if (isStopped) {
                    if (isClickTab) {
                        isClickTab = false;
                        setAllClickable();
                    }
                    return;
                }
                switch (acDeviceMsg.getCode()) {
                    case 0x41:
                        byte[] content = acDeviceMsg.getContent();
                        if (content == null) {
                            return;
                        }
                        // The status layout is fixed at 9 bytes: byte 0 is the work mode, 3 the
                        // suction level, 4 the mop level, 5 the battery and 8 the error code. A
                        // reply of any other length is ignored.
                        if (content.length != 9) {
                            return;
                        }
                        clearAll();
                        // Masking with 0xFF makes a byte such as -1 read as error 255 instead of a
                        // negative number.
                        int error = (int) content[8] & 0xFF;
                        if ((int) error != 0) {
                            isError = true;
                            if (popWnd_error != null && !popWnd_error.isShowing()) {
                                showErrorPopup(error);
                            }
                        } else {
                            if (popWnd_error != null && popWnd_error.isShowing()) {
                                popWnd_error.dismiss();
                            }
                        }
                        // Uses the same mode numbering as the pushed work_pattern, but the sleep,
                        // remote and find texts come from different string resources than the ones
                        // the receiver uses.
                        switch (content[0]) {
                            case 0:
                                tv_state.setText(getString(R.string.map_aty_offline));
                                break;
                            case 1:
                                tv_state.setText(getString(R.string.map_aty_sleep));
                                isSleeping = true;
                                break;
                            case 2:
                                if (isError) {
                                    tv_state.setText(getString(R.string.map_aty_device_error));
                                } else {
                                    tv_state.setText(getString(R.string.map_aty_standby_mode));
                                }
                                isStandBy = true;
                                break;
                            case 3:
                                tv_state.setText(getString(R.string.map_aty_random));
                                isStart = true;
                                isRandom = true;
                                break;
                            case 4:
                                tv_state.setText(getString(R.string.map_aty_alongwall));
                                isAlongWall = true;
                                isStart = true;
                                break;
                            case 5:
                                isKeyPoint = true;
                                tv_state.setText(getString(R.string.map_aty_keyPoint_mode));
                                break;
                            case 6:
                                isStart = true;
                                tv_state.setText(getString(R.string.map_aty_plan_mode));
                                break;
                            case 8:
                                isRecharge = true;
                                tv_state.setText(getString(R.string.map_aty_recharge_mode));
                                break;
                            case 9:
                                tv_state.setText(getString(R.string.map_aty_charge));
                                isCharging = true;
                                break;
                            case 10:
                                tv_state.setText(getString(R.string.map_aty_remote));
                                isRemote = true;
                                break;
                            case 11:
                                tv_state.setText(getString(R.string.map_aty_find));
                                break;
                        }
                        /*------------吸力：1,强劲------------*/
                        SpUtils.saveInt(context, physicalDeviceId + "mopForce", content[4]);
                        // Only 1 counts as max suction; every other value, including 2, clears the
                        // flag.
                        isMaxMode = (content[3] == 1);
                        batteryCap = (int) content[5];
                        if (isCharging) {
                            if (batteryCap >= 98) {
                                image_battery.setImageResource(R.drawable.map_aty_charge_full);
                            } else {
                                image_battery.setImageResource(R.drawable.map_aty_charging);
                            }
                        } else {
                            setBatteryImage(batteryCap);
                        }
                        // The battery level is also saved per device here, unlike in the property
                        // receiver.
                        SpUtils.saveInt(context, physicalDeviceId + "batteryCap", batteryCap);
                        break;
                    // A 1-byte reply whose value is read as the new mode. It rebuilds the flags
                    // from that byte alone, so battery, error and clock are left untouched.
                    case 0x46:
                        byte[] flag = acDeviceMsg.getContent();
                        if (flag == null) {
                            return;
                        }
                        if (flag.length != 1) {
                            return;
                        }
                        clearAll();
                        if (flag[0] == 0x06) {
                            tv_state.setText(getString(R.string.map_aty_plan_mode));
                            isStart = true;
                        } else if (flag[0] == 0x05) {
                            tv_state.setText(getString(R.string.map_aty_keyPoint_mode));
                            isKeyPoint = true;
                        } else if (flag[0] == 0x08) {
                            tv_state.setText(getString(R.string.map_aty_recharge_mode));
                            isRecharge = true;
                        } else if (flag[0] == 0x02) {
                            tv_state.setText(getString(R.string.map_aty_standby_mode));
                            isStandBy = true;
                        } else if (flag[0] == 0x03) {
                            tv_state.setText(getString(R.string.map_aty_random));
                            isStart = true;
                            isRandom = true;
                        } else if (flag[0] == 0x09) {
                            tv_state.setText(getString(R.string.map_aty_charge));
                            isCharging = true;
                            // Only in this branch does charging also raise a toast.
                            ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                        } else if (flag[0] == 0x0A) {
                            tv_state.setText(getString(R.string.map_aty_remote));
                            isRemote = true;
                        } else if (flag[0] == 4) {
                            tv_state.setText(getString(R.string.map_aty_alongwall));
                            isAlongWall = true;
                            isStart = true;
                        }
                        // Releases the lock that clickTab set, now that the device has answered.
                        setAllClickable();
                        break;
                }

                /*-------判断工作状态---------*/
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
                // setControl runs on every reply here, even with the control popup open, whereas
                // the receiver skips it in that case.
                initStates();
                setControl();
            }

            @Override
            public void error(ACException e) {
                // On failure the error code is shown as a toast, and the tab lock, if held, is
                // released so the user can try again.
                ToastUtils.showErrorToast(context, e.getErrorCode());
                if (isClickTab) {
                    isClickTab = false;
                    setAllClickable();
                }
            }
        });
    }

    /*-------------------上传设置时区--------------------*/
    public void sendToDevice_ClockInfo(ACDeviceMsg msg, final String physicalDeviceId) {
        // A valid reply has 50 bytes, read as ten 5-byte entries. The clock icon is shown in color
        // if the second byte of any entry is nonzero (for example content[6] in the second entry)
        // and gray otherwise.
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg acDeviceMsg) {
                if (isStopped) {
                    return;
                }
                byte[] content = acDeviceMsg.getContent();
                if (content != null && content.length == 50) {
                    for (int i = 0; i < content.length; i++) {
                        if (i % 5 == 0 && content[i + 1] != 0) {
                            // The clock icon appears only when the battery icon is visible, which
                            // keeps the two icons together.
                            if (image_battery.getVisibility() == View.VISIBLE) {
                                image_clock.setImageResource(R.drawable.map_aty_clock);
                                image_clock.setVisibility(View.VISIBLE);
                            }
                            // Whatever the schedule, the device clock is then set to the phone's
                            // current time with code 0x4C; returning here ends the scan at the
                            // first active entry, so the time is sent only once.
                            ACDeviceMsg msg_setCurTime = new ACDeviceMsg(0x4C, TimeUtil.getTimeBytes());
                            sendToDevice_CurTime(msg_setCurTime, physicalDeviceId);
                            return;
                        }
                    }
                }
                if (image_battery.getVisibility() == View.VISIBLE) {
                    image_clock.setImageResource(R.drawable.map_aty_clock_gray);
                    image_clock.setVisibility(View.VISIBLE);
                }
                ACDeviceMsg msg_setCurTime = new ACDeviceMsg(0x4C, TimeUtil.getTimeBytes());
                sendToDevice_CurTime(msg_setCurTime, physicalDeviceId);

            }

            @Override
            public void error(ACException e) {
                // On failure the icon falls back to gray and no time is sent.
                if (image_battery.getVisibility() == View.VISIBLE) {
                    image_clock.setImageResource(R.drawable.map_aty_clock_gray);
                    image_clock.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Both callbacks are empty, so neither success nor failure changes the screen.
     */
    public void sendToDevice_CurTime(ACDeviceMsg msg, String physicalId) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg acDeviceMsg) {

            }

            @Override
            public void error(ACException e) {

            }
        });
    }

    /*----------------提示结束，恢复状态显示------------------*/
    public void initStates() {
        // Paints the tabs from the current flags, and the start tab reads stop while the device is
        // started. When it is not started, area and time revert to dashes; the comparison avoids
        // resetting text that already shows them.
        tv_start.setText(getString(isStart ? R.string.map_aty_stop_clean : R.string.map_aty_start_clean));
        image_start.setSelected(isStart);
        tv_start.setSelected(isStart);
        image_recharge.setSelected(isRecharge);
        tv_recharge.setSelected(isRecharge);
        image_keyPoint.setSelected(isKeyPoint);
        tv_keyPoint.setSelected(isKeyPoint);
        if (!isStart && !tv_area.getText().equals("——")) {
            tv_area.setText("——");
            tv_time.setText("——");
        }
    }

    /**
     * A new content view is inflated on every call, so the error text always matches the given
     * code. The popup spans the full width below anchorView, ignores outside touches and is not
     * focusable, so back presses reach onBackPressed, which dismisses it.
     */
    private void showErrorPopup(int e) {
        View view = LayoutInflater.from(context).inflate(R.layout.popup_error, null);
        initErrorPopup(e, view);
        popWnd_error.setBackgroundDrawable(new ColorDrawable(0));
        popWnd_error.setContentView(view);
        popWnd_error.setOutsideTouchable(false);
        popWnd_error.setFocusable(false);
        popWnd_error.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        popWnd_error.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popWnd_error.showAsDropDown(anchorView);
    }

    /*--------------------错误提示--------------------*/
    public void initErrorPopup(int e, View view) {
        TextView tv_error = (TextView) view.findViewById(R.id.tv_error);
        ImageView image_delete = (ImageView) view.findViewById(R.id.image_delete);
        // DeviceUtils turns the numeric error code into the text shown.
        DeviceUtils.setErroeText(context, e, tv_error);
        image_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popWnd_error != null)
                    popWnd_error.dismiss();
            }
        });
    }

    /**
     * Swaps the animation for the map. resetAll clears every animation flag so that a later
     * showGif always reloads, and isShowMap then records that the map is showing.
     */
    public void showMap() {
        image_gif.setVisibility(View.GONE);
        canvasView.setVisibility(View.VISIBLE);
        resetAll();
        isShowMap = true;
    }

    /**
     * Hides the map, clears all view flags through resetAll, then marks and loads the one selected
     * animation; an unknown flag leaves the GIF view visible with its previous image and every
     * flag false.
     */
    public void showGif(int flag) {
        canvasView.setVisibility(View.GONE);
        image_gif.setVisibility(View.VISIBLE);
        resetAll();
        switch (flag) {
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

    /**
     * Besides the view flags, this also clears isSleeping, which setControl reads; both update
     * paths call setControl after showGif or showMap.
     */
    public void resetAll() {
        isKeyPointGif = false;
        isRechargeGif = false;
        isStandbyGif = false;
        isRandomGif = false;
        isAlongWallGif = false;
        isShowMap = false;
        isSleeping = false;
    }

    /*--------------------状态按钮holder------------------------*/
    public void setControlStatus(boolean b) {
        // The icon and clickability always change together, so the button never looks enabled
        // while ignoring taps.
        image_control.setImageResource(b ? R.drawable.map_aty_dir_clickable : R.drawable.map_aty_dir_unclickable);
        image_control.setClickable(b);
    }

    /*---------------------状态控制-----------------------*/
    public void setControl() {
        // The control button is enabled only in standby or remote mode with no busy or error flag
        // set; in any other combination, offline for example, it keeps its current state.
        if (isError || isRecharge || isKeyPoint || isStart || isSleeping || isCharging) {
            setControlStatus(false);
        } else {
            if (isStandBy || isRemote) {
                setControlStatus(true);
            }
        }
    }

    /*---------------状态不可点击控制---------------------*/
    public void setAllClickable() {
        // Only the three mode tabs are toggled; the back, settings, clock and control views keep
        // their own state.
        tab_start.setClickable(true);
        tab_keyPoint.setClickable(true);
        tab_recharge.setClickable(true);

    }

    public void setAllUnClickable() {
        tab_start.setClickable(false);
        tab_keyPoint.setClickable(false);
        tab_recharge.setClickable(false);
    }

    public void hidePopControl() {
        // Closes the control popup once the device is cleaning, docking or in key-point mode; the
        // popup's dismiss listener then updates the control button.
        if (isStart || isKeyPoint || isRecharge) {
            if (popWnd_control != null && popWnd_control.isShowing()) {
                popWnd_control.dismiss();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Set first, so any device reply or push that arrives after this point returns early.
        isStopped = true;
        if (popWnd_error != null && popWnd_error.isShowing()) {
            popWnd_error.dismiss();
        }
        // Clears the field; the receiver's own isStopped check guards any push that still reaches
        // it.
        if (myPropertyReceiver != null) {
            myPropertyReceiver = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open error popup, which is not focusable and so cannot take the key
        // itself; only a second press leaves the screen.
        if (popWnd_error != null && popWnd_error.isShowing()) {
            popWnd_error.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the EventBus subscription made in onCreate; the isRegistered check prevents
        // unregistering twice.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }


}
