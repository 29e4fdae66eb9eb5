/*
 * Shows short messages through one shared Toast: the first call creates it with that call's
 * context, and later calls swap its text and show it again, so a new message replaces the current
 * one instead of queueing. Error codes are mapped to localized hints before display.
 */
package com.brarerex.brarerexX901.utils;

import android.content.Context;
import android.widget.Toast;

import com.brarerex.brarerexX901.R;

public class ToastUtils {
    private static Toast toast;

    public static void showToast(Context context, String message) {
        if(toast == null){
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
        }
        toast.show();
    }

    public static void showErrorToast(Context context, int errorCode){
        // The timeout text is the default, so any code not listed below also shows it.
        String hint = context.getString(R.string.consume_aty_conn_timeout);
        switch (errorCode){
            case 3501://账户不存在
                hint = context.getString(R.string.login_aty_account_no);
                break;
            case 3504://账户或密码错误
                hint = context.getString(R.string.login_aty_pw_error);
                break;
            case 1993://网络连接超时
                hint = context.getString(R.string.consume_aty_conn_timeout);
                break;
            case 1986://无网络--没联网
                hint = context.getString(R.string.consume_aty_noWifi_conn);
                break;
            case 3807://设备离线
                hint = context.getString(R.string.clock_aty_dev_offline);
                break;
        }
        if(toast == null){
            toast = Toast.makeText(context, hint, Toast.LENGTH_SHORT);
        } else {
            toast.setText(hint);
        }
        toast.show();
    }
}
