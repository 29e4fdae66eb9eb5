/*
 * Puts a device onto the phone's current Wi-Fi network and binds it to the user's account. The
 * connect button validates SSID and password, starts an 80-second countdown and calls
 * deviceActive, which alternates between two activators and calls startAbleLink. A found device
 * goes through isDeviceBound and bindDevice; each failure posts TAG_BIND_FAIL, and setBtStatus
 * retries with the other activator until the timer sets isTimeOut. After a successful bind a
 * naming dialog lets the user rename the device before MainActivity opens. Dismissing the wait
 * dialog stops linking and resets the retry state.
 */
package com.brarerex.brarerexX901.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.ACDeviceActivator;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACDeviceBind;
import com.bradalin.service.ACException;
import com.bradalin.service.ACUserDevice;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.utils.DeviceUtils;
import com.brarerex.brarerexX901.utils.DialogUtils;
import com.brarerex.brarerexX901.utils.KeyboardUtils;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.ToastUtils;
import com.brarerex.brarerexX901.utils.UserUtils;
import com.brarerex.brarerexX901.utils.WifiUtils;

import io.reactivex.functions.Consumer;

public class AddActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = AddActivity.class.getSimpleName();
    private ImageView image_back, image_pass;
    private EditText et_pass, et_name;
    private TextView tvSSID, tv_ap;
    private Button bt_connect;
    private String subdomain;
    /**
     * isShow tracks whether the password is shown in plain text; isRefused is set when location
     * permission is denied, so focus changes stop asking again until the AP guide is opened.
     */
    private boolean isShow, isRefused;
    private Context context;
    private AlertDialog nameDialog;
    private AlertDialog waitDialog;
    private String physicalDeviceId;
    private ACUserDevice mUserDevice;
    private final int TAG_BIND_FAIL = 1;//绑定失败消息
    /**
     * Link timeout in ms passed to startAbleLink, set per attempt by deviceActive.
     */
    private int timeout;
    /**
     * Attempt counter; its parity picks the activator and its size the timeout. Reset to 0 when
     * the wait dialog is dismissed.
     */
    private int indexDev;
    /**
     * The activator in use for the current attempt; stopAbleLink and the retry path act on this
     * one.
     */
    private ACDeviceActivator deviceActivator;
    private ACDeviceActivator hfActivator;
    private ACDeviceActivator qcActivator;
    //控制激活按钮状态
    private final int STATE_ACTIVATING = 1;
    private final int STATE_BOUND_SUC = 3;
    private final int STATE_BOUND_FAIL = 4;
    /**
     * Starts false and becomes true when the countdown finishes or the wait dialog is dismissed.
     * Callbacks check it to turn late results into a final failure instead of a retry.
     */
    private boolean isTimeOut;//超时

    private final int DELAYMILLIS = 2000;//失败后重试延时

    /**
     * Created with the activity, so bind failures from the cloud callbacks are handled on the main
     * thread, where setBtStatus changes views and dialogs.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TAG_BIND_FAIL:
                    setBtStatus(STATE_BOUND_FAIL);
                    break;
            }
        }
    };

    private CountDownTimer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add);
        // initTimer must run here because the connect button calls timer.start.
        getSubdomain();
        initView();
        initTimer();
    }

    public void getSubdomain() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                subdomain = bundle.getString("subdomain");
            }
        }
    }

    public void initTimer() {
        // 80,000 ms total, ticking every 1,000 ms.
        long time_count = 80 * 1000;
        timer = new CountDownTimer(time_count, 1000) {

            @Override
            public void onTick(long l) {
                // Each tick clears a flag left true by an earlier timeout or dismissal, so a
                // restarted countdown allows retries again.
                if (isTimeOut) {
                    isTimeOut = false;
                }
            }

            @Override
            public void onFinish() {
                // Once set, the next failure in setBtStatus ends the run instead of retrying.
                isTimeOut = true;

            }
        };
    }

    private void initView() {
        context = this;
        image_back = (ImageView) findViewById(R.id.image_back);
        image_pass = (ImageView) findViewById(R.id.image_pass);
        tv_ap = (TextView) findViewById(R.id.tv_ap);
        tvSSID = (TextView) findViewById(R.id.tv_ssid);
        et_pass = (EditText) findViewById(R.id.et_pass);
        // Masked by default, matching isShow starting false.
        et_pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
        bt_connect = (Button) findViewById(R.id.bt_connect);
        // Both activators are built once here and reused on every attempt.
        hfActivator = AC.deviceActivator(17);
        qcActivator = AC.deviceActivator(15);
        image_back.setOnClickListener(this);
        image_pass.setOnClickListener(this);
        bt_connect.setOnClickListener(this);
        tv_ap.setOnClickListener(this);
    }

    public void deviceActive() {
        indexDev++;
        MyLog.e(TAG, "deviceActive=================" + indexDev);
        // Attempts 1 to 10 wait 5000 ms, later ones 15000 ms; for example attempt 1 is odd and
        // uses qcActivator at 5000 ms, attempt 2 uses hfActivator, and attempt 11 uses qcActivator
        // at 15000 ms.
        if (indexDev <= 10) {
            timeout = 5000;
        } else {
            timeout = 15000;
        }

        if (indexDev % 2 == 0) {
            deviceActivator = hfActivator;
        } else {
            deviceActivator = qcActivator;
        }
        startConnect(deviceActivator);

    }

    private void startConnect(final ACDeviceActivator deviceActivator) {
        // The SSID comes from the activator, not from the tvSSID text.
        deviceActivator.startAbleLink(deviceActivator.getSSID(), et_pass.getText().toString(), timeout, new PayloadCallback<ACDeviceBind>() {
            @Override
            public void success(ACDeviceBind deviceBind) {
                MyLog.e(TAG, "startAbleLink " + " success " + deviceBind.getPhysicalDeviceId() + "<--->");
                // A device found after the countdown ended is reported as a failure, which with
                // isTimeOut set ends the run.
                if (!isTimeOut) {
                    isDeviceBound(deviceBind);
                } else {
                    handler.sendEmptyMessage(TAG_BIND_FAIL);
                }

            }

            @Override
            public void error(ACException exception) {
                MyLog.e(TAG, "startAbleLink " + " error " + exception.toString() + "<--->");
                // Error code 1999 retries after DELAYMILLIS (2000 ms); any other error retries at
                // once.
                if (exception.getErrorCode() == 1999) {
                    handler.sendEmptyMessageDelayed(TAG_BIND_FAIL, DELAYMILLIS);
                } else {
                    handler.sendEmptyMessage(TAG_BIND_FAIL);
                }
            }
        });

    }

    public void isDeviceBound(final ACDeviceBind deviceBind) {
        physicalDeviceId = deviceBind.getPhysicalDeviceId();
        AC.bindMgr().isDeviceBound(physicalDeviceId, new PayloadCallback<Boolean>() {
            @Override
            public void success(Boolean aBoolean) {
                MyLog.e(TAG, "isDeviceBound " + " success " + " " + aBoolean + "<--->");
                // An already bound device, or a result after timeout, goes to the failure path,
                // which retries while time remains.
                if (!aBoolean && !isTimeOut) {
                    bindDevice(physicalDeviceId);

                } else {
                    handler.sendEmptyMessage(TAG_BIND_FAIL);
                }


            }

            @Override
            public void error(ACException exception) {
                MyLog.e(TAG, "isDeviceBound " + " error " + " " + exception.toString() + "<--->");
                handler.sendEmptyMessage(TAG_BIND_FAIL);
            }
        });
    }

    public void bindDevice(String phyDevId) {
        AC.bindMgr().bindDevice(subdomain, phyDevId, "", new PayloadCallback<ACUserDevice>() {

            @Override
            public void success(ACUserDevice userDevice) {
                MyLog.e(TAG, "bindDevice " + " success " + " " + "<--->");
                // The bind result is dropped if the activity is already destroyed, so no dialog is
                // shown on a dead window.
                if (!isDestroyed()) {
                    mUserDevice = userDevice;
                    setBtStatus(STATE_BOUND_SUC);
                    DialogUtils.hideDialog(waitDialog);
                    showNameDialog();
                }

            }

            @Override
            public void error(ACException exception) {
                MyLog.e(TAG, "bindDevice " + " error " + " " + exception.toString() + "<--->");
                handler.sendEmptyMessage(TAG_BIND_FAIL);
            }
        });

    }


    public void showNameDialog() {
        // Returns early so a second naming dialog is never stacked on a visible one.
        if (nameDialog != null && nameDialog.isShowing()) {
            return;
        }
        if (isDestroyed()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View layout = LayoutInflater.from(context).inflate(R.layout.device_name_dialog, null);
        builder.setView(layout);
        initDialogView(layout);
        nameDialog = builder.create();
        nameDialog.setCanceledOnTouchOutside(false);
        Window window = nameDialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.dialog_anim);
            window.setGravity(Gravity.BOTTOM);
        }
        nameDialog.show();
    }

    public void showWaitDialog() {
        if (waitDialog != null && waitDialog.isShowing()) {
            return;
        }
        if (isDestroyed()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_wait, null);
        builder.setView(layout);
        waitDialog = builder.create();
        waitDialog.setCanceledOnTouchOutside(false);
        Window window = waitDialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.dialog_anim);
            window.setGravity(Gravity.BOTTOM);
        }
        waitDialog.show();
        // Runs on every dismissal of the wait dialog; setting isTimeOut stops any pending
        // callbacks from retrying, and zeroing indexDev makes the next run start at attempt 1 with
        // 5000 ms.
        waitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopAbleLink();
                bt_connect.setClickable(true);
                bt_connect.setText(R.string.add_aty_start_conn);
                timer.cancel();
                isTimeOut = true;
                indexDev = 0;
                timeout = 5000;


            }
        });
    }

    public void initDialogView(View view) {
        et_name = view.findViewById(R.id.et_devicename);
        UserUtils.setInputFilter(et_name);
        TextView tv_dialog_cancel = view.findViewById(R.id.tv_dialog_cancel);
        TextView tv_dialog_confirm = view.findViewById(R.id.tv_dialog_confirm);
        tv_dialog_cancel.setOnClickListener(this);
        tv_dialog_confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                finish();
                break;

            case R.id.image_pass://密码明文切换
                // The caret position is saved because swapping the transformation method moves it;
                // it is restored after the toggle.
                int pos = et_pass.getSelectionStart();
                if (!isShow) {
                    image_pass.setImageResource(R.drawable.password_visiable);
                    et_pass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    image_pass.setImageResource(R.drawable.password_invisible);
                    et_pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                isShow = !isShow;
                et_pass.setSelection(pos);
                break;
            case R.id.tv_ap:
                Intent intent = new Intent(this, ApGuideActivity.class);
                intent.putExtra("subdomain", subdomain);
                startActivity(intent);
                // Clearing the flag lets the location permission request run again when this
                // screen regains focus.
                isRefused = false;
                break;
            case R.id.tv_dialog_cancel:
                DialogUtils.hideDialog(nameDialog);
                startActivity(new Intent(this, MainActivity.class));
                break;
            case R.id.tv_dialog_confirm:
                DialogUtils.hideDialog(nameDialog);
                String devicename = et_name.getText().toString().trim();
                if (mUserDevice != null) {
                    // Renames only when a bind result was stored; the trimmed name, possibly
                    // empty, is passed through.
                    DeviceUtils.renameDevice(context, mUserDevice.getDeviceId(), devicename,null, subdomain);
                }
                startActivity(new Intent(this, MainActivity.class));
                break;
            case R.id.bt_connect://配网
                String ssid = tvSSID.getText().toString();
                String wifiPass = et_pass.getText().toString().trim();

                // Checks run in order (SSID present, password present, password characters
                // allowed), and each failure shows its own toast and stops.
                if (TextUtils.isEmpty(ssid)) {
                    ToastUtils.showToast(context, getString(R.string.consume_aty_noWifi_conn));
                    return;
                }
                if (TextUtils.isEmpty(wifiPass)) {
                    ToastUtils.showToast(context, getString(R.string.add_aty_input_pw));
                    return;
                }
                if (!UserUtils.rexCheckPassword(wifiPass)) {
                    ToastUtils.showToast(context, getString(R.string.add_aty_error_char));
                    return;
                }
                KeyboardUtils.hideSoftInput(this);
                // The countdown starts before the first attempt, so every retry counts against the
                // same 80 s.
                timer.start();
                setBtStatus(STATE_ACTIVATING);
                deviceActive();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown and any running link so callbacks do not drive the UI after
        // destruction.
        timer.cancel();
        stopAbleLink();
        DialogUtils.hideDialog(waitDialog);
        DialogUtils.hideDialog(nameDialog);
    }

    public void setBtStatus(int status) {
        switch (status) {
            case STATE_ACTIVATING:
                bt_connect.setClickable(false);
                bt_connect.setText(getString(R.string.add_aty_activate_wait));
                showWaitDialog();
                break;
            case STATE_BOUND_SUC:
                bt_connect.setClickable(true);
                bt_connect.setText(getString(R.string.add_aty_bind_suc));
                stopAbleLink();

                break;
            case STATE_BOUND_FAIL:
                // While time remains, the current activator is stopped and deviceActive starts the
                // next attempt with the other one; retries have no count limit, only the timer
                // ends them.
                if (!isTimeOut) {
                    deviceActivator.stopAbleLink();
                    deviceActive();
                } else {
                    // Final failure: the button is re-enabled, a toast is shown and the wait
                    // dialog is hidden.
                    bt_connect.setClickable(true);
                    bt_connect.setText(R.string.add_aty_start_conn);
                    ToastUtils.showToast(context, getString(R.string.main_aty_bind_fail));
                    DialogUtils.hideDialog(waitDialog);
                    stopAbleLink();
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Coarse location is requested each time the window gains focus unless it was refused. The
        // SSID is read only after it is granted, and tvSSID is filled only when the SSID is
        // non-empty.
        if (hasFocus && !isRefused) {
            RxPermissions rxPermissions = new RxPermissions(this);
            rxPermissions.requestEach(Manifest.permission.ACCESS_COARSE_LOCATION)
                    .subscribe(new Consumer<Permission>() {
                        @Override
                        public void accept(@NonNull Permission permission) throws Exception {
                            if (permission.granted) {
                                // `permission.name` is granted !
                                isRefused = false;
                                String ssid = WifiUtils.getSsid(context);
                                if (!TextUtils.isEmpty(ssid)) {
                                    tvSSID.setText(ssid);
                                }
                            } else {
                                isRefused = true;
                                return;
                            }
                        }
                    });
        }

    }

    public void stopAbleLink() {
        // Stops only when an activator has been chosen and is still linking.
        if (deviceActivator != null && deviceActivator.isAbleLink()) {
            deviceActivator.stopAbleLink();
        }
    }
}
