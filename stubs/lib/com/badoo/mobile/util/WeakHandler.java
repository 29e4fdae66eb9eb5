/*
 * Stand-in for com.badoo.mobile.util.WeakHandler (the "android-weak-handler" library, not served by
 * any registry). Only the members this app calls.
 */
package com.badoo.mobile.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A Handler wrapper whose queued messages hold the Handler.Callback only weakly.
 * <p>
 * The callback is kept strongly by this object, so it lives as long as its owner (the activity or
 * view that holds the WeakHandler in a field). Messages in the looper's queue point at the inner
 * handler, which reaches the callback through a WeakReference: a pending or delayed message
 * therefore does not keep a finished owner alive, and once the owner is gone the message is dropped.
 */
public class WeakHandler {

    private final Handler.Callback mCallback;
    private final ExecHandler mExec;

    /**
     * Posts to the looper of the calling thread, as {@link Handler#Handler()} does.
     */
    public WeakHandler(Handler.Callback callback) {
        mCallback = callback;
        mExec = new ExecHandler(new WeakReference<>(callback));
    }

    public final boolean sendMessage(Message msg) {
        return mExec.sendMessage(msg);
    }

    public final boolean sendEmptyMessage(int what) {
        return mExec.sendEmptyMessage(what);
    }

    public final boolean sendEmptyMessageDelayed(int what, long delayMillis) {
        return mExec.sendEmptyMessageDelayed(what, delayMillis);
    }

    public final boolean sendMessageDelayed(Message msg, long delayMillis) {
        return mExec.sendMessageDelayed(msg, delayMillis);
    }

    public final void removeMessages(int what) {
        mExec.removeMessages(what);
    }

    private static class ExecHandler extends Handler {
        private final WeakReference<Handler.Callback> mCallback;

        @SuppressWarnings("deprecation")
        ExecHandler(WeakReference<Handler.Callback> callback) {
            super();
            mCallback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            Handler.Callback callback = mCallback.get();
            if (callback != null) {
                callback.handleMessage(msg);
            }
        }
    }
}
