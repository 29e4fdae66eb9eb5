package com.brarerex.brarerexX901.ui;

import android.content.Context;

/**
 * Live map of the 430 and x7 robot screens. It draws the pushed real-time path the same way as
 * CanvasView600 and posts TimeAreaInfo like it, which both host screens subscribe to.
 */
public class CanvasView extends CanvasView600 {

    public CanvasView(Context context, long deviceId, String physicalDeviceId, String subdomain) {
        // All drawing and event posting come from CanvasView600. This class adds nothing.
        super(context, deviceId, physicalDeviceId, subdomain);
    }
}
