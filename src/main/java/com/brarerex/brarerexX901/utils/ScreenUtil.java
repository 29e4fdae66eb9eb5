/*
 * Returns the default display's width in pixels, read through the window manager into a new
 * DisplayMetrics; the value follows the current orientation, so it changes when the screen
 * rotates.
 */
package com.brarerex.brarerexX901.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenUtil {
    /*
     * 获取手机屏幕的宽度
     * */
    public static int getScreenWidth(Context context){
        //1：获取窗口管理器
        WindowManager manager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        //2：新建一个DisplayMetrics对象，用来存储屏幕信息
        DisplayMetrics metrics = new DisplayMetrics();
        //3:获取默认的显示屏上的metrics数据
        manager.getDefaultDisplay().getMetrics(metrics);
        //4:取屏幕宽度
        int widthPixels = metrics.widthPixels;
        return widthPixels;
    }
}
