/*
 * Shows a device's alarm clocks as swipeable rows with time, repeat days, an on/off switch and its
 * open/closed text, and lets the switch toggle a clock on the device. The clock format comes from
 * a static mode shared by every instance. The subdomain picks both the weekday formatter and the
 * byte layout a toggle is written into. On a switch tap, pendingOpenState is set, writeOpenState
 * patches one of three static clock arrays and builds the command, and the reply decides the
 * outcome. Codes 0x4a or 0x5f commit the state to the ClockInfo and redraw; any other code or an
 * error runs restoreOpenState. Delete and row taps go to the registered OnClickListener by
 * position.
 */
package com.brarerex.brarerexX901.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.activity.ClockingActivity;
import com.brarerex.brarerexX901.activity.ClockingActivity_780_;
import com.brarerex.brarerexX901.activity.ClockingActivity_partition;
import com.brarerex.brarerexX901.entity.ClockInfo;
import com.brarerex.brarerexX901.ui.SlidingMenu_;
import com.brarerex.brarerexX901.utils.DialogUtils;
import com.brarerex.brarerexX901.utils.SpUtils;
import com.brarerex.brarerexX901.utils.TimeUtil;
import com.brarerex.brarerexX901.utils.ToastUtils;

import java.util.ArrayList;

public class ClockListAdapter_new extends RecyclerView.Adapter<ClockListAdapter_new.MyViewHolder> {

    private final String TAG = ClockListAdapter_new.class.getSimpleName();
    private Context context;
    private ArrayList<ClockInfo> clockInfos;
    private String physicalDeviceId;
    private String minute;
    private String hour;
    /**
     * Static, so setDataMode changes the clock format for every instance. When it is null, neither
     * the 12-hour nor the 24-hour branch runs and the time view keeps its old text.
     */
    private static String datas;
    private SlidingMenu_ mOpenMenu;
    private SlidingMenu_ mScrollingMenu;
    private OnClickListener mOnClickListener;
    /**
     * Dialog, clock and wanted state of the latest toggle, read later by the send callback and by
     * restoreOpenState; a second tap before a reply replaces them.
     */
    private Dialog dialog;
    private byte pendingOpenState;
    private ClockInfo info;
    private String subdomain;
    /**
     * Read from preferences under "devType" plus the device id; writeOpenState uses it to choose
     * the 28-byte layout.
     */
    private final int devType;


    public ClockListAdapter_new(Context context, ArrayList<ClockInfo> clockInfos, String physicalDeviceId, String subdomain) {
        this.context = context;
        this.clockInfos = clockInfos;
        this.physicalDeviceId = physicalDeviceId;
        this.subdomain = subdomain;
        devType = SpUtils.getInt(context, "devType" + physicalDeviceId);
    }

    public SlidingMenu_ getScrollingMenu() {
        return mScrollingMenu;
    }

    public void setScrollingMenu(SlidingMenu_ scrollingMenu) {
        mScrollingMenu = scrollingMenu;
    }

    public void holdOpenMenu(SlidingMenu_ openMenu) {
        mOpenMenu = openMenu;
    }

    /**
     * Does nothing unless a held menu is still open; afterwards no menu is held.
     */
    public void closeOpenMenu() {
        if (mOpenMenu != null && mOpenMenu.isOpen()) {
            mOpenMenu.closeMenu();
            mOpenMenu = null;
        }
    }

