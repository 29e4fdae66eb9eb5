/*
 * Starts a multicast SmartLink broadcast of the SSID and password with mix type 1 on the main
 * thread, and stops it when asked. The linker from getInstance is kept in a field for
 * stopSmartConfig. The listener it registers only logs events.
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

public class HFV3Activator extends ACDeviceActivator {
  private MulticastSmartLinker smartLinker;

  @Override
  public void startSmartConfig(final String ssid, final String password, int timeout) {
    Handler uiHandle = new Handler(Looper.getMainLooper());
    uiHandle.post(new Runnable() {
      @Override
      public void run() {
        try {
          smartLinker = MulticastSmartLinker.getInstance();
          // Mix type 1 is set on the object from getInstance before start, so it applies to this
          // broadcast.
          smartLinker.setMixType(1);
          // Note the argument order: password first, then SSID.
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
          // Any failure in the setup is only printed, and the caller gets no signal.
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
