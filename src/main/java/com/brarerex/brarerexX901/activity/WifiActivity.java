/*
 * Asks the user to connect to Wi-Fi: one option opens the system Wi-Fi settings, the other moves
 * on to SelectActivity_.
 */
package com.brarerex.brarerexX901.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;

/**
 * wifi page
 */
public class WifiActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = WifiActivity.class.getSimpleName();

    private ImageView imageView;
    private ImageView image_back;
    private TextView tv_unConn;
    private TextView tv_conned;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);
        initView();
    }

    private void initView() {
        imageView = findViewById(R.id.imageView);
        image_back = findViewById(R.id.image_back);
        tv_unConn = findViewById(R.id.tv_unConn);
        tv_conned = findViewById(R.id.tv_Conned);

        // Glide loads the drawable background into imageView instead of setting it directly.
        Glide.with(this).load(R.drawable.wifi_aty_wifi_bg).into(imageView);
        image_back.setOnClickListener(this);
        tv_unConn.setOnClickListener(this);
        tv_conned.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_unConn:
                // This screen is not finished here, so after changing Wi-Fi in system settings the
                // user returns to it.
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                break;
            case R.id.tv_Conned:
                startActivity(new Intent(WifiActivity.this, SelectActivity_.class));
                // Finishing here removes this prompt from the back stack, so Back from
                // SelectActivity_ skips it.
                finish();
                break;
            case R.id.image_back:
                finish();
                break;
        }
    }
}
