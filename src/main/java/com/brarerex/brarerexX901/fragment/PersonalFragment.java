/*
 * Drives the personal tab: it shows the user's nickname and the app version, and routes taps on
 * its rows to login, feedback, policy, logout, rename, account deletion, QR scanning and device
 * sharing. Login state is read on every resume and checked again in most tap handlers, so those
 * rows only show a toast prompt when logged out. Sharing takes the device list held by a sibling
 * fragment, keeps the devices whose owner equals the stored userId, and lists them in an
 * expandable panel. Tapping one of those devices fetches a share code and draws it as a QR image
 * in a dialog. Scanning requests the camera permission, starts CaptureActivity for a result, and
 * binds the device whose share code comes back. The isHor and isOnStop flags are state shared
 * between the click, lifecycle and callback methods.
 */
package com.brarerex.brarerexX901.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACUserDevice;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.activity.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.activity.FeedBackActivity;
import com.brarerex.brarerexX901.activity.LoginActivity;
import com.brarerex.brarerexX901.activity.ProtocolActivity;
import com.brarerex.brarerexX901.utils.DialogUtils;
import com.brarerex.brarerexX901.utils.DisplayUtil;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.ToastUtils;
import com.brarerex.brarerexX901.utils.UserUtils;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 个人页
 */
public class PersonalFragment extends Fragment implements View.OnClickListener {

    private final String TAG = PersonalFragment.class.getSimpleName();

    private ImageView image_avatar, image_top_go, image_share_hor, image_share_ver;
    private TextView tv_name, tv_version;
    private RelativeLayout rl_top, rl_share, rl_scan, rl_exit, rl_feedback, rl_delete, rl_user_policy;
    private LinearLayout linear_device;
    private Context context;
    /**
     * True while the share panel is collapsed; each successful share tap flips it, and
     * onHiddenChanged flips it back when the fragment is hidden while expanded. initView sets it
     * to true.
     */
    private boolean isHor;
    private IntentIntegrator integrator;
    private LayoutInflater inflater;
    /**
     * Holds the most recent QR dialog so a later share-code callback can tell whether one is still
     * showing.
     */
    private AlertDialog dialog_;
    private Dialog logoutDialog, renameDialog;
    private EditText editText;

    /**
     * Set in onStop and cleared in onResume; the profile callback checks it so a late reply does
     * not write the name while the fragment is stopped.
     */
    private boolean isOnStop;

    /**
     * Rebuilt on each call to getOwnerList; holds only devices whose owner equals userId.
     */
    private List<ACUserDevice> myDeviceOwnerList;

    private File imageFile, tempFile, cropFile;

