/*
 * Hides the soft keyboard for whichever view of the given activity holds focus, by asking the
 * input method service to close it for that view's window.
 */
package com.brarerex.brarerexX901.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    /**
     * Hides the soft keyboard of the activity's focused view.
     */
    public static void hideSoftInput(Context context) {
        // The context must be an Activity, since it is cast to one.
        View view = ((Activity) context).getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
