/*
 * Drives a cleaning robot's map screen. It queries the device over AC.bindMgr() for its work
 * status, host and charger position, and saved virtual walls and forbidden areas, and it also
 * handles property updates the device pushes. Each reply or push is turned into a set of mode
 * flags that choose the status text, the battery icon and which buttons work. Coordinates are
 * moved into the map's space when they arrive and moved back before they are sent. The results
 * live in static paths, points and lists that MapView910 shares. Editing is a device mode: code 90
 * asks for it, the edit bar appears when mode 7 is reported, code 89 uploads the drawn lists, and
 * exiting resends the last confirmed lists. Every status handler calls clearAll() first and then
 * sets only the flags for the reported mode.
 */
package com.brarerex.brarerexX901.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACDeviceDataMgr;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.badoo.mobile.util.WeakHandler;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.entity.ForbiddenInfo;
import com.brarerex.brarerexX901.entity.PropertyInfo;
import com.brarerex.brarerexX901.entity.TimeAreaInfo;
import com.brarerex.brarerexX901.entity.VirTualInfo;
import com.brarerex.brarerexX901.ui.MapView910;
import com.brarerex.brarerexX901.ui.PopupWindowWithMask;
import com.brarerex.brarerexX901.utils.DataUtils;
import com.brarerex.brarerexX901.utils.DeviceUtils;
import com.brarerex.brarerexX901.utils.DialogUtils;
import com.brarerex.brarerexX901.utils.DisplayUtil;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.SpUtils;
import com.brarerex.brarerexX901.utils.ToastUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the click listener for the toolbar, the tabs, the side and bottom buttons and every
 * dialog button, and onClick tells them apart by view id.
 */
public class MapActivity_910 extends BaseActivity implements View.OnClickListener {

    private final String TAG = MapActivity_910.class.getSimpleName();
    private String physicalDeviceId;
    private long deviceId;
    private String subdomain;

    private ImageView image_back;
    private ImageView image_setting;
    private RelativeLayout relativeLayout;
    private ImageView im_battery;
    private ImageView im_forbidden;
    private ImageView im_virtual;
    private ImageView im_save;
    private ImageView im_clear;
    private ImageView im_clock;
    private ImageView im_edit;
    private ImageView image_gif;
    /**
     * Mode flags. clearAll() resets them, and each status reply or property push then sets the one
     * matching the reported work pattern. Tab checks, button enabling and initStates all read
     * them.
     */
    private boolean isSleeping;
    private boolean isStandBy;
    private boolean isStandbyGif;
    private boolean isError;
    private boolean isAlongWall;
    private boolean isAlongWallGif;
    private boolean isKeyPoint;
    private boolean isKeyPointGif;
    private boolean isRecharge;
    private boolean isRechargeGif;
    private boolean isStart;
    private boolean isStopped;
    /**
     * Static state that is armed when the add-wall dialog is confirmed. It is cleared by tapping
     * the wall button again, by initEditZoom and by the save-success message.
     */
    public static boolean isAddVir;
    private PopupWindow popWnd_error;
    private Dialog addVirdialog;
    private Dialog addFbddialog;
    private Dialog entEdtdialog;
    private Dialog sendDatadialog;
    private Dialog extEdtdialog;
    public static boolean isAddFbr;
    private MapView910 mapView;
    /**
     * True while the four edit buttons are visible. The property receiver checks it so mode 7
     * pushes set up the edit bar only once.
     */
    private boolean isShowVirEdit;
    /**
     * True while the device reports edit mode (pattern 7). clearAll() and the save-success message
     * clear it. While it is set, the tabs refuse to act and the edit button stays disabled.
     */
    public static boolean isVirtualEdit;
    private boolean isRemote;
    private boolean isMaxMode;
    private boolean isPause;
    private boolean isClickTab;
    private boolean isCharging_cdz;
    private boolean isCharging_spq;
    private PopupWindowWithMask popWnd_control;
    /**
     * The walls and areas known to match the device. They are filled by a code 87 query or copied
     * after a successful save, and they are sent back on exit-without-save so unsaved drawing is
     * dropped.
     */
    private ArrayList<VirTualInfo> sucVir_infoList;
    private ArrayList<ForbiddenInfo> sucFbd_infoList;
    /**
     * Shared drawing state: pathHost and pathCharge hold 10-unit circles round the host and
     * charger, and nPath and comHPath are scratch paths for the forbidden-area check. initMap()
     * must create them before any reply writes into them.
     */
    public static Path comCPath;
    public static Path comHPath;
    public static Path nPath;
    public static Path pathHost;
    public static Point hostPoint;
    public static Point chargePoint;
    public static Path pathCharge;
    private final int TAG_KEY_POINT = 1;
    private final int TAG_RECHARGE = 2;
    private final int TAG_STAND_BY = 3;
    private final int TAG_ALONG_WALL = 5;
    /**
     * Set whenever edit mode is seen. The next property push outside edit mode then reloads walls
     * and areas once. The save-success message clears it, so lists that were just saved are not
     * fetched again.
     */
    public static boolean isNeedQuery;

    /**
     * SEND_DATA and EXIT_EDIT are passed as the tag of sendVirtualAndForbiddenData and choose the
     * success branch in its callback. They are not handler message codes.
     */
    static final int SEND_DATA = 1;
    static final int EXIT_EDIT = 2;
    /**
     * Handler message codes: 3 follows a successful save or exit, 8 turns auto scaling back on,
     * and 2 and 4 only show the toasts for too many walls or areas.
     */
    public static final int SEND_VIRTUALDATA_SUCCESS = 3;
    public static final int START_AUTO_SCALE = 8;
    public static final int VIRTUALWALL_MAXCOUNT = 2;
    public static final int FORBIDAREA_MAXCOUNT = 4;
    /**
     * Built in the instance initializer, so it already exists when initView passes it to
     * MapView910's constructor.
     */
    private WeakHandler handler;
    private TextView tv_start;
    private TextView tv_recharge;
    private TextView tv_keyPoint;
    private RelativeLayout tab_start;
    private RelativeLayout tab_recharge;
    private RelativeLayout tab_keyPoint;
    private TextView tv_area;
    private TextView tv_time;
    /**
     * Latest area and time from TimeAreaInfo events. They are shown as area divided by 100 and
     * time divided by 60.
     */
    private int area;
    private int time;
    private TextView tv_state;
    private ImageView image_recharge;
    private ImageView image_start;
    /**
     * Set for the sleep, standby, along-wall, edit, charging and pause states, and cleared by
     * clearAll().
     */
    public static boolean isEditVirPause;

    public static boolean isAutoScale;

    private ImageView image_keyPoint;
    private View anchorView;

    /**
     * Battery level from the last property push. clickTab reads it for the low-battery warning.
     */
    private int batteryCap;
    /**
     * The light_mode property or status byte 7. A value of 1 enables the edit button and allows
     * the one-time wall and area query.
     */
    private int virual_switch;
    private Context context;
    private LayoutInflater inflater;
    /**
     * One reusable code 70 message. Each sender sets its one-byte content just before sending, so
     * the content is whatever the last caller put there.
     */
    private ACDeviceMsg msg_workMode;
    private ImageView imageView_slam;
    private ImageView imageView_road;
    private ImageView imageView_virtual;

    private ImageView im_control;
    private ImageView im_along;

    private RelativeLayout rl_map;

    /**
     * Lets the wall and area query run once, when the switch is 1. It is set at start and again on
     * every sleep report.
     */
    private boolean isQueryVirtual;
    int tag;
    /**
     * Counts failed host-position queries. It is only incremented.
     */
    int queryTimes = 0;

    private ACDeviceDataMgr.PropertyReceiver myPropertyReceiver;

    /**
     * Pattern 13. While it is set, the key-point tab sends 0x06 instead of 0x05.
     */
    private boolean isTempKeyPoint;

    {
        handler = new WeakHandler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // Clears the edit and drawing flags at once, without waiting for a status
                    // update to confirm the device left edit mode. Clearing isNeedQuery stops the
                    // next push from reloading the lists that were just saved.
                    case SEND_VIRTUALDATA_SUCCESS:
                        ToastUtils.showToast(context, getString(R.string.vir_set_success));
                        isVirtualEdit = false;
                        isAddVir = false;
                        isAddFbr = false;
                        isNeedQuery = false;
                        break;
                    // Resets MapView910's drag offsets to 0 so auto scaling starts from an
                    // unpanned view.
                    case START_AUTO_SCALE:
                        isAutoScale = true;
                        MapView910.drgx = 0;
                        MapView910.drgy = 0;
                        break;
                    // Shows the over-limit toast for walls (2) or areas (4).
                    case VIRTUALWALL_MAXCOUNT:
                        ToastUtils.showToast(context, getString(R.string.vir_max_num));
                        break;
                    case FORBIDAREA_MAXCOUNT:
                        ToastUtils.showToast(context, getString(R.string.fbr_max_num));
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // The order matters. getDeviceInfo sets context and the device ids that initView and
        // MapView910 use. initMap creates the shared paths before the code 88 reply writes into
        // them. setListener needs the views that initView finds.
        EventBus.getDefault().register(this);
        getDeviceInfo();
        initView();
        initMap();
        setListener();
        getHostCoordinates();

    }

