package com.bradalin.cloudservice;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACAccountMgr;
import com.bradalin.service.ACBindMgr;
import com.bradalin.service.ACClassDataMgr;
import com.bradalin.service.ACContext;
import com.bradalin.service.ACDataMgr;
import com.bradalin.service.ACDeviceDataMgr;
import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACDeviceMgr;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACDeviceTimerMgr;
import com.bradalin.service.ACException;
import com.bradalin.service.ACFeedbackMgr;
import com.bradalin.service.ACFileMgr;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACNotificationMgr;
import com.bradalin.service.ACOTAMgr;
import com.bradalin.service.ACProductMgr;
import com.bradalin.service.ACPushMgr;
import com.bradalin.service.ACRankingMgr;
import com.bradalin.service.ACTimerMgr;
import com.bradalin.service.ACUserTimerMgr;
import com.bradalin.service.ACWeatherMgr;
import com.bradalin.utils.ACUtils;
import com.bradalin.utils.PreferencesUtils;

import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;

/**
 * Core class of the SDK.
 */

public class AC {

    /**
     * application id in console
     */
    public static String majorDomain;

    /**
     * application domain id in console
     */
    public static long majorDomainId;

    /**
     * default timeout for init app
     */
    public static int INIT_APP_DEFAULT_TIMEOUT = 2000;

    /**
     * default timeout for find local devices
     */
    public static int FIND_DEVICE_DEFAULT_TIMEOUT = 3000;

    /**
     * default timeout for activate device
     */
    public static int DEVICE_ACTIVATOR_DEFAULT_TIMEOUT = 60000;

    /**
     * default timeout for send to local device
     */
    public static int SEND_TO_LOCAL_DEVICE_DEFAULT_TIMEOUT = 3000;

    /**
     * only send by local
     */
    public static final int ONLY_LOCAL = 1;
    /**
     * only send by cloud
     */
    public static final int ONLY_CLOUD = 2;
    /**
     * local first, send by cloud if failed
     */
    public static final int LOCAL_FIRST = 3;
    /**
     * cloud first, send by local if failed
     */
    public static final int CLOUD_FIRST = 4;

    /**
     * local using softap
     */
    public static final int DEVICE_AP = -2;

    /**
     * China
     */
    public static final int REGIONAL_CHINA = 0;
    /**
     * Southeast Asia
     */
    public static final int REGIONAL_SOUTHEAST_ASIA = 1;
    /**
     * East China
     */
    public static final int REGIONAL_EAST_CHINA = 2;
    /**
     * North America
     */
    public static final int REGIONAL_NORTH_AMERICA = 3;
    /**
     * central Europe area
     */
    public static final int REGIONAL_CENTRAL_EUROPE = 4;

    /**
     * test mode
     */
    public static final int TEST_MODE = 0;

    /**
     * production mode
     */
    public static final int PRODUCTION_MODE = 1;

    /**
     * Each manager is created on the first call to its accessor and reused afterwards. Only
     * notificationMgr, pushMgr and fileMgr synchronize that first creation.
     */
    private static ACAccountMgr accountMgr;
    private static ACFeedbackMgr feedbackMgr;
    private static ACBindMgr bindMgr;
    private static ACDeviceMgr deviceMgr;
    private static ACWeatherMgr weatherMgr;
    private static ACNotificationMgr notificationMgr;
    private static ACPushMgr pushMgr;
    private static ACClassDataMgr classDataMgr;
    private static ACDataMgr customDataMgr;
    /**
     * Declared with the concrete ACDeviceDataManager type, while its accessor returns the
     * ACDeviceDataMgr interface.
     */
    private static ACDeviceDataManager deviceDataMgr;
    private static ACRankingMgr rankingMgr;
    private static ACProductMgr productMgr;
    private static ACOTAMgr otaMgr;
    private static ACFileMgr fileMgr;

    /**
     * Created when the class is loaded, so local-device search and receivers work without init
     * having been called.
     */
    static ACSocketManager sSockectManager = new ACSocketManager();
    static ACDeviceLocalManager deviceLocalManager = new ACDeviceLocalManager();
    static ACEventManager sEventManager;

    private static String address;

