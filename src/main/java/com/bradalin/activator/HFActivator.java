/*
 * Starts a multicast SmartLink broadcast of the SSID and password on the main thread, and stops it
 * when asked. The linker is taken from getInstance and kept in a field so that stopSmartConfig can
 * reach it. The listener it registers only logs link, completion and timeout events.
 */
package com.bradalin.activator;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.ACDeviceActivator;
import com.hiflying.smartlink.OnSmartLinkListener;
import com.hiflying.smartlink.SmartLinkedModule;
import com.hiflying.smartlink.v7.MulticastSmartLinker;

public class HFActivator extends ACDeviceActivator {
  private MulticastSmartLinker smartLinker;

  @Override
  public void startSmartConfig(final String ssid, final String password, int timeout) {
    Handler uiHandle = new Handler(Looper.getMainLooper());
    uiHandle.post(new Runnable() {
      @Override
      public void run() {
        try {
          smartLinker = MulticastSmartLinker.getInstance();
          // Note the argument order: password first, then SSID. The listener is attached only
          // after start returns.
          smartLinker.start(AC.context, password, ssid);
          smartLinker.setOnSmartLinkListener(new OnSmartLinkListener() {
            @Override
            public void onLinked(SmartLinkedModule module) {
              Log.d("ACDeviceActivator", "onLinked ip:" + module.getIp() + ", MAC:" + module.getMac());
            }

            @Override
            public void onCompleted() {
              Log.d("ACDeviceActivator", "onCompleted");
            }

            @Override
            public void onTimeOut() {
              Log.d("ACDeviceActivator", "onTimeOut");
            }
          });
        } catch (Exception e) {
          // Any failure from getInstance, start or the listener setup is only printed, and the
          // caller gets no signal.
          e.printStackTrace();
        }
      }
    });
  }

  @Override
  public void stopSmartConfig() {
    super.stopSmartConfig();
    if (smartLinker != null) {
      // The listener is detached before stop, so no more events reach this activator's logging.
      smartLinker.setOnSmartLinkListener(null);
      smartLinker.stop();
    }
  }
}