    /**
     * The fields are static, so each onCreate replaces whatever an earlier instance left in them
     * with fresh, empty objects.
     */
    private void initMap() {
        pathHost = new Path();
        pathCharge = new Path();
        comCPath = new Path();
        comHPath = new Path();
        nPath = new Path();
        hostPoint = new Point();
        chargePoint = new Point();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Clearing isStopped lets replies and pushes update the UI again. A status query is sent
        // right away so the screen fills without waiting for a push.
        isStopped = false;
        getWorkStatus();
        // A new receiver is built on every resume. It is registered only after subscribeProperty
        // succeeds, and a subscribe error is ignored.
        initPropertyReceiver();
        registerPropertyReceiver();
    }

    /**
     * Runs on the main thread. Area and time are always stored, but they are shown only while
     * cleaning, editing or paused, the same rule initStates uses.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getEvent(TimeAreaInfo eventInfo) {
        area = eventInfo.getArea();
        time = eventInfo.getTime();
        if (isStart || isVirtualEdit || isPause) {
            setAreaAndTime();
        }
    }

    /**
     * Asks for the host and charger positions with message code 88 and a one-byte zero payload.
     */
    private void getHostCoordinates() {
        ACDeviceMsg msgHost = new ACDeviceMsg();
        msgHost.setCode(88);
        msgHost.setContent(new byte[]{0x00});
        queryHostPosition(msgHost, physicalDeviceId);
    }

