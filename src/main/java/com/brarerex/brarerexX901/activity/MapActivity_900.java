/*
 * Runs a cleaning device's map screen. It reads the device's mode, battery, clock, error and
 * virtual-wall data, shows them in the status bar and side icons, and sends mode commands when
 * tabs or icons are tapped. State arrives by two paths that end in the same updates: replies to
 * commands sent through AC.bindMgr (a 0x41 status reply or a 0x46 mode reply), and JSON property
 * reports pushed to the receiver registered in onResume. Each update calls clearAll, sets the one
 * mode flag that matches the reported pattern, then redraws tabs and icons from those flags, so
 * the guards in onClick always read the latest report. Virtual walls are read as 8-byte coordinate
 * records into MapView900's static list and sent back as an 82-byte packet, while sucVir_infoList
 * keeps the last list the device accepted.
 */
package com.brarerex.brarerexX901.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import com.brarerex.brarerexX901.entity.Point;
import com.brarerex.brarerexX901.entity.PropertyInfo;
import com.brarerex.brarerexX901.entity.TimeAreaInfo;
import com.brarerex.brarerexX901.entity.VirTualInfo;
import com.brarerex.brarerexX901.ui.MapView900;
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
 * Implements View.OnClickListener so one onClick handles the screen's buttons and also the confirm
 * and cancel buttons of the four dialogs built below, each of which registers this activity as its
 * listener.
 */
public class MapActivity_900 extends BaseActivity implements View.OnClickListener {
    private final String TAG = MapActivity_900.class.getSimpleName();
    /**
     * Numeric id read from SpUtils in getDeviceInfo. Only the property subscription uses it;
     * commands go out with physicalDeviceId and subdomain.
     */
    private long deviceId;
    private MapView900 mapView;

    private ImageView image_setting;
    private ImageView image_back;
    private ImageView image_start, image_recharge, image_keyPoint;
    private View anchorView;
    private TextView tv_state, tv_area, tv_time;
    private RelativeLayout tab_start, tab_recharge, tab_keyPoint;
    private TextView tv_start, tv_recharge, tv_keyPoint;

    //图片
    private ImageView image_gif;
    private RelativeLayout rl_map;
    private RelativeLayout relativeLayout;
    private ImageView im_clock, im_battery, im_along, im_control, im_clear, im_virtual, im_forbidden, im_save, im_edit;

    private Context context;
    private final int TAG_KEY_POINT = 1;
    private final int TAG_RECHARGE = 2;
    private final int TAG_STAND_BY = 3;
    private final int TAG_ALONG_WALL = 5;

    private boolean isKeyPointGif, isRechargeGif, isStandbyGif, isAlongWallGif;
    private boolean isRecharge, isStart, isKeyPoint, isStandBy;

    /**
     * Public static, so other classes can read them. clearAll resets both on every status update,
     * and the mode handlers set them again: isVirtualEdit only for pattern 7, and isEditVirPause
     * for sleep, standby, along-wall, edit, both charging patterns and pause.
     */
    public static boolean isVirtualEdit, isEditVirPause;//虚拟墙编辑标志
    /**
     * isCharging_cdz is set for pattern 9 and isCharging_spq for pattern 11. Both show the
     * charging text, but the start tab refuses only while isCharging_spq is set, whereas the
     * key-point and recharge tabs refuse for either.
     */
    private boolean isCharging_cdz, isCharging_spq, isRemote, isPause;

    /**
     * isQueryVirtual starts true in initView, so the first update with the wall switch on triggers
     * one wall query; pattern 1 in the property receiver sets it again. isQuery turns true once
     * any wall query answers, whether it succeeds or fails.
     */
    private boolean isSleeping, isAlongWall, isError, isQueryVirtual, isTempKeyPoint, isQuery;

    /**
     * Set in onStop and cleared in onResume. While it is true, the property receiver drops reports
     * and the status callback skips its screen updates.
     */
    private boolean isStopped;

    private String physicalDeviceId, subdomain;
    /**
     * Battery level taken from property reports; clickTab reads it for the low-battery warning.
     */
    private int batteryCap;

    /**
     * Filled by getChargePosition from each 0x41 status reply, in the same shifted map coordinates
     * as the virtual walls.
     */
    public static Point chPoint;
    /**
     * Copied from each TimeAreaInfo event and divided by 100 and by 60 for display in
     * setAreaAndTime.
     */
    private int area, time;

    private boolean isMaxMode;//是否吸力最大，true，最大，false，弱

    /**
     * Built once in initView with code 0x45 and a single zero byte, then reused for every
     * virtual-wall query.
     */
    private ACDeviceMsg acDeviceMsg;
    /**
     * getDeviceInfo sets code 70 (0x46). Each click replaces only its one-byte content before
     * sending, so the device's answer is handled by the 0x46 branch of sendToDevice_WorkStatus.
     */
    private ACDeviceMsg msg_workMode;//发送设备命令实体类
    //控制
    private PopupWindow popWnd_error;
    private PopupWindowWithMask popWnd_control;
    /**
     * Copy of the wall list the device last reported or accepted. Confirming an exit from edit
     * sends this list back, and on success it is copied into MapView900.vtInfoList.
     */
    private ArrayList<VirTualInfo> sucVir_infoList;

    //虚拟墙
    public static final int VIRTUALWALL_MAXCOUNT = 2;
    /**
     * isNeedQuery is raised whenever the device reports edit mode, and it makes the first property
     * report outside edit mode query the walls once. isAddVir follows the add-wall toggle on
     * im_virtual.
     */
    public static boolean isNeedQuery, isAddFbr, isAddVir;//是否需要查询

    /**
     * Holds the latest TimeAreaInfo from the event bus. The constructor gives it an empty
     * instance, so it is non-null before the first event.
     */
    TimeAreaInfo taInfo;

    private LayoutInflater inflater;
    /**
     * Each dialog is rebuilt every time it opens, and onClick dismisses the matching field when
     * one of its buttons is tapped.
     */
    private Dialog entEdtdialog, extEdtdialog, addVirdialog, sendDatadialog;//对话框

    /**
     * Tags passed through sendVirtualWallData that choose what happens once the device accepts the
     * packet: 1 turns the drawn walls into the accepted snapshot, and 2 restores the drawn walls
     * from that snapshot.
     */
    static final int SEND_DATA = 1;
    static final int EXIT_EDIT = 2;

    int tag;

    /**
     * Wall switch reported by the device, taken from light_mode in property reports and from
     * content[7] in status replies. A value of 1 enables the edit icon outside edit mode and
     * allows the one-time wall query.
     */
    private int virual_switch;

    /**
     * Set true in initView and on START_AUTO_SCALE messages. It is public static, so other classes
     * can read it.
     */
    public static boolean isAutoScale;
    public static final int START_AUTO_SCALE = 8;

