/*
 * Runs the last step of access-point pairing. It sends the home Wi-Fi name and password through
 * startApLink, shows a progress ring driven by a Timer, and 15 seconds later starts binding the
 * device by physicalId. Callback results are posted to one handler that acts as a state machine: a
 * bind success schedules a bound-status query, while errors and "not bound" answers schedule
 * another bind. After three query answers, or when the 60-second countdown ends, isTimeOut turns
 * the next TAG_BIND_FAIL into a failure screen with a retry button. A confirmed bind opens
 * FourthApActivity, and stop() cancels both timers and releases the network state held in
 * SecondApActivity's static fields.
 */
package com.brarerex.brarerexX901.activity;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.ACDeviceActivator;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACDeviceBind;
import com.bradalin.service.ACException;
import com.bradalin.service.ACUserDevice;
import com.badoo.mobile.util.WeakHandler;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.ui.RoundProgressBar;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.ToastUtils;
import com.brarerex.brarerexX901.utils.WifiUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ThirdApActivity extends BaseActivity implements View.OnClickListener {
    final String TAG = ThirdApActivity.class.getSimpleName();
    /**
     * These what-codes are read by the handler below; SET_PROGRESSBAR is only posted by
     * sendProgressTimer.
     */
    public final static int TAG_BIND_FAIL = 18;
    public final static int TAG_START_CONNECT = 19;
    public final static int QUERY_DEVICE_STATUS = 20;
    private static final int SET_PROGRESSBAR = 21;
    ImageView image_back;
    private TextView tv_title, thdap_note1, thdap_note2;

    /**
     * Only read by setBtStatus, which has its own switch, separate from the handler's message
     * codes.
     */
    final int STATE_BOUND_SUC = 21;
    WifiManager wifiManager;
    ACDeviceActivator activator;
    AlertDialog alertDialog;
    ACUserDevice mUserDevice;
    String pass;
    String physicalId, subdomain, homeWifi;
    /**
     * isCanceled stops new connect and query work once stop() has run; isTimeOut makes the next
     * TAG_BIND_FAIL show the failure screen instead of binding again.
     */
    boolean isCanceled, isTimeOut;
    private RelativeLayout rl_tips_failed;
    private RoundProgressBar progressbar;
    private Button btn_retry;
    /**
     * Counts isDeviceBound answers, both successes and errors; reBoundDevice compares it with 3.
     */
    private int query = 0;
    /**
     * isFirst lets a confirmed bind open the next screen once; isBindSuccess makes the progress
     * ring jump to 100; isBindFailed makes onBackPressed do nothing.
     */
    private boolean isFirst, isBindSuccess, isBindFailed;
    /**
     * Current progress value, advanced on the Timer thread, one step per tick.
     */
    int sendp = 0;
    Timer sendtimer;
    TimerTask sendtask;
    Context context;

    /**
     * Timer ticks and network callbacks all route their UI work through this handler instead of
     * touching views directly.
     */
    private WeakHandler handler = new WeakHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case TAG_START_CONNECT:

                    // 开始绑定
                    if (!isCanceled) {
                        // Starts the 60-second countdown, whose onFinish forces failure whatever
                        // the bind retries are doing.
                        timer.start();
                        // If WifiUtils reports no Wi-Fi connection, connectToAp_ is called first
                        // with the home SSID, the password and the cipher type from the scan;
                        // bindDevice follows in both branches without waiting for the connection.
                        if (WifiUtils.isWifiConnected_()) {
                            bindDevice(physicalId);
                        } else {
                            WifiUtils.connectToAp_(wifiManager, homeWifi, pass, getCipherType(homeWifi));
                            bindDevice(physicalId);
                        }
                    }
                    break;
                case TAG_BIND_FAIL:
                    // Before a timeout, a bind error or a "not bound" answer simply retries the
                    // bind.
                    if (!isTimeOut) {
                        bindDevice(physicalId);
                    } else {
                        tv_title.setText(getString(R.string.ap_bind_failed));
                        progressbar.setVisibility(View.GONE);
                        thdap_note1.setVisibility(View.GONE);
                        thdap_note2.setVisibility(View.GONE);
                        btn_retry.setVisibility(View.VISIBLE);
                        rl_tips_failed.setVisibility(View.VISIBLE);
                        // stop() sets isTimeOut as well, so a TAG_BIND_FAIL still queued after
                        // stop() shows the failure view; this check keeps the toast from showing
                        // in that case.
                        if (!isCanceled) {
                            ToastUtils.showToast(context, getString(R.string.main_aty_bind_fail));
                        }
                        // After this, the back button is ignored and only the retry button leaves
                        // the screen.
                        isBindFailed = true;
                        sendtimer.cancel();

                    }
                    break;
                case QUERY_DEVICE_STATUS:
                    // Queries that were queued before stop() are dropped here.
                    if (!isCanceled) {
                        isDeviceBound(mUserDevice);
                    }
                    break;
                case SET_PROGRESSBAR:
                    // msg.obj holds the boxed Integer that sendProgressTimer posted.
                    int i = (int) msg.obj;
                    if (progressbar != null) {
                        progressbar.setProgress(i);
                        // Reaching 100 ends the progress timer; a bind success forces this by
                        // setting sendp to 100.
                        if (i == 100) {
                            sendtimer.cancel();
                        }
                    }
                    break;
            }
            return false;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ap_third);
        // The order matters: toConnect needs the views from initView and the homeWifi and pass
        // values from initData.
        initView();
        initData();
        toConnect();
    }

    private void initView() {
        context = this;
        isFirst = true;
        tv_title = (TextView) findViewById(R.id.tv_ap_title);
        progressbar = (RoundProgressBar) findViewById(R.id.apthd_pb);
        rl_tips_failed = (RelativeLayout) findViewById(R.id.rl_tips_failed);
        thdap_note1 = (TextView) findViewById(R.id.thdap_note1);
        thdap_note2 = (TextView) findViewById(R.id.thdap_note2);
        btn_retry = (Button) findViewById(R.id.btn_retry);
        btn_retry.setOnClickListener(this);

    }

    private void initData() {
        // WifiManager is taken from the application context rather than from the activity.
        wifiManager = (WifiManager) this.getApplicationContext().getSystemService(this.WIFI_SERVICE);
        Intent intent = this.getIntent();
        if (intent != null) {

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // If the extras are missing, these fields stay null and are passed on as null to
                // startApLink and bindDevice.
                physicalId = bundle.getString("physicalId");
                subdomain = bundle.getString("subdomain");
                homeWifi = bundle.getString("homeWifi");
                pass = bundle.getString("pass");

            }

        }
    }


    private void toConnect() {
        isCanceled = false;
        isTimeOut = false;
        setWifiToAp(null, homeWifi, pass);
        setVisible();
        // At 200 ms per step, progress runs 0 to 100 in 101 ticks, about 20 seconds, unless a bind
        // success cuts it short.
        sendProgressTimer(100);
        // Binding waits 15 seconds, which gives startApLink time to run first.
        handler.sendEmptyMessageDelayed(TAG_START_CONNECT, 15 * 1000);
    }

    /**
     * Runs on a Timer thread and posts each value through the handler. When progress is 100, ticks
     * post 0, 1, … 100, and after that sendp is 101, so later ticks post nothing. sendp is a field
     * and is not reset, so a second call continues from the current value.
     */
    public void sendProgressTimer(final int progress) {
        sendtimer = new Timer();
        sendtask = new TimerTask() {
            @Override
            public void run() {
                MyLog.e(TAG, "sengProgressBar:" + sendp + "," + isBindSuccess);
                if (sendp <= progress) {
                    if (isBindSuccess) {
                        sendp = 100;
                    }
                    Message m = new Message();
                    m.what = SET_PROGRESSBAR;
                    m.obj = sendp;
                    handler.sendMessage(m);
                    sendp++;
                }
            }
        };
        sendtimer.schedule(sendtask, 0, 200);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_retry:
                // Only a button reading the retry text restarts the flow at ApGuideActivity; any
                // other text just stops.
                if (btn_retry.getText().toString().equals(getString(R.string.ap_retry))) {
                    Intent intent = new Intent(ThirdApActivity.this, ApGuideActivity.class);
                    // CLEAR_TOP reuses an ApGuideActivity already in the back stack and closes the
                    // activities above it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("subdomain", subdomain);
                    startActivity(intent);
                }
                // stop() runs whatever the button text is, so the timers and the network binding
                // are released before leaving.
                stop();
                break;

        }
    }


    private void setBtStatus(int state) {
        switch (state) {
            case STATE_BOUND_SUC:
                if (mUserDevice != null) {
                    isBindSuccess = true;
                    tv_title.setText(getString(R.string.ap_bind_suc));
                    progressbar.setVisibility(View.GONE);
                    thdap_note2.setVisibility(View.GONE);
                    thdap_note1.setText(getString(R.string.ap_bind_suc1));
                    thdap_note1.setTextSize(20);
                    stopAbleLink();
                    Intent intent = new Intent(ThirdApActivity.this, FourthApActivity.class);
                    intent.putExtra("subdomain", subdomain);
                    // The ids passed on come from the bind result, not from the extras this screen
                    // received.
                    intent.putExtra("physicalId", mUserDevice.getPhysicalDeviceId());
                    intent.putExtra("deviceId", mUserDevice.getDeviceId());
                    startActivity(intent);
                }
                break;
        }
    }

    private void setWifiToAp(ACDeviceActivator activator, String ssid, String pass) {
        // startApLink gets a 10-second limit (10 000 ms cast to int). Both callbacks only log, so
        // binding goes ahead on the 15-second delay whatever this reports.
        AC.deviceActivator(15)
                .startApLink(ssid, pass, (int) TimeUnit.SECONDS.toMillis(10), new PayloadCallback<Boolean>() {
                    @Override
                    public void success(Boolean result) {
                        MyLog.e(TAG, "setWifiToAp success Boolean==:" + result);
                    }

                    @Override
                    public void error(ACException error) {
                        MyLog.e(TAG, "setWifiToAp error Boolean==:" + error.toString());
                    }
                }, new PayloadCallback<ACDeviceBind>() {
                    @Override
                    public void success(ACDeviceBind bindInfo) {
                        MyLog.e(TAG, "setWifiToAp success ACDeviceBind==:" + bindInfo.getPhysicalDeviceId());

                    }

                    @Override
                    public void error(ACException error) {
                        MyLog.e(TAG, "setWifiToAp error ACDeviceBind==:" + error.toString());

                    }
                });
    }

    public void bindDevice(final String physicalDeviceId) {
        // On success the device is kept and a bound-status query follows 5 seconds later. An error
        // retries after 1 second and does not increase query, so repeated errors loop until the
        // 60-second countdown sets isTimeOut.
        AC.bindMgr().bindDevice(subdomain, physicalDeviceId, "", new PayloadCallback<ACUserDevice>() {
            @Override
            public void success(final ACUserDevice userDevice) {
                MyLog.e(TAG, "bindDevice success :" + userDevice.toString());
                mUserDevice = userDevice;
                handler.sendEmptyMessageDelayed(QUERY_DEVICE_STATUS, 5000);

            }

            @Override
            public void error(ACException error) {
                MyLog.e(TAG, "bindDevice error " + error.toString());
                handler.sendEmptyMessageDelayed(TAG_BIND_FAIL, 1000);
            }
        });
    }

    /***
     * 查询是否绑定成功
     * @param mUserDevice
     */
    private void isDeviceBound(ACUserDevice mUserDevice) {
        AC.bindMgr().isDeviceBound(mUserDevice.getPhysicalDeviceId(), new PayloadCallback<Boolean>() {
            @Override
            public void success(Boolean b) {
                MyLog.e(TAG, "isDeviceBound success:" + b);
                query++;

                // stop() runs before the next screen opens, so any queued query or retry message
                // becomes a no-op.
                if (b) {
                    stop();
                    if (isFirst) {
                        setBtStatus(STATE_BOUND_SUC);
                        isFirst = false;
                    }
                } else {
                    reBoundDevice(query);
                }


            }

            @Override
            public void error(ACException error) {
                MyLog.e(TAG, "isDeviceBound error:" + error.toString());
                query++;
                reBoundDevice(query);


            }
        });
    }

    /**
     * With i = 1 or 2, the bind is tried again after 1 second. At i = 3 the countdown is cancelled
     * and isTimeOut is set, so the same TAG_BIND_FAIL message shows the failure screen instead.
     */
    private void reBoundDevice(int i) {
        if (i < 3) {
            handler.sendEmptyMessageDelayed(TAG_BIND_FAIL, 1 * 1000);

        } else {
            timer.cancel();
            isTimeOut = true;
            handler.sendEmptyMessageDelayed(TAG_BIND_FAIL, 1 * 1000);
        }
    }

    /*
     * 倒计时控制器
     */
    CountDownTimer timer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            isTimeOut = true;
            handler.sendEmptyMessage(TAG_BIND_FAIL);
        }

    };

    private void setVisible() {
        progressbar.setVisibility(View.VISIBLE);
        thdap_note1.setVisibility(View.VISIBLE);
        thdap_note2.setVisibility(View.VISIBLE);
    }

    /**
     * Setting both flags makes later TAG_START_CONNECT and QUERY_DEVICE_STATUS messages do
     * nothing.
     */
    public void stop() {
        sendtimer.cancel();
        timer.cancel();
        isCanceled = true;
        isTimeOut = true;
        stopAbleLink();
        if (SecondApActivity.cm != null) {
            // bindProcessToNetwork exists from API 23. Passing null clears the process binding to
            // the network that SecondApActivity kept.
            if (Build.VERSION.SDK_INT >= 23) {
                SecondApActivity.cm.bindProcessToNetwork(null);
                if (SecondApActivity.callback != null) {
                    try {
                        // Unregistering a callback that is not registered throws
                        // IllegalArgumentException, so a repeated stop() only logs it.
                        SecondApActivity.cm.unregisterNetworkCallback(SecondApActivity.callback);
                    } catch (IllegalArgumentException e) {
                        MyLog.e(TAG, "unregisterNetworkCallback:" + e.toString());
                    }
                }
            }
        }

    }

    public void stopAbleLink() {
        if (activator != null && activator.isAbleLink()) {
            activator.stopAbleLink();
        }
    }

    /**
     * 获取加密类型
     *
     * @param ssid
     * @return
     */
    public int getCipherType(String ssid) {
        int type = 0;
        List<ScanResult> list = wifiManager.getScanResults();
        for (ScanResult scResult : list) {
            if (!TextUtils.isEmpty(scResult.SSID) && scResult.SSID.equals(ssid)) {
                String capabilities = scResult.capabilities;
                if (!TextUtils.isEmpty(capabilities)) {
                    if (capabilities.contains("WPA") || capabilities.contains("wpa")) {
                        type = 2;
                    } else if (capabilities.contains("WEP") || capabilities.contains("wep")) {
                        type = 3;
                    } else {
                        type = 1;
                    }
                }
            }
        }
        return type;
    }

    @Override
    public void onBackPressed() {
        // After a failure the back press is swallowed. Otherwise stop() releases timers and the
        // network before finishing.
        if (!isBindFailed) {
            stop();
            finish();
        }
    }
}