    public static void setDataMode(String data_time_mode) {
        datas = data_time_mode;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.clock_list_item, parent, false);
        MyViewHolder viewHolder = new MyViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        ClockInfo clock = clockInfos.get(position);
        byte week = clock.getWeek();
        // 12-hour mode: hour 15 shows 3 with PM, 12 shows 12 with PM, and 0 to 11 keep their value
        // with AM.
        if (datas != null && datas.equals("12")) {
            if (clock.getHour() > 12) {
                holder.tv_time.setText(TimeUtil.getShowTime(clock.getHour()-12, clock.getMinute()));
                holder.tv_pm_am.setText(context.getString(R.string.clock_aty_pm));
            } else {
                holder.tv_time.setText(TimeUtil.getShowTime(clock.getHour(), clock.getMinute()));
                holder.tv_pm_am.setText(clock.getHour()==12? context.getString(R.string.clock_aty_pm) : context.getString(R.string.clock_aty_am));
            }
        } else if ("24".equals(datas)) {
            holder.tv_time.setText(TimeUtil.getShowTime(clock.getHour(), clock.getMinute()));
            holder.tv_pm_am.setVisibility(View.GONE);
        }
        // Any subdomain outside these four formats its weekdays with getWeek_780, while the four
        // use getWeek; writeOpenState splits on the same list.
        if (!subdomain.equals("zhiyitest") &&
                !subdomain.equals("ilifex420") &&
                !subdomain.equals("ilifex610") &&
                !subdomain.equals("ilifex620")) {
            holder.tv_repeat.setText(TimeUtil.getWeek_780(context, week));
        } else {
            holder.tv_repeat.setText(TimeUtil.getWeek(context, week));
        }
        byte isopen = clock.getIsOpen();
        boolean isSelected = isopen == 1;
        holder.image_switch.setSelected(isSelected);
        // The status text follows the same isOpen == 1 test as the switch.
        holder.tv_status.setText(isSelected ? context.getString(R.string.clock_aty_open) : context.getString(R.string.clock_aty_close));

