/*
 * Shows a cleaning device's live status and lets the user switch its work mode from three tabs, a
 * remote-control popup, a clock screen and a settings screen. Status reaches the screen by two
 * paths: JSON property pushes parsed into PropertyInfo, and replies to direct device messages
 * handled in sendToDevice_WorkStatus. Both paths call clearAll, set the mode flags that match the
 * reported work status, and then redraw through initStates and setControlStatus. onResume sends
 * the status and clock queries and subscribes to pushes, while onStop sets isStoped so that late
 * callbacks are dropped. A tab click sends one mode-change message and disables all tabs until a
 * reply or an error arrives.
 */
package com.brarerex.brarerexX901.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.brarerex.brarerexX901.ui.PopupWindowWithMask;
import com.brarerex.brarerexX901.utils.DeviceUtils;
import com.brarerex.brarerexX901.utils.DisplayUtil;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.SpUtils;
import com.brarerex.brarerexX901.utils.TimeUtil;
import com.brarerex.brarerexX901.utils.ToastUtils;

public class MapActivity_786 extends BaseActivity implements View.OnClickListener {
    private final String TAG = MapActivity_786.class.getSimpleName();
    /**
     * Flags for the device's last reported state. clearAll resets all of them except isStoped and
     * isClickTab. isStoped is set in onStop and cleared in onResume, and isClickTab marks that a
     * tab request is waiting for its reply.
     */
    private boolean isRandom, isStoped, isMaxMode, isStandBy, isStart, isKeyPoint, isRecharge, isClickTab, isRemote, isCharging, isError, isAlongWall;
    private PopupWindow popWnd_error;
    private Context context;
    private RelativeLayout relativeLayout;
    private ImageView image_gif, image_battery, image_back, image_setting, image_clock, image_recharge, image_keyPoint, image_start, image_control;
    private TextView tv_state, tv_area, tv_time, tv_start, tv_recharge, tv_keyPoint;
    private IntentFilter filter;
    private MyReceiver receiver;
    /**
     * The action MyReceiver listens for; a matching broadcast must carry int extras workTime and
     * cleanArea.
     */
    public static final String INTENT_ACTION = "com.example.MapActivity";
    private Intent intent_clock;
    private PopupWindow popWnd_control;
    /**
     * Last battery level from either status path. It picks the battery icon and triggers the
     * low-battery warning in clickTab.
     */
    private int batteryCap;
    private String physicalDeviceId;
    private long deviceId;
    private String subdomain;
    /**
     * Makes the broadcast receiver register at most once per onResume/onStop pair, so
     * unregisterReceiver is only called on a registered receiver.
     */
    private boolean registerTag;
    private View anchorView;
    private RelativeLayout tab_start, tab_recharge, tab_keyPoint;
    private ACDeviceDataMgr.PropertyReceiver myPropertyReceiver;
    /**
     * One message object is reused for every mode-change request. Its code is set once to 0x46 and
     * each click only replaces its one-byte content, so replies come back through the 0x46 branch
     * of sendToDevice_WorkStatus.
     */
    private ACDeviceMsg msg_workMode;
    private LinearLayout line_state;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        // Must run before initView, because the control popup is built with physicalDeviceId and
        // subdomain, and context is first assigned here.
        getDeviceInfo();
        initView();
        initReceiver();
        // Runs after initView, since it uses the views and zoomed icons created there.
        setListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before the requests below, so their replies and any pushes are not discarded.
        isStoped = false;
        // Builds a fresh property receiver each time the screen resumes, because onStop drops the
        // previous reference.
        initPropertyReceiver();
        getClockInfo();
        getWorkStatus();
        registerPropertyReceiver();

