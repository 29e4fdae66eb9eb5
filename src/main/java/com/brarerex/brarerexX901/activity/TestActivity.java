/*
 * Shows the test layout and looks up its Lottie animation view, keeping the reference without
 * configuring or playing the animation.
 */
package com.brarerex.brarerexX901.activity;

import android.os.Bundle;

import com.airbnb.lottie.LottieAnimationView;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;

public class TestActivity extends BaseActivity {
    private LottieAnimationView animationView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        initView();
    }

    private void initView() {
        animationView = findViewById(R.id.animationView);
    }
}
