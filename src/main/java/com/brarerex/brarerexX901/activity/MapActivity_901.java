/*
 * Drives the robot map screen: on resume it asks the device for a status block and subscribes to
 * pushed property updates, and either source resets the state flags with clearAll and then sets
 * the flags, status label, battery and clock icons, charger and robot positions and room
 * highlights on a MapView901. Tab, button and dialog clicks send one-byte work-mode commands (code
 * 70) or an edit request (code 90) through sendToDevice_WorkStatus, and its reply handler updates
 * the same flags. Map grids and room names come from cloud service calls, some of them started by
 * EventBus events that carry the current map id. While a tab command is pending the three tabs are
 * disabled, and the reply, the error callback or a dialog cancel enables them again.
 */
package com.brarerex.brarerexX901.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.badoo.mobile.util.WeakHandler;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.db.MyErrorHelper;
import com.brarerex.brarerexX901.entity.DevicePropertyInfo_;
import com.brarerex.brarerexX901.entity.GetMapidMap;
import com.brarerex.brarerexX901.entity.Point;
import com.brarerex.brarerexX901.entity.PropertyInfo;
import com.brarerex.brarerexX901.entity.RoomNameInfo;
import com.brarerex.brarerexX901.entity.TimeAreaInfo;
import com.brarerex.brarerexX901.ui.MapView901;
import com.brarerex.brarerexX901.ui.PopupWindowWithMask;
import com.brarerex.brarerexX901.utils.DataUtils;
import com.brarerex.brarerexX901.utils.DeviceUtils;
import com.brarerex.brarerexX901.utils.DialogUtils;
import com.brarerex.brarerexX901.utils.DisplayUtil;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.SpUtils;
import com.brarerex.brarerexX901.utils.TimeUtil;
import com.brarerex.brarerexX901.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the click listener for the tabs, the side icons and the edit-menu rows, so a
 * single onClick dispatches on view id.
 */
public class MapActivity_901 extends BaseActivity implements View.OnClickListener {
    private final String TAG = MapActivity_901.class.getSimpleName();
    private final int TAG_FVM = 1;//虚拟墙或禁区
    private final int TAG_PAT = 2;//分区
    private final int TAG_WHG = 3;//向往之地

    /**
     * TAG_MAG and VIRFBD share the value 4 but go into different variables: TAG_MAG is only
     * compared with the tag given to sendMapEditMode, while VIRFBD is stored in queryType and
     * passed as the flag of showSaveMapTipsDialog, so the two never meet in one comparison.
     */
    private final int TAG_MAG = 4;//开启地图管理
    private final int VIRFBD = 4;//虚拟墙与禁区查询
    /**
     * Message.what value that the handler below turns into isAutoScale = true.
     */
    public static final int START_AUTO_SCALE = 1;//打开自动缩放标志位

    private ImageView image_gif, image_battery, image_clock, im_edit,image_control, image_along, image_setting, image_back, image_start, image_recharge, image_keyPoint;
    private TextView tv_state, tv_state_, tv_area, tv_area_, tv_time, tv_time_, tv_start, tv_keyPoint, tv_recharge, tv_explore;
    private RelativeLayout tab_start, tab_recharge, tab_keyPoint, rl_map;

    private PopupWindowWithMask popWnd_control;
    private PopupWindow popWnd_error;
    private LayoutInflater inflater;

    private LinearLayout.LayoutParams params;
    private MapView901 cvView;
    /**
     * acDeviceMsg is reused for the status query (code 65) and the edit request (code 90), so each
     * sender sets both code and content; msg_workMode keeps code 70 from getDeviceInfo and callers
     * only swap its single content byte.
     */
    private ACDeviceMsg acDeviceMsg, msg_workMode;
    private Gson gson;
    private ACDeviceDataMgr.PropertyReceiver myPropertyReceiver;

    private String subdomain, physicalDeviceId;
    private long deviceId;
    private Context context;
    /**
     * Charger and robot positions in map-view pixels on a grid centred at 750. This class only
     * assigns them in initView and afterwards changes them in place with set.
     */
    public static Point chPoint,hsPoint;
    private int batteryCap;

    /**
     * One flag per device state. clearAll resets all of them except isClickTab and isStopped
     * before a new state is applied, so right after a status update only the flags of the reported
     * mode, plus isError, are set.
     */
    private boolean isTempKeyPoint, isAlongWall, isExplore, isError, isStandBy,
            isRecharge, isKeyPoint, isStart, isPause, isRemote, isMaxMode, isSleeping, isCharging_cdz,
            isCharging_spq, isSleeping_cdz, isClickTab, isStopped;

    private RelativeLayout relativeLayout;
    /**
     * isPauseGetSlam is set for the sleep, standby, charging, edit and along-wall modes and
     * cleared by clearAll; sendMapEditMode sets it and isVirtualEdit without a clearAll.
     */
    public static boolean isVirtualEdit,isAutoScale, isPauseGetSlam;
    /**
     * editTag remembers which edit screen sendMapEditMode was asked for, so the code-90 reply can
     * pass it on; queryType remembers which edit-menu row started getDeviceProperty(2); curMapid
     * is the current map id decoded from map_save.
     */
    private int editTag, queryType, curMapid;
    /**
     * Room names keyed by room id, rebuilt on each successful getRoomInfo reply and handed to
     * MapView901.
     */
    private HashMap<Integer, RoomNameInfo> nameList;
    private RelativeLayout rl_manage, rl_vir_fbd, rl_patition, rl_wherego;

    /**
     * Last map grid decoded in getRecordMap; it is kept across replies, so a record without
     * clean_slam passes the previous grid to the view again.
     */
    private byte[] slamBytes;

    private View anchorView;
    /**
     * area and time come from TimeAreaInfo events; setAreaAndTime divides area by 100 for square
     * metres and time by 60 for minutes. workMode is the last reported mode code. virual_switch
     * holds the light_mode property or status byte 7 and decides whether the virtual wall row
     * checks the map before editing.
     */
    private int area, time, workMode, virual_switch;
    private LinearLayout line_state;
    public static ArrayList<String> pointStrList;
    public static ArrayList<Integer> pointList;
    private ArrayList<Integer> rmidList;
    Dialog alertDialog;
    private Dialog selectDialog, tipsDialog, saveMaptips, enterEdit;
    /**
     * isThreeMap is true when map_save decodes to 16 bytes, that is the current id plus three
     * saved ids; noHistoryMap is true when the current id is 0 or is not among the saved ids.
     * checkRoomid(2) sets both, and the start-clean dialogs read them.
     */
    private boolean isThreeMap,noHistoryMap;

