/*
 * Handles a device's cloud data for the app: live topic pushes, history and current property
 * queries, warning status, and repeated fast-report requests. In the constructor it registers
 * itself with AC.sSockectManager as the receiver of TopicData. onReceive then routes each message
 * by type to whichever property, online-status or warning listener is registered. Queries are sent
 * through ACServiceClient on the AsyncTask thread pool, with Gson parsing the reply into small
 * result holders. Fast-report tasks are kept in a set keyed by subdomain and device ID and
 * re-posted on a main-looper Handler every 60 seconds until disabled.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACDeviceDataMgr;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.DeviceTopic;
import com.bradalin.service.QueryOption;
import com.bradalin.service.Receiver;
import com.bradalin.service.TopicData;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Each listener type has a single slot, so registering a new one replaces the previous one.
 */
class ACDeviceDataManager extends ACAbsDataManager implements ACDeviceDataMgr, Receiver<TopicData> {

    /**
     * Sent as the "timespan" value in every notifyFastReport request.
     */
    static final int FAST_REPORT_DURATION = 180;
    private final String SERVICE = "zc-dstore";
    private final int SERVICE_VERSION = 1;

    /**
     * Holds at most one task per subdomain and device ID pair, because equals and hashCode ignore
     * the interval and the callback.
     */
    private HashSet<NotifyFastReportTask> mNotifyTasks = new HashSet<>();
    private Handler mHandler;

    private ACDeviceDataMgr.PropertyReceiver mPropertyReceiver;
    private ACDeviceDataMgr.OnlineStatusListener mOnlineStatusListener;
    private ACDeviceDataMgr.WarningReceiver mWarningReceiver;

    ACDeviceDataManager() {
        AC.sSockectManager.setDeviceDataReceiver(this);
    }

    /**
     * The Handler is created lazily on the main looper, so tasks run and repost there. A newer
     * call for the same device replaces the older task.
     */
    @Override
    public void enableDeviceFastReport(String subDomainId, long deviceId, int interval, VoidCallback callback) {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        NotifyFastReportTask task = new NotifyFastReportTask(subDomainId, deviceId, interval, callback);
        // Only pending posts of the old instance are removed here. If its request is already in
        // flight, isStoredTask stops it from rescheduling.
        for (NotifyFastReportTask old : mNotifyTasks) {
            if (old.equals(task)) {
                mHandler.removeCallbacks(old);
                break;
            }
        }
        // HashSet.add keeps an existing equal element, so the old instance has to be removed first
        // for the new interval and callback to take effect.
        mNotifyTasks.remove(task);
        mNotifyTasks.add(task);
        mHandler.post(task);
    }

    /**
     * If no task was ever enabled (the Handler is still null), this returns without calling
     * callback. Otherwise callback.success is called even when no matching task was found.
     */
    @Override
    public void disableDeviceFastReport(String subDomainId, long deviceId, VoidCallback callback) {
        if (mHandler == null) {
            return;
        }
        NotifyFastReportTask remove = null;
        for (NotifyFastReportTask task : mNotifyTasks) {
            if (task.subDomain.equals(subDomainId) && task.deviceId == deviceId) {
                mHandler.removeCallbacks(task);
                remove = task;
                break;
            }
        }
        if (remove != null) {
            mNotifyTasks.remove(remove);
        }
        callback.success();
    }

