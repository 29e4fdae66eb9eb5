package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Stand-in for the x901 robot vacuum, a device that can't be had here. It keeps its own state and
 * computes every reply from it: work mode, battery (drains while it runs, charges on the dock),
 * the flat of SimHome that it explores and cleans (a path that grows by a few cells a second),
 * virtual walls and no-go zones, rooms and their names, saved maps, the schedule table, side
 * brush, suction, water, voice, carpet, consumables, history records, firmware version and
 * errors. The stand-in cloud relays device messages and cloud services to it and forwards what it
 * pushes; on loopback UDP it takes the home Wi-Fi from the app (set-Wi-Fi exchange), and only
 * then can it be bound.
 */
public class SimRobot implements Robot {

    /** Work modes (status byte 0, work_pattern) and 0x46 command bytes. */
    private static final int SLEEP = 1, STANDBY = 2, ALONG_WALL = 4, KEY_POINT = 5, CLEAN = 6, EDIT = 7,
            RECHARGE = 8, DOCKED = 9, REMOTE = 10, FIND = 11, PAUSED = 12, TEMP_KEY_POINT = 13, OTA = 14,
            EXPLORE = 15, STOP = 16, DOCK_SLEEP = 17, SLEEP_2 = 18, EXPLORE_HINTED = 19;
    private static final int DEVICE_TYPE = 0x90;
    /** History reasons (texts in DeviceUtils.setCleanReason): started by the app or a schedule. */
    private static final int START_APP = 1, START_SCHEDULE = 4;
    /** Stopped: job done, by the app, low battery, an error. */
    private static final int STOP_DONE = 1, STOP_APP = 2, STOP_LOW_BATTERY = 5, STOP_ERROR = 6;
    /** Cells moved per second, and the seconds idle before the robot sleeps. */
    private static final int SPEED = 5, SLEEP_AFTER_S = 600;
    /** Suction percent for the 0x48 modes normal, turbo, eco. */
    private static final int[] SUCTION = {70, 100, 40};
    /** Life in hours of side brush, roll brush and filter. */
    private static final int[] LIFE_H = {150, 300, 150};
    private static final int UDP_PORT = 6689, PHONE_FIND_PORT = 8689;

