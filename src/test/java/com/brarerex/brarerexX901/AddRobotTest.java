/*
 * Walks the robot-adding flow from the main screen to the renamed robot in the device list, and
 * checks the hotspot-matching, failure and password-length cases along the way. The phone's
 * network is faked by writing WifiManager and ConnectivityManager shadows in joinWifi and
 * joinHotspotWhile. Each following screen is built by next from the intent the current activity
 * started, so extras pass from step to step as the app sets them. SimRobot answers on UDP, and
 * HTTP and UDP run on real threads, so checks poll with waitFor or advanceUntil, which also runs
 * the main looper clock. Tests that start UDP stop it in finally.
 */
package com.brarerex.brarerexX901;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.ACDeviceActivator;
import com.bradalin.service.ACDeviceBind;
import com.bradalin.service.ACUserDevice;
import com.brarerex.brarerexX901.activity.ApGuideActivity;
import com.brarerex.brarerexX901.activity.FourthApActivity;
import com.brarerex.brarerexX901.activity.MainActivity;
import com.brarerex.brarerexX901.activity.SecondApActivity;
import com.brarerex.brarerexX901.activity.SelectActivity_;
import com.brarerex.brarerexX901.activity.ThirdApActivity;
import com.brarerex.brarerexX901.activity.WifiActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.SimRobot;

/** Add a robot over its hotspot and bind it. */
public class AddRobotTest extends CloudTest {
    /**
     * Used both as the SSID the phone is on and as the value the robot must end up holding,
     * compared with robot.wifiSsid().
     */
    private static final String HOME = "HomeWifi";

    @Test
    public void addsRobotOverItsHotspotAndListsItUnderItsName() {
        signUp("addrobot-main@example.com", "secret1");
        SimRobot robot = new SimRobot("84e0f4a1b2c3");
        cloud.addRobot(robot);
        // The robot has to be listening before the hotspot step hands it the home network; stopUdp
        // sits in finally so a failed assertion does not leave it running.
        assertTrue(robot.startUdp());
        try {
            MainActivity main = launch(MainActivity.class);
            main.findViewById(R.id.image_add).performClick();
            SelectActivity_ select = next(main, SelectActivity_.class);
            pickX901(select);
            WifiActivity wifi = next(select, WifiActivity.class);
            // The phone is put on the home network before the confirm click, which is why the
            // guide can prefill et_ssid with HOME below.
            joinWifi(HOME, "aa:bb:cc:00:11:22");
            wifi.findViewById(R.id.tv_Conned).performClick();
            select = next(wifi, SelectActivity_.class);
            pickX901(select);

            ApGuideActivity guide = next(select, ApGuideActivity.class);
            assertEquals(HOME, text(guide, R.id.et_ssid));
            ((EditText) guide.findViewById(R.id.et_ssid)).setText(" ");
            // A single-space SSID is refused: a toast shows and no screen is started, which the
            // assertNull checks.
            guide.findViewById(R.id.bt_next).performClick();
            assertEquals(guide.getString(R.string.consume_aty_noWifi_conn), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(guide).getNextStartedActivity());
            ((EditText) guide.findViewById(R.id.et_ssid)).setText(HOME);
            ((EditText) guide.findViewById(R.id.et_pass)).setText("homepass1");
            guide.findViewById(R.id.bt_next).performClick();

            SecondApActivity second = next(guide, SecondApActivity.class);
            // The BSSID 84:e0:f4:a1:b2:c3 gives the id 84e0f4a1b2c3, whose last four digits B2C3
            // match the hotspot name, so the hotspot is accepted and ThirdApActivity starts.
            ThirdApActivity third = joinHotspot(second, "Robot-B2C3", "84:e0:f4:a1:b2:c3", ThirdApActivity.class);
            // The robot must have the home SSID before the phone leaves its hotspot, otherwise
            // binding would find nothing on the home network.
            waitFor("the robot gets the home Wi-Fi", () -> HOME.equals(robot.wifiSsid()));
            joinWifi(HOME, "aa:bb:cc:00:11:22");
            // peekNextStartedActivity leaves the intent in place, so next() below can still take
            // it.
            advanceUntil("bound", () -> shadowOf(third).peekNextStartedActivity() != null);
            assertEquals(third.getString(R.string.ap_bind_suc), text(third, R.id.tv_ap_title));

            FourthApActivity fourth = next(third, FourthApActivity.class);
            // The suggested name is the physical id in upper case, 84e0f4a1b2c3 giving
            // 84E0F4A1B2C3.
            assertEquals("84E0F4A1B2C3", text(fourth, R.id.edt_name));
            ((EditText) fourth.findViewById(R.id.edt_name)).setText("Kitchen bot");
            fourth.findViewById(R.id.btn_name_done).performClick();
            // The rename is checked in the cloud itself through boundName, not only on screen.
            waitFor("rename", () -> "Kitchen bot".equals(boundName("84e0f4a1b2c3")));

            MainActivity back = next(fourth, MainActivity.class);
            RecyclerView list = back.findViewById(R.id.listView);
            // The list fills in asynchronously, so the test waits for its single row before
            // reading it.
            waitFor("device list", () -> list.getChildCount() == 1);
            assertEquals("Kitchen bot", text(list.getChildAt(0), R.id.tv_name));
        } finally {
            robot.stopUdp();
        }
    }

