/*
 * Text view that applies the application's shared light typeface in each of its three
 * constructors.
 */
package com.brarerex.brarerexX901.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brarerex.brarerexX901.app.MyApplication;

public class LightTextView extends TextView {
    public LightTextView(Context context) {
        super(context);
        setTypeface();
    }

    public LightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface();
    }

    public LightTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface();
    }

    public void setTypeface() {
        // In the layout editor preview the application singleton is not used, so the default
        // typeface stays.
        if (!this.isInEditMode()) {
            this.setTypeface(MyApplication.getInstance().tf_light);
        }
    }
}
