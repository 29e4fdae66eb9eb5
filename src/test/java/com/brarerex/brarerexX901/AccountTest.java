/*
 * Robolectric tests that drive the account screens against the loopback cloud that CloudTest
 * starts. Each test works on its own e-mail address, taps views and types text as a user would,
 * and follows each started intent into the next activity. The helpers work together: tap clears
 * the toast record and drains the main looper, next waits for a started activity and builds it
 * from that intent, and waitForToast polls until the expected message appears. As a result, a
 * check never sees a toast left by an earlier step.
 */
package com.brarerex.brarerexX901;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.bradalin.cloudservice.AC;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACUserInfo;
import com.bradalin.utils.PreferencesUtils;
import com.brarerex.brarerexX901.activity.LoginActivity;
import com.brarerex.brarerexX901.activity.MainActivity;
import com.brarerex.brarerexX901.activity.Protocol2Activity;
import com.brarerex.brarerexX901.activity.ProtocolActivity;
import com.brarerex.brarerexX901.activity.RegisterActivity1;
import com.brarerex.brarerexX901.activity.RegisterActivity2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import standin.SimRobot;

/** Register, reset the password, log in and log out; and the account rules they rest on. */
public class AccountTest extends CloudTest {

    @Test
    public void registerFromTheDeviceTab() {
        // A separate address per test keeps the accounts apart, since all tests share the one
        // cloud that CloudTest starts only once.
        String email = "reg2@accounts.test";
        MainActivity main = launch(MainActivity.class);
        tap(main, R.id.bt_add);
        LoginActivity login = next(main, LoginActivity.class);
        tap(login, R.id.tv_register);
        RegisterActivity1 reg1 = next(login, RegisterActivity1.class);
        tap(reg1, R.id.tv_protocol);
        ProtocolActivity protocol = next(reg1, ProtocolActivity.class);
        assertEquals("User agreement", text(protocol, R.id.tv_titles));
        // reg1 is tapped again, not protocol, because next reads the intents that reg1 started;
        // this checks the second agreement link from the same register screen.
        tap(reg1, R.id.tv_protocol2);
        Protocol2Activity protocol2 = next(reg1, Protocol2Activity.class);
        assertEquals(protocol2.getString(R.string.protocol_aty_user_protocol2), text(protocol2, R.id.tv_titles));

        type(reg1, R.id.tv_ssid, email);
        // Both agreement boxes are ticked; registerAndResetRefusals shows that ticking radioBt
        // alone is refused.
        tap(reg1, R.id.radioBt);
        tap(reg1, R.id.radio_btn);
        tap(reg1, R.id.bt_next);
        RegisterActivity2 reg2 = next(reg1, RegisterActivity2.class);
        tap(reg2, R.id.tv_gainCode);
        // The success toast comes only after the cloud answers, so it is polled for instead of
        // read at once.
        waitForToast(reg2, R.string.register2_aty_obtain_suc);
        // The code is read back from the test cloud, which keeps the codes it sends.
        type(reg2, R.id.et_code, cloud.verificationCode(email));
        type(reg2, R.id.et_pass, "secret1");
        tap(reg2, R.id.bt_connect);
        MainActivity again = next(reg2, MainActivity.class);
        // next has already waited for MainActivity to be started, and by then the registration
        // toast is the latest one.
        assertEquals(again.getString(R.string.rg_aty_rg_suc), ShadowToast.getTextOfLatestToast());
        String setName = again.getString(R.string.personal_fragment_set_username);
        // A new account has no nickname yet, so the personal tab shows the prompt to set one once
        // it has loaded the logged-in user.
        waitFor("logged-in personal tab", () -> setName.equals(text(again, R.id.tv_name)));
    }

    @Test
    public void resetPasswordFromTheLoginScreen() {
        String email = "reset3@accounts.test";
        signUp(email, "oldpass1");
        // signUp leaves the account logged in, and this test starts from a logged-out app.
        AC.accountMgr().logout();
        MainActivity main = launch(MainActivity.class);
        tap(main, R.id.bt_add);
        LoginActivity login = next(main, LoginActivity.class);
        tap(login, R.id.tv_resetPw);
        RegisterActivity1 reg1 = next(login, RegisterActivity1.class);
        String resetPw = reg1.getString(R.string.register2_aty_reset_pw);
        // The reset flow uses the same RegisterActivity1: the title changes and the agreement box
        // is hidden, so next needs no ticks here.
        assertEquals(resetPw, text(reg1, R.id.tv_title));
        assertEquals(View.GONE, reg1.findViewById(R.id.radioBt).getVisibility());
        type(reg1, R.id.tv_ssid, email);
        tap(reg1, R.id.bt_next);
        RegisterActivity2 reg2 = next(reg1, RegisterActivity2.class);
        // RegisterActivity2 keeps the reset mode and labels its confirm button with the reset
        // text.
        assertEquals(resetPw, text(reg2, R.id.bt_connect));
        tap(reg2, R.id.tv_gainCode);
        waitForToast(reg2, R.string.register2_aty_obtain_suc);
        type(reg2, R.id.et_code, cloud.verificationCode(email));
        type(reg2, R.id.et_pass, "newpass1");
        tap(reg2, R.id.bt_connect);
        next(reg2, MainActivity.class);
        assertEquals(reg2.getString(R.string.register2_aty_reset_suc), ShadowToast.getTextOfLatestToast());

        AC.accountMgr().logout();
        LoginActivity again = launch(LoginActivity.class);
        // A failed login leaves the screen open and logged out, so the same LoginActivity is
        // reused for the new password.
        logIn(again, email, "oldpass1", R.string.login_pasw_wrong);
        assertFalse(AC.accountMgr().isLogin());
        logIn(again, email, "newpass1", R.string.login_success);
        // Only a successful login finishes LoginActivity.
        assertTrue(again.isFinishing());
    }

