/*
 * Static helpers for a map screen: unit conversions between px, dp and sp, builders that create
 * icons and a label and pin them inside a RelativeLayout, and factories for the Paint objects used
 * to draw the map. The builders size every view in dp through dip2px, then place it with
 * RelativeLayout rules that point at fixed sibling ids. The corner stacks built by initRightZoom
 * and initLeftZoom are the anchors that initBottomZoom's row lines up against, so all of these
 * views have to share one parent layout. Each paint factory returns a new Paint on every call. The
 * two map builders at the end wrap getMapPaint to give 32 paints keyed by number, one set from
 * each of two colour resource groups.
 */
package com.brarerex.brarerexX901.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brarerex.brarerexX901.R;

import java.util.HashMap;

public class DisplayUtil {
    /**
     * Divides by the display density and adds 0.5 before the int cast, so positive results round
     * to the nearest dp: 83px at density 2.75 is 30.18, plus 0.5 is 30.68, which casts to 30.
     */
    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Every size and margin in the builders below goes through here, so they scale with screen
     * density: 30dp at density 2.75 is 82.5, plus 0.5 is 83.0, which casts to 83.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * scaledDensity includes the user's font-size setting, so the same pixel count can give a
     * different sp value on the same device after that setting changes.
     */
    public static int px2sp(Context context, float pxValue) {
        float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }

