/*
 * Settings screen for one cleaning robot. It reads the saved device identity from preferences,
 * shows the robot's name and cleaning pattern, and sends commands for suction, mop water level and
 * finding the robot, with reset and rename allowed only for the owner. Device state arrives three
 * ways: a one-off query in getWorkStatus on each resume, property payloads pushed after the window
 * gains focus, and command replies; all three feed initStatus. isMaxMode and mopForce hold the
 * latest known state and are read back when the next command is built. isStopped is set in onStop
 * and cleared in onResume, so callbacks that arrive late leave the views alone.
 */
package com.brarerex.brarerexX901.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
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

public class SettingActivity_x7 extends BaseActivity implements View.OnClickListener {
    private final String TAG = SettingActivity_x7.class.getSimpleName();

    private ImageView image_back, image_plan, image_random, image_standard, image_strong, image_soft;
    private TextView tv_light_switch, tv_voice_switch, tv_suction_switch, tv_devName, textView1, tv_mode,
            tv_water, tv_timer, tv_clean_mode, consume_condition;
    private RelativeLayout rl_voice, rl_light, rl_consume, rl_task, rl_history,
            rl_cleanMode, rl_facReset, rl_suction, rl_robotName, rl_findRobot, rl_soft, rl_standard,
            rl_strong;
    private LinearLayout radioGroup, ll_water;
    private RelativeLayout rl_mode, rl_plan, rl_random, rl_water_control, rl_ota;
    private ACDeviceDataMgr.PropertyReceiver myPropertyReceiver;
    private String physicalDeviceId, subdomain, devName;
    private long deviceId;
    /**
     * Static reference set in onCreate and passed to SettingUtils.resetFactory; it points at the
     * most recently created instance.
     */
    public static SettingActivity_x7 instance;
    private AlertDialog alertDialog;
    private Intent intent_clock;
    private long owner, userId;
    /**
     * Whether the current work mode allows a suction change, as decided by DeviceUtils.canChange;
     * when false, the suction row shows a toast instead of sending a command.
     */
    private boolean canChange;
    private boolean isVoiceOn, isLightOn;
    private Dialog dialog;
    private CountDownTimer timer;
    /**
     * Mop water level as last reported: 0 soft, 1 standard, 2 strong, as initStatus maps them;
     * each suction toggle resends it unchanged as its second byte.
     */
    private int mopForce;
    //是否是最大功率模式
    private boolean isMaxMode;
    private View ota_update_line, water_control_line;
    private EditText et_name;
    private Context context;