    /**
     * Compares by identity, not equals, so a task that has been replaced by an equal newer one
     * counts as not stored and will not repost itself.
     */
    private boolean isStoredTask(NotifyFastReportTask task) {
        for (NotifyFastReportTask stored : mNotifyTasks) {
            if (stored == task) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the pending posts and the set. A request already in flight then fails isStoredTask
     * and stops.
     */
    @Override
    public void disableAllDeviceFastReport() {
        if (mHandler == null) {
            return;
        }
        for (NotifyFastReportTask task : mNotifyTasks) {
            mHandler.removeCallbacks(task);
        }
        mNotifyTasks.clear();
    }

    @Override
    public void subscribeProperty(String subDomainId, long deviceId, VoidCallback callback) {
        subscribe(DeviceTopic.property(subDomainId, deviceId), callback);
    }

    @Override
    public void unSubscribeProperty(String subDomainId, long deviceId, VoidCallback callback) {
        unSubscribe(DeviceTopic.property(subDomainId, deviceId), callback);
    }

    /**
     * The type string must match the "zc-property" case in onReceive. The status and warning
     * versions pair the same way.
     */
    @Override
    public void unSubscribeAllProperty() {
        unSubscribeAllType("zc-property");
    }

    @Override
    public void registerPropertyReceiver(PropertyReceiver mPropertyReceiver) {
        this.mPropertyReceiver = mPropertyReceiver;
    }

    /**
     * The argument is ignored and the single slot is cleared, whichever receiver is passed.
     */
    @Override
    public void unregisterPropertyReceiver(PropertyReceiver receiver) {
        this.mPropertyReceiver = null;
    }

    @Override
    public void subscribeOnlineStatus(String subDomainId, long deviceId, VoidCallback callback) {
        subscribe(DeviceTopic.status(subDomainId, deviceId), callback);
    }

    @Override
    public void unSubscribeOnlineStatus(String subDomainId, long deviceId, VoidCallback callback) {
        unSubscribe(DeviceTopic.status(subDomainId, deviceId), callback);
    }

    @Override
    public void unSubscribeAllOnlineStatus() {
        unSubscribeAllType("zc-status");
    }

    @Override
    public void registerOnlineStatusListener(OnlineStatusListener mOnlineStatusListener) {
        this.mOnlineStatusListener = mOnlineStatusListener;
    }

    @Override
    public void unregisterOnlineStatusListener(OnlineStatusListener mOnlineStatusListener) {
        this.mOnlineStatusListener = null;
    }

    @Override
    public void subscribeWarning(String subDomainId, long deviceId, VoidCallback callback) {
        subscribe(DeviceTopic.warning(subDomainId, deviceId), callback);
    }

    @Override
    public void unSubscribeWarning(String subDomainId, long deviceId, VoidCallback callback) {
        unSubscribe(DeviceTopic.warning(subDomainId, deviceId), callback);
    }

    @Override
    public void unSubscribeAllWarning() {
        unSubscribeAllType("zc-warning");
    }

    @Override
    public void registerWarningReceiver(WarningReceiver mWarningReceiver) {
        this.mWarningReceiver = mWarningReceiver;
    }

    @Override
    public void unregisterWarningReceiver(WarningReceiver mWarningReceiver) {
        this.mWarningReceiver = null;
    }

    /**
     * Requires login. The reply's "objects" array is returned as one JSON string per element.
     */
    @Override
    public void fetchHistoryProperty(String subDomainId, long deviceId, QueryOption option, final PayloadCallback<List<String>> callback) {
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ScanQueryParameter par = new ScanQueryParameter(deviceId, option);
        par.setContext(subDomainId);
        par.setName("scanDeviceData");
        ACServiceClient client = new ACServiceClient(SERVICE, SERVICE_VERSION, ACConfiguration.getRouterAddr(), par, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg postResult) {
                HistoryPropertyResult result = new Gson().fromJson(new String(postResult.getPayload()), HistoryPropertyResult.class);
                if (result != null && result.objects != null) {
                    List<String> list = new ArrayList<>();
                    for (JsonElement obj : result.objects) {
                        list.add(obj.toString());
                    }
                    callback.success(list);
                } else {
                    // A reply with no objects gives success(null), not an error. This differs from
                    // fetchCurrentProperty.
                    callback.success(null);
                }
            }
        });
        client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void fetchCurrentProperty(String subDomainId, long deviceId, final PayloadCallback<String> callback) {
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        FindQueryParameter par = new FindQueryParameter(deviceId);
        par.setContext(subDomainId);
        par.setName("findDeviceData");
        ACServiceClient client = new ACServiceClient(SERVICE, SERVICE_VERSION, ACConfiguration.getRouterAddr(), par, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg postResult) {
                CurrentPropertyResult payload = new Gson().fromJson(new String(postResult.getPayload()), CurrentPropertyResult.class);
                if (payload != null && payload.object != null) {
                    callback.success(payload.object.toString());
                } else {
                    // A missing "object" is reported as INTERNAL_ERROR, not as a null success.
                    callback.error(new ACException(ACException.INTERNAL_ERROR, "no object in reply"));
                }
            }
        });
        client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Unlike the property queries, there is no login check before the request is sent.
     */
    @Override
    public void fetchWarningStatus(String subDomainId, long deviceId, final PayloadCallback<String> callback) {
        final String name = "getDeviceFaultStatus";
        ACMsg msg = ACMsg.getACMsg(subDomainId);
        msg.setName(name);
        msg.put("logicalId", deviceId);
        Map<String, String> headers = new HashMap<>();
        String res = "zc-device-service";
        ACServiceClient client = new ACServiceClient(res, 1, ACConfiguration.getRouterAddr(), msg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg postResult) {
                CurrentWarningResult payload = new Gson().fromJson(new String(postResult.getPayload()), CurrentWarningResult.class);
                if (payload == null || payload.faultStatus == null) {
                    callback.success(null);
                    return;
                }
                JsonArray array = payload.faultStatus;
                JsonObject obj = new JsonObject();
                // Turns an array of category/value items into one object. For example,
                // [{"category":"temp","value":1}] becomes {"temp":1}. With Gson's JsonObject.add,
                // a repeated category keeps its last value.
                for (JsonElement element : array) {
                    JsonObject item = element.getAsJsonObject();
                    obj.add(item.get("category").getAsString(), item.get("value"));
                }
                callback.success(new Gson().toJson(obj));
            }
        });
        client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Messages of any other type are ignored, and a type with no registered listener is dropped.
     */
    @Override
    public void onReceive(TopicData payload) {
        String subDomainId = payload.getSubDomain();
        // The topic key must be a decimal device ID; otherwise Long.valueOf throws
        // NumberFormatException.
        long deviceId = Long.valueOf(payload.getKey());
        String data = payload.getValue();
        String type = payload.getType();

        switch (type) {
            case "zc-property":
                if (mPropertyReceiver != null) {
                    mPropertyReceiver.onPropertyReceive(subDomainId, deviceId, data);
                }
                break;
            case "zc-status":
                if (mOnlineStatusListener != null) {
                    Gson gson = new Gson();
                    JsonElement elem = gson.fromJson(data, JsonElement.class);
                    // Status payloads that are not JSON objects, or that lack "online", are
                    // ignored.
                    if (!elem.isJsonObject()) {
                        break;
                    }
                    JsonObject obj = elem.getAsJsonObject();
                    if (obj.has("online")) {
                        boolean online = obj.get("online").getAsBoolean();
                        mOnlineStatusListener.onStatusChanged(subDomainId, deviceId, online);
                    }
                }
                break;
            case "zc-warning":
                if (mWarningReceiver != null) {
                    Gson gson = new Gson();
                    JsonObject obj = gson.fromJson(data, JsonObject.class);
                    JsonObject realObj = new JsonObject();
                    for (Map.Entry<String, JsonElement> en : obj.entrySet()) {
                        // Removes every "_faults_" in the key, so "_faults_temp" is delivered as
                        // "temp".
                        String key = en.getKey().replace("_faults_", "");
                        realObj.add(key, en.getValue());
                    }
                    mWarningReceiver.onWarningReceive(subDomainId, deviceId, gson.toJson(realObj));
                }
                break;
        }
    }


    /**
     * Field names match the reply's JSON keys so that Gson can fill them by reflection.
     */
    private static class CurrentWarningResult {
        JsonArray faultStatus;
    }

    private static class HistoryPropertyResult {
        JsonElement[] objects;
    }

    private static class CurrentPropertyResult {
        JsonElement object;
    }

    /**
     * Sends one notifyFastReport request per run and, after each finished request, schedules
     * itself again for 60 seconds later while still stored.
     */
    private class NotifyFastReportTask implements Runnable {
        private final String subDomain;
        private final long deviceId;
        private final int interval;
        /**
         * Not final because it is set to null after the first finished request, so the caller is
         * told only once while the task keeps repeating.
         */
        private VoidCallback callback;

        public NotifyFastReportTask(String subDomain, long deviceId, int interval, VoidCallback callback) {
            this.subDomain = subDomain;
            this.deviceId = deviceId;
            this.interval = interval;
            this.callback = callback;
        }

        @Override
        public void run() {
            final String name = "notifyFastReport";
            ACMsg msg = ACMsg.getACMsg(subDomain);
            msg.setName(name);
            msg.put("logicalId", deviceId);
            msg.put("interval", interval);
            msg.put("timespan", FAST_REPORT_DURATION);
            String res = "zc-device-service";
            ACServiceClient client = new ACServiceClient(res, 1, ACConfiguration.getRouterAddr(), msg, callbackDelegate, new ACMsgListener() {
                @Override
                public void finish(ACMsg postResult) {
                    callbackDelegate.success();
                    // Because the delegate checks for null, later repeats and their errors no
                    // longer reach the caller.
                    callback = null;
                    // Re-posts only if the manager still holds this exact instance, so disabling
                    // or replacing the task ends the cycle.
                    if (mHandler != null && isStoredTask(NotifyFastReportTask.this)) {
                        mHandler.postDelayed(NotifyFastReportTask.this, TimeUnit.SECONDS.toMillis(60));
                    }
                }
            });
            client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        private final VoidCallback callbackDelegate = new VoidCallback() {

            @Override
            public void success() {
                if (callback != null) {
                    callback.success();
                }
            }

            @Override
            public void error(ACException e) {
                if (callback != null) {
                    callback.error(e);
                }
            }

        };

        /**
         * Identity is subdomain plus device ID, which is what lets enableDeviceFastReport find and
         * replace the previous task for the same device.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            NotifyFastReportTask that = (NotifyFastReportTask) o;

            if (deviceId != that.deviceId) return false;
            return subDomain.equals(that.subDomain);

        }

        @Override
        public int hashCode() {
            int result = subDomain.hashCode();
            result = 31 * result + (int) (deviceId ^ (deviceId >>> 32));
            return result;
        }
    }
}
