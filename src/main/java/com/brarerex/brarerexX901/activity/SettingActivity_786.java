/*
 * Settings screen for one robot, identified by the physical ID, subdomain, numeric ID and owner
 * read from SpUtils preferences. onCreate binds the views and loads the saved name and mode.
 * onResume queries the device status with message code 65 and builds a property receiver, which
 * registerMsg attaches once the window gains focus and the subscription succeeds. Three sources
 * write the shared isMaxMode and mopForce fields and then call initStatus, which saves them per
 * device and refreshes the suction and water-level views: the status reply, pushed properties and
 * code 72 command replies. Clicks either send device messages through sendToDeviceWithOption
 * behind one loading dialog, or hand off to SettingUtils and other screens.
 */
package com.brarerex.brarerexX901.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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
import com.brarerex.brarerexX901.utils.DeviceUtils;
import com.brarerex.brarerexX901.utils.DialogUtils;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.RobotReNameUtils;
import com.brarerex.brarerexX901.utils.SettingUtils;
import com.brarerex.brarerexX901.utils.SpUtils;
import com.brarerex.brarerexX901.utils.ToastUtils;
import com.brarerex.brarerexX901.utils.UserUtils;

/**
 * 设置界面
 */
public class SettingActivity_786 extends BaseActivity implements View.OnClickListener {
    private RelativeLayout rl_voice;
    private TextView tv_voice_switch;
    private RelativeLayout rl_light;
    private TextView tv_light_switch;
    private RelativeLayout rl_suction;
    private RelativeLayout rl_facReset;
    private RelativeLayout rl_consume;
    private TextView tv_suction_switch;
    private RelativeLayout rl_task;
    private Intent intent_clock;
    private ImageView image_back;
    private TextView tv_clean_mode;
    private RelativeLayout rl_cleanMode;
    private boolean isVoiceOn;
    private boolean isLightOn;
    private long owner;
    private long deviceId;
    private long userId;
    private RelativeLayout rl_robotName;
    private TextView tv_devName;
    private RelativeLayout rl_findRobot;
    private RelativeLayout rl_history;
    private RelativeLayout rl_water_control;
    private LinearLayout radioGroup;
    private LinearLayout ll_water;
    private RelativeLayout rl_soft;
    private RelativeLayout rl_standard;
    private RelativeLayout rl_strong;
    private ImageView image_soft;
    private ImageView image_standard;
    private ImageView image_strong;
    private TextView tv_water;
    /**
     * Whether the device's current work pattern allows a suction change, as decided by
     * DeviceUtils.canChange. The status query and pushed properties both set it, and the suction
     * toggle checks it before sending anything.
     */
    private boolean canChange;
    /**
     * Current suction state, true only when the device reported 1. The suction toggle and the
     * three water-level buttons both read it, so changing the water level keeps the present
     * suction.
     */
    private boolean isMaxMode;
    /**
     * Water level last reported by the device. initStatus maps 0, 1 and 2 to soft, standard and
     * strong.
     */
    private int mopForce;
    private String subdomain;
    private TextView textView1;
    private Context context;
    private Dialog dialog;
    private String devName;
    private TextView tv_timer;
    private String physicalDeviceId;
    private AlertDialog alertDialog;
    /**
     * Static reference to the most recently created screen, set in onCreate and passed to
     * SettingUtils.resetFactory.
     */
    public static SettingActivity_786 instance;
    private RelativeLayout rl_ota;
    /**
     * Set in onStop and cleared in onResume. Pushed properties and command replies check it and
     * skip view updates while the screen is stopped.
     */
    private boolean isStopped;
    private View water_control_line;
    private View history_line;
    private View ota_update_line;
    private int workMode;
    private TextView tv_mode;
    private ImageView image_plan;
    private ImageView image_random;
    private RelativeLayout rl_plan;
    private RelativeLayout rl_random;
    private EditText et_name;
    private int index;
    private TextView consume_condition;
    private RelativeLayout rl_mode;
    private final String TAG = SettingActivity_786.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        instance = this;
        // initView must run before getDeviceInfo, because it assigns context and the views that
        // getDeviceInfo reads and writes.
        initView();
        getDeviceInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before the status query so that replies arriving while the screen is visible
        // still update the views.
        isStopped = false;
        getWorkStatus();