    private int index;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        instance = this;
        // initView must run before getDeviceInfo, because it sets context and tv_devName, which
        // getDeviceInfo reads and writes.
        initView();
        getDeviceInfo();

    }

    //创建倒计时执行方法
    public void initTimer() {
        // Ten-second countdown that ticks once a second; the find-robot row stays unclickable
        // until onFinish re-enables it. For example, a tick with 7400 ms left shows 7, because the
        // division is on whole numbers.
        timer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tv_timer.setText(millisUntilFinished / 1000 + " " + getString(R.string.setting_aty_second));
            }

            @Override
            public void onFinish() {
                tv_timer.setVisibility(View.GONE);
                rl_findRobot.setClickable(true);
            }
        };

    }

    /**
     * 获取工作状态并创建设备属性接收器
     */
    @Override
    protected void onResume() {
        super.onResume();
        isStopped = false;
        getWorkStatus();
        // A new receiver is built on every resume, but it reaches the SDK only later through
        // registerMsg, once the window has focus. Payloads are JSON decoded into PropertyInfo; a
        // vacuum_cleaning value of 1 means maximum suction and any other value means not.
        myPropertyReceiver = new ACDeviceDataMgr.PropertyReceiver() {
            @Override
            public void onPropertyReceive(String physicalDeviceId, long propertyId, String payload) {
                if (isStopped) return;
                PropertyInfo status = new Gson().fromJson(payload, PropertyInfo.class);
                if (status != null) {
                    //拿到设备工作模式
                    canChange = DeviceUtils.canChange(subdomain, status.getWork_pattern());
                    int vacuum = status.getVacuum_cleaning();
                    isMaxMode = (vacuum == 1);
                    mopForce = status.getCleaning_cleaning();
                    initStatus(isMaxMode, mopForce);
                }
            }
        };
    }

    /**
     * 手动获取设备工作模式
     */
    public void getWorkStatus() {
        // Query message code 65 with a single zero byte. The reply is read by position: byte 0 is
        // the work mode, byte 3 is 1 for maximum suction, and byte 4 is the mop level. Errors are
        // dropped, so the views keep their previous state.
        byte[] pardam = new byte[]{0x0};
        ACDeviceMsg acDeviceMsg = new ACDeviceMsg(65, pardam);
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, acDeviceMsg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg gotDeviceMsg) {
                byte[] content = gotDeviceMsg.getContent();
                //获取设备工作模式
                byte workMode = content[0];
                canChange = DeviceUtils.canChange(subdomain, workMode);
                //判断设备默认是否为最大功率模式
                isMaxMode = (content[3] == 1);
                MyLog.e(TAG, "getWorkStatus===:" + content[3] + "<->" + canChange);
                mopForce = content[4];
                initStatus(isMaxMode, mopForce);
            }

            @Override
            public void error(ACException acException) {
            }
        });
    }


    //获取设备的物理ID和子域名等信息，然后展示名字和清扫模式
    private void getDeviceInfo() {
        // All identity values come from preferences; subdomain and physicalDeviceId address every
        // command sent from this screen, and deviceId is used for the property subscription.
        physicalDeviceId = SpUtils.getSpString(context, "physicalDeviceId");
        subdomain = SpUtils.getSpString(context, "subdomain");
        devName = SpUtils.getSpString(context, "devName");
        deviceId = SpUtils.getLong(context, "deviceId");
        owner = SpUtils.getLong(context, "owner");
        userId = AC.accountMgr().getUserId();
        // When no name is stored, the screen shows a name derived from the physical id by
        // UserUtils.exChange.
        if (TextUtils.isEmpty(devName)) {
            String exChange = UserUtils.exChange(physicalDeviceId);
            tv_devName.setText(exChange);
        } else {
            tv_devName.setText(devName);
        }
        // The stored mode key is the physical id followed by workMode. 100 and 6 both count as
        // planned cleaning and 3 as random; any other value, including a missing one, leaves both
        // icons and the label as they were laid out.
        int workMode = SpUtils.getInt(context, physicalDeviceId + "workMode");
        if (workMode == 100 || workMode == 6) {
            //返回了规划
            tv_mode.setText(getString(R.string.map_aty_plan_mode));
            image_plan.setSelected(true);
            image_random.setSelected(false);
        } else if (workMode == 3) {
            tv_mode.setText(getString(R.string.map_aty_random));
            image_plan.setSelected(false);
            image_random.setSelected(true);
        }
    }

    /**
     * Binds every view, hides the rows this screen doesn't use, and registers this activity as the
     * click listener for the mop-level rows; setListener covers the remaining rows.
     */
    private void initView() {
        context = this;
        image_back = findViewById(R.id.image_back);
        tv_voice_switch = findViewById(R.id.tv_voice_switch);
        tv_light_switch = findViewById(R.id.tv_light_switch);
        tv_suction_switch = findViewById(R.id.tv_suction_switch);
        tv_devName = findViewById(R.id.tv_devName);
        tv_clean_mode = findViewById(R.id.tv_clean_mode);
        tv_mode = findViewById(R.id.tv_mode);
        rl_voice = findViewById(R.id.rl_voice);
        rl_light = findViewById(R.id.rl_light);
        rl_task = findViewById(R.id.rl_timing);
        rl_consume = findViewById(R.id.rl_consume);
        rl_facReset = findViewById(R.id.rl_facReset);
        rl_robotName = findViewById(R.id.rl_robotName);
        rl_ota = findViewById(R.id.rl_ota);
        rl_ota.setVisibility(View.GONE);
        rl_history = findViewById(R.id.rl_history);
        rl_cleanMode = findViewById(R.id.rl_cleanMode);
        ImageView suction_go = findViewById(R.id.suction_go);
        suction_go.setVisibility(View.GONE);
        RelativeLayout rl_language = findViewById(R.id.rl_language);
        rl_language.setVisibility(View.GONE);
        View max_mode_line = findViewById(R.id.view_max_mode);
        max_mode_line.setVisibility(View.GONE);
        ota_update_line = findViewById(R.id.ota_update_line);
        ota_update_line.setVisibility(View.GONE);
        water_control_line = findViewById(R.id.water_control_line);
        rl_suction = findViewById(R.id.rl_suction);
        rl_findRobot = findViewById(R.id.rl_findRobot);
        tv_timer = findViewById(R.id.tv_timer);
        radioGroup = findViewById(R.id.radioGroup);
        image_plan = findViewById(R.id.image_plan);
        image_random = findViewById(R.id.image_random);
        rl_plan = findViewById(R.id.rl_plan);
        rl_random = findViewById(R.id.rl_random);
        rl_water_control = findViewById(R.id.rl_water_control);
        ll_water = findViewById(R.id.ll_water);
        rl_soft = findViewById(R.id.rl_soft);
        rl_standard = findViewById(R.id.rl_standard);
        rl_strong = findViewById(R.id.rl_strong);
        image_soft = findViewById(R.id.image_soft);
        image_standard = findViewById(R.id.image_standard);
        image_strong = findViewById(R.id.image_strong);
        tv_water = findViewById(R.id.tv_water);
        rl_water_control.setOnClickListener(this);
        rl_soft.setOnClickListener(this);
        rl_standard.setOnClickListener(this);
        rl_strong.setOnClickListener(this);
        // One loading dialog is shared: the click handlers show it, and the command callbacks
        // close it on both success and error.
        dialog = DialogUtils.createLoadingDialog_(context);
        setListener();

    }

    //设置监听
    public void setListener() {

        image_back.setOnClickListener(this);
        rl_voice.setOnClickListener(this);
        rl_light.setOnClickListener(this);
        rl_task.setOnClickListener(this);
        rl_consume.setOnClickListener(this);
        rl_facReset.setOnClickListener(this);
        rl_robotName.setOnClickListener(this);
        rl_history.setOnClickListener(this);
        rl_suction.setOnClickListener(this);
        rl_cleanMode.setOnClickListener(this);
        rl_findRobot.setOnClickListener(this);
        rl_plan.setOnClickListener(this);
        rl_random.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.rl_timing:
                intent_clock = new Intent(this, ClockingActivity_780_.class);
                startActivity(intent_clock);
                break;
            case R.id.rl_consume:
                startActivity(new Intent(this, ConsumesActivity.class));
                break;
            case R.id.rl_cleanMode:
                SettingUtils.setCleanMode(radioGroup);
                break;
            case R.id.rl_history:
                startActivity(new Intent(this, HistoryActivity_800.class));
                break;
            case R.id.rl_random:
                SettingUtils.setPlanOrRandom(context, image_random, image_plan, tv_mode,
                        getString(R.string.map_aty_random), physicalDeviceId);
                break;
            case R.id.rl_plan:
                SettingUtils.setPlanOrRandom(context, image_plan, image_random, tv_mode,
                        getString(R.string.map_aty_plan_mode), physicalDeviceId);
                break;
            case R.id.rl_facReset:
                // Only the device owner may factory reset or rename; ownership means the stored
                // owner id equals the signed-in account id.
                if (owner == userId) {
                    SettingUtils.resetFactory(context, physicalDeviceId, subdomain, instance);
                } else {
                    ToastUtils.showToast(context, getString(R.string.setting_aty_only_admin));
                }
                break;
            case R.id.rl_water_control:
                SettingUtils.setLieanerLayoutControl(ll_water);
                break;
            case R.id.rl_robotName:
                if (owner == userId) {
                    RobotReNameUtils.getInstance().initDialogName(context, deviceId, tv_devName, subdomain);
                } else {
                    ToastUtils.showToast(context, getString(R.string.setting_aty_only_admin));
                }
                break;
            case R.id.rl_findRobot:
                dialog.show();
                // Find-robot uses message code 70 with one byte; sending the command, closing the
                // dialog and running the countdown are left to SettingUtils.doFindRobot.
                byte[] pardam = new byte[]{0xb};
                ACDeviceMsg msg = new ACDeviceMsg(70, pardam);
                SettingUtils.doFindRobot(subdomain, physicalDeviceId, msg, dialog, context, rl_findRobot, tv_timer);
                break;
            case R.id.rl_suction:
                //最大最小切换按钮
                if (canChange) {
                    // The first byte requests the opposite of the current suction state and the
                    // second repeats the current mop level, so only suction changes. Example:
                    // isMaxMode true and mopForce 2 give the bytes {0, 2}.
                    ACDeviceMsg acDeviceMsg;
                    if (isMaxMode) {
                        acDeviceMsg = new ACDeviceMsg(72, new byte[]{0x0, (byte) mopForce});
                    } else {
                        acDeviceMsg = new ACDeviceMsg(72, new byte[]{0x1, (byte) mopForce});
                    }
                    dialog.show();
                    sendToDeviceWithOption(acDeviceMsg, physicalDeviceId);
                } else {
                    ToastUtils.showToast(context, getString(R.string.setting_aty_can_not));
                }
                break;
            case R.id.rl_soft:
                dialog.show();
                // setWaterImage builds the command from the current suction state and the
                // requested level (0 soft, 1 standard, 2 strong); the icons change only when the
                // reply is handled in sendToDeviceWithOption.
                ACDeviceMsg acDeviceMsg = SettingUtils.setWaterImage(isMaxMode, (byte) 0x0);
                sendToDeviceWithOption(acDeviceMsg, physicalDeviceId);
                break;
            case R.id.rl_standard:
                dialog.show();
                ACDeviceMsg acDeviceMsg2 = SettingUtils.setWaterImage(isMaxMode, (byte) 0x1);
                sendToDeviceWithOption(acDeviceMsg2, physicalDeviceId);
                break;
            case R.id.rl_strong:
                dialog.show();
                ACDeviceMsg acDeviceMsg3 = SettingUtils.setWaterImage(isMaxMode, (byte) 0x2);
                sendToDeviceWithOption(acDeviceMsg3, physicalDeviceId);
                break;
            default:
                break;
        }
    }

    //设备查找的指令
    private void findRodot(ACDeviceMsg msg) {
        // Success disables the find-robot row and starts timer, which only initTimer creates, so
        // initTimer has to run before this path.
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void error(ACException acException) {
                DialogUtils.closeDialog(dialog);
                ToastUtils.showErrorToast(context, acException.getErrorCode());
            }

            @Override
            public void success(ACDeviceMsg acDeviceMsg) {
                DialogUtils.closeDialog(dialog);
                rl_findRobot.setClickable(false);
                tv_timer.setVisibility(View.VISIBLE);
                timer.start();
            }
        });
    }

    // 发送指令
    public void sendToDeviceWithOption(ACDeviceMsg gotDeviceMsg, String physicalDeviceId) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, gotDeviceMsg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg deviceMsg) {
                MyLog.e(TAG, "success------:" + deviceMsg.getCode());
                // The dialog is closed first; replies that arrive after onStop then leave the
                // widgets alone. This is checked only on success; the error path also shows a
                // toast.
                DialogUtils.closeDialog(dialog);
                if (isStopped) {
                    return;
                }
                byte[] content = deviceMsg.getContent();
                // Only replies with code 72 carry state here: byte 0 is 1 for maximum suction and
                // byte 1 is the mop level; replies with other codes change nothing on screen.
                if (deviceMsg.getCode() == 72) {
                    byte sucMode = content[0];
                    isMaxMode = (sucMode == 1);//如果打开就是最大功率
                    mopForce = content[1];
                    initStatus(isMaxMode, mopForce);
                }
            }

            @Override
            public void error(ACException e) {
                DialogUtils.closeDialog(dialog);
                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });
    }

    /**
     * Shows suction as the selected state of its switch and marks a single mop icon; clearAll runs
     * first so a previous selection never lingers. A mop level outside 0 to 2 leaves all three
     * icons cleared and the water label unchanged.
     */
    public void initStatus(boolean sucModel, int mopModel) {
        //初始化吸力的状态
        tv_suction_switch.setSelected(sucModel);
        clearAll();
        switch (mopModel) {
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

    //清除所有拖布图标
    public void clearAll() {
        image_soft.setSelected(false);
        image_standard.setSelected(false);
        image_strong.setSelected(false);
    }

    /**
     * Checked by the property receiver and by command replies so they ignore data after onStop;
     * onResume clears it again.
     */
    private boolean isStopped = false;

    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
        // Only this field reference is dropped; onResume creates a new receiver before the next
        // registration.
        if (myPropertyReceiver != null) {
            myPropertyReceiver = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Registration repeats on every focus gain, not once per resume, so it can run several
        // times while the screen is shown.
        if (hasFocus) {
            registerMsg();
        }
    }

    public void registerMsg() {
        // Subscribes to the device's properties by subdomain and deviceId, and only on success
        // registers the receiver held at that moment; a failed subscription is ignored, and then
        // no pushed updates arrive.
        AC.deviceDataMgr().subscribeProperty(subdomain, deviceId, new VoidCallback() {
            @Override
            public void success() {
                AC.deviceDataMgr().registerPropertyReceiver(myPropertyReceiver);
            }

            @Override
            public void error(ACException acException) {

            }
        });
    }
}
