/*
 * Exercises PersonalFragment inside MainActivity: nickname editing and its checks, sharing a robot
 * through a QR code, scanning that code from another account with CaptureActivity, the feedback
 * screen, and the agreement entry, plus the login toasts when signed out. A test switches accounts
 * by signing up again, and then launches a new MainActivity so the screen reads the current user.
 * A QR image reaches the scanner as a temporary PNG whose path goes into CaptureActivity's
 * capture-image system property. scan then hands the scanner's result back to MainActivity by
 * hand, because Robolectric does not deliver activity results on its own.
 */
package com.brarerex.brarerexX901;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.service.ACUserDevice;
import com.brarerex.brarerexX901.activity.FeedBackActivity;
import com.brarerex.brarerexX901.activity.LoginActivity;
import com.brarerex.brarerexX901.activity.MainActivity;
import com.brarerex.brarerexX901.activity.ProtocolActivity;
import com.brarerex.brarerexX901.fragment.DeviceFragment;
import com.brarerex.brarerexX901.fragment.PersonalFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.activity.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import standin.SimRobot;

/** The personal centre (nickname, sharing a robot by QR code, scanning it, feedback, agreements). */
public class PersonalTest extends CloudTest {

    /**
     * The owner binds one robot named Kitchen; the same test later becomes a second account that
     * receives it by share code.
     */
    @Test
    public void nicknameShareScanFeedbackAndAgreement() {
        signUp("personal-owner@example.com", "secret123");
        bindRobot(new SimRobot("ab0000000501"), "Kitchen");
        MainActivity main = launch(MainActivity.class);
        View personal = openPersonalTab(main);
        // A fresh account has no nickname, so the name field shows the set-username prompt.
        waitFor("nickname prompt", () -> text(personal, R.id.tv_name)
                .equals(main.getString(R.string.personal_fragment_set_username)));

        // Nickname: an empty name is refused, a good one reaches the cloud and the screen.
        personal.findViewById(R.id.tv_name).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        // Confirming an empty name must toast and leave the dialog open.
        rename.findViewById(R.id.tv_dialog_confirm).performClick();
        assertEquals(main.getString(R.string.fgm_per_username_null), ShadowToast.getTextOfLatestToast());
        assertTrue(rename.isShowing());
        ((EditText) rename.findViewById(R.id.et_username)).setText("Alice");
        rename.findViewById(R.id.tv_dialog_confirm).performClick();
        waitFor("new nickname", () -> text(personal, R.id.tv_name).equals("Alice"));
        // A new MainActivity is launched so the nickname is read back from the cloud, not from the
        // first screen's view.
        View reopened = openPersonalTab(launch(MainActivity.class));
        waitFor("nickname from the cloud", () -> text(reopened, R.id.tv_name).equals("Alice"));

        // Share: the owner's robot is listed, its row shows the cloud's share code as a QR code.
        personal.findViewById(R.id.rl_share).performClick();
        LinearLayout devices = personal.findViewById(R.id.linear_device);
        assertEquals(View.VISIBLE, devices.getVisibility());
        assertEquals("Kitchen", ((TextView) devices.getChildAt(0)).getText().toString());
        devices.getChildAt(0).performClick();
        // The latest dialog is still the rename dialog until the QR dialog appears, so it is
        // excluded from the wait.
        waitFor("QR dialog", () -> ShadowDialog.getLatestDialog() != rename && ShadowDialog.getLatestDialog().isShowing());
        ImageView qr = ShadowDialog.getLatestDialog().findViewById(R.id.image_qr);
        // The bitmap taken from the dialog's ImageView becomes the frame the scanner will read.
        showToCamera(((BitmapDrawable) qr.getDrawable()).getBitmap());

        // A second account scans that code and then has the robot in its list, but not to share.
        signUp("personal-guest@example.com", "secret123");
        MainActivity guest = launch(MainActivity.class);
        View guestPersonal = openPersonalTab(guest);
        // RESULT_CODE_QR_SCAN means the scanner read a code from the frame.
        assertEquals(CaptureActivity.RESULT_CODE_QR_SCAN, scan(guest, guestPersonal));
        waitFor("bind by share code", () -> guest.getString(R.string.main_aty_bind_suc).equals(ShadowToast.getTextOfLatestToast()));
        // rl_device switches to the device tab so the list can be checked.
        guest.findViewById(R.id.rl_device).performClick();
        DeviceFragment list = (DeviceFragment) guest.getSupportFragmentManager().findFragmentByTag(MainActivity.DEV_FRAGMENT_TAG);
        waitFor("shared robot listed", () -> list.mAcUserDevices.size() == 1);
        assertEquals("Kitchen", list.mAcUserDevices.get(0).getName());
        // The guest holds the robot only through sharing, so the share list has nothing to offer
        // and it toasts.
        openPersonalTab(guest).findViewById(R.id.rl_share).performClick();
        assertEquals(guest.getString(R.string.personal_fragment_nodeivce_toshare), ShadowToast.getTextOfLatestToast());

        // Feedback: an empty text is refused, a text reaches the cloud.
        guestPersonal.findViewById(R.id.rl_feedback).performClick();
        Intent feedbackIntent = shadowOf(guest).getNextStartedActivity();
        // The feedback screen is built from the intent the fragment started.
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class, feedbackIntent).setup().get();
        feedback.findViewById(R.id.bt_submit).performClick();
        assertEquals(feedback.getString(R.string.feedback_aty_content_null), ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.et_feedback)).setText("The robot is quiet");
        feedback.findViewById(R.id.bt_submit).performClick();
        // The activity finishing is the sign that the submit succeeded; cloud.feedback() holds the
        // texts the simulated cloud received.
        waitFor("feedback sent", feedback::isFinishing);
        assertTrue(cloud.feedback().contains("The robot is quiet"));

        // The user agreement opens its PDF screen.
        guestPersonal.findViewById(R.id.rl_user_policy).performClick();
        assertEquals(ProtocolActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * No signUp, so every entry runs signed out.
     */
    @Test
    public void loggedOutEntriesAskForLogin() {
        MainActivity main = launch(MainActivity.class);
        View personal = openPersonalTab(main);
        assertEquals(View.VISIBLE, personal.findViewById(R.id.image_top_go).getVisibility());
        // Toasts are reset before each tap so a toast left from the previous entry cannot pass the
        // check.
        for (int entry : new int[]{R.id.rl_share, R.id.rl_scan, R.id.rl_feedback}) {
            ShadowToast.reset();
            personal.findViewById(entry).performClick();
            assertEquals(main.getString(R.string.personal_fragment_login_first), ShadowToast.getTextOfLatestToast());
        }
        // None of the three entries may start a screen while signed out; only the name opens
        // login.
        assertNull(shadowOf(main).getNextStartedActivity());
        personal.findViewById(R.id.tv_name).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nicknameMustMatchAndStaysWithinTwelveCharacters() {
        signUp("personal-nick@example.com", "secret123");
        MainActivity main = launch(MainActivity.class);
        View personal = openPersonalTab(main);
        personal.findViewById(R.id.tv_name).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.et_username);
        // The name contains a character outside the allowed set, so the name_wrong toast shows and
        // the dialog stays open.
        name.setText("Al!ce");
        rename.findViewById(R.id.tv_dialog_confirm).performClick();
        assertEquals(main.getString(R.string.personal_fragment_name_wrong), ShadowToast.getTextOfLatestToast());
        assertTrue(rename.isShowing());

        // The field is filled to exactly twelve characters and the cursor set at the end.
        // Inserting a thirteenth must be rejected: the text stays at twelve and the count-limit
        // toast shows.
        name.setText("abcdefghijkl");
        name.setSelection(12);
        name.getText().insert(12, "m");
        assertEquals("abcdefghijkl", name.getText().toString());
        assertEquals(main.getString(R.string.feedback_aty_count_limit), ShadowToast.getTextOfLatestToast());
        rename.findViewById(R.id.tv_dialog_cancel).performClick();
        assertFalse(rename.isShowing());
    }

    @Test
    public void shareListTogglesAndFailedShareOrScanOnlyToasts() {
        signUp("personal-share@example.com", "secret123");
        ACUserDevice porch = bindRobot(new SimRobot("ab0000000503"), "Porch");
        AtomicReference<Object> code = new AtomicReference<>();
        // The code is fetched while the robot is still bound, so the test holds a code that was
        // valid before the unbind.
        AC.bindMgr().fetchShareCode(porch.getDeviceId(), 3600000, result(code));
        waitFor("share code", () -> code.get() != null);
        MainActivity main = launch(MainActivity.class);
        DeviceFragment list = (DeviceFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.DEV_FRAGMENT_TAG);
        waitFor("robot listed", () -> list.mAcUserDevices.size() == 1);
        View personal = openPersonalTab(main);
        LinearLayout devices = personal.findViewById(R.id.linear_device);
        // Two taps open and close the list, and a third reopens it. The count of 1 below shows the
        // row was not added twice.
        personal.findViewById(R.id.rl_share).performClick();
        personal.findViewById(R.id.rl_share).performClick();
        assertEquals(View.GONE, devices.getVisibility());
        personal.findViewById(R.id.rl_share).performClick();
        assertEquals(1, devices.getChildCount());

        // The robot is unbound elsewhere: its share code can no longer be had, nor used.
        AtomicReference<Object> unbound = new AtomicReference<>();
        AC.bindMgr().unbindDevice(porch.getSubDomain(), porch.getDeviceId(), finished(unbound));
        waitFor("unbound", () -> unbound.get() == Boolean.TRUE);
        // The row is still on screen, but the robot is unbound, so asking for its share code must
        // toast the failure.
        devices.getChildAt(0).performClick();
        waitFor("share code refused", () -> main.getString(R.string.per_fgm_gain_fail).equals(ShadowToast.getTextOfLatestToast()));

        signUp("personal-late@example.com", "secret123");
        MainActivity late = launch(MainActivity.class);
        View latePersonal = openPersonalTab(late);
        // The code fetched earlier is drawn as a QR image for the third account to scan.
        showToCamera(new BarcodeEncoder().createBitmap(qrCode((String) code.get())));
        scan(late, latePersonal);
        waitFor("bind refused", () -> late.getString(R.string.main_aty_bind_fail).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Encodes the text as a 300 by 300 QR matrix, turning WriterException into an AssertionError
     * so the test fails.
     */
    private static BitMatrix qrCode(String text) {
        try {
            return new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        } catch (WriterException e) {
            throw new AssertionError(e);
        }
    }

    /** Writes the bitmap to a PNG file and makes it the scanner's camera frame. */
    private static void showToCamera(Bitmap bitmap) {
        try {
            // The temporary file is removed when the JVM exits; PNG is lossless, so the quality
            // value of 100 has no effect on the image.
            File png = File.createTempFile("qrcode", ".png");
            png.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.setProperty(CaptureActivity.PROPERTY_CAPTURE_IMAGE, png.getPath());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps scan with the camera allowed, runs the scanner it starts and hands its result back; returns the result code. */
    private static int scan(MainActivity main, View personal) {
        // Camera permission is granted before the tap so the fragment does not stop to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        personal.findViewById(R.id.rl_scan).performClick();
        // The scanner is expected to be started for a result; the recorded intent is the one the
        // scanner is then built from.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // setup runs the scanner's lifecycle, and the result code and intent it sets there are
        // read back below.
        Activity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        // receiveResult delivers the scanner's result to MainActivity as though the scanner had
        // returned, so the binding by share code can start.
        shadowOf(main).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        return shadowOf(capture).getResultCode();
    }

    private static View openPersonalTab(MainActivity main) {
        // Clicking the tab shows the personal fragment. The wait holds until it is no longer
        // hidden, so the returned view belongs to the visible tab.
        main.findViewById(R.id.rl_personal).performClick();
        PersonalFragment fragment = (PersonalFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.PER_FRAGMENT_TAG);
        waitFor("personal tab", () -> !fragment.isHidden());
        return fragment.getView();
    }
}
