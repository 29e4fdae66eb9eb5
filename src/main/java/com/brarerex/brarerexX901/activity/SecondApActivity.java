/*
 * Second step of pairing a robot over its own Wi-Fi access point: the user is sent to the system
 * Wi-Fi picker to join the robot network, then the screen checks that network and hands the
 * details to ThirdApActivity. Home network name and password arrive as extras and are forwarded
 * with a physical id derived from the BSSID and the phone's local IP. After returning from Wi-Fi
 * or location settings, onActivityResult re-reads SSID and BSSID; if mobile data is active it
 * first obtains and binds a Wi-Fi network before continuing in toConnectDevices. A content
 * observer keeps locationEnable current.
 */
package com.brarerex.brarerexX901.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.utils.AlertDialogUtils;
import com.brarerex.brarerexX901.utils.DialogUtils;
import com.brarerex.brarerexX901.utils.DisplayUtil;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.ToastUtils;
import com.brarerex.brarerexX901.utils.UserUtils;
import com.brarerex.brarerexX901.utils.WifiUtils;

import java.math.BigInteger;

public class SecondApActivity extends BaseActivity implements View.OnClickListener {
    final String TAG = SecondApActivity.class.getSimpleName();
    TextView tv_ssid, tv_set;
    WifiManager wifiManager;
    Button bt_connect;
    ImageView image_back;
    boolean locationEnable;
    /**
     * Request codes for location settings and the Wi-Fi picker; onActivityResult passes them to
     * toConnectDevices to choose the next step.
     */
    final int REQUEST_CODE_LOCATION = 24;
    final int CONNECT_ROBOT_WIFI = 25;
    LocationManager locationManager;
    Context context;
    String subdomain;
    String homeWifi;
    String pass;
    String physicalId;
    AlertDialog alertDialog;
    /**
     * Lets the network callback continue once per return from settings; set back to true before
     * each network request.
     */
    private boolean isFirst;
    /**
     * BSSID read in onActivityResult and used by toConnectDevices; the bt_next branch uses its own
     * local copy instead.
     */
    private String bssid;
    private TextView textView7;
    private Dialog tipsDialog;
    String ap_ssid;

