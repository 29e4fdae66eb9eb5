/*
 * Shows the maps saved on one cleaning device and lets the user delete one, switch to one, or
 * confirm the current map. On open it reads the device's current properties, decodes the saved-map
 * ID list into 4-byte slots, reorders it, then fetches each map's record from a cloud service one
 * request at a time to fill the adapter. A delete or use action rewrites the ID bytes and sends
 * them to the device. After success it either finishes or reloads the list after a delay through
 * the handler. The fields MapTag, itemIndex, idbyte, index and the two lists are shared state
 * between these asynchronous callbacks, so they must be set before each request is sent.
 */
package com.brarerex.brarerexX901.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.badoo.mobile.util.WeakHandler;
import com.glidebitmappool.GlideBitmapPool;
import com.google.gson.Gson;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.adapter.ManageMapAdapter901;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.entity.DevicePropertyInfo_;
import com.brarerex.brarerexX901.entity.MapInfo;
import com.brarerex.brarerexX901.entity.Point;
import com.brarerex.brarerexX901.utils.DataUtils;
import com.brarerex.brarerexX901.utils.DeviceUtils;
import com.brarerex.brarerexX901.utils.DialogUtils;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.SpUtils;
import com.brarerex.brarerexX901.utils.ToastUtils;

import java.util.ArrayList;

/**
 * 地图管理
 */
public class MapManageActivity901 extends BaseActivity implements View.OnClickListener {
    private final String TAG = MapManageActivity901.class.getSimpleName();

    /**
     * Device identity read from shared preferences in getDeviceInfo; serviceName is filled on each
     * getRecordMap call from the subdomain.
     */
    private String subdomain, physicalDeviceId, serviceName;
    private long deviceId;
    /**
     * intent_mapid is the current map ID passed in by the caller; workPattern holds the last value
     * read by getWorkStatus.
     */
    private int intent_mapid, workPattern;

    private ImageView iv_back;
    private RecyclerView recyclerview;
    private TextView tv_nomap;

    /**
     * Charge-base position from the intent, used as the last point for the map whose ID matches
     * intent_mapid; null if the activity had no intent.
     */
    private Point charge_point;
    private Context context;
    private Dialog loadingDialog, tipsDialog;

    private ManageMapAdapter901 adapter;
    /**
     * Reused for every ID-list update; its code is set once in getDeviceInfo and only its content
     * changes per send.
     */
    private ACDeviceMsg deviceMsg;
    //已保存地图ID，每4字节一个
    private byte[] idbyte;
    /**
     * Decoded slam bytes of the most recent record, kept as a field so the log line after the
     * branch can report its length.
     */
    private byte[] slamBytes;
    /**
     * infoList is the adapter's backing list and gets one entry per timelist ID, in the same
     * order; timelist holds the decoded map IDs.
     */
    ArrayList<MapInfo> infoList;
    ArrayList<Integer> timelist;

