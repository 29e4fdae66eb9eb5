/*
 * Shows the remaining life of a cleaning device's consumables and lets the user reset one of them.
 * On creation the activity reads the subdomain and device id from shared preferences and sends a
 * query through the cloud binding manager; the reply fills the side, roll and filter bars.
 * Long-pressing a row opens a confirmation dialog, and confirming sends the shared reset message.
 * When a reply with code 0x4b arrives, the row recorded in curTag is set to 100 and a toast is
 * shown. The dialog and curTag fields are shared between the long-press handler, MyListener and
 * the reply callback.
 */
package com.brarerex.brarerexX901.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.ui.HorProgressBar;
import com.brarerex.brarerexX901.utils.DialogUtils;
import com.brarerex.brarerexX901.utils.SpUtils;
import com.brarerex.brarerexX901.utils.ToastUtils;

public class ConsumesActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {
    private final String TAG = ConsumesActivity.class.getSimpleName();

    /**
     * Identify which consumable row a reset dialog belongs to. They are handed to MyListener and
     * kept in curTag so the reset reply knows which bar to refill.
     */
    private final int TAG_SIDE = 17;
    private final int TAG_ROLL = 18;
    private final int TAG_FILTER = 19;
    private final int TAG_RAG = 20;
    private final int TAG_BATTERY = 21;

    private Context context;

    private ImageView image_back;
    private RelativeLayout rl_side, rl_roll, rl_filter, rl_rag, rl_battery;
    private ProgressBar pb_side, pb_roll, pb_filter;
    private HorProgressBar pb_rag, pb_battery;
    private TextView tv_sideNum, tv_rollNum, tv_filterNum;
    private Dialog dialog;


    /**
     * The one reset message, created in initView with code 0x4b. getAcDeviceMsg rewrites its
     * content on each confirm and returns this same instance.
     */
    private ACDeviceMsg deviceMsg;
    private String subdomain, physicalDeviceId;


