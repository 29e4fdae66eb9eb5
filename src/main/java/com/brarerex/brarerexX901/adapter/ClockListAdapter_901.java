/*
 * Shows a device's alarm clocks as swipeable rows and lets each row's switch turn its clock on or
 * off on the device. Binding reads each ClockInfo for the time, cleaning type, cleaning mode,
 * weekdays and on/off state; the time is shown in 12- or 24-hour form according to a static mode
 * shared by every instance. A switch tap writes the wanted state into the shared
 * ClockingActivity_901.clock_byte array and sends the whole array as command 0x5f. Only a reply
 * coded 0x4a or 0x5f copies that state into the ClockInfo and redraws the list. Delete taps and
 * row taps are handed to the registered OnClickListener by position.
 */
package com.brarerex.brarerexX901.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.activity.ClockingActivity_901;
import com.brarerex.brarerexX901.entity.ClockInfo;
import com.brarerex.brarerexX901.ui.SlidingMenu_901;
import com.brarerex.brarerexX901.utils.DialogUtils;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.SpUtils;
import com.brarerex.brarerexX901.utils.TimeUtil;
import com.brarerex.brarerexX901.utils.ToastUtils;

import java.util.ArrayList;

public class ClockListAdapter_901 extends RecyclerView.Adapter<ClockListAdapter_901.MyViewHolder> {

    private final String TAG = ClockListAdapter_901.class.getSimpleName();
    private Context context;
    private ArrayList<ClockInfo> clockInfos;
    private String physicalDeviceId;
    private String minute;
    private String hour;
    /**
     * Static, so one setDataMode call sets the clock format for every adapter of this class; "12"
     * picks the AM/PM display and "24" the plain one.
     */
    private static String datas;
    /**
     * The menu currently swiped open, recorded by holdOpenMenu so closeOpenMenu can collapse it;
     * it is cleared once closed.
     */
    private SlidingMenu_901 mOpenMenu;
    private SlidingMenu_901 mScrollingMenu;
    private OnClickListener mOnClickListener;
    /**
     * Dialog, target clock and wanted state of the latest toggle are kept in fields that the send
     * callback reads later, so a second tap before the reply replaces what the first reply will
     * commit.
     */
    private Dialog dialog;
    private byte pendingOpenState;
    private ClockInfo info;
    private String subdomain;
    private final int devType;


    public ClockListAdapter_901(Context context, ArrayList<ClockInfo> clockInfos, String physicalDeviceId, String subdomain) {
        this.context = context;
        this.clockInfos = clockInfos;
        this.physicalDeviceId = physicalDeviceId;
        this.subdomain = subdomain;
        // Device type read from preferences under "devType" plus the device id.
        devType = SpUtils.getInt(context, "devType" + physicalDeviceId);
    }

    public SlidingMenu_901 getScrollingMenu() {
        return mScrollingMenu;
    }

    public void setScrollingMenu(SlidingMenu_901 scrollingMenu) {
        mScrollingMenu = scrollingMenu;
    }

    public void holdOpenMenu(SlidingMenu_901 openMenu) {
        mOpenMenu = openMenu;
    }

