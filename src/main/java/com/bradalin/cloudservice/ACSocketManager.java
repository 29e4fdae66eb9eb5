/*
 * Keeps one WebSocket session open to the app gateway and carries request/reply frames and pushed
 * data frames over it. connectInternal opens the socket, and onOpen marks the state Connected and
 * sends a login frame. A successful login reply moves the state to Logined, starts the heartbeat
 * loop, flushes subscribes queued while logged out, and notifies connection listeners. Each
 * outgoing frame gets a new sequence id and waits in mRequestQueue until a reply with that id
 * selects its callback. Heartbeat ticks and reconnect attempts run as messages on a main-looper
 * Handler, and dropped connections retry with a doubling delay.
 */
package com.bradalin.cloudservice;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bradalin.common.ACConfiguration;
import com.bradalin.common.ACHelper;
import com.bradalin.service.ACException;
import com.bradalin.service.ClassData;
import com.bradalin.service.Receiver;
import com.bradalin.service.Topic;
import com.bradalin.service.TopicData;
import com.bradalin.utils.LogUtil;
import com.bradalin.utils.PreferencesUtils;
import com.google.gson.Gson;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.java_websocket.client.DefaultSSLWebSocketClientFactory;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

public class ACSocketManager {

    private static final String TAG = "ACSocketManager";

    private static final int MSG_HEARTBEAT = 0;
    private static final long HEARTBEAT_PERIOD_MS = TimeUnit.MINUTES.toMillis(2);
    /**
     * 1.5 periods gives 180000 ms. If the last reply came at t=0, the tick at 120 s sees 120 s
     * elapsed and sends a heartbeat. If that reply never arrives, the tick at 240 s sees 240 s >
     * 180 s and reconnects.
     */
    private static final long HEARTBEAT_TIMEOUT_MS = (long) (HEARTBEAT_PERIOD_MS * 1.5);
    private static final int MSG_RECONNECT = 1;
    /**
     * Bounds for the reconnect backoff that reconnect() doubles from BASE up to MAX.
     */
    private static final long BASE_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(2);
    private static final long MAX_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(16);
    /**
     * errCode value that replies carry on success. Every branch of handleMessage, handleLogin and
     * handleHeartbeat compares against it.
     */
    private static final int NO_ERROR = 0;

    private static final String FRAME_LOGIN = "loginWithSign";
    private static final String FRAME_HEARTBEAT = "heartbeat";
    private static final String FRAME_SUBSCRIBE = "subscribe";
    private static final String FRAME_UNSUBSCRIBE = "unSubscribe";

    /**
     * Called from handleLogin after every successful login, including logins after a reconnect. It
     * runs on the thread that delivered the reply.
     */
    interface ConnectionListener {
        void onLogin();
    }

    /**
     * mState is read and written from socket callbacks and from the main-looper handler, so it is
     * only touched through the synchronized setState/getState.
     */
    private enum State {
        Connecting,
        Connected,
        Disconnected,
        Logined
    }

    /**
     * Delay used by the next reconnect() call. onOpen and disconnect reset it to 0, so the first
     * retry after either of them is immediate.
     */
    private long mRetryDelay = 0;
    /**
     * Time of the last successful heartbeat reply, or of login. MSG_HEARTBEAT compares against it
     * to detect a dead connection.
     */
    private long mLastHeartBeatResponse;
    private WebSocketClient mSocketClient;
    private State mState = State.Disconnected;
    private VoidCallback mConnectionCallback;
    /**
     * Next sequence id. Ids start at 0 and increase with every frame sent, across reconnects.
     */
    private int mFrameSeqId = 0;
    /**
     * Frames sent and awaiting a reply, keyed by sequence id. pollRequest removes an entry when
     * its reply arrives.
     */
    private Map<Integer, SocketRequest> mRequestQueue = new ConcurrentHashMap<>();
    /**
     * Subscribes built while not Logined, keyed by insertion count 0, 1, 2…. handleLogin sends and
     * clears them.
     */
    private Map<Integer, SocketRequest> mPendingRequestQueue = new ConcurrentHashMap<>();
    private Receiver<ClassData> mClassDataReceiver;
    private Receiver<TopicData> mDeviceDataReceiver;
    private Receiver<TopicData> mCustomDataReceiver;
    private List<ConnectionListener> mConnectionListeners = new ArrayList<>();