    /**
     * Tag of the most recently opened reset dialog. The success callback reads it only when a 0x4b
     * reply arrives, so a later long-press before the reply changes which row gets refilled.
     */
    private int curTag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consumes);
        initView();
        // initView must run first: it assigns context, which SpUtils needs here, and the view
        // fields that the reply callback writes to.
        getAndSetData();
    }

    private void getAndSetData() {
        // Both values are stored in fields, and subdomain must be set before any send because
        // sendToDeviceWithOption reads the field rather than taking a parameter.
        subdomain = SpUtils.getSpString(context, "subdomain");
        physicalDeviceId = SpUtils.getSpString(context, "physicalDeviceId");
        // 0x44 queries the remaining life of the consumables
        sendToDeviceWithOption(new ACDeviceMsg(0x44, new byte[]{0}), physicalDeviceId);
    }

    private void initView() {
        // Assigned before anything else, since the dialog, drawable and toast code all read this
        // field.
        context = this;
        deviceMsg = new ACDeviceMsg();
        // 0x4b resets a consumable
        deviceMsg.setCode(0x4b);



        pb_side  = findViewById(R.id.pb_side);
        pb_roll = findViewById(R.id.pb_roll);
        pb_filter = findViewById(R.id.pb_filter);
        pb_rag = findViewById(R.id.pb_rag);
        pb_battery = findViewById(R.id.pb_battery);
        tv_sideNum = findViewById(R.id.tv_sideNum);
        tv_rollNum = findViewById(R.id.tv_rollNum);
        tv_filterNum = findViewById(R.id.tv_filterNum);

        image_back = findViewById(R.id.image_back);
        rl_side = findViewById(R.id.rl_side);
        rl_roll = findViewById(R.id.rl_roll);
        rl_filter = findViewById(R.id.rl_filter);
        rl_rag = findViewById(R.id.rl_rag);
        rl_battery = findViewById(R.id.rl_battery);
        setListener();
    }

    private void setListener() {
        image_back.setOnClickListener(this);
        rl_side.setOnLongClickListener(this);
        rl_roll.setOnLongClickListener(this);
        rl_filter.setOnLongClickListener(this);
        rl_rag.setOnLongClickListener(this);
        rl_battery.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                finish();
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.rl_side:
                resetDialog(TAG_SIDE, getString(R.string.consume_aty_resetSide));
                break;
            case R.id.rl_roll:
                resetDialog(TAG_ROLL, getString(R.string.consume_aty_resetRoll));
                break;
            case R.id.rl_filter:
                resetDialog(TAG_FILTER, getString(R.string.consume_aty_resetFilter));
                break;
            case R.id.rl_rag:
                resetDialog(TAG_RAG, getString(R.string.consume_aty_resetMop));
                break;
            case R.id.rl_battery:
                resetDialog(TAG_BATTERY, getString(R.string.consume_aty_resetBattery));
                break;
        }
        // Returning true marks the long press as handled, so no ordinary click is delivered for
        // the same touch.
        return true;
    }

    private void resetDialog(int tagResetKey, String content) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_consume_reset, null);
        // Kept in a field so MyListener can dismiss it; each long-press replaces the previous
        // reference.
        dialog = DialogUtils.showUnifyDialog(context, contentView);
        dialog.setCanceledOnTouchOutside(false);
        initResetView(contentView, content, tagResetKey);
        dialog.show();
        // Recorded on every long-press, so cancelling a dialog still leaves its tag in place until
        // the next one.
        this.curTag = tagResetKey;
    }

    public void initResetView(View contentView, String content, int tag) {

        TextView tv_reset_title = contentView.findViewById(R.id.tv_reset_title);
        TextView tv_dialog_cancel = contentView.findViewById(R.id.tv_dialog_cancel);
        TextView tv_dialog_confirm = contentView.findViewById(R.id.tv_dialog_confirm);

        tv_reset_title.setText(content);

        tv_dialog_cancel.setOnClickListener(new MyListener(tag));
        tv_dialog_confirm.setOnClickListener(new MyListener(tag));
    }

    /**
     * Each dialog button gets its own instance carrying the row tag. Cancel only dismisses the
     * dialog; confirm dismisses it, then sends the reset message built for that tag.
     */
    public class MyListener implements View.OnClickListener {

        private int tag;

        public MyListener(int tag) {
            this.tag = tag;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_dialog_cancel:
                    dialog.dismiss();
                    break;
                case R.id.tv_dialog_confirm:
                    dialog.dismiss();
                    sendToDeviceWithOption(getAcDeviceMsg(tag), physicalDeviceId);
                    break;
            }
        }
    }


    /**
     * Sets the bar and the percent label, then picks a drawable by band. For example, 20 or more
     * gives the long drawable, 12 gives medium and 3 gives small. Values come from signed bytes,
     * so a byte above 127 arrives negative and falls into the small branch.
     */
    private void setConsumeProgressBar(TextView progressBarNum, int valueInfo, ProgressBar progressBar) {
        progressBar.setProgress(valueInfo);
        progressBarNum.setText(valueInfo + "%");
        if (valueInfo >= 20) {
            progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.progressbar_horizontal_long));
        } else if (valueInfo >= 5 && valueInfo < 20) {
            progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.progressbar_horizontal_medium));
        } else {
            progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.progressbar_horizontal_small));
        }
    }

    public void sendToDeviceWithOption(ACDeviceMsg deviceMsg, String physicalDeviceId) {
        // The reply's code picks the branch. Codes other than 0x44 and 0x4b are ignored, and the
        // error path only shows a toast without touching any bar.
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, deviceMsg, 2, new PayloadCallback<ACDeviceMsg>() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void success(ACDeviceMsg output) {
                byte[] content = output.getContent();
                int code = output.getCode();
                if (code == 0x44) {
                    // The reply payload is read at fixed offsets 2, 3 and 4 for side, roll and
                    // filter, so it must hold at least five bytes or indexing throws.
                    setConsumeProgressBar(tv_sideNum, content[2], pb_side);
                    setConsumeProgressBar(tv_rollNum, content[3], pb_roll);
                    setConsumeProgressBar(tv_filterNum, content[4], pb_filter);
                } else if (code == 0x4b) {
                    // The reset reply carries no value, so the refilled row is taken from curTag.
                    // The mop and battery rows use HorProgressBar and only get their progress set,
                    // with no label or drawable change.
                    switch (curTag) {
                        case TAG_SIDE:
                            setConsumeProgressBar(tv_sideNum, 100, pb_side);
                            break;
                        case TAG_ROLL:
                            setConsumeProgressBar(tv_rollNum, 100, pb_roll);
                            break;
                        case TAG_FILTER:
                            setConsumeProgressBar(tv_filterNum, 100, pb_filter);
                            break;
                        case TAG_RAG:
                            pb_rag.setProgress(100);
                            break;
                        case TAG_BATTERY:
                            pb_battery.setProgress(100);
                            break;
                    }
                    ToastUtils.showToast(context, getString(R.string.consume_reset_success));
                }
            }

            @Override
            public void error(ACException e) {
                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });
    }

    /**
     * Every known tag gives the shared message an empty content array; an unknown tag leaves
     * whatever content it held before. Because the field is returned, the code stays the 0x4b set
     * in initView.
     */
    public ACDeviceMsg getAcDeviceMsg(int tag) {
        switch (tag) {
            case TAG_SIDE:
                deviceMsg.setContent(new byte[]{});
                break;
            case TAG_ROLL:
                deviceMsg.setContent(new byte[]{});
                break;
            case TAG_FILTER:
                deviceMsg.setContent(new byte[]{});
                break;
            case TAG_RAG:
                deviceMsg.setContent(new byte[]{});
                break;
            case TAG_BATTERY:
                deviceMsg.setContent(new byte[]{});
                break;
        }
        return deviceMsg;
    }
}