    @Test
    public void logInFromThePersonalTabAndLogOut() {
        String email = "login4@accounts.test";
        signUp(email, "secret4");
        // With a robot bound, the device tab can be checked switching from the add button to the
        // robot list after login.
        bindRobot(new SimRobot("ac0000000401"), "Hall");
        AC.accountMgr().logout();
        // The controller is kept so main can go through pause, stop, restart and resume as it
        // would behind LoginActivity; the tabs are checked only after it comes back.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        tap(main, R.id.rl_personal);
        assertEquals(main.getString(R.string.personal_fragment_login_register), text(main, R.id.tv_name));
        tap(main, R.id.rl_top);
        LoginActivity login = next(main, LoginActivity.class);
        controller.pause().stop();
        logIn(login, email, "secret4", R.string.login_success);
        assertTrue(login.isFinishing());
        controller.restart().resume();
        waitFor("nickname prompt", () -> main.getString(R.string.personal_fragment_set_username).equals(text(main, R.id.tv_name)));
        waitFor("robot list", () -> main.findViewById(R.id.listView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.bt_add).getVisibility());

        tap(main, R.id.rl_exit);
        // The logout confirm sits in a dialog and is clicked directly rather than through tap; the
        // waitFor inside next then drains the looper.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_logout_confirm).performClick();
        next(main, LoginActivity.class);
        assertFalse(AC.accountMgr().isLogin());
        // A second cycle of main makes it show the logged-out state: the login prompt, the add
        // button and no robot list.
        controller.pause().stop().restart().resume();
        assertEquals(main.getString(R.string.personal_fragment_login_register), text(main, R.id.tv_name));
        tap(main, R.id.rl_device);
        assertEquals(View.VISIBLE, main.findViewById(R.id.bt_add).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.listView).getVisibility());
    }

    /** RegisterActivity1/2 refuse what their checks refuse, and nobody gets logged in. */
    @Test
    public void registerAndResetRefusals() {
        // known exists before the checks; fresh is offered only at the end, and the wrong code
        // then keeps it from being registered.
        String known = "known5@accounts.test", fresh = "fresh5@accounts.test";
        signUp(known, "secret5");
        AC.accountMgr().logout();
        RegisterActivity1 reg1 = launch(RegisterActivity1.class);
        type(reg1, R.id.tv_ssid, "not-an-email");
        tap(reg1, R.id.bt_next);
        assertEquals(reg1.getString(R.string.register1_aty_email_wrong), ShadowToast.getTextOfLatestToast());
        type(reg1, R.id.tv_ssid, fresh);
        tap(reg1, R.id.bt_next);
        // The e-mail is checked first and the agreement second; with neither box ticked, the
        // agreement toast comes at once.
        assertEquals(reg1.getString(R.string.reg_aty_user_protocol), ShadowToast.getTextOfLatestToast());
        tap(reg1, R.id.radioBt);
        tap(reg1, R.id.bt_next);
        // radioBt alone is still refused with the same toast, so both boxes must be ticked.
        assertEquals(reg1.getString(R.string.reg_aty_user_protocol), ShadowToast.getTextOfLatestToast());
        tap(reg1, R.id.radio_btn);
        type(reg1, R.id.tv_ssid, known);
        tap(reg1, R.id.bt_next);
        // A registered address is refused only after the cloud answers, so the toast is awaited.
        waitForToast(reg1, R.string.register1_aty_email_registered);

        // The IS_RESETPW extra selects reset mode, and in that mode an address the cloud does not
        // know is refused.
        Intent reset = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity1.class).putExtra(LoginActivity.IS_RESETPW, true);
        RegisterActivity1 resetPw = Robolectric.buildActivity(RegisterActivity1.class, reset).setup().get();
        type(resetPw, R.id.tv_ssid, "nobody5@accounts.test");
        tap(resetPw, R.id.bt_next);
        waitForToast(resetPw, R.string.register1_aty_unknow_address);
        // Neither refusal started a screen.
        assertNull(shadowOf(reg1).peekNextStartedActivity());
        assertNull(shadowOf(resetPw).peekNextStartedActivity());

        type(reg1, R.id.tv_ssid, fresh);
        tap(reg1, R.id.bt_next);
        RegisterActivity2 reg2 = next(reg1, RegisterActivity2.class);
        tap(reg2, R.id.tv_gainCode);
        waitForToast(reg2, R.string.register2_aty_obtain_suc);
        tap(reg2, R.id.tv_gainCode);
        // The second request is refused at once, with no wait on the cloud.
        assertEquals(reg2.getString(R.string.register_aty_no), ShadowToast.getTextOfLatestToast());
        tap(reg2, R.id.bt_connect);
        // With the code field empty, the confirm button is refused before any cloud call.
        assertEquals(reg2.getString(R.string.register2_aty_code_empty), ShadowToast.getTextOfLatestToast());
        String code = cloud.verificationCode(fresh);
        type(reg2, R.id.et_code, code);
        // abc12 has five characters and gets the same message as the login screen's short
        // password; the code is valid, so only the password is at fault.
        type(reg2, R.id.et_pass, "abc12");
        tap(reg2, R.id.bt_connect);
        assertEquals(reg2.getString(R.string.reg_aty_error_char), ShadowToast.getTextOfLatestToast());
        // This code always differs from the real one: 000001 if the real code is 000000, otherwise
        // 000000.
        type(reg2, R.id.et_code, code.equals("000000") ? "000001" : "000000");
        type(reg2, R.id.et_pass, "secret5");
        tap(reg2, R.id.bt_connect);
        waitForToast(reg2, R.string.register2_aty_code_wrong);
        // The wrong code leaves nobody logged in.
        assertFalse(AC.accountMgr().isLogin());
    }

    /** LoginActivity refuses a malformed e-mail, a short password, an unknown e-mail and a wrong password. */
    @Test
    public void loginRefusals() {
        String email = "known6@accounts.test";
        signUp(email, "secret6");
        AC.accountMgr().logout();
        LoginActivity login = launch(LoginActivity.class);
        // known6@ has no domain, so the e-mail check fails before the password is looked at.
        type(login, R.id.tv_ssid, "known6@");
        type(login, R.id.et_password, "secret6");
        tap(login, R.id.bt_login);
        assertEquals(login.getString(R.string.register1_aty_email_wrong), ShadowToast.getTextOfLatestToast());
        type(login, R.id.tv_ssid, email);
        // short has five characters and is refused, while the seven-character secret6 passes.
        type(login, R.id.et_password, "short");
        tap(login, R.id.bt_login);
        assertEquals(login.getString(R.string.reg_aty_error_char), ShadowToast.getTextOfLatestToast());
        // These two answers come from the cloud, so logIn waits for their toasts.
        logIn(login, "nobody6@accounts.test", "secret6", R.string.register1_aty_unknow_address);
        logIn(login, email, "secret7", R.string.login_pasw_wrong);
        assertFalse(login.isFinishing());
        assertFalse(AC.accountMgr().isLogin());
    }

    /** The SDK: sendToService refuses without a login; login keeps the user id where the SDK reads it; logout drops it. */
    @Test
    public void sdkKeepsTheLoginItChecks() {
        String email = "sdk7@accounts.test";
        signUp(email, "secret7");
        AC.accountMgr().logout();
        AtomicReference<Object> reply = new AtomicReference<>();
        ACMsg msg = new ACMsg();
        msg.setName("anything");
        // Without a login, the SDK refuses through the error callback, which arrives later, so the
        // reply is polled for.
        AC.sendToService("x901-service", 1, msg, result(reply));
        waitFor("refusal", () -> reply.get() != null);
        assertEquals(ACException.NO_LOGIN, ((ACException) reply.get()).getErrorCode());

        reply.set(null);
        AC.accountMgr().login(email, "secret7", result(reply));
        waitFor("login", () -> reply.get() != null);
        long userId = ((ACUserInfo) reply.get()).getUserId();
        assertTrue(userId > 0);
        // The SDK keeps the user id in its own preferences under this key, and it must match the
        // id the login returned.
        assertEquals(userId, PreferencesUtils.getLong(AC.context, "ablecloud_private_userId", 0));
        AC.accountMgr().logout();
        assertFalse(AC.accountMgr().isLogin());
    }

    /**
     * Types both fields, taps login and waits for the given toast, which suits answers that need a
     * round trip to the cloud.
     */
    private static void logIn(LoginActivity login, String email, String password, int toast) {
        type(login, R.id.tv_ssid, email);
        type(login, R.id.et_password, password);
        tap(login, R.id.bt_login);
        waitForToast(login, toast);
    }

    private static void tap(Activity activity, int id) {
        // The reset comes before the click, so a later check sees only toasts that this click
        // caused.
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        // Draining the main looper runs what the click posted before the caller checks anything.
        ShadowLooper.idleMainLooper();
    }

    /** Starts the screen the activity asked for (waiting for it), checking its class. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Waits because some screens start the next activity only from a cloud callback.
        waitFor("a screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so a second next on the same activity sees
        // the following start, as reg1 does for the two agreement screens.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built from that same intent, so extras such as the reset flag reach it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * setText replaces the whole field, so a retyped field holds only the new text.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void waitForToast(Activity activity, int string) {
        // The expected text is resolved from the activity, so the comparison follows its locale.
        String expected = activity.getString(string);
        waitFor(expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }
}
