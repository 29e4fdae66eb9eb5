package com.brarerex.brarerexX901.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class SelectDialog extends Dialog {

    private final String TAG = SelectDialog.class.getSimpleName();

    /**
     * @param style        1-底部 2-根据触摸位置
     */
    public SelectDialog(int screenWidth, int screenHeight, Context context, int x, int y, View view, int type, int style) {
        super(context, type);
        setContentView(view);
        Window win = getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        if (style == 1) {
            // Bottom style: 40% of the screen width wide. On a 1000 px wide screen that gives
            // width 400, x offset 100 and y offset 200. Both offsets also come from the width.
            params.width = (int) (screenWidth * 0.4);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            params.x = (int) (screenWidth * 0.1);
            params.y = (int) (screenWidth * 0.2);
        } else if (style == 2) {
            params.width = (int) (screenWidth * 0.2);
            params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            // Touch style: centers a dialog one fifth of the screen wide on the touch x. With
            // START and CENTER_VERTICAL, y is measured from the vertical middle, so the
            // touch y minus the half-height is used.
            params.x = x - params.width / 2;
            params.y = y - screenHeight / 2;
        }
        win.setAttributes(params);
    }
}
