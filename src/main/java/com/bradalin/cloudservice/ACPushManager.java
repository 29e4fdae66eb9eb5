/*
 * Keeps one WebSocket session to the app gateway for table push: connect() opens the socket,
 * onOpen posts to a main-thread Handler, and the Handler sends a signed loginWithSign request.
 * Replies, pushed rows and heartbeats all arrive as MSG_DATA frames and are routed by their name.
 * Requests carry an increasing seqId, and watch/unwatch callbacks wait in maps under that id until
 * a reply with the same seqId comes back. Watched tables stay in pushTables, so after an
 * unexpected close or error the socket thread waits with a doubling delay, posts MSG_REWATCHING,
 * and the Handler reconnects and sends a watch again for each table. Flags shared by the socket
 * thread and the Handler decide whether connect() opens a socket, queues the caller or succeeds at
 * once; disconnect() resets them all and stops the reconnect loop.
 */
package com.bradalin.cloudservice;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bradalin.common.ACConfiguration;
import com.bradalin.common.ACHelper;
import com.bradalin.common.ACSignature;
import com.bradalin.service.ACException;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACPushMgr;
import com.bradalin.service.ACPushReceive;
import com.bradalin.service.ACPushTable;
import com.bradalin.utils.ACUtils;
import com.bradalin.utils.LogUtil;
import com.bradalin.utils.PreferencesUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;

public class ACPushManager implements ACPushMgr {
    public static final String TAG = ACPushManager.class.getSimpleName();
    private static final String VERSION = "1.1.0";
    /**
     * Handler message codes. MSG_DATA carries the raw frame bytes in obj, and MSG_CONNECT_ERROR
     * carries an ACException in obj.
     */
    private static final int MSG_CONNECT_SUCCESS = 0;
    private static final int MSG_DATA = 1;
    private static final int MSG_REWATCHING = 2;
    private static final int MSG_HEARTBEAT = 3;
    //120s,心跳包间隔时间
    private final static int HEARTBEAT_PERIOD = 60 * 2000;
    //180s,未收到心跳包的超时时间
    private final static int HEARTBEAT_TIMEOUT = 180 * 1000;
    private static final int MSG_CONNECT_ERROR = -1;

    /**
     * A new client is built by init() for each fresh connect, and disconnect() sets it to null.
     */
    WebSocketClient client;
    /**
     * Callback of the connect() call that opened the current socket. The loginWithSign reply or a
     * connect error answers it, and it is then set to null; MSG_REWATCHING relies on that to tell
     * whether a connect is still pending.
     */
    VoidCallback connectCallback;
    /**
     * Every table passed to watch(), in call order and with duplicates. The rewatch loops read it
     * after a reconnect or a server rewatch request, and unwatch(), unwatchAll() and disconnect()
     * remove entries.
     */
    public List<ACPushTable> pushTables = new ArrayList<>();
    PayloadCallback<ACPushReceive> receiver;
    /**
     * Guards loops over pushTables and additions to it, which happen on the handler thread and on
     * caller threads.
     */
    private final Object lock = new Object();
    /**
     * Time in ms of the last login success or heartbeat reply; the MSG_HEARTBEAT check measures
     * HEARTBEAT_TIMEOUT from it.
     */
    private long timestamp = 0;
    private static final int MAX_TIME = 2000 * 8;
    /**
     * Reconnect delay in ms that onClose/onError sleep before retrying. It doubles while below
     * MAX_TIME, so the sleeps run 2000, 4000, 8000, 16000, 16000 and so on; onOpen and
     * disconnect() set it back to 2000.
     */
    private int TIME = 2000;
    /**
     * Next request id; each request reads it into its header and then increments it, and
     * disconnect() puts it back to 0.
     */
    public int seqId = 0;
    /**
     * True from the moment a socket open starts until onOpen or disconnect(); while it is set,
     * other connect() callers are queued.
     */
    private boolean onConnect = false;
    /**
     * True only while the socket is open, from onOpen until onClose, onError or disconnect().
     */
    private boolean isConnect = false;
    /**
     * Set by disconnect() and cleared by init(); while it is true, onClose and onError do not
     * schedule a reconnect.
     */
    private boolean disconnect = false;
    /**
     * Set only by MSG_REWATCHING for the single connect() call it makes, so that call skips the
     * network and queue checks and always opens a new client.
     */
    private boolean reConnect = false;
    /**
     * True after an unexpected loss while a reconnect is pending, so watch() still accepts tables
     * that later reconnects will send.
     */
    private boolean isReWatching = false;

