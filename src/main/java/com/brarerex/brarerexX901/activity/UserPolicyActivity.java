/*
 * Shows a screen whose two rows open the user agreement and the privacy policy in separate
 * activities, with a back button that closes it.
 */
package com.brarerex.brarerexX901.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;

/**
 * user policy and privacy policy
 */
public class UserPolicyActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout rl_user_agreement;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_policy);
        initView();
    }

    private void initView() {
        rl_user_agreement = (RelativeLayout) findViewById(R.id.rl_user_agreement);
        RelativeLayout rl_privacy_policy = (RelativeLayout) findViewById(R.id.rl_privcy_policy);
        ImageView image_back = (ImageView) findViewById(R.id.image_back);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);

        // The title comes from the privacy policy string, formatted with the user agreement text
        // followed by "&" as its argument.
        tv_title.setText(getString(R.string.personal_fragment_privacy_policy
                ,getString(R.string.personal_fragment_user_apgreement) + "&"));
        rl_user_agreement.setOnClickListener(this);
        rl_privacy_policy.setOnClickListener(this);
        image_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.rl_user_agreement:
                // Both rows open a new screen on top without finishing this one, so Back returns
                // here.
                intent = new Intent(UserPolicyActivity.this, ProtocolActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_privcy_policy:
                intent = new Intent(UserPolicyActivity.this, Protocol2Activity.class);
                startActivity(intent);
                break;
            case R.id.image_back:
                finish();
                break;
        }
    }
}
