package com.brarerex.brarerexX901.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.entity.MapInfo;
import com.brarerex.brarerexX901.ui.MapManageItemView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 *
 * Display the current map logo and options and historical map display operations
 */
public class ManageMapAdapter901 extends RecyclerView.Adapter<ManageMapAdapter901.MyViewHolder> {
    private final String TAG = ManageMapAdapter901.class.getSimpleName();

    private Context context;

    private ArrayList<MapInfo> dataList;

    /**
     * USE_TYPE is written only while binding row 0, so it holds whatever state the current-map row
     * last showed. It stays 0 until that row is bound.
     */
    public int CREATE = 1; // New drawing state
    public int SAVE = 2; // Stored state
    public int USE_TYPE; // Use status

    private OnClickListener mOnClickListener;
    private SimpleDateFormat fmt;

    public ManageMapAdapter901(Context context, ArrayList<MapInfo> list) {
        this.context = context;
        this.dataList = list;
        init();
    }

    private void init() {
        fmt = new SimpleDateFormat(context.getString(R.string.dataformat));
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.map_list_item901, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // Row 0 is always the current map; every other row is a historical map.
        MapInfo info = dataList.get(position);

        if (position == 0) { // Current map (displayed in position 0)
            holder.map_title.setText(context.getString(R.string.cur_map));

            // To present a new map state, it is determined whether the start time in the data is the same
            boolean b = false;

            // Row 0 counts as a new drawing when any historical row shares its start time. In that
            // case the delete button shows and the use button gets the not-use text.
            if (dataList.size() > 1) {
                for (int i = 1; i < dataList.size(); i++) {
                    if (dataList.get(i).getStart_time() == dataList.get(0).getStart_time()) {
                        b = true;
                    }
                }
            }

            if (b) {
                holder.del_btn.setVisibility(View.VISIBLE);
                holder.use_btn.setText(context.getString(R.string.not_use_curmap)); // Do not use the current map
                USE_TYPE = CREATE;

            } else {
                holder.del_btn.setVisibility(View.GONE);

                if (info.getStart_time() == 0) { // If you have not recorded the current map time, your current map does not use a button.
                    holder.use_btn.setText(context.getString(R.string.not_use_curmap));
                    USE_TYPE = CREATE;

                } else { // If you have started to record the map time, you can save the current map.
                    holder.use_btn.setText(context.getString(R.string.save_cur_map));
                    USE_TYPE = SAVE;
                }
            }


        } else { //Historical map
            holder.map_title.setText(context.getString(R.string.his_map));
            holder.del_btn.setVisibility(View.VISIBLE);
            holder.use_btn.setVisibility(View.VISIBLE);
            holder.use_btn.setText(context.getString(R.string.use_map)); // Use the map
            holder.del_btn.setText(context.getString(R.string.del_map)); // Remove the map
            holder.del_btn.setBackgroundResource(R.drawable.corner_tv_901); // Delete button background
            holder.del_btn.setTextColor(context.getResources().getColor(R.color.red));

            holder.map_time.setVisibility(View.VISIBLE);
        }


        if (info.getStart_time() == 0) { // Time is not recorded, indicating there is no drawing at the moment
            holder.no_map.setVisibility(View.VISIBLE);
            // Clears any time a recycled holder may still show.
            holder.map_time.setText(null);

        } else {
            holder.no_map.setVisibility(View.GONE);

            long time = info.getStart_time();
            // start_time is in seconds while Date takes milliseconds, so 90 becomes 90000 ms,
            // which is 1 min 30 s after the epoch.
            String timeStr = fmt.format(new Date(time * 1000));
            holder.map_time.setText(timeStr);
        }

        addMapView(holder, info);


        // Both listeners capture the position given at bind time, so a click reports that index
        // until the row is bound again.
        holder.del_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickListener != null) {
                    mOnClickListener.onDelBtnClick(position);
                }
            }
        });

        holder.use_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickListener != null) {
                    mOnClickListener.onUseBtnClick(position);
                }
            }
        });


    }

    public void setOnClickListener(OnClickListener l) {
        mOnClickListener = l;
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView map_title; // Map category heading
        TextView map_time; // Map calendar time
        TextView no_map; // No map when it wasn't drawn
        TextView del_btn; // Delete
        TextView use_btn; // Use or save
        RelativeLayout rl_map; // Map display area

        MyViewHolder(View view) {
            super(view);
            map_title = (TextView) view.findViewById(R.id.map_title);
            map_time = (TextView) view.findViewById(R.id.map_time);
            no_map = (TextView) view.findViewById(R.id.no_map);
            del_btn = (TextView) view.findViewById(R.id.del_btn);
            use_btn = (TextView) view.findViewById(R.id.use_btn);
            rl_map = (RelativeLayout) view.findViewById(R.id.rl_map);
        }
    }

    /**
     * A new MapManageItemView is built on every bind. Only earlier MapManageItemView children are
     * removed, so other children of rl_map stay.
     */
    private void addMapView(MyViewHolder holder, MapInfo info) {
        MapManageItemView itemView = new MapManageItemView(context, info);
        itemView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        // Walks backwards because removeViewAt shifts later children down one index.
        for (int i = holder.rl_map.getChildCount() - 1; i >= 0; i--) {
            if (holder.rl_map.getChildAt(i) instanceof MapManageItemView) {
                holder.rl_map.removeViewAt(i);
            }
        }
        holder.rl_map.addView(itemView);
    }

    public interface OnClickListener {
        void onUseBtnClick(int position); //Using Graphs

        void onDelBtnClick(int position); //Deleted Drawings
    }

}
