/*
 * Builds and drives the Wi-Fi provisioning flows that put a device onto a network and then report
 * it for binding. A subclass chosen by the integer code passed to of() supplies startSmartConfig.
 * startAbleLink runs that smart config while a local search waits for the device. startApLink
 * instead sends the credentials through the device's own access point, waits for the phone to
 * rejoin the target network, then searches. Each flow sets the isAbleLink flag, which
 * stopSmartConfig clears. It also records begin and find events, with a masked password, through
 * AC.sEventManager.
 */
package com.bradalin.cloudservice;

import com.bradalin.activator.AI6060HActivator;
import com.bradalin.activator.BLActivator;
import com.bradalin.activator.ESP8266Activator;
import com.bradalin.activator.HFActivator;
import com.bradalin.activator.HFV3Activator;
import com.bradalin.activator.HFV8Activator;
import com.bradalin.activator.MXActivator;
import com.bradalin.activator.QCLTLinkActivator;
import com.bradalin.activator.QCSnifferActivator;
import com.bradalin.activator.RealtekActivator;
import com.bradalin.activator.XLWActivator;
import com.bradalin.service.ACDeviceBind;
import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACException;
import com.bradalin.service.ACWifiInfo;
import com.bradalin.service.Receiver;
import com.bradalin.utils.NetworkUtils;

import java.util.List;

import org.json.JSONException;

/**
 * Subclasses only have to implement startSmartConfig. Everything else here is shared by all chip
 * types.
 */
public abstract class ACDeviceActivator {

    public static final String TAG = "ACDeviceActivator";

    /**
     * Type codes accepted by of(). Any value not listed here makes of() return null.
     */
    public static final int AP = -2;
    public static final int HF = 1;
    public static final int MX = 2;
    public static final int MX_LEGACY = 3;
    public static final int QCSNIFFER = 4;
    public static final int QCLTLINK = 15;
    public static final int ESP8266 = 9;
    public static final int REALTEK = 10;
    public static final int AI6060H = 11;
    public static final int MILL = 12;
    public static final int BL = 13;
    public static final int HF_V3 = 16;
    public static final int HF_V8 = 17;


    /**
     * Set to true by both startAbleLink overloads and back to false only by stopSmartConfig.
     */
    private boolean isAbleLink = false;
    /**
     * Only the physicalDeviceId overload of startAbleLink assigns this. stopFind cancels it and
     * does nothing while it is still null.
     */
    private AbleLinkingFind ableFind;

    /**
     * Maps a type code to a new activator instance. For example, MILL gives an XLWActivator, and
     * an unknown code such as 5 falls to the default case and returns null.
     */
    public static ACDeviceActivator of(int type) {
        ACDeviceActivator start;
        switch (type) {
            case AP:
                // AP mode has no smart config, so this instance is meant for startApLink and
                // searchAvailableWifi; calling startAbleLink on it throws.
                start = new ACDeviceActivator() {
                    @Override
                    public void startSmartConfig(String SSID, String password, int timeout) {
                        throw new RuntimeException("ACDeviceActivator.AP does not support Ablelink");
                    }
                };
                break;
            case HF:
                start = new HFActivator();
                break;
            case MX:
                start = new MXActivator();
                break;
            case MX_LEGACY:
                start = new MXLegacyActivator();
                break;
            case QCSNIFFER:
                start = new QCSnifferActivator();
                break;
            case QCLTLINK:
                start = new QCLTLinkActivator();
                break;
            case ESP8266:
                start = new ESP8266Activator();
                break;
            case REALTEK:
                start = new RealtekActivator();
                break;
            case AI6060H:
                start = new AI6060HActivator();
                break;
            case MILL:
                start = new XLWActivator();
                break;
            case BL:
                start = new BLActivator();
                break;
            case HF_V3:
                start = new HFV3Activator();
                break;
            case HF_V8:
                start = new HFV8Activator();
                break;
            default:
                start = null;
        }
        return start;
    }

