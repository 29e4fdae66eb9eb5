/*
 * Static helpers for network checks, reading a stream into bytes, creating files under external
 * storage and building a device identifier. The two plain network checks query the connectivity
 * service through AC.context and return at once. The callback version also confirms reachability
 * with an HTTP request on a new thread, then reports back through a Handler. getPhoneId tries
 * getImei, then getMacAddress, then a digit string built from Build fields, and keeps the first
 * usable result.
 */
package com.bradalin.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ACUtils {
    private static final String TAG = ACUtils.class.getSimpleName();

    /**
     * 是否有可用网络
     */
    public static void isNetworkConnected(final VoidCallback callback) {
        // Built with no Looper argument, so it binds to the calling thread's Looper; the callback
        // runs on that thread, which must therefore have one. Message 0 means failure and message
        // 1 means success.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        callback.error(new ACException(ACException.NO_NETWORK_AVAILABLE, "no network available"));
                        break;
                    case 1:
                        callback.success();
                        break;
                    default:
                        break;
                }
            }
        };

        // The HTTP request blocks, with a 3000 ms connect timeout, so it runs off the calling
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ConnectivityManager connectivityManager = (ConnectivityManager) AC.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // With no active connected network the request is skipped and message 0 is sent.
                if (networkInfo != null && networkInfo.isConnected()) {
                    URL url;
                    try {
                        url = new URL("http://www.baidu.com");
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(3000);
                        conn.connect();
                        // Only status 200 counts as reachable; any other status, or an
                        // IOException, falls through to message 0.
                        if (conn.getResponseCode() == 200) {
                            handler.sendEmptyMessage(1);
                            // Returning here keeps the failure message from also being sent, so
                            // the callback gets exactly one result.
                            return;
                        }
                    } catch (IOException e) {
                    }
                }
                handler.sendEmptyMessage(0);
            }
        }).start();

    }

    /**
     * True only when AC.context is set, the connectivity service exists and the active network
     * reports isAvailable; every other case returns false.
     */
    public static boolean isNetworkConnected() {
        if (AC.context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) AC.context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mConnectivityManager == null) {
                return false;
            }
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * 判断wifi是否可用
     *
     * @return true 可用, false 不可用
     */
    public static boolean isWifiConnected() {
        if (AC.context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) AC.context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mConnectivityManager == null) {
                return false;
            }
            // Asks for the Wi-Fi network by type rather than the active network, then requires
            // isConnected.
            NetworkInfo mWiFiNetworkInfo = mConnectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWiFiNetworkInfo == null) {
                return false;
            }
            if (mWiFiNetworkInfo.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 输入流转换成字节数组
     */
    public static byte[] inToBytes(InputStream in) throws IOException {
        // A null stream gives null, not an empty array.
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte per call until read returns -1; the initial -1 is overwritten before the
        // first test.
        for (int i = -1; (i = in.read()) != -1; ) {
            out.write(i);
        }
        byte[] buffer = out.toByteArray();
        // The caller's stream is closed here, so it cannot be read again afterwards.
        in.close();
        out.close();
        return buffer;
    }

    /**
     * 在SD卡上创建文件夹
     */
    public static File createSDDir(String dir) {
        String root = Environment.getExternalStorageDirectory() + "/";
        File dirFile = new File(root + dir);
        // mkdir creates only the last path component and its result is ignored, so the File is
        // returned whether or not the folder now exists.
        dirFile.mkdir();
        return dirFile;
    }

    /**
     * 在SD卡上创建文件
     */
    public static File createSDFile(String fileName) throws IOException {
        String root = Environment.getExternalStorageDirectory() + "/";
        File file = new File(root + fileName);
        // createNewFile returns false when the file already exists and the same File is returned
        // either way; it throws IOException if the parent folder is missing.
        file.createNewFile();
        return file;
    }

    /**
     * 获取设备的唯一标识码
     */
    public static String getPhoneId(Context context) {
        String phoneId = null;
        try {
            try {
                phoneId = getImei(context);
            } catch (SecurityException e) {
                LogUtil.d(TAG, e.toString());
            }
            if (phoneId == null) {
                String macAddress = getMacAddress(context);
                // 无可用MAC地址时，由Build信息拼出标识
                if (macAddress == null || macAddress.length() <= 0 || macAddress.equals("02:00:00:00:00:00")) {
                    // Each of the 13 Build strings adds one digit, its length mod 10, giving 13
                    // digits; for example a BRAND of "google" (length 6) adds 6 and a MODEL of
                    // "Pixel 5" (length 7) adds 7.
                    String androidId = "" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10
                            + Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10
                            + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10
                            + Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10
                            + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10
                            + Build.TAGS.length() % 10 + Build.TYPE.length() % 10
                            + Build.USER.length() % 10;
                    phoneId = androidId;
                } else {
                    phoneId = macAddress;
                }
            }

        } catch (Exception e) {
            // Any other exception is logged and phoneId is returned as it stands, possibly null.
            LogUtil.d(TAG, e.toString());
        }
        return phoneId;
    }

    /**
     * MAC地址
     */
    public static String getMacAddress(Context context) {
        WifiManager mWifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        if (mWifiManager == null) {
            return null;
        }
        WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
        if (mWifiInfo == null) {
            return null;
        }
        // Null when the Wi-Fi service or its connection info is missing.
        return mWifiInfo.getMacAddress();
    }

    /**
     * IMEI
     */
    public static String getImei(Context context) {
        TelephonyManager mTelephonyMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephonyMgr == null) {
            return null;
        }
        // May throw SecurityException without phone-state permission; getPhoneId catches it.
        return mTelephonyMgr.getDeviceId();
    }

}