    /**
     * Does nothing unless a menu is held and still open, so a repeated call has no effect.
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
        View itemView = LayoutInflater.from(context).inflate(R.layout.clock_list_item_901, parent, false);
        MyViewHolder viewHolder = new MyViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        ClockInfo clock = clockInfos.get(position);
        byte week = clock.getWeek();
        // In 12-hour mode, hours above 12 drop by 12 and get the PM label: hour 15 shows as 3 PM,
        // hour 12 stays 12 with PM, and hour 0 is passed as 0 with AM.
        if (datas != null && datas.equals("12")) {
            if (clock.getHour() > 12) {
                holder.tv_time.setText(TimeUtil.getShowTime(clock.getHour()-12, clock.getMinute()));
                holder.tv_apm.setText(context.getString(R.string.clock_aty_pm));
            } else {
                holder.tv_time.setText(TimeUtil.getShowTime(clock.getHour(), clock.getMinute()));
                holder.tv_apm.setText(clock.getHour()==12? context.getString(R.string.clock_aty_pm) : context.getString(R.string.clock_aty_am));
            }
        } else if (datas.equals("24")) {
            holder.tv_time.setText(TimeUtil.getShowTime(clock.getHour(), clock.getMinute()));
            holder.tv_apm.setVisibility(View.GONE);
        }
        // Type codes 0 to 2 pick a label; any other code leaves tv_type unchanged.
        int cleaningType = clock.getClean_type();  //清扫类型,default=0,room=1，whg=2
        int cleaningMode = clock.getClean_mode();  //清扫模式
        switch (cleaningType){
            case 0:   //default
                holder.tv_type.setText(context.getString(R.string.check_default));
                break;
            case 1:  //room
                holder.tv_type.setText(context.getString(R.string.check_room));
                break;
            case 2:  //whg
                holder.tv_type.setText(context.getString(R.string.clean_whg));
                break;
            default:break;
        }
        // Only modes 3 to 6 have labels; other values leave tv_mode as it was.
        switch (cleaningMode){
            case 3:  //rad
                holder.tv_mode.setText(context.getString(R.string.clock_radmode));
                break;
            case 4:  //along wall
                holder.tv_mode.setText(context.getString(R.string.map_aty_alongwall));
                break;
            case 5:  //kep
                holder.tv_mode.setText(context.getString(R.string.map_aty_keypoint));
                break;
            case 6:  //nav
                holder.tv_mode.setText(context.getString(R.string.clock_navmode));
                break;
            default:break;
        }
        holder.tv_week.setText(TimeUtil.getWeek_780(context, week));
        // The weekday text is read back from the view only for the log line below.
        String weekData = holder.tv_week.getText().toString();
        MyLog.e(TAG, "clock===:" + week+","+weekData);
        // The switch appears selected only when isOpen is 1; any other value shows it off.
        boolean isSelected = clock.getIsOpen() == 1;
        holder.image_status.setSelected(isSelected);
        // The listener keeps the bind-time position and holder, and a new one is attached on every
        // bind.
        holder.image_status.setOnClickListener(new MyListener(holder, position));
        holder.item_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any open swipe menu is closed before the delete is reported with the bind-time
                // position.
                closeOpenMenu();
                if (mOnClickListener != null) {
                    mOnClickListener.onMenuClick(position);
                }
            }
        });
        holder.slidingMenu.setCustomOnClickListener(new SlidingMenu_901.CustomOnClickListener() {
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
        SlidingMenu_901 slidingMenu;
        TextView tv_time, tv_apm, tv_type, tv_mode, tv_week;
        ImageView image_status;
        TextView item_delete;

        MyViewHolder(View itemView) {
            super(itemView);
            slidingMenu = (SlidingMenu_901) itemView.findViewById(R.id.slidingMenu);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            tv_apm = (TextView) itemView.findViewById(R.id.tv_apm);
            tv_type = (TextView) itemView.findViewById(R.id.tv_type);
            tv_mode = (TextView) itemView.findViewById(R.id.tv_mode);
            tv_week = (TextView) itemView.findViewById(R.id.tv_week);
            image_status = (ImageView) itemView.findViewById(R.id.image_status);
            item_delete = (TextView) itemView.findViewById(R.id.item_delete);
        }
    }

    /**
     * Handles a switch tap. It flips the clock's isOpen (1 becomes 0, anything else becomes 1),
     * shows a loading dialog, patches the shared array and sends it.
     */
    class MyListener implements View.OnClickListener {
        MyViewHolder holder;
        int position;

        public MyListener(MyViewHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            boolean isSelected = clockInfos.get(position).getIsOpen() == 1;
            pendingOpenState = (byte) (isSelected ? 0 : 1);
            info = clockInfos.get(position);
            dialog = DialogUtils.createLoadingDialog(context);
            // Clock slots are 28 bytes long and numbered from 1, so clock number 3 writes its
            // on/off byte at 28*2+1 = 57. The array is changed before the send, and its other
            // slots go out as they stand.
            int setOpen = 28*(info.getNumber()-1)+1;  //每个闹钟占28个字节，第二个字节代表是否打开
            ClockingActivity_901.clock_byte[setOpen] = pendingOpenState;  //设置开关
            sendToDeviceWithOption(new ACDeviceMsg(0x5f, ClockingActivity_901.clock_byte), physicalDeviceId);

        }


    }

    /**
     * Sends msg through the AC bind manager; the reply code decides whether the pending state is
     * committed.
     */
    public void sendToDeviceWithOption(ACDeviceMsg msg, String physicalDeviceId) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg v) {
                int code = v.getCode();
                switch (code) {
                    // Both success codes close the dialog, store pendingOpenState in the item and
                    // rebind every row so the switch shows it.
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
                        // Any other reply code writes the item's unchanged state back into its
                        // slot, undoing the byte set before the send.
                        ClockingActivity_901.clock_byte[28*(info.getNumber()-1)+1] = (byte) info.getIsOpen();
                        break;
                }

            }

            @Override
            public void error(ACException e) {
                // On failure the dialog closes and the slot goes back to the item's state. Three
                // error codes get a matching toast; others show nothing.
                DialogUtils.closeDialog(dialog);
                ClockingActivity_901.clock_byte[28*(info.getNumber()-1)+1] = (byte) info.getIsOpen();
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
     * Receives row taps through onContentClick and delete taps through onMenuClick, each with the
     * position captured when the row was bound.
     */
    public interface OnClickListener {
        void onContentClick(int position);

        void onMenuClick(int position);
    }
}
