/*
 * Shows and edits a cleaning device's weekly schedule, which the device keeps as a 280-byte table
 * of ten 28-byte slots. On creation the table is loaded in one of two ways: from the device with
 * command 0x63 when devType is 0x90, or otherwise from the cloud service's getScheduleInfo.
 * getClock then turns each slot with a nonzero weekday byte into a ClockInfo for the list adapter.
 * Adding, editing and deleting all rewrite slots in the shared static clock_byte and send the
 * whole table back with command 0x5f. A 280-byte reply is parsed again to refresh the list.
 * Weekdays Monday to Sunday own slots 1 to 7, each saved slot also carries the checked rooms and
 * one restricted area, and the device clock is resynced with command 76.
 */
package com.brarerex.brarerexX901.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.badoo.mobile.util.WeakHandler;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.adapter.ClockListAdapter_new;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.entity.ClockInfo;
import com.brarerex.brarerexX901.entity.DevicePropertyInfo_;
import com.brarerex.brarerexX901.entity.RoomCheckInfo;
import com.brarerex.brarerexX901.ui.ClockMapView800;
import com.brarerex.brarerexX901.ui.ClockMapView901;
import com.brarerex.brarerexX901.utils.DataUtils;
import com.brarerex.brarerexX901.utils.DeviceUtils;
import com.brarerex.brarerexX901.utils.DialogUtils;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.SpUtils;
import com.brarerex.brarerexX901.utils.TimeUtil;
import com.brarerex.brarerexX901.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 使用AC服务发送相关时间和约定到设备,此活动里需要判断设备型号，以适用于不同类型设备
 * 
 */
public class ClockingActivity_partition extends BaseActivity implements View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener {

	private final String TAG = ClockingActivity_partition.class.getSimpleName();
	/**
	 * Message code that stops the pull-to-refresh spinner; onRefresh posts it one second after a
	 * pull.
	 */
	private final int HANDLER_REFRESH_DONE = 0x0010;
	private Context context;
	private TextView tv_save, tv_cancel, tv_title, tv_time, tv_pm, tv_days, tv_times,tv_cur_mode;
	private Button bt_add;
	private ImageView image_back, image_clock;
	private RecyclerView listView;
	private TimePicker timePicker;
	private Calendar calender;
	/**
	 * Parsed alarms shown by the adapter. getClock clears and refills this same list object, and
	 * hideLoadView then calls notifyDataSetChanged.
	 */
	private ArrayList<ClockInfo> clockInfos;
	private int reHour, reMinute;
	private SwipeRefreshLayout refreshLayout;
	private RelativeLayout  rl_timer;
	ArrayList<String> timelists;
	private ArrayList<Byte> numList;
	private byte number;
	private LinearLayout rl_repeat, ll_weekItems;
	/**
	 * Pending weekday choice for the open form. The key is the slot number 1 to 7 (Monday to
	 * Sunday) and the value is that day's bit, 0x01 to 0x40; addByteInfo writes one slot per
	 * entry. Example: Wednesday is held as 3 -> 0x04.
	 */
	private HashMap<Byte, Byte> hashMap;
	/**
	 * Same pending days as bit values; initImage uses it to reselect the picked days when the
	 * repeat panel is toggled during an add.
	 */
	private ArrayList<Byte> weekByteList;
	/**
	 * Weekday bits already used by saved alarms, rebuilt by getClock on every load. Because each
	 * weekday has one slot, seven entries means no day is free and bt_add refuses to open the
	 * form.
	 */
	public static ArrayList<Byte> exitWeekList;
	/**
	 * Display names of the pending days; sort turns them into the tv_days text that MyListener and
	 * the save check read back.
	 */
	private ArrayList<String> weekList;
	private byte setNum, setWeek, repeatWeek;
	private Dialog loadingDialog;
	private byte sendHour, sendMinute;
	private byte modifyHour, modifyMinute;
	private int rebackHour, rebackMinute;
	/**
	 * isAdd or isModify decides what a save does. isModifyImage makes the repeat panel load days
	 * from tv_days. isDelete marks a delete in flight. The success callback of
	 * sendToDeviceWithOption resets all of them.
	 */
	private boolean isAdd, isModify, isModifyImage, isDelete;
	private ArrayList<String> orderInfos;
	private ArrayList<Byte> numbs;
	private String time, strWeeks, delWeek;
	private int hours, minutes;
	/**
	 * isVersion is true on API 23 and up, where TimePicker.getHour and getMinute exist; below it
	 * getCurrentHour and getCurrentMinute are used. isShowPickerView is true while the edit form
	 * is open, and onResume uses it to choose between restoring the form and refreshing the list.
	 */
	private boolean isVersion, isShowPicker, isShowPickerView, isShowRepeat;
	private ClockListAdapter_new adapter;
	private int delIndex, mdfIndex;
	private RelativeLayout layout_clock_list, layout_edit_clock;
	private ImageView image_mon, image_tues, image_wed, image_thur, image_fri,
			image_sta, image_sun,image_repeat,image_down,image_once;
	RelativeLayout rl_content;
	View bottomView;
	// 设备相关信息
	private String subdomain;
	private String physicalDeviceId;
	private Long deviceId;
	/**
	 * Stored per physical device id; the value 0x90 sets is901, which selects the schedule source,
	 * the room bit encoding and the area coordinate scheme.
	 */
	private int devType;
	private String data;
	private TextView tv_noRecord;
	private ClockInfo delInfo,mdyinfo;
	// 清扫的方式和时间
	private int clean_mode,clean_time,clean_type;
	private RelativeLayout rl_mode,rl_mode_random,rl_mode_edge,rl_mode_spot,rl_mode_nav,rl_clean_times;
	private ImageView image_mode,image_random,image_edge,image_spot,image_nav;
	private LinearLayout ll_clean_mode;
	// 禁区和禁入区域的相关
	private int[] fbdData;
	/**
	 * Two-byte encodings of the area corners from DataUtils.intToBytes; only elements 0 and 1 of
	 * each array are copied into the slot.
	 */
	private byte[] leftxByte, leftyByte, topxByte, topyByte, rightxByte,
			rightyByte, bottomxByte, bottomyByte;
	private LinearLayout ll_check_area;
	private TextView tv_check_area;
	// 获取地图信息相关
	public static HashMap<Integer, RoomCheckInfo> hmRoom;
	/**
	 * Room ids of a 901 device mapped to a checked state. In this class it is only created, read
	 * by addByteInfo and reset after a successful send; checked ids become bits of allId.
	 */
	public static HashMap<Integer, Boolean> rmidHm;
	/**
	 * mapid stays 0 until getRoomId reads a map id from the device property, and while it is 0 the
	 * area screen cannot be opened.
	 */
	private int allId, mapid;
	private boolean is901;
	private final int REFRESH_ACTIVITY = 0x01;
	/**
	 * space is the scale between device grid units and map coordinates for non-901 devices: a
	 * device value times 6 gives the map value. checkWid and checkHei are the scaled marker size
	 * used by getRect.
	 */
	private int space = 6, checkWid, checkHei;
	private Bitmap room_checked;
	/**
	 * Working schedule table. In each slot, byte 0 is the slot number, 1 the on flag, 2 the
	 * weekday bits, 3 the hour and 4 the minute. Byte 5 is the mode, bytes 6 to 9 the room field
	 * (high byte first), 10 to 25 the four corners as two-byte x,y values, 26 the clean time and
	 * 27 the clean type. Slot n starts at (n - 1) * 28, so slot 3 starts at index 56.
	 */
	public static byte[] clock_byte;

