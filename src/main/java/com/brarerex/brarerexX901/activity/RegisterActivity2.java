/*
 * Second step of email sign-up or password reset: the user enters the emailed verification code
 * and a new password, and the screen registers the account or resets the password through the
 * cloud account manager. The intent extras set the mode and the email, and every server call goes
 * through accountMgr, with results reported as toasts. Code requests are limited to one per 60
 * seconds per email by storing the request time in shared preferences under the email plus
 * "lastClickTime". setTimer resumes that countdown on each resume and onStop cancels it. The code
 * is checked first, and only a confirmed code leads on to register or resetPasw, which then open
 * the main screen.
 */
package com.brarerex.brarerexX901.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACAccountMgr;
import com.bradalin.service.ACException;
import com.bradalin.service.ACUserInfo;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.utils.Constants;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.SpUtils;
import com.brarerex.brarerexX901.utils.ToastUtils;

public class RegisterActivity2 extends BaseActivity implements View.OnClickListener {
    private final String TAG = RegisterActivity2.class.getSimpleName();
    /**
     * Tags passed to checkVerifyCode to choose which call follows a valid code.
     */
    private final int REGISTER = 3, RESETPASS = 4;
    private ACAccountMgr accountMgr;
    private ImageView image_back;
    /**
     * Set once a code was sent from this activity instance; only then does tapping the code link
     * check the stored time before sending again.
     */
    private boolean isGetCodeSuc;
    private EditText et_code, et_pass;
    private CountDownTimer timer;
    private Button bt_register;
    private TextView tv_gainCode, tv_title;
    private Context context;
    /**
     * isResetPw stays false when no extras arrive, so the screen defaults to registration.
     */
    private boolean isResetPw, isStopped;
    /**
     * Code and password are captured on submit and read again later by the asynchronous register
     * and reset callbacks.
     */
    private String str_code, str_pass, str_email;
    /**
     * surplusTime is the milliseconds left of the 60-second wait when the screen resumes;
     * lastClickTime caches the stored request time for the click check.
     */
    private long lastClickTime, surplusTime;

    //自定义监听类
    public class MyTextWatcher implements TextWatcher {
        private CharSequence temp;//监听前的文本
        private int editStart;//光标开始位置
        private int editEnd;//光标结束位置
        private final int charMaxNum = 18;//最大输入长度

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            temp = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            editStart = et_pass.getSelectionStart();
            editEnd = et_pass.getSelectionEnd();

            if (temp.length() > charMaxNum) {
                ToastUtils.showToast(context, getString(R.string.login_pasw_limit));
                // Deletes from one before the selection start to the selection end, which for a
                // plain caret is the single character just entered.
                s.delete(editStart - 1, editEnd);
                int tempSelection = editStart;
                // Setting the text moves the cursor, so the saved position is restored afterwards;
                // the nested change this fires sees the text back at the limit and does not delete
                // again.
                et_pass.setText(s);
                et_pass.setSelection(tempSelection);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register2);
        initView();
        MyLog.e(TAG, "RegisterActivity2 onCreate:");
    }

    private void initView() {
        context = this;
        isStopped = false;
        accountMgr = AC.accountMgr();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isResetPw = extras.getBoolean("IS_RESETPW");
            str_email = extras.getString("str_email");
        }
        image_back = findViewById(R.id.image_back);
        et_code = findViewById(R.id.et_code);
        et_pass = findViewById(R.id.et_pass);
        et_pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
        tv_gainCode = findViewById(R.id.tv_gainCode);
        tv_title = findViewById(R.id.tv_title);
        bt_register = findViewById(R.id.bt_connect);

        // Reset mode only relabels the button, title and hint; the layout and flow are shared with
        // registration.
        if (isResetPw) {
            bt_register.setText(getString(R.string.register2_aty_reset_pw));
            tv_title.setText(getString(R.string.register2_aty_reset_pw));
            et_pass.setHint(getString(R.string.reset_pasw_hint));
        }
        et_pass.addTextChangedListener(new MyTextWatcher());

