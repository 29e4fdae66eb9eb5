/*
 * Fetches up to seven cleaning-history records for the stored device from the cloud service,
 * newest first, and opens a detail screen for a tapped record. onCreate binds views, shows a
 * loading dialog, reads the device info, resets index to 0, and then starts the fetch chain. Each
 * request is sent only from the previous request's callback, so records arrive one at a time.
 * Every arrival or final step goes through showList, which sorts recordList in place and refreshes
 * the adapter that shares that list.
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

public class HistoryActivity_800 extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private final String TAG = HistoryActivity_800.class.getSimpleName();
	private ListView listView;
	private HistoryAdapter adapter;
	private ArrayList<HistoryRecord> recordList;
	private String physicalDeviceId;
	private ImageView image_back;
	private String serviceName;
	private long deviceId;
	private String devName;
	private Context context;
	/**
	 * Record index of the most recent request. It is incremented before each send, so requests use
	 * 1 to 7.
	 */
	private int index;
	private String subdomain;
	private Dialog dialog;
	private TextView tv_noRecord;
	/**
	 * Scratch arrays rebuilt by every bubbleSort call, holding start times parallel to their
	 * records.
	 */
	private Long[] startTimes;
	private HistoryRecord[] records;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		initView();
		showLoadingDialog();
		initData();
		getHistoryRecord();
	}

	public void showLoadingDialog() {
		dialog = DialogUtils.createLoadingDialog(this);
	}

	private void initData() {
		getDevInfo();
		index = 0;
		// The service name depends on subdomain, so getDevInfo must run first.
		serviceName = DeviceUtils.getServiceName(subdomain);
		recordList = new ArrayList<HistoryRecord>();
		// The adapter holds this same list object, so later adds and the in-place sort show up
		// after notifyDataSetChanged.
		adapter = new HistoryAdapter(context, recordList);
		listView.setAdapter(adapter);
	}

	public void getDevInfo() {
		physicalDeviceId = SpUtils.getSpString(
				context, "physicalDeviceId");
		subdomain = SpUtils.getSpString(context,
				"subdomain");
		devName = SpUtils.getSpString(context,
				"devName");
		deviceId = SpUtils.getLong(context,
				"deviceId");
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
	 * 功能：获取机器清扫历史
	 * */
	private void getHistoryRecord() {
		// The first call takes index from 0 to 1. The chain stops once index reaches 7, so at most
		// seven sequential requests go out.
		index++;
		MyLog.e(TAG, "getHistoryRecord " + index);
		ACMsg acMsg = new ACMsg();
		acMsg.setName("searchCleanHistory");
		acMsg.put("device_id", deviceId);
		acMsg.put("record_index", index);
		AC.sendToService("", serviceName, 1,
				acMsg, new PayloadCallback<ACMsg>() {

					@Override
					public void success(ACMsg data) {
						if (data.get("data") != null) {
							ArrayList<Object> datalist = (ArrayList<Object>) data.get("data");
							MyLog.e(TAG, "getHistoryRecord data size==:"
									+ datalist.size() + "," + data.toString());
							// The summary fields come from the first element only, while the loop
							// below collects clean_data from every element in order.
							ACObject acObject = (ACObject) datalist.get(0);
							HistoryRecord historyRecord = new HistoryRecord();
							historyRecord.setStart_time(acObject
									.getLong("start_time"));
							historyRecord.setClean_area(acObject
									.getInt("clean_area"));
							historyRecord.setWork_time(acObject
									.getInt("work_time"));
							ArrayList<String> historyData = new ArrayList<String>();
							for (int i = 0; i < datalist.size(); i++) {
								ACObject acObject2 = (ACObject) datalist.get(i);
								String data2 = acObject2.getString("clean_data");
								historyData.add(data2);
							}
							historyRecord.setHistoryData(historyData);

							recordList.add(historyRecord);
							// The list is refreshed on each arrival, so records appear
							// progressively rather than after all seven requests.
							showList(recordList); // 先展示有多少条记录
						}
						if (index < 7) {
							getHistoryRecord();
						} else {
							 showList(recordList);
						}
					}

					@Override
					public void error(ACException exception) {
						// A failed index does not stop the chain; the next index is still
						// requested. The error toast appears only if all seven attempts yield no
						// record.
						if (index < 7) {
							getHistoryRecord();
						} else {
							if (recordList.size() == 0) {
								ToastUtils.showErrorToast(context,
										exception.getErrorCode());
							}
							showList(recordList);
						}
					}
				});
	}

	public void showList(final ArrayList<HistoryRecord> recordList2) {
		// With no records, the dialog is closed and the empty-state text replaces the list.
		if (recordList2.size() == 0) {
			DialogUtils.closeDialog(dialog);
			listView.setVisibility(View.GONE);
			tv_noRecord.setVisibility(View.VISIBLE);
		} else {
			// The dialog is closed and the empty text hidden only when the list is switched from
			// GONE to visible, not on every refresh.
			if (listView.getVisibility() == View.GONE) {
				listView.setVisibility(View.VISIBLE);
				DialogUtils.closeDialog(dialog);
				tv_noRecord.setVisibility(View.GONE);
			}

			// The sort runs before notifyDataSetChanged, so the adapter draws the reordered list.
			bubbleSort(recordList2);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, HistoryDetailActivity_800.class);
		// position indexes recordList directly, which matches the adapter because both share the
		// sorted list.
		intent.putExtra("mapList", recordList.get(position).getHistoryData());
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			finish();
			break;
		}
	}

	/**
	 * Sorts the list in place by start time, newest first. It copies start times and records into
	 * parallel arrays, bubble-sorts both together, then refills the list. For example, start times
	 * [5, 9, 7] become [9, 7, 5]. Equal times are never swapped because the comparison is strict.
	 * An empty or single-item list passes through unchanged.
	 */
	public void bubbleSort(ArrayList<HistoryRecord> recordList2) {
		int size = recordList2.size();
		startTimes = new Long[size];
		records = new HistoryRecord[recordList2.size()];
		for (int i = 0; i < startTimes.length; i++) {
			startTimes[i] = recordList2.get(i).getStart_time();
			records[i] = recordList2.get(i);
		}

		// Each outer pass moves the smallest remaining start time to the end, so the inner bound
		// shrinks by one per pass.
		for (int i = 0; i < startTimes.length - 1; i++) {
			for (int j = 0; j < startTimes.length - i - 1; j++) {
				if (startTimes[j] < startTimes[j + 1]) {
					long temp = startTimes[j];
					HistoryRecord tempRecord = records[j];
					startTimes[j] = startTimes[j + 1];
					records[j] = records[j + 1];
					startTimes[j + 1] = temp;
					records[j + 1] = tempRecord;
				}
			}
		}

		// Clearing and refilling the same list object keeps the adapter's reference valid.
		recordList2.clear();
		for (int i = 0; i < size; i++) {
			recordList2.add(records[i]);
		}
	}
}
