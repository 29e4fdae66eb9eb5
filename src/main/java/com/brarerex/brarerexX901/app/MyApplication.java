/*
 * Sets up process-wide state when the app starts. It calls AC.init and AC.setRegional, picks a
 * regional service name in Constants, starts logcat capture, loads a shared light typeface and
 * sizes the Glide bitmap pool. Later trim-memory callbacks are handed to that pool. The static
 * instance is set only in onCreate, so getInstance returns null before then.
 */
package com.brarerex.brarerexX901.app;

import android.content.Context;
import android.graphics.Typeface;

import androidx.multidex.MultiDexApplication;

import com.bradalin.cloudservice.AC;
import com.glidebitmappool.GlideBitmapPool;
import com.brarerex.brarerexX901.logUtils.LogcatHelper;
import com.brarerex.brarerexX901.utils.BitmapUtils;
import com.brarerex.brarerexX901.utils.Constants;

/**
 * 类名：MyApplication
 * 功能：主要实现了全局资源获取
 */

public class MyApplication extends MultiDexApplication {
  private static MyApplication instance;
  private final String TAG = MyApplication.class.getSimpleName();
  /**
   * Loaded once in onCreate and read through getInstance().tf_light; it is null until onCreate
   * runs.
   */
  public Typeface tf_light;

  @Override
  public void onCreate() {
    super.onCreate();
    AC.init(this, "YOUR_MAJOR_DOMAIN", 0L);
    AC.setRegional(1);
    Constants.setRegional_Service_Name(3);
    LogcatHelper.getInstance(this).start();
    // The cast holds because the application context of an app is its Application object, which
    // here is this class.
    instance = (MyApplication) getApplicationContext();
    tf_light = Typeface.createFromAsset(getAssets(), "fonts/SourceHanSansCNLight.ttf");
    // The pool cap is 10 * 1024 * 1024 = 10,485,760 bytes.
    GlideBitmapPool.initialize(10 * 1024 * 1024);
    BitmapUtils.putBitmapMemory();

  }

  public static MyApplication getInstance() {
    return instance;
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
    LogcatHelper.getInstance(this).stop();

  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // The pool is cleared first, so it is emptied at every trim level before trimMemory is
    // applied.
    GlideBitmapPool.clearMemory();
    GlideBitmapPool.trimMemory(level);
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);

  }
}
