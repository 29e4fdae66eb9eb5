/*
 * Tests the cleaning history screens against a simulated robot: HistoryActivity_900 reached from
 * the settings screen, its list rows, and HistoryDetailActivity_900 with its map. boundRobot signs
 * up, binds, and writes the preference keys the device list writes on a tap, which is the state
 * these screens read when launched without extras. Expected row text is built from the robot's own
 * searchCleanHistory records, so dates and areas are compared with the values the app fetches. The
 * second test covers an account with no records, and then a robot unbound before loading, where
 * the screen must end on its empty notice.
 */
package com.brarerex.brarerexX901;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bradalin.cloudservice.AC;
import com.bradalin.service.ACUserDevice;
import com.brarerex.brarerexX901.activity.HistoryActivity_900;
import com.brarerex.brarerexX901.activity.HistoryDetailActivity_900;
import com.brarerex.brarerexX901.activity.SettingActivity_900;
import com.brarerex.brarerexX901.ui.HistoryDetailMapView;
import com.brarerex.brarerexX901.utils.SpUtils;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import standin.SimRobot;

/** The cleaning history of the robot and one record's detail with its map. */
public class HistoryTest extends CloudTest {

    /** Binds a new robot to a new account and stores it as DeviceFragment does on a tap. */
    static SimRobot boundRobot(String id) {
        // The account name is the id plus a fixed suffix, so each id gives its own account.
        signUp(id + "@history.test", "secret12");
        SimRobot robot = new SimRobot(id);
        ACUserDevice device = bindRobot(robot, "Robbie");
        Context c = RuntimeEnvironment.getApplication();
        SpUtils.saveString(c, "physicalDeviceId", device.getPhysicalDeviceId());
        SpUtils.saveString(c, "subdomain", device.getSubDomain());
        SpUtils.saveString(c, "devName", device.getName());
        SpUtils.saveLong(c, "deviceId", device.getDeviceId());
        SpUtils.saveLong(c, "owner", device.getOwner());
        return robot;
    }

    /** The activity the given one started last, built and set up. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // The target class is asserted first, then the activity is built from that same intent, so
        // any extras it carries reach the new screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Asks the robot's searchCleanHistory service for one record index and returns the first
     * element of its data array. The test reads index 1 as the newest record and index 2 as the
     * older one.
     */
    private static JsonObject record(SimRobot robot, int index) {
        JsonObject request = new JsonObject();
        request.addProperty("record_index", index);
        return robot.service("searchCleanHistory", request).getAsJsonArray("data").get(0).getAsJsonObject();
    }

    private static String format(long seconds, String pattern) {
        // start_time is in seconds, so it is multiplied by 1000 to get the milliseconds Date
        // expects.
        return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
    }

    /** Two cleans of the robot, newest first; the older one opens with its reasons and its path. */
    @Test
    public void cleansAreListedNewestFirstAndOpenWithReasonsAndMap() {
        // The three messages, with robot.advance between them, leave two records in the robot's
        // history; the asserts treat record 1 as the newest.
        SimRobot robot = boundRobot("hist0001");
        robot.deviceMessage(0x46, new byte[]{6});
        robot.advance(1500);
        robot.deviceMessage(0x46, new byte[]{6});
        robot.advance(150);
        robot.deviceMessage(0x46, new byte[]{16});
        JsonObject stopped = record(robot, 1);
        JsonObject finished = record(robot, 2);

        SettingActivity_900 settings = launch(SettingActivity_900.class);
        settings.findViewById(R.id.rl_history).performClick();
        HistoryActivity_900 history = next(settings, HistoryActivity_900.class);
        ListView list = history.findViewById(R.id.listView);
        waitFor("two records", () -> list.getAdapter().getCount() == 2);
        // The loading dialog must be closed once the records have arrived.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, history.findViewById(R.id.tv_noRecord).getVisibility());
        // Passing null as convertView makes the adapter inflate a fresh row for each call.
        View newest = list.getAdapter().getView(0, null, list);
        long start = stopped.get("start_time").getAsLong();
        assertEquals(format(start, "MM-dd"), text(newest, R.id.tv_date));
        assertEquals(format(start, "HH:mm"), text(newest, R.id.tv_time));
        assertEquals("Duration 2min", text(newest, R.id.tv_duration));
        assertEquals("Area " + stopped.get("clean_area").getAsInt() + "㎡", text(newest, R.id.tv_cleanArea));
        View older = list.getAdapter().getView(1, null, list);
        assertEquals(format(finished.get("start_time").getAsLong(), "HH:mm"), text(older, R.id.tv_time));

        // Position 1 and id 1 select the older record, the one read as finished.
        list.performItemClick(older, 1, 1);
        HistoryDetailActivity_900 detail = next(history, HistoryDetailActivity_900.class);
        assertEquals("the app", text(detail, R.id.tv_start_reason_));
        assertEquals("cleaning finished", text(detail, R.id.tv_stop_reason_));
        // The map view draws the record's path: one line between each two of its points.
        View map = ((RelativeLayout) detail.findViewById(R.id.rl_map)).getChildAt(0);
        assertTrue(map instanceof HistoryDetailMapView);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        map.layout(0, 0, 400, 400);
        map.draw(canvas);
        // clean_road decodes to a 4-byte lead followed by 4 bytes per point. For example, 44 bytes
        // give (44 - 4) / 4 = 10 points, which must be drawn as 9 lines.
        int points = (Base64.getDecoder().decode(finished.get("clean_road").getAsString()).length - 4) / 4;
        // The legacy canvas shadow records every drawLine call, so this count covers all lines the
        // map view drew on this bitmap.
        assertEquals(points - 1, ((ShadowLegacyCanvas) Shadow.extract(canvas)).getLinePaintHistoryCount());
    }

    /** No records, or none loaded (the robot unbound meanwhile): the empty notice, no crash, no dialog left. */
    @Test
    public void withoutRecordsOrWhenLoadingFailsTheEmptyNoticeShows() {
        // The new robot has been sent no messages, so it has no records.
        boundRobot("hist0002");
        HistoryActivity_900 history = launch(HistoryActivity_900.class);
        waitFor("empty notice", () -> history.findViewById(R.id.tv_noRecord).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, history.findViewById(R.id.listView).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // An empty history is not an error, so no toast may appear.
        assertNull(ShadowToast.getLatestToast());

        // All seven requests fail: only the last failure is told.
        AtomicReference<Object> done = new AtomicReference<>();
        // The robot is unbound through the cloud using the device id the screen reads, and the
        // wait holds until finished(done) reports TRUE.
        AC.bindMgr().unbindDevice("x901", SpUtils.getLong(history, "deviceId"), finished(done));
        waitFor("unbind", () -> done.get() == Boolean.TRUE);
        HistoryActivity_900 failed = launch(HistoryActivity_900.class);
        // Exactly one toast across all the failed requests.
        waitFor("error toast", () -> ShadowToast.shownToastCount() == 1);
        assertEquals(failed.getString(R.string.consume_aty_conn_timeout), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, failed.findViewById(R.id.tv_noRecord).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
