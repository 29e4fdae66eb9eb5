/*
 * Shows a device's cleaning history as a list sorted newest first. After the views and a loading
 * dialog are set up, device identifiers read from shared preferences give the service name and
 * device id. getHistoryRecord then sends one searchCleanHistory request per record index, and each
 * next request is sent from the previous callback, so requests run one at a time for indexes 1 to
 * 7. Each reply's first data entry becomes a HistoryRecord in recordList, the list the adapter was
 * built with, and showList sorts it and refreshes the view. Tapping a row opens
 * HistoryDetailActivity_900 with that record.
 */
package com.brarerex.brarerexX901.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.adapter.HistoryAdapter;
import com.brarerex.brarerexX901.base.BaseActivity;
import com.brarerex.brarerexX901.entity.HistoryRecord;
import com.brarerex.brarerexX901.utils.DeviceUtils;
import com.brarerex.brarerexX901.utils.DialogUtils;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.SpUtils;
import com.brarerex.brarerexX901.utils.ToastUtils;

import java.util.ArrayList;

/**
 * 历史记录
 */

public class HistoryActivity_900 extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    private final String TAG = HistoryActivity_900.class.getSimpleName();
    private String subdomain;
    private Context context;

    private ListView listView;
    private HistoryAdapter adapter;
    private ArrayList<HistoryRecord> recordList;

    private String serviceName;
    private long deviceId;

    /**
     * Scratch arrays rebuilt by bubbleSort on every call; they hold start times and records in
     * matching positions while sorting.
     */
    private Long[] startTimes;
    private HistoryRecord[] records;

    private ImageView image_back;
    private String physicalDeviceId;
    private String devName;

    /**
     * Record index of the latest request; it counts 1 to 7 across the request chain and decides
     * when the chain stops.
     */
    private int index;
    private Dialog dialog;
    private TextView tv_noRecord;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        // initView runs first because it sets context, which initData needs for reading shared
        // preferences and building the adapter; initData must also come before the first request,
        // which sends deviceId and serviceName.
        initView();
        showLoadingDialog();
        initData();
        getHistoryRecord();//获取历史记录
    }

    public void showLoadingDialog() {
        dialog = DialogUtils.createLoadingDialog(this);
    }

    private void initData() {
        getDevInfo();
        // Reset so that the first request sends record_index 1.
        index = 0;
        serviceName = DeviceUtils.getServiceName(subdomain);
        recordList = new ArrayList<>();
        adapter = new HistoryAdapter(context, recordList);
        listView.setAdapter(adapter);
    }

    public void getDevInfo() {
        physicalDeviceId = SpUtils.getSpString(context, "physicalDeviceId");
        subdomain = SpUtils.getSpString(context, "subdomain");
        devName = SpUtils.getSpString(context, "devName");
        deviceId = SpUtils.getLong(context, "deviceId");
    }

    private void initView() {
        context = this;
        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        image_back = (ImageView) findViewById(R.id.image_back);
        image_back.setOnClickListener(this);
        tv_noRecord = (TextView) findViewById(R.id.tv_noRecord);
    }

    /**
     * 获取扫地机历史记录
     */
    private void getHistoryRecord() {
        // Incremented before sending, so the chain sends indexes 1, 2, up to 7; the callbacks
        // compare index with 7 to decide whether to send again.
        index++;
        MyLog.e(TAG, "getHistoryRecord " + index);
        ACMsg acMsg = new ACMsg();
        acMsg.setName("searchCleanHistory");
        acMsg.put("device_id", deviceId);
        acMsg.put("record_index", (int) index);
        // Both success and error continue the chain, so one failing index does not stop the later
        // ones.
        AC.sendToService("", serviceName, 1, acMsg, new PayloadCallback<ACMsg>() {
            @Override
            public void success(ACMsg acMsg) {
                MyLog.e(TAG, "getHistoryRecord success:" + acMsg);
                if (acMsg.get("data") != null && !((ArrayList<ACObject>) acMsg.get("data")).isEmpty()) {
                    ArrayList<ACObject> cleanHistory = (ArrayList<ACObject>) acMsg.get("data");
                    // Only the first element of data is read; any further entries in the same
                    // reply are ignored, and an empty list is skipped above.
                    ACObject object = cleanHistory.get(0);
                    String slam = object.getString("clean_slam");
                    String road = object.getString("clean_road");
                    String wall_data = object.getString("wall_data");
                    String room_data = object.getString("room_data");
                    ArrayList<String> listData = new ArrayList<>();
                    listData.add(slam);
                    listData.add(road);

                    //封装历史记录
                    HistoryRecord history = new HistoryRecord();
                    Long startTime = object.getLong("start_time");
                    history.setStart_time(startTime);
                    history.setClean_area(object.getInt("clean_area"));
                    history.setWork_time(object.getInt("clean_time"));
                    history.setSlam_xMin(object.getInt("slam_x_min"));
                    history.setSlam_xMax(object.getInt("slam_x_max"));
                    history.setSlam_yMin(object.getInt("slam_y_min"));
                    history.setSlam_yMax(object.getInt("slam_y_max"));
                    history.setStart_reason(object.getInt("start_reason"));
                    history.setStop_reason(object.getInt("stop_reason"));
                    history.setHistoryData(listData);
                    history.setWall_data(wall_data);
                    history.setRoom_data(room_data);
                    //跳过开始原因为9的记录
                    if (object.getInt("start_reason") != 9) {
                        recordList.add(history);
                    }
                    showList(recordList);
                    MyLog.e(TAG, "getHistoryRecord success=:<->" + recordList.size()
                            + "开始原因：" + object.getInt("start_reason")
                            + "结束原因：" + object.getInt("stop_reason")
                    );
                }
                // Runs whether or not the reply had data, so an empty index is passed over and the
                // next one is still requested; after index 7 the list is shown once more, which
                // also closes the dialog when nothing was found.
                if (index < 7) {
                    getHistoryRecord();
                } else {
                    showList(recordList);
                }
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "getHistoryRecord error=:" + e.toString());
                if (index < 7) {
                    getHistoryRecord();
                } else {
                    // The error toast appears only when the last request fails and no record was
                    // collected from the earlier ones.
                    if (recordList.size() == 0) {
                        ToastUtils.showErrorToast(context, e.getErrorCode());
                    }
                    showList(recordList);
                }
            }
        });
    }

    /**
     * Called after each reply that had data and at the end of the chain. With an empty list it
     * closes the loading dialog and shows the no-record text. Otherwise the dialog is closed and
     * the list revealed only while the list view is GONE, and then the list is sorted in place and
     * the adapter notified.
     */
    public void showList(ArrayList<HistoryRecord> recordList) {
        if (recordList.size() == 0) {
            DialogUtils.closeDialog(dialog);
            listView.setVisibility(View.GONE);
            tv_noRecord.setVisibility(View.VISIBLE);
        } else {
            if (listView.getVisibility() == View.GONE) {
                listView.setVisibility(View.VISIBLE);
                DialogUtils.closeDialog(dialog);
                tv_noRecord.setVisibility(View.GONE);
            }
            bubbleSort(recordList);//列表排序

            //刷新适配器
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, HistoryDetailActivity_900.class);
        Bundle bundle = new Bundle();
        // position is used directly as an index into recordList, so it relies on the adapter
        // showing recordList in its sorted order.
        bundle.putSerializable("Record", recordList.get(position));
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.image_back) {
            finish();
        }
    }

    /**
     * 冒泡排序从大到小
     */
    public void bubbleSort(ArrayList<HistoryRecord> recordList) {
        // Copies start times and records into parallel arrays so that each swap moves a record
        // together with its time. Example: times [5, 9, 7] become [9, 5, 7] and then [9, 7, 5] in
        // the first pass, and the second pass makes no swap.
        startTimes = new Long[recordList.size()];
        records = new HistoryRecord[recordList.size()];
        for (int i = 0; i < recordList.size(); i++) {
            startTimes[i] = recordList.get(i).getStart_time();//开始时间
            records[i] = recordList.get(i);
        }
        for (int i = 0; i < startTimes.length - 1; i++) {
            for (int j = 0; j < startTimes.length - i - 1; j++) {
                // Swapping only on strictly smaller keeps records with equal start times in their
                // current order.
                if (startTimes[j] < startTimes[j + 1]) {
                    long temp = startTimes[j];
                    HistoryRecord record = records[j];
                    startTimes[j] = startTimes[j + 1];
                    records[j] = records[j + 1];
                    startTimes[j + 1] = temp;
                    records[j + 1] = record;
                }
            }
        }
        // Refills the same list object that was passed in, so holders of recordList, such as this
        // activity, see the new order.
        recordList.clear();
        for (int i = 0; i < startTimes.length; i++) {
            recordList.add(records[i]);
        }
    }
}
