/*
 * Exercises the robot settings screens under Robolectric against a simulated robot and the cloud
 * helpers of CloudTest. Each test creates a SimRobot with its own id and signs up its own account,
 * then reaches SettingActivity_900 through openSettings, which binds the robot, writes the device
 * to SpUtils preferences and clicks the settings button of MapActivity_901. adjust and back move
 * the settings screen to the background and front again the way the system does while a child
 * screen is open, and next builds each child from the intent the previous screen queued. Screen
 * results are awaited with waitFor because replies come asynchronously, and robot-side results are
 * checked through the status bytes that status reads back.
 */
package com.brarerex.brarerexX901;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;

import com.bradalin.cloudservice.AC;
import com.bradalin.service.ACUserDevice;
import com.brarerex.brarerexX901.activity.AdjustMaxModeActivity;
import com.brarerex.brarerexX901.activity.AdjustSideBrushActivity;
import com.brarerex.brarerexX901.activity.AdjustVoiceActivity;
import com.brarerex.brarerexX901.activity.ClockingActivity_901;
import com.brarerex.brarerexX901.activity.ConsumesActivity;
import com.brarerex.brarerexX901.activity.HistoryActivity_900;
import com.brarerex.brarerexX901.activity.MainActivity;
import com.brarerex.brarerexX901.activity.MapActivity_901;
import com.brarerex.brarerexX901.activity.OtaUpdateActivity_790;
import com.brarerex.brarerexX901.activity.SettingActivity_900;
import com.brarerex.brarerexX901.utils.SpUtils;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SimRobot;

/** Robot settings; suction, side brush and voice; consumables. */
public class SettingsTest extends CloudTest {

    /** Settings opened from the robot's home show the robot's settings, change them, and open their screens. */
    @Test
    public void settingsShowAndChangeTheRobotAndOpenTheirScreens() {
        // The messages are queued on the robot before settings open, so the first status read must
        // already carry strong water, Japanese and carpet boost while max suction stays off.
        SimRobot robot = new SimRobot("5e7a00000012");
        robot.deviceMessage(0x48, new byte[]{(byte) 0xFF, 2});  // strong water
        robot.deviceMessage(0x5b, new byte[]{3});                // Japanese
        robot.deviceMessage(0x60, new byte[]{1});                // carpet boost
        SettingActivity_900 settings = openSettings("settings12@example.com", robot).get();
        // The screen fills in only after its status reply arrives, so the test waits on the water
        // label and then asserts the other fields once, since they come from the same read.
        waitFor("settings read", () -> text(settings, R.id.tv_water).equals(settings.getString(R.string.arrays_strong)));
        assertEquals(settings.getString(R.string.arrays_japanese), text(settings, R.id.tv_language));
        assertTrue(settings.findViewById(R.id.tv_carpet_switch).isSelected());
        assertFalse(settings.findViewById(R.id.tv_suction_switch).isSelected());

        settings.findViewById(R.id.rl_carpet).performClick();
        // The carpet entry opens a choice dialog; picking its off option sends the command, and
        // the switch clears only after the robot's reply.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_off).performClick();
        waitFor("carpet off", () -> !settings.findViewById(R.id.tv_carpet_switch).isSelected());
        settings.findViewById(R.id.rl_soft).performClick();
        waitFor("soft water", () -> text(settings, R.id.tv_water).equals(settings.getString(R.string.arrays_soft)));
        // Max suction is not set from this screen here, so the switch can only turn on from a
        // report pushed by the robot.
        robot.deviceMessage(0x48, new byte[]{1, (byte) 0xFF});  // turbo, set on the robot itself: it reports it
        waitFor("max suction", () -> settings.findViewById(R.id.tv_suction_switch).isSelected());
        settings.findViewById(R.id.rl_language).performClick();
        settings.findViewById(R.id.rl_korean).performClick();
        waitFor("Korean", () -> text(settings, R.id.tv_language).equals(settings.getString(R.string.arrays_korean)));
        // Reads the robot's own state back to prove the commands reached it and did not just
        // change labels; language 4 is the same value that a later test sends to make the screen
        // show Korean.
        byte[] status = status(robot);
        assertEquals(0, status[25]);
        assertEquals(0, status[4]);
        assertEquals(4, status[2]);

        // Each click queues one start; assertStarted takes them off the queue in order, so these
        // entries must be clicked and checked one at a time.
        settings.findViewById(R.id.rl_history).performClick();
        assertStarted(settings, HistoryActivity_900.class);
        settings.findViewById(R.id.rl_consume).performClick();
        assertStarted(settings, ConsumesActivity.class);
        settings.findViewById(R.id.rl_timing).performClick();
        assertStarted(settings, ClockingActivity_901.class);
        settings.findViewById(R.id.rl_ota).performClick();
        // The update entry starts its screen later than a plain click, so the queue is only peeked
        // while waiting, leaving the intent for assertStarted to consume.
        waitFor("update screen", () -> shadowOf(settings).peekNextStartedActivity() != null);
        // The extra FromSetting must be true, which tells the update screen it was opened from
        // settings.
        assertTrue(assertStarted(settings, OtaUpdateActivity_790.class).getBooleanExtra("FromSetting", false));
    }