    /**
     * Rounds the same way as dip2px: 15sp at a scaledDensity of 3.0 is 45.0, plus 0.5 is 45.5,
     * which casts to 45.
     */
    public static int sp2px(Context context, float spValue) {
        float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * Holds the label from the latest setTextCount call; each call replaces it with a new view.
     */
    private static TextView textView;

    /**
     * Builds an 80x30dp label box at 80% opacity, adds it to the given layout and pins it 20dp
     * from the top and 25dp from the left; the caller fills in the text through the returned view.
     */
    public static TextView setTextCount(Context context, RelativeLayout fl_map) {
        textView = new TextView(context);
        textView.setTextColor(Color.BLACK);
        textView.setGravity(Gravity.CENTER);
        textView.setBackground(ContextCompat.getDrawable(context,R.drawable.text_style));
        // setTextSize(float) takes sp, so the text follows the user's font scale while the box
        // stays fixed in dp.
        textView.setTextSize(15f);
        textView.setAlpha(0.8f);
        RelativeLayout.LayoutParams layoutParams_View = new RelativeLayout.LayoutParams(dip2px(context, 80f), dip2px(context, 30f));
        // The view is added with default params first; the setLayoutParams call below replaces
        // them and requests a new layout, so the rules still take effect.
        fl_map.addView(textView);
        layoutParams_View.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams_View.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams_View.topMargin = dip2px(context, 20f);
        layoutParams_View.leftMargin = dip2px(context, 25f);
        textView.setLayoutParams(layoutParams_View);
        return textView;
    }

    /**设置电量图标*/
    public static void setBatteryImage(int battery,ImageView iv_battery_pic){
        // Four bands: 6 and below (negative values included), 7 to 34, 35 to 74, and 75 and up;
        // for example, 35 fails the first two tests and shows battery3.
        if(battery<=6){
           iv_battery_pic.setImageResource(R.drawable.battery1);
        }else if(battery<35){
           iv_battery_pic.setImageResource(R.drawable.battery2);
        }else if(battery<75){
           iv_battery_pic.setImageResource(R.drawable.battery3);
        }else if(battery>=75){
           iv_battery_pic.setImageResource(R.drawable.battery4);
        }
    }

    /**
     * 播放gif*/
    public static void setGifShow(Context context,Integer image,ImageView imageView){
        //使用Glide可以播放gif也可以播放普通图片，所以使用Glide加载gif
        Glide.with(context)
                .load(image)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(imageView);
    }

    /**
     * 右侧缩放按钮*/
    public static ImageView initRightZoom(Context context, RelativeLayout fl_map, int zoomid) {
        // No image is set here; the caller supplies the drawable for this corner icon through the
        // returned view.
        ImageView zoomin = new ImageView(context);
        zoomin.setId(zoomid);
        RelativeLayout.LayoutParams layoutParams_ImageView = new RelativeLayout.LayoutParams(dip2px(context, 30f), dip2px(context, 30f));
        fl_map.addView(zoomin);
        layoutParams_ImageView.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Stacks upward from the bottom-right corner: battery at the bottom, clock above battery,
        // virtual wall above clock. Any other id gets only ALIGN_PARENT_RIGHT, so it sits at the
        // top-right.
        if(zoomid==R.id.image_battery){
            layoutParams_ImageView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }else if(zoomid==R.id.image_clock){
            layoutParams_ImageView.addRule(RelativeLayout.ABOVE,R.id.image_battery);
        }else if(zoomid==R.id.image_virtualwall){
            layoutParams_ImageView.addRule(RelativeLayout.ABOVE,R.id.image_clock);
        }
        // The 20dp bottom margin is both the gap from the bottom edge and the gap between stacked
        // icons; the right margin keeps the column 25dp in from the edge.
        layoutParams_ImageView.bottomMargin = dip2px(context, 20f);
        layoutParams_ImageView.rightMargin = dip2px(context, 25f);
        zoomin.setLayoutParams(layoutParams_ImageView);
        return zoomin;
    }

    /**
     * 左侧缩放按钮*/
    public static ImageView initLeftZoom(Context context, RelativeLayout fl_map,int zoomid,int imageid) {
        ImageView zoomin = new ImageView(context);
        zoomin.setId(zoomid);
        zoomin.setImageResource(imageid);
        RelativeLayout.LayoutParams layoutParams_ImageView = new RelativeLayout.LayoutParams(dip2px(context, 30f), dip2px(context, 30f));
        fl_map.addView(zoomin);
        layoutParams_ImageView.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Left-hand column: the control icon sits at the bottom-left and the along icon stacks
        // above it. Other ids sit at the top-left.
        if (zoomid == R.id.image_control) {
            layoutParams_ImageView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else if(zoomid==R.id.image_along){
            layoutParams_ImageView.addRule(RelativeLayout.ABOVE,R.id.image_control);
        }
        layoutParams_ImageView.bottomMargin = dip2px(context, 20f);
        layoutParams_ImageView.leftMargin = dip2px(context, 25f);
        zoomin.setLayoutParams(layoutParams_ImageView);
        return zoomin;
    }

    /**
     * 底部功能按钮
     * */
    public static ImageView initBottomZoom(Context context,RelativeLayout fl_map,int buttonid,int image) {
        ImageView zoomin = new ImageView(context);
        zoomin.setId(buttonid);
        zoomin.setImageResource(image);
        RelativeLayout.LayoutParams layoutParams_ImageView = new RelativeLayout.LayoutParams(dip2px(context, 30f), dip2px(context, 30f));
        fl_map.addView(zoomin);
        // Every bottom button shares the bottom edge and its 20dp margin; the id decides which
        // corner icon it chains from. An id that matches no branch gets no horizontal rule and
        // sits at the bottom-left.
        layoutParams_ImageView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams_ImageView.bottomMargin = dip2px(context, 20f);
        //底部偏右两个图标
        if(buttonid==R.id.image_save){
            // save sits left of the battery icon from initRightZoom with a 40dp gap, and forbidden
            // sits left of save with a 15dp gap, so the row grows leftward from the right corner.
            layoutParams_ImageView.addRule(RelativeLayout.LEFT_OF,R.id.image_battery);
            layoutParams_ImageView.rightMargin = dip2px(context, 40f);
        }else if(buttonid==R.id.image_forbidden){
            layoutParams_ImageView.addRule(RelativeLayout.LEFT_OF,R.id.image_save);
            layoutParams_ImageView.rightMargin = dip2px(context, 15f);
        }
        //底部偏左两个图标
        if(buttonid==R.id.image_exit){
            // Mirror of the right side: exit sits 40dp right of the control icon from
            // initLeftZoom, and virtual sits 15dp right of exit.
            layoutParams_ImageView.addRule(RelativeLayout.RIGHT_OF,R.id.image_control);
            layoutParams_ImageView.leftMargin = dip2px(context, 40f);
        }else if(buttonid==R.id.image_virtual){
            layoutParams_ImageView.addRule(RelativeLayout.RIGHT_OF,R.id.image_exit);
            layoutParams_ImageView.leftMargin = dip2px(context, 15f);

        }
        zoomin.setLayoutParams(layoutParams_ImageView);
        return zoomin;
    }

    /**地图画笔*/
    public static Paint getMapPaint(int color){
        // Map cells are plain pixels whose colour tells the room (the views read it back on a
        // tap); new Paint() antialiases from Android 15 on, so it is switched off here.
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(false);
        mPaint.setColor(color);
        return mPaint;
    }

    /**画路线*/
    public static Paint getRoadPaint(int color){
        // STROKE style with round line ends. The width stays at the Paint default of 0, which
        // draws a one-pixel hairline whatever the canvas scale.
        Paint mPaint = new Paint();
        mPaint.setColor(color);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        return mPaint;
    }

    /**画机器人*/
    public static Paint getHostPaint(int color){
        // The style stays at the default FILL, so circles and rects drawn with it come out solid;
        // the 5px width applies to lines and points.
        Paint mPaint = new Paint();
        mPaint.setColor(color);
        mPaint.setStrokeWidth(5);
        mPaint.setAntiAlias(true);
        return mPaint;
    }


    /**禁区画笔*/
    public static Paint getFbdPaint(){
        Paint mPaint = new Paint();
        // Color.parseColor reads eight hex digits as alpha followed by red, green and blue, so
        // this fill is partly transparent and the map underneath shows through.
        mPaint.setColor(Color.parseColor("#7fef7e1c"));
        mPaint.setStrokeWidth(1);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        return mPaint;
    }


    /**扫地区画笔*/
    public static Paint getFbdPaints(){
        Paint mPaint = new Paint();
        // Same translucent fill setup as getFbdPaint; only the colour differs.
        mPaint.setColor(Color.parseColor("#7ffff000"));
        mPaint.setStrokeWidth(1);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        return mPaint;
    }

    /**沃虎墙画笔*/
    public static Paint getWhgPaint(){
        Paint mPaint = new Paint();
        // Same translucent fill setup as getFbdPaint, in its own colour.
        mPaint.setColor(Color.parseColor("#7fe40082"));
        mPaint.setStrokeWidth(1);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        return mPaint;
    }

    /**
     * 画区域的画笔*/
    public static Paint getFbdStrokePaint(int color) {
        // Outline counterpart to the fill paints: a 1px stroke in the caller's colour, with round
        // caps, antialiasing and dithering.
        Paint pathPaint = new Paint();
        pathPaint.setColor(color);
        pathPaint.setStrokeWidth(1);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setAntiAlias(true);
        pathPaint.setDither(true);
        return pathPaint;
    }


    /**
     * 设置APguide界面图片*/
    public static void setApGuideStep(ImageView iv_ap_step_one, ImageView iv_ap_step_two, Drawable drawableOne, Drawable drawableTwo) {
        // Both drawables are applied as given; passing null clears that image.
        iv_ap_step_one.setImageDrawable(drawableOne);
        iv_ap_step_two.setImageDrawable(drawableTwo);
    }
    /**
     * 获取32个区域高亮地图画笔*/
    public static HashMap<Integer,Paint> getdrPainthm(final Context context){
        // Builds a new map on every call. Keys run from 1 to 32, so get(0) or any key above 32
        // returns null. Every paint comes from getMapPaint, so cells drawn with them keep their
        // exact colours, with no antialiased edges.
        HashMap<Integer,Paint> hm=new HashMap<Integer,Paint>();
        // Resources.getColor(int) resolves the colour without a theme; pt_1 through pt_32 map to
        // keys of the same number.
        Paint mPaint1 = getMapPaint(context.getResources().getColor(R.color.pt_1));
        Paint mPaint2 = getMapPaint(context.getResources().getColor(R.color.pt_2));
        Paint mPaint3 = getMapPaint(context.getResources().getColor(R.color.pt_3));
        Paint mPaint4 = getMapPaint(context.getResources().getColor(R.color.pt_4));
        Paint mPaint5 = getMapPaint(context.getResources().getColor(R.color.pt_5));
        Paint mPaint6 = getMapPaint(context.getResources().getColor(R.color.pt_6));
        Paint mPaint7 = getMapPaint(context.getResources().getColor(R.color.pt_7));
        Paint mPaint8 = getMapPaint(context.getResources().getColor(R.color.pt_8));
        Paint mPaint9 = getMapPaint(context.getResources().getColor(R.color.pt_9));
        Paint mPaint10 = getMapPaint(context.getResources().getColor(R.color.pt_10));
        Paint mPaint11= getMapPaint(context.getResources().getColor(R.color.pt_11));
        Paint mPaint12 = getMapPaint(context.getResources().getColor(R.color.pt_12));
        Paint mPaint13 = getMapPaint(context.getResources().getColor(R.color.pt_13));
        Paint mPaint14 = getMapPaint(context.getResources().getColor(R.color.pt_14));
        Paint mPaint15 = getMapPaint(context.getResources().getColor(R.color.pt_15));
        Paint mPaint16 = getMapPaint(context.getResources().getColor(R.color.pt_16));
        Paint mPaint17= getMapPaint(context.getResources().getColor(R.color.pt_17));
        Paint mPaint18 = getMapPaint(context.getResources().getColor(R.color.pt_18));
        Paint mPaint19 = getMapPaint(context.getResources().getColor(R.color.pt_19));
        Paint mPaint20 = getMapPaint(context.getResources().getColor(R.color.pt_20));
        Paint mPaint21 = getMapPaint(context.getResources().getColor(R.color.pt_21));
        Paint mPaint22 = getMapPaint(context.getResources().getColor(R.color.pt_22));
        Paint mPaint23= getMapPaint(context.getResources().getColor(R.color.pt_23));
        Paint mPaint24 = getMapPaint(context.getResources().getColor(R.color.pt_24));
        Paint mPaint25 = getMapPaint(context.getResources().getColor(R.color.pt_25));
        Paint mPaint26 = getMapPaint(context.getResources().getColor(R.color.pt_26));
        Paint mPaint27 = getMapPaint(context.getResources().getColor(R.color.pt_27));
        Paint mPaint28 = getMapPaint(context.getResources().getColor(R.color.pt_28));
        Paint mPaint29= getMapPaint(context.getResources().getColor(R.color.pt_29));
        Paint mPaint30 = getMapPaint(context.getResources().getColor(R.color.pt_30));
        Paint mPaint31 = getMapPaint(context.getResources().getColor(R.color.pt_31));
        Paint mPaint32 = getMapPaint(context.getResources().getColor(R.color.pt_32));
        // Keys are autoboxed Integers, so lookups must use the same 1-based number.
        hm.put(1,mPaint1);
        hm.put(2,mPaint2);
        hm.put(3,mPaint3);
        hm.put(4,mPaint4);
        hm.put(5,mPaint5);
        hm.put(6,mPaint6);
        hm.put(7,mPaint7);
        hm.put(8,mPaint8);
        hm.put(9,mPaint9);
        hm.put(10,mPaint10);
        hm.put(11,mPaint11);
        hm.put(12,mPaint12);
        hm.put(13,mPaint13);
        hm.put(14,mPaint14);
        hm.put(15,mPaint15);
        hm.put(16,mPaint16);
        hm.put(17,mPaint17);
        hm.put(18,mPaint18);
        hm.put(19,mPaint19);
        hm.put(20,mPaint20);
        hm.put(21,mPaint21);
        hm.put(22,mPaint22);
        hm.put(23,mPaint23);
        hm.put(24,mPaint24);
        hm.put(25,mPaint25);
        hm.put(26,mPaint26);
        hm.put(27,mPaint27);
        hm.put(28,mPaint28);
        hm.put(29,mPaint29);
        hm.put(30,mPaint30);
        hm.put(31,mPaint31);
        hm.put(32,mPaint32);
        return hm;
    }
    /**
     * 获取32个区域背景色地图画笔*/
    public static HashMap<Integer,Paint> getPainthms(final Context context){
        // Same key layout as getdrPainthm, but built from the pt_Ns colour set, so a region can
        // switch between the two maps using the same key.
        HashMap<Integer,Paint> hm=new HashMap<Integer,Paint>();
        Paint mPaint1 = getMapPaint(context.getResources().getColor(R.color.pt_1s));
        Paint mPaint2 = getMapPaint(context.getResources().getColor(R.color.pt_2s));
        Paint mPaint3 = getMapPaint(context.getResources().getColor(R.color.pt_3s));
        Paint mPaint4 = getMapPaint(context.getResources().getColor(R.color.pt_4s));
        Paint mPaint5 = getMapPaint(context.getResources().getColor(R.color.pt_5s));
        Paint mPaint6 = getMapPaint(context.getResources().getColor(R.color.pt_6s));
        Paint mPaint7 = getMapPaint(context.getResources().getColor(R.color.pt_7s));
        Paint mPaint8 = getMapPaint(context.getResources().getColor(R.color.pt_8s));
        Paint mPaint9 = getMapPaint(context.getResources().getColor(R.color.pt_9s));
        Paint mPaint10 = getMapPaint(context.getResources().getColor(R.color.pt_10s));
        Paint mPaint11= getMapPaint(context.getResources().getColor(R.color.pt_11s));
        Paint mPaint12 = getMapPaint(context.getResources().getColor(R.color.pt_12s));
        Paint mPaint13 = getMapPaint(context.getResources().getColor(R.color.pt_13s));
        Paint mPaint14 = getMapPaint(context.getResources().getColor(R.color.pt_14s));
        Paint mPaint15 = getMapPaint(context.getResources().getColor(R.color.pt_15s));
        Paint mPaint16 = getMapPaint(context.getResources().getColor(R.color.pt_16s));
        Paint mPaint17= getMapPaint(context.getResources().getColor(R.color.pt_17s));
        Paint mPaint18 = getMapPaint(context.getResources().getColor(R.color.pt_18s));
        Paint mPaint19 = getMapPaint(context.getResources().getColor(R.color.pt_19s));
        Paint mPaint20 = getMapPaint(context.getResources().getColor(R.color.pt_20s));
        Paint mPaint21 = getMapPaint(context.getResources().getColor(R.color.pt_21s));
        Paint mPaint22 = getMapPaint(context.getResources().getColor(R.color.pt_22s));
        Paint mPaint23= getMapPaint(context.getResources().getColor(R.color.pt_23s));
        Paint mPaint24 = getMapPaint(context.getResources().getColor(R.color.pt_24s));
        Paint mPaint25 = getMapPaint(context.getResources().getColor(R.color.pt_25s));
        Paint mPaint26 = getMapPaint(context.getResources().getColor(R.color.pt_26s));
        Paint mPaint27 = getMapPaint(context.getResources().getColor(R.color.pt_27s));
        Paint mPaint28 = getMapPaint(context.getResources().getColor(R.color.pt_28s));
        Paint mPaint29= getMapPaint(context.getResources().getColor(R.color.pt_29s));
        Paint mPaint30 = getMapPaint(context.getResources().getColor(R.color.pt_30s));
        Paint mPaint31 = getMapPaint(context.getResources().getColor(R.color.pt_31s));
        Paint mPaint32 = getMapPaint(context.getResources().getColor(R.color.pt_32s));
        hm.put(1,mPaint1);
        hm.put(2,mPaint2);
        hm.put(3,mPaint3);
        hm.put(4,mPaint4);
        hm.put(5,mPaint5);
        hm.put(6,mPaint6);
        hm.put(7,mPaint7);
        hm.put(8,mPaint8);
        hm.put(9,mPaint9);
        hm.put(10,mPaint10);
        hm.put(11,mPaint11);
        hm.put(12,mPaint12);
        hm.put(13,mPaint13);
        hm.put(14,mPaint14);
        hm.put(15,mPaint15);
        hm.put(16,mPaint16);
        hm.put(17,mPaint17);
        hm.put(18,mPaint18);
        hm.put(19,mPaint19);
        hm.put(20,mPaint20);
        hm.put(21,mPaint21);
        hm.put(22,mPaint22);
        hm.put(23,mPaint23);
        hm.put(24,mPaint24);
        hm.put(25,mPaint25);
        hm.put(26,mPaint26);
        hm.put(27,mPaint27);
        hm.put(28,mPaint28);
        hm.put(29,mPaint29);
        hm.put(30,mPaint30);
        hm.put(31,mPaint31);
        hm.put(32,mPaint32);
        return hm;
    }

}
