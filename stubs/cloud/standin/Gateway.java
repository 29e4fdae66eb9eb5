package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.SSLSocketChannel2;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * Stand-in for the cloud's app gateway: the TLS WebSocket (wss) that ACSocketManager keeps open
 * for pushes. Frames are JSON both ways.
 * <p>
 * The app sends {"name","seqId","subDomain","userId","signature","payload"}: loginWithSign (the
 * user must be logged in at the cloud), heartbeat, subscribe and unSubscribe (payload = the topic:
 * {"type":"zc-property","subDomain",..,"deviceId":n} or
 * {"type":"zc-class","className":..,"primaryKey":{"device_id":n},"opType":15}; the device must be
 * bound to the frame's user). Each gets {"name","seqId","errCode","error"}; errCode 0 is success.
 * <p>
 * Pushes (seqId -1): deviceData {"subDomain":..,"payload":{"key":"deviceId","value":"properties
 * JSON","type":"zc-property"}} and classData {"payload":{"className":..,"opType":4,"payload":"row
 * JSON"}}, sent when the robot's Listener fires.
 * <p>
 * TLS: the PKCS12 key store stubs/cloud/standin/keystore.p12 (password "standin", a self-signed
 * certificate for IP 127.0.0.1); clients trust stubs/cloud/standin/truststore.p12 (same password).
 */
class Gateway extends WebSocketServer {

    static final String KEYSTORE = "stubs/cloud/standin/keystore.p12";
    static final String PASSWORD = "standin";

    private final StandInCloud cloud;
    private final Map<WebSocket, Session> sessions = new ConcurrentHashMap<>();

    private static final class Session {
        volatile long userId;
        final Set<String> topics = ConcurrentHashMap.newKeySet();
    }

    Gateway(StandInCloud cloud, InetSocketAddress address) {
        super(address);
        this.cloud = cloud;
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext()) {
            @Override
            public ByteChannel wrapChannel(SocketChannel channel, SelectionKey key) throws IOException {
                SSLEngine engine = sslcontext.createSSLEngine();
                engine.setUseClientMode(false);
                // TLS 1.2: the app's WebSocket library (1.3.0) can leave TLS 1.3's records after the
                // handshake unread, and its client then blocks in a read for good, never opened.
                engine.setEnabledProtocols(new String[]{"TLSv1.2"});
                return new SSLSocketChannel2(channel, engine, TASKS_AT_ONCE, key);
            }
        });
    }

    /**
     * Runs the TLS engine's delegated tasks at once, on the selector thread. Run on another thread,
     * a task still going when the library looks at it stops the handshake until the next socket
     * event, which never comes: the app's client then waits in a read for good, never opened.
     */
    private static final ExecutorService TASKS_AT_ONCE = new AbstractExecutorService() {
        @Override
        public void execute(Runnable task) {
            task.run();
        }

        // Unlike a JDK executor, shutdown and shutdownNow stop nothing here: execute keeps running
        // each task on the calling thread, isShutdown and isTerminated always give false, and
        // awaitTermination returns true at once without waiting.
        @Override
        public void shutdown() {
        }

        @Override
        public List<Runnable> shutdownNow() {
            return Collections.emptyList();
        }

        @Override
        public boolean isShutdown() {
            return false;
        }

        @Override
        public boolean isTerminated() {
            return false;
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) {
            return true;
        }
    };

    private static SSLContext sslContext() {
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            // The JDK's TLS builds its curve tables with the first engine, from the providers
            // installed then. Robolectric later puts Conscrypt first, which fails on some of those
            // curves, so the first engine is made now, when the cloud starts before a test runs.
            context.createSSLEngine();
            return context;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("gateway key store " + KEYSTORE, e);
        }
    }

    /** Starts the server thread and waits until it listens. */
    void startAndWait() {
        start();
        for (int i = 0; i < 500 && getPort() <= 0; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (getPort() <= 0) {
            throw new IllegalStateException("gateway did not start");
        }
    }

    void close() {
        try {
            stop();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        sessions.put(conn, new Session());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        sessions.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("[stand-in gateway] " + ex);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Session session = sessions.get(conn);
        JsonObject frame = JsonParser.parseString(message).getAsJsonObject();
        String name = frame.get("name").getAsString();
        int errCode = 0;
        String error = null;
        try {
            switch (name) {
                case "loginWithSign":
                    long userId = frame.get("userId").getAsLong();
                    if (!cloud.loggedIn(userId) || !frame.has("signature") || frame.get("signature").getAsString().isEmpty()) {
                        throw new StandInCloud.CloudError(3516, "no valid login");
                    }
                    session.userId = userId;
                    break;
                case "heartbeat":
                    break;
                case "subscribe":
                    subscribe(session, frame);
                    break;
                case "unSubscribe":
                    session.topics.remove(topicKey(frame.getAsJsonObject("payload")));
                    break;
                default:
                    throw new StandInCloud.CloudError(3900, "unknown frame " + name);
            }
        } catch (StandInCloud.CloudError e) {
            errCode = e.code;
            error = e.getMessage();
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("name", name);
        reply.addProperty("seqId", frame.get("seqId").getAsInt());
        reply.addProperty("errCode", errCode);
        reply.addProperty("error", error);
        conn.send(reply.toString());
    }

    /**
     * Subscribes the connection to the frame's topic. The connection must have logged in, and the
     * device must be bound to the frame's user (who may have changed since: the app keeps its
     * connection across logins).
     */
    private void subscribe(Session session, JsonObject frame) {
        long userId = frame.get("userId").getAsLong();
        if (session.userId == 0 || !cloud.loggedIn(userId)) {
            throw new StandInCloud.CloudError(3516, "not logged in");
        }
        cloud.boundDevice(userId, deviceId(frame.getAsJsonObject("payload")));
        session.topics.add(topicKey(frame.getAsJsonObject("payload")));
    }

    private static long deviceId(JsonObject topic) {
        if (topic.has("primaryKey")) {
            return topic.getAsJsonObject("primaryKey").get("device_id").getAsLong();
        }
        return topic.get("deviceId").getAsLong();
    }

    /** "type/deviceId", plus "/className" for class data. */
    private static String topicKey(JsonObject topic) {
        String key = topic.get("type").getAsString() + "/" + deviceId(topic);
        return topic.has("className") ? key + "/" + topic.get("className").getAsString() : key;
    }

    void pushProperty(long deviceId, String subDomain, JsonObject properties) {
        JsonObject payload = new JsonObject();
        payload.addProperty("key", String.valueOf(deviceId));
        payload.addProperty("value", properties.toString());
        payload.addProperty("type", "zc-property");
        push("zc-property/" + deviceId, "deviceData", subDomain, payload);
    }

    void pushClassData(long deviceId, String className, JsonObject data) {
        JsonObject payload = new JsonObject();
        payload.addProperty("className", className);
        payload.addProperty("opType", 4);
        payload.addProperty("payload", data.toString());
        push("zc-class/" + deviceId + "/" + className, "classData", null, payload);
    }

    private void push(String topic, String name, String subDomain, JsonElement payload) {
        JsonObject frame = new JsonObject();
        frame.addProperty("name", name);
        frame.addProperty("seqId", -1);
        frame.addProperty("errCode", 0);
        frame.addProperty("subDomain", subDomain);
        frame.add("payload", payload);
        String text = frame.toString();
        for (Map.Entry<WebSocket, Session> entry : sessions.entrySet()) {
            if (entry.getValue().topics.contains(topic)) {
                try {
                    entry.getKey().send(text);
                } catch (RuntimeException e) {
                    System.out.println("[stand-in gateway] push to a closed connection: " + e);
                }
            }
        }
    }
}