    /**
     * Handler message codes; they share values with DELMAP and USEMAP but are only compared
     * against msg.what.
     */
    public static final int DELAYED_FINISH = 1;
    public static final int DELAYED_REQUERY = 2;
    /**
     * Values stored in MapTag so the device reply callback knows which action it is answering.
     */
    private final int DELMAP = 1;
    private final int USEMAP = 2;
    private int MapTag;
    /**
     * Progress dialog shown by toSend and closed by the handler or the error callbacks.
     */
    private Dialog dialog;
    /**
     * Position of the item acted on, read back in sendToDeviceWithOption once the device answers.
     */
    private int itemIndex;
    /**
     * Runs the delayed follow-ups posted after a successful send: either close and finish, or
     * close and reload the list.
     */
    private WeakHandler handler = new WeakHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case DELAYED_FINISH:
                    DialogUtils.closeDialog(dialog);
                    ToastUtils.showToast(context, getString(R.string.use_map_suc));
                    finish();
                    break;
                case DELAYED_REQUERY:
                    DialogUtils.closeDialog(dialog);
                    // arg1 carries the tag passed to reQuery: 1 after a delete, 2 after saving the
                    // current map.
                    if (msg.arg1 == 1) {
                        ToastUtils.showToast(context, getString(R.string.delete_map_suc));
                    } else if (msg.arg1 == 2) {
                        ToastUtils.showToast(context, getString(R.string.save_map_suc));
                    }
                    // Reloads the ID list and every map record so the screen reflects the device
                    // state.
                    getDeviceProperty();
                    break;
            }
            return false;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_manage);
        // getDeviceInfo runs first because it sets context, which initView passes to the adapter.
        getDeviceInfo();
        initView();
        // Intent data must be read before getDeviceProperty, since the record chain compares each
        // map ID against intent_mapid and uses charge_point.
        getIntentData();
        getDeviceProperty();
    }

    private void initView() {
        infoList = new ArrayList<>();
        timelist = new ArrayList<>();
        iv_back = findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        tv_nomap = findViewById(R.id.tv_nomap);
        RelativeLayout rl_edit = findViewById(R.id.map_manage);

        recyclerview = findViewById(R.id.recyclerview);
        adapter = new ManageMapAdapter901(context, infoList);
        adapter.setOnClickListener(new ManageMapAdapter901.OnClickListener() {
            @Override
            public void onDelBtnClick(int position) {
                initDealWithlMapDialog(DELMAP, position);
            }

            @Override
            public void onUseBtnClick(int position) {
                // With four entries the top slot cannot be used until another map is deleted, so
                // the action stops here with a hint.
                if (infoList != null && infoList.size() == 4 && position == 0) {
                    ToastUtils.showToast(context, getString(R.string.delete_map_first));
                    return;
                }
                // Top item in CREATE mode first checks the work pattern on the device before
                // showing the confirm dialog.
                if (position == 0 && adapter.USE_TYPE == adapter.CREATE) {
                    getWorkStatus();
                } else if (position == 0 && adapter.USE_TYPE == adapter.SAVE) {
                    itemIndex = position;
                    MapTag = USEMAP;
                    doDeleteOrUseMap(position);
                } else {
                    initDealWithlMapDialog(USEMAP, position);
                }
            }
        });


        recyclerview.setLayoutManager(new LinearLayoutManager(context));
        recyclerview.setAdapter(adapter);
    }

    /**
     * 获取机器状态，工作模式为9或17时才可使用当前地图
     */
    private void getWorkStatus() {
        AC.deviceDataMgr().fetchCurrentProperty(subdomain, deviceId, new PayloadCallback<String>() {
            @Override
            public void success(String propertyInfo) {
                DevicePropertyInfo_ devPropInfo = new Gson().fromJson(propertyInfo, DevicePropertyInfo_.class);
                workPattern = devPropInfo.getWork_pattern();
                MyLog.e(TAG, "getWorkStatus success==:" + workPattern);
                // Only these two work patterns open the confirm dialog for position 0; any other
                // value shows a hint instead.
                if (workPattern == 9 || workPattern == 17) {
                    initDealWithlMapDialog(USEMAP, 0);
                } else {
                    ToastUtils.showToast(context, getString(R.string.set_robot_charging));
                }
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "getWorkStatus error==:" + e.toString());
            }
        });
    }

    private void getIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            // Both map ID and charge coordinates default to 0 when the extras are absent.
            intent_mapid = intent.getIntExtra("CurrentMapid", 0);
            int CBX = intent.getIntExtra("ChargeBaseX", 0);
            int CBY = intent.getIntExtra("ChargeBaseY", 0);
            charge_point = new Point(CBX, CBY);
        }
    }

    private void getDeviceInfo() {
        context = this;
        physicalDeviceId = SpUtils.getSpString(context, "physicalDeviceId");
        subdomain = SpUtils.getSpString(context, "subdomain");
        deviceId = SpUtils.getLong(context, "deviceId");
        deviceMsg = new ACDeviceMsg();
        // Every send through deviceMsg goes out with this code; only its byte content varies.
        deviceMsg.setCode(98);
    }

    private void getDeviceProperty() {
        loadingDialog = DialogUtils.createLoadingDialog(this);
        AC.deviceDataMgr().fetchCurrentProperty(subdomain, deviceId, new PayloadCallback<String>() {
            @Override
            public void success(String propertyInfo) {
                // State is reset before parsing so a reload after delete or use does not append to
                // stale data.
                index = 0;
                timelist.clear();
                infoList.clear();
                idbyte = null;
                DevicePropertyInfo_ devPropInfo = new Gson().fromJson(propertyInfo, DevicePropertyInfo_.class);
                String time = devPropInfo.getMap_save();
                if (!TextUtils.isEmpty(time)) {
                    // The decoded array is expected to hold whole 4-byte IDs, since each step
                    // reads four bytes from i onward.
                    idbyte = Base64.decode(time, Base64.DEFAULT);
                    if (idbyte != null && idbyte.length > 0) {
                        for (int i = 0, count = idbyte.length; i < count; i += 4) {
                            int map_id = DataUtils.getMapID(idbyte[i], idbyte[i + 1], idbyte[i + 2], idbyte[i + 3]);
                            // The first slot is always kept, even when it is 0, so position 0
                            // stays the current map; later zero IDs are skipped, e.g. IDs [0, 5,
                            // 0] give timelist [0, 5].
                            if (i != 0) {
                                if (map_id != 0) {
                                    timelist.add(map_id);
                                }
                            } else {
                                timelist.add(map_id);
                            }
                            MyLog.e(TAG, "MapEdit getDeviceProperty success:" + idbyte.length + "," + map_id);
                            // After the last slot is read, the list is sorted, which also starts
                            // the record chain, and idbyte is reordered.
                            if (i == idbyte.length - 4) {
                                bubbleSort();
                                sortByte(idbyte);
                            }
                        }
                    }
                }
                // With no IDs no record request is made, so the dialog is closed and the empty
                // list shown here.
                if (timelist.isEmpty()) {
                    DialogUtils.closeDialog(loadingDialog);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void error(ACException exception) {
                DialogUtils.closeDialog(loadingDialog);
                ToastUtils.showErrorToast(context, exception.getErrorCode());
                MyLog.e(TAG, "getDeviceProperty error==:" + exception.toString());
            }
        });
    }

    private void sortByte(byte[] idbyte) {
        // Builds the reordered copy in temp and copies it back over the field, so the slot layout
        // changes in place.
        byte[] temp = new byte[idbyte.length];
        //保留首个ID
        System.arraycopy(idbyte, 0, temp, 0, 4);
        //其余ID倒序排列
        for (int i = 4; i < idbyte.length; i = i + 4) {
            // A slot at offset i moves to length minus i; with 16 bytes, slots 4, 8, 12 land at
            // 12, 8, 4, reversing all slots after the first.
            System.arraycopy(idbyte, i, temp, temp.length - i, 4);
        }
        System.arraycopy(temp, 0, this.idbyte, 0, temp.length);
    }

    public void bubbleSort() {
        // Copies timelist into an int array so it can be sorted by swapping.
        int size = timelist.size();
        int[] A = new int[size];
        for (int i = 0; i < size; i++) {
            A[i] = timelist.get(i);
        }
        int temp;
        //首个元素保持不动，其余按降序排列
        for (int i = 1; i < A.length; i++) {
            // j starts at 1, so index 0 never moves; each pass carries the smallest remaining
            // value to the end of the range.
            for (int j = 1; j < (A.length - i); j++) {
                if (A[j] < A[j + 1]) {
                    //交换次序
                    temp = A[j];
                    A[j] = A[j + 1];
                    A[j + 1] = temp;
                }
            }
        }
        timelist.clear();
        for (int i = 0; i < size; i++) {
            timelist.add(A[i]);
            if (i == size - 1) {
                // Starts the record chain with the first ID once the sorted list is rebuilt;
                // getRecordContinue fetches the rest in turn.
                getRecordMap(timelist.get(0));
            }
        }
    }

    private void getRecordMap(int map_id) {
        ACMsg req = new ACMsg();
        req.setName("getRecordMap");
        req.put("device_id", deviceId);
        req.put("map_id", map_id);
        serviceName = DeviceUtils.getServiceName(subdomain);
        AC.sendToService("", serviceName, 1, req, new PayloadCallback<ACMsg>() {
            @Override
            public void success(ACMsg acMsg) {
                // A first ID of 0 means no current map; an empty MapInfo keeps infoList aligned
                // with timelist.
                if (index == 0 && timelist.get(0) == 0) {
                    infoList.add(new MapInfo());
                    index++;
                    getRecordContinue();
                } else {
                    if (acMsg.get("data") != null) {
                        ArrayList result = acMsg.get("data");
                        ACObject acObject = (ACObject) result.get(0);
                        String clean_slam = acObject.getString("clean_slam");
                        String clean_road = acObject.getString("clean_road");
                        int max_x = acObject.getInt("slam_x_max");
                        int min_x = acObject.getInt("slam_x_min");
                        int max_y = acObject.getInt("slam_y_max");
                        int min_y = acObject.getInt("slam_y_min");
                        PointF midP = new PointF();
                        // Center of the bounding box with y flipped against 1500; integer division
                        // runs first, e.g. x 200..401 gives 300 and y 400..600 gives 1500 - 500 =
                        // 1000.
                        midP.set((max_x + min_x) / 2, 1500 - (max_y + min_y) / 2);
                        // When clean_slam is empty, a placeholder is added and the chain goes
                        // on.
                        if (!TextUtils.isEmpty(clean_slam)) {
                            slamBytes = Base64.decode(clean_slam, Base64.DEFAULT);
                            MapInfo mapInfo = new MapInfo();
                            // The map the caller marked as current uses the charge-base point;
                            // others take their last point from the decoded clean_road data when
                            // present.
                            if (map_id == intent_mapid) {
                                mapInfo.setLastP(charge_point);
                            } else if(!TextUtils.isEmpty(clean_road)){
                                byte[] cleanRoad_ = Base64.decode(clean_road, Base64.DEFAULT);
                                mapInfo.setLastP(DataUtils.getLastPoint(cleanRoad_));
                            }
                            mapInfo.setSlamData(slamBytes);
                            mapInfo.setMidP(midP);
                            mapInfo.setStart_time(acObject.getLong("start_time"));
                            mapInfo.setXmax(max_x);
                            mapInfo.setXmin(min_x);
                            mapInfo.setYmax(max_y);
                            mapInfo.setYmin(min_y);
                            infoList.add(mapInfo);
                            index++;
                            getRecordContinue();
                        } else {
                            infoList.add(new MapInfo());
                            index++;
                            getRecordContinue();
                        }
                        MyLog.e(TAG, "MapEdit getRecordMap success:" + (slamBytes == null ? 0 : slamBytes.length) + "," + max_x + "," + min_x + "," + max_y + "," + min_y + "---" + infoList.size() + "---" + acObject.getLong("start_time"));
                    } else {
                        infoList.add(new MapInfo());
                        index++;
                        getRecordContinue();
                    }
                }
            }

            @Override
            public void error(final ACException e) {
                // An error stops the chain, leaving infoList only partly filled and the adapter
                // not refreshed.
                DialogUtils.closeDialog(loadingDialog);
                ToastUtils.showErrorToast(context, e.getErrorCode());
                MyLog.e(TAG, "MapEdit getRecordMap error:" + e.toString());
            }
        });
    }

    /**
     * Position in timelist of the next record to fetch; advanced by getRecordMap after each
     * response.
     */
    int index = 0;

    private void getRecordContinue() {
        // Requests go out one at a time, each started from the previous response, so infoList
        // keeps timelist order.
        if (index < timelist.size()) {
            getRecordMap(timelist.get(index));
        }
        // Once every ID has an entry the counter resets and the list is shown.
        if (index == timelist.size()) {
            index = 0;
            DialogUtils.closeDialog(loadingDialog);
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    private void initDealWithlMapDialog(final int mapTag, final int position) {
        View alertContentView = LayoutInflater.from(context).inflate(R.layout.domap_dialog, null);
        // The same dialog serves delete and use; the title and extra hint lines depend on mapTag
        // and position.
        tipsDialog = DialogUtils.showUnifyDialog(context, alertContentView);
        tipsDialog.setCanceledOnTouchOutside(false);
        tipsDialog.show();
        TextView maptips_title = alertContentView.findViewById(R.id.maptips_title);
        TextView tv_explore_tips1 = alertContentView.findViewById(R.id.tv_explore_tips1);
        TextView tv_explore_tips2 = alertContentView.findViewById(R.id.tv_explore_tips2);
        if (mapTag == DELMAP) {
            maptips_title.setText(getString(R.string.del_map_tips));
        } else if (mapTag == USEMAP) {
            // Using the top item while in CREATE mode shows the two extra hint lines.
            if (position == 0 && adapter.USE_TYPE == adapter.CREATE) {
                maptips_title.setText(getString(R.string.not_use_curmap));
                tv_explore_tips1.setVisibility(View.VISIBLE);
                tv_explore_tips2.setVisibility(View.VISIBLE);

            } else {
                maptips_title.setText(getString(R.string.use_map_tips));
            }
        }
        TextView tv_dialog_cancel = alertContentView.findViewById(R.id.tv_dialog_cancel);
        TextView tv_dialog_confirm = alertContentView.findViewById(R.id.tv_dialog_confirm);
        tv_dialog_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tipsDialog.dismiss();
            }
        });
        tv_dialog_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tipsDialog.dismiss();
                // Stored in fields because the device reply arrives in a separate callback that
                // needs the action and position.
                itemIndex = position;
                MapTag = mapTag;
                doDeleteOrUseMap(position);
            }
        });
    }

    /**
     * 删除地图 idbyte1,2,3,4代表曾经使用地图,MapTag=1删除,MapTag=2使用,第一个数值代表当前使用地图
     */
    private void doDeleteOrUseMap(int position) {
        // Each map ID takes 4 bytes, e.g. position 2 covers bytes 8 to 11.
        int offset = position * 4;
        byte[] idbyte_;
        if (MapTag == DELMAP) {
            //删除的地图与当前地图相同时，同时清除当前地图
            if (position != 0 && DataUtils.getMapID(idbyte[offset], idbyte[offset + 1], idbyte[offset + 2], idbyte[offset + 3])
                    == DataUtils.getMapID(idbyte[0], idbyte[1], idbyte[2], idbyte[3])) {
                // When the deleted map is also the current one, slot 0 is cleared too before the
                // deleted slot is zeroed and sent.
                idbyte[0] = 0x00;
                idbyte[1] = 0x00;
                idbyte[2] = 0x00;
                idbyte[3] = 0x00;
            }
            // Deleting zeroes the slot rather than removing it, so the array keeps its length.
            setCurrentMapZero(offset);
        } else if (MapTag == USEMAP) {
            //选择地图为当前地图position为0
            if (position == 0) {
                //探索停止的处理方式
                if (adapter.USE_TYPE == adapter.CREATE) {
                    // In CREATE mode position 0 is zeroed and sent; the reply then triggers
                    // sendDeviceToExplore.
                    setCurrentMapZero(offset);
                } else if (adapter.USE_TYPE == adapter.SAVE) {
                    //已经存储的地图的处理方式
                    int length = infoList.size();
                    // One slot longer than the list, e.g. 3 maps give 16 bytes: bytes 0 to 11 from
                    // idbyte and the current ID copied again into 12 to 15.
                    idbyte_ = new byte[(length + 1) * 4];
                    // clone
                    System.arraycopy(idbyte, 0, idbyte_, 0, idbyte.length);
                    System.arraycopy(idbyte, 0, idbyte_, length * 4, 4);
                    toSend(idbyte_);
                }
            } else {
                // Using another map copies its ID into slot 0, making it current while its own
                // slot stays filled.
                System.arraycopy(idbyte, offset, idbyte, 0, 4);
                toSend(idbyte);
            }
        }
    }

    private void setCurrentMapZero(int offset) {
        // Zeroes the 4-byte slot at offset and sends the whole array; callers pass offset 0 to
        // clear the current map.
        idbyte[offset] = 0x00;
        idbyte[offset + 1] = 0x00;
        idbyte[offset + 2] = 0x00;
        idbyte[offset + 3] = 0x00;
        toSend(idbyte);
    }

    private void toSend(byte[] idbyte_) {
        // The shared message keeps its code, so only the ID bytes change.
        deviceMsg.setContent(idbyte_);
        dialog = DialogUtils.createLoadingDialog_(this);
        dialog.show();
        sendToDeviceWithOption(deviceMsg, physicalDeviceId);
    }

    /**
     * 发送设备请求
     */
    public void sendToDeviceWithOption(final ACDeviceMsg msg, String hardwareStr) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, hardwareStr, msg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg output) {
                // MapTag and itemIndex were set before the send, so the reply is routed by the
                // action that produced it.
                if (MapTag == DELMAP) {
                    reQuery(1);
                } else if (MapTag == USEMAP) {
                    if (itemIndex == 0) {
                        if (adapter.USE_TYPE == adapter.CREATE) {
                            sendDeviceToExplore();
                        } else if (adapter.USE_TYPE == adapter.SAVE) {
                            reQuery(2);
                        }
                        // Resets the adapter's mode after either top-item action so the next click
                        // is not treated as CREATE or SAVE again.
                        adapter.USE_TYPE = 0;
                    } else {
                        // Using a stored map ends with a success toast and finish, two seconds
                        // later via DELAYED_FINISH.
                        handler.sendEmptyMessageDelayed(DELAYED_FINISH, 2000);
                    }
                }
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "sendToDeviceWithOption error " + e.toString());
                DialogUtils.closeDialog(dialog);
                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });
    }

    /**
     * 通知设备开始探索，成功后关闭当前页面
     */
    private void sendDeviceToExplore() {
        ACDeviceMsg acDeviceMsg = new ACDeviceMsg();
        // Separate message from deviceMsg so the shared ID-list message is left unchanged.
        acDeviceMsg.setCode(70);
        acDeviceMsg.setContent(new byte[]{0x0f});
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, acDeviceMsg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg output) {
                // Finishes only when the reply carries the same code; otherwise the progress
                // dialog stays open.
                if (output.getCode() == 70) {
                    finish();
                }
            }

            @Override
            public void error(ACException exception) {
                DialogUtils.closeDialog(dialog);
                ToastUtils.showErrorToast(context, exception.getErrorCode());
            }
        });
    }

    /**
     * 定时任务重新查询
     */
    private void reQuery(int tag) {
        // The reload is posted five seconds later through the handler; tag goes into arg1 to
        // choose the toast.
        Message message = new Message();
        message.what = DELAYED_REQUERY;
        message.arg1 = tag;
        handler.sendMessageDelayed(message, 5000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the bitmaps held by the pool when the screen closes.
        GlideBitmapPool.clearMemory();
    }


}