    /**
     * application context
     */
    public static Context context;

    /**
     * phone id
     */
    public static String phoneId;

    /**
     * Initialize SDK
     *
     * @param application     A subclass of {@link android.app.Application}. May not be null.
     * @param majorDomain     Application id in console.
     * @param majorDomainId   Application domain id in console.
     */
    public static void init(Application application, String majorDomain, long majorDomainId) {
        // Defaults to PRODUCTION_MODE.
        init(application, majorDomain, majorDomainId, PRODUCTION_MODE);
    }

    /**
     * Initialize SDK
     *
     * @param application     A subclass of {@link android.app.Application}. May not be null.
     * @param majorDomain     Application id in console.
     * @param majorDomainId   Application domain id in console.
     * @param mode            if {@link #PRODUCTION_MODE}, will use formal environment;
     *                        if {@link #TEST_MODE}, will use debug environment.
     */
    public static void init(Application application, String majorDomain, long majorDomainId, int mode) {
        // Defaults to REGIONAL_CHINA.
        init(application, majorDomain, majorDomainId, mode, REGIONAL_CHINA);
    }

    /**
     * Initialize SDK
     *
     * @param application     A subclass of {@link android.app.Application}. May not be null.
     * @param majorDomain     Application id in console.
     * @param majorDomainId   Application domain id in console.
     * @param mode            if {@link #PRODUCTION_MODE}, will use formal environment;
     *                        if {@link #TEST_MODE}, will use debug environment.
     * @param regional        The region where the application is located;
     *                        {@link #REGIONAL_CHINA} is China, {@link #REGIONAL_SOUTHEAST_ASIA} is Southeast Asia,
     *                        {@link #REGIONAL_EAST_CHINA} is East China, {@link #REGIONAL_NORTH_AMERICA} is North America,
     *                        {@link #REGIONAL_CENTRAL_EUROPE} is central Europe
     */
    public static void init(Application application, String majorDomain, long majorDomainId, int mode, int regional) {
        // The application context is stored first because getPhoneId and ACEventManager below both
        // read it. A null application fails here.
        context = application.getApplicationContext();
        AC.majorDomain = majorDomain;
        AC.majorDomainId = majorDomainId;
        // Mode and region live in ACConfiguration. A later setRegional call replaces the region
        // chosen here.
        ACConfiguration.setMode(mode);
        ACConfiguration.setRegional(regional);
        phoneId = ACUtils.getPhoneId(context);
        // sEventManager stays null until init runs, unlike the two managers above that are created
        // when the class loads.
        sEventManager = new ACEventManager(context);
    }

    /**
     * Set the local UDS address used instead of the router address when sending to services.
     *
     * @param address address
     */
    public static void setSendToLocalUDS(String address) {
        // Kept only in AC, not in ACConfiguration. Null means requests go to the router address.
        AC.address = address;
    }

    /**
     * set router address
     * @param address address
     */
    public static void setRouterAddress(String address){
        // Has no effect on service calls while a UDS address is set through setSendToLocalUDS.
        ACConfiguration.setRouterAddr(address);
    }

    /**
     * Set the region where the application is located.
     *
     * @param regional e.g. REGIONAL_CENTRAL_EUROPE for central Europe, REGIONAL_NORTH_AMERICA for North America.
     */
    public static void setRegional(int regional){
        // Same setting that init writes, so the last call wins.
        ACConfiguration.setRegional(regional);
    }

    /**
     * Send data to service asynchronously.
     *
     * @param name            service name
     * @param version         service version
     * @param content         msg get from sdk, set method and params in it.
     * @param callback        callback
     */
    public static void sendToService(String name, int version, ACMsg content, final PayloadCallback<ACMsg> callback) {
        sendToService(null, name, version, content, callback);
    }

