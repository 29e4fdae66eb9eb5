/*
 * Lets the user pick a level on a seek bar and send it to the device whose identifiers are stored
 * in shared preferences. On create it queries the device, reads byte 3 of the reply, subtracts 3
 * and shows the result as the starting progress. The seek bar listener keeps maxNum in step with
 * the bar. The save button sends maxNum plus 3 under message code 0x48 and closes the screen once
 * the send succeeds.
 */
package com.brarerex.brarerexX901.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.utils.DialogUtils;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.SpUtils;
import com.brarerex.brarerexX901.utils.ToastUtils;

/**
 * 吸力调节
 *
 */
public class AdjustMaxModeActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private final String TAG = AdjustMaxModeActivity.class.getSimpleName();
    private Context context;
    private Long deviceId;
    private String subdomain;
    private String physicalDeviceId;
    private Dialog dialog;
    /**
     * Reused for every save: its code is set once in initInfo, and only its content is replaced
     * before each send.
     */
    private ACDeviceMsg deviceMsg;
    private byte[] req;
    private int mopForce;
    private RelativeLayout rl_voice;
    private TextView tv_progress;
    private SeekBar seekBar;
    /**
     * Level last reported by the seek bar, held at 1 or more by onProgressChanged; this is the
     * value packed and sent on save.
     */
    private int maxNum;
    private int progress;
    private ImageView image_back;
    private Button btn_save_max;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adjust_maxmode);
        // Views are bound first because the status reply writes to seekBar and tv_progress.
        // initInfo must run before getWorkStatus so that subdomain and physicalDeviceId are set
        // for the query.
        iniView();
        initInfo();
        getWorkStatus();
    }

    private void initInfo() {
        context = this;
        // The queries and sends below address the device through subdomain and physicalDeviceId,
        // both read from shared preferences.
        physicalDeviceId = SpUtils.getSpString(context, "physicalDeviceId");
        subdomain = SpUtils.getSpString(context, "subdomain");
        deviceId = SpUtils.getLong(context, "deviceId");
        mopForce = SpUtils.getInt(context, physicalDeviceId + "mopForce");
        // Shown when save is pressed and dismissed in both the success and the error callback of
        // the send.
        dialog = DialogUtils.createLoadingDialog_(this);
        deviceMsg = new ACDeviceMsg();
        deviceMsg.setCode(0x48);

    }

    private void iniView() {
        image_back = (ImageView) findViewById(R.id.image_back);
        btn_save_max = (Button) findViewById(R.id.btn_save_max);
        tv_progress = (TextView) findViewById(R.id.tv_progress);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        image_back.setOnClickListener(this);
        btn_save_max.setOnClickListener(this);

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.btn_save_max:
                dialog.show();
                sendVoiceToDevice();
                break;

        }
    }

    /**
     * 设置
     */
    private void sendVoiceToDevice() {
        // The wire value is the seek bar level offset by 3, the inverse of setShowProgress: level
        // 50 goes out as 53. The second byte is always 255, which is -1 as a signed Java byte.
        req = new byte[2];
        req[0] = (byte) (maxNum + 3);
        req[1] = (byte) 255;
        MyLog.e(TAG, "sendSpeedToDevice:" + maxNum + "<->" + req[0]);
        deviceMsg.setContent(req);
        sendToDeviceWithOption(deviceMsg, physicalDeviceId);
    }

    /**
     * 将消息发送到设备
     */
    public void sendToDeviceWithOption(ACDeviceMsg deviceMsg, String pdid) {
        // Passes the argument 2 as given. On success it confirms to the user and closes the
        // screen; on error the screen stays open with the error code shown, so save can be pressed
        // again.
        AC.bindMgr().sendToDeviceWithOption(subdomain, pdid, deviceMsg,
                2, new PayloadCallback<ACDeviceMsg>() {

                    @Override
                    public void success(ACDeviceMsg payload) {
                        dialog.dismiss();
                        ToastUtils.showToast(context, getString(R.string.vir_set_success));
                        finish();
                    }

                    @Override
                    public void error(ACException e) {
                        MyLog.e(TAG, "sendToDeviceWithOption error:" + e.toString());
                        dialog.dismiss();
                        ToastUtils.showErrorToast(context, e.getErrorCode());
                    }
                });
    }

    /**
     * 获取设备状态
     */
    public void getWorkStatus() {
        // Queries the device with code 0x41 and a single zero byte; only byte 3 of the reply is
        // used here.
        ACDeviceMsg acDeviceMsg = new ACDeviceMsg(0x41, new byte[]{(byte) 0x00});
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, acDeviceMsg,
                2, new PayloadCallback<ACDeviceMsg>() {
                    @Override
                    public void success(ACDeviceMsg payload) {
                        // A null payload or null content leaves the seek bar at its layout
                        // default.
                        if (payload != null) {
                            byte[] content = payload.getContent();

                            if (content != null) {
                                // Masking with 0xFF reads the byte as 0 to 255 rather than as a
                                // signed value.
                                int mode = content[3] & 0xFF;
                                setShowProgress(mode);

                            }

                        }

                    }

                    @Override
                    public void error(ACException e) {
                        MyLog.e(TAG, "getWorkStatus error e " + e.toString());
                        ToastUtils.showErrorToast(context, e.getErrorCode());

                    }
                });
    }

    private void setShowProgress(int mode) {

        // Undoes the +3 offset applied on send, then clamps to a minimum of 1: a reported 53 shows
        // as 50, while anything from 0 to 4 shows as 1.
        mode = mode - 3;

        if (mode <= 1) {
            mode = 1;
        }
        progress = mode;
        // SeekBar.setProgress calls onProgressChanged when the value changes, which is how maxNum
        // picks up the device's level without the user touching the bar.
        seekBar.setProgress(progress);
        tv_progress.setText(progress + "%");
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Progress 0 is pushed back to 1, so the smallest value ever sent is 1 + 3 = 4. The
        // setProgress call re-enters this method with 1.
        if (i < 1) {
            seekBar.setProgress(1);
            maxNum = 1;
            return;
        }
        tv_progress.setText(i + "%");
        maxNum = i;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {


    }
}
