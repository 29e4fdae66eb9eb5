package com.brarerex.brarerexX901;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACUserDevice;
import com.brarerex.brarerexX901.utils.SpUtils;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.SimRobot;
import standin.StandInCloud;

/** Base of the tests: the stand-in cloud on loopback, the SDK's address settings pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTest {
    protected static StandInCloud cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        if (cloud == null) {
            cloud = new StandInCloud();
            cloud.start();
            // The addresses are set as system properties, so they have to be in place before any
            // test reaches the SDK.
            System.setProperty("bradalin.router.addr", cloud.routerAddr());
            System.setProperty("bradalin.gateway.addr", cloud.gatewayAddr());
            System.setProperty("bradalin.broadcast.addr", "127.0.0.1");
        }
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is measured in wall-clock time. A callback that never comes fails after
        // 10000 ms instead of hanging the run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // SDK callbacks are posted to the main looper, so the condition can only change after
            // this idle. The sleep lets background threads make progress.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs anything posted after the condition became true, so the caller sees a
        // settled UI.
        ShadowLooper.idleMainLooper();
    }

    /** Signs up a new account through the SDK (code from the stand-in) and stays logged in. */
    protected static void signUp(String email, String password) {
        AtomicReference<Object> done = new AtomicReference<>();
        AC.accountMgr().sendVerifyCode(email, 1, finished(done));
        waitFor("verification code", () -> done.get() != null);
        // The reference is cleared so the register wait cannot be satisfied by the verification
        // code's result.
        done.set(null);
        AC.accountMgr().register(email, "", password, "", cloud.verificationCode(email), result(done));
        waitFor("register", () -> done.get() != null);
        if (done.get() instanceof ACException) {
            throw new AssertionError(done.get());
        }
    }

    /** Gives the robot the home Wi-Fi, adds it to the cloud and binds it to the logged-in user. */
    protected static ACUserDevice bindRobot(SimRobot robot, String name) {
        robot.setWifi("HomeWifi", "12345678");
        cloud.addRobot(robot);
        AtomicReference<Object> done = new AtomicReference<>();
        AC.bindMgr().bindDevice(robot.subDomain(), robot.physicalDeviceId(), name, result(done));
        waitFor("bind", () -> done.get() != null);
        if (done.get() instanceof ACException) {
            throw new AssertionError(done.get());
        }
        // A successful bind stores the device. A null payload would be stored as TRUE and make
        // this cast throw.
        return (ACUserDevice) done.get();
    }

    /**
     * Waits until the screens' subscriptions to the robot saved in the preferences are in place:
     * one more subscription, sent after them over the same connection, has been answered.
     */
    protected static void waitSubscribed(Context context) {
        AtomicReference<Object> done = new AtomicReference<>();
        AC.deviceDataMgr().subscribeProperty(SpUtils.getSpString(context, "subdomain"),
                SpUtils.getLong(context, "deviceId"), finished(done));
        // Only TRUE ends the wait. An error is stored but never matches, so it shows up as a
        // timeout.
        waitFor("subscriptions", () -> Boolean.TRUE.equals(done.get()));
    }

    /** A callback that stores TRUE, or the error, in the reference. */
    protected static VoidCallback finished(AtomicReference<Object> into) {
        return new VoidCallback() {
            @Override
            public void success() {
                into.set(Boolean.TRUE);
            }

            @Override
            public void error(ACException e) {
                into.set(e);
            }
        };
    }

    /** A callback that stores the result, or the error, in the reference. */
    protected static <T> PayloadCallback<T> result(AtomicReference<Object> into) {
        return new PayloadCallback<T>() {
            @Override
            public void success(T value) {
                // A null payload becomes TRUE so that a non-null check still sees the call as
                // finished.
                into.set(value == null ? Boolean.TRUE : value);
            }

            @Override
            public void error(ACException e) {
                into.set(e);
            }
        };
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
