/*
 * Provisions a device through the Realtek SimpleConfig native library. The constructor initialises
 * the library and installs a main-thread handler for its messages, startSmartConfig sends on a
 * worker thread in two timed phases, and stopSmartConfig shuts the library down. TimesupFlag_cfg
 * is the shared state: the handler, the worker loops, stopIfRunning and stopSmartConfig all read
 * or set it, and the worker stops waiting once it is true. stopIfRunning checks and sets the flag
 * under the instance lock, which stopSmartConfig also takes.
 */
package com.bradalin.activator;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.ACDeviceActivator;
import com.realtek.simpleconfiglib.SCLibrary;

public class RealtekActivator extends ACDeviceActivator {
  private SCLibrary SCLib = new SCLibrary();
  /**
   * Volatile because the worker thread polls it while the main-thread handler and the stop calls
   * set it.
   */
  private volatile boolean TimesupFlag_cfg;

  static {
    // Loaded once when the class is first used, so the native SCLibrary methods are callable from
    // any instance.
    System.loadLibrary("simpleconfiglib");
  }

  public RealtekActivator() {
    SCLib.rtk_sc_init();
    SCLib.WifiInit(AC.context);
    // Library messages arrive on the main looper. Codes 0 and -1 both stop sending, and only 0
    // also marks the time as up, which ends the worker's wait.
    SCLib.TreadMsgHandler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          case 1:
            Log.d("ACDeviceActivator", "DiscoverACK");
            break;
          case 3:
            Log.d("ACDeviceActivator", "Del Profile ACK");
            break;
          case -2:
            Log.d("ACDeviceActivator", "Discovery timeout.");
            break;
          case 4:
            Log.d("ACDeviceActivator", "Rename Device ACK");
            break;
          case 0:
            // configuration time is up
            SCLib.rtk_sc_stop();
            TimesupFlag_cfg = true;
            break;
          case -1:
            SCLib.rtk_sc_stop();
            break;
        }
      }
    };
  }

  /**
   * Sets send intervals for this phone. Some Samsung, Xiaomi and Sony models get a shorter packet
   * interval. After that, a link faster than 78 (Mbps, per WifiInfo) sets both intervals for any
   * model. For example, a 150 Mbps link gives a packet interval of 15 even where a model rule set
   * 5.
   */
  private void exception_action() {
    if (Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
      if (Build.MODEL.equalsIgnoreCase("G9008")) {
        SCLibrary.PacketSendTimeIntervalMs = 10;
      } else if (Build.MODEL.contains("SM-G9208")) {
        SCLibrary.PacketSendTimeIntervalMs = 10;
      } else if (Build.MODEL.contains("N900")) {
        SCLibrary.PacketSendTimeIntervalMs = 5;

      } else if (Build.MODEL.contains("SM-N910U")) {
        SCLibrary.PacketSendTimeIntervalMs = 5;
      }
    } else // Add for Xioami Model MI-4W
    if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
      if (Build.MODEL.equalsIgnoreCase("MI 4W")) {
        SCLibrary.PacketSendTimeIntervalMs = 5;
      }
    } // Sony Xperia series
    else if (Build.MANUFACTURER.equalsIgnoreCase("Sony")) {
      if (Build.MODEL.indexOf("Xperia") > 0) {
        SCLibrary.PacketSendTimeIntervalMs = 5;
      }
    }
    WifiManager mWifiManager = (WifiManager) AC.context.getApplicationContext()
        .getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
    if (wifiInfo.getLinkSpeed() > 78) {
      SCLibrary.ProfileSendTimeIntervalMs = 100;
      SCLibrary.PacketSendTimeIntervalMs = 15;
    }
  }

  /**
   * Calls rtk_sc_stop only if nothing has marked the time up yet, then marks it. A stop already
   * made by the handler or by stopSmartConfig is therefore not repeated.
   */
  private synchronized void stopIfRunning() {
    if (!TimesupFlag_cfg) {
      SCLib.rtk_sc_stop();
    }
    TimesupFlag_cfg = true;
  }

  @Override
  public void startSmartConfig(final String ssid, final String password, final int timeout_ms) {
    new Thread(new Runnable() {

      @Override
      public void run() {
        int SleepUnit = 1000;
        int iTimesCount = 0;
        int MaxSetSCTimes__Count = 200;
        int iTotalTime_ms = timeout_ms;
        int PhaseTime_ms = 30000;
        // Phase one lasts at most 30 s and phase two gets the rest. With timeout_ms 60000, phase
        // one breaks at 30000. Phase two then loops while 30 - cnt >= 0, which is 31 sleeps, and
        // stops at about 61 s in total. With 20000, the first loop stops the send at 20000 and
        // phase two is skipped.
        int PhaseTime2_ms = iTotalTime_ms - PhaseTime_ms;
        int LANIP = SCLib.WifiGetIpInt();
        // Polls for the IP up to 200 more times without sleeping. If the phone still has no
        // address, nothing is started.
        while ((MaxSetSCTimes__Count > 0) && (0 == LANIP)) {
          LANIP = SCLib.WifiGetIpInt();
          MaxSetSCTimes__Count--;
        }
        if (0 == LANIP) {
          return;
        }
        SCLib.rtk_sc_reset();
        SCLib.rtk_sc_set_default_pin("");
        SCLib.rtk_sc_set_pin(null);
        SCLib.rtk_sc_set_ssid(ssid);
        SCLib.rtk_sc_set_password(password);
        SCLib.rtk_sc_set_ip(LANIP);
        SCLib.rtk_sc_build_profile();

        // These are the phase-one defaults. exception_action runs after them so its values take
        // effect.
        SCLibrary.ProfileSendTimeMillis = 120000;
        SCLibrary.ProfileSendTimeIntervalMs = 50;
        SCLibrary.PacketSendTimeIntervalMs = 0;
        SCLibrary.EachPacketSendCounts = 1;

        // Cleared just before start so that the wait loop below runs.
        TimesupFlag_cfg = false;

        exception_action();
        SCLib.rtk_sc_start();
        while (TimesupFlag_cfg == false) {
          try {
            iTimesCount += SleepUnit;
            Thread.sleep(SleepUnit);
            if (iTimesCount >= iTotalTime_ms) {
              stopIfRunning();
            } else if ((iTimesCount >= PhaseTime_ms)) {
              break;
            }

          } catch (InterruptedException e) {
            // An interrupt ends phase one early without stopping. Phase two then runs if the flag
            // is still false.
            break;
          }
        }
        // This is reached only after the 30 s break or an interrupt. Slower intervals are set for
        // the remaining time.
        if (TimesupFlag_cfg == false) {
          SCLibrary.ProfileSendTimeIntervalMs = 200;
          SCLibrary.PacketSendTimeIntervalMs = 10;
          SCLibrary.EachPacketSendCounts = 1;
          int Phase2SleecUnit = 1;
          int cnt = 0;
          do {
            try {
              Thread.sleep(1000);
              cnt += Phase2SleecUnit;
            } catch (InterruptedException e) {
              // An interrupt skips the rest of the wait but still stops the send below.
              break;
            }
          } while (((PhaseTime2_ms) / SleepUnit) - cnt >= 0);
          stopIfRunning();
        }
      }
    }).start();
  }

  @Override
  public void stopSmartConfig() {
    super.stopSmartConfig();
    // Takes the same lock as stopIfRunning. Unlike stopIfRunning, it always calls rtk_sc_stop and
    // then rtk_sc_exit.
    synchronized (this) {
      TimesupFlag_cfg = true;
      SCLib.rtk_sc_stop();
      SCLib.rtk_sc_exit();
    }
  }
}