    /**
     * Send data to service asynchronously.
     *
     * @param name            service name
     * @param version         service version
     * @param context         bradalin context, if is not by subdomain, set null.
     * @param content         msg get from sdk, set method and params in it.
     * @param callback        callback
     */
    public static void sendToService(String context, String name, int version, ACMsg content, final PayloadCallback<ACMsg> callback) {
        String method = null;
        if (content != null) {
            method = content.getName();
        }
        // The event is built before the parameters are checked, so every outcome, including the
        // invalid-parameter and no-login errors, goes through the same PayloadEventCallback and
        // carries the "anonymity" event type. The method name is null when content is null.
        ServiceEvent event = new ServiceEvent("anonymity", name, version, method);
        final PayloadEventCallback<ACMsg> payloadEventCallback = new PayloadEventCallback<>(event, callback);
        // An empty name, a version of zero or below, or null content skip the request and report
        // INVALID_PARAMETERS.
        if (name.length() > 0 && version > 0 && content != null) {
            // A missing user id reads as -1. Any value of zero or less is treated as not logged
            // in: the request is never sent and only a NO_LOGIN error is delivered.
            long userId = PreferencesUtils.getLong(AC.context, "ablecloud_private_userId", -1);
            if (userId <= 0) {
                payloadEventCallback.error(new ACException(ACException.NO_LOGIN, "no login"));
            } else {
                // Here "context" is the String parameter, which shadows the static AC.context
                // field. That is why the preferences read above spells out AC.context.
                content.setContext(context);
                // An address set through setSendToLocalUDS takes precedence over the router
                // address. Passing null to setSendToLocalUDS restores the router address.
                String tempAddr = AC.address == null ? ACConfiguration.getRouterAddr() : AC.address;
                ACMsgListener listener = new ACMsgListener() {
                    @Override
                    public void finish(ACMsg msg) {
                        // Only successful replies arrive here. Failures are reported by the client
                        // through payloadEventCallback, which it is also given.
                        payloadEventCallback.success(msg);
                    }
                };
                // Runs on the shared thread pool rather than the default serial AsyncTask
                // executor, so concurrent service calls do not queue behind each other.
                new ACServiceClient(name, version, tempAddr, content, payloadEventCallback, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            payloadEventCallback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        }
    }

    /**
     * Send data to service without signature asynchronously.
     *
     * @param name            service name
     * @param version         service version
     * @param content         msg get from sdk, set method and params in it.
     * @param callback        callback
     */
    public static void sendToServiceWithoutSign(String name, int version, ACMsg content, final PayloadCallback<ACMsg> callback){
        sendToServiceWithoutSign(null, name, version, content, callback);
    }

    /**
     * Send data to service without signature asynchronously.
     *
     * @param name            service name
     * @param version         service version
     * @param context         bradalin context, if is not by subdomain, set null.
     * @param content         msg get from sdk, set method and params in it.
     * @param callback        callback
     */
    public static void sendToServiceWithoutSign(String context, String name, int version, ACMsg content, final PayloadCallback<ACMsg> callback){
        String method = null;
        if (content != null) {
            method = content.getName();
        }
        // The unsigned variant tags its event "normal" and, unlike sendToService, never checks for
        // a logged-in user.
        ServiceEvent event = new ServiceEvent("normal", name, version, method);
        final PayloadEventCallback<ACMsg> payloadEventCallback = new PayloadEventCallback<>(event, callback);
        if (name.length() > 0 && version > 0 && content != null) {
            // Read at call time, so init must have run first, or a null major domain goes into the
            // context.
            String majorDomain = AC.majorDomain;
            // Builds a fresh ACContext from the major domain and the optional subdomain string
            // instead of passing the string through as sendToService does.
            ACContext ctx = new ACContext(majorDomain, context, 0);
            ctx.setAccessMode("1");
            content.setContext(ctx);
            String tempAddr = AC.address == null ? ACConfiguration.getRouterAddr() : AC.address;
            ACMsgListener listener = new ACMsgListener() {
                @Override
                public void finish(ACMsg msg) {
                    payloadEventCallback.success(msg);
                }
            };
            new ACServiceClient(name, version, tempAddr, content, payloadEventCallback, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Same parameter rule as sendToService: nothing is sent and the error goes to the
            // callback.
            payloadEventCallback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
        }
    }

    /**
     * Start searching local devices, scanning every 500ms until search stops.
     *
     * @param searchTimeout   searching duration
     * @param callback        callback
     */
    public static void findLocalDevice(int searchTimeout, final PayloadCallback<List<ACDeviceFind>> callback) {
        // The scan interval is fixed at 500 ms. Only the total duration is configurable.
        int interval = 500;
        deviceLocalManager.findDevice(searchTimeout, interval, callback);
    }

    /**
     * Stop searching local devices which is in progress
     */
    public static void stopFindLocalDevice() {
        deviceLocalManager.stopFind();
    }

    /**
     * Search for linking devices every 500ms until the search stops.
     * Linking mode refers to the mode of the linkage device after wifi configuration.
     *
     * @param searchTimeout   searching duration
     * @param callback        callback
     */
    public static void findLinkingDevice(int searchTimeout, final PayloadCallback<ACDeviceFind> callback) {
        int interval = 500;
        deviceLocalManager.findLinkingDevice(searchTimeout, interval, callback);
    }

    /**
     * Stop searching linkage devices which is in progress
     */
    public static void stopFindLinkingDevice() {
        // Uses the same stopFind as stopFindLocalDevice, so either call stops whichever search is
        // running.
        deviceLocalManager.stopFind();
    }


    /**
     * Register wifi data receiver.
     *
     * @param receiver        wifi data receiver
     */
    public static void registerLocalDataReceiver(LocalDataReceiver receiver) {
        deviceLocalManager.registerLocalDataReceiver(receiver);
    }

    /**
     * Unregister wifi data receiver.
     *
     * @param receiver        wifi data receiver
     */
    public static void unregisterLocalDataReceiver(LocalDataReceiver receiver) {
        deviceLocalManager.unregisterLocalDataReceiver(receiver);
    }

    /**
     * Register local device observer to monitor device changes.
     *
     * @param observer        local device observer
     */
    public static void registerLocalDeviceObserver(LocalDeviceObserver observer) {
        deviceLocalManager.registerLocalDeviceObserver(observer);
    }

    /**
     * Unregister local device observer.
     *
     * @param observer        local device observer
     */
    public static void unregisterLocalDeviceObserver(LocalDeviceObserver observer) {
        deviceLocalManager.unregisterLocalDeviceObserver(observer);
    }

    /**
     * get localDevice wifi link quality
     *
     * @param localDevices
     * @param duration      timeout
     * @param callback
     */
    public static void getLocalDeviceWifiLinkQuality(List<ACDeviceFind> localDevices, int duration, PayloadCallback<List<ACDeviceFind>> callback){
        deviceLocalManager.getLocalDeviceWifiLinkQuality(localDevices, duration, callback);
    }

    /**
     * For user management, including user's registration, logging in, etc.
     */
    public static ACAccountMgr accountMgr() {
        if (accountMgr == null) {
            accountMgr = new ACAccountManager();
        }
        return accountMgr;
    }

    /**
     * Feedback management
     */
    public static ACFeedbackMgr feedbackMgr() {
        if (feedbackMgr == null) {
            feedbackMgr = new ACFeedbackManager();
        }
        return feedbackMgr;
    }

    /**
     * used to activate device binding.
     *
     * @param mode            local or remote mode
     */
    public static ACDeviceActivator deviceActivator(int mode) {
        // Not cached by AC. Each call goes through ACDeviceActivator.of with the requested mode.
        return ACDeviceActivator.of(mode);
    }

    /**
     * User device binding management.
     */
    public static ACBindMgr bindMgr() {
        if (bindMgr == null) {
            bindMgr = new ACBindManager();
        }
        return bindMgr;
    }

    /**
     * Querying and modifying the user's devices
     */
    public static ACDeviceMgr deviceMgr() {
        if (deviceMgr == null) {
            deviceMgr = new ACDeviceManager();
        }
        return deviceMgr;
    }

    /**
     * Messaging server packaging
     */
    @Deprecated
    public synchronized static ACNotificationMgr notificationMgr() {
        if (notificationMgr == null) {
            notificationMgr = new ACNotificationManager();
        }
        return notificationMgr;
    }

    /**
     * Push server
     */
    public synchronized static ACPushMgr pushMgr(){
        if (pushMgr == null) {
            pushMgr = new ACPushManager();
        }
        return pushMgr;
    }

    /**
     * Inquiry database class for management, additions, deletions and modifications
     */
    public static ACClassDataMgr classDataMgr() {
        if (classDataMgr == null) {
            classDataMgr = new ACClassDataManager();
        }
        return classDataMgr;
    }

    public static ACDeviceDataMgr deviceDataMgr(){
        if(deviceDataMgr == null){
            deviceDataMgr = new ACDeviceDataManager();
        }
        return deviceDataMgr;
    }

    /**
     * Query database class for management, additions, deletions and modifications
     */
    public static ACDataMgr customDataMgr() {
        if (customDataMgr == null) {
            customDataMgr = new ACDataManager();
        }
        return customDataMgr;
    }

    /**
     * Management of weather and AQI(Air Quality Index) services
     */
    public static ACWeatherMgr weatherMgr() {
        if (weatherMgr == null) {
            weatherMgr = new ACWeatherManager();
        }
        return weatherMgr;
    }

    /**
     * ranking service
     */
    public static ACRankingMgr rankingMgr() {
        if (rankingMgr == null) {
            rankingMgr = new ACRankingManager();
        }
        return rankingMgr;
    }

    /**
     * Get timer manager.
     */
    @Deprecated
    public static ACTimerMgr timerMgr() {
        // Timer managers are created anew on every call and never cached, so each one keeps its
        // own time zone or device id.
        return new ACTimerManager();
    }

    /**
     * Get timer manager for the given time zone.
     */
    @Deprecated
    public static ACTimerMgr timerMgr(TimeZone timeZone) {
        return new ACTimerManager(timeZone);
    }

    /**
     * get device timer manager
     *
     * @param deviceId  device id
     */
    public static ACDeviceTimerMgr deviceTimerMgr(long deviceId) {
        // One manager per call, bound to this device id.
        return new ACDeviceTimerManager(deviceId);
    }

    /**
     * get device timer manager for the given time zone
     *
     * @param deviceId  device id
     */
    public static ACDeviceTimerMgr deviceTimerMgr(long deviceId, TimeZone timeZone) {
        return new ACDeviceTimerManager(deviceId, timeZone);
    }

    /**
     * Get user timer manager
     */
    public static ACUserTimerMgr userTimerMgr() {
        return new ACUserTimerManager();
    }

    /**
     * get user timer manager for the given time zone
     */
    public static ACUserTimerMgr userTimerMgr(TimeZone timeZone) {
        return new ACUserTimerManager(timeZone);
    }

    /**
     * Management of version updates for devices and cloud products
     */
    public static ACOTAMgr otaMgr() {
        if (otaMgr == null) {
            otaMgr = new ACOTAManager();
        }
        return otaMgr;
    }

    /**
     * manage of files in server.
     */
    public synchronized static ACFileMgr fileMgr(){
        if (fileMgr == null) {
            fileMgr = new ACFileManager();
        }
        return fileMgr;
    }

    /**
     * manage products
     */
    public static ACProductMgr productMgr() {
        if (productMgr == null) {
            productMgr = new ACProductManager();
        }
        return productMgr;
    }

    /**
     * Implementations are registered through registerLocalDataReceiver and receive data pushed by
     * local devices.
     */
    public interface LocalDataReceiver {
        /**
         * Handle the callback of the device when there is data coming in.
         *
         * @param deviceId  device id
         * @param deviceIp  device ip address
         * @param accMsg    data
         */
        void onDataReceive(long deviceId, String deviceIp, ACDeviceMsg accMsg);
    }

    /**
     * Implementations are registered through registerLocalDeviceObserver and are told when a local
     * device goes online or offline.
     */
    public interface LocalDeviceObserver {
        /**
         * Triggered after the device is connected/disconnected.
         * True means the device is online, false means the device is offline.
         */
        void onDeviceChanged(ACDeviceFind deviceFind, boolean online);
    }

    /**
     * Event describing one service call, keyed by service name, version and method. It is passed
     * to PayloadEventCallback with each request.
     */
    private static class ServiceEvent extends ACEvent {

        private ServiceEvent(String type, String name, int version, String method) {
            // The type distinguishes calls made by sendToService ("anonymity") from
            // sendToServiceWithoutSign ("normal").
            super("apm_app_uds_service", type, null);
            try {
                data.put("service_name", name);
                data.put("service_version", version);
                data.put("method", method);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
