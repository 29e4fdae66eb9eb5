/*
 * Lets the user turn the device's voice on or off and set its volume, then sends both packed into
 * one byte. On create it queries the device and splits byte 6 of the reply: the lowest bit becomes
 * the switch state and the remaining bits the volume shown on the seek bar. The switch row toggles
 * isVoiceOn, and the seek bar updates volume. Save sends code 0x4E with the packed byte followed
 * by a zero byte, and closes the screen on success.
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
 * 语音调节
 *
 */
public class AdjustVoiceActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private final String TAG = AdjustVoiceActivity.class.getSimpleName();
    private Context context;
    private Long deviceId;
    private String subdomain;
    private String physicalDeviceId;
    private Dialog dialog;
    private ACDeviceMsg deviceMsg;
    private byte[] req;
    /**
     * Switch state shared by the toggle row, the status reply and the packing in
     * sendVoiceToDevice; it is false until the reply sets it or the user toggles it.
     */
    private boolean isVoiceOn;

    private RelativeLayout rl_voice;
    private TextView tv_voice_switch, tv_progress;
    private SeekBar seekBar;
    /**
     * Last seek bar value; it fills the bits above bit 0 of the sent byte.
     */
    private int volume;
    private int progress;
    private ImageView image_back;
    private Button btn_save_voice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adjust_voice);
        // Views must exist before the reply updates the switch and seek bar. initInfo must run
        // before getWorkStatus so the query is addressed.
        iniView();
        initInfo();
        getWorkStatus();
    }

    private void initInfo() {
        context = this;
        physicalDeviceId = SpUtils.getSpString(context, "physicalDeviceId");
        subdomain = SpUtils.getSpString(context, "subdomain");
        deviceId = SpUtils.getLong(context, "deviceId");
        dialog = DialogUtils.createLoadingDialog_(this);
        deviceMsg = new ACDeviceMsg();
        // Reused for every save; only its content changes per send.
        deviceMsg.setCode(0x4E);

    }

    private void iniView() {
        rl_voice = (RelativeLayout) findViewById(R.id.rl_voice);
        image_back = (ImageView) findViewById(R.id.image_back);
        btn_save_voice = (Button) findViewById(R.id.btn_save_voice);
        tv_voice_switch = (TextView) findViewById(R.id.tv_voice_switch);
        tv_progress = (TextView) findViewById(R.id.tv_progress);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(this);

        rl_voice.setOnClickListener(this);
        image_back.setOnClickListener(this);
        btn_save_voice.setOnClickListener(this);

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.rl_voice:
                // Changes only local state and the switch view; nothing reaches the device until
                // save is pressed.
                isVoiceOn = !isVoiceOn;
                tv_voice_switch.setSelected(isVoiceOn);
                break;
            case R.id.btn_save_voice:
                dialog.show();
                sendVoiceToDevice();
                break;

        }
    }

    /**
     * 设置
     */
    private void sendVoiceToDevice() {

        // The volume goes in bits 1 and up and the switch in bit 0: volume 40 with voice on packs
        // to 81, and with voice off to 80. The cast keeps the low 8 bits, and the second byte
        // stays 0.
        req = new byte[]{0x00, 0x00};
        req[0] = (byte) (isVoiceOn ? (volume << 1) + 1 : volume << 1);
        MyLog.e(TAG, "sendVoiceToDevice:" + isVoiceOn + "<->" + volume + "<->" + req[0]);
        deviceMsg.setContent(req);
        sendToDeviceWithOption(deviceMsg, physicalDeviceId);
    }

    /**
     * 将消息发送到设备
     */
    public void sendToDeviceWithOption(ACDeviceMsg deviceMsg, String pdid) {
        // On success it dismisses, confirms and finishes, then logs the reply code, the first two
        // content bytes and the first byte in binary.
        AC.bindMgr().sendToDeviceWithOption(subdomain, pdid, deviceMsg,
                2, new PayloadCallback<ACDeviceMsg>() {

                    @Override
                    public void success(ACDeviceMsg payload) {
                        dialog.dismiss();
                        ToastUtils.showToast(context, getString(R.string.vir_set_success));
                        finish();
                        byte[] content = payload.getContent();
                        MyLog.e(TAG, "sendToDeviceWithOption success:" + payload.getCode() + "<->" + content[0] + "<->" + content[1] + "<->" + Integer.toBinaryString(content[0]));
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
        // Queries with code 0x41 and one zero byte; byte 6 of the reply carries both the switch
        // and the volume.
        ACDeviceMsg acDeviceMsg = new ACDeviceMsg(0x41, new byte[]{(byte) 0x00});
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, acDeviceMsg,
                2, new PayloadCallback<ACDeviceMsg>() {
                    @Override
                    public void success(ACDeviceMsg payload) {
                        if (payload != null) {
                            byte[] content = payload.getContent();

                            if (content != null) {
                                byte b = content[6];
                                // toBinaryString sign-extends a negative byte to 32 bits, but its
                                // last character is still bit 0, so endsWith("1") tests the switch
                                // bit for any value.
                                String binary = Integer.toBinaryString(b);

                                // isVoiceOn must be set before setShowProgress, because that
                                // method reads it to unpack the volume.
                                isVoiceOn = binary.endsWith("1");
                                // Masking with 0xFF gives 0 to 255, so the shift below works on
                                // the unsigned byte.
                                int status = b & 0xFF;
                                setShowProgress(status);
                                MyLog.e(TAG, "get voice===:" + isVoiceOn + "," + progress + "," + status + "," + content[6]);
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

    private void setShowProgress(int status) {
        // Reverses the packing: with the switch on, 81 gives (81 - 1) >> 1 = 40; with it off, 80
        // >> 1 = 40. Both branches match a plain right shift, since the shift drops bit 0 anyway.
        progress = isVoiceOn ? (status - 1) >> 1 : status >> 1;
        tv_voice_switch.setSelected(isVoiceOn);
        // setProgress calls onProgressChanged when the value changes, which copies the device's
        // volume into volume.
        seekBar.setProgress(progress);
        tv_progress.setText(progress + "%");
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // There is no lower clamp here, so volume 0 is allowed and packs to 0 or 1 depending on
        // the switch.
        tv_progress.setText(i + "%");
        volume = i;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