    public static final int SEND_VIRTUALDATA_SUCCESS = 3;


    public MapActivity_900() {

        // Gives taInfo a default before onCreate registers for events.
        taInfo = new TimeAreaInfo();
    }

    /**
     * WeakHandler wrapping a callback. The same handler is handed to the MapView900 constructor in
     * initView, and doSendDataSuccess and doExitEditSuccess post SEND_VIRTUALDATA_SUCCESS to it.
     */
    private WeakHandler handler = new WeakHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                // What 2 here is the wall-count limit and shows the max-count toast. EXIT_EDIT
                // also has the value 2 but is only used as a send tag in this class.
                case VIRTUALWALL_MAXCOUNT:
                    ToastUtils.showToast(context, getString(R.string.vir_max_num));
                    break;
                case START_AUTO_SCALE:
                    // Turns auto scale back on and zeroes MapView900's static drgx and drgy
                    // offsets.
                    isAutoScale = true;
                    MapView900.drgx = 0;
                    MapView900.drgy = 0;
                    break;
                case SEND_VIRTUALDATA_SUCCESS:
                    ToastUtils.showToast(context, getString(R.string.vir_set_success));
                    // A successful send leaves edit mode locally, turns off add mode and drops the
                    // pending post-edit query, so the next report outside edit mode does not read
                    // the walls again.
                    isVirtualEdit = false;
                    isAddVir = false;
                    isNeedQuery = false;
                    break;
            }
            // Returning false tells the handler the callback did not consume the message.
            return false;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getDeviceInfo must run before initView, because initView passes the ids it loads to
        // MapView900 and PopupWindowWithMask. setListener comes last because it needs the views
        // created by initView and initZoom.
        setContentView(R.layout.activity_map);
        EventBus.getDefault().register(this);
        getDeviceInfo();
        initView();
        setListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stop flag is cleared before the status query so its reply is applied. A fresh
        // receiver is built before registerPropertyReceiver, which registers whatever receiver the
        // field holds once the subscription succeeds.
        isStopped = false;
        getWorkStatus();
        initPropertyReceiver();
        registerPropertyReceiver();
    }

    //接收面积和时间的值
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getEvent(TimeAreaInfo taInfo) {
        this.taInfo = taInfo;
        MyLog.e(TAG, "clear all map getEvent==:" + taInfo.isQuery());
        // When the event asks for a query, the walls are read again. isQuery reflects only earlier
        // queries, because the one just started answers later, so the event's query flag is
        // cleared only if some query has already answered.
        if (taInfo.isQuery()) {
            //查询虚拟墙
            getVirtualWallInfo();
            if (isQuery) {
                taInfo.setQuery(false);
            }
        }
        area = taInfo.getArea();
        time = taInfo.getTime();
        // Area and time are shown only in plan, edit or pause mode, the same modes initStates
        // uses.
        if (isStart || isVirtualEdit || isPause) {
            setAreaAndTime();
        }
    }

    private void getVirtualWallInfo() {
        // Every wall query uses the shared 0x45 message and the stored physical id.
        sendToQueryVirtualWall(acDeviceMsg, physicalDeviceId);
    }

    /**
     * 查询虚拟墙 和禁区
     */
    private void sendToQueryVirtualWall(ACDeviceMsg acDeviceMsg, String physicalDeviceId) {
        // The query goes out with option value 2, the same value every command in this class uses.
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, acDeviceMsg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg acDeviceMsg) {
                isQuery = true;
                MyLog.e(TAG, "query Virtual and Forbidden success！" + acDeviceMsg.toString());
                // Both lists are cleared before parsing, so a reply with a zero count leaves no
                // walls on the map.
                sucVir_infoList.clear();
                MapView900.vtInfoList.clear();
                byte[] content = acDeviceMsg.getContent();

                // content[1] is the wall count, and each wall takes 8 bytes starting at index 2:
                // x1, y1, x2 and y2 as two-byte values. The index i points at the last byte of a
                // record. With a count of 2, i is 9 (bytes 2 to 9), then 17 (bytes 10 to 17), and
                // the loop stops at 25 because 25 is not below 18.
                byte virtualCount = content[1];
                if (virtualCount != 0) {
                    for (int i = 9; i < virtualCount * 8 + 2; i += 8) {

                        // Device coordinates are shifted into map coordinates: x gains 750, and y
                        // becomes 1500 minus (y plus 750), which is 750 minus y. A device point
                        // (100, 100) becomes (850, 650); sendVirtualWallData applies the inverse.
                        int x1 = DataUtils.bytesToInt(new byte[]{content[i - 7], content[i - 6]}, 0) + 750;
                        int y1 = 1500 - (DataUtils.bytesToInt(new byte[]{content[i - 5], content[i - 4]}, 0) + 750);
                        int x2 = DataUtils.bytesToInt(new byte[]{content[i - 3], content[i - 2]}, 0) + 750;
                        int y2 = 1500 - (DataUtils.bytesToInt(new byte[]{content[i - 1], content[i]}, 0) + 750);
                        int virData[] = new int[]{x1, y1, x2, y2};
                        VirTualInfo virTualInfo = new VirTualInfo();
                        virTualInfo.setVirData(virData);
                        // Each record is passed to MapView900.saveRects and added to
                        // MapView900.vtInfoList, the list the map view draws.
                        MapView900.saveRects(virData, virTualInfo);
                        MapView900.vtInfoList.add(virTualInfo);
                    }
                    // The parsed walls are deep-copied into sucVir_infoList, the snapshot that a
                    // confirmed exit from edit sends back.
                    addToNewListVir(MapView900.vtInfoList, sucVir_infoList);
                    MyLog.e(TAG, "query virtual list----:" + MapView900.vtInfoList.size());
                }

                mapView.invalidate();
            }

            @Override
            public void error(ACException e) {
                // isQuery is set on failure too, so getEvent can clear its query flag even after a
                // failed read.
                isQuery = true;
                MyLog.e(TAG, "query Virtual and Forbidden error" + e.toString());
            }
        });

    }


    //设备上报属性的接受者
    public void initPropertyReceiver() {
        // Each report is parsed from JSON into PropertyInfo and follows the same order as a 0x41
        // status reply: clear all flags, handle the error popup, set one mode flag from
        // work_pattern, then refresh battery, wall state, tabs and icons.
        myPropertyReceiver = new ACDeviceDataMgr.PropertyReceiver() {
            @Override
            public void onPropertyReceive(String reportedDeviceId, long timestamp, String msg) {
                // Reports that arrive after onStop are ignored until onResume clears the flag.
                if (isStopped) {
                    return;
                }
                PropertyInfo propertyInfo = new Gson().fromJson(msg, PropertyInfo.class);
                // clearAll runs first so that only the flag for the reported mode is set
                // afterwards. If it were skipped, the previous mode's flag would stay on and the
                // click guards would block the wrong actions.
                clearAll();
                int error_info = propertyInfo.getError_info();
                MyLog.e(TAG, "initPropertyReceiver errorCode==:" + error_info);
                // A non-zero error code builds the popup only if it is not already showing, so
                // repeated reports of one error do not rebuild it. A zero code dismisses a visible
                // popup.
                if (error_info != 0) {
                    isError = true;
                    if (popWnd_error != null && !popWnd_error.isShowing()) {
                        showErrorPopup(error_info);
                    }
                } else {
                    if (popWnd_error != null && popWnd_error.isShowing()) {
                        popWnd_error.dismiss();
                    }
                }
                int workPattern = propertyInfo.getWork_pattern();
                MyLog.e(TAG, "initPropertyReceiver workPattern edit ==:" + workPattern + "," + isVirtualEdit);
                // The work_pattern values match the first byte of a 0x41 reply. Pattern 3 and any
                // other unlisted value leave every mode flag cleared; 14 is handled only in the
                // status reply.
                switch (workPattern) {
                    case 0:
                        tv_state.setText(getString(R.string.map_aty_offline));
                        break;
                    case 1:
                        if (isError) {
                            tv_state.setText(getString(R.string.map_aty_device_error));
                        } else {
                            tv_state.setText(getString(R.string.map_aty_sleep_));
                        }
                        isSleeping = true;
                        // Sleep re-arms the one-time wall query, so the next report with the wall
                        // switch on reads the walls again.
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
                        // Edit mode grays the add-wall button, raises isNeedQuery so the walls are
                        // read again once edit ends, and redraws the map.
                        initEditZoom();
                        tv_state.setText(getString(R.string.map_aty_edit));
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
                // Suction counts as maximum only when vacuum_cleaning is 1. Mop force and battery
                // level are stored in SpUtils under the physical id followed by a suffix, for
                // example the id plus "batteryCap".
                isMaxMode = (propertyInfo.getVacuum_cleaning() == 1);//吸尘最大档为1，弱档为0
                batteryCap = propertyInfo.getBattery_level();
                virual_switch = propertyInfo.getLight_mode();
                MyLog.e(TAG, "initPropertyReceiver virual_switch:" + virual_switch + "," + batteryCap);
                SpUtils.saveInt(context, physicalDeviceId + "mopForce", propertyInfo.getCleaning_cleaning());
                SpUtils.saveInt(context, physicalDeviceId + "batteryCap", batteryCap);

                // The wall query runs once each time isQueryVirtual is armed, and only while the
                // device reports the wall switch on.
                if (virual_switch == 1 && isQueryVirtual) {
                    //查询虚拟墙
                    getVirtualWallInfo();
                    MyLog.e(TAG, "chaxunxvniqiang 订阅中==:" + isQueryVirtual);
                    isQueryVirtual = false;
                }

                // isNeedQuery was raised in edit mode. The first report outside edit mode queries
                // the walls once, so the map shows what the device kept after leaving edit.
                if (!isVirtualEdit && isNeedQuery) {
                    getVirtualWallInfo();
                    MyLog.e(TAG, "chaxunxvniqiang 编辑模式自动退出时查询==:" + isNeedQuery);
                    isNeedQuery = false;
                }

                if (isVirtualEdit) {
                    showVirtualEdit();
                } else {
                    hideVirtualEdit();
                }

                // While charging, the icon shows full at 98 or more and the charging icon below
                // that. Otherwise setBatteryImage picks one of four levels.
                if (isCharging_cdz || isCharging_spq) {
                    if (batteryCap >= 98) {
                        im_battery.setImageResource(R.drawable.charge_full);
                    } else {
                        im_battery.setImageResource(R.drawable.charging);
                    }
                } else {
                    setBatteryImage(batteryCap);
                }
                // initStates reads the mode flags set above, so it must run after the switch.
                initStates();
                popWnd_control.setCurStatus(workPattern);
                // The edit-entry icon is enabled only outside edit mode and only while the wall
                // switch is 1.
                if (!isVirtualEdit && virual_switch == 1) {
                    setVirtualWallStatus(true);
                } else {
                    setVirtualWallStatus(false);
                }
                // Control and along-wall icons are refreshed only while the control popup is
                // closed. An open popup keeps them gray, and its dismiss listener restores them.
                if (popWnd_control != null && !popWnd_control.isShowing()) {
                    setControlAndAlongWallStatus();
                }
                // A plan, key-point or recharge run closes an open control popup.
                hidePopControl();

            }


        };
    }


    /**
     * Called whenever edit mode is reported. It resets add-wall mode and its icon, so each edit
     * session starts outside add mode.
     */
    private void initEditZoom() {
        im_virtual.setImageResource(R.drawable.virtualwall_gray);
        tv_state.setText(getString(R.string.map_aty_edit));
        isAddVir = false;
    }


    private ACDeviceDataMgr.PropertyReceiver myPropertyReceiver;

    private void registerPropertyReceiver() {
        // Subscribes to property reports for this subdomain and numeric id. The receiver is
        // registered only after the subscription succeeds; on failure this code registers nothing.
        AC.deviceDataMgr().subscribeProperty(subdomain, deviceId, new VoidCallback() {
            @Override
            public void success() {
                AC.deviceDataMgr().registerPropertyReceiver(myPropertyReceiver);
            }

            @Override
            public void error(ACException e) {

            }
        });
    }

    private void getWorkStatus() {
        // Code 65 is 0x41, sent with one zero byte; the reply is handled by the 0x41 branch of
        // sendToDevice_WorkStatus.
        sendToDevice_WorkStatus(new ACDeviceMsg(65, new byte[]{0x00}), physicalDeviceId);
    }

    private void getDeviceInfo() {

        // context must be set first, because the SpUtils reads below and all later toasts and
        // dialogs use it.
        context = this;
        physicalDeviceId = SpUtils.getSpString(context, "physicalDeviceId");
        subdomain = SpUtils.getSpString(context, "subdomain");
        deviceId = SpUtils.getLong(context, "deviceId");

        msg_workMode = new ACDeviceMsg();
        // Code 70 is 0x46, the reply code that sendToDevice_WorkStatus handles as a mode change;
        // the content byte is set per command.
        msg_workMode.setCode(70);
    }


    private void initView() {

        // chPoint is replaced on each creation, before any status reply can call getChargePosition
        // on it.
        chPoint = new Point();
        sucVir_infoList = new ArrayList<VirTualInfo>();
        // A fresh screen starts with edit-pause off, the one-time wall query armed and auto scale
        // on.
        isEditVirPause = false;
        isQueryVirtual = true;
        isAutoScale = true;
        TextView textView = (TextView) findViewById(R.id.tv_title);
        textView.setText(getString(R.string.map_aty_title, "X900"));

        acDeviceMsg = new ACDeviceMsg(0x45, new byte[]{0x00});
        // The error popup is created empty here, which makes the null checks elsewhere pass from
        // this point on. showErrorPopup fills its content each time an error appears.
        popWnd_error = new PopupWindow(context);
        inflater = LayoutInflater.from(context);

        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        relativeLayout.setBackgroundColor(getResources().getColor(R.color.color_f2));
        image_gif = (ImageView) findViewById(R.id.image_gif);
        rl_map = (RelativeLayout) findViewById(R.id.rl_map);
        // The map view is built in code, receives the device ids and the handler, and is added to
        // rl_map with match-parent size.
        mapView = new MapView900(this, deviceId, physicalDeviceId, subdomain, handler);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mapView.setLayoutParams(layoutParams);
        rl_map.addView(mapView);

        image_back = (ImageView) findViewById(R.id.image_back);
        image_setting = (ImageView) findViewById(R.id.image_setting);
        image_start = (ImageView) findViewById(R.id.image_start);
        image_recharge = (ImageView) findViewById(R.id.image_recharge);
        image_keyPoint = (ImageView) findViewById(R.id.image_key_point);
        anchorView = (View) findViewById(R.id.view_);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.line_state);
        linearLayout.setBackgroundColor(getResources().getColor(R.color.color_378fcd));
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


        // The popup's dismiss listener restores the control and along-wall icons, which the
        // image_control click grays out.
        popWnd_control = new PopupWindowWithMask(context, relativeLayout, physicalDeviceId, subdomain);
        popWnd_control.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setControlAndAlongWallStatus();
            }
        });

        // initZoom must finish before setListener, which attaches listeners to the icons it
        // creates.
        initZoom();

    }

    public void initZoom() {
        // The icons are created through DisplayUtil inside relativeLayout and start in their gray
        // or disabled look. The edit buttons are hidden until edit mode is reported.
        im_battery = DisplayUtil.initRightZoom(context, relativeLayout, R.id.image_battery);
        im_battery.setImageResource(R.drawable.battery4);
        im_clock = DisplayUtil.initRightZoom(context, relativeLayout, R.id.image_clock);
        im_clock.setImageResource(R.drawable.clock_gray);
        im_edit = DisplayUtil.initRightZoom(context, relativeLayout, R.id.image_virtualwall);
        im_edit.setImageResource(R.drawable.edit_gray);

        im_control = DisplayUtil.initLeftZoom(context, relativeLayout, R.id.image_control, R.drawable.remote_gray);
        setControlStatus(false);
        im_along = DisplayUtil.initLeftZoom(context, relativeLayout, R.id.image_along, R.drawable.along_wall_disable);

        im_save = DisplayUtil.initBottomZoom(context, relativeLayout, R.id.image_save, R.drawable.save_vir);
        im_forbidden = DisplayUtil.initBottomZoom(context, relativeLayout, R.id.image_forbidden, R.drawable.forbiden_gray);
        im_virtual = DisplayUtil.initBottomZoom(context, relativeLayout, R.id.image_virtual, R.drawable.virtualwall_gray);
        im_clear = DisplayUtil.initBottomZoom(context, relativeLayout, R.id.image_exit, R.drawable.clear_vir);

        hideVirtualEdit();
        showMap();
    }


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
        // Screen buttons and the buttons of the four dialogs go through this one switch.
        switch (v.getId()) {
            case R.id.image_back:
                if (image_gif != null) {
                    Glide.clear(image_gif);
                }
                finish();
                break;
            case R.id.image_setting:
                Intent intent = new Intent(context, SettingActivity_900.class);
                startActivity(intent);
                break;
            case R.id.tab_start:
                // Starting is refused while charging in pattern 11, or during edit, recharge or
                // key-point runs. Charging in pattern 9 does not block it.
                if (isCharging_spq) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                } else {
                    if (isVirtualEdit || isRecharge || isKeyPoint) {
                        ToastUtils.showToast(context, getString(R.string.map_aty_can_not_execute));
                        return;
                    } else {
                        clickTab(R.id.tab_start);
                    }
                }
                break;
            case R.id.tab_keyPoint:
                // Key-point is refused while charging in either pattern, or during recharge,
                // along-wall or edit.
                if (isCharging_cdz || isCharging_spq) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                } else {

                    if (isRecharge || isAlongWall || isVirtualEdit) {
                        ToastUtils.showToast(context, getString(R.string.map_aty_can_not_execute));
                    } else {
                        clickTab(R.id.tab_keyPoint);
                    }
                }
                break;
            case R.id.tab_recharge:
                // Recharge is refused while charging in either pattern, or during key-point,
                // along-wall or edit.
                if (isCharging_cdz || isCharging_spq) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                } else {
                    if (isKeyPoint || isAlongWall || isVirtualEdit) {
                        ToastUtils.showToast(context, getString(R.string.map_aty_can_not_execute));
                    } else {
                        clickTab(R.id.tab_recharge);
                    }
                }
                break;
            case R.id.image_battery:
                break;
            case R.id.image_clock:
                Intent clock_intent = new Intent(this, ClockingActivity_partition.class);
                startActivity(clock_intent);

                break;
            // The edit icon opens the enter-edit dialog. Its confirm sends mode 0x07, which the
            // status handlers show as edit.
            case R.id.image_virtualwall:
                //先进入增加虚拟墙模式
                initSetVirtualDialog();
                break;
            case R.id.image_along:
                // In standby, pause or remote mode this sends 0x04, which the reply handler shows
                // as along-wall. During along-wall it sends 0x02, which the reply handler shows as
                // standby, so the run stops.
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
            case R.id.image_control:
                // The control and along-wall icons stay gray while the popup is up. Its dismiss
                // listener recomputes them from the mode flags.
                if (popWnd_control != null) {
                    setControlStatus(false);
                    setAlongWallStatus(false);
                    popWnd_control.showAtLocation(relativeLayout, Gravity.CENTER, 0, 0);
                }
                break;
            //退出虚拟墙编辑
            case R.id.image_exit:
                initExitVirtualDialog();
                break;
            case R.id.image_virtual:
                // The first tap asks for confirmation through the add-wall dialog, whose confirm
                // sets isAddVir and lights the icon. A tap while already in add mode turns it off
                // without a dialog.
                if (!isAddVir) { //添加虚拟墙
                    initAddVirtualDialog();
                } else {
                    im_virtual.setImageResource(R.drawable.virtualwall_gray);
                    isAddVir = false;
                }
                break;
            case R.id.image_forbidden:
                ToastUtils.showToast(context, getString(R.string.fbdnot_tips));
                break;
            case R.id.image_save:
                initSendVirtualDialog();
                break;

            case R.id.tv_exitedit_cancel:
                extEdtdialog.dismiss();
                break;
            // Confirming exit sends the last accepted list with tag 2. On success the map's list
            // is restored from it, so unsaved walls disappear.
            case R.id.tv_exitedit_confirm:
                extEdtdialog.dismiss();
                sendVirtualWallData(sucVir_infoList, 2);
                break;
            case R.id.tv_senddata_cancel:
                sendDatadialog.dismiss();
                break;
            // Confirming save sends the walls now drawn with tag 1. On success they become the
            // accepted snapshot.
            case R.id.tv_senddata_confirm:
                sendDatadialog.dismiss();
                sendVirtualWallData(MapView900.vtInfoList, 1);
                break;
            case R.id.tv_addvir_cancel:
                addVirdialog.dismiss();
                break;
            case R.id.tv_addvir_confirm:
                addVirdialog.dismiss();
                im_virtual.setImageResource(R.drawable.virtualwall);
                isAddVir = true;
                break;
            case R.id.tv_entedtcancel:
                entEdtdialog.dismiss();
                break;
            // Confirming entry sends mode 0x07 through the shared work-mode message; the reply
            // switches the screen into edit mode.
            case R.id.tv_entedtconfirm:
                entEdtdialog.dismiss();
                msg_workMode.setContent(new byte[]{0x07});
                sendToDevice_WorkStatus(msg_workMode, physicalDeviceId);
                break;
        }
    }


    /**
     * Packs the wall list on a new thread and passes the packet to
     * sendToDeviceWithOptionVirAndFbdData, which runs the tag's success step.
     */
    private void sendVirtualWallData(final ArrayList<VirTualInfo> virInfo, final int tag) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The 82-byte packet holds a two-byte header (0x01, then the wall count) followed
                // by room for ten 8-byte records. With a null or empty list every byte stays 0, so
                // a count of 0 is sent.
                byte vData[] = new byte[82];
                if (virInfo != null && virInfo.size() > 0) {
                    vData[0] = 0x01;
                    vData[1] = (byte) virInfo.size();

                    for (int i = 0; i < virInfo.size(); i++) {
                        int virData[] = virInfo.get(i).getVirData();
                        // Map coordinates go back to device coordinates as x minus 750 and 750
                        // minus y. A map point (850, 650) becomes (100, 100), the inverse of the
                        // query parsing.
                        byte x1[] = DataUtils.intToBytes(virData[0] - 750);
                        byte y1[] = DataUtils.intToBytes(1500 - virData[1] - 750);
                        byte x2[] = DataUtils.intToBytes(virData[2] - 750);
                        byte y2[] = DataUtils.intToBytes(1500 - virData[3] - 750);

                        // Record i starts at i*8+2, the same layout the query reply uses, and each
                        // value's two bytes are taken in the order intToBytes returns them.
                        vData[i * 8 + 2] = x1[0];
                        vData[i * 8 + 3] = x1[1];
                        vData[i * 8 + 4] = y1[0];
                        vData[i * 8 + 5] = y1[1];
                        vData[i * 8 + 6] = x2[0];
                        vData[i * 8 + 7] = x2[1];
                        vData[i * 8 + 8] = y2[0];
                        vData[i * 8 + 9] = y2[1];
                        MyLog.e(TAG, "virtual byte arry==:" + Integer.toHexString(x1[0]) + "," + Integer.toHexString(x1[1])
                                + "," + Integer.toHexString(y1[0]) + "," + Integer.toHexString(y1[1])
                                + "," + Integer.toHexString(x2[0]) + "," + Integer.toHexString(x2[1]) + "," + Integer.toHexString(y2[0]) + "," + Integer.toHexString(y2[1]));
                    }

                }

                ACDeviceMsg acDeviceMsg = new ACDeviceMsg(0x53, vData);
                sendToDeviceWithOptionVirAndFbdData(acDeviceMsg, physicalDeviceId, tag);

            }
        }).start();
    }


    //进入编辑模式对话框
    private void initSetVirtualDialog() {
        // Each confirmation dialog is inflated fresh, cannot be closed by an outside touch, and
        // routes both of its buttons to this activity's onClick.
        View inflate = inflater.inflate(R.layout.dialog_enter_edit, null);
        entEdtdialog = DialogUtils.showUnifyDialog(context, inflate);
        entEdtdialog.setCanceledOnTouchOutside(false);
        entEdtdialog.show();
        TextView tv_entedtcancel = (TextView) inflate.findViewById(R.id.tv_entedtcancel);
        TextView tv_entedtconfirm = (TextView) inflate.findViewById(R.id.tv_entedtconfirm);
        tv_entedtcancel.setOnClickListener(this);
        tv_entedtconfirm.setOnClickListener(this);
    }

    //保存虚拟墙数据对话框
    private void initSendVirtualDialog() {
        View inflate = inflater.inflate(R.layout.dialog_send_data, null);
        // Its confirm sends the drawn walls as a save.
        sendDatadialog = DialogUtils.showUnifyDialog(context, inflate);
        sendDatadialog.setCanceledOnTouchOutside(false);
        sendDatadialog.show();
        TextView tv_senddata_cancel = (TextView) inflate.findViewById(R.id.tv_senddata_cancel);
        TextView tv_senddata_confirm = (TextView) inflate.findViewById(R.id.tv_senddata_confirm);
        tv_senddata_cancel.setOnClickListener(this);
        tv_senddata_confirm.setOnClickListener(this);
    }

    //选择添加虚拟墙弹窗对话框
    private void initAddVirtualDialog() {
        View inflate = inflater.inflate(R.layout.dialog_addvir, null);
        // Its confirm turns on add-wall mode.
        addVirdialog = DialogUtils.showUnifyDialog(context, inflate);
        addVirdialog.setCanceledOnTouchOutside(false);
        addVirdialog.show();
        TextView tv_addvir_cancel = (TextView) inflate.findViewById(R.id.tv_addvir_cancel);
        TextView tv_addvir_confirm = (TextView) inflate.findViewById(R.id.tv_addvir_confirm);
        tv_addvir_cancel.setOnClickListener(this);
        tv_addvir_confirm.setOnClickListener(this);
    }

    private void initExitVirtualDialog() {
        View inflate = inflater.inflate(R.layout.dialog_exit_edit, null);
        // Its confirm sends the accepted snapshot back to leave edit.
        extEdtdialog = DialogUtils.showUnifyDialog(context, inflate);
        extEdtdialog.setCanceledOnTouchOutside(false);
        extEdtdialog.show();
        TextView tv_exitedit_cancel = (TextView) inflate.findViewById(R.id.tv_exitedit_cancel);
        TextView tv_exitedit_confirm = (TextView) inflate.findViewById(R.id.tv_exitedit_confirm);
        tv_exitedit_cancel.setOnClickListener(this);
        tv_exitedit_confirm.setOnClickListener(this);
    }


    private void sendToDeviceWithOptionVirAndFbdData(ACDeviceMsg acDeviceMsg, String mDukeDeviceId, final int tag) {
        // Sends the 0x53 wall packet. On success it reads the work status again, runs the tag's
        // list copy and redraws the map. On failure it shows the failure toast and reads the walls
        // again, so the map returns to what the device holds.
        AC.bindMgr().sendToDeviceWithOption(subdomain, mDukeDeviceId, acDeviceMsg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg data) {
                getWorkStatus();
                switch (tag) {
                    case SEND_DATA:
                        doSendDataSuccess();
                        break;
                    case EXIT_EDIT:
                        doExitEditSuccess();
                        // After the restore, MapView900 is told that the exit completed.
                        MapView900.sendExitEditTag(true);
                        break;
                }
                mapView.invalidate();
                MyLog.e(TAG, "send data success" + tag + "," + data.toString());
            }

            @Override
            public void error(ACException exception) {
                ToastUtils.showToast(context, getString(R.string.vir_set_failed));
                getVirtualWallInfo();
                MyLog.e(TAG, "send data failed:" + exception.toString());
            }
        });
    }

    private void doSendDataSuccess() {
        // Save success: the drawn walls become the accepted snapshot.
        addToNewListVir(MapView900.vtInfoList, sucVir_infoList);
        handler.sendEmptyMessage(SEND_VIRTUALDATA_SUCCESS);
    }

    private void doExitEditSuccess() {
        // Exit success: the drawn list is replaced by the snapshot.
        addToNewListVir(sucVir_infoList, MapView900.vtInfoList);
        handler.sendEmptyMessage(SEND_VIRTUALDATA_SUCCESS);
    }

    /**
     * Clears the destination, then adds a new VirTualInfo per source entry holding a cloned
     * coordinate array, so later edits to one list do not change the other. The two arguments must
     * be different lists, because the destination is cleared before the source is read.
     */
    private void addToNewListVir(ArrayList<VirTualInfo> fivInfoList, ArrayList<VirTualInfo> toVinInfoList) {
        toVinInfoList.clear();
        if (fivInfoList.size() == 0) {
            return;
        }
        for (int i = 0; i < fivInfoList.size(); i++) {
            int[] data = fivInfoList.get(i).getVirData();
            VirTualInfo virInfo = new VirTualInfo();
            virInfo.setVirData(data.clone());
            toVinInfoList.add(virInfo);
        }
    }

    private void clearAll() {
        // Resets tab selection and every mode flag, including the static isVirtualEdit and
        // isEditVirPause; isMaxMode is also reset and then set again by the caller.
        // isQueryVirtual, isNeedQuery, isAddVir and virual_switch are left untouched, so one-time
        // queries carry across reports.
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
        isSleeping = false;//沉睡状态
        isError = false;
        isAlongWall = false;
        isEditVirPause = false;
        isVirtualEdit = false;//编辑模式
        isTempKeyPoint = false;

    }

    /**
     * Set when a tab command goes out. It lets the stopped and failure paths re-enable the tabs
     * that clickTab disabled.
     */
    private boolean isClickTab;

    private void clickTab(int id) {
        switch (id) {
            case R.id.tab_start:
                // During a plan or along-wall run the start tab sends 0x02, shown as standby.
                // Otherwise it sends 0x06, shown as plan mode.
                if (isStart || isAlongWall) {
                    msg_workMode.setContent(new byte[]{0x02});
                } else {
                    if (!isPause) {
                        // Outside pause, a level from 1 to 6 shows the low-battery toast, but the
                        // command is still sent.
                        if (batteryCap > 0 && batteryCap <= 6) {
                            ToastUtils.showToast(context, getString(R.string.low_battery));
                        }
                    }
                    msg_workMode.setContent(new byte[]{0x06});
                }

                break;
            case R.id.tab_recharge:
                if (isRecharge) {
                    msg_workMode.setContent(new byte[]{0x02});
                } else {
                    msg_workMode.setContent(new byte[]{0x08});
                }

                break;
            case R.id.tab_keyPoint:
                // A running key-point is stopped with 0x02. A temporary key-point sends 0x06, and
                // any other state starts key-point with 0x05.
                if (isKeyPoint) {
                    msg_workMode.setContent(new byte[]{0x02});
                } else if (isTempKeyPoint) {
                    msg_workMode.setContent(new byte[]{0x06});
                } else {
                    msg_workMode.setContent(new byte[]{0x05});
                }
                break;
        }
        // All tabs stay unclickable until the 0x46 reply, a failure, or a reply after onStop
        // re-enables them, so a second tap cannot send another mode before the first is answered.
        isClickTab = true;
        setAllUnClickable();
        sendToDevice_WorkStatus(msg_workMode, physicalDeviceId);
        MyLog.e(TAG, "clickTab msg_workMode.getContent()[0] " + msg_workMode.getContent()[0]);

    }

    //电量图标：<=6 图标1，<35 图标2，<75 图标3，其余 图标4
    public void setBatteryImage(int batteryCap) {
        // A level of 6 gives battery1, 34 gives battery2 and 35 gives battery3. Negative values,
        // such as a level above 127 read as a signed byte, also fall into the first branch, and
        // the last condition is always true when reached.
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


    /**
     * Sends any command and applies the reply by its code: 0x41 is a full status reply, and 0x46
     * is the device's answer to a mode command. Any other code skips the switch and only refreshes
     * the shared icons and tabs below.
     */
    public void sendToDevice_WorkStatus(ACDeviceMsg acDeviceMsg, String physicalDeviceId) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, acDeviceMsg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg acDeviceMsg) {
                // After onStop only the tab lock is released; no view is changed.
                if (isStopped) {
                    if (isClickTab) {
                        isClickTab = false;
                        setAllClickable();
                    }
                    return;
                }
                int code = acDeviceMsg.getCode();
                byte content[];
                switch (code) {
                    case 0x41: //查询当前设备所有信息
                        content = acDeviceMsg.getContent();
                        // A null body returns before clearAll, leaving the screen as it was.
                        if (content == null) {
                            return;
                        }
                        clearAll();
                        // getChargePosition reads indices 16 to 19, so this reply must carry at
                        // least 20 bytes.
                        getChargePosition(content);

                        // Masking with 0xff keeps error codes above 127 positive.
                        int error_info = content[8] & 0xff;
                        MyLog.e(TAG, "sendToDevice_WorkStatus 查询设备状态 success " + content[0] + "byte.length:" + content.length);
                        if (error_info != 0) {
                            isError = true;
                            if (popWnd_error != null && !popWnd_error.isShowing()) {
                                showErrorPopup(error_info);
                            }
                        } else {
                            if (popWnd_error != null && popWnd_error.isShowing()) {
                                popWnd_error.dismiss();
                            }
                        }

                        // Mode codes match the property receiver's work_pattern, plus 0x0e, which
                        // shows the update text and opens OtaUpdateActivity_790. Unlisted codes
                        // leave every mode flag cleared.
                        byte workPattern = content[0];
                        if (workPattern == 0x00) {
                            tv_state.setText(getString(R.string.map_aty_offline));
                        } else if (workPattern == 0x01) {
                            if (isError) {
                                tv_state.setText(getString(R.string.map_aty_device_error));
                            } else {
                                tv_state.setText(getString(R.string.map_aty_sleep));
                            }
                            isSleeping = true;
                            isEditVirPause = true;
                        } else if (workPattern == 0x02) {
                            if (isError) {
                                tv_state.setText(getString(R.string.map_aty_device_error));
                            } else {
                                tv_state.setText(getString(R.string.map_aty_standby_mode));
                            }
                            isStandBy = true;
                            isEditVirPause = true;
                        } else if (workPattern == 0x04) {
                            tv_state.setText(getString(R.string.map_aty_alongwall));
                            isAlongWall = true;
                            isEditVirPause = true;

                        } else if (workPattern == 0x05) {
                            isKeyPoint = true;
                            tv_state.setText(getString(R.string.map_aty_keyPoint_mode));
                        } else if (workPattern == 0x06) {
                            isStart = true;
                            tv_state.setText(getString(R.string.map_aty_plan_mode));
                        } else if (workPattern == 0x07) { //编辑模式

                            // Here the edit text comes from initEditZoom, which sets tv_state
                            // itself.
                            initEditZoom();
                            isVirtualEdit = true;
                            isEditVirPause = true;
                            isNeedQuery = true;

                        } else if (workPattern == 0x08) {
                            isRecharge = true;
                            tv_state.setText(getString(R.string.map_aty_recharge_mode));
                        } else if (workPattern == 0x09) {//充电座充电
                            tv_state.setText(getString(R.string.map_aty_charge));
                            isCharging_cdz = true;
                            isEditVirPause = true;
                        } else if (workPattern == 0x0a) {
                            tv_state.setText(getString(R.string.map_aty_remote));
                            isRemote = true;
                        } else if (workPattern == 0x0b) {
                            tv_state.setText(getString(R.string.map_aty_charge));
                            isCharging_spq = true;
                            isEditVirPause = true;
                        } else if (workPattern == 0x0c) {//暂停
                            tv_state.setText(getString(R.string.map_aty_pause));
                            isPause = true;
                            isEditVirPause = true;
                        } else if (workPattern == 0x0d) {//临时定点
                            isTempKeyPoint = true;
                            tv_state.setText(getString(R.string.map_aty_temp_focus));
                        } else if (workPattern == 0x0e) {
                            tv_state.setText(R.string.map_aty_update);
                            Intent intentUpdate = new Intent(MapActivity_900.this, OtaUpdateActivity_790.class);
                            startActivity(intentUpdate);
                        }

                        // A clock byte of 1 shows the open clock icon and 0 shows the gray one;
                        // any other value keeps the current icon.
                        byte clock = content[1];
                        if (clock == 0x00) {
                            im_clock.setImageResource(R.drawable.clock_gray);
                        } else if (clock == 0x01) {
                            im_clock.setImageResource(R.drawable.colck_open);
                        }
                        SpUtils.saveInt(context, physicalDeviceId + "mopForce", content[4]);
                        isMaxMode = (content[3] == 0x01);
                        // This local byte shadows the batteryCap field, so the field keeps the
                        // value from the last property report while this reply drives the icon and
                        // the stored level.
                        byte batteryCap = content[5];
                        virual_switch = content[7];
                        MyLog.e(TAG, "sendToDevice_WorkStatus beep batteryCap:<->" + virual_switch + "," + batteryCap + "," + isQueryVirtual);

                        // As in the property receiver, the wall query runs once per arming while
                        // the switch is 1.
                        if (virual_switch == 1) {
                            if (isQueryVirtual) {
                                getVirtualWallInfo();
                                isQueryVirtual = false;
                            }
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
                        // The control popup receives the raw mode byte, the same kind of value the
                        // receiver passes as workPattern.
                        popWnd_control.setCurStatus(workPattern);
                        break;
                    case 0x46:
                        content = acDeviceMsg.getContent();
                        // The mode reply must carry exactly one byte; otherwise the method returns
                        // before setAllClickable and the tabs stay as clickTab left them.
                        if (content == null || content.length != 1) {
                            return;
                        }
                        clearAll();
                        int work_mode = content[0];
                        MyLog.e(TAG, "sendToDevice_WorkStatus  下发工作模式  success " + work_mode);
                        if (work_mode == 0x02) {
                            tv_state.setText(getString(R.string.map_aty_standby_mode));
                            isStandBy = true;
                        } else if (work_mode == 0x04) {
                            tv_state.setText(getString(R.string.map_aty_alongwall));
                            isAlongWall = true;
                        } else if (work_mode == 0x05) {
                            tv_state.setText(getString(R.string.map_aty_keyPoint_mode));
                            isKeyPoint = true;
                        } else if (work_mode == 0x06) {
                            tv_state.setText(getString(R.string.map_aty_plan_mode));
                            isStart = true;
                        } else if (work_mode == 0x07) {
                            initEditZoom();
                            isVirtualEdit = true;
                            isEditVirPause = true;
                            isNeedQuery = true;
                        } else if (work_mode == 0x08) {//回充
                            tv_state.setText(getString(R.string.map_aty_recharge_mode));
                            isRecharge = true;
                        } else if (work_mode == 0x09) {
                            tv_state.setText(getString(R.string.map_aty_charge));
                            isCharging_cdz = true;
                            // Reaching seat charging in reply to a command also shows the charging
                            // toast.
                            ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                        } else if (work_mode == 0x0a) {
                            tv_state.setText(getString(R.string.map_aty_remote));
                            isRemote = true;
                        } else if (work_mode == 0x0c) {
                            tv_state.setText(getString(R.string.map_aty_pause));
                            isPause = true;
                        } else if (work_mode == 0x0d) {
                            isTempKeyPoint = true;
                            tv_state.setText(getString(R.string.map_aty_temp_focus));
                        }
                        popWnd_control.setCurStatus(work_mode);
                        // Tabs are re-enabled only after a valid mode reply has been applied.
                        setAllClickable();
                        break;
                }
                // Both reply codes end here, redrawing the edit buttons, tabs and icons from the
                // flags just set.
                if (isVirtualEdit) {
                    showVirtualEdit();
                } else {
                    hideVirtualEdit();
                }

                initStates();

                if (!isVirtualEdit && virual_switch == 1) {
                    setVirtualWallStatus(true);
                } else {
                    setVirtualWallStatus(false);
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

    public void initStates() {
        // The net result is stop text only for plan or along-wall runs outside standby, and start
        // text in every other state.
        tv_start.setText((isStart || isAlongWall) ? getString(R.string.map_aty_stop_clean) : getString(R.string.map_aty_start_clean));
        if (isStandBy) {
            tv_start.setText(getString(R.string.map_aty_start_clean));
        } else {
            if (isStart || isAlongWall) {
                tv_start.setText(getString(R.string.map_aty_stop_clean));
            }
        }
        image_start.setSelected((isStart ||isAlongWall));
        tv_start.setSelected((isStart||isAlongWall));
        image_recharge.setSelected(isRecharge);
        tv_recharge.setSelected(isRecharge);
        image_keyPoint.setSelected((isKeyPoint || isTempKeyPoint));
        tv_keyPoint.setSelected((isKeyPoint || isTempKeyPoint));

        // Area and time appear only during plan, edit or pause; otherwise the dashes are shown.
        if (isStart || isVirtualEdit || isPause) {
            setAreaAndTime();
        } else {
            setAreaAndTimeEmpty();
        }
    }

    public void showMap() {
        // Hides the animation view and shows the map container.
        image_gif.setVisibility(View.GONE);
        rl_map.setVisibility(View.VISIBLE);
    }

    //故障弹出框
    private void showErrorPopup(int errorCode) {
        // Rebuilds the content view for each error and shows the popup full width below
        // anchorView, with a transparent background and no focus, so the screen underneath stays
        // usable.
        View view = LayoutInflater.from(context).inflate(R.layout.popup_error, null);
        initErrorPopup(errorCode, view);
        popWnd_error.setBackgroundDrawable(new ColorDrawable(0));
        popWnd_error.setContentView(view);
        popWnd_error.setOutsideTouchable(false);
        popWnd_error.setFocusable(false);
        popWnd_error.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popWnd_error.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popWnd_error.showAsDropDown(anchorView);
    }

    public void initErrorPopup(int errorCode, View view) {
        TextView tv_error = (TextView) view.findViewById(R.id.tv_error);
        ImageView iv_delete = (ImageView) view.findViewById(R.id.image_delete);
        // DeviceUtils fills the text for the code, and the delete icon only dismisses the popup;
        // the next error report shows it again.
        DeviceUtils.setErroeText(context, errorCode, tv_error);
        iv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popWnd_error != null) {
                    popWnd_error.dismiss();
                }
            }
        });
    }

    public void setControlStatus(boolean isClick) {
        // Icon and clickability change together, so a gray icon also ignores taps.
        im_control.setImageResource(isClick ? R.drawable.remote : R.drawable.remote_gray);
        im_control.setClickable(isClick);
    }

    public void setAlongWallStatus(boolean isClick) {
        im_along.setImageResource(isClick ? R.drawable.along_wall : R.drawable.along_wall_disable);
        im_along.setClickable(isClick);
    }

    public void setVirtualWallStatus(boolean isClick) {
        im_edit.setImageResource(isClick ? R.drawable.edit : R.drawable.edit_gray);
        im_edit.setClickable(isClick);
    }

    public void setControlAndAlongWallStatus() {
        // Control is enabled only in standby or remote, and along-wall only in standby, when none
        // of the blocking flags is set. In states with no blocking flag and neither of those, such
        // as offline, edit or temporary key-point, both icons keep their current look.
        if (isError || isRecharge || isKeyPoint || isStart || isAlongWall || isSleeping || isCharging_cdz || isCharging_spq || isPause) {

            setControlStatus(false);
        } else {
            if (isStandBy || isRemote) {
                setControlStatus(true);
            }
        }

        if (isError || isRecharge || isKeyPoint || isStart || isAlongWall || isRemote || isSleeping || isCharging_cdz || isCharging_spq || isPause) {

            setAlongWallStatus(false);
        } else {
            if (isStandBy) {
                setAlongWallStatus(true);
            }
        }
    }

    public void setAllClickable() {
        // Re-enables the three mode tabs that setAllUnClickable locked.
        tab_start.setClickable(true);
        tab_keyPoint.setClickable(true);
        tab_recharge.setClickable(true);
    }

    public void setAllUnClickable() {
        tab_start.setClickable(false);
        tab_keyPoint.setClickable(false);
        tab_recharge.setClickable(false);
    }

    public void hidePopControl() {
        // Closes the control popup once a plan, key-point or recharge run is reported.
        if ((isStart || isKeyPoint || isRecharge)) {
            if (popWnd_control != null && popWnd_control.isShowing()) {
                popWnd_control.dismiss();
            }
        }
    }

    //显示虚拟墙编辑按钮
    public void showVirtualEdit() {
        // The four bottom edit buttons are shown only while the device reports edit mode.
        im_virtual.setVisibility(View.VISIBLE);
        im_forbidden.setVisibility(View.VISIBLE);
        im_clear.setVisibility(View.VISIBLE);
        im_save.setVisibility(View.VISIBLE);
    }

    public void hideVirtualEdit() {
        // Hiding uses GONE, so the buttons take no layout space outside edit mode.
        im_virtual.setVisibility(View.GONE);
        im_forbidden.setVisibility(View.GONE);
        im_clear.setVisibility(View.GONE);
        im_save.setVisibility(View.GONE);
    }

    private void setAreaAndTimeEmpty() {
        // A dash pair marks area and time as unavailable.
        tv_area.setText("——");
        tv_time.setText("——");
    }

    private void setAreaAndTime() {
        // Both values at 0 show dashes. Otherwise an area of 1250 shows 12.5㎡ and a time of 185
        // shows 3min, since the time uses integer division.
        if (area == 0 && time == 0) {
            setAreaAndTimeEmpty();
        } else {
            tv_area.setText(((double) area / 100) + "㎡");
            tv_time.setText((time / 60) + "min");
        }
    }


    private void getChargePosition(byte raw[]) {
        // 充电座坐标：索引16-17为x，18-19为y，换算为地图坐标
        int x16 = DataUtils.bytesToInt(new byte[]{raw[16], raw[17]}, 0);//x坐标在raw中占索引值16-17
        int y18 = DataUtils.bytesToInt(new byte[]{raw[18], raw[19]}, 0);//y坐标在raw中占索引值18-19
        x16 += 750;
        y18 = 1500 - (y18 + 750);
        chPoint.set(x16, y18);
        MyLog.e(TAG, "getChargePosition==:" + x16 + "," + y18);
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes a visible error popup; the next one leaves the screen.
        if (popWnd_error != null && popWnd_error.isShowing()) {
            popWnd_error.dismiss();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Stops reports from updating views, and removes the error popup so it does not outlive
        // the visible screen.
        isStopped = true;
        if (popWnd_error != null && popWnd_error.isShowing()) {
            popWnd_error.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from EventBus only if registered, so getEvent is not delivered to a
        // destroyed activity.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }


}
