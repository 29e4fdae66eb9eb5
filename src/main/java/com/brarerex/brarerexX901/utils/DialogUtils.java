package com.brarerex.brarerexX901.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

/**
 * Dialog helpers. The show* methods that return a Dialog only build it around the given content
 * view; callers call show() themselves. createLoadingDialog and showDialog show theirs at once.
 */
public class DialogUtils {

    /**
     * A loading dialog that is already showing; close it with closeDialog.
     */
    public static Dialog createLoadingDialog(Context context) {
        Dialog dialog = createLoadingDialog_(context);
        dialog.show();
        return dialog;
    }

    /**
     * A loading dialog that is not shown yet.
     */
    public static Dialog createLoadingDialog_(Context context) {
        // The bare ProgressBar is the whole content view, centred and with no title bar.
        return createDialog(context, new ProgressBar(context), Gravity.CENTER);
    }

    /**
     * Does nothing for null or a dialog that is not showing, so a second close is harmless.
     */
    public static void closeDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * showUnifyDialog and showTipsDialog build the same centred dialog; neither shows it.
     */
    public static Dialog showUnifyDialog(Context context, View view) {
        return createDialog(context, view, Gravity.CENTER);
    }

    public static Dialog showTipsDialog(Context context, View view) {
        return createDialog(context, view, Gravity.CENTER);
    }

    /**
     * Every caller passes 1, taken here as "at the bottom of the screen"; any other value centres
     * the dialog.
     */
    public static Dialog showSelectDialog(Context context, View view, int position) {
        return createDialog(context, view, position == 1 ? Gravity.BOTTOM : Gravity.CENTER);
    }

    /**
     * Same placement rule as showSelectDialog.
     */
    public static Dialog showPatNameDialog(Context context, View view, int position) {
        return createDialog(context, view, position == 1 ? Gravity.BOTTOM : Gravity.CENTER);
    }

    /**
     * An appcompat AlertDialog around the view, shown at once; close it with hideDialog.
     */
    public static AlertDialog showDialog(Context context, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;
    }

    /**
     * Like closeDialog, it ignores null and a dialog already dismissed.
     */
    public static void hideDialog(AlertDialog alertDialog) {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    private static Dialog createDialog(Context context, View view, int gravity) {
        Dialog dialog = new Dialog(context);
        // requestWindowFeature must come before setContentView; Android throws once content has
        // been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null) {
            // Gravity places the window on the screen; its size stays whatever the content view
            // asks for.
            window.setGravity(gravity);
        }
        return dialog;
    }
}
