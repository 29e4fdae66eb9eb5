/*
 * Runs the device's firmware update screen. It asks the cloud service to confirm the update, then
 * follows the device's reported update_progress on a ring. At 99 it switches to a spinner and, 60
 * seconds later, shows the success state. Only then can the user leave by the back key or the back
 * image. initView must run before initData, because initData reads SpUtils through the context set
 * there. initPropertyReceiver comes last because it needs gson, subdomain and deviceId.
 */
package com.brarerex.brarerexX901.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACDeviceDataMgr;
import com.bradalin.service.ACException;
import com.badoo.mobile.util.WeakHandler;
import com.google.gson.Gson;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.entity.PropertyInfo_;
import com.brarerex.brarerexX901.ui.RoundProgressBar;
import com.brarerex.brarerexX901.utils.DialogUtils;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.SpUtils;

public class OtaUpdateActivity_790_2 extends BaseActivity implements View.OnClickListener {

    private final String TAG = OtaUpdateActivity_790_2.class.getSimpleName();

    TextView tv_note1, tv_note2;
    RoundProgressBar progressBar;
    ProgressBar pb;
    ImageView image_back;
    Button bt_update;

    long deviceId;

    ACDeviceDataMgr.PropertyReceiver propertyReceiver;
    /**
     * Set only by the INSTALLING handler message; until then both onBackPressed and the back image
     * ignore the user.
     */
    boolean isInstalled;

    /**
     * The what code of the delayed message that moves the screen from installing to installed.
     */
    public static final int INSTALLING = 0x01;
    String subdomain;
    String physicalDeviceId;
    Context context;
    Dialog dialog;
    String tarVersion;

    Gson gson;

    /**
     * Stays true for the activity's lifetime, so later onResume calls skip the automatic
     * confirmation.
     */
    boolean updateConfirmRequested;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ota_aty_790_2);
        initView();
        initData();
        initPropertyReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Confirms the update on the first resume only, not each time the screen comes back to
        // the front.
        if (!updateConfirmRequested) {
            updateConfirmRequested = true;
            confirmUpdate();
        }
    }

    public void initPropertyReceiver() {
        //设置进度
        propertyReceiver = new ACDeviceDataMgr.PropertyReceiver() {
            @Override
            public void onPropertyReceive(String s, long l, String s1) {
                MyLog.e(TAG, "onPropertyReceive ==== " + s1);

                // Reads the JSON payload s1 as a PropertyInfo_ and takes update_progress. A
                // payload reporting 42 sets the ring to 42 of its maximum of 100.
                int update_progress = gson.fromJson(s1, PropertyInfo_.class).getUpdate_progress();
                progressBar.setProgress(update_progress);

                // Only a report of exactly 99 starts the install phase; any other value just moves
                // the ring.
                if (update_progress == 99) {
                    progressBar.setVisibility(View.GONE);
                    pb.setVisibility(View.VISIBLE);
                    tv_note1.setText(getString(R.string.ota_aty_2_note1));
                    tv_note2.setText(getString(R.string.oat_aty_2_note2));

                    //60秒后自动弹出更新结果
                    handler.sendEmptyMessageDelayed(INSTALLING, 60 * 1000);
                }
            }
        };

        // The receiver is registered only after the subscription succeeds. The error callback does
        // nothing, so on failure no progress reaches this screen.
        AC.deviceDataMgr().subscribeProperty(subdomain, deviceId, new VoidCallback() {
            @Override
            public void success() {
                AC.deviceDataMgr().registerPropertyReceiver(propertyReceiver);
            }

            @Override
            public void error(ACException e) {

            }
        });

    }

    public void initView() {
        context = this;
        // Shown only by the retry path in onClick; both confirmUpdate callbacks close it.
        dialog = DialogUtils.createLoadingDialog_(context);
        image_back = findViewById(R.id.image_back);
        tv_note1 = findViewById(R.id.tv_note1);
        tv_note2 = findViewById(R.id.tv_note2);
        bt_update = findViewById(R.id.bt_update);
        pb = findViewById(R.id.pb);
        progressBar = findViewById(R.id.progressBar);
        // A maximum of 100 lets update_progress map straight onto the ring as a percentage.
        progressBar.setMax(100);

        image_back.setOnClickListener(this);
        bt_update.setOnClickListener(this);
    }

    public void initData() {
        gson = new Gson();

        deviceId = SpUtils.getLong(context, "deviceId");
        physicalDeviceId = SpUtils.getSpString(context, "physicalDeviceId");
        subdomain = SpUtils.getSpString(context, "subdomain");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            tarVersion = extras.getString("TARGET_VERSION");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.image_back:
                //安装成功后才能退出
                if (isInstalled) finish();
                break;

            case R.id.bt_update:
                // Which action runs depends on the button's label. The retry label is set only by
                // confirmUpdate's error callback. Any other label, such as the confirm label set
                // after install, closes the screen.
                if (bt_update.getText().toString().equals(getString(R.string.ota_aty_click_retry))) {
                    dialog.show();

                    confirmUpdate();

                } else {
                    finish();
                }

                break;
        }
    }

    public void confirmUpdate() {
        // Asks the cloud service to confirm tarVersion for this subdomain and device. On success
        // it hides the button, shows the updating text and closes any held OtaUpdateActivity_790
        // instance. On error it logs the exception and relabels the button for retry, which
        // onClick recognises.
        AC.otaMgr().confirmUpdate(subdomain, deviceId, tarVersion, 1, new VoidCallback() {
            @Override
            public void success() {
                DialogUtils.closeDialog(dialog);

                bt_update.setVisibility(View.GONE);
                tv_note1.setText(getString(R.string.ota_updating));
                tv_note2.setText(getString(R.string.ota_updating_tip));

                if (OtaUpdateActivity_790.instance != null) {
                    OtaUpdateActivity_790.instance.finish();
                }
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, e.toString());
                DialogUtils.closeDialog(dialog);

                tv_note1.setText(getString(R.string.ota_aty_update_fail));
                tv_note2.setText(getString(R.string.ota_aty_retry_update));

                bt_update.setText(getString(R.string.ota_aty_click_retry));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back presses are dropped until the handler has marked the install as finished.
        if (isInstalled) {
            super.onBackPressed();
        }
    }

    /**
     * Built during construction, so it exists before onCreate. On INSTALLING it hides the spinner,
     * shows the success text with tarVersion as the current version, and restores the button with
     * the confirm label, which onClick treats as close. It then sets isInstalled.
     */
    WeakHandler handler = new WeakHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {

            switch (message.what) {

                case INSTALLING:

                    pb.setVisibility(View.GONE);
                    tv_note1.setText(getString(R.string.ota_aty_suc));
                    tv_note2.setTextColor(Color.GRAY);
                    tv_note2.setText(getString(R.string.setting_ota_current_version) + tarVersion);

                    bt_update.setVisibility(View.VISIBLE);
                    bt_update.setText(getString(R.string.virtualwall_confirm));

                    isInstalled = true;
                    break;

            }


            return false;
        }
    });
}