    /** The suction, voice and side brush screens show the robot's value and set a new one. */
    @Test
    public void adjustScreensShowAndSetTheRobot() {
        SimRobot robot = new SimRobot("5e7a00000013");
        ActivityController<SettingActivity_900> settings = openSettings("settings13@example.com", robot);

        AdjustMaxModeActivity suction = adjust(settings, R.id.rl_suction, AdjustMaxModeActivity.class);
        // 70% is the robot's initial suction as the adjust screen reads it, so the wait also
        // proves the screen queried the robot rather than showing a default.
        waitFor("suction read", () -> text(suction, R.id.tv_progress).equals("70%"));
        ((SeekBar) suction.findViewById(R.id.seekbar)).setProgress(95);
        // Saving finishes the screen only after the robot accepts, so isFinishing doubles as the
        // success signal before the toast is checked.
        suction.findViewById(R.id.btn_save_max).performClick();
        waitFor("suction saved", suction::isFinishing);
        assertEquals(suction.getString(R.string.vir_set_success), ShadowToast.getTextOfLatestToast());
        // The robot stores 98 for a bar position of 95, so the value sent is not the raw bar
        // position; a change to that conversion shows up here first.
        assertEquals(98, status(robot)[3]);
        // Settings come back to the front and resubscribe before the next entry is clicked, as
        // they would after a child screen closes.
        back(settings);

        AdjustVoiceActivity voice = adjust(settings, R.id.rl_voice, AdjustVoiceActivity.class);
        waitFor("voice read", () -> text(voice, R.id.tv_progress).equals("60%"));
        // The voice switch starts selected; the click on rl_voice toggles it before the volume is
        // saved together with it.
        assertTrue(voice.findViewById(R.id.tv_voice_switch).isSelected());
        voice.findViewById(R.id.rl_voice).performClick();
        ((SeekBar) voice.findViewById(R.id.seekbar)).setProgress(40);
        voice.findViewById(R.id.btn_save_voice).performClick();
        waitFor("voice saved", voice::isFinishing);
        // Byte 6 of the status becomes 80 after a bar position of 40 and a switch toggle, so this
        // checks both went out in the same save.
        assertEquals(80, status(robot)[6]);
        back(settings);

        AdjustSideBrushActivity side = adjust(settings, R.id.rl_sidebrush_speed, AdjustSideBrushActivity.class);
        waitFor("side brush read", () -> text(side, R.id.tv_progress).equals("2%"));
        ((SeekBar) side.findViewById(R.id.seekbar)).setProgress(75);
        side.findViewById(R.id.btn_save_side).performClick();
        waitFor("side brush saved", side::isFinishing);
        // Unlike suction, the side brush value arrives unchanged: bar 75 gives 75.
        assertEquals(75, status(robot)[20]);
    }

    /** The consumables screen shows the wear read from the robot; a reset sets one back to new. */
    @Test
    public void consumablesShowWearAndResetOne() {
        SimRobot robot = new SimRobot("5e7a00000014");
        ActivityController<SettingActivity_900> settings = openSettings("settings14@example.com", robot);
        ConsumesActivity consumes = adjust(settings, R.id.rl_consume, ConsumesActivity.class);
        // All three wear values come from one reply, so waiting on the side brush is enough before
        // the roll and filter labels are asserted.
        waitFor("wear read", () -> text(consumes, R.id.tv_sideNum).equals("74%"));
        assertEquals("70%", text(consumes, R.id.tv_rollNum));
        assertEquals("60%", text(consumes, R.id.tv_filterNum));

        // A reset needs a long click followed by the confirm button of the dialog; a plain click
        // does not reset.
        consumes.findViewById(R.id.rl_side).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        waitFor("side brush reset", () -> text(consumes, R.id.tv_sideNum).equals("100%"));
        assertEquals(consumes.getString(R.string.consume_reset_success), ShadowToast.getTextOfLatestToast());
        // Message 0x44 returns the consumable reply, whose byte 2 must now hold 100, matching the
        // 100% on screen.
        assertEquals(100, ((byte[]) robot.deviceMessage(0x44, new byte[]{0})[1])[2]);
    }

