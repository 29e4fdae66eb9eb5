/*
 * Shows a cleaning robot's live map and working state, and sends it work-mode commands through the
 * AC cloud SDK. On resume, a background task starts paging stored real-time map points; once that
 * task finishes it subscribes to live map pushes and queries virtual walls and forbidden zones.
 * Two sources feed the same state-decoding pattern: a direct status query with code 65 and a
 * property subscription. That decoding sets the status flags, the state label, the battery icon
 * and which buttons can be used. Decoded points, lines, the charge position and zones go into the
 * public static lists and paths here and into static fields of CanvasView800, and then the canvas
 * is invalidated. The isStopped flag, set in onStop, makes the property receiver and command
 * replies ignore anything that arrives late.
 */
package com.brarerex.brarerexX901.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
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
import com.bradalin.service.ACClassDataMgr;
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
import com.brarerex.brarerexX901.entity.DevicePropertyInfo_;
import com.brarerex.brarerexX901.entity.ForbiddenInfo;
import com.brarerex.brarerexX901.entity.LineInfo;
import com.brarerex.brarerexX901.entity.Point;
import com.brarerex.brarerexX901.entity.PropertyInfo;
import com.brarerex.brarerexX901.entity.RealTimeMapInfo;
import com.brarerex.brarerexX901.entity.RoomNameInfo;
import com.brarerex.brarerexX901.entity.VirTualInfo;
import com.brarerex.brarerexX901.ui.CanvasView800;
import com.brarerex.brarerexX901.ui.PopupWindowWithMask;
import com.brarerex.brarerexX901.utils.DataUtils;
import com.brarerex.brarerexX901.utils.DeviceUtils;
import com.brarerex.brarerexX901.utils.DialogUtils;
import com.brarerex.brarerexX901.utils.DisplayUtil;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.SpUtils;
import com.brarerex.brarerexX901.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one device's session state: ids read from preferences, a set of mutually exclusive mode
 * flags rebuilt on every status update, and reusable request messages.
 */
public class MapActivity_800 extends BaseActivity implements View.OnClickListener{
    private final String TAG = MapActivity_800.class.getSimpleName();

    private Context context;
    private LayoutInflater inflater;
    /**
     * Reused for every work-mode command with code 70; only its single content byte is changed
     * before each send, so the last value written is what goes out.
     */
    private ACDeviceMsg msg_workMode;
    private ImageView image_battery, image_clock, image_control, image_along, image_back, image_setting, image_start, image_recharge,
            image_keyPoint,image_gif;
    private RelativeLayout rl_map;
    private TextView tv_state, tv_area, tv_time, tv_start, tv_recharge, tv_keyPoint;
    private RelativeLayout tab_start, tab_recharge, tab_keyPoint, relativeLayout;
    private long deviceId;
    private String physicalDeviceId, subdomain;
    private ACDeviceMsg acDeviceMsg;
    /**
     * rowWid is the width of the recorded map in cells, read from the record header. area and time
     * come from the first four bytes of each live map push and are shown by setAreaAndTime.
     */
    private int rowWid, area, time;
    /**
     * Origin of the recorded map as read from its header; the y value is negated when the centre
     * is computed, to match the canvas orientation.
     */
    private int absX, absY;
    /**
     * mapLength sums every run count of the recorded map so that mapHight = mapLength / rowWid; it
     * is set back to zero after each draw so the next map starts from nothing.
     */
    int mapHight, mapLength;
    private int centerX, centerY, devType;
    private Point centerP;
    /**
     * dataList holds the recorded map as flat pairs (tag, count, tag, count, ...). mapidList holds
     * map ids unpacked from the map_save property, and its first slot is kept even when that id is
     * zero.
     */
    private ArrayList<Integer> dataList, mapidList;
    private LinearLayout.LayoutParams params;
    private CanvasView800 canvasView;
    /**
     * All of these except isX800 and isX820 are cleared together by clearAll before each status
     * decode, so at most one mode flag plus isError and isMaxMode is set after a decode.
     */
    private boolean isSleeping, isAlongWall, isX800, isX820, isCharging_cdz, isCharging_spq;
    private boolean isPause, isStandBy, isRecharge, isStart, isKeyPoint;
    private boolean isError, isRemote, isMaxMode, isTempKeyPoint;
    private MapTask mapTask;
    private PopupWindow popWnd_error;
    public static final int START_AUTO_SCALE = 1;
    /**
     * isVirtualEdit is set to true whenever the map editor is launched; while it is true, area and
     * time keep updating, and it gates the isNeedQuery re-query in the property receiver.
     */
    public static boolean isVirtualEdit = false;
    public static boolean isAutoScale;
    public static boolean isNeedQuery;
    public static boolean isAddVir;
    /**
     * Live map geometry: ptlist holds track points, brlist and drlist hold points of types 2 and
     * 3, reTmplist buffers type-1 points until they are joined into lineInfos, and host_point is
     * the newest track point.
     */
    public static ArrayList<Point> ptlist;
    public static ArrayList<Point> brlist;
    public static ArrayList<Point> drlist;
    public static ArrayList<Point> reTmplist;
    public static Point host_point;
    /**
     * chPath and chPoint are rebuilt from the charge position in every code-65 reply.
     */
    public static Path nPath, chPath, comHPath, comCPath, hsPath;
    public static Point chPoint;
    public static ArrayList<LineInfo> lineInfos;

    private View anchorView;
    /**
     * Set in onStop and cleared in onResume; while it is true, property pushes are dropped and
     * command replies only re-enable the tabs.
     */
    private boolean isStopped, isShowMap;

    /**
     * sucVir_infoList receives deep copies of the virtual walls; sucFbd_infoList receives the same
     * forbidden-zone objects that are added to CanvasView800.fbdInfoList.
     */
    public static ArrayList<VirTualInfo> sucVir_infoList;
    public static ArrayList<ForbiddenInfo> sucWhg_infoList;
    public static ArrayList<ForbiddenInfo> sucFbd_infoList;
    private final int SUB_TAG = 1;
    private final int REL_TAG = 2;

    private final int tagZero = 0;
    private final int tagOne = 1;
    /**
     * Scale from device coordinates to canvas units; every device x is multiplied by it and every
     * y by its negative, so (10, 5) becomes (60, -30).
     */
    private int space = 6;
    private PopupWindowWithMask popWnd_control;
    private final int TAG_FVM = 1;
    private final int TAG_PAT = 2;
    private final int TAG_WHG = 3;
    private final int TAG_MAG = 4;
    /**
     * Remembers the last edit menu choice so the code-90 reply can open the editor with the same
     * EDIT_TAG.
     */
    private int editTag;
    /**
     * One-shot guard: virtual and forbidden info is queried automatically only the first time a
     * status shows virual_switch == 1, and the flag is then cleared.
     */
    private boolean isQueryVirtual;
    Dialog alertDialog;
    private Dialog tipsDialog;
    private String serviceName;