    /**
     * Reads the SSID through NetworkUtils using AC.context. startApLink polls this to see when the
     * phone is back on the target network.
     */
    public String getSSID() {
        return NetworkUtils.getSSID(AC.context);
    }

    public String getBssid() {
        return NetworkUtils.getBSSID(AC.context);
    }

    public boolean isAbleLink() {
        return isAbleLink;
    }

    /**
     * Accepts the first device that findLinkingDevice reports, with no ID filter. The find is
     * started before startSmartConfig, so on the AP instance the exception is thrown after the
     * find is already running and with isAbleLink left true.
     */
    public void startAbleLink(final String SSID, final String password, int timeout, final PayloadCallback<ACDeviceBind> callback) {
        isAbleLink = true;
        //开启监听找设备任务
        AC.deviceLocalManager.findLinkingDevice(timeout, 500, new PayloadCallback<ACDeviceFind>() {
            @Override
            public void success(ACDeviceFind payload) {
                // Count 1 records a successful find; the error path records 0 together with the
                // exception.
                AC.sEventManager.track(new FindDeviceEvent(SSID, password, 1));
                callback.success(new ACDeviceBind(payload.getSubDomainId(), payload.getPhysicalDeviceId()));
            }

            @Override
            public void error(ACException e) {
                AC.sEventManager.track(new FindDeviceEvent(SSID, password, 0, e));
                callback.error(e);
            }
        });
        // The begin event is tracked only after startSmartConfig returns, so it is never recorded
        // if that call throws.
        startSmartConfig(SSID, password, timeout);
        AC.sEventManager.track(new BeginLinkEvent(SSID, password));
    }

    /**
     * Same flow as the overload above, but each device received is compared with physicalDeviceId
     * and only a match completes the callback. Any others are ignored until the search ends.
     */
    public void startAbleLink(final String SSID, final String password, final String physicalDeviceId, int timeout, final PayloadCallback<ACDeviceBind> callback) {
        isAbleLink = true;
        this.ableFind = new AbleLinkingFind(timeout, 500, new Receiver<ACDeviceFind>() {
            @Override
            public void onReceive(ACDeviceFind payload) {
                // On a match, the search is cancelled before success is delivered, so no further
                // devices reach this receiver.
                if (physicalDeviceId.equals(payload.getPhysicalDeviceId())) {
                    stopFind();
                    AC.sEventManager.track(new FindDeviceEvent(SSID, password, 1));
                    callback.success(new ACDeviceBind(payload.getSubDomainId(), payload.getPhysicalDeviceId()));
                }
            }
        });
        // If the search itself ends successfully without a match, it is only cancelled and the
        // caller's callback is not called. Only a match or an error reaches it.
        this.ableFind.execute(new VoidCallback() {
            @Override
            public void success() {
                stopFind();
            }

            @Override
            public void error(ACException e) {
                stopFind();
                AC.sEventManager.track(new FindDeviceEvent(SSID, password, 0, e));
                callback.error(e);
            }
        });
        startSmartConfig(SSID, password, timeout);
        AC.sEventManager.track(new BeginLinkEvent(SSID, password));
    }

