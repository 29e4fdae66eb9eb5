/*
 * Lets the user pick a level on a seek bar and send it to the device whose identifiers are stored
 * in shared preferences. On create it queries the device and shows byte 20 of the reply, with a
 * minimum of 1, as the starting progress. The seek bar listener keeps speed in step with the bar.
 * The save button sends speed as a single byte under message code 0x5C and closes the screen once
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
 * 边刷调节
 *
 */
public class AdjustSideBrushActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private final String TAG = AdjustSideBrushActivity.class.getSimpleName();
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

    private RelativeLayout rl_voice;
    private TextView tv_progress;
    private SeekBar seekBar;
    /**
     * Level last reported by the seek bar, held at 1 or more by onProgressChanged, and sent
     * without any offset.
     */
    private int speed;//边刷转速
    private int progress;
    private ImageView image_back;
    private Button btn_save_side;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adjust_sidebrush);
        // Views must exist before the status reply writes to them. initInfo must run before
        // getWorkStatus so that subdomain and physicalDeviceId are set for the query.
        iniView();
        initInfo();
        getWorkStatus();
    }

    private void initInfo() {
        context = this;
        physicalDeviceId = SpUtils.getSpString(context, "physicalDeviceId");
        subdomain = SpUtils.getSpString(context, "subdomain");
        deviceId = SpUtils.getLong(context, "deviceId");
        // Shown when save is pressed and dismissed in both the success and the error callback of
        // the send.
        dialog = DialogUtils.createLoadingDialog_(this);
        deviceMsg = new ACDeviceMsg();
        deviceMsg.setCode(0x5C);

    }

    private void iniView() {
        image_back = (ImageView) findViewById(R.id.image_back);
        btn_save_side = (Button) findViewById(R.id.btn_save_side);
        tv_progress = (TextView) findViewById(R.id.tv_progress);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        image_back.setOnClickListener(this);
        btn_save_side.setOnClickListener(this);

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.btn_save_side:
                dialog.show();
                sendVoiceToDevice();
                break;

        }
    }

    /**
     * 设置
     */
    private void sendVoiceToDevice() {
        // The payload is one byte holding the level unchanged, so level 30 is sent as 30. The cast
        // keeps only the low 8 bits of the int.
        req = new byte[1];
        req[0] = (byte) (speed);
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
                        payload.getContent();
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
        // Sends the same query as the other adjust screens, code 0x41 with one zero byte, but
        // reads byte 20 of the reply.
        ACDeviceMsg acDeviceMsg = new ACDeviceMsg(0x41, new byte[]{(byte) 0x00});
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, acDeviceMsg,
                2, new PayloadCallback<ACDeviceMsg>() {
                    @Override
                    public void success(ACDeviceMsg payload) {
                        if (payload != null) {
                            byte[] content = payload.getContent();

                            if (content != null) {

                                // Masking with 0xFF reads the byte as 0 to 255 rather than as a
                                // signed value.
                                int speed = content[20] & 0xFF;
                                setShowProgress(speed);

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

    private void setShowProgress(int speed) {
        // Clamps to 1, so a reported 0 or 1 both show as 1, matching the floor enforced in
        // onProgressChanged.
        if (speed <= 1) {
            speed = 1;
        }
        progress = speed;
        // setProgress calls onProgressChanged when the value changes, which copies the device's
        // level into speed.
        seekBar.setProgress(progress);
        tv_progress.setText(progress + "%");
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Progress 0 is pushed back to 1, and the nested setProgress call re-enters this method
        // with 1.
        if (i < 1) {
            seekBar.setProgress(1);
            speed = 1;
            return;
        }
        tv_progress.setText(i + "%");
        speed = i;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {


    }
}
