/*
 * Robolectric tests of the firmware update screens and the messages screen, each run against a
 * simulated robot that boundRobot ties to the test. The helper openUpdate walks the user's path
 * from robot home to settings to the update check, and returns once the cloud's versions are
 * shown. The helper ring draws the progress view onto a recording canvas and reads its text. The
 * tests change the robot's state with advance, setOnline and reportError. They wait on screen
 * conditions with waitFor, and idle the main looper for work that runs later.
 */
package com.brarerex.brarerexX901;

import static com.brarerex.brarerexX901.HistoryTest.boundRobot;
import static com.brarerex.brarerexX901.HistoryTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brarerex.brarerexX901.activity.MainActivity;
import com.brarerex.brarerexX901.activity.MapActivity_901;
import com.brarerex.brarerexX901.activity.MsgActivity;
import com.brarerex.brarerexX901.activity.OtaUpdateActivity_790;
import com.brarerex.brarerexX901.activity.OtaUpdateActivity_790_2;
import com.brarerex.brarerexX901.activity.SettingActivity_900;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import standin.SimRobot;

/** The firmware update; the robot's messages. */
public class UpdateMessagesTest extends CloudTest {

    /** Waits for the update screen's check: its button shows once the cloud has answered. */
    private static void versions(OtaUpdateActivity_790 check) {
        // Only the button's visibility is polled; callers read tv_curVersion and tv_tarVersion
        // right after this returns.
        waitFor("versions", () -> check.findViewById(R.id.bt_update).getVisibility() == View.VISIBLE);
    }

    /** The percentage the update ring shows. */
    private static String ring(View ring) {
        // The view is laid out and drawn at 200 x 200 so Robolectric's legacy canvas shadow
        // records its draw calls; the first recorded text is taken as the percentage, e.g. "0%"
        // before any progress.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        ring.layout(0, 0, 200, 200);
        ring.draw(canvas);
        return ((ShadowLegacyCanvas) Shadow.extract(canvas)).getDrawnTextEvent(0).text;
    }

    /** Opens the update screen from the robot's settings (robot home, then settings), as the user does. */
    private static OtaUpdateActivity_790 openUpdate() {
        ActivityController<MapActivity_901> home = Robolectric.buildActivity(MapActivity_901.class).setup();
        home.get().findViewById(R.id.image_setting).performClick();
        // Home is paused and stopped as when the user leaves it, and next then brings up the
        // activity it started.
        home.pause().stop();
        SettingActivity_900 settings = next(home.get(), SettingActivity_900.class);
        settings.findViewById(R.id.rl_ota).performClick();
        // Unlike home's settings click, the start from the update row comes later, so next is
        // called only once an intent is queued.
        waitFor("update screen", () -> shadowOf(settings).peekNextStartedActivity() != null);
        OtaUpdateActivity_790 check = next(settings, OtaUpdateActivity_790.class);
        versions(check);
        return check;
    }