    /** The max suction the robot reported stays shown when the settings come back and read the status again. */
    @Test
    public void reportedMaxSuctionSurvivesTheStatusRefresh() {
        SimRobot robot = new SimRobot("5e7a00000017");
        // Once charged, the robot pushes only changes, so later screens cannot rely on it
        // resending the max suction state.
        robot.advance(60);  // charged: the robot reports only what changes
        ActivityController<SettingActivity_900> settings = openSettings("settings17@example.com", robot);
        SettingActivity_900 screen = settings.get();
        screen.findViewById(R.id.rl_strong).performClick();
        waitFor("strong water reported", () -> text(screen, R.id.tv_water).equals(screen.getString(R.string.arrays_strong)));
        robot.deviceMessage(0x48, new byte[]{1, (byte) 0xFF});
        waitFor("max suction reported", () -> screen.findViewById(R.id.tv_suction_switch).isSelected());

        // Opening and at once finishing the voice screen leaves settings stopped, so the language
        // change made next happens while they are in the background.
        adjust(settings, R.id.rl_voice, AdjustVoiceActivity.class).finish();
        robot.deviceMessage(0x5b, new byte[]{4});
        back(settings);
        // Korean appearing proves the status was read again on return; the wait below then checks
        // that this fresh read did not clear the suction switch set by the earlier push.
        waitFor("status read again", () -> text(screen, R.id.tv_language).equals(screen.getString(R.string.arrays_korean)));
        // A charged robot pushes nothing more, so only the screen itself can bring the switch back.
        waitFor("max suction still shown", () -> screen.findViewById(R.id.tv_suction_switch).isSelected());
    }

    /** A command's loading dialog closes when the reply comes while the settings are in the background. */
    @Test
    public void loadingDialogClosesWhenTheReplyComesInTheBackground() {
        SimRobot robot = new SimRobot("5e7a00000018");
        ActivityController<SettingActivity_900> settings = openSettings("settings18@example.com", robot);
        settings.get().findViewById(R.id.rl_soft).performClick();
        // The soft water click shows a loading dialog at once and closes it only when the robot's
        // reply is handled.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Stopping before the reply arrives checks that the reply is still handled while the
        // screen is in the background.
        settings.pause().stop();
        waitFor("loading dialog closed", () -> !loading.isShowing());
    }

    /** The update entry is refused under 20 % battery and while the robot is offline; offline, a setting is not saved. */
    @Test
    public void updateRefusedOnLowBatteryAndNothingSavedOffline() {
        SimRobot robot = new SimRobot("5e7a00000015");
        robot.deviceMessage(0x46, new byte[]{6});
        robot.advance(20);
        robot.deviceMessage(0x46, new byte[]{2});
        // Advances the simulated robot in 300-unit steps until byte 5 of its status drops below
        // 20, the limit the low battery toast refers to; the loop ends only if that value keeps
        // falling.
        while (status(robot)[5] >= 20) {
            robot.advance(300);
        }
        ActivityController<SettingActivity_900> controller = openSettings("settings15@example.com", robot);
        SettingActivity_900 settings = controller.get();
        settings.findViewById(R.id.rl_ota).performClick();
        waitFor("low battery toast", () -> settings.getString(R.string.oat_aty_20).equals(ShadowToast.getTextOfLatestToast()));
        String offline = settings.getString(R.string.clock_aty_dev_offline);
        // The offline check comes after the battery one, so its toast can only come from the
        // offline state.
        robot.setOnline(false);
        settings.findViewById(R.id.rl_ota).performClick();
        waitFor("offline toast", () -> offline.equals(ShadowToast.getTextOfLatestToast()));
        // Neither refused click may have queued a start of the update screen.
        assertEquals(null, shadowOf(settings).getNextStartedActivity());

        AdjustVoiceActivity voice = adjust(controller, R.id.rl_voice, AdjustVoiceActivity.class);
        // Clears the earlier offline toast so the wait below can pass only on a toast from the
        // save click.
        ShadowToast.reset();
        voice.findViewById(R.id.btn_save_voice).performClick();
        waitFor("offline toast", () -> offline.equals(ShadowToast.getTextOfLatestToast()));
        // Offline, the voice screen stays open, so nothing was confirmed as saved.
        assertFalse(voice.isFinishing());
    }

