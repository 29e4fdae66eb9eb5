/*
 * Shows a rename dialog for one device and sends the new name when the user confirms. A lazily
 * created singleton keeps the dialog, its views, the context and the device details as fields.
 * initDialogName must run first, because the click listener and the text watcher read those
 * fields, and each call overwrites them. Confirm trims the input, rejects empty or pattern-failing
 * names with a toast, then hands the name to DeviceUtils.renameDevice and closes the dialog. The
 * watcher caps the input at 12 characters.
 */
package com.brarerex.brarerexX901.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brarerex.brarerexX901.R;

public class RobotReNameUtils {

    /**
     * volatile makes the double-checked lock in getInstance see a fully built instance from any
     * thread.
     */
    private static volatile  RobotReNameUtils  reNameUtils;

    private RobotReNameUtils() {

    }

    /**
     * Checks once without the lock and again inside it, so two threads racing here still create
     * only one instance.
     */
    public static RobotReNameUtils getInstance() {
        if (reNameUtils == null) {
            synchronized (RobotReNameUtils.class) {
                if (reNameUtils == null) {
                    reNameUtils = new RobotReNameUtils();
                }
            }
        }
        return reNameUtils;
    }

    private Dialog devicenameDialog;
    private Context mContext;
    private TextView mDevName;
    private String mSubdomain;
    private long mDeviceId;
    private EditText et_name;
    private View view_rename;

    public void initDialogName(Context context, long deviceid, TextView mDeviceName_in_head, String subdomain) {
        mContext = context;
        mDeviceId = deviceid;
        mDevName = mDeviceName_in_head;
        mSubdomain = subdomain;
        view_rename = LayoutInflater.from(mContext).inflate(R.layout.device_name_dialog, null);
        devicenameDialog = DialogUtils.showUnifyDialog(context, view_rename);
        // Tapping outside the dialog does not close it; the cancel and confirm buttons call
        // dismiss.
        devicenameDialog.setCanceledOnTouchOutside(false);
        initReNameView(view_rename);
        devicenameDialog.show();
    }

    /**
     * 初始化重命名界面*/
    public void initReNameView(View contentview) {
        //设备名称
        et_name = contentview.findViewById(R.id.et_devicename);
        UserUtils.isMatch(et_name.getText().toString());
        et_name.addTextChangedListener(new MyTextWatcher());
        //取消按钮
        TextView tvCancel =  contentview.findViewById(R.id.tv_dialog_cancel);
        //确定按钮
        TextView tvConfirm =contentview.findViewById(R.id.tv_dialog_confirm);
        tvCancel.setOnClickListener(new ReNameListener());
        tvConfirm.setOnClickListener(new ReNameListener());
    }

    public class ReNameListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The name is trimmed before the empty check, so input made only of spaces counts as
            // empty.
            String deviceName = et_name.getText().toString().trim();
            switch (v.getId()) {
                case R.id.tv_dialog_cancel:
                    devicenameDialog.dismiss();
                    break;
                case R.id.tv_dialog_confirm:
                    if (TextUtils.isEmpty(deviceName)) {
                        Toast.makeText(mContext, R.string.setting_aty_devName_null, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!UserUtils.isNameMatch(deviceName)) {
                        Toast.makeText(mContext, R.string.personal_fragment_name_wrong, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The dialog closes only after both checks pass; when a check fails it stays
                    // open with the typed text kept.
                    DeviceUtils.renameDevice(mContext, mDeviceId, deviceName, mDevName, mSubdomain);
                    devicenameDialog.dismiss();
                    break;
            }
        }
    }

    public class MyTextWatcher implements TextWatcher {
        private CharSequence temp;
        private int editStart;
        private int editEnd;
        /**
         * Upper limit on the name length, checked after each edit.
         */
        private final int charMaxNum = 12;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            temp = s;
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            editStart = et_name.getSelectionStart();
            editEnd = et_name.getSelectionEnd();
            // When the text has grown past 12 characters, a toast is shown, the characters from
            // just before the cursor through the selection end are removed, the text is set back,
            // and the cursor returns to its earlier start.
            if (temp.length() > charMaxNum) {
                Toast.makeText(mContext, R.string.feedback_aty_count_limit, Toast.LENGTH_SHORT).show();
                s.delete(editStart - 1, editEnd);
                int tempSelection = editStart;
                et_name.setText(s);
                et_name.setSelection(tempSelection);
            }
        }
    }
}
