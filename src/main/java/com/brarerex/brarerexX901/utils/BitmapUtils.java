package com.brarerex.brarerexX901.utils;

import android.graphics.Bitmap;

import com.glidebitmappool.GlideBitmapPool;

/**
 * The 1500 x 1500 map bitmap the map views draw into, taken from the bitmap pool.
 */
public class BitmapUtils {
    /**
     * Both methods must use the same size and config, or getBitmap never gets back the bitmap put
     * at start-up.
     */
    private static final int MAP_SIZE = 1500;

    /**
     * Puts one map-sized bitmap into the pool at start-up, so the first map screen reuses it
     * instead of allocating. The pool must be initialized first.
     */
    public static void putBitmapMemory() {
        GlideBitmapPool.putBitmap(Bitmap.createBitmap(MAP_SIZE, MAP_SIZE, Bitmap.Config.ARGB_8888));
    }

    /**
     * A mutable map-sized bitmap, from the pool when it holds one.
     */
    public static Bitmap getBitmap() {
        return GlideBitmapPool.getBitmap(MAP_SIZE, MAP_SIZE, Bitmap.Config.ARGB_8888);
    }
}
