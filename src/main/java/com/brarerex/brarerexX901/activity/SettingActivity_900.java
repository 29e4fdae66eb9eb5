/*
 * Settings screen for one cleaning robot: it reads the device identity from shared preferences on
 * create, finds the rows and sends every click to one handler, then keeps the shown state in step
 * with the device. On resume it queries the device status once and builds a property receiver.
 * When the window gains focus it subscribes to device properties and registers that receiver,
 * whose pushes refresh max mode and water level. Most clicks open another screen or send a command
 * through sendToDevice, which shows the shared loading dialog; the code of the reply then picks
 * which group of views to refresh. The isStopped flag is set in onStop and cleared in onResume, so
 * replies and pushes that arrive while the screen is stopped are not applied.
 */
package com.brarerex.brarerexX901.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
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
import com.airbnb.lottie.LottieAnimationView;
import com.google.gson.Gson;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.entity.PropertyInfo;
import com.brarerex.brarerexX901.utils.DialogUtils;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.RobotReNameUtils;
import com.brarerex.brarerexX901.utils.SettingUtils;
import com.brarerex.brarerexX901.utils.SpUtils;
import com.brarerex.brarerexX901.utils.ToastUtils;
import com.brarerex.brarerexX901.utils.UserUtils;

/**
 * Implements OnClickListener so that one onClick, switching on the view id, serves every row on
 * the screen and the two buttons of the carpet dialog.
 */
public class SettingActivity_900 extends BaseActivity implements View.OnClickListener {
    private final String TAG = SettingActivity_900.class.getSimpleName();

