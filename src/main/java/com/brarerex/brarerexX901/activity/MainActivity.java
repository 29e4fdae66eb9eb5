/*
 * Hosts the home screen's two tabs, device and personal. Both fragments are added to one container
 * once, and after that they are only hidden or shown. current holds the view id of the selected
 * tab, and transformUi keeps the icons, labels, title and add button in step with it. The add icon
 * leads to login or to device selection, depending on login state, and the message icon opens
 * MsgActivity only when the user is logged in. Scan results coming back through onActivityResult
 * are bound as share codes, and Back must be pressed twice within two seconds to exit.
 */
package com.brarerex.brarerexX901.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACUserDevice;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.fragment.DeviceFragment;
import com.brarerex.brarerexX901.fragment.PersonalFragment;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.ToastUtils;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = MainActivity.class.getSimpleName();
    private Context context;
    private RelativeLayout rl_device;
    private RelativeLayout rl_personal;
    private ImageView image_device;
    private ImageView image_personal;
    private ImageView image_add;
    private ImageView image_msg;
    public static final String DEV_FRAGMENT_TAG = "DeviceFragment";
    public static final String PER_FRAGMENT_TAG = "PersonalFragment";
    private DeviceFragment deviceFragment;
    private PersonalFragment personalFragment;
    private FragmentManager fm;
    /**
     * The view id of the selected tab; it stays -1 until initView sets it to rl_device.
     */
    private int current = -1;
    private TextView tv_device;
    private TextView tv_personal;
    private TextView tv_title;
    /**
     * The time of the last Back press that showed the exit hint. Starting at 0 means the first
     * press always shows the hint.
     */
    private long exitTime = 0;
    private int finishTag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        initFragment();
        // Converting to hex text and parsing it back as base 16 gives errorCode unchanged for this
        // non-negative value; the result is only logged.
        int errorCode=0x5f0bc6b6;
        int parsedCode =  Integer.parseInt(Integer.toHexString(errorCode),16);
        MyLog.e(TAG,"dfas:"+parsedCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // State is deliberately not saved
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Adds both fragments in one transaction with the personal one hidden, which matches the
     * device tab that initView marks as selected.
     */
    private void initFragment() {
        deviceFragment = new DeviceFragment();
        personalFragment = new PersonalFragment();
        fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.container, deviceFragment, DEV_FRAGMENT_TAG);
        transaction.add(R.id.container, personalFragment, PER_FRAGMENT_TAG);
        transaction.hide(personalFragment).show(deviceFragment).commit();

    }

    private void initView() {
        context = this;
        rl_device = (RelativeLayout) findViewById(R.id.rl_device);
        rl_personal = (RelativeLayout) findViewById(R.id.rl_personal);
        image_device = (ImageView) findViewById(R.id.image_device);
        image_personal = (ImageView) findViewById(R.id.image_personal);
        image_add = (ImageView) findViewById(R.id.image_add);
        image_msg = (ImageView) findViewById(R.id.image_msg);


        tv_device = (TextView) findViewById(R.id.tv_device);
        tv_personal = (TextView) findViewById(R.id.tv_personal);
        tv_title = (TextView) findViewById(R.id.tv_title);


        rl_personal.setOnClickListener(this);
        rl_device.setOnClickListener(this);

        image_add.setOnClickListener(this);
        image_msg.setOnClickListener(this);


        // Marks the device tab as selected at start, in line with the fragment that initFragment
        // shows.
        image_device.setSelected(true);
        tv_device.setSelected(true);
        current = R.id.rl_device;

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.rl_device:
                transformUi(R.id.rl_device);
                break;
            case R.id.rl_personal:
                transformUi(R.id.rl_personal);
                break;
            case R.id.image_add:
                // Adding a device needs a logged-in account, so a logged-out user is sent to login
                // instead.
                if (!AC.accountMgr().isLogin()) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    startActivity(new Intent(this, SelectActivity_.class));
                }
                break;
            case R.id.image_msg:
                if (AC.accountMgr().isLogin()) {
                    Intent in = new Intent(context, MsgActivity.class);
                    in.putExtra("isFromMain", true);
                    startActivity(in);
                } else {
                    ToastUtils.showToast(context, getString(R.string.main_aty_login_first));
                }
                break;

        }
    }

    /**
     * With two tabs, any id other than current means switching to the other tab. For example, if
     * current is rl_device and personal is tapped, isFirstDev is true: the personal icon and label
     * become selected, the title becomes the personal-centre text, the add icon is hidden, and the
     * device fragment is swapped for the personal one.
     */
    public void transformUi(int id) {
        FragmentTransaction transaction = fm.beginTransaction();
        // Tapping the tab that is already selected changes nothing.
        if (id == current) {
            return;
        }
        // True when the user is leaving the device tab; every flag below is derived from it.
        boolean isFirstDev = (current == R.id.rl_device);
        image_device.setSelected(!isFirstDev);
        image_personal.setSelected(isFirstDev);
        tv_device.setSelected(!isFirstDev);
        tv_personal.setSelected(isFirstDev);
        String title = !isFirstDev ? getString(R.string.main_aty_my_dev) : getString(R.string.main_aty_per_center);
        tv_title.setText(title);
        // The add icon is shown only on the device tab.
        image_add.setVisibility(isFirstDev ? View.GONE : View.VISIBLE);
        current = id;
        Fragment fromF = !isFirstDev ? personalFragment : deviceFragment;
        Fragment toF = isFirstDev ? personalFragment : deviceFragment;
        transaction.hide(fromF).show(toF);
        transaction.commit();
    }

    //获取扫描结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // IntentIntegrator returns null for results that are not from its scan request, so those
        // go to the superclass. An empty scan content, such as a cancelled scan, is ignored.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            String shareCode = result.getContents();
            if (!TextUtils.isEmpty(shareCode)) {
                bindDevice(shareCode);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void bindDevice(String shareCode) {
        // The share code from the QR scan binds a device to the current account; the only feedback
        // is a success or failure toast.
        AC.bindMgr().bindDeviceWithShareCode(shareCode, new PayloadCallback<ACUserDevice>() {
            @Override
            public void success(ACUserDevice acUserDevice) {
                ToastUtils.showToast(context, getString(R.string.main_aty_bind_suc));
            }

            @Override
            public void error(ACException e) {
                ToastUtils.showToast(context, getString(R.string.main_aty_bind_fail));
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {//用户点击返回键
        // If more than 2000 ms have passed since the last hint, this press shows the hint again
        // and records the time; a second press within that window finishes the activity. For
        // example, a hint at t followed by a press at t+1500 exits, while a press at t+2500 shows
        // the hint again.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                ToastUtils.showToast(context, getString(R.string.main_aty_press_exit));
                exitTime = System.currentTimeMillis();
            } else {

                finish();
            }
            // Returning true consumes the Back press, so the default handling that would close the
            // activity at once does not run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyLog.e(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