    private HashMap<Integer, RoomNameInfo> nameList;
    // Turns auto scaling back on and resets the horizontal drag when START_AUTO_SCALE arrives
    private WeakHandler handler = new WeakHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == START_AUTO_SCALE) {
                isAutoScale = true;
                CanvasView800.dragx = 0.0F;
                CanvasView800.dragx = 0.0F;
            }
            return false;
        }
    });
    private ACDeviceDataMgr.PropertyReceiver myPropertyReceiver;
    private Gson gson;
    /**
     * Set when the last item of a getRecordMap reply has been processed; drawing of the recorded
     * map waits for it.
     */
    private boolean isGetDown;
    private Dialog enterEdit, selectDialog;
    byte sendByte;
    /**
     * Last reported virtual switch value, taken from light_mode in property pushes or from byte 7
     * of a code-65 reply.
     */
    private int virual_switch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getDeviceInfo must run first because it loads the subdomain and device ids that the
        // property fetch and the canvas constructor in initView use.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        getDeviceInfo();
        getDeviceType();
        initView();
        setListener();
    }

    /**
     * Resets paging so a resume always starts fetching from page 1, and marks the next X820 chunk
     * as the first one so dataBt is rebuilt rather than appended to.
     */
    private void startAsyncTask(){
        pageNo = 0;
        isFirstChunk = true;
        mapTask = new MapTask();
        mapTask.execute();
    }

    /**
     * Starts the real-time map fetch off the main thread; onPostExecute then scales and redraws
     * the canvas, subscribes to live pushes and requests virtual walls and forbidden zones.
     */
    public class MapTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            getRealTimeMap(0);
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            super.onPostExecute(voids);
            // Auto-scale and invalidate run on the main thread here; the later steps add live
            // updates on top of whatever points the fetch has already stored.
            CanvasView800.doAutoAcale();
            canvasView.invalidate();
            subscribeRealTimeMap();
            getVirtualAndForbiddenInfo();
        }
    }

    @Override
    protected void onResume() {
        // The receiver must be built before it is registered, because registerPropertyReceiver's
        // success callback passes myPropertyReceiver to the SDK.
        super.onResume();
        isStopped = false;
        startAsyncTask();
        getWorkStatus();
        initPropertyReceiver();
        registerPropertyReceiver();
    }

    private void getDeviceType() {
        // Reads device_type from the current properties. Type 130 marks the device as X820 and
        // shows the edit button, and the type is saved under "devType" plus the physical id for
        // other screens.
        AC.deviceDataMgr().fetchCurrentProperty(subdomain, deviceId, new PayloadCallback<String>() {
            @Override
            public void success(String payload) {
                DevicePropertyInfo_ deviceInfo = gson.fromJson(payload, DevicePropertyInfo_.class);
                devType = deviceInfo.getDevice_type();
                isX820 = devType == 130;
                if (isX820)im_edit.setVisibility(View.VISIBLE);
                SpUtils.saveInt(context, "devType" + physicalDeviceId, devType);
                MyLog.e(TAG, "dsfsdfsdfsd getDev:" + devType + "," + isX820);
            }

            @Override
            public void error(ACException e) {
                ToastUtils.showErrorToast(context,e.getErrorCode());
            }
        });
    }

    private void getVirtualAndForbiddenInfo() {
        // Sends code 87 with a single zero byte; the reply is parsed by
        // sendToQueryVirtualAndForbidden.
        acDeviceMsg.setCode(87);
        acDeviceMsg.setContent(new byte[]{0x0,});
        sendToQueryVirtualAndForbidden(acDeviceMsg,physicalDeviceId);
    }

    private void sendToQueryVirtualAndForbidden(ACDeviceMsg msg, String deviceId) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, deviceId, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg output) {
                MyLog.e(TAG, "query Virtual and Forbidden success！" + output.toString());
                // Both the local lists and the canvas lists are emptied before parsing, so a reply
                // with zero entries removes every wall and zone from the drawing.
                sucVir_infoList.clear();
                sucFbd_infoList.clear();
                CanvasView800.vtInfoList.clear();
                CanvasView800.fbdInfoList.clear();

                byte[] bv = output.getContent();

                // Byte 1 is the wall count; each wall is 8 bytes starting at index 2, as four
                // 2-byte values x1, y1, x2, y2.
                byte vir_count = bv[1];
                if (vir_count != 0) {
                    int count = 8;
                    // i points at the last byte of each record. With vir_count = 2 the loop runs
                    // for i = 9 (bytes 2..9) and i = 17 (bytes 10..17) and stops because 25 is not
                    // below 8*2+2 = 18.
                    for (int i = 9; i < count * vir_count + 2; i +=count) {
                        int vir_x1 = DataUtils.bytesToInt(new byte[]{bv[i - 7], bv[i - 6]}, 0);
                        int vir_y1 = DataUtils.bytesToInt(new byte[]{bv[i - 5], bv[i - 4]}, 0);
                        int vir_x2 = DataUtils.bytesToInt(new byte[]{bv[i - 3], bv[i - 2]}, 0);
                        int vir_y2 = DataUtils.bytesToInt(new byte[]{bv[i - 1], bv[i]}, 0);
                        // Coordinates are scaled by space and y is negated; for example x1 = 10,
                        // y1 = 5 becomes 60, -30.
                        int[] vData = new int[]{vir_x1 * space, -vir_y1 * space, vir_x2 * space, -vir_y2 * space};
                        VirTualInfo info = new VirTualInfo();
                        info.setVirData(vData);
                        CanvasView800.saveRects(vData,info);
                        CanvasView800.vtInfoList.add(info);
                    }
                    // Fills sucVir_infoList with independent copies (cloned arrays), so later
                    // edits to the canvas walls do not change this list.
                    addToNewListVir(CanvasView800.vtInfoList,sucVir_infoList);
                }

                // Byte 83 is the zone count; each zone is 17 bytes starting at index 84: one type
                // byte followed by four 2-byte corner points.
                byte fbd_count = bv[83];
                if (fbd_count != 0) {
                    int count =17;
                    // i again points at the last byte of the record: the first zone uses type byte
                    // 84 and coordinates 85..100, and the second uses 101 and 102..117.
                    for (int i = 100; i < count*fbd_count+84; i+=count) {
                        int index = i - 16;
                        int typeByte = bv[index]&0xff;
                        // The type is taken from the unsigned type byte minus 4, shifted right by
                        // four; a byte of 0x14 (20) gives (20 - 4) >> 4 = 1.
                        int types = (typeByte - 4) >> 4;
                        MyLog.e(TAG, "types0000:" + types + "," + typeByte + "," + bv[index]);
                        int fbd_x1 = DataUtils.bytesToInt(new byte[]{bv[i - 15], bv[i - 14]}, 0);
                        int fbd_y1 = DataUtils.bytesToInt(new byte[]{bv[i - 13], bv[i - 12]}, 0);
                        int fbd_x2 = DataUtils.bytesToInt(new byte[]{bv[i - 11], bv[i - 10]}, 0);
                        int fbd_y2 = DataUtils.bytesToInt(new byte[]{bv[i - 9], bv[i - 8]}, 0);
                        int fbd_x3 = DataUtils.bytesToInt(new byte[]{bv[i - 7], bv[i - 6]}, 0);
                        int fbd_y3 = DataUtils.bytesToInt(new byte[]{bv[i - 5], bv[i - 4]}, 0);
                        int fbd_x4 = DataUtils.bytesToInt(new byte[]{bv[i - 3], bv[i - 2]}, 0);
                        int fbd_y4 = DataUtils.bytesToInt(new byte[]{bv[i - 1], bv[i]}, 0);

                        // Four corners are stored as eight ints in x, y order, each scaled by
                        // space with y negated, in the same way as the walls.
                        int[] fData = new int[]{fbd_x1 * space, -fbd_y1 * space, fbd_x2 * space, -fbd_y2 * space, fbd_x3 * space, -fbd_y3 * space, fbd_x4 * space, -fbd_y4 * space};

                        ForbiddenInfo info = new ForbiddenInfo();
                        info.setFbdType(types);
                        info.setFbdData(fData);
                        sucFbd_infoList.add(info);
                        CanvasView800.saveForbidenPicRect(fData, info);
                        CanvasView800.fbdInfoList.add(info);
                    }
                }
                // Redraws once after both lists are rebuilt.
                canvasView.invalidate();
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "query Virtual and Forbidden error" + e.toString());
            }
        });
    }


    /**
     * Asks the cloud service for room_info of one map. That value is a JSON object keyed by room
     * number, whose entries hold roomname and a two-element namecoordinate. The entries fill
     * nameList, keyed by the integer room number.
     */
    private void getRooNameInfo(int map_id) {
        ACMsg msg = new ACMsg();
        msg.setName("getRoomInfo");
        msg.put("device_id", deviceId);
        msg.put("map_id", map_id);
        serviceName = DeviceUtils.getServiceName(subdomain);
        AC.sendToService("", serviceName, 1, msg, new PayloadCallback<ACMsg>() {
            @Override
            public void success(ACMsg payload) {
                // nameList is emptied on every success, but CanvasView800.setRoomName is only
                // called when the reply has data, so an empty reply leaves the canvas with its
                // previous names.
                nameList.clear();
                MyLog.e(TAG, "getPatitionName success:" + payload);
                ArrayList<ACObject> datas = (ArrayList<ACObject>) payload.get("data");
                if (datas != null && datas.size() > 0) {
                    String str = datas.get(0).getString("room_info");
                    MyLog.e(TAG, "getPatitionName str:" + str);
                    if (!TextUtils.isEmpty(str)) {
                        try {
                            JSONObject dataJson = new JSONObject(str);
                            Iterator it = dataJson.keys();

                            while (it.hasNext()) {
                                String key = (String) it.next();
                                JSONObject json = (JSONObject) dataJson.get(key);
                                String roomname = json.getString("roomname");
                                JSONArray nameArray = json.getJSONArray("namecoordinate");
                                int[] nameCoor = new int[]{nameArray.getInt(0), nameArray.getInt(1)};
                                RoomNameInfo info = new RoomNameInfo();
                                info.setRoomname(roomname);
                                info.setNamecoordinate(nameCoor);
                                nameList.put(Integer.valueOf(key), info);
                                MyLog.e(TAG, "getPatitionName get:" + key + "," + roomname + "--" + nameCoor[0] + "," + nameCoor[1]);
                            }
                        } catch (JSONException e) {
                            MyLog.e(TAG, "JSONException e = " + e.toString());
                            e.printStackTrace();
                        }
                    }
                    CanvasView800.setRoomName(nameList);
                }
            }

            @Override
            public void error(ACException e) {
                ToastUtils.showErrorToast(context,e.getErrorCode());
                MyLog.e(TAG, "getPatitionName error:" + e.toString());
            }
        });
    }

    /**
     * Reached when the live map is empty in a standby or charging state. It decodes map_save from
     * Base64 and loads room names and the recorded map for the first saved map id.
     */
    private void getDeviceProperty() {
        AC.deviceDataMgr().fetchCurrentProperty(subdomain, deviceId, new PayloadCallback<String>() {
            @Override
            public void success(String payload) {
                MyLog.e(TAG, "getDeviceProperty success==:" + payload);
                DevicePropertyInfo_ info = gson.fromJson(payload, DevicePropertyInfo_.class);
                String map_save = info.getMap_save();
                if (!TextUtils.isEmpty(map_save)) {
                    byte[] bytes = Base64.decode(map_save, Base64.DEFAULT);
                    if (bytes != null && bytes.length > 0) {
                        int le = bytes.length;
                        mapidList.clear();
                        // Every 4 bytes form one map id; 12 bytes give ids from offsets 0, 4 and
                        // 8.
                        for (int i = 0; i < le; i += 4) {
                            int map_id = DataUtils.getMapID(bytes[i], bytes[i + 1], bytes[i + 2], bytes[i + 3]);
                            MyLog.e(TAG, "getDeviceProperty success:" + i + "," + map_id);
                            // The first id is always stored, even if zero, so mapidList.get(0)
                            // stays the first saved slot; later ids are stored only when non-zero.
                            // Room names are requested only for a non-zero first id.
                            if (i == 0) {
                                mapidList.add(map_id);
                                if (map_id != 0) {
                                    getRooNameInfo(map_id);
                                }
                            } else {
                                if (map_id != 0) {
                                    mapidList.add(map_id);
                                }
                            }
                        }

                        // The recorded map is only fetched for a non-zero first id, so a zero
                        // first slot leaves the canvas without a recorded map.
                        if (mapidList.size() > 0) {
                            if (mapidList.get(0) != 0)
                                getRecordMap(mapidList.get(0));
                        }
                        MyLog.e(TAG, "getDeviceProperty success:" + bytes.length + "," + deviceId);
                    }
                }
            }

            @Override
            public void error(ACException e) {
                ToastUtils.showErrorToast(context,e.getErrorCode());
                MyLog.e(TAG, "getDeviceProperty error==:" + e.toString());
            }
        });
    }

    /**
     * Fetches the stored map with the given id. Each data item is Base64 clean_data, and items
     * whose byte 2 is 1 carry a header followed by run-length cells.
     */
    private void getRecordMap(final int map_id) {
        ACMsg msg = new ACMsg();
        msg.setName("getRecordMap");
        msg.put("device_id", deviceId);
        msg.put("map_id", map_id);
        serviceName = DeviceUtils.getServiceName(subdomain);
        AC.sendToService("", serviceName, 1, msg, new PayloadCallback<ACMsg>() {
            @Override
            public void success(ACMsg payload) {
               MyLog.e(TAG, "getRecordMap===:" + payload);
                ArrayList<ACObject> datas = (ArrayList<ACObject>) payload.get("data");
                if (datas != null && datas.size() > 0) {
                    // Old record cells and pairs are cleared only when the reply has data, so an
                    // empty reply keeps the previously drawn map.
                    if (CanvasView800.mRecordMap != null && CanvasView800.mRecordMap.size() > 0) {
                        CanvasView800.mRecordMap.clear();
                    }
                    if (dataList != null && dataList.size() > 0) {
                        dataList.clear();
                    }
                    int size = datas.size();
                    for (int i = 0; i < size; i++) {
                        String str = datas.get(i).getString("clean_data");
                        byte[] bytes = Base64.decode(str, Base64.DEFAULT);
                        // Header: absX at bytes 3-4, absY at 5-6, rowWid at 7-8. With several
                        // header items, the values from the last one win.
                        if (bytes[2] == 1) {
                            absX = DataUtils.bytesToInt(new byte[]{bytes[3], bytes[4]}, 0);
                            absY = DataUtils.bytesToInt(new byte[]{bytes[5], bytes[6]}, 0);
                            rowWid = DataUtils.bytesToInt(new byte[]{bytes[7], bytes[8]}, 0);
                            // Cells start at index 10 in 3-byte groups: byte j is the tag, byte
                            // j+1 the unsigned run count, and byte j+2 is not read. A count byte
                            // of 0xC8 adds 200, not -56.
                            for (int j = 10; j < bytes.length; j+=3) {
                                int tag = bytes[j];
                                int count = bytes[j+1] & 0xff;
                                dataList.add(tag);
                                dataList.add(count);
                                mapLength+=count;
                            }
                        }
                        if(i == size-1){
                            isGetDown = true;
                        }
                    }
                }
                if (dataList != null && dataList.size() > 0 && isGetDown){
                    if(rowWid !=0){
                        // Height in rows comes from the total cells over the row width: 2000 cells
                        // with rowWid 50 give mapHight 40. A zero width skips this and keeps the
                        // previous height.
                        mapHight = mapLength/rowWid;
                    }

                    // Centre of the map rectangle: absX 100, rowWid 50 gives centerX (100 + 150) /
                    // 2 = 125, and absY 20 with mapHight 40 gives centerY (-20 + 20) / 2 = 0.
                    centerX = (absX + (absX + rowWid)) / 2;
                    centerY = (-absY + (-absY + mapHight)) / 2;
                    centerP = new Point(centerX, centerY);
                    // Live track lists are emptied first so the recorded map is drawn without
                    // leftover real-time points.
                    clearList();
                    CanvasView800.drawRecordMap(dataList, rowWid, absX, absY,centerP);
                    canvasView.invalidate();
                    mapLength = 0;
                    MyLog.e(TAG, "getRecordMap success onDraw====:" + centerX + "," + centerY + "," + rowWid + "," + absX + "," + absY + "," + dataList.size() + ",");
                }
            }

            @Override
            public void error(ACException e) {
               MyLog.e(TAG, "getRecordMap error:" + e.toString());
            }
        });
    }

    private boolean isToChoose() {
        if (mapidList.size() > 1) {
            int x = mapidList.size();

            for (int i = 0; i < x; i++) {
                if (mapidList.get(0) == 0 && mapidList.get(i + 1) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isEmptyMap() {
        if (mapidList.size() == 1 && mapidList.get(0) == 0) {
            return true;
        }
        return false;
    }
    /**
     * Builds the receiver for pushed properties. Each push is decoded into PropertyInfo, resets
     * all mode flags, sets the matching flag and label, refreshes the battery, the buttons and the
     * area and time, and may trigger a virtual-wall query or a map reload.
     */
    public void initPropertyReceiver() {

        myPropertyReceiver = new ACDeviceDataMgr.PropertyReceiver() {
            @Override
            public void onPropertyReceive(String tag, long deviceId, String payload) {//设备主动上报属性
                // Pushes that arrive after onStop are ignored so no views are updated while the
                // screen is stopped.
                if (!isStopped) {
                    PropertyInfo info = gson.fromJson(payload, PropertyInfo.class);
                    if (info != null) {
                        // Flags are cleared before decoding, so only the state in this push and
                        // isError remain set.
                        clearAll();
                        int error = info.getError_info();
                        // The popup is shown only if it is not already visible, so a repeated
                        // error code does not rebuild it; error 0 closes it.
                        if (error != 0) {
                            isError = true;
                            if (popWnd_error != null && !popWnd_error.isShowing()) {
                                showErrorPopup(error);
                            }
                        } else {
                            if (popWnd_error != null && popWnd_error.isShowing()) {
                                popWnd_error.dismiss();
                            }
                        }
                        int state = info.getWork_pattern();
                        MyLog.e(TAG, "initPropertyReceiver==:" + state);
                        // A state with no case here (3, 14 or above 13) leaves the label unchanged
                        // while all mode flags stay cleared, so the buttons treat it as no known
                        // mode.
                        switch (state) {
                            case 0:
                                tv_state.setText(getString(R.string.map_aty_offline));
                                break;
                            case 1:
                                tv_state.setText(getString(R.string.map_aty_sleep_));
                                isSleeping = true;
                                break;
                            case 2:
                                isStandBy = true;
                                if (isError) {
                                    tv_state.setText(getString(R.string.map_aty_device_error));
                                } else {
                                    tv_state.setText(getString(R.string.map_aty_standby_mode));
                                }

                                break;
                            case 4:
                                tv_state.setText(getString(R.string.map_aty_alongwall));
                                isAlongWall = true;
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
                                tv_state.setText(getString(R.string.map_aty_edit));
                                break;
                            case 8:
                                tv_state.setText(getString(R.string.map_aty_recharge_mode));
                                isRecharge = true;
                                break;
                            case 9:
                                tv_state.setText(getString(R.string.map_aty_charge));
                                isCharging_cdz = true;

                                break;

                            case 10:
                                tv_state.setText(getString(R.string.map_aty_remotecontrol));
                                isRemote = true;
                                break;
                            case 11:
                                tv_state.setText(getString(R.string.map_aty_charge));
                                isCharging_spq = true;
                                break;

                            case 12:

                                if (isError) {
                                    tv_state.setText(getString(R.string.map_aty_device_error));
                                } else {
                                    tv_state.setText(getString(R.string.map_aty_pause));
                                }
                                isPause = true;
                                break;

                            case 13:
                                tv_state.setText(getString(R.string.map_aty_temp_focus));
                                isTempKeyPoint = true;
                                break;

                        }
                        int vacuum = info.getVacuum_cleaning();
                        int battery = info.getBattery_level();
                        virual_switch = info.getLight_mode();
                        MyLog.e(TAG, "getVirtualSwitch initPropertyReceiver:" + virual_switch);
                        // vacuum_cleaning == 1 is stored as isMaxMode and saved per device;
                        // cleaning_cleaning is saved under the physical id plus "mopForce".
                        isMaxMode = vacuum == 1 ? true : false;
                        SpUtils.saveInt(context, physicalDeviceId + "mopForce", info.getCleaning_cleaning());
                        // First push with the virtual switch on queries walls and zones once, then
                        // isQueryVirtual blocks repeats.
                        if (virual_switch == 1 && isQueryVirtual) {
                            getVirtualAndForbiddenInfo();
                            MyLog.e(TAG, "chaxunxvniqiang 订阅中==:" + isQueryVirtual);
                            isQueryVirtual = false;
                        }

                        // After leaving the editor (isVirtualEdit false) with isNeedQuery set,
                        // walls and zones are re-read once so the map shows the saved result.
                        if (!isVirtualEdit && isNeedQuery) {
                            getVirtualAndForbiddenInfo();
                            MyLog.e(TAG, "chaxunxvniqiang 编辑模式自动退出时查询==:" + isNeedQuery);
                            isNeedQuery = false;
                        }
                        // The previous push's state is read before this push's state is stored, so
                        // if the last saved state was 7 (the edit label), walls are re-queried;
                        // swapping these two lines would compare the state with itself.
                        if (SpUtils.getInt(context, "isEditMode" + physicalDeviceId) == 7) {
                            getVirtualAndForbiddenInfo();
                        }
                        SpUtils.saveInt(context, "isEditMode" + physicalDeviceId, state);
                        SpUtils.saveBoolean(context, physicalDeviceId+"isMaxMode", isMaxMode);
                        // While charging, the icon shows full at 98% or more and charging below
                        // that; otherwise the level picks the icon through DisplayUtil.
                        if (isCharging_cdz || isCharging_spq) {
                            if (battery >= 98) {
                                image_battery.setImageResource(R.drawable.map_aty_charge_full);
                            } else {
                                image_battery.setImageResource(R.drawable.map_aty_charging);
                            }
                        } else {
                            setBatteryImage(battery);
                        }

                        initStates();
                        // The control popup is told the new state; its buttons are only refreshed
                        // while it is closed, because its dismiss listener refreshes them on
                        // close.
                        popWnd_control.setCurStatus(state);
                        if (popWnd_control != null && !popWnd_control.isShowing()) {
                            setControlAndAlongWallStatus();
                        }

                        // getMap may reload the live map for X820 in standby or charging, and
                        // hidePopControl closes the control popup when cleaning, key point or
                        // recharge starts.
                        getMap();
                        hidePopControl();
                    }
                }
            }
        };

    }

    /**
     * Only for X820 in standby or either charging state: restarts paging and fetches with code 1,
     * so an empty result falls back to the saved map through getDeviceProperty.
     */
    private void getMap(){
        if(isX820&&(isStandBy||isCharging_cdz||isCharging_spq)){
            pageNo = 0;
            getRealTimeMap(1);
        }
    }
    /**
     * The receiver is registered only after the subscribe call succeeds; on failure no pushes are
     * handled and the screen relies on the code-65 reply.
     */
    private void registerPropertyReceiver() {
        //监听设备的状态
        AC.deviceDataMgr().subscribeProperty(subdomain, deviceId, new VoidCallback() {
            @Override
            public void success() {
                // 注册监听
                AC.deviceDataMgr().registerPropertyReceiver(myPropertyReceiver);
            }

            @Override
            public void error(ACException e) {
            }
        });
    }

    /**
     * Code 65 with one zero byte; its reply is decoded in the case-65 branch of
     * sendToDevice_WorkStatus.
     */
    private void getWorkStatus() {
        acDeviceMsg.setCode(65);
        acDeviceMsg.setContent(new byte[]{0x0,});
        sendToDevice_WorkStatus(acDeviceMsg, physicalDeviceId);
    }

    /**
     * Reads the ids saved by earlier screens and prepares the work-mode message with code 70 that
     * all mode commands reuse.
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
     * Creates every shared list, path and point before any request can fill them; the static ones
     * are replaced with new objects on each creation.
     */
    private void initView() {
        initTitle();
        isQueryVirtual = true;
        isAutoScale = true;
        sucVir_infoList = new ArrayList<>();
        sucWhg_infoList = new ArrayList<>();
        sucFbd_infoList = new ArrayList<>();
        mapidList = new ArrayList<>();
        dataList = new ArrayList<>();
        nPath = new Path();
        chPoint = new Point();
        comCPath = new Path();
        comHPath = new Path();
        chPath = new Path();
        hsPath = new Path();
        host_point = new Point();
        ptlist = new ArrayList<>();
        brlist = new ArrayList<>();
        drlist = new ArrayList<>();
        reTmplist = new ArrayList<>();
        lineInfos = new ArrayList<>();
        nameList = new HashMap<>();
        gson = new Gson();
        acDeviceMsg = new ACDeviceMsg();
        inflater = LayoutInflater.from(context);
        popWnd_error = new PopupWindow(context);
        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        rl_map = (RelativeLayout) findViewById(R.id.rl_map);
        image_gif = (ImageView) findViewById(R.id.image_gif);
        image_back = (ImageView) findViewById(R.id.image_back);
        image_setting = (ImageView) findViewById(R.id.image_setting);
        image_start = (ImageView) findViewById(R.id.image_start);
        image_recharge = (ImageView) findViewById(R.id.image_recharge);
        image_keyPoint = (ImageView) findViewById(R.id.image_key_point);
        anchorView = findViewById(R.id.view_);
        tv_state = (TextView) findViewById(R.id.tv_state);
        tv_area = (TextView) findViewById(R.id.tv_area);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_start = (TextView) findViewById(R.id.tv_start);
        tv_recharge = (TextView) findViewById(R.id.tv_recharge);
        tv_keyPoint = (TextView) findViewById(R.id.tv_keyPoint);
        tab_start = (RelativeLayout) findViewById(R.id.tab_start);
        tab_recharge = (RelativeLayout) findViewById(R.id.tab_recharge);
        tab_keyPoint = (RelativeLayout) findViewById(R.id.tab_keyPoint);
        // The canvas gets the handler so it can post START_AUTO_SCALE back to this activity.
        canvasView = new CanvasView800(this, deviceId, physicalDeviceId, subdomain,handler);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        canvasView.setLayoutParams(params);
        rl_map.addView(canvasView);
        popWnd_control =new PopupWindowWithMask(context,relativeLayout,physicalDeviceId,subdomain);
        // Closing the control popup restores the remote and along-wall buttons from the current
        // flags, since opening it greys them out.
        popWnd_control.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setControlAndAlongWallStatus();
            }
        });
        initZoom();
    }

    private void initTitle() {
        TextView tv_ = (TextView) findViewById(R.id.tv_title);
        tv_.setText(getString(R.string.map_aty_title, "X800"));
    }

    /**
     * Places the right-side and left-side zoom buttons, starts the remote button as disabled and
     * makes the map visible.
     */
    public void initZoom() {

        image_battery = DisplayUtil.initRightZoom(context, relativeLayout, R.id.image_battery);
        image_battery.setImageResource(R.drawable.map_aty_battery4);
        image_clock = DisplayUtil.initRightZoom(context, relativeLayout, R.id.image_clock);
        image_clock.setImageResource(R.drawable.clock_uncheck);
        im_edit=DisplayUtil.initRightZoom(context,relativeLayout,R.id.image_virtualwall);
        im_edit.setImageResource(R.drawable.edit_mode);
        im_edit.setVisibility(View.VISIBLE);
        image_control = DisplayUtil.initLeftZoom(context, relativeLayout, R.id.image_control, R.drawable.remote_uncheck);
        setControlStatus(false);
        image_along = DisplayUtil.initLeftZoom(context, relativeLayout, R.id.image_along, R.drawable.edge_uncheck);


        image_clock.setClickable(true);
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

    /**
     * Handles both the activity's own views and the views of the dialogs it inflates, since those
     * dialogs pass this activity as their click listener.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.image_clock:
                // Device type 130 opens the partition schedule screen; any other type opens the
                // other schedule screen.
                if(devType == 130){
                    startActivity(new Intent(this, ClockingActivity_partition.class));
                }else{
                    startActivity(new Intent(this, ClockingActivity_780_.class));
                }

                break;
            case R.id.image_virtualwall:
                initSetVirtualDialog();
                break;
            case R.id.image_back:
                // Glide's hold on the GIF view is released before finishing.
                if(image_gif!= null){
                    Glide.clear(image_gif);
                }
                finish();
                break;
            case R.id.image_setting:
                startActivity(new Intent(context, SettingActivity_800.class));
                break;

            case R.id.image_control:
                // Both side buttons are greyed out while the control popup is open; the dismiss
                // listener restores them.
                if (popWnd_control != null) {
                    setControlStatus(false);
                    setAlongWallStatus(false);
                    popWnd_control.showAtLocation(relativeLayout, Gravity.CENTER, 0, 0);
                }
                break;

            case R.id.image_along:
                // From standby, pause or remote, sends mode 0x04 (the mode that decodes as
                // along-wall); while already along the wall it sends 0x02 (standby); any other
                // state only shows a toast.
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

            case R.id.tab_start:
                // Only charging state 11 blocks start, and charging state 9 does not; key point
                // and recharge are blocked by both charging states.
                if (isCharging_spq) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                } else {
                    clickTab(R.id.tab_start);
                }
                break;
            case R.id.tab_keyPoint:
                if (isCharging_cdz || isCharging_spq) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                } else if (isRecharge || isAlongWall) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_can_not_execute));
                } else {
                    clickTab(R.id.tab_keyPoint);
                }
                break;

            case R.id.tab_recharge:
                if (isCharging_cdz || isCharging_spq) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                } else if (isKeyPoint || isAlongWall) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_can_not_execute));
                } else {
                    clickTab(R.id.tab_recharge);
                }
                break;
            case R.id.tv_select_cancle:
                selectDialog.dismiss();
                break;
            case R.id.tv_select_map:
                selectDialog.dismiss();
                startActivity(new Intent(this, MapManageActivity.class));
                break;
            case R.id.tv_new_clean:
                selectDialog.dismiss();
                msg_workMode.setContent(new byte[]{6});
                sendToDevice_WorkStatus(msg_workMode, physicalDeviceId);
                break;
            case R.id.rl_manage:
                enterEdit.dismiss();
                // Map management opens only in standby, sleep or either charging state; otherwise
                // a toast says there is no current map.
                if(isStandBy||isSleeping||isCharging_cdz|| isCharging_spq){
                    sendMapEditMode(TAG_MAG);
                }else{
                    ToastUtils.showToast(context,getString(R.string.no_curmap));
                }
                break;
            case R.id.rl_patition:
                enterEdit.dismiss();
                sendMapEditMode(TAG_PAT);
                break;
            case R.id.rl_wherego:
                enterEdit.dismiss();
                sendMapEditMode(TAG_WHG);
                break;
            case R.id.rl_vir_fbd:
                enterEdit.dismiss();
                sendMapEditMode(TAG_FVM);
                break;
        }
    }

    /**
     * The partition, where-go and virtual/forbidden tags open the editor directly and set
     * isVirtualEdit; the manage tag opens map management. Any other tag sends code 90 with byte 1
     * instead, and the code-90 reply opens the editor.
     */
    private void sendMapEditMode(int tag) {
        if (tag == TAG_PAT || tag == TAG_WHG || tag == TAG_FVM) {
            Intent intent = new Intent(this, MapEditActivity800.class);
            intent.putExtra("EDIT_TAG", tag);
            startActivity(intent);
            isVirtualEdit = true;
        }else if(tag==TAG_MAG){
            Intent intent = new Intent(this, MapManageActivity.class);
            startActivity(intent);
        } else {
            acDeviceMsg.setCode(90);
            acDeviceMsg.setContent(new byte[]{0x01,});
            sendToDevice_WorkStatus(acDeviceMsg, physicalDeviceId);
        }
        // Stored for every tag so the code-90 reply can forward it as EDIT_TAG.
        editTag = tag;
    }

    private void showCleanOrSelect() {

        View contentView = LayoutInflater.from(context).inflate(R.layout.select_clean_dialog, null);
        selectDialog = DialogUtils.showUnifyDialog(context, contentView);
        selectDialog.show();
        TextView tv_new_clean = (TextView) contentView.findViewById(R.id.tv_new_clean);
        TextView tv_select_map = (TextView) contentView.findViewById(R.id.tv_select_map);
        TextView tv_select_cancle = (TextView) contentView.findViewById(R.id.tv_select_cancle);
        tv_new_clean.setOnClickListener(this);
        tv_select_map.setOnClickListener(this);
        tv_select_cancle.setOnClickListener(this);
    }

    private void showTipsDialog() {
        View view = inflater.inflate(R.layout.dialog_patition_tips, null);
        tipsDialog = DialogUtils.showTipsDialog(context, view);
        tipsDialog.setCanceledOnTouchOutside(false);
        Button bnt_know = (Button) view.findViewById(R.id.bnt_know);
        tipsDialog.show();
        bnt_know.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsDialog.dismiss();
            }
        });
    }

    /**
     * Rebuilds newData with new objects holding cloned coordinate arrays, so the two lists share
     * no arrays; an empty source leaves newData empty.
     */
    private void addToNewListVir(ArrayList<VirTualInfo> data,ArrayList<VirTualInfo> newData){
        newData.clear();
        if(data.size()==0)return;
        for (int i = 0; i < data.size(); i++) {
            int[] dt = data.get(i).getVirData();
            VirTualInfo info = new VirTualInfo();
            info.setVirData(dt.clone());
            newData.add(info);
        }
    }
    private void addToNewListFbd(ArrayList<ForbiddenInfo> data,ArrayList<ForbiddenInfo> newData){
        newData.clear();
        if(data.size()==0)return;
        for (int i = 0; i < data.size(); i++) {
            int[] dt = data.get(i).getFbdData();
            ForbiddenInfo info = new ForbiddenInfo();
            info.setFbdData(dt.clone());
            newData.add(info);
        }
    }

    /**
     * Shows the edit menu; its four rows go back to onClick, where each one dismisses enterEdit
     * before acting.
     */
    private void initSetVirtualDialog() {
        View contentView = inflater.inflate(R.layout.dialog_edit_menu, null);
        enterEdit = DialogUtils.showSelectDialog(context, contentView, 1);
        enterEdit.show();
        RelativeLayout rl_virtual_forbidden = (RelativeLayout) contentView.findViewById(R.id.rl_vir_fbd);
        RelativeLayout rl_patition = (RelativeLayout) contentView.findViewById(R.id.rl_patition);
        RelativeLayout rl_whergo = (RelativeLayout) contentView.findViewById(R.id.rl_wherego);
        RelativeLayout rl_manage = (RelativeLayout) contentView.findViewById(R.id.rl_manage);
        rl_virtual_forbidden.setOnClickListener(this);
        rl_manage.setOnClickListener(this);
        rl_patition.setOnClickListener(this);
        rl_whergo.setOnClickListener(this);

    }


    /**
     * Deselects all three tabs and resets every mode flag except isX800 and isX820, so each decode
     * starts from a blank state.
     */
    private void clearAll() {

        image_start.setSelected(false);
        image_recharge.setSelected(false);
        image_keyPoint.setSelected(false);
        tv_start.setSelected(false);
        tv_recharge.setSelected(false);
        tv_keyPoint.setSelected(false);

        isStart = isRecharge = isKeyPoint = isStandBy = isPause = isCharging_cdz = isCharging_spq = isTempKeyPoint
                = isSleeping = isRemote = isMaxMode = isError = isAlongWall = false;
    }

    /**
     * Chooses the mode byte for the tapped tab as a toggle: tapping the active mode sends 0x02
     * (standby), otherwise its own mode is sent. The tabs are then locked until the reply or error
     * arrives.
     */
    private void clickTab(int id) {
        switch (id) {
            case R.id.tab_start:
                if (isStart) {
                    // On X800 a running clean opens the pause or stop dialog and returns early, so
                    // the tabs are not locked and nothing is sent yet.
                    if (isX800) {
                        showSelectDialog();
                        return;
                    } else{
                        msg_workMode.setContent(new byte[]{0x02});
                        }
                } else {
                    // A battery of 1 to 6 only adds a warning; start (0x06) is still sent. A
                    // battery of 0 shows no warning.
                    if(batteryCap>0&&batteryCap<=6){
                        ToastUtils.showToast(context,getString(R.string.low_battery));
                    }
                    msg_workMode.setContent(new byte[]{0x06});
                }
                break;
            case R.id.tab_keyPoint:
                if (isKeyPoint || isTempKeyPoint) {
                    msg_workMode.setContent(new byte[]{0x02});
                } else {
                    msg_workMode.setContent(new byte[]{0x05});
                }
                break;
            case R.id.tab_recharge:
                if (isRecharge) {
                    msg_workMode.setContent(new byte[]{0x02});
                } else {
                    msg_workMode.setContent(new byte[]{0x08});
                }
                break;
        }
        // isClickTab tells the reply and error handlers that the tabs must be unlocked again.
        isClickTab = true;
        setAllUnClickable();
        sendToDevice_WorkStatus(msg_workMode, physicalDeviceId);
        MyLog.e(TAG, "clickTab msg_workMode.getContent()[0] " + msg_workMode.getContent()[0]);
    }

    /**
     * Shows the pause or stop choice; both buttons end in sendPauseOrStandby.
     */
    public void showSelectDialog() {

        View view = LayoutInflater.from(context).inflate(R.layout.layout_select_mode_dialog, null);
        alertDialog = DialogUtils.showUnifyDialog(context, view);
        alertDialog.show();
        view.findViewById(R.id.tv_pause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPauseOrStandby(R.id.tv_pause);
            }
        });
        view.findViewById(R.id.tv_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPauseOrStandby(R.id.tv_stop);
            }
        });
    }

    public void setBatteryImage(int battery){
        DisplayUtil.setBatteryImage(battery,image_battery);
    }
    /**
     * Pause sends 0x0C and stop sends 0x02; the byte sent is also kept in sendByte.
     */
    private void sendPauseOrStandby(int id) {
        alertDialog.dismiss();
        if (id == R.id.tv_pause) {
            msg_workMode.setContent(new byte[]{0x0C});
        } else if (id == R.id.tv_stop) {
            msg_workMode.setContent(new byte[]{0x02});
        }
        sendByte = msg_workMode.getContent()[0];
        sendToDevice_WorkStatus(msg_workMode, physicalDeviceId);
    }

    /**
     * True from a tab tap until its reply or error, so only tab-driven sends unlock the tabs
     * again.
     */
    private boolean isClickTab;

    /**
     * Battery percentage from byte 5 of the code-65 reply; it is 0 until that reply arrives, which
     * skips the low-battery warning.
     */
    private int batteryCap;

    /**
     * Sends a device message and decodes the reply by its code: 65 is a full status report, 70
     * echoes a mode change, and 90 opens the editor. After every handled reply the tab labels and
     * side buttons are refreshed.
     */
    public void sendToDevice_WorkStatus(final ACDeviceMsg msg, String deviceId) {
        MyLog.e(TAG, "获取工作状态：" + deviceId + "<--->" + subdomain);
        AC.bindMgr().sendToDeviceWithOption(subdomain, deviceId, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg payloads) {
                // After onStop, the only thing done is unlocking tabs that a tap locked, so the
                // screen is not left with dead tabs on return.
                if (isStopped) {
                    if (isClickTab) {
                        isClickTab = false;
                        setAllClickable();
                    }
                    return;
                }
                int code = payloads.getCode();
                switch (code) {
                    case 65:
                        byte[] bytes = payloads.getContent();
                        // Byte 9 is read as unsigned so 130 stays 130 rather than -126; it sets
                        // isX820, is saved under the physical id, and is passed to the canvas.
                        devType = bytes[9]&0xff;
                        isX820 = devType == 130;
                        if(isX820) im_edit.setVisibility(View.VISIBLE);
                        SpUtils.saveInt(context, "devType" + deviceId, devType);
                        MyLog.e(TAG, "byte.length===:" + bytes.length + "," + devType + ",");
                        CanvasView800.sendDeviceType(devType);
                        // Bytes 16-19 hold the charge position.
                        getChargePosition(bytes);
                        // isX800 is only ever set true here, for the sweeperx800 subdomain with
                        // type 128, 129 or 130; clearAll does not reset it.
                        if (subdomain.equals("sweeperx800") && (devType == 128 || devType == 129 || devType == 130)) {
                            isX800 = true;
                        }
                        // Flags are cleared after the type is read but before error and state are
                        // decoded, so isError below reflects only byte 8 of this reply.
                        clearAll();

                        int ero=bytes[8]&0xff;
                        MyLog.e(TAG, "sendToDevice_WorkStatus 查询设备状态 success " + bytes[0] +","+bytes[8]+","+ero);
                        MyLog.e(TAG, "getchargeposition ero:" + bytes[8] + "," + ero);
                        if (ero!=0) {
                            isError = true;
                            if (popWnd_error != null && !popWnd_error.isShowing()) {
                                showErrorPopup(ero);
                            }
                        } else {
                            if (popWnd_error != null && popWnd_error.isShowing()) {
                                popWnd_error.dismiss();
                            }
                        }
                        // Byte 0 is the work state, using the same numbers as work_pattern in
                        // pushed properties; state 14 also opens the OTA update screen.
                        int workStatus = bytes[0];
                        if (workStatus == 0) {
                            tv_state.setText(getString(R.string.map_aty_offline));
                        } else if (workStatus == 1) {
                            tv_state.setText(getString(R.string.map_aty_sleep_));
                            isSleeping = true;
                        } else if (workStatus == 2) {
                            if (isError) {
                                tv_state.setText(getString(R.string.map_aty_device_error));
                            } else {
                                tv_state.setText(getString(R.string.map_aty_standby_mode));
                            }
                            isStandBy = true;

                        } else if (workStatus == 4) {
                            tv_state.setText(getString(R.string.map_aty_alongwall));
                            isAlongWall = true;
                        } else if (workStatus == 5) {
                            isKeyPoint = true;
                            tv_state.setText(getString(R.string.map_aty_keyPoint_mode));
                        } else if (workStatus == 6) {
                            isStart = true;
                            tv_state.setText(getString(R.string.map_aty_plan_mode));
                        } else if (workStatus == 7) {
                            tv_state.setText(getString(R.string.map_aty_edit));
                        } else if (workStatus == 8) {
                            isRecharge = true;
                            tv_state.setText(getString(R.string.map_aty_recharge_mode));
                        } else if (workStatus == 9) {
                            tv_state.setText(getString(R.string.map_aty_charge));
                            isCharging_cdz = true;
                        } else if (workStatus == 10) {
                            tv_state.setText(getString(R.string.map_aty_remote));
                            isRemote = true;
                        } else if (workStatus == 11) {
                            tv_state.setText(getString(R.string.map_aty_charge));
                            isCharging_spq = true;
                        } else if (workStatus == 12) {

                            if (isError) {
                                tv_state.setText(getString(R.string.map_aty_device_error));
                            } else {
                                tv_state.setText(getString(R.string.map_aty_pause));
                            }
                            isPause = true;
                        } else if (workStatus == 13) {
                            tv_state.setText(getString(R.string.map_aty_temp_focus));
                            isTempKeyPoint = true;
                        } else if(workStatus == 14){
                            tv_state.setText(R.string.map_aty_update);
                            Intent intent1=new Intent(MapActivity_800.this,OtaUpdateActivity_790.class);
                            startActivity(intent1);
                        }
                        byte clock = bytes[1];
                        // Byte 1 switches the clock icon (0 unchecked, 1 set; other values keep
                        // the icon), byte 3 == 1 means max mode, byte 5 is battery and byte 7 the
                        // virtual switch.
                        isMaxMode = bytes[3]==1?true:false;
                        batteryCap = bytes[5];
                        virual_switch = bytes[7];
                        if (clock == 0x00) {
                            image_clock.setImageResource(R.drawable.clock_uncheck);
                        } else if (clock == 0x01) {
                            image_clock.setImageResource(R.drawable.map_aty_clock);
                        }

                        // Same one-shot query as in the property receiver; whichever source first
                        // reports the switch on uses it up.
                        if (virual_switch == 1 && isQueryVirtual) {
                            getVirtualAndForbiddenInfo();
                            isQueryVirtual = false;
                        }

                        if (isCharging_cdz || isCharging_spq) {
                            if (batteryCap >= 98) {
                                image_battery.setImageResource(R.drawable.map_aty_charge_full);
                            } else {
                                image_battery.setImageResource(R.drawable.map_aty_charging);
                            }
                        } else {
                            setBatteryImage(batteryCap);
                        }

                        // Tells the control popup the state, then may reload the map as getMap
                        // allows.
                        popWnd_control.setCurStatus(workStatus);
                        getMap();
                        break;
                    case 70:
                        byte[] bts = payloads.getContent();

                        // A mode echo must be exactly one byte; any other reply returns here and
                        // skips the label and button refresh below.
                        if (bts != null &&bts.length==1) {

                        } else {
                            return;
                        }
                        clearAll();
                        byte workstatus = bts[0];
                        MyLog.e(TAG, "sendToDevice_WorkStatus  下发工作模式  success " + workstatus+","+bts.length);
                        // The echoed byte uses the state numbering; 0x05 sets isKeyPoint without
                        // changing the label, and unknown bytes leave all flags cleared.
                        if (workstatus == 0x06) {
                            tv_state.setText(getString(R.string.map_aty_plan_mode));
                            isStart = true;
                        } else if (workstatus == 0x05) {
                            isKeyPoint = true;
                        } else if (workstatus == 0x07) {
                            tv_state.setText(getString(R.string.map_aty_edit));
                        } else if (workstatus == 0x08) {
                            tv_state.setText(getString(R.string.map_aty_recharge_mode));
                            isRecharge = true;
                        } else if (workstatus == 0x02) {
                            tv_state.setText(getString(R.string.map_aty_standby_mode));
                            isStandBy = true;
                        } else if (workstatus == 0x09) {
                            tv_state.setText(getString(R.string.map_aty_charge));
                            isCharging_cdz = true;
                            ToastUtils.showToast(context, getString(R.string.map_aty_charging));
                        } else if (workstatus == 0x0a) {
                            tv_state.setText(getString(R.string.map_aty_remote));
                            isRemote = true;
                        } else if (workstatus == 0x04) {
                            tv_state.setText(getString(R.string.map_aty_alongwall));
                            isAlongWall = true;
                        } else if (workstatus == 0x0c) {

                            tv_state.setText(getString(R.string.map_aty_pause));
                            isPause = true;
                        } else if (workstatus == 0x0d) {
                            tv_state.setText(getString(R.string.map_aty_temp_focus));
                            isTempKeyPoint = true;
                        }
                        popWnd_control.setCurStatus(workstatus);
                        // Unlocks the tabs that clickTab locked before sending.
                        setAllClickable();

                        break;
                    case 90:
                        // The device has accepted edit mode, so the editor opens with the stored
                        // editTag and isVirtualEdit is set.
                        Intent intent = new Intent(MapActivity_800.this, MapEditActivity800.class);
                        intent.putExtra("EDIT_TAG", editTag);
                        MapActivity_800.this.startActivity(intent);
                        isVirtualEdit = true;
                        break;
                }

                initStates();
                setControlAndAlongWallStatus();

            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "sendToDevice_WorkStatus error e " + e.toString());
                ToastUtils.showErrorToast(context,e.getErrorCode());
                // A failed send unlocks the tabs only if a tab tap locked them, so the user can
                // retry.
                if (isClickTab) {
                    isClickTab = false;
                    setAllClickable();
                }
            }
        });
    }



    /**
     * Reads x from bytes 16-17 and y from 18-19, scales by space and negates y; (20, 10) becomes
     * (120, -60). The path is reset and redrawn as a circle of radius 10 there.
     */
    private void getChargePosition(byte[] bytes) {

        int ch_x = DataUtils.bytesToInt(new byte[]{bytes[16], bytes[17]}, 0);
        int ch_y = DataUtils.bytesToInt(new byte[]{bytes[18], bytes[19]}, 0);
        int cx = ch_x * space;
        int cy = -ch_y * space;

        chPath.reset();
        chPath.addCircle(cx, cy, 10, Path.Direction.CW);
        chPoint.set(cx, cy);
        MyLog.e(TAG, "getchargeposition post:" + cx + "," + cy);
    }

    /**
     * Subscribes to clean_realtime pushes for this device and, once subscribed, registers a
     * receiver. Each push has a 4-byte header (area, time) followed by points, which are added to
     * the live lists before the canvas rescales and redraws.
     */
    private void subscribeRealTimeMap() {

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("device_id", deviceId);

        AC.classDataMgr().subscribe("clean_realtime", map, 15, new VoidCallback() {
            @Override
            public void success() {
                AC.classDataMgr().registerDataReceiver(new ACClassDataMgr.ClassDataReceiver() {
                    @Override
                    public void onReceive(String className, int msgId, String jsonStr) {
                        RealTimeMapInfo info = gson.fromJson(jsonStr, RealTimeMapInfo.class);
                        String cleanData = info.getClean_data();
                        if (!TextUtils.isEmpty(cleanData)) {
                            byte[] cl_data = Base64.decode(cleanData, Base64.DEFAULT);
                            byte[] bt1;
                            // X820 pushes need more than 4 bytes, and for 9 or more bytes the
                            // remainder must fill 6-byte records: 16 bytes ((16-4) % 6 = 0) pass
                            // and 14 bytes are dropped. Other devices need a length that is a
                            // multiple of 4.
                            if(isX820){
                                if(cl_data.length<=4){
                                    return;
                                }else if(cl_data.length>=9){
                                    if((cl_data.length-4)%6!=0){
                                        return;
                                    }
                                }
                            }else{
                                if (cl_data.length % 4 != 0) return;
                            }

                            bt1 = new byte[]{cl_data[0], cl_data[1]};
                            byte[] bt12 = new byte[]{cl_data[2], cl_data[3]};
                            // Area and time come from bytes 0-1 and 2-3 of every push.
                            area = DataUtils.bytesToInt2(bt1,0);
                            time = DataUtils.bytesToInt2(bt12,0);
                            MyLog.e(TAG, "subscribeRealTimeMap---:" + area + "，"+time+"<->"+cl_data.length);
                            if(isX820){

                                int len = cl_data.length;

                                for (int j = 4; j < len; j += 6) {

                                    int x = DataUtils.bytesToInt(new byte[]{cl_data[j], cl_data[j + 1]}, 0);
                                    int y = DataUtils.bytesToInt(new byte[]{cl_data[j + 2], cl_data[j + 3]}, 0);
                                    // The point (32767, 32767) means the map was cleared: the live
                                    // lists, area, time and record map are wiped at once.
                                    if (x == 32767 && y == 32767) {
                                        MyLog.e(TAG, "getMapPoints 清除地图==" + x + "," + y);
                                         clearList();
                                        area=time=0;
                                        if (CanvasView800.mRecordMap!=null&&CanvasView800.mRecordMap.size()>0){
                                            CanvasView800.mRecordMap.clear();
                                        }
                                        canvasView.invalidate();
                                    } else {
                                        Point rePoint = new Point(x, y);
                                        // In X820 records byte j+4 is skipped and byte j+5 is the
                                        // point type given to getBaryData.
                                        int type=cl_data[j+5];
                                        getBaryData(rePoint,type,j,len);
                                    }

                                }

                            }else{
                                // Code 1 marks a live push, so the last point also becomes
                                // host_point.
                                getNormData(cl_data,1);
                            }
                            CanvasView800.doAutoAcale();
                            canvasView.invalidate();
                            // Area and time are shown only while cleaning, editing or paused;
                            // other states keep the dashes set by initStates.
                            if(isStart||isVirtualEdit||isPause){
                                setAreaAndTime();
                            }
                        }

                    }

                });
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "subscribeRealTimeMap error:" + e.toString());
            }
        });
    }
    /**
     * Page counter for searchCleanRealTimeMore; incremented before each request and reset to 0 by
     * startAsyncTask and getMap.
     */
    private int pageNo;
    /**
     * Loads stored real-time points one page at a time. code 1 means the call came from getMap, so
     * an empty result falls back to the saved map; code 0 is used for the first page and for
     * follow-up pages.
     */
    private void getRealTimeMap(int code) {
        ACMsg msg = new ACMsg();
        pageNo ++;
        msg.setName("searchCleanRealTimeMore");
        msg.put("device_id", deviceId);
        msg.put("pageNo",pageNo);

        serviceName = DeviceUtils.getServiceName(subdomain);
        AC.sendToService("", serviceName, 1, msg, new PayloadCallback<ACMsg>() {
            @Override
            public void success(ACMsg payload) {
                ArrayList<ACObject> datas = (ArrayList<ACObject>) payload.get("data");
               MyLog.e(TAG, "getRealTimeMap=:" + code+","+pageNo+","+isX820+","+(datas==null)+"<->"+payload);
                if (datas != null && datas.size() != 0) {
                    int len = datas.size();
                    // For X820 each page restarts the live lists and the chunk buffer, so only the
                    // points in this page are drawn.
                    if(isX820){
                        clearList();
                        isFirstChunk = true;
                        dataBt = null;
                    }
                    for (int i = 0; i < len; i++) {

                        String str = datas.get(i).getString("clean_data");
                        byte[] bt = Base64.decode(str, Base64.DEFAULT);
                        if(bt==null)continue;
                        // An 8-byte item holds one coordinate at bytes 4-7 and is only checked for
                        // the clear marker (32767, 32767); other 8-byte items add nothing.
                        if (bt.length == 8) {

                            int or_x = DataUtils.bytesToInt(new byte[]{bt[4], bt[5]}, 0);
                            int or_y = DataUtils.bytesToInt(new byte[]{bt[6], bt[7]}, 0);

                            if (or_x == 32767 && or_y == 32767) {
                               MyLog.e(TAG, "getMapPoints 清除地图==" + or_x + "," + or_y);
                                 clearList();
                                 area=time=0;
                            }


                        } else if (isX820) {

                            // X820 chunks are joined into dataBt: the first through concats_, the
                            // rest through concat with 4 as the third argument.
                            if(isFirstChunk){
                               dataBt = DataUtils.concats_(bt);
                               isFirstChunk = false;
                            }else {
                                dataBt = DataUtils.concat(dataBt,bt,4);
                            }

                            // The joined buffer is decoded only after the last item, as 6-byte
                            // records: x at 0-1, y at 2-3 and type at 5.
                            if (i == len - 1) {
                                int len_ = dataBt.length;
                                for (int x = 0; x < len_; x += 6) {

                                    int x_ = DataUtils.bytesToInt(new byte[]{dataBt[x], dataBt[x + 1]}, 0);
                                    int y_ = DataUtils.bytesToInt(new byte[]{dataBt[x + 2], dataBt[x + 3]}, 0);
                                    Point rePoint = new Point(x_, y_);
                                    int type = dataBt[x + 5];
                                    getBaryData(rePoint, type, x, len_);
                                }
                            }
                        }else {
                            // For other devices a bad item length returns from the whole callback,
                            // so the remaining items and the next page are skipped.
                            if(bt.length<4||bt.length%4!=0) return;
                            getNormData(bt,2);

                        }

                    }
                    // A full page of 1000 items means more may follow, so the next page is
                    // requested; a shorter page ends the paging.
                    if(len==1000){
                        getRealTimeMap(0);
                    }
                }else if(code==1){
                    getDeviceProperty();
                }

            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "getRealTimeMap error:" + e.toString());
            }
        });
    }

    /**
     * State for joining X820 chunks across the items of one page; getRealTimeMap resets both at
     * the start of every non-empty X820 page.
     */
    boolean isFirstChunk = true;
    private byte[] dataBt;
    /**
     * Sorts one X820 point by type: 0 removes it from drlist, 1 buffers it in reTmplist, 2 adds it
     * to brlist and 3 adds it to drlist, skipping duplicates. At the last record of a batch the
     * buffered points are joined into line segments.
     */
    private void getBaryData(Point point,int type,int i,int size){

        if (type == 0) {
            if (drlist.contains(point)) {
                drlist.remove(point);
            }

        } else if (type == 1) {
            reTmplist.add(point);
        } else if (type == 2) {
            if (!brlist.contains(point)) {
                brlist.add(point);
            }
        } else if (type == 3) {
            if (!drlist.contains(point)) {
                drlist.add(point);
            }
        }

        // i == size - 6 marks the last 6-byte record of the batch, so the line building runs once
        // per batch.
        if (i == size - 6) {
            if (reTmplist.size() > 0) {
                int len = reTmplist.size();
                // Consecutive buffered points are joined into segments: A, B, C give AB and BC,
                // and the buffer is cleared after the last pair. A single buffered point forms no
                // segment and is kept for the next batch.
                for (int m = 0; m < len-1; m++) {
                    Point pp = reTmplist.get(m);
                    Point pm = reTmplist.get(m + 1);
                    LineInfo lineInfo = new LineInfo(pp.x, pp.y, pm.x, pm.y);
                    // Duplicates are skipped using LineInfo's equality, so the same segment from
                    // two batches is stored once.
                    if (!lineInfos.contains(lineInfo)) {
                        lineInfos.add(lineInfo);
                    }
                    if (m == len - 2) {
                        reTmplist.clear();
                    }
                }
            }
        }
    }
    /**
     * Reads 4-byte points from index 4 (x at j, y at j+2); 12 bytes give points at 4 and 8. The
     * clear marker wipes the lists, and other points are added to ptlist only if not already
     * present.
     */
    private void getNormData(byte[] data,int code){

        int len = data.length;
        for (int j = 4; j < len; j += 4) {

            int x = DataUtils.bytesToInt(new byte[]{data[j], data[j + 1]}, 0);
            int y = DataUtils.bytesToInt(new byte[]{data[j + 2], data[j + 3]}, 0);
            Point rePoint = new Point(x, y);

            if (x == 32767 && y == 32767) {
                MyLog.e(TAG, "getMapPoints 清除地图==" + x + "," + y);
                clearList();
                area=time=0;
            } else {
                if (!ptlist.contains(rePoint)) {
                    ptlist.add(rePoint);
                }
                // For live pushes (code 1) the point at len - 4, the last one, becomes host_point;
                // paged loads (code 2) leave it as it is.
                if(code ==1&&j == len-4){
                    host_point.setX(x);
                    host_point.setY(y);
                }
            }

        }
    }

    /**
     * Empties the five live lists; host_point, the paths and the record map are left as they are.
     */
    public static void clearList() {
        ptlist.clear();
        brlist.clear();
        drlist.clear();
        reTmplist.clear();
        lineInfos.clear();
    }

    /**
     * Sets the start tab label and the selected state of all three tabs from the current flags,
     * and shows area and time only while cleaning, editing or paused.
     */
    public void initStates() {

        tv_start.setText((isStart || isAlongWall) ? getString(R.string.map_aty_stop_clean) : getString(R.string.map_aty_start_clean));

        // Standby forces the start label even if isStart or isAlongWall were also set.
        if (isStandBy) {
            tv_start.setText(getString(R.string.map_aty_start_clean));
        } else if (isStart || isAlongWall) {
            tv_start.setText(getString(R.string.map_aty_stop_clean));
        }

        image_start.setSelected((isStart || isAlongWall));
        tv_start.setSelected((isStart || isAlongWall));
        image_recharge.setSelected(isRecharge);
        tv_recharge.setSelected(isRecharge);
        image_keyPoint.setSelected((isKeyPoint || isTempKeyPoint));
        tv_keyPoint.setSelected((isKeyPoint || isTempKeyPoint));

        if (!isStart&&!isVirtualEdit&&!isPause) {
            setAreaAndTimeEmpty();
        }else{
            setAreaAndTime();
        }

    }

    private void setAreaAndTimeEmpty() {
        tv_area.setText("——");
        tv_time.setText("——");
    }

    /**
     * Both zero shows dashes; otherwise area is in hundredths of a square metre and time in
     * seconds: 2550 and 150 give 25.5㎡ and 2min (integer division).
     */
    private void setAreaAndTime() {
        if (area == 0&&time == 0) {
            setAreaAndTimeEmpty();
        } else {

            tv_area.setText((area / 100.0) + "㎡");
            tv_time.setText(time / 60 + "min");
        }
    }

    /**
     * Builds the error popup each time it is shown, full width under anchorView. It takes no focus
     * and ignores outside touches, so the map stays usable and only the close icon or back
     * dismisses it.
     */
    private void showErrorPopup(int error) {
        View v = LayoutInflater.from(context).inflate(R.layout.popup_error, null);
        initErrorPopup(error, v);
        // Color int 0 is fully transparent, so only the inflated layout is visible.
        popWnd_error.setBackgroundDrawable(new ColorDrawable(00000000));
        popWnd_error.setContentView(v);
        popWnd_error.setOutsideTouchable(false);
        popWnd_error.setFocusable(false);
        popWnd_error.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popWnd_error.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popWnd_error.showAsDropDown(anchorView);
    }


    /**
     * DeviceUtils turns the error code into text; the close icon only dismisses, and the error
     * flag stays set until the next status clears it.
     */
    public void initErrorPopup(int error, View v) {

        TextView tv_error = (TextView) v.findViewById(R.id.tv_error);
        ImageView image_close = (ImageView) v.findViewById(R.id.image_delete);
        DeviceUtils.setErroeText(context, error, tv_error);
        image_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popWnd_error != null) {
                    popWnd_error.dismiss();
                }
            }
        });

    }

    /**
     * Hides the GIF placeholder and shows the map container.
     */
    public void showMap() {
        image_gif.setVisibility(View.GONE);
        rl_map.setVisibility(View.VISIBLE);
    }

    private ImageView im_edit;
    public void setVirtualWallStatus(boolean click) {
        im_edit.setImageResource((click ? R.drawable.edit : R.drawable.edit_gray));
        im_edit.setClickable(click);
    }

    /**
     * Flags that disable are checked first, so an error or a charge state wins over standby. If no
     * branch matches, for example while paused, both buttons keep their previous state.
     */
    public void setControlAndAlongWallStatus() {

        if (isRecharge || isKeyPoint || isStart || isAlongWall || isSleeping || isCharging_cdz || isCharging_spq || isError) {

            setControlStatus(false);

        } else if (isStandBy || isRemote) {
            setControlStatus(true);
        }
        if (isRemote || isRecharge || isKeyPoint || isStart || isAlongWall || isRemote || isSleeping || isCharging_cdz || isCharging_spq || isError) {
            setAlongWallStatus(false);
        } else if (isStandBy) {
            setAlongWallStatus(true);
        }

    }


    /**
     * The icon and clickability change together, so a greyed button never takes taps.
     */
    public void setControlStatus(boolean click) {

        image_control.setImageResource((click ? R.drawable.map_aty_dir_clickable_ : R.drawable.remote_uncheck));
        image_control.setClickable(click);
    }

    public void setAlongWallStatus(boolean click) {
        image_along.setImageResource((click ? R.drawable.along_wall_enable : R.drawable.edge_uncheck));
        image_along.setClickable(click);
    }


    /**
     * Locking and unlocking covers only the three bottom tabs; the side buttons follow
     * setControlAndAlongWallStatus.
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

    private void initEditZoom() {
        tv_state.setText(getString(R.string.map_aty_edit));
        isAddVir = false;
    }

    /**
     * The control popup is closed when a clean, key point or recharge starts, since remote control
     * no longer applies.
     */
    public void hidePopControl() {
        if ((isStart || isKeyPoint || isRecharge) && popWnd_control != null && popWnd_control.isShowing()) {
            popWnd_control.dismiss();
        }
    }

    /**
     * isStopped makes pending replies and pushes no-ops, and the error popup is closed so it does
     * not stay attached to a stopped window.
     */
    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
        if (popWnd_error != null && popWnd_error.isShowing()) {
            popWnd_error.dismiss();
        }
        if (myPropertyReceiver != null) myPropertyReceiver = null;

    }

    /**
     * Back first closes a visible error popup; only a second press leaves the screen.
     */
    @Override
    public void onBackPressed() {

        if (popWnd_error != null && popWnd_error.isShowing()) {
            popWnd_error.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Cancels the map task if it is still marked as running, so its onPostExecute does not
     * subscribe for a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(!mapTask.isCancelled()){
            mapTask.cancel(true);
        }
    }
}
