/*
 * Shows and changes one robot's settings. It reads the device identity and last-known state from
 * SpUtils, refreshes that state by querying the device, and listens for pushed property updates.
 * It sends control messages for suction, carpet, mop water, finding the robot and factory reset.
 * Device replies and pushed properties all pass through initStatus, which saves the suction and
 * mop values and redraws the switches, so every path shares the fields isMaxMode, mopForce and
 * curStatus. A single loading dialog is shown before most sends and closed in their callbacks, and
 * rename and factory reset are allowed only for the owner account.
 */
package com.brarerex.brarerexX901.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACDeviceDataMgr;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bradalin.service.ACOTACheckInfo;
import com.bradalin.service.ACOTAUpgradeInfo;
import com.bradalin.service.ACUserDevice;
import com.google.gson.Gson;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.entity.PropertyInfo;
import com.brarerex.brarerexX901.utils.DialogUtils;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.RobotReNameUtils;
import com.brarerex.brarerexX901.utils.SpUtils;
import com.brarerex.brarerexX901.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity_790 extends BaseActivity implements View.OnClickListener {

    private final String TAG = SettingActivity_790.class.getSimpleName();
    private ImageView image_back;
    private TextView tv_voice_switch;
    private TextView tv_light_switch;
    private TextView tv_suction_switch;
    private TextView tv_carpet_switch;
    private TextView tv_devName;
    private RelativeLayout rl_voice;
    private RelativeLayout rl_light;
    private RelativeLayout rl_task;
    private RelativeLayout rl_consume;
    private RelativeLayout rl_mode;
    private RelativeLayout rl_facReset;
    private RelativeLayout rl_cleanMode;
    private RelativeLayout rl_robotName;
    private RelativeLayout rl_ota;
    private RelativeLayout rl_history;
    private RelativeLayout rl_suction;
    private RelativeLayout rl_findRobot;
    private RelativeLayout rl_carpet;
    private TextView tv_timer;
    private RelativeLayout rl_water_control;
    private LinearLayout ll_water;
    private TextView tv_water;
    private RelativeLayout rl_soft;
    private RelativeLayout rl_standard;
    private RelativeLayout rl_strong;
    private ImageView image_soft;
    private ImageView image_standard;
    private ImageView image_strong;
    private View clean_mode_line;
    private View ota_update_line;
    private Dialog alertDialog;
    /**
     * Read from SpUtils in getDeviceInfo. It is the target of every device message and the prefix
     * of this device's SpUtils keys.
     */
    private String physicalDeviceId;
    private boolean isLightOn;
    private boolean isVoiceOn;
    private Intent intent_clock;
    private CountDownTimer timer;
    private Context context;
    private String devName;
    private String subdomain;
    private Dialog resetDialog;
    private EditText et_name;
    private TextView consume_condition;
    /**
     * Whether suction is at maximum. It is set from the cache, from byte 3 of the status reply,
     * from pushed properties (vacuum_cleaning == 1) and from code 72 replies, and the next suction
     * command sends its inverse.
     */
    private boolean isMaxMode;
    /**
     * Mop water level, expected as 0, 1 or 2 to match the soft, standard and strong rows; any
     * other value leaves no row selected.
     */
    private int mopForce;
    /**
     * Carpet flag from the cache or from a code 71 reply; the switch shows on only when it equals
     * 1.
     */
    private int carpet;
    private long userId;
    private long owner;
    private Dialog dialog;
    /**
     * Counts listDevices attempts after a failed factory reset; it is set to 0 before the first
     * attempt.
     */
    private int index;
    /**
     * Work state reported by the device. Values 8 and 5 decide how the suction switch is drawn and
     * block suction clicks.
     */
    private int curStatus;
    private long deviceId;
    /**
     * Checked against 20 before the OTA screen opens; it is updated from the cache and from pushed
     * properties.
     */
    private int battery_level;

    /**
     * Created in onResume and registered only after subscribeProperty succeeds in registerMsg;
     * onStop sets the reference to null.
     */
    private ACDeviceDataMgr.PropertyReceiver myPropertyReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_790);

        // The order matters: initView binds the views and sets context, which getDeviceInfo needs
        // to read SpUtils and fill the text views. initTimer only builds the timer, which touches
        // views only while it runs.
        initView();
        initTimer();
        getDeviceInfo();
    }

    public void initTimer() {
        // A ten-second countdown with one-second ticks, started after a successful find-robot
        // command; while it runs, the find-robot row cannot be clicked.
        timer = new CountDownTimer(10000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the fraction, so 4300 ms left shows as 4 followed by the
                // seconds label.
                tv_timer.setText(millisUntilFinished / 1000 + " " + getString(R.string.setting_aty_second));
            }

            @Override
            public void onFinish() {
                tv_timer.setVisibility(View.GONE);
                // Makes the row clickable again after the find-robot success callback disabled it.
                rl_findRobot.setClickable(true);
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks for fresh status each time the screen comes back to the foreground, so values
        // changed elsewhere replace the cached ones.
        getWorkStatus();
        // Built here but registered in registerMsg, which runs when the window gains focus; in the
        // usual lifecycle that comes after this method.
        myPropertyReceiver = new ACDeviceDataMgr.PropertyReceiver() {
            @Override
            public void onPropertyReceive(String s, long l, String s1) {
                // Pushed properties can arrive after the activity is destroyed, so the view
                // updates are skipped then.
                if (isDestroyed()) return;
                // The payload s1 is JSON mapped onto PropertyInfo; the other two arguments are
                // ignored.
                PropertyInfo propertyInfo = new Gson().fromJson(s1, PropertyInfo.class);
                if (propertyInfo != null) {

                    int vacuum_cleaning = propertyInfo.getVacuum_cleaning();
                    // Any vacuum_cleaning value other than 1 counts as not max.
                    isMaxMode = vacuum_cleaning == 1;

                    mopForce = propertyInfo.getCleaning_cleaning();
                    battery_level = propertyInfo.getBattery_level();
                    curStatus = propertyInfo.getWork_pattern();

                    MyLog.e(TAG, "onPropertyReceive isMax " + isMaxMode);
                    MyLog.e(TAG, "onPropertyReceive  vacuum_cleaning  吸尘" + propertyInfo.getVacuum_cleaning());
                    MyLog.e(TAG, "onPropertyReceive  cleaning_cleaning 洗拖" + propertyInfo.getCleaning_cleaning());
                    // Saves and redraws through the same path as the status query and the command
                    // replies.
                    initStatus(isMaxMode, mopForce);
                }


            }
        };
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (timer != null) {
            // Stopping the countdown early would leave the row disabled, so the row is made
            // clickable again and the countdown text is cleared.
            timer.cancel();
            rl_findRobot.setClickable(true);
            tv_timer.setText(null);
        }
        if (myPropertyReceiver != null) {
            myPropertyReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Registration runs on every focus gain, for example after a dialog closes, not just once.
        if (hasFocus) {
            registerMsg();
        }
    }

    public void getWorkStatus() {
        // Status query with code 65 and a single zero byte; success reads the reply layout.
        ACDeviceMsg msg = new ACDeviceMsg(65, new byte[]{0x00});
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg acDeviceMsg) {
                if (acDeviceMsg != null) {
                    byte[] content = acDeviceMsg.getContent();
                    if (content != null) {
                        // The reply must hold at least five bytes: byte 0 is the work state, byte
                        // 3 the max-suction flag (1 means max) and byte 4 the mop level.
                        isMaxMode = content[3] == 1;
                        mopForce = content[4];
                        curStatus = (int) content[0];
                        initStatus(isMaxMode, mopForce);
                    }
                }
            }

            // Failures are ignored, so the cached values loaded in getDeviceInfo stay on screen.
            @Override
            public void error(ACException e) {

            }
        });
    }

    /**
     * Saves both values under keys prefixed by physicalDeviceId, then redraws the suction switch
     * and the mop rows. curStatus overrides isMax for the suction switch: 8 forces it off, 5
     * forces it on, and any other value follows isMax. For example, curStatus 5 with isMax false
     * still shows suction selected. clearAll runs first, so exactly one mop row is selected for 0,
     * 1 or 2. For any other value no row is selected and tv_water keeps its previous text.
     */
    public void initStatus(boolean isMax, int mop) {
        SpUtils.saveBoolean(context, physicalDeviceId + "isMaxMode", isMax);
        SpUtils.saveInt(context, physicalDeviceId + "mopForce", mop);
        if (curStatus == 8) {
            tv_suction_switch.setSelected(false);
        } else if (curStatus == 5) {
            tv_suction_switch.setSelected(true);
        } else {
            tv_suction_switch.setSelected(isMax);
        }

        clearAll();
        switch (mop) {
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
     * Subscribes to property pushes for this deviceId and hands myPropertyReceiver to the data
     * manager only when that succeeds. If subscribing fails, the failure is ignored and no pushes
     * are handled.
     */
    public void registerMsg() {
        // 订阅消息
        AC.deviceDataMgr().subscribeProperty(subdomain, deviceId, new VoidCallback() {
            @Override
            public void success() {
                //注册属性接收器
                AC.deviceDataMgr().registerPropertyReceiver(myPropertyReceiver);
            }

            @Override
            public void error(ACException e) {

            }
        });

    }

    //清除拖地力度
    public void clearAll() {
        // Runs before a level is selected so that an earlier choice does not stay highlighted.
        image_soft.setSelected(false);
        image_standard.setSelected(false);
        image_strong.setSelected(false);
    }

    private void getDeviceInfo() {
        // Every identity value comes from SpUtils. physicalDeviceId must be read first because the
        // keys read after it are built from it.
        physicalDeviceId = SpUtils.getSpString(context, "physicalDeviceId");
        subdomain = SpUtils.getSpString(context, "subdomain");
        devName = SpUtils.getSpString(context, "devName");
        deviceId = SpUtils.getLong(context, "deviceId");
        owner = SpUtils.getLong(context, "owner");
        userId = AC.accountMgr().getUserId();
        // Uses the physical id when no name is stored or the stored name is empty.
        tv_devName.setText(TextUtils.isEmpty(devName) ? physicalDeviceId : devName);
        battery_level = SpUtils.getInt(context, physicalDeviceId + "KEY_BATTERY_LEVEL");
        // Cached state is read under KEY_BATTERY_LEVEL, KET_IS_MAX, KEY_MOP_FORCE, KEY_CARPET and
        // KRY_CUR_STATUS, each prefixed by physicalDeviceId.
        isMaxMode = SpUtils.getBoolean(context, physicalDeviceId + "KET_IS_MAX");
        mopForce = SpUtils.getInt(context, physicalDeviceId + "KEY_MOP_FORCE");
        carpet = SpUtils.getInt(context, physicalDeviceId + "KEY_CARPET");
        curStatus = SpUtils.getInt(context, physicalDeviceId + "KRY_CUR_STATUS");
        // Draws the cached state right away, so the screen is filled before the status query from
        // onResume answers.
        initStatus(isMaxMode, mopForce);
        tv_carpet_switch.setSelected(carpet == 1);
        // Selects the same mop row that initStatus just selected; calling setSelected(true) again
        // changes nothing further.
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

    private void initView() {
        // context must be set before getDeviceInfo runs and before any callback that shows toasts
        // or dialogs.
        context = this;

        image_back = (ImageView) findViewById(R.id.image_back);
        tv_voice_switch = (TextView) findViewById(R.id.tv_voice_switch);
        tv_light_switch = (TextView) findViewById(R.id.tv_light_switch);
        tv_suction_switch = (TextView) findViewById(R.id.tv_suction_switch);
        tv_carpet_switch = (TextView) findViewById(R.id.tv_carpet_switch);
        tv_devName = (TextView) findViewById(R.id.tv_devName);
        rl_voice = (RelativeLayout) findViewById(R.id.rl_voice);
        rl_light = (RelativeLayout) findViewById(R.id.rl_light);
        rl_task = (RelativeLayout) findViewById(R.id.rl_timing);
        rl_consume = (RelativeLayout) findViewById(R.id.rl_consume);
        rl_mode = (RelativeLayout) findViewById(R.id.rl_mode);
        rl_facReset = (RelativeLayout) findViewById(R.id.rl_facReset);
        rl_cleanMode = (RelativeLayout) findViewById(R.id.rl_cleanMode);
        rl_cleanMode.setVisibility(View.GONE);//隐藏清扫模式
        rl_robotName = (RelativeLayout) findViewById(R.id.rl_robotName);
        rl_ota = (RelativeLayout) findViewById(R.id.rl_ota);
        // rl_ota and the water rows get their listener here rather than in setListener; both
        // places point at this activity's onClick.
        rl_ota.setOnClickListener(this);
        rl_history = (RelativeLayout) findViewById(R.id.rl_history);
        rl_suction = (RelativeLayout) findViewById(R.id.rl_suction);
        rl_findRobot = (RelativeLayout) findViewById(R.id.rl_findRobot);
        rl_carpet = (RelativeLayout) findViewById(R.id.rl_carpet);
        tv_timer = (TextView) findViewById(R.id.tv_timer);
        rl_water_control = (RelativeLayout) findViewById(R.id.rl_water_control);
        ll_water = (LinearLayout) findViewById(R.id.ll_water);
        rl_soft = (RelativeLayout) findViewById(R.id.rl_soft);
        rl_standard = (RelativeLayout) findViewById(R.id.rl_standard);
        rl_strong = (RelativeLayout) findViewById(R.id.rl_strong);

        image_soft = (ImageView) findViewById(R.id.image_soft);
        image_standard = (ImageView) findViewById(R.id.image_standard);
        image_strong = (ImageView) findViewById(R.id.image_strong);
        tv_water = (TextView) findViewById(R.id.tv_water);

        rl_water_control.setOnClickListener(this);
        rl_soft.setOnClickListener(this);
        rl_standard.setOnClickListener(this);
        rl_strong.setOnClickListener(this);
        rl_carpet.setOnClickListener(this);

        // One loading dialog is reused across sends: most clicks show it and the reply callbacks
        // close it.
        dialog = DialogUtils.createLoadingDialog_(this);

        setListener();
    }

    public void setListener() {
        image_back.setOnClickListener(this);
        rl_voice.setOnClickListener(this);
        rl_light.setOnClickListener(this);
        rl_task.setOnClickListener(this);
        rl_consume.setOnClickListener(this);
        rl_mode.setOnClickListener(this);
        rl_facReset.setOnClickListener(this);
        rl_robotName.setOnClickListener(this);
        rl_history.setOnClickListener(this);
        rl_suction.setOnClickListener(this);
        rl_findRobot.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.rl_carpet:
                // Toggles by sending the opposite of the cached flag: carpet 0 sends 1, while 1 or
                // any other value sends 0. No loading dialog is shown, and the switch changes only
                // when the code 71 reply arrives.
                int flag = carpet == 0 ? 1 : 0;//0,不启用地毯吸力；1，启用地毯吸力
                ACDeviceMsg deviceMsg = new ACDeviceMsg(71, new byte[]{(byte) flag});
                sendToDeviceWithOption(deviceMsg, physicalDeviceId);
                break;
            case R.id.rl_consume:
                startActivity(new Intent(this, ConsumesActivity.class));
                break;
            case R.id.rl_facReset:
                // Only the owner account may reset. The dialog's buttons come back to this onClick
                // through initFacResetView.
                if (owner == userId) {
                    View resetView = LayoutInflater.from(context).inflate(R.layout.resetfactory_dialog, null);
                    resetDialog = DialogUtils.showUnifyDialog(context, resetView);
                    initFacResetView(resetView);
                    resetDialog.show();
                } else {
                    ToastUtils.showToast(context, getString(R.string.setting_aty_only_admin));
                }
                break;
            case R.id.rl_findRobot:
                // The loading dialog covers the find-robot request until its callback closes it.
                dialog.show();
                ACDeviceMsg msg = new ACDeviceMsg(81, new byte[]{0x01});
                AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, msg, 2, new PayloadCallback<ACDeviceMsg>() {
                    @Override
                    public void success(ACDeviceMsg acDeviceMsg) {
                        DialogUtils.closeDialog(dialog);
                        // Blocks repeat presses until the ten-second timer finishes or onStop
                        // cancels it.
                        rl_findRobot.setClickable(false);
                        tv_timer.setVisibility(View.VISIBLE);
                        timer.start();
                    }

                    @Override
                    public void error(ACException e) {
                        DialogUtils.closeDialog(dialog);
                        ToastUtils.showErrorToast(context, e.getErrorCode());
                    }
                });
                break;
            case R.id.rl_robotName:
                if (owner == userId) {
                    RobotReNameUtils.getInstance().initDialogName(context, deviceId, tv_devName, subdomain);
                } else {
                    ToastUtils.showToast(context, getString(R.string.setting_aty_only_admin));
                }
                break;
            case R.id.rl_history:
                startActivity(new Intent(this, HistoryActivity_800.class));
                break;
            case R.id.rl_mode:
                startActivity(new Intent(this, ModeSetActivity.class));
                break;
            case R.id.rl_ota:
                // A battery level below 20 blocks the OTA screen: 19 shows the warning, while 20
                // opens the screen.
                if (battery_level < 20) {
                    ToastUtils.showToast(context, getString(R.string.oat_aty_20));
                } else {
                    startActivity(new Intent(context, OtaUpdateActivity_790.class));
                }
                break;
            case R.id.rl_suction:
                // In work states 8 and 5 the suction setting is fixed, matching how initStatus
                // draws it, so no command is sent.
                if (curStatus == 8 || curStatus == 5) {
                    ToastUtils.showToast(context, getString(R.string.setting_aty_can_not));
                    return;
                }
                ACDeviceMsg acDeviceMsg = null;
                // Sends the inverse of the current mode: max sends 0, otherwise 1. isMaxMode and
                // the switch change only when the code 72 reply confirms it.
                if (isMaxMode) {
                    acDeviceMsg = new ACDeviceMsg(72, new byte[]{(byte) 0x00});
                } else {
                    acDeviceMsg = new ACDeviceMsg(72, new byte[]{(byte) 0x01});
                }
                dialog.show();
                MyLog.e(TAG, "onClick R.id.rl_suction  msg.getContent()[0] = " + acDeviceMsg.getContent()[0]);
                sendToDeviceWithOption(acDeviceMsg, physicalDeviceId);
                break;
            case R.id.rl_timing:
                intent_clock = new Intent(this, ClockingActivity_780_.class);
                startActivity(intent_clock);
                break;
            case R.id.rl_water_control:
                // Expands or collapses the water level rows without contacting the device.
                if (ll_water.getVisibility() == View.GONE) {
                    ll_water.setVisibility(View.VISIBLE);
                } else {
                    ll_water.setVisibility(View.GONE);
                }
                break;
            case R.id.rl_soft:
                MyLog.e(TAG, "R.id.rl_soft ");
                //0：微量 ；1：标准：2：大量
                dialog.show();
                // Code 80 carries the chosen level as one byte; the highlighted row follows the
                // reply, not the click.
                sendToDeviceWithOption(new ACDeviceMsg(80, new byte[]{0}), physicalDeviceId);
                break;
            case R.id.rl_standard:
                MyLog.e(TAG, "R.id.rl_standard ");
                dialog.show();
                sendToDeviceWithOption(new ACDeviceMsg(80, new byte[]{1}), physicalDeviceId);
                break;
            case R.id.rl_strong:
                MyLog.e(TAG, "R.id.rl_strong ");
                dialog.show();
                sendToDeviceWithOption(new ACDeviceMsg(80, new byte[]{2}), physicalDeviceId);
                break;
            // These two ids belong to the factory reset dialog, whose buttons are wired in
            // initFacResetView.
            case R.id.tv_dialog_cancel:
                resetDialog.dismiss();
                break;
            case R.id.tv_dialog_confirm:
                resetDialog.dismiss();
                dialog.show();
                // Code 79 with byte 1 asks for the reset; sendToDeviceFactoryReset handles the
                // outcome.
                sendToDeviceFactoryReset(new ACDeviceMsg(79, new byte[]{1}), physicalDeviceId);
                break;
        }
    }

    //显示是否更新的对话框
    public void showOtaDialog(final ACOTAUpgradeInfo otaUpgradeInfo) {
        // Inflates the update prompt. Confirm starts the update through otaUpdate, and both
        // buttons dismiss the dialog.
        View otaView = LayoutInflater.from(context).inflate(R.layout.dialog_ota, null);
        final TextView tv_confirm = (TextView) otaView.findViewById(R.id.tv_confirm);
        final TextView tv_cancel = (TextView) otaView.findViewById(R.id.tv_cancel);
        alertDialog = DialogUtils.showUnifyDialog(context, otaView);
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                otaUpdate(otaUpgradeInfo);
                alertDialog.dismiss();
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    //OTA升级
    public void otaUpdate(ACOTAUpgradeInfo otaUpgradeInfo) {
        // Confirms the update to the target version from the check result; the outcome is reported
        // only by a toast, and no progress is tracked here.
        AC.otaMgr().confirmUpdate(subdomain, deviceId, otaUpgradeInfo.getTargetVersion(), 1, new VoidCallback() {
            @Override
            public void success() {
                ToastUtils.showToast(context, getString(R.string.setting_aty_ota_suc));
            }

            @Override
            public void error(ACException e) {
                ToastUtils.showToast(context, getString(R.string.setting_aty_network_error));
            }
        });
    }

    //查看是否有固件需要更新
    public void checkOtaUpdate() {
        // Asks the OTA service about this deviceId. If an update exists, the prompt from
        // showOtaDialog lets the user confirm; otherwise a toast says the firmware is the newest.
        AC.otaMgr().checkUpdate(subdomain, new ACOTACheckInfo(deviceId, 1), new PayloadCallback<ACOTAUpgradeInfo>() {
            @Override
            public void success(ACOTAUpgradeInfo acotaUpgradeInfo) {
                if (acotaUpgradeInfo.isUpdate()) {
                    //有固件需要OTA更新
                    showOtaDialog(acotaUpgradeInfo);

                } else {
                    ToastUtils.showToast(context, getString(R.string.setting_aty_gujian_newest));
                }
            }

            @Override
            public void error(ACException e) {
                ToastUtils.showToast(context, getString(R.string.setting_aty_network_error));
            }
        });
    }

    /**
     * Builds a code 78 message whose two bytes start at 1; each true argument sets its byte to 0.
     * For example, first true and second false gives {0, 1}.
     */
    public ACDeviceMsg getAcDeviceMsg(boolean first, boolean second) {
        byte[] bytes = {0x01, 0x01};
        if (first)
            bytes[0] = 0x00;
        if (second)
            bytes[1] = 0x00;
        ACDeviceMsg msg = new ACDeviceMsg(78, bytes);
        return msg;
    }

    /**
     * Shared sender for setting commands. The reply's code decides which field to update from the
     * first content byte, and then initStatus or the carpet switch redraws. The physicalDeviceId
     * parameter picks the target device, not the field of the same name.
     */
    public void sendToDeviceWithOption(final ACDeviceMsg msg, String physicalDeviceId) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg acDeviceMsg) {
                // Replies can arrive after the activity is destroyed; the views are then left
                // alone and the loading dialog is not closed here.
                if (isDestroyed()) return;
                DialogUtils.closeDialog(dialog);
                byte[] content = acDeviceMsg.getContent();
                // Codes 78 and 81 need no change beyond closing the dialog. For code 72, a first
                // byte of 1 means max. Code 80 stores the byte as the new mop level and keeps the
                // current suction mode.
                switch (acDeviceMsg.getCode()) {
                    case 78:
                        break;
                    case 71:
                        carpet = content[0];
                        tv_carpet_switch.setSelected(carpet == 1);
                        break;
                    case 72:
                        isMaxMode = content[0] == 1;
                        initStatus(isMaxMode, mopForce);
                        break;
                    case 80:
                        //0：微量 ；1：标准：2：大量
                        mopForce = content[0];
                        initStatus(isMaxMode, mopForce);
                        break;
                    case 81:
                        break;
                }
            }

            @Override
            public void error(ACException e) {
                // Any failure closes the dialog and shows a toast for the error code. Local state
                // is not changed, so the screen keeps the last confirmed values.
                MyLog.e(TAG, "sendToDeviceWithOption error " + e.toString());
                DialogUtils.closeDialog(dialog);
                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });
    }

    /**
     * A successful reply goes straight to the main screen. If the send fails, the device list is
     * checked instead; index is cleared first so listDevices gets its full number of attempts.
     */
    public void sendToDeviceFactoryReset(ACDeviceMsg msg, String physicalDeviceId) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg acDeviceMsg) {
                if (isDestroyed()) return;
                goToMain();
            }

            @Override
            public void error(ACException e) {
                index = 0;
                listDevices();
            }
        });
    }

    /**
     * Sends the reset dialog's cancel and confirm buttons to this activity's onClick, which
     * handles their ids.
     */
    public void initFacResetView(View resetView) {
        TextView tv_dialog_cancel = (TextView) resetView.findViewById(R.id.tv_dialog_cancel);
        TextView tv_dialog_confirm = (TextView) resetView.findViewById(R.id.tv_dialog_confirm);
        tv_dialog_cancel.setOnClickListener(this);
        tv_dialog_confirm.setOnClickListener(this);
    }

    //去主界面
    public void goToMain() {
        DialogUtils.closeDialog(dialog);
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes the activities above an existing MainActivity, and finish also ends
        // this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Each call increases index before asking for the user's devices. If the list still holds this
     * physicalDeviceId, the reset counts as not done and a timeout toast shows. A null list, or a
     * list without this id, leads to the main screen.
     */
    public void listDevices() {
        index = index + 1;
        AC.bindMgr().listDevicesWithStatus(new PayloadCallback<List<ACUserDevice>>() {
            @Override
            public void success(List<ACUserDevice> devices) {
                if (devices != null) {
                    List<String> phyList = new ArrayList<>();
                    for (int i = 0; i < devices.size(); i++) {
                        phyList.add(devices.get(i).getPhysicalDeviceId());
                    }
                    if (phyList.contains(physicalDeviceId)) {
                        ToastUtils.showToast(context, getString(R.string.consume_aty_conn_timeout));
                        DialogUtils.closeDialog(dialog);
                    } else {
                        goToMain();
                    }
                } else {
                    goToMain();
                }
            }

            // Retries once: the first call sets index to 1, which is below 2, so a second call
            // runs with index 2. If that call also fails, the timeout toast shows and the dialog
            // closes.
            @Override
            public void error(ACException e) {
                //判断是否小于2次
                if (index < 2) {
                    listDevices();
                } else {
                    ToastUtils.showToast(context, getString(R.string.consume_aty_conn_timeout));
                    DialogUtils.closeDialog(dialog);
                }
            }
        });
    }

}
