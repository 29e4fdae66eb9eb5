/*
 * Handles e-mail login against the AC account service. A login tap first checks the typed account
 * and password locally (non-empty, e-mail format, 6–18 characters). It then asks the account
 * manager whether the address exists, and only if it does calls login; the activity finishes when
 * login succeeds. The remote calls read the account and password from the str_account and
 * str_passWord fields. Two links open RegisterActivity1, with the IS_RESETPW extra choosing reset
 * or register mode. MyTextWatcher cuts typed passwords back to 18 characters.
 */
package com.brarerex.brarerexX901.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACUserInfo;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.ToastUtils;
import com.brarerex.brarerexX901.utils.UserUtils;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = LoginActivity.class.getSimpleName();
    private Context context;
    public static final String MODE = "mode_reset";

    /**
     * Boolean extra key for RegisterActivity1: true is sent from the reset-password link, false
     * from the register link.
     */
    public static final String IS_RESETPW = "IS_RESETPW";
    private ImageView image_back;
    private EditText et_account;
    private EditText et_password;
    private TextView tv_register;
    private Button bt_login;
    private ImageView image_show_pass;
    /**
     * The trimmed account from the last login tap; checkExist's callback reads this field rather
     * than its parameter.
     */
    private String str_account;
    private String str_passWord;
    private TextView tv_forget;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
    }

    private void initView() {
        context = this;
        image_back = (ImageView) findViewById(R.id.image_back);
        image_show_pass = (ImageView) findViewById(R.id.image_show_pass);
        et_account = (EditText) findViewById(R.id.tv_ssid);
        et_password = (EditText) findViewById(R.id.et_password);
        // The password starts masked, which matches the unselected state of the show-password
        // icon.
        et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());

        tv_forget = (TextView) findViewById(R.id.tv_resetPw);
        tv_register = (TextView) findViewById(R.id.tv_register);
        bt_login = (Button) findViewById(R.id.bt_login);
        et_password.addTextChangedListener(new MyTextWatcher());

        image_back.setOnClickListener(this);
        image_show_pass.setOnClickListener(this);
        tv_forget.setOnClickListener(this);
        tv_register.setOnClickListener(this);
        bt_login.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.image_back:
                finish();
                break;
            case R.id.image_show_pass:
                //记录光标位置
                int position = et_password.getSelectionStart();
                //改变按钮状态
                image_show_pass.setSelected(!image_show_pass.isSelected());
                //根据状态显示密码
                if (image_show_pass.isSelected()) {
                    //显示密码
                    et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    //隐藏密码
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Changing the transformation method can move the cursor, so the position saved
                // before the change is put back.
                et_password.setSelection(position);
                break;
            case R.id.tv_resetPw://重置密码
                Intent intent_resetpw = new Intent(this, RegisterActivity1.class);
                intent_resetpw.putExtra(IS_RESETPW, true);
                startActivity(intent_resetpw);
                break;
            case R.id.tv_register:
                Intent intent_register = new Intent(this, RegisterActivity1.class);
                intent_register.putExtra(IS_RESETPW, false);
                startActivity(intent_register);
                break;
            case R.id.bt_login://登录
                // Both inputs are trimmed, so leading and trailing spaces never count toward the
                // password length.
                str_account = et_account.getText().toString().trim();
                str_passWord = et_password.getText().toString().trim();
                // Checks run in a fixed order and stop at the first failure, each with its own
                // toast: empty account, bad e-mail format, empty password, then length.
                if (TextUtils.isEmpty(str_account)) {
                    ToastUtils.showToast(context, getString(R.string.login_aty_input_email));
                    return;
                }
                if (!UserUtils.isEmail(str_account)) {
                    ToastUtils.showToast(context, getString(R.string.register1_aty_email_wrong));
                    return;
                }
                if (TextUtils.isEmpty(str_passWord)) {
                    ToastUtils.showToast(context, getString(R.string.login_aty_input_pw));
                    return;
                }

                // Lengths 6 to 18 inclusive pass; for example, 5 characters is rejected and 18 is
                // accepted.
                if (str_passWord.length() < 6 || str_passWord.length() > 18) {
                    ToastUtils.showToast(context, getString(R.string.reg_aty_error_char));
                    return;
                }
                // Checking existence first lets an unregistered address get its own message
                // instead of a generic login failure.
                checkExist(str_account);
                break;


        }
    }

    private void checkExist(final String account) {
        AC.accountMgr().checkExist(account, new PayloadCallback<Boolean>() {
            @Override
            public void success(Boolean b) {

                // True means the address is registered, so login proceeds with the stored account
                // and password fields.
                if (b) {//这个邮箱地址被注册过
                    //登录
                    toLogin(str_account, str_passWord);
                } else {
                    ToastUtils.showToast(context, getString(R.string.register1_aty_unknow_address));
                }
            }

            @Override
            public void error(ACException e) {
                // The toast text is chosen from the service's error code.
                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });
    }

    private void toLogin(String account, String password) {
        AC.accountMgr().login(account, password, new PayloadCallback<ACUserInfo>() {
            @Override
            public void success(ACUserInfo userInfo) {
                ToastUtils.showToast(context, getString(R.string.login_success));
                // Closing here returns the user to whichever screen opened the login.
                finish();
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "error:" + e.toString());
                // Only error code 3504 produces a user-visible message (the wrong-password text);
                // every other login failure is only logged.
                if (e.getErrorCode() == 3504) {
                    ToastUtils.showToast(context, getString(R.string.login_pasw_wrong));
                }
            }
        });
    }

    /**
     * Enforces the 18-character password limit while the user types, matching the upper bound
     * checked on login.
     */
    public class MyTextWatcher implements TextWatcher {
        // 记录EditText输入的变化
        private CharSequence temp;
        // 所输入内容的起始位置
        private int editStart;
        // 所输入内容的结束位置
        private int editEnd;
        // 设置最多能输多少个字符
        private final int charMaxNum = 18;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Keeps the text sequence so that afterTextChanged can check its length.
            temp = charSequence;
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // 得到光标开始和结束的位置
            editStart = et_password.getSelectionStart();
            editEnd = et_password.getSelectionEnd();
            // Over the limit, it removes the character just before the cursor. For example, typing
            // a 19th character at the end gives editStart 19, so the range 18–19 is deleted and 18
            // characters remain.
            if (temp.length() > charMaxNum) {
                ToastUtils.showToast(context, getString(R.string.login_pasw_limit));
                editable.delete(editStart - 1, editEnd);
                int tempSelection = editStart;
                et_password.setText(editable);
                et_password.setSelection(tempSelection);
            }
        }

    }
}
