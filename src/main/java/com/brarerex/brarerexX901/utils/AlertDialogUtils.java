package com.brarerex.brarerexX901.utils;

import android.content.Context;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

/**
 * An appcompat AlertDialog around a content view, shown at once with the given size in pixels.
 */
public class AlertDialogUtils {

    /**
     * width and height go to Window.setLayout, so MATCH_PARENT and WRAP_CONTENT work as well as
     * pixel sizes.
     */
    public static AlertDialog showDialog(Context context, View view, int width, int height) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).setView(view).create();
        alertDialog.show();
        // The size only takes effect once the dialog is showing.
        Window window = alertDialog.getWindow();
        if (window != null) {
            window.setLayout(width, height);
        }
        return alertDialog;
    }

    /**
     * Does nothing for null or a dialog that is no longer showing, so it may be called twice.
     */
    public static void hidden(AlertDialog alertDialog) {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }
}
