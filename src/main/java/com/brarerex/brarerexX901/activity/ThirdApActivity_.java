/*
 * Hands the home Wi-Fi name and password to a device over a TCP socket, waits for the device to
 * reply with its ID, then binds that ID through the cloud bind manager and polls until the binding
 * is confirmed. onCreate starts the sender thread; once its streams exist it starts the receiver
 * thread, which stores DEVICE_ID in physicalId, and the sender stops when it sees that value. The
 * receiver then posts TAG_START_BIND, and the handler wh drives bindDevice, isDeviceBound and
 * reBoundDevice through delayed messages. The countdown timer, the query count and stop() decide
 * through isTimeOut whether a failed bind is retried or ends in bindFail. A separate Timer moves
 * the progress bar.
 */
package com.brarerex.brarerexX901.activity;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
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
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACUserDevice;
import com.badoo.mobile.util.WeakHandler;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.aes.AESCipher;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.ui.RoundProgressBar;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.ToastUtils;
import com.brarerex.brarerexX901.utils.WifiUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ThirdApActivity_ extends BaseActivity implements View.OnClickListener {

    final String TAG = ThirdApActivity_.class.getSimpleName();

    /**
     * Message codes handled by wh; TAG_BIND_FAIL either rebinds or fails, depending on isTimeOut.
     */
    static final int TAG_BIND_FAIL = 18;
    final int STATE_BOUND_SUC = 21;
    static final int TAG_START_BIND = 19;
    static final int TIME_OUT = 22;
    static final int QUERY_DEVICE_STATUS = 20;
    static final int SET_PROGRESSBAR = 21;

    String subdomain;
    String localIp;
    String key;

    /**
     * Set by the countdown's onFinish, by reBoundDevice after the third query and by stop(); once
     * true, the next TAG_BIND_FAIL shows the failure instead of binding again.
     */
    boolean isTimeOut;
    boolean isBindSuc;
    boolean isBindFailed;

    WifiManager wifiManager;
    Context context;

    ACUserDevice mUserDevice;

    TextView tv_title;
    RoundProgressBar progressbar;
    TextView tv_note1;
    TextView tv_note2;
    RelativeLayout rl_tips_failed;

    Button btn_retry;
    ImageView image_back;
    AlertDialog alertDialog;

    Timer sendTimer;
    TimerTask timeTask;

    JSONObject json;
    String homeWifi;
    String bssid;
    String pass;

    Socket socket;
    OutputStream out;
    InputStream in;
    int total;
    /**
     * Loop flag read by both socket threads; bindFail and onDestroy clear it so the loops end at
     * their next check.
     */
    boolean isRun = true;
    /**
     * Local port the socket binds to; it goes up by one each time the connect fails with "Address
     * already in use".
     */
    int localPort = 2333;
    /**
     * Counts isDeviceBound answers, both success and error; reBoundDevice gives up on the third.
     */
    int query = 0;
    /**
     * Progress value sent to the bar every 200 ms; going from 0 to 100 takes about 20 s unless
     * isBindSuc forces it to 100 first.
     */
    int sendp = 0;

    String physicalId;
    int index_ack;
    int index_ssid;
    /**
     * Template only; its SSID and PSW values are replaced with homeWifi and pass before anything
     * is sent.
     */
    String ssidJson = "{\"SSID\":\"example\",\"PSW\":\"ss\"}";
    String ackJson = "{\"ACK\":\"OK\"}";

    /**
     * Each read fills at most these 1024 bytes, and each read is decrypted as one whole message.
     */
    byte[] buffer = new byte[1024];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ap_third);
        initView();
        initData();
        toConnect();
    }

    private void initView() {
        context = ThirdApActivity_.this;
        tv_title = (TextView) findViewById(R.id.tv_ap_title);
        progressbar = (RoundProgressBar) findViewById(R.id.apthd_pb);
        rl_tips_failed = (RelativeLayout) findViewById(R.id.rl_tips_failed);
        tv_note1 = (TextView) findViewById(R.id.thdap_note1);
        tv_note2 = (TextView) findViewById(R.id.thdap_note2);
        btn_retry = (Button) findViewById(R.id.btn_retry);
        btn_retry.setOnClickListener(this);
    }

    private void initData() {
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                bssid = extras.getString("bssid");
                subdomain = extras.getString("subdomain");
                homeWifi = extras.getString("homeWifi");
                pass = extras.getString("pass");
                localIp = extras.getString("localIp");
                if(!TextUtils.isEmpty(bssid)) {
                    // key = fixed prefix + last 6 hex digits of the BSSID
                    String deId = bssid.replace(":", "");
                    // Example: bssid "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", its last six
                    // characters "DDEEFF" are taken, and key is "KEY_PREFIX" + "DDEEFF". The bssid
                    // needs at least six characters after the colons are removed.
                    key = "KEY_PREFIX" + deId.substring(deId.length()- 6, deId.length()).toUpperCase();
                }
            }
        }
    }

    private void toConnect(){
        // The socket work runs off the main thread; the progress timer starts right away, without
        // waiting for the connection.
        new Thread(sendRunnable).start();
        setVisible();
        sendProgressTimer();
    }

    Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (socket == null) {
                    // Binds the local end to localIp and localPort, so localIp must be an address
                    // the phone holds on the network that reaches 192.168.5.1.
                    socket = new Socket("192.168.5.1", 35712, InetAddress.getByName(localIp), localPort);
                }
                if (socket.isConnected()) {
                    // The streams and the payload are built only once, so a second run() after a
                    // port retry does not rebuild them.
                    if (out == null) {
                        out = socket.getOutputStream();
                        in = socket.getInputStream();
                        json = new JSONObject(ssidJson);
                        json.put("SSID", homeWifi);
                        json.put("PSW", pass);
                    }
                    // The receiver starts only here, after in has been assigned, because it reads
                    // from that stream straight away.
                    new Thread(receiveRunnable).start();
                    while (isRun && !socket.isClosed()) {
                        // The whole encrypted payload is sent again each second until a device ID
                        // arrives; after 30 sends (about 30 s) without one, TIME_OUT shows the
                        // failure.
                        out.write(AESCipher.aesEncryptString(json.toString(),key).getBytes());
                        Thread.sleep(1000);
                        index_ssid ++;
                        if(!TextUtils.isEmpty(physicalId)) break;
                        if(index_ssid >= 30){
                            wh.sendEmptyMessage(TIME_OUT);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                MyLog.e(TAG,"sendRunnable run() e = " + e.toString());
                // On a port clash, run() calls itself with the next port on the same thread. Any
                // other exception is only logged and ends the sender.
                if(e.toString().contains("Address already in use")){
                    localPort++;
                    run();
                }
            }
        }
    };

    Runnable receiveRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // total holds the byte count of the current read; the loop ends when the stream
                // reports end of data (-1).
                while (isRun && !socket.isClosed() && ((total = in.read(buffer)) != -1)) {
                    MyLog.e(TAG,"run() receive total = " + total);
                    String content = new String(buffer, 0, total);
                    MyLog.e(TAG,"run() receive content = " + content);
                    String deString = AESCipher.aesDecryptString(content);
                    if(!TextUtils.isEmpty(deString)){
                        MyLog.e(TAG,"run() receive deString = " + deString);
                        JSONObject jsonObject = new JSONObject(deString);
                        // getString throws if DEVICE_ID is missing, which ends this thread through
                        // the catch below.
                        physicalId = jsonObject.getString("DEVICE_ID");
                        MyLog.e(TAG,"run() receive physicalId = " + physicalId);
                        if(!TextUtils.isEmpty(physicalId))break;
                    }
                }
                if(isRun){
                    // Waits 10 s before binding, and only if the flow has not already failed or
                    // been destroyed.
                    wh.sendEmptyMessageDelayed(TAG_START_BIND,10*1000);
                }
                // Sends the ACK once a second; index_ack breaks the loop only after it exceeds 30,
                // which makes 31 sends.
                while (isRun && !socket.isClosed()){
                    out.write(AESCipher.aesEncryptString(ackJson,key).getBytes());
                    Thread.sleep(1000);
                    index_ack ++;
                    if(index_ack > 30)break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                MyLog.e(TAG,"receiveRunnable run() e = " + e.toString());
            }
        }
    };

    public void sendProgressTimer(){
        sendTimer = new Timer();
        timeTask = new TimerTask() {
            @Override
            public void run() {
                MyLog.e(TAG, "sendProgressBar:" + sendp + "," + isBindSuc);
                // Once sendp passes 100, no more messages are sent. A confirmed bind jumps it to
                // 100 so the handler cancels the timer.
                if (sendp <= 100) {
                    if(isBindSuc){
                        sendp = 100;
                    }
                    Message msg2 = new Message();
                    msg2.what = SET_PROGRESSBAR;
                    msg2.obj = sendp;
                    wh.sendMessage(msg2);
                    sendp++;
                }
            }
        };
        sendTimer.schedule(timeTask, 0, 200);
    }

    /**
     * Bind steps and view updates from the socket threads, the Timer and the cloud callbacks all
     * go through this handler instead of touching the views directly.
     */
    WeakHandler wh = new WeakHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case TAG_START_BIND:
                    if(!isDestroyed()) {
                        // Starts the 30 s window in which a failed bind is retried; when it ends,
                        // isTimeOut makes the next failure final.
                        timer.start();
                        if (!WifiUtils.isWifiConnected(context)) {
                            // The phone may still be on the device's access point, so it rejoins
                            // the home network first, using the cipher type found in the scan
                            // results.
                            WifiUtils.connectToAp_(wifiManager, homeWifi, pass,getCipherType(homeWifi));
                        }
                        bindDevice(physicalId);
                    }
                    break;
                case TAG_BIND_FAIL:
                    if (!isTimeOut) {
                        // Still inside the time window, so the same physicalId is bound again.
                        bindDevice(physicalId);
                    } else {
                        bindFail();
                    }
                    break;
                case SET_PROGRESSBAR:
                    int progress = (int) msg.obj;
                    if (progressbar != null) {
                        progressbar.setProgress(progress);
                        if (progress == 100) {
                            // Stops the progress timer once the bar reaches 100, whether by
                            // counting up or because isBindSuc forced it.
                            sendTimer.cancel();
                        }
                    }
                    break;
                case QUERY_DEVICE_STATUS:
                    if(!isDestroyed()) {
                        isDeviceBound(mUserDevice);
                    }
                    break;
                case TIME_OUT:
                    bindFail();
                    break;
            }
            return false;
        }
    });

    /**
     * onTick is empty; only onFinish, after 30 s, has an effect.
     */
    CountDownTimer timer = new CountDownTimer(30000, 2000) {  // 总计30s,每隔2s执行

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            isTimeOut = true;
            wh.sendEmptyMessage(TAG_BIND_FAIL);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_retry:
                Intent intent = new Intent(this, ApGuideActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("subdomain",subdomain);
                startActivity(intent);
                // Cancels the timers so a pending countdown or progress tick cannot update this
                // screen after the guide screen opens.
                stop();
                break;
        }
    }

    private void setBtStatus(int msg) {
        // Only a successful result with a bound device moves on to the next screen.
        if(msg != STATE_BOUND_SUC || mUserDevice == null) return;
        isBindSuc = true;
        tv_title.setText(getString(R.string.ap_bind_suc));
        progressbar.setVisibility(View.GONE);
        tv_note2.setVisibility(View.GONE);
        tv_note1.setText(getString(R.string.ap_bind_suc1));
        tv_note1.setTextSize(20);
        Intent intent = new Intent(this,FourthApActivity.class);
        intent.putExtra("subdomain",subdomain);
        intent.putExtra("physicalId", mUserDevice.getPhysicalDeviceId());
        intent.putExtra("deviceId", mUserDevice.getDeviceId());
        startActivity(intent);
    }

    public void bindFail() {
        tv_title.setText(getString(R.string.ap_bind_failed));
        progressbar.setVisibility(View.GONE);
        tv_note1.setVisibility(View.GONE);
        tv_note2.setVisibility(View.GONE);
        btn_retry.setVisibility(View.VISIBLE);
        rl_tips_failed.setVisibility(View.VISIBLE);
        ToastUtils.showToast(context,getString(R.string.main_aty_bind_fail));
        isRun = false;
        isBindFailed = true;
        sendTimer.cancel();
    }

    public void bindDevice(String phyId){
        AC.bindMgr().bindDevice(subdomain, phyId, "", new PayloadCallback<ACUserDevice>() {
            // success waits 5 s, then checks whether the device really shows as bound; error
            // retries through TAG_BIND_FAIL after 1 s.
            @Override
            public void success(ACUserDevice acUserDevice) {
                MyLog.e(TAG, "bindDevice success :" + acUserDevice.toString());
                mUserDevice = acUserDevice;
                wh.sendEmptyMessageDelayed(QUERY_DEVICE_STATUS, 5 * 1000);
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "bindDevice error " + e.toString());
                wh.sendEmptyMessageDelayed(TAG_BIND_FAIL, 1000);
            }
        });
    }

    /**
     * The argument is the bound device object, not an ID; its physical device ID is what gets
     * queried.
     */
    private void isDeviceBound(ACUserDevice deviceId) {
        AC.bindMgr().isDeviceBound(deviceId.getPhysicalDeviceId(), new PayloadCallback<Boolean>() {
            @Override
            public void success(Boolean aBoolean) {
                MyLog.e(TAG, "isDeviceBound success:" + aBoolean);
                query ++;
                if (aBoolean) {
                    stop();
                    setBtStatus(STATE_BOUND_SUC);
                } else {
                    reBoundDevice(query);
                }
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "isDeviceBound error:" + e.toString());
                query ++;
                reBoundDevice(query);
            }
        });
    }

    private void reBoundDevice(int rec) {
        // Example: after the 1st and 2nd answers, query is 1 or 2 and the bind is retried; on the
        // 3rd, the countdown is cancelled and isTimeOut is set, so TAG_BIND_FAIL ends in bindFail.
        if(rec < 3){
            wh.sendEmptyMessage(TAG_BIND_FAIL);
        }  else {
            timer.cancel();
            isTimeOut = true;
            wh.sendEmptyMessage(TAG_BIND_FAIL);
        }
    }

    private void setVisible(){
        progressbar.setVisibility(View.VISIBLE);
        tv_note1.setVisibility(View.VISIBLE);
        tv_note2.setVisibility(View.VISIBLE);
    }

    public void stop(){
        sendTimer.cancel();
        timer.cancel();
        // Sets isTimeOut so that any TAG_BIND_FAIL still queued ends in bindFail instead of
        // another bind.
        isTimeOut = true;
    }

    /**
     * Returns 0 when the SSID is missing from the scan results or its capabilities are empty, 2
     * for WPA, 3 for WEP and 1 otherwise; the last matching result wins. Example:
     * "[WPA2-PSK-CCMP][ESS]" gives 2.
     */
    public int getCipherType(String ssid) {
        int cipherType=0;
        List<ScanResult> list = wifiManager.getScanResults();
        for (ScanResult result2 : list) {
            if (!TextUtils.isEmpty(result2.SSID)&&result2.SSID.equals(ssid)){
                String caps = result2.capabilities;
                if (!TextUtils.isEmpty(caps)) {
                    if (caps.contains("WPA") || caps.contains("wpa")) {
                        cipherType = 2;
                    } else if (caps.contains("WEP") || caps.contains("wep")) {
                        cipherType = 3;
                    } else {
                        cipherType = 1;
                    }
                }
            }
        }
        return cipherType;
    }

    @Override
    public void onBackPressed() {
        // After a failure, Back does nothing; the user leaves through the retry button.
        if(!isBindFailed){
            stop();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isRun = false;
    }
}
