package com.brarerex.brarerexX901.ui;

import android.content.Context;

/**
 * Live map shown by MapFragment. It draws the pushed real-time path the same way as
 * CanvasView600.
 */
public class MyCanvasView extends CanvasView600 {

    public MyCanvasView(Context context, long deviceId, String physicalDeviceId, String subdomain) {
        super(context, deviceId, physicalDeviceId, subdomain);
    }
}
