/*
 * Settings screen for one bound cleaning robot. It reads the device identity from shared
 * preferences, then asks the robot for its status through the AC cloud service and builds the
 * screen from the reply. The type byte in that reply decides which rows are shown and which
 * command each click sends. Commands go out through sendToDeviceWithOption, whose success handler
 * updates the UI from the response code and payload. Pushed property changes arrive through a
 * receiver that is created in onResume and registered once the window gains focus. The isStopped
 * flag makes late callbacks return early once the activity has stopped.
 */
package com.brarerex.brarerexX901.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import com.bradalin.service.ACOTACheckInfo;
import com.bradalin.service.ACOTAUpgradeInfo;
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

/*****************
 * 机器设置
 *******************/
public class SettingActivity_800 extends BaseActivity implements View.OnClickListener {

	/** 界面控件 */
	private RelativeLayout rl_light, rl_facReset, rl_cleanMode, rl_mode;
	private TextView tv_voice_switch, tv_timer, tv_light_switch, tv_water, tv_language;
	private RelativeLayout rl_voice, rl_findRobot;
	private TextView tv_suction_switch, tv_devName, tv_carpet_switch;
	private RelativeLayout rl_history, rl_suction, rl_task, rl_consume, rl_carpet, rl_robotName;
	/** 语言相关的控件 */
	private RelativeLayout rl_chinese, rl_english, rl_japanese, rl_korean, rl_ilife_english, rl_language, rl_ecovacs_chinese;
	/** 水量控制 */
	private RelativeLayout rl_soft, rl_standard, rl_strong, rl_water_control;
	/** 吸力模式 */
	private RelativeLayout rl_eco, rl_normal, rl_turbo;
	/** 升级与边刷速度 */
	private RelativeLayout rl_ota, rl_sidebrush_speed, rl_lowspeed, rl_mediumspeed, rl_highspeed;

	private TextView tv_max_mode, tv_sidbrush;
	private ImageView suction_go, image_back, iv_side_go;
	private View view_voice, clean_mode_line, ota_update_line, view_language, view_carpet, view_sidebrush, view_max_mode;
	private LinearLayout ll_water, ll_language, ll_max_suction, ll_sidebrush_speed;
	private EditText et_name;

	/** 语言的图片 */
	private ImageView image_chinese, image_english, image_japanese, image_korean, image_ilife_english, image_ecovacs_chinese;
	/** 水量图片 */
	private ImageView image_soft, image_standard, image_strong;
	/** 吸力模式图片 */
	private ImageView image_eco, image_normal, image_turbo;
	/** 边刷速度图片 */
	private ImageView image_lowspeed, image_mediumspeed, image_highspeed;

	/**
	 * isStopped is cleared in onResume and set in onStop; the property receiver and the send
	 * callback check it before touching views.
	 */
	private boolean isVoiceOn, isLightOn, isStopped;
	private long deviceId, owner, userId;
	private String devName, subdomain, physicalDeviceId;
	private Dialog dialog;
	private AlertDialog alertDialog;
	private final String TAG = SettingActivity_800.class.getSimpleName();
	private Context context;
	/** 吸力变量 */
	private boolean isMaxMode, isCarpet;
	/**
	 * maxMode holds the last suction mode byte seen (0, 1, 2 or 3) and is reused by getWaterMsg;
	 * mopForce holds the water level (0 to 2) and is echoed back in every suction command.
	 */
	private int mopForce, devType, battery_level, index, maxMode;
	/**
	 * Tags that tell getWorkStatus which bytes of the shared status reply to read.
	 */
	private static final int QUERY_MAX_MODE = 1, GETWORKSTATUS = 2;
	/**
	 * Carpet byte to send, always the inverse of the current isCarpet.
	 */
	private byte bt;

	private TextView consume_condition, textView1;