    /**
     * All protocol work runs here on the main looper. Login, reply routing and reconnect decisions
     * are therefore handled one at a time, although socket callbacks arrive on the WebSocket
     * library's own thread.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECT_SUCCESS:
                    LogUtil.d(TAG, "onConnect");
                    // Login is sent only once onOpen reports the socket is open; a token refresh
                    // after error 3515 also comes back here to send it again.
                    loginWithSign();
                    break;

                // A failed open or token refresh fails the pending connect callback and every
                // queued caller, then disconnect() stops reconnecting and clears all watches.
                case MSG_CONNECT_ERROR: {
                    ACException exception = (ACException) msg.obj;
                    if (connectCallback != null) {
                        connectCallback.error(exception);
                    }
                    connectCallback = null;
                    failSyncCallbacks(exception);
                    disconnect();
                    break;
                }

                case MSG_REWATCHING: {
                    LogUtil.d(TAG, "rewatching");
                    reConnect = true;
                    // A non-null connectCallback means the last connect never got its login reply,
                    // so that caller is handed to the new attempt. Otherwise the session had been
                    // up, and on success a watch is sent again for every stored table.
                    if (connectCallback != null) {
                        connect(connectCallback);
                    } else {
                        connect(new VoidCallback() {
                            @Override
                            public void success() {
                                synchronized (lock) {
                                    for (ACPushTable pushTable : pushTables) {
                                        rewatch(pushTable, new VoidCallback() {
                                            @Override
                                            public void success() {
                                                LogUtil.d(TAG, "rewatch success");
                                            }

                                            @Override
                                            public void error(ACException exception) {
                                                LogUtil.d(TAG, "rewatch failed:" + exception.toString());
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void error(ACException exception) {
                                LogUtil.d(TAG, "connect failed:" + exception.toString());
                            }
                        });

                    }
                    break;
                }

                case MSG_HEARTBEAT:
                    // Example: login at t=0 schedules a check at 120 s. If no reply has come, 120
                    // s is below 180 s, so a heartbeat is sent. At 240 s the gap is 240 s, at
                    // least 180 s, so the socket is closed.
                    if (System.currentTimeMillis() - timestamp >= HEARTBEAT_TIMEOUT) {
                        LogUtil.d(TAG, "no receive heartbeat, close client[" + isConnect + "] to reconnect...");
                        // Closing lets onClose start the backoff and MSG_REWATCHING. The heartbeat
                        // chain is not rescheduled on this branch and restarts after the next
                        // login success.
                        if (isConnect)
                            client.close();
                    } else {
                        heartbeat();
                        handler.sendEmptyMessageDelayed(MSG_HEARTBEAT, HEARTBEAT_PERIOD);
                    }
                    break;

                case MSG_DATA:
                    byte[] data = (byte[]) msg.obj;
                    ACObject o = new ACObject();
                    try {
                        ACObjectMarshaller.unmarshal(o, data);
                    } catch (IOException e) {

                    }
                    String name = o.getString("name");
                    // Frames without a name are ignored.
                    if (name == null) break;
                    long errCode = o.getLong("errCode");
                    String errMsg = o.getString("errMsg");
                    String errDesc = o.getString("errDesc");
                    long seqId = o.getLong("seqId");

                    // Names map to small codes; an unlisted name leaves -1, which no case below
                    // handles, so the frame is dropped.
                    int type = -1;
                    switch (name) {
                        case "data":
                            type = 4;
                            break;
                        case "loginWithSign":
                            type = 0;
                            break;
                        case "heartbeat":
                            type = 5;
                            break;
                        case "watch":
                            type = 1;
                            break;
                        case "unwatch":
                            type = 2;
                            break;
                        case "rewatch":
                            type = 3;
                            break;
                    }

                    switch (type) {
                        case 0:
                            // Login success answers the opening caller and every caller queued
                            // while the socket was opening, then starts the heartbeat chain.
                            if (errCode == 0) {
                                LogUtil.d(TAG, seqId + ":loginWithSign success");
                                if (connectCallback != null)
                                    connectCallback.success();
                                connectCallback = null;
                                if (syncCallbacks != null && syncCallbacks.size() > 0) {
                                    for (VoidCallback callback : syncCallbacks) {
                                        callback.success();
                                    }
                                    syncCallbacks.clear();
                                }
                                // Timing restarts from login, and removing pending MSG_HEARTBEAT
                                // messages first keeps only one heartbeat chain after repeated
                                // logins.
                                timestamp = System.currentTimeMillis();
                                handler.removeMessages(MSG_HEARTBEAT);
                                handler.sendEmptyMessageDelayed(MSG_HEARTBEAT, HEARTBEAT_PERIOD);
                            } else if (errCode == 3515) {
                                LogUtil.d(TAG, seqId + ":loginWithSign failed[" + errCode + "-->" + errMsg + "(" + errDesc + ")]");
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            LogUtil.d(TAG, "updateAccessToken");
                                            AC.accountMgr().updateAccessToken();
                                            handler.sendEmptyMessage(MSG_CONNECT_SUCCESS);
                                        } catch (ACException e) {
                                            Message message = handler.obtainMessage(MSG_CONNECT_ERROR, e);
                                            handler.sendMessage(message);
                                        }

                                    }
                                }).start();
                            } else {
                                // Any other login error fails all waiting callers and then tears
                                // the session down with disconnect().
                                LogUtil.d(TAG, seqId + ":loginWithSign failed[" + errCode + "-->" + errMsg + "(" + errDesc + ")]");
                                if (connectCallback != null) {
                                    connectCallback.error(new ACException((int) errCode, errMsg, errDesc));
                                }
                                connectCallback = null;
                                failSyncCallbacks(new ACException((int) errCode, errMsg, errDesc));
                                disconnect();
                            }
                            break;
                        case 1:
                            // Replies to both watch() and rewatch() land here because both send
                            // the name watch. The callback is found by comparing the reply seqId
                            // with each key, and entries stay in the map until disconnect() clears
                            // it.
                            if (errCode == 0) {
                                LogUtil.d(TAG, seqId + ":watch success");
                                for (int id : watchCallbacks.keySet()) {
                                    if (seqId == id) {
                                        watchCallbacks.get(id).success();
                                    }
                                }
                            } else {
                                LogUtil.d(TAG, seqId + ":watch failed[" + errCode + "-->" + errMsg + "(" + errDesc + ")]");
                                for (int id : watchCallbacks.keySet()) {
                                    if (seqId == id) {
                                        watchCallbacks.get(id).error(new ACException((int) errCode, errMsg, errDesc));
                                    }
                                }
                            }
                            break;
                        case 2:
                            // Unwatch replies are matched by seqId in the same way as watch
                            // replies; unwatchAll() registers no callbacks, so its replies match
                            // nothing here.
                            if (errCode == 0) {
                                LogUtil.d(TAG, seqId + ":unwatch success");
                                for (int id : unwatchCallbacks.keySet()) {
                                    if (seqId == id) {
                                        unwatchCallbacks.get(id).success();
                                    }
                                }
                            } else {
                                LogUtil.d(TAG, seqId + ":unwatch failed[" + errCode + "-->" + errMsg + "(" + errDesc + ")]");
                                for (int id : unwatchCallbacks.keySet()) {
                                    if (seqId == id) {
                                        unwatchCallbacks.get(id).error(new ACException((int) errCode, errMsg, errDesc));
                                    }
                                }
                            }
                            break;
                        case 3:
                            // The server asked for all watches again, so a watch is sent for each
                            // stored table, with results only logged.
                            LogUtil.d(TAG, seqId + ":cloud call me to rewatch");
                            synchronized (lock) {
                                for (final ACPushTable pushTable : pushTables) {
                                    rewatch(pushTable, new VoidCallback() {
                                        @Override
                                        public void success() {
                                            LogUtil.d(TAG, "rewatch success");
                                        }

                                        @Override
                                        public void error(ACException exception) {
                                            LogUtil.d(TAG, "rewatch failed:" + exception.toString());
                                        }
                                    });
                                }
                            }
                            break;
                        case 4:
                            // Pushed row: the payload gives className, opType and data. It is
                            // recorded as a ReceiveEvent and then handed to the receiver set by
                            // onReceive(), if any.
                            ACObject payload = o.getACObject("payload");
                            LogUtil.d(TAG, "receive:\n" + o.toString());
                            String className = payload.getString("className");
                            int opType = payload.getInt("opType");
                            ACObject sdata = payload.getACObject("data");
                            AC.sEventManager.track(new ReceiveEvent(className, opType, sdata.toString()));
                            if (receiver != null) {
                                receiver.success(new ACPushReceive(className, opType, sdata));
                            }
                            break;

                        case 5:
                            LogUtil.d(TAG, "receive heartbeat");
                            // Refreshing the timestamp is what keeps the MSG_HEARTBEAT check from
                            // closing the socket.
                            timestamp = System.currentTimeMillis();
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Callbacks keyed by the seqId of the request that created them; entries are only cleared by
     * disconnect().
     */
    Map<Integer, VoidCallback> watchCallbacks = new HashMap<>();
    Map<Integer, VoidCallback> unwatchCallbacks = new HashMap<>();

