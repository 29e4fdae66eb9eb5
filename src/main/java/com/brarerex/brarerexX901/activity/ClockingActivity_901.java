/*
 * Shows, adds, edits and deletes a device's timer entries, which the device holds as one 280-byte
 * table of ten 28-byte slots. onCreate asks for the table with command 99, getClock turns each
 * slot whose weekday byte is non-zero into a ClockInfo for the list adapter, and clock_byte keeps
 * the raw table. Saving or deleting rewrites slots inside clock_byte and sends the whole table
 * with command 95, and a 280-byte reply is parsed again. Room and area picks arrive as EventBus
 * events in the static rmidHm and whgInfoList, which other screens read through static getters and
 * which are cleared after each answered send.
 */
package com.brarerex.brarerexX901.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import com.badoo.mobile.util.WeakHandler;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.adapter.ClockListAdapter_901;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.entity.ClockInfo;
import com.brarerex.brarerexX901.entity.DevicePropertyInfo_;
import com.brarerex.brarerexX901.entity.ForbiddenInfo;
import com.brarerex.brarerexX901.utils.DataUtils;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Runs as two panels in one layout, the list panel and the edit panel, swapped by
 * showClockListLayout and showEditClockLayout. The edit state is spread over flags (isAdd,
 * isModify, isShowPickerView, isOnceTo) and the three day collections. Back, cancel and a 280-byte
 * reply to a send each clear the day collections and the add and modify flags, so the next add or
 * edit starts empty.
 */
public class ClockingActivity_901 extends BaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {
    private final String TAG = ClockingActivity_901.class.getSimpleName();

    private RecyclerView listView;
    private TextView tv_save, tv_cancel, tv_times, tv_title, tv_cur_mode, tv_check_area;
    private ImageView image_back, image_down, image_repeat, image_mon, image_tues,
            image_wed, image_thur, image_fri, image_sta, image_sun, image_once, image_clock, image_mode,
            image_edge, image_random, image_spot, image_nav;
    private Button bt_add;
    private RelativeLayout layout_clock_list, layout_edit_clock, rl_timer, rl_mode,
            rl_clean_times, rl_mode_nav, rl_mode_edge, rl_mode_random, rl_mode_spot;
    private TextView tv_time, tv_pm, tv_noRecord, tv_days;
    private Context context;
    private TimePicker timePicker;
    private LinearLayout rl_repeat, ll_weekItems, ll_clean_mode, ll_check_area;
    //以下为发送数据部分
    public static byte[] clock_byte;
    /**
     * Slot number and weekday bit of the hashMap entry being written; both are set and read only
     * inside the loop in addByteInfo.
     */
    private byte setNum;
    private byte setWeek;
    private String subdomain, data, physicalDeviceId;
    private Long deviceId;
    private Calendar calender;
    /**
     * isShowPickerView tells onResume to bring back the edit panel; isShowPicker and isShowRepeat
     * track whether the time picker and the weekday row are open; isVersion holds whether the API
     * level is 23 or above, which picks TimePicker getHour/getMinute over the older
     * getCurrentHour/getCurrentMinute.
     */
    private boolean isShowPickerView, isShowPicker, isShowRepeat, isAdd, isDelete, isModify,
            isModifyImage, isVersion;
    /**
     * Weekday bits of the stored entries, cleared and refilled by getClock through
     * TimeUtil.getExitWeekList and checked against the bits 0x01 to 0x40 by setImageEnableFalse;
     * bt_add refuses a new entry once it holds seven values.
     */
    public static ArrayList<Byte> exitWeekList;
    /**
     * Names of the days picked in the edit panel, in tap order; sort turns them into the tv_days
     * text in weekday order.
     */
    private ArrayList<String> weekList;
    /**
     * Weekday bits of the picked days, used by initImage to re-select the day buttons when the
     * weekday row is opened again.
     */
    private ArrayList<Byte> weekByteList;
    /**
     * Slot number (1 to 7) to weekday bit for each picked day, e.g. Wednesday is 3 to 0x04;
     * addByteInfo writes exactly one slot per entry.
     */
    private HashMap<Byte, Byte> hashMap;
    /**
     * Picker hour 0 to 23 and minute 0 to 59 fit a byte unchanged; modifyHour and modifyMinute
     * hold the stored time of the entry opened for editing.
     */
    private byte sendHour, sendMinute, modifyHour, modifyMinute;
    private ClockListAdapter_901 adapter;
    private ArrayList<ClockInfo> clockInfos;
    private String strWeeks;
    /**
     * mdyinfo is the entry being edited, compared with its stored weekdays in addByteInfo and
     * handed to the area screen; delInfo is the entry whose slots are being emptied.
     */
    private ClockInfo mdyinfo, delInfo;
    private Dialog loadingDialog;
    private int reHour, reMinute, rebackHour, rebackMinute;
    /**
     * clean_type is the target kind written to byte 27 of each saved slot, one of DEFAULT, ROOM or
     * AREA; setCheckType sets it together with its label.
     */
    private int clean_type, clean_mode, clean_time;


    private SwipeRefreshLayout refreshLayout;
    /**
     * Message codes for handler: REFRESH_ACTIVITY rebinds the list, HANDLER_REFRESH_DONE stops the
     * swipe spinner.
     */
    private final int HANDLER_REFRESH_DONE = 0x10;
    private final int REFRESH_ACTIVITY = 0x01;
    private String delWeek;
    /**
     * Two-byte encodings of the four area corners, rebuilt for each slot in addByteInfo; only
     * bytes 0 and 1 of each array are copied into the slot.
     */
    private byte[] leftxByte;
    private byte[] leftyByte;
    private byte[] topxByte;
    private byte[] topyByte;
    private byte[] rightxByte;
    private byte[] rightyByte;
    private byte[] bottomxByte;
    private byte[] bottomyByte;
    /**
     * Corner set decoded by getClock; a new array is built for each slot that has one and is
     * handed to that slot's ClockInfo.
     */
    private int[] fbdData;
    /**
     * Sum of the selected room bits for a ROOM clock, counted afresh on each save; 0 (no rooms
     * picked this time) keeps the clock's stored rooms.
     */
    private int allId;
    private ArrayList<Byte> numbs;


    /**
     * Values of slot byte 27 and of clean_type; setCheckType has a label for each of the three.
     */
    private final int DEFAULT = 0;
    private final int ROOM = 1;
    private final int AREA = 2;
    /**
     * When true, the area screen opened for an AREA entry being edited receives that entry's
     * ClockInfo; the first such visit sets it false, and clearTempAreaData, a 280-byte reply and a
     * back key release set it true again.
     */
    private boolean isOnceTo;
    /**
     * Set by getMapId when the current map id appears again among the later ids in map_save; the
     * area button refuses while it is false.
     */
    private boolean isSavedMap;

    ArrayList<String> timelists;
    private ArrayList<String> orderInfos;
    RelativeLayout rl_content;
    View bottomView;
    /**
     * Id taken from the first four bytes of map_save; 0 means none was read, and the area button
     * then refuses.
     */
    private int mapid;

