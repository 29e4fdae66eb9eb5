/*
 * Shows the maps saved on a device and lets the user delete one or make one current. On creation
 * it reads device ids from preferences, fetches the device's current property and decodes its
 * map_save field into 4-byte map id slots. It then orders those slots and fetches each map's
 * record one after another through getRecordMap and getRecordContinue, building one MapInfo per
 * row for the list adapter. A confirmed delete or use rewrites the slots in idbyte and sends the
 * whole array to the device in a message with code 98. itemIndex and MapTag carry the user's
 * choice from the dialog to the send callback.
 */
package com.brarerex.brarerexX901.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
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
import com.google.gson.Gson;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.adapter.ManageMapAdapter;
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

public class MapManageActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = MapManageActivity.class.getSimpleName();
    /**
     * The handler watches for this value; a successful use posts it so the screen closes two
     * seconds later.
     */
    public static final int DELAYED_FINISH = 1;
    /**
     * DELMAP and USEMAP are the two values MapTag takes; the dialog title and doDeleteOrUseMap
     * both branch on them.
     */
    private final int DELMAP = 1;
    private final int USEMAP = 2;
    private ImageView iv_back;
    private TextView tv_nomap;
    private RecyclerView recyclerview;
    private ManageMapAdapter adapter;
    private Context context;
    /**
     * Filled in the same order as timeList, so row p matches timeList entry p. The adapter holds
     * this same list, so changes show after notifyDataSetChanged.
     */
    private ArrayList<MapInfo> infoList;
    private Dialog tipsDialog, dialog;
    private long deviceId;
    private String physicalDeviceId, subdomain;
    /**
     * Set when a dialog is confirmed and read again in the asynchronous send callback.
     */
    private int itemIndex, MapTag;
    private ACDeviceMsg deviceMsg;
    private byte[] sendbt;
    private Dialog loadingDialog;
    private String serviceName;
    /**
     * Decoded map_save bytes, one 4-byte map id per slot; doDeleteOrUseMap compares slot 0 and
     * overwrites it.
     */
    private byte[] idbyte;
    /**
     * Map ids read from idbyte with zero ids dropped, except in slot 0, so entry 0 is slot 0's id
     * even when that id is 0.
     */
    private ArrayList<Integer> timeList;
    private boolean isGetMapDone, isGetDown;
    /**
     * Header values of the last record parsed in getRecordMap. They stay set between requests,
     * while mapLength and mapHight are reset after each map.
     */
    private int centerX, centerY, rowWid, absX, absY;
    int mapLength, mapHight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_manage);
        // getDeviceInfo must run first because it assigns context, which initView passes to the
        // adapter and the layout manager.
        getDeviceInfo();
        initView();
        getDeviceProperty();

    }

    private void initView() {
        infoList = new ArrayList<>();
        timeList = new ArrayList<>();
        iv_back = findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        tv_nomap = findViewById(R.id.tv_nomap);
        recyclerview = findViewById(R.id.recyclerview);
        adapter = new ManageMapAdapter(context, infoList);
        adapter.setOnClickListener(new ManageMapAdapter.OnClickListener() {
            @Override
            public void onDelBtnClick(final int position) {
                // A first row with start_time 0 is the blank row added for an empty slot 0, so
                // there is nothing to delete and no dialog opens.
                if (position==0&&infoList.get(0).getStart_time()==0) return;
                initDealWithlMapDialog(DELMAP, position);
            }

            @Override
            public void onUseBtnClick(final int position) {
                initDealWithlMapDialog(USEMAP, position);
            }
        });
        recyclerview.setLayoutManager(new LinearLayoutManager(context));
        recyclerview.setAdapter(adapter);
    }

    private void initDealWithlMapDialog(final int mapTag, final int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.domap_dialog, null);
        tipsDialog = DialogUtils.showUnifyDialog(context, view);
        tipsDialog.setCanceledOnTouchOutside(false);
        tipsDialog.show();
        TextView title_tv = view.findViewById(R.id.maptips_title);
        title_tv.setText(getString(mapTag == DELMAP ? R.string.del_map_tips : R.string.use_map_tips));
        TextView tv_dialog_cancel = view.findViewById(R.id.tv_dialog_cancel);
        TextView tv_dialog_confirm = view.findViewById(R.id.tv_dialog_confirm);
        tv_dialog_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsDialog.dismiss();
            }
        });
        tv_dialog_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsDialog.dismiss();
                itemIndex = position;
                MapTag = mapTag;
                doDeleteOrUseMap(position);
            }
        });

    }

    private void getDeviceInfo() {
        context = MapManageActivity.this;
        physicalDeviceId = SpUtils.getSpString(context, "physicalDeviceId");
        subdomain = SpUtils.getSpString(context, "subdomain");
        deviceId = SpUtils.getLong(context, "deviceId");
        deviceMsg = new ACDeviceMsg();
        // toSend reuses this message for every slot update, so only its content changes between
        // sends.
        deviceMsg.setCode(98);

    }

    private void getDeviceProperty() {
        // This dialog is closed in getRecordContinue once the last record is in, or in either
        // error callback.
        loadingDialog = DialogUtils.createLoadingDialog(this);
        AC.deviceDataMgr().fetchCurrentProperty(subdomain, deviceId, new PayloadCallback<String>() {
            @Override
            public void success(String s) {
                MyLog.e(TAG, "getDeviceProperty success==:" + s);
                Gson gson = new Gson();
                DevicePropertyInfo_ deviceProperty_ = gson.fromJson(s, DevicePropertyInfo_.class);
                String map_save = deviceProperty_.getMap_save();
                timeList.clear();
                if (!TextUtils.isEmpty(map_save)) {
                    idbyte = Base64.decode(map_save, Base64.DEFAULT);
                    if (idbyte != null && idbyte.length > 0) {
                        for (int i = 0; i < idbyte.length; i += 4) {
                            // Each 4 bytes of the decoded value form one map id.
                            int start_time = DataUtils.getMapID(idbyte[i], idbyte[i + 1], idbyte[i + 2], idbyte[i + 3]);
                            MyLog.e(TAG, "getDeviceProperty success:" + idbyte.length + "," + start_time + "," + i);
                            // Zero ids are skipped except in slot 0. Example: slots 7, 0, 9 give
                            // [7, 9], and slots 0, 4 give [0, 4].
                            if (start_time != 0) {
                                timeList.add(start_time);
                            } else {
                                if (i == 0) {
                                    timeList.add(start_time);
                                }
                            }
                            // Once the last slot has been read, the ids are sorted and the byte
                            // slots reordered; the sort also starts the record fetch chain.
                            if (i == idbyte.length - 4) {
                                bubbleSort();
                                sortByte(idbyte);
                            }
                        }
                    }
                }
            }

            @Override
            public void error(ACException e) {
                DialogUtils.closeDialog(loadingDialog);
                ToastUtils.showErrorToast(context, e.getErrorCode());
                MyLog.e(TAG, "getDeviceProperty error==:" + e.toString());
            }
        });
    }


    /**
     * Keeps slot 0 and reverses the order of the other 4-byte slots. Example with slots A, B, C, D
     * in 16 bytes: B at offset 4 moves to 12, C stays at 8 and D at 12 moves to 4, giving A, D, C,
     * B.
     */
    private void sortByte(byte[] idbyte) {
        byte[] mapIdByte = new byte[idbyte.length];
        System.arraycopy(idbyte, 0, mapIdByte, 0, 4); //将第一个元素，拷贝到mapIdByte的第1个位置
        for (int i = 4; i < idbyte.length; i += 4) {
            System.arraycopy(idbyte, i, mapIdByte, mapIdByte.length - i, 4);
        }
        // The parameter shadows the field; writing to this.idbyte keeps the new order for
        // doDeleteOrUseMap.
        System.arraycopy(mapIdByte, 0, this.idbyte, 0, mapIdByte.length);
    }

    // Sorts the map ids descending, keeping entry 0 in place, then loads the first record
    public void bubbleSort() {
        int temp;
        int[] a = new int[timeList.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = timeList.get(i);
        }
        // Both loops start at 1, so index 0 never moves. Example: [5, 3, 9, 7] becomes [5, 9, 7,
        // 3].
        for (int i = 1; i < a.length; i++) {
            for (int j = 1; j < a.length - i; j++) {
                if (a[j] < a[j + 1]) {
                    temp = a[j];
                    a[j] = a[j + 1];
                    a[j + 1] = temp;
                }
            }
        }
        timeList.clear();
        for (int i = 0; i < a.length; i++) {
            timeList.add(a[i]);
            // Fetching starts only after the list has been rebuilt, and getRecordContinue then
            // walks timeList from index 0.
            if (i == a.length - 1) {
                getRecordMap(timeList.get(0));
            }
        }
    }

    private void getRecordMap(final int mapid) {
        ACMsg msg = new ACMsg();
        msg.setName("getRecordMap");
        msg.put("device_id", deviceId);
        msg.put("map_id", mapid);
        serviceName = DeviceUtils.getServiceName(subdomain);
        AC.sendToService("", serviceName, 1, msg, new PayloadCallback<ACMsg>() {
            @Override
            public void success(ACMsg acMsg) {
                ArrayList<ACObject> list = null;
                // Id 0 marks an empty slot, so its reply is ignored. Only when it is the first
                // entry does it add a blank MapInfo, which keeps row 0 in place.
                if (mapid == 0) {
                    if (index == 0) {
                        infoList.add(new MapInfo());
                    }
                    getRecordContinue();
                } else {
                    list = (ArrayList<ACObject>) acMsg.get("data");
                    ArrayList<Integer> data = new ArrayList<>();
                    if (list != null && list.size() > 0) {
                        for (int i = 0, size = list.size(); i < size; i++) {
                            String clean_data = list.get(i).getString("clean_data");
                            byte[] decode = Base64.decode(clean_data, Base64.DEFAULT);
                            // Only records whose third byte is 1 are parsed. Other records are
                            // skipped but still count toward reaching the last record.
                            if (decode[2] == 1) {
                                // Bytes 3-4, 5-6 and 7-8 give absX, absY and rowWid; byte 9 is not
                                // read.
                                absX = DataUtils.bytesToInt(new byte[]{decode[3], decode[4]}, 0);
                                absY = DataUtils.bytesToInt(new byte[]{decode[5], decode[6]}, 0);
                                rowWid = DataUtils.bytesToInt(new byte[]{decode[7], decode[8]}, 0);
                                // From byte 10 on, each 3-byte group adds its first two bytes to
                                // data and adds the second byte to mapLength; the third byte is
                                // not read. The cast keeps the byte's sign, so values above 127
                                // come out negative.
                                for (int j = 10; j < decode.length; j += 3) {
                                    byte mapData = decode[j];
                                    byte data1 = decode[j + 1];
                                    data.add((int) mapData);
                                    data.add((int) data1);
                                    mapLength += data1;
                                }
                            }
                            // isGetDown is set after the last record, so the MapInfo below is
                            // built once per map from all of its records.
                            if (i == list.size() - 1) {
                                isGetDown = true;
                            }
                        }
                    } else {
                        // An id with no records still gets a row holding only its id, which keeps
                        // the rows in step with timeList.
                        MapInfo mapinfo = new MapInfo();
                        mapinfo.setStart_time(mapid);
                        infoList.add(mapinfo);
                        getRecordContinue();
                    }
                    if (isGetDown) {
                        // mapHight is the row count, the summed cells divided by the row width,
                        // e.g. 60 / 20 = 3. With rowWid 0 it stays 0.
                        if (rowWid != 0) {
                            mapHight = mapLength / rowWid;
                        }
                        // The centre is the integer midpoint of the x span absX..absX+rowWid and
                        // of the y span -absY..-absY+mapHight. Example: absX 10 and rowWid 20 give
                        // 20; absY 5 and mapHight 3 give (-5 + -2) / 2 = -3.
                        centerX = (absX + (absX + rowWid)) / 2;
                        centerY = (-absY + (-absY + mapHight)) / 2;
                        MapInfo mapInfo = new MapInfo();
                        mapInfo.setStart_time(mapid);
                        mapInfo.setRowWid(rowWid);
                        mapInfo.setCenterP(new Point(centerX, centerY));
                        mapInfo.setAbsX(absX);
                        mapInfo.setAbsY(absY);
                        mapInfo.setData(data);
                        infoList.add(mapInfo);
                        // These are reset so the next map's sum starts from zero; the abs values
                        // and rowWid change only when the next header record is read.
                        mapLength = 0;
                        mapHight = 0;
                        isGetDown = false;
                        getRecordContinue();
                        MyLog.e(TAG, "MapEdit getRecordMap success onDraw====:" + centerX + "," + centerY + "," + rowWid + "," + absX + "," + absY + "," + data.size() + "," + infoList.size());
                    }
                }
            }

            @Override
            public void error(ACException e) {
                // A failed fetch does not call getRecordContinue, so the chain stops here and the
                // list is not refreshed.
                DialogUtils.closeDialog(loadingDialog);
                ToastUtils.showErrorToast(context, e.getErrorCode());
                MyLog.e(TAG, "MapEdit getRecordMap error:" + e.toString());
            }
        });
    }

    /**
     * Position in timeList of the record being fetched; it only increases and is never reset.
     */
    int index = 0;

    private void getRecordContinue() {
        index++;
        // Requests run one at a time, because the next one starts only from a success callback, so
        // infoList fills in timeList order.
        if (index == timeList.size()) {
            DialogUtils.closeDialog(loadingDialog);
            adapter.notifyDataSetChanged();
        } else {
            getRecordMap(timeList.get(index));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }

    }

    private void doDeleteOrUseMap(int position) {
        // Byte offset of the row's slot, e.g. position 2 uses bytes 8 to 11 of idbyte.
        int a = position * 4;
        if (MapTag == DELMAP) {
            // If the chosen id is also held in slot 0, slot 0 is cleared too, so it no longer
            // holds the deleted id. For position 0 both checks name the same slot.
            if (DataUtils.getMapID(idbyte[a], idbyte[a + 1], idbyte[a + 2], idbyte[a + 3]) == DataUtils.getMapID(idbyte[0], idbyte[1], idbyte[2], idbyte[3])) {
                idbyte[0] = (byte) 0;
                idbyte[1] = (byte) 0;
                idbyte[2] = (byte) 0;
                idbyte[3] = (byte) 0;
            }
            idbyte[a] = (byte) 0;
            idbyte[a + 1] = (byte) 0;
            idbyte[a + 2] = (byte) 0;
            idbyte[a + 3] = (byte) 0;
        } else {
            // Use copies the chosen slot's id into slot 0 and leaves the chosen slot unchanged, so
            // that id then appears twice.
            idbyte[0] = idbyte[a];
            idbyte[1] = idbyte[a + 1];
            idbyte[2] = idbyte[a + 2];
            idbyte[3] = idbyte[a + 3];
        }
        // The full slot array is sent, not just the slot that changed.
        toSend(idbyte);

    }

    private void toSend(byte[] data) {
        deviceMsg.setContent(data);
        dialog = DialogUtils.createLoadingDialog_(this);
        dialog.show();
        sendToDeviceWithOption(deviceMsg, physicalDeviceId);

    }

    public void sendToDeviceWithOption(ACDeviceMsg deviceMsg, String physicalDeviceId) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, deviceMsg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg output) {

                MyLog.e(TAG, "sendToDeviceWithOption success ");
                // MapTag still holds the value set at confirmation. A delete updates the row at
                // once, while a use waits two seconds before closing the screen.
                if (MapTag == DELMAP) {
                    DialogUtils.closeDialog(dialog);
                    ToastUtils.showToast(context, getString(R.string.delete_map_suc));
                    // itemIndex was stored when the dialog was confirmed; an empty entry takes
                    // its place so list positions stay in line with the slots.
                    infoList.set(itemIndex, new MapInfo());
                    adapter.notifyDataSetChanged();
                } else {
                    handler.sendEmptyMessageDelayed(DELAYED_FINISH, 2 * 1000);
                }
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "sendToDeviceWithOption error " + e.toString());
                // The list is left as it was when the send fails.
                DialogUtils.closeDialog(dialog);
                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });
    }
    /**
     * The two-second message posted by the use branch arrives here, and only DELAYED_FINISH is
     * acted on.
     */
    private WeakHandler handler = new WeakHandler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == DELAYED_FINISH) {
                DialogUtils.closeDialog(dialog);
                ToastUtils.showToast(context, getString(R.string.use_map_suc));
                finish();
            }
            return false;
        }
    });
}