    /**
     * Listener told of socket open and close, set through dispatchStatusEvent().
     */
    StatusEvent statusEvent;

    /**
     * Created on first need; it holds connect() callers that arrived while a socket was already
     * opening.
     */
    List<VoidCallback> syncCallbacks;

    public ACPushManager() {

    }

    /**
     * Each caller's callback is wrapped in a VoidEventCallback that also records a ConnectEvent.
     * Checks run in order: login, then network, then a socket already opening (the caller is
     * queued), and only then is a socket opened or success reported at once. Example: with
     * isConnect true and reConnect false the call just succeeds; with reConnect true a new client
     * is created whatever the flags say.
     */
    @Override
    public synchronized void connect(final VoidCallback callback) {
        final ConnectEvent connectEvent = new ConnectEvent();
        final VoidEventCallback voidCallback = new VoidEventCallback(connectEvent, callback);

        if (!AC.accountMgr().isLogin()) {
            voidCallback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        // The network check is skipped for reconnects from MSG_REWATCHING, so those retries are
        // attempted even when the device reports no network.
        if (!reConnect && !ACUtils.isNetworkConnected()) {
            voidCallback.error(new ACException(ACException.NO_NETWORK_AVAILABLE, "no network available"));
            return;
        }
        // While a socket is being opened, later callers are queued in syncCallbacks. They all
        // succeed or fail together with loginWithSign. onOpen and disconnect() clear onConnect.
        if (onConnect && !reConnect) {
            LogUtil.d(TAG, "socket now is connecting, wait until socket connected");
            if (syncCallbacks == null) {
                syncCallbacks = new ArrayList<>();
            }
            syncCallbacks.add(voidCallback);
            return;
        }
        // Set before the socket is opened, so any connect() that comes in before onOpen joins
        // syncCallbacks instead of opening a second socket.
        onConnect = true;
        LogUtil.d(TAG, "isConnect:" + isConnect + " isRewatching:" + isReWatching + " reconnect:" + reConnect);
        // A new socket is needed when none is open and no reconnect is pending, or when this is
        // the reconnect itself.
        if ((!isConnect && !isReWatching) || reConnect) {
            LogUtil.d(TAG, "connecting");
            init();
            client.connect();
            // Kept until the loginWithSign reply or a connect error, both handled on the handler
            // thread.
            connectCallback = voidCallback;
        } else {
            LogUtil.d(TAG, "socket has been connected, return");
            onConnect = false;
            voidCallback.success();
        }
        // Cleared on every path past the queue check, so only the single call made from
        // MSG_REWATCHING gets the reconnect treatment.
        reConnect = false;
    }

    /**
     * Builds a new WebSocketClient for the configured gateway address with Draft_17. Its callbacks
     * run on the library's socket thread and hand work to handler by message, apart from the
     * backoff sleep, which blocks that thread.
     */
    private void init() {
        try {
            // Clearing the flag turns automatic reconnect back on after an earlier disconnect().
            disconnect = false;
            LogUtil.d(TAG, ACConfiguration.getAppGatewayAddr());
            client = new WebSocketClient(new URI(ACConfiguration.getAppGatewayAddr()), new Draft_17()) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    LogUtil.d(TAG, "onOpen");
                    if (statusEvent != null) statusEvent.onConnect();
                    // A successful open resets the backoff and the connecting flags before login
                    // starts.
                    TIME = 2000;
                    onConnect = false;
                    isConnect = true;
                    isReWatching = false;

                    try {
                        // The access token is refreshed before login when it expires within the
                        // next 5 s and the refresh token is still valid past that point. For
                        // example, now=1000000, expiry=1003000 and refresh expiry=2000000 give
                        // 1003000 < 1005000 and 2000000 > 1005000, so it refreshes. A stored
                        // expiry of 0 skips the refresh.
                        long timestamp = System.currentTimeMillis() + 5 * 1000;
                        long expiresTime = PreferencesUtils.getLong(AC.context, "ablecloud_private_token_expire", 0L);
                        long refreshExpiresTime = PreferencesUtils.getLong(AC.context, "ablecloud_private_fefresh_token_expire", 0L);

                        if (expiresTime != 0 && expiresTime < timestamp && refreshExpiresTime > timestamp) {
                            AC.accountMgr().updateAccessToken();
                        }
                        // Login itself runs on the handler thread, after any refresh above has
                        // finished on this thread.
                        handler.sendEmptyMessage(MSG_CONNECT_SUCCESS);
                    } catch (ACException e) {
                        Message message = handler.obtainMessage();
                        message.what = MSG_CONNECT_ERROR;
                        message.obj = e;
                        handler.sendMessage(message);
                    }
                }

                @Override
                public void onMessage(String message) {
                    // Text frames are turned into bytes with the default charset so both frame
                    // kinds reach the same MSG_DATA decoding.
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_DATA;
                    msg.obj = message.getBytes();
                    handler.sendMessage(msg);
                }

                @Override
                public void onMessage(ByteBuffer bytes) {
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_DATA;
                    // array() hands over the buffer's whole backing array.
                    msg.obj = bytes.array();
                    handler.sendMessage(msg);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    LogUtil.d(TAG, "onClose:" + reason);
                    if (statusEvent != null) statusEvent.onDisconnect();
                    // A DisconnectEvent is recorded only if the socket had been open; a normal
                    // close (code 1000, started locally) records it without an error.
                    if (isConnect) {
                        boolean normalClosure = false;
                        if (code == 1000 && !remote)
                            normalClosure = true;
                        AC.sEventManager.track(new DisconnectEvent(normalClosure ? null : new ACException(ACException.INTERNAL_ERROR)));
                    }
                    isConnect = false;
                    // Unless disconnect() asked for the close, the session is marked for reconnect
                    // so watch() keeps accepting tables.
                    if (!disconnect)
                        isReWatching = true;
                    try {
                        // The backoff sleep runs on the socket thread, and disconnect() may set
                        // the flag during it, which the check after the sleep honours.
                        Thread.sleep(TIME);
                    } catch (InterruptedException e) {
                    }
                    if (!disconnect) {
                        if (TIME < MAX_TIME) {
                            TIME = TIME * 2;
                        }
                        handler.sendEmptyMessage(MSG_REWATCHING);
                    }
                }

                @Override
                public void onError(Exception ex) {
                    // Unlike onClose, this always marks isReWatching and records no
                    // DisconnectEvent, but it uses the same sleep, doubling and MSG_REWATCHING
                    // step.
                    LogUtil.d(TAG, "onError:" + ex.getMessage());
                    if (statusEvent != null) statusEvent.onDisconnect();
                    isConnect = false;
                    isReWatching = true;
                    try {
                        Thread.sleep(TIME);
                    } catch (InterruptedException e) {

                    }
                    if (!disconnect) {
                        if (TIME < MAX_TIME) {
                            TIME = TIME * 2;
                        }
                        handler.sendEmptyMessage(MSG_REWATCHING);
                    }
                }
            };
        } catch (URISyntaxException e) {

        }
    }

    /**
     * Sends the signed login request that the loginWithSign reply answers; it needs an open
     * client, so it is called only from MSG_CONNECT_SUCCESS.
     */
    public void loginWithSign() {
        LogUtil.d(TAG, seqId + ":loginWithSign");
        ACObject root = new ACObject();
        ACObject header = new ACObject();
        header.put("name", "loginWithSign");
        header.put("type", "json");
        header.put("ver", VERSION);
        // Post-increment: this request uses the current id and the next request gets the one
        // after.
        header.put("seqId", seqId++);

        ACObject verifySign = new ACObject();
        ACSignature signature = new ACHelper().genSignature();
        verifySign.put("domain", AC.majorDomain);
        verifySign.put("userId", PreferencesUtils.getLong(AC.context, "ablecloud_private_userId", 0L));
        verifySign.put("timestamp", signature.getTimestamp());
        verifySign.put("timeout", signature.getTimeout());
        verifySign.put("nonce", signature.getNonce());
        verifySign.put("sign", signature.getSignature());

        ACObject payload = new ACObject();
        // Gives the server the heartbeat interval in seconds: 120000 / 1000 = 120.
        payload.put("keepAlive", HEARTBEAT_PERIOD / 1000);

        root.put("header", header);
        root.put("verifySign", verifySign);
        root.put("payload", payload);


        try {
            client.send(ACObjectMarshaller.marshal(root));
        } catch (Exception e) {

        }
    }

    /**
     * Records the table for future rewatching, registers the callback under the current seqId and
     * sends a signed watch request. While a reconnect is pending the table is still recorded and
     * the send is attempted, so a reconnect will send it again.
     */
    @Override
    public synchronized void watch(final ACPushTable table, VoidCallback callback) {
        if (!isConnect && !isReWatching) {
            callback.error(new ACException(ACException.CONNECTED_FIRST, "you should use connect first"));
            return;
        }

        LogUtil.d(TAG, seqId + ":watch---className[" + table.getClassName() + "], primaryKey[" + table.getPrimaryKey().toString() + "]");
        synchronized (lock) {
            pushTables.add(table);
        }

        VoidEventCallback watchCallback = new VoidEventCallback(new WatchEvent(table), callback);
        // The callback is stored before seqId is incremented, so its key equals the seqId placed
        // in this request's header.
        watchCallbacks.put(seqId, watchCallback);

        ACObject root = new ACObject();
        ACObject header = new ACObject();
        header.put("name", "watch");
        header.put("type", "json");
        header.put("ver", VERSION);
        header.put("seqId", seqId++);
        root.put("header", header);

        ACObject payload = new ACObject();
        payload.put("className", table.getClassName());
        payload.put("primaryKey", table.getPrimaryKey());
        payload.put("opType", table.getOpType());

        root.put("payload", payload);

        ACObject verifySign = new ACObject();
        ACSignature signature = new ACHelper().genSignature();
        verifySign.put("domain", AC.majorDomain);
        verifySign.put("userId", PreferencesUtils.getLong(AC.context, "ablecloud_private_userId", 0L));
        verifySign.put("timestamp", signature.getTimestamp());
        verifySign.put("timeout", signature.getTimeout());
        verifySign.put("nonce", signature.getNonce());
        verifySign.put("sign", signature.getSignature());

        root.put("verifySign", verifySign);

        try {
            client.send(ACObjectMarshaller.marshal(root));
        } catch (Exception e) {
        }
    }

    /**
     * Sends the same signed watch request as watch(), but with no state check and without adding
     * to pushTables; it is used when watches are sent again from pushTables, whose entries are
     * already stored.
     */
    public void rewatch(final ACPushTable table, VoidCallback callback) {
        LogUtil.d(TAG, seqId + ":rewatch");
        VoidEventCallback watchCallback = new VoidEventCallback(new WatchEvent(table), callback);
        watchCallbacks.put(seqId, watchCallback);

        ACObject root = new ACObject();
        ACObject header = new ACObject();
        header.put("name", "watch");
        header.put("type", "json");
        header.put("ver", VERSION);
        header.put("seqId", seqId++);
        root.put("header", header);

        ACObject payload = new ACObject();
        payload.put("className", table.getClassName());
        payload.put("primaryKey", table.getPrimaryKey());
        payload.put("opType", table.getOpType());

        root.put("payload", payload);

        ACObject verifySign = new ACObject();
        ACSignature signature = new ACHelper().genSignature();
        verifySign.put("domain", AC.majorDomain);
        verifySign.put("userId", PreferencesUtils.getLong(AC.context, "ablecloud_private_userId", 0L));
        verifySign.put("timestamp", signature.getTimestamp());
        verifySign.put("timeout", signature.getTimeout());
        verifySign.put("nonce", signature.getNonce());
        verifySign.put("sign", signature.getSignature());

        root.put("verifySign", verifySign);

        try {
            client.send(ACObjectMarshaller.marshal(root));
        } catch (Exception e) {

        }
    }


    /**
     * Removes every stored table equal to the given one, then sends a signed unwatch if online and
     * connected. Otherwise it reports success at once with only the local removal.
     */
    @Override
    public synchronized void unwatch(final ACPushTable table, VoidCallback callback) {
        for (int i = 0; i < pushTables.size(); i++) {
            ACPushTable t = pushTables.get(i);
            if (t.equals(table)) {
                LogUtil.d(TAG, "remove className[" + table.getClassName() + "], payload[" + table.getPrimaryKey().toString() + "]");
                pushTables.remove(t);
                // Removing shifts the later entries down by one, so the index steps back to check
                // the entry that moved into this slot.
                i--;
            }
        }
        if (ACUtils.isNetworkConnected() && isConnect) {
            LogUtil.d(TAG, seqId + ":unwatch");
            VoidEventCallback unwatchCallback = new VoidEventCallback(new UnwatchEvent(table), callback);
            unwatchCallbacks.put(seqId, unwatchCallback);

            ACObject root = new ACObject();
            ACObject header = new ACObject();
            header.put("name", "unwatch");
            header.put("type", "json");
            header.put("ver", VERSION);
            header.put("seqId", seqId++);
            root.put("header", header);

            ACObject payload = new ACObject();
            payload.put("className", table.getClassName());
            payload.put("primaryKey", table.getPrimaryKey());

            root.put("payload", payload);

            ACObject verifySign = new ACObject();
            ACSignature signature = new ACHelper().genSignature();
            verifySign.put("domain", AC.majorDomain);
            verifySign.put("userId", PreferencesUtils.getLong(AC.context, "ablecloud_private_userId", 0L));
            verifySign.put("timestamp", signature.getTimestamp());
            verifySign.put("timeout", signature.getTimeout());
            verifySign.put("nonce", signature.getNonce());
            verifySign.put("sign", signature.getSignature());

            root.put("verifySign", verifySign);

            try {
                client.send(ACObjectMarshaller.marshal(root));
            } catch (Exception e) {

            }
        } else {
            // With no open socket there is no server request to make, so success comes right after
            // the local removal.
            callback.success();
        }
    }

    /**
     * Sends an unwatch for each stored table, with no callbacks, then clears the list.
     */
    @Override
    public void unwatchAll() {
        LogUtil.d(TAG, "unwatchAll");
        synchronized (lock) {
            for (ACPushTable table : pushTables) {
                // Sending stops at the first table for which the network or socket is found down;
                // the clear below still runs.
                if (!ACUtils.isNetworkConnected() || !isConnect)
                    break;
                LogUtil.d(TAG, seqId + ":unwatch, remove className[" + table.getClassName() + "], payload[" + table.getPrimaryKey().toString() + "]");
                ACObject root = new ACObject();
                ACObject header = new ACObject();
                header.put("name", "unwatch");
                header.put("type", "json");
                header.put("ver", VERSION);
                header.put("seqId", seqId++);
                root.put("header", header);

                ACObject payload = new ACObject();
                payload.put("className", table.getClassName());
                payload.put("primaryKey", table.getPrimaryKey());

                root.put("payload", payload);

                ACObject verifySign = new ACObject();
                ACSignature signature = new ACHelper().genSignature();
                verifySign.put("domain", AC.majorDomain);
                verifySign.put("userId", PreferencesUtils.getLong(AC.context, "ablecloud_private_userId", 0L));
                verifySign.put("timestamp", signature.getTimestamp());
                verifySign.put("timeout", signature.getTimeout());
                verifySign.put("nonce", signature.getNonce());
                verifySign.put("sign", signature.getSignature());

                root.put("verifySign", verifySign);

                try {
                    client.send(ACObjectMarshaller.marshal(root));
                } catch (Exception e) {

                }
            }
            // The list is emptied whether or not every unwatch was sent, so no later reconnect
            // will watch these tables again.
            pushTables.clear();
        }
    }

    /**
     * Sends an unsigned heartbeat with no seqId; its reply refreshes timestamp in case 5 of the
     * handler.
     */
    public void heartbeat() {
        LogUtil.d(TAG, "heartbeat");
        ACObject root = new ACObject();
        ACObject header = new ACObject();
        header.put("name", "heartbeat");
        header.put("type", "json");
        header.put("ver", VERSION);
        root.put("header", header);

        try {
            client.send(ACObjectMarshaller.marshal(root));
        } catch (Exception e) {

        }
    }

    /**
     * Only one receiver is kept, and a new call replaces the old one; disconnect() clears it, so
     * it must be set again after that.
     */
    @Override
    public void onReceive(PayloadCallback<ACPushReceive> callback) {
        this.receiver = callback;
    }

    @Override
    public void disconnect() {
        //清空数据
        seqId = 0;
        pushTables.clear();
        watchCallbacks.clear();
        unwatchCallbacks.clear();
        receiver = null;
        // Stops onClose and onError, including one sleeping at this moment, from scheduling a
        // reconnect.
        disconnect = true;
        reConnect = false;
        onConnect = false;
        if (isConnect)
            AC.sEventManager.track(new DisconnectEvent(null));
        isConnect = false;
        isReWatching = false;
        TIME = 2000;
        // Closing before nulling lets the client run onClose; with disconnect set and isConnect
        // already false, that close neither reconnects nor records another event.
        if (client != null) {
            client.close();
            client = null;
        }
        timestamp = 0;
    }

    /**
     * Copies the queued callbacks and clears the queue before calling them, so a callback that
     * calls connect() again adds to a fresh queue instead of the list being iterated.
     */
    private void failSyncCallbacks(ACException exception) {
        if (syncCallbacks != null && syncCallbacks.size() > 0) {
            List<VoidCallback> callbacks = new ArrayList<>(syncCallbacks);
            syncCallbacks.clear();
            for (VoidCallback callback : callbacks) {
                callback.error(exception);
            }
        }
    }

    @Override
    public void dispatchStatusEvent(StatusEvent statusEvent) {
        this.statusEvent = statusEvent;
    }

    /**
     * Analytics events recorded through AC.sEventManager or by the VoidEventCallback wrappers, all
     * under the apm_app_push_table group.
     */
    private class ConnectEvent extends ACEvent {
        private ConnectEvent() {
            super("apm_app_push_table", "connect", null);
        }
    }

    private class DisconnectEvent extends ACEvent {
        private DisconnectEvent(ACException value) {
            super("apm_app_push_table", "disconnect", value);
        }
    }

    /**
     * Watch and unwatch events store the class name, the primary keys as text and the op type's
     * description in the inherited data object.
     */
    private class WatchEvent extends ACEvent {
        private WatchEvent(ACPushTable table) {
            super("apm_app_push_table", "watch", null);
            try {
                data.put("class_name", table.getClassName());
                data.put("primary_keys", table.getPrimaryKey().toString());
                data.put("operation_type", ACPushTable.getOpDescription(table.getOpType()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class UnwatchEvent extends ACEvent {
        private UnwatchEvent(ACPushTable table) {
            super("apm_app_push_table", "unwatch", null);
            try {
                data.put("class_name", table.getClassName());
                data.put("primary_keys", table.getPrimaryKey().toString());
                data.put("operation_type", ACPushTable.getOpDescription(table.getOpType()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receive events store the class name, the op type's description and the pushed data as a
     * string.
     */
    private class ReceiveEvent extends ACEvent {
        private ReceiveEvent(String className, int opType, String payload) {
            super("apm_app_push_table", "recv", null);
            try {
                data.put("class_name", className);
                data.put("operation_type", ACPushTable.getOpDescription(opType));
                data.put("payload", payload);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
