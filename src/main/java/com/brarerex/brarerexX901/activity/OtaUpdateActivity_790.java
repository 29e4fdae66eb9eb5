/*
 * Shows a device's firmware versions and lets the user move on to an upgrade screen. On creation
 * it binds the views, reads the device identifiers from stored preferences, then asks the cloud
 * OTA manager whether an upgrade exists. The check's callback fills the version labels and sets
 * the button's text. That text also acts as state: onClick compares it with the "back" string to
 * decide between closing and opening the next screen.
 */
package com.brarerex.brarerexX901.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACOTACheckInfo;
import com.bradalin.service.ACOTAUpgradeInfo;
import com.google.gson.Gson;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.utils.DialogUtils;
import com.brarerex.brarerexX901.utils.SpUtils;

public class OtaUpdateActivity_790 extends BaseActivity implements View.OnClickListener {
    private final String TAG = OtaUpdateActivity_790.class.getSimpleName();
    ImageView image_back;
    /**
     * Extra key under which onClick hands tarVersion to the follow-up upgrade activity.
     */
    public static final String TARGET_VERSION = "TARGET_VERSION";
    Context context;
    long deviceId;
    String physicalDeviceId,subdomain;
    Dialog dialog;
    Gson gson;

    TextView tv_percent,tv_curVersion,tv_tarVersion;
    Button bt_update;
    /**
     * Set in initView to the most recently created instance of this activity.
     */
    public static OtaUpdateActivity_790 instance;

    /**
     * Filled only by the success callback, so both stay null if the check fails or has not
     * answered yet.
     */
    String curVersion,tarVersion;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ota_aty_790);
        initView();
        initData();
        // Must come after initView and initData, because the callbacks touch the views and dialog
        // and the request uses subdomain and deviceId.
        checkUpdate();
    }

    public void initView() {
        context=this;
        instance=this;
        dialog = DialogUtils.createLoadingDialog(context);
        image_back= (ImageView) findViewById(R.id.image_back);
        tv_curVersion=(TextView) findViewById(R.id.tv_curVersion);
        tv_tarVersion=(TextView) findViewById(R.id.tv_tarVersion);
        bt_update=(Button) findViewById(R.id.bt_update);
        image_back.setOnClickListener(this);
        bt_update.setOnClickListener(this);
    }

    public void initData() {
        gson = new Gson();
        // Values come from preferences under these literal keys, so they must match whatever code
        // stored them.
        deviceId=SpUtils.getLong(context,"deviceId");
        physicalDeviceId=SpUtils.getSpString(context,"physicalDeviceId");
        subdomain=SpUtils.getSpString(context,"subdomain");
    }


    public void checkUpdate() {
        //checkFirm
        AC.otaMgr().checkUpdate(subdomain, new ACOTACheckInfo(deviceId,
                        1), new PayloadCallback<ACOTAUpgradeInfo>() {
                    @Override
                    public void success(ACOTAUpgradeInfo acotaUpgradeInfo) {
                        DialogUtils.closeDialog(dialog);
                        curVersion=acotaUpgradeInfo.getCurrentVersion();
                        tarVersion=acotaUpgradeInfo.getTargetVersion();
                        tv_curVersion.setVisibility(View.VISIBLE);
                        tv_tarVersion.setVisibility(View.VISIBLE);
                        bt_update.setVisibility(View.VISIBLE);
                        // With no upgrade, the target label is left empty and the button gets the
                        // back text, so a later press simply closes the screen.
                        if (!acotaUpgradeInfo.isUpdate()) {
                            tv_curVersion.setText(getString(R.string.ota_aty_newest));
                            bt_update.setText(getString(R.string.ota_aty_back));
                            return;
                        }else{
                            tv_curVersion.setText(getString(R.string.setting_ota_current_version)+curVersion);
                            tv_tarVersion.setText(getString(R.string.setting_ota_targat_version)+tarVersion);
                            bt_update.setText(getString(R.string.update_button));
                        }
                    }

                    @Override
                    public void error(ACException e) {
                        // Every failure is rendered like the "already newest" case, leaving the
                        // user only the option to leave.
                        DialogUtils.closeDialog(dialog);
                        tv_curVersion.setText(getString(R.string.ota_aty_newest));
                        bt_update.setText(getString(R.string.ota_aty_back));
                        return;
                    }
                });
    }


    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.image_back:
                finish();
                break;
            case R.id.bt_update:
                // The choice is made from the button's label text. If neither callback has run
                // yet, the outcome depends on the layout's default label, and tarVersion is still
                // null.
                if (bt_update.getText().toString().equals(getString(R.string.ota_aty_back))){
                    finish();
                    return;
                }
                Intent aty =new Intent(context,OtaUpdateActivity_790_2.class);
                aty.putExtra(TARGET_VERSION,tarVersion);
                startActivity(aty);
                // Finishing here means pressing back from the upgrade screen does not return to
                // this check screen.
                finish();
                break;
        }
    }
}
