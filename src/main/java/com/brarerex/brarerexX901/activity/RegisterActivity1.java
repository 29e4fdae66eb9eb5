/*
 * Collects an email address for either new registration or password reset, depending on the
 * IS_RESETPW extra. Both paths need a non-empty, valid email and call checkExist. Registration
 * also needs both agreement buttons checked and an email not yet registered. Reset needs an email
 * that already exists. Either path then opens RegisterActivity2 with the email and the mode flag.
 */
package com.brarerex.brarerexX901.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACException;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.utils.DialogUtils;
import com.brarerex.brarerexX901.utils.ToastUtils;
import com.brarerex.brarerexX901.utils.UserUtils;

public class RegisterActivity1 extends BaseActivity implements View.OnClickListener {

    private final String TAG = RegisterActivity1.class.getSimpleName();

    private ImageView image_back;
    private EditText et_email;
    private String str_email;
    private Button bt_next;
    private Context context;

    private boolean isChecked;
    private boolean isCheckeds;
    private RadioButton radioBt;
    private RadioButton radio_btn;
    private TextView tv_protocol;
    private TextView tv_protocol2;
    private boolean isResetPw;
    private TextView tv_title;

    private Dialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();


        // Must follow initView, which is where context is assigned.
        dialog = DialogUtils.createLoadingDialog_(context);
    }

    private void initView() {
        context = this;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isResetPw = extras.getBoolean("IS_RESETPW");
        }


        image_back = (ImageView) findViewById(R.id.image_back);
        et_email = (EditText) findViewById(R.id.tv_ssid);
        bt_next = (Button) findViewById(R.id.bt_next);
        radioBt = (RadioButton) findViewById(R.id.radioBt);
        radio_btn = (RadioButton) findViewById(R.id.radio_btn);

        tv_protocol = (TextView) findViewById(R.id.tv_protocol);
        tv_protocol2 = (TextView) findViewById(R.id.tv_protocol2);
        tv_title = (TextView) findViewById(R.id.tv_title);

        // Reset mode hides and unchecks the agreement buttons and links. onClick never reads their
        // flags in this mode, because the reset branch returns first.
        if (isResetPw) {
            radioBt.setChecked(false);
            radioBt.setVisibility(View.GONE);
            radio_btn.setChecked(false);
            radio_btn.setVisibility(View.GONE);
            tv_protocol.setVisibility(View.GONE);
            tv_protocol2.setVisibility(View.GONE);
            tv_title.setText(getString(R.string.register2_aty_reset_pw));
            bt_next.setSelected(true);
        } else {
            bt_next.setSelected(true);
        }

        image_back.setOnClickListener(this);
        bt_next.setOnClickListener(this);
        radioBt.setOnClickListener(this);
        radio_btn.setOnClickListener(this);

        tv_protocol.setOnClickListener(this);
        tv_protocol2.setOnClickListener(this);

        // The flags start from the layout's checked state and from then on drive the buttons. In
        // reset mode both start false.
        isChecked = radioBt.isChecked();
        isCheckeds = radio_btn.isChecked();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;

            case R.id.bt_next:

                // Kept in a field so the checkExist callbacks and the outgoing Intent use the
                // address captured at this tap.
                str_email = et_email.getText().toString();

                //判断是否输入邮箱
                if (TextUtils.isEmpty(str_email)) {
                    ToastUtils.showToast(context, getString(R.string.login_aty_input_email));
                    return;
                }
                //判断是否出入正确的邮箱
                if (!UserUtils.isEmail(str_email)) {
                    ToastUtils.showToast(context, getString(R.string.register1_aty_email_wrong));
                    return;
                }

                // Runs before the agreement check, so resetting a password never needs the
                // agreement buttons.
                if (isResetPw) {
                    //执行重置密码
                    resetPw();
                    return;
                }

                //未勾选勾选用户协议
                if (!isChecked || !isCheckeds) {
                    ToastUtils.showToast(context, getString(R.string.reg_aty_user_protocol));
                    return;
                }

                //执行注册
                register();

                break;


            case R.id.radioBt:
                // Each tap sets the button to the opposite of its flag and then flips the flag, so
                // a second tap unchecks it. The RadioButton therefore toggles like a checkbox.
                radioBt.setChecked(!isChecked);
                isChecked = !isChecked;
                break;

            case R.id.radio_btn:
                radio_btn.setChecked(!isCheckeds);
                isCheckeds = !isCheckeds;
                break;

            case R.id.tv_protocol:
                startActivity(new Intent(RegisterActivity1.this, ProtocolActivity.class));
                break;

            case R.id.tv_protocol2:
                startActivity(new Intent(RegisterActivity1.this, Protocol2Activity.class));
                break;
        }
    }

    public void register() {
        //显示对话框
        dialog.show();
        // A true result means the email already has an account, so registration stops with a
        // toast. False moves on with IS_RESETPW false.
        AC.accountMgr().checkExist(str_email, new PayloadCallback<Boolean>() {
            @Override
            public void success(Boolean b) {
                // The loading dialog is dismissed in both callbacks, whatever the outcome.
                dialog.dismiss();

                if (b) {
                    ToastUtils.showToast(context, getString(R.string.register1_aty_email_registered));
                } else {
                    Intent intent = new Intent(context, RegisterActivity2.class);
                    intent.putExtra("str_email", str_email);
                    intent.putExtra("IS_RESETPW", false);
                    startActivity(intent);
                }
            }

            @Override
            public void error(ACException e) {
                dialog.dismiss();
                // The service's error code goes to showErrorToast.
                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });
    }

    public void resetPw() {
        dialog.show();

        // Uses the opposite rule from register(): a true result means the account exists, so the
        // reset goes on to RegisterActivity2 with IS_RESETPW true. False shows an unknown-address
        // toast.
        AC.accountMgr().checkExist(str_email, new PayloadCallback<Boolean>() {
            @Override
            public void success(Boolean b) {
                dialog.dismiss();

                //邮箱存在，进入下一步
                if (b) {
                    Intent intent = new Intent(context, RegisterActivity2.class);
                    intent.putExtra("str_email", str_email);
                    intent.putExtra("IS_RESETPW", true);
                    startActivity(intent);
                } else {
                    ToastUtils.showToast(context, getString(R.string.register1_aty_unknow_address));
                }
            }

            @Override
            public void error(ACException e) {
                dialog.dismiss();

                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });
    }
}
