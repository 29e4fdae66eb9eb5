/*
 * Lists cleaning history records in a ListView, one row per HistoryRecord with its start date,
 * start time, duration and cleaned area. getView reuses rows through a Holder in the view tag. It
 * formats the record's start time with generateTime, which treats it as Unix seconds.
 */
package com.brarerex.brarerexX901.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.entity.HistoryRecord;
import com.brarerex.brarerexX901.utils.MyLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HistoryAdapter extends BaseAdapter {
    private final String TAG = HistoryAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    private Context context;
    private ArrayList<HistoryRecord> recordArrayList;

    public HistoryAdapter(Context context, ArrayList<HistoryRecord> recordArrayList) {
        this.context = context;
        this.recordArrayList = recordArrayList;
        inflater = LayoutInflater.from(context);

    }

    @Override
    public int getCount() {
        return recordArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return recordArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        // New rows inflate and cache their four TextViews in a Holder tag; recycled rows read them
        // back.
        if (convertView == null) {
            holder = new Holder();
            convertView = inflater.inflate(R.layout.history_list_item, null);
            holder.tv_startData = (TextView) convertView.findViewById(R.id.tv_date);
            holder.tv_startTime = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_workTime = (TextView) convertView.findViewById(R.id.tv_duration);
            holder.tv_cleanArea = (TextView) convertView.findViewById(R.id.tv_cleanArea);
            convertView.setTag(holder);

        } else {
            holder = (Holder) convertView.getTag();
        }

        HistoryRecord record = recordArrayList.get(position);
        // Work time is divided by 60 for the figure shown with the "min" suffix, e.g. 300 gives 5.
        holder.tv_workTime.setText(context.getString(R.string.history_adapter_duration) + " " + record.getWork_time() / 60 + "min");
        // Area is shown as stored, followed by the square-metre sign.
        holder.tv_cleanArea.setText(context.getString(R.string.history_adapter_clean_area) + " " + record.getClean_area() + "㎡");
        long data_time = record.getStart_time();
        // Logs the raw start time on every call, which happens each time a row is shown.
        MyLog.e(TAG, "data time:" + data_time);
        String date = generateTime(data_time, context.getString(R.string.history_adapter_month_day));
        String time = generateTime(data_time, context.getString(R.string.history_adapter_hour_minute));
        holder.tv_startData.setText(date);
        holder.tv_startTime.setText(time);
        return convertView;
    }

    /**
     * Seconds are scaled by 1000 for Date, e.g. 60 becomes 60000 ms, and formatted in the default
     * time zone with a new formatter per call.
     */
    public String generateTime(long time, String patter) {
        SimpleDateFormat format = new SimpleDateFormat(patter);
        time =  time * 1000L;
        return format.format(new Date(time));
    }

    class Holder {
        TextView tv_startData;
        TextView tv_startTime;
        TextView tv_workTime;
        TextView tv_cleanArea;
    }
}
