/*
 * Sends Wi-Fi credentials to a device with an ESP Touch task built on a worker thread, and
 * stopSmartConfig interrupts the last task stored in the field.
 */
package com.bradalin.activator;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.ACDeviceActivator;
import com.bradalin.utils.NetworkUtils;
import com.espressif.iot.esptouch.EsptouchTask;

public class ESP8266Activator extends ACDeviceActivator {
  private EsptouchTask mEsptouchTask;

  @Override
  public void startSmartConfig(final String ssid, final String password, int timeout) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        mEsptouchTask = new EsptouchTask(ssid, NetworkUtils.getBSSID(AC.context), password, false, AC.context);
        // The call blocks this worker thread, not the caller of startSmartConfig.
        mEsptouchTask.executeForResults(0);
      }
    }).start();
  }

  @Override
  public void stopSmartConfig() {
    super.stopSmartConfig();
    if (mEsptouchTask != null) {
      mEsptouchTask.interrupt();
    }
  }
}
