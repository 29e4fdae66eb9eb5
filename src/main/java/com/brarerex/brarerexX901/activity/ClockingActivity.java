/*
 * Lists, adds, edits and deletes up to ten alarms kept on a remote device, and writes every change
 * through the AC bind manager. The device state travels as a 50-byte image of ten 5-byte slots:
 * number, on flag, week mask, hour and minute. Each full reply is parsed back into clockInfos,
 * orderInfos and the free-number list numbs, which the list adapter and the Save logic share. One
 * screen switches between a list view and an edit view; the edit view's time picker and weekday
 * toggles supply the hour, minute and week mask for the slot being written. onCreate must run
 * initView, then initData, then getClockInfo, because each step uses views, lists or device ids
 * set up by the step before.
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
import com.brarerex.brarerexX901.utils.SpUtils;
import com.brarerex.brarerexX901.utils.TimeUtil;
import com.brarerex.brarerexX901.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 钟表
 */
public class ClockingActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private Context context;
    private SwipeRefreshLayout refreshLayout;
    private final String TAG = ClockingActivity.class.getSimpleName();
    private RecyclerView listView;
    private RelativeLayout layout_clock_list;
    private RelativeLayout layout_edit_clock, rl_repeat;
    private LinearLayout ll_weekItems;
    private Button bt_add;
    private TextView tv_save, tv_cancel, tv_time, tv_pm, tv_days, tv_title;
    private ImageView image_clock, image_back, image_down, image_repeat;
    /**
     * isVersion picks the TimePicker API. isAdd and isModify decide how Save builds the slot and
     * whether a time sync follows the reply. isShowPickerView records that the editor is open, so
     * onResume can restore it.
     */
    private boolean isVersion, isShowPicker, isShowRepeat, isAdd, isDelete, isModify, isShowPickerView;
    /**
     * Holds alarms parsed from the last full device reply. The adapter gets this same list object,
     * so it is always cleared and refilled in place rather than replaced.
     */
    private ArrayList<ClockInfo> clockInfos;
    /**
     * total is the week mask summed on Save and reset to 0 after each attempt. index is the list
     * position being edited. reHour and reMinute are read from the picker on Save.
     */
    private int hours, minutes, total, rebackHour, rebackMinute, index, reHour, reMinute;
    public static final int REFRESH_ACTIVITY = 1;
    public static final int HANDLER_REFRESH_DONE = 0x10;  //  下拉成功
    private ClockListAdapter_new adapter;
    /**
     * Holds the times of existing alarms, built by TimeUtil.genExistTime_ during parsing; Save
     * looks up the picked time here to refuse duplicates.
     */
    private ArrayList<String> orderInfos;  //   避免闹钟重复设置
    /**
     * weekList and weekByteList are kept in step: one name and one bit for each selected weekday,
     * or the single once entry.
     */
    private ArrayList<String> weekList;  //   星期的名字
    private ArrayList<Byte> weekByteList;  //   星期的byte
    /**
     * Holds the slot numbers 1..10 that no device alarm uses. Parsing removes each used number, so
     * index 0 is always the smallest free number.
     */
    private ArrayList<Byte> numbs;
    /**
     * 50-byte slot image. Each full reply replaces it; Save and delete then change one slot and
     * send the whole array. It is static, so it is shared by every instance.
     */
    public static byte[] clock_byte;
    private int mHour, mMinute;
    private String subdomain;
    private String physicalDeviceId;
    /**
     * Shown before a device request and closed in that request's callbacks.
     */
    private Dialog loadingDialog;
    /**
     * Picker hour and minute narrowed to bytes for the slot.
     */
    private byte sendHour, sendMinute;
    private String time;
    /**
     * Week label of the alarm when its editor was opened; Save compares it with tv_days.
     */
    private String data, lastWeeks;
    private ImageView image_mon, image_tues, image_wed, image_thur, image_fri, image_sta, image_sun, image_once;
    private TextView tv_noRecord;
    private RelativeLayout rl_timer;
    private TimePicker timePicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);
        // Cleared so that the first onResume refreshes the list instead of reopening the editor.
        isShowPickerView = false;
        initView();
        // Stays visible until the read callback in sendToDeviceWithOption_ calls hideLoadView.
        loadingDialog.show();
        initData();
        // Must come after initData, which reads subdomain and physicalDeviceId and creates the
        // lists that the reply fills.
        getClockInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the editor was open when the activity paused, it is shown again. The time label is
        // redrawn from the picker with a freshly read 12/24 setting, because the system setting
        // may have changed meanwhile.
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
            // Otherwise the list is rebound so the adapter picks up the current 12/24 mode.
            handler.sendEmptyMessage(REFRESH_ACTIVITY);
        }
    }

    public void getClockInfo() {
        // Requests the full slot image with message code 0x42 and a single zero byte. The reply
        // goes to sendToDeviceWithOption_, which appends to the lists.
        final ACDeviceMsg clock = new ACDeviceMsg(0x42, new byte[]{0});
        sendToDeviceWithOption_(clock, physicalDeviceId);
    }

    private void initData() {
        //  API23及以上使用新接口
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isVersion = true;
        } else {
            isVersion = false;
        }
        // 10 slots × 5 bytes. The array stays all zero until the first full reply replaces it.
        clock_byte = new byte[50];
        data = getSystemDataMode();
        // The arrow icons match the starting state: the picker is shown (down arrow) and the
        // weekday row is hidden (up arrow).
        image_down.setImageResource(R.drawable.fgm_per_down);
        image_repeat.setImageResource(R.drawable.fgm_per_up);
        initAdapterData(data);
    }

    private void initAdapterData(String data) {
        // Selection starts as once only (bit 0x80), matching the once toggle preselected in
        // initImageView.
        weekList = new ArrayList<>();
        weekList.add(getString(R.string.clock_aty_time_once));
        weekByteList = new ArrayList<>();
        weekByteList.add((byte) 0x80);
        clockInfos = new ArrayList<>();
        orderInfos = new ArrayList<>();
        numbs = new ArrayList<>();
        //  添加前10位num默认闹钟序号--避免重复
        for (int z = 1; z <= 10; z++) {
            numbs.add((byte) z);
        }

        // Both ids come from shared preferences and must be loaded before any device request uses
        // them.
        subdomain = SpUtils.getSpString(context, "subdomain");
        physicalDeviceId = SpUtils.getSpString(context, "physicalDeviceId");
        adapter = new ClockListAdapter_new(this, clockInfos, physicalDeviceId, subdomain);
        adapter.setDataMode(data);
        listView.setLayoutManager(new LinearLayoutManager(this));
        //  增加删除闹钟功能
        adapter.setOnClickListener(new ClockListAdapter_new.OnClickListener() {
            @Override
            public void onMenuClick(int position) {
                loadingDialog.show();
                isDelete = true;
                // The slot for number b starts at byte (b-1)*5. For example, number 3 uses bytes
                // 10..14.
                ClockInfo info = clockInfos.get(position);
                int b = info.getNumber();
                clock_byte[(b - 1) * 5] = info.getNumber();
                // Zeroing the on flag, week, hour and minute keeps the number byte. A zero week
                // byte is what parsing treats as an empty slot, so the alarm drops out of the
                // rebuilt list.
                clock_byte[(b - 1) * 5 + 1] = 0;
                clock_byte[(b - 1) * 5 + 2] = 0;
                clock_byte[(b - 1) * 5 + 3] = 0;
                clock_byte[(b - 1) * 5 + 4] = 0;

                // The whole 50-byte image is sent with code 0x4a; the other slots keep the values
                // from the last reply.
                ACDeviceMsg msg = new ACDeviceMsg(0x4a, clock_byte);
                sendToDeviceWithOption(msg, physicalDeviceId);
            }

            @Override
            public void onContentClick(int position) {
                showEditClockLayout();
                // Loads the alarm's stored hour and minute into the picker and the time label.
                setClockTime(position, getSystemDataMode());
                isShowPickerView = true;

                byte weeks = clockInfos.get(position).getWeek();
                // TimeUtil.getWeek turns the week byte into a label. initImage then parses that
                // label back into toggle states and list entries; an empty label resets everything
                // to once.
                String week = TimeUtil.getWeek(context, weeks);
                if (!TextUtils.isEmpty(week)) {
                    tv_days.setText(week);
                    initImage(week);
                } else {
                    clearAll();
                    tv_days.setText(getString(R.string.clock_aty_once));
                }
                // Saved so Save can tell whether the days changed.
                lastWeeks = week;

                isAdd = false;
                isModify = true;
                // Position of the ClockInfo that Save will change in place.
                index = position;
            }
        });
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Every scroll state change passes null to adapter.setScrollingMenu.
                adapter.setScrollingMenu(null);
            }
        });
        listView.setAdapter(adapter);
    }

    /**
     * 获取系统设置时间模式的方式
     */
    private String getSystemDataMode() {
        // Returns only "24" or "12"; setTextTimes and the adapter's data mode accept these two
        // strings.
        if (DateFormat.is24HourFormat(context)) {
            return "24";
        } else {
            return "12";
        }
    }

    private void initView() {
        // Must be set first, because the helpers called below, getSystemDataMode and setListener
        // all use context.
        context = this;
        initImageView();
        // Editor panels start with the picker shown and the weekday row hidden.
        isShowPicker = true;
        isShowRepeat = false;
        tv_title = (TextView) findViewById(R.id.tv_title);
        image_clock = (ImageView) findViewById(R.id.image_clock);
        image_back = (ImageView) findViewById(R.id.image_back);
        image_down = (ImageView) findViewById(R.id.image_down);
        image_repeat = (ImageView) findViewById(R.id.image_repeat);
        layout_clock_list = (RelativeLayout) findViewById(R.id.layout_clock_list);
        layout_edit_clock = (RelativeLayout) findViewById(R.id.layout_edit_clock);
        rl_timer = (RelativeLayout) findViewById(R.id.rl_timer);
        rl_repeat = (RelativeLayout) findViewById(R.id.rl_repeat);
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

        refreshLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));
        // Created here so onCreate can show it right after initView returns.
        loadingDialog = DialogUtils.createLoadingDialog_(this);

        Glide.with(this)
                .load(R.drawable.fgm_ordlist_clock_)
                .into(image_clock);

        // Runs last because it uses the views found above.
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
        // Matches the once-only default lists built in initAdapterData.
        image_once.setSelected(true);

        // Each toggle carries its label and its week bit: Mon 0x01, Tue 0x02, Wed 0x04, Thu 0x08,
        // Fri 0x10, Sat 0x20, Sun 0x40, once 0x80. The sum of the selected bits is the week byte
        // written to the device.
        image_mon.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_mon), (byte) 0x01));
        image_tues.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_tues), (byte) 0x02));
        image_wed.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_wed), (byte) 0x04));
        image_thur.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_thur), (byte) 0x08));
        image_fri.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_fri), (byte) 0x10));
        image_sta.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_sta), (byte) 0x20));
        image_sun.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_sun), (byte) 0x40));
        image_once.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_once), (byte) 0x80));
    }

    private void setListener() {
        image_back.setOnClickListener(this);
        bt_add.setOnClickListener(this);
        tv_save.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);
        rl_timer.setOnClickListener(this);  //  点击隐藏时间转动轴
        rl_repeat.setOnClickListener(this);  //  点击隐藏星期布局
        refreshLayout.setOnRefreshListener(this);

        // TimeUtil sets up the picker for the current 12/24 mode and wires it to the time labels.
        TimeUtil.setTimePickerTime(context, timePicker, getSystemDataMode(), tv_time, tv_pm);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                // From the editor, the back icon returns to the list and rebinds it; from the
                // list, it closes the activity.
                if (layout_edit_clock.getVisibility() == View.VISIBLE) {  //  可见
                    showClockListLayout();
                    handler.sendEmptyMessage(REFRESH_ACTIVITY);
                    isShowPickerView = false;
                } else {
                    finish();
                }
                break;
            case R.id.rl_timer:
                // rl_timer and rl_repeat act as an accordion. Each click toggles its own panel and
                // closes the other panel if it is open, so at most one panel is open afterwards.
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
                break;
            case R.id.bt_add:
                // The limit of 10 matches the ten slots in the 50-byte image.
                if (clockInfos.size() == 10) {
                    ToastUtils.showToast(context, getString(R.string.clock_aty_appointment_limit));
                    return;
                }
                showEditClockLayout();
                // A new alarm starts at the current time.
                setCurTime(getSystemDataMode());  //  设置当前时间
                isAdd = true;
                isShowPickerView = true;
                // Resets the toggles, the lists and the label to once only.
                clearAll();    //  重置为默认once状态
                break;
            case R.id.tv_save:
                String days = tv_days.getText().toString();
                //  累加选择的一周的天数
                for (int x = 0; x < weekByteList.size(); x++) {
                    // Example: Mon and Wed give 0x01 + 0x04 = 5. Once alone adds (byte) 0x80,
                    // which is -128 as an int; the later (byte) cast turns it back into 0x80.
                    total += weekByteList.get(x);
                }

                if (isVersion) {
                    reHour = timePicker.getHour();
                    reMinute = timePicker.getMinute();
                } else {
                    reHour = timePicker.getCurrentHour();
                    reMinute = timePicker.getCurrentMinute();
                }
                // The picker gives hours 0..23 and minutes 0..59, which fit in a byte.
                sendHour = (byte) reHour;
                sendMinute = (byte) reMinute;
                //  用于判断闹钟是否重复
                time = TimeUtil.getShowTime(reHour, reMinute);
                if (isAdd) {
                    // When adding, any alarm at the same time is refused, whatever its days.
                    if (orderInfos.contains(time)) {   //  避免重复闹钟
                        ToastUtils.showToast(context, getString(R.string.clock_aty_appointment_exist));
                        // total is reset on every early return so the next Save starts from 0.
                        total = 0;
                        return;
                    }
                } else if (isModify) {
                    // When editing, the change is refused only if the time already exists and the
                    // day label is unchanged. Example: changing 07:30 Mon to 07:30 Tue passes.
                    boolean b = orderInfos.contains(time);
                    boolean b_ = days.equals(lastWeeks);
                    if (b && b_) {
                        ToastUtils.showToast(context, getString(R.string.clock_aty_appointment_exist));
                        total = 0;
                        return;
                    }
                }

                //  在发送指令之前封装对象
                ClockInfo info = null;
                if (isAdd) {
                    //  使用最小的空闲序号
                    info = new ClockInfo(numbs.get(0), sendMinute, sendHour, (byte) total, (byte) 1);
                } else if (isModify) {
                    // The list's own object is changed in place; a successful reply rebuilds the
                    // list anyway.
                    info = clockInfos.get(index);
                    info.setIsOpen(info.getIsOpen());
                    info.setWeek((byte) total);
                    info.setHour(sendHour);
                    info.setMinute(sendMinute);
                }
                // With neither add nor modify set, nothing is sent.
                if (info == null) return;
                //  保存时，防止按钮重复点击
                tv_save.setClickable(false);
                loadingDialog.show();
                // The slot offset is (number-1)*5, so number 1 writes bytes 0..4.
                clock_byte[(info.getNumber() - 1) * 5] = info.getNumber();
                clock_byte[(info.getNumber() - 1) * 5 + 1] = info.getIsOpen();
                clock_byte[(info.getNumber() - 1) * 5 + 2] = info.getWeek();
                clock_byte[(info.getNumber() - 1) * 5 + 3] = info.getHour();
                clock_byte[(info.getNumber() - 1) * 5 + 4] = info.getMinute();
                sendToDeviceWithOption(new ACDeviceMsg(0x4a, clock_byte), physicalDeviceId);
                total = 0;
                // Cleared so the next onResume refreshes the list instead of reopening the editor.
                isShowPickerView = false;
                break;
            case R.id.tv_cancel:
                // Discards the edit without sending anything.
                showClockListLayout();
                handler.sendEmptyMessage(REFRESH_ACTIVITY);
                isShowPickerView = false;
                break;
            default:
                break;
        }
    }

    private void initImage(String s) {
        // Rebuilds both lists from the label by substring matches. Each toggle ends up selected
        // exactly when the label contains its name.
        weekList.clear();  //  先清空
        weekByteList.clear();
        if (s.contains(getString(R.string.clock_aty_once))) {
            image_once.setSelected(true);  //   选择once
            weekList.add(getString(R.string.clock_aty_once));
            weekByteList.add((byte) 0x80);
        } else {
            image_once.setSelected(false);
        }

        if (s.contains(getString(R.string.clock_aty_time_mon))) {
            image_mon.setSelected(true);
            weekList.add(getString(R.string.clock_aty_time_mon));
            weekByteList.add((byte) 0x01);
        } else {
            image_mon.setSelected(false);
        }

        if (s.contains(getString(R.string.clock_aty_time_tues))) {
            image_tues.setSelected(true);
            weekList.add(getString(R.string.clock_aty_time_tues));
            weekByteList.add((byte) 0x02);
        } else {
            image_tues.setSelected(false);
        }

        if (s.contains(getString(R.string.clock_aty_time_wed))) {
            image_wed.setSelected(true);
            weekList.add(getString(R.string.clock_aty_time_wed));
            weekByteList.add((byte) 0x04);
        } else {
            image_wed.setSelected(false);
        }

        if (s.contains(getString(R.string.clock_aty_time_thur))) {
            image_thur.setSelected(true);
            weekList.add(getString(R.string.clock_aty_time_thur));
            weekByteList.add((byte) 0x08);
        } else {
            image_thur.setSelected(false);
        }

        if (s.contains(getString(R.string.clock_aty_time_fri))) {
            image_fri.setSelected(true);
            weekList.add(getString(R.string.clock_aty_time_fri));
            weekByteList.add((byte) 0x10);
        } else {
            image_fri.setSelected(false);
        }

        if (s.contains(getString(R.string.clock_aty_time_sta))) {
            image_sta.setSelected(true);
            weekList.add(getString(R.string.clock_aty_time_sta));
            weekByteList.add((byte) 0x20);
        } else {
            image_sta.setSelected(false);
        }

        if (s.contains(getString(R.string.clock_aty_time_sun))) {
            image_sun.setSelected(true);
            weekList.add(getString(R.string.clock_aty_time_sun));
            weekByteList.add((byte) 0x40);
        } else {
            image_sun.setSelected(false);
        }
    }

    /**
     * Click handler for one weekday or once toggle. It updates weekList and weekByteList and then
     * relabels tv_days through sort.
     */
    public class MyListener implements View.OnClickListener {
        private String string;
        private byte weekValue;

        public MyListener(String string, byte weekValue) {
            this.string = string;
            this.weekValue = weekValue;
        }

        @Override
        public void onClick(View view) {
            // The tv_days text is the record of the current selection. Membership tests read it,
            // and sort writes it back after each change, keeping it in step with weekList.
            String s = tv_days.getText().toString();
            // Tapping once while once is already selected does nothing; otherwise clearAll resets
            // to once only.
            if (view.equals(image_once)) {
                if (s.contains(getString(R.string.clock_aty_time_once))) {
                    return;
                }
                clearAll();
            } else {
                image_once.setSelected(false);
                // Choosing any day removes once: its 0x80 byte and its name.
                if (s.contains(getString(R.string.clock_aty_time_once)))  //  清除默认的once值
                    weekByteList.remove(weekByteList.indexOf((byte) 0x80));
                if (s.contains(getString(R.string.clock_aty_time_once)))  //  清除默认的once值
                    weekList.remove(getString(R.string.clock_aty_time_once));

                // indexOf returns an int, so remove(int) deletes by position, not the element
                // whose value equals the number.
                if (s.contains(string)) {
                    view.setSelected(false);
                    weekList.remove(string);
                    weekByteList.remove(weekByteList.indexOf(weekValue));
                } else {
                    view.setSelected(true);
                    weekList.add(string);
                    weekByteList.add(weekValue);
                }
            }

            // If deselecting the last day leaves the lists empty, the selection falls back to
            // once.
            if (weekList.size() > 0) {
                sort(weekList);
            } else {  //  默认从就是once
                weekList.add(getString(R.string.clock_aty_time_once));
                weekByteList.add((byte) 0x80);
                sort(weekList);
                image_once.setSelected(true);
            }
        }
    }


    /**
     * 展示已经存在的闹钟
     */
    public void showClockListLayout() {
        tv_title.setText(getString(R.string.clock_aty_clocking));
        layout_clock_list.setVisibility(View.VISIBLE);
        layout_edit_clock.setVisibility(View.GONE);
        // With no alarms, the list is hidden and the empty-state image and text are shown.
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

    public void hideLoadView() {
        // Called when the initial read finishes, whether it succeeds or fails.
        DialogUtils.closeDialog(loadingDialog);
        if (layout_clock_list.getVisibility() == View.GONE)
            showClockListLayout();
        adapter.notifyDataSetChanged();
    }


    public void showEditClockLayout() {
        tv_title.setText(getString(R.string.add_aty_clock));
        layout_edit_clock.setVisibility(View.VISIBLE);
        // Every time the editor opens, the picker is shown and the weekday row hidden, and the
        // panel flags are set to match.
        timePicker.setVisibility(View.VISIBLE);
        layout_clock_list.setVisibility(View.GONE);
        ll_weekItems.setVisibility(View.GONE);
        isShowPicker = true;
        isShowRepeat = false;
    }

    public void setClockTime(int position, String data) {
        byte hour = clockInfos.get(position).getHour();
        byte minute = clockInfos.get(position).getMinute();

        // setCurrentHour and setCurrentMinute are used here on every API level.
        timePicker.setCurrentHour((int) hour);
        timePicker.setCurrentMinute((int) minute);

        setTextTimes(hour, minute, data);
    }

    public void setCurTime(String data) {
        // 获取当前的小时、分钟
        Calendar c = Calendar.getInstance();
        // HOUR_OF_DAY gives 0..23.
        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);

        timePicker.setCurrentHour(mHour);
        timePicker.setCurrentMinute(mMinute);

        setTextTimes(mHour, mMinute, data);
    }

    public void setTextTimes(int hour, int min, String data) {
        // In 12-hour mode, hours above 12 are shifted down. For example, 13:05 shows as 1:05 with
        // the PM label, and 9:05 keeps the AM label.
        if (data.equals("12")) {
            if (hour > 12) {
                tv_time.setText(TimeUtil.getShowTime(hour - 12, min));
                tv_pm.setText(getString(R.string.clock_aty_pm));
            } else {
                tv_time.setText(TimeUtil.getShowTime(hour, min));
                tv_pm.setText(getString(R.string.clock_aty_am));
            }
        } else if (data.equals("24")) {
            tv_time.setText(TimeUtil.getShowTime(hour, min));
            // In 24-hour mode the hour is kept, and the PM label starts at 12.
            tv_pm.setText(hour >= 12 ?
                    getString(R.string.clock_aty_pm) : getString(R.string.clock_aty_am));
        }
    }

    /**
     * 自定义Handler释放内存
     */
    private WeakHandler handler = new WeakHandler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // HANDLER_REFRESH_DONE stops the refresh spinner. REFRESH_ACTIVITY re-applies the
            // 12/24 mode and sets the adapter again, which makes the list rebind every row.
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
                default:
                    break;
            }
            // Returns false, so the message is not reported as handled.
            return false;
        }
    });

    @Override
    public void onRefresh() {
        // Pull-to-refresh only stops the spinner after 1000 ms; it sends no device request.
        handler.sendEmptyMessageDelayed(HANDLER_REFRESH_DONE, 1000);
    }

    /**
     * Resets the selection to once only: every day toggle is off, the lists hold just once and
     * 0x80, and the label reads once.
     */
    public void clearAll() {
        image_mon.setSelected(false);
        image_tues.setSelected(false);
        image_wed.setSelected(false);
        image_thur.setSelected(false);
        image_fri.setSelected(false);
        image_sta.setSelected(false);
        image_sun.setSelected(false);
        image_once.setSelected(true);

        weekList.clear();
        weekByteList.clear();
        weekList.add(getString(R.string.clock_aty_time_once));
        weekByteList.add((byte) 0x80);
        tv_days.setText(getText(R.string.clock_aty_time_once));
    }

    //  按星期顺序拼接显示文字
    public void sort(ArrayList<String> strings) {
        // Builds the label in Mon-to-Sun order, whatever order the days were picked in. The first
        // day uses its plain string and each later day its underscore variant; once is always
        // appended last. Example: picking Wed then Mon gives the Mon text followed by the Wed_
        // text.
        StringBuilder sb = new StringBuilder();

        //　Step.1 -- 设置重复
        if (strings.contains(getString(R.string.clock_aty_time_mon)))
            sb.append(getString(R.string.clock_aty_time_mon));
        if (strings.contains(getString(R.string.clock_aty_time_tues)))
            sb.append(sb.length() == 0 ? getString(R.string.clock_aty_time_tues) : getString(R.string.clock_aty_time_tues_));
        if (strings.contains(getString(R.string.clock_aty_time_wed)))
            sb.append(sb.length() == 0 ? getString(R.string.clock_aty_time_wed) : getString(R.string.clock_aty_time_wed_));
        if (strings.contains(getString(R.string.clock_aty_time_thur)))
            sb.append(sb.length() == 0 ? getString(R.string.clock_aty_time_thur) : getString(R.string.clock_aty_time_thur_));
        if (strings.contains(getString(R.string.clock_aty_time_fri)))
            sb.append(sb.length() == 0 ? getString(R.string.clock_aty_time_fri) : getString(R.string.clock_aty_time_fri_));
        if (strings.contains(getString(R.string.clock_aty_time_sta)))
            sb.append(sb.length() == 0 ? getString(R.string.clock_aty_time_sta) : getString(R.string.clock_aty_time_sta_));
        if (strings.contains(getString(R.string.clock_aty_time_sun)))
            sb.append(sb.length() == 0 ? getString(R.string.clock_aty_time_sun) : getString(R.string.clock_aty_time_sun_));
        //　Step.2 -- 设置once
        if (strings.contains(getString(R.string.clock_aty_time_once)))  //  once放在最后
            sb.append(getString(R.string.clock_aty_time_once));

        tv_days.setText(sb.toString());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back from the list finishes the activity. Back from the editor only swaps the layouts
        // and the title; it sends no refresh.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (layout_clock_list.getVisibility() == View.VISIBLE) {
                finish();
            } else if (layout_edit_clock.getVisibility() == View.VISIBLE) {
                layout_edit_clock.setVisibility(View.GONE);
                layout_clock_list.setVisibility(View.VISIBLE);
                tv_title.setText(getString(R.string.clock_aty_clocking));
            }
        }
        // Returns true for every key code, so no key is passed on to the superclass.
        return true;
    }

    public void sendToDeviceWithOption(final ACDeviceMsg acDeviceMsg, String deviceId) {
        // Sends an alarm write or a time sync. The success callback rebuilds all alarm state from
        // a 50-byte reply and sends a follow-up time sync after an add or a modify.
        AC.bindMgr().sendToDeviceWithOption(subdomain, deviceId, acDeviceMsg, 2,
                new PayloadCallback<ACDeviceMsg>() {

                    @Override
                    public void success(ACDeviceMsg o) {
                        // The loading dialog is closed on every reply, before the length check.
                        DialogUtils.closeDialog(loadingDialog);
                        byte[] receive = o.getContent();
                        // A reply with no content or whose length is not exactly 50 leaves the
                        // list, orderInfos and numbs untouched and only re-enables Save.
                        if(receive == null || receive.length != 50) {
                            tv_save.setClickable(true);
                            return;
                        }

                        //   重新解析前先清空
                        numbs.clear();
                        for(int z = 1; z <= 10; z++) {
                            numbs.add((byte) z);
                        }
                        clockInfos.clear();
                        orderInfos.clear();

                        // Only z = 0, 5, ..., 45 pass the z % 5 test, so z + 4 reaches at most 49,
                        // inside the 50 bytes.
                        for (int z = 0; z < receive.length; z += (1)) {
                            // clock_byte now refers to the reply, so the next Save or delete
                            // starts from the device's state.
                            clock_byte = receive;
                            if (z % 5 == 0) {  //  每5个字节为一个闹钟
                                // A slot whose week byte is 0 is skipped.
                                if (receive[z + 2] != 0) {  //  week为0表示空位
                                    //  强类型转化---service通过byte类型返回数据
                                    ClockInfo info = new ClockInfo();
                                    info.setNumber(receive[z]);
                                    info.setIsOpen(receive[z + 1]);
                                    info.setWeek(receive[z + 2]);
                                    info.setHour(receive[z + 3]);
                                    info.setMinute(receive[z + 4]);

                                    String existTime = TimeUtil.genExistTime_(clock_byte[(z + 3) ], clock_byte[(z + 4) ]);
                                    orderInfos.add(existTime);
                                    // The number is cast to byte so indexOf finds the boxed Byte.
                                    // The int result makes remove delete by position.
                                    numbs.remove(numbs.indexOf((byte) receive[z]));
                                    // 保存闹钟实体
                                    clockInfos.add(info);
                                }
                            }
                        }
                        //  新增成功后同步设备时间
                        if (isAdd) {
                            isAdd = !isAdd;
                            sendAdjustTime();
                        }
                        // A delete needs no time sync, so its flag is only cleared.
                        if(isDelete) {
                            isDelete = !isDelete;
                        }
                        //  修改成功后同步设备时间
                        if (isModify) {
                            isModify = !isModify;
                            sendAdjustTime();
                        }

                        adapter.notifyDataSetChanged();
                        // Returns to the list, which shows the empty state if no alarm is left.
                        showClockListLayout();
                        tv_save.setClickable(true);
                    }

                    @Override
                    public void error(ACException e) {
                        DialogUtils.closeDialog(loadingDialog);
                        // Save becomes clickable again, so a failed write can be retried.
                        tv_save.setClickable(true);
                        ToastUtils.showErrorToast(context, e.getErrorCode());
                    }
                });
    }

    public void sendToDeviceWithOption_(final ACDeviceMsg acDeviceMsg, String deviceId) {
        // Used for the initial read. Unlike sendToDeviceWithOption, it does not reset numbs or the
        // lists before parsing, so it appends to them; in onCreate they are still fresh from
        // initAdapterData.
        AC.bindMgr().sendToDeviceWithOption(subdomain, deviceId, acDeviceMsg, 2,
                new PayloadCallback<ACDeviceMsg>() {

                    @Override
                    public void success(ACDeviceMsg o) {
                        byte[] receive = o.getContent();
                        int length = receive.length;
                        // A reply of any other length adds nothing, but hideLoadView still closes
                        // the dialog and shows the list or the empty state.
                        if (length == 50) {

                            for (int z = 0; z < length; z++) {
                                clock_byte = receive;
                                if (z % 5 == 0) {  //  每5个字节为一个闹钟
                                    if (receive[z + 2] != 0) {  //  week为0表示空位
                                        //  强类型转化---service通过byte类型返回数据
                                        ClockInfo info = new ClockInfo();
                                        info.setNumber(receive[z]);
                                        info.setIsOpen(receive[z + 1]);
                                        info.setWeek(receive[z + 2]);
                                        info.setHour(receive[z + 3]);
                                        info.setMinute(receive[z + 4]);

                                        String existTime = TimeUtil.genExistTime_(clock_byte[ (z + 3)], clock_byte[ (z + 4) ]);
                                        orderInfos.add(existTime);
                                        // receive[z] is autoboxed to Byte for indexOf, and the int
                                        // result makes remove delete by position.
                                        numbs.remove(numbs.indexOf(receive[z]));
                                        // 保存闹钟实体
                                        clockInfos.add(info);
                                    }
                                }
                            }
                        }
                        hideLoadView();
                    }

                    @Override
                    public void error(ACException e) {
                        ToastUtils.showErrorToast(context, e.getErrorCode());
                        // On failure the dialog is closed the same way, leaving whatever the lists
                        // held.
                        hideLoadView();
                    }
                });
    }

    private void sendAdjustTime() {
        // Sends code 0x4c with the bytes from TimeUtil.getTimeBytes. The reply returns through
        // sendToDeviceWithOption, which parses it again if it is 50 bytes long.
        final ACDeviceMsg clock = new ACDeviceMsg(0x4c, TimeUtil.getTimeBytes());
        sendToDeviceWithOption(clock, physicalDeviceId);
    }
}
