/*
 * Sends the typed feedback to the cloud through AC.feedbackMgr() and shows a loading dialog while
 * the request runs. Empty or blank text is refused with a toast before any request is made. On
 * success the dialog closes, a confirmation toast shows and the screen finishes. On error the
 * dialog closes and the error code is shown, while the text stays in the field so it can be
 * submitted again.
 */
package com.brarerex.brarerexX901.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACException;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.utils.DialogUtils;
import com.brarerex.brarerexX901.utils.ToastUtils;

/**
 * Feedback: the typed text is sent to the cloud through the SDK's feedback manager, and the screen
 * closes once it is accepted.
 */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = FeedBackActivity.class.getSimpleName();
    private ImageView image_back;
    private EditText et_feedback;
    private Button bt_submit;
    private Dialog dialog;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initView();
        // Built after initView because initView is what sets context; before that call, context is
        // still null.
        dialog = DialogUtils.createLoadingDialog_(context);
    }

    private void initView() {
        context = this;
        image_back = (ImageView) findViewById(R.id.image_back);
        et_feedback = (EditText) findViewById(R.id.et_feedback);
        bt_submit = (Button) findViewById(R.id.bt_submit);

        image_back.setOnClickListener(this);
        bt_submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.bt_submit:
                // The trimmed text is used both for the empty check and as the submitted content,
                // so surrounding whitespace is never sent.
                String content = et_feedback.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    ToastUtils.showToast(context, getString(R.string.feedback_aty_content_null));
                    return;
                }
                submit(content);
                break;
        }
    }

    private void submit(String content) {
        // Shown before the request starts; whichever callback arrives closes it, either before
        // finishing the screen or before the error toast.
        dialog.show();
        AC.feedbackMgr().submitFeedback(content, new VoidCallback() {
            @Override
            public void success() {
                DialogUtils.closeDialog(dialog);
                ToastUtils.showToast(context, getString(R.string.feedback_aty_submit_suc));
                finish();
            }

            @Override
            public void error(ACException e) {
                DialogUtils.closeDialog(dialog);
                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });
    }
}
