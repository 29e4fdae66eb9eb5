/*
 * Stand-in for com.google.zxing.activity.CaptureActivity, the camera QR scanner screen that the
 * app carried as a library (not served by any registry). There is no camera here: the frame it
 * would scan is an image file named by the system property "capture.image", and the QR code in it
 * is decoded with zxing core.
 */
package com.google.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Scans once and finishes. A QR code read from the frame is returned with result code
 * {@link #RESULT_CODE_QR_SCAN} and the text in the extra {@link #INTENT_EXTRA_KEY_QR_SCAN};
 * no frame or no readable code finishes with RESULT_CANCELED and no data.
 */
public class CaptureActivity extends Activity {

    /** System property: path of the image file that stands in for the camera frame. */
    public static final String PROPERTY_CAPTURE_IMAGE = "capture.image";

    public static final int RESULT_CODE_QR_SCAN = 161;
    public static final String INTENT_EXTRA_KEY_QR_SCAN = "qr_scan_result";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = System.getProperty(PROPERTY_CAPTURE_IMAGE);
        String result = path == null ? null : decode(path);
        if (result != null) {
            Intent data = new Intent();
            data.putExtra(INTENT_EXTRA_KEY_QR_SCAN, result);
            setResult(RESULT_CODE_QR_SCAN, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * The text of the QR code in the image at this path, or null when the file cannot be read as
     * an image or holds no readable QR code.
     */
    private static String decode(String path) {
        Bitmap frame = BitmapFactory.decodeFile(path);
        if (frame == null) {
            return null;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        frame.recycle();
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return new QRCodeReader().decode(bitmap).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
