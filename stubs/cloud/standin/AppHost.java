package standin;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stand-in for the phone: starts the stand-in cloud with one simulated robot, points the SDK's
 * settings at it, opens the app from its launcher in Robolectric and prints what the screen shows.
 * Run with: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private static StandInCloud cloud;
    private static SimRobot robot;

    /** Before the app starts: the SDK reads its settings when its classes load. */
    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = new StandInCloud();
        cloud.start();
        robot = new SimRobot("a1b2c3d4e5f6");
        robot.startUdp();
        cloud.addRobot(robot);
        System.setProperty("bradalin.router.addr", cloud.routerAddr());
        System.setProperty("bradalin.gateway.addr", cloud.gatewayAddr());
        System.setProperty("bradalin.broadcast.addr", "127.0.0.1");
    }

    @Test
    public void start() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        print(screen.getWindow().getDecorView());
        robot.stopUdp();
        cloud.stop();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