	/**
	 * Main-thread messages. REFRESH_ACTIVITY pushes the current 12/24-hour setting into the
	 * adapter and reattaches it so every row rebinds, and HANDLER_REFRESH_DONE stops the spinner.
	 * Returning false lets the Handler's own handling run too.
	 */
	private WeakHandler handler = new WeakHandler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_ACTIVITY:
				if (adapter != null) {
					adapter.setDataMode(getSystemDataMode());
					listView.setAdapter(adapter);
				}
				break;
			case HANDLER_REFRESH_DONE:
				refreshLayout.setRefreshing(false);
				break;
			default:
				break;
			}
			return false;
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timer_partition);
		// 处于两种状态：1展示闹钟时间列表；2展示新增闹钟信息列表与编辑列表
		isShowPickerView = false;
		// initView has to run first: initData touches image_down, image_repeat and listView, and
		// the loading dialog shown next is created in initView.
		initView();
		initData();
		loadingDialog.show();
		// A 901 device is asked directly; others read the copy stored by the cloud service. Each
		// path ends in getClock or hideLoadView, and both close the dialog.
		if (is901) {
			getClockInfos();
			MyLog.e(TAG, "is901:" + is901);
		} else {
			getClockData();
			MyLog.e(TAG, "is901:" + is901);
		}
		// Runs alongside the schedule fetch. It sets mapid and, for non-901 devices, also loads
		// the room rectangles.
		getRoomId();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The device clock is resynced every time the screen returns to the foreground, not only
		// after a save.
		sendAdjustTime();
		// When returning to an open form, for example from the area screen, showEditClockLayout
		// resets the picker and repeat panel toggles. The picker's time is then read again so
		// tv_time and tv_pm match it.
		if (isShowPickerView) {
			showEditClockLayout();
			if (timePicker != null) {
				if (isVersion) {
					rebackHour = timePicker.getHour();
					rebackMinute = timePicker.getMinute();
				} else {
					rebackHour = timePicker.getCurrentHour();
					rebackMinute = timePicker.getCurrentMinute();
				}
				setTextTimes(rebackHour, rebackMinute, getSystemDataMode());
			}
		} else {
			handler.sendEmptyMessage(REFRESH_ACTIVITY);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// 读取保存的清扫类型
		int check_type = SpUtils.getInt(context, "CheckType");
		// The form shows the clean type stored under CheckType each time another screen returns
		// here.
		setCheckType(check_type);
	}

	// 初始化数据及设备信息
	private void initData() {
		if (Build.VERSION.SDK_INT >= 23) {
			isVersion = true;
		} else {
			isVersion = false;
		}
		// Fresh table in which every slot is empty except its number 1 to 10 at offset 0; for
		// example, slot 4's number sits at index 84. getClock later replaces it with the array the
		// device sent.
		clock_byte = new byte[280];
		for(int i=0;i<10;i++){
			clock_byte[i*28] = (byte) (i+1);
		}
		exitWeekList = new ArrayList<Byte>();
		weekList = new ArrayList<String>();
		weekByteList = new ArrayList<Byte>();
		numList = new ArrayList<Byte>();
		hashMap = new HashMap<Byte, Byte>();
		clockInfos = new ArrayList<ClockInfo>();
		timelists = new ArrayList<String>();
		orderInfos = new ArrayList<String>();
		numbs = new ArrayList<Byte>();
		for (int i = 1; i <= 10; i++) {
			numbs.add((byte) i);
		}
		subdomain = SpUtils.getSpString(context, "subdomain");
		physicalDeviceId = SpUtils.getSpString(context, "physicalDeviceId");
		deviceId = SpUtils.getLong(context, "deviceId");
		devType = SpUtils.getInt(context, "devType" + physicalDeviceId);
		// Only the exact value 0x90 counts as 901; every other type takes the non-901 paths.
		is901 = (devType == 0x90) ? true : false;
		data = getSystemDataMode();
		image_down.setImageResource(R.drawable.fgm_per_down_new);
		image_repeat.setImageResource(R.drawable.fgm_per_up_new);
		initAdapterData(data);
	}

	// 初始化清扫时间列表适配器
	private void initAdapterData(String data) {
		// The adapter is built around clockInfos, so reloads only refill that list and notify; the
		// data mode passed here is updated again on each REFRESH_ACTIVITY.
		adapter = new ClockListAdapter_new(this, clockInfos, physicalDeviceId,
				subdomain);
		adapter.setDataMode(data);
		
		listView.setLayoutManager(new LinearLayoutManager(this));
		adapter.setOnClickListener(new ClockListAdapter_new.OnClickListener() {

			@Override
			public void onMenuClick(int position) {
				// Delete: TimeUtil.getWeek_780 turns the alarm's weekday bits into day names,
				// deleteClock empties each named day's slot, and the table is sent. The list is
				// only rebuilt when the device replies with a full table.
				loadingDialog.show();
				isDelete = true;
				delInfo = clockInfos.get(position);
				byte week = delInfo.getWeek();
				delWeek = TimeUtil.getWeek_780(context, week);
				deleteClock(delWeek);
				delIndex = position;
				// The whole table is always sent, not just the changed slot.
				ACDeviceMsg msg = new ACDeviceMsg(0x5f, clock_byte);
				sendToDeviceWithOption(msg, physicalDeviceId);
			}

			@Override
			public void onContentClick(int position) {
				// Edit: this loads the alarm's time, days and settings into the form.
				// initModifyImage fills hashMap with the alarm's own days, so saving without
				// changes rewrites exactly those slots.
				showEditClockLayout();
				setClockTime(position, getSystemDataMode());
				isShowPickerView = true;
				mdyinfo = clockInfos.get(position);
				byte week = mdyinfo.getWeek();
				strWeeks = TimeUtil.getWeek_780(context, week);
				tv_days.setText(strWeeks);
				isModifyImage = true;
				initModifyImage(strWeeks);
				MyLog.e(TAG, "numbersss:" + (int) mdyinfo.getNumber());
				isModify = true;
				mdfIndex = position;
				// 设置当前闹钟的时间信息
				setModeSelect(mdyinfo.getClean_mode());		
				setCleanTime(mdyinfo.getClean_time());
				setCheckType(mdyinfo.getClean_type());
			}
		});
		listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView,
					int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Any scroll closes an open swipe menu.
				adapter.setScrollingMenu(null);
			}
		});
		listView.setAdapter(adapter);
	}
	
	/**
	 * The value is stored whatever it is, but only 1 to 3 change tv_times; other values leave the
	 * previous text.
	 */
	private void setCleanTime(int clean_time) {
		this.clean_time = clean_time;
		// 需要与设备实际值对应
		switch (clean_time) {
		case 1:
			tv_times.setText(R.string.clean_time1);
			break;
		case 2:
			tv_times.setText(R.string.clean_time2);
			break;
		case 3:
			tv_times.setText(R.string.clean_time3);
			break;
		default:
			break;
		}
	}

	/**
	 * The value is stored whatever it is, and it is written to byte 27 of each saved slot. Only 0
	 * to 2 change the label text.
	 */
	private void setCheckType(int clean_type) {
		this.clean_type = clean_type;
		switch (clean_type) {
		case 0:
			tv_check_area.setText(getString(R.string.check_default));
			break;
		case 1:
			tv_check_area.setText(getString(R.string.check_room));
			break;
		case 2:
			tv_check_area.setText(getString(R.string.clean_whg));
			break;

		default:
			break;
		}
	}

	/**
	 * This matches localized day names in the text rather than bits, so it relies on getWeek_780
	 * producing the same string resources. A Monday name clears slot 1 and a Sunday name clears
	 * slot 7.
	 */
	private void deleteClock(String days) {
		if (days.contains(getString(R.string.clock_aty_time_every_mon))) {
			setClockByteEmpty((byte) 1);
		}
		if (days.contains(getString(R.string.clock_aty_time_every_tues))) {
			setClockByteEmpty((byte) 2);
		}
		if (days.contains(getString(R.string.clock_aty_time_every_wed))) {
			setClockByteEmpty((byte) 3);
		}
		if (days.contains(getString(R.string.clock_aty_time_every_thur))) {
			setClockByteEmpty((byte) 4);
		}
		if (days.contains(getString(R.string.clock_aty_time_every_fri))) {
			setClockByteEmpty((byte) 5);
		}
		if (days.contains(getString(R.string.clock_aty_time_every_sta))) {
			setClockByteEmpty((byte) 6);
		}
		if (days.contains(getString(R.string.clock_aty_time_every_sun))) {
			setClockByteEmpty((byte) 7);
		}
	}

	/**
	 * Zeroes offsets 1 to 27 of slot i and rewrites the slot number at offset 0. The cleared slot
	 * then has week byte 0, so getClock skips it. It works for i from 1 to 10; slot 7 covers
	 * indices 168 to 195.
	 */
	private void setClockByteEmpty(byte i) {
		clock_byte[(i - 1) * 28] = i;
		clock_byte[(i - 1) * 28 + 1] = 0;
		clock_byte[(i - 1) * 28 + 2] = 0;
		clock_byte[(i - 1) * 28 + 3] = 0;
		clock_byte[(i - 1) * 28 + 4] = 0;
		clock_byte[(i - 1) * 28 + 5] = 0;
		clock_byte[(i - 1) * 28 + 6] = 0;
		clock_byte[(i - 1) * 28 + 7] = 0;
		clock_byte[(i - 1) * 28 + 8] = 0;
		clock_byte[(i - 1) * 28 + 9] = 0;
		clock_byte[(i - 1) * 28 + 10] = 0;
		clock_byte[(i - 1) * 28 + 11] = 0;
		clock_byte[(i - 1) * 28 + 12] = 0;
		clock_byte[(i - 1) * 28 + 13] = 0;
		clock_byte[(i - 1) * 28 + 14] = 0;
		clock_byte[(i - 1) * 28 + 15] = 0;
		clock_byte[(i - 1) * 28 + 16] = 0;
		clock_byte[(i - 1) * 28 + 17] = 0;
		clock_byte[(i - 1) * 28 + 18] = 0;
		clock_byte[(i - 1) * 28 + 19] = 0;
		clock_byte[(i - 1) * 28 + 20] = 0;
		clock_byte[(i - 1) * 28 + 21] = 0;
		clock_byte[(i - 1) * 28 + 22] = 0;
		clock_byte[(i - 1) * 28 + 23] = 0;
		clock_byte[(i - 1) * 28 + 24] = 0;
		clock_byte[(i - 1) * 28 + 25] = 0;
		clock_byte[(i - 1) * 28 + 26] = 0;
		clock_byte[(i - 1) * 28 + 27] = 0;
	}

	/**
	 * 获取系统时间制式（12或24小时）
	 */
	private String getSystemDataMode() {
		// Answers "24" or "12" from the system setting; setTextTimes and the adapter compare
		// against exactly these strings.
		return DateFormat.is24HourFormat(context) ? "24" : "12";
	}

	private void initView() {
		// context must be set before anything calls getSystemDataMode or another method that uses
		// context.
		context = this;
		initImageView();
		isShowPicker = true;
		isShowRepeat = false;
		// New room maps are created on every creation of the activity, so checks left over from an
		// earlier instance are dropped.
		hmRoom = new HashMap<Integer, RoomCheckInfo>();
		rmidHm = new HashMap<Integer, Boolean>();

		tv_title = (TextView) findViewById(R.id.clock_title);
		tv_cur_mode = (TextView) findViewById(R.id.tv_cur_mode);
		image_clock = (ImageView) findViewById(R.id.image_clock);
		image_back = (ImageView) findViewById(R.id.image_back);
		image_down = (ImageView) findViewById(R.id.image_down);
		image_repeat = (ImageView) findViewById(R.id.image_repeat);
		layout_clock_list = (RelativeLayout) findViewById(R.id.layout_clock_list);
		layout_edit_clock = (RelativeLayout) findViewById(R.id.layout_edit_clock);
		rl_timer = (RelativeLayout) findViewById(R.id.rl_timer);
		
		rl_mode = (RelativeLayout) findViewById(R.id.rl_mode);
		ll_clean_mode = (LinearLayout) findViewById(R.id.ll_clean_mode);
		rl_mode_random = (RelativeLayout) findViewById(R.id.rl_mode_random);
		rl_mode_edge = (RelativeLayout) findViewById(R.id.rl_mode_edge);
		rl_mode_spot = (RelativeLayout) findViewById(R.id.rl_mode_spot);
		rl_mode_nav = (RelativeLayout) findViewById(R.id.rl_mode_nav);
		image_random = (ImageView) findViewById(R.id.image_random);
		image_edge = (ImageView) findViewById(R.id.image_edge);
		image_spot = (ImageView) findViewById(R.id.image_spot);
		image_nav = (ImageView) findViewById(R.id.image_nav);
		
		rl_clean_times = (RelativeLayout) findViewById(R.id.rl_clean_times);
		tv_times = (TextView) findViewById(R.id.tv_times);
		image_mode = (ImageView) findViewById(R.id.image_mode);

		ll_check_area = (LinearLayout) findViewById(R.id.ll_check_area);
		tv_check_area = (TextView) findViewById(R.id.tv_check_area);

		rl_repeat = (LinearLayout) findViewById(R.id.rl_repeat);
		ll_weekItems = (LinearLayout) findViewById(R.id.ll_weekItems);

		bt_add = (Button) findViewById(R.id.bt_add);
		rl_content = (RelativeLayout) findViewById(R.id.rl_content);
		bottomView = LayoutInflater.from(context).inflate(R.layout.layout_bottom,null);

		tv_save = (TextView) findViewById(R.id.tv_save);
		tv_cancel = (TextView) findViewById(R.id.tv_cancel);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_pm = (TextView) findViewById(R.id.tv_pm);
		tv_days = (TextView) findViewById(R.id.tv_days);
		tv_noRecord = (TextView) findViewById(R.id.tv_noRecord);

		listView = (RecyclerView) findViewById(R.id.clock_list);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
		timePicker = (TimePicker) findViewById(R.id.timePicker);
		timePicker.setDescendantFocusability(
				TimePicker.FOCUS_BLOCK_DESCENDANTS); // Block focus on child views
		refreshLayout.setColorSchemeColors(getResources().getColor(
				android.R.color.holo_blue_bright), getResources().getColor(
				android.R.color.holo_green_light), getResources().getColor(
				android.R.color.holo_orange_light), getResources().getColor(
				android.R.color.holo_red_light));
		loadingDialog = DialogUtils.createLoadingDialog_(this);
		Glide.with(this).load(R.drawable.fgm_ordlist_clock_new).into(image_clock);
		image_nav.setSelected(true);
		// The check marker is measured at a third of its width and a quarter of its height, and
		// only the resulting size is kept, for getRect. Example: a 90 by 80 bitmap gives 30 by 20.
		Matrix matrix = new Matrix();  
        matrix.postScale(1f/3f, 1f/4f);	
        room_checked = BitmapFactory.decodeResource(getResources(), R.drawable.clock_aty_checked);
        Bitmap rb = Bitmap.createBitmap(room_checked, 0, 0, room_checked.getWidth(), room_checked.getHeight(), matrix, true);
        checkWid = rb.getWidth();
		checkHei = rb.getHeight();
		setListener();
	}

	private void initImageView() {
		image_mon = (ImageView) findViewById(R.id.image_mon);
		image_tues = (ImageView) findViewById(R.id.image_tues);
		image_wed = (ImageView) findViewById(R.id.image_wed);
		image_thur = (ImageView) findViewById(R.id.image_thur);
		image_fri = (ImageView) findViewById(R.id.image_fri);
		image_sta = (ImageView) findViewById(R.id.image_sta);
		image_sun = (ImageView) findViewById(R.id.image_sun);
		image_once = (ImageView) findViewById(R.id.image_once);
		// 设置每周各天的点击监听
		image_mon.setOnClickListener(new MyListener(
				getString(R.string.clock_aty_time_every_mon),
				(byte) 0x01, (byte) 0x01));
		image_tues.setOnClickListener(new MyListener(
				getString(R.string.clock_aty_time_every_tues),
				(byte) 0x02, (byte) 0x02));
		image_wed.setOnClickListener(new MyListener(
				getString(R.string.clock_aty_time_every_wed),
				(byte) 0x04, (byte) 0x03));
		image_thur.setOnClickListener(new MyListener(
				getString(R.string.clock_aty_time_every_thur),
				(byte) 0x08, (byte) 0x04));
		image_fri.setOnClickListener(new MyListener(
				getString(R.string.clock_aty_time_every_fri),
				(byte) 0x10, (byte) 0x05));
		image_sta.setOnClickListener(new MyListener(
				getString(R.string.clock_aty_time_every_sta),
				(byte) 0x20, (byte) 0x06));
		image_sun.setOnClickListener(new MyListener(
				getString(R.string.clock_aty_time_every_sun),
				(byte) 0x40, (byte) 0x07));

	}

	private void setListener() {
		image_back.setOnClickListener(this);
		bt_add.setOnClickListener(this);
		tv_save.setOnClickListener(this);
		tv_cancel.setOnClickListener(this);
		rl_timer.setOnClickListener(this);
		rl_mode.setOnClickListener(this);
		rl_mode_random.setOnClickListener(this);
		rl_mode_edge.setOnClickListener(this);
		rl_mode_spot.setOnClickListener(this);
		rl_mode_nav.setOnClickListener(this);
		rl_clean_times.setOnClickListener(this);
		rl_repeat.setOnClickListener(this);
		ll_check_area.setOnClickListener(this);
		refreshLayout.setOnRefreshListener(this);
		// Sets up the picker for the current 12/24-hour mode and links it to tv_time and tv_pm.
		TimeUtil.setTimePickerTime(context, timePicker, getSystemDataMode(),
				tv_time, tv_pm);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			// In the form, back drops the pending day choice and the mode flags. clock_byte is not
			// touched, because slots only change on save or delete.
			if (layout_edit_clock.getVisibility() == View.VISIBLE) {
				showClockListLayout();
				handler.sendEmptyMessage(REFRESH_ACTIVITY);
				isShowPickerView = false;
				weekList.clear();
				weekByteList.clear();
				hashMap.clear();
				isAdd = false;
				isModify = false;
				isModifyImage = false;
			} else {
				finish();
			}
			break;
			
		case R.id.bt_add:
			// Each weekday owns one slot, so seven taken days leave nothing to add.
			if (exitWeekList != null && exitWeekList.size() == 7) {
				ToastUtils.showToast(context,getString(R.string.clock_aty_appointment_limit));
				return;
			}
			showEditClockLayout();
			setCurTime(getSystemDataMode());
			isShowPickerView = true;
			isAdd = true;
			// A new alarm starts with no days, so save is refused until one is picked. Mode 6,
			// clean time 1 and check type 0 are the defaults.
			tv_days.setText(null);
			setModeSelect(6);
			setCleanTime(1);
			setCheckType(0);
			break;		
		case R.id.rl_timer:
			// Each tap flips the picker between shown and hidden and swaps the arrow icon to
			// match.
			isShowPicker = !isShowPicker;
			timePicker.setVisibility(isShowPicker ? View.VISIBLE : View.GONE);
			image_down.setImageResource(isShowPicker ? R.drawable.fgm_per_down_new : R.drawable.fgm_per_up_new);
			break;
			
		case R.id.rl_repeat:
			isShowRepeat = !isShowRepeat;
			ll_weekItems.setVisibility(isShowRepeat ? View.VISIBLE : View.GONE);
			image_repeat.setImageResource(isShowRepeat ? R.drawable.fgm_per_down_new : R.drawable.fgm_per_up_new);
			// Which days can be tapped is worked out again on every toggle, from exitWeekList and
			// the current choice.
			initImage();
			break;
			
			
		// 清扫模式选择
		case R.id.rl_mode_random:
			// Tapping the mode already selected does nothing. Codes 3, 4, 5 and 6 go with the
			// rl_mode_random, rl_mode_edge, rl_mode_spot and rl_mode_nav rows.
			if (!image_random.isSelected()) {
				setModeSelect(3);
			}
			break;
			
		case R.id.rl_mode_edge:
			if (!image_edge.isSelected()) {
				setModeSelect(4);
			}
			break;
		case R.id.rl_mode_spot:
			if (!image_spot.isSelected()) {
				setModeSelect(5);
			}
			break;
		case R.id.rl_mode_nav:
			if (!image_nav.isSelected()) {
				setModeSelect(6);
			}
			break;
		case R.id.tv_save:
			doSaveClockData();
			break;

		case R.id.tv_cancel:
			showClockListLayout();
			handler.sendEmptyMessage(REFRESH_ACTIVITY);
			isShowPickerView = false;
			weekList.clear();
			weekByteList.clear();
			hashMap.clear();
			isAdd = false;
			isModify = false;
			isModifyImage = false;
			break;

		case R.id.ll_check_area:
			
			// Without a map id from getRoomId, a toast is shown and the area screen does not open.
			if (mapid == 0) {
				ToastUtils.showToast(context, getString(R.string.cl_no_map));
				return;
			}
			Intent intent;
			if (is901) {
				intent = new Intent(this, CheckAreaActivity901.class);
			} else {
				intent = new Intent(this, CheckAreaActivity901.class);
			}
			// When editing, the ClockInfo goes along under the key ClockInfo; Clean_Type is
			// attached in both add and edit.
			if (isModify) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("ClockInfo", mdyinfo);
				intent.putExtras(bundle);
			}
			intent.putExtra("Clean_Type", clean_type);
			startActivity(intent);
			break;
		}
	}
	
	/**
	 * All four selectors are cleared first, so exactly one is selected for codes 3 to 6. Any other
	 * code leaves none selected and tv_cur_mode unchanged.
	 */
	private void setModeSelect(int clean_mode) {
		image_random.setSelected(false);
		image_edge.setSelected(false);
		image_spot.setSelected(false);
		image_nav.setSelected(false);
		this.clean_mode = clean_mode;
		switch (clean_mode) {
		case 3:
			image_random.setSelected(true);
			tv_cur_mode.setText(getString(R.string.clock_radmode));
			break;
		case 4:
			image_edge.setSelected(true);
			tv_cur_mode.setText(getString(R.string.map_aty_alongwall));
			break;
		case 5:
			image_spot.setSelected(true);
			tv_cur_mode.setText(getString(R.string.map_aty_keypoint));
			break;
		case 6:
			image_nav.setSelected(true);
			tv_cur_mode.setText(getString(R.string.clock_navmode));
			break;
		default:
			break;
		}
	}

	/**
	 * 保存定时数据
	 */
	private void doSaveClockData() {
		// An empty tv_days means no day was picked, and saving is refused.
		if (TextUtils.isEmpty(tv_days.getText().toString())) {
			ToastUtils.showToast(context, getString(R.string.clock_aty_select));
			return;
		}
		if (isVersion) {
			reHour = timePicker.getHour();
			reMinute = timePicker.getMinute();
		} else {
			reHour = timePicker.getCurrentHour();
			reMinute = timePicker.getCurrentMinute();
		}
		// Hours 0 to 23 and minutes 0 to 59 fit in a byte unchanged.
		sendHour = (byte) reHour;
		sendMinute = (byte) reMinute;
		TimeUtil.getShowTime(reHour, reMinute);
		// If neither isAdd nor isModify is set, nothing is written or sent.
		if (isAdd) {
			addByteInfo((byte) 1, sendHour, sendMinute);
		} else if (isModify) {
			// A day taken off the edited alarm has its slot cleared only now, so a cancelled edit
			// keeps it.
			for (byte n = 1; n <= 7; n++) {
				// Bit n - 1 of the week byte is day n. Example: an alarm on Monday and Wednesday
				// (0x05) that loses Wednesday has no key 3 in hashMap, so slot 3 is cleared.
				if ((mdyinfo.getWeek() & (1 << (n - 1))) != 0 && !hashMap.containsKey(n)) {
					setClockByteEmpty(n);
				}
			}
			addByteInfo((byte) 1, sendHour, sendMinute);
		}
	}

	/**
	 * 更新后信息需在返回时由设备主动返回
	 */
	@SuppressWarnings("cast")
	private void addByteInfo(byte isOpen, byte hour, byte minute) {
		// allId is rebuilt from the checked rooms on every save, so earlier totals are not carried
		// over.
		allId = 0;
		// The room field is built differently per device type, from rmidHm for 901 and from hmRoom
		// otherwise.
		if (is901) {
			// 清扫房间
			if (rmidHm != null && rmidHm.size() > 0) {
				Iterator<Entry<Integer, Boolean>> its = rmidHm.entrySet()
						.iterator();
				Map.Entry<Integer, Boolean> entry;
				while (its.hasNext()) {
					entry = its.next();
					int key = entry.getKey();
					boolean isChecked = entry.getValue();
					if (isChecked) {
						// 901 room ids become bits: ids 2 and 11 add 1, and any other id adds 1 <<
						// (id - 11). Example: checked ids 11, 12 and 13 add 1 + 2 + 4 = 7.
						if (key == 2 || key == 11) {
							allId = allId + 1;
						} else {
							allId = allId + (1 << (key - 11));
						}
					}
				}

			}
		} else {
			// Non-901 room ids are added as they are; checked ids 1 and 4 give 5.
			if (hmRoom != null && hmRoom.size() > 0) {
				Iterator<Entry<Integer, RoomCheckInfo>> its = hmRoom.entrySet()
						.iterator();
				Map.Entry<Integer, RoomCheckInfo> entry;
				RoomCheckInfo roomInfo;
				while (its.hasNext()) {
					entry = its.next();
					int key = entry.getKey();
					roomInfo = entry.getValue();
					if (roomInfo.isChecked()) {
						allId = allId + key;
					}
				}
			}
		}
		// Each pending day writes its own slot with the same time and settings, so an alarm on
		// Monday and Friday fills slots 1 and 5.
		Iterator<Entry<Byte, Byte>> it = hashMap.entrySet().iterator();
		Map.Entry<Byte, Byte> entry;
		while (it.hasNext()) {
			entry = it.next();
			setNum = entry.getKey();
			setWeek = entry.getValue();
			clock_byte[(setNum - 1) * 28] = setNum;
			clock_byte[(setNum - 1) * 28 + 1] = isOpen;
			clock_byte[(setNum - 1) * 28 + 2] = setWeek;
			clock_byte[(setNum - 1) * 28 + 3] = hour;
			clock_byte[(setNum - 1) * 28 + 4] = minute;
			clock_byte[(setNum - 1) * 28 + 5] = 6;
			// The room field is stored high byte first, so allId 0x0102 becomes 0, 0, 1, 2. When
			// allId is 0, these four bytes keep whatever the slot already held.
			if (allId != 0) {
				clock_byte[(setNum - 1) * 28 + 6] = (byte) ((0xFF000000 & allId) >> 24);
				clock_byte[(setNum - 1) * 28 + 7] = (byte) ((0x00FF0000 & allId) >> 16);
				clock_byte[(setNum - 1) * 28 + 8] = (byte) ((0x0000FF00 & allId) >> 8);
				clock_byte[(setNum - 1) * 28 + 9] = (byte) (0x000000FF & allId);
			}
			// 禁区的位置信息
			if (is901) {
				// Only the first area in the shared list is encoded. 901 corners are stored
				// relative to 750, with y flipped around 1500: x 900 becomes 150, and y 600
				// becomes 1500 - 600 - 750 = 150. getClock reverses this.
				if (ClockMapView901.whgInfoList != null && ClockMapView901.whgInfoList.size() > 0) {
					int[] fbdData = ClockMapView901.whgInfoList.get(0).getFbdData();
					
					leftxByte = DataUtils.intToBytes(fbdData[0] - 750);
					leftyByte = DataUtils.intToBytes(1500 - fbdData[1] - 750);
					topxByte = DataUtils.intToBytes(fbdData[2] - 750);
					topyByte = DataUtils.intToBytes(1500 - fbdData[3] - 750);
					rightxByte = DataUtils.intToBytes(fbdData[4] - 750);
					rightyByte = DataUtils.intToBytes(1500 - fbdData[5] - 750);
					bottomxByte = DataUtils.intToBytes(fbdData[6] - 750);
					bottomyByte = DataUtils.intToBytes(1500 - fbdData[7] - 750);
					
					clock_byte[(setNum - 1) * 28 + 10] = leftxByte[0];
					clock_byte[(setNum - 1) * 28 + 11] = leftxByte[1];
					clock_byte[(setNum - 1) * 28 + 12] = leftyByte[0];
					clock_byte[(setNum - 1) * 28 + 13] = leftyByte[1];
					clock_byte[(setNum - 1) * 28 + 14] = topxByte[0];
					clock_byte[(setNum - 1) * 28 + 15] = topxByte[1];
					clock_byte[(setNum - 1) * 28 + 16] = topyByte[0];
					clock_byte[(setNum - 1) * 28 + 17] = topyByte[1];
					clock_byte[(setNum - 1) * 28 + 18] = rightxByte[0];
					clock_byte[(setNum - 1) * 28 + 19] = rightxByte[1];
					clock_byte[(setNum - 1) * 28 + 20] = rightyByte[0];
					clock_byte[(setNum - 1) * 28 + 21] = rightyByte[1];
					clock_byte[(setNum - 1) * 28 + 22] = bottomxByte[0];
					clock_byte[(setNum - 1) * 28 + 23] = bottomxByte[1];
					clock_byte[(setNum - 1) * 28 + 24] = bottomyByte[0];
					clock_byte[(setNum - 1) * 28 + 25] = bottomyByte[1];
				}

			} else {
				// Non-901 corners are divided by space and y is negated: x 125 becomes 20, because
				// integer division drops the remainder, and y -60 becomes 10. getClock multiplies
				// back, so 125 returns as 120.
				if (ClockMapView800.whgInfoList != null && ClockMapView800.whgInfoList.size() > 0) {
					int[] fbdData = ClockMapView800.whgInfoList.get(0).getFbdData();
					
					leftxByte = DataUtils.intToBytes(fbdData[0] / space);
					leftyByte = DataUtils.intToBytes(-fbdData[1] / space);
					topxByte = DataUtils.intToBytes(fbdData[2] / space);
					topyByte = DataUtils.intToBytes(-fbdData[3] / space);
					rightxByte = DataUtils.intToBytes(fbdData[4] / space);
					rightyByte = DataUtils.intToBytes(-fbdData[5] / space);
					bottomxByte = DataUtils.intToBytes(fbdData[6] / space);
					bottomyByte = DataUtils.intToBytes(-fbdData[7] / space);
					
					clock_byte[(setNum - 1) * 28 + 10] = leftxByte[0];
					clock_byte[(setNum - 1) * 28 + 11] = leftxByte[1];
					clock_byte[(setNum - 1) * 28 + 12] = leftyByte[0];
					clock_byte[(setNum - 1) * 28 + 13] = leftyByte[1];
					clock_byte[(setNum - 1) * 28 + 14] = topxByte[0];
					clock_byte[(setNum - 1) * 28 + 15] = topxByte[1];
					clock_byte[(setNum - 1) * 28 + 16] = topyByte[0];
					clock_byte[(setNum - 1) * 28 + 17] = topyByte[1];
					clock_byte[(setNum - 1) * 28 + 18] = rightxByte[0];
					clock_byte[(setNum - 1) * 28 + 19] = rightxByte[1];
					clock_byte[(setNum - 1) * 28 + 20] = rightyByte[0];
					clock_byte[(setNum - 1) * 28 + 21] = rightyByte[1];
					clock_byte[(setNum - 1) * 28 + 22] = bottomxByte[0];
					clock_byte[(setNum - 1) * 28 + 23] = bottomxByte[1];
					clock_byte[(setNum - 1) * 28 + 24] = bottomyByte[0];
					clock_byte[(setNum - 1) * 28 + 25] = bottomyByte[1];
				}
			}
			// 暂定清扫时间
			clock_byte[(setNum - 1) * 28 + 26] = 1;
			// 清扫类型
			clock_byte[(setNum - 1) * 28 + 27] = (byte) clean_type;
			
		}
		// Save stays unclickable until the device answers; both the success and error callbacks
		// make it clickable again.
		tv_save.setClickable(false);
		loadingDialog.show();
		ACDeviceMsg msg = new ACDeviceMsg(0x5f, clock_byte);
		sendToDeviceWithOption(msg, physicalDeviceId);
		// The form flag is cleared now, but the layout only switches back to the list once the
		// reply is handled.
		isShowPickerView = false;
		handler.sendEmptyMessage(REFRESH_ACTIVITY);
	}

	// 已存在的闹钟不能再次新增或修改
	private void initImage() {
		setImageEnabled();
		clearAll();
		// clearAll runs first, so isSelected is false for every day at these checks and each day
		// used by a saved alarm is disabled. The modify branch below then re-enables the edited
		// alarm's own days.
		if (exitWeekList.contains((byte) 0x01) && !image_mon.isSelected()) {
			image_mon.setEnabled(false);
		}
		if (exitWeekList.contains((byte) 0x02) && (!image_tues.isSelected())) {
			image_tues.setEnabled(false);
		}
		if (exitWeekList.contains((byte) 0x04) && (!image_wed.isSelected())) {
			image_wed.setEnabled(false);
		}
		if (exitWeekList.contains((byte) 0x08) && (!image_thur.isSelected())) {
			image_thur.setEnabled(false);
		}
		if (exitWeekList.contains((byte) 0x10) && (!image_fri.isSelected())) {
			image_fri.setEnabled(false);
		}
		if (exitWeekList.contains((byte) 0x20) && (!image_sta.isSelected())) {
			image_sta.setEnabled(false);
		}
		if (exitWeekList.contains((byte) 0x40) && (!image_sun.isSelected())) {
			image_sun.setEnabled(false);
		}
		// 判断是否为修改状态以及修改时判断是否需要更改周期
		if (isModifyImage) {
			// When editing, the alarm's days are reselected from tv_days; during an add, the days
			// picked so far are reselected from weekByteList.
			initModifyImage(tv_days.getText().toString());
		} else {
			setSelected(weekByteList);
		}
	}

	private void setImageEnabled() {
		image_mon.setEnabled(true);
		image_tues.setEnabled(true);
		image_wed.setEnabled(true);
		image_thur.setEnabled(true);
		image_fri.setEnabled(true);
		image_sta.setEnabled(true);
		image_sun.setEnabled(true);

	}

	// 设置闹钟周期状态
	public void setSelected(ArrayList<Byte> weeks) {
		// This only selects; days missing from the list keep their current state.
		if (weeks.size() > 0) {
			for (int i = 0; i < weeks.size(); i++) {
				if (weeks.get(i) == (byte) 0x01) {
					image_mon.setSelected(true);
				} else if (weeks.get(i) == (byte) 0x02) {
					image_tues.setSelected(true);
				} else if (weeks.get(i) == (byte) 0x04) {
					image_wed.setSelected(true);
				} else if (weeks.get(i) == (byte) 0x08) {
					image_thur.setSelected(true);
				} else if (weeks.get(i) == (byte) 0x10) {
					image_fri.setSelected(true);
				} else if (weeks.get(i) == (byte) 0x20) {
					image_sta.setSelected(true);
				} else if (weeks.get(i) == (byte) 0x40) {
					image_sun.setSelected(true);
				}
			}
		}

	}

	/**
	 * Rebuilds weekList, weekByteList and hashMap from the day names found in the text, so the
	 * pending choice equals the displayed days. Once adds bit 0x80 to weekByteList but nothing to
	 * hashMap, so it reserves no slot.
	 */
	private void initModifyImage(String text) {
		weekList.clear();
		weekByteList.clear();
		hashMap.clear();
		if (text.contains(getString(R.string.clock_aty_once))) {
			image_once.setEnabled(true);
			image_once.setSelected(true);
			weekList.add(getString(R.string.clock_aty_once));
			weekByteList.add((byte) 0x80);
		}else{
			image_once.setSelected(false);
		}
		if (text.contains(getString(R.string.clock_aty_time_every_mon))) {
			image_mon.setEnabled(true);
			image_mon.setSelected(true);
			weekList.add(getString(R.string.clock_aty_time_every_mon));
			weekByteList.add((byte) 0x01);
			hashMap.put((byte) 0x01, (byte) 0x01);
		}else{
			image_mon.setSelected(false);
		}
		if (text.contains(getString(R.string.clock_aty_time_every_tues))) {
			image_tues.setEnabled(true);
			image_tues.setSelected(true);
			weekList.add(getString(R.string.clock_aty_time_every_tues));
			weekByteList.add((byte) 0x02);
			hashMap.put((byte) 0x02, (byte) 0x02);
		}else{
			image_tues.setSelected(false);
		}
		if (text.contains(getString(R.string.clock_aty_time_every_wed))) {
			image_wed.setEnabled(true);
			image_wed.setSelected(true);
			weekList.add(getString(R.string.clock_aty_time_every_wed));
			weekByteList.add((byte) 0x04);
			hashMap.put((byte) 0x03, (byte) 0x04);
		}else{
			image_wed.setSelected(false);
		}
		if (text.contains(getString(R.string.clock_aty_time_every_thur))) {
			image_thur.setEnabled(true);
			image_thur.setSelected(true);
			weekList.add(getString(R.string.clock_aty_time_every_thur));
			weekByteList.add((byte) 0x08);
			hashMap.put((byte) 0x04, (byte) 0x08);
		}else{
			image_thur.setSelected(false);
		}
		if (text.contains(getString(R.string.clock_aty_time_every_fri))) {
			image_fri.setEnabled(true);
			image_fri.setSelected(true);
			weekList.add(getString(R.string.clock_aty_time_every_fri));
			weekByteList.add((byte) 0x10);
			hashMap.put((byte) 0x05, (byte) 0x10);
		}else{
			image_fri.setSelected(false);
		}
		if (text.contains(getString(R.string.clock_aty_time_every_sta))) {
			image_sta.setEnabled(true);
			image_sta.setSelected(true);
			weekList.add(getString(R.string.clock_aty_time_every_sta));
			weekByteList.add((byte) 0x20);
			hashMap.put((byte) 0x06, (byte) 0x20);
		}else{
			image_sta.setSelected(false);
		}
		if (text.contains(getString(R.string.clock_aty_time_every_sun))) {
			image_sun.setEnabled(true);
			image_sun.setSelected(true);
			weekList.add(getString(R.string.clock_aty_time_every_sun));
			weekByteList.add((byte) 0x40);
			hashMap.put((byte) 0x07, (byte) 0x40);
		}else{
			image_sun.setSelected(false);
		}
	}

	/**
	 * 显示闹钟时间列表
	 */
	public void showClockListLayout() {
		// If there are no alarms, the empty picture and text replace the list.
		tv_title.setText(getString(R.string.clock_aty_clocking));
		layout_clock_list.setVisibility(View.VISIBLE);
		layout_edit_clock.setVisibility(View.GONE);
		if (clockInfos != null && clockInfos.size() > 0) {
			refreshLayout.setVisibility(View.VISIBLE);
			image_clock.setVisibility(View.GONE);
			tv_noRecord.setVisibility(View.GONE);
		} else {
			refreshLayout.setVisibility(View.GONE);
			image_clock.setVisibility(View.VISIBLE);
			tv_noRecord.setVisibility(View.VISIBLE);
		}		
	}

	/**
	 * Called at the end of every load path. It closes the dialog, switches to the list only when
	 * the list layout is hidden, and redraws the rows.
	 */
	public void hideLoadView() {
		DialogUtils.closeDialog(loadingDialog);
		if (layout_clock_list.getVisibility() == View.GONE) {
			showClockListLayout();
		}
		adapter.notifyDataSetChanged();
	}
	/**
	 * 显示闹钟编辑清单
	 */
	public void showEditClockLayout() {
		// The picker is made visible and the repeat panel hidden, with matching toggle flags,
		// every time the form opens.
		layout_edit_clock.setVisibility(View.VISIBLE);
		timePicker.setVisibility(View.VISIBLE);
		layout_clock_list.setVisibility(View.GONE);
		ll_weekItems.setVisibility(View.GONE);
		isShowPicker = true;
		isShowRepeat = false;
		tv_title.setText(getString(R.string.add_aty_clock));
	}

	/**
	 * 设置时间选择器的当前时间
	 * 
	 * @param n
	 */
	public void setClockTime(int n, String dataMode) {
		// The picker is set with setCurrentHour and setCurrentMinute on every API level, and the
		// stored byte values are shown in tv_time.
		modifyHour = clockInfos.get(n).getHour();
		modifyMinute = clockInfos.get(n).getMinute();
		timePicker.setCurrentHour((int) modifyHour);
		timePicker.setCurrentMinute((int) modifyMinute);
		setTextTimes(modifyHour, modifyMinute, dataMode);
	}

	/**
	 * 获取当前的时间
	 */
	public void setCurTime(String dataMode) {
		calender = Calendar.getInstance();
		int hour = calender.get(Calendar.HOUR_OF_DAY);
		int minute = calender.get(Calendar.MINUTE);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		setTextTimes(hour, minute, dataMode);
	}

	/**
	 * 获取AM/PM
	 * 
	 * @param hour
	 * @param minute
	 */
	public void setTextTimes(int hour, int minute, String dataMode) {
		// Example: 15:05 in 12-hour mode shows 3:05 with the PM label. In 24-hour mode it shows
		// 15:05, still with PM because 15 >= 12.
		if (dataMode.equals("12")) {
			if (hour > 12) {
				tv_time.setText(TimeUtil.getShowTime(hour - 12, minute));
				tv_pm.setText(getString(R.string.clock_aty_pm));
			} else {
				tv_time.setText(TimeUtil.getShowTime(hour, minute));
				tv_pm.setText(getString(R.string.clock_aty_am));
			}
		} else if (dataMode.equals("24")) {
			tv_time.setText(TimeUtil.getShowTime(hour, minute));
			tv_pm.setText(hour >= 12 ? getString(R.string.clock_aty_pm)
					: getString(R.string.clock_aty_am));
		}

	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh does not fetch anything again; it only stops the spinner after 1000 ms.
		handler.sendEmptyMessageDelayed(HANDLER_REFRESH_DONE, 1000);
	}

	/**
	 * Toggles one weekday in the pending choice. Whether the day is on is read from the tv_days
	 * text, so that text, weekList, weekByteList and hashMap have to stay in step.
	 */
	public class MyListener implements View.OnClickListener {
		private String text;
		private byte identify;
		private byte weekBytes;

		public MyListener(String text, byte weekBytes, byte identify) {
			this.text = text;
			this.identify = identify;
			this.weekBytes = weekBytes;
		}

		@Override
		public void onClick(View v) {
			if (tv_days.getText().toString().contains(text)) {
				v.setSelected(false);
				weekList.remove(text);
				// Removal is by index: indexOf finds the boxed bit, and it has to be present,
				// since remove(-1) would throw.
				weekByteList.remove(weekByteList.indexOf((byte) weekBytes));
				hashMap.remove((byte) identify);

			} else {
				v.setSelected(true);
				weekList.add(text);
				weekByteList.add((byte) weekBytes);
				hashMap.put((byte) identify, (byte) weekBytes);
				// 数据设置/增加在点击保存按钮后
			}
			// An empty choice clears tv_days, which then blocks saving.
			if (weekList.size() > 0) {
				/* 排序 */
				sort((ArrayList<String>) weekList);

			} else {
				tv_days.setText(null);
			}
		}
	}

	/**
	 * Deselects the seven days; the once image is left as it is.
	 */
	public void clearAll() {
		image_mon.setSelected(false);
		image_tues.setSelected(false);
		image_wed.setSelected(false);
		image_thur.setSelected(false);
		image_fri.setSelected(false);
		image_sta.setSelected(false);
		image_sun.setSelected(false);
	}

	// 按一周内先后顺序排序
	public void sort(ArrayList<String> every) {
		final StringBuilder builder = new StringBuilder();
		if (every.contains(getString(R.string.clock_aty_time_every_mon))) {
			builder.append(getString(R.string.clock_aty_time_every_mon));
		}
		if (every.contains(getString(R.string.clock_aty_time_every_tues))) {
			builder.append(getString((builder.length() != 0) ? R.string.clock_aty_time_every_tues_ : R.string.clock_aty_time_every_tues));
		}
		if (every.contains(getString(R.string.clock_aty_time_every_wed))) {
			builder.append(getString((builder.length() != 0) ? R.string.clock_aty_time_every_wed_ : R.string.clock_aty_time_every_wed));
		}
		if (every.contains(getString(R.string.clock_aty_time_every_thur))) {
			builder.append(getString((builder.length() != 0) ? R.string.clock_aty_time_every_thur_ : R.string.clock_aty_time_every_thur));
		}
		if (every.contains(getString(R.string.clock_aty_time_every_fri))) {
			builder.append(getString((builder.length() != 0) ? R.string.clock_aty_time_every_fri_ : R.string.clock_aty_time_every_fri));
		}
		if (every.contains(getString(R.string.clock_aty_time_every_sta))) {
			builder.append(getString((builder.length() != 0) ? R.string.clock_aty_time_every_sta_ : R.string.clock_aty_time_every_sta));
		}
		if (every.contains(getString(R.string.clock_aty_time_every_sun))) {
			builder.append(getString((builder.length() != 0) ? R.string.clock_aty_time_every_sun_ : R.string.clock_aty_time_every_sun));
		}
		if (every.contains(getString(R.string.clock_aty_time_once))) {
			builder.append(getString(R.string.clock_aty_time_once));
		}
		tv_days.setText(builder.toString());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key is consumed because true is always returned. In the edit form, back switches
		// the layouts and clears the pending weekday selection the way the back image does.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (layout_clock_list.getVisibility() == View.VISIBLE) {
				finish();
			} else if (layout_edit_clock.getVisibility() == View.VISIBLE) {
				onClick(image_back);
			}
		}
		return true;
	}

	/**
	 * Shared by save and delete. On success, the pending restricted area and the room checks are
	 * cleared whatever the reply holds, so the next edit starts without them.
	 */
	public void sendToDeviceWithOption(ACDeviceMsg msg, String physicalDeviceId) {
		AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, msg,
				2, new PayloadCallback<ACDeviceMsg>() {
					@Override
					public void success(ACDeviceMsg output) {
						DialogUtils.closeDialog(loadingDialog);
						// 清除上次设置的禁行区域
						if (is901) {
							if (ClockMapView901.whgInfoList != null
									&& ClockMapView901.whgInfoList.size() > 0) {
								ClockMapView901.whgInfoList.clear();
							}
							if (rmidHm != null && rmidHm.size() > 0) {
								setRoomtofalse();
							}
						} else {
							if (ClockMapView800.whgInfoList != null
									&& ClockMapView800.whgInfoList.size() > 0) {
								ClockMapView800.whgInfoList.clear();
							}
							if (hmRoom != null && hmRoom.size() > 0) {
								setRoomtofalse();
							}
						}
						byte[] backSend = output.getContent();
						// Only a full 280-byte table is parsed. Any other reply just makes save
						// clickable again, leaving the list and the flags unchanged.
						if (backSend != null && backSend.length == 280) {
							getClock(backSend);
							// After an add or a modify the device clock is resynced as well.
							if (isAdd) {
								// allId is also cleared after an add succeeds.
								allId = 0;
								isAdd = !isAdd;
								sendAdjustTime();
							}
							if (isDelete) {
								isDelete = !isDelete;
							}
							if (isModify) {
								isModify = !isModify;
								sendAdjustTime();
							}
							weekList.clear();
							weekByteList.clear();
							hashMap.clear();
							isAdd = false;
							isModify = false;
							isModifyImage = false;
							adapter.notifyDataSetChanged();
							showClockListLayout();
							tv_save.setClickable(true);
						} else {
							tv_save.setClickable(true);
						}
					}

					@Override
					public void error(ACException e) {
						DialogUtils.closeDialog(loadingDialog);
						tv_save.setClickable(true);
						ToastUtils.showErrorToast(context, e.getErrorCode());
					}

				});
	}

	// 获取901设备的闹钟信息
	private void getClockInfos() {
		// Command 0x63 with one zero byte asks the device for its table. A non-280 reply still
		// reaches getClock, which closes the dialog; a null or empty reply returns without further
		// action.
		ACDeviceMsg msg = new ACDeviceMsg(0x63, new byte[] { 0x00 });
		AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, msg,
				2, new PayloadCallback<ACDeviceMsg>() {

					@Override
					public void success(ACDeviceMsg output) {
						byte[] backSend = output.getContent();
						if (backSend != null && backSend.length > 0) {
							getClock(backSend);
						}
					}

					@Override
					public void error(ACException e) {
						hideLoadView();
						ToastUtils.showErrorToast(context, e.getErrorCode());
					}

				});
	}

	// 获取普通设备的闹钟信息
	private void getClockData() {
		ACMsg acMsg = new ACMsg();
		acMsg.setName("getScheduleInfo");
		acMsg.put("device_id", deviceId);
		// getScheduleInfo returns rows under data; the first row's schedule_setting is a Base64
		// copy of the table. An empty list or empty string only closes the dialog.
		AC.sendToService("", DeviceUtils.getServiceName(subdomain),
				1, acMsg, new PayloadCallback<ACMsg>() {

					@Override
					public void success(ACMsg output) {
						MyLog.e(TAG, "getClock success:" + output);
						if (output != null) {
							byte[] backSend = null;
							ArrayList<ACObject> arrs = (ArrayList<ACObject>) output.get("data");
							if (arrs != null && arrs.size() > 0) {
								String clockData = arrs.get(0).getString("schedule_setting");
								if (!TextUtils.isEmpty(clockData)) {
									backSend = Base64.decode(clockData, Base64.DEFAULT);
									MyLog.e(TAG, "getClock success:" + backSend.length);
									getClock(backSend);
								} else {
									hideLoadView();
								}
							}else{
								hideLoadView();
							}
						}
					}

					@Override
					public void error(ACException e) {
						hideLoadView();
						ToastUtils.showErrorToast(context, e.getErrorCode());
						MyLog.e(TAG,
								"MapEdit getMapInfo error:" + e.toString());
					}
				});
	}

	/**
	 * 根据返回字节数组,封装ClockInfo到ArrayList
	 * 
	 * @param backSend
	 */
	private void getClock(byte[] backSend) {
		// Any length other than 280 only closes the dialog and keeps the previous list.
		int dataLength = backSend.length;
		if (dataLength != 280) {
			hideLoadView();
			return;
		}
		exitWeekList.clear();
		clockInfos.clear();
		orderInfos.clear();
		// The received array becomes the working table, so later edits change the device's last
		// copy in place.
		clock_byte = backSend;
		// Steps through the ten slots; a week byte of 0 marks a slot as empty, and it is left out
		// of the list.
		for (int i = 0; i < dataLength; i = i + 28) {
			if (backSend[i + 2] != (byte) 0x00) {
				ClockInfo info = new ClockInfo();
				info.setNumber(backSend[i]);
				info.setIsOpen(backSend[i + 1]);
				info.setWeek(backSend[i + 2]);
				info.setHour(backSend[i + 3]);
				info.setMinute(backSend[i + 4]);
				info.setClean_mode(backSend[i+5]);
				String nowTime = TimeUtil.genExistTime_(backSend[i + 3],
						backSend[i + 4]);
				orderInfos.add(nowTime);
				TimeUtil.getExitWeekList(exitWeekList, backSend[i + 2]);
				
				// The four room bytes are combined high byte first. Only the low 8 bits, through
				// the (byte) cast, reach the room-id decoders in TimeUtil.
				int roomid=(backSend[i+6]<<24)+(backSend[i+7]<<16)+(backSend[i+8]<<8)+backSend[i+9];
				MyLog.e(TAG, "getMapInfo getClock:" + roomid+"<->");
				if (roomid != 0) {
					if(is901){
						ArrayList<Integer>idList = TimeUtil.getClockRoomID((byte) roomid);
						info.setIdlist(idList);
					}else{
						ArrayList<Integer> idList = TimeUtil.getClockRoomID_((byte) roomid);
						info.setIdlist(idList);
					}
				}
				byte[] lefxs = { backSend[i + 10], backSend[i + 11] };
				byte[] lefys = { backSend[i + 12], backSend[i + 13] };
				byte[] topxs = { backSend[i + 14], backSend[i + 15] };
				byte[] topys = { backSend[i + 16], backSend[i + 17] };
				byte[] rigxs = { backSend[i + 18], backSend[i + 19] };
				byte[] rigys = { backSend[i + 20], backSend[i + 21] };
				byte[] botxs = { backSend[i + 22], backSend[i + 23] };
				byte[] botys = { backSend[i + 24], backSend[i + 25] };
				int lx = DataUtils.bytesToInt(lefxs, 0);
				int ly = DataUtils.bytesToInt(lefys, 0);
				int tx = DataUtils.bytesToInt(topxs, 0);
				int ty = DataUtils.bytesToInt(topys, 0);
				int rx = DataUtils.bytesToInt(rigxs, 0);
				int ry = DataUtils.bytesToInt(rigys, 0);
				int bx = DataUtils.bytesToInt(botxs, 0);
				int by = DataUtils.bytesToInt(botys, 0);
				// When all eight values are 0 there is no area, and the ClockInfo gets no fbdData.
				if (lx == 0 && ly == 0 && tx == 0 && ty == 0 && rx == 0
						&& ry == 0 && bx == 0 && by == 0) {
					MyLog.e(TAG, "zuo biao wei kong");
				} else if (is901) {
					// Undoes the 901 encoding from addByteInfo: a stored x of 150 returns as 900,
					// and a stored y of 150 as 1500 - (150 + 750) = 600.
					lx = lx + 750;
					ly = ly + 750;
					tx = tx + 750;
					ty = ty + 750;
					rx = rx + 750;
					ry = ry + 750;
					bx = bx + 750;
					by = by + 750;

					fbdData = new int[] { lx, 1500 - ly, tx, 1500 - ty, rx,
							1500 - ry, bx, 1500 - by };
					info.setFbdData(fbdData);
				} else {
					// Non-901 values are scaled by space with y negated, so the stored values 20
					// and 10 become 120 and -60.
					fbdData = new int[] { lx * space, -ly * space, tx * space,
							-ty * space, rx * space, -ry * space, bx * space,
							-by * space };
					info.setFbdData(fbdData);
				}
				info.setClean_time(backSend[i+26]);
				info.setClean_type(backSend[i+27]);
				clockInfos.add(info);
			}
		}
		// Closes the dialog and redraws the list once every slot has been read.
		hideLoadView();
	}

	private void getRoomId() {

		// Reads the device's current properties to get the id of the saved map.
		AC.deviceDataMgr().fetchCurrentProperty(subdomain, deviceId,
				new PayloadCallback<String>() {

					@Override
					public void success(String output) {
						MyLog.e(TAG, "getDeviceProperty success==:" + output);
						// map_save holds a Base64 map, and DataUtils.getMapID builds the map id
						// from its first four bytes.
						String mapData = new Gson().fromJson(output,
								DevicePropertyInfo_.class).getMap_save();
						if (mapData != null) {
							// 返回数据进行解析
							byte[] mapInfo = Base64.decode(mapData,
									Base64.DEFAULT);
							if (mapInfo != null && mapInfo.length > 0) {
								mapid = DataUtils.getMapID(mapInfo[0],
										mapInfo[1], mapInfo[2], mapInfo[3]);
								// Room rectangles are only loaded for non-901 devices; for 901,
								// mapid only enables the area screen.
								if (!is901 && mapid != 0) {
									getMapInfo(mapid);
								}
								MyLog.e(TAG,
										"MapEdit getDeviceProperty success:"
												+ mapid);
							}
						}
					}

					@Override
					public void error(ACException e) {
						MyLog.e(TAG, "getDeviceProperty error==:" + e.toString());
					}

				});
	}

	/**
	 * 获取当前机器的地图信息
	 */
	private void getMapInfo(final int mapid) {
		ACMsg acMsg = new ACMsg();
		acMsg.setName("getMapInfo");
		acMsg.put("device_id", deviceId);
		acMsg.put("map_id", mapid);
		AC.sendToService("", DeviceUtils.getServiceName(subdomain),
				1, acMsg, new PayloadCallback<ACMsg>() {

					@Override
					public void success(ACMsg output) {
						if (output != null) {
							MyLog.e(TAG, "getMapInfo ====:" + output.toString());
							ArrayList<ACObject> arrs = (ArrayList<ACObject>) output.get("data");
							if (arrs == null || arrs.isEmpty()) {
								return;
							}
							String mapData = ((ACObject) arrs.get(0))
									.getString("map_info");
							// 返回数据进行解析
							byte[] mapInfo = Base64.decode(mapData,
									Base64.DEFAULT);
							if (mapInfo != null && mapInfo.length > 0) {
								int length = mapInfo.length;
								// Records are 8 bytes each and the loop reads up to i + 7, so it
								// relies on the length being a multiple of 8. Because & binds
								// looser than +, the mask applies to the whole sum, and roomid
								// ends up as the unsigned fourth byte, 0 to 255.
								for (int i = 0; i < length; i = i + 8) {
									int roomid = ((mapInfo[i]) << 24)
											+ (mapInfo[i + 1] << 16)
											+ (mapInfo[i + 2] << 8)
											+ ((mapInfo[i + 3]))
											& 0xFF;
									int x = DataUtils.bytesToInt(new byte[]{
											mapInfo[i + 4], mapInfo[i + 5] }, 0);
									int y = DataUtils.bytesToInt(new byte[]{
											mapInfo[i + 6], mapInfo[i + 7] }, 0);
									RoomCheckInfo info = new RoomCheckInfo();
									// Room positions use the same scaling as non-901 areas, so
									// grid point 20, -10 becomes 120, 60, and a marker rectangle
									// is placed around it.
									info.setRect(getRect(x * space, -y * space));
									info.setChecked(false);
									hmRoom.put(roomid, info);
									MyLog.e(TAG, "getMapInfo getMapInfo:"
											+ roomid + "<->" + hmRoom.size());
								}
							}
						}
					}

					@Override
					public void error(ACException e) {
						MyLog.e(TAG, "MapEdit getMapInfo error:" + e.toString());
					}
				});
	}

	/**
	 * Centred horizontally on x, reaching checkHei above y and half of checkHei below it. With a
	 * 30 by 20 marker, point (120, 60) gives left 105, top 40, right 135, bottom 70.
	 */
	private Rect getRect(int x, int y) {
		int left = x - checkWid / 2;
		int top = y - checkHei;
		int right = x + checkWid / 2;
		int bothy = y + checkHei / 2;
		return new Rect(left, top, right, bothy);

	}
	
	/**
	 * Putting an existing key only replaces its value, so it does not disturb the entry iterator
	 * that is walking the map.
	 */
	private void setRoomtofalse() {
		if (is901) {
			Iterator<Entry<Integer, Boolean>> its = rmidHm.entrySet().iterator();
			Map.Entry<Integer, Boolean> entry;
			while (its.hasNext()) {
				entry = its.next();
				int key = entry.getKey();
				boolean isChecked = entry.getValue();
				if (isChecked) {
					rmidHm.put(key, false);
				}
			}

		} else {
			if (hmRoom != null && hmRoom.size() > 0) {
				Iterator<Entry<Integer, RoomCheckInfo>> its = hmRoom.entrySet()
						.iterator();
				Map.Entry<Integer, RoomCheckInfo> entry;
				RoomCheckInfo roomInfo;
				while (its.hasNext()) {
					entry = its.next();
					roomInfo = entry.getValue();
					if (roomInfo.isChecked()) {
						roomInfo.setChecked(false);
					}
				}
			}
		}
	}
	
	/**
	 * Sends command 76 with the bytes from TimeUtil.getTimeBytes; the reply is not used.
	 */
	private void sendAdjustTime() {
		byte[] times = TimeUtil.getTimeBytes();
		ACDeviceMsg msg = new ACDeviceMsg(76, times);
		sendToDeviceWithOptions(msg, physicalDeviceId);
	}

	/**
	 * Both callbacks are empty, so a time sync that fails is not reported and leaves the screen
	 * unchanged.
	 */
	public void sendToDeviceWithOptions(ACDeviceMsg msg, String physicalDeviceId) {
		AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, msg,
				2, new PayloadCallback<ACDeviceMsg>() {

					@Override
					public void success(ACDeviceMsg output) {

					}

					@Override
					public void error(ACException e) {

					}

				});
	}

	
	
}