    /**
     * Room id to picked flag, filled from EventBus in getRoomID; static so other screens reach it
     * through getRoomIDList. It and whgInfoList are emptied by clearTempAreaData and after every
     * answered send.
     */
    public static HashMap<Integer, Boolean> rmidHm;
    /**
     * Area picked for an AREA entry; getWhgInfo keeps at most one item, and addByteInfo reads only
     * item 0.
     */
    public static ArrayList<ForbiddenInfo> whgInfoList;

    /**
     * Main-thread messages through a WeakHandler: REFRESH_ACTIVITY reapplies the system 12/24-hour
     * mode to the adapter and sets it again, and HANDLER_REFRESH_DONE stops the swipe spinner.
     */
    private WeakHandler handler = new WeakHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_ACTIVITY:
                    if (adapter != null) {
                        adapter.setDataMode(getSystemDataMode());
                        // Setting the adapter again, rather than notifyDataSetChanged, makes the
                        // RecyclerView rebuild every row in the new time mode.
                        listView.setAdapter(adapter);
                    }
                    break;
                case HANDLER_REFRESH_DONE:
                    refreshLayout.setRefreshing(false);
                    break;
            }
            return false;
        }
    });

    /**
     * initView must run before initData: it sets context, finds the views and builds
     * loadingDialog, which initData and the later calls use. The dialog shown here is closed by
     * hideLoadView once the table read is parsed or fails.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_partition);
        EventBus.getDefault().register(this);
        isShowPickerView = false;
        initView();
        initData();
        loadingDialog.show();
        getClockInfos();
        getMapId();
        MyLog.e(TAG, "activity life:onCreate");
    }

    /**
     * Reads the device's map_save property, Base64-decoded into 4-byte map ids. The first id
     * becomes mapid; each later group is compared with it and any match sets isSavedMap. Example:
     * ids A, B, A give mapid A and isSavedMap true; ids A, B leave it false. Errors are only
     * logged, leaving mapid 0 so the area button refuses.
     */
    private void getMapId() {
        AC.deviceDataMgr().fetchCurrentProperty(subdomain, deviceId, new PayloadCallback<String>() {
            @Override
            public void success(String s) {
                MyLog.e(TAG, "getDeviceProperty success==:" + s);
                Gson gson = new Gson();
                DevicePropertyInfo_ deviceInfo = gson.fromJson(s, DevicePropertyInfo_.class);
                String map_save = deviceInfo.getMap_save();
                if (map_save != null) {
                    byte[] datas = Base64.decode(map_save, Base64.DEFAULT);
                    if (datas != null) {
                        if (datas.length > 0) {
                            mapid = DataUtils.getMapID(datas[0], datas[1], datas[2], datas[3]);
                            int length = datas.length;
                            for (int i = 4; i < length; i += 4) {
                                int id = DataUtils.getMapID(datas[i], datas[i + 1], datas[i + 2], datas[i + 3]);
                                if (id == mapid) isSavedMap = true;
                            }
                            MyLog.e(TAG, "MapEdit getDeviceProperty success:" + mapid);
                        }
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
     * Sends the phone time with command 76 on every resume. While editing, the edit panel is shown
     * again and the labels are refreshed from the picker's own time, so a change of the system
     * 12/24-hour setting made while away shows up; otherwise the list is rebound for the same
     * reason.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MyLog.e(TAG, "activity life:onResume");
        sendAdjustTime();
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


    /**
     * Coming back from another screen reapplies the clean type stored under the "CheckType"
     * preference key, so clean_type and its label follow that value rather than what was set
     * before leaving.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        setCheckType(SpUtils.getInt(context, "CheckType"));
    }

    /**
     * EventBus matches subscribers on the event's runtime class, so any ArrayList posted arrives
     * here whatever its element type. Only the first item is kept; an empty list clears the held
     * area.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getWhgInfo(ArrayList<ForbiddenInfo> whginfo) {
        whgInfoList.clear();
        int size = whginfo.size();
        if (size > 0) {
            whgInfoList.add(whginfo.get(0));
        }
        MyLog.e(TAG, "test eventbus getWhgInfo==:" + whgInfoList.size());
    }

    /**
     * Replaces the room picks only for a non-empty map; a null or empty event leaves the earlier
     * picks in place. Like getWhgInfo, it receives any posted HashMap.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getRoomID(HashMap<Integer, Boolean> hashMap) {
        if (hashMap != null && hashMap.size() > 0) {
            rmidHm.clear();
            for (Map.Entry<Integer, Boolean> entry : hashMap.entrySet()) {
                int key = entry.getKey();
                Boolean value = entry.getValue();
                rmidHm.put(key, value);
                MyLog.e(TAG, "test eventbus getRoomID==:" + key + "," + value);
            }
        }
    }

    /**
     * Seeds clock_byte with slot numbers 1 to 10 at offsets 0, 28, up to 252 and zeros elsewhere,
     * so a table sent before any read still numbers its slots. Then reads the device ids saved in
     * preferences, which the device requests and the adapter use.
     */
    private void initData() {
        isVersion = Build.VERSION.SDK_INT >= 23;
        clock_byte = new byte[280];
        for (int i = 0; i < 10; i++) {
            clock_byte[28 * i] = (byte) (i + 1);
        }

        exitWeekList = new ArrayList<>();
        weekList = new ArrayList<>();
        weekByteList = new ArrayList<>();
        hashMap = new HashMap<>();
        clockInfos = new ArrayList<>();
        timelists = new ArrayList<>();
        orderInfos = new ArrayList<>();
        numbs = new ArrayList<>();
        for (byte n = 1; n <= 10; n++) {
            numbs.add(n);
        }


        subdomain = SpUtils.getSpString(context, "subdomain");
        physicalDeviceId = SpUtils.getSpString(context, "physicalDeviceId");
        deviceId = SpUtils.getLong(context, "deviceId");
        data = getSystemDataMode();
        image_down.setImageResource(R.drawable.fgm_per_down_new);
        image_repeat.setImageResource(R.drawable.fgm_per_up_new);
        image_mode.setImageResource(R.drawable.fgm_per_up_new);
        initAdapterData(data);
    }

    /**
     * The adapter shares the clockInfos list, so the clear-and-fill done in getClock shows up
     * after notifyDataSetChanged.
     */
    private void initAdapterData(String data) {
        adapter = new ClockListAdapter_901(this, clockInfos, physicalDeviceId, subdomain);
        adapter.setDataMode(data);
        listView.setLayoutManager(new LinearLayoutManager(this));
        adapter.setOnClickListener(new ClockListAdapter_901.OnClickListener() {

            // Deletion: the entry's weekday bits become day text, every slot for a named day is
            // emptied in clock_byte, and the whole table goes out with command 95; the reply
            // refills the list.
            @Override
            public void onMenuClick(int position) {
                loadingDialog.show();
                isDelete = true;
                delInfo = clockInfos.get(position);
                byte week = delInfo.getWeek();
                delWeek = TimeUtil.getWeek_780(context, week);
                deleteClock(delWeek);
                ACDeviceMsg deviceMsg = new ACDeviceMsg(95, clock_byte);
                sendToDeviceWithOption(deviceMsg, physicalDeviceId);
            }

            // Editing: shows the edit panel with the entry's time, writes its day text into
            // tv_days, and sets isModify before setImageEnableFalse, since that method rebuilds
            // the selected days and hashMap from tv_days only when isModify is true.
            @Override
            public void onContentClick(int position) {
                showEditClockLayout();
                setClockTime(position, getSystemDataMode());
                isShowPickerView = true;
                mdyinfo = clockInfos.get(position);
                byte week = mdyinfo.getWeek();
                strWeeks = TimeUtil.getWeek_780(context, week);
                tv_days.setText(strWeeks);
                isModifyImage = true;
                MyLog.e(TAG, "numbersss:" + (int) mdyinfo.getNumber());
                isModify = true;
                setImageEnableFalse();
                setCheckType(mdyinfo.getClean_type());
            }
        });
        // Every scroll state change clears the adapter's scrolling-menu reference by passing null.
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                adapter.setScrollingMenu(null);
            }
        });
        listView.setAdapter(adapter);
    }


    /**
     * Values other than 0, 1 and 2 are still stored in clean_type but leave the label unchanged.
     */
    private void setCheckType(int clean_type) {
        this.clean_type = clean_type;
        switch (clean_type) {
            case DEFAULT:
                tv_check_area.setText(getString(R.string.check_default));
                break;
            case ROOM:
                tv_check_area.setText(getString(R.string.check_room));
                break;
            case AREA:
                tv_check_area.setText(getString(R.string.clean_whg));
                break;
            default:
                break;
        }
    }

    /**
     * Maps day names in delWeek to slots, Monday slot 1 through Sunday slot 7. Example: text
     * naming Tuesday and Friday empties slots 2 and 5. Slots 8 to 10 are not touched here, and
     * matching is by contains on the localized day names.
     */
    private void deleteClock(String delWeek) {
        if (delWeek.contains(getString(R.string.clock_aty_time_every_mon))) {
            setClockByteEmpty((byte) 0x01);
        }
        if (delWeek.contains(getString(R.string.clock_aty_time_every_tues))) {
            setClockByteEmpty((byte) 0x02);
        }
        if (delWeek.contains(getString(R.string.clock_aty_time_every_wed))) {
            setClockByteEmpty((byte) 0x03);
        }
        if (delWeek.contains(getString(R.string.clock_aty_time_every_thur))) {
            setClockByteEmpty((byte) 0x04);
        }
        if (delWeek.contains(getString(R.string.clock_aty_time_every_fri))) {
            setClockByteEmpty((byte) 0x05);
        }
        if (delWeek.contains(getString(R.string.clock_aty_time_every_sta))) {
            setClockByteEmpty((byte) 0x06);
        }
        if (delWeek.contains(getString(R.string.clock_aty_time_every_sun))) {
            setClockByteEmpty((byte) 0x07);
        }
    }

    /**
     * Keeps the slot number in byte 0 and zeros bytes 1 to 27; with a zero weekday byte, getClock
     * skips the slot. Example: num 3 gives offset 56, so bytes 57 to 83 are cleared. num must be 1
     * to 10 to stay inside the 280 bytes.
     */
    private void setClockByteEmpty(byte num) {
        int index = num - 1;
        int value = index * 28;

        clock_byte[value] = num;
        clock_byte[value + 1] = 0x00;
        clock_byte[value + 2] = 0x00;
        clock_byte[value + 3] = 0x00;
        clock_byte[value + 4] = 0x00;
        clock_byte[value + 5] = 0x00;
        clock_byte[value + 6] = 0x00;
        clock_byte[value + 7] = 0x00;
        clock_byte[value + 8] = 0x00;
        clock_byte[value + 9] = 0x00;
        clock_byte[value + 10] = 0x00;
        clock_byte[value + 11] = 0x00;
        clock_byte[value + 12] = 0x00;
        clock_byte[value + 13] = 0x00;
        clock_byte[value + 14] = 0x00;
        clock_byte[value + 15] = 0x00;
        clock_byte[value + 16] = 0x00;
        clock_byte[value + 17] = 0x00;
        clock_byte[value + 18] = 0x00;
        clock_byte[value + 19] = 0x00;
        clock_byte[value + 20] = 0x00;
        clock_byte[value + 21] = 0x00;
        clock_byte[value + 22] = 0x00;
        clock_byte[value + 23] = 0x00;
        clock_byte[value + 24] = 0x00;
        clock_byte[value + 25] = 0x00;
        clock_byte[value + 26] = 0x00;
        clock_byte[value + 27] = 0x00;
    }

    /**
     * Follows the system 24-hour setting; the string goes to the adapter, TimeUtil and
     * setTextTimes.
     */
    private String getSystemDataMode() {
        boolean is24HourFormat = DateFormat.is24HourFormat(context);
        if (is24HourFormat) {
            return "24";
        }
        return "12";
    }

    /**
     * context is set first because initData, the listeners and the TimeUtil calls use it. The
     * static room and area holders are created afresh on each onCreate, dropping picks held by an
     * earlier instance.
     */
    private void initView() {
        context = this;
        initImageView();
        isShowPicker = true;
        isOnceTo = true;
        isShowRepeat = false;
        rmidHm = new HashMap<>();
        whgInfoList = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(context);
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
        bottomView = inflater.inflate(R.layout.layout_bottom, null);
        tv_save = (TextView) findViewById(R.id.tv_save);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_pm = (TextView) findViewById(R.id.tv_pm);
        tv_days = (TextView) findViewById(R.id.tv_days);
        tv_noRecord = (TextView) findViewById(R.id.tv_noRecord);
        listView = (RecyclerView) findViewById(R.id.clock_list);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        // FOCUS_BLOCK_DESCENDANTS keeps the picker's inner fields from taking focus, so they can't
        // be edited by typing.
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

        refreshLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));
        loadingDialog = DialogUtils.createLoadingDialog_(this);
        Glide.with(this).load(R.drawable.fgm_ordlist_clock_new).into(image_clock);
        image_nav.setSelected(true);
        setListener();
    }

    /**
     * Each weekday button gets its day name, its bit in the slot's weekday byte and its slot
     * number, with bit = 1 << (slot − 1): Monday 0x01 and 1, Wednesday 0x04 and 3, Sunday 0x40 and
     * 7. image_once is found but given no listener here.
     */
    private void initImageView() {
        image_mon = (ImageView) findViewById(R.id.image_mon);
        image_tues = (ImageView) findViewById(R.id.image_tues);
        image_wed = (ImageView) findViewById(R.id.image_wed);
        image_thur = (ImageView) findViewById(R.id.image_thur);
        image_fri = (ImageView) findViewById(R.id.image_fri);
        image_sta = (ImageView) findViewById(R.id.image_sta);
        image_sun = (ImageView) findViewById(R.id.image_sun);
        image_once = (ImageView) findViewById(R.id.image_once);

        image_mon.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_every_mon),
                (byte) 0x01, (byte) 0x01));
        image_tues.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_every_tues),
                (byte) 0x02, (byte) 0x02));
        image_wed.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_every_wed),
                (byte) 0x04, (byte) 0x03));
        image_thur.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_every_thur),
                (byte) 0x08, (byte) 0x04));
        image_fri.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_every_fri),
                (byte) 0x10, (byte) 0x05));
        image_sta.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_every_sta),
                (byte) 0x20, (byte) 0x06));
        image_sun.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_every_sun),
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
        TimeUtil.setTimePickerTime(context, timePicker,getSystemDataMode(), tv_time, tv_pm);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                // Back from the edit panel discards the edit: the list is shown again, the day
                // collections and flags are cleared, and the temporary room and area picks are
                // dropped. Back from the list closes the screen.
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
                    clearTempAreaData();
                } else {
                    finish();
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
                clearTempAreaData();
                break;
            case R.id.bt_add:
                // Each weekday has its own slot, so seven held values mean no free day is left for
                // a new entry.
                if (exitWeekList != null && exitWeekList.size() == 7) {
                    ToastUtils.showToast(context, getString(R.string.clock_aty_appointment_limit));
                    return;
                }
                showEditClockLayout();
                setCurTime(getSystemDataMode());
                isShowPickerView = true;
                isAdd = true;
                // Empty day text makes doSaveClockData refuse until a day is picked.
                tv_days.setText(null);
                setImageEnableFalse();
                setCheckType(DEFAULT);
                break;
            case R.id.rl_timer:
                isShowPicker = !isShowPicker;
                timePicker.setVisibility(isShowPicker ? View.VISIBLE : View.GONE);
                image_down.setImageResource(isShowPicker ? R.drawable.fgm_per_down_new : R.drawable.fgm_per_up_new);
                break;
            case R.id.ll_check_area:
                // The area screen needs a map: mapid 0 means getMapId read none, and isSavedMap
                // must show that the current map is among the saved ones.
                if (mapid==0){
                    ToastUtils.showToast(context, getString(R.string.cl_no_map));
                    return;
                }
                if (!isSavedMap){
                    ToastUtils.showToast(context, getString(R.string.save_map_clock));
                    return;
                }
                Intent intent = new Intent(this, CheckAreaActivity901.class);
                // When editing, the entry goes to the area screen as a Serializable extra. For an
                // AREA entry only the first visit passes it while isOnceTo is true, so a later
                // visit in the same edit opens without the stored entry.
                if (isModify) {
                    if (clean_type == AREA) {
                        if (isOnceTo) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("ClockInfo", mdyinfo);
                            intent.putExtras(bundle);
                            isOnceTo = false;
                        }
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("ClockInfo", mdyinfo);
                        intent.putExtras(bundle);
                    }
                }
                intent.putExtra("Clean_Type", clean_type);
                startActivity(intent);
                break;

            case R.id.rl_repeat:
                isShowRepeat = !isShowRepeat;
                ll_weekItems.setVisibility(isShowRepeat ? View.VISIBLE : View.GONE);
                image_repeat.setImageResource(isShowRepeat ? R.drawable.fgm_per_down_new : R.drawable.fgm_per_up_new);
                // Opening the row re-selects the buttons from weekByteList, since clearAll may
                // have reset them since.
                if (isShowRepeat) initImage();
                break;
        }
    }

    /**
     * Empties the static room and area holders in place (both are non-null after initView) and
     * re-arms isOnceTo for the next edit.
     */
    private void clearTempAreaData() {
        if (rmidHm != null && whgInfoList != null) {
            rmidHm.clear();
            whgInfoList.clear();
        }
        isOnceTo = true;
    }

    /**
     * Saving needs at least one day in tv_days. The picker time is read with the getter that
     * matches the API level; adding and editing both go through addByteInfo with the on flag 1,
     * and with neither flag set nothing is sent.
     */
    private void doSaveClockData() {
        String selWeek = tv_days.getText().toString();
        if (TextUtils.isEmpty(selWeek)) {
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
        sendHour = (byte) reHour;
        sendMinute = (byte) reMinute;
        TimeUtil.getShowTime(reHour, reMinute);
        if (isAdd) {
            addByteInfo((byte) 1, sendHour, sendMinute);
        } else if (isModify) {
            addByteInfo((byte) 1, sendHour, sendMinute);
        }
    }

    /**
     * Writes one slot per entry in hashMap, then sends the whole table with command 95. A day
     * deselected from the edited clock has its slot cleared here and sent empty, which removes it
     * from the device.
     */
    private void addByteInfo(byte isOpen, byte hour,
                             byte minute) {
        // Room bits: keys 11 and 2 both add 1, any other picked key k adds 1 << (k − 11). Example:
        // picks 11 and 13 give 1 + 4 = 5, written to bytes 6 to 9 as 00 00 00 05. Entries set to
        // false add nothing.
        allId = 0;
        if (clean_type == ROOM && rmidHm != null && rmidHm.size() > 0) {
            for (Map.Entry<Integer, Boolean> entry : rmidHm.entrySet()) {
                int key = entry.getKey();
                boolean value = entry.getValue();
                if (value) {
                    if (key == 2 || key == 11) {
                        allId = allId + 1;
                    } else {
                        int bit = (1 << (key - 11));
                        allId = allId + bit;
                    }
                }
                MyLog.e(TAG, "test send roomId sendClock:" + rmidHm.size() + "," + key + "," + value);
            }
        }
        MyLog.e(TAG, "save clock:" + clean_type + "," + allId + "," + whgInfoList.size());
        // Bit n − 1 of the stored weekday byte stands for slot n. Example: stored week 0x05 covers
        // slots 1 and 3; with only slot 1 left in hashMap, slot 3 is emptied.
        if (isModify && mdyinfo != null) {
            for (byte n = 1; n <= 7; n++) {
                if ((mdyinfo.getWeek() & (1 << (n - 1))) != 0 && !hashMap.containsKey(n)) {
                    setClockByteEmpty(n);
                }
            }
        }
        Iterator<Map.Entry<Byte, Byte>> iterator = hashMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Byte, Byte> entry = iterator.next();
            setNum = entry.getKey();
            setWeek = entry.getValue();

            // Slot n starts at (n − 1) × 28, so slot 4 starts at 84. The weekday byte gets a
            // single bit, so each picked day becomes its own one-day slot.
            int index = setNum - 1;
            int value = index * 28;

            byte[] ext;

            clock_byte[value] = setNum;//下标是从0开始的
            clock_byte[value + 1] = isOpen;
            clock_byte[value + 2] = setWeek;
            clock_byte[value + 3] = hour;
            clock_byte[value + 4] = minute;
            // Byte 5 is written as 6 for every saved slot, as byte 26 is written as 1 below.
            clock_byte[value + 5] = 6;
            if (clean_type == ROOM) {
                // With allId 0, bytes 10 to 25 also keep their old values. Otherwise the rooms go
                // big-endian into bytes 6 to 9 and the coordinate bytes 10 to 25 are zeroed.
                if (allId != 0) {
                    clock_byte[value + 6] = (byte) ((allId & 0xff000000) >> 24);
                    clock_byte[value + 7] = (byte) ((allId & 0x00ff0000) >> 16);
                    clock_byte[value + 8] = (byte) ((allId & 0x0000ff00) >> 8);
                    clock_byte[value + 9] = (byte) (allId & 0x000000ff);
                    ext = new byte[16];
                    System.arraycopy(ext, 0, clock_byte, value + 10, 16);
                }
            } else if (clean_type == AREA) {
                if (whgInfoList != null && whgInfoList.size() > 0) {
                    int[] fbdData = whgInfoList.get(0).getFbdData();
                    // Coordinates are shifted before encoding: x − 750, and (1500 − y) − 750,
                    // which is 750 − y. Example: x 800 and y 600 give 50 and 150; getClock
                    // reverses this. The room bytes 6 to 9 are zeroed, and with no area posted,
                    // bytes 6 to 25 keep their old values.
                    leftxByte = DataUtils.intToBytes(fbdData[0] - 750);
                    leftyByte = DataUtils.intToBytes((1500 - fbdData[1]) - 750);
                    topxByte = DataUtils.intToBytes(fbdData[2] - 750);
                    topyByte = DataUtils.intToBytes((1500 - fbdData[3]) - 750);
                    rightxByte = DataUtils.intToBytes(fbdData[4] - 750);
                    rightyByte = DataUtils.intToBytes((1500 - fbdData[5]) - 750);
                    bottomxByte = DataUtils.intToBytes(fbdData[6] - 750);
                    bottomyByte = DataUtils.intToBytes((1500 - fbdData[7]) - 750);
                    clock_byte[value + 10] = leftxByte[0];
                    clock_byte[value + 11] = leftxByte[1];
                    clock_byte[value + 12] = leftyByte[0];
                    clock_byte[value + 13] = leftyByte[1];

                    clock_byte[value + 14] = topxByte[0];
                    clock_byte[value + 15] = topxByte[1];
                    clock_byte[value + 16] = topyByte[0];
                    clock_byte[value + 17] = topyByte[1];

                    clock_byte[value + 18] = rightxByte[0];
                    clock_byte[value + 19] = rightxByte[1];
                    clock_byte[value + 20] = rightyByte[0];
                    clock_byte[value + 21] = rightyByte[1];

                    clock_byte[value + 22] = bottomxByte[0];
                    clock_byte[value + 23] = bottomxByte[1];
                    clock_byte[value + 24] = bottomyByte[0];
                    clock_byte[value + 25] = bottomyByte[1];

                    ext = new byte[4];
                    System.arraycopy(ext, 0, clock_byte, value + 6, 4);
                }
            } else if (clean_type == DEFAULT) {
                // A default entry clears both the room bytes and the coordinates.
                ext = new byte[4];
                System.arraycopy(ext, 0, clock_byte, value + 6, 4);
                ext = new byte[16];
                System.arraycopy(ext, 0, clock_byte, value + 10, 16);
            }
            clock_byte[value + 26] = 1;
            clock_byte[value + 27] = (byte) clean_type;
        }
        // Save stays unclickable until a send callback answers, so a second tap can't send the
        // table again meanwhile.
        tv_save.setClickable(false);
        loadingDialog.show();
        ACDeviceMsg sendClock = new ACDeviceMsg(95, clock_byte);
        sendToDeviceWithOption(sendClock, physicalDeviceId);
        // isShowPickerView is cleared before the reply, so a resume while waiting rebinds the list
        // rather than reopening the editor.
        isShowPickerView = false;
        handler.sendEmptyMessage(REFRESH_ACTIVITY);
    }


    private void initImage() {
        clearAll();
        setSelected(weekByteList);
    }

    /**
     * Enables all day buttons, clears their selection, then disables each day held by a stored
     * entry; since clearAll has just run, none is selected, so every held day ends disabled. With
     * isModify set, the edited entry's own days, read from tv_days, are enabled and selected again
     * and the three day collections are rebuilt from them; in add mode the collections are left as
     * they are.
     */
    private void setImageEnableFalse() {
        setImageEnabled();
        clearAll();
        if (exitWeekList.contains((byte) 0x01)) {
            if (!image_mon.isSelected()) {
                image_mon.setEnabled(false);
            }
        }
        if (exitWeekList.contains((byte) 0x02)) {
            if (!image_tues.isSelected()) {
                image_tues.setEnabled(false);
            }
        }
        if (exitWeekList.contains((byte) 0x04)) {
            if (!image_wed.isSelected()) {
                image_wed.setEnabled(false);
            }
        }
        if (exitWeekList.contains((byte) 0x08)) {
            if (!image_thur.isSelected()) {
                image_thur.setEnabled(false);
            }
        }
        if (exitWeekList.contains((byte) 0x10)) {
            if (!image_fri.isSelected()) {
                image_fri.setEnabled(false);
            }
        }
        if (exitWeekList.contains((byte) 0x20)) {
            if (!image_sta.isSelected()) {
                image_sta.setEnabled(false);
            }
        }
        if (exitWeekList.contains((byte) 0x40)) {
            if (!image_sun.isSelected()) {
                image_sun.setEnabled(false);
            }
        }
        if (isModify) {
            String week = tv_days.getText().toString();
            weekList.clear();
            weekByteList.clear();
            hashMap.clear();
            if (week.contains(getString(R.string.clock_aty_time_every_mon))) {
                image_mon.setEnabled(true);
                image_mon.setSelected(true);
                weekList.add(getString(R.string.clock_aty_time_every_mon));
                weekByteList.add((byte) 0x01);
                hashMap.put((byte) 1, (byte) 0x01);
            }
            if (week.contains(getString(R.string.clock_aty_time_every_tues))) {
                image_tues.setEnabled(true);
                image_tues.setSelected(true);
                weekList.add(getString(R.string.clock_aty_time_every_tues));
                weekByteList.add((byte) 0x02);
                hashMap.put((byte) 2, (byte) 0x02);
            }
            if (week.contains(getString(R.string.clock_aty_time_every_wed))) {
                image_wed.setEnabled(true);
                image_wed.setSelected(true);
                weekList.add(getString(R.string.clock_aty_time_every_wed));
                weekByteList.add((byte) 0x04);
                hashMap.put((byte) 3, (byte) 0x04);
            }
            if (week.contains(getString(R.string.clock_aty_time_every_thur))) {
                image_thur.setEnabled(true);
                image_thur.setSelected(true);
                weekList.add(getString(R.string.clock_aty_time_every_thur));
                weekByteList.add((byte) 0x08);
                hashMap.put((byte) 4, (byte) 0x08);
            }
            if (week.contains(getString(R.string.clock_aty_time_every_fri))) {
                image_fri.setEnabled(true);
                image_fri.setSelected(true);
                weekList.add(getString(R.string.clock_aty_time_every_fri));
                weekByteList.add((byte) 0x10);
                hashMap.put((byte) 5, (byte) 0x10);
            }
            if (week.contains(getString(R.string.clock_aty_time_every_sta))) {
                image_sta.setEnabled(true);
                image_sta.setSelected(true);
                weekList.add(getString(R.string.clock_aty_time_every_sta));
                weekByteList.add((byte) 0x20);
                hashMap.put((byte) 6, (byte) 0x20);
            }
            if (week.contains(getString(R.string.clock_aty_time_every_sun))) {
                image_sun.setEnabled(true);
                image_sun.setSelected(true);
                weekList.add(getString(R.string.clock_aty_time_every_sun));
                weekByteList.add((byte) 0x40);
                hashMap.put((byte) 7, (byte) 0x40);
            }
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

    /**
     * Only the seven weekday bits are matched; any other value, such as 0x80, selects nothing.
     */
    public void setSelected(ArrayList<Byte> weekData) {
        int size = weekData.size();
        if (size > 0) {
            for (int i = 0; i < weekData.size(); i++) {
                byte number = weekData.get(i);
                if (number == (byte) 0x01) image_mon.setSelected(true);
                else if (number == (byte) 0x02) image_tues.setSelected(true);
                else if (number == (byte) 0x04) image_wed.setSelected(true);
                else if (number == (byte) 0x08) image_thur.setSelected(true);
                else if (number == (byte) 0x10) image_fri.setSelected(true);
                else if (number == (byte) 0x20) image_sta.setSelected(true);
                else if (number == (byte) 0x40) image_sun.setSelected(true);
            }
        }
    }

    /**
     * Rebuilds the day collections from a day text as setImageEnableFalse does, but also unselects
     * the days not named and handles the once option, which goes into weekList and weekByteList as
     * 0x80 without a hashMap entry, so addByteInfo writes no slot for it.
     */
    private void initModifyImage(String modifyDays) {
        weekList.clear();
        weekByteList.clear();
        hashMap.clear();
        if (modifyDays.contains(getString(R.string.clock_aty_once))) {
            image_once.setEnabled(true);
            image_once.setSelected(true);
            weekList.add(getString(R.string.clock_aty_once));
            weekByteList.add((byte) (0x80));
        } else {
            image_once.setSelected(false);
        }
        if (modifyDays.contains(getString(R.string.clock_aty_time_every_mon))) {
            image_mon.setEnabled(true);
            image_mon.setSelected(true);
            weekList.add(getString(R.string.clock_aty_time_every_mon));
            weekByteList.add((byte) 0x01);
            hashMap.put((byte) 1, (byte) 0x01);
        } else {
            image_mon.setSelected(false);
        }
        if (modifyDays.contains(getString(R.string.clock_aty_time_every_tues))) {
            image_tues.setEnabled(true);
            image_tues.setSelected(true);
            weekList.add(getString(R.string.clock_aty_time_every_tues));
            weekByteList.add((byte) 0x02);
            hashMap.put((byte) 2, (byte) 0x02);
        } else {
            image_tues.setSelected(false);
        }
        if (modifyDays.contains(getString(R.string.clock_aty_time_every_wed))) {
            image_wed.setEnabled(true);
            image_wed.setSelected(true);
            weekList.add(getString(R.string.clock_aty_time_every_wed));
            weekByteList.add((byte) 0x04);
            hashMap.put((byte) 3, (byte) 0x04);
        } else {
            image_wed.setSelected(false);
        }
        if (modifyDays.contains(getString(R.string.clock_aty_time_every_thur))) {
            image_thur.setEnabled(true);
            image_thur.setSelected(true);
            weekList.add(getString(R.string.clock_aty_time_every_thur));
            weekByteList.add((byte) 0x08);
            hashMap.put((byte) 4, (byte) 0x08);
        } else {
            image_thur.setSelected(false);
        }
        if (modifyDays.contains(getString(R.string.clock_aty_time_every_fri))) {
            image_fri.setEnabled(true);
            image_fri.setSelected(true);
            weekList.add(getString(R.string.clock_aty_time_every_fri));
            weekByteList.add((byte) 0x10);
            hashMap.put((byte) 5, (byte) 0x10);
        } else {
            image_fri.setSelected(false);
        }
        if (modifyDays.contains(getString(R.string.clock_aty_time_every_sta))) {
            image_sta.setEnabled(true);
            image_sta.setSelected(true);
            weekList.add(getString(R.string.clock_aty_time_every_sta));
            weekByteList.add((byte) 0x20);
            hashMap.put((byte) 6, (byte) 0x20);
        } else {
            image_sta.setSelected(false);
        }
        if (modifyDays.contains(getString(R.string.clock_aty_time_every_sun))) {
            image_sun.setEnabled(true);
            image_sun.setSelected(true);
            weekList.add(getString(R.string.clock_aty_time_every_sun));
            weekByteList.add((byte) 0x40);
            hashMap.put((byte) 7, (byte) 0x40);
        } else {
            image_sun.setSelected(false);
        }
    }

    /**
     * With no entries, the list area is hidden and the empty-state image and text are shown
     * instead.
     */
    public void showClockListLayout() {
        tv_title.setText(getString(R.string.clock_aty_clocking));
        layout_clock_list.setVisibility(View.VISIBLE);
        layout_edit_clock.setVisibility(View.GONE);
        if (clockInfos == null || clockInfos.size() <= 0) {
            refreshLayout.setVisibility(View.GONE);
            image_clock.setVisibility(View.VISIBLE);
            tv_noRecord.setVisibility(View.VISIBLE);
        } else {
            refreshLayout.setVisibility(View.VISIBLE);
            image_clock.setVisibility(View.GONE);
            tv_noRecord.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the loading dialog, brings the list back when the edit panel is up, and redraws rows
     * from clockInfos; getClock and the read error path both end here.
     */
    public void hideLoadView() {
        DialogUtils.closeDialog(loadingDialog);
        if (layout_clock_list.getVisibility() == View.GONE) {
            showClockListLayout();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Resets the edit panel to picker open and weekday row closed, and sets isShowPicker and
     * isShowRepeat to match, so the next toggle in onClick flips the right way.
     */
    public void showEditClockLayout() {
        layout_edit_clock.setVisibility(View.VISIBLE);
        timePicker.setVisibility(View.VISIBLE);
        layout_clock_list.setVisibility(View.GONE);
        ll_weekItems.setVisibility(View.GONE);
        isShowPicker = true;
        isShowRepeat = false;
        tv_title.setText(getString(R.string.add_aty_clock));
    }

    /**
     * Uses setCurrentHour and setCurrentMinute on every API level, unlike the reads in
     * doSaveClockData and onResume.
     */
    public void setClockTime(int position, String dataMode) {
        modifyHour = clockInfos.get(position).getHour();
        modifyMinute = clockInfos.get(position).getMinute();
        timePicker.setCurrentHour((int) modifyHour);
        timePicker.setCurrentMinute((int) modifyMinute);
        setTextTimes(modifyHour, modifyMinute, dataMode);
    }

    /**
     * A new entry starts at the current phone time, hour 0 to 23.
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
     * In 12-hour mode hours above 12 lose 12, so 15 shows as 3 PM; hour 12 shows as 12 PM and hour
     * 0 as 0 AM, as the list and the picker show them.
     */
    public void setTextTimes(int reHour, int reMinute, String dataMode) {
        // In 24-hour mode the time is shown unchanged and the label still gives AM below 12 and PM
        // from 12, e.g. 15:30 with PM. Any other dataMode string leaves both labels as they were.
        if (dataMode.equals("12")) {
            if (reHour > 12) {
                tv_time.setText(TimeUtil.getShowTime(reHour - 12, reMinute));
                tv_pm.setText(getString(R.string.clock_aty_pm));
            } else {
                tv_time.setText(TimeUtil.getShowTime(reHour , reMinute));
                tv_pm.setText(reHour == 12 ? getString(R.string.clock_aty_pm) : getString(R.string.clock_aty_am));
            }
        } else if (dataMode.equals("24")) {
            tv_time.setText(TimeUtil.getShowTime(reHour, reMinute));
            tv_pm.setText(reHour >= 12 ? getString(R.string.clock_aty_pm) : getString(R.string.clock_aty_am));
        }
    }

    /**
     * A pull only stops the spinner after 1000 ms; no request goes to the device.
     */
    @Override
    public void onRefresh() {
        handler.sendEmptyMessageDelayed(HANDLER_REFRESH_DONE, 1000);
    }

    /**
     * Day button handler holding the day name, its weekday bit and its slot number, which it adds
     * to or removes from weekList, weekByteList and hashMap together.
     */
    public class MyListener implements View.OnClickListener {
        private String days;
        private byte weekByte;
        private byte weekNumber;

        public MyListener(String days, byte weekByte, byte weekNumber) {
            this.days = days;
            this.weekByte = weekByte;
            this.weekNumber = weekNumber;
        }

        /**
         * Whether the day is on is judged from the tv_days text, not the view's own state, so that
         * text must name exactly the picked days. weekByteList.remove gets an int from indexOf and
         * removes by position. After each tap, sort rewrites tv_days; removing the last day sets
         * it to null, so saving is refused.
         */
        @Override
        public void onClick(View v) {
            String selWeek = tv_days.getText().toString();
            if (selWeek.contains(days)) {
                v.setSelected(false);
                weekList.remove(days);
                weekByteList.remove(weekByteList.indexOf(weekByte));
                hashMap.remove(weekNumber);
            } else {
                v.setSelected(true);
                weekList.add(days);
                weekByteList.add(weekByte);
                hashMap.put(weekNumber, weekByte);
            }
            if (weekList.size() > 0) {
                sort(weekList);
            } else {
                tv_days.setText(null);
            }
        }
    }

    public void clearAll() {
        image_mon.setSelected(false);
        image_tues.setSelected(false);
        image_wed.setSelected(false);
        image_thur.setSelected(false);
        image_fri.setSelected(false);
        image_sta.setSelected(false);
        image_sun.setSelected(false);
    }

    /**
     * Rebuilds the day text in Monday-to-Sunday order, whatever the tap order: the first day
     * present uses its plain name and each later one its underscore variant, with the once text
     * last. Other methods find days in this text with contains on the plain names.
     */
    public void sort(ArrayList<String> weekData) {
        StringBuilder builder = new StringBuilder();

        if (weekData.contains(getString(R.string.clock_aty_time_every_mon))) {
            builder.append(getString(R.string.clock_aty_time_every_mon));
        }
        if (weekData.contains(getString(R.string.clock_aty_time_every_tues))) {
            builder.append(builder.length() == 0 ? getString(R.string.clock_aty_time_every_tues) :
                    getString(R.string.clock_aty_time_every_tues_));
        }
        if (weekData.contains(getString(R.string.clock_aty_time_every_wed))) {
            builder.append(builder.length() == 0 ? getString(R.string.clock_aty_time_every_wed) :
                    getString(R.string.clock_aty_time_every_wed_));
        }
        if (weekData.contains(getString(R.string.clock_aty_time_every_thur))) {
            builder.append(builder.length() == 0 ? getString(R.string.clock_aty_time_every_thur) :
                    getString(R.string.clock_aty_time_every_thur_));
        }
        if (weekData.contains(getString(R.string.clock_aty_time_every_fri))) {
            builder.append(builder.length() == 0 ? getString(R.string.clock_aty_time_every_fri) :
                    getString(R.string.clock_aty_time_every_fri_));
        }
        if (weekData.contains(getString(R.string.clock_aty_time_every_sta))) {
            builder.append(builder.length() == 0 ? getString(R.string.clock_aty_time_every_sta) :
                    getString(R.string.clock_aty_time_every_sta_));
        }
        if (weekData.contains(getString(R.string.clock_aty_time_every_sun))) {
            builder.append(builder.length() == 0 ? getString(R.string.clock_aty_time_every_sun) :
                    getString(R.string.clock_aty_time_every_sun_));
        }
        if (weekData.contains(getString(R.string.clock_aty_time_once))) {
            builder.append(getString(R.string.clock_aty_time_once));
        }
        tv_days.setText(builder.toString());
    }

    /**
     * Back reaches here on key down through super.dispatchKeyEvent; from the edit panel it runs
     * the same reset as the back icon. It returns true for every key code, so no key-down event
     * reaches the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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
     * Sends a full-table write and handles the reply. Any success clears the posted room and area
     * picks. A 280-byte reply is taken as the device's new table: it is parsed, the phone time is
     * sent again after an add or edit, the edit state is reset and the list shown. Any other
     * length only re-enables save; an error also shows the error code.
     */
    public void sendToDeviceWithOption(ACDeviceMsg deviceMsg, String phyId) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, phyId, deviceMsg,
                2, new PayloadCallback<ACDeviceMsg>() {

                    @Override
                    public void success(ACDeviceMsg deviceMsg) {
                        DialogUtils.closeDialog(loadingDialog);
                        if (whgInfoList != null && whgInfoList.size() > 0) {
                            whgInfoList.clear();
                        }
                        if (rmidHm != null && rmidHm.size() > 0) {
                            rmidHm.clear();
                        }
                        byte[] content = deviceMsg.getContent();
                        if (content != null && content.length == 280) {
                            getClock(content);
                            // getClock has already refilled clockInfos and exitWeekList from the
                            // reply before these flags are reset.
                            if (isAdd) {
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
                            isOnceTo = true;
                            adapter.notifyDataSetChanged();
                            showClockListLayout();
                            tv_save.setClickable(true);
                        } else {
                            tv_save.setClickable(true);
                        }
                    }

                    @Override
                    public void error(ACException exception) {
                        DialogUtils.closeDialog(loadingDialog);
                        tv_save.setClickable(true);
                        ToastUtils.showErrorToast(context, exception.getErrorCode());
                    }
                });
    }

    /**
     * Reads the table with command 99 and a single zero byte as payload. A reply of non-zero
     * length goes to getClock, which accepts only 280 bytes; an error closes the dialog and shows
     * the error code.
     */
    private void getClockInfos() {
        byte[] reserve = new byte[]{0x00};
        ACDeviceMsg deviceMsg = new ACDeviceMsg(99, reserve);
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, deviceMsg,
                2, new PayloadCallback<ACDeviceMsg>() {

                    @Override
                    public void success(ACDeviceMsg deviceMsg) {
                        byte[] content = deviceMsg.getContent();
                        if (content != null && content.length > 0) {
                            getClock(content);
                        }
                    }

                    @Override
                    public void error(ACException exception) {
                        hideLoadView();
                        ToastUtils.showErrorToast(context, exception.getErrorCode());
                    }
                });
    }

    /**
     * Parses the 28-byte slots: 0 number, 1 on/off, 2 weekday bits, 3 hour, 4 minute, 5 mode, 6 to
     * 9 room bits, 10 to 25 four corner pairs, 26 time, 27 type. Slots with weekday byte 0 are
     * empty and skipped. clock_byte is replaced by the reply array itself, so later edits write
     * into it.
     */
    private void getClock(byte[] content) {
        if (content.length != 280) {
            hideLoadView();
            return;
        }
        exitWeekList.clear();
        clockInfos.clear();
        orderInfos.clear();
        clock_byte = content;
        ClockInfo info;
        for (int i = 0; i < content.length; i = i + 28) {
            if (content[i + 2] == (byte) 0x00) {
                continue;
            }
            info = new ClockInfo();
            info.setNumber(content[i]);//闹钟序号
            info.setIsOpen(content[i + 1]);//闹钟开关
            info.setWeek(content[i + 2]);//周数

            info.setHour(content[i + 3]);//时
            info.setMinute(content[i + 4]);//分
            info.setClean_mode(content[i + 5]);//清扫模式
            String existTime = TimeUtil.genExistTime_(content[i + 3], content[i + 4]);
            orderInfos.add(existTime);
            byte week = content[i + 2];
            // exitWeekList is passed through the static field, the same list cleared at the top of
            // this method.
            TimeUtil.getExitWeekList(ClockingActivity_901.exitWeekList, week);

            //设置详细清扫的房间ID
            int roomId = (content[i + 6] << 24) + (content[i + 7] << 16) + (content[i + 8] << 8) + content[i + 9];
            // Only the low byte of the room value goes to TimeUtil.getClockRoomID; e.g. bytes 00
            // 00 00 05 give 5. A zero value leaves the entry's id list unset.
            if (roomId != 0) {
                info.setIdlist(TimeUtil.getClockRoomID((byte) roomId));
            }

            //设置自定义清扫的左上右下坐标
            byte[] leftX = new byte[]{content[i + 10], content[i + 11]};
            byte[] leftY = new byte[]{content[i + 12], content[i + 13]};
            byte[] topX = new byte[]{content[i + 14], content[i + 15]};
            byte[] topY = new byte[]{content[i + 16], content[i + 17]};
            byte[] rightX = new byte[]{content[i + 18], content[i + 19]};
            byte[] rightY = new byte[]{content[i + 20], content[i + 21]};
            byte[] bottomX = new byte[]{content[i + 22], content[i + 23]};
            byte[] bottomY = new byte[]{content[i + 24], content[i + 25]};
            // Each pair is decoded by DataUtils.bytesToInt from offset 0 of its two-byte array.
            int lx = DataUtils.bytesToInt(leftX, 0);
            int ly = DataUtils.bytesToInt(leftY, 0);
            int tx = DataUtils.bytesToInt(topX, 0);
            int ty = DataUtils.bytesToInt(topY, 0);
            int rx = DataUtils.bytesToInt(rightX, 0);
            int ry = DataUtils.bytesToInt(rightY, 0);
            int bx = DataUtils.bytesToInt(bottomX, 0);
            int by = DataUtils.bytesToInt(bottomY, 0);
            // All eight zero means no area was stored, and the entry gets no fbdData. Otherwise
            // the shift from addByteInfo is undone: x + 750 and 1500 − (y + 750); e.g. 50 gives
            // 800 and 150 gives 600.
            if (lx == 0 && ly == 0 && tx == 0 && ty == 0 && rx == 0 && ry == 0 && bx == 0 && by == 0) {
                MyLog.e(TAG, "zuo biao wei kong");
            } else {
                lx = lx + 750;
                ly = 1500 - (ly + 750);
                tx = tx + 750;
                ty = 1500 - (ty + 750);
                rx = rx + 750;
                ry = 1500 - (ry + 750);
                bx = bx + 750;
                by = 1500 - (by + 750);
                fbdData = new int[]{lx, ly, tx, ty, rx, ry, bx, by};
                info.setFbdData(fbdData);
            }
            info.setClean_time(content[i + 26]);
            info.setClean_type(content[i + 27]);
            clockInfos.add(info);
        }
        hideLoadView();
    }

    /**
     * Sets each picked room to false; put on an existing key is not a structural change, so the
     * entry-set iteration can go on meanwhile.
     */
    private void setRoomtofalse() {
        for (Map.Entry<Integer, Boolean> entry : rmidHm.entrySet()) {
            int key = entry.getKey();
            boolean value = entry.getValue();
            if (value) {
                rmidHm.put(key, false);
            }
        }
    }

    /**
     * Sends the time bytes from TimeUtil with command 76; the reply and any error are ignored.
     */
    private void sendAdjustTime() {
        byte[] aBytes = TimeUtil.getTimeBytes();
        ACDeviceMsg deviceMsg = new ACDeviceMsg(76, aBytes);
        sendToDeviceWithOptions(deviceMsg, physicalDeviceId);
    }

    /**
     * Same send as sendToDeviceWithOption but with empty callbacks, so nothing on screen changes
     * and no error is shown.
     */
    public void sendToDeviceWithOptions(ACDeviceMsg deviceMsg, String phyId) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, phyId, deviceMsg,
                2, new PayloadCallback<ACDeviceMsg>() {

                    @Override
                    public void success(ACDeviceMsg deviceMsg) {
                    }

                    @Override
                    public void error(ACException exception) {
                    }
                });
    }

    /**
     * Unregisters from EventBus only if registered; the static holders are left as they are.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyLog.e(TAG, "activity life:onDestroy");
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Gives other screens the area list held here; the field itself is returned, so changes on
     * either side are shared.
     */
    public static ArrayList<ForbiddenInfo> getWhgList() {
        return whgInfoList;
    }

    public static HashMap<Integer, Boolean> getRoomIDList() {
        return rmidHm;
    }

    /**
     * The back key's up event is consumed here and only re-arms isOnceTo; the down event still
     * goes through super to onKeyDown, which does the navigation.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            isOnceTo = true;
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