    /**
     * Runs on the main looper. Holds the heartbeat tick and the delayed reconnect, so
     * removeMessages can cancel either one.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HEARTBEAT:
                    if (System.currentTimeMillis() - mLastHeartBeatResponse > HEARTBEAT_TIMEOUT_MS) {
                        setState(State.Disconnected);
                        reconnect();
                    } else {
                        // The tick reschedules itself. The chain ends only when resetConnection
                        // removes MSG_HEARTBEAT, or when a timeout takes the reconnect branch.
                        sendRequest(buildRequest(FRAME_HEARTBEAT, null, null, null));
                        mHandler.sendEmptyMessageDelayed(MSG_HEARTBEAT, HEARTBEAT_PERIOD_MS);
                    }
                    break;
                case MSG_RECONNECT:
                    // A connection started elsewhere in the meantime turns this queued attempt
                    // into a no-op.
                    if (getState() == State.Disconnected) {
                        connectInternal();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private String getGatewayAddress() {
        return ACConfiguration.getAppGatewayAddr();
    }

    /**
     * Each frame is signed when it is built, with the stored user id (0 if none is stored) and a
     * newly generated signature. A queued subscribe therefore keeps the signature from the time it
     * was queued.
     */
    private SocketRequest buildRequest(String name, String subDomain, Object payload,
                                       VoidCallback callback) {
        SocketRequest request = new SocketRequest(name);
        if (subDomain != null) {
            request.setSubDomain(subDomain);
        }
        long userId = PreferencesUtils.getLong(AC.context, "ablecloud_private_userId", 0);
        ACHelper acHelper = new ACHelper();
        String signature = acHelper.genSignature().getSignature();
        request.setSignature(userId, signature);
        request.setPayload(payload);
        request.setCallback(callback);
        return request;
    }

    private void sendRequest(SocketRequest request) {
        int seqId = mFrameSeqId++;
        request.setSeqId(seqId);
        // The frame is registered before sending so that a fast reply can still find its callback.
        mRequestQueue.put(seqId, request);
        String json = request.toJson();
        LogUtil.d(TAG, "send request: " + json);
        mSocketClient.send(json);
    }

    /**
     * Returns null for ids that have no entry, as pushed data frames do. Callers then see no
     * callback.
     */
    private SocketRequest pollRequest(int seqId) {
        SocketRequest request = mRequestQueue.get(seqId);
        mRequestQueue.remove(seqId);
        return request;
    }

    void tryConnect() {
        if (getState() == State.Disconnected) {
            connectInternal();
        }
    }

    private void connectInternal() {
        // setState returns false when the state is already Connecting, so concurrent triggers open
        // only one socket.
        if (!setState(State.Connecting)) {
            return;
        }
        LogUtil.d(TAG, "connect");
        // Closes any previous client and drops pending heartbeat and reconnect messages, so an old
        // timer cannot act on the new socket.
        resetConnection();
        URI uri;
        try {
            uri = new URI(getGatewayAddress());
        } catch (URISyntaxException e) {
            // A malformed gateway address ends in disconnect, which does not schedule a retry.
            disconnect(e);
            return;
        }
        mSocketClient = new WebSocketClient(uri, new Draft_17()) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                LogUtil.d(TAG, this.toString());
                LogUtil.d(TAG, "onOpen: " + handshakedata.getContent());
                setState(State.Connected);
                // A successful open resets the backoff, so the next drop retries without delay.
                mRetryDelay = 0;
                login();
            }

            @Override
            public void onMessage(String message) {
                LogUtil.d(TAG, this.toString());
                LogUtil.d(TAG, "onMessage: " + message);
                handleMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                LogUtil.d(TAG, this.toString());
                LogUtil.d(TAG, "onClose: code(" + code + ") reason(" + reason + ") remote(" + remote + ")");
                // Local normal closes, including the one from resetConnection, deliberately do not
                // reconnect. Nor do remote ones once Disconnected: disconnect ran, or a reconnect
                // is already queued.
                if (code != CloseFrame.NORMAL || (remote && getState() != State.Disconnected)) {
                    setState(State.Disconnected);
                    reconnect();
                }
            }