        // registerTag keeps a second onResume from registering the same receiver twice.
        if (!registerTag) {
            registerTag = true;
            registerReceiver(receiver, filter);
        }

    }

    public void initPropertyReceiver() {
        myPropertyReceiver = new ACDeviceDataMgr.PropertyReceiver() {
            @Override
            public void onPropertyReceive(String s, long l, String msg) {
                // Pushes that arrive after onStop are ignored, so hidden views are not updated.
                if (isStoped) {
                    return;
                }
                Gson gson = new Gson();
                // Gson returns null for null or empty input, so such a push is skipped without
                // touching the current state.
                PropertyInfo info = gson.fromJson(msg, PropertyInfo.class);
                if (null == info) {
                    return;
                }


                // Every flag is reset first, so only the flags for the newly reported pattern end
                // up true.
                clearAll();

                int errorInfo = info.getError_info();
                // A nonzero error code shows the popup only when it is not already open, so
                // repeated pushes with the error do not re-inflate it. A zero code closes any open
                // popup.
                if (errorInfo != 0) {
                    isError = true;
                    if (popWnd_error != null && !popWnd_error.isShowing()) {
                        showErrorPopup(errorInfo);
                    }
                } else {
                    if (popWnd_error != null && popWnd_error.isShowing()) {
                        popWnd_error.dismiss();
                    }
                }

                int workPattern = info.getWork_pattern();
                MyLog.e(TAG, "initPropertyReceiver  onPropertyReceive workPattern = " + workPattern);

                // Values with no case here, such as 7, leave the status text unchanged while all
                // mode flags stay false after clearAll.
                switch (workPattern) {
                    case 0:
                        tv_state.setText(getString(R.string.map_aty_offline));
                        break;
                    case 1:
                        tv_state.setText(getString(R.string.map_aty_sleep_));
                        break;

                    case 2:
                        isStandBy = true;
                        // isError was set just above from the same push, so standby with an error
                        // shows the error label instead of standby.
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

                int vacuumCleaning = info.getVacuum_cleaning();
                batteryCap = info.getBattery_level();

                // Any positive vacuum_cleaning value counts as max mode. For example 2 gives true,
                // and 0 or a negative value gives false.
                isMaxMode = vacuumCleaning > 0;

                // While charging, a level of 98 or more shows the full icon and 97 shows the
                // charging icon. Otherwise DisplayUtil picks the level icon.
                if (isCharging) {
                    if (batteryCap >= 98) {
                        image_battery.setImageResource(R.drawable.map_aty_charge_full);
                    } else {
                        image_battery.setImageResource(R.drawable.map_aty_charging);
                    }
                } else {
                    setBatteryImage(batteryCap);
                }

                // Redraws tab selection and labels from the flags set above, and resets area and
                // time to dashes.
                initStates();

                // The control button is only updated while its popup is closed. If the popup is
                // open, its dismiss listener applies the same rule when it closes.
                if (popWnd_control != null && !popWnd_control.isShowing()) {
                    setControlStatus(isStandBy || isRemote);
                }

                // Closes the control popup once the device reports cleaning, key-point mode or
                // recharging.
                hidePopControl();


            }
        };
    }

    private void registerPropertyReceiver() {
        // The receiver is registered only after the subscription succeeds. If subscribing fails,
        // nothing is registered and no pushes are handled until the next onResume.
        AC.deviceDataMgr().subscribeProperty(subdomain, deviceId,
                new VoidCallback() {
                          @Override
                          public void success() {
                              AC.deviceDataMgr().registerPropertyReceiver(myPropertyReceiver);

                          }

                          @Override
                          public void error(ACException e) {
                          }
                      }
        );
    }

    private void getWorkStatus() {
        // Status query with a single zero byte as content. Its reply is decoded by the 0x41 branch
        // in sendToDevice_WorkStatus.
        byte[] content = new byte[1];
        ACDeviceMsg msg = new ACDeviceMsg(0x41, content);
        sendToDevice_WorkStatus(msg, physicalDeviceId);
    }

    public void getClockInfo() {
        // Clock query with a single zero byte as content. The reply is read by
        // sendToDevice_ClockInfo, which then sends the time sync.
        byte[] content = new byte[1];
        ACDeviceMsg msg = new ACDeviceMsg(0x42, content);
        sendToDevice_ClockInfo(msg, physicalDeviceId);
    }

    private void getDeviceInfo() {
        context = this;
        // Device identifiers saved under these keys by SpUtils. Every request and subscription on
        // this screen uses them.
        physicalDeviceId = SpUtils.getSpString(context, "physicalDeviceId");
        subdomain = SpUtils.getSpString(context, "subdomain");
        deviceId = SpUtils.getLong(context, "deviceId");
        msg_workMode = new ACDeviceMsg();
        msg_workMode.setCode(0x46);
    }

    public void initReceiver() {
        receiver = new MyReceiver();
        filter = new IntentFilter();
        filter.addAction(INTENT_ACTION);

    }

    private void initView() {
        initTitle();
        // Created empty here. showErrorPopup inflates and sets fresh content each time it opens.
        popWnd_error = new PopupWindow(context);
        line_state = (LinearLayout) findViewById(R.id.line_state);
        line_state.setVisibility(View.GONE);
        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        image_gif = (ImageView) findViewById(R.id.image_gif);
        // Glide loads the drawable resource asynchronously into image_gif.
        Glide.with(this).load(R.drawable.map_bg).into(image_gif);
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
        // The control popup receives the root layout and the device identifiers.
        popWnd_control = new PopupWindowWithMask(context, relativeLayout, physicalDeviceId, subdomain);
        // When the control popup closes, the button is re-enabled or disabled from the current
        // standby and remote flags, since opening it had disabled the button.
        popWnd_control.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setControlStatus(isStandBy || isRemote);
            }
        });

        initZoom();
    }

    private void initTitle() {
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        // The model label is passed as the format argument of the title string.
        tv_title.setText(getString(R.string.map_aty_title, "X786"));
    }

    public void initZoom() {
        // These icons come from DisplayUtil zoom helpers rather than findViewById, and
        // image_battery must exist before any status reply reads its visibility.
        image_battery = DisplayUtil.initRightZoom(context, relativeLayout, R.id.image_battery);
        image_battery.setImageResource(R.drawable.map_aty_battery4);
        image_clock = DisplayUtil.initRightZoom(context, relativeLayout, R.id.image_clock);
        image_clock.setImageResource(R.drawable.map_aty_clock_gray_);
        image_control = DisplayUtil.initLeftZoom(context, relativeLayout, R.id.image_control, R.drawable.remote_gray);
        // The control button starts disabled until a status report shows standby or remote mode.
        setControlStatus(false);
    }

    private void setListener() {
        image_back.setOnClickListener(this);
        image_setting.setOnClickListener(this);
        tab_start.setOnClickListener(this);
        tab_recharge.setOnClickListener(this);
        tab_keyPoint.setOnClickListener(this);

        // The battery icon gets no listener. Only these five views and the two zoomed icons react
        // to clicks.
        image_control.setOnClickListener(this);
        image_clock.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;

            case R.id.image_clock:
                intent_clock = new Intent(this, ClockingActivity_780_.class);
                startActivity(intent_clock);
                break;

            case R.id.image_control:
                // The button is disabled while the popup is open, and the popup's dismiss listener
                // re-evaluates it on close.
                if (popWnd_control != null) {
                    setControlStatus(false);
                    popWnd_control.showAtLocation(relativeLayout, Gravity.CENTER, 0, 0);
                }


                break;

            case R.id.image_setting:
                Intent intent_setting = new Intent(context, SettingActivity_786.class);
                startActivity(intent_setting);
                break;
            case R.id.tab_keyPoint:
                // For subdomain "ilifex786" only, key-point mode is refused while the device is
                // recharging.
                if (isRecharge && subdomain.equals("ilifex786")) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_can_not_execute));
                    return;
                }

                // Key-point and recharge requests are refused while charging. The start tab has no
                // such check.
                if (isCharging) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                    return;
                }
                clickTab(R.id.tab_keyPoint);
                break;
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


    private void showErrorPopup(int errorData) {
        // A new view is inflated on every call, so the text always matches errorData.
        View popupView = LayoutInflater.from(context).inflate(R.layout.popup_error, null);
        initErrorPopup(errorData, popupView);
        popWnd_error.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        popWnd_error.setContentView(popupView);
        popWnd_error.setOutsideTouchable(false);
        // Not focusable, so the back key still reaches onBackPressed, which closes this popup
        // before leaving the screen.
        popWnd_error.setFocusable(false);
        popWnd_error.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popWnd_error.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Drops down below anchorView at full screen width.
        popWnd_error.showAsDropDown(anchorView);

    }

    public void initErrorPopup(int errorCode, View popupView) {
        TextView tv_error = (TextView) popupView.findViewById(R.id.tv_error);
        ImageView image_delete = (ImageView) popupView.findViewById(R.id.image_delete);
        // DeviceUtils turns the numeric error code into the text shown.
        DeviceUtils.setErroeText(context, errorCode, tv_error);

        // The close icon only hides the popup. The next push or status reply with a nonzero error
        // will show it again.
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
     * Deselects all tab views as well as clearing the flags. initStates reselects them from the
     * new flags.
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
        isError = false;
        isAlongWall = false;

    }

    /**
     * Each tab toggles. When its mode is not active, the tab's mode value is sent, and when it is
     * active, 2 is sent, which is the standby value in the status mapping. For example, tapping
     * key point while isKeyPoint is false sends 5, and tapping again after the device reports 5
     * sends 2.
     */
    private void clickTab(int tabId) {
        switch (tabId) {
            case R.id.tab_keyPoint:
                if (!isKeyPoint) {
                    msg_workMode.setContent(new byte[]{5});
                } else {
                    msg_workMode.setContent(new byte[]{2});
                }
                sendToDevice_WorkStatus(msg_workMode, physicalDeviceId);

                break;
            case R.id.tab_recharge:
                if (!isRecharge) {
                    msg_workMode.setContent(new byte[]{8});
                } else {
                    msg_workMode.setContent(new byte[]{2});
                }
                sendToDevice_WorkStatus(msg_workMode, physicalDeviceId);
                break;
            case R.id.tab_start:
                if (!isStart) {

                    // A level from 1 to 6 shows a warning but the request is still sent. A level
                    // of 0 shows no warning.
                    if (batteryCap > 0 && batteryCap <= 6) {
                        ToastUtils.showToast(context, getString(R.string.low_battery));
                    }

                    // Per-device preference stored under physicalDeviceId followed by "workMode".
                    // A stored 100 lets the subdomain choose between 6 and 3. If no branch
                    // matches, the message keeps the content from the previous send.
                    int workMode = SpUtils.getInt(context, physicalDeviceId + "workMode");
                    if (workMode == 100) {
                        if (DeviceUtils.is430Or780or800or900(subdomain)) {
                            msg_workMode.setContent(new byte[]{6});
                        } else if (DeviceUtils.is782oR785(subdomain)) {
                            msg_workMode.setContent(new byte[]{3});
                        }
                    } else if (workMode == 6) {
                        msg_workMode.setContent(new byte[]{6});
                    } else if (workMode == 3) {
                        msg_workMode.setContent(new byte[]{3});
                    }
                } else {
                    msg_workMode.setContent(new byte[]{2});
                }
                sendToDevice_WorkStatus(msg_workMode, physicalDeviceId);
                break;
        }
        // Tabs stay disabled until a 0x46 reply, a failed send, or a reply arriving after onStop
        // re-enables them.
        isClickTab = true;
        setAllUnClickable();
    }





    // 电池电量的信息
    public void setBatteryImage(int battery) {
        // Delegates the level-to-icon choice to DisplayUtil.
        DisplayUtil.setBatteryImage(battery, image_battery);
    }


    public void sendToDevice_WorkStatus(ACDeviceMsg message, String physicalDeviceId) {
        // Status queries and mode changes both go through here, and the reply is dispatched on the
        // code of the returned message rather than the one sent.
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, message, 2, new PayloadCallback<ACDeviceMsg>() {

            @Override
            public void success(ACDeviceMsg output) {
                // After onStop, the only work done is re-enabling tabs left disabled by a pending
                // click.
                if (isStoped) {
                    if (isClickTab) {
                        isClickTab = false;
                        setAllClickable();
                    }
                    return;
                }

                switch (output.getCode()) {
                    case 0x41:
                        byte[] content2 = output.getContent();
                        // A status reply must be exactly 9 bytes. Any other length is ignored,
                        // leaving flags and views as they were.
                        if (content2 == null || content2.length != 9) {
                            return;
                        }
                        clearAll();

                        // Masking reads the byte as unsigned, so a raw byte of -56 becomes error
                        // code 200 rather than a negative number.
                        int errorData = content2[8] & 0xff;
                        if (errorData != 0) {
                            isError = true;
                            if (popWnd_error != null && !popWnd_error.isShowing()) {
                                showErrorPopup(errorData);
                            }
                        } else {
                            if (popWnd_error != null && popWnd_error.isShowing()) {
                                popWnd_error.dismiss();
                            }
                        }

                        byte workStatus = content2[0];

                        if (workStatus == 0x00) {
                            tv_state.setText(getString(R.string.map_aty_offline));
                        } else if (workStatus == 0x01) {
                            tv_state.setText(getString(R.string.map_aty_sleep));
                        } else if (workStatus == 0x02) {
                            if (isError) {
                                tv_state.setText(getString(R.string.map_aty_device_error));
                            } else {
                                tv_state.setText(getString(R.string.map_aty_standby_mode));
                            }
                            isStandBy = true;
                        } else if (workStatus == 0x03) {
                            tv_state.setText(getString(R.string.map_aty_random));
                            isStart = true;
                            isRandom = true;
                        } else if (workStatus == 0x04) {
                            tv_state.setText(getString(R.string.map_aty_alongwall));
                            isAlongWall = true;
                            isStart = true;
                        } else if (workStatus == 0x05) {
                            isKeyPoint = true;
                            tv_state.setText(getString(R.string.map_aty_keyPoint_mode));
                        } else if (workStatus == 0x06) {
                            isStart = true;
                            tv_state.setText(getString(R.string.map_aty_plan_mode));
                        } else if (workStatus == 0x08) {
                            isRecharge = true;
                            tv_state.setText(getString(R.string.map_aty_recharge_mode));
                        } else if (workStatus == 0x09) {
                            tv_state.setText(getString(R.string.map_aty_charge));
                            isCharging = true;
                        } else if (workStatus == 0x0A) {
                            tv_state.setText(getString(R.string.map_aty_remote));
                            isRemote = true;
                        } else if (workStatus == 0x0B) {
                            tv_state.setText(getString(R.string.map_aty_find));
                        }


                        // Byte 4 is saved under physicalDeviceId followed by "mopForce".
                        SpUtils.saveInt(context, physicalDeviceId + "mopForce", content2[4]);

                        // Byte 3 above zero means max mode, and byte 5 is the battery level.
                        isMaxMode = content2[3] > 0;
                        batteryCap = content2[5];

                        if (isCharging) {
                            if (batteryCap >= 98) {
                                image_battery.setImageResource(R.drawable.map_aty_charge_full);
                            } else {
                                image_battery.setImageResource(R.drawable.map_aty_charging);
                            }
                        } else {
                            setBatteryImage(batteryCap);
                        }

                        // The level is saved under physicalDeviceId followed by "batteryCap".
                        SpUtils.saveInt(context, physicalDeviceId + "batteryCap", batteryCap);


                        break;
                    case 0x46:
                        // A mode-change reply is one byte holding the resulting work status,
                        // mapped with the same values as the status reply.
                        byte[] content1 = output.getContent();
                        if (content1 == null || content1.length != 1) {
                            return;
                        }
                        clearAll();
                        byte b_workStatus = content1[0];
                        MyLog.e(TAG, "sendToDevice_WorkStatus success workStatus = " + b_workStatus);
                        if (b_workStatus == 0x06) {
                            tv_state.setText(getString(R.string.map_aty_plan_mode));
                            isStart = true;
                        } else if (b_workStatus == 0x05) {
                            tv_state.setText(getString(R.string.map_aty_keyPoint_mode));
                            isKeyPoint = true;
                        } else if (b_workStatus == 0x08) {
                            tv_state.setText(getString(R.string.map_aty_recharge_mode));
                            isRecharge = true;
                        } else if (b_workStatus == 0x02) {
                            tv_state.setText(getString(R.string.map_aty_standby_mode));
                            isStandBy = true;
                        } else if (b_workStatus == 0x03) {
                            tv_state.setText(getString(R.string.map_aty_random));
                            isStart = true;
                            isRandom = true;
                        } else if (b_workStatus == 0x09) {
                            tv_state.setText(getString(R.string.map_aty_charge));
                            isCharging = true;
                            // Reaching charging through a mode change also shows the charging
                            // toast.
                            ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                        } else if (b_workStatus == 0x0A) {
                            tv_state.setText(getString(R.string.map_aty_remote));
                            isRemote = true;
                        } else if (b_workStatus == 0x04) {
                            tv_state.setText(getString(R.string.map_aty_alongwall));
                            isAlongWall = true;
                            isStart = true;
                        }

                        // Re-enables the tabs disabled by clickTab.
                        setAllClickable();
                        break;
                }

                // Runs for both branches and for unknown codes, redrawing from whatever the flags
                // now hold.
                initStates();

                setControlStatus(isStandBy || isRemote);
            }

            @Override
            public void error(ACException e) {
                // On failure, an error toast is shown, and tabs disabled by a click are re-enabled
                // so the user can try again.
                ToastUtils.showErrorToast(context, e.getErrorCode());
                if (isClickTab) {
                    isClickTab = false;
                    setAllClickable();
                }

            }
        });
    }

    public void sendToDevice_ClockInfo(ACDeviceMsg message, String physicalDeviceId) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, message, 2, new PayloadCallback<ACDeviceMsg>() {

            @Override
            public void success(ACDeviceMsg output) {
                if (isStoped) {
                    return;
                }
                byte[] content = output.getContent();
                // A 50-byte reply is read as ten 5-byte records. The record at offset i is active
                // when its second byte, content[i + 1], is nonzero. The last record starts at 45
                // and checks content[46], so the index stays in range.
                if (content != null && content.length == 50) {

                    for (int i = 0; i < content.length; i++) {
                        if (i % 5 == 0 && content[i + 1] != 0) {
                            // is clock
                            if (image_battery.getVisibility() == View.VISIBLE) {
                                image_clock.setImageResource(R.drawable.map_aty_clock_);
                                image_clock.setVisibility(View.VISIBLE);
                            }

                            // 同步时间
                            byte[] contentTime = TimeUtil.getTimeBytes();
                            ACDeviceMsg message = new ACDeviceMsg(0x4C, contentTime);
                            sendToDevice_CurTime(message, physicalDeviceId);
                            return;
                        }
                    }
                }

                // With no active record, or a reply of the wrong length, the gray icon is set and
                // the time is still sent.
                if (image_battery.getVisibility() == View.VISIBLE) {
                    image_clock.setImageResource(R.drawable.map_aty_clock_gray_);
                    image_clock.setVisibility(View.VISIBLE);
                }
                // 同步时间
                byte[] contentTime = TimeUtil.getTimeBytes();
                ACDeviceMsg message = new ACDeviceMsg(0x4C, contentTime);
                sendToDevice_CurTime(message, physicalDeviceId);
            }

            @Override
            public void error(ACException e) {
                // A failed clock query sets the gray icon and sends no time sync.
                if (image_battery.getVisibility() == View.VISIBLE) {
                    image_clock.setImageResource(R.drawable.map_aty_clock_gray_);
                    image_clock.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void sendToDevice_CurTime(ACDeviceMsg message, String physicalDeviceId) {
        // The time sync does not handle its reply or its errors.
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, message, 2, new PayloadCallback<ACDeviceMsg>() {

            @Override
            public void success(ACDeviceMsg output) {
            }

            @Override
            public void error(ACException e) {
            }
        });
    }

    /**
     * Shows worked time and cleaned area from broadcasts carrying INTENT_ACTION.
     */
    public class MyReceiver extends BroadcastReceiver {
        int workTime;
        int cleanArea;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Values are shown only while a non-random start mode is active. Otherwise the dashes
            // set by initStates remain.
            if (!isStart || isRandom) {
                return;
            }

            workTime = intent.getIntExtra("workTime", 0);
            cleanArea = intent.getIntExtra("cleanArea", 0);

            // cleanArea is divided as a double, so 1234 shows 12.34㎡. workTime uses integer
            // division, so 125 shows 2min.
            tv_area.setText((double) cleanArea / 100 + "㎡");
            tv_time.setText(workTime / 60 + "min");

        }

    }

    public void initStates() {
        // The start tab reads as stop while any start mode (random, along-wall or plan) is active.
        tv_start.setText(getString(isStart ? R.string.map_aty_stop_clean : R.string.map_aty_start_clean));
        image_start.setSelected(isStart);
        tv_start.setSelected(isStart);
        image_recharge.setSelected(isRecharge);
        tv_recharge.setSelected(isRecharge);
        image_keyPoint.setSelected(isKeyPoint);
        tv_keyPoint.setSelected(isKeyPoint);
        // Area and time go back to dashes on every status update until the next broadcast refills
        // them.
        tv_area.setText("——");
        tv_time.setText("——");
    }

    public void setControlStatus(boolean clickable) {
        // The icon and clickability always change together, so a disabled button also looks
        // disabled.
        image_control.setImageResource(clickable ? R.drawable.map_aty_dir_clickable_ : R.drawable.map_aty_dir_unclickable_);
        image_control.setClickable(clickable);
    }

    public void setAllClickable() {
        // Only the three mode tabs are affected, not the back, settings, clock or control buttons.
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
        // Only these three modes close the control popup. Standby and remote leave it open.
        if (isStart || isKeyPoint || isRecharge) {
            if (popWnd_control != null && popWnd_control.isShowing()) {
                popWnd_control.dismiss();
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Set first, so device callbacks still in flight are dropped once the screen is hidden.
        isStoped = true;
        if (registerTag) {
            registerTag = false;
            unregisterReceiver(receiver);
        }

        if (popWnd_error != null && popWnd_error.isShowing()) {
            popWnd_error.dismiss();
        }
        // Only the reference is dropped, and onResume builds a new receiver.
        if (myPropertyReceiver != null) {
            myPropertyReceiver = null;
        }

    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open error popup, and the next one leaves the screen.
        if (popWnd_error != null && popWnd_error.isShowing()) {
            popWnd_error.dismiss();
        } else {
            super.onBackPressed();
        }
    }


}
