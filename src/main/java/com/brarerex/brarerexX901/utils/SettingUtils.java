/*
 * Static helpers behind a device settings screen. They build ACDeviceMsg payloads, send them
 * through AC.bindMgr() and toggle views, run a ten-second countdown and a factory-reset flow,
 * match a device id against a MAC string, and do point geometry. The reset flow keeps its state in
 * static fields. resetFactory fills them, the confirm click sends the command, and on failure
 * listDevices checks the bound list. goToMain ends the flow, or listDevices closes the loading
 * dialog. resetFactory must run before initFacResetView, sendToDeviceFactoryReset, listDevices or
 * goToMain, since each of them reads those fields.
 */
package com.brarerex.brarerexX901.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bradalin.service.ACUserDevice;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.activity.MainActivity;
import com.brarerex.brarerexX901.entity.LineInfo;
import com.brarerex.brarerexX901.entity.Point;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class SettingUtils {

    private static final String TAG = "SettingUtils";
    /**
     * Set by resetFactory and used for toasts and for starting MainActivity. A later resetFactory
     * call overwrites it, along with the other reset fields.
     */
    private static Context mcontext;
    private static String mPhysicalDeviceId;
    private static String mSubdomain;
    /**
     * The activity that goToMain finishes after starting MainActivity.
     */
    private static Activity minstance;
    private static Dialog resetDialog;
    /**
     * Loading dialog created by resetFactory and shown on confirm. Every end of the reset flow
     * closes it: goToMain, the final listDevices error, or a device that is still bound.
     */
    private static Dialog dialog;
    /**
     * Counts listDevices attempts and is reset to 0 before the first one, so the retry limit in
     * its error callback is two requests.
     */
    private static int index;

    /**
     * On success it closes the dialog, makes the row unclickable and starts the countdown that
     * makes it clickable again. On error it only closes the dialog and shows a toast chosen by the
     * error code.
     */
    public static void doFindRobot(String subdomain, String physicalDeviceId, ACDeviceMsg acDeviceMsg, final Dialog dialog, final Context mContext, final RelativeLayout rl_findRobot, final TextView tv_timer) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, acDeviceMsg, 2,
                new PayloadCallback<ACDeviceMsg>() {
                    @Override
                    public void success(ACDeviceMsg acDeviceMsg) {
                        DialogUtils.closeDialog(dialog);
                        rl_findRobot.setClickable(false);
                        tv_timer.setVisibility(View.VISIBLE);
                        initTimer(mContext, rl_findRobot, tv_timer);
                    }

                    @Override
                    public void error(ACException e) {
                        DialogUtils.closeDialog(dialog);
                        ToastUtils.showErrorToast(mContext, e.getErrorCode());
                    }
                });
    }

    /**
     * Holds the most recently started countdown so its onFinish can cancel it.
     */
    private static CountDownTimer timer;

    public static void initTimer(final Context mContext, final RelativeLayout rl_findRobot, final TextView tv_timer) {
        // Runs 10000 ms in total with a tick every 1000 ms.
        timer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long l) {
                // Integer division truncates, so 9987 ms remaining shows as 9.
                tv_timer.setText(l / 1000 + " " + mContext.getString(R.string.setting_aty_second));

            }

            @Override
            public void onFinish() {
                // Undoes what doFindRobot's success callback set: hides the counter and lets the
                // row be tapped again.
                tv_timer.setVisibility(View.GONE);
                rl_findRobot.setClickable(true);
                if (timer != null) {
                    timer.cancel();
                }
            }
        };
        timer.start();
    }

    public static void setCleanMode(LinearLayout mode_clear_lay) {
        // Only VISIBLE counts as shown, so an INVISIBLE layout becomes VISIBLE.
        boolean flag = mode_clear_lay.getVisibility() == View.VISIBLE;
        mode_clear_lay.setVisibility(flag ? View.GONE : View.VISIBLE);
    }

    /**
     * 选择规划 或 随机模式
     */
    public static void setPlanOrRandom(Context mContext, ImageView plansel, ImageView randomsel, TextView clear_mode_name, String tag, String physicalDeviceId) {
        // Does nothing, not even saving, when the plan icon is already selected. Otherwise it
        // always selects plansel, whatever tag is, and stores 6 when tag matches the plan-mode
        // string or 3 otherwise, under the device id followed by "workMode".
        if (!plansel.isSelected()) {
            plansel.setSelected(true);
            randomsel.setSelected(false);
            clear_mode_name.setText(tag);
            //保存工作模式
            if (tag.equals(mContext.getString(R.string.map_aty_plan_mode))) {
                SpUtils.saveInt(mContext, physicalDeviceId + "workMode", 6);
            } else {
                SpUtils.saveInt(mContext, physicalDeviceId + "workMode", 3);
            }
        }
    }

    public static void setLieanerLayoutControl(LinearLayout llOpration) {
        // Unlike setCleanMode, only GONE counts as hidden here, so an INVISIBLE layout becomes
        // GONE.
        boolean flag = llOpration.getVisibility() == View.GONE;
        llOpration.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    public static ACDeviceMsg setWaterImage(boolean isChecked, byte b) {
        // Two-byte payload under code 72: the first byte is 0x01 when checked and 0x00 when not,
        // and the second is b.
        ACDeviceMsg acDeviceMsg = new ACDeviceMsg(72,
                new byte[]{isChecked ? (byte) 0x01 : (byte) 0x00, b});
        return acDeviceMsg;
    }

    public static ACDeviceMsg setWaterImage901(byte b) {
        // Same code 72 and layout as setWaterImage, but the first byte is fixed at 0xff.
        ACDeviceMsg acDeviceMsg = new ACDeviceMsg(72,
                new byte[]{(byte) 0xff, b});
        return acDeviceMsg;
    }

    public static ACDeviceMsg setMaxmode(byte b, byte b2) {
        // Code 72 with both bytes supplied by the caller.
        ACDeviceMsg acDeviceMsg = new ACDeviceMsg(72,
                new byte[]{b, b2});
        return acDeviceMsg;
    }

    public static ACDeviceMsg setVoiceLanguage(byte b) {

        // One-byte payload under code 91.
        ACDeviceMsg acDeviceMsg = new ACDeviceMsg(91, new byte[]{b});

        return acDeviceMsg;

    }

    public static ACDeviceMsg setSideBrushSpeed(byte b) {

        // One-byte payload under code 92.
        ACDeviceMsg acDeviceMsg = new ACDeviceMsg(92, new byte[]{b});

        return acDeviceMsg;

    }

    public static ACDeviceMsg setWater(byte b) {

        // Same code 72 as the two-byte builders above, but with a single-byte payload.
        ACDeviceMsg acDeviceMsg0 = new ACDeviceMsg(72, new byte[]{(byte) b});

        return acDeviceMsg0;
    }

    /**
     * 恢复出厂设置
     */
    public static void resetFactory(Context mContext, String physicalDeviceId, String subdomain, Activity mInstance) {

        // Stored statically because the click listeners and the send callbacks run later and read
        // these values, not the arguments.
        mcontext = mContext;
        mPhysicalDeviceId = physicalDeviceId;
        mSubdomain = subdomain;
        minstance = mInstance;
        // Only created here; the confirm click shows it.
        dialog = DialogUtils.createLoadingDialog_(mcontext);
        View reset_dialog_view = LayoutInflater.from(mContext).inflate(R.layout.resetfactory_dialog, null);
        resetDialog = DialogUtils.showUnifyDialog(mContext, reset_dialog_view);
        // Touches outside the dialog don't dismiss it, so its two buttons are the way to leave.
        resetDialog.setCanceledOnTouchOutside(false);

        initFacResetView(reset_dialog_view);
        resetDialog.show();
    }

    /**
     * Cancel only dismisses. Confirm reads resetDialog, dialog, mPhysicalDeviceId and mSubdomain,
     * so resetFactory must have set them before either button is tapped.
     */
    public static void initFacResetView(View reset_dialog_view) {
        TextView reset_alertview_cancel = (TextView) reset_dialog_view.findViewById(R.id.tv_dialog_cancel);
        TextView reset_alertview_confirm = (TextView) reset_dialog_view.findViewById(R.id.tv_dialog_confirm);

        reset_alertview_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetDialog.dismiss();
            }
        });
        reset_alertview_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                resetDialog.dismiss();
                dialog.show();
                // The reset command is code 79 with the single byte 0x01, sent to the device
                // stored by resetFactory.
                ACDeviceMsg acDeviceMsg = new ACDeviceMsg(79, new byte[]{0x01});
                sendToDeviceFactoryReset(acDeviceMsg, mPhysicalDeviceId, mSubdomain);
            }
        });

    }

    public static void sendToDeviceFactoryReset(ACDeviceMsg acDeviceMsg0, final String physicalDeviceId, final String subdomain) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, acDeviceMsg0, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg bean) {
                MyLog.e(TAG, "send resetfactoty success:");
                // A confirmed send goes straight to MainActivity without checking the bound list.
                goToMain();
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "send resetfactoty error:" + e.toString());
                // A failed send is not treated as failure. The bound-device list decides, and the
                // count starts from 0 so the first listDevices call makes it 1.
                index = 0;
                listDevices();
            }
        });
    }

    public static void listDevices() {
        // Trace: the first call makes index 1, and an error retries since 1 < 2. The retry makes
        // it 2, and a second error fails the check, so the timeout toast shows and the dialog
        // closes.
        index++;
        AC.bindMgr().listDevicesWithStatus(new PayloadCallback<List<ACUserDevice>>() {
            @Override
            public void error(ACException e) {
                if (index < 2) {
                    MyLog.e(TAG, "listDevicesWithStatus error==:");
                    listDevices();
                } else {
                    ToastUtils.showToast(mcontext, mcontext.getString(R.string.consume_aty_conn_timeout));
                    DialogUtils.closeDialog(dialog);
                }

            }

            @Override
            public void success(List<ACUserDevice> bindDevices) {
                if (bindDevices != null) {
                    List<String> list_physical = new ArrayList();
                    MyLog.e(TAG, "listDevicesWithStatus==:" + list_physical.size());
                    for (int i = 0; i < bindDevices.size(); i++) {
                        ACUserDevice device = bindDevices.get(i);
                        list_physical.add(device.getPhysicalDeviceId());
                    }
                    // The device still being bound counts as a failed reset. Its absence, or a
                    // null list, counts as success.
                    if (list_physical.contains(mPhysicalDeviceId)) {
                        ToastUtils.showToast(mcontext, mcontext.getString(R.string.consume_aty_conn_timeout));
                        DialogUtils.closeDialog(dialog);
                    } else {
                        MyLog.e(TAG, "listDevicesWithStatus not contains==:");
                        goToMain();
                    }
                } else {
                    MyLog.e(TAG, "listDevicesWithStatus acUserDevices is null==:");
                    goToMain();
                }
            }
        });
    }

    public static void goToMain() {
        DialogUtils.closeDialog(dialog);
        Intent intent1 = new Intent(mcontext, MainActivity.class);
        // CLEAR_TOP reuses a MainActivity already in the task and clears the activities above it.
        intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mcontext.startActivity(intent1);
        // Finishes the activity stored by resetFactory after the new one is started.
        minstance.finish();
    }

    public static boolean isTheSameDevice(String physicalDeviceId, String netMac) {
        boolean flag = false;
        // An empty or null MAC never matches.
        if (TextUtils.isEmpty(netMac)) {
            flag = false;
        } else {
            // Colons are stripped and the rest is parsed as hex. Any other non-hex character makes
            // BigInteger throw NumberFormatException.
            BigInteger IntNet = new BigInteger(netMac.replace(":", ""), 16);
            long net2Phy = IntNet.longValue();

            // For MACs not starting with "84" the value is lowered by one. Example:
            // "00:11:22:33:44:56" becomes 0x112233445555, and toHexString gives "112233445555"
            // with the leading zeros dropped.
            if (!netMac.startsWith("84")) {
                net2Phy = IntNet.longValue() - 1;
            }
            String str_net = Long.toHexString(net2Phy);

            // Both strings must be longer than four characters. After UserUtils.exChange only
            // their last four characters are compared.
            if (!TextUtils.isEmpty(physicalDeviceId) && !TextUtils.isEmpty(str_net) && physicalDeviceId.length() > 4 && str_net.length() > 4) {
                String phy = UserUtils.exChange(physicalDeviceId);
                String net = UserUtils.exChange(str_net);

                phy = phy.substring(phy.length() - 4);
                net = net.substring(net.length() - 4);
                if (phy.equals(net)) {
                    return true;
                }
            }
        }
        return flag;
    }

    /**
     * Scratch offset shared by every call to obtainRoationPoint and overwritten each time.
     */
    public static Point disPoint = new Point();

    /**
     * Rotates targetpiont around currpoint by angle degrees and returns a new point, or currpoint
     * itself when the two coincide.
     */
    public static Point obtainRoationPoint(Point currpoint, Point targetpiont, float angle) {
        disPoint.x = targetpiont.x - currpoint.x;
        disPoint.y = targetpiont.y - currpoint.y;

        Point endPoint = new Point();

        double distance = Math.sqrt(disPoint.x * disPoint.x + disPoint.y * disPoint.y);  //这样写只是为了让逻辑看的更清晰。。。
        //如果两点之间距离为零 则不需要旋转  直接返回 currpoint  不然会发生除零异常
        if (disPoint.x == 0 && disPoint.y == 0) {
            return currpoint;
        }
        // Each branch adds a quadrant offset to an asin, which only covers 0 to π/2, so the polar
        // angle of the offset lies in [0, 2π). Example: offset (-10, 0) gives π/2 + asin(1) = π.
        double originalAngle = 0;
        if (disPoint.x >= 0 && disPoint.y >= 0)//第一象限
        {
            originalAngle = Math.asin(disPoint.y / distance);
        } else if (disPoint.x < 0 && disPoint.y >= 0)  //第二象限
        {
            originalAngle = Math.PI / 2 + Math.asin(Math.abs(disPoint.x) / distance);
        } else if (disPoint.x < 0 && disPoint.y < 0)  //第三象限
        {
            originalAngle = Math.PI + Math.asin(Math.abs(disPoint.y) / distance);
        } else if (disPoint.x >= 0 && disPoint.y < 0) {
            originalAngle = Math.PI * 3 / 2 + Math.asin(disPoint.x / distance);
        }

        // Worked example: currpoint (0,0), target (0,10) and angle 90. The polar angle is 90°, so
        // the new angle is 180°, which gives (-10, 0) after rounding.
        double rotationAngle = Math.toDegrees(originalAngle) + angle;
        rotationAngle = Math.toRadians(rotationAngle);
        // Math.round then the int cast snap the result to whole coordinates, so repeated rotations
        // can drift.
        endPoint.x = (int) Math.round(distance * Math.cos(rotationAngle));
        endPoint.y = (int) Math.round(distance * Math.sin(rotationAngle));

        endPoint.x += currpoint.x;
        endPoint.y += currpoint.y;
        return endPoint;
    }

    public static boolean isContains(ArrayList<LineInfo> lineList, Point point) {

        // Compares the point with each line's start and end using Point.equals. An empty list
        // returns false.
        for (int i = 0; i < lineList.size(); i++) {

            LineInfo info = lineList.get(i);

            Point sp = new Point(info.sx, info.sy);

            Point ep = new Point(info.ex, info.ey);

            if(sp.equals(point)||ep.equals(point)){

                return true;

            }

        }

        return false;
    }
}