        // The listener captures the bind-time position, and a new one is attached on each bind.
        holder.image_switch.setOnClickListener(new MyListener(holder, position));
        holder.item_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOpenMenu();
                if (mOnClickListener != null) {
                    mOnClickListener.onMenuClick(position);
                }
            }
        });
        holder.slidingMenu.setCustomOnClickListener(new SlidingMenu_.CustomOnClickListener() {
            @Override
            public void onClick() {
                if (mOnClickListener != null) {
                    mOnClickListener.onContentClick(position);
                }
            }
        });

    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.mOnClickListener = onClickListener;
    }

    @Override
    public int getItemCount() {
        return clockInfos.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        SlidingMenu_ slidingMenu;
        TextView tv_status, tv_time, tv_pm_am, tv_repeat;
        ImageView image_switch;
        ImageView image_product;
        RelativeLayout item_content;
        TextView item_delete;

        MyViewHolder(View itemView) {
            super(itemView);
            item_delete = (TextView) itemView.findViewById(R.id.item_delete);
            image_product = (ImageView) itemView.findViewById(R.id.image_product);
            item_content = (RelativeLayout) itemView.findViewById(R.id.item_content);
            slidingMenu = (SlidingMenu_) itemView.findViewById(R.id.slidingMenu);
            image_switch = (ImageView) itemView.findViewById(R.id.image_switch);
            tv_status = (TextView) itemView.findViewById(R.id.tv_status);
            tv_pm_am = (TextView) itemView.findViewById(R.id.tv_pm_am);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            tv_repeat = (TextView) itemView.findViewById(R.id.tv_repeat);
        }
    }

    /**
     * 闹钟打开与关闭，简单的开关
     */
    private void setClockIsOpen(ArrayList<Byte> list) {
        // Writes pendingOpenState into every slot listed. Slots are 5 bytes, numbered from 1, with
        // the on/off byte second, so list [1, 3] writes indexes 1 and 11. An empty list changes
        // nothing.
        for (int i = 0; i < list.size(); i++) {  //表示会有多个数据要设置闹钟的开关
            int setOpen = 5 * (list.get(i) - 1) + 1;  //表示第几个闹钟
            ClockingActivity_780_.clock_byte[setOpen] = pendingOpenState;  //要设置的开关量
        }
    }


    /**
     * An unconfirmed toggle puts the item's own state back into the array it wrote, so the next
     * send does not carry it.
     */
    private void restoreOpenState() {
        // Rerunning writeOpenState with the item's own state puts back the byte the toggle
        // changed; the message it builds is discarded.
        pendingOpenState = info.getIsOpen();
        writeOpenState();
    }

    /**
     * Writes pendingOpenState for info into the byte array its subdomain and devType use, and
     * returns the message that sends the whole array.
     */
    private ACDeviceMsg writeOpenState() {
        // Slot numbers derived from the clock's weekday byte; only the 780-layout branch below
        // uses them.
        ArrayList<Byte> list = TimeUtil.getNumByWeek(info.getWeek());
        // Index for the 5-byte layout: clock number 2 gives 5*1+1 = 6.
        int setOpen = 5 * (info.getNumber() - 1) + 1;  //每个闹钟占5个字节，第二个字节代表是否打开
        if (!subdomain.equals("zhiyitest") &&
                !subdomain.equals("ilifex420") &&
                !subdomain.equals("ilifex610") &&
                !subdomain.equals("ilifex620")) {
            // devType 130 or 144 uses the partition array with 28-byte slots and command 0x5f. For
            // example, clock number 2 gives offset 28 and writes index 29.
            if (devType == 130 || devType == 144)
            {
                int offset = 28 * (info.getNumber()-1);
                ClockingActivity_partition.clock_byte[offset + 0x01] = pendingOpenState;
                return new ACDeviceMsg(0x5f, ClockingActivity_partition.clock_byte);
            } else {
                // Other device types write every slot from the weekday list into the 780 array and
                // send it as 0x4a.
                setClockIsOpen(list);
                return new ACDeviceMsg(0x4a, ClockingActivity_780_.clock_byte);
            }
        } else {
            // The four listed subdomains write only this clock's own slot and send the array as
            // 0x4a.
            ClockingActivity.clock_byte[setOpen] = pendingOpenState;  //设置开关
            return new ACDeviceMsg(0x4a, ClockingActivity.clock_byte);
        }
    }

    class MyListener implements View.OnClickListener {
        MyViewHolder holder;
        int position;

        public MyListener(MyViewHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Flips isOpen (1 becomes 0, anything else becomes 1) and records the clock before
            // anything is written, so the callback and restoreOpenState act on this row.
            boolean isSelected = clockInfos.get(position).getIsOpen() == 1;
            pendingOpenState = (byte) (isSelected ? 0 : 1);
            info = clockInfos.get(position);
            dialog = DialogUtils.createLoadingDialog(context);
            // writeOpenState runs first, so the array already holds the new byte when the send
            // goes out.
            sendToDeviceWithOption(writeOpenState(), physicalDeviceId);
        }


    }

    /**
     * Sends msg through the AC bind manager and settles the pending toggle from the reply.
     */
    public void sendToDeviceWithOption(ACDeviceMsg msg, String physicalDeviceId) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg v) {
                int code = v.getCode();
                switch (code) {
                    // Either success code closes the dialog, commits pendingOpenState to the item
                    // and rebinds all rows.
                    case 0x4a:
                        DialogUtils.closeDialog(dialog);
                        info.setIsOpen(pendingOpenState);
                        notifyDataSetChanged();
                        break;
                    case 0x5f:  //95 表示设置闹钟是否打开返回数据
                        DialogUtils.closeDialog(dialog);
                        info.setIsOpen(pendingOpenState);
                        notifyDataSetChanged();
                        break;
                    default:
                        // Any other code undoes the array write, and the item keeps its old state.
                        restoreOpenState();
                        break;
                }

            }

            @Override
            public void error(ACException e) {
                // Errors close the dialog and undo the array write. Three error codes get a toast;
                // others show none.
                DialogUtils.closeDialog(dialog);
                restoreOpenState();
                if (e.getErrorCode() == 3807) {
                    ToastUtils.showToast(context, context.getString(R.string.clock_aty_dev_offline));
                } else if (e.getErrorCode() == 1986) {
                    ToastUtils.showToast(context, context.getString(R.string.consume_aty_noWifi_conn));
                    //网络状态没有连接
                } else if (e.getErrorCode() == 1993) {
                    //请求超时
                    ToastUtils.showToast(context, context.getString(R.string.consume_aty_conn_timeout));
                }
            }
        });
    }

    /**
     * Receives row taps and delete taps with the position captured when the row was bound.
     */
    public interface OnClickListener {
        void onContentClick(int position);

        void onMenuClick(int position);
    }
}
