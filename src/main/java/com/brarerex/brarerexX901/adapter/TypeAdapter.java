/*
 * Builds a list of product-type rows, each showing an image and a label taken from the same index
 * of two arrays. The label array alone sets the row count. A tap on a row reports that row's
 * position to a listener. setContentClickListener must be called before the user taps any row,
 * because the click handler calls the listener without a null check.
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

import com.bumptech.glide.Glide;
import com.brarerex.brarerexX901.R;

/**
 * 产品类型
 */
public class TypeAdapter extends RecyclerView.Adapter<TypeAdapter.ViewHolder> {
    private Context context;
    private String[] strArray;
    /**
     * Drawable ids paired by index with strArray; entry i is the image shown on row i.
     */
    private int[] resArray = {R.drawable.ap_suc_900};

    private OnContentClickListener mListener;

    public TypeAdapter(Context context, String[] arr) {
        this.context = context;
        this.strArray = arr;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.devicie_type_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Glide loads the drawable resource for this position into the row's image.
        Glide.with(context).load(resArray[position]).into(holder.image_product);
        holder.tv_product.setText(strArray[position]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not captured at bind time, so the
                // listener receives the row's current layout position even after the holder is
                // reused.
                int pos = holder.getLayoutPosition();
                mListener.onContentClick(pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return strArray.length;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image_product;
        TextView tv_product;
        RelativeLayout rl_type;
        ImageView image_go;
        View view_line;

        public ViewHolder(View itemView) {
            super(itemView);
            image_product = (ImageView) itemView.findViewById(R.id.image_product);
            tv_product = (TextView) itemView.findViewById(R.id.tv_product);
            rl_type = (RelativeLayout) itemView.findViewById(R.id.rl_type);
            image_go = (ImageView) itemView.findViewById(R.id.image_go);
            view_line = (View) itemView.findViewById(R.id.view_line);
        }
    }

    /**
     * Stores a single listener; calling this again replaces the earlier one.
     */
    public void setContentClickListener(OnContentClickListener listener) {
        mListener = listener;
    }

    public interface OnContentClickListener {
        void onContentClick(int position);
    }
}