            @Override
            public void onError(Exception ex) {
                int readyState = getReadyState().ordinal();
                LogUtil.d(TAG, this.toString());
                LogUtil.d(TAG, "onError: readyState(" + readyState + ") exception(" + ex.getClass() + ") message(" + ex.getMessage() + ")");
                // the connection was never established
                if (readyState == 0) {
                    setState(State.Disconnected);
                    reconnect();
                }
            }
        };
        // The SSL socket factory must be installed before connect(). The platform's default trust
        // managers validate the gateway certificate.
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            // null trust managers: use the platform's default certificate validation
            sslContext.init(null, null, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        mSocketClient.setWebSocketFactory(new DefaultSSLWebSocketClientFactory(sslContext));
        mSocketClient.connect();
    }

    /**
     * Only one reconnect is queued at a time. The delay grows as 0, 2, 4, 8, 16 s and then stays
     * at 16 s: the value is doubled only while it is below MAX_RETRY_DELAY_MS.
     */
    private void reconnect() {
        if (mHandler.hasMessages(MSG_RECONNECT)) {
            return;
        }
        mHandler.sendEmptyMessageDelayed(MSG_RECONNECT, mRetryDelay);
        if (mRetryDelay == 0) {
            mRetryDelay = BASE_RETRY_DELAY_MS;
        } else if (mRetryDelay < MAX_RETRY_DELAY_MS) {
            mRetryDelay *= 2;
        }
    }

    /**
     * Heartbeat messages are removed before close() and reconnect messages after it, so the normal
     * close this causes cannot leave a stale retry queued.
     */
    private void resetConnection() {
        mHandler.removeMessages(MSG_HEARTBEAT);
        if (mSocketClient != null) {
            mSocketClient.close();
        }
        mHandler.removeMessages(MSG_RECONNECT);
    }

    /**
     * Parses the envelope and matches it to a sent request by sequence id. Login and heartbeat
     * replies are handled on the calling thread. Data pushes and other replies are posted to the
     * main looper before receivers and callbacks run.
     */
    private void handleMessage(String message) {
        Gson gson = new Gson();
        SocketMessage socketMessage = gson.fromJson(message, SocketMessage.class);
        SocketRequest request = pollRequest(socketMessage.getSeqId());
        final BaseCallback callback = request != null ? request.getCallback() : null;
        final String name = socketMessage.getName();
        final int errCode = socketMessage.getErrCode();
        LogUtil.d(TAG, "handleMessage: name(" + name + ") errCode(" + errCode + ") callback(" + callback + ")");
        switch (name) {
            case FRAME_LOGIN:
                handleLogin(socketMessage, (VoidCallback) callback);
                break;
            case FRAME_HEARTBEAT:
                handleHeartbeat(socketMessage);
                break;
            case "classData":
                // Pushed data with a nonzero errCode is dropped silently.
                if (errCode == NO_ERROR) {
                    final ClassData classData = gson.fromJson(socketMessage.getPayload(), ClassData.class);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mClassDataReceiver != null) {
                                mClassDataReceiver.onReceive(classData);
                            }
                        }
                    });
                }
                break;
            case "deviceData":
                if (errCode == NO_ERROR) {
                    final TopicData topicData = gson.fromJson(socketMessage.getPayload(), TopicData.class);
                    // The subDomain comes from the envelope, not the payload, so it is copied onto
                    // the parsed data.
                    topicData.setSubDomain(socketMessage.getSubDomain());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mDeviceDataReceiver != null) {
                                mDeviceDataReceiver.onReceive(topicData);
                            }
                        }
                    });
                }
                break;
            case "customData":
                if (socketMessage.getErrCode() == NO_ERROR) {
                    final TopicData topicData = gson.fromJson(socketMessage.getPayload(), TopicData.class);
                    topicData.setSubDomain(socketMessage.getSubDomain());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCustomDataReceiver != null) {
                                mCustomDataReceiver.onReceive(topicData);
                            }
                        }
                    });
                }
                break;
            case FRAME_SUBSCRIBE:
            case FRAME_UNSUBSCRIBE:
            // Subscribe, unsubscribe and unknown frame names all share this branch. A reply with
            // no matching request is ignored.
            default:
                if (callback != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (errCode == NO_ERROR) {
                                // The callback was stored as a BaseCallback. Anything that is not
                                // a VoidCallback is treated as a PayloadCallback and receives
                                // null.
                                if (callback instanceof VoidCallback) {
                                    ((VoidCallback) callback).success();
                                } else {
                                    ((PayloadCallback) callback).success(null);
                                }
                            } else {
                                callback.error(socketMessage.getError());
                            }
                        }
                    });
                }
                break;
        }
    }

    private void handleHeartbeat(SocketMessage message) {
        if (message.getErrCode() == NO_ERROR) {
            mLastHeartBeatResponse = System.currentTimeMillis();
        } else {
            // A heartbeat error schedules a reconnect without changing mState.
            reconnect();
        }
    }

    private void handleLogin(SocketMessage message, VoidCallback callback) {
        switch (message.getErrCode()) {
            case NO_ERROR:
                setState(State.Logined);
                if (callback != null) {
                    callback.success();
                }
                // The heartbeat timeout starts counting at login, and the first tick comes one
                // period later.
                mLastHeartBeatResponse = System.currentTimeMillis();
                mHandler.sendEmptyMessageDelayed(MSG_HEARTBEAT, HEARTBEAT_PERIOD_MS);
                // Queued subscribes get new sequence ids here. They go out in the map's iteration
                // order, which ConcurrentHashMap does not promise to be insertion order.
                for (SocketRequest request : mPendingRequestQueue.values()) {
                    sendRequest(request);
                }
                mPendingRequestQueue.clear();
                for (ConnectionListener connectionListener : mConnectionListeners) {
                    connectionListener.onLogin();
                }
                break;
            // access token expired
            case 3515:
                // The refresh runs synchronously. The state is still Connected, so login() passes
                // its guard and resends. If the refresh fails, the session ends without a retry.
                try {
                    LogUtil.d(TAG, "updateAccessToken");
                    AC.accountMgr().updateAccessToken();
                    login();
                } catch (ACException e) {
                    disconnect(e);
                }
                break;
            default:
                // Any other login error ends the session. disconnect clears the backoff and
                // removes queued reconnects, so no retry follows.
                disconnect(message.getError());
                break;
        }
    }

    /**
     * The guard ignores calls unless the socket is open and not yet logged in. keepAlive tells the
     * gateway the heartbeat period in seconds: 120000 ms becomes 120.
     */
    private void login() {
        if (getState() != State.Connected) {
            return;
        }
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("keepAlive", TimeUnit.MILLISECONDS.toSeconds(HEARTBEAT_PERIOD_MS));
        sendRequest(buildRequest(FRAME_LOGIN, null, payload, null));
    }

    /**
     * Runs once per transition into Disconnected. It reports e to mConnectionCallback only when
     * both are non-null, wraps non-ACException errors as INTERNAL_ERROR, and then clears the
     * callback.
     */
    private void disconnect(Exception e) {
        if (!setState(State.Disconnected)) {
            return;
        }
        LogUtil.d(TAG, "disconnect " + (e == null ? "exception(null)" : "exception(" + e.getClass() + ") message(" + e.getMessage() + ")"));
        mRetryDelay = 0;
        resetConnection();
        if (mConnectionCallback != null && e != null) {
            mConnectionCallback.error(e instanceof ACException ? (ACException) e : new ACException(ACException.INTERNAL_ERROR, e));
        }
        mConnectionCallback = null;
    }

    void setClassDataReceiver(Receiver<ClassData> receiver) {
        mClassDataReceiver = receiver;
    }

    void setDeviceDataReceiver(Receiver<TopicData> receiver) {
        mDeviceDataReceiver = receiver;
    }

    void setCustomDataReceiver(Receiver<TopicData> receiver) {
        mCustomDataReceiver = receiver;
    }

    /**
     * Before login the request is queued and its callback waits for the reply after login. Once
     * Logined it is sent at once.
     */
    void subscribe(Topic topic, VoidCallback callback) {
        SocketRequest request = buildRequest(FRAME_SUBSCRIBE, topic.subDomain, topic, callback);
        if (getState() != State.Logined) {
            mPendingRequestQueue.put(mPendingRequestQueue.size(), request);
        } else {
            sendRequest(request);
        }
    }

    /**
     * Unlike subscribe, this sends immediately whatever the state.
     */
    void unSubscribe(Topic topic, VoidCallback callback) {
        sendRequest(buildRequest(FRAME_UNSUBSCRIBE, topic.subDomain, topic, callback));
    }

    boolean isLogined() {
        return getState() == State.Logined;
    }

    /**
     * Returns true only when the state actually changes. connectInternal and disconnect use this
     * as a guard, so repeated triggers do nothing.
     */
    private synchronized boolean setState(State state) {
        boolean transition = mState != state;
        mState = state;
        return transition;
    }

    private synchronized State getState() {
        return mState;
    }

    void addConnectionListener(ConnectionListener connectionListener) {
        mConnectionListeners.add(connectionListener);
    }

}