    /**
     * Copied from the account manager in onResume only while logged in; otherwise it keeps its
     * last value (0 before any login), and getOwnerList compares against that.
     */
    private long userId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root is inflated without a parent, so layout params on the root element of
        // fragment_personal are not resolved against the container.
        View view = inflater.inflate(R.layout.fragment_personal, null);
        // initView must run first because initData writes into tv_version and getVersion uses the
        // context field that initView sets.
        initView(view);
        initData();
        initFile();
        return view;
    }

    private void initData() {
        // getVersion returns null if the package lookup fails, and TextUtils.isEmpty treats null
        // as empty, so the label keeps its layout text. For example, versionName "2.1" shows the
        // app_version string followed by " V2.1".
        String version = getVersion();
        if (!TextUtils.isEmpty(version)) {
            tv_version.setText(getString(R.string.app_version) + " V" + version);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isOnStop = false;
        // Login is re-read on each resume, so returning from LoginActivity or after a logout
        // updates the arrow and the name without recreating the view.
        boolean isLoginFg = AC.accountMgr().isLogin();
        image_top_go.setVisibility(isLoginFg ? View.GONE : View.VISIBLE);
        if (isLoginFg) {
            userId = AC.accountMgr().getUserId();
            getNameAndAvatar();
        } else {
            tv_name.setText(getString(R.string.personal_fragment_login_register));
        }
    }

    /**
     * Rebuilds myDeviceOwnerList from the mAcUserDevices field of the fragment registered under
     * the tag "DeviceFragment", keeping each device whose getOwner() equals userId. It relies on
     * that fragment being attached and on onResume having stored userId. For example, with three
     * devices owned by 7, 9 and 7 and a userId of 7, the list ends up holding the first and third
     * devices.
     */
    public void getOwnerList() {
        myDeviceOwnerList = new ArrayList<>();
        DeviceFragment deviceFragment = (DeviceFragment) getActivity().getSupportFragmentManager().findFragmentByTag("DeviceFragment");
        List<ACUserDevice> mAcUserDevices = deviceFragment.mAcUserDevices;
        if (mAcUserDevices.size() > 0) {
            for (int index = 0; index < mAcUserDevices.size(); index++) {
                long owner = mAcUserDevices.get(index).getOwner();
                if (owner == userId) {
                    myDeviceOwnerList.add(mAcUserDevices.get(index));
                }
            }
        }
    }

    /**
     * Caches the activity as context and an inflater built from it, binds every clickable row to
     * this fragment's onClick, and starts the share panel collapsed through isHor.
     */
    public void initView(View view) {
        context = getActivity();
        inflater = LayoutInflater.from(context);
        image_avatar = (ImageView) view.findViewById(R.id.image_avatar);
        image_top_go = (ImageView) view.findViewById(R.id.image_top_go);
        image_share_hor = (ImageView) view.findViewById(R.id.image_share_hor);
        image_share_ver = (ImageView) view.findViewById(R.id.image_share_ver);
        tv_name = (TextView) view.findViewById(R.id.tv_name);
        tv_version = (TextView) view.findViewById(R.id.tv_version);
        rl_top = (RelativeLayout) view.findViewById(R.id.rl_top);
        rl_share = (RelativeLayout) view.findViewById(R.id.rl_share);
        rl_scan = (RelativeLayout) view.findViewById(R.id.rl_scan);
        rl_exit = (RelativeLayout) view.findViewById(R.id.rl_exit);
        rl_feedback = (RelativeLayout) view.findViewById(R.id.rl_feedback);
        linear_device = (LinearLayout) view.findViewById(R.id.linear_device);
        rl_delete = (RelativeLayout) view.findViewById(R.id.rl_delete);
        rl_user_policy = (RelativeLayout) view.findViewById(R.id.rl_user_policy);
        image_avatar.setOnClickListener(this);
        rl_top.setOnClickListener(this);
        rl_share.setOnClickListener(this);
        rl_scan.setOnClickListener(this);
        rl_exit.setOnClickListener(this);
        rl_feedback.setOnClickListener(this);
        tv_name.setOnClickListener(this);
        rl_delete.setOnClickListener(this);
        rl_user_policy.setOnClickListener(this);

        // Builds a scanner integrator bound to CaptureActivity; the scan row in onClick starts
        // CaptureActivity itself with startActivityForResult.
        integrator = new IntentIntegrator(getActivity());
        integrator.setCaptureActivity(CaptureActivity.class);
        isHor = true;
    }

    /**
     * Requests the profile asynchronously; the reply's "nick_name" field fills tv_name, and the
     * set-username prompt is shown instead when that field is null or empty. An error leaves the
     * current text unchanged.
     */
    public void getNameAndAvatar() {
        AC.accountMgr().getUserProfile(new PayloadCallback<ACObject>() {
            @Override
            public void success(ACObject acObject) {
                // Skips the update if onStop has run since the last onResume.
                if (!isOnStop) {
                    String nickName = (String) acObject.get("nick_name");
                    if (!TextUtils.isEmpty(nickName)) {
                        tv_name.setText(nickName);
                    } else {
                        tv_name.setText(getString(R.string.personal_fragment_set_username));
                    }
                }
            }

            @Override
            public void error(ACException e) {

            }
        });
    }

    /**
     * Builds the path of the "ilife" folder under external storage and creates it, parents
     * included, if it is absent; temp.png and crop.jpg are only File handles here and are not
     * created.
     */
    public void initFile() {
        imageFile = new File(Environment.getExternalStorageDirectory().getPath() + "/ilife");
        if (!imageFile.exists()) {
            imageFile.mkdirs();
        }
        tempFile = new File(imageFile, "temp.png");
        cropFile = new File(imageFile, "crop.jpg");
    }

    /**
     * 初始化退出登录界面
     */
    public void initExitView(View view) {
        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_logout_cancel);
        TextView tv_confirm = (TextView) view.findViewById(R.id.tv_logout_confirm);
        tv_cancel.setOnClickListener(this);
        tv_confirm.setOnClickListener(this);
    }

    /**
     * 显示二维码
     */
    private void showQrDialog(String shareCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialog_view = inflater.inflate(R.layout.dialor_qrcode, null);
        ImageView img_qr = (ImageView) dialog_view.findViewById(R.id.image_qr);
        createCode(img_qr, shareCode);
        builder.setView(dialog_view);
        dialog_ = builder.create();
        dialog_.show();
    }

    /**
     * 创建二维码
     */
    public void createCode(ImageView qr_img, String shareCode) {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        Bitmap bitmap;
        try {
            BitMatrix bitMatrix = multiFormatWriter.encode(shareCode, BarcodeFormat.QR_CODE,
                    DisplayUtil.dip2px(context, 170.0f), DisplayUtil.dip2px(context, 170.0f));
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            bitmap = barcodeEncoder.createBitmap(bitMatrix);
            if (bitmap != null) {
                qr_img.setImageBitmap(bitmap);
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_avatar:
                if (!AC.accountMgr().isLogin()) {
                    ToastUtils.showToast(context, getString(R.string.register2_aty_login_first));
                    return;
                }
                ToastUtils.showToast(context, getString(R.string.modify_avatars));
                break;
            case R.id.rl_delete:
                if (!AC.accountMgr().isLogin()) {
                    ToastUtils.showToast(context, getString(R.string.personal_fragment_login_first));
                    return;
                }
                showDeleteDialog();
                break;
            case R.id.rl_exit:
                if (AC.accountMgr().isLogin()) {
                    // The exit dialog is inflated anew on each tap and stored in logoutDialog,
                    // which the cancel and confirm cases below dismiss.
                    View exitView = inflater.inflate(R.layout.exit_dialog, null);
                    logoutDialog = DialogUtils.showUnifyDialog(context, exitView);
                    initExitView(exitView);
                    logoutDialog.show();
                } else {
                    ToastUtils.showToast(context, getString(R.string.personal_fragment_login_first));
                }
                break;
            case R.id.rl_top:
                // Tapping the header opens login only when logged out; when logged in it does
                // nothing.
                if (!AC.accountMgr().isLogin()) {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                break;
            case R.id.rl_feedback:
                if (!AC.accountMgr().isLogin()) {
                    ToastUtils.showToast(context, getString(R.string.personal_fragment_login_first));
                    return;
                }
                Intent intent = new Intent(context, FeedBackActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_scan:
                if (AC.accountMgr().isLogin()) {
                    // The permission is requested on each tap; requestEach emits one Permission
                    // per name, here only CAMERA. A grant starts CaptureActivity with request code
                    // 161, which onActivityResult matches.
                    RxPermissions rxPermissions = new RxPermissions(getActivity());
                    rxPermissions.requestEach(
                            "android.permission.CAMERA").subscribe(new Consumer<Permission>() {
                        @Override
                        public void accept(Permission permission) throws Exception {
                            if (permission.granted) {
                                Intent intent = new Intent(context, CaptureActivity.class);
                                startActivityForResult(intent, 161);
                            } else {
                                ToastUtils.showToast(context, getString(R.string.access_camera));
                            }
                        }
                    });
                } else {
                    ToastUtils.showToast(context, getString(R.string.personal_fragment_login_first));
                }
                break;
            case R.id.rl_share:
                if (AC.accountMgr().isLogin()) {
                    // The owned list is rebuilt on every tap, so devices added or removed in the
                    // device tab show up here.
                    getOwnerList();
                    if (myDeviceOwnerList.size() > 0) {
                        // Trace: isHor starts true, so the first tap builds the rows, shows the
                        // panel and the vertical arrow, hides the horizontal arrow, and sets isHor
                        // to false. The next tap hides the panel, swaps the arrows back and sets
                        // it to true. Rows are rebuilt only when expanding.
                        if (isHor) {
                            showDeviceList();
                        }
                        linear_device.setVisibility(isHor ? View.VISIBLE : View.GONE);
                        image_share_ver.setVisibility(isHor ? View.VISIBLE : View.GONE);
                        image_share_hor.setVisibility(isHor ? View.GONE : View.VISIBLE);
                        isHor = !isHor;
                    } else {
                        // With no owned devices, the panel and isHor stay as they were.
                        ToastUtils.showToast(context, getString(R.string.personal_fragment_nodeivce_toshare));
                    }
                } else {
                    ToastUtils.showToast(context, getString(R.string.personal_fragment_login_first));
                }
                break;
            //退出登录中的取消，确定按钮
            case R.id.tv_logout_cancel:
                logoutDialog.dismiss();
                break;
            case R.id.tv_logout_confirm:
                // Closes the dialog before logging out and opening LoginActivity.
                logoutDialog.dismiss();
                AC.accountMgr().logout();
                Intent intent1 = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent1);
                break;
            case R.id.tv_name:
                if (!AC.accountMgr().isLogin()) {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    return;
                }
                initReNameDialog();
                break;
            case R.id.rl_user_policy:
                startActivity(new Intent(context, ProtocolActivity.class));
                break;
        }
    }

    /**
     * Inflates a fresh rename view each time; tapping outside does not close it, so only its
     * cancel and confirm labels, wired in initReNameView, dismiss it.
     */
    private void initReNameDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.username_dialog, null);
        renameDialog = DialogUtils.showUnifyDialog(context, view);
        renameDialog.setCanceledOnTouchOutside(false);
        initReNameView(view);
        renameDialog.show();
    }

    /**
     * 删除账号
     */
    public void showDeleteDialog() {
        View deleteView = LayoutInflater.from(context).inflate(R.layout.delete_dialog, null);
        Dialog dialog = DialogUtils.showUnifyDialog(context, deleteView);
        initDeleteView(deleteView, dialog);

        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
    }

    private void initDeleteView(View deleteView, Dialog dialog) {
        deleteView.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 初始化修改用户名界面
     */
    private void initReNameView(View view) {
        editText = (EditText) view.findViewById(R.id.et_username);
        UserUtils.isMatch(editText.getText().toString());
        editText.addTextChangedListener(new MyTextWatcher());
        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_dialog_cancel);
        TextView tv_confirm = (TextView) view.findViewById(R.id.tv_dialog_confirm);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (renameDialog != null) {
                    renameDialog.dismiss();
                }
            }
        });
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String name = editText.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    ToastUtils.showToast(context, getString(R.string.fgm_per_username_null));
                } else if (!UserUtils.isNameMatch(name)) {
                    ToastUtils.showToast(context, getString(R.string.personal_fragment_name_wrong));
                } else {
                    if (renameDialog != null) {
                        renameDialog.dismiss();
                    }
                    // The dialog is already closed when this request goes out. On success tv_name
                    // is set to the trimmed name without fetching the profile again; on error only
                    // a toast appears.
                    AC.accountMgr().changeNickName(name, new VoidCallback() {
                        @Override
                        public void success() {
                            ToastUtils.showToast(context, getString(R.string.fgm_per_reset_suc));
                            tv_name.setText(name);
                        }

                        @Override
                        public void error(ACException e) {
                            ToastUtils.showToast(context, getString(R.string.fgm_per_reset_fail));
                        }
                    });
                }
            }
        });
    }

    /**
     * Clears linear_device first so repeated expansions do not stack duplicate rows, then adds one
     * padded TextView per owned device. Each row shows the device name, or the physical device id
     * when the name is null or empty, and carries a MyListener holding that device's id.
     */
    public void showDeviceList() {
        linear_device.removeAllViews();
        for (int index = 0; index < myDeviceOwnerList.size(); index++) {
            final TextView textView = new TextView(context);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textView.setPadding(DisplayUtil.dip2px(context, 57f), DisplayUtil.dip2px(context, 10f), DisplayUtil.dip2px(context, 10f), DisplayUtil.dip2px(context, 10f));
            textView.setLayoutParams(params);
            final String nickName = myDeviceOwnerList.get(index).getName();
            final String macAddr = myDeviceOwnerList.get(index).getPhysicalDeviceId();
            final long deviceId = myDeviceOwnerList.get(index).getDeviceId();
            if (!TextUtils.isEmpty(nickName)) {
                textView.setText(nickName);
            } else {
                textView.setText(macAddr);
            }
            textView.setTextSize(14);
            textView.setBackgroundResource(R.drawable.rl_top_back);
            textView.setTextColor(getResources().getColor(R.color.tv_color_normal));
            textView.setOnClickListener(new MyListener(deviceId));
            linear_device.addView(textView);
        }
    }

    /**
     * Appends a full-width divider 0.3 dp high, in the all_line color, to linear_device.
     */
    public void addLine() {
        View view = new View(context);
        ViewGroup.LayoutParams params_ = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(context, 0.3f));
        view.setPadding(DisplayUtil.dip2px(context, 57f), DisplayUtil.dip2px(context, 0f), DisplayUtil.dip2px(context, 0f), DisplayUtil.dip2px(context, 0f));
        view.setLayoutParams(params_);
        view.setBackgroundColor(getResources().getColor(R.color.all_line));
        linear_device.addView(view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 161 && resultCode == 161) {
            if (data != null) {
                String shareCode = data.getStringExtra("qr_scan_result");
                MyLog.e(TAG, "shareCode1:" + shareCode);
                if (!TextUtils.isEmpty(shareCode)) {
                    bindDevice(shareCode);
                }
            }
        }
    }

    /**
     * Binds with the scanned share code; success and failure each show a toast, and failure also
     * logs the exception.
     */
    public void bindDevice(String shareCode) {
        AC.bindMgr().bindDeviceWithShareCode(shareCode, new PayloadCallback<ACUserDevice>() {
            @Override
            public void success(ACUserDevice acUserDevice) {
                ToastUtils.showToast(context, getString(R.string.main_aty_bind_suc));
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "bindDevice error==:" + e.toString());
                ToastUtils.showToast(context, getString(R.string.main_aty_bind_fail));
            }
        });
    }

    /**
     * Click handler for one device row; it captures the device id when created, so each row
     * requests its own share code.
     */
    public class MyListener implements View.OnClickListener {

        private long devId;

        public MyListener(long deviceId) {
            this.devId = deviceId;
        }

        @Override
        public void onClick(View view) {
            // The second argument is 1 * 60 * 60 * 1000 = 3,600,000, which is 60 minutes of 60
            // seconds of 1000 ms. On success a QR dialog opens only if none was created yet or the
            // last one is closed, so rapid taps do not stack dialogs; on error a toast appears.
            AC.bindMgr().fetchShareCode(devId, 1 * 60 * 60 * 1000, new PayloadCallback<String>() {
                @Override
                public void success(String shareCode) {
                    if (dialog_ == null || !dialog_.isShowing()) {
                        showQrDialog(shareCode);
                    }
                }

                @Override
                public void error(ACException e) {
                    ToastUtils.showToast(context, getString(R.string.per_fgm_gain_fail));
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isOnStop = true;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            if (!isHor) {
                linear_device.setVisibility(View.GONE);
                image_share_ver.setVisibility(View.GONE);
                image_share_hor.setVisibility(View.VISIBLE);
                isHor = !isHor;
            }
        } else {
            getNameAndAvatar();
        }
    }

    /**
     * Caps the rename field at 12 characters. beforeTextChanged keeps a reference to the text;
     * afterTextChanged, when that text is longer than charMaxNum, shows a toast and deletes from
     * one before the selection start to the selection end, then writes the text back and restores
     * the cursor.
     */
    public class MyTextWatcher implements TextWatcher {

        private final int charMaxNum = 12;
        private CharSequence temp;
        private int editStart, editEnd;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            temp = s;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            editStart = editText.getSelectionStart();
            editEnd = editText.getSelectionEnd();
            if (temp.length() > charMaxNum) {
                ToastUtils.showToast(context, getString(R.string.feedback_aty_count_limit));
                // For example, typing a 13th character with the caret at 13 gives editStart and
                // editEnd of 13, so delete(12, 13) removes that character.
                s.delete(editStart - 1, editEnd);
                int tempSelection = editStart;
                editText.setText(s);
                editText.setSelection(tempSelection);
            }
        }
    }

    /**
     * Looks up this package's versionName through PackageManager using the cached context; returns
     * null when the lookup throws NameNotFoundException.
     */
    public String getVersion() {
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
