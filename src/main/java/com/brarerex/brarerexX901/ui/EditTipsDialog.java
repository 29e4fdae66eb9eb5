/*
 * Dialog that shows the given layout centred, narrowed by marginLeftRight, shortened by
 * marginTopBottom only when that margin is non-zero, and offset vertically by a fifth of the
 * width.
 */
package com.brarerex.brarerexX901.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class EditTipsDialog extends Dialog {

    public EditTipsDialog(int width,int height,Context context,int marginLeftRight,int marginTopBottom,View layout,int style){
        super(context,style);
        this.setContentView(layout);
        Window window=this.getWindow();
        WindowManager.LayoutParams lp=window.getAttributes();
        lp.width = width-marginLeftRight;
        if (marginTopBottom != 0){
            lp.height = height - marginTopBottom;
        }
        lp.y = (int) (width*0.2);
        lp.gravity= Gravity.CENTER;
        window.setAttributes(lp);
    }
}
