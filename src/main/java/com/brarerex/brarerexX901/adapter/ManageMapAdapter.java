/*
 * Shows saved maps in a RecyclerView, the first row as the current map and the rest as history
 * maps with a time and a use button. For each row with map data, onBindViewHolder draws the map
 * into a new bitmap. The data is a run-length list of (type, count) pairs, walked cell by cell and
 * row by row with the fields x, y and count as a cursor that is reset after each map. Cells of
 * type 2 and 3 are drawn with two paints built in init. Delete and use taps report the row
 * position to the listener from setOnClickListener.
 */
package com.brarerex.brarerexX901.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.entity.MapInfo;
import com.brarerex.brarerexX901.entity.Point;
import com.brarerex.brarerexX901.utils.DisplayUtil;
import com.brarerex.brarerexX901.utils.MyLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ManageMapAdapter extends RecyclerView.Adapter<ManageMapAdapter.MyViewHolder> {
    private Context context;
    private ArrayList<MapInfo> dataList;

    private Paint drPaint;
    private Paint pt;
    private Paint pt1;
    private Paint pt2;
    private Matrix matrix;
    private Paint paint;

    private int screenWidth;
    private int screenHeight;

    private SimpleDateFormat fmt;
    /**
     * Size in pixels of one map cell on the canvas, also used as the stroke width of both map
     * paints.
     */
    private int space = 6;
    private Paint brPaint;
    private int ivHeight;
    private int dxw;
    private OnClickListener mOnClickListener;
    private final String TAG = ManageMapAdapter.class.getSimpleName();


    public ManageMapAdapter(Context context, ArrayList<MapInfo> list) {
        this.context = context;
        this.dataList = list;
        init();

    }

    private void init() {
        paint = new Paint();
        matrix = new Matrix();
        fmt = new SimpleDateFormat(context.getString(R.string.dataformat));
        brPaint = DisplayUtil.getMapPaint(context.getResources().getColor(R.color.paint_br));
        // The stroke width equals the cell spacing, so each drawn point is as wide as one cell.
        brPaint.setStrokeWidth(space);
        drPaint = DisplayUtil.getMapPaint(context.getResources().getColor(R.color.paint_dr));
        drPaint.setStrokeWidth(space);

        //get screenWidth and screenHeight
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        ivHeight = DisplayUtil.dip2px(context, 300F);
        dxw = DisplayUtil.dip2px(context, 20F);

        pt = new Paint();
        pt.setColor(Color.RED);
        pt.setStrokeWidth(15.0f);

        pt1 = new Paint();
        pt1.setColor(Color.GREEN);
        pt1.setStrokeWidth(15.0f);

        pt2 = new Paint();
        pt2.setColor(Color.BLACK);
        pt2.setStrokeWidth(20);
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.map_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        MapInfo mapInfo = dataList.get(position);

        // Row 0 is always the current map, which has no use button and no time; other rows show
        // both.
        if (position == 0) {
            holder.map_title.setText(context.getString(R.string.cur_map));
            holder.use_btn.setVisibility(View.GONE);
            holder.map_time.setVisibility(View.GONE);
        } else {
            holder.map_title.setText(context.getString(R.string.his_map));
            holder.use_btn.setVisibility(View.VISIBLE);
            holder.map_time.setVisibility(View.VISIBLE);
        }

        // A current map whose start time is 0 counts as no map: the placeholder text shows and the
        // image is cleared. Only row 0 gets this check.
        if (position == 0 && mapInfo.getStart_time() == 0) {
            holder.no_map.setVisibility(View.VISIBLE);
            holder.iv_map.setImageBitmap(null);

        } else {
            ArrayList<Integer> pathInfo = mapInfo.getData();
            long start_time = mapInfo.getStart_time();

            String data = fmt.format(new Date(start_time * 1000L));
            holder.map_time.setText(data);

            // When the data list is null or empty this bind changes neither the image nor the
            // placeholder.
            if (pathInfo != null && pathInfo.size() > 0) {
                int absX = mapInfo.getAbsX();
                int absY = mapInfo.getAbsY();
                this.x = absX;
                this.y = absY;

                int rowWid = mapInfo.getRowWid();
                Point centerP = mapInfo.getCenterP();

                holder.no_map.setVisibility(View.GONE);

                // A new ARGB_8888 bitmap of 4 bytes per pixel is made on every bind, e.g. 1080 ×
                // 900 px takes 3,888,000 bytes.
                Bitmap bitmap = Bitmap.createBitmap(screenWidth, ivHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);

                // The translate puts cell centerP at the bitmap's middle: with screenWidth 1080,
                // ivHeight 900 and centerP (10, 20) it moves by (540 − 60, 450 − 120) = (480,
                // 330).
                canvas.translate(screenWidth / 2 - centerP.x * space, ivHeight / 2 - centerP.y * space);
                // The map is then drawn at half size around that same centre cell, so it stays
                // centred.
                canvas.scale(0.5f, 0.5f, centerP.x * space, centerP.y * space);

                if (pathInfo != null && pathInfo.size() > 0) {
                    MyLog.e(TAG, "fsdfsdfdsf:" + screenWidth / 2 + "," + ivHeight / 2 + "," + centerP.x + "," + centerP.y);
                    // data is run-length encoded as (type, count) pairs, laid out row by row
                    int count1 = pathInfo.size();
                    // Pairs are read two at a time, so the list must have even length or get(x +
                    // 1) throws. The loop index x shadows the cursor field, which is why the
                    // cursor is reached as this.x below.
                    for (int x = 0; x < count1; x += 2) {
                        int type = pathInfo.get(x);
                        int count2 = pathInfo.get(x + 1);
                        // Only types 2 and 3 pick a paint; another type keeps the previous paint
                        // but is never drawn.
                        if (type == 2) {
                            paint = brPaint;
                        } else if (type == 3) {
                            paint = drPaint;
                        }
                        for (int i = 0; i < count2; i++) {
                            // After rowWid cells the cursor wraps: with rowWid 3 and a pair (2,
                            // 4), cells go to x = absX..absX+2 on row absY, then the fourth to x =
                            // absX on row absY − 1.
                            if (count >= rowWid) {
                                --y;
                                count = 0;
                                this.x = absX;

                            }
                            if (type == 2 || type == 3) {
                                // y is negated so that decreasing row numbers land lower on the
                                // canvas.
                                canvas.drawPoint(this.x * space, -(this.y * space), paint);
                                canvas.save();

                            }
                            this.x++;
                            count++;
                        }
                    }
                    // The cursor fields persist across binds, so they are reset here for the next
                    // map.
                    count = 0;
                    x = absX;
                    y = absY;
                }
                holder.iv_map.setImageBitmap(bitmap);
            }
        }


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

    public void setOnClickListener(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView map_title;
        TextView map_time;
        TextView no_map;
        TextView del_btn;
        TextView use_btn;
        ImageView iv_map;
        int ivWid;
        int ivHei;

        MyViewHolder(View itemView) {
            super(itemView);
            map_title = (TextView) itemView.findViewById(R.id.map_title);
            map_time = (TextView) itemView.findViewById(R.id.map_time);
            no_map = (TextView) itemView.findViewById(R.id.no_map);
            del_btn = (TextView) itemView.findViewById(R.id.del_btn);
            use_btn = (TextView) itemView.findViewById(R.id.use_btn);
            iv_map = (ImageView) itemView.findViewById(R.id.iv_map);
            ivWid = iv_map.getWidth();
            ivHei = iv_map.getHeight();

        }
    }


    public interface OnClickListener {
        void onDelBtnClick(int position);

        void onUseBtnClick(int position);
    }


    /**
     * Drawing cursor shared by all binds: x and y are the current cell, count the cells placed in
     * the current row.
     */
    private int x, y, count;

}
