/*
 * Lists error records in a ListView, where each record is a string of Unix seconds and an error
 * code joined by "##". getView reuses row views through a Holder kept in the view tag and splits
 * the record. It formats the seconds twice through generateTime, with the month-day and
 * hour-minute patterns from string resources. It then hands the code to setDescribeText, which
 * picks the matching description string. Every entry must hold both parts in numeric form or
 * getView throws.
 */
package com.brarerex.brarerexX901.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarerex.brarerexX901.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ErrorAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Stored by reference; getCount, getItem and getView read the caller's list directly.
     */
    private ArrayList<String> list;


    public ErrorAdapter(Context context, ArrayList<String> list) {
        this.context = context;
        this.list = list;
        inflater = LayoutInflater.from(context);

    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row index, so ids shift when entries are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        // A new row inflates the layout and caches its three TextViews in a Holder set as the tag;
        // a recycled row gets them back from the tag without another lookup.
        if (convertView == null) {
            holder = new Holder();
            // With a null root the inflated row gets no layout parameters from the parent.
            convertView = inflater.inflate(R.layout.error_list_item, null);
            holder.tv_data = (TextView) convertView.findViewById(R.id.tv_date);
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_description = (TextView) convertView.findViewById(R.id.tv_description);
            convertView.setTag(holder);

        } else {
            holder = (Holder) convertView.getTag();
        }

        // entry format: "<unix seconds>##<error code>"
        String str = list.get(position);
        // For "3600##17" the split gives "3600" and "17". Without "##" there is no second element
        // and split[1] throws ArrayIndexOutOfBoundsException, while non-numeric parts throw
        // NumberFormatException.
        String[] split = str.split("##");
        // The same seconds value feeds both fields, differing only in the pattern taken from
        // resources.
        String date = generateTime(Long.valueOf(split[0]), context.getString(R.string.history_adapter_month_day));
        String time = generateTime(Long.valueOf(split[0]), context.getString(R.string.history_adapter_hour_minute));
        holder.tv_data.setText(date);
        holder.tv_time.setText(time);
        setDescribeText(Integer.valueOf(split[1]), holder);

        return convertView;
    }


    /**
     * Maps an error code to its string resource; a code with no case sets nothing, so the TextView
     * keeps whatever text it held before.
     */
    private void setDescribeText(Integer describe, Holder vh) {
        switch (describe) {
            case 1:
                vh.tv_description.setText(context.getString(R.string.adapter_error_bxg));
                break;
            case 17:
                vh.tv_description.setText(context.getString(R.string.adapter_error_obs));
                break;
            case 18:
                vh.tv_description.setText(context.getString(R.string.adapter_error_yq));
                break;
            case 33:
                vh.tv_description.setText(context.getString(R.string.adapter_error_td));
                break;
            case 49:
                vh.tv_description.setText(context.getString(R.string.adapter_error_wxl));
                break;
            case 65:
                vh.tv_description.setText(context.getString(R.string.adapter_error_zbs));
                break;
            case 66:
                vh.tv_description.setText(context.getString(R.string.adapter_error_ybs));
                break;
            case 81:
                vh.tv_description.setText(context.getString(R.string.adapter_error_zbl));
                break;
            case 82:
                vh.tv_description.setText(context.getString(R.string.adapter_error_ybl));
                break;
            case 97:
                vh.tv_description.setText(context.getString(R.string.adapter_error_gs));
                break;
            case 113:
                vh.tv_description.setText(context.getString(R.string.adapter_error_fs));
                break;
            case 129:
                vh.tv_description.setText(context.getString(R.string.adapter_error_sb));
                break;
            case 130:
                vh.tv_description.setText(context.getString(R.string.adapter_error_qb));
                break;
            case 145:
                vh.tv_description.setText(context.getString(R.string.adapter_error_ljx));
                break;
            case 146:
                vh.tv_description.setText(context.getString(R.string.adapter_error_sx));
                break;
            case 147:
                vh.tv_description.setText(context.getString(R.string.adapter_error_lw));
                break;
            case 161:
                vh.tv_description.setText(context.getString(R.string.adapter_error_dc));
                break;
            case 177:
                vh.tv_description.setText(context.getString(R.string.adapter_error_tly));
                break;
            case 193:
                vh.tv_description.setText(context.getString(R.string.adapter_error_ld));
                break;
            case 194:
                vh.tv_description.setText(context.getString(R.string.adapter_error_sxt));
                break;
            case 209:
                vh.tv_description.setText(context.getString(R.string.adapter_error_xj));
                break;
            case 225:
                vh.tv_description.setText(context.getString(R.string.adapter_error_qt));
                break;
            // Codes 225 and 241 share one description.
            case 241:
                vh.tv_description.setText(context.getString(R.string.adapter_error_qt));
                break;
            case 0:
                vh.tv_description.setText(context.getString(R.string.adapter_error_no_error));
                break;

        }



    }

    /**
     * Date expects milliseconds, so the seconds are multiplied by 1000: 3600 becomes 3,600,000 ms,
     * one hour after the epoch, then formatted in the device's default time zone and locale.
     */
    public String generateTime(long time,String patter) {
        SimpleDateFormat format = new SimpleDateFormat(patter);
        time =  time * 1000L;
        return format.format(new Date(time));
    }

    /**
     * Caches the row's views so recycled rows skip findViewById.
     */
    class Holder {
        TextView tv_data;
        TextView tv_time;
        TextView tv_description;

    }
}
