package com.brarerex.brarerexX901;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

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
            System.setProperty("bradalin.router.addr", cloud.routerAddr());
            System.setProperty("bradalin.gateway.addr", cloud.gatewayAddr());
            System.setProperty("bradalin.broadcast.addr", "127.0.0.1");
        }
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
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
