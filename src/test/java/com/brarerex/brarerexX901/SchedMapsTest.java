/*
 * Drives the app's schedule, map-edit and map-manager screens under Robolectric against a
 * SimRobot, then checks both the screens and what the robot ends up holding. Each test first signs
 * up, binds a robot, stores its preferences with open() and runs explore or exploreAndSave, and
 * only then launches screens, because those screens read the stored device and the robot's map.
 * Activities are built from the intents that the shadows capture, so one screen leads to the next
 * as on a device. Results are read back through the robot's properties, its services and
 * deviceMessage replies, and through static lists on the map view classes. Those static lists are
 * shared state that the tests read.
 */
package com.brarerex.brarerexX901;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.bradalin.service.ACUserDevice;
import com.brarerex.brarerexX901.activity.CheckAreaActivity901;
import com.brarerex.brarerexX901.activity.ClockingActivity_901;
import com.brarerex.brarerexX901.activity.MapActivity_901;
import com.brarerex.brarerexX901.activity.MapEditActivity901;
import com.brarerex.brarerexX901.activity.MapManageActivity901;
import com.brarerex.brarerexX901.ui.MapEditView901;
import com.brarerex.brarerexX901.ui.MapManageItemView;
import com.brarerex.brarerexX901.ui.MapView901;
import com.brarerex.brarerexX901.ui.ClockMapView901;
import com.brarerex.brarerexX901.utils.SpUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import standin.SimRobot;