    /**
     * Passed to MapView901 in initView. Returning false lets Handler's own handleMessage see the
     * message as well.
     */
    private WeakHandler handler = new WeakHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == START_AUTO_SCALE) {
                isAutoScale = true;
            }
            return false;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getDeviceInfo must run before initView because initView reads context and deviceId for
        // the inflater and the map view. setListener must follow initView, because the control,
        // along-wall, clock and edit icons are only assigned in initZoom. The EventBus
        // registration is undone in onDestroy.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        EventBus.getDefault().register(this);
        getDeviceInfo();
        initView();
        setListener();
        getDeviceType();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isStopped is cleared first so that the reply to getWorkStatus and pushed properties
        // update the screen again. initPropertyReceiver has to build the receiver before
        // registerPropertyReceiver, whose subscribe callback registers whatever myPropertyReceiver
        // holds at that time; onPause unregisters it.
        isStopped = false;
        //每次进入地图都识别当前地图状态并作出对应界面
        //请求一次改地图数据
        getWorkStatus();
        //注册属性接收器
        initPropertyReceiver();
        registerPropertyReceiver();

        getRecordMap(Integer.parseInt("5f0bc6b6", 16), 0);
    }

    /**
     * Reads device_type from the property table and stores it under "devType" plus the physical
     * id; a status reply (code 65) overwrites the same key from byte 9. A failed fetch is ignored.
     */
    private void getDeviceType() {
        AC.deviceDataMgr().fetchCurrentProperty(subdomain, deviceId, new PayloadCallback<String>() {

            @Override
            public void success(String v) {
                DevicePropertyInfo_ propertyInfo = gson.fromJson(v, DevicePropertyInfo_.class);
                int device_type = propertyInfo.getDevice_type();
                SpUtils.saveInt(context, "devType" + physicalDeviceId, device_type);
            }

            @Override
            public void error(ACException e) {
            }
        });
    }

    /**
     * Asks the cloud service for one map's room info. room_info is a JSON object keyed by room id,
     * and each value holds roomname and an optional namecoordinate pair; for example
     * {"11":{"roomname":"A","namecoordinate":[300,420]}} gives entry 11 with coordinates
     * {300,420}. Keys must parse as integers.
     */
    private void getRooNameInfo(int mapid) {
        ACMsg acMsg = new ACMsg();
        acMsg.setName("getRoomInfo");
        acMsg.put("device_id", deviceId);
        acMsg.put("map_id", mapid);
        AC.sendToService("", DeviceUtils.getServiceName(subdomain), 1, acMsg, new PayloadCallback<ACMsg>() {
            @Override
            public void success(ACMsg msg) {
                // nameList is emptied on every successful reply, including one with no data.
                nameList.clear();
                MyLog.e(TAG, "getPatitionName success:" + msg);
                ArrayList objectArrayList = (ArrayList) msg.get("data");
                if (objectArrayList != null && objectArrayList.size() > 0) {
                    String room_info = ((ACObject) objectArrayList.get(0)).getString("room_info");
                    if (!TextUtils.isEmpty(room_info)) {
                        try {
                            JSONObject jsonObject = new JSONObject(room_info);
                            Iterator<String> iterator = jsonObject.keys();
                            while (iterator.hasNext()) {  //看该游标有没有下一个接点
                                String key = iterator.next();
                                JSONObject junJom = (JSONObject) jsonObject.get(key);
                                String roomname = junJom.getString("roomname");
                                JSONArray jsonArray = junJom.optJSONArray("namecoordinate");

                                RoomNameInfo roomNameInfo = new RoomNameInfo();
                                roomNameInfo.setRoomname(roomname);
                                // Only the first two numbers of namecoordinate are read; an absent
                                // or empty array is stored as a zero-length int array.
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    roomNameInfo.setNamecoordinate(new int[]{jsonArray.getInt(0), jsonArray.getInt(1)});
                                } else {
                                    roomNameInfo.setNamecoordinate(new int[0]);
                                }

                                nameList.put(Integer.valueOf(key), roomNameInfo);
                                MyLog.e(TAG, "getPatitionName success data:" + key + "," + roomname + "," + nameList.size());
                            }

                            // The whole map goes to the view class through its static setter, and
                            // invalidate forces a redraw with the new labels.
                            MapView901.setRoomName(nameList);
                            cvView.invalidate();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "getPatitionName error:" + e.toString());
            }
        });
    }

    /**
     * Builds the listener for pushed property updates. After onStop the updates are ignored.
     * Otherwise each update resets the flags, handles the error code and lets work_pattern choose
     * one state flag and label, then refreshes the battery, tabs, positions, room highlights and
     * side buttons.
     */
    public void initPropertyReceiver() {
        myPropertyReceiver = new ACDeviceDataMgr.PropertyReceiver() {
            @Override
            public void onPropertyReceive(String s, long l, String pay) {
                //订阅的设备属性回调
                if (!isStopped) {
                    MyLog.e(TAG, "dsdfdfs:" + pay);
                    PropertyInfo propertyInfo = gson.fromJson(pay, PropertyInfo.class);
                    if (propertyInfo != null) {
                        // clearAll must come before the switch: the switch only sets flags, so
                        // without the reset a previous state such as isStart would stay true next
                        // to the new one.
                        clearAll();
                        int info = propertyInfo.getError_info();
                        // dealwithError runs after clearAll, which clears isError, and before the
                        // switch, because the sleep (1) and standby (2) cases read isError to
                        // choose between the error label and their own label.
                        dealwithError(info);

                        int info_ = propertyInfo.getWork_pattern();
                        workMode = info_;
                        cvView.setWorkMode(workMode);
                        MyLog.e(TAG, "initPropertyReceiver==:" + info_ + "," + info);
                        // Work-pattern codes are the same numbers as status byte 0 and the code-70
                        // reply. A code not listed here sets no state flag and keeps the previous
                        // label.
                        switch (info_) {
                            case 12:
                                //暂停
                                tv_state.setText(getString(R.string.map_aty_pause));
                                isPause = true;
                                break;
                            case 10:
                                //遥控模式
                                tv_state.setText(getString(R.string.map_aty_remotecontrol));
                                isRemote = true;
                                break;
                            case 5:
                                //重点清扫
                                isKeyPoint = true;
                                tv_state.setText(getString(R.string.map_aty_keyPoint_mode));
                                break;
                            case 13:
                                //临时重点
                                isTempKeyPoint = true;
                                tv_state.setText(getString(R.string.map_aty_temp_focus));
                                break;
                            case 6:
                                //规划清扫
                                tv_state.setText(getString(R.string.map_aty_plan_mode));

                                isStart = true;
                                MyLog.e(TAG, "is clear map initPropertyReceiver:" + isStart);
                                break;
                            case 8:
                                //尝试充电
                                tv_state.setText(getString(R.string.map_aty_recharge_mode));
                                isRecharge = true;
                                break;

                            case 9:
                                //充电中
                                tv_state.setText(getString(R.string.map_aty_charge));
                                isCharging_cdz = true;
                                isPauseGetSlam = true;
                                break;
                            case 2:
                                //待命
                                isStandBy = true;
                                isPauseGetSlam = true;
                                if (isError) {
                                    tv_state.setText(getString(R.string.map_aty_device_error));
                                } else {
                                    tv_state.setText(getString(R.string.map_aty_standby_mode));
                                }
                                break;
                            case 1:
                                //休眠
                                isSleeping = true;
                                isPauseGetSlam = true;
                                if (isError) {
                                    tv_state.setText(getString(R.string.map_aty_device_error));
                                } else {
                                    tv_state.setText(getString(R.string.map_aty_sleep));
                                }
                                break;
                            // Unlike code 9, isCharging_spq also makes the start tab show the
                            // charging toast, and it does not count as an idle state for the map
                            // manager or for the partition and destination menus.
                            case 11:
                                //充电中
                                tv_state.setText(getString(R.string.map_aty_charge));
                                isCharging_spq = true;
                                isPauseGetSlam = true;
                                break;
                            case 17:
                                //休眠
                                isSleeping_cdz = true;
                                isPauseGetSlam = true;
                                tv_state.setText(getString(R.string.map_aty_sleep));
                                break;
                            case 18:
                                //休眠
                                isSleeping = true;
                                isPauseGetSlam = true;
                                tv_state.setText(getString(R.string.map_aty_sleep));
                                break;
                            case 0:
                                //离线
                                tv_state.setText(getString(R.string.map_aty_offline));
                                break;
                            case 7:
                                tv_state.setText(getString(R.string.map_aty_edit));
                                isVirtualEdit = true;
                                isPauseGetSlam = true;
                                break;
                            case 4:
                                tv_state.setText(getString(R.string.map_aty_alongwall));
                                isAlongWall = true;
                                isPauseGetSlam = true;
                                break;
                            // Codes 15 and 19 both show the explore label; initStates additionally
                            // shows the red explore text only for 19.
                            case 15:
                            case 19:
                                tv_state.setText(getString(R.string.map_aty_explore));
                                isExplore = true;
                                break;
                        }
                        // While charging, a level of 98 or more shows the full icon, so 97 still
                        // shows the charging icon; otherwise DisplayUtil chooses the icon.
                        // batteryCap also feeds the low-battery warning in sendToClean.
                        batteryCap = propertyInfo.getBattery_level();
                        virual_switch = propertyInfo.getLight_mode();

                        if (isCharging_cdz || isCharging_spq) {
                            if (batteryCap >= 98) {
                                image_battery.setImageResource(R.drawable.charge_full);
                            } else {
                                image_battery.setImageResource(R.drawable.charging);
                            }
                        } else {
                            setBatteryImage(batteryCap);
                        }
                        // initStates reads the flags the switch just set, so it must come after
                        // it.
                        initStates(info_);
                        long charge_position = propertyInfo.getCharger_position();
                        long host_position = propertyInfo.getRobot_position();
                        // Both values are packed positions; getChargePst unpacks them into chPoint
                        // and hsPoint.
                        getChargePst(charge_position,host_position);
                        // typeFrom 0 fetches the property table only to refresh the two positions
                        // again, then returns.
                        getDeviceProperty(0);
                        // typeFrom 1 only updates room highlighting from target_room_id and skips
                        // the map checks that start a clean.
                        checkRoomid(1);
                        popWnd_control.setCurStatus(info_);
                        // The side buttons are only re-evaluated while the control panel is
                        // closed, since opening the panel greys them and its dismiss listener
                        // restores them.
                        if (popWnd_control != null && !popWnd_control.isShowing()) {
                            setControlAndAlongWallStatus();
                        }
                        // Closes the control panel once a clean, key point clean or recharge is
                        // reported.
                        hidePopControl();
                    }
                }
            }
        };
    }

    /**
     * Each position is a 32-bit value: the high 16 bits, sign-extended by >>, plus 750 become the
     * horizontal coordinate, and 750 minus the low 16 bits read as a signed short become the
     * vertical one. For example 0x0010FFF6 gives 16 and -10, so the point is set to (766, 760). A
     * point is left unchanged when either raw half has a magnitude of 1500 or more. The long is
     * narrowed to int first, so only its low 32 bits count.
     */
    private void getChargePst(long charge_position,long host_position) {

        int i_d = (int) charge_position;
        int y = i_d >> 16;
        short x = (short) i_d;
        if(Math.abs(y) < 1500 && Math.abs(x) < 1500) {
            chPoint.set(y + 750, 750 - x);
        }
        int i_h = (int) host_position;
        int xh = i_h >> 16;
        short yh = (short) i_h;
        if(Math.abs(xh) < 1500 && Math.abs(yh) < 1500) {
            hsPoint.set(xh + 750, 750 - yh);
        }
        MyLog.e(TAG, "getChargePst charge and host 订阅监听:" + (y + 750) + "," + (750 - x) + "<->" + (xh + 750) + "," + (750 - yh)
                + "," + charge_position + "," + host_position + ",");
    }
    /**
     * Same unpacking and bounds check as getChargePst, used for positions fetched from the
     * property table; only the log label differs.
     */
    private void getChargePst_(long charge_position,long host_position) {
        int i_d = (int) charge_position;
        int y = i_d >> 16;
        short x = (short) i_d;
        if(Math.abs(y) < 1500 && Math.abs(x) < 1500) {
            chPoint.set(y + 750, 750 - x);
        }
        int i_h = (int) host_position;
        int xh = i_h >> 16;
        short yh = (short) i_h;
        if(Math.abs(xh) < 1500 && Math.abs(yh) < 1500) {
            hsPoint.set(xh + 750, 750 - yh);
        }
        MyLog.e(TAG, "getChargePst charge and host 属性表获取:" + (y + 750) + "," + (750 - x) + "<->" + (xh + 750) + "," + (750 - yh)
                + "," + charge_position + "," + host_position + ",");
    }

    /**
     * The receiver is registered only after the subscription succeeds; a failed subscription is
     * ignored, so no pushed updates arrive until the next onResume tries again.
     */
    private void registerPropertyReceiver() {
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


    /**
     * Status query code 65 with a single zero byte; the reply is handled in
     * sendToDevice_WorkStatus under case 65 and carries the full status block.
     */
    private void getWorkStatus() {
        acDeviceMsg.setCode(65);
        acDeviceMsg.setContent(new byte[]{0x00});
        sendToDevice_WorkStatus(acDeviceMsg, physicalDeviceId);
    }

    /**
     * Reads the device identifiers saved in preferences and prepares the work-mode message; its
     * code stays 70 and each command only replaces the content.
     */
    private void getDeviceInfo() {
        context = this;
        physicalDeviceId = SpUtils.getSpString(context, "physicalDeviceId");
        subdomain = SpUtils.getSpString(context, "subdomain");
        deviceId = SpUtils.getLong(context, "deviceId");

        msg_workMode = new ACDeviceMsg();
        msg_workMode.setCode(70);
    }

    /**
     * Area and time are stored from every event but shown only while cleaning, editing or paused;
     * in other states the screen keeps the dashes set by initStates.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getEvent(TimeAreaInfo timeAreaInfo) {
        area = timeAreaInfo.getArea();
        time = timeAreaInfo.getTime();
        if (isStart || isVirtualEdit || isPause) {
            setAreaAndTime();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMapid(GetMapidMap getMapidMap) {
        // map_id is Base64 text whose first four bytes form the id through DataUtils.getMapID. A
        // non-zero id reloads room names and the recorded map with type 1; zero removes the map
        // grid from the view.
        MyLog.e(TAG, "get onReceive data robot_map_id getMapid:" + getMapidMap.getS1());

        try {
            JSONObject jsonObject = new JSONObject(getMapidMap.getS1());
            String map_id = jsonObject.getString("map_id");
            if (!TextUtils.isEmpty(map_id)) {
                byte[] mapid = Base64.decode(map_id, Base64.DEFAULT);
                if (mapid != null && mapid.length > 0) {
                    int id = DataUtils.getMapID(mapid[0], mapid[1], mapid[2], mapid[3]);
                    if (id != 0) {
                        // In idle, charging or sleep states the drawn path is cleared before the
                        // new map loads.
                        if (isStandBy || isCharging_cdz || isCharging_spq || isSleeping || isSleeping_cdz) {
                            if (cvView.isHaveRoad()) {
                                cvView.clearRoad();
                            }
                        }
                        getRooNameInfo(id);
                        getRecordMap(id, 1);
                    } else {
                        cvView.clearMapidSlam();
                        cvView.invalidate();
                    }
                    MyLog.e(TAG, "jugeIsToClearMap success isclearmap==:" + mapid.length + "," + id);
                }
            }
        } catch (JSONException e) {
            MyLog.e(TAG, "JSONException e = " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 进行相关初始化
     */
    private void initView() {
        // isAutoScale and isPauseGetSlam start true, and the static points and lists are created
        // again on every activity creation.
        isAutoScale = true;
        isPauseGetSlam = true;
        pointList = new ArrayList<>();
        pointStrList = new ArrayList<>();

        chPoint = new Point();
        hsPoint = new Point();
        nameList = new HashMap<>();
        gson = new Gson();
        acDeviceMsg = new ACDeviceMsg();
        // context is only set in getDeviceInfo, so the inflater and the error popup depend on that
        // call coming first.
        inflater = LayoutInflater.from(context);
        popWnd_error = new PopupWindow(context);

        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        relativeLayout.setBackgroundColor(getResources().getColor(R.color.color_f2));
        rl_map = (RelativeLayout) findViewById(R.id.rl_map);
        image_gif = (ImageView) findViewById(R.id.image_gif);
        image_back = (ImageView) findViewById(R.id.image_back);
        image_setting = (ImageView) findViewById(R.id.image_setting);

        //左上角
        image_start = (ImageView) findViewById(R.id.image_start);
        image_recharge = (ImageView) findViewById(R.id.image_recharge);
        image_keyPoint = (ImageView) findViewById(R.id.image_key_point);

        //顶部状态
        anchorView = (View) findViewById(R.id.view_);
        line_state = (LinearLayout) findViewById(R.id.line_state);
        tv_state = (TextView) findViewById(R.id.tv_state);
        tv_state_ = (TextView) findViewById(R.id.tv_state_);
        tv_area = (TextView) findViewById(R.id.tv_area);
        tv_area_ = (TextView) findViewById(R.id.tv_area_);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_time_ = (TextView) findViewById(R.id.tv_time_);

        tv_state.setTextColor(getResources().getColor(R.color.status_color));
        tv_state_.setTextColor(getResources().getColor(R.color.status_color));
        tv_area.setTextColor(getResources().getColor(R.color.status_color));
        tv_area_.setTextColor(getResources().getColor(R.color.status_color));
        tv_time.setTextColor(getResources().getColor(R.color.status_color));
        tv_time_.setTextColor(getResources().getColor(R.color.status_color));

        tv_start = (TextView) findViewById(R.id.tv_start);
        tv_recharge = (TextView) findViewById(R.id.tv_recharge);
        tv_keyPoint = (TextView) findViewById(R.id.tv_keyPoint);

        tab_start = (RelativeLayout) findViewById(R.id.tab_start);         //清扫任务标签
        tab_recharge = (RelativeLayout) findViewById(R.id.tab_recharge);   //充电标签
        tab_keyPoint = (RelativeLayout) findViewById(R.id.tab_keyPoint);   //重点清扫标签

        // The map view gets the device identifiers and the handler defined above, then fills
        // rl_map.
        cvView = new MapView901(this, deviceId, physicalDeviceId, subdomain,handler);

        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        cvView.setLayoutParams(params);
        rl_map.addView(cvView);

        /**设置控制面板*/
        popWnd_control = new PopupWindowWithMask(context, relativeLayout, physicalDeviceId, subdomain);
        // Opening the panel greys both side buttons; on dismiss they are recomputed from the
        // current flags.
        popWnd_control.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                setControlAndAlongWallStatus();
            }
        });
        initZoom();
    }

    public void initZoom() {
        // Creates the right-side battery, clock and edit icons and the left-side control and
        // along-wall icons through DisplayUtil, with the control button starting disabled;
        // setListener relies on these fields.
        image_battery = DisplayUtil.initRightZoom(context, relativeLayout, R.id.image_battery);
        image_battery.setImageResource(R.drawable.battery4);
        image_clock = DisplayUtil.initRightZoom(context, relativeLayout, R.id.image_clock);
        image_clock.setImageResource(R.drawable.map_aty_clock_gray);

        im_edit = DisplayUtil.initRightZoom(context, relativeLayout, R.id.image_virtualwall);
        im_edit.setImageResource(R.drawable.edit);
        image_control = DisplayUtil.initLeftZoom(context, relativeLayout, R.id.image_control, R.drawable.remote_gray);
        setControlStatus(false);
        image_along = DisplayUtil.initLeftZoom(context, relativeLayout, R.id.image_along, R.drawable.along_wall_disable);
        showMap();
    }

    private void setListener() {
        image_back.setOnClickListener(this);
        image_setting.setOnClickListener(this);
        tab_start.setOnClickListener(this);
        tab_recharge.setOnClickListener(this);
        tab_keyPoint.setOnClickListener(this);
        image_control.setOnClickListener(this);
        image_along.setOnClickListener(this);
        image_clock.setOnClickListener(this);
        im_edit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The four edit-menu rows built in initSetVirtualDialog also land here, and each of them
        // first dismisses that menu.
        switch (v.getId()) {
            case R.id.image_setting:
                Intent intentSet = new Intent(context, SettingActivity_900.class);
                startActivity(intentSet);
                break;
            case R.id.image_along:
                // From standby, pause or remote control the along-wall mode 4 is requested; while
                // already along the wall, mode 2, the code reported for standby, is sent instead;
                // any other state only shows a toast.
                if (isStandBy || isPause || isRemote) {
                    msg_workMode.setContent(new byte[]{4});
                    sendToDevice_WorkStatus(msg_workMode, physicalDeviceId);
                } else {
                    if (isAlongWall) {
                        msg_workMode.setContent(new byte[]{2});
                        sendToDevice_WorkStatus(msg_workMode, physicalDeviceId);
                    } else {
                        ToastUtils.showToast(context, getString(R.string.map_aty_can_not_execute));
                    }
                }

                break;
            case R.id.image_virtualwall://虚拟墙
                initSetVirtualDialog();
                break;
            case R.id.image_control://遥控
                // Both side buttons are greyed before the panel appears; the dismiss listener from
                // initView restores them.
                if (popWnd_control != null) {

                    setControlStatus(false);
                    setAlongWallStatus(false);
                    popWnd_control.showAtLocation(relativeLayout, Gravity.CENTER, 0, 0);
                }
                break;
            case R.id.tab_start:     //清扫任务

                // Start is refused while isCharging_spq is set and during recharge or key point
                // cleaning; otherwise clickTab_ decides between stopping, resuming and a new
                // clean.
                if (isCharging_spq) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                } else {
                    if (isRecharge || isKeyPoint) {
                        ToastUtils.showToast(context, getString(R.string.map_aty_can_not_execute));
                    } else {
                        clickTab_(R.id.tab_start);
                    }
                }

                break;
            case R.id.image_back:     //返回
                // Glide.clear releases the image loaded into image_gif before the activity
                // finishes.
                if (image_gif != null) {
                    Glide.clear(image_gif);
                }
                finish();
                break;
            case R.id.tab_keyPoint:              //重点清扫标签
                // Key point cleaning is refused while charging, returning to charge, running along
                // the wall, exploring or editing.
                if (isCharging_cdz || isCharging_spq) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                } else {

                    if (isRecharge || isAlongWall || isExplore || isVirtualEdit) {
                        ToastUtils.showToast(context, getString(R.string.map_aty_can_not_execute));
                    } else {
                        clickTab(R.id.tab_keyPoint);
                    }
                }

                break;
            case R.id.tab_recharge:              //回充标签
                // Recharge is refused while charging, during key point cleaning, along the wall,
                // exploring or editing.
                if (isCharging_cdz || isCharging_spq) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                } else {
                    if (isKeyPoint || isAlongWall || isExplore || isVirtualEdit) {

                        ToastUtils.showToast(context, getString(R.string.map_aty_can_not_execute));
                    } else {
                        clickTab(R.id.tab_recharge);
                    }
                }

                break;
            case R.id.rl_manage:  //管理器

                // The map manager opens only in the isSleeping, isStandBy, isCharging_cdz or
                // isSleeping_cdz states; sendMapEditMode(TAG_MAG) passes the current map id and
                // charger position.
                enterEdit.dismiss();
                if (isSleeping || isStandBy || isCharging_cdz || isSleeping_cdz) {
                    sendMapEditMode(TAG_MAG);
                } else {
                    ToastUtils.showToast(context, getString(R.string.no_curmap));
                }
                break;
            case R.id.rl_vir_fbd:   //虚拟墙与禁区

                enterEdit.dismiss();
                // When virual_switch is 1 the device is asked for edit mode straight away;
                // otherwise getDeviceProperty(2) first checks that a current, saved map exists.
                if (virual_switch != 1) {
                    queryType = VIRFBD;
                    getDeviceProperty(2);
                } else {
                    sendMapEditMode(1);
                }
                break;
            case R.id.rl_patition: //分区

                enterEdit.dismiss();
                // Partition and destination both go through getDeviceProperty(2), which checks the
                // state and the map before MapEditActivity901 opens with tag 2 or 3.
                queryType = TAG_PAT;
                getDeviceProperty(2);
                break;
            case R.id.rl_wherego:  //向往之地
                enterEdit.dismiss();
                queryType = TAG_WHG;
                getDeviceProperty(2);
                break;
            case R.id.image_clock:  //闹钟
                Intent intent_clock = new Intent(this, ClockingActivity_901.class);
                startActivity(intent_clock);
                break;

        }
    }

    private void showTipsDialog() {
        // Shown when partition or destination editing is asked for with no current map and no
        // saved maps; touching outside does not close it, only the button does.
        View view_tipsDialog = inflater.inflate(R.layout.dialog_patition_tips, null);
        tipsDialog = DialogUtils.showTipsDialog(context, view_tipsDialog);
        tipsDialog.setCanceledOnTouchOutside(false);
        Button bnt_know = (Button) view_tipsDialog.findViewById(R.id.bnt_know);
        tipsDialog.show();
        bnt_know.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsDialog.dismiss();
            }
        });
    }

    //当前地图非历史地图，应保存至历史才可进行后续操作
    private void showSaveMapTipsDialog(int flag) {
        View view_tipsDialog = inflater.inflate(R.layout.dialog_patition_tips, null);
        saveMaptips = DialogUtils.showTipsDialog(context, view_tipsDialog);
        saveMaptips.setCanceledOnTouchOutside(false);
        Button bnt_know = (Button) view_tipsDialog.findViewById(R.id.bnt_know);
        TextView tv_tips_title = (TextView) view_tipsDialog.findViewById(R.id.tv_tips_title);
        TextView tv_tips_type = (TextView) view_tipsDialog.findViewById(R.id.tv_tips_type);
        tv_tips_title.setText(getString(R.string.save_map));
        // The VIRFBD flag selects the virtual wall wording and any other flag the general wording,
        // both under a save-map title.
        tv_tips_type.setText(getString(flag == VIRFBD ? R.string.save_map_vir : R.string.save_map_));
        saveMaptips.show();
        bnt_know.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMaptips.dismiss();

            }
        });
    }


    //地图编辑菜单：虚拟墙与禁区、分区、向往之地、地图管理
    private void initSetVirtualDialog() {
        // The menu is inflated again on each open and its row fields are overwritten, so the rows
        // routed to onClick dismiss the most recently opened menu.
        View view_virtual = inflater.inflate(R.layout.dialog_edit_menu, null);
        enterEdit = DialogUtils.showSelectDialog(context, view_virtual, 1);
        enterEdit.show();
        rl_vir_fbd = (RelativeLayout) view_virtual.findViewById(R.id.rl_vir_fbd);
        rl_patition = (RelativeLayout) view_virtual.findViewById(R.id.rl_patition);
        rl_wherego = (RelativeLayout) view_virtual.findViewById(R.id.rl_wherego);
        rl_manage = (RelativeLayout) view_virtual.findViewById(R.id.rl_manage);
        rl_vir_fbd.setOnClickListener(this);
        rl_manage.setOnClickListener(this);
        rl_patition.setOnClickListener(this);
        rl_wherego.setOnClickListener(this);
    }


    /**
     * 取消标签项的选中状态并重置所有状态标志
     */
    private void clearAll() {
        // Besides the flags, workMode goes back to 0 and the three tab icons and labels are
        // deselected; isClickTab and isStopped are left untouched.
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
        isTempKeyPoint = false;
        isSleeping = false;
        isSleeping_cdz = false;
        isRemote = false;
        isMaxMode = false;
        isError = false;
        isExplore = false;
        isAlongWall = false;
        isVirtualEdit = false;
        isPauseGetSlam = false;
        workMode = 0;
    }


    //充电，重点
    private void clickTab(int id) {

        // Each tab toggles: if its mode is active, mode 2 is sent; otherwise key point sends 6
        // while a temporary key point runs and 5 if not, and recharge sends 8. Tabs stay disabled
        // until the reply or the error callback calls setAllClickable.
        switch (id) {

            case R.id.tab_keyPoint:
                if (isKeyPoint) {
                    msg_workMode.setContent(new byte[]{2});
                } else if (isTempKeyPoint) {
                    msg_workMode.setContent(new byte[]{6});
                } else {
                    msg_workMode.setContent(new byte[]{5});
                }
                break;
            case R.id.tab_recharge:
                if (isRecharge) {
                    msg_workMode.setContent(new byte[]{2});
                } else {
                    msg_workMode.setContent(new byte[]{8});
                }
                break;
        }
        isClickTab = true;
        setAllUnClickable();
        sendToDevice_WorkStatus(msg_workMode, physicalDeviceId);
    }

    /**
     * Picks the start-tab action by state: a running clean opens the pause/stop dialog, exploring
     * asks to stop, pause resumes with mode 6, along-wall stops with mode 2, and any other state
     * checks the map through checkRoomid(2). Tabs are disabled on every path; the dialog cancels,
     * the command reply or the fetch error enable them again.
     */
    private void clickTab_(int id) {
        if (id == R.id.tab_start) {
            if (isStart) {
                showSelectDialog();

            } else if (isExplore) {
                showStopExplore();

            } else if (isPause) {
                sendToClean();
            } else if (isAlongWall) {
                msg_workMode.setContent(new byte[]{2});
                sendToDevice_WorkStatus(msg_workMode, physicalDeviceId);

            } else {
                checkRoomid(2);
            }
        }
        isClickTab = true;
        setAllUnClickable();
    }

    /**
     * Offered when the current map is not saved. New clean goes through sendToClean. Explore leads
     * to the map manager prompt when three maps are already saved, sends mode 19 only while
     * isCharging_cdz or isSleeping_cdz is set, and otherwise shows a toast and enables the tabs
     * again.
     */
    private void showExploreOrNewClean() {
        View view_clean = LayoutInflater.from(context).inflate(R.layout.layout_explore_clean_dialog, null);
        Dialog explore_clean = DialogUtils.showUnifyDialog(context, view_clean);
        explore_clean.show();
        TextView tvNewClean = (TextView) view_clean.findViewById(R.id.tv_clean);
        TextView tvExplore = (TextView) view_clean.findViewById(R.id.tv_explore);
        tvNewClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                explore_clean.dismiss();
                sendToClean();
            }
        });
        tvExplore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                explore_clean.dismiss();
                if (isThreeMap) {
                    showToMapManage();
                    return;
                }
                if (isCharging_cdz||isSleeping_cdz) {
                    msg_workMode.setContent(new byte[]{19});
                    sendToDevice_WorkStatus(msg_workMode, physicalDeviceId);

                } else {
                    ToastUtils.showToast(context, getString(R.string.set_robot_charging));
                    setAllClickable();
                }
            }
        });
        explore_clean.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setAllClickable();
            }
        });
    }

    //已存满三张地图时，提示前往地图管理器页面
    private void showToMapManage() {
        // Both buttons and a cancel enable the tabs again; confirm also opens
        // MapManageActivity901.
        View view_dialog = LayoutInflater.from(context).inflate(R.layout.layout_to_manage_dialog, null);
        Dialog dialog_manage = DialogUtils.showUnifyDialog(context, view_dialog);
        dialog_manage.show();
        TextView tvCancel = (TextView) view_dialog.findViewById(R.id.tv_dialog_cancel);
        TextView tvSure = (TextView) view_dialog.findViewById(R.id.tv_dialog_confirm);
        tvSure.setText(getString(R.string.to_delete));
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_manage.dismiss();
                setAllClickable();
            }
        });
        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_manage.dismiss();
                setAllClickable();
                Intent intent_explore = new Intent(MapActivity_901.this, MapManageActivity901.class);
                startActivity(intent_explore);
            }
        });
        dialog_manage.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setAllClickable();
            }
        });
    }

    /**
     * Confirm sends mode 2 and leaves enabling the tabs to the command reply or error; cancel
     * enables them directly.
     */
    private void showStopExplore() {
        View view_clean = LayoutInflater.from(context).inflate(R.layout.layout_explore_mode_dialog, null);
        Dialog stopExploreDialog = DialogUtils.showUnifyDialog(context, view_clean);
        stopExploreDialog.show();
        view_clean.findViewById(R.id.tv_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopExploreDialog.dismiss();
                setAllClickable();
            }
        });
        view_clean.findViewById(R.id.tv_dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopExploreDialog.dismiss();
                msg_workMode.setContent(new byte[]{2});
                sendToDevice_WorkStatus(msg_workMode, physicalDeviceId);
            }
        });
        stopExploreDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setAllClickable();
            }
        });
    }

    /**
     * 清扫前记录历史地图信息，再根据规划地图数据决策下一步操作
     */
    private void checkRoomid(int typeFrom) {

        // With target_room_id 0 the highlight paints are reset, otherwise the listed rooms are
        // recoloured by setRoomID. With typeFrom 2 it also decodes map_save, whose first four
        // bytes are the current map id and each further group of four a saved map, to choose
        // between the explore-or-clean dialog and a direct clean.
        AC.deviceDataMgr().fetchCurrentProperty(subdomain, deviceId, new PayloadCallback<String>() {
            @Override
            public void success(String v) {
                DevicePropertyInfo_ devicePropertyInfo = gson.fromJson(v, DevicePropertyInfo_.class);
                int target_room_id = devicePropertyInfo.getTarget_room_id();
                if (target_room_id == 0) {
                    // The highlight paints are only rebuilt when they already exist.
                    if (MapView901.drawHm != null) {
                        MapView901.drawHm = DisplayUtil.getdrPainthm(context);
                    }
                } else {
                    // The room id is narrowed to one byte before TimeUtil.getClockRoomID turns it
                    // into the list that setRoomID uses.
                    rmidList = TimeUtil.getClockRoomID((byte) target_room_id);
                    setRoomID();

                }
                if (typeFrom == 2) {
                    String map_save = devicePropertyInfo.getMap_save();
                    if (!TextUtils.isEmpty(map_save)) {
                        byte[] mapName = Base64.decode(map_save, Base64.DEFAULT);
                        if (mapName != null && mapName.length > 0) {
                            int id = DataUtils.getMapID(mapName[0], mapName[1], mapName[2], mapName[3]);
                            // Example: a 12-byte map_save with current id 7 and saved ids 0 and 7
                            // finds 7 at offset 8, so noHistoryMap is false and cleaning starts
                            // directly; a current id of 0 sets noHistoryMap to true.
                            if (id == 0 || (id>0&&!isSavedCurMap(mapName, id))) {
                                noHistoryMap = true;
                            } else {
                                noHistoryMap = false;
                            }
                            // 16 bytes means the current id plus three saved ids.
                            isThreeMap = (mapName.length == 16);
                            MyLog.e(TAG, "dsfasf:" + id + "," + isThreeMap + ","+isSavedCurMap(mapName,id)+","+mapName.length);
                        }
                    }
                    if (noHistoryMap) {
                        showExploreOrNewClean();
                    } else {
                        sendToClean();
                    }
                }
            }

            @Override
            public void error(ACException e) {
                // Only typeFrom 2 comes from a tab click that disabled the tabs, so only that path
                // enables them and clears isClickTab on failure.
                if (typeFrom == 2) {
                    ToastUtils.showErrorToast(context, e.getErrorCode());
                    isClickTab = false;
                    setAllClickable();
                }
            }
        });
    }

    private void sendToClean() {
        // Warns at 1 to 6 percent unless resuming from pause, but sends mode 6 in every case; for
        // example batteryCap 5 shows the toast and 0 does not.
        if (!isPause) {
            if (batteryCap > 0 && batteryCap <= 6) {
                ToastUtils.showToast(context, getString(R.string.low_battery));
            }
        }
        msg_workMode.setContent(new byte[]{6});
        sendToDevice_WorkStatus(msg_workMode, physicalDeviceId);
    }

    /**
     * 显示选择弹窗，选择清扫任务
     */
    public void showSelectDialog() {
        // Shown while a planned clean runs: pause sends mode 2 and stop sends mode 16, each
        // leaving tab enabling to the reply; cancel enables the tabs directly.
        View view_clean = LayoutInflater.from(context).inflate(R.layout.layout_select_mode_dialog, null);
        Dialog slectCleanDialog = DialogUtils.showUnifyDialog(context, view_clean);
        slectCleanDialog.show();
        view_clean.findViewById(R.id.tv_pause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slectCleanDialog.dismiss();
                msg_workMode.setContent(new byte[]{2});
                sendToDevice_WorkStatus(msg_workMode, physicalDeviceId);
            }
        });
        view_clean.findViewById(R.id.tv_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slectCleanDialog.dismiss();
                msg_workMode.setContent(new byte[]{16});
                sendToDevice_WorkStatus(msg_workMode, physicalDeviceId);
            }
        });
        slectCleanDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setAllClickable();
            }
        });
    }

    /**
     * 显示选择清扫地图Dialog
     */
    private void showCleanOrSelect() {
        // Only the select-map choice and cancel stay visible. Select opens the map manager, cancel
        // enables the tabs again, and touches outside are ignored.
        View show = LayoutInflater.from(context).inflate(R.layout.select_clean_dialog, null);
        selectDialog = DialogUtils.showUnifyDialog(context, show);
        selectDialog.show();
        selectDialog.setCanceledOnTouchOutside(false);
        TextView tvNewClean = (TextView) show.findViewById(R.id.tv_new_clean);
        TextView tvSelect = (TextView) show.findViewById(R.id.tv_select_map);
        TextView tv_select_cancle = (TextView) show.findViewById(R.id.tv_select_cancle);
        show.findViewById(R.id.view_newclean).setVisibility(View.GONE);
        tvNewClean.setVisibility(View.GONE);
        tvSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDialog.dismiss();
                Intent intent = new Intent(MapActivity_901.this, MapManageActivity901.class);
                startActivity(intent);
            }
        });
        tv_select_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDialog.dismiss();
                setAllClickable();

            }
        });
    }

    /**
     * Used only when not charging; DisplayUtil maps the level to an icon.
     */
    public void setBatteryImage(int battery) {

        DisplayUtil.setBatteryImage(battery, image_battery);

    }


    private void sendMapEditMode(int tag) {

        // Tags 2 and 3 open MapEditActivity901 directly, TAG_MAG opens the map manager with the
        // current map id and charger coordinates, and any other tag (the virtual wall path passes
        // 1) sends edit request code 90 with byte 1, after which the editor opens from the reply
        // using editTag. Every path marks editing and sets isPauseGetSlam.
        if (tag == 2 || tag == 3) {
            Intent intent = new Intent(this, MapEditActivity901.class);
            intent.putExtra("EDIT_TAG", tag);
            startActivity(intent);
        } else if (tag == TAG_MAG) {
            Intent intent = new Intent(this, MapManageActivity901.class);
            intent.putExtra("CurrentMapid",curMapid);
            intent.putExtra("ChargeBaseX", chPoint.x);
            intent.putExtra("ChargeBaseY", chPoint.y);
            startActivity(intent);
        } else {
            // acDeviceMsg is shared with getWorkStatus, so code and content are both set here.
            acDeviceMsg.setCode(90);
            acDeviceMsg.setContent(new byte[]{0x01});
            sendToDevice_WorkStatus(acDeviceMsg, physicalDeviceId);
        }

        isVirtualEdit = true;
        isPauseGetSlam = true;
        editTag = tag;
    }

    public void sendToDevice_WorkStatus(ACDeviceMsg acDeviceMsg, String physicalDeviceId) {

        // Sends through the bind manager with option 2 and handles the reply by its code: 90 opens
        // the editor, 70 carries the new one-byte work mode, 65 a full status block. After onStop
        // a reply only enables the tabs again if a tab click is pending. Each handled reply ends
        // with room recolouring and the side-button update.
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, acDeviceMsg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg acDeviceMsg) {
                if (isStopped) {
                    if (isClickTab) {
                        isClickTab = false;
                        setAllClickable();
                    }
                    return;
                }
                int workStatus = acDeviceMsg.getCode();
                switch (workStatus) {
                    case 90:
                        //进入地图编辑
                        Intent editIntent = new Intent(MapActivity_901.this, MapEditActivity901.class);
                        editIntent.putExtra("EDIT_TAG", editTag);
                        editIntent.putExtra("work_mode", workMode);
                        startActivity(editIntent);
                        break;
                    case 70:
                        byte[] data = acDeviceMsg.getContent();
                        if (data == null || data.length != 1) {
                            return;
                        }
                        // Only modes 2, 4 to 10, 12 and 13 are matched here; 2 and 5 set their
                        // flag without changing the label, and 9 also shows a charging toast.
                        clearAll();
                        workMode = data[0];
                        cvView.setWorkMode(workMode);
                        if (workMode == 2) {
                            isStandBy = true;

                        } else if (workMode == 4) {
                            tv_state.setText(getString(R.string.map_aty_alongwall));
                            isAlongWall = true;

                        } else if (workMode == 5) {
                            //重点清扫
                            isKeyPoint = true;
                        } else if (workMode == 6) {
                            tv_state.setText(getString(R.string.map_aty_plan_mode));
                            isStart = true;
                            MyLog.e(TAG, "is clear map sendWorkMode:" + isStart);
                        } else if (workMode == 7) {
                            tv_state.setText(getString(R.string.map_aty_edit));
                            isVirtualEdit = true;
                        } else if (workMode == 8) {
                            tv_state.setText(getString(R.string.map_aty_recharge_mode));
                            isRecharge = true;
                        } else if (workMode == 9) {
                            tv_state.setText(getString(R.string.map_aty_charge));
                            isCharging_cdz = true;
                            ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                        } else if (workMode == 10) {
                            tv_state.setText(getString(R.string.map_aty_remote));
                            isRemote = true;
                        } else if (workMode == 12) {
                            tv_state.setText(getString(R.string.map_aty_pause));
                            isPause = true;

                        } else if (workMode == 13) {
                            isTempKeyPoint = true;
                            tv_state.setText(getString(R.string.map_aty_temp_focus));
                        }
                        popWnd_control.setCurStatus(workMode);
                        setAllClickable();
                        initStates(workMode);
                        break;
                    case 65:
                        byte[] bytes = acDeviceMsg.getContent();

                        // Status block as read here: byte 0 work mode, 1 clock switch, 5 battery,
                        // 7 light mode, 8 error code, 9 device type, 12 to 19 robot and charger
                        // coordinates, 21 to 24 target room id, so the block needs at least 25
                        // bytes. Positions and the room list are read before clearAll, which does
                        // not touch them.
                        int deviceType = bytes[9] & 0xFF;
                        SpUtils.saveInt(context, "devType" + physicalDeviceId, deviceType);
                        getChargePosition(bytes);
                        getRoomId(bytes);
                        clearAll();

                        // The error is handled after clearAll so isError survives into the sleep
                        // and standby label choice below.
                        int info = bytes[8] & 0xFF;
                        dealwithError(info);
                        workMode = bytes[0];
                        cvView.setWorkMode(workMode);
                        //0:离线 1:休眠 2:待命
                        if (workMode == 0) {
                            tv_state.setText(getString(R.string.map_aty_offline));
                        } else if (workMode == 1) {
                            //休眠状态
                            if (isError) {
                                tv_state.setText(getString(R.string.map_aty_device_error));
                            } else {
                                tv_state.setText(getString(R.string.map_aty_sleep));
                            }

                            isSleeping = true;
                            isPauseGetSlam = true;


                        } else if (workMode == 2) {
                            //待命模式
                            if (isError) {
                                tv_state.setText(getString(R.string.map_aty_device_error));
                            } else {
                                tv_state.setText(getString(R.string.map_aty_standby_mode));
                            }

                            isStandBy = true;
                            isPauseGetSlam = true;
                        } else if (workMode == 4) {
                            tv_state.setText(getString(R.string.map_aty_alongwall));
                            isAlongWall = true;
                            isPauseGetSlam = true;
                        } else if (workMode == 5) {
                            //重点清扫
                            isKeyPoint = true;
                            tv_state.setText(getString(R.string.map_aty_keyPoint_mode));
                        } else if (workMode == 6) {
                            isStart = true;
                            tv_state.setText(getString(R.string.map_aty_plan_mode));
                            MyLog.e(TAG, "is clear map getDevStatus:" + isStart);
                        } else if (workMode == 7) {
                            tv_state.setText(getString(R.string.map_aty_edit));
                            isVirtualEdit = true;
                            isPauseGetSlam = true;
                        } else if (workMode == 8) {
                            isRecharge = true;
                            tv_state.setText(getString(R.string.map_aty_recharge_mode));
                        } else if (workMode == 9) {
                            tv_state.setText(getString(R.string.map_aty_charge));
                            isCharging_cdz = true;
                            isPauseGetSlam = true;
                        } else if (workMode == 10) {
                            tv_state.setText(getString(R.string.map_aty_remote));
                            isRemote = true;
                        } else if (workMode == 11) {
                            tv_state.setText(getString(R.string.map_aty_charge));
                            isCharging_spq = true;
                            isPauseGetSlam = true;
                        } else if (workMode == 12) {

                            tv_state.setText(getString(R.string.map_aty_pause));
                            isPause = true;
                        } else if (workMode == 13) {
                            isTempKeyPoint = true;
                            tv_state.setText(getString(R.string.map_aty_temp_focus));
                        } else if (workMode == 14) {
                            // Mode 14 opens the update screen each time a status reply reports it.
                            tv_state.setText(getString(R.string.map_aty_update));
                            Intent updateIntent = new Intent(MapActivity_901.this, OtaUpdateActivity_790.class);
                            startActivity(updateIntent);
                        } else if (workMode == 15) {
                            tv_state.setText(getString(R.string.map_aty_explore));
                            isExplore = true;
                        } else if (workMode == 17) {
                            //休眠
                            tv_state.setText(getString(R.string.map_aty_sleep));
                            isSleeping_cdz = true;
                            isPauseGetSlam = true;
                        } else if (workMode == 18) {
                            //休眠
                            tv_state.setText(getString(R.string.map_aty_sleep));
                            isSleeping = true;
                            isPauseGetSlam = true;
                        } else if (workMode == 19) {
                            tv_state.setText(getString(R.string.map_aty_explore));
                            isExplore = true;
                        }
                        // 0 greys the clock icon and 1 shows it active; any other value keeps the
                        // current icon.
                        byte clockState = bytes[1];
                        if (clockState == 0) {
                            image_clock.setImageResource(R.drawable.map_aty_clock_gray);
                        } else if (clockState == 1) {
                            image_clock.setImageResource(R.drawable.colck_open);
                        }
                        // The battery level is also saved under the physical id followed by
                        // "batteryCap".
                        batteryCap = bytes[5];
                        virual_switch = bytes[7];
                        SpUtils.saveInt(context, physicalDeviceId + "batteryCap", batteryCap);

                        if (isCharging_cdz || isCharging_spq) {
                            if (batteryCap >= 98) {
                                image_battery.setImageResource(R.drawable.charge_full);
                            } else {
                                image_battery.setImageResource(R.drawable.charging);
                            }
                        } else {
                            setBatteryImage(batteryCap);
                        }
                        popWnd_control.setCurStatus(workMode);
                        initStates(workMode);

                        break;
                }

                // Runs for every reply code, including 90; for a code-70 reply it reuses rmidList
                // from the last status or property fetch.
                setRoomID();
                setControlAndAlongWallStatus();
            }

            @Override
            public void error(ACException e) {
                // Shows a toast for the error code and enables the tabs again only when a tab
                // click is pending.
                MyLog.e(TAG, "set or getWorkStatus error e " + e.toString());
                ToastUtils.showErrorToast(context, e.getErrorCode());
                if (isClickTab) {
                    isClickTab = false;
                    setAllClickable();
                }
            }
        });
    }

    /**
     * Combines bytes 21 to 24 into one int for the log. Because the three shifted terms have zero
     * low bytes, the byte cast passed to getClockRoomID equals bytes[24]. The list is stored for
     * setRoomID, which runs at the end of the reply.
     */
    private void getRoomId(byte[] bytes) {
        //实时接收房间ID
        int targetRoomId = (bytes[21] << 24) + (bytes[22] << 16) + (bytes[23] << 8) + bytes[24];
        MyLog.e(TAG, "test room id getWorkStatus:" + targetRoomId);
        rmidList = TimeUtil.getClockRoomID((byte) targetRoomId);
    }

    /**
     * Reads robot and charger coordinates from bytes 12 to 19 and maps each to the view grid as x
     * + 750 and 1500 - (y + 750), that is 750 - y; for example robot (20, 30) becomes (770, 720).
     * Each point is set only when both mapped values are below 1500 in magnitude.
     */
    private void getChargePosition(byte[] bytes) {
        int host_X = DataUtils.bytesToInt(new byte[]{bytes[12], bytes[13]}, 0);
        int host_Y = DataUtils.bytesToInt(new byte[]{bytes[14], bytes[15]}, 0);
        int charge_X = DataUtils.bytesToInt(new byte[]{bytes[16], bytes[17]}, 0);
        int charge_Y = DataUtils.bytesToInt(new byte[]{bytes[18], bytes[19]}, 0);

        int drawX_HO = host_X + 750;
        int drawY_HO = 1500 - (host_Y + 750);
        int drawX_CH = charge_X + 750;
        int drawY_CH = 1500 - (charge_Y + 750);
        if(Math.abs(drawX_HO) < 1500 && Math.abs(drawY_HO) < 1500) {
            hsPoint.set(drawX_HO, drawY_HO);
        }
        MyLog.e(TAG, "getChargePst charge and host 状态获取:" + drawX_CH + "," + drawY_CH + "<->"+drawX_HO +","+ drawY_HO);

        if (Math.abs(drawX_CH) < 1500 && Math.abs(drawY_CH) < 1500) {
                chPoint.set(drawX_CH, drawY_CH);
                MyLog.e(TAG, "charge point status:" + drawX_CH + "," + drawY_CH);
            }
    }

    /**
     * For each room id in rmidList the matching hms colour is copied into drawHm; both lists are
     * indexed from room id 10, so room 12 uses index 2. Nothing changes until MapView901 has both
     * lists.
     */
    private void setRoomID() {
        if (rmidList != null && rmidList.size() > 0) {
            int size2 = rmidList.size();
            for (int i = 0; i < size2; i++) {
                int roomIds = rmidList.get(i);
                MyLog.e(TAG, "fdsdfsdfaccc:" + roomIds);
                if (MapView901.drawHm != null && MapView901.hms != null) {
                    MapView901.drawHm.get(roomIds - 10).setColor(MapView901.hms.get(roomIds - 10).getColor());
                }
            }
        }
    }

    /**
     * typeFrom 0 only refreshes the positions. typeFrom 2 is the edit-menu path and reads
     * queryType: partition and destination need an idle state and then either a saved current map,
     * checked by loading its record, or with no current map a choice of saved maps or a tips
     * dialog; virtual walls need a non-zero, saved current map.
     */
    private void getDeviceProperty(int typeFrom) {
        AC.deviceDataMgr().fetchCurrentProperty(subdomain, deviceId, new PayloadCallback<String>() {
            @Override
            public void success(String v) {
                //取出充电座坐标，存入内存
                DevicePropertyInfo_ devicePropertyInfo = gson.fromJson(v, DevicePropertyInfo_.class);
                long charge_position = devicePropertyInfo.getCharger_position();
                long host_position = devicePropertyInfo.getRobot_position();
                getChargePst_(charge_position,host_position);
                if (typeFrom == 0) {
                    return;
                }

                String map_save = devicePropertyInfo.getMap_save();
                if (!TextUtils.isEmpty(map_save)) {
                    byte[] mapName = Base64.decode(map_save, Base64.DEFAULT);
                    if (mapName != null && mapName.length > 0) {
                        // curMapid is updated on every fetch with a non-zero typeFrom, and the map
                        // manager intent reads it later.
                        curMapid = DataUtils.getMapID(mapName[0], mapName[1], mapName[2], mapName[3]);
                        MyLog.e(TAG, "test clear map getDeviceProperty:" + typeFrom + "," + curMapid);
                        if (typeFrom == 2) {
                            if (queryType == TAG_PAT || queryType == TAG_WHG) {
                                if (isSleeping || isStandBy || isCharging_cdz || isSleeping_cdz) {
                                    if (curMapid == 0) {
                                        //处理历史地图和非历史地图的逻辑
                                        if (isHasHistory(mapName)) {
                                            //默认进去是选择历史地图
                                            showCleanOrSelect();
                                        } else {
                                            //没有历史，只显示没有历史的对话框
                                            showTipsDialog();
                                        }
                                    } else {
                                        //确保当前地图存在
                                        if (isSavedCurMap(mapName, curMapid)) {
                                            // getRecordMap type 2 opens the editor only if the
                                            // saved record has a map grid.
                                            getRecordMap(curMapid, 2);
                                        } else {
                                            showSaveMapTipsDialog(queryType);
                                        }
                                    }
                                } else {
                                    ToastUtils.showToast(context, getString(R.string.no_work_mode));
                                }

                            } else if (queryType == VIRFBD) {
                                // Virtual walls need a current map. When that map is saved the
                                // device is asked to enter edit mode.
                                if (curMapid == 0) {
                                    ToastUtils.showToast(context, getString(R.string.vir_unenble));
                                } else {
                                    //确保当前地图存在
                                    if (!isSavedCurMap(mapName, curMapid)) {
                                        showSaveMapTipsDialog(queryType);
                                    } else {
                                        sendMapEditMode(1);
                                    }
                                }
                            }
                        }
                        MyLog.e(TAG, "getDeviceProperty success:" + mapName.length + "," + curMapid);
                    }
                }

            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "getDeviceProperty error==:" + e.toString());
            }
        });
    }

    //判断历史地图数据是否存在非0的地图
    private boolean isHasHistory(byte[] mapName) {
        // Skips the first four bytes, the current id, and tests each following 4-byte group; for
        // example 16 bytes are checked at offsets 4, 8 and 12. A 4-byte array returns false.
        boolean isHasHistory = false;
        for (int i = 4, size = mapName.length; i < size; i = i + 4) {
            int mapId = DataUtils.getMapID(mapName[i], mapName[i + 1], mapName[i + 2], mapName[i + 3]);
            if (mapId != 0) {
                isHasHistory = true;
                break;
            }
        }
        return isHasHistory;
    }

    //判断历史地图数据是否存在当前地图子地图
    private boolean isSavedCurMap(byte[] mapName, int mapId) {
        // Same scan as isHasHistory, but it looks for an exact id match, so the current id at
        // offset 0 is never compared with itself.
        boolean isHasSavedMap = false;
        for (int i = 4, size = mapName.length; i < size; i = i + 4) {
            int mMapId = DataUtils.getMapID(mapName[i], mapName[i + 1], mapName[i + 2], mapName[i + 3]);
            if (mMapId == mapId) {
                isHasSavedMap = true;
                break;
            }
        }
        return isHasSavedMap;
    }

    /**
     * type 1 loads the map grid with its bounds into the view; type 2 decides whether partition
     * (2) or destination (3) editing can open, and falls back to showCleanOrSelect when the record
     * is missing or has no grid. Any other type only logs the reply, and errors are only logged.
     */
    private void getRecordMap(int mapId, int type) {//1是获取地图 2进入选择地图页面
        ACMsg acMsg = new ACMsg();
        acMsg.setName("getRecordMap");
        acMsg.put("device_id", deviceId);
        acMsg.put("map_id", mapId);
        AC.sendToService("", DeviceUtils.getServiceName(subdomain), 1, acMsg, new PayloadCallback<ACMsg>() {
            @Override
            public void success(ACMsg msg) {
                MyLog.e(TAG, "getRecordMap success:" + msg.toString());
                if (msg.get("data") != null && !((ArrayList) msg.get("data")).isEmpty()) {
                    ArrayList objectArrayList = (ArrayList) msg.get("data");
                    ACObject o_ = (ACObject) objectArrayList.get(0);
                    String clean_slam = o_.getString("clean_slam");
                    String clean_road = o_.getString("clean_road");
                    if (type == 1) {
                        int maxX = o_.getInt("slam_x_max");
                        int minX = o_.getInt("slam_x_min");
                        int maxY = o_.getInt("slam_y_max");
                        int minY = o_.getInt("slam_y_min");
                        if (!TextUtils.isEmpty(clean_slam)) {
                            slamBytes = Base64.decode(clean_slam, Base64.DEFAULT);
                        }

                        if (!TextUtils.isEmpty(clean_road)) {
                            Point lastPoint= DataUtils. getLastPoint(Base64.decode(clean_road, Base64.DEFAULT));
                            MyLog.e(TAG, "getChargePst charge and host 路径最后一个点:" +chPoint.x+","+chPoint.y + "<->" + hsPoint.x+","+hsPoint.y + "<->"+lastPoint.x+","+lastPoint.y);
                            // The last path point is used as the charger position only while
                            // chPoint is still (0,0), that is before any position has been parsed.
                            if(chPoint.x==0&&chPoint.y==0) {
                                chPoint.set(lastPoint.x,lastPoint.y);
                            }
                        }
                        // Called even when clean_slam was empty, in which case the previously
                        // decoded grid, null before the first one, is passed.
                        cvView.setEditData(slamBytes, maxX, minX, maxY, minY);

                    } else if (type == 2) {
                        if (!TextUtils.isEmpty(clean_slam)) {
                            if (queryType == TAG_PAT) {
                                sendMapEditMode(2);
                            } else if (queryType == TAG_WHG) {
                                sendMapEditMode(3);
                            }
                        } else {
                            showCleanOrSelect();
                        }

                    }
                } else {
                    if (type == 2) {
                        showCleanOrSelect();
                    }
                }

            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "getRecordMap error:" + e.toString());
            }
        });
    }

    /**
     * 初始化界面状态
     */
    public void initStates(int info_) {

        // Sets the start label and selection from isStart, isExplore and isAlongWall, with standby
        // forcing the start text, selects the recharge and key point tabs, shows area and time
        // only while cleaning, editing or paused, and shows the red explore text only for mode 19,
        // creating it on first use.
        tv_start.setText(!(isStart || isExplore || isAlongWall) ? getString(R.string.map_aty_start_clean) : getString(R.string.map_aty_stop_clean));
        if (isStandBy) {
            tv_start.setText(getString(R.string.map_aty_start_clean));
        } else if (isStart || isExplore || isAlongWall) {
            tv_start.setText(getString(R.string.map_aty_stop_clean));
        }
        image_start.setSelected(isStart || isExplore || isAlongWall ? true : false);
        tv_start.setSelected(isStart || isExplore || isAlongWall ? true : false);

        image_recharge.setSelected(isRecharge ? true : false);
        tv_recharge.setSelected(isRecharge ? true : false);

        image_keyPoint.setSelected(isKeyPoint || isTempKeyPoint ? true : false);
        tv_keyPoint.setSelected(isKeyPoint || isTempKeyPoint ? true : false);

        if (isStart || isVirtualEdit || isPause) {
            setAreaAndTime();
        } else {
            setAreaAndTimeEmpty();
        }

        if (info_ == 19) {

            if (tv_explore != null) {
                tv_explore.setVisibility(View.VISIBLE);
            } else {
                setTextExplore();
            }

        } else {
            if (tv_explore != null) {
                tv_explore.setVisibility(View.GONE);
            }
        }
    }

    private void setTextExplore() {
        tv_explore = new TextView(context);
        tv_explore.setId(R.id.explore_text);
        tv_explore.setText(getString(R.string.explore_text));
        tv_explore.setTextColor(Color.RED);
        tv_explore.setTextSize(10);
        tv_explore.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The second RIGHT_OF rule replaces the first one, so the label sits between the control
        // and battery icons, 20 dp above the bottom.
        relativeLayout.addView(tv_explore);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.addRule(RelativeLayout.RIGHT_OF);
        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.image_battery);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.image_control);
        layoutParams.bottomMargin = DisplayUtil.dip2px(context, 20);
        layoutParams.rightMargin = DisplayUtil.dip2px(context, 10);
        layoutParams.leftMargin = DisplayUtil.dip2px(context, 10);
        tv_explore.setLayoutParams(layoutParams);
    }

    private void setAreaAndTimeEmpty() {
        tv_area.setText("——");
        tv_time.setText("——");
    }

    /**
     * Example: area 1250 and time 125 show "12.5㎡" and "2min", since integer division drops the 5
     * seconds; both zero show dashes, while area 0 with time 120 shows "0.0㎡" and "2min".
     */
    private void setAreaAndTime() {

        if (area == 0 && time == 0) {
            setAreaAndTimeEmpty();
        } else {
            tv_area.setText(area * 1.0 / 100 + "㎡");
            tv_time.setText(time / 60 + "min");
        }
    }

    //deal with error
    private void dealwithError(int infoe) {
        // A non-zero code sets isError and, only if the popup is not already open, shows it and
        // stores the code through MyErrorHelper, so a different code arriving while it is open is
        // neither shown nor stored. Zero closes the popup; isError was already cleared by
        // clearAll.
        if (infoe != 0) {
            isError = true;
            if (!popWnd_error.isShowing()) {
                showErrorPopup(infoe);
                MyErrorHelper.saveError(context, infoe);
            }
        } else {
            if (popWnd_error.isShowing()) {
                popWnd_error.dismiss();
            }
        }
    }

    /**
     * 显示错误弹窗
     */
    private void showErrorPopup(int info) {
        // Full width, transparent background, no focus and no outside touch, dropped below
        // anchorView so the map stays usable.
        View view = LayoutInflater.from(context).inflate(R.layout.popup_error, null);
        initErrorPopup(info, view);
        popWnd_error.setBackgroundDrawable(new ColorDrawable(0));
        popWnd_error.setContentView(view);
        popWnd_error.setOutsideTouchable(false);
        popWnd_error.setFocusable(false);
        popWnd_error.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popWnd_error.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popWnd_error.showAsDropDown(anchorView);
    }

    /**
     * 设置错误弹窗
     */
    public void initErrorPopup(int errorInfo, View contentView) {
        // DeviceUtils turns the code into text; the close icon only dismisses the popup.
        TextView tv_error = (TextView) contentView.findViewById(R.id.tv_error);
        ImageView image_delete = (ImageView) contentView.findViewById(R.id.image_delete);
        DeviceUtils.setErroeText(context, errorInfo, tv_error);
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
     * 显示地图
     */
    public void showMap() {
        // Hides the animated image and shows the map container.
        image_gif.setVisibility(View.GONE);
        rl_map.setVisibility(View.VISIBLE);
    }

    //设置遥控与沿墙的状态
    public void setControlAndAlongWallStatus() {
        // Remote control is enabled only in standby or remote mode and disabled for cleaning,
        // recharge, along-wall, sleep, charging or error; along-wall is enabled only in standby.
        // In other states such as pause or explore both buttons keep their previous look.
        if (isRecharge || isKeyPoint || isStart || isAlongWall || isSleeping || isSleeping_cdz || isCharging_cdz || isCharging_spq || isError) {
            setControlStatus(false);
        } else if (isStandBy || isRemote) {
            setControlStatus(true);
        }
        if (isRecharge || isKeyPoint || isStart || isAlongWall || isRemote || isSleeping || isSleeping_cdz || isCharging_cdz || isCharging_spq || isError) {
            setAlongWallStatus(false);
        } else if (isStandBy) {
            setAlongWallStatus(true);
        }
    }

    //设置遥控的状态
    public void setControlStatus(boolean state) {
        // Clickability follows the icon, so a grey button ignores taps.
        image_control.setImageResource(state ? R.drawable.remote : R.drawable.remote_gray);
        image_control.setClickable(state);
    }

    //设置沿墙的状态
    public void setAlongWallStatus(boolean state) {
        image_along.setImageResource(state ? R.drawable.along_wall : R.drawable.along_wall_disable);
        image_along.setClickable(state);
    }

    //恢复所有标签可点击
    public void setAllClickable() {
        tab_start.setClickable(true);
        tab_keyPoint.setClickable(true);
        tab_recharge.setClickable(true);
    }

    //点击了任意的tab，需要全部置灰
    public void setAllUnClickable() {
        // Each caller must lead to a reply, error or dialog cancel that calls setAllClickable, or
        // the tabs stay disabled.
        tab_start.setClickable(false);
        tab_keyPoint.setClickable(false);
        tab_recharge.setClickable(false);
    }

    /**
     * 当启动清扫时隐藏遥控面板
     */
    public void hidePopControl() {
        if ((isStart || isKeyPoint || isRecharge) && popWnd_control != null && popWnd_control.isShowing()) {
            popWnd_control.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume registers the receiver again.
        AC.deviceDataMgr().unregisterPropertyReceiver(myPropertyReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // While isStopped is true, pushed updates are ignored and command replies only enable the
        // tabs again; the error popup is closed as well.
        isStopped = true;
        if (popWnd_error != null && popWnd_error.isShowing()) {
            popWnd_error.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // A back press first closes an open error popup; only the next one leaves the screen.
        if (popWnd_error != null && popWnd_error.isShowing()) {
            popWnd_error.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The isRegistered check keeps unregister from running for an instance that is not
        // registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