	/**
	 * Holds the latest created screen so helpers such as SettingUtils.resetFactory can reach it;
	 * it is overwritten on each onCreate.
	 */
	public static SettingActivity_800 instance;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		instance = this;
		// Must run before initView, which reads subdomain, devName and devType to set up the
		// layout.
		getDeviceInfo();
		initView();
	}

	protected void onResume() {
		super.onResume();
		isStopped = false;
		// Each resume asks for a fresh status, so type-dependent rows and selections match the
		// robot even if they changed while the screen was hidden.
		getWorkStatus(QUERY_MAX_MODE);
		// A new receiver object is built on every resume; registerMsg registers whichever instance
		// this field holds when focus arrives.
		myPropertyReceiver = new ACDeviceDataMgr.PropertyReceiver() {

			@Override
			public void onPropertyReceive(String domain, long deviceId, String property) {
				if (isStopped) {
					return;
				}
				PropertyInfo propertyInfo = new Gson().fromJson(property, PropertyInfo.class);
				if (propertyInfo != null) {
					int vacuum_cleaning = propertyInfo.getVacuum_cleaning();
					// A vacuum_cleaning value of 1 means max suction; any other value, including 0
					// or an absent field, gives false.
					isMaxMode = vacuum_cleaning == 1 ? true : false;
					mopForce = propertyInfo.getCleaning_cleaning();
					MyLog.e(TAG, "onPropertyReceive==:" + isMaxMode + "<--->" + propertyInfo.getVacuum_cleaning() + "<--->" + propertyInfo.getCleaning_cleaning());
					initStatus(isMaxMode, mopForce);
				}
			}
		};
	}

	protected void onStop() {
		super.onStop();
		isStopped = true;
		if (myPropertyReceiver != null) {
			// Only the field is cleared here; pushes that still reach the old receiver stop at the
			// isStopped check.
			myPropertyReceiver = null;
		}
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Runs on every focus gain, so it subscribes again and registers the current receiver
			// after dialogs close or the app returns.
			registerMsg();
		}
	}

	/** 查询工作状态 */
	public void getWorkStatus(final int tag) {
		// Status query: code 65 with a single zero byte; the same reply carries mode, water, type,
		// voice, language, brush and battery fields at fixed offsets.
		ACDeviceMsg msg = new ACDeviceMsg(65, new byte[] { 0x00 });
		AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, msg, 2, new PayloadCallback<ACDeviceMsg>() {

			@Override
			public void success(ACDeviceMsg acDeviceMsg) {
				if (acDeviceMsg != null) {
					byte[] content = acDeviceMsg.getContent();
					if (content != null) {
						switch (tag) {
							case QUERY_MAX_MODE:
								// Byte 3 is max mode and byte 4 the water level; for example a
								// reply with byte 3 = 1 and byte 4 = 2 selects max suction and the
								// strong water row.
								isMaxMode = (content[3] == 1);
								mopForce = content[4];
								/** 设备型号获取 */
								devType = (int) (content[9] & 0xff);
								// Re-applies the layout with the reported type, replacing the one
								// initView chose from the stored value.
								setSettingUi(devType);
								initStatus(isMaxMode, mopForce);
								if (devType == 128) {
									// Only type 128 reports its voice switch, in byte 6.
									isVoiceOn = content[6] == 1 ? true : false;
									tv_voice_switch.setSelected(isVoiceOn);
								} else if (devType == 130) {
									isCarpet = content[25] == 1 ? true : false;
									tv_carpet_switch.setSelected(isCarpet);
									// Type 130 also reads suction mode from byte 3, voice language
									// from byte 2 and side brush speed from byte 20.
									intMaxmode(content[3]);
									initLanguageOption(content[2]);
									initSideBrushSpeed(content[20]);
								}
								MyLog.e(TAG, "get maxmode===:" + isMaxMode + "<->" + mopForce + "<->" + content[2]);
								break;
							case GETWORKSTATUS:
								// A zero first byte is read as offline; toOtaUpdateActivity checks
								// this flag before the battery level in byte 5.
								isOffline = (content[0] == 0 ? true : false);
								battery_level = content[5];
								toOtaUpdateActivity(battery_level);
								break;
						}
					}
				}
			}

			@Override
			public void error(ACException e) {
				MyLog.e(TAG, "getWorkStatus error e " + e.toString());
				// Query failures only log and show a toast; no loading dialog is involved here, so
				// nothing needs closing.
				ToastUtils.showErrorToast(context,e.getErrorCode());
			}
		});
	}

	/**
	 * Types 129 and 130 show language, side brush, carpet and the voice row (without its switch);
	 * every other type shows the suction and voice switches and hides the language, voice, side brush
	 * and carpet rows and the max-mode divider.
	 */
	private void setSettingUi(int mDevType) {

		if (mDevType == 129 || mDevType == 130) {
			tv_suction_switch.setVisibility(View.GONE);
			rl_voice.setVisibility(View.VISIBLE);
			view_voice.setVisibility(View.VISIBLE);
			tv_voice_switch.setVisibility(View.GONE);
			rl_language.setVisibility(View.VISIBLE);
			view_language.setVisibility(View.VISIBLE);
			rl_sidebrush_speed.setVisibility(View.VISIBLE);
			rl_carpet.setVisibility(View.VISIBLE);
			view_carpet.setVisibility(View.VISIBLE);
		} else {
			tv_suction_switch.setVisibility(View.VISIBLE);
			tv_voice_switch.setVisibility(View.VISIBLE);
			rl_sidebrush_speed.setVisibility(View.GONE);
			rl_carpet.setVisibility(View.GONE);
			view_carpet.setVisibility(View.GONE);
			rl_language.setVisibility(View.GONE);
			view_max_mode.setVisibility(View.GONE);
			rl_voice.setVisibility(View.GONE);
			view_voice.setVisibility(View.GONE);
		}
	}

	/** 吸力模式/水量 */
	public void initStatus(boolean isMaxMode, int mopForce) {
		// Water level 0, 1 or 2 picks soft, standard or strong; any other value leaves all three
		// unselected and the water text as it was.
		tv_suction_switch.setSelected(isMaxMode);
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

	public void registerMsg() {
		AC.deviceDataMgr().subscribeProperty(subdomain, deviceId, new VoidCallback() {

			@Override
			public void success() {
				// The receiver is registered only after the subscription succeeds; on failure
				// nothing is registered and no message is shown.
				AC.deviceDataMgr().registerPropertyReceiver(myPropertyReceiver);
			}

			@Override
			public void error(ACException exception) {
			}
		});
	}

	/** 点击属性广播监听 */
	private ACDeviceDataMgr.PropertyReceiver myPropertyReceiver;

	// 清空控件
	public void clearAll() {
		image_soft.setSelected(false);
		image_standard.setSelected(false);
		image_strong.setSelected(false);
	}

	/**
	 * Must run before initView: the stored subdomain, name and ids are what every later cloud call
	 * is addressed with.
	 */
	private void getDeviceInfo() {
		/** 需要设备唯一标识 deviceId 和 subdomain 才能使用APP提供的接口 */
		context = this;
		physicalDeviceId = SpUtils.getSpString(context, "physicalDeviceId");
		subdomain = SpUtils.getSpString(context, "subdomain");
		devName = SpUtils.getSpString(context, "devName");
		deviceId = SpUtils.getLong(context, "deviceId");
		owner = SpUtils.getLong(context, "owner");
		// userId is compared with owner to allow factory reset and renaming only for the device
		// owner.
		userId = AC.accountMgr().getUserId();
		devType = SpUtils.getInt(context, "devType" + physicalDeviceId);
		// The stored type is replaced by 130, so the first layout uses the 130 branch until the
		// status reply reports the real type.
		devType = 130;
	}

	private void initView() {

		image_back = (ImageView) findViewById(R.id.image_back);

		/** 灯光的开关 */
		tv_light_switch = (TextView) findViewById(R.id.tv_light_switch);
		tv_devName = (TextView) findViewById(R.id.tv_devName);

		rl_light = (RelativeLayout) findViewById(R.id.rl_light);
		rl_task = (RelativeLayout) findViewById(R.id.rl_timing);

		// 地毯
		rl_carpet = (RelativeLayout) findViewById(R.id.rl_carpet);
		tv_carpet_switch = (TextView) findViewById(R.id.tv_carpet_switch);
		view_carpet = findViewById(R.id.view_carpet);

		rl_consume = (RelativeLayout) findViewById(R.id.rl_consume);

		rl_facReset = (RelativeLayout) findViewById(R.id.rl_facReset);
		
		rl_cleanMode = (RelativeLayout) findViewById(R.id.rl_cleanMode);
		// The clean mode row and its divider are hidden for every device type.
		rl_cleanMode.setVisibility(View.GONE);

		rl_robotName = (RelativeLayout) findViewById(R.id.rl_robotName);
		clean_mode_line = (View) findViewById(R.id.clean_mode_line);
		clean_mode_line.setVisibility(View.GONE);

		rl_ota = (RelativeLayout) findViewById(R.id.rl_ota);
		ota_update_line = findViewById(R.id.ota_update_line);
		
		// The OTA row and its divider are hidden for this one subdomain; the comparison needs
		// subdomain to be non-null.
		if (subdomain.equals("ilifex660")) {
			rl_ota.setVisibility(View.GONE);
			ota_update_line.setVisibility(View.GONE);
		}
		
		rl_history = (RelativeLayout) findViewById(R.id.rl_history);
		rl_findRobot = (RelativeLayout) findViewById(R.id.rl_findRobot);
		tv_timer = (TextView) findViewById(R.id.tv_timer);

		/** 吸力模式 */
		rl_suction = (RelativeLayout) findViewById(R.id.rl_suction);
		tv_suction_switch = (TextView) findViewById(R.id.tv_suction_switch);
		tv_max_mode = (TextView) findViewById(R.id.tv_max_mode);
		ll_max_suction = (LinearLayout) findViewById(R.id.ll_max_suction);
		rl_eco = (RelativeLayout) findViewById(R.id.rl_eco);
		rl_normal = (RelativeLayout) findViewById(R.id.rl_normal);
		rl_turbo = (RelativeLayout) findViewById(R.id.rl_turbo);
		view_max_mode = findViewById(R.id.view_max_mode);
		suction_go = (ImageView) findViewById(R.id.suction_go);
		suction_go.setVisibility(View.GONE);
		image_eco = (ImageView) findViewById(R.id.image_eco);
		image_normal = (ImageView) findViewById(R.id.image_normal);
		image_turbo = (ImageView) findViewById(R.id.image_turbo);

		/** 水量控制 */
		rl_water_control = (RelativeLayout) findViewById(R.id.rl_water_control);
		ll_water = (LinearLayout) findViewById(R.id.ll_water);
		rl_soft = (RelativeLayout) findViewById(R.id.rl_soft);
		rl_standard = (RelativeLayout) findViewById(R.id.rl_standard);
		rl_strong = (RelativeLayout) findViewById(R.id.rl_strong);
		image_soft = (ImageView) findViewById(R.id.image_soft);
		image_standard = (ImageView) findViewById(R.id.image_standard);
		image_strong = (ImageView) findViewById(R.id.image_strong);
		tv_water = (TextView) findViewById(R.id.tv_water);

		/** 语音控件 */
		rl_voice = (RelativeLayout) findViewById(R.id.rl_voice);
		tv_voice_switch = (TextView) findViewById(R.id.tv_voice_switch);
		view_voice = findViewById(R.id.view_voice);

		/** 毛刷速度控制 */
		rl_sidebrush_speed = (RelativeLayout) findViewById(R.id.rl_sidebrush_speed);
		ll_sidebrush_speed = (LinearLayout) findViewById(R.id.ll_sidebrush_speed);
		rl_lowspeed = (RelativeLayout) findViewById(R.id.rl_lowspeed);
		rl_mediumspeed = (RelativeLayout) findViewById(R.id.rl_mediumspeed);
		rl_highspeed = (RelativeLayout) findViewById(R.id.rl_highspeed);
		image_lowspeed = (ImageView) findViewById(R.id.image_lowspeed);
		image_mediumspeed = (ImageView) findViewById(R.id.image_mediumspeed);
		image_highspeed = (ImageView) findViewById(R.id.image_highspeed);
		iv_side_go = (ImageView) findViewById(R.id.iv_side_go);
		tv_sidbrush = (TextView) findViewById(R.id.tv_sidbrush);
		iv_side_go.setVisibility(View.GONE);

		rl_language = (RelativeLayout) findViewById(R.id.rl_language);
		view_language = findViewById(R.id.view_language);
		tv_language = (TextView) findViewById(R.id.tv_language);
		ll_language = (LinearLayout) findViewById(R.id.ll_language);
		rl_chinese = (RelativeLayout) findViewById(R.id.rl_chinese);
		rl_english = (RelativeLayout) findViewById(R.id.rl_english);
		rl_ilife_english = (RelativeLayout) findViewById(R.id.rl_ilife_english);
		// These two language rows start hidden, but their click handlers are still wired in
		// setListener.
		rl_ilife_english.setVisibility(View.GONE);
		rl_ecovacs_chinese = (RelativeLayout) findViewById(R.id.rl_ecovacs_chinese);
		rl_ecovacs_chinese.setVisibility(View.GONE);

		rl_japanese = (RelativeLayout) findViewById(R.id.rl_japanese);
		rl_korean = (RelativeLayout) findViewById(R.id.rl_korean);
		image_chinese = (ImageView) findViewById(R.id.image_chinese);
		image_english = (ImageView) findViewById(R.id.image_english);
		image_ilife_english = (ImageView) findViewById(R.id.image_ilife_english);
		image_ecovacs_chinese = (ImageView) findViewById(R.id.image_ecovacs_chinese);
		image_japanese = (ImageView) findViewById(R.id.image_japanese);
		image_korean = (ImageView) findViewById(R.id.image_korean);

		// With no stored name, the label is built from the physical device id through
		// UserUtils.exChange.
		if (TextUtils.isEmpty(devName)) {
			String exChange = UserUtils.exChange(physicalDeviceId);
			tv_devName.setText(exChange);
		} else {
			tv_devName.setText(devName);
		}
		setSettingUi(devType);
		// Shared loading dialog: sendToDevice shows it and both send callbacks close it.
		dialog = DialogUtils.createLoadingDialog_(this);

		setListener();
	}

	/** 设定点击事件处理 */
	public void setListener() {
		image_back.setOnClickListener(this);
		rl_light.setOnClickListener(this);
		rl_task.setOnClickListener(this);
		rl_consume.setOnClickListener(this);
		rl_facReset.setOnClickListener(this);
		rl_robotName.setOnClickListener(this);
		rl_ota.setOnClickListener(this);
		rl_history.setOnClickListener(this);
		rl_water_control.setOnClickListener(this);
		rl_soft.setOnClickListener(this);
		rl_standard.setOnClickListener(this);
		rl_carpet.setOnClickListener(this);
		rl_strong.setOnClickListener(this);
		rl_suction.setOnClickListener(this);
		rl_findRobot.setOnClickListener(this);
		
		rl_voice.setOnClickListener(this);
		rl_language.setOnClickListener(this);
		rl_chinese.setOnClickListener(this);
		rl_english.setOnClickListener(this);
		rl_ilife_english.setOnClickListener(this);
		rl_ecovacs_chinese.setOnClickListener(this);
		rl_japanese.setOnClickListener(this);

		rl_korean.setOnClickListener(this);
		rl_sidebrush_speed.setOnClickListener(this);
		rl_lowspeed.setOnClickListener(this);
		rl_mediumspeed.setOnClickListener(this);
		rl_highspeed.setOnClickListener(this);
		rl_eco.setOnClickListener(this);
		rl_normal.setOnClickListener(this);
		rl_turbo.setOnClickListener(this);

	}

	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.image_back: // 返回的处理方式
				this.finish();
				break;
			case R.id.rl_carpet: //地毯加压
				// The new carpet state is the inverse of the current one; the switch only changes
				// when the robot answers with code 0x60.
				if (isCarpet) {
					bt = 0;
				} else {
					bt = 1;
				}
				dialog.show();
				sendToDeviceWithOption(new ACDeviceMsg(0x60, new byte[] { bt }), physicalDeviceId);
				break;
			case R.id.rl_chinese: // 中文 1
				sendToDevice(SettingUtils.setVoiceLanguage((byte) 1));
				break;
			case R.id.rl_consume:
				startActivity(new Intent(this, ConsumesActivity.class));
				break;
			case R.id.rl_eco:
				// Suction mode bytes used here: 2 for eco, 0 for normal (rl_normal), 1 for turbo
				// (rl_turbo); each keeps the current water level.
				sendToDevice(SettingUtils.setMaxmode((byte) 2, (byte) mopForce));
				
				break;
			case R.id.rl_ecovacs_chinese: // 精灵的语音 6
				sendToDevice(SettingUtils.setVoiceLanguage((byte) 6));
				break;
			case R.id.rl_english: // 英语 2
				sendToDevice(SettingUtils.setVoiceLanguage((byte) 2));
				break;
			case R.id.rl_facReset: // 恢复出厂设置

				// Factory reset is allowed only when the stored owner id equals the signed-in user
				// id; others get an admin-only toast.
				if (owner == userId) {
					SettingUtils.resetFactory(context, physicalDeviceId, subdomain, instance);
				} else {
					ToastUtils.showToast(context, getString(R.string.setting_aty_only_admin));
				}
				break;
			case R.id.rl_findRobot: // / 寻找设备
				dialog.show();
				// Find-robot command is code 70 with byte 0x0B; the loading dialog, row and timer
				// label go to SettingUtils.doFindRobot.
				ACDeviceMsg msg = new ACDeviceMsg(70, new byte[] { 0x0B });
				SettingUtils.doFindRobot(subdomain, physicalDeviceId, msg, dialog, context, rl_findRobot, tv_timer);
				break;

			case R.id.rl_highspeed: // 高速采扫
				// Side brush speed bytes: 1 low, 2 medium, 3 high, matching the cases read back in
				// initSideBrushSpeed.
				sendToDevice(SettingUtils.setSideBrushSpeed((byte) 0x03));
				break;
			case R.id.rl_history:
				if (devType == 130) {
					it_his = new Intent(this, HistoryActivity_800.class);
				} else {
					it_his = new Intent(this, HistoryActivity_800.class);
				}
				startActivity(it_his);
				break;
			case R.id.rl_ilife_english: // ilife 英文语音 5
				sendToDevice(SettingUtils.setVoiceLanguage((byte) 5));
				break;
			case R.id.rl_japanese:
				sendToDevice(SettingUtils.setVoiceLanguage((byte) 3));
				break;

			case R.id.rl_korean:
				sendToDevice(SettingUtils.setVoiceLanguage((byte) 4));
				break;
			case R.id.rl_language:
				// Rows such as language, side brush, water and suction for type 130 open or close
				// their option list through SettingUtils instead of sending anything.
				SettingUtils.setLieanerLayoutControl(ll_language);
				break;
			case R.id.rl_lowspeed: // 低速采扫
				sendToDevice(SettingUtils.setSideBrushSpeed((byte) 0x01));
				break;
			case R.id.rl_mediumspeed: // 标准采扫
				sendToDevice(SettingUtils.setSideBrushSpeed((byte) 0x02));
				break;
			case R.id.rl_normal:
				sendToDevice(SettingUtils.setMaxmode((byte) 0, (byte) mopForce));
				break;

			case R.id.rl_ota:// 用户手动更新
				// Manual update first fetches status again so the offline and battery checks use
				// current values.
				getWorkStatus(GETWORKSTATUS);
				break;
			case R.id.rl_robotName:// 机身重命名方式
				if (owner == userId) {
					RobotReNameUtils.getInstance().initDialogName(context, deviceId, tv_devName, subdomain);
				} else {
					ToastUtils.showToast(context, getString(R.string.setting_aty_only_admin));
				}

				break;
			case R.id.rl_sidebrush_speed:
				SettingUtils.setLieanerLayoutControl(ll_sidebrush_speed);
				break;

			case R.id.rl_soft:
				sendToDevice(getWaterMsg((byte) 0x00));
				break;

			case R.id.rl_standard:
				sendToDevice(getWaterMsg((byte) 0x01));
				break;

			case R.id.rl_strong:
				sendToDevice(getWaterMsg((byte) 0x02));
				break;

			case R.id.rl_suction:
				// Type 130 opens the three-mode list; other types toggle max suction directly with
				// code 0x48.
				if(devType==130){
					SettingUtils.setLieanerLayoutControl(ll_max_suction);
				}else{
					// The command sends the opposite of the current state: if isMaxMode is true
					// the payload is {0, mopForce}, otherwise {1, mopForce}.
					ACDeviceMsg msg2 = isMaxMode ? new ACDeviceMsg(0x48, new byte[] { 0x00, (byte) mopForce }) : new ACDeviceMsg(0x48, new byte[] { 0x01, (byte) mopForce });
					dialog.show();
					sendToDeviceWithOption(msg2, physicalDeviceId);
				}
				break;
			case R.id.rl_timing:
				if(devType==130){
					startActivity(new Intent(this, ClockingActivity_partition.class));
				}else {
					startActivity(new Intent(this, ClockingActivity_780_.class));
				}
				break;


			case R.id.rl_turbo:
				sendToDevice(SettingUtils.setMaxmode((byte) 1, (byte) mopForce));
				break;
			case R.id.rl_voice:
				if(devType==130){
					startActivity(new Intent(this, AdjustVoiceActivity.class));
				}else {
					// The switch is flipped on screen before the robot answers; the 0x4e reply is
					// only logged, so the UI is not corrected on success.
					isVoiceOn = !isVoiceOn;
					tv_voice_switch.setSelected(isVoiceOn);
					ACDeviceMsg device_msg = getAcDeviceMsg(isVoiceOn, isLightOn);
					sendToDeviceWithOption(device_msg, physicalDeviceId);
				}
				break;
			case R.id.rl_water_control:
				SettingUtils.setLieanerLayoutControl(ll_water);
				break;
			default:
				break;
		}
	}

	/** 版本升级 */
	private void toOtaUpdateActivity(int battery) {
		// Offline wins over battery: an offline robot always gets the offline toast, whatever its
		// battery.
		if (isOffline) {
			ToastUtils.showToast(context, getString(R.string.clock_aty_dev_offline));
		} else {
			// The update screen opens only at 20 or more; for example battery 19 shows the
			// warning, 20 starts OtaUpdateActivity_790.
			if (battery < 20) {
				ToastUtils.showToast(context, getString(R.string.oat_aty_20));
			} else {
				Intent intent = new Intent(this, OtaUpdateActivity_790.class);
				intent.putExtra("FromSetting", true);
				startActivity(intent);
			}
		}
	}

	private boolean isOffline;
	private Intent it_his;

	/**
	 * Confirm starts the update with the offered info and then hides the dialog; cancel only hides
	 * it.
	 */
	public void showOtaDialog(final ACOTAUpgradeInfo info) {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_ota, null);
		final TextView tv_confirm = (TextView) view.findViewById(R.id.tv_confirm);
		TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
		alertDialog = DialogUtils.showDialog(context, view);
		tv_confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				otaUpdate(info);
				DialogUtils.hideDialog(alertDialog);
			}
		});

		tv_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogUtils.hideDialog(alertDialog);
			}
		});
	}

	/** 下载 */
	public void otaUpdate(ACOTAUpgradeInfo info) {

		// Asks the cloud to apply info's target version to this device; only a toast reports the
		// outcome.
		AC.otaMgr().confirmUpdate(subdomain, deviceId, info.getTargetVersion(), 1, new VoidCallback() {
			@Override
			public void success() {
				ToastUtils.showToast(context, getString(R.string.setting_aty_ota_suc));
			}

			@Override
			public void error(ACException e) {
				ToastUtils.showToast(context, getString(R.string.setting_aty_network_error));
				MyLog.e(TAG, "confirmUpdate error===:" + e.toString());
			}
		});
	}

	/** 版本信息查询 */
	public void checkOtaUpdate() {

		// Checks the cloud for a newer version of this device; an update offer opens
		// showOtaDialog, otherwise a toast says the firmware is current.
		ACOTACheckInfo otaCheckInfo = new ACOTACheckInfo(deviceId, 1);
		AC.otaMgr().checkUpdate(subdomain, otaCheckInfo, new PayloadCallback<ACOTAUpgradeInfo>() {
			@Override
			public void success(ACOTAUpgradeInfo info) {
				if (info.isUpdate()) {
					showOtaDialog(info);
				} else {
					ToastUtils.showToast(context, getString(R.string.setting_aty_gujian_newest));
				}
			}

			public void error(ACException e) {
				ToastUtils.showToast(context, getString(R.string.setting_aty_network_error));
				MyLog.e(TAG, "checkUpdate error==:" + e.toString());
			}
		});
	}

	/** 遥控器的语音 */
	public ACDeviceMsg getAcDeviceMsg(boolean isVoiceOn, boolean isLightOn) {
		// Byte 0 is voice and byte 1 light, each 1 when on; for example voice on with light off
		// gives {1, 0}.
		byte[] content = new byte[2];
		content[0] = 0x00;
		content[1] = 0x00;
		if (isVoiceOn) {
			content[0] = 0x01;
		}

		if (isLightOn) {
			content[1] = 0x01;
		}

		ACDeviceMsg msg = new ACDeviceMsg(0x4e, content);
		return msg;
	}

	/** 水量消息，130 型号保留当前吸力模式 */
	private ACDeviceMsg getWaterMsg(byte level) {
		// For type 130 the water level rides in the suction mode command together with the last
		// stored maxMode; other types build their message through SettingUtils.setWaterImage with
		// isMaxMode.
		if (devType == 130) {
			return SettingUtils.setMaxmode((byte) maxMode, level);
		}
		return SettingUtils.setWaterImage(isMaxMode, level);
	}

	/** 发送各种消息 */
	private void sendToDevice(ACDeviceMsg msgs) {
		dialog.show();
		sendToDeviceWithOption(msgs, physicalDeviceId);
	}

	public void sendToDeviceWithOption(ACDeviceMsg msgs, String physicalDeviceId) {
		AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, msgs, 2, new PayloadCallback<ACDeviceMsg>() {
			@Override
			public void success(ACDeviceMsg deviceMsg) {
				// The dialog is closed before the isStopped check, so it is dismissed even when
				// the screen has stopped.
				DialogUtils.closeDialog(dialog);
				if (isStopped) {
					return;
				}
				byte[] content = deviceMsg.getContent();
				// The reply's code decides which part of the screen to refresh from its payload.
				switch (deviceMsg.getCode()) {
					case (byte) 0x48:
						if (devType == 130) {
							// For type 130 byte 0 is the three-way suction mode stored in maxMode;
							// isMaxMode is not changed in this branch.
							intMaxmode(content[0]);
							mopForce = content[1];
							initStatus(isMaxMode, mopForce);
						} else {
							// Other types treat byte 0 as a max suction switch, so 1 selects it
							// and any other value clears it.
							isMaxMode = (content[0] == 1);
							mopForce = content[1];
							initStatus(isMaxMode, mopForce);
						}
						MyLog.e(TAG, "sendToDeviceWithOption success CleanForce" + content[0] + "," + content[1]);
						break;
					case (byte) 0x4e:
						MyLog.e(TAG, "sendToDeviceWithOption success NoDisturbing" + content[0] + "," + content[1]);
						break;

					case (byte) 0x5b:
						MyLog.e(TAG, "sendToDeviceWithOption success VoiceLanguage" + content[0]);

						// The robot's echoed language id, not the clicked row, decides which
						// language is shown as selected.
						initLanguageOption(content[0]);

						break;
					case (byte) 0x5c:
						MyLog.e(TAG, "sendToDeviceWithOption success SidebrushSpeed" + content[0]);
						initSideBrushSpeed(content[0]);
						break;
					case (byte) 0x60:
						// The carpet switch follows the robot's reply byte, with 1 meaning on.
						isCarpet = content[0] == 1 ? true : false;
						tv_carpet_switch.setSelected(isCarpet);
						MyLog.e(TAG, "sendToDeviceWithOption success CarpetPressure" + content[0]);
						break;
				}
			}

			@Override
			public void error(ACException exception) {
				MyLog.e(TAG, "sendToDeviceWithOption error " + exception.toString());
				DialogUtils.closeDialog(dialog);
				// On failure the dialog is closed and a toast shows the error code; the on-screen
				// state is left as it was.
				ToastUtils.showErrorToast(context,exception.getErrorCode());
			}
		});
	}
	

	private void initLanguageOption(int mLanguageId) {

		// Every language image is cleared first, so an id outside 1 to 6 leaves none selected.
		image_chinese.setSelected(false);
		image_english.setSelected(false);
		image_ilife_english.setSelected(false);
		image_ecovacs_chinese.setSelected(false);
		image_japanese.setSelected(false);
		image_korean.setSelected(false);

		switch (mLanguageId) {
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
			case 5:
				// Ids 5 and 6 select their image without changing tv_language, which keeps its
				// previous text.
				image_ilife_english.setSelected(true);
				break;
			case 6:
				image_ecovacs_chinese.setSelected(true);
				break;
		}
	}

	/** 边刷速度 */
	private void initSideBrushSpeed(int mSpeedPosition) {

		// All speed images are cleared first, so a byte other than 1, 2 or 3 leaves none selected
		// and the label unchanged.
		image_lowspeed.setSelected(false);
		image_mediumspeed.setSelected(false);
		image_highspeed.setSelected(false);

		switch (mSpeedPosition) {
			case 0x01:
				image_lowspeed.setSelected(true);
				tv_sidbrush.setText(getString(R.string.arrays_lowspeed));
				break;
			case 0x02:
				image_mediumspeed.setSelected(true);
				tv_sidbrush.setText(getString(R.string.arrays_mediumspeed));
				break;
			case 0x03:
				image_highspeed.setSelected(true);
				tv_sidbrush.setText(getString(R.string.arrays_highspeed));
				break;
		}
	}

	/** 初始化吸力模式 */
	private void intMaxmode(int mode) {
		// Stored before the switch, so getWaterMsg reuses even mode 3 or an unknown value.
		maxMode = mode;

		image_normal.setSelected(false);
		image_turbo.setSelected(false);
		image_eco.setSelected(false);
		
		switch (mode) {
			case 0:
				image_normal.setSelected(true);
				tv_max_mode.setText(getString(R.string.arrays_normal));
				break;
			case 1:
				image_turbo.setSelected(true);
				tv_max_mode.setText(getString(R.string.arrays_turbo));
				break;
			case 2:
				image_eco.setSelected(true);
				tv_max_mode.setText(getString(R.string.arrays_eco));
				break;
			case 3:
				// Mode 3 clears all three images and leaves the mode label text unchanged.
				break;
		}
		
	
	}

}
