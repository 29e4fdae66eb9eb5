package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the cloud the app's SDK talks to: the server that keeps accounts and bindings and
 * commands the robots. A plain program on 127.0.0.1 that keeps everything in memory.
 * <p>
 * HTTP router (what ACServiceClient calls): POST /{service}/v{version}/{method}, JSON body, header
 * X-Context (sub domain), and for calls that need a user X-User-Id, X-Timestamp, X-Timeout,
 * X-Nonce, X-Signature = hex HMAC-SHA256 keyed with the user's token of
 * userId + timestamp + timeout + nonce. 200 with a JSON object, or 400 with
 * {"errorCode":n,"error":"..."}. Services:
 * <ul>
 * <li>zc-account: checkExist, sendVerifyCode (prints the code), checkVerifyCode, register,
 * resetPassword, login, updateAccessToken, getUserProfile, changeNickName</li>
 * <li>zc-bind: listDevicesWithStatus, bindDevice (only a robot whose bindable() is true),
 * isDeviceBound, unbindDevice, changeName, fetchShareCode, bindDeviceWithShareCode, sendToDevice
 * (relayed to Robot.deviceMessage)</li>
 * <li>zc-feedback: submitFeedback; zc-ota: checkUpdate (the robot's firmware against
 * NEWEST_FIRMWARE), confirmUpdate (Robot.startUpdate); zc-dstore: findDeviceData
 * ({"object": properties})</li>
 * <li>any other service: the robot's own services, relayed to Robot.service(method, request) for
 * the robot whose deviceId is the request's device_id</li>
 * </ul>
 * Error codes: 3004 too many codes for one account, 3501 no such account, 3502 account exists,
 * 3503 wrong verification code, 3504 wrong password, 3515 refresh token no longer valid, 3516 bad
 * signature, 3807 device offline (or not ready to bind), 3808 device bound by another user, 3809
 * unknown or expired share code, 3810 device not bound to the user, 3811 device busy, 3900
 * unknown method.
 * The WebSocket gateway is {@link Gateway}.
 */
public class StandInCloud {

    /** The newest firmware the cloud offers its robots. */
    static final String NEWEST_FIRMWARE = "1.1.0";
    /** Verification codes one account may be sent. */
    private static final int CODE_LIMIT = 5;
    private static final long TOKEN_LIFE_MS = 7L * 24 * 3600 * 1000;
    private static final long REFRESH_TOKEN_LIFE_MS = 30L * 24 * 3600 * 1000;

    private final SecureRandom random = new SecureRandom();
    private final Map<Long, User> users = new HashMap<>();
    private final Map<String, User> usersByAccount = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Integer> codeCounts = new HashMap<>();
    private final Map<Long, Device> devices = new LinkedHashMap<>();
    private final Map<String, Share> shares = new HashMap<>();
    private final List<String> feedback = new ArrayList<>();
    private long nextUserId = 1;
    private long nextDeviceId = 1001;

    private HttpServer http;
    private ExecutorService executor;
    private Gateway gateway;

    static final class User {
        final long id;
        final String account;
        String password;
        String nickName;
        String token;
        long tokenExpire;
        String refreshToken;
        long refreshTokenExpire;

        User(long id, String account, String password, String nickName) {
            this.id = id;
            this.account = account;
            this.password = password;
            this.nickName = nickName;
        }
    }

    static final class Device {
        final long deviceId;
        final Robot robot;
        String name = "";
        /** 0 while nobody has bound it. */
        long owner;
        final Set<Long> users = new LinkedHashSet<>();

        Device(long deviceId, Robot robot) {
            this.deviceId = deviceId;
            this.robot = robot;
        }
    }

    private record Share(long deviceId, long expires) {
    }

    /** A refused call: sent as {"errorCode":code,"error":message}. */
    static final class CloudError extends RuntimeException {
        final int code;