    /** One clock for every stand-in robot: the 1 s ticks and the pushes, in order. */
    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "x901-robot");
        t.setDaemon(true);
        return t;
    });

    /** A run the robot drives: a clean (whole flat, rooms or area), along-wall, spot, explore or going home. */
    private final class Job {
        final int kind;
        final long start = millis() / 1000;
        final int startReason;
        final boolean newMap;
        final boolean area;
        final List<int[]> route;
        int at;
        /** Temporary key-point: the route index where the spot inserted into a clean ends. */
        int spotEnd = -1;

        Job(int kind, int startReason, boolean newMap, boolean area, List<int[]> route) {
            this.kind = kind;
            this.startReason = startReason;
            this.newMap = newMap;
            this.area = area;
            this.route = route;
        }

        boolean cleans() {
            return kind == CLEAN || kind == ALONG_WALL || kind == KEY_POINT;
        }
    }

    private static final class SavedMap {
        final int id;
        final boolean[] seen;
        final byte[] road;
        String rooms;
        byte[] walls = new byte[254];

        SavedMap(int id, boolean[] seen, byte[] road) {
            this.id = id;
            this.seen = seen;
            this.road = road;
        }
    }

    private final String physicalDeviceId;
    private volatile Listener listener;
    private volatile String ssid;
    private String password;
    private volatile boolean powered = true;
    private DatagramSocket udp;
    private Thread udpThread;
    private ScheduledFuture<?> announce;

    private int mode = DOCKED, prevMode;
    private int battery = 86, error;
    private int x = SimHome.DOCK_X, y = SimHome.DOCK_Y, heading;
    private int language, suction, water, voice, sideBrush, carpet;
    private final long[] worn = {40 * 3600L, 90 * 3600L, 60 * 3600L};
    private final byte[] schedule = new byte[280];
    private long clockOffsetMs;
    private long lastMinute = minuteNow();
    private String firmware = "1.0.0", otaTarget;
    private int otaProgress = -1;
    private int idleSeconds, batterySeconds;

    private final Map<Integer, SavedMap> maps = new HashMap<>();
    private final List<Integer> history = new ArrayList<>();
    private int currentMap, lastMapId;
    private boolean[] seen = new boolean[SimHome.W * SimHome.H];
    private boolean[] cleaned = new boolean[SimHome.W * SimHome.H];
    private Job job;
    private int targetRooms;
    private byte[] areaSetting = new byte[18];
    private int cleanSeconds, cleanCells;
    /** Path points of the last runs (path units, x y pairs) and the rows searchCleanRoadDataMore pages. */
    private final List<Integer> trail = new ArrayList<>();
    private final List<JsonObject> trailRows = new ArrayList<>();
    private final List<JsonObject> records = new ArrayList<>();

    public SimRobot(String physicalDeviceId) {
        this.physicalDeviceId = physicalDeviceId;
        defaults();
        CLOCK.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
    }

    private void defaults() {
        language = 2;
        suction = SUCTION[0];
        water = 1;
        voice = (60 << 1) | 1;
        sideBrush = 2;
        carpet = 0;
    }

    @Override
    public String physicalDeviceId() {
        return physicalDeviceId;
    }

    @Override
    public String subDomain() {
        return "x901";
    }

    @Override
    public boolean bindable() {
        return ssid != null;
    }

    @Override
    public boolean online() {
        return ssid != null && powered;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Powers the robot off (offline to the cloud, though it keeps its state) or on again. */
    public void setOnline(boolean on) {
        powered = on;
    }

    /** The home Wi-Fi, as the set-Wi-Fi exchange gives it: the robot joins it and can be bound. */
    public synchronized void setWifi(String ssid, String password) {
        this.password = password;
        this.ssid = ssid;
    }

    public String wifiSsid() {
        return ssid;
    }

    /** The robot reports an error (DeviceUtils.setErroeText codes; 0 clears it): it stops where it is. */
    public synchronized void reportError(int code) {
        error = code;
        if (code != 0 && job != null) {
            end(STOP_ERROR);
            mode = STANDBY;
        }
        settle();
        pushProperty();
    }

    @Override
    public synchronized String firmwareVersion() {
        return firmware;
    }

    /**
     * Starts a firmware update to targetVersion: mode 14, update_progress pushed each second (9,
     * 18 ... 99, then 100 with the new version). True again while it is updating to that version
     * (a second confirm); false while the robot is busy or updating to another one.
     */
    @Override
    public synchronized boolean startUpdate(String targetVersion) {
        if (mode == OTA && targetVersion.equals(otaTarget)) {
            return true;
        }
        if (job != null || mode == EDIT || mode == OTA) {
            return false;
        }
        prevMode = mode;
        mode = OTA;
        otaTarget = targetVersion;
        otaProgress = 0;
        pushProperty();
        return true;
    }

    /** Lets the given number of seconds of robot time pass at once (the tests' fast forward). */
    public void advance(int seconds) {
        for (int i = 0; i < seconds; i++) {
            synchronized (this) {
                clockOffsetMs += 1000;
                tick();
            }
        }
    }

    // ---------------------------------------------------------------- device messages

    @Override
    public synchronized Object[] deviceMessage(int code, byte[] p) {
        if (p == null) {
            p = new byte[0];
        }
        byte[] reply = {0};
        boolean changed = true;
        switch (code) {
            case 0x41:
                reply = status();
                changed = false;
                break;
            case 0x44:
                reply = new byte[]{0, 0, (byte) left(0), (byte) left(1), (byte) left(2)};
                changed = false;
                break;
            case 0x46:
                reply = new byte[]{(byte) command(arg(p, 0))};
                break;
            case 0x47:
                if (idle()) {
                    startClean(ByteBuffer.wrap(Arrays.copyOf(p, 4)).getInt(), null, arg(p, 5), START_APP);
                }
                break;
            case 0x48:
                if (arg(p, 0) != 0xFF) {
                    suction = arg(p, 0) <= 2 ? SUCTION[arg(p, 0)] : Math.max(1, Math.min(100, arg(p, 0) - 3));
                }
                if (p.length > 1 && arg(p, 1) <= 2) {
                    water = arg(p, 1);
                }
                reply = new byte[]{(byte) suctionMode(), (byte) water};
                break;
            case 0x49:
                remote(arg(p, 0));
                reply = new byte[]{(byte) arg(p, 0)};
                break;
            case 0x4b:
                // The app names no part, so every consumable counts as new.
                Arrays.fill(worn, 0);
                break;
            case 0x4c:
                setClock(p);
                changed = false;
                break;
            case 0x4d:
                reply = new byte[]{(byte) arg(p, 0)};
                changed = false;
                break;
            case 0x4e:
                voice = arg(p, 0);
                reply = new byte[]{(byte) voice, (byte) arg(p, 1)};
                break;
            case 0x4f:
                factoryReset();
                break;
            case 0x59:
                setWalls(p);
                break;
            case 0x5a:
                if (mode != EDIT) {
                    prevMode = mode;
                }
                mode = EDIT;
                reply = new byte[]{1};
                break;
            case 0x5b:
                language = arg(p, 0);
                reply = new byte[]{(byte) language};
                break;
            case 0x5c:
                sideBrush = arg(p, 0);
                reply = new byte[]{(byte) sideBrush};
                break;
            case 0x5e:
                areaSetting = Arrays.copyOf(p, 18);
                pushClass("clean_area_info", one("clean_area", b64(Arrays.copyOf(areaSetting, 16))));
                if (idle()) {
                    startClean(0, SimHome.quad(areaSetting, 0), arg(p, 17), START_APP);
                }
                break;
            case 0x5f:
                if (p.length == 280) {
                    System.arraycopy(p, 0, schedule, 0, 280);
                }
                reply = schedule.clone();
                break;
            case 0x60:
                carpet = arg(p, 0) == 1 ? 1 : 0;
                reply = new byte[]{(byte) carpet};
                break;
            case 0x62:
                setMapIds(p);
                break;
            case 0x63:
                reply = schedule.clone();
                changed = false;
                break;
            default:
                changed = false;
                break;
        }
        if (changed) {
            settle();
            pushProperty();
        }
        return new Object[]{code, reply};
    }

    /** The 26-byte status (0x41). */
    private byte[] status() {
        return ByteBuffer.allocate(26).put((byte) mode).put((byte) (scheduleOn() ? 1 : 0)).put((byte) language)
                .put((byte) (suction + 3)).put((byte) water).put((byte) battery).put((byte) voice)
                .put((byte) lightMode()).put((byte) error).put((byte) DEVICE_TYPE).putShort((short) 0)
                .putShort((short) x).putShort((short) y).putShort((short) SimHome.DOCK_X).putShort((short) SimHome.DOCK_Y)
                .put((byte) sideBrush).putInt(targetRooms).put((byte) carpet).array();
    }

    /** A 0x46 work-mode command; returns the new mode. */
    private int command(int cmd) {
        if (mode == OTA) {
            return mode;
        }
        if (cmd != FIND) {
            error = 0;
        }
        switch (cmd) {
            case STANDBY:
                if (mode == EDIT) {
                    mode = prevMode;
                } else if (mode == CLEAN || mode == TEMP_KEY_POINT) {
                    mode = PAUSED;
                } else if (job != null && mode != PAUSED) {
                    end(STOP_APP);
                    mode = STANDBY;
                } else if (mode == DOCK_SLEEP) {
                    mode = DOCKED;
                } else if (mode != PAUSED && mode != DOCKED) {
                    mode = STANDBY;
                }
                break;
            case ALONG_WALL:
                if (idle() || mode == PAUSED) {
                    int room = SimHome.cell(x, y) >= 11 ? SimHome.cell(x, y) : 11;
                    for (int[] r : SimHome.ROOMS) {
                        if (r[0] == room) {
                            SimHome.Route route = route();
                            route.ring(r[1], r[2], r[3], r[4], reachable(), x, y);
                            start(ALONG_WALL, START_APP, route.cells);
                        }
                    }
                }
                break;
            case KEY_POINT:
                if (mode == CLEAN) {
                    SimHome.Route spot = route();
                    spot.spiral(x, y, reachable());
                    spot.to(x, y);
                    job.route.addAll(job.at, spot.cells);
                    job.spotEnd = job.at + spot.cells.size();
                    mode = TEMP_KEY_POINT;
                } else if (idle() || mode == PAUSED) {
                    SimHome.Route spot = route();
                    spot.spiral(x, y, reachable());
                    start(KEY_POINT, START_APP, spot.cells);
                }
                break;
            case CLEAN:
                if (mode == PAUSED || mode == TEMP_KEY_POINT) {
                    if (job.spotEnd > job.at) {
                        job.route.subList(job.at, job.spotEnd).clear();
                        if (job.at < job.route.size()) {
                            SimHome.Route back = route();
                            back.to(job.route.get(job.at)[0], job.route.get(job.at)[1]);
                            if (!back.cells.isEmpty()) {
                                back.cells.remove(back.cells.size() - 1);
                                job.route.addAll(job.at, back.cells);
                            }
                        }
                    }
                    job.spotEnd = -1;
                    mode = CLEAN;
                } else if (idle()) {
                    startClean(0, null, 1, START_APP);
                }
                break;
            case RECHARGE:
                if (mode != EDIT) {
                    if (job != null && job.kind != RECHARGE) {
                        end(STOP_APP);
                    }
                    goHome();
                }
                break;
            case STOP:
                if (job != null && job.kind != RECHARGE) {
                    end(STOP_APP);
                    mode = STANDBY;
                }
                break;
            case EXPLORE:
            case EXPLORE_HINTED:
                if (idle() && atDock()) {
                    boolean[] ok = reachable();
                    SimHome.Route route = route();
                    for (int[] r : SimHome.ROOMS) {
                        route.sweep(r[1], r[2], r[3], r[4], 25, ok);
                    }
                    seen = new boolean[seen.length];
                    start(EXPLORE, START_APP, route.cells);
                    mode = cmd;
                }
                break;
            default:
                break;
        }
        settle();
        return mode;
    }

    /** No run going (or only the way home) and no edit or update: a new run may start. */
    private boolean idle() {
        return (job == null || job.kind == RECHARGE) && mode != EDIT && mode != OTA;
    }

    private boolean atDock() {
        return x == SimHome.DOCK_X && y == SimHome.DOCK_Y;
    }

    /** A robot standing on its dock with nothing to do is charging there. */
    private void settle() {
        if (job == null && atDock() && (mode == STANDBY || mode == SLEEP || mode == SLEEP_2)) {
            mode = DOCKED;
        }
    }

    private SimHome.Route route() {
        return new SimHome.Route(x, y, SimHome.blocked(walls()));
    }

    private boolean[] reachable() {
        return SimHome.reach(x, y, SimHome.blocked(walls()));
    }

    /** A planned clean: the rooms of the mask (0 = all), or the area quad, `times` passes. */
    private void startClean(int rooms, int[] area, int times, int reason) {
        boolean newMap = currentMap == 0 || !history.contains(currentMap);
        boolean[] ok = reachable();
        SimHome.Route route = route();
        for (int pass = 0; pass < Math.max(1, Math.min(3, times)); pass++) {
            for (int[] r : SimHome.ROOMS) {
                if (area != null) {
                    boolean[] in = new boolean[ok.length];
                    for (int cy = r[2]; cy <= r[4]; cy++) {
                        for (int cx = r[1]; cx <= r[3]; cx++) {
                            in[SimHome.index(cx, cy)] = ok[SimHome.index(cx, cy)] && SimHome.inQuad(area, cx, cy);
                        }
                    }
                    route.sweep(r[1], r[2], r[3], r[4], 5, in);
                } else if (rooms == 0 || (rooms & (1 << (r[0] - 11))) != 0) {
                    route.sweep(r[1], r[2], r[3], r[4], 5, ok);
                }
            }
        }
        if (newMap) {
            seen = new boolean[seen.length];
        }
        targetRooms = area != null ? 0 : rooms;
        job = new Job(CLEAN, reason, newMap, area != null, route.cells);
        newRun();
        mode = CLEAN;
    }

    private void start(int kind, int reason, List<int[]> cells) {
        if (job != null && job.kind != RECHARGE) {
            end(STOP_APP);
        }
        job = new Job(kind, reason, kind == EXPLORE, false, cells);
        newRun();
        mode = kind;
    }

    /** A new run clears the path and the real-time map on the app (point 32767, 32767). */
    private void newRun() {
        trail.clear();
        trailRows.clear();
        cleaned = new boolean[cleaned.length];
        cleanSeconds = 0;
        cleanCells = 0;
        pushClass("clean_realtime", realtime(new int[]{32767, 32767}));
        look();
        step(new int[0][]);
    }

    private void goHome() {
        SimHome.Route route = route();
        route.to(SimHome.DOCK_X, SimHome.DOCK_Y);
        job = route.cells.isEmpty() ? null : new Job(RECHARGE, 0, false, false, route.cells);
        mode = job != null ? RECHARGE : atDock() ? DOCKED : STANDBY;
    }

    /** Ends the run: a clean writes its history record, a finished new map becomes the current map. */
    private void end(int stopReason) {
        Job j = job;
        job = null;
        targetRooms = 0;
        if (j.area) {
            pushClass("clean_area_info", one("clean_area", b64(new byte[16])));
        }
        if (j.newMap && j.at >= j.route.size()) {
            makeMap();
        }
        if (!j.cleans()) {
            return;
        }
        int[] bounds = new int[4];
        byte[] slam = SimHome.encode(seen, bounds);
        JsonObject r = new JsonObject();
        r.addProperty("clean_slam", slam == null ? "" : b64(slam));
        r.addProperty("clean_road", b64(road(false)));
        r.addProperty("wall_data", b64(historyWalls(walls())));
        SavedMap m = maps.get(currentMap);
        r.addProperty("room_data", m == null || m.rooms == null ? "" : m.rooms);
        r.addProperty("start_time", j.start);
        r.addProperty("clean_area", cleanCells / 400);
        r.addProperty("clean_time", cleanSeconds);
        r.addProperty("slam_x_max", bounds[0]);
        r.addProperty("slam_x_min", bounds[1]);
        r.addProperty("slam_y_max", bounds[2]);
        r.addProperty("slam_y_min", bounds[3]);
        r.addProperty("start_reason", j.startReason);
        r.addProperty("stop_reason", stopReason);
        records.add(r);
        if (records.size() > 7) {
            records.remove(0);
        }
    }

    /**
     * The path of the run (path units): history form (the dock first), or map form (the dock
     * last, where the app takes the charger from).
     */
    private byte[] road(boolean dockLast) {
        ByteBuffer b = ByteBuffer.allocate(4 + 2 * trail.size());
        if (!dockLast) {
            b.putShort((short) SimHome.pathUnit(SimHome.DOCK_X)).putShort((short) SimHome.pathUnit(SimHome.DOCK_Y));
        }
        for (int v : trail) {
            b.putShort((short) v);
        }
        if (dockLast) {
            b.putShort((short) SimHome.pathUnit(SimHome.DOCK_X)).putShort((short) SimHome.pathUnit(SimHome.DOCK_Y));
        }
        return b.array();
    }

    /** A new map from what the run saw: its id is a unix time, it replaces an unsaved current map. */
    private void makeMap() {
        int id = (int) Math.max(millis() / 1000, lastMapId + 1L);
        lastMapId = id;
        maps.put(id, new SavedMap(id, seen.clone(), road(true)));
        setCurrent(id);
        maps.keySet().removeIf(k -> k != currentMap && !history.contains(k));
    }

    private void setCurrent(int id) {
        if (id == currentMap) {
            return;
        }
        currentMap = id;
        if (maps.containsKey(id)) {
            seen = maps.get(id).seen.clone();
        }
        pushClass("robot_map_id", one("map_id", b64(ByteBuffer.allocate(4).putInt(id).array())));
        pushClass("forbid_area_setting", one("forbid_area_setting", b64(walls())));
    }

    /** 0x62: the edited map ids, current first; history kept ascending, at most 3, without gaps. */
    private void setMapIds(byte[] p) {
        TreeSet<Integer> kept = new TreeSet<>();
        for (int i = 4; i + 3 < p.length; i += 4) {
            int id = ByteBuffer.wrap(p, i, 4).getInt();
            if (maps.containsKey(id)) {
                kept.add(id);
            }
        }
        while (kept.size() > 3) {
            kept.pollFirst();
        }
        int cur = p.length >= 4 ? ByteBuffer.wrap(p, 0, 4).getInt() : 0;
        history.clear();
        history.addAll(kept);
        setCurrent(maps.containsKey(cur) ? cur : 0);
        maps.keySet().removeIf(k -> k != currentMap && !history.contains(k));
    }

    /** The walls and zones blob (254 bytes) of the current map. */
    private byte[] walls() {
        SavedMap m = maps.get(currentMap);
        return m == null ? new byte[254] : m.walls;
    }

    private void setWalls(byte[] p) {
        SavedMap m = maps.get(currentMap);
        if (m != null) {
            m.walls = Arrays.copyOf(p, 254);
            pushClass("forbid_area_setting", one("forbid_area_setting", b64(m.walls)));
        }
        if (mode == EDIT) {
            mode = prevMode;
        }
    }

    /** History records keep the zone count at byte 82 and the zones from byte 83. */
    private static byte[] historyWalls(byte[] w) {
        byte[] h = new byte[253];
        System.arraycopy(w, 0, h, 0, 82);
        h[1] = w[0] == 1 ? w[1] : 0;
        h[82] = w[82] == 1 ? w[83] : 0;
        System.arraycopy(w, 84, h, 83, 170);
        return h;
    }

    /** Remote control (0x49): 1 ahead, 3 turn left, 4 turn right. */
    private void remote(int direction) {
        if (mode != STANDBY && mode != REMOTE) {
            return;
        }
        mode = REMOTE;
        if (direction == 1) {
            boolean[] blocked = SimHome.blocked(walls());
            for (int i = 0; i < 5 && SimHome.free(x + SimHome.DX[heading], y + SimHome.DY[heading], blocked); i++) {
                x += SimHome.DX[heading];
                y += SimHome.DY[heading];
                look();
            }
        } else if (direction == 3) {
            heading = (heading + 1) % 4;
        } else if (direction == 4) {
            heading = (heading + 3) % 4;
        }
    }

    /** 0x4c: the phone's time {year hi, year lo, month, day, weekday, hour, minute, second}. */
    private void setClock(byte[] p) {
        try {
            LocalDateTime t = LocalDateTime.of((arg(p, 0) << 8) | arg(p, 1), arg(p, 2), arg(p, 3), arg(p, 5), arg(p, 6), arg(p, 7));
            clockOffsetMs = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() - System.currentTimeMillis();
            lastMinute = minuteNow();
        } catch (DateTimeException ignored) {
            // Not a time: the clock keeps running as it was.
        }
    }

    /** The robot's clock: this machine's, moved by 0x4c and by advance. */
    private long millis() {
        return System.currentTimeMillis() + clockOffsetMs;
    }

    private LocalDateTime now() {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis()), ZoneId.systemDefault());
    }

    private long minuteNow() {
        LocalDateTime t = now();
        return t.toLocalDate().toEpochDay() * 1440 + t.getHour() * 60 + t.getMinute();
    }

    private boolean scheduleOn() {
        for (int i = 0; i < 280; i += 28) {
            if (schedule[i + 2] != 0 && schedule[i + 1] == 1) {
                return true;
            }
        }
        return false;
    }

    /** 0x4f: settings, maps, schedules and records go, and so does the home Wi-Fi. */
    private void factoryReset() {
        job = null;
        mode = atDock() ? DOCKED : STANDBY;
        error = 0;
        defaults();
        Arrays.fill(schedule, (byte) 0);
        maps.clear();
        history.clear();
        currentMap = 0;
        seen = new boolean[seen.length];
        trail.clear();
        trailRows.clear();
        records.clear();
        targetRooms = 0;
        areaSetting = new byte[18];
        clockOffsetMs = 0;
        ssid = null;
        password = null;
    }

    private int suctionMode() {
        return suction >= 90 ? 1 : suction <= 50 ? 2 : 0;
    }

    /** Percent left of side brush (0), roll brush (1), filter (2). */
    private int left(int part) {
        return (int) Math.max(0, 100 - worn[part] * 100 / (LIFE_H[part] * 3600L));
    }

    private int lightMode() {
        return currentMap != 0 && history.contains(currentMap) ? 1 : 0;
    }

    private byte[] mapSave() {
        ByteBuffer b = ByteBuffer.allocate(4 + 4 * history.size()).putInt(currentMap);
        for (int id : history) {
            b.putInt(id);
        }
        return b.array();
    }

    // ---------------------------------------------------------------- time passing

    private synchronized void tick() {
        int oldMode = mode, oldBattery = battery;
        if (mode == OTA) {
            if (otaProgress < 99) {
                otaProgress = Math.min(99, otaProgress + 9);
                pushProperty();
            } else {
                firmware = otaTarget;
                otaProgress = 100;
                mode = prevMode == DOCK_SLEEP ? DOCKED : prevMode;
                pushProperty();
                otaProgress = -1;
            }
            return;
        }
        boolean moving = job != null && mode != PAUSED && mode != EDIT;
        if (moving) {
            List<int[]> cells = job.route.subList(job.at, Math.min(job.route.size(), job.at + SPEED));
            int[][] next = cells.toArray(new int[0][]);
            job.at += next.length;
            if (job.cleans()) {
                cleanSeconds++;
                for (int i = 0; i < worn.length; i++) {
                    worn[i]++;
                }
            }
            step(next);
            if (mode == TEMP_KEY_POINT && job.at >= job.spotEnd) {
                job.spotEnd = -1;
                mode = CLEAN;
            }
            if (job.at >= job.route.size()) {
                arrive();
            }
        }
        batterySeconds++;
        if (job == null && atDock() && (mode == DOCKED || mode == DOCK_SLEEP || mode == EDIT)) {
            if (batterySeconds % 3 == 0 && battery < 100) {
                battery++;
            }
        } else if (moving ? batterySeconds % 15 == 0 : batterySeconds % 300 == 0) {
            battery = Math.max(0, battery - 1);
        }
        if (battery <= 15 && job != null && job.kind != RECHARGE && mode != PAUSED) {
            end(STOP_LOW_BATTERY);
            goHome();
        }
        idleSeconds = mode == oldMode ? idleSeconds + 1 : 0;
        if (idleSeconds >= SLEEP_AFTER_S && (mode == STANDBY || (mode == DOCKED && battery == 100))) {
            mode = mode == STANDBY ? SLEEP : DOCK_SLEEP;
        }
        runSchedule();
        if (mode != oldMode || battery != oldBattery) {
            pushProperty();
        }
    }

    /** The run reached the end of its route. */
    private void arrive() {
        switch (job.kind) {
            case RECHARGE:
                job = null;
                mode = DOCKED;
                break;
            case CLEAN:
            case EXPLORE:
                end(STOP_DONE);
                goHome();
                break;
            default:
                end(STOP_DONE);
                mode = STANDBY;
                break;
        }
    }

    /** Moves along the given cells: sees, cleans, and reports the path. */
    private void step(int[][] cells) {
        int from = Math.max(0, trail.size() - 2);
        for (int[] c : cells) {
            x = c[0];
            y = c[1];
            look();
            if (job.cleans()) {
                for (int cy = y - 2; cy <= y + 2; cy++) {
                    for (int cx = x - 2; cx <= x + 2; cx++) {
                        if (SimHome.floor(cx, cy) && !cleaned[SimHome.index(cx, cy)]) {
                            cleaned[SimHome.index(cx, cy)] = true;
                            cleanCells++;
                        }
                    }
                }
            }
            int px = SimHome.pathUnit(x), py = SimHome.pathUnit(y);
            int n = trail.size();
            if (n == 0 || trail.get(n - 2) != px || trail.get(n - 1) != py) {
                trail.add(px);
                trail.add(py);
            }
        }
        if (cells.length == 0 && trail.isEmpty()) {
            trail.add(SimHome.pathUnit(x));
            trail.add(SimHome.pathUnit(y));
        }
        int[] points = new int[trail.size() - from];
        for (int i = 0; i < points.length; i++) {
            points[i] = trail.get(from + i);
        }
        JsonObject push = realtime(points);
        pushClass("clean_realtime", push);
        JsonObject row = new JsonObject();
        row.add("clean_data", push.get("clean_data"));
        row.addProperty("start_time", millis() / 1000);
        trailRows.add(row);
    }

    /** Sees the walls and its own room round it (a 15-cell radius): the real-time map grows. */
    private void look() {
        int room = SimHome.cell(x, y);
        for (int cy = y - 15; cy <= y + 15; cy++) {
            for (int cx = x - 15; cx <= x + 15; cx++) {
                int c = SimHome.cell(cx, cy);
                if (c == SimHome.OBSTACLE || (c != 0 && c == room)) {
                    seen[SimHome.index(cx, cy)] = true;
                }
            }
        }
    }

    private JsonObject realtime(int[] points) {
        ByteBuffer b = ByteBuffer.allocate(2 + 2 * points.length).put((byte) 2).put((byte) 0);
        for (int v : points) {
            b.putShort((short) v);
        }
        JsonObject o = new JsonObject();
        o.addProperty("package_num", 1);
        o.addProperty("clean_data", b64(b.array()));
        o.addProperty("real_clean_time", cleanSeconds);
        o.addProperty("real_clean_area", cleanCells / 4);
        return o;
    }

    /** Schedule slots fire once a minute on the robot's clock (slot week bit Monday 0x01 .. Sunday 0x40). */
    private void runSchedule() {
        long minute = minuteNow();
        if (minute == lastMinute) {
            return;
        }
        lastMinute = minute;
        LocalDateTime t = now();
        for (int i = 0; i < 280; i += 28) {
            int week = schedule[i + 2] & 0xFF;
            if (week != 0 && schedule[i + 1] == 1 && (week & (1 << (t.getDayOfWeek().getValue() - 1))) != 0
                    && schedule[i + 3] == t.getHour() && schedule[i + 4] == t.getMinute() && idle()) {
                int type = schedule[i + 27];
                int rooms = type == 1 ? ByteBuffer.wrap(schedule, i + 6, 4).getInt() : 0;
                startClean(rooms, type == 2 ? SimHome.quad(schedule, i + 10) : null, schedule[i + 26], START_SCHEDULE);
                return;
            }
        }
    }

    // ---------------------------------------------------------------- properties and services

    @Override
    public synchronized JsonObject properties() {
        JsonObject o = new JsonObject();
        o.addProperty("device_type", DEVICE_TYPE);
        o.addProperty("work_pattern", mode);
        o.addProperty("battery_level", battery);
        o.addProperty("error_info", error);
        o.addProperty("light_mode", lightMode());
        o.addProperty("charger_position", packed(SimHome.DOCK_X, SimHome.DOCK_Y));
        o.addProperty("robot_position", packed(x, y));
        o.addProperty("vacuum_cleaning", suctionMode());
        o.addProperty("cleaning_cleaning", water);
        o.addProperty("target_room_id", targetRooms);
        o.addProperty("map_save", b64(mapSave()));
        o.addProperty("clean_area_setting", b64(areaSetting));
        if (otaProgress >= 0) {
            o.addProperty("update_progress", otaProgress);
        }
        return o;
    }

    /** A position as the app unpacks it: x in the high 16 bits, y in the low 16 bits. */
    private static long packed(int px, int py) {
        return (px << 16) | (py & 0xFFFF);
    }

    /** The robot's cloud services; null for a method it does not have. */
    @Override
    public synchronized JsonObject service(String method, JsonObject request) {
        JsonObject r = new JsonObject();
        SavedMap m = maps.get(number(request, "map_id"));
        int[] bounds = new int[4];
        switch (method) {
            case "getRoomInfo":
                if (m != null && m.rooms != null) {
                    r.add("data", list(one("room_info", m.rooms)));
                }
                break;
            case "setRoomInfo":
                JsonElement rooms = request.get("room_info");
                if (m != null && rooms != null) {
                    m.rooms = rooms.isJsonPrimitive() ? rooms.getAsString() : rooms.toString();
                    r.addProperty("room_info", m.rooms);
                }
                break;
            case "getRecordMap":
                if (m != null) {
                    byte[] map = SimHome.encode(m.seen, bounds);
                    JsonObject o = one("clean_slam", map == null ? "" : b64(map));
                    o.addProperty("clean_road", b64(m.road));
                    bounds(o, bounds);
                    o.addProperty("start_time", (long) m.id);
                    r.add("data", list(o));
                }
                break;
            case "searchCleanRealTime":
                byte[] slam = SimHome.encode(seen, bounds);
                if (slam != null) {
                    r.addProperty("slam_map", b64(slam));
                    bounds(r, bounds);
                }
                break;
            case "searchCleanRoadDataMore":
                JsonArray page = new JsonArray();
                int first = Math.max(0, number(request, "pageNo") - 1) * 1000;
                for (int i = first; i < trailRows.size() && i < first + 1000; i++) {
                    page.add(trailRows.get(i));
                }
                r.add("data", page);
                break;
            case "getForbidAreaInfo":
                r.add("data", list(one("forbid_area_setting", b64(walls()))));
                break;
            case "searchCleanHistory":
                int index = number(request, "record_index");
                if (index >= 1 && index <= records.size()) {
                    r.add("data", list(records.get(records.size() - index)));
                }
                break;
            default:
                return null;
        }
        return r;
    }

    private static void bounds(JsonObject o, int[] b) {
        o.addProperty("slam_x_max", b[0]);
        o.addProperty("slam_x_min", b[1]);
        o.addProperty("slam_y_max", b[2]);
        o.addProperty("slam_y_min", b[3]);
    }

    private static int number(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }

    private static JsonObject one(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static JsonArray list(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static int arg(byte[] p, int i) {
        return p != null && p.length > i ? p[i] & 0xFF : 0;
    }

    private void pushProperty() {
        JsonObject p = properties();
        send(l -> l.property(p));
    }

    private void pushClass(String className, JsonObject data) {
        send(l -> l.classData(className, data));
    }

    /** Pushes go out on the robot clock, after the change, while the robot is online. */
    private void send(Consumer<Listener> push) {
        CLOCK.execute(() -> {
            Listener l = listener;
            if (l != null && online()) {
                push.accept(l);
            }
        });
    }

    // ---------------------------------------------------------------- set-Wi-Fi over UDP

    /**
     * Listens on loopback port 6689 for the app's set-Wi-Fi exchange. False when the port can't be
     * bound (the robot then just can't be provisioned over UDP).
     */
    public synchronized boolean startUdp() {
        if (udp != null) {
            return true;
        }
        DatagramSocket socket;
        try {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), UDP_PORT));
            socket.setSoTimeout(200);
        } catch (IOException e) {
            return false;
        }
        udp = socket;
        udpThread = new Thread(() -> listen(socket), "x901-udp");
        udpThread.setDaemon(true);
        udpThread.start();
        return true;
    }

    /** Stops the UDP listener; the port is free again when this returns. */
    public void stopUdp() {
        Thread t;
        synchronized (this) {
            if (announce != null) {
                announce.cancel(false);
            }
            if (udp == null) {
                return;
            }
            udp.close();
            udp = null;
            t = udpThread;
        }
        try {
            t.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void listen(DatagramSocket socket) {
        byte[] buf = new byte[1024];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
                byte[] reply = local(socket, Arrays.copyOf(packet.getData(), packet.getLength()), packet.getSocketAddress());
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (SocketTimeoutException e) {
                // Looks again whether the listener was stopped.
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * One framed local message ([len u16][sec 0][0] + [ver][id][code][opt][len u16][crc u16][payload]):
     * code 2 sets the Wi-Fi (SSID and password, 32 bytes each), code 3 asks whether the robot
     * reached the cloud. Returns the framed reply, or null.
     */
    private byte[] local(DatagramSocket socket, byte[] frame, SocketAddress phone) {
        if (frame.length < 12) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(frame, 4, frame.length - 4);
        b.get();
        b.get();
        int code = b.get() & 0xFF;
        b.get();
        int length = b.getShort() & 0xFFFF;
        int crc = b.getShort() & 0xFFFF;
        if (length > b.remaining()) {
            return null;
        }
        byte[] payload = new byte[length];
        b.get(payload);
        if (crc16(payload) != crc) {
            return null;
        }
        if (code == 2 && length >= 64) {
            setWifi(text(payload, 0), text(payload, 32));
            announce(socket, ((InetSocketAddress) phone).getAddress());
            return frame(message(0, 2, new byte[4]));
        }
        if (code == 3) {
            byte[] id = physicalDeviceId.getBytes(StandardCharsets.UTF_8);
            byte[] state = ByteBuffer.allocate(6 + id.length).put((byte) 0).put((byte) 6)
                    .put((byte) (online() ? 1 : 0)).put(new byte[3]).put(id).array();
            return frame(message(0, 3, state));
        }
        return null;
    }

    /**
     * Once on the home Wi-Fi the robot tells the phone it is there: raw code 31 (version 5) to the
     * phone's port 8689 every 2 s for 60 s, with its address, domain 0, type 0 and its id.
     */
    private synchronized void announce(DatagramSocket socket, InetAddress phoneAddress) {
        if (announce != null) {
            announce.cancel(false);
        }
        byte[] id = physicalDeviceId.getBytes(StandardCharsets.UTF_8);
        byte[] found = ByteBuffer.allocate(16 + id.length).put(socket.getLocalAddress().getAddress())
                .put(new byte[6]).putShort((short) 0).put((byte) 0).put((byte) 0).put(new byte[2]).put(id).array();
        byte[] message = message(5, 31, found);
        int[] sent = {0};
        ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
        self[0] = CLOCK.scheduleAtFixedRate(() -> {
            try {
                socket.send(new DatagramPacket(message, message.length, phoneAddress, PHONE_FIND_PORT));
            } catch (IOException e) {
                // The socket was closed: nothing more to announce.
                sent[0] = 30;
            }
            if (++sent[0] >= 30) {
                self[0].cancel(false);
            }
        }, 2, 2, TimeUnit.SECONDS);
        announce = self[0];
    }

    private static byte[] message(int version, int code, byte[] payload) {
        return ByteBuffer.allocate(8 + payload.length).put((byte) version).put((byte) 0).put((byte) code).put((byte) 0)
                .putShort((short) payload.length).putShort((short) crc16(payload)).put(payload).array();
    }

    private static byte[] frame(byte[] message) {
        return ByteBuffer.allocate(4 + message.length).putShort((short) message.length).put((byte) 0).put((byte) 0)
                .put(message).array();
    }

    private static String text(byte[] b, int from) {
        int end = from;
        while (end < from + 32 && b[end] != 0) {
            end++;
        }
        return new String(b, from, end - from, StandardCharsets.UTF_8);
    }

    /** CRC-16/CCITT (polynomial 0x1021, start 0), as the app checks local messages. */
    private static int crc16(byte[] data) {
        int crc = 0;
        for (byte d : data) {
            crc ^= (d & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}
