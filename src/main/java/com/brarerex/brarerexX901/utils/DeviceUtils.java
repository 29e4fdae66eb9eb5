/*
 * Static helpers that turn a robot's physical device id and its numeric status, fault and
 * cleaning-reason codes into service names, permission checks and localized strings, and that
 * rename a device through the cloud bind manager. The physical device id is read from the
 * launching Activity's intent extras. It is then passed as a plain string into getServiceName,
 * canChange and the model checks, each of which calls equals on it. Error display goes through one
 * shared static PopupWindow: showErrorPopup inflates the layout, has initErrorPopup fill in the
 * text and wire the close button, then shows the window below a parent view.
 */
package com.brarerex.brarerexX901.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACException;
import com.brarerex.brarerexX901.R;

/**
 * All members are static, and the only state kept between calls is the shared error popup window.
 */
public class DeviceUtils {

    /**
     * One window for the whole process, reused by every showErrorPopup call. Each call replaces
     * its content view, so only the latest error is shown, and the close listener set in
     * initErrorPopup dismisses this same instance.
     */
    static private PopupWindow popWnd_error = new PopupWindow();

    /**
     * 获取Physical Device Id
     *
     * @param context
     * @return
     */
    public static String getPhysicalDeviceId(Activity context) {
        // Returns null when the Activity has no intent, when the intent has no extras, or when the
        // extras lack the "physicalDeviceId" key. Callers that pass the result on to
        // getServiceName, canChange or the model checks must handle that null first, since those
        // methods call equals on the id.
        Intent intent = context.getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String physicalDeviceId = bundle.getString("physicalDeviceId");
                return physicalDeviceId;
            }
        }
        return null;
    }

    /**
     * 根据物理id获取服务名称
     *
     * @param physicalDeviceId
     * @return
     */
    public static String getServiceName(String physicalDeviceId) {
        // Starts empty so that an id matching none of the branches yields an empty string rather
        // than null; the id itself must be non-null. Matching is exact and case-sensitive: for
        // example, "x901" gives SERVICE_NAME_X901, while "ilifex901" gives the empty string.
        String serviceName = "";
        if (physicalDeviceId.equals("ilifex420")) {
            serviceName = Constants.SERVICE_NAME_X420;
        } else if (physicalDeviceId.equals("zhiyitest")) {
            serviceName = Constants.SERVICE_NAME_X430;
        } else if (physicalDeviceId.equals("ilifex610")) {
            serviceName = Constants.SERVICE_NAME_X610;
        } else if (physicalDeviceId.equals("ilifex620")) {
            serviceName = Constants.SERVICE_NAME_X620;
        } else if (physicalDeviceId.equals("ilifex660")) {
            serviceName = Constants.SERVICE_NAME_X660;
        } else if (physicalDeviceId.equals("ilifex660")) {
            serviceName = Constants.SERVICE_NAME_X660HF;
        } else if (physicalDeviceId.equals("ilifex780")) {
            serviceName = Constants.SERVICE_NAME_X780;
        } else if (physicalDeviceId.equals("ilifex782")) {
            serviceName = Constants.SERVICE_NAME_X782;
        } else if (physicalDeviceId.equals("ilifex785")) {
            serviceName = Constants.SERVICE_NAME_X785;
        } else if (physicalDeviceId.equals("ilifex786")) {
            serviceName = Constants.SERVICE_NAME_X786;
        } else if (physicalDeviceId.equals("ilifex787")) {
            serviceName = Constants.SERVICE_NAME_X787;
        } else if (physicalDeviceId.equals("ilifex790")) {
            serviceName = Constants.SERVICE_NAME_X790;
        } else if (physicalDeviceId.equals("ilifex800")) {
            serviceName = Constants.SERVICE_NAME_X800;
        } else if (physicalDeviceId.equals("ilifex900")) {
            serviceName = Constants.SERVICE_NAME_X900;
        } else if (physicalDeviceId.equals("x901")) {
            serviceName = Constants.SERVICE_NAME_X901;
        }else if(physicalDeviceId.equals("ilifex910")){
            serviceName = Constants.SERVICE_NAME_X910;
        }
        return serviceName;
    }

    /**
     * 重命名
     *
     * @param context
     * @param bindId
     * @param name
     * @param tvTitle
     * @param physicalDeviceId
     */
    public static void renameDevice(final Context context, long bindId, final String name, final TextView tvTitle, final String physicalDeviceId) {
        // An empty or null name returns here without calling the cloud service or either callback,
        // so the caller gets no toast or other feedback.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        // The title and the stored name change only after the server reports success, so the
        // screen never shows a name the cloud rejected.
        AC.bindMgr().changeName(physicalDeviceId, bindId, name, new VoidCallback() {
            @Override
            public void success() {
                // The "devName" preference is written only inside this null check. A rename made
                // without a title view therefore succeeds remotely but leaves the locally saved
                // name unchanged.
                if (tvTitle != null) {
                    tvTitle.setText(name);
                    SpUtils.saveString(context, "devName", name);
                }
            }

            @Override
            public void error(ACException e) {
                // Failures show a toast built from the SDK's error code, and the title keeps its
                // old text.
                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });
    }

    /**
     * 显示错误弹窗
     *
     * @param errorCode
     * @param context
     * @param parent
     */
    public static void showErrorPopup(int errorCode, Context context, View parent) {
        // A new view is inflated on every call and handed to the shared window, so the previous
        // view and its close listener are replaced.
        View view = LayoutInflater.from(context).inflate(R.layout.popup_error, null);
        initErrorPopup(errorCode, view, context);
        // A fully transparent drawable, so only the inflated layout's own background is visible.
        popWnd_error.setBackgroundDrawable(new ColorDrawable(0));
        popWnd_error.setContentView(view);
        // With outside touches and focus both disabled, the window stays up while the user keeps
        // using the screen behind it; the image_delete button wired in initErrorPopup dismisses
        // it.
        popWnd_error.setOutsideTouchable(false);
        popWnd_error.setFocusable(false);
        // The window spans the full width and is as tall as its content, placed directly under
        // parent.
        popWnd_error.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popWnd_error.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popWnd_error.showAsDropDown(parent);
    }

    /**
     * 初始化
     *
     * @param errorCode
     * @param v
     * @param context
     */
    public static void initErrorPopup(int errorCode, View v, Context context) {
        ImageView exitButton;
        TextView error;
        // The view must come from a layout that contains tv_error and image_delete. Otherwise
        // findViewById returns null and the calls below throw.
        error = (TextView) v.findViewById(R.id.tv_error);
        exitButton = (ImageView) v.findViewById(R.id.image_delete);

        setErroeText(context, errorCode, error);

        exitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The listener reads the static window rather than a captured reference, so it
                // closes whatever the shared window is showing at click time. The isShowing check
                // makes a repeated click harmless.
                if (popWnd_error != null && popWnd_error.isShowing()) {
                    popWnd_error.dismiss();
                }
            }
        });
    }

    /**
     * 根据errorCode获取错误信息内容
     *
     * @param context
     * @param errorCode
     * @param error
     */
    public static void setErroeText(Context context, int errorCode, TextView error) {
        // Codes not listed below hit the empty default and leave the TextView's text as it was;
        // for example, a freshly inflated popup keeps the layout's default text for code 0x13.
        // Code 0 sets a no-error string rather than clearing the text.
        switch (errorCode) {
            case 0:
                error.setText(context.getString(R.string.adapter_error_no_error));
                break;

            case 0x01:
                error.setText(context.getString(R.string.adapter_error_bxg));
                break;
            case 0x11:
                error.setText(context.getString(R.string.adapter_error_obs));
                break;

            case 0x12:
                error.setText(context.getString(R.string.adapter_error_yq));
                break;

            case 0x21:
                error.setText(context.getString(R.string.adapter_error_td));
                break;

            case 0x22:
                error.setText(context.getString(R.string.dev_error_xuankong));
                break;

            case 0x31:
                error.setText(context.getString(R.string.adapter_error_wxl));
                break;

            case 0x41:
                error.setText(context.getString(R.string.adapter_error_zbs));
                break;

            case 0x42:
                error.setText(context.getString(R.string.adapter_error_ybs));
                break;

            case 0x43:
                error.setText(context.getString(R.string.adapter_error_bs));
                break;

            case 0x51:
                error.setText(context.getString(R.string.adapter_error_zbl));
                break;

            case 0x52:
                error.setText(context.getString(R.string.adapter_error_ybl));
                break;

            case 0x61:
                error.setText(context.getString(R.string.adapter_error_gs));
                break;

            case 0x71:
                error.setText(context.getString(R.string.adapter_error_fs));
                break;

            case 0x81:
                error.setText(context.getString(R.string.adapter_error_sb));
                break;

            case 0x82:
                error.setText(context.getString(R.string.adapter_error_qb));
                break;

            case 0x91:
                error.setText(context.getString(R.string.adapter_error_ljx));
                break;

            case 0x92:
                error.setText(context.getString(R.string.adapter_error_sx));
                break;

            case 0x93:
                error.setText(context.getString(R.string.adapter_error_lw));
                break;

            case 0xa1:
                error.setText(context.getString(R.string.adapter_error_dc));
                break;

            case 0xb1:
                error.setText(context.getString(R.string.adapter_error_tly));
                break;

            case 0xc1:
                error.setText(context.getString(R.string.adapter_error_ld));
                break;

            case 0xc2:
                error.setText(context.getString(R.string.adapter_error_sxt));
                break;

            case 0xd1:
                error.setText(context.getString(R.string.adapter_error_xj));
                break;

            case 0xe1:
                error.setText(context.getString(R.string.adapter_error_de));
                break;

            case 0xf1:
                error.setText(context.getString(R.string.adapter_error_qt));
                break;

            case 0xf2:
                error.setText(context.getString(R.string.explore_error));
                break;
            default:
                break;
        }

    }

    /**
     * 获取是否可以修改计划
     *
     * @param physicalDeviceId
     * @param work_status
     * @return
     */
    public static boolean canChange(String physicalDeviceId, int work_status) {
        // Ids "zhiyitest", "ilifex420", "ilifex610" and "ilifex620" use an allow-list of statuses,
        // while every other id uses a block-list. For example, status 5 gives false for both
        // "ilifex610" (not 3 or 6) and "ilifex780" (blocked). Status 2 gives false for "ilifex610"
        // but true for "ilifex780".
        boolean isChange;
        if (physicalDeviceId.equals("zhiyitest") || physicalDeviceId.equals("ilifex420") ||
                physicalDeviceId.equals("ilifex610") || physicalDeviceId.equals("ilifex620")) {
            //430-620机器人，只有在随机模式和计划模式，计划可以修改
            isChange = waitForPlan_430_620(work_status);
        } else {
            isChange = commonWaitForPlan(work_status);
        }
        return isChange;
    }


    /**
     * 430-620机器人，只有在随机模式和计划模式，计划可以修改
     *
     * @param work_status
     * @return
     */
    private static boolean waitForPlan_430_620(int work_status) {
        // Only statuses 3 and 6 allow a change; getStatusStr labels these as random mode and plan
        // mode.
        return work_status == 0x0003 || work_status == 0x0006;
    }

    /**
     * 其他机器人在离线、重点和回充模式下计划不可修改
     *
     * @param work_status
     * @return
     */
    private static boolean commonWaitForPlan(int work_status) {
        // Statuses 0, 5 and 8 block changes; getStatusStr labels these as offline, key-point and
        // recharge. Every other value allows changes, including ones getStatusStr does not name,
        // such as 7 or 20.
        if (work_status == 0x0000 || work_status == 0x0005 || work_status == 0x0008) {
            //机器人离线、重点清扫或回充时不允许增加计划
            return false;
        }
        return true;
    }

    /**
     * 设备类型为420、430、780、800或者900
     *
     * @param physicalDeviceId
     * @return
     */
    public static boolean is430Or780or800or900(String physicalDeviceId) {
        // Exact, case-sensitive match, so the id must be non-null. "zhiyitest" is counted among
        // these models, just as getServiceName maps it to SERVICE_NAME_X430.
        return physicalDeviceId.equals("zhiyitest") || physicalDeviceId.equals("ilifex420") ||
                physicalDeviceId.equals("ilifex780") || physicalDeviceId.equals("ilifex800")||
                physicalDeviceId.equals("ilifex900");
    }

    /**
     * 机器人为782、785、786或者787
     *
     * @param physicalDeviceId
     * @return
     */
    public static boolean is782oR785(String physicalDeviceId) {
        // Exact, case-sensitive match. "ilifex780" and every other id not listed give false, and a
        // null id throws because equals is called on it.
        return physicalDeviceId.equals("ilifex782") || physicalDeviceId.equals("ilifex785")
                || physicalDeviceId.equals("ilifex786")|| physicalDeviceId.equals("ilifex787");
    }

    /**
     * 根据work_status获取work Status
     *
     * @param context
     * @param work_status
     * @param faultCode
     * @return
     */
    public static String getStatusStr(Context context, int work_status, int faultCode) {

        // Statuses 9 and 11 share the charging string. A status of 7, or any value outside 0 to
        // 13, matches no branch, so with a zero fault code the result is an empty string.
        String status = "";
        // A non-zero fault code takes precedence over any status. For example, faultCode 0x11 with
        // work_status 3 yields the device-error string, not random mode.
        if (faultCode != 0) {
            status = context.getString(R.string.map_aty_device_error);
        } else if (work_status == 0) { //offline
            status = context.getString(R.string.map_aty_offline);
        } else if (work_status == 1) {//Sleeping
            status = context.getString(R.string.map_aty_sleep);
        } else if (work_status == 2) {//Standby
            status = context.getString(R.string.map_aty_standby_mode);
        } else if (work_status == 3) {//random mode
            status = context.getString(R.string.map_aty_random);
        } else if (work_status == 4) {//along wall
            status = context.getString(R.string.map_aty_alongwall);
        } else if (work_status == 5) {//keyPoint
            status = context.getString(R.string.map_aty_keyPoint_mode);
        } else if (work_status == 6) {//work plan
            status = context.getString(R.string.map_aty_plan_mode);
        } else if (work_status == 8) {//recharge
            status = context.getString(R.string.map_aty_recharge_mode);
        } else if (work_status == 9) {//Charging
            status = context.getString(R.string.map_aty_charge);
        } else if (work_status == 10) {//Remote control
            status = context.getString(R.string.map_aty_remote);
        } else if (work_status == 11) {//Charging
            status = context.getString(R.string.map_aty_charge);
        } else if (work_status == 12) {//Paused
            status = context.getString(R.string.map_aty_pause);
        } else if (work_status == 13) {//temporary focus
            status = context.getString(R.string.map_aty_temp_focus);
        }
        return status;
    }

    /**
     * 清扫原因
     * @param context
     * @param startReason
     * @param stopReason
     * @param start
     * @param stop
     */
    public static void setCleanReason(Context context, int startReason, int stopReason, TextView start, TextView stop) {
        // Unknown start reasons, including 0, fall back to start reason 1, so the start TextView
        // always receives some text.
        switch (startReason) {
            case 0x001:
                start.setText(context.getString(R.string.history_aty_start_reason1));
                break;
            case 0x002:
                start.setText(context.getString(R.string.history_aty_start_reason2));
                break;
            case 0x003:
                start.setText(context.getString(R.string.history_aty_start_reason3));
                break;
            case 0x004:
                start.setText(context.getString(R.string.history_aty_start_reason4));
                break;
            case 0x005:
                start.setText(context.getString(R.string.history_aty_start_reason5));
                break;
            case 0x006:
                start.setText(context.getString(R.string.history_aty_start_reason6));
                break;
            case 0x007:
                start.setText(context.getString(R.string.history_aty_start_reason7));
                break;
            case 0x008:
                start.setText(context.getString(R.string.history_aty_start_reason8));
                break;
            case 0x009:
                start.setText(context.getString(R.string.history_aty_start_reason9));
                break;
            default:
                start.setText(context.getString(R.string.history_aty_start_reason1));
                break;

        }
        // Stop reason 7 has no case and, like any other unlisted value, shows stop reason 1. The
        // label 0x010 is hex, so it matches sixteen; a decimal value of 10 also lands on the
        // default.
        switch (stopReason) {
            case 0x010:
                stop.setText(context.getString(R.string.history_aty_stop_reason10));
                break;
            case 0x001:
                stop.setText(context.getString(R.string.history_aty_stop_reason1));
                break;
            case 0x002:
                stop.setText(context.getString(R.string.history_aty_stop_reason2));
                break;
            case 0x003:
                stop.setText(context.getString(R.string.history_aty_stop_reason3));
                break;
            case 0x004:
                stop.setText(context.getString(R.string.history_aty_stop_reason4));
                break;
            case 0x005:
                stop.setText(context.getString(R.string.history_aty_stop_reason5));
                break;
            case 0x006:
                stop.setText(context.getString(R.string.history_aty_stop_reason6));
                break;
            case 0x008:
                stop.setText(context.getString(R.string.history_aty_stop_reason8));
                break;
            case 0x009:
                stop.setText(context.getString(R.string.history_aty_stop_reason9));
                break;
            default:
                stop.setText(context.getString(R.string.history_aty_stop_reason1));
                break;
        }
    }
}