        CloudError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Starts the router and the gateway on free ports of 127.0.0.1. */
    public void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
        gateway = new Gateway(this, new InetSocketAddress(loopback, 0));
        gateway.startAndWait();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
        }
        if (gateway != null) {
            gateway.close();
        }
    }

    /** Value of the setting bradalin.router.addr. */
    public String routerAddr() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Value of the setting bradalin.gateway.addr. */
    public String gatewayAddr() {
        return "wss://127.0.0.1:" + gateway.getPort();
    }

    /**
     * Adds a robot (after start()): it gets the next deviceId, returned, and its pushes go to the
     * gateway's subscribers.
     */
    public synchronized long addRobot(Robot robot) {
        Device device = new Device(nextDeviceId++, robot);
        devices.put(device.deviceId, device);
        robot.setListener(new Robot.Listener() {
            @Override
            public void property(JsonObject properties) {
                gateway.pushProperty(device.deviceId, robot.subDomain(), properties);
            }

            @Override
            public void classData(String className, JsonObject data) {
                gateway.pushClassData(device.deviceId, className, data);
            }
        });
        return device.deviceId;
    }

    /** The last verification code sent to the account, or null. */
    public synchronized String verificationCode(String account) {
        return codes.get(account);
    }

    /** Every feedback text received, oldest first. */
    public synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    /**
     * Runs the stand-in alone; each argument adds a SimRobot with that physical device id, its UDP
     * side listening.
     */
    public static void main(String[] args) throws IOException {
        StandInCloud cloud = new StandInCloud();
        cloud.start();
        for (String physicalDeviceId : args) {
            SimRobot robot = new SimRobot(physicalDeviceId);
            robot.startUdp();
            cloud.addRobot(robot);
        }
        System.out.println("bradalin.router.addr=" + cloud.routerAddr());
        System.out.println("bradalin.gateway.addr=" + cloud.gatewayAddr());
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject reply;
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            if (path.length != 4 || !path[2].startsWith("v")) {
                throw new CloudError(3900, "unknown path " + exchange.getRequestURI().getPath());
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject request = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            reply = call(path[1], path[3], request, exchange);
        } catch (CloudError e) {
            status = 400;
            reply = new JsonObject();
            reply.addProperty("errorCode", e.code);
            reply.addProperty("error", e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            reply = new JsonObject();
            reply.addProperty("errorCode", 3900);
            reply.addProperty("error", e.toString());
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject call(String service, String method, JsonObject request, HttpExchange exchange) {
        if (service.equals("zc-account")) {
            switch (method) {
                case "checkExist":
                    return checkExist(request);
                case "sendVerifyCode":
                    return sendVerifyCode(request);
                case "checkVerifyCode":
                    return checkVerifyCode(request);
                case "register":
                    return register(request);
                case "resetPassword":
                    return resetPassword(request);
                case "login":
                    return login(request);
                case "updateAccessToken":
                    return updateAccessToken(request);
                default:
                    break;
            }
        }
        long userId = authenticate(exchange);
        switch (service + "/" + method) {
            case "zc-account/getUserProfile":
                return getUserProfile(userId);
            case "zc-account/changeNickName":
                return changeNickName(userId, request);
            case "zc-bind/listDevicesWithStatus":
                return listDevices(userId);
            case "zc-bind/bindDevice":
                return bindDevice(userId, request);
            case "zc-bind/isDeviceBound":
                return isDeviceBound(request);
            case "zc-bind/unbindDevice":
                return unbindDevice(userId, request);
            case "zc-bind/changeName":
                return changeName(userId, request);
            case "zc-bind/fetchShareCode":
                return fetchShareCode(userId, request);
            case "zc-bind/bindDeviceWithShareCode":
                return bindWithShareCode(userId, request);
            case "zc-bind/sendToDevice":
                return sendToDevice(userId, request);
            case "zc-feedback/submitFeedback":
                return submitFeedback(request);
            case "zc-ota/checkUpdate": {
                JsonObject reply = new JsonObject();
                reply.addProperty("currentVersion", boundDevice(userId, request.get("deviceId").getAsLong()).robot.firmwareVersion());
                reply.addProperty("targetVersion", NEWEST_FIRMWARE);
                return reply;
            }
            case "zc-ota/confirmUpdate":
                return confirmUpdate(userId, request);
            case "zc-dstore/findDeviceData": {
                JsonObject reply = new JsonObject();
                reply.add("object", boundDevice(userId, request.get("deviceId").getAsLong()).robot.properties());
                return reply;
            }
            default:
                if (service.startsWith("zc-")) {
                    throw new CloudError(3900, "unknown method " + service + "/" + method);
                }
                return robotService(userId, method, request);
        }
    }

    /** Checks the signature headers and returns the caller's user id. */
    private synchronized long authenticate(HttpExchange exchange) {
        String userId = exchange.getRequestHeaders().getFirst("X-User-Id");
        User user = userId == null ? null : users.get(Long.parseLong(userId));
        if (user == null || user.token == null || System.currentTimeMillis() > user.tokenExpire) {
            throw new CloudError(3516, "no valid login");
        }
        String timestamp = exchange.getRequestHeaders().getFirst("X-Timestamp");
        String timeout = exchange.getRequestHeaders().getFirst("X-Timeout");
        String nonce = exchange.getRequestHeaders().getFirst("X-Nonce");
        String signature = exchange.getRequestHeaders().getFirst("X-Signature");
        if (timestamp == null || timeout == null || nonce == null
                || System.currentTimeMillis() / 1000 > Long.parseLong(timestamp) + Long.parseLong(timeout)
                || !hmac(user.token, userId + timestamp + timeout + nonce).equals(signature)) {
            throw new CloudError(3516, "bad signature");
        }
        return user.id;
    }

    private static String hmac(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when the user is logged in: the gateway's loginWithSign asks this. */
    synchronized boolean loggedIn(long userId) {
        User user = users.get(userId);
        return user != null && user.token != null && System.currentTimeMillis() <= user.tokenExpire;
    }

    // ---- accounts

    private synchronized JsonObject checkExist(JsonObject request) {
        JsonObject reply = new JsonObject();
        reply.addProperty("exist", usersByAccount.containsKey(request.get("account").getAsString()));
        return reply;
    }

    private synchronized JsonObject sendVerifyCode(JsonObject request) {
        String account = request.get("account").getAsString();
        int count = codeCounts.getOrDefault(account, 0);
        if (count >= CODE_LIMIT) {
            throw new CloudError(3004, "too many verification codes for " + account);
        }
        codeCounts.put(account, count + 1);
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(account, code);
        System.out.println("[stand-in cloud] verification code for " + account + ": " + code);
        return new JsonObject();
    }

    private synchronized JsonObject checkVerifyCode(JsonObject request) {
        JsonObject reply = new JsonObject();
        reply.addProperty("valid", request.get("verifyCode").getAsString().equals(codes.get(request.get("account").getAsString())));
        return reply;
    }

    private void useCode(String account, String code) {
        if (!code.equals(codes.get(account))) {
            throw new CloudError(3503, "wrong verification code");
        }
        codes.remove(account);
    }

    private synchronized JsonObject register(JsonObject request) {
        String email = request.get("email").getAsString();
        String account = email.isEmpty() ? request.get("phone").getAsString() : email;
        if (usersByAccount.containsKey(account)) {
            throw new CloudError(3502, "account exists");
        }
        useCode(account, request.get("verifyCode").getAsString());
        User user = new User(nextUserId++, account, request.get("password").getAsString(), request.get("nickName").getAsString());
        users.put(user.id, user);
        usersByAccount.put(account, user);
        return loginReply(user);
    }

    private synchronized JsonObject resetPassword(JsonObject request) {
        User user = existingUser(request.get("account").getAsString());
        useCode(user.account, request.get("verifyCode").getAsString());
        user.password = request.get("password").getAsString();
        return loginReply(user);
    }

    private synchronized JsonObject login(JsonObject request) {
        User user = existingUser(request.get("account").getAsString());
        if (!user.password.equals(request.get("password").getAsString())) {
            throw new CloudError(3504, "wrong account or password");
        }
        return loginReply(user);
    }

    private User existingUser(String account) {
        User user = usersByAccount.get(account);
        if (user == null) {
            throw new CloudError(3501, "no such account");
        }
        return user;
    }

    /** Gives the user new tokens. */
    private JsonObject loginReply(User user) {
        issueTokens(user);
        JsonObject reply = tokens(user);
        reply.addProperty("userId", user.id);
        reply.addProperty("nickName", user.nickName);
        return reply;
    }

    private void issueTokens(User user) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        user.token = HexFormat.of().formatHex(bytes);
        random.nextBytes(bytes);
        user.refreshToken = HexFormat.of().formatHex(bytes);
        user.tokenExpire = System.currentTimeMillis() + TOKEN_LIFE_MS;
        user.refreshTokenExpire = System.currentTimeMillis() + REFRESH_TOKEN_LIFE_MS;
    }

    private static JsonObject tokens(User user) {
        JsonObject reply = new JsonObject();
        reply.addProperty("token", user.token);
        reply.addProperty("tokenExpire", user.tokenExpire);
        reply.addProperty("refreshToken", user.refreshToken);
        reply.addProperty("refreshTokenExpire", user.refreshTokenExpire);
        return reply;
    }

    private synchronized JsonObject updateAccessToken(JsonObject request) {
        String refreshToken = request.get("refreshToken").getAsString();
        for (User user : users.values()) {
            if (refreshToken.equals(user.refreshToken) && System.currentTimeMillis() <= user.refreshTokenExpire) {
                issueTokens(user);
                return tokens(user);
            }
        }
        throw new CloudError(3515, "refresh token no longer valid");
    }

    private synchronized JsonObject getUserProfile(long userId) {
        User user = users.get(userId);
        JsonObject reply = new JsonObject();
        reply.addProperty("userId", user.id);
        reply.addProperty("email", user.account);
        reply.addProperty("nick_name", user.nickName);
        return reply;
    }

    private synchronized JsonObject changeNickName(long userId, JsonObject request) {
        users.get(userId).nickName = request.get("nickName").getAsString();
        return new JsonObject();
    }

    // ---- binding

    private static JsonObject deviceJson(Device device) {
        JsonObject object = new JsonObject();
        object.addProperty("deviceId", device.deviceId);
        object.addProperty("physicalDeviceId", device.robot.physicalDeviceId());
        object.addProperty("subDomain", device.robot.subDomain());
        object.addProperty("name", device.name);
        object.addProperty("owner", device.owner);
        object.addProperty("status", device.robot.online() ? 1 : 0);
        return object;
    }

    private Device deviceByPhysicalId(String physicalDeviceId) {
        for (Device device : devices.values()) {
            if (device.robot.physicalDeviceId().equals(physicalDeviceId)) {
                return device;
            }
        }
        return null;
    }

    /** The device, if the user has it bound. Also used by the gateway for subscriptions. */
    synchronized Device boundDevice(long userId, long deviceId) {
        Device device = devices.get(deviceId);
        if (device == null || !device.users.contains(userId)) {
            throw new CloudError(3810, "device " + deviceId + " not bound to the user");
        }
        return device;
    }

    private synchronized JsonObject listDevices(long userId) {
        JsonArray list = new JsonArray();
        for (Device device : devices.values()) {
            if (device.users.contains(userId)) {
                list.add(deviceJson(device));
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("devices", list);
        return reply;
    }

    private synchronized JsonObject bindDevice(long userId, JsonObject request) {
        Device device = deviceByPhysicalId(request.get("physicalDeviceId").getAsString());
        if (device == null || !device.robot.bindable()) {
            throw new CloudError(3807, "device offline");
        }
        if (device.owner == 0) {
            device.owner = userId;
            device.name = request.get("name").getAsString();
            device.users.add(userId);
        } else if (!device.users.contains(userId)) {
            throw new CloudError(3808, "device bound by another user");
        }
        return deviceJson(device);
    }

    private synchronized JsonObject isDeviceBound(JsonObject request) {
        Device device = deviceByPhysicalId(request.get("physicalDeviceId").getAsString());
        JsonObject reply = new JsonObject();
        reply.addProperty("isBound", device != null && device.owner != 0);
        return reply;
    }

    /** The owner's unbind frees the device for everybody; a shared user's drops only theirs. */
    private synchronized JsonObject unbindDevice(long userId, JsonObject request) {
        Device device = boundDevice(userId, request.get("deviceId").getAsLong());
        if (device.owner == userId) {
            device.owner = 0;
            device.name = "";
            device.users.clear();
        } else {
            device.users.remove(userId);
        }
        return new JsonObject();
    }

    private synchronized JsonObject changeName(long userId, JsonObject request) {
        boundDevice(userId, request.get("deviceId").getAsLong()).name = request.get("name").getAsString();
        return new JsonObject();
    }

    private synchronized JsonObject fetchShareCode(long userId, JsonObject request) {
        Device device = boundDevice(userId, request.get("deviceId").getAsLong());
        byte[] bytes = new byte[8];
        random.nextBytes(bytes);
        String code = HexFormat.of().formatHex(bytes);
        shares.put(code, new Share(device.deviceId, System.currentTimeMillis() + request.get("timeout").getAsLong()));
        JsonObject reply = new JsonObject();
        reply.addProperty("shareCode", code);
        return reply;
    }

    private synchronized JsonObject bindWithShareCode(long userId, JsonObject request) {
        Share share = shares.get(request.get("shareCode").getAsString());
        Device device = share == null ? null : devices.get(share.deviceId());
        if (device == null || System.currentTimeMillis() > share.expires() || device.owner == 0) {
            throw new CloudError(3809, "unknown or expired share code");
        }
        device.users.add(userId);
        return deviceJson(device);
    }

    /** Relays a device message; the robot is called outside the cloud's lock. */
    private JsonObject sendToDevice(long userId, JsonObject request) {
        Device device;
        synchronized (this) {
            device = deviceByPhysicalId(request.get("physicalDeviceId").getAsString());
            if (device == null || !device.users.contains(userId)) {
                throw new CloudError(3810, "device not bound to the user");
            }
        }
        if (!device.robot.online()) {
            throw new CloudError(3807, "device offline");
        }
        Object[] answer = device.robot.deviceMessage(request.get("messageCode").getAsInt(),
                Base64.getDecoder().decode(request.get("content").getAsString()));
        JsonObject reply = new JsonObject();
        reply.addProperty("messageCode", ((Number) answer[0]).intValue());
        reply.addProperty("content", Base64.getEncoder().encodeToString((byte[]) answer[1]));
        return reply;
    }

    private synchronized JsonObject submitFeedback(JsonObject request) {
        feedback.add(request.get("content").getAsString());
        return new JsonObject();
    }

    private JsonObject confirmUpdate(long userId, JsonObject request) {
        Robot robot = boundDevice(userId, request.get("deviceId").getAsLong()).robot;
        if (!robot.online()) {
            throw new CloudError(3807, "device offline");
        }
        if (!robot.startUpdate(request.get("targetVersion").getAsString())) {
            throw new CloudError(3811, "device busy");
        }
        return new JsonObject();
    }

    /** Relays a call of the robot's own services to the robot whose deviceId is device_id. */
    private JsonObject robotService(long userId, String method, JsonObject request) {
        JsonElement id = request.get("device_id");
        if (id == null) {
            throw new CloudError(3900, "no device_id in " + method);
        }
        JsonObject reply = boundDevice(userId, id.getAsLong()).robot.service(method, request);
        if (reply == null) {
            throw new CloudError(3900, "unknown method " + method);
        }
        return reply;
    }
}