    private void queryHostPosition(ACDeviceMsg msg, String physicalId) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg reply) {
                MyLog.e(TAG, "queryHostPosition success！" + reply.toString());
                byte[] add = reply.getContent();
                // The reply must hold at least 10 bytes. Bytes 0-1 and 2-3 are the host x and y,
                // bytes 6-7 and 8-9 are the charger x and y, and bytes 4-5 are not read.
                int hostX = DataUtils.bytesToInt(new byte[]{add[0], add[1]}, 0);
                int hostY = DataUtils.bytesToInt(new byte[]{add[2], add[3]}, 0);

                // device coordinates are centred on 0; the map runs 0..1500 with y flipped
                hostX = hostX + 750;
                // Example: device (100, -200) gives map x 100 + 750 = 850 and map y 1500 - (-200 +
                // 750) = 950.
                hostY = 1500 - (hostY + 750);

                int chargeX = DataUtils.bytesToInt(new byte[]{add[6], add[7]}, 0);
                int chargeY = DataUtils.bytesToInt(new byte[]{add[8], add[9]}, 0);
                chargeX = chargeX + 750;
                chargeY = 1500 - (chargeY + 750);

                // Each path is reset before its circle is added, so it holds only the latest
                // position. The radius of 10 is the area that judgeVirtualAndForbidden intersects
                // with forbidden areas.
                pathHost.reset();
                pathHost.addCircle(hostX, hostY, 10, Path.Direction.CW);
                pathCharge.reset();
                pathCharge.addCircle(chargeX, chargeY, 10, Path.Direction.CW);
                hostPoint.set(hostX, hostY);
                chargePoint.set(chargeX, chargeY);
                MyLog.e(TAG, "get host position==111:" + hostPoint.x + "<-->" + hostPoint.y);
            }

            @Override
            public void error(ACException e) {
                // A failure is counted and logged, and no retry is made here.
                queryTimes++;
                int i = queryTimes;
                MyLog.e(TAG, "queryHostPosition error" + e.toString());
            }
        });
    }


    /**
     * Asks for the saved virtual walls and forbidden areas with message code 87 and a one-byte
     * zero payload.
     */
    private void getVirtualAndForbiddenInfo() {
        ACDeviceMsg msg = new ACDeviceMsg();
        msg.setCode(87);
        msg.setContent(new byte[]{0x00});
        sendToQueryVirtualAndForbidden(msg, physicalDeviceId);
    }

    private void sendToQueryVirtualAndForbidden(ACDeviceMsg msg, String physicalId) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg reply) {
                MyLog.e(TAG, "query Virtual and Forbidden success！" + reply.toString());
                // All four lists are cleared before parsing, so a successful reply fully replaces
                // both the drawn lists and the confirmed copies.
                sucVir_infoList.clear();
                sucFbd_infoList.clear();
                MapView910.vtInfoList.clear();
                MapView910.fbInfoList.clear();

                byte[] datas = reply.getContent();
                // Uses the layout sendVirtualAndForbiddenData builds. Byte 1 is the wall count,
                // and each wall takes 8 bytes starting at offset 2.
                byte virNum = datas[1];
                if (virNum != 0) {
                    // i points at the last byte of each wall, so i-7..i covers its four 2-byte
                    // values. With 2 walls the bound is 18, giving i = 9 (bytes 2..9) and i = 17
                    // (bytes 10..17).
                    for (int i = 9; i < virNum * 8 + 2; i += 8) {
                        int[] virtualDatas = new int[4];
                        int x1 = DataUtils.bytesToInt(new byte[]{datas[i - 7], datas[i - 6]}, 0);
                        int y1 = DataUtils.bytesToInt(new byte[]{datas[i - 5], datas[i - 4]}, 0);
                        int x2 = DataUtils.bytesToInt(new byte[]{datas[i - 3], datas[i - 2]}, 0);
                        int y2 = DataUtils.bytesToInt(new byte[]{datas[i - 1], datas[i]}, 0);
                        // Each end point is moved into map space in the same way as the host
                        // position.
                        x1 = x1 + 750;
                        y1 = 1500 - (y1 + 750);
                        x2 = x2 + 750;
                        y2 = 1500 - (y2 + 750);
                        virtualDatas[0] = x1;
                        virtualDatas[1] = y1;
                        virtualDatas[2] = x2;
                        virtualDatas[3] = y2;
                        VirTualInfo virTualInfo = new VirTualInfo();
                        virTualInfo.setVirData(virtualDatas);
                        MapView910.saveVirtualPicRect(virtualDatas, virTualInfo);
                        MapView910.vtInfoList.add(virTualInfo);
                    }
                    // After the loop, the walls are deep-copied into sucVir_infoList as the
                    // confirmed state.
                    addToNewListVir(MapView910.vtInfoList, sucVir_infoList);
                    MyLog.e(TAG, "query virtual list----:" + MapView910.vtInfoList.size());
                }

                // Byte 83 is the area count. Each area takes 17 bytes from offset 84: one marker
                // byte that this parse skips, then eight 2-byte corner values.
                byte fbdNum = datas[83];
                if (fbdNum != 0) {
                    // i again points at each area's last byte. One area gives a bound of 101 and i
                    // = 100, reading bytes 85..100. Four areas give i = 100, 117, 134 and 151.
                    for (int i = 100; i < fbdNum * 17 + 84; i += 17) {
                        int[] forbiddens = new int[8];

                        int x11 = DataUtils.bytesToInt(new byte[]{datas[i - 15], datas[i - 14]}, 0);
                        int y11 = DataUtils.bytesToInt(new byte[]{datas[i - 13], datas[i - 12]}, 0);
                        int x12 = DataUtils.bytesToInt(new byte[]{datas[i - 11], datas[i - 10]}, 0);
                        int y12 = DataUtils.bytesToInt(new byte[]{datas[i - 9], datas[i - 8]}, 0);

                        int x21 = DataUtils.bytesToInt(new byte[]{datas[i - 7], datas[i - 6]}, 0);
                        int y21 = DataUtils.bytesToInt(new byte[]{datas[i - 5], datas[i - 4]}, 0);
                        int x22 = DataUtils.bytesToInt(new byte[]{datas[i - 3], datas[i - 2]}, 0);
                        int y22 = DataUtils.bytesToInt(new byte[]{datas[i - 1], datas[i]}, 0);

                        x11 = x11 + 750;
                        y11 = 1500 - (y11 + 750);
                        x12 = x12 + 750;
                        y12 = 1500 - (y12 + 750);
                        x21 = x21 + 750;
                        y21 = 1500 - (y21 + 750);
                        x22 = x22 + 750;
                        y22 = 1500 - (y22 + 750);

                        forbiddens[0] = x11;
                        forbiddens[1] = y11;
                        forbiddens[2] = x12;
                        forbiddens[3] = y12;
                        forbiddens[4] = x21;
                        forbiddens[5] = y21;
                        forbiddens[6] = x22;
                        forbiddens[7] = y22;
                        ForbiddenInfo forbiddenInfo = new ForbiddenInfo();
                        forbiddenInfo.setFbdData(forbiddens);
                        sucFbd_infoList.add(forbiddenInfo);
                        MapView910.saveForbidenPicRect(forbiddens, forbiddenInfo);
                        MapView910.fbInfoList.add(forbiddenInfo);
                    }
                    MyLog.e(TAG, "query forbidden list----:" + MapView910.fbInfoList.size());
                }
                // Redraws the map with the reloaded walls and areas.
                mapView.invalidate();
            }

            @Override
            public void error(ACException e) {
                // On error only a log line is written. The lists were not cleared, so the map
                // keeps what it had.
                MyLog.e(TAG, "query Virtual and Forbidden error" + e.toString());
            }
        });
    }


    public void initPropertyReceiver() {
        myPropertyReceiver = new ACDeviceDataMgr.PropertyReceiver() {
            @Override
            public void onPropertyReceive(String device, long id, String data) {
                // Pushes that arrive after onStop are dropped.
                if (isStopped) return;
                Gson gson = new Gson();
                // The push data is JSON, which Gson parses into PropertyInfo.
                PropertyInfo propertyInfo = gson.fromJson(data, PropertyInfo.class);
                MyLog.e(TAG, "initPropertyReceiver==:" + propertyInfo.toString() + "errorCode:" + propertyInfo.getError_info());
                // Every mode flag is reset first, so only the flags for this push's pattern remain
                // set.
                clearAll();
                int error_info = propertyInfo.getError_info();
                // A non-zero error_info opens the error popup unless it is already showing. A zero
                // error_info dismisses a popup that is showing.
                if (error_info != 0) {
                    isError = true;
                    if (popWnd_error != null && !popWnd_error.isShowing()) {
                        showErrorPopup(error_info);
                    }
                } else if (popWnd_error != null && popWnd_error.isShowing()) {
                    popWnd_error.dismiss();
                }
                int work_pattern = propertyInfo.getWork_pattern();
                MyLog.e(TAG, "initPropertyReceiver workPattern edit ==:" + work_pattern + "," + isVirtualEdit);
                // These cases mirror the status byte in sendToDevice_WorkStatus, except 14, which
                // only that method handles. Patterns with no case leave the status text unchanged.
                switch (work_pattern) {
                    case 0:
                        tv_state.setText(getString(R.string.map_aty_offline));
                        break;
                    case 1:
                        if (isError) {
                            tv_state.setText(getString(R.string.map_aty_device_error));
                        } else {
                            tv_state.setText(getString(R.string.map_aty_sleep_));
                        }
                        // Sleep re-arms isQueryVirtual, so this push or a later one with the
                        // switch at 1 reloads walls and areas.
                        isSleeping = true;
                        isQueryVirtual = true;
                        isEditVirPause = true;

                        break;
                    case 2:
                        isStandBy = true;
                        isEditVirPause = true;
                        if (isError) {
                            tv_state.setText(getString(R.string.map_aty_device_error));
                        } else {
                            tv_state.setText(getString(R.string.map_aty_standby_mode));
                        }
                        break;
                    case 4:
                        tv_state.setText(getString(R.string.map_aty_alongwall));
                        isAlongWall = true;
                        isEditVirPause = true;
                        break;
                    case 5:
                        tv_state.setText(getString(R.string.map_aty_keyPoint_mode));
                        isKeyPoint = true;
                        break;
                    case 6:
                        tv_state.setText(getString(R.string.map_aty_plan_mode));
                        isStart = true;
                        break;
                    case 7:
                        // Without this check, every mode 7 push would fetch the host position and
                        // rebuild the edit bar again. showVirtualEdit sets isShowVirEdit, and
                        // hideVirtualEdit clears it.
                        if (!isShowVirEdit) {
                            getHostCoordinates();
                            initEditZoom();
                            showVirtualEdit();
                        }
                        isVirtualEdit = true;
                        isEditVirPause = true;
                        isNeedQuery = true;
                        mapView.invalidate();
                        break;
                    case 8:
                        tv_state.setText(getString(R.string.map_aty_recharge_mode));
                        isRecharge = true;
                        break;
                    case 9:
                        tv_state.setText(getString(R.string.map_aty_charge));
                        isCharging_cdz = true;
                        isEditVirPause = true;
                        break;
                    case 10:
                        tv_state.setText(getString(R.string.map_aty_remotecontrol));
                        isRemote = true;
                        break;
                    case 11:
                        tv_state.setText(getString(R.string.map_aty_charge));
                        isCharging_spq = true;
                        isEditVirPause = true;
                        break;
                    case 12:
                        tv_state.setText(getString(R.string.map_aty_pause));
                        isPause = true;
                        isEditVirPause = true;
                        break;
                    case 13:
                        tv_state.setText(getString(R.string.map_aty_temp_focus));
                        isTempKeyPoint = true;
                        break;
                    default:
                        break;
                }
                isMaxMode = propertyInfo.getVacuum_cleaning() == 1;
                batteryCap = propertyInfo.getBattery_level();
                virual_switch = propertyInfo.getLight_mode();
                MyLog.e(TAG, "initPropertyReceiver virual_switch:" + virual_switch);
                // Mop force and battery level are stored through SpUtils under keys made of
                // physicalDeviceId plus a suffix.
                SpUtils.saveInt(context, physicalDeviceId + "mopForce", propertyInfo.getCleaning_cleaning());
                SpUtils.saveInt(context, physicalDeviceId + "batteryCap", batteryCap);

                // The one-time query. Clearing isQueryVirtual means later pushes skip it until a
                // sleep report re-arms it.
                if (virual_switch == 1 && isQueryVirtual) {
                    getVirtualAndForbiddenInfo();
                    MyLog.e(TAG, "chaxunxvniqiang 订阅中==:" + isQueryVirtual);
                    isQueryVirtual = false;
                }

                // The first push outside edit mode after isNeedQuery was set reloads walls and
                // areas, for example when the device leaves edit mode by itself.
                if (!isVirtualEdit && isNeedQuery) {
                    getVirtualAndForbiddenInfo();
                    MyLog.e(TAG, "chaxunxvniqiang 编辑模式自动退出时查询==:" + isNeedQuery);
                    isNeedQuery = false;
                }

                if (!isVirtualEdit) {
                    hideVirtualEdit();
                }

                // While charging in either form, 98 or more shows the full icon and anything lower
                // shows the charging icon. Otherwise setBatteryImage picks one of four levels.
                if (isCharging_cdz || isCharging_spq) {
                    if (batteryCap >= 98) {
                        im_battery.setImageResource(R.drawable.charge_full);
                    } else {
                        im_battery.setImageResource(R.drawable.charging);
                    }
                } else {
                    setBatteryImage(batteryCap);
                }
                initStates();
                popWnd_control.setCurStatus(work_pattern);
                // The edit button works only when not editing and the switch is 1.
                if (isVirtualEdit || virual_switch != 1) {
                    setVirtualWallStatus(false);
                } else {
                    setVirtualWallStatus(true);
                }
                // The side buttons are updated only while the control popup is closed. When the
                // popup closes, its dismiss listener updates them.
                if (popWnd_control != null && !popWnd_control.isShowing()) {
                    setControlAndAlongWallStatus();
                }
                hidePopControl();
            }
        };
    }

    /**
     * Shows the edit state and greys and disarms both drawing tools, so edit mode never starts
     * with a tool armed.
     */
    private void initEditZoom() {
        im_forbidden.setImageResource(R.drawable.forbiden_gray);
        im_virtual.setImageResource(R.drawable.virtualwall_gray);
        tv_state.setText(getString(R.string.map_aty_edit));
        isAddFbr = false;
        isAddVir = false;
    }

    private void registerPropertyReceiver() {
        AC.deviceDataMgr().subscribeProperty(subdomain, deviceId, new VoidCallback() {
            @Override
            public void success() {
                // The receiver is registered only once the subscription has succeeded.
                AC.deviceDataMgr().registerPropertyReceiver(myPropertyReceiver);
            }

            @Override
            public void error(ACException e) {

            }
        });
    }

    /**
     * Asks for the full status with message code 65 and a one-byte zero payload. The reply is
     * parsed in the code 65 branch of sendToDevice_WorkStatus.
     */
    private void getWorkStatus() {
        ACDeviceMsg msg = new ACDeviceMsg();
        msg.setCode(65);
        msg.setContent(new byte[]{0x00});
        sendToDevice_WorkStatus(msg, physicalDeviceId);
    }


    /**
     * Reads the device ids stored through SpUtils and prepares the shared code 70 message.
     * Everything that talks to the device relies on these fields.
     */
    private void getDeviceInfo() {
        context = this;
        physicalDeviceId = SpUtils.getSpString(context, "physicalDeviceId");
        subdomain = SpUtils.getSpString(context, "subdomain");
        deviceId = SpUtils.getLong(context, "deviceId");
        msg_workMode = new ACDeviceMsg();
        msg_workMode.setCode(70);
    }

    private void initView() {
        sucVir_infoList = new ArrayList<>();
        sucFbd_infoList = new ArrayList<>();
        // These static fields outlive the activity, so they are reset here for each new screen.
        isEditVirPause = false;
        isQueryVirtual = true;
        isAutoScale = true;
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(getString(R.string.map_aty_title, "X910"));

        // Created empty here. showErrorPopup sets its content each time it opens.
        popWnd_error = new PopupWindow(context);
        inflater = LayoutInflater.from(context);
        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        relativeLayout.setBackgroundColor(getResources().getColor(R.color.color_f2));

        image_gif = (ImageView) findViewById(R.id.image_gif);
        isStandbyGif = true;
        rl_map = (RelativeLayout) findViewById(R.id.rl_map);
        // MapView910 gets the device ids and the handler, and it is added to rl_map to fill it.
        mapView = new MapView910(this, deviceId, physicalDeviceId, subdomain, handler);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        mapView.setLayoutParams(params);
        rl_map.addView(mapView);


        image_back = (ImageView) findViewById(R.id.image_back);
        image_setting = (ImageView) findViewById(R.id.image_setting);
        image_start = (ImageView) findViewById(R.id.image_start);
        image_recharge = (ImageView) findViewById(R.id.image_recharge);
        image_keyPoint = (ImageView) findViewById(R.id.image_key_point);
        anchorView = (View) findViewById(R.id.view_);

        LinearLayout lineState = (LinearLayout) findViewById(R.id.line_state);
        lineState.setBackgroundColor(getResources().getColor(R.color.color_378fcd));
        tv_state = (TextView) findViewById(R.id.tv_state);
        TextView tv_state_ = (TextView) findViewById(R.id.tv_state_);
        tv_area = (TextView) findViewById(R.id.tv_area);
        TextView tv_area_ = (TextView) findViewById(R.id.tv_area_);
        tv_time = (TextView) findViewById(R.id.tv_time);
        TextView tv_time_ = (TextView) findViewById(R.id.tv_time_);
        tv_state.setTextColor(getResources().getColor(R.color.status_color));
        tv_state_.setTextColor(getResources().getColor(R.color.status_color));
        tv_area.setTextColor(getResources().getColor(R.color.status_color));
        tv_area_.setTextColor(getResources().getColor(R.color.status_color));
        tv_time.setTextColor(getResources().getColor(R.color.status_color));
        tv_time_.setTextColor(getResources().getColor(R.color.status_color));

        tv_start = (TextView) findViewById(R.id.tv_start);
        tv_recharge = (TextView) findViewById(R.id.tv_recharge);
        tv_keyPoint = (TextView) findViewById(R.id.tv_keyPoint);
        tab_start = (RelativeLayout) findViewById(R.id.tab_start);
        tab_recharge = (RelativeLayout) findViewById(R.id.tab_recharge);
        tab_keyPoint = (RelativeLayout) findViewById(R.id.tab_keyPoint);

        popWnd_control = new PopupWindowWithMask(context, relativeLayout, physicalDeviceId, subdomain);
        // Closing the control popup updates the control and along-wall buttons again, since
        // opening it had greyed them.
        popWnd_control.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setControlAndAlongWallStatus();
            }
        });
        initZoom();
    }

    public void initZoom() {
        im_battery = DisplayUtil.initRightZoom(context, relativeLayout, R.id.image_battery);
        im_battery.setImageResource(R.drawable.battery4);

        im_clock = DisplayUtil.initRightZoom(context, relativeLayout, R.id.image_clock);
        im_clock.setImageResource(R.drawable.clock_gray);

        im_edit = DisplayUtil.initRightZoom(context, relativeLayout, R.id.image_virtualwall);
        im_edit.setImageResource(R.drawable.edit_gray);

        im_control = DisplayUtil.initLeftZoom(context, relativeLayout, R.id.image_control, R.drawable.remote_gray);
        // Remote control starts disabled until a status reports standby or remote.
        setControlStatus(false);

        im_along = DisplayUtil.initLeftZoom(context, relativeLayout, R.id.image_along, R.drawable.along_wall_disable);

        im_save = DisplayUtil.initBottomZoom(context, relativeLayout, R.id.image_save, R.drawable.save_vir);
        im_forbidden = DisplayUtil.initBottomZoom(context, relativeLayout, R.id.image_forbidden, R.drawable.forbiden_gray);
        im_virtual = DisplayUtil.initBottomZoom(context, relativeLayout, R.id.image_virtual, R.drawable.virtualwall_gray);
        im_clear = DisplayUtil.initBottomZoom(context, relativeLayout, R.id.image_exit, R.drawable.clear_vir);
        // The edit bar starts hidden and is shown only when edit mode is reported.
        hideVirtualEdit();
        showMap();
    }

    /**
     * Dialog buttons are wired when each dialog is built, not here.
     */
    private void setListener() {
        image_back.setOnClickListener(this);
        image_setting.setOnClickListener(this);


        tab_start.setOnClickListener(this);
        tab_recharge.setOnClickListener(this);
        tab_keyPoint.setOnClickListener(this);
        im_battery.setOnClickListener(this);
        im_clock.setOnClickListener(this);
        im_edit.setOnClickListener(this);
        im_along.setOnClickListener(this);
        im_control.setOnClickListener(this);
        im_clear.setOnClickListener(this);
        im_virtual.setOnClickListener(this);
        im_save.setOnClickListener(this);
        im_forbidden.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_start:
                // Start is refused while charging with code 11, while editing, while returning to
                // charge or while key-point cleaning.
                if (isCharging_spq) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                } else {
                    if (isVirtualEdit || isRecharge || isKeyPoint) {
                        ToastUtils.showToast(context, getString(R.string.map_aty_can_not_execute));
                    } else {
                        clickTab(v.getId());
                    }
                }
                break;
            case R.id.tab_recharge:
                // Recharge is refused while charging in either form, and also during key-point
                // cleaning, along-wall or editing.
                if (isCharging_cdz || isCharging_spq) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                } else {
                    if (isKeyPoint || isAlongWall || isVirtualEdit) {
                        ToastUtils.showToast(context, getString(R.string.map_aty_can_not_execute));
                    } else {
                        clickTab(v.getId());
                    }

                }
                break;
            case R.id.tab_keyPoint:
                // Key point is refused while charging, returning, along-wall or editing.
                if (isCharging_cdz || isCharging_spq) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                } else {
                    if (isRecharge || isAlongWall || isVirtualEdit) {
                        ToastUtils.showToast(context, getString(R.string.map_aty_can_not_execute));
                    } else {
                        clickTab(v.getId());
                    }

                }
                break;
            case R.id.image_back:
                // Stops Glide's work on the gif view before the activity finishes.
                if (image_gif != null) {
                    Glide.clear(image_gif);
                }
                finish();
                break;
            case R.id.image_setting:
                startActivity(new Intent(context, SettingActivity_900.class));
                break;

            case R.id.image_clock:
                startActivity(new Intent(this, ClockingActivity_780_.class));
                break;
            case R.id.image_control:
                if (popWnd_control != null) {
                    // Both side buttons are greyed while the popup is open, and its dismiss
                    // listener restores them.
                    setControlStatus(false);
                    setAlongWallStatus(false);
                    popWnd_control.showAtLocation(relativeLayout, Gravity.CENTER, 0, 0);
                }
                break;
            case R.id.image_along:
                // From standby, pause or remote this sends 0x04, the value the code 70 reply
                // treats as along-wall. While along-wall it sends 0x02, which that reply treats as
                // standby, to stop.
                if (isStandBy || isPause || isRemote) {
                    msg_workMode.setContent(new byte[]{0x04});
                    sendToDevice_WorkStatus(msg_workMode, physicalDeviceId);
                } else if (isAlongWall) {
                    msg_workMode.setContent(new byte[]{0x02});
                    sendToDevice_WorkStatus(msg_workMode, physicalDeviceId);
                } else {
                    ToastUtils.showToast(context, getString(R.string.map_aty_can_not_execute));
                }
                break;
            case R.id.image_virtualwall:
                // Only opens a confirm dialog. The mode changes when the device reports it.
                initSetVirtualDialog();
                break;
            case R.id.image_virtual:
                // Tapping an armed wall tool disarms it. Tapping it unarmed asks for confirmation
                // first.
                if (isAddVir) {
                    im_virtual.setImageResource(R.drawable.virtualwall_gray);
                    isAddVir = false;
                } else {
                    initAddVirtualDialog();
                }

                break;
            case R.id.image_forbidden:
                // Same pattern for the area tool. Its confirm dialog is the one
                // initDeleteVirtualDialog builds.
                if (isAddFbr) {
                    im_forbidden.setImageResource(R.drawable.forbiden_gray);
                    isAddFbr = false;
                } else {
                    initDeleteVirtualDialog();
                }
                break;
            case R.id.image_save:
                // Saving is stopped with a toast when the host touches a wall or lies inside an
                // area.
                if (judgeVirtualAndForbidden()) {
                    return;
                }
                initSendVirtualDialog();
                break;
            case R.id.image_exit:
                initExitVirtualDialog();
                break;
            case R.id.tv_addvir_cancel:
                addVirdialog.dismiss();
                break;
            case R.id.tv_addvir_confirm:
                addVirdialog.dismiss();
                // The two tools are exclusive: arming one greys and disarms the other.
                im_virtual.setImageResource(R.drawable.virtualwall);
                im_forbidden.setImageResource(R.drawable.forbiden_gray);
                isAddVir = true;
                isAddFbr = false;
                break;
            case R.id.tv_addfbd_cancel:
                addFbddialog.dismiss();
                break;
            case R.id.tv_addfbd_confirm:
                addFbddialog.dismiss();
                im_forbidden.setImageResource(R.drawable.forbiden);
                im_virtual.setImageResource(R.drawable.virtualwall_gray);
                isAddVir = false;
                isAddFbr = true;
                break;
            case R.id.tv_exitedit_cancel:
                extEdtdialog.dismiss();
                break;
            case R.id.tv_exitedit_confirm:
                extEdtdialog.dismiss();
                // Exiting without saving sends the last confirmed lists, so the device drops
                // unsaved drawing.
                sendVirtualAndForbiddenData(sucVir_infoList, sucFbd_infoList, EXIT_EDIT);
                break;
            case R.id.tv_senddata_cancel:
                sendDatadialog.dismiss();
                break;
            case R.id.tv_senddata_confirm:
                sendDatadialog.dismiss();
                // Saving sends the lists as MapView910 currently draws them.
                sendVirtualAndForbiddenData(MapView910.vtInfoList, MapView910.fbInfoList, SEND_DATA);
                break;
            case R.id.tv_entedtcancel:
                entEdtdialog.dismiss();
                break;
            case R.id.tv_entedtconfirm:
                entEdtdialog.dismiss();
                enterEditMode();
                break;

        }
    }

    private boolean judgeVirtualAndForbidden() {
        if (MapView910.vtInfoList.size() != 0) {
            for (int i = 0; i < MapView910.vtInfoList.size(); i++) {
                int[] virData = MapView910.vtInfoList.get(i).getVirData();
                // A wall blocks saving when DataUtils.judgedVirtual, given the wall's two ends and
                // the host point, returns zero or more.
                double judgeValue = DataUtils.judgedVirtual(virData[0], virData[1], virData[2], virData[3], MapActivity_910.hostPoint);
                if (judgeValue >= 0) {
                    ToastUtils.showToast(context, getString(R.string.send_comp));
                    return true;
                }
            }
        }
        if (MapView910.fbInfoList.size() != 0) {
            for (int i = 0; i < MapView910.fbInfoList.size(); i++) {
                int[] fbdData = MapView910.fbInfoList.get(i).getFbdData();
                // Rebuilds each area's four corners, in list order, into nPath as a closed
                // quadrilateral.
                nPath.reset();
                nPath.moveTo(fbdData[0], fbdData[1]);
                nPath.lineTo(fbdData[2], fbdData[3]);
                nPath.lineTo(fbdData[4], fbdData[5]);
                nPath.lineTo(fbdData[6], fbdData[7]);
                nPath.close();
                // If the host position is still unknown, pathHost is empty and the area check is
                // skipped.
                if (!MapActivity_910.pathHost.isEmpty() && !nPath.isEmpty()) {
                    // comHPath becomes the overlap of the area and the host circle. Any overlap
                    // blocks saving.
                    comHPath.op(nPath, MapActivity_910.pathHost, Path.Op.INTERSECT);
                    if (!comHPath.isEmpty()) {
                        ToastUtils.showToast(context, getString(R.string.host_in_forbidden));
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void sendVirtualAndForbiddenData(ArrayList<VirTualInfo> virInfo, ArrayList<ForbiddenInfo> fbdInfo,
                                             int tag) {
        // Packing runs on a new thread. The result is handled in the callback of
        // sendToDeviceWithOptionVirAndFbdData.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // virtual walls start at offset 0 (8 bytes each), forbidden areas at offset 82 (17 bytes each)
                byte[] data = new byte[254];
                // An empty or null list leaves its marker and count bytes at 0.
                if (virInfo != null && virInfo.size() > 0) {
                    // This byte named tag is only the section marker. The int tag passed on at the
                    // end still selects SEND_DATA or EXIT_EDIT.
                    byte tag = 0x01;
                    data[0] = tag;
                    byte virNum = (byte) virInfo.size();
                    data[1] = virNum;
                    for (int i = 0; i < virInfo.size(); i++) {
                        int[] virtualDatas = virInfo.get(i).getVirData();

                        // The reverse of the receive step. Map (850, 950) gives x 850 - 750 = 100
                        // and y 1500 - 950 - 750 = -200.
                        int x1 = virtualDatas[0] - 750;
                        int y1 = 1500 - virtualDatas[1] - 750;
                        int x2 = virtualDatas[2] - 750;
                        int y2 = 1500 - virtualDatas[3] - 750;

                        byte[] bytes1 = DataUtils.intToBytes(x1);
                        byte[] bytes2 = DataUtils.intToBytes(y1);
                        byte[] bytes3 = DataUtils.intToBytes(x2);
                        byte[] bytes4 = DataUtils.intToBytes(y2);

                        // Wall i fills bytes 2+8i..9+8i, two bytes per value in the order
                        // intToBytes returns them. The query parse reads them back in the same
                        // order.
                        data[2 + i * 8] = bytes1[0];
                        data[3 + i * 8] = bytes1[1];
                        data[4 + i * 8] = bytes2[0];
                        data[5 + i * 8] = bytes2[1];
                        data[6 + i * 8] = bytes3[0];
                        data[7 + i * 8] = bytes3[1];
                        data[8 + i * 8] = bytes4[0];
                        data[9 + i * 8] = bytes4[1];
                        MyLog.e(TAG, "virtual byte arry==:" + Integer.toHexString(bytes1[0]) + "," + Integer.toHexString(bytes1[1])
                                + "," + Integer.toHexString(bytes2[0]) + "," + Integer.toHexString(bytes2[1]) + "," +
                                Integer.toHexString(bytes3[0]) + "," + Integer.toHexString(bytes3[1]) + "," +
                                Integer.toHexString(bytes4[0]) + "," + Integer.toHexString(bytes4[1]));
                    }
                }
                if (fbdInfo != null && fbdInfo.size() > 0) {
                    byte tag2 = 0x01;
                    // The area section starts at byte 82, after the wall section.
                    data[82] = tag2;
                    byte fbdNum = (byte) fbdInfo.size();
                    data[83] = fbdNum;
                    for (int i = 0; i < fbdInfo.size(); i++) {
                        int[] forbidendDatas = fbdInfo.get(i).getFbdData();

                        int x1 = forbidendDatas[0] - 750;
                        int y1 = 1500 - forbidendDatas[1] - 750;
                        int x2 = forbidendDatas[2] - 750;
                        int y2 = 1500 - forbidendDatas[3] - 750;
                        int x3 = forbidendDatas[4] - 750;
                        int y3 = 1500 - forbidendDatas[5] - 750;
                        int x4 = forbidendDatas[6] - 750;
                        int y4 = 1500 - forbidendDatas[7] - 750;

                        byte[] bytes1 = DataUtils.intToBytes(x1);
                        byte[] bytes2 = DataUtils.intToBytes(y1);
                        byte[] bytes3 = DataUtils.intToBytes(x2);
                        byte[] bytes4 = DataUtils.intToBytes(y2);
                        byte[] bytes5 = DataUtils.intToBytes(x3);
                        byte[] bytes6 = DataUtils.intToBytes(y3);
                        byte[] bytes7 = DataUtils.intToBytes(x4);
                        byte[] bytes8 = DataUtils.intToBytes(y4);


                        // Each area opens with marker 0x04, followed by its sixteen coordinate
                        // bytes at 85+17i..100+17i. Four areas end at byte 151 of the 254.
                        data[84 + i * 17] = 0x04;
                        data[85 + i * 17] = bytes1[0];
                        data[86 + i * 17] = bytes1[1];
                        data[87 + i * 17] = bytes2[0];
                        data[88 + i * 17] = bytes2[1];
                        data[89 + i * 17] = bytes3[0];
                        data[90 + i * 17] = bytes3[1];
                        data[91 + i * 17] = bytes4[0];
                        data[92 + i * 17] = bytes4[1];
                        data[93 + i * 17] = bytes5[0];
                        data[94 + i * 17] = bytes5[1];
                        data[95 + i * 17] = bytes6[0];
                        data[96 + i * 17] = bytes6[1];
                        data[97 + i * 17] = bytes7[0];
                        data[98 + i * 17] = bytes7[1];
                        data[99 + i * 17] = bytes8[0];
                        data[100 + i * 17] = bytes8[1];

                        MyLog.e(TAG, "forbidden byte arry 原坐标==:" + forbidendDatas[0] + "," + forbidendDatas[1] + "," + forbidendDatas[2] + "," + forbidendDatas[3] + "," +
                                forbidendDatas[4] + "," + forbidendDatas[5] + "," + forbidendDatas[6] + "," + forbidendDatas[7]);
                        MyLog.e(TAG, "forbidden byte arry==:" + Integer.toHexString(bytes1[0]) + "," + Integer.toHexString(bytes1[1])
                                + "," + Integer.toHexString(bytes2[0]) + "," + Integer.toHexString(bytes2[1]) + "," +
                                Integer.toHexString(bytes5[0]) + "," + Integer.toHexString(bytes5[1]) + "," +
                                Integer.toHexString(bytes6[0]) + "," + Integer.toHexString(bytes6[1]));
                    }
                }
                // Uploads the packed lists with message code 89.
                ACDeviceMsg msgSend = new ACDeviceMsg(89, data);
                sendToDeviceWithOptionVirAndFbdData(msgSend, physicalDeviceId, tag);
            }
        }).start();
    }

    private void enterEditMode() {
        // Sends code 90 with one zero byte. The edit bar appears only when a later status reply or
        // push reports mode 7.
        ACDeviceMsg msgSend = new ACDeviceMsg(90, new byte[1]);
        sendToDevice_WorkStatus(msgSend, physicalDeviceId);
    }


    /**
     * Each dialog is rebuilt on every tap and kept in its field so onClick can dismiss it. Its
     * buttons send their clicks back to onClick by id.
     */
    private void initSetVirtualDialog() {
        View view = inflater.inflate(R.layout.dialog_enter_edit, null);
        entEdtdialog = DialogUtils.showUnifyDialog(context, view);
        entEdtdialog.setCanceledOnTouchOutside(false);
        entEdtdialog.show();
        TextView tv_entedtcancel = (TextView) view.findViewById(R.id.tv_entedtcancel);
        TextView tv_entedtconfirm = (TextView) view.findViewById(R.id.tv_entedtconfirm);
        tv_entedtcancel.setOnClickListener(this);
        tv_entedtconfirm.setOnClickListener(this);
    }

    /**
     * The save confirm dialog. Its confirm uploads MapView910's current lists.
     */
    private void initSendVirtualDialog() {
        View view = inflater.inflate(R.layout.dialog_send_data, null);
        sendDatadialog = DialogUtils.showUnifyDialog(context, view);
        sendDatadialog.setCanceledOnTouchOutside(false);
        sendDatadialog.show();
        TextView tv_senddata_cancel = (TextView) view.findViewById(R.id.tv_senddata_cancel);
        TextView tv_senddata_confirm = (TextView) view.findViewById(R.id.tv_senddata_confirm);
        tv_senddata_cancel.setOnClickListener(this);
        tv_senddata_confirm.setOnClickListener(this);
    }

    /**
     * Confirm dialog for arming the area tool (layout dialog_addfbd).
     */
    private void initDeleteVirtualDialog() {
        View view = inflater.inflate(R.layout.dialog_addfbd, null);
        addFbddialog = DialogUtils.showUnifyDialog(context, view);
        addFbddialog.setCanceledOnTouchOutside(false);
        addFbddialog.show();
        TextView tv_addfbd_cancel = (TextView) view.findViewById(R.id.tv_addfbd_cancel);
        TextView tv_addfbd_confirm = (TextView) view.findViewById(R.id.tv_addfbd_confirm);
        tv_addfbd_cancel.setOnClickListener(this);
        tv_addfbd_confirm.setOnClickListener(this);
    }

    /**
     * Confirm dialog for arming the wall tool.
     */
    private void initAddVirtualDialog() {
        View view = inflater.inflate(R.layout.dialog_addvir, null);
        addVirdialog = DialogUtils.showUnifyDialog(context, view);
        addVirdialog.setCanceledOnTouchOutside(false);
        addVirdialog.show();
        TextView tv_addvir_cancel = (TextView) view.findViewById(R.id.tv_addvir_cancel);
        TextView tv_addvir_confirm = (TextView) view.findViewById(R.id.tv_addvir_confirm);
        tv_addvir_cancel.setOnClickListener(this);
        tv_addvir_confirm.setOnClickListener(this);
    }

    /**
     * Exit confirm dialog. Its confirm resends the confirmed lists.
     */
    private void initExitVirtualDialog() {
        View view = inflater.inflate(R.layout.dialog_exit_edit, null);
        extEdtdialog = DialogUtils.showUnifyDialog(context, view);
        extEdtdialog.setCanceledOnTouchOutside(false);
        extEdtdialog.show();
        TextView tv_exitedit_cancel = (TextView) view.findViewById(R.id.tv_exitedit_cancel);
        TextView tv_exitedit_confirm = (TextView) view.findViewById(R.id.tv_exitedit_confirm);
        tv_exitedit_cancel.setOnClickListener(this);
        tv_exitedit_confirm.setOnClickListener(this);
    }


    private void sendToDeviceWithOptionVirAndFbdData(ACDeviceMsg msg, String physicalId, int tag) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg reply) {
                // On success, status is queried again so the flags and buttons follow the device.
                getWorkStatus();
                switch (tag) {
                    case SEND_DATA:
                        doSendDataSuccess();
                        break;
                    case EXIT_EDIT:
                        doExitEditSuccess();
                        // Besides restoring the lists, this tells MapView910 that edit mode was
                        // exited.
                        MapView910.sendExitEditTag(true);
                        break;
                }
                mapView.invalidate();
                MyLog.e(TAG, "send data success" + tag + "," + reply.toString());

            }

            @Override
            public void error(ACException e) {
                // On failure, walls and areas are reloaded from the device, replacing what
                // MapView910 showed.
                ToastUtils.showToast(context, getString(R.string.vir_set_failed));
                getVirtualAndForbiddenInfo();
                MyLog.e(TAG, "send data failed:" + e.toString());
            }
        });
    }

    /**
     * After a save, the lists just sent become the new confirmed copies.
     */
    private void doSendDataSuccess() {
        addToNewListVir(MapView910.vtInfoList, sucVir_infoList);
        addToNewListFbd(MapView910.fbInfoList, sucFbd_infoList);
        handler.sendEmptyMessage(SEND_VIRTUALDATA_SUCCESS);
    }

    /**
     * After an exit, MapView910's lists are rebuilt from the confirmed copies.
     */
    private void doExitEditSuccess() {
        addToNewListVir(sucVir_infoList, MapView910.vtInfoList);
        addToNewListFbd(sucFbd_infoList, MapView910.fbInfoList);
        handler.sendEmptyMessage(SEND_VIRTUALDATA_SUCCESS);
    }

    /**
     * Clears newInfo and fills it with new objects holding cloned arrays, so later changes to one
     * list's coordinates leave the other alone. Passing one list as both arguments empties it.
     */
    private void addToNewListVir(ArrayList<VirTualInfo> oldInfo, ArrayList<VirTualInfo> newInfo) {
        newInfo.clear();
        if (oldInfo.size() == 0) {
            return;
        }
        for (int i = 0; i < oldInfo.size(); i++) {
            int[] virDatas = oldInfo.get(i).getVirData();
            VirTualInfo virTualInfo = new VirTualInfo();
            virTualInfo.setVirData(virDatas.clone());
            newInfo.add(virTualInfo);
        }
    }

    /**
     * Same deep copy for forbidden areas.
     */
    private void addToNewListFbd(ArrayList<ForbiddenInfo> oldInfo, ArrayList<ForbiddenInfo> newInfo) {
        newInfo.clear();
        if (oldInfo.size() == 0) {
            return;
        }
        for (int i = 0; i < oldInfo.size(); i++) {
            int[] fbdDatas = oldInfo.get(i).getFbdData();
            ForbiddenInfo forbiddenInfo = new ForbiddenInfo();
            forbiddenInfo.setFbdData(fbdDatas.clone());
            newInfo.add(forbiddenInfo);
        }
    }


    /**
     * Also unselects the three tabs so initStates can reselect them from the new flags. The
     * drawing-tool flags and isShowVirEdit are left as they are.
     */
    private void clearAll() {
        image_start.setSelected(false);
        image_recharge.setSelected(false);
        image_keyPoint.setSelected(false);
        tv_start.setSelected(false);
        tv_recharge.setSelected(false);
        tv_keyPoint.setSelected(false);
        isRecharge = false;
        isStart = false;
        isKeyPoint = false;
        isStandBy = false;
        isPause = false;
        isCharging_cdz = false;
        isCharging_spq = false;
        isRemote = false;
        isMaxMode = false;
        isSleeping = false;
        isError = false;
        isAlongWall = false;
        isEditVirPause = false;
        isVirtualEdit = false;
        isTempKeyPoint = false;
    }

    private void clickTab(int which) {
        switch (which) {
            case R.id.tab_recharge:
                // A tab already in its mode sends 0x02 (standby) to stop. Otherwise it sends its
                // own mode: 0x08 recharge, 0x05 key point, 0x06 cleaning.
                if (isRecharge) {
                    msg_workMode.setContent(new byte[]{0x02});
                } else {
                    msg_workMode.setContent(new byte[]{0x08});
                }
                break;
            case R.id.tab_keyPoint:
                if (isKeyPoint) {
                    msg_workMode.setContent(new byte[]{0x02});
                } else if (isTempKeyPoint) {
                    msg_workMode.setContent(new byte[]{0x06});
                } else {
                    msg_workMode.setContent(new byte[]{0x05});
                }
                break;
            case R.id.tab_start:
                if (isStart || isAlongWall) {
                    msg_workMode.setContent(new byte[]{0x02});
                } else {
                    // A level of 1..6 outside pause only warns, and the command is still sent. A
                    // level of 0 gives no warning.
                    if (!isPause && (batteryCap > 0 && batteryCap <= 6)) {
                        ToastUtils.showToast(context, getString(R.string.low_battery));
                    }
                    msg_workMode.setContent(new byte[]{0x06});
                }
                break;
        }
        // The tabs stay locked until the code 70 reply, an error, or a reply that arrives after
        // onStop unlocks them.
        isClickTab = true;
        setAllUnClickable();
        sendToDevice_WorkStatus(msg_workMode, physicalDeviceId);
    }



    /**
     * Thresholds: 6 or less shows battery1, 7..34 battery2, 35..74 battery3, and 75 or more
     * battery4. For example, 50 shows battery3.
     */
    public void setBatteryImage(int batteryCap) {
        if (batteryCap <= 6) {
            im_battery.setImageResource(R.drawable.battery1);
        } else if (batteryCap < 35) {
            im_battery.setImageResource(R.drawable.battery2);
        } else if (batteryCap < 75) {
            im_battery.setImageResource(R.drawable.battery3);
        } else if (batteryCap >= 75) {
            im_battery.setImageResource(R.drawable.battery4);
        }
    }

    public void sendToDevice_WorkStatus(ACDeviceMsg msg, String physicalDeviceId) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg reply) {
                // After onStop a reply only releases the tab lock and changes nothing else.
                if (isStopped) {
                    if (isClickTab) {
                        isClickTab = false;
                        setAllClickable();
                    }
                    return;
                }
                int code = reply.getCode();
                // Replies are told apart by code: 65 is a status query and 70 a mode change. Other
                // codes go straight to the shared tail below.
                switch (code) {
                    case 65:
                        byte[] bytes = reply.getContent();
                        // A status reply must be exactly 9 bytes, or the method returns before
                        // touching any flag.
                        if (bytes == null || bytes.length != 9) {
                            return;
                        }
                        clearAll();
                        // Byte 8 is the error code, read unsigned through & 0xFF, so the byte 0xC8
                        // gives 200 instead of -56.
                        int errorCode = bytes[8] & 0xFF;
                        MyLog.e(TAG, "sendToDevice_WorkStatus 查询设备状态 success " + bytes[0] + "byte.length:" + bytes.length);
                        if (errorCode != 0) {
                            isError = true;
                            if (popWnd_error != null && !popWnd_error.isShowing()) {
                                showErrorPopup(errorCode);
                            }
                        } else if (popWnd_error != null && popWnd_error.isShowing()) {
                            popWnd_error.dismiss();
                        }
                        // Byte 0 is the work status. Its values are the same as the property's
                        // work_pattern.
                        byte workStatus = bytes[0];
                        if (workStatus == (byte) 0) {
                            tv_state.setText(getString(R.string.map_aty_offline));
                        } else if (workStatus == (byte) 1) {
                            if (isError) {
                                tv_state.setText(getString(R.string.map_aty_device_error));
                            } else {
                                tv_state.setText(getString(R.string.map_aty_sleep));
                            }
                            isSleeping = true;
                            isEditVirPause = true;
                        } else if (workStatus == 2) {
                            if (isError) {
                                tv_state.setText(getString(R.string.map_aty_device_error));
                            } else {
                                tv_state.setText(getString(R.string.map_aty_standby_mode));
                            }
                            isStandBy = true;
                            isEditVirPause = true;
                        } else if (workStatus == 4) {
                            tv_state.setText(getString(R.string.map_aty_alongwall));
                            isAlongWall = true;
                            isEditVirPause = true;
                        } else if (workStatus == 5) {
                            isKeyPoint = true;
                            tv_state.setText(getString(R.string.map_aty_keyPoint_mode));
                        } else if (workStatus == 6) {
                            isStart = true;
                            tv_state.setText(getString(R.string.map_aty_plan_mode));
                        } else if (workStatus == 7) {
                            // Unlike the push path, this runs on every mode 7 status reply, with
                            // no isShowVirEdit check.
                            getHostCoordinates();
                            initEditZoom();
                            showVirtualEdit();
                            isVirtualEdit = true;
                            isEditVirPause = true;
                            isNeedQuery = true;
                        } else if (workStatus == 8) {
                            isRecharge = true;
                            tv_state.setText(getString(R.string.map_aty_recharge_mode));
                        } else if (workStatus == 9) {
                            tv_state.setText(getString(R.string.map_aty_charge));
                            isCharging_cdz = true;
                            isEditVirPause = true;
                        } else if (workStatus == 10) {
                            tv_state.setText(getString(R.string.map_aty_remote));
                            isRemote = true;
                        } else if (workStatus == 11) {
                            tv_state.setText(getString(R.string.map_aty_charge));
                            isCharging_spq = true;
                            isEditVirPause = true;
                        } else if (workStatus == 12) {
                            tv_state.setText(getString(R.string.map_aty_pause));
                            isPause = true;
                            isEditVirPause = true;
                        } else if (workStatus == 13) {
                            isTempKeyPoint = true;
                            tv_state.setText(getString(R.string.map_aty_temp_focus));
                        } else if (workStatus == 14) {
                            tv_state.setText(R.string.map_aty_update);
                            Intent intent = new Intent(MapActivity_910.this, OtaUpdateActivity_790.class);
                            startActivity(intent);
                        }
                        // Byte 1 selects the clock icon. Values other than 0 or 1 leave the icon
                        // unchanged.
                        byte clockStatus = bytes[1];
                        if (clockStatus == 0) {
                            im_clock.setImageResource(R.drawable.clock_gray);
                        } else if (clockStatus == 1) {
                            im_clock.setImageResource(R.drawable.colck_open);
                        }
                        byte clear = bytes[2];
                        // Byte 4 is stored as mop force, byte 3 equal to 1 means max mode, byte 5
                        // is the battery level and byte 7 the wall switch. Byte 6 is not read.
                        SpUtils.saveInt(context, physicalDeviceId + "mopForce", bytes[4]);
                        isMaxMode = bytes[3] == 1;
                        byte batteryCap = bytes[5];

                        virual_switch = bytes[7];
                        MyLog.e(TAG, "sendToDevice_WorkStatus beep batteryCap:" + virual_switch + "<->" + batteryCap + "," + isQueryVirtual);
                        // The same one-time query as in the property receiver.
                        if (virual_switch == 1 && isQueryVirtual) {
                            getVirtualAndForbiddenInfo();
                            isQueryVirtual = false;
                        }
                        SpUtils.saveInt(context, physicalDeviceId + "batteryCap", batteryCap);

                        if (isCharging_cdz || isCharging_spq) {
                            if (batteryCap >= 98) {
                                im_battery.setImageResource(R.drawable.charge_full);
                            } else {
                                im_battery.setImageResource(R.drawable.charging);
                            }
                        } else {
                            setBatteryImage(batteryCap);
                        }
                        popWnd_control.setCurStatus(workStatus);
                        break;
                    case 70:
                        // A mode reply must be exactly one byte, which this branch reads as the
                        // mode the device is now in.
                        byte[] contents = reply.getContent();
                        if (contents == null || contents.length != 1) {
                            return;
                        }
                        clearAll();
                        byte data = contents[0];
                        MyLog.e(TAG, "sendToDevice_WorkStatus  下发工作模式  success " + data);
                        if (data == (byte) 0x02) {
                            tv_state.setText(getString(R.string.map_aty_standby_mode));
                            isStandBy = true;
                        } else if (data == (byte) 0x04) {
                            tv_state.setText(getString(R.string.map_aty_alongwall));
                            isAlongWall = true;
                        } else if (data == (byte) 0x05) {
                            tv_state.setText(getString(R.string.map_aty_keyPoint_mode));
                            isKeyPoint = true;
                        } else if (data == (byte) 0x06) {
                            tv_state.setText(getString(R.string.map_aty_plan_mode));
                            isStart = true;
                        } else if (data == (byte) 0x07) {
                            // Mode 7 here only sets flags. The edit bar is shown when a later
                            // status reply or push reports mode 7.
                            initEditZoom();
                            isVirtualEdit = true;
                            isEditVirPause = true;
                            isNeedQuery = true;

                        } else if (data == (byte) 0x08) {
                            tv_state.setText(getString(R.string.map_aty_recharge_mode));
                            isRecharge = true;
                        } else if (data == (byte) 0x09) {
                            tv_state.setText(getString(R.string.map_aty_charge));
                            isCharging_cdz = true;
                            ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                        } else if (data == (byte) 0x0A) {
                            tv_state.setText(getString(R.string.map_aty_remote));
                            isRemote = true;
                        } else if (data == (byte) 0x0C) {
                            tv_state.setText(getString(R.string.map_aty_pause));
                            isPause = true;
                        } else if (data == (byte) 0x0D) {
                            isTempKeyPoint = true;
                            tv_state.setText(getString(R.string.map_aty_temp_focus));
                        }
                        popWnd_control.setCurStatus(data);
                        // Unlocks the tabs that clickTab locked.
                        setAllClickable();
                        break;
                }
                // Shared tail for every reply code: hide the edit bar unless editing, refresh the
                // tabs, set the edit button from the switch, then update the side buttons.
                if (!isVirtualEdit) {
                    hideVirtualEdit();
                }
                initStates();
                if (isVirtualEdit || virual_switch != 1) {
                    setVirtualWallStatus(false);
                } else {
                    setVirtualWallStatus(true);
                }
                setControlAndAlongWallStatus();
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "sendToDevice_WorkStatus error e " + e.toString());
                ToastUtils.showErrorToast(context, e.getErrorCode());
                if (isClickTab) {
                    isClickTab = false;
                    setAllClickable();
                }
            }
        });
    }

    /**
     * Does the same conversion as queryHostPosition, but takes each coordinate as two separate
     * bytes in high, low order.
     */
    private void getHostAndChargePosition(byte hostX_high, byte hostX_low, byte hostY_high, byte hostY_low,
                                          byte chargeX_high, byte chargeX_low, byte chargeY_high, byte chargeY_low) {
        int hostX = DataUtils.bytesToInt(new byte[]{hostX_high, hostX_low}, 0);
        int hostY = DataUtils.bytesToInt(new byte[]{hostY_high, hostY_low}, 0);

        hostX = hostX + 750;
        hostY = 1500 - (hostY + 750);

        int chargeX = DataUtils.bytesToInt(new byte[]{chargeX_high, chargeX_low}, 0);
        int chargeY = DataUtils.bytesToInt(new byte[]{chargeY_high, chargeY_low}, 0);
        chargeX = chargeX + 750;
        chargeY = 1500 - (chargeY + 750);

        pathHost.reset();
        pathHost.addCircle(hostX, hostY, 10, Path.Direction.CW);
        pathCharge.reset();
        pathCharge.addCircle(chargeX, chargeY, 10, Path.Direction.CW);
        hostPoint.set(hostX, hostY);
        chargePoint.set(chargeX, chargeY);
        MyLog.e(TAG, "getPosition==:" + hostPoint.x + "," + hostPoint.y + "<-->" + chargePoint.x + "," + chargePoint.y);

    }


    public void initStates() {
        // Picks the stop text while cleaning or along-wall. The if-chain below then forces the
        // start text in standby.
        tv_start.setText(isStart || isAlongWall ? getString(R.string.map_aty_stop_clean) : getString(R.string.map_aty_start_clean));
        if (isStandBy) {
            tv_start.setText(getString(R.string.map_aty_start_clean));
        } else if (isStart || isAlongWall) {
            tv_start.setText(getString(R.string.map_aty_stop_clean));
        }
        image_start.setSelected(isStart || isAlongWall);
        tv_start.setSelected(isStart || isAlongWall);

        image_recharge.setSelected(isRecharge);
        tv_recharge.setSelected(isRecharge);
        image_keyPoint.setSelected(isKeyPoint || isTempKeyPoint);
        tv_keyPoint.setSelected(isKeyPoint || isTempKeyPoint);
        // Area and time are shown only while cleaning, editing or paused. Otherwise the fields
        // show dashes.
        if (isStart || isVirtualEdit || isPause) {
            setAreaAndTime();
        } else {
            setAreaAndTimeEmpty();
        }
    }

    /**
     * Hides the gif view and shows the map container.
     */
    public void showMap() {
        image_gif.setVisibility(View.GONE);
        rl_map.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates a fresh content view each time it opens and shows it full width under anchorView.
     */
    private void showErrorPopup(int errorCode) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_error, null);
        initErrorPopup(errorCode, contentView);
        popWnd_error.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popWnd_error.setContentView(contentView);
        // Not focusable and not outside-touchable, so back presses still reach the activity, and
        // onBackPressed closes the popup first.
        popWnd_error.setOutsideTouchable(false);
        popWnd_error.setFocusable(false);
        popWnd_error.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popWnd_error.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popWnd_error.showAsDropDown(anchorView);
    }

    public void initErrorPopup(int errorCode, View errorView) {
        TextView tv_error = (TextView) errorView.findViewById(R.id.tv_error);
        ImageView image_delete = (ImageView) errorView.findViewById(R.id.image_delete);
        // DeviceUtils.setErroeText fills the text for the code, and the delete icon closes the
        // popup.
        DeviceUtils.setErroeText(context, errorCode, tv_error);
        image_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popWnd_error != null) {
                    popWnd_error.dismiss();
                }
            }
        });
    }



    /**
     * The enabled flag picks the icon and sets whether the button is clickable.
     */
    public void setControlStatus(boolean enabled) {
        im_control.setImageResource(enabled ? R.drawable.remote : R.drawable.remote_gray);
        im_control.setClickable(enabled);
    }


    public void setAlongWallStatus(boolean enabled) {
        im_along.setImageResource(enabled ? R.drawable.along_wall : R.drawable.along_wall_disable);
        im_along.setClickable(enabled);
    }

    public void setVirtualWallStatus(boolean enabled) {
        im_edit.setImageResource(enabled ? R.drawable.edit : R.drawable.edit_gray);
        im_edit.setClickable(enabled);
    }

    /**
     * Remote control is enabled only in standby or remote, and along-wall only in standby. The
     * listed states disable them. States matching neither branch, such as offline with no error,
     * leave them unchanged.
     */
    public void setControlAndAlongWallStatus() {
        if (isError || isRecharge || isKeyPoint || isStart || isAlongWall || isSleeping
                || isCharging_cdz || isCharging_spq || isPause) {
            setControlStatus(false);
        } else if (isStandBy || isRemote) {
            setControlStatus(true);
        }
        if (isError || isRecharge || isKeyPoint ||
                isStart || isAlongWall || isRemote
                || isSleeping || isCharging_cdz
                || isCharging_spq || isPause) {
            setAlongWallStatus(false);
        } else if (isStandBy) {
            setAlongWallStatus(true);
        }
    }


    /**
     * setAllClickable and setAllUnClickable lock and unlock the three tabs around a mode command.
     */
    public void setAllClickable() {
        tab_start.setClickable(true);
        tab_keyPoint.setClickable(true);
        tab_recharge.setClickable(true);
    }

    public void setAllUnClickable() {
        tab_start.setClickable(false);
        tab_keyPoint.setClickable(false);
        tab_recharge.setClickable(false);
    }



    /**
     * Closes the control popup once cleaning, key point or recharge is reported.
     */
    public void hidePopControl() {
        if ((isStart || isKeyPoint || isRecharge)) {
            if (popWnd_control != null && popWnd_control.isShowing()) {
                popWnd_control.dismiss();
            }
        }

    }

    /**
     * Shows the save, area, wall and exit buttons and records that they are visible.
     */
    public void showVirtualEdit() {
        isShowVirEdit = true;
        im_virtual.setVisibility(View.VISIBLE);
        im_forbidden.setVisibility(View.VISIBLE);
        im_clear.setVisibility(View.VISIBLE);
        im_save.setVisibility(View.VISIBLE);
    }

    /**
     * Hides those four buttons. isShowVirEdit is cleared so the next mode 7 push sets them up
     * again.
     */
    public void hideVirtualEdit() {
        isShowVirEdit = false;
        im_virtual.setVisibility(View.GONE);
        im_forbidden.setVisibility(View.GONE);
        im_clear.setVisibility(View.GONE);
        im_save.setVisibility(View.GONE);
    }

    /**
     * Shows dashes in place of area and time.
     */
    private void setAreaAndTimeEmpty() {
        tv_area.setText("——");
        tv_time.setText("——");
    }

    private void setAreaAndTime() {
        // If both values are 0, dashes are shown. Otherwise area 1234 shows "12.34㎡" and time 125
        // shows "2min", because the minutes use integer division.
        if (area == 0 && time == 0) {
            setAreaAndTimeEmpty();
        } else {
            tv_area.setText(area / 100.0 + "㎡");
            tv_time.setText(time / 60 + "min");
        }
    }


    @Override
    public void onBackPressed() {
        // Back first closes a visible error popup, and only a second press leaves the screen.
        if (popWnd_error != null && popWnd_error.isShowing()) {
            popWnd_error.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // isStopped makes later replies and pushes skip UI work. The error popup is closed so it
        // is not left open over a stopped screen.
        isStopped = true;
        if (popWnd_error != null && popWnd_error.isShowing()) {
            popWnd_error.dismiss();
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The activity registered in onCreate, and isRegistered guards against unregistering
        // twice.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
