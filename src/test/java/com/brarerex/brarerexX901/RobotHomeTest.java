package com.brarerex.brarerexX901;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.bradalin.cloudservice.AC;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACUserDevice;
import com.brarerex.brarerexX901.activity.ClockingActivity_901;
import com.brarerex.brarerexX901.activity.MainActivity;
import com.brarerex.brarerexX901.activity.MapActivity_901;
import com.brarerex.brarerexX901.activity.MapEditActivity901;
import com.brarerex.brarerexX901.activity.MapManageActivity901;
import com.brarerex.brarerexX901.activity.SettingActivity_900;
import com.brarerex.brarerexX901.utils.SpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

import standin.SimRobot;

/** The robot home screen (MapActivity_901 and its live map, MapView901). */
public class RobotHomeTest extends CloudTest {

    /** Paint colours of the path, the robot, virtual walls and no-go zones (colors.xml, DisplayUtil). */
    private static final int ROAD = 0xFF43A047, ROBOT = 0xFFFF9800, WALL = 0xFFE53935, NO_GO = 0x7FEF7E1C;

    @Test
    public void homeScreenFollowsAndDrivesTheRobot() {
        signUp("robothome-job@example.com", "secret12");
        SimRobot robot = new SimRobot("a0b0c0d0e801");
        bindRobot(robot, "Hall robot");
        MapActivity_901 map = openFromList();
        // A freshly bound robot starts docked, so the first state shown is the charge text.
        waitFor("docked state", () -> state(map).equals(map.getString(R.string.map_aty_charge)));

        // Start: no saved map yet, so the choice of a new clean or exploring comes first.
        map.findViewById(R.id.tab_start).performClick();
        // No map is saved yet, so Start asks first; tv_clean picks a new clean over exploring.
        dialog(R.id.tv_clean).performClick();
        waitFor("cleaning", () -> state(map).equals(map.getString(R.string.map_aty_plan_mode)));
        assertEquals(map.getString(R.string.map_aty_stop_clean), text(map, R.id.tv_start));
        robot.advance(20);
        // The area appears only after the robot has run a while. It is parsed as a number once the
        // ㎡ sign is removed.
        waitFor("area shown", () -> text(map, R.id.tv_area).endsWith("㎡"));
        double area = Double.parseDouble(text(map, R.id.tv_area).replace("㎡", ""));
        // Path segments are the lines in the road colour; their count must grow as the robot
        // moves.
        int path = lines(drawn(map), ROAD);
        assertTrue(path > 0);
        robot.advance(20);
        waitFor("area and path grow", () -> Double.parseDouble(text(map, R.id.tv_area).replace("㎡", "")) > area
                && lines(drawn(map), ROAD) > path);

        // The select-mode dialog: pause, resume by the start tab, then stop.
        map.findViewById(R.id.tab_start).performClick();
        dialog(R.id.tv_pause).performClick();
        waitFor("paused", () -> state(map).equals(map.getString(R.string.map_aty_pause)));
        // While paused, the start tab resumes at once, without the dialog.
        map.findViewById(R.id.tab_start).performClick();
        waitFor("resumed", () -> state(map).equals(map.getString(R.string.map_aty_plan_mode)));
        map.findViewById(R.id.tab_start).performClick();
        dialog(R.id.tv_stop).performClick();
        waitFor("standby", () -> state(map).equals(map.getString(R.string.map_aty_standby_mode)));
        map.findViewById(R.id.tab_recharge).performClick();
        waitFor("going home", () -> state(map).equals(map.getString(R.string.map_aty_recharge_mode)));

        // An error the robot reports stops it and shows the error popup.
        robot.reportError(0x11);
        // The error the robot reports is shown in the popup as the adapter_error_obs text.
        waitFor("fault", () -> state(map).equals(map.getString(R.string.map_aty_device_error)));
        PopupWindow error = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(error.isShowing());
        assertEquals(map.getString(R.string.adapter_error_obs), text(error.getContentView(), R.id.tv_error));

        // Offline, a command is refused with the cloud's offline code and the tabs work again.
        robot.setOnline(false);
        // Offline, the command is refused with a toast, and the tabs are made clickable again
        // rather than staying locked.
        map.findViewById(R.id.tab_recharge).performClick();
        waitFor("offline toast", () -> map.getString(R.string.clock_aty_dev_offline).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(map.findViewById(R.id.tab_start).isClickable());
    }

    @Test
    public void exploreThenTheEntriesOpenTheirScreens() {
        signUp("robothome-entries@example.com", "secret12");
        SimRobot robot = new SimRobot("a0b0c0d0e802");
        ACUserDevice device = bindRobot(robot, "Study robot");
        MapActivity_901 map = open(device);
        waitFor("docked state", () -> state(map).equals(map.getString(R.string.map_aty_charge)));
        map.findViewById(R.id.tab_start).performClick();
        dialog(R.id.tv_explore).performClick();
        waitFor("exploring", () -> state(map).equals(map.getString(R.string.map_aty_explore)));
        assertEquals(View.VISIBLE, map.findViewById(R.id.explore_text).getVisibility());
        // Robot time runs long enough for exploring to finish. The robot may end up charging or
        // asleep, so either state counts.
        robot.advance(200);
        waitFor("home again", () -> state(map).equals(map.getString(R.string.map_aty_charge))
                || state(map).equals(map.getString(R.string.map_aty_sleep)));

        map.findViewById(R.id.image_setting).performClick();
        // These entries only start screens; each intent is taken off the queue in turn.
        assertEquals(SettingActivity_900.class.getName(), next(map).getComponent().getClassName());
        map.findViewById(R.id.image_clock).performClick();
        assertEquals(ClockingActivity_901.class.getName(), next(map).getComponent().getClassName());
        map.findViewById(R.id.image_virtualwall).performClick();
        dialog(R.id.rl_manage).performClick();
        assertEquals(MapManageActivity901.class.getName(), next(map).getComponent().getClassName());

        // With the map kept (as map management does), the virtual-wall entry asks the robot to
        // edit (0x5a), and only its reply with code 90 opens the editor.
        byte[] current = ByteBuffer.allocate(4).putInt(mapSave(robot)).array();
        // 0x62 takes the map_save layout, current id then kept ids. The current id twice marks the
        // map as kept.
        send(device, 0x62, ByteBuffer.allocate(8).put(current).put(current).array());
        // A fresh screen, so it starts from the robot with its map kept.
        MapActivity_901 back = open(device);
        // "——" stands in the state field until the first status arrives.
        waitFor("status", () -> !state(back).equals("——"));
        back.findViewById(R.id.image_virtualwall).performClick();
        dialog(R.id.rl_vir_fbd).performClick();
        Intent[] edit = new Intent[1];
        // The editor starts only after the robot replies, so poll for the next started activity.
        // The array lets the lambda hand the intent out.
        waitFor("editor", () -> (edit[0] = next(back)) != null);
        assertEquals(MapEditActivity901.class.getName(), edit[0].getComponent().getClassName());
        // EDIT_TAG 1 is the wall editor; the room editor gets 2.
        assertEquals(1, edit[0].getIntExtra("EDIT_TAG", 0));
    }

    /** Status decoding: the robot's position and the error byte of the status reply, then an error cleared by push. */
    @Test
    public void statusRepliesAndPushesSetWhatTheScreenShows() {
        signUp("robothome-status@example.com", "secret12");
        SimRobot robot = new SimRobot("a0b0c0d0e803");
        ACUserDevice device = bindRobot(robot, "Attic robot");
        // Docked, with no path yet: the robot is drawn where the status reply puts it, on its dock
        // (-57, -20 in cells, y up), at 750 + x, 750 - y on the map.
        MapActivity_901 docked = open(device);
        waitFor("docked state", () -> state(docked).equals(docked.getString(R.string.map_aty_charge)));
        // Worked: dock (-57, -20) is drawn at (750 - 57, 750 + 20) = (693, 770).
        assertTrue(near(drawn(docked), 750 - 57, 750 + 20));

        send(device, 0x46, new byte[]{6});
        robot.advance(5);
        send(device, 0x46, new byte[]{16});
        robot.reportError(0x21);
        // The error is set on the robot before this screen opens, so the screen learns of it from
        // its first status reply.
        MapActivity_901 map = open(device);
        waitFor("fault from the status reply", () -> state(map).equals(map.getString(R.string.map_aty_device_error)));
        PopupWindow error = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(error.isShowing());
        assertEquals(map.getString(R.string.adapter_error_td), text(error.getContentView(), R.id.tv_error));
        // Error 0 arriving by push clears it: the state returns to standby and the popup closes.
        robot.reportError(0);
        waitFor("error cleared", () -> state(map).equals(map.getString(R.string.map_aty_standby_mode)));
        assertFalse(error.isShowing());
    }

    /** Map decoding: walls and zones only when enabled, the live path, and a new run clearing it. */
    @Test
    public void wallsZonesAndPathAreDrawnAsTheRobotReportsThem() {
        signUp("robothome-map@example.com", "secret12");
        SimRobot robot = new SimRobot("a0b0c0d0e804");
        ACUserDevice device = bindRobot(robot, "Den robot");
        // The robot first explores and keeps a map; the walls are then sent against it.
        send(device, 0x46, new byte[]{19});
        robot.advance(200);
        byte[] current = ByteBuffer.allocate(4).putInt(mapSave(robot)).array();
        send(device, 0x62, ByteBuffer.allocate(8).put(current).put(current).array());
        MapActivity_901 map = open(device);
        waitFor("docked state", () -> state(map).equals(map.getString(R.string.map_aty_charge)));

        // A wall from (-30, -30) to (-30, 30) and a no-go square from (10, 10) to (30, 30).
        byte[] walls = new byte[254];
        // 254-byte blob. Wall entries start at byte 0, 10 bytes each: an enabled byte, another
        // byte, then x1, y1, x2, y2 as shorts. Zone entries start at byte 82: an enabled byte, two
        // more bytes, then four corners as shorts.
        ByteBuffer.wrap(walls, 0, 10).put((byte) 1).put((byte) 1).putShort((short) -30).putShort((short) -30)
                .putShort((short) -30).putShort((short) 30);
        ByteBuffer.wrap(walls, 82, 19).put((byte) 1).put((byte) 1).put((byte) 4).putShort((short) 10).putShort((short) 10)
                .putShort((short) 30).putShort((short) 10).putShort((short) 30).putShort((short) 30)
                .putShort((short) 10).putShort((short) 30);
        send(device, 0x59, walls);
        waitFor("wall and zone drawn", () -> lines(drawn(map), WALL) == 1 && paths(drawn(map), NO_GO) == 1);
        ShadowCanvas.LinePaintHistoryEvent wall = line(drawn(map), WALL);
        // Worked: x -30 → 750 - 30 = 720; y -30 → 750 + 30 = 780; y 30 → 720.
        assertEquals(720f, wall.startX, 0);
        assertEquals(780f, wall.startY, 0);
        assertEquals(720f, wall.stopX, 0);
        assertEquals(720f, wall.stopY, 0);
        // A 0 first byte disables the wall; the zone must stay drawn.
        walls[0] = 0;
        send(device, 0x59, walls);
        waitFor("wall disabled", () -> lines(drawn(map), WALL) == 0 && paths(drawn(map), NO_GO) == 1);
        // Same for the zone's first byte at 82.
        walls[82] = 0;
        send(device, 0x59, walls);
        waitFor("zone disabled", () -> paths(drawn(map), NO_GO) == 0);

        // The live path ends at the robot, drawn where it is (path units back to cells, y flipped).
        send(device, 0x46, new byte[]{6});
        robot.advance(30);
        waitFor("path to the robot", () -> {
            // robot_position packs x in the high 16 bits and y in the low 16. The (short) cast
            // keeps a negative y negative.
            long packed = robot.properties().get("robot_position").getAsLong();
            return lines(drawn(map), ROAD) > 0 && near(drawn(map), 750 + (int) (packed >> 16), 750 - (short) packed);
        });
        int path = lines(drawn(map), ROAD);
        send(device, 0x46, new byte[]{16});
        send(device, 0x46, new byte[]{6});
        // A new run starts a new path. Under a quarter of the old count leaves room for the few
        // segments drawn since, e.g. 40 before → under 10 now.
        waitFor("old path cleared", () -> lines(drawn(map), ROAD) < path / 4);
    }

    /** Opens the robot from the device list, as the user does; the window then gets focus. */
    private static MapActivity_901 openFromList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.listView);
        waitFor("robot listed", () -> list.getChildCount() == 1);
        // The row's body starts the robot's screen; its intent is then built into the real
        // activity.
        list.getChildAt(0).findViewById(R.id.slidingMenu).performClick();
        // windowFocusChanged(true) gives the screen focus, as on a device.
        return subscribed(Robolectric.buildActivity(MapActivity_901.class, next(main)).setup().windowFocusChanged(true).get());
    }

    /**
     * Opens the robot's screen as DeviceFragment does: the list has dropped every subscription,
     * and the robot is saved in the preferences before the screen starts.
     */
    private static MapActivity_901 open(ACUserDevice device) {
        // Every subscription is dropped first, as the list does, so only the screen's own
        // subscriptions remain.
        AC.deviceDataMgr().unSubscribeAllProperty();
        AC.classDataMgr().unSubscribeAll();
        Context context = RuntimeEnvironment.getApplication();
        SpUtils.saveString(context, "physicalDeviceId", device.getPhysicalDeviceId());
        SpUtils.saveString(context, "subdomain", device.getSubDomain());
        SpUtils.saveString(context, "devName", device.getName());
        SpUtils.saveLong(context, "deviceId", device.getDeviceId());
        SpUtils.saveLong(context, "owner", device.getOwner());
        return subscribed(Robolectric.buildActivity(MapActivity_901.class).setup().windowFocusChanged(true).get());
    }

    private static MapActivity_901 subscribed(MapActivity_901 map) {
        waitSubscribed(map);
        return map;
    }

    /** A device message sent the screens' way (through the cloud), to bring the robot to a state. */
    private static void send(ACUserDevice device, int code, byte[] payload) {
        AtomicReference<Object> done = new AtomicReference<>();
        AC.bindMgr().sendToDeviceWithOption(device.getSubDomain(), device.getPhysicalDeviceId(),
                new ACDeviceMsg(code, payload), 2, result(done));
        waitFor("reply to " + code, () -> done.get() != null);
        // A failed send delivers something other than a device message; its text becomes the
        // assertion message.
        assertTrue(String.valueOf(done.get()), done.get() instanceof ACDeviceMsg);
    }

    /** The robot's current map id (map_save bytes 0-3). */
    private static int mapSave(SimRobot robot) {
        String save = robot.properties().get("map_save").getAsString();
        // map_save is Base64; its first four bytes, big-endian, are the current map id.
        return ByteBuffer.wrap(java.util.Base64.getDecoder().decode(save)).getInt();
    }

    private static String state(Activity map) {
        return text(map, R.id.tv_state);
    }

    private static View dialog(int id) {
        waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(id);
    }

    private static Intent next(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /** What the live map draws, recorded by Robolectric's canvas in the map's own coordinates. */
    private static ShadowLegacyCanvas drawn(Activity map) {
        // The live map is the first child of rl_map.
        View view = ((ViewGroup) map.findViewById(R.id.rl_map)).getChildAt(0);
        // A new canvas each call, so the history holds a single frame's draw calls and counts
        // never add up across frames.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return Shadow.extract(canvas);
    }

    private static int lines(ShadowLegacyCanvas canvas, int color) {
        int n = 0;
        for (int i = 0; i < canvas.getLinePaintHistoryCount(); i++) {
            n += canvas.getDrawnLine(i).paint.getColor() == color ? 1 : 0;
        }
        return n;
    }

    private static ShadowCanvas.LinePaintHistoryEvent line(ShadowLegacyCanvas canvas, int color) {
        for (int i = 0; i < canvas.getLinePaintHistoryCount(); i++) {
            if (canvas.getDrawnLine(i).paint.getColor() == color) {
                return canvas.getDrawnLine(i);
            }
        }
        // null when no line has that colour.
        return null;
    }

    private static int paths(ShadowLegacyCanvas canvas, int color) {
        int n = 0;
        for (int i = 0; i < canvas.getPathPaintHistoryCount(); i++) {
            n += canvas.getDrawnPathPaint(i).getColor() == color ? 1 : 0;
        }
        return n;
    }

    /** Whether the robot is drawn within two map cells of (x, y). */
    private static boolean near(ShadowLegacyCanvas canvas, int x, int y) {
        for (int i = 0; i < canvas.getCirclePaintHistoryCount(); i++) {
            ShadowCanvas.CirclePaintHistoryEvent circle = canvas.getDrawnCircle(i);
            // A ±2 square on each axis, not a circle.
            if (circle.paint.getColor() == ROBOT && Math.abs(circle.centerX - x) <= 2 && Math.abs(circle.centerY - y) <= 2) {
                return true;
            }
        }
        return false;
    }
}