/**
 * Timed cleaning with rooms, map editing, saved maps; and the rules they rest on. Native
 * graphics: the map views read their rooms back from the pixels they drew.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SchedMapsTest extends CloudTest {
    /**
     * Walks one schedule through add, edit, switch off and on, time-only edit and delete, checking
     * the robot's 280-byte table after each step. The table holds ten 28-byte slots, and a day's
     * slot starts at 28 times its weekday index.
     */
    @Test
    public void scheduleWithRoomsIsAddedEditedSwitchedAndDeleted() {
        signUp("sched9@example.com", "secret12");
        SimRobot robot = new SimRobot("5c4ed0000901");
        open(bindRobot(robot, "Hall"));
        exploreAndSave(robot);
        ActivityController<ClockingActivity_901> cc = openClocking();
        ClockingActivity_901 clock = cc.get();
        // The list's empty view becomes visible only after the robot's table has been read, so
        // nothing is added before that.
        waitFor("empty list", () -> clock.findViewById(R.id.tv_noRecord).getVisibility() == View.VISIBLE);

        // Add: 08:30 on Monday and Wednesday, room 12 picked on the map.
        clock.findViewById(R.id.bt_add).performClick();
        TimePicker picker = clock.findViewById(R.id.timePicker);
        picker.setHour(8);
        picker.setMinute(30);
        clock.findViewById(R.id.rl_repeat).performClick();
        clock.findViewById(R.id.image_mon).performClick();
        clock.findViewById(R.id.image_wed).performClick();
        assertEquals("Mon, Wed", text(clock, R.id.tv_days));
        CheckAreaActivity901 area = openCheckArea(cc);
        area.findViewById(R.id.tv_check_area).performClick();
        View mapView = ((ViewGroup) area.findViewById(R.id.rl_checkarea_map)).getChildAt(0);
        // Room 12 is tapped at robot cell (25, 20). tapCell turns that cell into screen pixels
        // through the view's own matrix.
        tapCell(mapView, 25, 20);
        area.findViewById(R.id.tv_ck_save).performClick();
        assertTrue(area.isFinishing());
        // Picking the area paused and stopped the schedule screen, so it has to be restarted and
        // resumed before its fields can be read.
        cc.restart().resume();
        assertEquals(clock.getString(R.string.check_room), text(clock, R.id.tv_check_area));
        clock.findViewById(R.id.tv_save).performClick();
        waitFor("a schedule on two days", () -> list(clock).getAdapter().getItemCount() == 2);
        byte[] table = table(robot);
        // Monday's slot, traced: slot index 1, switched on 1, day mask 1 (bit 0), 8 and 30 for the
        // time, mode 6, then bytes 6 to 9 for rooms. A value of 2 there is bit 1, which is room
        // 12, counting room 11 as bit 0.
        assertArrayEquals(new byte[]{1, 1, 1, 8, 30, 6, 0, 0, 0, 2}, Arrays.copyOf(table, 10));
        // Wednesday's slot starts at 28 * 2 = 56, with index 3 and day mask 4 = 1 << 2. Picking
        // two days gives two slots with the same time and rooms.
        assertArrayEquals(new byte[]{3, 1, 4, 8, 30, 6, 0, 0, 0, 2}, Arrays.copyOfRange(table, 56, 66));
        assertEquals("08:30", text(row(clock, 0), R.id.tv_time));
        assertEquals("Mon", text(row(clock, 0), R.id.tv_week));
        assertEquals("Wed", text(row(clock, 1), R.id.tv_week));
        assertEquals(clock.getString(R.string.check_room), text(row(clock, 1), R.id.tv_type));

        // Edit Monday's: 09:15, room 13 instead of 12 (the map shows 12 picked).
        row(clock, 0).findViewById(R.id.slidingMenu).performClick();
        assertEquals("Mon", text(clock, R.id.tv_days));
        picker.setHour(9);
        picker.setMinute(15);
        area = openCheckArea(cc);
        // realIdHm is static on the picker and is filled from the stored room bits, so room 12
        // shows as already picked when the schedule is edited.
        assertEquals(Boolean.TRUE, CheckAreaActivity901.realIdHm.get(12));
        mapView = ((ViewGroup) area.findViewById(R.id.rl_checkarea_map)).getChildAt(0);
        tapCell(mapView, 25, 20);
        // The first tap unticks room 12 and the second ticks room 13 at (25, -20), so the rooms
        // byte becomes 4 (bit 2).
        tapCell(mapView, 25, -20);
        area.findViewById(R.id.tv_ck_save).performClick();
        cc.restart().resume();
        clock.findViewById(R.id.tv_save).performClick();
        waitFor("list shows it", () -> text(row(clock, 0), R.id.tv_time).equals("09:15"));
        assertArrayEquals(new byte[]{1, 1, 1, 9, 15, 6, 0, 0, 0, 4}, Arrays.copyOf(table(robot), 10));

        // Switch it off and on again.
        row(clock, 0).findViewById(R.id.image_status).performClick();
        waitFor("off", () -> !row(clock, 0).findViewById(R.id.image_status).isSelected());
        // Byte 1 is slot 0's on flag; the switch writes it without changing the rest of the slot.
        assertEquals(0, table(robot)[1]);
        row(clock, 0).findViewById(R.id.image_status).performClick();
        waitFor("on", () -> row(clock, 0).findViewById(R.id.image_status).isSelected());
        assertEquals(1, table(robot)[1]);

        // Wednesday's time only: its room stays.
        row(clock, 1).findViewById(R.id.slidingMenu).performClick();
        picker.setHour(10);
        picker.setMinute(0);
        clock.findViewById(R.id.tv_save).performClick();
        waitFor("list shows it", () -> text(row(clock, 1), R.id.tv_time).equals("10:00"));
        // Only the hour and minute change (10, 0). The rooms byte keeps Wednesday's own 2, not
        // Monday's edited 4.
        assertArrayEquals(new byte[]{3, 1, 4, 10, 0, 6, 0, 0, 0, 2}, Arrays.copyOfRange(table(robot), 56, 66));

        // Delete Monday's: Wednesday's is left.
        row(clock, 0).findViewById(R.id.item_delete).performClick();
        waitFor("deleted", () -> list(clock).getAdapter().getItemCount() == 1);
        assertEquals("Wed", text(row(clock, 0), R.id.tv_week));
        // Deleting zeroes slot 0 after its index byte, so the five bytes read 1, 0, 0, 0, 0.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0}, Arrays.copyOf(table(robot), 5));
        // Byte 58 = 56 + 2 is Wednesday's day mask, still 4 after Monday's slot is cleared.
        assertEquals(4, table(robot)[58]);
    }

    /**
     * Checks each refusal of the schedule editor: days already taken, no day picked, rooms without
     * any map, a seventh day making the week full, rooms on an unsaved map, and switching while
     * the robot is offline.
     */
    @Test
    public void scheduleEditorRefusesNoDaysTakenDaysRoomsWithoutSavedMapAndAnOfflineRobot() {
        signUp("sched9b@example.com", "secret12");
        SimRobot robot = new SimRobot("5c4ed0000902");
        open(bindRobot(robot, "Hall"));
        // Message 0x5f sets the robot's table to Monday to Saturday at 7:00, so only Sunday is
        // free.
        robot.deviceMessage(0x5f, dailySchedules(6));
        ClockingActivity_901 clock = openClocking().get();
        waitFor("six schedules", () -> list(clock).getAdapter().getItemCount() == 6);

        // Days that have a schedule can't be picked again; no day at all is refused.
        clock.findViewById(R.id.bt_add).performClick();
        // All six day buttons that already have a slot are disabled; only Sunday stays enabled.
        for (int id : new int[]{R.id.image_mon, R.id.image_tues, R.id.image_wed, R.id.image_thur, R.id.image_fri,
                R.id.image_sta}) {
            assertFalse(clock.findViewById(id).isEnabled());
        }
        assertTrue(clock.findViewById(R.id.image_sun).isEnabled());
        clock.findViewById(R.id.tv_save).performClick();
        assertEquals(clock.getString(R.string.clock_aty_select), ShadowToast.getTextOfLatestToast());
        // No map yet: rooms can't be chosen.
        clock.findViewById(R.id.ll_check_area).performClick();
        assertEquals(clock.getString(R.string.cl_no_map), ShadowToast.getTextOfLatestToast());
        // The refusal comes from a toast only; no area picker activity was started.
        assertNull(shadowOf(clock).getNextStartedActivity());
        clock.findViewById(R.id.rl_repeat).performClick();
        clock.findViewById(R.id.image_sun).performClick();
        clock.findViewById(R.id.tv_save).performClick();
        waitFor("seven schedules", () -> list(clock).getAdapter().getItemCount() == 7);
        // Sunday's slot starts at 28 * 6 = 168, and its byte 2 is the day mask 1 << 6 = 0x40.
        assertEquals(0x40, table(robot)[28 * 6 + 2]);
        // Every day taken: no more schedules.
        clock.findViewById(R.id.bt_add).performClick();
        // With seven schedules the add button only toasts, and the editor layout stays hidden.
        assertEquals(clock.getString(R.string.clock_aty_appointment_limit), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, clock.findViewById(R.id.layout_edit_clock).getVisibility());

        // A map the robot has not saved: rooms can't be chosen either.
        explore(robot);
        ClockingActivity_901 again = openClocking().get();
        waitFor("seven schedules", () -> list(again).getAdapter().getItemCount() == 7);
        row(again, 0).findViewById(R.id.slidingMenu).performClick();
        again.findViewById(R.id.ll_check_area).performClick();
        assertEquals(again.getString(R.string.save_map_clock), ShadowToast.getTextOfLatestToast());

        // The robot goes offline: switching a schedule off is refused and the row stays on.
        robot.setOnline(false);
        // Cancelling closes the open editor, so the next click reaches the row's switch.
        again.findViewById(R.id.tv_cancel).performClick();
        row(again, 0).findViewById(R.id.image_status).performClick();
        waitFor("offline", () -> again.getString(R.string.clock_aty_dev_offline).equals(ShadowToast.getTextOfLatestToast()));
        // The refused switch stays selected, and the robot's slot 0 is still on.
        assertTrue(row(again, 0).findViewById(R.id.image_status).isSelected());
        assertEquals(1, table(robot)[1]);
    }

    @Test
    public void aDayUntickedInACancelledEditKeepsItsSchedule() {
        signUp("sched9d@example.com", "secret12");
        SimRobot robot = new SimRobot("5c4ed0000904");
        open(bindRobot(robot, "Hall"));
        robot.deviceMessage(0x5f, dailySchedules(2));
        ClockingActivity_901 clock = openClocking().get();
        waitFor("two schedules", () -> list(clock).getAdapter().getItemCount() == 2);

        // Monday's: untick Monday, then cancel. Switching Tuesday's off sends the table: Monday's stays.
        row(clock, 0).findViewById(R.id.slidingMenu).performClick();
        clock.findViewById(R.id.rl_repeat).performClick();
        clock.findViewById(R.id.image_mon).performClick();
        clock.findViewById(R.id.tv_cancel).performClick();
        row(clock, 1).findViewById(R.id.image_status).performClick();
        waitFor("off", () -> !row(clock, 1).findViewById(R.id.image_status).isSelected());
        // Byte 28 + 1 is Tuesday's on flag, cleared by the switch. Byte 2 is Monday's day mask,
        // still 1 although Monday was unticked before the cancel.
        assertEquals(0, table(robot)[28 + 1]);
        assertEquals(1, table(robot)[2]);
    }

    /**
     * Checks that a drawn cleaning area is stored in the slot as robot-unit corners and is drawn
     * again at the same place when edited.
     */
    @Test
    public void areaScheduleIsStoredInRobotUnitsAndReadBackForEditing() {
        signUp("sched9c@example.com", "secret12");
        SimRobot robot = new SimRobot("5c4ed0000903");
        open(bindRobot(robot, "Hall"));
        exploreAndSave(robot);
        ActivityController<ClockingActivity_901> cc = openClocking();
        ClockingActivity_901 clock = cc.get();
        waitFor("empty list", () -> clock.findViewById(R.id.tv_noRecord).getVisibility() == View.VISIBLE);
        clock.findViewById(R.id.bt_add).performClick();
        ((TimePicker) clock.findViewById(R.id.timePicker)).setHour(12);
        ((TimePicker) clock.findViewById(R.id.timePicker)).setMinute(5);
        clock.findViewById(R.id.rl_repeat).performClick();
        clock.findViewById(R.id.image_fri).performClick();
        CheckAreaActivity901 area = openCheckArea(cc);
        area.findViewById(R.id.tv_check_whg).performClick();
        View mapView = ((ViewGroup) area.findViewById(R.id.rl_checkarea_map)).getChildAt(0);
        // The area is dragged from cell (-50, 30) to (-20, 0).
        dragCells(mapView, -50, 30, -20, 0);
        assertEquals(1, CheckAreaActivity901.realWhgInfo.size());
        // The clone keeps the drawn screen corners fixed for the comparison after the area is
        // reopened.
        int[] drawn = CheckAreaActivity901.realWhgInfo.get(0).getFbdData().clone();
        area.findViewById(R.id.tv_ck_save).performClick();
        cc.restart().resume();
        assertEquals(clock.getString(R.string.clean_whg), text(clock, R.id.tv_check_area));
        // 12:05 is shown as a 12-hour time, with PM in its own field.
        assertEquals("12:05 PM", text(clock, R.id.tv_time) + " " + text(clock, R.id.tv_pm));
        clock.findViewById(R.id.tv_save).performClick();
        waitFor("area schedule", () -> list(clock).getAdapter().getItemCount() == 1);

        // Friday's slot: 12:05, mode 6, no rooms, the area's corners in robot units, once, type area.
        ByteBuffer slot = ByteBuffer.wrap(table(robot), 28 * 4, 28);
        // Slot index 5 and day mask 0x10 = 1 << 4 for Friday. Rooms are 0, because this is an area
        // schedule.
        assertArrayEquals(new byte[]{5, 1, 0x10, 12, 5, 6, 0, 0, 0, 0}, new byte[]{slot.get(), slot.get(), slot.get(),
                slot.get(), slot.get(), slot.get(), slot.get(), slot.get(), slot.get(), slot.get()});
        int[] quad = new int[8];
        for (int i = 0; i < 8; i++) {
            // Bytes 10 to 25 hold eight signed shorts, which are the four corners.
            quad[i] = slot.getShort();
        }
        // Corner order traced from the drag (-50, 30) to (-20, 0): the start corner, the start x
        // at the end y, the end corner, then the end x at the start y.
        assertArrayEquals(new int[]{-50, 30, -50, 0, -20, 0, -20, 30}, quad);
        // Bytes 26 and 27 come after the corners, with values 1 and 2.
        assertEquals(1, slot.get());
        assertEquals(2, slot.get());
        assertEquals(clock.getString(R.string.clean_whg), text(row(clock, 0), R.id.tv_type));
        assertEquals("12:05 PM", text(row(clock, 0), R.id.tv_time) + " " + text(row(clock, 0), R.id.tv_apm));

        // Editing it shows the stored area where it was drawn.
        row(clock, 0).findViewById(R.id.slidingMenu).performClick();
        openCheckArea(cc);
        assertEquals(1, CheckAreaActivity901.realWhgInfo.size());
        // The corners read back from robot units map to the same screen coordinates that were
        // first drawn.
        assertArrayEquals(drawn, CheckAreaActivity901.realWhgInfo.get(0).getFbdData());
    }

    @Test
    public void wallAndNoGoZoneAreSavedOnTheRobotAndDrawnOnItsScreen() {
        signUp("edit10@example.com", "secret12");
        SimRobot robot = new SimRobot("5c4ed0000a01");
        open(bindRobot(robot, "Hall"));
        exploreAndSave(robot);
        MapActivity_901 map = launchHome();
        MapEditActivity901 edit = openWallEditor(map);
        View mapView = editView(edit);
        edit.findViewById(R.id.rl_vir_fbd).performClick();
        // Cancelling the type dialog leaves the editor drawing a wall, as the next drag shows.
        // Choosing rl_ovafbd in the same dialog draws a zone instead.
        ShadowDialog.getLatestDialog().cancel();
        dragCells(mapView, 20, 30, 45, 30);
        edit.findViewById(R.id.rl_vir_fbd).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_ovafbd).performClick();
        dragCells(mapView, 20, -30, 45, -12);
        edit.findViewById(R.id.iv_edit_save).performClick();
        // waitForFinish lets the posted work run until the editor closes itself after the robot
        // accepts the save.
        waitForFinish(edit);
        assertEquals(edit.getString(R.string.vir_set_success), ShadowToast.getTextOfLatestToast());

        // The robot (and its cloud service) hold one wall and one no-go zone, in robot units.
        ByteBuffer blob = ByteBuffer.wrap(forbidArea(robot));
        // The blob is 254 bytes long: a wall record starts at offset 0 and a zone record at offset
        // 82.
        assertEquals(254, blob.capacity());
        // Wall record: two leading bytes of 1, then x1, y1, x2, y2 as shorts at offsets 2 to 9,
        // giving (20, 30) to (45, 30).
        assertArrayEquals(new int[]{1, 1, 20, 30, 45, 30}, new int[]{blob.get(0), blob.get(1), blob.getShort(2),
                blob.getShort(4), blob.getShort(6), blob.getShort(8)});
        // Zone record: bytes 82 and 83, a byte at 84, then four corners from offset 85 in the same
        // order as area schedules: (20, -30), (20, -12), (45, -12), (45, -30).
        assertArrayEquals(new int[]{1, 1, 4, 20, -30, 20, -12, 45, -12, 45, -30}, new int[]{blob.get(82), blob.get(83),
                blob.get(84), blob.getShort(85), blob.getShort(87), blob.getShort(89), blob.getShort(91),
                blob.getShort(93), blob.getShort(95), blob.getShort(97), blob.getShort(99)});
        // The robot's screen draws them where they were drawn in the editor.
        waitFor("walls on the robot's screen", () -> MapView901.vtInfoList.size() == 1 && MapView901.fbdInfoList.size() == 1);
        // Screen coordinates are 750 + x and 750 - y, so (20, 30) to (45, 30) becomes 770, 720,
        // 795, 720.
        assertArrayEquals(new int[]{770, 720, 795, 720}, MapView901.vtInfoList.get(0).getVirData());
        assertEquals(0, MapView901.fbdInfoList.get(0).getFbdType());
    }

    @Test
    public void wallBlobIsReadIntoTheEditorAndUnsavedEditsAreDroppedAfterAsking() {
        signUp("edit10b@example.com", "secret12");
        SimRobot robot = new SimRobot("5c4ed0000a02");
        open(bindRobot(robot, "Hall"));
        exploreAndSave(robot);
        // On the robot already: a wall (-30, 10)-(-30, 35) and a no-mop zone (type 1) in room 13.
        ByteBuffer preset = ByteBuffer.allocate(254).put((byte) 1).put((byte) 1);
        preset.putShort((short) -30).putShort((short) 10).putShort((short) -30).putShort((short) 35);
        // Jumping to 82 leaves the unused part of the wall area zero, as in the blob the robot
        // returns.
        preset.position(82);
        preset.put((byte) 1).put((byte) 1).put((byte) 0x14);
        for (int v : new int[]{10, -30, 10, -10, 40, -10, 40, -30}) {
            preset.putShort((short) v);
        }
        robot.deviceMessage(0x59, preset.array());
        MapEditActivity901 edit = openWallEditor(launchHome());
        View mapView = editView(edit);
        waitFor("walls loaded", () -> MapEditView901.vtInfoList.size() == 1 && MapEditView901.fbdInfoList.size() == 1);
        // The wall (-30, 10) to (-30, 35) maps to 720, 740, 720, 715.
        assertArrayEquals(new int[]{720, 740, 720, 715}, MapEditView901.vtInfoList.get(0).getVirData());
        assertEquals(1, MapEditView901.fbdInfoList.get(0).getFbdType());
        // The zone's corner (10, -30) maps to (760, 780), and the others follow the same way.
        assertArrayEquals(new int[]{760, 780, 760, 760, 790, 760, 790, 780}, MapEditView901.fbdInfoList.get(0).getFbdData());

        // A new wall across the robot on its dock (-57, -20) is refused on save.
        edit.findViewById(R.id.rl_vir_fbd).performClick();
        ShadowDialog.getLatestDialog().cancel();
        // The drag crosses the dock at (-57, -20): x runs -63 to -51 and y runs -32 to -8. The
        // editor warns at once.
        dragCells(mapView, -63, -32, -51, -8);
        assertEquals(edit.getString(R.string.host_in_virtual), ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.iv_edit_save).performClick();
        assertEquals(edit.getString(R.string.send_comp), ShadowToast.getTextOfLatestToast());
        // The refused save keeps the new wall in the editor, so the list holds the preset wall and
        // the new one.
        assertEquals(2, MapEditView901.vtInfoList.size());

        // Leaving asks first; cancel stays, confirm puts back what the robot had.
        edit.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_exitedit_cancel).performClick();
        assertFalse(edit.isFinishing());
        edit.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_exitedit_confirm).performClick();
        waitForFinish(edit);
        // Confirming the exit leaves the robot with exactly the bytes it had before the edit, and
        // its work_pattern reads 9.
        assertArrayEquals(preset.array(), forbidArea(robot));
        assertEquals(9, robot.properties().get("work_pattern").getAsInt());
    }

    @Test
    public void aWallDraggedWhileASecondFingerTouchesIsKept() {
        MapEditActivity901 edit = wallEditorOfANewRobot("edit10d@example.com", "5c4ed0000a04");
        View mapView = editView(edit);
        edit.findViewById(R.id.rl_vir_fbd).performClick();
        ShadowDialog.getLatestDialog().cancel();
        // A horizontal wall from (20, 30) to (60, 30), whose middle is (40, 30).
        dragCells(mapView, 20, 30, 60, 30);
        assertEquals(1, MapEditView901.vtInfoList.size());

        // The wall is taken by its middle and moved 20 down; a second finger touches and lifts
        // before the first one does.
        float[] at = {750 + 40, 750 - 30, 750 + 40, 750 - 10, 750 - 40, 750 + 40};
        mapMatrix(mapView).mapPoints(at);
        touch(mapView, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(mapView, MotionEvent.ACTION_MOVE, at[2], at[3]);
        // The second finger goes down and up between the first finger's move and its lift. The
        // wall must still be there afterwards, with one entry and moved.
        secondFinger(mapView, MotionEvent.ACTION_POINTER_DOWN, at);
        secondFinger(mapView, MotionEvent.ACTION_POINTER_UP, at);
        touch(mapView, MotionEvent.ACTION_UP, at[2], at[3]);
        assertEquals(1, MapEditView901.vtInfoList.size());
        // Moved 20 down in screen space, the wall's y goes from 720 to 740, so it now lies at
        // robot y 10.
        assertArrayEquals(new int[]{770, 740, 810, 740}, MapEditView901.vtInfoList.get(0).getVirData());
    }

    @Test
    public void anUprightWallBesideTheRobotOnItsDockIsRefusedOnSave() {
        MapEditActivity901 edit = wallEditorOfANewRobot("edit10e@example.com", "5c4ed0000a05");
        View mapView = editView(edit);
        edit.findViewById(R.id.rl_vir_fbd).performClick();
        ShadowDialog.getLatestDialog().cancel();
        // Two cells beside the robot on its dock (-57, -20), its ends 12 cells away.
        dragCells(mapView, -55, -32, -55, -8);
        assertEquals(edit.getString(R.string.host_in_virtual), ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.iv_edit_save).performClick();
        assertEquals(edit.getString(R.string.send_comp), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Names room 12 on the robot, then checks that a room clean needs at least one room picked and
     * sends the chosen rooms as a bit mask.
     */
    @Test
    public void roomsAreNamedAndChosenForACleanOnlyWhenOneIsPicked() {
        signUp("edit10c@example.com", "secret12");
        SimRobot robot = new SimRobot("5c4ed0000a03");
        open(bindRobot(robot, "Hall"));
        int mapId = exploreAndSave(robot);
        MapActivity_901 map = launchHome();
        map.findViewById(R.id.image_virtualwall).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_patition).performClick();
        waitFor("room editor", () -> shadowOf(map).peekNextStartedActivity() != null);
        Intent intent = shadowOf(map).getNextStartedActivity();
        // The room editor is opened with EDIT_TAG 2, while the wall editor uses 1.
        assertEquals(2, intent.getIntExtra("EDIT_TAG", 0));
        MapEditActivity901 edit = Robolectric.buildActivity(MapEditActivity901.class, intent).setup().get();
        View mapView = editView(edit);
        // nameList is a private field of the activity, read by reflection. It is the same map
        // object that later gets filled, so its size can be polled.
        HashMap<Integer, ?> names = ReflectionHelpers.getField(edit, "nameList");
        waitFor("room names", () -> {
            // Each poll moves the main looper on by 200 ms, so that delayed loading can run.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            return names.size() == 3;
        });

        // No room picked: nothing to clean.
        edit.findViewById(R.id.iv_edit_save).performClick();
        assertEquals(edit.getString(R.string.choseroom_empty), ShadowToast.getTextOfLatestToast());

        // Name room 12: no name is refused, then "Bedroom".
        edit.findViewById(R.id.rl_pat_name).performClick();
        tapCell(mapView, 25, 20);
        Dialog naming = ShadowDialog.getLatestDialog();
        // Confirming with an empty name only toasts; the same dialog stays usable for the next
        // choice.
        naming.findViewById(R.id.tv_name_confirm).performClick();
        assertEquals(edit.getString(R.string.room_name_empty), ShadowToast.getTextOfLatestToast());
        naming.findViewById(R.id.btn_bedroom).performClick();
        naming.findViewById(R.id.tv_name_confirm).performClick();
        waitFor("name on the robot", () -> roomInfo(robot, mapId).contains("Bedroom"));
        JsonObject rooms = JsonParser.parseString(roomInfo(robot, mapId)).getAsJsonObject();
        // The robot stores a JSON object keyed by room id, with one entry for each of rooms 11, 12
        // and 13.
        assertEquals(new HashSet<>(Arrays.asList("11", "12", "13")), rooms.keySet());
        assertEquals("Bedroom", rooms.getAsJsonObject("12").get("roomname").getAsString());
        // The name is stored with two coordinate values, and an unnamed room keeps an empty
        // string.
        assertEquals(2, rooms.getAsJsonObject("12").getAsJsonArray("namecoordinate").size());
        assertEquals("", rooms.getAsJsonObject("11").get("roomname").getAsString());
        waitFor("name in the editor", () -> "Bedroom".equals(MapEditView901.nameList.get(12).getRoomname()));

        // Rooms 11 and 13 picked and cleaned twice: mask 0b101, mode 6.
        edit.findViewById(R.id.rl_pat).performClick();
        tapCell(mapView, -30, 0);
        tapCell(mapView, 25, -20);
        // iv_count is the count control that makes this clean run twice.
        edit.findViewById(R.id.iv_count).performClick();
        edit.findViewById(R.id.iv_edit_save).performClick();
        waitForFinish(edit);
        JsonObject state = robot.properties();
        assertEquals(6, state.get("work_pattern").getAsInt());
        // target_room_id is the bit mask of rooms counted from room 11: 11 is 1, 13 is 4, so
        // together 5.
        assertEquals(5, state.get("target_room_id").getAsInt());
    }

    /**
     * Covers the map manager: the list rows, saving the current map, switching the robot to an
     * older map, and deleting one.
     */
    @Test
    public void savedMapsAreListedSavedUsedAndDeleted() {
        signUp("maps11@example.com", "secret12");
        SimRobot robot = new SimRobot("5c4ed0000b01");
        open(bindRobot(robot, "Hall"));
        int first = exploreAndSave(robot);
        // first is saved and current until explore makes second the unsaved current map, so
        // map_save reads second, first.
        int second = explore(robot);
        MapActivity_901 map = launchHome();
        MapManageActivity901 manage = openMapManager(map);
        RecyclerView maps = manage.findViewById(R.id.recyclerview);
        waitFor("maps", () -> maps.getAdapter().getItemCount() == 2);
        View current = row(maps, 0);
        assertEquals(manage.getString(R.string.cur_map), text(current, R.id.map_title));
        assertEquals(manage.getString(R.string.save_cur_map), text(current, R.id.use_btn));
        assertEquals(manage.getString(R.string.his_map), text(row(maps, 1), R.id.map_title));
        // The row shows the map id taken as seconds since the epoch and formatted as local time.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(first * 1000L)),
                text(row(maps, 1), R.id.map_time));
        View preview = ((ViewGroup) row(maps, 1).findViewById(R.id.rl_map)).getChildAt(0);
        assertTrue(preview instanceof MapManageItemView);
        // A pixel in colour pt_1 shows that the preview view actually drew the map's rooms.
        assertTrue(hasColour(render(preview), manage.getColor(R.color.pt_1)));

        // Save the current map: the robot keeps both, the list shows them newest first.
        current.findViewById(R.id.use_btn).performClick();
        waitFor("saved", () -> {
            // Each poll moves the looper on by 500 ms until the list has reloaded.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return maps.getAdapter().getItemCount() == 3;
        });
        assertEquals(manage.getString(R.string.save_map_suc), ShadowToast.getTextOfLatestToast());
        // The current id comes first; saving adds second after first, so the saved maps are first
        // and second.
        assertArrayEquals(new int[]{second, first, second}, mapIds(robot));
        assertEquals(manage.getString(R.string.not_use_curmap), text(row(maps, 0), R.id.use_btn));

        // Use the first map: it becomes the robot's current map and the screen closes.
        row(maps, 2).findViewById(R.id.use_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        waitForFinish(manage);
        assertEquals(manage.getString(R.string.use_map_suc), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new int[]{first, first, second}, mapIds(robot));

        // Delete the second map.
        MapManageActivity901 again = openMapManager(map);
        RecyclerView list = again.findViewById(R.id.recyclerview);
        waitFor("maps", () -> list.getAdapter().getItemCount() == 3);
        // In the reopened list the second map is in row 1, as its time shows.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(second * 1000L)),
                text(row(list, 1), R.id.map_time));
        row(list, 1).findViewById(R.id.del_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        waitFor("deleted", () -> {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return list.getAdapter().getItemCount() == 2;
        });
        assertEquals(again.getString(R.string.delete_map_suc), ShadowToast.getTextOfLatestToast());
        // Deleting removes second from the saved ids, and the current id stays first.
        assertArrayEquals(new int[]{first, first}, mapIds(robot));
    }

    /**
     * Checks the limit of three saved maps and that making a new map needs the robot on its dock.
     */
    @Test
    public void mapManagerRefusesAFourthSavedMapAndMakesANewOneOnlyOnTheDock() {
        signUp("maps11b@example.com", "secret12");
        SimRobot robot = new SimRobot("5c4ed0000b02");
        open(bindRobot(robot, "Hall"));
        int a = exploreAndSave(robot);
        int b = explore(robot);
        // Each message 0x62 sets the map list in the layout mapIds reads: current id, then the
        // saved ids.
        robot.deviceMessage(0x62, ByteBuffer.allocate(12).putInt(b).putInt(a).putInt(b).array());
        int c = explore(robot);
        robot.deviceMessage(0x62, ByteBuffer.allocate(16).putInt(c).putInt(a).putInt(b).putInt(c).array());
        // d becomes the current map without being saved, next to three saved maps a, b and c.
        int d = explore(robot);
        MapActivity_901 map = launchHome();

        // Three saved maps and an unsaved current one: saving it is refused.
        MapManageActivity901 full = openMapManager(map);
        RecyclerView maps = full.findViewById(R.id.recyclerview);
        waitFor("maps", () -> maps.getAdapter().getItemCount() == 4);
        row(maps, 0).findViewById(R.id.use_btn).performClick();
        assertEquals(full.getString(R.string.delete_map_first), ShadowToast.getTextOfLatestToast());
        // The refused save leaves the robot's list unchanged.
        assertArrayEquals(new int[]{d, a, b, c}, mapIds(robot));

        // Two saved maps, one in use: "make a new map" needs the robot on its dock.
        robot.deviceMessage(0x62, ByteBuffer.allocate(12).putInt(a).putInt(a).putInt(b).array());
        MapManageActivity901 manage = openMapManager(map);
        RecyclerView list = manage.findViewById(R.id.recyclerview);
        waitFor("maps", () -> list.getAdapter().getItemCount() == 3);
        assertEquals(manage.getString(R.string.not_use_curmap), text(row(list, 0), R.id.use_btn));
        // After message 0x46 with byte 6 the request is refused with set_robot_charging. After
        // byte 8, robot time runs in 30-unit steps, at most ten of them, until work_pattern reads
        // 9.
        robot.deviceMessage(0x46, new byte[]{6});
        row(list, 0).findViewById(R.id.use_btn).performClick();
        waitFor("refused", () -> manage.getString(R.string.set_robot_charging).equals(ShadowToast.getTextOfLatestToast()));
        robot.deviceMessage(0x46, new byte[]{8});
        for (int i = 0; i < 10 && robot.properties().get("work_pattern").getAsInt() != 9; i++) {
            robot.advance(30);
        }
        row(list, 0).findViewById(R.id.use_btn).performClick();
        // The dialog is waited for until it shows the exploration tip, which marks the new-map
        // prompt.
        waitFor("asked", () -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_explore_tips1) != null);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(manage.getString(R.string.not_use_curmap), text(ask.findViewById(android.R.id.content), R.id.maptips_title));
        assertEquals(View.VISIBLE, ask.findViewById(R.id.tv_explore_tips1).getVisibility());
        ask.findViewById(R.id.tv_dialog_confirm).performClick();
        waitFor("exploring", manage::isFinishing);
        // Confirming clears the current map id to 0, keeps a and b saved, and the robot's
        // work_pattern becomes 15.
        assertArrayEquals(new int[]{0, a, b}, mapIds(robot));
        assertEquals(15, robot.properties().get("work_pattern").getAsInt());
    }

    // ---------------------------------------------------------------- helpers

    /** Edit menu > map manager, as the robot's screen opens it. */
    private static MapManageActivity901 openMapManager(MapActivity_901 map) {
        map.findViewById(R.id.image_virtualwall).performClick();
        // The edit menu is a dialog, and rl_manage in it starts the manager.
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_manage).performClick();
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(MapManageActivity901.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MapManageActivity901.class, intent).setup().get();
    }

    /** The room names the robot keeps for a map (its getRoomInfo service), or "". */
    private static String roomInfo(SimRobot robot, int mapId) {
        JsonObject request = new JsonObject();
        request.addProperty("map_id", mapId);
        JsonObject reply = robot.service("getRoomInfo", request);
        // Takes the first entry of the reply's data array and returns its room_info string. A
        // reply without data gives "".
        return reply.has("data") ? reply.getAsJsonArray("data").get(0).getAsJsonObject().get("room_info").getAsString() : "";
    }

    /** The robot's screen as DeviceFragment opens it, once its state is shown. */
    private static MapActivity_901 launchHome() {
        MapActivity_901 map = launch(MapActivity_901.class);
        // Polls until the state line shows map_aty_charge, so the robot's state has reached the
        // screen.
        waitFor("robot state", () -> text(map, R.id.tv_state).equals(map.getString(R.string.map_aty_charge)));
        return map;
    }

    /** Edit menu > virtual walls and no-go zones: the robot enters map edit and the editor opens. */
    private static MapEditActivity901 openWallEditor(MapActivity_901 map) {
        map.findViewById(R.id.image_virtualwall).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_vir_fbd).performClick();
        waitFor("map editor", () -> shadowOf(map).peekNextStartedActivity() != null);
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("EDIT_TAG", 0));
        MapEditActivity901 edit = Robolectric.buildActivity(MapEditActivity901.class, intent).setup().get();
        // The editor opens with a tips dialog, and bnt_know dismisses it so touches reach the map.
        ShadowDialog.getLatestDialog().findViewById(R.id.bnt_know).performClick();
        return edit;
    }

    /** The editor's map view, once the robot's map has come. */
    /** A new account binds a new robot, which maps and saves its flat; its wall editor is opened. */
    private static MapEditActivity901 wallEditorOfANewRobot(String email, String robotId) {
        signUp(email, "secret12");
        SimRobot robot = new SimRobot(robotId);
        open(bindRobot(robot, "Hall"));
        exploreAndSave(robot);
        return openWallEditor(launchHome());
    }

    /**
     * Waits until the view's mapidBytes field is set, then draws the view once so the map is
     * decoded and the matrix is ready for touches.
     */
    private static View editView(MapEditActivity901 edit) {
        View mapView = ((ViewGroup) edit.findViewById(R.id.rl_editmap)).getChildAt(0);
        waitFor("map to edit", () -> ReflectionHelpers.getField(mapView, "mapidBytes") != null);
        render(mapView);
        return mapView;
    }

    /** Runs the main looper's clock on until the screen closes itself. */
    private static void waitForFinish(Activity activity) {
        waitFor("screen to close", () -> {
            // Moves the main looper on by 500 ms on each poll, so delayed finish calls get to run.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return activity.isFinishing();
        });
    }

    /** The walls and zones blob the robot keeps (its getForbidAreaInfo service). */
    private static byte[] forbidArea(SimRobot robot) {
        JsonObject request = new JsonObject();
        // Asks the service with device_id 0 and decodes the Base64 forbid_area_setting from the
        // first data entry.
        request.addProperty("device_id", 0);
        String blob = robot.service("getForbidAreaInfo", request).getAsJsonArray("data").get(0).getAsJsonObject()
                .get("forbid_area_setting").getAsString();
        return Base64.getDecoder().decode(blob);
    }

    /** The robot's screen, as DeviceFragment opens it, and its clock button. */
    private static ActivityController<ClockingActivity_901> openClocking() {
        MapActivity_901 map = launch(MapActivity_901.class);
        map.findViewById(R.id.image_clock).performClick();
        // The schedule screen is built from the intent the clock button started, and is returned
        // as a controller so callers can pause, stop and restart it.
        return Robolectric.buildActivity(ClockingActivity_901.class, shadowOf(map).getNextStartedActivity()).setup();
    }

    /** The area picker the schedule editor opens, with the map loaded. */
    private static CheckAreaActivity901 openCheckArea(ActivityController<ClockingActivity_901> cc) {
        // The static slamBytes is cleared first, so the later wait sees the map loaded for this
        // picker and not one left from an earlier one.
        ClockMapView901.slamBytes = null;
        cc.get().findViewById(R.id.ll_check_area).performClick();
        // Pausing and stopping the schedule screen copies what happens to it when the picker opens
        // in front of it.
        cc.pause().stop();
        CheckAreaActivity901 area = Robolectric.buildActivity(CheckAreaActivity901.class,
                shadowOf(cc.get()).getNextStartedActivity()).setup().get();
        waitFor("map of the rooms", () -> ClockMapView901.slamBytes != null);
        return area;
    }

    /** Saves the robot's preferences as DeviceFragment does before it opens the robot's screen. */
    private static void open(ACUserDevice device) {
        // These keys are the ones the robot screens use to find their device.
        Context context = RuntimeEnvironment.getApplication();
        SpUtils.saveString(context, "physicalDeviceId", device.getPhysicalDeviceId());
        SpUtils.saveString(context, "subdomain", device.getSubDomain());
        SpUtils.saveString(context, "devName", device.getName());
        SpUtils.saveLong(context, "deviceId", device.getDeviceId());
        SpUtils.saveLong(context, "owner", device.getOwner());
    }

    /** The robot explores its flat from the dock (robot time run forward) and is back on it. */
    private static int explore(SimRobot robot) {
        // Remembers the current map id from before, so a new one can be told apart.
        int before = mapIds(robot)[0];
        robot.deviceMessage(0x46, new byte[]{19});
        // Robot time runs in 60-unit steps, at most 20 of them, until the current id has changed
        // and work_pattern reads 9.
        for (int i = 0; i < 20 && (mapIds(robot)[0] == before || robot.properties().get("work_pattern").getAsInt() != 9); i++) {
            robot.advance(60);
        }
        assertTrue(mapIds(robot)[0] != before);
        return mapIds(robot)[0];
    }

    /** A map explored and saved by the robot. */
    private static int exploreAndSave(SimRobot robot) {
        int id = explore(robot);
        // Sends the new id as both the current map and the only saved map, as two big-endian ints.
        robot.deviceMessage(0x62, ByteBuffer.allocate(8).putInt(id).putInt(id).array());
        return id;
    }

    /** map_save as the robot reports it: the current map id, then the saved ones. */
    private static int[] mapIds(SimRobot robot) {
        // map_save is Base64 of big-endian 4-byte ids. Any trailing bytes short of 4 are dropped
        // by the integer division.
        byte[] b = Base64.getDecoder().decode(robot.properties().get("map_save").getAsString());
        int[] ids = new int[b.length / 4];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ByteBuffer.wrap(b, 4 * i, 4).getInt();
        }
        return ids;
    }

    /** The robot's 280-byte schedule table. */
    private static byte[] table(SimRobot robot) {
        // Message 0x63 is sent with a single 0 byte, and element 1 of the reply holds the table
        // bytes.
        return (byte[]) robot.deviceMessage(0x63, new byte[]{0})[1];
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.clock_list);
    }

    private static View row(Activity activity, int position) {
        return row(list(activity), position);
    }

    private static View row(RecyclerView list, int position) {
        // Measuring and laying out at 480 by 800 makes the RecyclerView bind its rows. Without
        // this, the view holder lookup finds nothing for a position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Draws the view as the screen would (its map is decoded in onDraw). */
    private static Bitmap render(View view) {
        // The bitmap is the view's current size, so the view must already be laid out.
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen;
    }

    private static boolean hasColour(Bitmap bitmap, int colour) {
        // Scans row by row and stops at the first pixel that matches exactly, alpha included. An
        // empty bitmap gives false.
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A finger tap on the map cell (x, y) of the robot's own units (shown at 750 + x, 750 - y). */
    private static void tapCell(View mapView, int x, int y) {
        // Drawing first brings the view's matrix up to date with the current map before any points
        // are mapped.
        render(mapView);
        float[] at = {750 + x, 750 - y};
        // Maps the map's pixel coordinates to view coordinates in place through the view's matrix.
        // For example, cell (25, 20) starts as (775, 730).
        mapMatrix(mapView).mapPoints(at);
        touch(mapView, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(mapView, MotionEvent.ACTION_UP, at[0], at[1]);
    }

    /** A finger drawn across the map from cell (x1, y1) to cell (x2, y2). */
    private static void dragCells(View mapView, int x1, int y1, int x2, int y2) {
        render(mapView);
        float[] at = {750 + x1, 750 - y1, 750 + x2, 750 - y2};
        mapMatrix(mapView).mapPoints(at);
        touch(mapView, MotionEvent.ACTION_DOWN, at[0], at[1]);
        // A move at the midpoint and another at the end give the view a path, not a jump.
        touch(mapView, MotionEvent.ACTION_MOVE, (at[0] + at[2]) / 2, (at[1] + at[3]) / 2);
        touch(mapView, MotionEvent.ACTION_MOVE, at[2], at[3]);
        touch(mapView, MotionEvent.ACTION_UP, at[2], at[3]);
        // Draws again so the new wall or area is laid out before the caller reads it back.
        render(mapView);
    }

    /** A schedule table with one schedule switched on at 7:00 for each of the first days, Monday on. */
    private static byte[] dailySchedules(int days) {
        // All ten slots get their index byte, d + 1, even when unused, as in the tables the robot
        // returns.
        byte[] table = new byte[280];
        for (int d = 0; d < 10; d++) {
            table[28 * d] = (byte) (d + 1);
        }
        for (int d = 0; d < days; d++) {
            // Slot d: index d + 1, on 1, day mask 1 << d, 7:00 and mode 6. For days = 2 this gives
            // masks 1 and 2 at offsets 0 and 28.
            byte[] slot = {(byte) (d + 1), 1, (byte) (1 << d), 7, 0, 6};
            System.arraycopy(slot, 0, table, 28 * d, slot.length);
            // Byte 26 is set to 1 for each filled slot.
            table[28 * d + 26] = 1;
        }
        return table;
    }

    /** A second finger's down or up at (at[4], at[5]) while the first is at (at[2], at[3]). */
    private static void secondFinger(View view, int action, float[] at) {
        // Pointer 0 is the first finger at (at[2], at[3]), and pointer 1 is the second at (at[4],
        // at[5]).
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            coords[i].x = at[2 + 2 * i];
            coords[i].y = at[3 + 2 * i];
        }
        long now = SystemClock.uptimeMillis();
        // The pointer index 1 shifted into the action tells the view that the second pointer is
        // the one going down or up.
        MotionEvent e = MotionEvent.obtain(now, now, action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props,
                coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    private static android.graphics.Matrix mapMatrix(View mapView) {
        // matrix is a private field of the map view, read by reflection; it turns map pixels into
        // view pixels.
        return ReflectionHelpers.getField(mapView, "matrix");
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event with the same down and event time. It is recycled after dispatch
        // because obtain takes it from a pool.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }
}
