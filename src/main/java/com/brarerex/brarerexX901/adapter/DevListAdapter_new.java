/*
 * Shows a list of ACUserDevice entries as RecyclerView rows, each with a product picture chosen by
 * the device's sub-domain string, a display name and an online/offline label. MyViewHolder looks
 * the row views up once, and onBindViewHolder fills them from the device at that position and
 * wires two click paths. A tap on the row's SlidingMenu content reaches onContentClick. The
 * item_delete button first closes the menu held through holdOpenMenu and then reaches onMenuClick.
 * Both callbacks need a listener from setOnClickListener; without one, clicks do nothing.
 */
package com.brarerex.brarerexX901.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradalin.service.ACUserDevice;
import com.bumptech.glide.Glide;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.ui.SlidingMenu;
import com.brarerex.brarerexX901.utils.UserUtils;

import java.util.List;

public class DevListAdapter_new extends RecyclerView.Adapter<DevListAdapter_new.MyViewHolder> {

    private final String TAG = DevListAdapter_new.class.getSimpleName();
    private Context context;
    /**
     * The caller's list is stored by reference and read directly by getItemCount and
     * onBindViewHolder, so changes to it appear only after the RecyclerView is notified.
     */
    private List<ACUserDevice> deviceList;
    private LayoutInflater inflater;
    private SlidingMenu mScrollingMenu;
    /**
     * The single sliding menu recorded by holdOpenMenu; closeOpenMenu closes it and drops the
     * reference.
     */
    private SlidingMenu mOpenMenu;
    private OnClickListener mOnClickListener;


    public SlidingMenu getScrollingMenu() {
        return mScrollingMenu;
    }

    public void setScrollingMenu(SlidingMenu mScrollingMenu) {
        this.mScrollingMenu = mScrollingMenu;
    }

    /**
     * Replaces any previously held menu without closing it, so only the last one recorded is
     * closed by closeOpenMenu.
     */
    public void holdOpenMenu(SlidingMenu slidingMenu) {
        mOpenMenu = slidingMenu;
    }

    /**
     * Closes the currently held sliding menu if it is open.
     */
    public void closeOpenMenu() {
        // A held menu that is already closed stays referenced, and with no menu held the call does
        // nothing.
        if (mOpenMenu != null && mOpenMenu.isOpen()) {
            mOpenMenu.closeMenu();
            mOpenMenu = null;
        }
    }

    public DevListAdapter_new(Context context, List<ACUserDevice> deviceList) {
        this.context = context;
        this.deviceList = deviceList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself; the parent
        // is still passed so the layout's root parameters apply.
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.device_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        //1.print dev_image
        String subDomain = deviceList.get(position).getSubDomain();
        // getSubDomain must not return null, since equals is called on it directly. Several
        // sub-domains share one image, e.g. "ilifex786", "ilifex787" and "ilifex790" all load
        // image_x786.
        if (subDomain.equals("ilifex900") || subDomain.equals("x901") ||subDomain.equals("ilifex910")) {
            Glide.with(context).load(R.drawable.ap_suc_900).into(holder.image_product);
        } else {
            if (subDomain.equals("ilifex420")) {
                Glide.with(context).load(R.drawable.image_x420).into(holder.image_product);
            } else {
                if (subDomain.equals("zhiyitest") || subDomain.equals("ilifex620")) {

                    Glide.with(context).load(R.drawable.image_x430).into(holder.image_product);

                } else {
                    if (subDomain.equals("ilifex610")) {

                        Glide.with(context).load(R.drawable.image_x610).into(holder.image_product);

                    } else {
                        if (subDomain.equals("ilifex660") || subDomain.equals("ilifex660")) {
                            Glide.with(context).load(R.drawable.image_x660).into(holder.image_product);
                        } else {
                            if (subDomain.equals("ilifex782")) {
                                Glide.with(context).load(R.drawable.image_x782).into(holder.image_product);
                            } else if (subDomain.equals("ilifex785")) {
                                Glide.with(context).load(R.drawable.image_x785).into(holder.image_product);
                            } else if (subDomain.equals("ilifex786") || subDomain.equals("ilifex787")
                                    || subDomain.equals("ilifex790")) {
                                Glide.with(context).load(R.drawable.image_x786).into(holder.image_product);
                            } else if (subDomain.equals("ilifex800")) {
                                Glide.with(context).load(R.drawable.image_x800).into(holder.image_product);
                            }
                        }
                    }
                }
            }
        }

        //2.print dev_name
        if (TextUtils.isEmpty(deviceList.get(position).getName())){
            // TextUtils.isEmpty covers both null and "", so either falls back to the physical
            // device id passed through UserUtils.exChange.
            String physicalDeviceId = UserUtils.exChange(deviceList.get(position).physicalDeviceId) ;
            holder.tv_name.setText(physicalDeviceId);
        }else {
            holder.tv_name.setText(deviceList.get(position).getName());
        }


        //4.print status
        int status = deviceList.get(position).getStatus();
        // Status 0 and 2 both read as offline; any other value, for example 1, is shown as online.
        if (status == 0 || status == 2) {
            holder.tv_status.setText(context.getString(R.string.device_adapter_device_offline));

        } else {
            holder.tv_status.setText(context.getString(R.string.device_adapter_device_online));

        }

        // Listeners are set again on every bind because holders are reused; each closure captures
        // the position this bind was made for.
        holder.item_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The open menu is closed first so the swiped row does not stay open once the
                // delete is reported.
                closeOpenMenu();
                if (mOnClickListener != null) {
                    mOnClickListener.onMenuClick(position);
                }

            }
        });

        // A tap on the menu's content, as reported by SlidingMenu's custom listener, becomes
        // onContentClick for this row.
        holder.slidingMenu.setCustomOnClickListener(new SlidingMenu.CustomOnClickListener() {
            @Override
            public void onClick() {
                if (mOnClickListener != null) {
                    mOnClickListener.onContentClick(position);
                }
            }
        });
    }



    /**
     * Only one listener is kept; passing null silences both callbacks.
     */
    public void  setOnClickListener(OnClickListener onClickListener){
        mOnClickListener = onClickListener;
    }

    @Override
    public int getItemCount() {
        return deviceList.size();
    }

    /**
     * Both callbacks receive the position captured at bind time: onContentClick for a content tap,
     * onMenuClick for the delete button.
     */
    public interface OnClickListener {
        void onContentClick(int position);

        void onMenuClick(int position);
    }


    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tv_name;
        TextView tv_status;
        TextView item_delete;
        ImageView image_product;
        RelativeLayout item_content;
        SlidingMenu slidingMenu;

        MyViewHolder(View itemView) {
            super(itemView);

            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_status = (TextView) itemView.findViewById(R.id.tv_status);
            item_delete = (TextView) itemView.findViewById(R.id.item_delete);
            image_product = (ImageView) itemView.findViewById(R.id.image_product);
            item_content = (RelativeLayout) itemView.findViewById(R.id.item_content);
            slidingMenu = (SlidingMenu) itemView.findViewById(R.id.slidingMenu);
        }
    }
}