        image_back.setOnClickListener(this);
        tv_gainCode.setOnClickListener(this);
        bt_register.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the countdown each time the screen comes back, since onStop cancels the running
        // timer.
        setTimer();
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyLog.e(TAG, "RegisterActivity2 onStart:");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyLog.e(TAG, "RegisterActivity2 onPause:");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        MyLog.e(TAG, "RegisterActivity2 onRestart:");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyLog.e(TAG, "RegisterActivity2 onDestroy:");
    }

    /**
     * Resumes the countdown from the stored request time, e.g. a request stored 15 000 ms ago
     * gives surplusTime 45 000 and the label counts down from 45 seconds; a stored 0 or a request
     * 60 seconds or older leaves the label unchanged.
     */
    private void setTimer() {
        // The local variable shadows the field; the key is the email followed by lastClickTime, so
        // each address has its own wait.
        long lastClickTime = SpUtils.getLong(context, str_email + "lastClickTime");
        MyLog.e(TAG, "RegisterActivity2 onResume:" + (System.currentTimeMillis() - lastClickTime));

        if (lastClickTime <= 0) return;

        if (System.currentTimeMillis() - lastClickTime < 60000) {
            surplusTime = 60000 - (System.currentTimeMillis() - lastClickTime);
            timer = new CountDownTimer(surplusTime, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Shows whole seconds by integer division, so 44 999 ms displays as 44.
                    tv_gainCode.setText(getString(R.string.register2_aty_remain_time, millisUntilFinished / 1000 + ""));
                }

                @Override
                public void onFinish() {
                    tv_gainCode.setText(getString(R.string.register2_aty_obtain_code));
                    tv_gainCode.setClickable(true);
                }
            };
            timer.start();
        }
    }

    /**
     * Starts a full 60-second countdown once the server confirms a code was sent, replacing the
     * timer reference.
     */
    private void initTimer() {
        timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tv_gainCode.setText(getString(R.string.register2_aty_remain_time, millisUntilFinished / 1000 + ""));
            }

            @Override
            public void onFinish() {
                tv_gainCode.setText(getString(R.string.register2_aty_obtain_code));
                tv_gainCode.setClickable(true);
            }
        };
        timer.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.bt_connect:
                // Kept in fields because register and resetPasw read them later from their
                // callbacks.
                str_code = et_code.getText().toString().trim();
                str_pass = et_pass.getText().toString().trim();
                if (TextUtils.isEmpty(str_code)) {
                    ToastUtils.showToast(context, getString(R.string.register2_aty_code_empty));
                    return;
                }
                if (TextUtils.isEmpty(str_pass)) {
                    ToastUtils.showToast(context, getString(R.string.register2_aty_set_code));
                    return;
                }
                // Accepted password length is 6 to 18 characters, the upper bound matching
                // charMaxNum in the text watcher.
                if (str_pass.length() < 6 || str_pass.length() > 18) {
                    ToastUtils.showToast(context, getString(R.string.reg_aty_error_char));
                } else {
                    if (!isResetPw) {
                        checkVerifyCode(str_code, REGISTER);
                    } else {
                        checkVerifyCode(str_code, RESETPASS);
                    }
                }
                break;
            case R.id.tv_gainCode:
                // The wait applies only after a successful send from this instance; otherwise the
                // stored time is overwritten without a check.
                if (isGetCodeSuc) {
                    lastClickTime = SpUtils.getLong(context, str_email + "lastClickTime");
                    if (System.currentTimeMillis() - lastClickTime < 60000) {
                        ToastUtils.showToast(context, getString(R.string.register_aty_no));
                        return;
                    }
                }
                // The time is recorded before sending, whether or not the request later succeeds.
                SpUtils.saveLong(this, str_email + "lastClickTime", System.currentTimeMillis());
                // Without an email no request is made, though the time above is still stored.
                if (!TextUtils.isEmpty(str_email)) {
                    getVerifyCode(str_email);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Asks the server to email a code; success starts the countdown and sets isGetCodeSuc so later
     * taps are held to the 60-second wait.
     */
    private void getVerifyCode(String email) {
        accountMgr.sendVerifyCode(email, Constants.EMAIL_MODE, new VoidCallback() {
            @Override
            public void success() {
                initTimer();
                isGetCodeSuc = true;
                ToastUtils.showToast(context, getString(R.string.register2_aty_obtain_suc));
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "getVerifyCode error:" + e.toString());
                // Server error code 3004 gets its own message; every other failure shows the
                // generic failure toast.
                if (e.getErrorCode() == 3004) {
                    ToastUtils.showToast(context, getString(R.string.register2_aty_code_send));
                } else {
                    ToastUtils.showToast(context, getString(R.string.rg_aty_gain_fail));
                }
            }
        });
    }

    /**
     * Verifies the code for str_email before any account change; tag picks register or resetPasw,
     * and a false result only shows a toast.
     */
    public void checkVerifyCode(String verifyCode, int tag) {
        accountMgr.checkVerifyCode(str_email, verifyCode, new PayloadCallback<Boolean>() {
            @Override
            public void success(Boolean output) {
                if (output) {
                    if (tag == REGISTER) register();
                    if (tag == RESETPASS) resetPasw();
                } else {
                    ToastUtils.showToast(context, getString(R.string.register2_aty_code_wrong));
                }
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "checkVerifyCode error:" + e.toString());
                // ToastUtils turns the server error code into the shown message.
                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });
    }

    /**
     * Sends email, new password and code; success stores 0 as the request time, so setTimer skips
     * the countdown next time, then opens the main screen.
     */
    private void resetPasw() {
        accountMgr.resetPassword(str_email, str_pass, str_code, new PayloadCallback<ACUserInfo>() {
            @Override
            public void success(ACUserInfo acUserInfo) {
                SpUtils.saveLong(context, str_email + "lastClickTime", 0);
                ToastUtils.showToast(context, getString(R.string.register2_aty_reset_suc));
                gotoMain();
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "resetPasw error:" + e.toString());
                ToastUtils.showToast(context, getString(R.string.register2_aty_reset_fail));
            }
        });
    }

    /**
     * Same flow as resetPasw: success zeroes the stored request time and opens MainActivity,
     * failure shows a toast.
     */
    public void register() {
        // Registers with the email, the password and the verified code, passing empty strings for
        // the other two fields.
        accountMgr.register(str_email, "", str_pass, "", str_code, new PayloadCallback<ACUserInfo>() {
            @Override
            public void success(ACUserInfo acUserInfo) {
                SpUtils.saveLong(context, str_email + "lastClickTime", 0);
                ToastUtils.showToast(context, getString(R.string.rg_aty_rg_suc));
                gotoMain();
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "register error:" + e.toString());
                ToastUtils.showToast(context, getString(R.string.rg_aty_rg_fail));
            }
        });
    }

    public void gotoMain() {
        // Opens the main screen without finishing this one.
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyLog.e(TAG, "RegisterActivity2 onStop:");
        // Stops the countdown while hidden; onResume rebuilds it from the stored time.
        if (timer != null) {
            timer.cancel();
        }
    }
}
