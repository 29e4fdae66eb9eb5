/*
 * Shows a cleaning-map screen where the user picks one of three scopes: default, selected rooms,
 * or one drawn area. The chosen scope is saved to preferences under "CheckType", and any selection
 * is posted on EventBus before the activity finishes. At load, room and area choices come first
 * from ClockingActivity_901 and otherwise from the ClockInfo extra. Those choices are copied into
 * paired "real" and "temp" collections. On each resume, two async service calls fetch the current
 * map and the virtual walls and forbidden zones. Their results are written into ClockMapView901
 * static state, and then the view is redrawn.
 */
package com.brarerex.brarerexX901.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.google.gson.Gson;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.entity.ClockInfo;
import com.brarerex.brarerexX901.entity.DevicePropertyInfo_;
import com.brarerex.brarerexX901.entity.ForbiddenInfo;
import com.brarerex.brarerexX901.entity.VirTualInfo;
import com.brarerex.brarerexX901.ui.ClockMapView901;
import com.brarerex.brarerexX901.utils.DataUtils;
import com.brarerex.brarerexX901.utils.DeviceUtils;
import com.brarerex.brarerexX901.utils.DialogUtils;
import com.brarerex.brarerexX901.utils.DisplayUtil;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.SpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class CheckAreaActivity901 extends BaseActivity implements View.OnClickListener {
    private final String TAG = CheckAreaActivity901.class.getSimpleName();
    /**
     * Mode codes for the "Clean_Type" extra, for the persisted "CheckType" and for setBottomInit.
     * The value 0 is also the default when the extra is missing.
     */
    private final int DEFAULT = 0, ROOM = 1, AREA = 2;
    private Context context;
    private String subdomain;
    private long deviceId;
    private TextView tv_ck_save, tv_default, tv_check_area, tv_check_whg;
    private ImageView image_back;
    private HashMap<Integer, Paint> hms;
    private LayoutInflater inflater;
    private Dialog exitDialog;
    /**
     * Holds the last decoded map. If a later reply has an empty "clean_slam", the earlier bytes
     * (or null) are passed on to setEditData again.
     */
    private byte[] slamBytes;
    private String serviceName;
    /**
     * At most one of these is true at a time, because every mode change either clears all three or
     * sets one and clears the other two. They are public static, so they outlive this activity
     * unless clearBottom resets them before finish.
     */
    public static boolean isDefault, isCheckRoom, isDrawArea;
    /**
     * Each real/temp pair is filled with the same entries at load. Save posts the real collection,
     * while the exit dialog posts the temp one. Both pairs are replaced with new empty instances
     * on every initView.
     */
    public static HashMap<Integer, Boolean> realIdHm;
    public static HashMap<Integer, Boolean> tempIdHm;
    public static ArrayList<ForbiddenInfo> realWhgInfo;
    public static ArrayList<ForbiddenInfo> tempWhgInfo;
    private ClockMapView901 cView;
    /**
     * Fallback room IDs and area data taken from the ClockInfo extra. They are used only when
     * ClockingActivity_901 supplies nothing.
     */
    private ArrayList<Integer> intentIdList;
    private int intentType;
    private int[] intentFbdData;
    private ClockInfo clkInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getDeviceInfo must run before initView, because initView passes the context field (set
        // there) to DisplayUtil and LayoutInflater. Run in the other order, both would receive
        // null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_area901);
        getDeviceInfo();
        initView();
        setListener();
    }

    private void initView() {
        // Fresh static collections here drop anything left from an earlier launch before
        // getCheckAraeData fills them.
        realIdHm = new HashMap<>();
        tempIdHm = new HashMap<>();
        realWhgInfo = new ArrayList<>();
        tempWhgInfo = new ArrayList<>();
        hms = DisplayUtil.getPainthms(context);
        inflater = LayoutInflater.from(context);
        image_back = (ImageView) findViewById(R.id.image_back);
        tv_ck_save = (TextView) findViewById(R.id.tv_ck_save);
        tv_default = (TextView) findViewById(R.id.tv_default);
        tv_check_area = (TextView) findViewById(R.id.tv_check_area);
        tv_check_whg = (TextView) findViewById(R.id.tv_check_whg);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.rl_checkarea_map);
        // The map view is created in code and added to the layout container rather than inflated.
        // cView therefore exists before getCheckAraeData calls invalidate on it.
        cView = new ClockMapView901(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        cView.setLayoutParams(layoutParams);
        layout.addView(cView);
        getCheckAraeData();
    }

    private void getCheckAraeData() {
        Intent intent = getIntent();
        // With no extra, the type is DEFAULT (0), so neither setRoomCheck nor getWhgData runs and
        // only the default button is selected.
        intentType = intent.getIntExtra("Clean_Type", DEFAULT);
        clkInfo = (ClockInfo) intent.getSerializableExtra("ClockInfo");
        // The buttons and static flags are set before the room or area data loads. The null check
        // that follows only decides whether the intent fallbacks are filled; both branches then
        // call the same loader.
        setBottomInit(intentType);
        if (clkInfo != null) {
            intentIdList = clkInfo.getIdlist();
            intentFbdData = clkInfo.getFbdData();
            if (intentType == ROOM) {
                setRoomCheck();
            } else if (intentType == AREA) {
                getWhgData();
            }
        } else {
            if (intentType == ROOM) {
                setRoomCheck();
            } else if (intentType == AREA) {
                getWhgData();
            }
        }
        cView.invalidate();
    }

    private void getWhgData() {
        // Only the first entry of the list from ClockingActivity_901 is used. Intent data is the
        // fallback. If both are empty, the area lists stay cleared.
        ArrayList<ForbiddenInfo> whgList = ClockingActivity_901.getWhgList();
        realWhgInfo.clear();
        tempWhgInfo.clear();
        if (whgList != null && whgList.size() > 0) {
            addNewInfo(whgList.get(0).getFbdData());
        } else {
            if (intentFbdData != null && intentFbdData.length > 0) {
                addNewInfo(intentFbdData);
            }
        }
    }

    private void addNewInfo(int[] fbdData) {
        // Area type 2 is fixed for the drawn area. ClockMapView901.saveForbidenPicRect gets the
        // raw data together with the info object before it is stored.
        ForbiddenInfo fbdInfo = new ForbiddenInfo();
        fbdInfo.setFbdType(2);
        fbdInfo.setFbdData(fbdData);
        ClockMapView901.saveForbidenPicRect(fbdData, fbdInfo);
        // One ForbiddenInfo instance goes into both lists. A later change to its fields shows in
        // both, but clearing one list leaves the other untouched.
        realWhgInfo.add(fbdInfo);
        tempWhgInfo.add(fbdInfo);
    }

    private void setRoomCheck() {
        // Entries from ClockingActivity_901 take priority. Unchecked rooms are still copied into
        // both maps, but only checked ones get a colour.
        HashMap<Integer, Boolean> roomIDList = ClockingActivity_901.getRoomIDList();
        if (roomIDList != null && roomIDList.size() > 0) {
            realIdHm.clear();
            tempIdHm.clear();
            for (Map.Entry<Integer, Boolean> entry : roomIDList.entrySet()) {
                int roomIdKey = entry.getKey();
                boolean roomIdValue = entry.getValue();
                if (roomIdValue) {
                    // A checked room takes the paint keyed by its ID minus 10, so room 13 copies
                    // paint 3 into drawHm. IDs 2 and 11 both use paint 1.
                    if (roomIdKey != 2 && roomIdKey != 11) {
                        Paint p = hms.get(roomIdKey - 10);
                        ClockMapView901.drawHm.get(roomIdKey - 10).setColor(p.getColor());
                    } else {
                        Paint p = hms.get(1);
                        ClockMapView901.drawHm.get(1).setColor(p.getColor());
                    }
                }
                realIdHm.put(roomIdKey, roomIdValue);
                tempIdHm.put(roomIdKey, roomIdValue);
            }
        } else {
            // Every intent ID is stored as checked, since the ClockInfo list carries IDs only.
            if (intentIdList != null && intentIdList.size() > 0) {
                realIdHm.clear();
                tempIdHm.clear();
                for (int i = 0; i < intentIdList.size(); i++) {
                    int id = intentIdList.get(i);
                    realIdHm.put(id, true);
                    tempIdHm.put(id, true);
                    // As in the branch above, IDs 2 and 11 both fall back to paint 1.
                    int paintKey = (id != 2 && id != 11) ? id - 10 : 1;
                    ClockMapView901.drawHm.get(paintKey).setColor(hms.get(paintKey).getColor());
                }
            }
        }
    }

    private void getDeviceInfo() {
        context = this;
        // The subdomain and device ID from preferences are used for every cloud request on this
        // screen.
        subdomain = SpUtils.getSpString(context, "subdomain");
        deviceId = SpUtils.getLong(context, "deviceId");
    }

    private void setListener() {
        image_back.setOnClickListener(this);
        tv_ck_save.setOnClickListener(this);
        tv_default.setOnClickListener(this);
        tv_check_area.setOnClickListener(this);
        tv_check_whg.setOnClickListener(this);
    }

    /**
     * 根据传入的type来初始化按钮状态
     */
    private void setBottomInit(int type) {
        // Clearing first keeps a single mode active. A type other than 0, 1 or 2 leaves all flags
        // false and no button selected, so the save click then does nothing.
        clearBottom();
        switch (type) {
            case DEFAULT:
                isDefault = true;
                tv_default.setSelected(true);
                break;
            case ROOM:
                isCheckRoom = true;
                tv_check_area.setSelected(true);
                break;
            case AREA:
                isDrawArea = true;
                tv_check_whg.setSelected(true);
                break;
        }
    }

    private void clearBottom() {
        // This resets the public static flags along with the button states. It is also run just
        // before finish, so the flags do not carry over to later screens.
        isDefault = false;
        isCheckRoom = false;
        isDrawArea = false;
        tv_default.setSelected(false);
        tv_check_area.setSelected(false);
        tv_check_whg.setSelected(false);
    }

    @Override
    protected void onResume() {
        // Both fetches are asynchronous and repeat on every resume. Each callback redraws the view
        // when its data arrives, in whichever order they complete.
        super.onResume();
        getDeviceProperty();
        getVirtualAndForbiddenInfo();
    }

    private void getDeviceProperty() {
        AC.deviceDataMgr().fetchCurrentProperty(subdomain, deviceId, new PayloadCallback<String>() {
            @Override
            public void success(String propStr) {
                MyLog.e(TAG, "getDeviceProperty success==:" + propStr);
                // The map_save property is Base64 text. Its first four bytes are combined by
                // DataUtils.getMapID into the current map ID, which is then used to request that
                // recorded map.
                DevicePropertyInfo_ propertyInfo = new Gson().fromJson(propStr, DevicePropertyInfo_.class);
                String map_save = propertyInfo.getMap_save();
                if (map_save != null) {
                    byte[] bytes = Base64.decode(map_save, Base64.DEFAULT);
                    if (bytes != null && bytes.length > 0) {
                        //得到当前MapID
                        int currentMapID = DataUtils.getMapID(bytes[0], bytes[1], bytes[2], bytes[3]);
                        getRecordMap(currentMapID);
                        MyLog.e(TAG, "MapEdit getDeviceProperty success:" + currentMapID);
                    }
                }
            }

            @Override
            public void error(ACException ex) {
                MyLog.e(TAG, "getDeviceProperty error==:" + ex.toString());
            }
        });
    }

    /**
     * 获取虚拟墙和禁区的数据
     */
    private void getVirtualAndForbiddenInfo() {
        ACMsg acMsg = new ACMsg();
        acMsg.setName("getForbidAreaInfo");
        acMsg.put("device_id", deviceId);
        // The service name is derived from the subdomain. The reply's first "data" object holds
        // "forbid_area_setting", a Base64 byte block read at fixed offsets below.
        AC.sendToService("", DeviceUtils.getServiceName(subdomain), 1, acMsg, new PayloadCallback<ACMsg>() {
            @Override
            public void success(ACMsg acMsg) {
                MyLog.e(TAG, "query Virtual and Forbidden success:" + acMsg.toString());
                ArrayList<ACObject> dataList = acMsg.get("data");
                if (dataList != null && dataList.size() > 0) {
                    String force_area = dataList.get(0).getString("forbid_area_setting");
                    if (!TextUtils.isEmpty(force_area)) {
                        byte[] forceAreaByte = Base64.decode(force_area, Base64.DEFAULT);
                        // The shared wall and zone lists are emptied before parsing, so a repeated
                        // resume replaces the entries rather than duplicating them.
                        ClockMapView901.vtInfoList.clear();
                        ClockMapView901.fbdInfoList.clear();
                        //虚拟墙的个数
                        int vtCount = forceAreaByte[1];
                        if (vtCount != 0) {
                            // The loop index points at the last byte of a record. It starts at 9
                            // and reads indices 2 to 9. With a count of 2 it runs for 9 and 17 and
                            // stops at 25, because the bound is 2*8+2 = 18.
                            for (int vrWallCount = 2 + 7; vrWallCount < vtCount * 8 + 2; ) {
                                byte[] byte1 = new byte[2];
                                byte1[0] = forceAreaByte[vrWallCount - 7];
                                byte1[1] = forceAreaByte[vrWallCount - 6];
                                // Stored values are turned into view coordinates by adding 750 to
                                // y values and taking x as 750 minus the value. A raw 100 gives y
                                // = 850 or x = 650.
                                int y1 = DataUtils.bytesToInt(byte1, 0) + 750;

                                byte[] byte2 = new byte[2];
                                byte2[0] = forceAreaByte[vrWallCount - 5];
                                byte2[1] = forceAreaByte[vrWallCount - 4];
                                int x1 = 750 - DataUtils.bytesToInt(byte2, 0);

                                byte[] byte3 = new byte[2];
                                byte3[0] = forceAreaByte[vrWallCount - 3];
                                byte3[1] = forceAreaByte[vrWallCount - 2];
                                int y2 = DataUtils.bytesToInt(byte3, 0) + 750;

                                byte[] byte4 = new byte[2];
                                byte4[0] = forceAreaByte[vrWallCount - 1];
                                byte4[1] = forceAreaByte[vrWallCount];
                                int x2 = 750 - DataUtils.bytesToInt(byte4, 0);

                                int[] data = {y1, x1, y2, x2};//虚拟墙的坐标数据(wp.y1,wp.x1,wp.y2,wp.x2)

                                VirTualInfo vtInfo = new VirTualInfo();
                                vtInfo.setVirData(data);
                                vtInfo.setEnable(forceAreaByte[0]);
                                ClockMapView901.vtInfoList.add(vtInfo);
                                vrWallCount += 8;
                            }
                        }
                        //禁区的个数
                        int fbdCount = forceAreaByte[83];
                        if (fbdCount != 0) {
                            // The index starts at 100, the last byte of the first record, so the
                            // type byte is at 100-17+1 = 84. With one zone the bound is 1*17+84 =
                            // 101, so only 100 runs.
                            for (int count = 83 + 17; count < fbdCount * 17 + 84; ) {
                                // The type is the upper nibble of the type byte after subtracting
                                // 4. For example, 0x24 = 36 gives 32, and 32 >> 4 = 2.
                                int type = (forceAreaByte[count - 17 + 1] & 0xff) - 4;
                                int forbidAreaType = type >> 4;
                                byte[] byte5 = new byte[2];
                                byte5[0] = forceAreaByte[count - 16 + 1];
                                byte5[1] = forceAreaByte[count - 15 + 1];
                                int y5 = DataUtils.bytesToInt(byte5, 0) + 750;

                                byte[] byte6 = new byte[2];
                                byte6[0] = forceAreaByte[count - 14 + 1];
                                byte6[1] = forceAreaByte[count - 13 + 1];
                                int x5 = 750 - DataUtils.bytesToInt(byte6, 0);

                                byte[] byte7 = new byte[2];
                                byte7[0] = forceAreaByte[count - 12 + 1];
                                byte7[1] = forceAreaByte[count - 11 + 1];
                                int y6 = DataUtils.bytesToInt(byte7, 0) + 750;

                                byte[] byte8 = new byte[2];
                                byte8[0] = forceAreaByte[count - 10 + 1];
                                byte8[1] = forceAreaByte[count - 9 + 1];
                                int x6 = 750 - DataUtils.bytesToInt(byte8, 0);

                                byte[] byte9 = new byte[2];
                                byte9[0] = forceAreaByte[count - 8 + 1];
                                byte9[1] = forceAreaByte[count - 7 + 1];
                                int y7 = DataUtils.bytesToInt(byte9, 0) + 750;

                                byte[] byte10 = new byte[2];
                                byte10[0] = forceAreaByte[count - 6 + 1];
                                byte10[1] = forceAreaByte[count - 5 + 1];
                                int x7 = 750 - DataUtils.bytesToInt(byte10, 0);

                                byte[] byte11 = new byte[2];
                                byte11[0] = forceAreaByte[count - 4 + 1];
                                byte11[1] = forceAreaByte[count - 3 + 1];
                                int y8 = DataUtils.bytesToInt(byte11, 0) + 750;

                                byte[] byte12 = new byte[2];
                                byte12[0] = forceAreaByte[count - 2 + 1];
                                byte12[1] = forceAreaByte[count - 1 + 1];
                                int x8 = 750 - DataUtils.bytesToInt(byte12, 0);

                                // The four corners are stored in y, x order per point, matching
                                // the wall layout.
                                int[] data = {y5, x5, y6, x6, y7, x7, y8, x8};
                                ForbiddenInfo fbdInfo = new ForbiddenInfo();
                                fbdInfo.setFbdType(forbidAreaType);
                                fbdInfo.setFbdData(data);
                                fbdInfo.setEnable(forceAreaByte[82]);
                                ClockMapView901.fbdInfoList.add(fbdInfo);
                                count += 17;
                            }
                        }
                        // Builds a bracketed, comma-separated dump of every decoded byte for the
                        // log line only. Parsing does not depend on it.
                        StringBuilder sb = new StringBuilder();
                        sb.append("[");
                        for (int i = 0; i < forceAreaByte.length; i++) {
                            sb.append(forceAreaByte[i]);
                            sb.append(",");
                            if (i == forceAreaByte.length - 1) {
                                sb.append("]");
                            }
                        }
                        MyLog.e(TAG, "query Virtual and Forbidden success byte content:" + forceAreaByte.length + "<->" + sb.toString());
                        cView.invalidate();
                    }
                }
            }

            @Override
            public void error(ACException ex) {
                MyLog.e(TAG, "query Virtual and Forbidden error:" + ex.toString());
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_default:
                // Each mode button acts only when its mode is not already active, so tapping the
                // current mode keeps the current selection.
                if (!isDefault) {
                    isDefault = true;
                    isCheckRoom = false;
                    isDrawArea = false;
                    tv_default.setSelected(true);
                    tv_check_area.setSelected(false);
                    tv_check_whg.setSelected(false);
                    // Leaving for the default or area mode swaps ClockMapView901.drawHm for fresh
                    // default paints and unchecks all rooms. This undoes the colours that
                    // setRoomCheck copied in.
                    ClockMapView901.drawHm = DisplayUtil.getdrPainthm(context);//change drawhm back to default
                    setRoomtofalse();
                    setWhgListClear();
                    cView.invalidate();
                }
                break;
            case R.id.tv_check_area:
                if (!isCheckRoom) {
                    isCheckRoom = true;
                    isDefault = false;
                    isDrawArea = false;
                    tv_check_area.setSelected(true);
                    tv_default.setSelected(false);
                    tv_check_whg.setSelected(false);
                    // Entering room mode only empties realWhgInfo. The room checks and paints are
                    // left as they are.
                    setWhgListClear();
                    cView.invalidate();
                }
                break;
            case R.id.tv_check_whg:
                if (!isDrawArea) {
                    isDrawArea = true;
                    isDefault = false;
                    isCheckRoom = false;
                    tv_check_whg.setSelected(true);
                    tv_default.setSelected(false);
                    tv_check_area.setSelected(false);
                    ClockMapView901.drawHm = DisplayUtil.getdrPainthm(context);//change drawhm back to default
                    setRoomtofalse();
                    cView.invalidate();
                }
                break;
            case R.id.tv_ck_save:
                // Save uses the real collections, which hold the on-screen choice. Default mode
                // posts nothing and only stores the type.
                if (isDefault)
                    toSaveDefault();
                else if (isCheckRoom)
                    toSaveRoom(realIdHm);
                else if (isDrawArea)
                    toSaveArea(realWhgInfo);
                break;
            case R.id.image_back:
                initExitDialog();
                break;
        }
    }

    private void toSaveDefault() {
        // The other scopes' selections are cleared before saving, so only data for the saved mode
        // stays in the real collections.
        setRoomtofalse();
        setWhgListClear();
        SpUtils.saveInt(context, "CheckType", DEFAULT);
        clearBottom();
        finish();
    }

    private void toSaveRoom(HashMap<Integer, Boolean> saveRoom) {
        setWhgListClear();
        SpUtils.saveInt(context, "CheckType", ROOM);
        // Subscribers receive the HashMap itself as the event, keyed by room ID with its checked
        // state.
        EventBus.getDefault().post(saveRoom);
        clearBottom();
        finish();
    }

    private void toSaveArea(ArrayList<ForbiddenInfo> saveArea) {
        setRoomtofalse();
        SpUtils.saveInt(context, "CheckType", AREA);
        EventBus.getDefault().post(saveArea);
        clearBottom();
        finish();
    }

    private void setRoomtofalse() {
        // Calling put on a key that already exists only replaces the value and does not
        // structurally modify the map, so changing entries while iterating entrySet does not
        // throw. Keys are kept and set to false.
        for (Map.Entry<Integer, Boolean> entry : realIdHm.entrySet()) {
            int roomId = entry.getKey();
            boolean isChecked = entry.getValue();
            if (isChecked)
                realIdHm.put(roomId, false);
        }
    }

    private void setWhgListClear() {
        // Only realWhgInfo is cleared; tempWhgInfo keeps its entries for the exit dialog.
        if (realWhgInfo != null && realWhgInfo.size() > 0) {
            realWhgInfo.clear();
        }
    }

    private void initExitDialog() {
        View exit_dialog = inflater.inflate(R.layout.clock_exit_save_dialog, null);
        // The dialog cannot be dismissed by touching outside it, so the user must choose cancel or
        // confirm.
        exitDialog = DialogUtils.showUnifyDialog(context, exit_dialog);
        exitDialog.setCanceledOnTouchOutside(false);
        exitDialog.show();
        TextView tv_dialog_cancel = (TextView) exit_dialog.findViewById(R.id.tv_dialog_cancel);
        TextView tv_dialog_confirm = (TextView) exit_dialog.findViewById(R.id.tv_dialog_confirm);
        tv_dialog_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });
        tv_dialog_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                // Confirm saves in the mode the screen was opened with (intentType), not the
                // current button. It posts the temp copies made at load, not the real collections
                // that save would post.
                if (intentType == DEFAULT)
                    toSaveDefault();
                else if (intentType == ROOM)
                    toSaveRoom(tempIdHm);
                else if (intentType == AREA)
                    toSaveArea(tempWhgInfo);
            }
        });
    }

    private void getRecordMap(int mapID) {
        ACMsg acMsg = new ACMsg();
        acMsg.setName("getRecordMap");
        acMsg.put("device_id", deviceId);
        acMsg.put("map_id", mapID);
        // The service name is stored in a field here, although getVirtualAndForbiddenInfo computes
        // it again.
        serviceName = DeviceUtils.getServiceName(subdomain);
        AC.sendToService("", serviceName, 1, acMsg, new PayloadCallback<ACMsg>() {
            @Override
            public void success(ACMsg acMsg) {
                // Only dataList.get(0) is read, so an empty "data" list is skipped.
                ArrayList<ACObject> dataList = acMsg.get("data");
                if (dataList != null && dataList.size() > 0) {
                    ACObject recordMap = dataList.get(0);
                    String clean_slam = recordMap.getString("clean_slam");
                    int slam_x_max = recordMap.getInt("slam_x_max");
                    int slam_x_min = recordMap.getInt("slam_x_min");
                    int slam_y_max = recordMap.getInt("slam_y_max");
                    int slam_y_min = recordMap.getInt("slam_y_min");
                    // The map centre is the midpoint of the bounds, with y flipped against 1500.
                    // Bounds x 600 to 900 and y 400 to 800 give (750, 1500 - 600) = (750, 900).
                    int xMid = (slam_x_max + slam_x_min) / 2;
                    int yMid = 1500 - (slam_y_max + slam_y_min) / 2;
                    ClockMapView901.rectMid.set(xMid, yMid);
                    if (!TextUtils.isEmpty(clean_slam)) {
                        slamBytes = Base64.decode(clean_slam, Base64.DEFAULT);
                    }
                    MyLog.e(TAG, "MapEdit getRecordMap success:," + slam_x_max + "," + slam_x_min + "," + slam_y_max + "," + slam_y_min);
                    // The bounds and slam bytes are handed to ClockMapView901 as static edit data
                    // before redrawing.
                    ClockMapView901.setEditData(slamBytes, slam_x_max, slam_x_min, slam_y_max, slam_y_min);
                    cView.invalidate();
                }
            }

            @Override
            public void error(ACException er) {
                MyLog.e(TAG, "MapEdit getRecordMap error:" + er.toString());
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The back key always opens the exit dialog instead of finishing directly, so leaving this
        // way always goes through one of the save paths.
        initExitDialog();
    }
}