    /** Renaming and factory reset are for the robot's owner only; the owner's reset clears the robot and goes home. */
    @Test
    public void onlyTheOwnerRenamesAndResetsTheRobot() {
        SimRobot robot = new SimRobot("5e7a00000016");
        signUp("owner16@example.com", "pass1234");
        ACUserDevice owned = bindRobot(robot, "Robo");
        AtomicReference<Object> code = new AtomicReference<>();
        // The owner asks the cloud for a share code for the bound robot; result fills the
        // reference when the call returns, which the wait polls.
        AC.bindMgr().fetchShareCode(owned.getDeviceId(), 600, result(code));
        waitFor("share code", () -> code.get() != null);
        // Signing up the guest makes it the current user, so the share code is redeemed on the
        // guest's behalf.
        signUp("guest16@example.com", "pass1234");
        AtomicReference<Object> shared = new AtomicReference<>();
        AC.bindMgr().bindDeviceWithShareCode((String) code.get(), result(shared));
        waitFor("shared", () -> shared.get() != null);
        SettingActivity_900 guest = openSettings((ACUserDevice) shared.get()).get();
        for (int entry : new int[]{R.id.rl_facReset, R.id.rl_robotName}) {
            // Each entry's toast is checked on its own, so an earlier toast cannot make the second
            // check pass.
            ShadowToast.reset();
            guest.findViewById(entry).performClick();
            assertEquals(guest.getString(R.string.setting_aty_only_admin), ShadowToast.getTextOfLatestToast());
        }

        AtomicReference<Object> login = new AtomicReference<>();
        AC.accountMgr().login("owner16@example.com", "pass1234", result(login));
        waitFor("owner login", () -> login.get() != null);
        // Reopening with the owner's device rewrites the stored preferences, including owner,
        // before settings start.
        SettingActivity_900 owner = openSettings(owned).get();
        owner.findViewById(R.id.rl_robotName).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.et_devicename)).setText("Kitchen");
        rename.findViewById(R.id.tv_dialog_confirm).performClick();
        // The new name is shown only after the rename is confirmed, so the wait covers the round
        // trip.
        waitFor("renamed", () -> text(owner, R.id.tv_devName).equals("Kitchen"));
        owner.findViewById(R.id.rl_facReset).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        waitFor("home after reset", owner::isFinishing);
        assertStarted(owner, MainActivity.class);
        // After the owner's factory reset the simulated robot has no wifi SSID left.
        assertEquals(null, robot.wifiSsid());
    }

    /**
     * Message 0x41 with a zero byte returns a reply whose element 1 is the robot's status bytes,
     * which the tests index directly.
     */
    private static byte[] status(SimRobot robot) {
        return (byte[]) robot.deviceMessage(0x41, new byte[]{0})[1];
    }

    /** Logs in, binds the robot, keeps it as DeviceFragment does and opens settings from the robot's home. */
    private static ActivityController<SettingActivity_900> openSettings(String email, SimRobot robot) {
        signUp(email, "pass1234");
        return openSettings(bindRobot(robot, "Robo"));
    }

    /**
     * Settings take the device from these preference keys instead of from the intent, so they must
     * be written before the map screen is built.
     */
    private static ActivityController<SettingActivity_900> openSettings(ACUserDevice device) {
        Context context = RuntimeEnvironment.getApplication();
        SpUtils.saveString(context, "physicalDeviceId", device.getPhysicalDeviceId());
        SpUtils.saveString(context, "subdomain", device.getSubDomain());
        SpUtils.saveString(context, "devName", device.getName());
        SpUtils.saveLong(context, "deviceId", device.getDeviceId());
        SpUtils.saveLong(context, "owner", device.getOwner());
        ActivityController<MapActivity_901> map = Robolectric.buildActivity(MapActivity_901.class).setup();
        map.get().findViewById(R.id.image_setting).performClick();
        // The map screen is stopped before settings start, as the system does when the new screen
        // covers it.
        map.pause().stop();
        ActivityController<SettingActivity_900> settings = next(map.get(), SettingActivity_900.class);
        // Callers get the controller only after waitSubscribed, so their clicks and waits happen
        // after that point.
        waitSubscribed(settings.get());
        return settings;
    }

    /** Clicks an entry of the settings screen and opens the screen it asks for; settings go to the background. */
    private static <T extends Activity> T adjust(ActivityController<SettingActivity_900> settings, int entry, Class<T> type) {
        settings.get().findViewById(entry).performClick();
        // Settings are paused and stopped before the child is built, matching the lifecycle order
        // a real switch of screens follows.
        settings.pause().stop();
        return next(settings.get(), type).get();
    }

    /** The settings screen comes back to the front. */
    private static void back(ActivityController<SettingActivity_900> settings) {
        // restart, resume and window focus are replayed in the order the system uses when a
        // covering screen closes.
        settings.restart().resume().windowFocusChanged(true);
        waitSubscribed(settings.get());
    }

    private static Intent assertStarted(Activity from, Class<?> type) {
        // getNextStartedActivity removes the intent from the queue, so each start can be asserted
        // once; with nothing queued the intent is null and the next line fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the screen that the given one has just asked for, as the system does (its window gains focus). */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = assertStarted(from, type);
        // The child is built from the queued intent so it receives its extras, and gains window
        // focus as a screen shown by the system would.
        return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
    }
}
