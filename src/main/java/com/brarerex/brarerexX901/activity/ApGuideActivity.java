/*
 * Collects the Wi-Fi name and password the robot should join, with the name pre-filled from the
 * phone's current network. It then starts SecondApActivity with them under "EXTRA_SSID" and
 * "EXTRA_PASS", along with the "subdomain" this screen was started with. initView runs after
 * setContentView because it looks up the views, and the back button only closes this screen.
 */
package com.brarerex.brarerexX901.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.utils.ToastUtils;
import com.brarerex.brarerexX901.utils.WifiUtils;

/**
 * First AP setup step: takes the home Wi-Fi name and password that the robot will join and passes
 * them, with the subdomain, to SecondApActivity. ThirdApActivity's retry comes back here.
 */
public class ApGuideActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = ApGuideActivity.class.getSimpleName();
    private ImageView image_back;
    private EditText et_ssid;
    private EditText et_pass;
    private Button bt_next;
    /**
     * Taken from the launching intent's extras; it stays null when none were given and is then
     * passed on as null.
     */
    private String subdomain;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ap_guide);
        initView();
    }

    private void initView() {
        context = this;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            subdomain = extras.getString("subdomain");
        }

        image_back = (ImageView) findViewById(R.id.image_back);
        et_ssid = (EditText) findViewById(R.id.et_ssid);
        et_pass = (EditText) findViewById(R.id.et_pass);
        bt_next = (Button) findViewById(R.id.bt_next);

        //默认填入手机当前连接的wifi
        et_ssid.setText(WifiUtils.getSsid(context));

        image_back.setOnClickListener(this);
        bt_next.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.bt_next:
                // The name is trimmed, so a name of only spaces counts as empty and stops the step
                // with a toast. The password is taken exactly as typed, surrounding spaces
                // included, and may be empty.
                String ssid = et_ssid.getText().toString().trim();
                String pass = et_pass.getText().toString();
                if (TextUtils.isEmpty(ssid)) {
                    ToastUtils.showToast(context, getString(R.string.consume_aty_noWifi_conn));
                    return;
                }
                Intent intent = new Intent(ApGuideActivity.this, SecondApActivity.class);
                intent.putExtra("subdomain", subdomain);
                intent.putExtra("EXTRA_SSID", ssid);
                intent.putExtra("EXTRA_PASS", pass);
                // This screen is not finished here, so going back from the next step returns to it
                // with both fields still filled.
                startActivity(intent);
                break;
        }
    }
}
