/*
 * Robolectric tests of the main screen. The first builds MainActivity from the launcher's intent
 * and checks the device tab on start: its title, its selected tab, and the personal fragment
 * hidden. It then clicks the personal tab and waits for the fragments to swap. The second sends
 * two back key-downs and checks that only the second one finishes the activity, while the first
 * one shows a toast.
 */
package com.brarerex.brarerexX901;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.brarerex.brarerexX901.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app starts from its launcher and the tabs switch. */
public class StartTest extends CloudTest {

    @Test
    public void launcherOpensDeviceTabAndTabsSwitch() {
        // The activity gets the intent the package manager gives for launching this package, so
        // its start runs with the launcher's action and category.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(main.getString(R.string.main_aty_my_dev), text(main, R.id.tv_title));
        assertTrue(main.findViewById(R.id.tv_device).isSelected());
        // The personal fragment is already added on start but hidden, so it can be looked up by
        // its tag before its tab is ever clicked.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(MainActivity.PER_FRAGMENT_TAG).isHidden());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bt_add).getVisibility());

        main.findViewById(R.id.rl_personal).performClick();
        // Awaited rather than asserted at once, since the fragment may show only after its
        // transaction runs.
        waitFor("personal tab", () -> !main.getSupportFragmentManager()
                .findFragmentByTag(MainActivity.PER_FRAGMENT_TAG).isHidden());
        assertEquals(main.getString(R.string.main_aty_per_center), text(main, R.id.tv_title));
        assertTrue(main.findViewById(R.id.tv_personal).isSelected());
        assertEquals(View.GONE, main.findViewById(R.id.image_add).getVisibility());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(MainActivity.DEV_FRAGMENT_TAG).isHidden());
    }

    @Test
    public void secondBackPressWithinTwoSecondsEndsTheApp() {
        MainActivity main = launch(MainActivity.class);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.main_aty_press_exit), ShadowToast.getTextOfLatestToast());
        // No clock is advanced between the presses, so this second press falls inside the
        // two-second window the test name refers to.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }
}
