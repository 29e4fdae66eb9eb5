/*
 * Stand-in for com.glidebitmappool.GlideBitmapPool (the "GlideBitmapPool" library, not served by
 * any registry). Only the members this app calls.
 */
package com.glidebitmappool;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A pool of reusable bitmaps, capped at a size in bytes set by {@link #initialize(int)}.
 * <p>
 * getBitmap hands out a pooled bitmap of the same width, height and config, cleared to
 * transparent, or a new mutable one; putBitmap gives a bitmap back for reuse. When the pool grows
 * past its cap the least recently put bitmaps are recycled.
 */
public class GlideBitmapPool {

    /** Oldest first. */
    private static final LinkedList<Bitmap> sBitmaps = new LinkedList<>();
    private static int sMaxSize;
    private static int sCurrentSize;

    private GlideBitmapPool() {
    }

    public static synchronized void initialize(int maxSize) {
        sMaxSize = maxSize;
        evict(sMaxSize);
    }

    /**
     * Keeps a mutable bitmap for reuse; one that cannot be reused or is larger than the whole
     * pool is recycled.
     */
    public static synchronized void putBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        int size = bitmap.getAllocationByteCount();
        if (!bitmap.isMutable() || size > sMaxSize) {
            bitmap.recycle();
            return;
        }
        sBitmaps.addLast(bitmap);
        sCurrentSize += size;
        evict(sMaxSize);
    }

    /**
     * A mutable bitmap of this size and config, taken from the pool (cleared) or newly created.
     */
    public static synchronized Bitmap getBitmap(int width, int height, Bitmap.Config config) {
        Iterator<Bitmap> it = sBitmaps.descendingIterator();
        while (it.hasNext()) {
            Bitmap bitmap = it.next();
            if (bitmap.getWidth() == width && bitmap.getHeight() == height && bitmap.getConfig() == config) {
                it.remove();
                sCurrentSize -= bitmap.getAllocationByteCount();
                bitmap.eraseColor(Color.TRANSPARENT);
                return bitmap;
            }
        }
        return Bitmap.createBitmap(width, height, config);
    }

    public static synchronized void clearMemory() {
        evict(0);
    }

    /**
     * Empties the pool when the app goes to the background or worse, halves it when its UI is
     * hidden or memory runs critically low while running.
     */
    @SuppressWarnings("deprecation")
    public static synchronized void trimMemory(int level) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            evict(0);
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
                || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            evict(sMaxSize / 2);
        }
    }

    private static void evict(int targetSize) {
        while (sCurrentSize > targetSize && !sBitmaps.isEmpty()) {
            Bitmap bitmap = sBitmaps.removeFirst();
            sCurrentSize -= bitmap.getAllocationByteCount();
            bitmap.recycle();
        }
    }
}