        // A new receiver is built on every resume, but it is only attached later by registerMsg,
        // once the window has focus.
        myPropertyReceiver = new ACDeviceDataMgr.PropertyReceiver() {
            @Override
            public void onPropertyReceive(String physicalId, long timestamp, String data) {
                if (isStopped) return;
                // Each push is parsed as JSON into PropertyInfo, and a null result is ignored.
                PropertyInfo propertyInfo = new Gson().fromJson(data, PropertyInfo.class);
                if (propertyInfo != null) {
                    // Re-evaluating canChange from the pushed work pattern keeps the suction
                    // toggle in line with the device's live state.
                    canChange = DeviceUtils.canChange(subdomain, propertyInfo.getWork_pattern());
                    int vacuum = propertyInfo.getVacuum_cleaning();
                    // Only a vacuum value of exactly 1 counts as max suction, and any other number
                    // reads as normal.
                    isMaxMode = vacuum == 1;
                    mopForce = propertyInfo.getCleaning_cleaning();
                    initStatus(isMaxMode, mopForce);
                }
            }
        };
    }


    public void getWorkStatus() {
        // Status query uses message code 65 with a single zero byte, and the reply content is then
        // read by position.
        ACDeviceMsg msg_sweep = new ACDeviceMsg(65, new byte[]{0x00});
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, msg_sweep, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg acDeviceMsg) {
                byte[] workStaus = acDeviceMsg.getContent();
                // Byte 0 is the work pattern, byte 3 the suction flag and byte 4 the water level,
                // so the reply content must hold at least five bytes or indexing throws.
                byte workPattern = workStaus[0];
                canChange = DeviceUtils.canChange(subdomain, workPattern);
                isMaxMode = workStaus[3] == 1;
                mopForce = workStaus[4];
                MyLog.e(TAG, "getDeviceInfo1:" + isMaxMode + ";" + mopForce);
                initStatus(isMaxMode, mopForce);
            }


            @Override
            public void error(ACException e) {

            }
        });
    }

    /**
     * 获取机器人状态
     */
    private void getDeviceInfo() {
        // physicalDeviceId also prefixes the per-device keys used below and in initStatus.
        physicalDeviceId = SpUtils.getSpString(context, "physicalDeviceId");
        subdomain = SpUtils.getSpString(context, "subdomain");
        devName = SpUtils.getSpString(context, "devName");
        deviceId = SpUtils.getLong(context, "deviceId");
        owner = SpUtils.getLong(context, "owner");
        userId = AC.accountMgr().getUserId();

        // When no name was saved, the text derived from the physical ID by UserUtils.exChange is
        // shown instead.
        if (TextUtils.isEmpty(devName)) {
            String name = UserUtils.exChange(physicalDeviceId);
            tv_devName.setText(name);
        } else {
            tv_devName.setText(devName);
        }

        workMode = SpUtils.getInt(context, physicalDeviceId + "workMode");
        int workModeOnline = SpUtils.getInt(context, physicalDeviceId + "workMode");
        // Codes 100 and 6 both show plan mode and 3 shows random. Any other stored value leaves
        // the label and both images as they are.
        if (workModeOnline == 100 || workModeOnline == 6) {
            tv_mode.setText(getString(R.string.map_aty_plan_mode));
            image_plan.setSelected(true);
            image_random.setSelected(false);
        } else if (workModeOnline == 3) {
            tv_mode.setText(getString(R.string.map_aty_random));
            image_plan.setSelected(false);
            image_random.setSelected(true);
        }
    }

    private void initView() {
        context = this;
        image_back = (ImageView) findViewById(R.id.image_back);
        tv_voice_switch = (TextView) findViewById(R.id.tv_voice_switch);
        tv_light_switch = (TextView) findViewById(R.id.tv_light_switch);
        tv_suction_switch = (TextView) findViewById(R.id.tv_suction_switch);
        tv_devName = (TextView) findViewById(R.id.tv_devName);
        tv_clean_mode = (TextView) findViewById(R.id.tv_clean_mode);
        tv_mode = (TextView) findViewById(R.id.tv_mode);

        rl_voice = (RelativeLayout) findViewById(R.id.rl_voice);
        rl_light = (RelativeLayout) findViewById(R.id.rl_light);
        rl_task = (RelativeLayout) findViewById(R.id.rl_timing);
        rl_consume = (RelativeLayout) findViewById(R.id.rl_consume);
        rl_facReset = (RelativeLayout) findViewById(R.id.rl_facReset);
        rl_robotName = (RelativeLayout) findViewById(R.id.rl_robotName);

        rl_history = (RelativeLayout) findViewById(R.id.rl_history);
        // The history row and its divider are hidden.
        rl_history.setVisibility(View.GONE);

        // 水箱控制
        rl_water_control = (RelativeLayout) findViewById(R.id.rl_water_control);
        ll_water = (LinearLayout) findViewById(R.id.ll_water);
        rl_soft = (RelativeLayout) findViewById(R.id.rl_soft);
        rl_standard = (RelativeLayout) findViewById(R.id.rl_standard);
        rl_strong = (RelativeLayout) findViewById(R.id.rl_strong);

        // 固件升级
        rl_ota = (RelativeLayout) findViewById(R.id.rl_ota);
        rl_ota.setVisibility(View.GONE);//隐藏

        water_control_line = findViewById(R.id.water_control_line);
        ota_update_line = findViewById(R.id.ota_update_line);
        ota_update_line.setVisibility(View.GONE);
        history_line = findViewById(R.id.history_line);
        history_line.setVisibility(View.GONE);


        rl_suction = (RelativeLayout) findViewById(R.id.rl_suction);

        rl_cleanMode = (RelativeLayout) findViewById(R.id.rl_cleanMode);

        rl_findRobot = (RelativeLayout) findViewById(R.id.rl_findRobot);
        tv_timer = (TextView) findViewById(R.id.tv_timer);

        image_soft = (ImageView) findViewById(R.id.image_soft);
        image_standard = (ImageView) findViewById(R.id.image_standard);
        image_strong = (ImageView) findViewById(R.id.image_strong);
        tv_water = (TextView) findViewById(R.id.tv_water);

        radioGroup = (LinearLayout) findViewById(R.id.radioGroup);

        image_plan = (ImageView) findViewById(R.id.image_plan);
        image_random = (ImageView) findViewById(R.id.image_random);
        rl_plan = (RelativeLayout) findViewById(R.id.rl_plan);
        rl_random = (RelativeLayout) findViewById(R.id.rl_random);

        rl_water_control.setOnClickListener(this);
        rl_soft.setOnClickListener(this);
        rl_standard.setOnClickListener(this);
        rl_strong.setOnClickListener(this);

        // One loading dialog is created here and reused by every command: each send shows it, and
        // the reply or error callback closes it.
        dialog = DialogUtils.createLoadingDialog_(context);
        setListener();
    }


    public void setListener() {
        image_back.setOnClickListener(this);
        rl_voice.setOnClickListener(this);
        rl_light.setOnClickListener(this);
        rl_task.setOnClickListener(this);
        rl_consume.setOnClickListener(this);
        rl_facReset.setOnClickListener(this);
        rl_robotName.setOnClickListener(this);
        rl_suction.setOnClickListener(this);
        rl_cleanMode.setOnClickListener(this);
        rl_findRobot.setOnClickListener(this);

        rl_plan.setOnClickListener(this);
        rl_random.setOnClickListener(this);

    }

    public void initStatus(boolean isMaxMode, int mopForce) {
        // Keys are prefixed with the physical ID. For example, ID "X1" gives "X1isMaxMode" and
        // "X1mopForce", so each device keeps its own last state.
        SpUtils.saveBoolean(context, physicalDeviceId + "isMaxMode", isMaxMode);
        SpUtils.saveInt(context, physicalDeviceId + "mopForce", mopForce);


        tv_suction_switch.setSelected(isMaxMode);
        // All three level images are cleared first, so at most one ends up selected. With mopForce
        // 5, for example, none is selected and tv_water keeps its previous text.
        clearAll();
        switch (mopForce) {
            case 0:
                tv_water.setText(getString(R.string.arrays_soft));
                image_soft.setSelected(true);
                break;
            case 1:
                tv_water.setText(getString(R.string.arrays_standard));
                image_standard.setSelected(true);
                break;
            case 2:
                tv_water.setText(getString(R.string.arrays_strong));
                image_strong.setSelected(true);
                break;
            default:
                break;
        }

    }

    /**
     * Resets the three water-level images, and initStatus calls it before selecting the reported
     * level.
     */
    public void clearAll() {
        image_soft.setSelected(false);
        image_standard.setSelected(false);
        image_strong.setSelected(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.rl_robotName:
                if (owner == userId) {//当前用户是设备拥有者时显示改名对话框，否则提示只有管理员才能执行此操作
                    RobotReNameUtils.getInstance().initDialogName(context, deviceId, tv_devName, subdomain);
                } else {
                    ToastUtils.showToast(context, getString(R.string.setting_aty_only_admin));
                }
                break;

            case R.id.rl_suction:

                // The toggle sends the opposite suction together with the unchanged water level.
                // With isMaxMode false and mopForce 1, for example, the payload is {0x01, 0x01}.
                // The fields only change when the device's code 72 reply comes back.
                if (canChange) {
                    ACDeviceMsg msg;
                    if (isMaxMode) {
                        //0：普通模式   1：强力模式
                        msg = new ACDeviceMsg(72, new byte[]{0x00, (byte) mopForce});
                    } else {
                        msg = new ACDeviceMsg(72, new byte[]{0x01, (byte) mopForce});
                    }
                    dialog.show();
                    sendToDeviceWithOption(msg, physicalDeviceId);

                } else {
                    // While the work pattern forbids changes, nothing is sent and only a toast is
                    // shown.
                    ToastUtils.showToast(context, getString(R.string.setting_aty_can_not));
                }

                break;
            case R.id.rl_cleanMode:
                // Handled entirely by SettingUtils with the mode panel, and no message is sent
                // from here.
                SettingUtils.setCleanMode(radioGroup);

                break;
            case R.id.rl_timing:
                intent_clock = new Intent(this, ClockingActivity_780_.class);
                startActivity(intent_clock);
                break;
            case R.id.rl_consume://耗材更换
                startActivity(new Intent(this, ConsumesActivity.class));
                break;
            case R.id.rl_facReset://恢复出厂设置指令
                // Factory reset, like renaming, is limited to the device owner, and this screen's
                // static instance is passed along.
                if (owner == userId) {
                    SettingUtils.resetFactory(context, physicalDeviceId, subdomain, instance);
                } else {
                    ToastUtils.showToast(context, getString(R.string.setting_aty_only_admin));
                }

                break;
            case R.id.rl_findRobot:
                // The dialog is shown here, and SettingUtils.doFindRobot receives it together with
                // the code 70 message, the row and the timer view.
                dialog.show();
                ACDeviceMsg msg3 = new ACDeviceMsg(70, new byte[]{0x0b});
                SettingUtils.doFindRobot(subdomain, physicalDeviceId, msg3, dialog, context, rl_findRobot, tv_timer);
                break;

            // ----------- 水箱相关功能-start -----------
            case R.id.rl_water_control:
                SettingUtils.setLieanerLayoutControl(ll_water);
                break;
            case R.id.rl_soft:
                //设置水量
                dialog.show();
                // SettingUtils.setWaterImage builds the message from the current suction and level
                // 0. A reply with code 72 then updates the state in sendToDeviceWithOption.
                sendToDeviceWithOption(SettingUtils.setWaterImage(isMaxMode, (byte) 0x00), physicalDeviceId);
                break;
            case R.id.rl_standard:
                //设置水量
                dialog.show();
                sendToDeviceWithOption(SettingUtils.setWaterImage(isMaxMode, (byte) 0x01), physicalDeviceId);
                break;
            case R.id.rl_strong:
                //设置水量
                dialog.show();
                sendToDeviceWithOption(SettingUtils.setWaterImage(isMaxMode, (byte) 0x02), physicalDeviceId);
                break;
            // ----------- 水箱相关功能-end -----------

            case R.id.rl_plan:

                // The tapped option's image goes first and the other one second, so the same
                // helper serves both plan and random.
                SettingUtils.setPlanOrRandom(context, image_plan, image_random, tv_mode, getString(R.string.map_aty_plan_mode), physicalDeviceId);
                break;
            case R.id.rl_random:
                SettingUtils.setPlanOrRandom(context, image_random, image_plan, tv_mode, getString(R.string.map_aty_random), physicalDeviceId);
                break;
            default:
                break;
        }
    }


    private ACDeviceDataMgr.PropertyReceiver myPropertyReceiver;

    /**
     * @param msg        发送的消息
     * @param devAlias   设备物理ID
     */
    public void sendToDeviceWithOption(ACDeviceMsg msg, String devAlias) {
        // The device is addressed by subdomain plus the given physical ID, with the same option
        // value 2 used by the status query.
        AC.bindMgr().sendToDeviceWithOption(subdomain, devAlias, msg, 2,
                new PayloadCallback<ACDeviceMsg>() {
                    @Override
                    public void success(ACDeviceMsg acDeviceMsg) {
                        // The dialog is closed first; a reply that arrives after onStop then
                        // returns early, so it does not touch the views.
                        DialogUtils.closeDialog(dialog);
                        if (isStopped) return;
                        byte[] content = acDeviceMsg.getContent();
                        int code = acDeviceMsg.getCode();
                        // Only code 72 replies change state: content[0] of 1 means max suction,
                        // and content[1] is the water level. For example, {1, 2} gives max suction
                        // with the strong level selected. Replies with other codes only close the
                        // dialog.
                        if (code == 72) {
                            isMaxMode = (content[0] == 1);
                            mopForce = content[1];
                            MyLog.e(TAG, "sendToDeviceWithOption success " + content[0] + "-" + content[1]);
                            initStatus(isMaxMode, mopForce);
                        }
                    }

                    @Override
                    public void error(ACException e) {
                        MyLog.e(TAG, "sendToDeviceWithOption error " + e.toString());
                        // Errors leave isMaxMode and mopForce untouched. The dialog is closed and
                        // the error code is shown as a toast, even after onStop.
                        DialogUtils.closeDialog(dialog);
                        ToastUtils.showErrorToast(context, e.getErrorCode());
                    }
                }
        );
    }


    @Override
    protected void onStop() {
        super.onStop();
        // The flag makes later pushes and replies skip view updates. Clearing the field drops this
        // screen's reference to the receiver, and onResume builds a fresh one.
        isStopped = true;
        if (myPropertyReceiver != null) {
            myPropertyReceiver = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Registration runs on every focus gain, not just once, and uses whatever receiver the
        // field holds at that moment.
        if (hasFocus) {
            registerMsg();
        }
    }

    public void registerMsg() {
        // Subscribes by the numeric deviceId rather than the physical ID.
        AC.deviceDataMgr().subscribeProperty(subdomain, deviceId, new VoidCallback() {
            @Override
            public void success() {
                // The receiver is attached only after the subscription succeeds. On failure
                // nothing is registered and no message is shown.
                AC.deviceDataMgr().registerPropertyReceiver(myPropertyReceiver);
            }

            @Override
            public void error(ACException e) {

            }
        });
    }
}