    /**
     * Static, so the requested network and its callback outlive this instance; each settings
     * result replaces them.
     */
    public static ConnectivityManager cm;
    public static ConnectivityManager.NetworkCallback callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ap_second);
        // Must run before initView, which reads subdomain to pick the step text.
        getSubdomain();
        initView();
        // Runs after initView because initView sets context, which is used here to get the system
        // services.
        initData();
        showTipsDialog();
    }

    /**
     *显示去wifi设置的提示弹窗
     */
    private void showTipsDialog() {
        //A.初始化view
        View view = LayoutInflater.from(context).inflate(R.layout.secondap_dialog, null);
        //B.新建dialog
        tipsDialog = DialogUtils.showUnifyDialog(context, view);
        // The dialog closes only through its two buttons, both handled in onClick.
        tipsDialog.setCanceledOnTouchOutside(false);

        tipsDialog.show();
        TextView dialog_cancel = view.findViewById(R.id.tv_dialog_cancel);
        TextView dialog_confirm = view.findViewById(R.id.tv_dialog_confirm);
        dialog_confirm.setText(getString(R.string.wifi_aty_go_setting));

        dialog_cancel.setOnClickListener(this);
        dialog_confirm.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Watches the location providers setting; the observer is removed when leaving through
        // back or the back image.
        getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED), false, mGpsMonitor);
    }

    public void getSubdomain() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                subdomain = extras.getString("subdomain");
            }
        }
    }

    private void initData() {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            homeWifi = extras.getString("EXTRA_SSID");
            pass = extras.getString("EXTRA_PASS");
        }
        tv_ssid.setText(homeWifi);
    }

    private void initView() {
        context = this;
        isFirst = true;
        tv_set = findViewById(R.id.tv_set);
        tv_ssid = findViewById(R.id.tv_ssid);
        bt_connect = findViewById(R.id.bt_next);
        image_back = findViewById(R.id.image_back);
        textView7 = findViewById(R.id.tv_step7);

        // These four subdomains show the five-step instruction text; any other shows the four-step
        // text.
        if (!subdomain.equals("ilifex782") && !subdomain.equals("ilifex785") && !subdomain.equals("ilifex786") && !subdomain.equals("ilifex787")) {
            textView7.setText(getString(R.string.ap_aty_fourth_step));
        } else {
            textView7.setText(getString(R.string.ap_aty_five_step));
        }

        tv_set.setOnClickListener(this);
        bt_connect.setOnClickListener(this);
        image_back.setOnClickListener(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Refreshes the shown SSID whenever the window regains focus, such as on return from the
        // Wi-Fi picker.
        if (hasFocus) {
            //获取当前wifi名称
            String ssid = WifiUtils.getSsid(context);
            tv_ssid.setText(ssid);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                unRegisterLocation();
                finish();
                break;
            case R.id.tv_set:
                toSetting();
                break;
            case R.id.tv_dialog_cancel:
                tipsDialog.dismiss();
                break;
            case R.id.tv_dialog_confirm:
                toSetting();
                break;
            case R.id.bt_next:
                // The SSID shown on screen is the one connect later checks for the Robot prefix.
                ap_ssid = tv_ssid.getText().toString().trim();
                WifiInfo info = wifiManager.getConnectionInfo();
                if (info != null) {
                    String bssid = info.getBSSID();
                    // Without a BSSID, or without any connection info, the tap does nothing.
                    if (bssid == null || TextUtils.isEmpty(bssid)) {
                        return;
                    } else {
                        //02开头表示拿不到真实的bssid,需要打开位置服务
                        if (bssid.startsWith("02")) {
                            showLocationDialog();
                        } else {
                            connect(bssid);
                        }
                    }
                }
                break;
        }
    }

    /**
     * 去wifi设置界面
     */
    private void toSetting() {
        Intent intent = new Intent();
        intent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
        // The result arrives in onActivityResult with CONNECT_ROBOT_WIFI.
        startActivityForResult(intent, CONNECT_ROBOT_WIFI);
        tipsDialog.dismiss();
    }

    /**
     * Compares the last four characters of both strings after UserUtils.exChange; both must be
     * non-empty and longer than four characters, otherwise the result is false.
     */
    public boolean isTheSameDevice(String ap_ssid, String physicalId) {
        boolean isTheSame = false;

        if (!TextUtils.isEmpty(ap_ssid) && !TextUtils.isEmpty(physicalId) && ap_ssid.length() > 4 && physicalId.length() > 4) {
            String last4Bit = UserUtils.exChange(ap_ssid);
            String last4bitPId = UserUtils.exChange(physicalId);

            //对比后四位是否相等
            if (last4Bit.substring(last4Bit.length() - 4).equals(last4bitPId.substring(last4bitPId.length() - 4))) {
                isTheSame = true;
            }
        }
        return isTheSame;
    }

    /**
     * 通过bssid获取到physicalId
     */
    public void connect(String bssid) {
        // Parses the BSSID as one hex number after removing colons, e.g. aa:bb:cc:dd:ee:10 becomes
        // 0xaabbccddee10.
        BigInteger bssidInt = new BigInteger(bssid.replace(":", ""), 16);
        long physicaId;
        // A BSSID starting with 84 is used as is and any other is decremented by one, so the
        // example above gives physicalId aabbccddee0f, written by Long.toHexString in lowercase
        // without leading zeros.
        if (bssid.startsWith("84")) {
            physicaId = bssidInt.longValue();
        } else {
            physicaId = bssidInt.longValue() - 1;
        }
        physicalId = Long.toHexString(physicaId);
        //根据ssid为Robot开头并且与物理id对比后4位相等
        boolean isTheSameDevice = !TextUtils.isEmpty(ap_ssid) && ap_ssid.startsWith("Robot") && !TextUtils.isEmpty(physicalId) && isTheSameDevice(ap_ssid, physicalId);

        if (isTheSameDevice) {
            String localIp = getLocalIp();
            MyLog.e(TAG, "toConnect second==:" + homeWifi);
            // Every gathered value goes to the next step as an extra.
            Intent thirdIntent = new Intent(SecondApActivity.this, ThirdApActivity.class);
            thirdIntent.putExtra("subdomain", subdomain);
            thirdIntent.putExtra("physicalId", physicalId);
            thirdIntent.putExtra("bssid", bssid);
            thirdIntent.putExtra("homeWifi", homeWifi);
            thirdIntent.putExtra("pass", pass);
            thirdIntent.putExtra("localIp", localIp);
            startActivity(thirdIntent);
        } else {
            // On a mismatch the Wi-Fi prompt appears again so the user can pick the robot network.
            showTipsDialog();
            ToastUtils.showToast(context, getString(R.string.ssid_startwith));
        }
    }

    /**
     * 返回Ip地址
     */
    public String getLocalIp() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        String ip = intToIp(ipAddress);
        return ip;
    }

    /**
     * Builds dotted text starting from the lowest byte, e.g. 0x0100A8C0 gives 192.168.0.1.
     */
    private String intToIp(int ipAddress) {
        return (ipAddress & 0xFF) + "." +
                ((ipAddress >> 8) & 0xFF) + "." +
                ((ipAddress >> 16) & 0xFF) + "." +
                (ipAddress >> 24 & 0xFF);
    }

    /**
     * 需要打开位置服务才能获取wifi信息的提示框
     */
    public void showLocationDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_open_location_dialog, null);
        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogUtils.hidden(alertDialog);
            }
        });
        view.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogUtils.hidden(alertDialog);
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // The result returns with REQUEST_CODE_LOCATION so toConnectDevices checks GPS
                // again.
                startActivityForResult(intent, REQUEST_CODE_LOCATION);
            }
        });
        // Dialog size is 300 by 140 dp, converted to pixels for the screen density.
        int width = DisplayUtil.dip2px(context, 300);
        int height = DisplayUtil.dip2px(context, 140);
        alertDialog = AlertDialogUtils.showDialog(context, view, width, height);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every request code and result, re-reading SSID and BSSID since the user may
        // have switched networks.
        tv_ssid.setText(WifiUtils.getSsid(context));
        ap_ssid = tv_ssid.getText().toString();
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null) {
            bssid = info.getBSSID();
            // When info is null the bssid from an earlier result is kept.
            if (bssid == null || TextUtils.isEmpty(bssid)) {
                return;
            }
        }

        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // -1 stands for no active network, which takes the else branch and continues at once.
            int type = networkInfo == null ? -1 : networkInfo.getType();
            // With mobile data active, the flow waits until a Wi-Fi network is granted and bound;
            // below API 21 nothing further happens.
            if (type == ConnectivityManager.TYPE_MOBILE) {
                if (Build.VERSION.SDK_INT >= 21) {
                    NetworkRequest.Builder builder = new NetworkRequest.Builder();
                    builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                    callback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            super.onAvailable(network);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // Binding the whole process to the Wi-Fi network makes later
                                // socket traffic reach the robot; isFirst makes the continuation
                                // run only once for each return from the Wi-Fi settings.
                                if (cm.bindProcessToNetwork(network)) {
                                    if (isFirst) {
                                        // This runs on the connectivity thread; the next step shows dialogs and screens.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                toConnectDevices(requestCode);
                                            }
                                        });
                                        isFirst = false;
                                    }
                                } else {
                                    return;
                                }
                            }
                        }
                    };
                    // Set again before each request so the new callback continues exactly once.
                    isFirst = true;
                    cm.requestNetwork(builder.build(), callback);
                }
            } else {
                toConnectDevices(requestCode);
            }
        }
    }

    /**
     * 根据请求码继续连接设备
     */
    private void toConnectDevices(int requestCode) {
        // After the Wi-Fi picker the BSSID decides between asking for location and connecting.
        if (requestCode == CONNECT_ROBOT_WIFI) {
            if (bssid.startsWith("02")) {
                showLocationDialog();
            } else {
                connect(bssid);
            }
        } else if (requestCode == REQUEST_CODE_LOCATION) {
            // After location settings it continues only if GPS is now on; otherwise a toast asks
            // for location.
            locationEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (locationEnable) {
                connect(bssid);
            } else {
                ToastUtils.showToast(context, getString(R.string.third_ap_aty_location));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Removes the observer before leaving.
        unRegisterLocation();
        super.onBackPressed();
    }

    public void unRegisterLocation() {
        getContentResolver().unregisterContentObserver(mGpsMonitor);
    }

    /**
     * Has no Handler, so changes are delivered without being posted to a looper; it only refreshes
     * locationEnable, which toConnectDevices reads again anyway.
     */
    private final ContentObserver mGpsMonitor = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            locationEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
    };

}