    private ImageView image_back;
    private RelativeLayout rl_voice;
    private RelativeLayout rl_light;
    private RelativeLayout rl_task;
    private RelativeLayout rl_consume;
    private TextView tv_devName;
    private RelativeLayout rl_facReset;
    private RelativeLayout rl_robotName;
    private RelativeLayout rl_ota;
    private RelativeLayout rl_findRobot;
    private RelativeLayout rl_history;
    private RelativeLayout rl_cleanMode;
    /**
     * Read in getDeviceInfo. It is the target of every command sent here and the prefix of the
     * preference keys written in initStatus.
     */
    private String physicalDeviceId;
    private String subdomain;
    private String devName;
    private Context context;
    private Dialog dialog;
    private int devType;
    private View clean_mode_line;
    private View ota_update_line;
    private TextView tv_timer;
    private boolean isUpdating;
    private AlertDialog alertDialog;
    private int battery_level;
    private boolean isLightOn;
    private boolean isVoiceOn;
    private int index;
    private Intent intent_clock;
    /**
     * Long id read from preferences. Unlike physicalDeviceId, it is used for the property
     * subscription and for renaming.
     */
    private long deviceId;
    /**
     * Compared with userId in onClick: factory reset and rename run only when the two are equal,
     * and otherwise a toast is shown.
     */
    private long owner;
    private long userId;
    private RelativeLayout rl_suction;
    private RelativeLayout rl_water_control;
    private RelativeLayout rl_carpet;
    private TextView tv_water;
    private RelativeLayout rl_soft;
    private RelativeLayout rl_standard;
    private RelativeLayout rl_strong;
    private ImageView image_soft;
    private ImageView image_standard;
    private ImageView image_strong;
    private TextView tv_suction_switch;
    private TextView tv_carpet_switch;  //地毯是否开启
    private boolean isCarpet;
    private ImageView suction_go;
    private ImageView voice_go;
    private TextView tv_voice_str;
    private TextView tv_maxmd_str;
    private LinearLayout ll_water;
    private LinearLayout ll_max_suction;
    private RelativeLayout rl_eco;
    private RelativeLayout rl_normal;
    private RelativeLayout rl_turbo;
    private ImageView image_eco;
    private ImageView image_normal;
    private ImageView image_turbo;
    /**
     * Passed to initStatus each time the water level is refreshed from a status query, so it keeps
     * the last value that was received.
     */
    private boolean isMaxMode;
    /**
     * Water level 0, 1 or 2, as matched in initStatus. It is also sent as the second byte of every
     * max-mode command.
     */
    private int mopForce;
    private boolean is901;
    private View view_carpet;
    private View view_voice;
    /**
     * Set from byte 0 of a GETWORKSTATUS reply just before toOtaUpdateActivity reads it.
     */
    private boolean isOffline;
    /**
     * These two values are passed to getWorkStatus and choose which branch of its reply handler
     * runs.
     */
    private static final int QUERY_MAX_MODE = 3;
    private static final int GETWORKSTATUS = 4;
    private RelativeLayout rl_language;
    private ImageView image_chinese;
    private ImageView image_english;
    private ImageView image_japanese;
    private ImageView image_korean;
    private TextView tv_language;
    private RelativeLayout rl_chinese;
    private RelativeLayout rl_english;
    private RelativeLayout rl_japanese;
    private RelativeLayout rl_korean;
    /**
     * True between onStop and the next onResume. While it is set, property pushes and command
     * replies are not applied to the views.
     */
    private boolean isStopped;
    private RelativeLayout rl_sidebrush_speed;
    private ImageView image_lowspeed;
    private ImageView image_mediumspeed;
    private ImageView image_highspeed;
    private RelativeLayout rl_lowspeed;
    private RelativeLayout rl_mediumspeed;
    private RelativeLayout rl_highspeed;
    private LinearLayout ll_sidebrush_speed;
    private LinearLayout ll_language;
    private View view_language;
    private View view_sidebrush;
    /**
     * Static reference set in onCreate and passed to SettingUtils.resetFactory.
     */
    public static SettingActivity_900 instance;
    /**
     * Replaced each time initTipsDialog runs; the tv_on and tv_off cases in onClick dismiss the
     * latest one.
     */
    private Dialog carpetTipsDialog;
    private byte bt;
    /**
     * Created in onResume, registered in registerMsg once the subscription succeeds, and set to
     * null in onStop.
     */
    private ACDeviceDataMgr.PropertyReceiver myPropertyReceiver;
    private TextView consume_condition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // getDeviceInfo must run before initView: it sets context and devName, and initView reads
        // devName to fill in the name row.
        instance = this;
        getDeviceInfo();
        initView();
    }


    @Override
    protected void onResume() {
        super.onResume();
        isStopped = false;
        // The status query goes out before the receiver exists, so the first values shown come
        // from the query reply. The focus callback that registers the receiver normally follows
        // onResume.
        getWorkStatus(QUERY_MAX_MODE);
        myPropertyReceiver = new ACDeviceDataMgr.PropertyReceiver() {
            @Override
            public void onPropertyReceive(String deviceId, long timestamp, String property) {
                // Pushes that arrive after onStop are dropped.
                if (isStopped) {
                    return;
                }
                // The property string is JSON parsed into PropertyInfo; a null result, which Gson
                // returns for empty input, skips the update.
                Gson gson = new Gson();
                PropertyInfo propertyInfo = gson.fromJson(property, PropertyInfo.class);
                if (propertyInfo != null) {
                    int vacuum_cleaning = propertyInfo.getVacuum_cleaning();
                    // Only the value 1 counts as max mode on; any other value turns it off.
                    isMaxMode = vacuum_cleaning == 1;
                    mopForce = propertyInfo.getCleaning_cleaning();
                    MyLog.e(TAG, "onPropertyReceive==:" + isMaxMode+"<--->"+mopForce);
                    initStatus(isMaxMode,mopForce);
                }
            }
        };
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
        if (myPropertyReceiver != null) {
            myPropertyReceiver = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every regain of focus, not only on the first one, so registerMsg may run several
        // times.
        if (hasFocus) {
            registerMsg();
        }

    }

    /**
     * 主控板状态数据
     */
    public void getWorkStatus(final int queryType) {
        // Status query: command 0x41 with a one-byte zero payload. It is sent with option 2, like
        // every other send in this class.
        ACDeviceMsg acDeviceMsg = new ACDeviceMsg(0x41, new byte[]{0x00});
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, acDeviceMsg,
                2, new PayloadCallback<ACDeviceMsg>() {
                    @Override
                    public void success(ACDeviceMsg output) {
                        if (output != null) {
                            byte[] content = output.getContent();
                            if (content != null) {
                                // The caller's queryType, not the content of the reply, decides
                                // how the status bytes are used.
                                switch (queryType) {
                                    case QUERY_MAX_MODE:
                                        // Offsets read in this branch: byte 4 is the water level,
                                        // byte 2 the voice language, byte 20 the side brush speed
                                        // and byte 25 the carpet flag. The reply must hold at
                                        // least 26 bytes, or indexing throws
                                        // ArrayIndexOutOfBoundsException.
                                        mopForce = content[4];
                                        // Max mode keeps what the property push last reported;
                                        // only the push and the 0x48 reply change it.
                                        initStatus(isMaxMode, mopForce);
                                        initLanguageOption(content[2]);
                                        isCarpet = content[25] == 1;  //地毯开关
                                        tv_carpet_switch.setSelected(isCarpet);
                                        initSideBrushSpeed(content[20]);
                                        MyLog.e(TAG, "get maxmode===:" + isMaxMode + "<->" + mopForce + "<->" + isVoiceOn + "<->" + content[2]);
                                        break;
                                    case GETWORKSTATUS:
                                        // Byte 0 equal to zero marks the device as offline; byte 5
                                        // is the battery level that gates the OTA screen.
                                        isOffline = content[0] == 0;
                                        battery_level = content[5];
                                        toOtaUpdateActivity(battery_level);
                                        break;
                                }
                            }
                        }
                    }

                    @Override
                    public void error(ACException ex) {
                        // An error in either query type only shows a toast for the error code; no
                        // loading dialog is open on this path.
                        MyLog.e(TAG, "getWorkStatus error e " + ex.toString());
                        ToastUtils.showErrorToast(context, ex.getErrorCode());
                    }
                });
    }

    /**
     * Checks run in order, offline first and then battery. For example, a level of 19 shows the
     * low-battery toast, while 20 opens the OTA screen with the extra FromSetting set to true.
     */
    private void toOtaUpdateActivity(int battery_level) {
        if (isOffline) {
            ToastUtils.showToast(context, getString(R.string.clock_aty_dev_offline));
        } else {
            if (battery_level < 20) {
                ToastUtils.showToast(context, getString(R.string.oat_aty_20));
            } else {
                Intent intent = new Intent(this, OtaUpdateActivity_790.class);
                intent.putExtra("FromSetting", true);
                startActivity(intent);
            }

        }
    }

    /**
     * 初始化水量、最大模式状态
     *
     * @param isMax     是否是最大模式
     * @param mopForce  水量
     */
    public void initStatus(boolean isMax, int mopForce) {
        // Both values are saved before the UI changes. The keys are prefixed with physicalDeviceId
        // so each device keeps its own values, for example the id followed by "mopForce".
        SpUtils.saveBoolean(context, physicalDeviceId + "isMaxMode", isMax);   //保存最大模式是否开启
        SpUtils.saveInt(context, physicalDeviceId + "mopForce", mopForce);     //保存水量
        tv_suction_switch.setSelected(isMax);    //吸力开关
        //初始化水量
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
        }
    }

    /**
     * 订阅属性并注册属性接收器
     */
    public void registerMsg() {
        // The receiver is registered only in the success callback, so a failed subscription leaves
        // no receiver registered and shows nothing.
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
     * 清除水量选中状态
     */
    public void clearAll() {
        image_soft.setSelected(false);
        image_standard.setSelected(false);
        image_strong.setSelected(false);
    }

    private void getDeviceInfo() {
        // Sets context, which the later toasts, preference calls and dialogs use, so this must run
        // first.
        context = this;
        physicalDeviceId = SpUtils.getSpString(context, "physicalDeviceId");
        subdomain = SpUtils.getSpString(context, "subdomain");
        devName = SpUtils.getSpString(context, "devName");
        deviceId = SpUtils.getLong(context, "deviceId");
        owner = SpUtils.getLong(context, "owner");
        userId = AC.accountMgr().getUserId();
        // The device type key is "devType" followed by the physical id; is901 is true only when
        // the stored type equals 0x90.
        devType = SpUtils.getInt(context, "devType" + physicalDeviceId);
        is901 = devType == 0x90;
    }

    private void initView() {
        image_back = (ImageView) findViewById(R.id.image_back);
        voice_go = (ImageView) findViewById(R.id.voice_go);
        rl_carpet = (RelativeLayout) findViewById(R.id.rl_carpet);   //地毯加强
        tv_carpet_switch = (TextView) findViewById(R.id.tv_carpet_switch);   //地毯开关
        view_carpet = findViewById(R.id.view_carpet);
        tv_devName = (TextView) findViewById(R.id.tv_devName);
        consume_condition = (TextView) findViewById(R.id.consume_condition);
        rl_voice = (RelativeLayout) findViewById(R.id.rl_voice);
        view_voice = findViewById(R.id.view_voice);
        tv_voice_str = (TextView) findViewById(R.id.tv_voice_str);
        // The voice row and its divider are always shown, and the clean-mode row and its line are
        // always hidden, whatever the device type.
        rl_voice.setVisibility(View.VISIBLE);
        view_voice.setVisibility(View.VISIBLE);
        rl_light = (RelativeLayout) findViewById(R.id.rl_light);
        rl_cleanMode = (RelativeLayout) findViewById(R.id.rl_cleanMode);
        rl_cleanMode.setVisibility(View.GONE);
        clean_mode_line = findViewById(R.id.clean_mode_line);
        clean_mode_line.setVisibility(View.GONE);
        ota_update_line = findViewById(R.id.ota_update_line);
        rl_task = (RelativeLayout) findViewById(R.id.rl_timing);
        rl_consume = (RelativeLayout) findViewById(R.id.rl_consume);
        rl_facReset = (RelativeLayout) findViewById(R.id.rl_facReset);
        rl_robotName = (RelativeLayout) findViewById(R.id.rl_robotName);
        rl_ota = (RelativeLayout) findViewById(R.id.rl_ota);
        rl_history = (RelativeLayout) findViewById(R.id.rl_history);
        rl_findRobot = (RelativeLayout) findViewById(R.id.rl_findRobot);
        tv_timer = (TextView) findViewById(R.id.tv_timer);
        rl_water_control = (RelativeLayout) findViewById(R.id.rl_water_control);
        ll_water = (LinearLayout) findViewById(R.id.ll_water);
        rl_soft = (RelativeLayout) findViewById(R.id.rl_soft);
        rl_standard = (RelativeLayout) findViewById(R.id.rl_standard);
        rl_strong = (RelativeLayout) findViewById(R.id.rl_strong);
        image_soft = (ImageView) findViewById(R.id.image_soft);
        image_standard = (ImageView) findViewById(R.id.image_standard);
        image_strong = (ImageView) findViewById(R.id.image_strong);

        tv_water = (TextView) findViewById(R.id.tv_water);  //水量
        rl_suction = (RelativeLayout) findViewById(R.id.rl_suction);   //最大模式
        tv_maxmd_str = (TextView) findViewById(R.id.tv_maxmd_str);

        tv_suction_switch = (TextView) findViewById(R.id.tv_suction_switch);  //最大模式开关
        suction_go = (ImageView) findViewById(R.id.suction_go);
        ll_max_suction = (LinearLayout) findViewById(R.id.ll_max_suction);
        rl_eco = (RelativeLayout) findViewById(R.id.rl_eco);
        rl_normal = (RelativeLayout) findViewById(R.id.rl_normal);
        rl_turbo = (RelativeLayout) findViewById(R.id.rl_turbo);
        image_eco = (ImageView) findViewById(R.id.image_eco);
        image_normal = (ImageView) findViewById(R.id.image_normal);
        image_turbo = (ImageView) findViewById(R.id.image_turbo);

        rl_language = (RelativeLayout) findViewById(R.id.rl_language);
        view_language = findViewById(R.id.view_language);
        ll_language = (LinearLayout) findViewById(R.id.ll_language);

        RelativeLayout rl_english_900=(RelativeLayout)findViewById(R.id.rl_ilife_english);
        RelativeLayout rl_chinese_900=(RelativeLayout)findViewById(R.id.rl_ecovacs_chinese);
        // These two language rows are hidden and get no listener, so only the four rows below can
        // change the language.
        rl_english_900.setVisibility(View.GONE);
        rl_chinese_900.setVisibility(View.GONE);

        tv_language = (TextView) findViewById(R.id.tv_language);   //当前语言
        rl_chinese = (RelativeLayout) findViewById(R.id.rl_chinese);
        rl_english = (RelativeLayout) findViewById(R.id.rl_english);
        rl_japanese = (RelativeLayout) findViewById(R.id.rl_japanese);
        rl_korean = (RelativeLayout) findViewById(R.id.rl_korean);
        image_chinese = (ImageView) findViewById(R.id.image_chinese);
        image_english = (ImageView) findViewById(R.id.image_english);
        image_japanese = (ImageView) findViewById(R.id.image_japanese);
        image_korean = (ImageView) findViewById(R.id.image_korean);

        rl_sidebrush_speed = (RelativeLayout) findViewById(R.id.rl_sidebrush_speed); //边刷速度
        ll_sidebrush_speed = (LinearLayout) findViewById(R.id.ll_sidebrush_speed);
        rl_lowspeed = (RelativeLayout) findViewById(R.id.rl_lowspeed);
        rl_mediumspeed = (RelativeLayout) findViewById(R.id.rl_mediumspeed);
        rl_highspeed = (RelativeLayout) findViewById(R.id.rl_highspeed);
        image_lowspeed = (ImageView) findViewById(R.id.image_lowspeed);
        image_mediumspeed = (ImageView) findViewById(R.id.image_mediumspeed);
        image_highspeed = (ImageView) findViewById(R.id.image_highspeed);

        // One loading dialog is shared by sendToDevice, the find-robot command and both reply
        // callbacks.
        dialog = DialogUtils.createLoadingDialog_(this);

        setListener();
        // When no name is stored, the row shows a name that UserUtils.exChange derives from
        // physicalDeviceId.
        if (TextUtils.isEmpty(devName)) {
            String userDeviceName = UserUtils.exChange(physicalDeviceId);
            tv_devName.setText(userDeviceName);
        } else {
            tv_devName.setText(devName);
        }
    }

    /**
     * tv_on and tv_off are not wired here: they live in the carpet dialog and get this listener in
     * initTipsDialog.
     */
    public void setListener() {
        image_back.setOnClickListener(this);
        rl_voice.setOnClickListener(this);
        rl_light.setOnClickListener(this);
        rl_task.setOnClickListener(this);
        rl_consume.setOnClickListener(this);
        rl_water_control.setOnClickListener(this);
        rl_soft.setOnClickListener(this);
        rl_standard.setOnClickListener(this);
        rl_strong.setOnClickListener(this);
        rl_facReset.setOnClickListener(this);
        rl_robotName.setOnClickListener(this);
        rl_ota.setOnClickListener(this);
        rl_history.setOnClickListener(this);
        rl_suction.setOnClickListener(this);
        rl_findRobot.setOnClickListener(this);
        rl_language.setOnClickListener(this);
        rl_chinese.setOnClickListener(this);
        rl_english.setOnClickListener(this);
        rl_japanese.setOnClickListener(this);
        rl_korean.setOnClickListener(this);
        rl_sidebrush_speed.setOnClickListener(this);
        rl_lowspeed.setOnClickListener(this);
        rl_mediumspeed.setOnClickListener(this);
        rl_highspeed.setOnClickListener(this);
        rl_carpet.setOnClickListener(this);
        rl_eco.setOnClickListener(this);
        rl_normal.setOnClickListener(this);
        rl_turbo.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Cases that send a command go through sendToDevice, and the matching reply code in
        // sendToDeviceWithOption refreshes the views; cases that only navigate change no state
        // here.
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.rl_soft:
                // Water levels 0, 1 and 2 match the cases of initStatus, which the 0x48 reply path
                // calls to refresh the views.
                sendToDevice(SettingUtils.setWaterImage901((byte) 0));
                break;
            case R.id.rl_standard:
                sendToDevice(SettingUtils.setWaterImage901((byte) 1));
                break;
            case R.id.rl_strong:
                sendToDevice(SettingUtils.setWaterImage901((byte) 2));
                break;
            case R.id.rl_suction:
                startActivity(new Intent(this, AdjustMaxModeActivity.class));
                break;
            case R.id.rl_eco:
                // Each max-mode choice sends its mode byte together with the current mopForce, so
                // the water level is sent along unchanged. Eco is 2, normal is 0 and turbo is 1,
                // matching the cases of intMaxmode.
                sendToDevice(SettingUtils.setMaxmode((byte) 2, (byte) mopForce));
                break;
            case R.id.rl_normal:
                sendToDevice(SettingUtils.setMaxmode((byte) 0, (byte) mopForce));
                break;
            case R.id.rl_turbo:
                sendToDevice(SettingUtils.setMaxmode((byte) 1, (byte) mopForce));
                break;
            case R.id.rl_consume:
                Intent intent_consume = new Intent(this, ConsumesActivity.class);
                startActivity(intent_consume);
                break;
            case R.id.rl_timing:
                Intent intent_time = new Intent(this, ClockingActivity_901.class);
                startActivity(intent_time);
                break;
            case R.id.rl_voice:
                Intent intent_voice = new Intent(this, AdjustVoiceActivity.class);
                startActivity(intent_voice);
                break;
            case R.id.rl_facReset:  //恢复出厂设置
                // Factory reset is allowed only when the stored owner equals the signed-in user
                // id.
                if (owner == userId) {
                    SettingUtils.resetFactory(context, physicalDeviceId, subdomain, instance);
                } else {
                    ToastUtils.showToast(context, getString(R.string.setting_aty_only_admin));
                }
                break;
            case R.id.rl_ota:
                // OTA does not open at once: a fresh GETWORKSTATUS query runs first, and
                // toOtaUpdateActivity decides from its reply.
                getWorkStatus(GETWORKSTATUS);
                break;
            case R.id.rl_robotName:
                if (owner == userId) {
                    RobotReNameUtils.getInstance().initDialogName(context, deviceId, tv_devName, subdomain);
                } else {
                    ToastUtils.showToast(context, getString(R.string.setting_aty_only_admin));
                }
                break;
            case R.id.rl_findRobot:
                // The dialog is shown before the call, and doFindRobot receives it together with
                // the row and timer views.
                dialog.show();
                ACDeviceMsg findRobot= new ACDeviceMsg(0x46, new byte[]{0x0b});
                SettingUtils.doFindRobot(subdomain, physicalDeviceId, findRobot, dialog, context, rl_findRobot, tv_timer);
                break;
            case R.id.rl_history:
                Intent intent_history = new Intent(this, HistoryActivity_900.class);
                startActivity(intent_history);
                break;
            case R.id.rl_language:
                // Only toggles the language list through SettingUtils; no command is sent.
                SettingUtils.setLieanerLayoutControl(ll_language);
                break;
            case R.id.rl_chinese:
                // Language codes 1 to 4 match the cases of initLanguageOption, which the 0x5b
                // reply feeds.
                sendToDevice(SettingUtils.setVoiceLanguage((byte) 1));
                break;
            case R.id.rl_english:
                sendToDevice(SettingUtils.setVoiceLanguage((byte) 2));
                break;
            case R.id.rl_japanese:
                sendToDevice(SettingUtils.setVoiceLanguage((byte) 3));
                break;
            case R.id.rl_korean:
                sendToDevice(SettingUtils.setVoiceLanguage((byte) 4));
                break;
            case R.id.rl_sidebrush_speed:
                startActivity(new Intent(this, AdjustSideBrushActivity.class));
                break;
            case R.id.rl_lowspeed:
                // Speeds 1 to 3 match the cases of initSideBrushSpeed, which the 0x5c reply feeds.
                sendToDevice(SettingUtils.setSideBrushSpeed((byte) 1));
                break;
            case R.id.rl_mediumspeed:
                sendToDevice(SettingUtils.setSideBrushSpeed((byte) 2));
                break;
            case R.id.rl_highspeed:
                sendToDevice(SettingUtils.setSideBrushSpeed((byte) 3));
                break;
            case R.id.rl_carpet:
                initTipsDialog();
                break;
            // These ids belong to the carpet dialog's buttons. Each one dismisses the dialog and
            // sends command 0x60 with 1 for on or 0 for off; the 0x60 reply then sets the carpet
            // switch.
            case R.id.tv_on:
                carpetTipsDialog.dismiss();
                sendToDevice(new ACDeviceMsg(0x60, new byte[]{0x01}));
                break;
            case R.id.tv_off:
                carpetTipsDialog.dismiss();
                sendToDevice(new ACDeviceMsg(0x60, new byte[]{0x00}));
                break;

        }
    }

    private void initTipsDialog() {
        // A new view and dialog are built on every tap, and the listeners below route both buttons
        // back to onClick.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_carpet_tips, null);
        carpetTipsDialog = DialogUtils.showTipsDialog(context, view);
        LottieAnimationView lotview = (LottieAnimationView) view.findViewById(R.id.lotview);
        TextView tv_on = (TextView) view.findViewById(R.id.tv_on);
        TextView tv_off = (TextView) view.findViewById(R.id.tv_off);
        carpetTipsDialog.show();
        // The animation plays at one fifth of normal speed.
        lotview.setSpeed(0.2f);
        tv_on.setOnClickListener(this);
        tv_off.setOnClickListener(this);
    }

    private void sendToDevice(ACDeviceMsg msg) {
        // The loading dialog opened here is closed by the callback in sendToDeviceWithOption, on
        // success or on error.
        dialog.show();
        sendToDeviceWithOption(msg, physicalDeviceId);
    }

    public void sendToDeviceWithOption(ACDeviceMsg msg, final String deviceId) {
        // The code of the reply, not the command that was sent, chooses the branch. Codes not
        // listed only close the dialog.
        AC.bindMgr().sendToDeviceWithOption(subdomain, deviceId, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg output) {
                // The loading dialog is closed first. When the screen has stopped, the rest of the
                // reply is then dropped.
                DialogUtils.closeDialog(dialog);
                if (isStopped) {
                    return;
                }
                byte[] content = output.getContent();
                switch (output.getCode()) {
                    case 0x48:  //最大模式
                        // For the subdomain named in this check, byte 0 is a max-mode flag where
                        // only 1 means on, and byte 1 is the water level; both are saved and shown
                        // through initStatus. For any other subdomain, byte 0 is a mode from 0 to
                        // 2 shown by intMaxmode.
                        int mode = content[0];
                        if (subdomain.equals("ilifex900")) {
                            isMaxMode = content[0] == 0x01;
                            mopForce = content[1];
                            initStatus(isMaxMode, mopForce);
                        } else {
                            intMaxmode(mode);
                        }
                        MyLog.e(TAG, "sendToDeviceWithOption success CleanForce" + content[0] + "," + content[1]);
                        break;
                    case 0x4e:
                        MyLog.e(TAG, "sendToDeviceWithOption success NoDisturbing" + content[0] + "," + content[1]);
                        break;
                    case 0x5b:
                        MyLog.e(TAG, "sendToDeviceWithOption success VoiceLanguage" + content[0]);
                        initLanguageOption(content[0]);
                        break;
                    case 0x5c:
                        MyLog.e(TAG, "sendToDeviceWithOption success SidebrushSpeed" + content[0]);
                        initSideBrushSpeed(content[0]);
                        break;
                    case 0x60:
                        // The carpet switch is on only when byte 0 equals 1.
                        isCarpet = content[0] == 0x01;
                        tv_carpet_switch.setSelected(isCarpet);
                        MyLog.e(TAG, "sendToDeviceWithOption success CarpetPressure" + content[0]);
                        break;
                }

            }

            @Override
            public void error(ACException ex) {
                MyLog.e(TAG, "sendToDeviceWithOption error " + ex.toString());
                // The dialog is closed before the error toast, so a failed command does not leave
                // it open.
                DialogUtils.closeDialog(dialog);
                ToastUtils.showErrorToast(context, ex.getErrorCode());
            }
        });
    }

    /**
     * Clears the three mode images, then selects the one for 0 normal, 1 turbo or 2 eco; any other
     * value leaves none selected.
     */
    private void intMaxmode(int content) {
        image_normal.setSelected(false);
        image_turbo.setSelected(false);
        image_eco.setSelected(false);
        switch (content) {
            case 0:  //标准model
                image_normal.setSelected(true);
                break;
            case 1:  //强劲模式
                image_turbo.setSelected(true);
                break;
            case 2:  //安静模式
                image_eco.setSelected(true);
                break;
        }
    }

    /**
     * Clears all four language images first. Codes 1 to 4 then select one image and set its label,
     * and any other code leaves the images cleared and tv_language unchanged.
     */
    private void initLanguageOption(int b) {
        image_chinese.setSelected(false);
        image_english.setSelected(false);
        image_japanese.setSelected(false);
        image_korean.setSelected(false);
        switch (b) {
            case 1:
                image_chinese.setSelected(true);
                tv_language.setText(getString(R.string.arrays_chinese));
                break;
            case 2:
                image_english.setSelected(true);
                tv_language.setText(getString(R.string.arrays_english));
                break;
            case 3:
                image_japanese.setSelected(true);
                tv_language.setText(getString(R.string.arrays_japanese));
                break;
            case 4:
                image_korean.setSelected(true);
                tv_language.setText(getString(R.string.arrays_korean));
                break;
        }
    }

    /**
     * Clears the three speed images, then selects the one for 1, 2 or 3; any other value leaves
     * none selected.
     */
    private void initSideBrushSpeed(int b) {
        image_lowspeed.setSelected(false);
        image_mediumspeed.setSelected(false);
        image_highspeed.setSelected(false);
        switch (b) {
            case 1:  //低速
                image_lowspeed.setSelected(true);
                break;
            case 2:  //中速
                image_mediumspeed.setSelected(true);
                break;
            case 3:  //高速
                image_highspeed.setSelected(true);
                break;
        }
    }

    /**
     * Builds a two-byte payload for command 0x4e: byte 0 is 1 when max mode is requested, and the
     * last byte, index 1, is 1 when voice is requested. For example, true and false give the bytes
     * 1 and 0.
     */
    public ACDeviceMsg getAcDeviceMsg(boolean cbMaxMode, boolean cbVoice) {
        byte[] bytes = new byte[]{0, 0};
        if (cbMaxMode) {
            bytes[0] = 0x01;
        }
        if (cbVoice) {
            bytes[bytes.length - 1] = 0x01;
        }
        return new ACDeviceMsg(0x4e, bytes);
    }
}
