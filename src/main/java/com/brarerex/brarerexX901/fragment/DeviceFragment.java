/*
 * Shows the signed-in user's bound devices in a pull-to-refresh list, or an add button with a
 * notice when there are none or no one is logged in. Each onResume shows a loading dialog and
 * calls initList, which calls listDevices. Its callback refills mAcUserDevices in place, so the
 * adapter built in init keeps seeing the same list. showList then queues one status query per
 * device on poolExecutor. Each status callback finds its device by physical id, updates that
 * device's status and redraws the list, unless onStop has set isStop. The dialog field holds the
 * loading dialog that showList, showButton and the unbind callbacks close.
 */
package com.brarerex.brarerexX901.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bradalin.service.ACUserDevice;
import com.badoo.mobile.util.WeakHandler;
import com.google.gson.Gson;
import com.brarerex.brarerexX901.R;
import com.brarerex.brarerexX901.activity.LoginActivity;
import com.brarerex.brarerexX901.activity.MapActivity_901;
import com.brarerex.brarerexX901.activity.SelectActivity_;
import com.brarerex.brarerexX901.adapter.DevListAdapter_new;
import com.brarerex.brarerexX901.entity.DevicePropertyInfo_;
import com.brarerex.brarerexX901.utils.DialogUtils;
import com.brarerex.brarerexX901.utils.MyLog;
import com.brarerex.brarerexX901.utils.SpUtils;
import com.brarerex.brarerexX901.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DeviceFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = "DeviceFragment";
    private Context context;
    private Gson gson;
    private ACDeviceMsg deviceMsg;
    /**
     * Cleared and refilled in place by listDevices; the adapter holds this same list object, so it
     * must not be replaced by a new one.
     */
    public List<ACUserDevice> mAcUserDevices;
    private TextView tv_notice;
    private Button bt_add;
    private RecyclerView listView;
    private DevListAdapter_new adapter;
    /**
     * Created in onCreateView with 3 core threads, at most 5 threads, extra threads kept idle for
     * 1 second, and a queue bounded at 128. Once all 5 threads are busy and the queue is full, the
     * default policy rejects further tasks with an exception.
     */
    public ThreadPoolExecutor poolExecutor;
    /**
     * dialog is the loading dialog, replaced on each initDialog; alertDialog is the current unbind
     * confirmation, which UnbindListener dismisses.
     */
    private Dialog dialog, alertDialog;
    private RelativeLayout fgm_dev_relative;
    private SwipeRefreshLayout refreshLayout;
    private TextView textView1;

    /**
     * Row index set by onMenuClick and read later, when the unbind is confirmed and again in its
     * success callback.
     */
    private int unbindPosition;
    private final int REFRESH_OVER = 17;
    /**
     * Counts every status reply and error from getDeviceStatus; showList compares it with the list
     * size.
     */
    private int devCount = 0;

    /**
     * Static, so every instance shares it; set in onStop and cleared in onResume so late status
     * callbacks skip list updates while stopped.
     */
    public static boolean isStop;

    /**
     * Ends the pull-to-refresh spinner when listDevices posts REFRESH_OVER 500 ms after a load;
     * returning false still lets the handler process the message further.
     */
    private WeakHandler handler = new WeakHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == REFRESH_OVER) {
                refreshLayout.setRefreshing(false);
            }
            return false;
        }
    });

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_device, null);
        init(view);

        // One status query message, reused unchanged for every device that getDeviceStatus
        // queries.
        deviceMsg = new ACDeviceMsg(0x41, new byte[]{0x00});
        poolExecutor = new ThreadPoolExecutor(3, 5, 1, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(128));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before the list loads so that status callbacks from this visit update the rows.
        isStop = false;
        // A fresh loading dialog appears on every resume; the listDevices callbacks close it
        // through showList or showButton.
        initDialog();
        initList();
        AC.deviceDataMgr().unSubscribeAllProperty();
        AC.classDataMgr().unSubscribeAll();
    }

    private void initDialog() {
        // Dismisses a previous dialog that is still showing before the field is overwritten, so it
        // is not left on screen without a reference.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = DialogUtils.createLoadingDialog_(context);
        dialog.show();
    }

    private void setListener() {
        refreshLayout.setOnRefreshListener(this);
        bt_add.setOnClickListener(this);
    }

    private void init(View view) {
        context = getActivity();
        gson = new Gson();
        mAcUserDevices = new ArrayList<>();

        tv_notice = view.findViewById(R.id.tv_notice);
        bt_add = view.findViewById(R.id.bt_add);
        listView = view.findViewById(R.id.listView);
        // The adapter gets mAcUserDevices itself, so later in-place edits appear after
        // notifyDataSetChanged.
        adapter = new DevListAdapter_new(context, mAcUserDevices);
        adapter.setOnClickListener(new DevListAdapter_new.OnClickListener() {

            @Override
            public void onMenuClick(int position) {
                // Stored for UnbindListener, which runs only after the user confirms in the
                // dialog.
                unbindPosition = position;
                View view = LayoutInflater.from(context).inflate(R.layout.unbind_dialog, null);
                alertDialog = DialogUtils.showUnifyDialog(context, view);
                initUnbindView(view);
                alertDialog.show();
            }

            @Override
            public void onContentClick(int position) {
                // Only rows whose status is non-zero open the map; offline rows show the offline
                // dialog instead.
                boolean devOnline = isDevOnline(mAcUserDevices, position);
                if (devOnline) {
                    String subdomain = mAcUserDevices.get(position).getSubDomain();
                    // Saves the chosen device's physical id, subdomain, name, device id and owner
                    // to preferences before any activity starts.
                    SpUtils.saveString(context, "physicalDeviceId", mAcUserDevices.get(position).getPhysicalDeviceId());
                    SpUtils.saveString(context, "subdomain", subdomain);
                    SpUtils.saveString(context,"devName",mAcUserDevices.get(position).getName());
                    SpUtils.saveLong(context, "deviceId", mAcUserDevices.get(position).getDeviceId());
                    SpUtils.saveLong(context, "owner", mAcUserDevices.get(position).getOwner());
                    MyLog.e(TAG, "DeviceFragment111 onContentClick owner = " + mAcUserDevices.get(position).getOwner() +
                            "<->" + mAcUserDevices.get(position).toString());
                    // Both subdomain values open the same map activity; any other subdomain still
                    // saves the preferences but opens nothing.
                    if (subdomain.equals("ilifex900")) {
                        startActivity(new Intent(getActivity(), MapActivity_901.class));
                    } else if (subdomain.equals("x901")) {
                        startActivity(new Intent(getActivity(), MapActivity_901.class));
                    }

                } else {
                    showOfflineDialog();
                }
            }
        });
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setAdapter(adapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any change of scroll state passes null to close the adapter's open menu row.
                adapter.setScrollingMenu(null);
            }
        });

        fgm_dev_relative = view.findViewById(R.id.fgm_dev_relative);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));
        setListener();
    }

    public void initUnbindView(View view) {
        TextView cancel = view.findViewById(R.id.tv_dialog_cancel);
        TextView confirm = view.findViewById(R.id.tv_dialog_confirm);
        // Both buttons share one listener class, which tells them apart by view id.
        cancel.setOnClickListener(new UnbindListener());
        confirm.setOnClickListener(new UnbindListener());
    }


    private void showOfflineDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.offline_dialog, null);
        // This is a local dialog, separate from the alertDialog field that the unbind flow uses.
        Dialog alertDialog = DialogUtils.showUnifyDialog(context, view);
        initOfflineView(view, alertDialog);
        alertDialog.show();
    }

    private void initOfflineView(View view, Dialog dialog) {
        TextView ok = view.findViewById(R.id.tv_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the list only while the dialog is still showing, so a tap after
                // dismissal does nothing.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    listDevices();
                }
            }
        });
    }

    /**
     * Handles the unbind dialog's two buttons; confirm dismisses it, shows the loading dialog and
     * unbinds the device at unbindPosition.
     */
    public class UnbindListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_dialog_cancel:
                    alertDialog.dismiss();
                    break;
                case R.id.tv_dialog_confirm:
                    alertDialog.dismiss();
                    dialog.show();
                    // The index is read here and again in success, so it must still point to the
                    // same device when the reply arrives.
                    AC.bindMgr().unbindDevice(mAcUserDevices.get(unbindPosition).getSubDomain(), mAcUserDevices.get(unbindPosition).deviceId, new VoidCallback() {
                        @Override
                        public void success() {
                            // Removes by index rather than by device; when the last device is
                            // removed, the add button replaces the list.
                            mAcUserDevices.remove(unbindPosition);
                            adapter.notifyDataSetChanged();
                            if (mAcUserDevices.size() == 0) {
                                showButton();
                            }

                            DialogUtils.closeDialog(dialog);

                        }

                        @Override
                        public void error(ACException e) {
                            // On failure the list is left unchanged and a toast reports it.
                            MyLog.e(TAG, "unbindPosition===:" + e.toString());
                            ToastUtils.showToast(context, getString(R.string.dev_fgm_unbind_fail));
                            DialogUtils.closeDialog(dialog);
                        }
                    });
                    break;
            }
        }
    }


    /**
     * Without a login the add button is shown and no devices are requested.
     */
    public void initList() {

        if (!AC.accountMgr().isLogin()) {
            showButton();
        } else {
            listDevices();
        }
    }

    /**
     * Returns false only for status 0; every other value counts as online, so status 1 or 2
     * returns true.
     */
    public boolean isDevOnline(List<ACUserDevice> devices, int position) {
        boolean status = true;
        if (devices.get(position).getStatus() == 0) {
            status = false;
        }
        return status;
    }


    /**
     * Closes the loading dialog, shows the list, then queues one getDeviceStatus task per device
     * on poolExecutor.
     */
    public void showList() {
        DialogUtils.closeDialog(dialog);

        bt_add.setVisibility(View.GONE);
        tv_notice.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        for (int i = 0; i < mAcUserDevices.size(); i++) {
            // The task reads the device at index finalI when it runs on a pool thread, not when it
            // is queued.
            final int finalI = i;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    getDeviceStatus(deviceMsg, mAcUserDevices.get(finalI).physicalDeviceId, mAcUserDevices.get(finalI).getSubDomain());
                }
            };
            poolExecutor.execute(runnable);
        }

        // devCount counts replies, which mostly arrive after this method returns, so this extra
        // refresh runs only once enough replies are counted; for example, devCount 3 with 3
        // devices.
        if (devCount >= mAcUserDevices.size()) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Closes the loading dialog and swaps the refresh layout and list for the add button and
     * notice.
     */
    public void showButton() {
        DialogUtils.closeDialog(dialog);
        refreshLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        bt_add.setVisibility(View.VISIBLE);
        tv_notice.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        listDevices();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_add:
                // Without a login, tapping add opens LoginActivity; otherwise it opens
                // SelectActivity_.
                if (!AC.accountMgr().isLogin()) {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), SelectActivity_.class));
                }
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops pending status callbacks from updating the list while the fragment is not visible.
        isStop = true;
    }

    /**
     * Fetches the devices with their status; on success the list is replaced, and on error any
     * rows already loaded stay.
     */
    public void listDevices() {
        AC.bindMgr().listDevicesWithStatus(new PayloadCallback<List<ACUserDevice>>() {
            @Override
            public void success(List<ACUserDevice> devList) {
                MyLog.e(TAG, "listDevicesWithStatus success===:" + devList.size());
                // Cleared and refilled rather than reassigned, so the adapter keeps the same list.
                mAcUserDevices.clear();
                if (devList.size() == 0) {
                    showButton();
                } else {
                    for (ACUserDevice dev : devList
                    ) {
                        mAcUserDevices.add(dev);
                    }

                    // saveDeviceType starts after showList, so the preference writes and the
                    // status queries run at the same time.
                    showList();
                    saveDeviceType();
                }

                // After a pull, the spinner stops 500 ms later through handler; when no refresh is
                // in progress, nothing is posted.
                if (refreshLayout.isRefreshing()) {

                    handler.sendEmptyMessageDelayed(REFRESH_OVER, 500);
                }
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "listDevicesWithStatus error===:" + e.toString());

                // Rows from an earlier load are shown and queried again; with no rows, the add
                // button is shown.
                if (mAcUserDevices.size() > 0) {
                    showList();
                } else {
                    showButton();
                }

                if (refreshLayout.isRefreshing()) {

                    handler.sendEmptyMessageDelayed(REFRESH_OVER, 500);
                }
            }
        });
    }

    /**
     * Queries only devices whose subdomain is ilifex800; each reply is parsed with Gson and its
     * device type is stored under "devType" followed by that device's physical id.
     */
    private void saveDeviceType() {
        for (int i = 0; i < mAcUserDevices.size(); i++) {
            String subdomain = mAcUserDevices.get(i).getSubDomain();
            long deviceId = mAcUserDevices.get(i).getDeviceId();
            String physicalId = mAcUserDevices.get(i).getPhysicalDeviceId();
            if (subdomain.equals("ilifex800")) {
                AC.deviceDataMgr().fetchCurrentProperty(subdomain, deviceId, new PayloadCallback<String>() {
                    @Override
                    public void success(String s) {
                        DevicePropertyInfo_ info = gson.fromJson(s, DevicePropertyInfo_.class);
                        int type = info.getDevice_type();
                        SpUtils.saveInt(context, "devType" + physicalId, type);
                    }

                    @Override
                    public void error(ACException e) {
                        ToastUtils.showErrorToast(context, e.getErrorCode());
                    }
                });
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Uses the non-short-circuit &, so isLogin is called even while hidden; the list reloads
        // only when the fragment is shown and logged in.
        if (!hidden & AC.accountMgr().isLogin()) {
            listDevices();
        }
    }

    /**
     * Sends deviceMsg with option value 2 to one device; each reply or error increments devCount.
     */
    public void getDeviceStatus(ACDeviceMsg deviceMsg, final String physicalId, final String subdomain) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, deviceMsg, 2, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg data) {
                MyLog.e(TAG, "getDeviceStatus success===:" + data.toString());
                devCount++;
                if (!isStop) {
                    // A reply whose first content byte is 0 sets status 0, offline; any other byte
                    // sets status 1, online.
                    byte[] receiverHdr = data.getContent();
                    int status = 1;
                    if (receiverHdr[0] == 0) {
                        status = 0;
                    }
                    // Looks up the device by physical id rather than by index, since the list may
                    // have been reloaded or shortened after the query was queued.
                    ACUserDevice thisDev = getACUserDeviceById(physicalId);
                    if (thisDev != null) {
                        thisDev.setStatus(status);
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "getDeviceStatus error===:" + e.toString());
                devCount++;
                if (!isStop) {

                    ACUserDevice thisDev = getACUserDeviceById(physicalId);
                    // Only error code 3807 marks the device offline; any other error leaves its
                    // status as listed.
                    if (thisDev != null && e.getErrorCode() == 3807) {

                        thisDev.setStatus(0);
                        adapter.notifyDataSetChanged();
                    }
                }

            }
        });
    }

    /**
     * Linear search that returns the first device with an equal physical id, or null when none
     * matches.
     */
    public ACUserDevice getACUserDeviceById(String physicalId) {
        for (int i = 0; i < mAcUserDevices.size(); i++) {
            if (mAcUserDevices.get(i).physicalDeviceId.equals(physicalId)) {
                return mAcUserDevices.get(i);
            }
        }
        return null;
    }
}
