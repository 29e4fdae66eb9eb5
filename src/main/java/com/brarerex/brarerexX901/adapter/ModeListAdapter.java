/*
 * Shows a list of mode names in which exactly one row is marked selected, tracked by the index
 * mPosition. Tapping a row updates that index, copies the row's text into the TextView passed to
 * the constructor, and redraws every row so that only the new row stays marked.
 */
package com.brarerex.brarerexX901.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brarerex.brarerexX901.R;

/**
 * 模式类型排队
 */
public class ModeListAdapter extends RecyclerView.Adapter<ModeListAdapter.MyViewHolder> {

    String[] modes;
    Context context;
    TextView textView;

    /**
     * Index of the selected row; starting at 0 means the first mode shows as selected before any
     * tap.
     */
    int mPosition = 0;

    public ModeListAdapter(Context context, String[] modes, TextView tv_mode) {
        this.modes = modes;
        this.context = context;
        this.textView = tv_mode;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.mode_list_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        holder.tv_mode.setText(modes[position]);
        // Recycled holders may still carry an earlier selection, so the flag is cleared before the
        // selected row is marked again.
        holder.image_status.setSelected(false);
        if (position == mPosition) {
            holder.image_status.setSelected(true);
        }
        // The last row hides its separator view.
        if (position == modes.length - 1) {
            holder.view.setVisibility(View.GONE);
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, with three modes, tapping row 2 sets mPosition to 2, then
                // notifyDataSetChanged rebinds all rows so rows 0 and 1 lose the mark.
                mPosition = position;
                textView.setText(modes[position]);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return modes.length;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rootView;
        ImageView image_status;
        TextView tv_mode;
        View view;

        public MyViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.rootView);
            image_status = itemView.findViewById(R.id.image_mode_status);
            tv_mode = itemView.findViewById(R.id.tv_mode);
            view = itemView.findViewById(R.id.view);
        }
    }
}