    @Test
    public void hotspotIsMatchedToTheRobotByItsNameAndBssid() {
        // A BSSID not starting with 84 is the robot's id plus one.
        Intent third = shadowOf(hotspot("Robot_EE0F", "aa:bb:cc:dd:ee:10")).getNextStartedActivity();
        // The derived id is aa:bb:cc:dd:ee:10 minus one, aabbccddee0f, and its last four digits
        // EE0F match the SSID; the four extras checked here are what ThirdApActivity is later
        // launched with directly.
        assertEquals(ThirdApActivity.class.getName(), third.getComponent().getClassName());
        assertEquals("aabbccddee0f", third.getStringExtra("physicalId"));
        assertEquals("x901", third.getStringExtra("subdomain"));
        assertEquals(HOME, third.getStringExtra("homeWifi"));
        assertEquals("homepass1", third.getStringExtra("pass"));

        // Not a robot's hotspot, or another robot's: the user is sent back to the Wi-Fi settings.
        for (String ssid : new String[]{"Home_EE0F", "Robot_EE0E"}) {
            // Home_EE0F fails on the name's prefix and Robot_EE0E on its suffix, even though the
            // BSSID is the one accepted above.
            SecondApActivity second = hotspot(ssid, "aa:bb:cc:dd:ee:10");
            assertNull(ssid, shadowOf(second).getNextStartedActivity());
            assertEquals(second.getString(R.string.ssid_startwith), ShadowToast.getTextOfLatestToast());
            // The tips dialog is shown again, so the user can go back to the settings from it.
            assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm) != null);
        }

        // With location off the phone hides the BSSID: the user is asked to turn location on.
        SecondApActivity second = hotspot("Robot_EE0F", "02:00:00:00:00:00");
        assertNull(shadowOf(second).getNextStartedActivity());
        // This is a different dialog from the tips one: it has tv_confirm, not tv_dialog_confirm.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm) != null);
    }

    @Test
    public void hotspotIsMatchedWithNoActiveNetworkAndOverMobileData() throws InterruptedException {
        // No active network yet (mobile data off): the app goes on as on Wi-Fi.
        SecondApActivity second = secondStep();
        // A null active network is set after the phone joins the hotspot, overriding the Wi-Fi
        // network that joinWifi made active.
        joinHotspotWhile(second, "Robot_EE0F", null);
        assertEquals(ThirdApActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());

        // On mobile data it waits for the Wi-Fi network, whose callback comes on another thread.
        // A wrong hotspot is refused; a retry through the settings with the right one goes on.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        second = secondStep();
        joinHotspotWhile(second, "Home_EE0F", mobile);
        // Nothing is decided until the Wi-Fi callback arrives, so the refusal toast is only
        // checked after wifiComesUp.
        wifiComesUp();
        assertEquals(second.getString(R.string.ssid_startwith), ShadowToast.getTextOfLatestToast());
        // The same activity is reused: joinHotspotWhile clicks the tips dialog that the refusal
        // showed again.
        joinHotspotWhile(second, "Robot_EE0F", mobile);
        wifiComesUp();
        assertEquals(ThirdApActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void robotThatNeverGotTheWifiIsNotBoundAndRetryGoesBackToTheGuide() {
        signUp("addrobot-fail@example.com", "secret1");
        SimRobot robot = new SimRobot("84e0f4a1c0d1");
        cloud.addRobot(robot);
        // The robot never starts UDP here, so the home network can never reach it and binding has
        // to fail.
        joinWifi(HOME, "aa:bb:cc:00:11:22");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThirdApActivity.class)
                .putExtra("subdomain", "x901").putExtra("physicalId", "84e0f4a1c0d1")
                .putExtra("homeWifi", HOME).putExtra("pass", "homepass1");
        // Launched directly with the extras the hotspot step forwards, skipping the earlier
        // screens.
        ThirdApActivity third = Robolectric.buildActivity(ThirdApActivity.class, intent).setup().get();
        View retry = third.findViewById(R.id.btn_retry);
        // The failure comes only after clock-driven waits, so up to 90 simulated seconds are run
        // until the retry button shows.
        advanceUntil("failure screen", () -> retry.getVisibility() == View.VISIBLE);
        assertNull(robot.wifiSsid());
        assertEquals(third.getString(R.string.ap_bind_failed), text(third, R.id.tv_ap_title));
        assertEquals(View.GONE, third.findViewById(R.id.apthd_pb).getVisibility());
        assertEquals(View.VISIBLE, third.findViewById(R.id.rl_tips_failed).getVisibility());
        assertEquals(third.getString(R.string.main_aty_bind_fail), ShadowToast.getTextOfLatestToast());

        // On the failure screen, back does not finish the activity; only retry leads anywhere,
        // back to the guide with the same subdomain.
        third.onBackPressed();
        assertFalse(third.isFinishing());
        retry.performClick();
        Intent guide = shadowOf(third).getNextStartedActivity();
        assertEquals(ApGuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals("x901", guide.getStringExtra("subdomain"));
    }

    @Test
    public void apLinkGivesTheRobotTheHomeWifiAndFindsItOnceLinked() {
        SimRobot robot = new SimRobot("84e0f4a1d0d2");
        assertTrue(robot.startUdp());
        try {
            joinWifi(HOME, "aa:bb:cc:00:11:22");
            AtomicReference<Object> link = new AtomicReference<>();
            AtomicReference<Object> found = new AtomicReference<>();
            // result(...) wraps each AtomicReference so the outcome of the link and the found
            // robot can be polled; no signUp or cloud.addRobot is done, so only the activator and
            // the robot's UDP side take part.
            AC.deviceActivator(ACDeviceActivator.QCLTLINK).startApLink(HOME, "homepass1", 10000, result(link), result(found));
            waitFor("the linked robot", () -> found.get() != null);
            // By the time the robot is found, the link callback has already reported TRUE and the
            // robot holds the home SSID.
            assertEquals(Boolean.TRUE, link.get());
            assertEquals(HOME, robot.wifiSsid());
            assertEquals("84e0f4a1d0d2", ((ACDeviceBind) found.get()).getPhysicalDeviceId());
        } finally {
            robot.stopUdp();
        }
    }

    @Test
    public void homeWifiWithAPasswordLongerThan32CharactersStillReachesTheRobot() {
        SimRobot robot = new SimRobot("84e0f4a1e0e3");
        assertTrue(robot.startUdp());
        try {
            joinWifi(HOME, "aa:bb:cc:00:11:22");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThirdApActivity.class)
                    .putExtra("subdomain", "x901").putExtra("physicalId", "84e0f4a1e0e3")
                    .putExtra("homeWifi", HOME).putExtra("pass", "correct horse battery staple on the home wifi");
            ThirdApActivity third = Robolectric.buildActivity(ThirdApActivity.class, intent).setup().get();
            waitFor("the robot gets the home Wi-Fi", () -> HOME.equals(robot.wifiSsid()));
            third.onBackPressed();
        } finally {
            robot.stopUdp();
        }
    }

    /** SecondApActivity, reached from the guide, after the phone joined the given network in the Wi-Fi settings. */
    private static SecondApActivity hotspot(String ssid, String bssid) {
        SecondApActivity second = secondStep();
        // With a null type no activity is built; callers read the started intent or the toast
        // themselves.
        joinHotspot(second, ssid, bssid, null);
        return second;
    }

    /** SecondApActivity as the guide opens it. */
    private static SecondApActivity secondStep() {
        // The guide passes the home SSID and password under these extra names, unlike the names
        // ThirdApActivity reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecondApActivity.class)
                .putExtra("subdomain", "x901").putExtra("EXTRA_SSID", HOME).putExtra("EXTRA_PASS", "homepass1");
        return Robolectric.buildActivity(SecondApActivity.class, intent).setup().get();
    }

    /** From the tips dialog to the Wi-Fi settings and back, having joined the hotspot while the given network is the active one. */
    private static void joinHotspotWhile(SecondApActivity second, String ssid, NetworkInfo active) {
        // The confirm click starts the Wi-Fi picker; its intent is kept so the result can be
        // answered against it.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        Intent pick = shadowOf(second).getNextStartedActivity();
        joinWifi(ssid, "aa:bb:cc:dd:ee:10");
        // This must come after joinWifi, which makes Wi-Fi the active network; here it is replaced
        // by the given network, which may be null.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(active);
        shadowOf(second).receiveResult(pick, Activity.RESULT_OK, null);
        // Idling runs the work the activity posted while handling the result, such as starting the
        // next screen or showing a toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system reports the Wi-Fi network that SecondApActivity asked for, on its own thread. */
    private static void wifiComesUp() throws InterruptedException {
        // The callback is a static field on SecondApActivity and is called on a separate thread;
        // join ensures it has returned before the main looper is idled to run what it posted.
        Thread system = new Thread(() -> SecondApActivity.callback.onAvailable(ShadowNetwork.newInstance(1)));
        system.start();
        system.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickX901(SelectActivity_ select) {
        RecyclerView rows = select.findViewById(R.id.recyclerView);
        // The first row must be the first entry of device_name before it is clicked.
        assertEquals(select.getResources().getStringArray(R.array.device_name)[0], text(rows.getChildAt(0), R.id.tv_product));
        rows.getChildAt(0).performClick();
    }

    /** From SecondApActivity's tips dialog to the Wi-Fi settings, where the phone joins the given network. */
    private static <T extends Activity> T joinHotspot(SecondApActivity second, String ssid, String bssid, Class<T> type) {
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        Intent pick = shadowOf(second).getNextStartedActivity();
        // This guards that the tips dialog really opened the system Wi-Fi picker.
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, pick.getAction());
        joinWifi(ssid, bssid);
        shadowOf(second).receiveResult(pick, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        return type == null ? null : next(second, type);
    }

    /** The phone's Wi-Fi (the host's WifiManager and ConnectivityManager shadows) is on the given network. */
    private static void joinWifi(String ssid, String bssid) {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        // Both the connection info (SSID, BSSID) and the network info are set, since the app reads
        // the name from one and the connection state from the other.
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        // Wi-Fi becomes the active network; callers wanting another active network must set it
        // afterwards.
        shadowOf(cm).setActiveNetworkInfo(network);
    }

    /** Starts the screen the activity started last, checking that it is of the given type. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent, so each started screen can be taken only
        // once; it is built from that same intent so its extras arrive.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the app's clock a second at a time (its HTTP and UDP run on real threads) until the condition holds. */
    private static void advanceUntil(String what, BooleanSupplier condition) {
        // At most 90 rounds, each advancing one second of looper time and sleeping 50 ms of real
        // time so background threads can answer.
        for (int s = 0; s < 90 && !condition.getAsBoolean(); s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs anything posted by the final round before the condition is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** The name the logged-in user's robot has in the cloud. */
    @SuppressWarnings("unchecked")
    private static String boundName(String physicalDeviceId) {
        AtomicReference<Object> list = new AtomicReference<>();
        // The device list arrives asynchronously through result(list) and is polled until it is
        // set.
        AC.bindMgr().listDevicesWithStatus(result(list));
        waitFor("device list", () -> list.get() != null);
        for (ACUserDevice device : (List<ACUserDevice>) list.get()) {
            if (device.getPhysicalDeviceId().equals(physicalDeviceId)) {
                return device.getName();
            }
        }
        // Null when the user has no robot with that physical id.
        return null;
    }
}
