/*
 * Drives MainActivity's device list end to end under Robolectric, against simulated robots bound
 * with the CloudTest helpers. The first test binds two robots and checks their online text in the
 * rows. It then checks a pull-to-refresh cycle, the offline dialog, opening an online robot into
 * MapActivity_901 with its details written by SpUtils, renaming through SettingActivity_900, and
 * unbinding. The second test starts from an account with no robots. It checks the add button, a
 * robot bound with an empty name, and the empty state coming back after the last unbind.
 */
package com.brarerex.brarerexX901;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bradalin.cloudservice.AC;
import com.brarerex.brarerexX901.activity.MainActivity;
import com.brarerex.brarerexX901.activity.MapActivity_901;
import com.brarerex.brarerexX901.activity.SelectActivity_;
import com.brarerex.brarerexX901.activity.SettingActivity_900;
import com.brarerex.brarerexX901.fragment.DeviceFragment;
import com.brarerex.brarerexX901.utils.SpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import standin.SimRobot;

/** The device list (online state, pull to refresh, rename, unbind, offline dialog, opening the robot). */
public class DeviceListTest extends CloudTest {

    /**
     * Attic is bound and then set offline, so the rows start as Hall online and Attic offline.
     * Later steps flip both states and keep using row 0 for Hall and row 1 for Attic.
     */
    @Test
    public void listRefreshRenameUnbindOfflineAndOpen() {
        signUp("devlist-user@example.com", "secret123");
        SimRobot hall = new SimRobot("ab0000000601");
        bindRobot(hall, "Hall");
        SimRobot attic = new SimRobot("ab0000000602");
        // The id is kept so it can be compared with the device id the list saves in the
        // preferences when Attic is opened.
        long atticId = bindRobot(attic, "Attic").getDeviceId();
        attic.setOnline(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The fragment is looked up by its tag so the test can call its refresh callback and read
        // mAcUserDevices directly.
        DeviceFragment fragment = (DeviceFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.DEV_FRAGMENT_TAG);
        RecyclerView list = main.findViewById(R.id.listView);
        waitFor("two rows", () -> rowCount(list) == 2);
        assertRow(list, 0, "Hall", R.string.device_adapter_device_online);
        assertRow(list, 1, "Attic", R.string.device_adapter_device_offline);

        // Pull to refresh shows the robots' new states, then the spinner stops.
        hall.setOnline(false);
        // Both states flip before the pull, so a row still showing its old text means the refresh
        // never reached the cloud.
        attic.setOnline(true);
        SwipeRefreshLayout refresh = main.findViewById(R.id.refreshLayout);
        pullDown(refresh);
        assertTrue(refresh.isRefreshing());
        // The layout calls its listener, the fragment, once its spinner has settled on a drawn screen.
        fragment.onRefresh();
        // Row 1 goes from offline to online, so polling it shows when the reload has been bound;
        // row 0 is checked only after that.
        waitFor("states refreshed", () -> text(row(list, 1), R.id.tv_status)
                .equals(main.getString(R.string.device_adapter_device_online)));
        assertRow(list, 0, "Hall", R.string.device_adapter_device_offline);
        // Idling the main looper for half a second runs the work posted to it, after which the
        // spinner must have stopped.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(refresh.isRefreshing());

        // An offline robot opens the offline dialog, not the robot screen.
        row(list, 0).findViewById(R.id.slidingMenu).performClick();
        Dialog offline = ShadowDialog.getLatestDialog();
        assertTrue(offline.isShowing());
        // Null means the tap on the offline row started no screen behind the dialog.
        assertNull(shadowOf(main).getNextStartedActivity());
        offline.findViewById(R.id.tv_ok).performClick();
        assertFalse(offline.isShowing());

        // An online x901 opens MapActivity_901, with the robot saved in the preferences.
        row(list, 1).findViewById(R.id.slidingMenu).performClick();
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(MapActivity_901.class.getName(), map.getComponent().getClassName());
        // The tap stores the physical id, subdomain, name, device id and owner under these keys,
        // the same keys HistoryTest.boundRobot writes.
        assertEquals("ab0000000602", SpUtils.getSpString(main, "physicalDeviceId"));
        assertEquals("x901", SpUtils.getSpString(main, "subdomain"));
        assertEquals("Attic", SpUtils.getSpString(main, "devName"));
        assertEquals(atticId, SpUtils.getLong(main, "deviceId"));
        // The owner saved is the signed-in user, because this account bound the robot.
        assertEquals(AC.accountMgr().getUserId(), SpUtils.getLong(main, "owner"));

        // Renaming from the robot's settings changes the name in the cloud and in the list.
        SettingActivity_900 settings = Robolectric.buildActivity(SettingActivity_900.class).setup().get();
        settings.findViewById(R.id.rl_robotName).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        // Confirming with the field still empty must only toast the empty-name message.
        rename.findViewById(R.id.tv_dialog_confirm).performClick();
        assertEquals(main.getString(R.string.setting_aty_devName_null), ShadowToast.getTextOfLatestToast());
        ((EditText) rename.findViewById(R.id.et_devicename)).setText("Study");
        rename.findViewById(R.id.tv_dialog_confirm).performClick();
        waitFor("renamed", () -> text(settings, R.id.tv_devName).equals("Study"));
        settings.finish();
        // Pausing and resuming the main screen makes the list reload, which brings in the new
        // name.
        controller.pause().resume();
        waitFor("new name listed", () -> text(row(list, 1), R.id.tv_name).equals("Study"));

        // Unbinding removes the row, in the cloud too.
        row(list, 1).findViewById(R.id.item_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        waitFor("one row left", () -> rowCount(list) == 1);
        assertRow(list, 0, "Hall", R.string.device_adapter_device_offline);
        // The second pause and resume reloads from the cloud, so the size of mAcUserDevices shows
        // the unbind held on the server and not only in the adapter.
        controller.pause().resume();
        waitFor("relisted", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, fragment.mAcUserDevices.size());
    }

    /**
     * A robot bound with an empty name is listed under its physical id in upper case, so
     * ab0000000603 shows as AB0000000603.
     */
    @Test
    public void emptyListOffersAddingAndAnUnnamedRobotShowsItsId() {
        signUp("devlist-empty@example.com", "secret123");
        MainActivity main = launch(MainActivity.class);
        DeviceFragment fragment = (DeviceFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.DEV_FRAGMENT_TAG);
        waitFor("empty state", () -> main.findViewById(R.id.bt_add).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_notice).getVisibility());
        main.findViewById(R.id.bt_add).performClick();
        // With no robots, the add button opens SelectActivity_.
        assertEquals(SelectActivity_.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        bindRobot(new SimRobot("ab0000000603"), "");
        // onRefresh is called directly so the robot bound from the test is fetched without a
        // gesture.
        fragment.onRefresh();
        RecyclerView list = main.findViewById(R.id.listView);
        waitFor("robot listed", () -> list.getVisibility() == View.VISIBLE && rowCount(list) == 1);
        assertEquals(View.GONE, main.findViewById(R.id.bt_add).getVisibility());
        assertRow(list, 0, "AB0000000603", R.string.device_adapter_device_online);

        // Unbinding the last robot brings the empty state back.
        row(list, 0).findViewById(R.id.item_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        waitFor("empty again", () -> main.findViewById(R.id.bt_add).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
    }

    /** A finger drags the list down from its top and lets go. */
    private static void pullDown(SwipeRefreshLayout layout) {
        // Presses at mid-width 20 px from the top, moves 60 px down every 20 ms for ten steps to y
        // 620, then releases at 220 ms. That is a 600 px drag, long enough for the caller's
        // isRefreshing check to pass.
        long start = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int step = 1; step <= 10; step++) {
            // Every event shares the down time start. Step 3, for example, is at start + 60 ms and
            // y 200.
            layout.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 20, MotionEvent.ACTION_MOVE, x, 20 + step * 60, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(start, start + 220, MotionEvent.ACTION_UP, x, 620, 0));
    }

    private static int rowCount(RecyclerView list) {
        // A RecyclerView only creates its child views during layout, so the list is measured and
        // laid out at 1080 by 1920 before counting. The count is of rows on screen, which equals
        // the device count only while every row fits.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildCount();
    }

    private static View row(RecyclerView list, int index) {
        // Laying out first makes the children current; getChildAt returns null for an index past
        // the count.
        rowCount(list);
        return list.getChildAt(index);
    }

    /**
     * The status is compared with the string resource resolved through the list's own context.
     */
    private static void assertRow(RecyclerView list, int index, String name, int status) {
        View row = row(list, index);
        assertEquals(name, text(row, R.id.tv_name));
        assertEquals(list.getContext().getString(status), text(row, R.id.tv_status));
    }
}
