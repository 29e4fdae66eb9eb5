/*
 * Hosts a map editor whose mode comes from the EDIT_TAG extra: 1 edits virtual walls and forbidden
 * zones, 2 selects and names rooms, and 3 sets a whg area. onCreate reads the extras and stored
 * ids and builds a MapEditView901. In mode 1 it first queries the host and charger position, then
 * fetches device properties; their map id drives loading of the recorded and, if needed, real-time
 * map into the view. Shapes live in public static lists on MapEditView901, which this class fills
 * from the server and packs into byte frames for the device. A successful send posts a delayed
 * message that closes the screen.
 */
package com.brarerex.brarerexX901.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.badoo.mobile.util.WeakHandler;
import com.google.gson.Gson;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.entity.DevicePropertyInfo_;
import com.brarerex.brarerexX901.entity.ForbiddenInfo;
import com.brarerex.brarerexX901.entity.Point;
import com.brarerex.brarerexX901.entity.RoomKeyCoordinate;
import com.brarerex.brarerexX901.entity.RoomNameInfo;
import com.brarerex.brarerexX901.entity.VirTualInfo;
import com.brarerex.brarerexX901.ui.MapEditView901;
import com.brarerex.brarerexX901.utils.DataUtils;
import com.brarerex.brarerexX901.utils.DeviceUtils;
import com.brarerex.brarerexX901.utils.DialogUtils;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.SpUtils;
import com.brarerex.brarerexX901.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：编辑地图
 */

public class MapEditActivity901 extends BaseActivity implements View.OnClickListener {
    public static int space = 6;
    /**
     * Public static mode flags; onClick and its helpers set one mode and clear the competing ones.
     * Statics outlive the activity, so clear() resets them both when the layout is set up and
     * before finish; without that, a new editor would start in the old mode.
     */
    public static boolean  isVirEdit;
    public static boolean  isMopFbdEdit;
    public static boolean  isOvaFbdEdit;
    public static boolean  isPatEdit;
    public static boolean  isPatNameEdit;
    public static boolean  isUnifyMove;//共用的移动
    public static boolean  isWhgEdit;
    private final String TAG = MapEditActivity901.class.getSimpleName();

    private final int VIR_FBD = 1;//虚拟和禁区的标志
    private final int PAT_ROM = 2;//分区标志
    private final int DRA_ARE = 3;//画哪去的标志

    /**
     * Values of functionTag. The function dialog stores the user's choice here, so returning to
     * the fbd tab later restores the same drawing kind without reopening the dialog.
     */
    private final int VIR = 1;//虚拟墙
    private final int MOP = 2;//禁拖
    private final int OVA = 3;//禁扫

    private final int QUERY = 1;
    private final int SEND = 2;
    /**
     * Handler message codes. ADD_EMPTY_TO_NAMELIST and SEND are also passed as the tag argument of
     * getNameData, which compares against them to decide what follows parsing.
     */
    private final int ADD_EMPTY_TO_NAMELIST = 1;
    private final int DELAYED_FINISH = 2;

    /**
     * Taken from the EDIT_TAG extra. 1, 2 and 3 pick the title, bottom panel and save path. Any
     * other value, including 0 when there are no extras, shows no panel, and exit or back simply
     * finishes.
     */
    private int editTag;//代表进入的哪一页面
    private Context context;
    private LayoutInflater inflater;
    /**
     * Both arrays stay null until the matching fetch succeeds; setEditData is handed whichever of
     * them are set at that moment.
     */
    private byte[] realbytes;//slam实时地图
    private byte[] hsbytes;//slam历史地图
    private RelativeLayout rl_edit_map;
    private RelativeLayout rl_edit_bottom;
    private ImageView iv_edit_exit;
    private ImageView iv_edit_save;
    private TextView tv_title;
    private Dialog tipsDialog;
    private ImageView iv_count;
    private TextView tv_red_tips;
    private TextView tv_carpet_tips;

    private LinearLayout ll_virfbd;//虚拟和禁区
    private RelativeLayout rl_vir_move;
    private ImageView iv_vir_move;
    private TextView tv_vir_move;
    private RelativeLayout rl_vir_fbd;
    private ImageView iv_vir_fbd;
    private TextView tv_vir_fbd;
    private LinearLayout ll_guaid;

    private LinearLayout ll_pat;//分区
    private RelativeLayout rl_pat_name;
    private ImageView iv_pat_name;
    private TextView tv_pat_name;
    private RelativeLayout rl_pat;
    private ImageView iv_pat;
    private TextView tv_pat;

    private LinearLayout ll_whg;
    private RelativeLayout rl_whg_move;
    private ImageView iv_whg_move;
    private TextView tv_whg_move;
    private RelativeLayout rl_whg;
    private ImageView iv_whg;
    private TextView tv_whg;

    private MapEditView901 cvView;

    private LinearLayout.LayoutParams params;
    /**
     * Map centre in the view's flipped frame. A value of (0,0) means it has not been set yet;
     * getRealTimeMap checks this so that recorded-map bounds take priority over real-time bounds.
     */
    private PointF centerP;
    private long deviceId;
    private String serviceName;
    private String subdomain;
    /**
     * Decoded from map_save. 0 means there is no recorded map. The value is also sent with every
     * room-name request.
     */
    private int curMapid;//当前的地图id
    /**
     * False for the workMode values listed in getTag, so those modes never request the real-time
     * map.
     */
    private boolean isGetRealMap;//是否获取实时地图
    /**
     * Walls and zones as last loaded from the server. Confirming the exit dialog in mode 1 sends
     * these back, so the device keeps its stored settings rather than the on-screen edits.
     */
    private  ArrayList<VirTualInfo> sucVir_infoList;
    private  ArrayList<ForbiddenInfo> sucFbd_infoList;
    private  ArrayList<ForbiddenInfo> sucWhg_infoList;

    //功能选择框的按钮
    private RelativeLayout rl_vir;
    private ImageView iv_vir;
    private TextView tv_vir;
    private RelativeLayout rl_mopfbd;
    private ImageView iv_mopfbd;
    private TextView tv_mopfbd;
    private RelativeLayout rl_ovafbd;
    private ImageView iv_ovafbd;
    private TextView tv_ovafbd;

    //禁区的顶层
    private int functionTag;//禁区的命合集汇总的标志
    private Dialog functionDialog;
    /**
     * True until the fbd tab is first chosen. That first choice always opens the function dialog;
     * later choices reuse functionTag.
     */
    private boolean isFirstSelect;

    //退出编辑
    private Dialog exitEditdialog;
    /**
     * Maps room id to its name and label position. sendPatitionName serializes the whole map with
     * Gson, and getNameData rebuilds it from server JSON.
     */
    private HashMap<Integer, RoomNameInfo> nameList;//房间名
    /**
     * Both set by getEvent from a RoomKeyCoordinate and consumed by sendPatitionName.
     * nameCoordinate is logged as a two-element array.
     */
    private int selectKey;
    private int[] nameCoordinate;
    /**
     * Bounds of the slam map, taken from the recorded map or, if no centre is set yet, from the
     * real-time reply. They are passed unchanged to setEditData.
     */
    private int xMax,xMin,yMax,yMin;

    //获取工作状态
    private Point chargeP;//工作状态的充电坐标
    private Point hostP;//工作状态的主机坐标
    /**
     * Circles of radius 10 around the host and charger; judgeFbdAndHostCharge receives them with
     * the points.
     */
    private Path hostPH;
    private Path chargePH;
    private int workMode;

    //选择分区的顶层
    private Dialog patnameDialog;
    private ImageView iv_cancle;
    private TextView btn_liveroom;
    private TextView btn_bedroom;
    private TextView btn_cookroom;
    private TextView btn_bathroom;
    private TextView btn_custom;

    //输入名称的顶层
    private Dialog inputDialog;
    private EditText edt_input_name;
    private TextView tv_input_confirm;
    private String patName;
    private String physicalDeviceId;
    private Dialog loadingDialog;
    /**
     * Room bitmask accumulated by sendCheckRoomData. It is a field and is zeroed only in the
     * sendCheckRoom callbacks.
     */
    private int total;

    //作业模式和清扫次数
    private int cleanMode;
    private int cleanTime;

    /**
     * WeakHandler wraps the callback. Delayed posts from network callbacks land here: the
     * room-name load after a map is drawn, and the close after a successful send.
     */
    private WeakHandler handler = new WeakHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case ADD_EMPTY_TO_NAMELIST:
                    // Posted with what 1 by getRecordMap one second after the map is drawn; this
                    // is the only path that loads room names.
                    getRoomNameInfo();
                    break;
                case DELAYED_FINISH:
                    // Reached 2 or 3 seconds after a device send succeeds. It closes the loading
                    // dialog, shows success, resets the static flags and closes the screen.
                    DialogUtils.closeDialog(loadingDialog);
                    ToastUtils.showToast(context, getString(R.string.vir_set_success));
                    clear();
                    finish();
                    break;

