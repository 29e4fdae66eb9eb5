/*
 * Starts a sniffer configuration with the given SSID and password on the main thread. The sniffer
 * is kept in a field so that stopSmartConfig can stop it.
 */
package com.bradalin.activator;

import android.os.Handler;
import android.os.Looper;

import com.bradalin.cloudservice.ACDeviceActivator;
import com.wukoon.api.Sniffer;

public class QCSnifferActivator extends ACDeviceActivator {
  private Sniffer sniffer;

  @Override
  public void startSmartConfig(final String ssid, final String password, int timeout) {
    Handler uiHandle = new Handler(Looper.getMainLooper());
    uiHandle.post(new Runnable() {
      @Override
      public void run() {
        sniffer = Sniffer.getInstance();
        sniffer.startSniffer(ssid, password);
      }
    });
  }

  @Override
  public void stopSmartConfig() {
    super.stopSmartConfig();
    // The field stays null until the posted start has run.
    if (sniffer != null) {
      sniffer.stopSniffer();
    }
  }
}
