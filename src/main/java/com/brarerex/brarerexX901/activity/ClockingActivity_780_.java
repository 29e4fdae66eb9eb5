/*
 * Lets the user list, add, edit and delete weekly device alarms. The device keeps them as a
 * 50-byte table of ten 5-byte slots (slot number, on/off, weekday bit, hour, minute), where Monday
 * to Sunday use slots 1 to 7 and bits 1 to 64. On create the activity requests the table with
 * message code 66 and parses the reply into ClockInfo rows, merging slots that share an hour and
 * minute into one row whose week byte sums their bits. Edits change the static clock_byte array
 * through hashMap (slot to bit), and the whole table is sent back with code 74; that reply is
 * parsed again to rebuild the list. A list view and an edit view share the screen, and the isAdd,
 * isModify and isModifyImage flags decide what a save writes until a reply, back or cancel resets
 * them.
 */
package com.brarerex.brarerexX901.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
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
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.adapter.ClockListAdapter_new;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.entity.ClockInfo;
import com.brarerex.brarerexX901.utils.DialogUtils;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.SpUtils;
import com.brarerex.brarerexX901.utils.TimeUtil;
import com.brarerex.brarerexX901.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ClockingActivity_780_ extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private final String TAG = ClockingActivity_780_.class.getSimpleName();
    /**
     * Set to this activity in initView and passed to SpUtils, TimeUtil, DialogUtils-backed views
     * and toasts, so it must be set before any of those calls.
     */
    private Context context;
    private TimePicker timePicker;
    private Button bt_add;
    private ImageView image_once, image_mon, image_tues, image_wed, image_thur, image_fri, image_sta, image_sun, image_down, image_back, image_repeat, image_clock;
    private TextView tv_save, tv_cancel, tv_time, tv_pm, tv_days, tv_title, tv_noRecord;
    private RelativeLayout layout_clock_list, layout_edit_clock, rl_timer;
    private LinearLayout rl_repeat, ll_weekItems;
    private RecyclerView listView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Day labels picked in the edit view; sort turns them into tv_days text in Monday-to-Sunday
     * order, and the day listeners read that text back.
     */
    private ArrayList<String> weekList;
    /**
     * Week bits (1, 2, 4 ... 64, or -128 for once) that match weekList; setSelected uses them to
     * mark the day icons again.
     */
    private ArrayList<Byte> weekByteList;
    private ArrayList<Byte> numList;
    /**
     * Slot number to week bit for each picked day, e.g. Wednesday is 3 to 4; sendByteInfo writes
     * one slot per entry, so a day missing here is not written.
     */
    private HashMap<Byte, Byte> hashMap;
    private ClockListAdapter_new adapter;
    private Calendar calender;
    private int reHour;
    private int reMinute;
    /**
     * setNum and setWeek are loop temporaries of sendByteInfo; sendHour and sendMinute hold the
     * picker time cast to bytes at save.
     */
    private byte setNum, modifyHour, modifyMinute, sendHour, sendMinute, setWeek;
    /**
     * isShowPickerView records that the edit view is open, so onResume restores it; isVersion is
     * true from API 23, choosing getHour over getCurrentHour.
     */
    private boolean isShowPickerView, isAdd, isDelete, isModify, isModifyImage, isShowPicker, isShowRepeat, isVersion;
    boolean timeChanged;
    private String data;
    private int rebackHour, rebackMinute;
    private int index;
    private Dialog loadingDialog;
    private byte repeatWeek;
    private String[] timeArray;
    private int hours, minutes;
    /**
     * Static 50-byte table of ten 5-byte slots. Edits change it in place, code 74 sends it whole,
     * and each parsed reply replaces it with the reply array itself.
     */
    public static byte[] clock_byte;
    /**
     * One row per distinct hour:minute in the last reply, in slot order; the adapter holds this
     * same list, so changes show after notifyDataSetChanged.
     */
    private ArrayList<ClockInfo> clockInfos;
    /**
     * TimeUtil.genExistTime_ text of each row's time at the same index as clockInfos; save in
     * modify mode checks it for an existing time.
     */
    private ArrayList<String> orderInfos;
    /**
     * Static; filled by TimeUtil.getExitWeekList from each used slot's week byte. bt_add treats 7
     * entries as the limit, and initImage checks it for the bits 1 to 64 to disable taken days.
     */
    public static ArrayList<Byte> exitWeekList;
    private String strWeeks, physicalDeviceId, subdomain, time;
    private Long deviceId;
    private byte number;
    private ArrayList<Byte> numbs;
    private int total;
    /**
     * "hour:minute" keys built from raw reply bytes, index-aligned with clockInfos, used to find
     * the row a slot merges into.
     */
    ArrayList<String> timelists;
    /**
     * Handler message codes: stop the refresh spinner, or rebind the list in the current 12/24
     * mode.
     */
    private final int HANDLER_REFRESH_DONE = 16;
    private final int REFRESH_ACTIVITY = 1;
    private WeakHandler handler = new WeakHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // REFRESH_ACTIVITY re-reads the 12/24 setting and sets the adapter again so every row
            // is bound anew; onResume, back, cancel and save post it.
            switch (msg.what) {
                case HANDLER_REFRESH_DONE:
                    refreshLayout.setRefreshing(false);
                    break;
                case REFRESH_ACTIVITY:
                    if (adapter != null) {
                        adapter.setDataMode(getSystemDataMode());
                        listView.setAdapter(adapter);
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * initView must run before initData, which uses context, listView and the arrow icons it
     * finds; getClockInfo runs last because it needs physicalDeviceId and subdomain from initData.
     * The loading dialog stays up until the read reply calls hideLoadView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_780);
        isShowPickerView = false;
        initView();
        loadingDialog.show();
        initData();
        loadingDialog.show();
        getClockInfo();
    }

    /**
     * Each resume sends the time bytes with sendAdjustTime. If the edit view was open it is shown
     * again and the time text is redrawn from the picker in the current 12/24 mode; otherwise the
     * list is rebound so a changed format shows.
     */
    @Override
    protected void onResume() {
        super.onResume();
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
     * Requests the clock table with message code 66 and a single zero byte;
     * sendToDeviceWithOption_ parses the reply.
     */
    public void getClockInfo(){
        ACDeviceMsg msg;
        msg = new ACDeviceMsg(66, new byte[]{0});
        sendToDeviceWithOption_(msg, physicalDeviceId);
    }

    /**
     * Creates the collections, reads the device ids stored through SpUtils, fills numbs with 1 to
     * 10 and builds the adapter in the current 12/24 mode.
     */
    private void initData() {
        isVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? true : false;
        clock_byte = new byte[50];
        timeArray = new String[10];
        exitWeekList = new ArrayList<Byte>();
        weekList = new ArrayList<String>();
        weekByteList = new ArrayList<Byte>();
        numList = new ArrayList<Byte>();
        hashMap = new HashMap<Byte, Byte>();
        clockInfos = new ArrayList<ClockInfo>();
        timelists = new ArrayList<>();
        orderInfos = new ArrayList<String>();
        numbs = new ArrayList<Byte>();
        for (int i = 1; i <= 10; i++) {
            numbs.add(Byte.valueOf((byte) i));
        }
        // physicalDeviceId and subdomain address every device message sent here; deviceId is read
        // but not passed to any send.
        subdomain = (String) SpUtils.getSpString(context, "subdomain");
        physicalDeviceId = (String) SpUtils.getSpString(context, "physicalDeviceId");
        deviceId = SpUtils.getLong(context, "deviceId");
        data = getSystemDataMode();
        image_down.setImageResource(R.drawable.fgm_per_down);
        image_repeat.setImageResource(R.drawable.fgm_per_up);
        initAdapterData(data);
    }

    /**
     * The adapter shares clockInfos, so clearing and refilling that list and calling
     * notifyDataSetChanged refreshes the rows without a new adapter.
     */
    private void initAdapterData(String data) {
        adapter = new ClockListAdapter_new(this, clockInfos, physicalDeviceId, subdomain);
        adapter.setDataMode(data);
        listView.setLayoutManager(new LinearLayoutManager(this));
        adapter.setOnClickListener(new ClockListAdapter_new.OnClickListener() {
            @Override
            public void onMenuClick(int position) {
                // Deleting a row zeroes the slots of all its days, which may be several when slots
                // share one time, then sends the whole table with code 74; the reply rebuilds the
                // list and closes the dialog.
                loadingDialog.show();
                isDelete = true;
                byte week = clockInfos.get(position).getWeek();
                String strWeek = TimeUtil.getWeek_780(context, week);
                deleteClock(strWeek);
                ACDeviceMsg msg = new ACDeviceMsg(74, clock_byte);
                sendToDeviceWithOption(msg, physicalDeviceId);
            }

            @Override
            public void onContentClick(int position) {
                // Opens the edit view for this row: the picker and text get its time, tv_days its
                // days, and initModifyImage fills hashMap with the row's slots so a save rewrites
                // them.
                showEditClockLayout();
                setClockTime(position, getSystemDataMode());
                isShowPickerView = true;
                ClockInfo clockInfo = clockInfos.get(position);
                byte week = clockInfo.getWeek();
                strWeeks = TimeUtil.getWeek_780(context, week);
                tv_days.setText(strWeeks);
                isModifyImage = true;
                initModifyImage(strWeeks);
                MyLog.e(TAG, "numbersss:" + clockInfo.getNumber());
                isModify = true;
                index = position;
            }
        });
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
     * Maps each day name found in the text to its slot, Monday 1 through Sunday 7, and empties
     * that slot; a text with Monday and Friday clears slots 1 and 5. Text matching no day name
     * leaves the table unchanged.
     */
    private void deleteClock(String strWeek) {
        if (strWeek.contains(getString(R.string.clock_aty_time_every_mon))) {
            setClockByteEmpty((byte) 1);
        }
        if (strWeek.contains(getString(R.string.clock_aty_time_every_tues))) {
            setClockByteEmpty((byte) 2);
        }
        if (strWeek.contains(getString(R.string.clock_aty_time_every_wed))) {
            setClockByteEmpty((byte) 3);
        }
        if (strWeek.contains(getString(R.string.clock_aty_time_every_thur))) {
            setClockByteEmpty((byte) 4);
        }
        if (strWeek.contains(getString(R.string.clock_aty_time_every_fri))) {
            setClockByteEmpty((byte) 5);
        }
        if (strWeek.contains(getString(R.string.clock_aty_time_every_sta))) {
            setClockByteEmpty((byte) 6);
        }
        if (strWeek.contains(getString(R.string.clock_aty_time_every_sun))) {
            setClockByteEmpty((byte) 7);
        }
    }

    // Each clock slot occupies 5 bytes: number, on/off, week bit, hour, minute
    private void setClockByteEmpty(byte b) {
        // Slot b starts at (b - 1) * 5, so b = 3 covers bytes 10 to 14. The number byte keeps b
        // while on/off, week, hour and minute become 0; a zero week byte makes both parsers skip
        // the slot.
        clock_byte[(b - 1) * 5] = b;
        clock_byte[(b - 1) * 5 + 1] = 0;
        clock_byte[(b - 1) * 5 + 2] = 0;
        clock_byte[(b - 1) * 5 + 3] = 0;
        clock_byte[(b - 1) * 5 + 4] = 0;
    }

    /**
     * Returns "24" or "12" from the system setting; setTextTimes and the adapter compare against
     * these exact strings.
     */
    private String getSystemDataMode() {
        //系统当前数据模式
        String mode;
        if (DateFormat.is24HourFormat(context)) {//24小时为“24”，12小时为“12”
            mode = "24";
        } else {
            mode = "12";
        }
        return mode;
    }

    /**
     * context is set first because later steps and other methods pass it to helpers; setListener
     * runs last because it hands the picker and the two time views found above to
     * TimeUtil.setTimePickerTime.
     */
    private void initView() {
        context = this;
        initImageView();
        isShowPicker = true;
        isShowRepeat = false;
        tv_title = (TextView) findViewById(R.id.clock_title);
        image_clock = (ImageView) findViewById(R.id.image_clock);
        image_back = (ImageView) findViewById(R.id.image_back);
        image_down = (ImageView) findViewById(R.id.image_down);
        image_repeat = (ImageView) findViewById(R.id.image_repeat);
        layout_clock_list = (RelativeLayout) findViewById(R.id.layout_clock_list);
        layout_edit_clock = (RelativeLayout) findViewById(R.id.layout_edit_clock);
        rl_timer = (RelativeLayout) findViewById(R.id.rl_timer);
        rl_repeat = (LinearLayout) findViewById(R.id.rl_repeat);
        ll_weekItems = (LinearLayout) findViewById(R.id.ll_weekItems);
        bt_add = (Button) findViewById(R.id.bt_add);
        tv_save = (TextView) findViewById(R.id.tv_save);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_pm = (TextView) findViewById(R.id.tv_pm);
        tv_days = (TextView) findViewById(R.id.tv_days);
        tv_noRecord = (TextView) findViewById(R.id.tv_noRecord);
        listView = (RecyclerView) findViewById(R.id.clock_list);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        refreshLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright), getResources()
                .getColor(android.R.color.holo_green_light), getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));
        loadingDialog = DialogUtils.createLoadingDialog_(this);
        Glide.with(this).load(Integer.valueOf(R.drawable.fgm_ordlist_clock_)).into(image_clock);
        setListener();
    }

    /**
     * Each day icon gets its label, week bit and slot number; the bit is 1 shifted left by slot
     * minus one, e.g. Friday is slot 5 and bit 16.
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
        image_mon.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_every_mon), (byte) 1, (byte) 1));
        image_tues.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_every_tues), (byte) 2, (byte) 2));
        image_wed.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_every_wed), (byte) 4, (byte) 3));
        image_thur.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_every_thur), (byte) 8, (byte) 4));
        image_fri.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_every_fri), (byte) 16, (byte) 5));
        image_sta.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_every_sta), (byte) 32, (byte) 6));
        image_sun.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_every_sun), (byte) 64, (byte) 7));
    }

    /**
     * Toggles one day in the edit view, keeping weekList, weekByteList, hashMap, the icon's
     * selected state and tv_days in step.
     */
    public class MyListener implements View.OnClickListener {
        private byte weekByte;
        private String string;
        private byte clockNum;

        public MyListener(String string, byte weekByte, byte clockNum) {
            this.string = string;
            this.weekByte = weekByte;
            this.clockNum = clockNum;
        }

        @Override
        public void onClick(View view) {
            // Whether the day is on is read from the tv_days text, not the view's state, so that
            // text must match weekList, which sort keeps true after each toggle.
            if (tv_days.getText().toString().contains(string)) {
                view.setSelected(false);
                weekList.remove(string);
                // indexOf returns an int, so this remove takes it as a position and drops that
                // bit's entry rather than searching for an object.
                weekByteList.remove(weekByteList.indexOf(weekByte));
                hashMap.remove(Byte.valueOf(clockNum));
            } else {
                view.setSelected(true);
                weekList.add(string);
                weekByteList.add(weekByte);
                hashMap.put(Byte.valueOf(clockNum), Byte.valueOf(weekByte));
            }
            // An empty selection clears tv_days, which makes save refuse with a prompt.
            if (weekList.size() > 0) {
                sort(weekList);
            } else {
                tv_days.setText(null);
            }
        }
    }

    /**
     * Routes the buttons and the swipe to this activity's onClick and onRefresh, and lets TimeUtil
     * wire the picker to tv_time and tv_pm.
     */
    private void setListener() {
        image_back.setOnClickListener(this);
        bt_add.setOnClickListener(this);
        tv_save.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);
        rl_timer.setOnClickListener(this);
        rl_repeat.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
        TimeUtil.setTimePickerTime(context, timePicker, getSystemDataMode(), tv_time, tv_pm);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_add:
                // Adding is refused when exitWeekList has 7 entries. Otherwise the edit view opens
                // with the current time, no days and isAdd set.
                if (exitWeekList != null && exitWeekList.size() == 7) {
                    ToastUtils.showToast(context, getString(R.string.clock_aty_appointment_limit));
                    return;
                }
                showEditClockLayout();
                setCurTime(getSystemDataMode());
                isShowPickerView = true;
                isAdd = true;
                tv_days.setText(null);
                break;
            case R.id.image_back:
                // Back in the edit view drops the selection and flags without sending anything;
                // from the list it closes the activity.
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
            case R.id.rl_timer:
                // The time picker and the day row work as an accordion: opening either one closes
                // the other, and each arrow icon follows its section.
                isShowPicker = !isShowPicker;
                timePicker.setVisibility(isShowPicker ? View.VISIBLE : View.GONE);
                image_down.setImageResource(isShowPicker ? R.drawable.fgm_per_down : R.drawable.fgm_per_up);
                if (isShowRepeat) {
                    isShowRepeat = !isShowRepeat;
                    ll_weekItems.setVisibility(isShowRepeat ? View.VISIBLE : View.GONE);
                    image_repeat.setImageResource(isShowRepeat ? R.drawable.fgm_per_down : R.drawable.fgm_per_up);
                }
                break;
            case R.id.rl_repeat:
                isShowRepeat = !isShowRepeat;
                ll_weekItems.setVisibility(isShowRepeat ? View.VISIBLE : View.GONE);
                image_repeat.setImageResource(isShowRepeat ? R.drawable.fgm_per_down : R.drawable.fgm_per_up);
                if (isShowPicker) {
                    isShowPicker = !isShowPicker;
                    timePicker.setVisibility(isShowPicker ? View.VISIBLE : View.GONE);
                    image_down.setImageResource(isShowPicker ? R.drawable.fgm_per_down : R.drawable.fgm_per_up);
                }
                // initImage redraws the day icons each time the day row is toggled, open or
                // closed.
                initImage();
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
            case R.id.tv_save:
                // Save needs at least one day in tv_days. The picker time, 0 to 23 and 0 to 59,
                // fits in a byte.
                String select = tv_days.getText().toString();
                if (TextUtils.isEmpty(select)) {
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
                String time = TimeUtil.getShowTime(reHour, reMinute);
                // Add writes the picked slots switched on, then setSameTimeOpen sets the on byte
                // to 1 in the slots of every existing row with the same hour and minute.
                if (isAdd) {
                    sendByteInfo((byte) 1, sendHour, sendMinute);
                    setSameTimeOpen((byte) 1, sendHour, sendMinute);
                } else if (isModify) {
                    // Modify is refused only when the time already appears in orderInfos and the
                    // day text equals the text the row opened with; reopening a row and saving it
                    // unchanged shows the exists prompt.
                    if (orderInfos.contains(time) && select.equals(strWeeks)) {
                        ToastUtils.showToast(context, getString(R.string.clock_aty_appointment_exist));
                        return;
                    }
                    // Modify clears the row's old days, then writes the slots in hashMap, which
                    // initModifyImage filled from the row's days. Days removed during editing so
                    // stay empty.
                    deleteClock(strWeeks);
                    sendByteInfo((byte) 1, sendHour, sendMinute);
                }
                // Save stays unclickable until a reply or error from sendToDeviceWithOption
                // re-enables it. isShowPickerView is cleared so a resume does not reopen the
                // editor.
                tv_save.setClickable(false);
                loadingDialog.show();
                ACDeviceMsg msg = new ACDeviceMsg(74, clock_byte);
                sendToDeviceWithOption(msg, physicalDeviceId);
                total = 0;
                isShowPickerView = false;
                handler.sendEmptyMessage(REFRESH_ACTIVITY);
                break;
        }
    }

    /**
     * For every row whose hour and minute, formatted by TimeUtil.genExistTime_, equal the new
     * time, writes b into the on/off byte of the slots TimeUtil.getNumByWeek returns for that
     * row's week.
     */
    private void setSameTimeOpen(byte b, byte sendHour, byte sendMinute) {
        for (int i = 0; i < clockInfos.size(); i++) {
            String existTime = TimeUtil.genExistTime_(clockInfos.get(i).getHour(), clockInfos.get(i).getMinute());
            String time = TimeUtil.genExistTime_(sendHour, sendMinute);
            if (existTime.equals(time))
                setIsOpen(TimeUtil.getNumByWeek(clockInfos.get(i).getWeek()), b);
        }
    }

    /**
     * Writes one full 5-byte slot per hashMap entry with on/off b and the given time. E.g. entry 5
     * to 16 at 07:30 with b = 1 sets bytes 20 to 24 to 5, 1, 16, 7, 30. Keys must be 1 to 10 to
     * stay inside the 50 bytes; the listeners and initModifyImage use 1 to 7.
     */
    private void sendByteInfo(byte b, byte sendHour, byte sendMinute) {
        for (Map.Entry<Byte, Byte> entry : hashMap.entrySet()) {
            setNum = entry.getKey();
            setWeek = entry.getValue();
            clock_byte[(setNum - 1) * 5] = setNum;
            clock_byte[(setNum - 1) * 5 + 1] = b;
            clock_byte[(setNum - 1) * 5 + 2] = setWeek;
            clock_byte[(setNum - 1) * 5 + 3] = sendHour;
            clock_byte[(setNum - 1) * 5 + 4] = sendMinute;
        }
    }

    /**
     * Sets only the on/off byte, offset 1, of each listed slot; a null or empty list changes
     * nothing.
     */
    private void setIsOpen(ArrayList<Byte> numList, byte b) {
        if (numList != null && numList.size() > 0) {
            for (int i = 0; i < numList.size(); i++) {
                clock_byte[(numList.get(i) - 1) * 5 + 1] = b;
            }
        }
    }

    /**
     * Re-enables and unselects all seven day icons first. Because every selection was just
     * cleared, each day whose bit is in exitWeekList is then disabled; the modify branch below
     * re-enables the edited row's own days, while in add mode setSelected marks the session's
     * picks.
     */
    private void initImage() {
        setImageEnabled();
        clearAll();
        if (exitWeekList.contains((byte) 1)) {
            if (!image_mon.isSelected()) {
                image_mon.setEnabled(false);
            }
        }
        if (exitWeekList.contains((byte) 2)) {
            if (!image_tues.isSelected()) {
                image_tues.setEnabled(false);
            }
        }
        if (exitWeekList.contains((byte) 4)) {
            if (!image_wed.isSelected()) {
                image_wed.setEnabled(false);
            }
        }
        if (exitWeekList.contains((byte) 8)) {
            if (!image_thur.isSelected()) {
                image_thur.setEnabled(false);
            }
        }
        if (exitWeekList.contains((byte) 16)) {
            if (!image_fri.isSelected()) {
                image_fri.setEnabled(false);
            }
        }
        if (exitWeekList.contains((byte) 32)) {
            if (!image_sta.isSelected()) {
                image_sta.setEnabled(false);
            }
        }
        if (exitWeekList.contains((byte) 64)) {
            if (!image_sun.isSelected()) {
                image_sun.setEnabled(false);
            }
        }
        // When editing an existing row, the selection comes from the current day text. Otherwise it comes
        // from the bits picked in this session.
        if (isModifyImage) {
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

    /**
     * Marks the icon for each bit 1 to 64 in the list; any other value, such as -128 for once,
     * marks nothing.
     */
    public void setSelected(ArrayList<Byte> listPicker) {
        if (listPicker.size() > 0) {
            for (int i = 0; i < listPicker.size(); i++) {
                if (listPicker.get(i) == 1) {
                    image_mon.setSelected(true);
                } else if (listPicker.get(i) == 2) {
                    image_tues.setSelected(true);
                } else if (listPicker.get(i) == 4) {
                    image_wed.setSelected(true);
                } else if (listPicker.get(i) == 8) {
                    image_thur.setSelected(true);
                } else if (listPicker.get(i) == 16) {
                    image_fri.setSelected(true);
                } else if (listPicker.get(i) == 32) {
                    image_sta.setSelected(true);
                } else if (listPicker.get(i) == 64) {
                    image_sun.setSelected(true);
                }
            }
        }
    }

    /**
     * Rebuilds weekList, weekByteList and hashMap from the day text, selecting each named day and
     * unselecting the rest. Once adds -128 to weekByteList but no hashMap entry, so it writes no
     * slot; Wednesday adds slot 3 with bit 4.
     */
    private void initModifyImage(String strWeeks) {
        weekList.clear();
        weekByteList.clear();
        hashMap.clear();
        if (strWeeks.contains(getString(R.string.clock_aty_once))) {
            // Enabling is needed because initImage disables every taken day, including this row's
            // own.
            image_once.setEnabled(true);
            image_once.setSelected(true);
            weekList.add(getString(R.string.clock_aty_once));
            weekByteList.add(Byte.valueOf((byte) -128));
        } else {
            image_once.setSelected(false);
        }
        if (strWeeks.contains(getString(R.string.clock_aty_time_every_mon))) {
            image_mon.setEnabled(true);
            image_mon.setSelected(true);
            weekList.add(getString(R.string.clock_aty_time_every_mon));
            weekByteList.add(Byte.valueOf((byte) 1));
            hashMap.put(Byte.valueOf((byte) 1), Byte.valueOf((byte) 1));
        } else {
            image_mon.setSelected(false);
        }
        if (strWeeks.contains(getString(R.string.clock_aty_time_every_tues))) {
            image_tues.setEnabled(true);
            image_tues.setSelected(true);
            weekList.add(getString(R.string.clock_aty_time_every_tues));
            weekByteList.add(Byte.valueOf((byte) 2));
            hashMap.put(Byte.valueOf((byte) 2), Byte.valueOf((byte) 2));
        } else {
            image_tues.setSelected(false);
        }
        if (strWeeks.contains(getString(R.string.clock_aty_time_every_wed))) {
            image_wed.setEnabled(true);
            image_wed.setSelected(true);
            weekList.add(getString(R.string.clock_aty_time_every_wed));
            weekByteList.add(Byte.valueOf((byte) 4));
            hashMap.put(Byte.valueOf((byte) 3), Byte.valueOf((byte) 4));
        } else {
            image_wed.setSelected(false);
        }
        if (strWeeks.contains(getString(R.string.clock_aty_time_every_thur))) {
            image_thur.setEnabled(true);
            image_thur.setSelected(true);
            weekList.add(getString(R.string.clock_aty_time_every_thur));
            weekByteList.add(Byte.valueOf((byte) 8));
            hashMap.put(Byte.valueOf((byte) 4), Byte.valueOf((byte) 8));
        } else {
            image_thur.setSelected(false);
        }
        if (strWeeks.contains(getString(R.string.clock_aty_time_every_fri))) {
            image_fri.setEnabled(true);
            image_fri.setSelected(true);
            weekList.add(getString(R.string.clock_aty_time_every_fri));
            weekByteList.add(Byte.valueOf((byte) 16));
            hashMap.put(Byte.valueOf((byte) 5), Byte.valueOf((byte) 16));
        } else {
            image_fri.setSelected(false);
        }
        if (strWeeks.contains(getString(R.string.clock_aty_time_every_sta))) {
            image_sta.setEnabled(true);
            image_sta.setSelected(true);
            weekList.add(getString(R.string.clock_aty_time_every_sta));
            weekByteList.add(Byte.valueOf((byte) 32));
            hashMap.put(Byte.valueOf((byte) 6), Byte.valueOf((byte) 32));
        } else {
            image_sta.setSelected(false);
        }
        if (strWeeks.contains(getString(R.string.clock_aty_time_every_sun))) {
            image_sun.setEnabled(true);
            image_sun.setSelected(true);
            weekList.add(getString(R.string.clock_aty_time_every_sun));
            weekByteList.add(Byte.valueOf((byte) 64));
            hashMap.put(Byte.valueOf((byte) 7), Byte.valueOf((byte) 64));
        } else {
            image_sun.setSelected(false);
        }
    }

    /**
     * Shows the list, or the clock image and no-record text when there are no rows.
     */
    public void showClockListLayout() {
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
     * Ends the first load: closes the dialog, shows the list if it is hidden, and redraws the
     * rows.
     */
    public void hideLoadView() {
        DialogUtils.closeDialog(loadingDialog);
        if (layout_clock_list.getVisibility() == View.GONE) {
            showClockListLayout();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Resets the edit view to its first state, picker open and days closed, matching isShowPicker
     * and isShowRepeat so the next toggle flips correctly.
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
     * Loads row i's stored time into the picker with the setters that exist on every API level,
     * then redraws the text.
     */
    public void setClockTime(int i, String data) {
        modifyHour = clockInfos.get(i).getHour();
        modifyMinute = clockInfos.get(i).getMinute();
        timePicker.setCurrentHour((int) modifyHour);
        timePicker.setCurrentMinute((int) modifyMinute);
        setTextTimes(modifyHour, modifyMinute, data);
    }

    public void setCurTime(String data) {
        calender = Calendar.getInstance();
        int curHour = calender.get(Calendar.HOUR_OF_DAY);
        int curMinute = calender.get(Calendar.MINUTE);
        timePicker.setCurrentHour(curHour);
        timePicker.setCurrentMinute(curMinute);
        setTextTimes(curHour, curMinute, data);
    }

    /**
     * In "12" mode hours above 12 are shown minus 12 with the PM label, e.g. 13:05 shows 1:05 PM,
     * and other hours are shown as given with AM. In "24" mode the hour is shown as is and the
     * label is PM from 12 on. Any other mode leaves both views unchanged.
     */
    public void setTextTimes(int hour, int minute, String data) {
        if (data.equals("12")) {
            if (hour > 12) {
                tv_time.setText(TimeUtil.getShowTime(hour - 12, minute));
                tv_pm.setText(getString(R.string.clock_aty_pm));
            } else {
                tv_time.setText(TimeUtil.getShowTime(hour, minute));
                tv_pm.setText(getString(R.string.clock_aty_am));
            }
        } else if (data.equals("24")) {
            tv_time.setText(TimeUtil.getShowTime(hour, minute));
            if (hour >= 12) {
                tv_pm.setText(getString(R.string.clock_aty_pm));
            } else {
                tv_pm.setText(getString(R.string.clock_aty_am));
            }
        }
    }

    /**
     * The swipe does not query the device; it only stops the spinner after 1000 ms.
     */
    @Override
    public void onRefresh() {
        handler.sendEmptyMessageDelayed(HANDLER_REFRESH_DONE, 1000);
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
     * Builds tv_days in fixed Monday-to-Sunday order whatever order the days were picked. The
     * first day uses its plain label and any later day its underscore variant resource; the once
     * label comes last.
     */
    public void sort(ArrayList<String> list) {
        StringBuilder builder = new StringBuilder();
        if (list.contains(getString(R.string.clock_aty_time_every_mon))) {
            builder.append(getString(R.string.clock_aty_time_every_mon));
        }
        if (list.contains(getString(R.string.clock_aty_time_every_tues))) {
            builder.append(builder.length() == 0 ? getString(R.string.clock_aty_time_every_tues) : getString(R.string.clock_aty_time_every_tues_));
        }
        if (list.contains(getString(R.string.clock_aty_time_every_wed))) {
            builder.append(builder.length() == 0 ? getString(R.string.clock_aty_time_every_wed) : getString(R.string.clock_aty_time_every_wed_));
        }
        if (list.contains(getString(R.string.clock_aty_time_every_thur))) {
            builder.append(builder.length() == 0 ? getString(R.string.clock_aty_time_every_thur) : getString(R.string.clock_aty_time_every_thur_));
        }
        if (list.contains(getString(R.string.clock_aty_time_every_fri))) {
            builder.append(builder.length() == 0 ? getString(R.string.clock_aty_time_every_fri) : getString(R.string.clock_aty_time_every_fri_));
        }
        if (list.contains(getString(R.string.clock_aty_time_every_sta))) {
            builder.append(builder.length() == 0 ? getString(R.string.clock_aty_time_every_sta) : getString(R.string.clock_aty_time_every_sta_));
        }
        if (list.contains(getString(R.string.clock_aty_time_every_sun))) {
            builder.append(builder.length() == 0 ? getString(R.string.clock_aty_time_every_sun) : getString(R.string.clock_aty_time_every_sun_));
        }
        if (list.contains(getString(R.string.clock_aty_time_once))) {
            builder.append(getString(R.string.clock_aty_time_once));
        }
        tv_days.setText(builder.toString());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. In edit mode it returns to the list and clears weekList,
        // hashMap and the add/modify flags, like the cancel and back buttons.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (layout_clock_list.getVisibility() == View.VISIBLE) {
                finish();
            } else if (layout_edit_clock.getVisibility() == View.VISIBLE) {
                onClick(image_back);
            }
        }
        // true is returned for every key code, so no key press reaches the default handling.
        return true;
    }

    /**
     * Sends a table write, code 74 with clock_byte, and rebuilds the rows, the ids and the edit
     * state from the 50-byte reply.
     */
    public void sendToDeviceWithOption(ACDeviceMsg msg, String id) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, id, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg arg0) {
                DialogUtils.closeDialog(loadingDialog);
                byte[] contents = arg0.getContent();
                // A missing or wrongly sized reply only re-enables save; rows and clock_byte keep
                // their current content.
                if (contents == null) {
                    tv_save.setClickable(true);
                    return;
                }
                if (contents.length != 50) {
                    tv_save.setClickable(true);
                    return;
                }
                // All four lists are cleared first, unlike in the first-load parser, so the reply
                // fully replaces the rows.
                clockInfos.clear();
                orderInfos.clear();
                exitWeekList.clear();
                timelists.clear();
                MyLog.e(TAG, "resp.length-----:" + contents.length);
                // Only offsets 0, 5, ... 45 start a slot; the assignment makes clock_byte the
                // reply array, so later edits change it.
                for (int i = 0; i < contents.length; i++) {
                    clock_byte = contents;
                    if (i % 5 == 0) {
                        // A zero week byte marks an empty slot.
                        if (contents[i + 2] == 0) {
                            continue;
                        }
                        String time = contents[i + 3] + ":" + contents[i + 4];
                        // A slot whose time is already a row adds its bit to that row's week:
                        // Monday 07:30 (bit 1) and Wednesday 07:30 (bit 4) give one row with week
                        // 5. Only the first slot's number and on/off byte are kept.
                        if (timelists.contains(time)) {
                            int pos = timelists.indexOf(time);
                            ClockInfo clockInfo = clockInfos.get(pos);
                            byte week_info = clockInfo.getWeek();
                            clockInfo.setWeek((byte) (week_info + contents[i + 2]));
                        } else {
                            ClockInfo clockInfo = new ClockInfo();
                            clockInfo.setNumber(contents[i]);
                            clockInfo.setIsOpen(contents[i + 1]);
                            clockInfo.setWeek(contents[i + 2]);
                            clockInfo.setHour(contents[i + 3]);
                            clockInfo.setMinute(contents[i + 4]);
                            timelists.add(time);
                            clockInfos.add(clockInfo);
                            String orderInfo = TimeUtil.genExistTime_(clock_byte[i + 3], clock_byte[i + 4]);
                            orderInfos.add(orderInfo);
                        }
                        TimeUtil.getExitWeekList(exitWeekList, contents[i + 2]);
                        MyLog.e(TAG, "number-----:" + contents[i] + "<--->" + contents[i + 3] + "<--->" + contents[i + 4]);
                    }
                }
                // After an add or modify the time bytes are sent again with sendAdjustTime; a
                // delete only clears its flag.
                if (isAdd) {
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
                // Edit state is reset and the list shown whichever action caused the write.
                weekList.clear();
                weekByteList.clear();
                hashMap.clear();
                isAdd = false;
                isModify = false;
                isModifyImage = false;
                adapter.notifyDataSetChanged();
                showClockListLayout();
                tv_save.setClickable(true);
            }

            @Override
            public void error(ACException arg0) {
                // On error the dialog closes and save is re-enabled; clock_byte keeps the edits
                // made before sending while the rows keep the last reply.
                DialogUtils.closeDialog(loadingDialog);
                tv_save.setClickable(true);
                ToastUtils.showErrorToast(context, arg0.getErrorCode());
            }
        });
    }

    /**
     * Parses the first-load reply like sendToDeviceWithOption but clears only exitWeekList, so it
     * expects clockInfos, timelists and orderInfos empty, as initData leaves them. It leaves the
     * edit flags alone, and both its wrong-length path and its full path end in hideLoadView.
     */
    public void sendToDeviceWithOption_(ACDeviceMsg msg, String id) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, id, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg arg0) {
                byte[] resp = arg0.getContent();
                int length = resp.length;
                if (length != 50) {
                    hideLoadView();
                    return;
                }
                exitWeekList.clear();

                // Same slot walk as the write reply: empty slots skipped, same-time slots merged
                // by adding their week bits.
                for (int i = 0; i < length; i++) {
                    clock_byte = resp;
                    if (i % 5 == 0) {
                        if (resp[i + 2] == 0) {
                            continue;
                        }
                        String time = resp[i + 3] + ":" + resp[i + 4];
                        if (timelists.contains(time)) {
                            int pos = timelists.indexOf(time);
                            ClockInfo clockInfo = clockInfos.get(pos);
                            byte week_info = clockInfo.getWeek();
                            clockInfo.setWeek((byte) (week_info + resp[i + 2]));
                        } else {
                            ClockInfo clockInfo = new ClockInfo();
                            clockInfo.setNumber(resp[i]);
                            clockInfo.setIsOpen(resp[i + 1]);
                            clockInfo.setWeek(resp[i + 2]);
                            clockInfo.setHour(resp[i + 3]);
                            clockInfo.setMinute(resp[i + 4]);
                            timelists.add(time);
                            clockInfos.add(clockInfo);
                            String orderInfo = TimeUtil.genExistTime_(clock_byte[i + 3], clock_byte[i + 4]);
                            orderInfos.add(orderInfo);
                        }
                        TimeUtil.getExitWeekList(exitWeekList, resp[i + 2]);
                    }
                }
                hideLoadView();
            }

            @Override
            public void error(ACException arg0) {
                // An error shows its code and still closes the dialog and shows the empty list.
                ToastUtils.showErrorToast(context, arg0.getErrorCode());
                hideLoadView();
            }
        });
    }

    /**
     * Sends TimeUtil.getTimeBytes() with message code 76; the reply is ignored.
     */
    private void sendAdjustTime() {
        ACDeviceMsg msg = new ACDeviceMsg(76, TimeUtil.getTimeBytes());
        sendToDeviceWithOptions(msg, physicalDeviceId);
    }

    /**
     * Both callbacks are empty: nothing is updated, shown or retried whatever the outcome.
     */
    public void sendToDeviceWithOptions(ACDeviceMsg msg, String id) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, id, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg arg0) {
            }

            @Override
            public void error(ACException arg0) {
            }
        });
    }

}