    /** From settings, the cloud's versions, the confirm, the robot's progress to the end, then up to date. */
    @Test
    public void updateFromSettingsFollowsTheRobotToTheNewVersion() {
        // Each test binds its own robot id, so robots from different tests stay apart.
        SimRobot robot = boundRobot("ota00001");
        OtaUpdateActivity_790 check = openUpdate();
        assertEquals("Current version: 1.0.0", text(check, R.id.tv_curVersion));
        assertEquals("New version: 1.1.0", text(check, R.id.tv_tarVersion));
        assertEquals("Update", text(check, R.id.bt_update));

        check.findViewById(R.id.bt_update).performClick();
        // The one click both finishes the check screen and starts the progress screen.
        assertTrue(check.isFinishing());
        OtaUpdateActivity_790_2 update = next(check, OtaUpdateActivity_790_2.class);
        // The gateway pushes only to connections subscribed to a topic, so the subscription is
        // awaited before any robot step whose push the screen must receive.
        waitSubscribed(update);
        waitFor("confirmed", () -> text(update, R.id.tv_note1).equals("Updating…"));
        View ringView = update.findViewById(R.id.progressBar);
        // Any text but "0%" means a progress push has reached the ring.
        waitFor("progress shown", () -> !ring(ringView).equals("0%"));
        // Advancing the robot moves it from downloading to installing: the spinner pb replaces the
        // ring, which goes GONE.
        robot.advance(11);
        waitFor("installing", () -> update.findViewById(R.id.pb).getVisibility() == View.VISIBLE);
        assertEquals("Installing the update…", text(update, R.id.tv_note1));
        assertEquals(View.GONE, ringView.getVisibility());

        // Sixty seconds of main-looper time run the delayed main-thread steps, after which the
        // screen shows the finished update.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("Update done", text(update, R.id.tv_note1));
        assertEquals("Current version: 1.1.0", text(update, R.id.tv_note2));
        update.findViewById(R.id.bt_update).performClick();
        assertTrue(update.isFinishing());

        // The robot now reports the new version: nothing newer is offered.
        assertEquals("1.1.0", robot.firmwareVersion());
        // The second pass takes the whole user path again; with nothing newer offered, the button
        // only closes the screen and starts nothing.
        OtaUpdateActivity_790 again = openUpdate();
        assertEquals("The firmware is up to date", text(again, R.id.tv_curVersion));
        assertEquals("", text(again, R.id.tv_tarVersion));
        again.findViewById(R.id.bt_update).performClick();
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /** A refused confirm offers a retry; opened again while the robot updates (mode 14), a confirm follows that update. */
    @Test
    public void refusedConfirmRetriesAndARunningUpdateIsFollowed() {
        SimRobot robot = boundRobot("ota00002");
        // With the robot offline, the cloud refuses the confirm and the screen turns its button
        // into Retry.
        robot.setOnline(false);
        OtaUpdateActivity_790 check = launch(OtaUpdateActivity_790.class);
        versions(check);
        check.findViewById(R.id.bt_update).performClick();
        OtaUpdateActivity_790_2 update = next(check, OtaUpdateActivity_790_2.class);
        waitFor("refused", () -> text(update, R.id.bt_update).equals("Retry"));
        assertEquals("Update failed", text(update, R.id.tv_note1));
        assertEquals("Check the robot's connection and try again", text(update, R.id.tv_note2));

        robot.setOnline(true);
        update.findViewById(R.id.bt_update).performClick();
        waitFor("confirmed", () -> text(update, R.id.tv_note1).equals("Updating…"));
        assertEquals(View.GONE, update.findViewById(R.id.bt_update).getVisibility());
        // The robot is asked directly with message 0x41; element 1 of its reply is the payload,
        // whose first byte must be 14 once the retried confirm is accepted. Later steps rely on
        // this mode.
        assertEquals(14, ((byte[]) robot.deviceMessage(0x41, null)[1])[0]);

        // Mode 14: the robot home opens the update screen (no extras); confirming there follows the running update.
        OtaUpdateActivity_790 during = launch(OtaUpdateActivity_790.class);
        // Launched with no extras, as robot home opens it during an update; the cloud still offers
        // 1.1.0.
        versions(during);
        assertEquals("New version: 1.1.0", text(during, R.id.tv_tarVersion));
        during.findViewById(R.id.bt_update).performClick();
        OtaUpdateActivity_790_2 follow = next(during, OtaUpdateActivity_790_2.class);
        waitSubscribed(follow);
        waitFor("confirmed again", () -> text(follow, R.id.tv_note1).equals("Updating…"));
        // The same advance as in the first test leads the followed update into installing.
        robot.advance(11);
        waitFor("installing", () -> follow.findViewById(R.id.pb).getVisibility() == View.VISIBLE);
    }

    /** An error the robot home showed is listed by the messages screen of the main screen. */
    @Test
    public void messagesListTheRobotsErrors() {
        SimRobot robot = boundRobot("msg00001");
        // The error is reported before home is built, so home shows it as it starts.
        robot.reportError(0x11);
        ActivityController<MapActivity_901> home = Robolectric.buildActivity(MapActivity_901.class).setup();
        waitFor("error popup", () -> {
            // The popup is looked up through the application's shadow, since it is not in the
            // activity's view tree; it must be showing and hold tv_error.
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && popup.isShowing() && popup.getContentView().findViewById(R.id.tv_error) != null;
        });
        home.pause().stop();

        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.image_msg).performClick();
        MsgActivity messages = next(main, MsgActivity.class);
        ListView list = messages.findViewById(R.id.listView);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, messages.findViewById(R.id.tv_notice).getVisibility());
        // Exactly one row, for the single error the robot reported.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The error reported as 0x11 is listed with the adapter_error_obs text.
        assertEquals(messages.getString(R.string.adapter_error_obs), text(row, R.id.tv_description));
        // The row is dated with today's month and day, the day the error was reported.
        assertEquals(new SimpleDateFormat("MM-dd").format(new Date()), text(row, R.id.tv_date));
    }

    /** The message list needs a login; with none stored it shows its empty notice. */
    @Test
    public void messagesNeedALoginAndShowTheEmptyNotice() {
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.image_msg).performClick();
        // With no login stored, the click only shows a toast and starts no activity.
        assertEquals("Log in first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // A fresh account has no robot errors, so the list stays hidden and the empty notice shows
        // instead.
        signUp("msg00002@history.test", "secret12");
        main.findViewById(R.id.image_msg).performClick();
        MsgActivity messages = next(main, MsgActivity.class);
        assertEquals(View.VISIBLE, messages.findViewById(R.id.tv_notice).getVisibility());
        assertEquals(View.GONE, messages.findViewById(R.id.listView).getVisibility());
    }
}