    /**
     * Sends SSID and password to the device through setWifiToAP. If that fails, only linkCallback
     * hears of it (when it is not null). If it succeeds, a background thread waits for the phone
     * to join SSID and then searches for the device, reporting to callback.
     */
    public void startApLink(final String SSID, final String password, final int timeout, final PayloadCallback<Boolean> linkCallback, final PayloadCallback<ACDeviceBind> callback) {
        final Runnable findLinkTask = new Runnable() {

            @Override
            public void run() {
                // Timeout is spent in milliseconds, 1000 per poll. For timeout 10000 with the SSID
                // matching on the third check, step is 8000 and that remainder becomes the search
                // timeout. The 3000 ms settle sleep is not subtracted.
                int step = timeout;
                while (step > 0) {
                    if (SSID.equals(getSSID())) {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    step -= 1000;
                }
                // A step of zero or less means the SSID never matched, or the timeout was zero or
                // negative to begin with. Either way the caller gets a TIMEOUT error and no search
                // is started.
                ACException e = new ACException(ACException.TIMEOUT, "timeout");
                if (step <= 0) {
                    callback.error(e);
                    return;
                }

                AC.deviceLocalManager.findLinkingDevice(step, 500, new PayloadCallback<ACDeviceFind>() {
                    @Override
                    public void success(ACDeviceFind payload) {
                        AC.sEventManager.track(new FindDeviceEvent(SSID, password, 1));
                        callback.success(new ACDeviceBind(payload.getSubDomainId(), payload.getPhysicalDeviceId()));
                    }

                    @Override
                    public void error(ACException e) {
                        AC.sEventManager.track(new FindDeviceEvent(SSID, password, 0, e));
                        callback.error(e);
                    }
                });
            }
        };
        AC.deviceLocalManager.setWifiToAP(SSID, password, AC.SEND_TO_LOCAL_DEVICE_DEFAULT_TIMEOUT, new VoidCallback() {
            @Override
            public void success() {
                if (linkCallback != null) {
                    linkCallback.success(true);
                }
                // The wait runs on its own thread because it sleeps repeatedly and could run for
                // the whole timeout.
                new Thread(findLinkTask).start();
                AC.sEventManager.track(new BeginLinkEvent(SSID, password));
            }

            @Override
            public void error(ACException e) {
                if (linkCallback != null) {
                    linkCallback.error(e);
                }
            }
        });

    }

    /**
     * Passes straight through to the device-local manager and returns the device's list of Wi-Fi
     * networks to the callback.
     */
    public void searchAvailableWifi(int timeout, PayloadCallback<List<ACWifiInfo>> callback) {
        AC.deviceLocalManager.getWifiFromAP(timeout, callback);
    }

    /**
     * Stops both search paths, the one from the shared local manager and the ableFind one, and
     * then clears isAbleLink through stopSmartConfig.
     */
    public void stopAbleLink() {
        AC.deviceLocalManager.stopFind();
        stopFind();
        stopSmartConfig();
    }

    void stopFind() {
        if (ableFind != null) {
            ableFind.cancel();
        }
    }

    public abstract void startSmartConfig(String SSID, String password, int timeout);

    /**
     * Subclasses that override this should keep the flag reset, because isAbleLink() reports this
     * value.
     */
    public void stopSmartConfig() {
        isAbleLink = false;
    }

    /**
     * Records ssid, a masked password and count, where count is 1 for found and 0 for failed. JSON
     * errors are printed and the event is still built.
     */
    private class FindDeviceEvent extends ACEvent {
        private FindDeviceEvent(String SSID, String password, int ok) {
            this(SSID, password, ok, null);
        }

        private FindDeviceEvent(String SSID, String password, int ok, ACException e) {
            super("apm_app_dist_network", "find", e);
            try {
                data.put("ssid", SSID);
                String encryPwd = "";
                // Keeps only the first and last characters: "secret" becomes "s******t", a
                // one-character "a" becomes "a******a", and null or empty becomes "".
                if (password != null && password.length() != 0) {
                    encryPwd = password.charAt(0) + "******" + password.charAt(password.length() - 1);
                }
                data.put("password", encryPwd);
                data.put("count", ok);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Records the start of a link attempt with the same ssid and masked password fields but no
     * count.
     */
    private class BeginLinkEvent extends ACEvent {
        private BeginLinkEvent(String SSID, String password) {
            super("apm_app_dist_network", "begin", null);
            try {
                data.put("ssid", SSID);
                String encryPwd = "";
                if (password != null && password.length() != 0) {
                    encryPwd = password.charAt(0) + "******" + password.charAt(password.length() - 1);
                }
                data.put("password", encryPwd);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