                default:
                    break;
            }
            return false;
        }
    });
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_map_layout);
        EventBus.getDefault().register(this);

        // The order matters. getDeviceInfo sets context and inflater, which initView needs for
        // MapEditView901 and for the tips dialog. initView creates chargeP, hostP and the paths
        // before any network callback writes to them.
        getTag();
        getDeviceInfo();
        initView();
        // Only mode 1 asks for host and charger positions first. getWorkStatus calls
        // getDeviceProperty from both of its callbacks, so the map load still follows even when
        // the query fails.
        if (editTag == 1) {//虚拟墙的获取充电坐标
            getWorkStatus();
        }else {
            getDeviceProperty();//获取设备属性
        }
    }
    @Override
    protected void onResume() {
        // Runs on every resume regardless of mode. Walls and zones are reloaded each time, and the
        // loader clears the lists first so entries are not duplicated.
        super.onResume();
        //获取虚拟墙及禁区的信息
        getVirtualAndForbiddenInfo();
    }

    /**
     * 获取房间名
     */
    private void getRoomNameInfo() {
        // Sends getRoomInfo for the current device and map id. curMapid is already set because the
        // only caller is the delayed message that getRecordMap posts after reading the map.
        ACMsg msg = new ACMsg();
        msg.setName("getRoomInfo");
        msg.put("device_id", deviceId);
        msg.put("map_id", curMapid);
        serviceName = DeviceUtils.getServiceName(subdomain);

        AC.sendToService("", serviceName, 1, msg, new PayloadCallback<ACMsg>() {
            @Override
            public void success(ACMsg acMsg) {
                // Cleared before parsing so that a repeated load does not keep stale rooms.
                nameList.clear();
                MyLog.e(TAG, "getPatitionName success:" + acMsg);
                ArrayList<ACObject> acObjects = acMsg.get("data");
                // Missing data or an empty room_info string both fall back to addEmptyNameToHm, so
                // each room the view knows still gets a key. In this branch setRoomName is not
                // called.
                if (acObjects != null && acObjects.size() > 0) {
                    ACObject acObject = acObjects.get(0);
                    String str = acObject.getString("room_info");
                    MyLog.e(TAG, "getPatitionName str:" + str);
                    if (!TextUtils.isEmpty(str)) {
                        getNameData(str, ADD_EMPTY_TO_NAMELIST);
                    }else {
                        addEmptyNameToHm();
                    }
                }else{
                    addEmptyNameToHm();
                }
            }

            @Override
            public void error(ACException e) {
                ToastUtils.showErrorToast(context,e.getErrorCode());
                MyLog.e(TAG, "sendPatitionName error:" + e.toString());
            }
        });
    }

    //查询工作状态
    private void getWorkStatus() {
        // Sends device command 0x41 with one zero byte. Reply bytes 12–19 are read as four
        // two-byte values: host x, host y, charger x, charger y.
        ACDeviceMsg deviceMsg = new ACDeviceMsg(0x41, new byte[]{0X00});
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, deviceMsg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg msg) {
                // This local shadows the realbytes field, which is left unchanged here.
                byte[] realbytes = msg.getContent();
                if (realbytes != null && realbytes.length > 0) {
                    int hx = DataUtils.bytesToInt(new byte[]{realbytes[12], realbytes[13]}, 0);
                    int hy = DataUtils.bytesToInt(new byte[]{realbytes[14], realbytes[15]}, 0);
                    int cx = DataUtils.bytesToInt(new byte[]{realbytes[16], realbytes[17]}, 0);
                    int cy = DataUtils.bytesToInt(new byte[]{realbytes[18], realbytes[19]}, 0);
                    // Device coordinates become view coordinates by adding 750 to x and taking
                    // 1500-(y+750) for y. For example, device (100, 200) becomes (850, 550). The
                    // send paths apply the inverse.
                    int host_x = hx+750;
                    int host_y = (1500)-(hy+750);
                    int charge_x = cx+750;
                    int charge_y = (1500)-(cy+750);
                    MyLog.e(TAG, "test the charge and host position getWorkStatus:(" + host_x + "," + host_y + "),(" +  charge_x+ "," + charge_y+")");

                    // hostP falls back to the charger position when the host values fail the ±1500
                    // test. chargeP is set only when the charger passes the same test. If both
                    // fail, both points remain (0,0) for getRecordMap to fill.
                    if (Math.abs(host_x)< 1500 && Math.abs(host_y) < 1500) {
                        hostP.set(host_x, host_y);
                        hostPH.reset();
                        hostPH.addCircle(host_x, host_y, 10, Path.Direction.CW);
                    } else if (Math.abs(charge_x) < 1500 && Math.abs(charge_y) < 1500) {
                        hostP.set(charge_x, charge_y);
                        hostPH.reset();
                        hostPH.addCircle(charge_x, charge_y, 10, Path.Direction.CW);
                    }
                    if ( Math.abs(charge_x)< 1500 && Math.abs(charge_y) < 1500) {
                        chargeP.set(charge_x, charge_y);
                        chargePH.reset();
                        chargePH.addCircle(charge_x, charge_y, 10, Path.Direction.CW);
                    }
                }
                // Called after the positions are stored, so getRecordMap sees them when it decides
                // whether to fall back to the route's last point.
                getDeviceProperty();
            }
            @Override
            public void error(ACException e) {
                getDeviceProperty();//即使没有获取到主机的坐标也要执行下面的程序
                MyLog.e(TAG, "sendToDevice_WorkStatus error e " + e.toString());
            }
        });
    }

    //获取tag
    private void getTag() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                editTag = bundle.getInt("EDIT_TAG");
                workMode = bundle.getInt("work_mode");
                // These six workMode values turn the real-time map off; every other value turns it
                // on. With no extras bundle, editTag stays 0 and isGetRealMap stays false.
                if (workMode == 1 || workMode == 2 || workMode == 9 || workMode == 11 || workMode == 17 || workMode == 18) {
                    isGetRealMap = false;
                } else {
                    isGetRealMap = true;
                }
            }
        }
    }

    private void initView() {
        // Defaults: clean mode 6, one pass, walls as the first drawing kind, and the function
        // dialog still pending for the first fbd tap.
        cleanMode = 6;
        cleanTime = 1;
        functionTag = VIR;
        isFirstSelect = true;

        centerP = new PointF();
        chargeP = new Point();
        hostP = new Point();
        hostPH = new Path();
        chargePH = new Path();
        sucVir_infoList = new ArrayList<>();
        sucFbd_infoList = new ArrayList<>();
        sucWhg_infoList = new ArrayList<>();
        nameList = new HashMap<>();

        //顶部
        rl_edit_map = (RelativeLayout) findViewById(R.id.rl_edit_map);
        rl_edit_map.setBackgroundColor(getResources().getColor(R.color.color_f2));

        iv_edit_exit = (ImageView) findViewById(R.id.iv_edit_exit);
        iv_edit_save = (ImageView) findViewById(R.id.iv_edit_save);
        tv_title = (TextView) findViewById(R.id.tv_title);
        //底部
        rl_edit_bottom = (RelativeLayout) findViewById(R.id.rl_edit_bottom);

        ll_virfbd = (LinearLayout) findViewById(R.id.ll_virfbd);//虚拟和禁区
        rl_vir_move = (RelativeLayout) findViewById(R.id.rl_vir_move);
        iv_vir_move = (ImageView) findViewById(R.id.iv_vir_move);
        tv_vir_move = (TextView) findViewById(R.id.tv_vir_move);
        rl_vir_fbd = (RelativeLayout) findViewById(R.id.rl_vir_fbd);
        iv_vir_fbd = (ImageView) findViewById(R.id.iv_vir_fbd);
        tv_vir_fbd = (TextView) findViewById(R.id.tv_vir_fbd);
        ll_guaid = (LinearLayout) findViewById(R.id.ll_guaid);

        ll_pat = (LinearLayout) findViewById(R.id.ll_pat);//分区
        rl_pat_name = (RelativeLayout) findViewById(R.id.rl_pat_name);
        iv_pat_name = (ImageView) findViewById(R.id.iv_pat_name);
        tv_pat_name = (TextView) findViewById(R.id.tv_pat_name);
        rl_pat = (RelativeLayout) findViewById(R.id.rl_pat);
        iv_pat = (ImageView) findViewById(R.id.iv_pat);
        tv_pat = (TextView) findViewById(R.id.tv_pat);

        ll_whg = (LinearLayout) findViewById(R.id.ll_whg);//哪去
        rl_whg_move = (RelativeLayout) findViewById(R.id.rl_whg_move);
        iv_whg_move = (ImageView) findViewById(R.id.iv_whg_move);
        tv_whg_move = (TextView) findViewById(R.id.tv_whg_move);
        rl_whg = (RelativeLayout) findViewById(R.id.rl_whg);
        iv_whg = (ImageView) findViewById(R.id.iv_whg);
        tv_whg = (TextView) findViewById(R.id.tv_whg);
        iv_count = (ImageView) findViewById(R.id.iv_count);

        tv_red_tips = (TextView) findViewById(R.id.tv_red_tips);
        tv_carpet_tips = (TextView) findViewById(R.id.tv_carpet_tips);

        //中部
        RelativeLayout rl_editmap = (RelativeLayout) findViewById(R.id.rl_editmap);
        // context here is the one assigned in getDeviceInfo, which onCreate runs earlier.
        cvView = new MapEditView901(context);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        cvView.setLayoutParams(params);
        rl_editmap.addView(cvView);

        // initEditLayout calls clear(), which touches the views found above, so it has to come
        // after all findViewById calls.
        setListener();
        setTitleName();
        initEditLayout();
    }

    private void getDeviceInfo() {
        // Reads ids stored under these SpUtils keys. Every device and service request in this
        // class uses physicalDeviceId, subdomain or deviceId.
        context = this;
        inflater = LayoutInflater.from(context);
        physicalDeviceId = SpUtils.getSpString(context, "physicalDeviceId");
        subdomain = SpUtils.getSpString(context, "subdomain");
        deviceId = SpUtils.getLong(context, "deviceId");
    }

    /**
     * EventBus delivers this on the main thread. It stores the pressed room key and label
     * coordinate, then opens the room-name picker.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getEvent(RoomKeyCoordinate event) {
        selectKey = event.getIdkey();
        nameCoordinate = event.getPresscoordinate();
        initPatNameDialog();
        MyLog.e(TAG, "getEvent selectKey==:" + selectKey + "<->" + nameCoordinate[0]+ "," + nameCoordinate[1] + ",");
    }

    private void setTitleName() {
        // Selects the title resource for each mode; other tags leave the title unchanged.
        switch (editTag) {
            case 1:
                tv_title.setText(R.string.edit_menu_vir);
                break;
            case 2:
                tv_title.setText(R.string.edit_menu_patition);
                break;
            case 3:
                tv_title.setText(R.string.edit_menu_wherego);
                break;
            default:
                break;
        }
    }

    private void setListener() {
        // Buttons inside dialogs get this listener separately when their dialogs are inflated.
        iv_edit_exit.setOnClickListener(this);
        iv_edit_save.setOnClickListener(this);
        rl_vir_fbd.setOnClickListener(this);
        rl_vir_move.setOnClickListener(this);
        rl_pat.setOnClickListener(this);
        rl_pat_name.setOnClickListener(this);
        rl_whg.setOnClickListener(this);
        rl_whg_move.setOnClickListener(this);
        iv_count.setOnClickListener(this);
    }

    private void initEditLayout() {
        // clear() first drops every mode, then each case turns on its panel and starting mode.
        // Mode 1 and mode 3 start in move mode; mode 2 starts with room selection. Mode 1 also
        // shows the guide and the tips dialog.
        clear();
        switch (editTag) {
            case 1:
                showTipsDialog();
                isUnifyMove = true;
                ll_guaid.setVisibility(View.VISIBLE);
                ll_virfbd.setVisibility(View.VISIBLE);
                iv_vir_move.setSelected(true);
                tv_vir_move.setSelected(true);
                break;
            case 2:
                isPatEdit = true;
                ll_pat.setVisibility(View.VISIBLE);
                iv_pat.setSelected(true);
                tv_pat.setSelected(true);
                break;
            case 3:
                isUnifyMove = true;
                ll_whg.setVisibility(View.VISIBLE);
                iv_whg_move.setSelected(true);
                tv_whg_move.setSelected(true);
                break;

            default:
                break;
        }
    }

    private void showTipsDialog() {
        // The tips dialog cannot be closed by touching outside; the know button is the only way
        // out.
        View view = inflater.inflate(R.layout.dialog_edit_tips, null);
        tipsDialog = DialogUtils.showTipsDialog(context, view);
        tipsDialog.setCanceledOnTouchOutside(false);
        Button btn_know = (Button) view.findViewById(R.id.bnt_know);
        tipsDialog.show();
        btn_know.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsDialog.dismiss();
            }
        });
    }

    private void getDeviceProperty() {
        // Fetches the current device property JSON and parses it with Gson. In mode 3 it also
        // reads the area setting; in every mode it reads the stored map id.
        AC.deviceDataMgr().fetchCurrentProperty(subdomain, deviceId, new PayloadCallback<String>() {
            @Override
            public void success(String s) {
                DevicePropertyInfo_ propertyInfo_ = new Gson().fromJson(s, DevicePropertyInfo_.class);
                if (editTag == 3) {
                    String clean_area_setting = propertyInfo_.getClean_area_setting();
                    if (!TextUtils.isEmpty(clean_area_setting)) {
                        byte[] bytes = Base64.decode(clean_area_setting, Base64.DEFAULT);
                        // Only an 18-byte setting is used: 16 bytes of area points plus the two
                        // bytes that sendWheregoData fills with cleanMode and cleanTime. Any other
                        // length is ignored.
                        if (bytes != null && bytes.length == 18) {
                            getWhgAreaData(bytes);
                        }
                    }
                }

                String map_save = propertyInfo_.getMap_save();
                if (!TextUtils.isEmpty(map_save)) {
                    byte[] bytes = Base64.decode(map_save, Base64.DEFAULT);
                    if (bytes != null && bytes.length > 0) {
                        // The first four bytes form the map id. A non-zero id loads the recorded
                        // map. With id 0, only mode 1 with isGetRealMap set goes on to the
                        // real-time map; other modes draw nothing.
                        curMapid = DataUtils.getMapID(bytes[0], bytes[1], bytes[2], bytes[3]);
                        if (curMapid != 0) {
                            getRecordMap(curMapid);
                        } else {
                            if (editTag == 1) {
                                if (isGetRealMap) {
                                    getRealTimeMap();
                                }
                            }
                        }
                        MyLog.e(TAG, "MapEdit getDeviceProperty success:" + bytes.length + "," + curMapid);
                    }
                }

            }
            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "getDeviceProperty error==:" + e.toString());
            }
        });
    }

    /**
     *  哪去的区域赋值
     * @param bytes
     */
    private void getWhgAreaData(byte[] bytes) {
        // Clears the view's whg list, then reads bytes 0–15 as x,y pairs for four corners. Bytes
        // 16 and 17 are not used here.
        MapEditView901.whgInfoList.clear();
        int x1 = DataUtils.bytesToInt(new byte[]{bytes[0], bytes[1]}, 0);
        int y1 = DataUtils.bytesToInt(new byte[]{bytes[2], bytes[3]}, 0);
        int x2 = DataUtils.bytesToInt(new byte[]{bytes[4], bytes[5]}, 0);
        int y2 = DataUtils.bytesToInt(new byte[]{bytes[6], bytes[7]}, 0);
        int x3 = DataUtils.bytesToInt(new byte[]{bytes[8], bytes[9]}, 0);
        int y3 = DataUtils.bytesToInt(new byte[]{bytes[10], bytes[11]}, 0);
        int x4 = DataUtils.bytesToInt(new byte[]{bytes[12], bytes[13]}, 0);
        int y4 = DataUtils.bytesToInt(new byte[]{bytes[14], bytes[15]}, 0);
        // All eight values being zero means no area is set; the list then stays empty, and save
        // shows no_whg_set.
        if (x1 != 0 || y1 != 0 || x3 != 0 || y3 != 0 || x2 != 0 || y2 != 0 || x4 != 0 || y4 != 0) {
            x1 = x1 + 750;
            // 750 - y is the same flip as 1500-(y+750) used elsewhere. For example, y1 = 200 gives
            // 550.
            y1 = 750 - y1;
            x2 = x2 + 750;
            y2 = 750 - y2;
            x3 = x3 + 750;
            y3 = 750 - y3;
            x4 = x4 + 750;
            y4 = 750 - y4;
            int[] data = new int[]{x1, y1, x2, y2, x3, y3, x4, y4};
            ForbiddenInfo fbdInfo = new ForbiddenInfo();
            // Type 2 is the value this class gives whg areas. The same ForbiddenInfo object is
            // added to sucWhg_infoList and to the view's list after saveForbidenPicRect has seen
            // its data.
            fbdInfo.setFbdType(2);
            fbdInfo.setFbdData(data);
            sucWhg_infoList.add(fbdInfo);
            MapEditView901.saveForbidenPicRect(data, fbdInfo);
            MapEditView901.whgInfoList.add(fbdInfo);
        }
    }

    /**
     * Sends getRecordMap for the given map id. The first data row supplies the slam map, the
     * cleaning route and the map bounds.
     */
    private void getRecordMap(int mapId) {
        ACMsg msg = new ACMsg();
        msg.setName("getRecordMap");
        msg.put("device_id", deviceId);
        msg.put("map_id", mapId);
        serviceName = DeviceUtils.getServiceName(subdomain);

        AC.sendToService("", serviceName, 1, msg, new PayloadCallback<ACMsg>() {
            @Override
            public void success(ACMsg acMsg) {
                MyLog.e(TAG, "MapEdit getRecordMap success:" + acMsg);
                if (acMsg.get("data") != null && !((ArrayList) acMsg.get("data")).isEmpty()) {
                    ArrayList<ACObject> acObjects = acMsg.get("data");
                    ACObject acObject = acObjects.get(0);
                    String slamMap_save = acObject.getString("clean_slam");
                    String cleanMap_save = acObject.getString("clean_road");
                    xMax = acObject.getInt("slam_x_max");
                    xMin = acObject.getInt("slam_x_min");
                    yMax = acObject.getInt("slam_y_max");
                    yMin = acObject.getInt("slam_y_min");
                    // The centre is the bounds midpoint, with y flipped. The integer division
                    // happens before the float cast. For example, x 600..900 and y 700..800 give
                    // (750, 750).
                    centerP.set(((float) ((xMax + xMin) / 2)), ((float) ((1500) - (yMax + yMin) / 2)));
                    if (!TextUtils.isEmpty(slamMap_save)) {
                        hsbytes = Base64.decode(slamMap_save, android.util.Base64.DEFAULT);
                        if (editTag == 1) {
                            // Mode 1 only: a host or charger still at (0,0) takes the last point
                            // of the decoded cleaning route, and its circle path is rebuilt to
                            // match.
                            if ((chargeP.x == 0 && chargeP.y == 0) || (hostP.x == 0 && hostP.y == 0)) {
                                if (!TextUtils.isEmpty(cleanMap_save)) {
                                    byte[] cleanbytes = Base64.decode(cleanMap_save, Base64.DEFAULT);
                                    Point point = DataUtils.getLastPoint(cleanbytes);
                                    if (chargeP.x == 0 && chargeP.y == 0) {
                                        chargeP.set(point.x, point.y);
                                        chargePH.reset();
                                        chargePH.addCircle(point.x, point.y, 10, Path.Direction.CW);
                                    }

                                    if (hostP.x == 0 && hostP.y == 0) {
                                        hostP.set(point.x, point.y);
                                        hostPH.reset();
                                        hostPH.addCircle(point.x, point.y, 10, Path.Direction.CW);
                                    }
                                }
                            }

                            // The real-time fetch draws the combined data itself, so the view is
                            // set here only when no real-time map is wanted.
                            if (isGetRealMap) {
                                getRealTimeMap();
                            } else {
                                cvView.setEditData(hsbytes, realbytes, centerP, chargeP, hostP, xMax, xMin, yMax, yMin);
                                cvView.invalidate();
                            }
                        } else {
                            // Modes 2 and 3 draw the recorded map at once. Message 1 then loads
                            // room names one second later; addEmptyNameToHm reads the view's
                            // rmidHm at that point.
                            cvView.setEditData(hsbytes, realbytes, centerP, chargeP, hostP, xMax, xMin, yMax, yMin);
                            cvView.invalidate();
                            handler.sendEmptyMessageDelayed(1, 1000);
                        }
                    }
                    MyLog.e(TAG, "MapEdit getRecordMap success:" + xMax + "," + xMin + "," + yMax + "," + yMin + "," + centerP.x + "," + centerP.y);
                } else {
                    if (editTag == 1) {
                        if (isGetRealMap) {
                            getRealTimeMap();
                        }
                    }
                }
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "MapEdit getRecordMap error:" + e.toString());
            }
        });
    }

    /**
     * 获取实时地图信息
     */
    private void getRealTimeMap() {
        // Sends searchCleanRealTime for the device, then redraws with both maps. The bounds from
        // this reply are used only when no recorded map set centerP first.
        ACMsg msg = new ACMsg();
        msg.setName("searchCleanRealTime");
        msg.put("device_id", deviceId);
        AC.sendToService("", DeviceUtils.getServiceName(subdomain), 1, msg, new PayloadCallback<ACMsg>() {
            @Override
            public void success(ACMsg acMsg) {
                MyLog.e(TAG, "getRealTimeMap  getSlamMap success " + acMsg.toString());
                String slammap_realtime = acMsg.getString("slam_map");
                if (centerP.x == 0 && centerP.y==0) {
                    xMax = acMsg.getInt("slam_x_max");
                    xMin = acMsg.getInt("slam_x_min");
                    yMax = acMsg.getInt("slam_y_max");
                    yMin = acMsg.getInt("slam_y_min");
                    centerP.set(((float) ((xMax + xMin) / 2)), ((float) ((1500) - (yMax + yMin) / 2)));
                }
                if(!TextUtils.isEmpty(slammap_realtime)) {
                    // An empty slam_map leaves realbytes as it was, possibly null, and the view is
                    // still redrawn.
                    realbytes = Base64.decode(slammap_realtime, Base64.DEFAULT);
                }
                MyLog.e(TAG, "test the charge and host position getRealTimeMap:(" + chargeP.x + "," + chargeP.y + "),(" + hostP.x + "," + hostP.y+")");
                cvView.setEditData(hsbytes, realbytes, centerP, chargeP, hostP, xMax, xMin, yMax, yMin);
                cvView.invalidate();
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "getRealTimeMap  getSlamMap error " + e.toString());
            }
        });
    }

    /**
     * 点击事件
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Leaving asks for confirmation when there is something to lose: always in mode 1,
            // when a room is checked in mode 2, and when an area exists in mode 3.
            case R.id.iv_edit_exit://顶部退出
                if (editTag == 1) {
                    initExitVirtualDialog();
                } else if (editTag == 2) {
                    if (cvView.isExistCheckRoom()) {
                        initExitVirtualDialog();
                    } else {
                        finish();
                    }
                } else if (editTag == 3) {
                    if (MapEditView901.whgInfoList.size() == 0) {
                        finish();
                    } else {
                        initExitVirtualDialog();
                    }
                } else {
                    finish();
                }
                break;
            case R.id.iv_edit_save://顶部保存
                if (editTag == 1) {//虚拟墙
                    // A modified wall or zone that hits the host or charger blocks the save;
                    // judgeVirtualAndForbidden has already shown the toast.
                    if (judgeVirtualAndForbidden()) return;
                    // Saves the view's current lists, not the snapshots used by the exit dialog.
                    sendVirtualAndForbiddenData(MapEditView901.vtInfoList, MapEditView901.fbdInfoList);
                } else if (editTag == 2) {//分区
                    if (cvView.isExistCheckRoom()) {
                        sendCheckRoomData();
                    } else {
                        ToastUtils.showToast(context, getString(R.string.choseroom_empty));
                    }
                } else if (editTag == 3) {//哪里去
                    if (MapEditView901.whgInfoList.size() == 0) {
                        ToastUtils.showToast(context, getString(R.string.no_whg_set));
                    } else {
                        sendWheregoData(MapEditView901.whgInfoList);
                    }
                }
                break;
            case R.id.iv_count://设置次数
                // Cycles 1 to 2 to 3 and back to 1. The icon and toast follow the new count.
                if (cleanTime == 1) {
                    cleanTime = 2;
                    iv_count.setImageResource(R.drawable.clean_count2);
                    ToastUtils.showToast(context, getString(R.string.clean_count2_ts));
                } else if (cleanTime == 2) {
                    cleanTime = 3;
                    iv_count.setImageResource(R.drawable.clean_count3);
                    ToastUtils.showToast(context, getString(R.string.clean_count3_ts));
                } else if (cleanTime == 3) {
                    cleanTime = 1;
                    iv_count.setImageResource(R.drawable.clean_count1);
                    ToastUtils.showToast(context, getString(R.string.clean_count1_ts));
                }

                break;
            case R.id.rl_vir_move:
                // Move mode turns off every drawing flag and deselects the fbd tab. Tapping it
                // while it is already active does nothing.
                if (!isUnifyMove) {
                    isUnifyMove = true;
                    iv_vir_move.setSelected(true);
                    tv_vir_move.setSelected(true);
                    isVirEdit = false;
                    isMopFbdEdit = false;
                    isOvaFbdEdit = false;
                    iv_vir_fbd.setSelected(false);
                    tv_vir_fbd.setSelected(false);
                }
                break;
            case R.id.rl_vir_fbd:
                // On the first tap the dialog chooses the drawing kind. Later taps restore the
                // kind kept in functionTag. Tapping the tab while it is already selected reopens
                // the dialog to change the kind.
                if (!iv_vir_fbd.isSelected()) {
                    isUnifyMove = false;
                    iv_vir_fbd.setSelected(true);
                    tv_vir_fbd.setSelected(true);
                    iv_vir_move.setSelected(false);
                    tv_vir_move.setSelected(false);

                    if (isFirstSelect) {
                        initFunctionSelectDialog();
                        isFirstSelect = false;
                    } else {
                        switch (functionTag) {
                            case VIR:
                                isVirEdit = true;
                                break;

                            case MOP:
                                isMopFbdEdit = true;
                                break;

                            case OVA:
                                isOvaFbdEdit = true;
                                break;

                            default:
                                break;
                        }
                    }
                } else {
                    initFunctionSelectDialog();
                }
                break;

            case R.id.rl_pat:
                if (!isPatEdit) {
                    isPatEdit = true;
                    isPatNameEdit = false;
                    iv_pat.setSelected(true);
                    tv_pat.setSelected(true);

                    iv_pat_name.setSelected(false);
                    tv_pat_name.setSelected(false);

                    // Switching between room selection and room naming resets the view's partition
                    // state so the previous mode's selection does not carry over.
                    cvView.resetPatitionMapData();
                }

                break;
            case R.id.rl_pat_name:
                if (!isPatNameEdit) {
                    isPatNameEdit = true;
                    iv_pat_name.setSelected(true);
                    tv_pat_name.setSelected(true);

                    isPatEdit = false;
                    iv_pat.setSelected(false);
                    tv_pat.setSelected(false);
                    cvView.resetPatitionMapData();
                }
                break;

            case R.id.rl_vir://虚拟墙选择的顶层
                // The three dialog items are mutually exclusive. Each one sets its own flag,
                // clears the other two, stores functionTag and dismisses the dialog, which
                // triggers the tip update.
                if (!iv_vir.isSelected()) {
                    isVirEdit = true;
                    isMopFbdEdit = false;
                    isOvaFbdEdit = false;

                    iv_vir.setSelected(true);
                    tv_vir.setSelected(true);

                    iv_mopfbd.setSelected(false);
                    tv_mopfbd.setSelected(false);
                    iv_ovafbd.setSelected(false);
                    tv_ovafbd.setSelected(false);

                    functionTag = VIR;
                    functionDialog.dismiss();
                }
                break;
            case R.id.rl_mopfbd:
                if (!iv_mopfbd.isSelected()) {
                    isMopFbdEdit = true;
                    isVirEdit = false;
                    isOvaFbdEdit = false;

                    iv_mopfbd.setSelected(true);
                    tv_mopfbd.setSelected(true);

                    iv_vir.setSelected(false);
                    tv_vir.setSelected(false);
                    iv_ovafbd.setSelected(false);
                    tv_ovafbd.setSelected(false);

                    functionTag = MOP;
                    functionDialog.dismiss();
                }

                break;
            case R.id.rl_ovafbd:
                if (!iv_ovafbd.isSelected()) {
                    isOvaFbdEdit = true;
                    isVirEdit = false;
                    isMopFbdEdit = false;

                    iv_ovafbd.setSelected(true);
                    tv_ovafbd.setSelected(true);

                    iv_vir.setSelected(false);
                    tv_vir.setSelected(false);
                    iv_mopfbd.setSelected(false);
                    tv_mopfbd.setSelected(false);

                    functionTag = OVA;
                    functionDialog.dismiss();
                }

                break;

            // Cancelling the picker also resets the partition state in the view, undoing the press
            // that opened it.
            case R.id.iv_cancle:
                patnameDialog.dismiss();
                cvView.resetPatitionMapData();
                break;
            case R.id.btn_liveroom:
                // The four preset names act as a single-choice group through their selected state.
                if (!btn_liveroom.isSelected()) {
                    btn_liveroom.setSelected(true);
                    btn_bedroom.setSelected(false);
                    btn_cookroom.setSelected(false);
                    btn_bathroom.setSelected(false);
                }
                break;
            case R.id.btn_bedroom:
                if (!btn_bedroom.isSelected()) {
                    btn_bedroom.setSelected(true);
                    btn_liveroom.setSelected(false);
                    btn_cookroom.setSelected(false);
                    btn_bathroom.setSelected(false);
                }
                break;
            case R.id.btn_cookroom:
                if (!btn_cookroom.isSelected()) {
                    btn_cookroom.setSelected(true);
                    btn_bedroom.setSelected(false);
                    btn_liveroom.setSelected(false);
                    btn_bathroom.setSelected(false);
                }
                break;
            case R.id.btn_bathroom:
                if (!btn_bathroom.isSelected()) {
                    btn_bathroom.setSelected(true);
                    btn_cookroom.setSelected(false);
                    btn_bedroom.setSelected(false);
                    btn_liveroom.setSelected(false);
                }
                break;
            case R.id.btn_custom:
                // Switches from the preset picker to a free-text dialog. Its confirm button,
                // tv_input_confirm, also ends in sendPatitionName.
                patnameDialog.dismiss();
                initInputNameDialog();
                break;
            case R.id.tv_name_confirm:
                // If no preset is selected, patName keeps its previous value. It is set to empty
                // after each successful send, so an unselected picker then shows room_name_empty.
                if (btn_liveroom.isSelected()) {
                    patName = btn_liveroom.getText().toString();
                } else if (btn_bedroom.isSelected()) {
                    patName = btn_bedroom.getText().toString();
                } else if (btn_cookroom.isSelected()) {
                    patName = btn_cookroom.getText().toString();
                } else if (btn_bathroom.isSelected()) {
                    patName = btn_bathroom.getText().toString();
                }
                if (TextUtils.isEmpty(patName)) {
                    ToastUtils.showToast(context, getString(R.string.room_name_empty));
                    return;
                }
                patnameDialog.dismiss();
                sendPatitionName();

                break;
            case R.id.tv_input_confirm:
                // Text from the input dialog, limited to 12 characters by MyTextWatcher. An empty
                // entry keeps the dialog open.
                patName = edt_input_name.getText().toString();
                if (TextUtils.isEmpty(patName)) {
                    ToastUtils.showToast(context, getString(R.string.room_name_empty));
                    return;
                }
                inputDialog.dismiss();
                sendPatitionName();

                break;
            default:
                break;
        }
    }

    /**
     * Inflates the picker again on each call and rebinds its three rows to this activity's
     * onClick. Setting up the rows from functionTag preselects the last choice.
     */
    private void initFunctionSelectDialog() {
        View view = inflater.inflate(R.layout.dialog_edit_function_select, null);
        functionDialog = DialogUtils.showPatNameDialog(context, view, 1);
        functionDialog.setCanceledOnTouchOutside(true);
        functionDialog.show();
        rl_vir = (RelativeLayout) view.findViewById(R.id.rl_vir);
        iv_vir = (ImageView) view.findViewById(R.id.iv_vir);
        tv_vir = (TextView) view.findViewById(R.id.tv_vir);
        rl_mopfbd = (RelativeLayout) view.findViewById(R.id.rl_mopfbd);
        iv_mopfbd = (ImageView) view.findViewById(R.id.iv_mopfbd);
        tv_mopfbd = (TextView) view.findViewById(R.id.tv_mopfbd);
        rl_ovafbd = (RelativeLayout) view.findViewById(R.id.rl_ovafbd);
        iv_ovafbd = (ImageView) view.findViewById(R.id.iv_ovafbd);
        tv_ovafbd = (TextView) view.findViewById(R.id.tv_ovafbd);

        rl_vir.setOnClickListener(this);
        rl_mopfbd.setOnClickListener(this);
        rl_ovafbd.setOnClickListener(this);

        setInitFunction();

        // On dismiss, including a tap outside, the red tip text follows functionTag. The carpet
        // tip shows only for MOP.
        functionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dialog != null) {
                    switch (functionTag) {
                        case VIR:
                            tv_red_tips.setText(getString(R.string.draw_vir));
                            tv_carpet_tips.setVisibility(View.GONE);
                            break;
                        case MOP:
                            tv_red_tips.setText(getString(R.string.draw_fbd_mop));
                            tv_carpet_tips.setVisibility(View.VISIBLE);
                            break;
                        case OVA:
                            tv_red_tips.setText(getString(R.string.draw_fbd_ova));
                            tv_carpet_tips.setVisibility(View.GONE);
                            break;
                        default:
                            break;
                    }
                }
            }
        });

    }

    /**
     * clearfunction resets all three flags first, so after this call exactly the flag and row
     * matching functionTag are set.
     */
    private void setInitFunction() {
        clearfunction();
        switch (functionTag) {
            case VIR:
                isVirEdit = true;
                iv_vir.setSelected(true);
                tv_vir.setSelected(true);
                break;

            case MOP:
                isMopFbdEdit = true;
                iv_mopfbd.setSelected(true);
                tv_mopfbd.setSelected(true);
                break;

            case OVA:
                isOvaFbdEdit = true;
                iv_ovafbd.setSelected(true);
                tv_ovafbd.setSelected(true);
                break;

            default:
                break;
        }
    }

    /**
     * Called only after initFunctionSelectDialog has bound the row views, because it touches them.
     */
    private void clearfunction() {
        isVirEdit = false;
        isMopFbdEdit = false;
        isOvaFbdEdit = false;
        iv_vir.setSelected(false);
        tv_vir.setSelected(false);
        iv_mopfbd.setSelected(false);
        tv_mopfbd.setSelected(false);
        iv_ovafbd.setSelected(false);
        tv_ovafbd.setSelected(false);
    }

    /**
     * A new picker is inflated for every room press. The preset buttons start unselected, and
     * touches outside are ignored.
     */
    private void initPatNameDialog() {
        View view = inflater.inflate(R.layout.dialog_pat_name, null);
        patnameDialog = DialogUtils.showPatNameDialog(context, view, 1);
        patnameDialog.setCanceledOnTouchOutside(false);
        patnameDialog.show();
        iv_cancle = (ImageView) view.findViewById(R.id.iv_cancle);
        btn_liveroom = (TextView) view.findViewById(R.id.btn_liveroom);
        btn_bedroom = (TextView) view.findViewById(R.id.btn_bedroom);
        btn_cookroom = (TextView) view.findViewById(R.id.btn_cookroom);
        btn_bathroom = (TextView) view.findViewById(R.id.btn_bathroom);
        btn_custom = (TextView) view.findViewById(R.id.btn_custom);
        TextView tv_name_confirm = (TextView) view.findViewById(R.id.tv_name_confirm);

        iv_cancle.setOnClickListener(this);
        btn_liveroom.setOnClickListener(this);
        btn_bedroom.setOnClickListener(this);
        btn_cookroom.setOnClickListener(this);
        btn_bathroom.setOnClickListener(this);
        btn_custom.setOnClickListener(this);
        tv_name_confirm.setOnClickListener(this);

    }

    /**
     * Cancelling the input dialog resets the view's partition state, just as the picker's cancel
     * icon does.
     */
    private void initInputNameDialog() {
        View view = inflater.inflate(R.layout.dialog_input_name, null);
        inputDialog = DialogUtils.showUnifyDialog(context, view);
        inputDialog.show();
        edt_input_name = (EditText) view.findViewById(R.id.edt_input_name);
        tv_input_confirm = (TextView) view.findViewById(R.id.tv_input_confirm);
        tv_input_confirm.setOnClickListener(this);
        edt_input_name.addTextChangedListener(new MyTextWatcher());
        inputDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cvView.resetPatitionMapData();
            }
        });
    }


    /**
     * 判断修改过的虚拟墙和禁区是否与主机或充电座冲突
     */
    private boolean judgeVirtualAndForbidden() {
        // Only entries flagged as modified are checked; entries loaded from the server start
        // unflagged. Walls pass their two end points, zones their full corner array. Any result
        // other than -1 counts as a conflict.
        if (MapEditView901.vtInfoList.size() > 0) {
            int size = MapEditView901.vtInfoList.size();
            for (int i = 0; i < size; i++) {
                if (MapEditView901.vtInfoList.get(i).isModifyed()) {
                    int[] data = MapEditView901.vtInfoList.get(i).getVirData();
                    int isHitCh = DataUtils.judgeVirAndHostCharge(data[0], data[1], data[2], data[3], hostP, chargeP);
                    if (isHitCh != -1) {
                        ToastUtils.showToast(context, getString(R.string.send_comp));
                        return true;
                    }
                }
            }
        }
        if (MapEditView901.fbdInfoList.size() > 0) {
            int size = MapEditView901.fbdInfoList.size();
            for (int i = 0; i < size; i++) {
                if (MapEditView901.fbdInfoList.get(i).isModifyed()) {
                    int isPass = DataUtils.judgeFbdAndHostCharge(MapEditView901.fbdInfoList.get(i).getFbdData(), hostP, chargeP, hostPH, chargePH);
                    if (isPass != -1) {
                        ToastUtils.showToast(context, getString(R.string.send_comp));
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 发送设置的分区名
     */
    private void sendPatitionName() {
        // Shows loading, updates the selected room's name and position, and sends the whole
        // nameList as JSON under room_info.
        loadingDialog = DialogUtils.createLoadingDialog(this);
        // selectKey comes from the map view's event; a key not yet in nameList, e.g. when the
        // room names could not be fetched, gets an empty entry first.
        if (!nameList.containsKey(selectKey)) {
            RoomNameInfo info = new RoomNameInfo();
            info.setRoomname("");
            info.setNamecoordinate(new int[0]);
            nameList.put(selectKey, info);
        }
        nameList.get(selectKey).setRoomname(patName);
        nameList.get(selectKey).setNamecoordinate(nameCoordinate);
        // Gson writes the HashMap as a JSON object keyed by the room id as a string. getNameData
        // reads keys back with Integer.valueOf.
        String str = new Gson().toJson(nameList);
        ACMsg msg = new ACMsg();
        msg.setName("setRoomInfo");
        msg.put("device_id", deviceId);
        msg.put("map_id", curMapid);
        msg.put("room_info", str);
        serviceName = DeviceUtils.getServiceName(subdomain);
        AC.sendToService("", serviceName, 1, msg, new PayloadCallback<ACMsg>() {
            @Override
            public void success(ACMsg acMsg) {
                // The list is rebuilt only from the reply. If the reply has no room_info, nameList
                // stays empty and the view keeps its old names.
                DialogUtils.closeDialog(loadingDialog);
                patName = "";
                nameList.clear();
                MyLog.e(TAG, "test room name send suc resp:" + acMsg);
                String str = acMsg.getString("room_info");
                if (!TextUtils.isEmpty(str)) {
                    getNameData(str, SEND);//获取赋值分区名称
                }
            }

            @Override
            public void error(ACException e) {
                // On failure the partition state is reset and nameList keeps the name just set
                // locally.
                DialogUtils.closeDialog(loadingDialog);
                cvView.resetPatitionMapData();
                MyLog.e(TAG, "sendPatitionName error:" + e.toString());
            }
        });
    }

    /**
     * 获取分区名信息
     *
     * @param str
     */
    private void getNameData(String str, int tag) {
        // Parses a JSON object of room id to {roomname, namecoordinate} into nameList. roomname is
        // required; namecoordinate is optional.
        JSONObject jObject;
        try {
            jObject = new JSONObject(str);
            Iterator it = jObject.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                JSONObject jsonObject = (JSONObject) jObject.get(key);
                String roomName = jsonObject.getString("roomname");
                JSONArray coordinateArray = jsonObject.optJSONArray("namecoordinate");

                RoomNameInfo nameInfo = new RoomNameInfo();
                nameInfo.setRoomname(roomName);
                // Only the first two array entries are kept as x and y. A missing or empty array
                // is stored as an empty int[].
                if (coordinateArray != null && coordinateArray.length() > 0) {
                    int[] coordinates = new int[2];
                    coordinates[0] = coordinateArray.getInt(0);
                    coordinates[1] = coordinateArray.getInt(1);
                    nameInfo.setNamecoordinate(coordinates);
                } else {
                    nameInfo.setNamecoordinate(new int[0]);
                }
                nameList.put(Integer.valueOf(key), nameInfo);
                MyLog.e(TAG, "getPatitionName success data:" + key + "," + roomName + "," + nameList.size());
            }
            // The initial load adds empty names for rooms that are not listed. A save instead
            // restores the partition icons. In both cases the view then receives the list and is
            // redrawn.
            if (tag == ADD_EMPTY_TO_NAMELIST) {
                addEmptyNameToHm();
            } else if (tag == SEND) {
                cvView.resetPatitionMapData();//恢复分区图标
            }
            MapEditView901.setRoomName(nameList);
            cvView.invalidate();
        } catch (JSONException e) {
            // A parse error stops the loop. Entries already added stay in nameList, but the view
            // is not updated.
            MyLog.e(TAG, "JSONException e = " + e.toString());
            e.printStackTrace();
        }
    }

    //房间名补全
    private void addEmptyNameToHm() {
        // Adds an empty-name entry for each room id the view knows about, without overwriting
        // names already loaded.
        if (MapEditView901.rmidHm != null && MapEditView901.rmidHm.size() > 0) {
            for (Map.Entry<Integer, Boolean> entry : MapEditView901.rmidHm.entrySet()) {
                int roomid = entry.getKey();
                MyLog.e(TAG, "addEmptyNameToHm:"+roomid);
                RoomNameInfo info = new RoomNameInfo();
                info.setRoomname("");
                info.setNamecoordinate(new int[0]);

               // Ids 2 and 11 share key 11, matching sendCheckRoomData, which puts both ids in the
               // same low bit.
               if(roomid==2||roomid==11){
                    roomid =11;
                }
               if(!nameList.containsKey(roomid)){
                   nameList.put(roomid, info);
               }
            }
        }
    }

    /**
     * 提示保存虚拟和禁区的框
     */
    private void initExitVirtualDialog() {
        // Confirming in mode 1 sends the server snapshot back and closes through the delayed
        // finish. Other modes close at once.
        View v = inflater.inflate(R.layout.dialog_exit_sp, null);
        exitEditdialog = DialogUtils.showUnifyDialog(context, v);
        exitEditdialog.show();
        exitEditdialog.setCanceledOnTouchOutside(false);
        TextView tv_exit_cancel = (TextView) v.findViewById(R.id.tv_exitedit_cancel);
        TextView tv_exit_confirm = (TextView) v.findViewById(R.id.tv_exitedit_confirm);
        tv_exit_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitEditdialog.dismiss();
            }
        });
        tv_exit_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitEditdialog.dismiss();
                if (editTag == 1) {
                    sendVirtualAndForbiddenData(sucVir_infoList, sucFbd_infoList);
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * 发送选择的房间
     */
    private void sendCheckRoomData() {
        // Builds a 6-byte frame: a big-endian room bitmask in bytes 0–3, then cleanMode and
        // cleanTime.
        loadingDialog = DialogUtils.createLoadingDialog(this);
        byte[] sendData = new byte[6];
        sendData[4] = (byte) cleanMode;//作业模式
        sendData[5] = (byte) cleanTime;

        // Room 2 or 11 sets bit 0, and any other id sets bit (id - 11). For example, rooms 2 and
        // 13 selected give 1 + 4 = 5, so the frame starts 00 00 00 05.
        for (Map.Entry<Integer, Boolean> entry : MapEditView901.rmidHm.entrySet()) {
            int roomId = entry.getKey();
            boolean selected = entry.getValue();
            if (selected) {
                if (roomId == 2 || roomId == 11) {
                    total = total + 1;
                } else {
                    total = total + (1 << (roomId - 11));
                }
            }
        }
        if (total != 0) {
            // Each byte takes one eight-bit slice of total, from the most significant down. When
            // total is 0 the four bytes stay zero.
            sendData[0] = (byte) ((total & 0xFF000000) >> 24);
            sendData[1] = (byte) ((total & 0x00FF0000) >> 16);
            sendData[2] = (byte) ((total & 0x0000FF00) >> 8);
            sendData[3] = (byte) (total & 0x000000FF);
        }

        ACDeviceMsg acDeviceMsg = new ACDeviceMsg(0x47, sendData);
        sendCheckRoom(acDeviceMsg, physicalDeviceId);
    }

    /**
     * 发送选择的房间
     *
     * @param msg
     * @param physicalDeviceId
     */
    private void sendCheckRoom(ACDeviceMsg msg, String physicalDeviceId) {
        // Both outcomes zero total for the next send. Success closes the screen two seconds later;
        // failure only closes the loading dialog and shows a toast.
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg msg) {
                total = 0;
                handler.sendEmptyMessageDelayed(DELAYED_FINISH, 2000);
                MyLog.e(TAG, "send data success," + msg.toString());
            }

            @Override
            public void error(ACException e) {
                total = 0;
                DialogUtils.closeDialog(loadingDialog);
                ToastUtils.showToast(context, getString(R.string.vir_set_failed));
                MyLog.e(TAG, "send data failed:" + e.toString());
            }
        });
    }

    /**
     * 发送虚拟墙和禁拖禁扫
     * @param virInfo
     * @param fbdInfo
     */
    private void sendVirtualAndForbiddenData(final ArrayList<VirTualInfo> virInfo, final ArrayList<ForbiddenInfo> fbdInfo) {
        // Packs the lists into a 254-byte frame on a new thread and sends it as command 0x59.
        loadingDialog = DialogUtils.createLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Layout: bytes 0 and 1 are the wall flag and count, with 8 bytes per wall from
                // offset 2, so bytes 2–81 hold up to 10 walls. Bytes 82 and 83 are the zone flag
                // and count, with 17 bytes per zone from offset 84, so bytes 84–253 hold up to 10
                // zones.
                byte[] sendData = new byte[254];
                if (virInfo != null && virInfo.size() > 0) {
                    sendData[0] = (byte) (0x01);
                    sendData[1] = (byte) (virInfo.size());
                    for (int i = 0; i < virInfo.size(); i++) {
                        VirTualInfo info = virInfo.get(i);
                        int[] data = info.getVirData();
                        // This is the inverse of the load conversion. View (850, 550) gives x =
                        // 850 - 750 = 100 and y = 1500 - 550 - 750 = 200.
                        byte[] start_x = DataUtils.intToBytes(data[0] - 750);//范围是前后各750的范围
                        byte[] start_y = DataUtils.intToBytes((1500) - data[1] - 750);
                        byte[] end_x = DataUtils.intToBytes(data[2] - 750);
                        byte[] end_y = DataUtils.intToBytes((1500) - data[3] - 750);

                        sendData[2 + i * 8] = start_x[0];
                        sendData[2 + i * 8 + 1] = start_x[1];
                        sendData[2 + i * 8 + 2] = start_y[0];
                        sendData[2 + i * 8 + 2 + 1] = start_y[1];
                        sendData[2 + i * 8 + 4] = end_x[0];
                        sendData[2 + i * 8 + 4 + 1] = end_x[1];
                        sendData[2 + i * 8 + 6] = end_y[0];
                        sendData[2 + i * 8 + 6 + 1] = end_y[1];
                    }
                }

                if (fbdInfo != null && fbdInfo.size() > 0) {
                    sendData[82] = (byte) (0x01);
                    sendData[83] = (byte) (fbdInfo.size());
                    for (int i = 0; i < fbdInfo.size(); i++) {
                        ForbiddenInfo info = fbdInfo.get(i);
                        int[] data = info.getFbdData();
                        // The high nibble holds the zone type and the low nibble is 4, so type 2
                        // gives 0x24. The loader reads the type back as (b & 0xff) >> 4.
                        byte tag = (byte) ((info.getFbdType() << 4) + 4);
                        byte[] p1_x = DataUtils.intToBytes(data[0] - 750);//范围是前后各750的范围
                        byte[] p1_y = DataUtils.intToBytes((1500) - data[1] - 750);
                        byte[] p2_x = DataUtils.intToBytes(data[2] - 750);
                        byte[] p2_y = DataUtils.intToBytes((1500) - data[3] - 750);
                        byte[] p3_x = DataUtils.intToBytes(data[4] - 750);
                        byte[] p3_y = DataUtils.intToBytes((1500) - data[5] - 750);
                        byte[] p4_x = DataUtils.intToBytes(data[6] - 750);
                        byte[] p4_y = DataUtils.intToBytes((1500) - data[7] - 750);

                        // After the tag byte, four corners follow as x,y pairs of two bytes each,
                        // filling the 16 remaining bytes of the zone's slot.
                        sendData[84 + i * 17] = tag;
                        sendData[84 + i * 17 + 1] = p1_x[0];
                        sendData[84 + i * 17 + 1 + 1] = p1_x[1];
                        sendData[84 + i * 17 + 3] = p1_y[0];
                        sendData[84 + i * 17 + 3 + 1] = p1_y[1];
                        sendData[84 + i * 17 + 5] = p2_x[0];
                        sendData[84 + i * 17 + 5 + 1] = p2_x[1];
                        sendData[84 + i * 17 + 7] = p2_y[0];
                        sendData[84 + i * 17 + 7 + 1] = p2_y[1];
                        sendData[84 + i * 17 + 9] = p3_x[0];
                        sendData[84 + i * 17 + 9 + 1] = p3_x[1];
                        sendData[84 + i * 17 + 11] = p3_y[0];
                        sendData[84 + i * 17 + 11 + 1] = p3_y[1];
                        sendData[84 + i * 17 + 13] = p4_x[0];
                        sendData[84 + i * 17 + 13 + 1] = p4_x[1];
                        sendData[84 + i * 17 + 15] = p4_y[0];
                        sendData[84 + i * 17 + 15 + 1] = p4_y[1];
                    }
                }

                ACDeviceMsg acDeviceMsg = new ACDeviceMsg(0x59, sendData);
                sendToDeviceWithOptionVirAndFbdData(acDeviceMsg, physicalDeviceId);
            }
        }).start();
    }

    //发送哪里去的数据
    private void sendWheregoData(final ArrayList<ForbiddenInfo> infoList) {
        // Packs the area into an 18-byte frame on a new thread and sends it as command 0x5E.
        loadingDialog = DialogUtils.createLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] sendData = new byte[18];
                // The last two bytes carry cleanMode and cleanTime, matching the 18-byte setting
                // that getDeviceProperty accepts back.
                sendData[2 * 8] = ((byte) cleanMode);
                sendData[2 * 8 + 1] = ((byte) cleanTime);
                if (infoList != null && infoList.size() > 0) {
                    int size = infoList.size();
                    for (int i = 0; i < size; i++) {
                        ForbiddenInfo info = infoList.get(i);
                        int[] dataPoint = info.getFbdData();

                        byte[] p1_x = DataUtils.intToBytes(dataPoint[0] - 750);//范围是前后各750的范围
                        byte[] p1_y = DataUtils.intToBytes((1500) - dataPoint[1] - 750);
                        byte[] p2_x = DataUtils.intToBytes(dataPoint[2] - 750);
                        byte[] p2_y = DataUtils.intToBytes((1500) - dataPoint[3] - 750);
                        byte[] p3_x = DataUtils.intToBytes(dataPoint[4] - 750);
                        byte[] p3_y = DataUtils.intToBytes((1500) - dataPoint[5] - 750);
                        byte[] p4_x = DataUtils.intToBytes(dataPoint[6] - 750);
                        byte[] p4_y = DataUtils.intToBytes((1500) - dataPoint[7] - 750);

                        // With one area, i is 0, so the four corners fill bytes 0–15 in the same
                        // x,y order that getWhgAreaData reads.
                        sendData[i] = p1_x[0];
                        sendData[i + 1] = p1_x[1];
                        sendData[i + 2] = p1_y[0];
                        sendData[i + 3] = p1_y[1];
                        sendData[i + 4] = p2_x[0];
                        sendData[i + 5] = p2_x[1];
                        sendData[i + 6] = p2_y[0];
                        sendData[i + 7] = p2_y[1];
                        sendData[i + 8] = p3_x[0];
                        sendData[i + 9] = p3_x[1];
                        sendData[i + 10] = p3_y[0];
                        sendData[i + 11] = p3_y[1];
                        sendData[i + 12] = p4_x[0];
                        sendData[i + 13] = p4_x[1];
                        sendData[i + 14] = p4_y[0];
                        sendData[i + 15] = p4_y[1];
                    }
                }

                ACDeviceMsg acDeviceMsg = new ACDeviceMsg(0x5E, sendData);
                sendToDeviceWithOptionVirAndFbdData(acDeviceMsg, physicalDeviceId);
            }
        }).start();
    }

    /**
     * Shared by the wall and whg sends. Success closes the screen after three seconds; failure
     * closes the loading dialog and shows vir_set_failed.
     */
    private void sendToDeviceWithOptionVirAndFbdData(ACDeviceMsg msg, String physicalDeviceId) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg msg) {
                handler.sendEmptyMessageDelayed(DELAYED_FINISH, 3000);
                MyLog.e(TAG, "send data success," + msg.toString());
            }

            @Override
            public void error(ACException e) {
                DialogUtils.closeDialog(loadingDialog);
                ToastUtils.showToast(context, getString(R.string.vir_set_failed));
                MyLog.e(TAG, "send data failed:" + e.toString());
            }
        });
    }

    /**
     * 查询虚拟和禁区数据
     */
    private void getVirtualAndForbiddenInfo() {
        // Sends getForbidAreaInfo and decodes forbid_area_setting, which has the same layout
        // sendVirtualAndForbiddenData writes, into the view's wall and zone lists and the
        // snapshots.
        ACMsg msg = new ACMsg();
        msg.setName("getForbidAreaInfo");
        msg.put("device_id", deviceId);
        AC.sendToService("", DeviceUtils.getServiceName(subdomain), 1, msg, new PayloadCallback<ACMsg>() {
            @Override
            public void success(ACMsg acMsg) {
                MyLog.e(TAG, "query Virtual and Forbidden success:" + acMsg.toString());
                ArrayList<ACObject> acObjects = acMsg.get("data");
                if (acObjects != null && acObjects.size() > 0) {
                    ACObject acObject = acObjects.get(0);
                    String str = acObject.getString("forbid_area_setting");
                    if (!TextUtils.isEmpty(str)) {
                        byte[] forbidAreaSetting = Base64.decode(str, Base64.DEFAULT);
                        // The lists are cleared only when a setting string is present; otherwise
                        // the current contents stay.
                        sucVir_infoList.clear();
                        sucFbd_infoList.clear();
                        MapEditView901.vtInfoList.clear();
                        MapEditView901.fbdInfoList.clear();

                        // Byte 1 is the wall count and byte 83 the zone count. Each is read as a
                        // signed byte.
                        int virNum = (forbidAreaSetting[1]);
                        if (virNum != 0) {
                            // i points at the last byte of each 8-byte wall, so the reads use i-7
                            // to i. For example, with 2 walls, i takes 9 and 17, covering bytes
                            // 2–9 and 10–17.
                            for (int i = 9; i < 2 + virNum * 8; i = i + 8) {
                                int p1_x = DataUtils.bytesToInt(new byte[]{forbidAreaSetting[i - 7], forbidAreaSetting[i - 6]}, 0);
                                int p1_y = DataUtils.bytesToInt(new byte[]{forbidAreaSetting[i - 5], forbidAreaSetting[i - 4]}, 0);
                                int p2_x = DataUtils.bytesToInt(new byte[]{forbidAreaSetting[i - 3], forbidAreaSetting[i - 2]}, 0);
                                int p2_y = DataUtils.bytesToInt(new byte[]{forbidAreaSetting[i - 1], forbidAreaSetting[i]}, 0);
                                int[] data = new int[4];
                                data[0] = p1_x + 750;
                                data[1] = (1500) - (p1_y + 750);
                                data[2] = p2_x + 750;
                                data[3] = (1500) - (p2_y + 750);

                                VirTualInfo virTualInfo = new VirTualInfo();
                                virTualInfo.setVirData(data);
                                virTualInfo.setModifyed(false);
                                MapEditView901.saveRects(data, virTualInfo);
                                MapEditView901.vtInfoList.add(virTualInfo);
                            }

                            // Wall snapshots are copied with their own arrays, so later edits in
                            // the view do not change what the exit dialog sends.
                            addToNewListVir(MapEditView901.vtInfoList, sucVir_infoList);
                        }

                        int fbdNum = (forbidAreaSetting[83]);
                        if (fbdNum != 0) {
                            int type;//禁区类型，取标志字节的高4位
                            // i points at the last byte of each 17-byte zone, so i-16 is its tag
                            // byte. For example, one zone uses i = 100, covering bytes 84–100.
                            for (int i = 100; i < 84 + fbdNum * 17; i = i + 17) {
                                type = (forbidAreaSetting[i - 16] & 0xff) >> 4;
                                int p1_x = DataUtils.bytesToInt(new byte[]{forbidAreaSetting[i - 15], forbidAreaSetting[i - 14]}, 0);
                                int p1_y = DataUtils.bytesToInt(new byte[]{forbidAreaSetting[i - 13], forbidAreaSetting[i - 12]}, 0);
                                int p2_x = DataUtils.bytesToInt(new byte[]{forbidAreaSetting[i - 11], forbidAreaSetting[i - 10]}, 0);
                                int p2_y = DataUtils.bytesToInt(new byte[]{forbidAreaSetting[i - 9], forbidAreaSetting[i - 8]}, 0);
                                int p3_x = DataUtils.bytesToInt(new byte[]{forbidAreaSetting[i - 7], forbidAreaSetting[i - 6]}, 0);
                                int p3_y = DataUtils.bytesToInt(new byte[]{forbidAreaSetting[i - 5], forbidAreaSetting[i - 4]}, 0);
                                int p4_x = DataUtils.bytesToInt(new byte[]{forbidAreaSetting[i - 3], forbidAreaSetting[i - 2]}, 0);
                                int p4_y = DataUtils.bytesToInt(new byte[]{forbidAreaSetting[i - 1], forbidAreaSetting[i]}, 0);
                                int[] data = new int[8];
                                data[0] = p1_x + 750;
                                data[1] = (1500) - (p1_y + 750);
                                data[2] = p2_x + 750;
                                data[3] = (1500) - (p2_y + 750);
                                data[4] = p3_x + 750;
                                data[5] = (1500) - (p3_y + 750);
                                data[6] = p4_x + 750;
                                data[7] = (1500) - (p4_y + 750);

                                ForbiddenInfo forbiddenInfo = new ForbiddenInfo();
                                forbiddenInfo.setFbdType(type);
                                forbiddenInfo.setModifyed(false);
                                forbiddenInfo.setFbdData(data);

                                // Unlike the walls, the zone snapshot holds the same ForbiddenInfo
                                // objects as the view's list.
                                sucFbd_infoList.add(forbiddenInfo);
                                MapEditView901.saveForbidenPicRect(data, forbiddenInfo);
                                MapEditView901.fbdInfoList.add(forbiddenInfo);
                            }
                        }
                        cvView.invalidate();
                    }
                }
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "query Virtual and Forbidden error:" + e.toString());
            }
        });
    }

    /**
     * Fills newList with new VirTualInfo objects that carry cloned data arrays. The modified flag
     * is not copied.
     */
    private void addToNewListVir(ArrayList<VirTualInfo> oldList, ArrayList<VirTualInfo> newList) {
        newList.clear();
        int virSize = oldList.size();
        if (virSize > 0) {
            for (int i = 0; i < virSize; i++) {
                VirTualInfo info = oldList.get(i);
                int[] data = info.getVirData();

                VirTualInfo newInfo = new VirTualInfo();
                newInfo.setVirData(data.clone());
                newList.add(newInfo);
            }
        }
    }

    /**
     * Resets every static mode flag and deselects all bottom-panel tabs. Dialog rows are left
     * alone.
     */
    private void clear() {
        isUnifyMove = false;
        isVirEdit = false;
        isMopFbdEdit = false;
        isOvaFbdEdit = false;

        isPatEdit = false;
        isPatNameEdit = false;
        isWhgEdit = false;

        iv_vir_move.setSelected(false);
        tv_vir_move.setSelected(false);

        iv_vir_fbd.setSelected(false);
        tv_vir_fbd.setSelected(false);

        iv_pat.setSelected(false);
        tv_pat.setSelected(false);

        iv_pat_name.setSelected(false);
        tv_pat_name.setSelected(false);

        iv_whg.setSelected(false);
        tv_whg.setSelected(false);

        iv_whg_move.setSelected(false);
        tv_whg_move.setSelected(false);

    }

    @Override
    protected void onDestroy() {
        // Unregisters from EventBus only if registered, balancing the register call in onCreate.
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Caps the room-name input at charMaxNum characters, using the text and cursor captured around
     * each edit.
     */
    public class MyTextWatcher implements TextWatcher {
        private CharSequence temp;//监听前的文本
        private int editStart;//光标开始位置
        private int editEnd;//光标结束位置
        private final int charMaxNum = 12;//最大字符数

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            temp = s;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            editStart = edt_input_name.getSelectionStart();
            editEnd = edt_input_name.getSelectionEnd();
            // Over the limit, this shows a toast, deletes from just before the cursor to the
            // selection end, writes the text back and restores the cursor to its start position.
            if (temp.length() > charMaxNum) {
                ToastUtils.showToast(context, getString(R.string.feedback_aty_count_limit));
                s.delete(editStart - 1, editEnd);
                int tempSelection = editStart;
                edt_input_name.setText(s);
                edt_input_name.setSelection(tempSelection);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (editTag == 1) {
            initExitVirtualDialog();
        } else if (editTag == 2) {
            if (cvView.isExistCheckRoom()) {
                initExitVirtualDialog();
            } else {
                finish();
            }
        } else if (editTag == 3) {
            if (MapEditView901.whgInfoList.size() == 0) {
                finish();
            } else {
                initExitVirtualDialog();
            }
        } else {
            finish();
        }
    }
}
