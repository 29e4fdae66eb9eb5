package com.brarerex.brarerexX901.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.EditText;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Checks on user input (e-mail, names, Wi-Fi password) and the display form of robot ids.
 */
public class UserUtils {
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    /**
     * Letters, digits, Chinese characters, space, '_' and '-'.
     */
    private static final String NAME_CHAR = "[a-zA-Z0-9\\u4e00-\\u9fa5 _-]";
    private static final Pattern NAME = Pattern.compile("^" + NAME_CHAR + "+$");
    /**
     * Printable ASCII only.
     */
    private static final Pattern PASSWORD = Pattern.compile("^[\\x20-\\x7E]+$");

    /**
     * The display form of a physical id or hotspot name: upper case. Hotspot names and ids are
     * matched on the last four characters of this form, so the case of either does not matter.
     */
    public static String exChange(String str) {
        // Locale.US keeps the mapping the same on every device; under a Turkish locale 'i' would
        // become a dotted capital.
        return str.toUpperCase(Locale.US);
    }

    public static boolean isEmail(String email) {
        return EMAIL.matcher(email).matches();
    }

    public static boolean isMatch(String str) {
        return NAME.matcher(str).matches();
    }

    public static boolean isNameMatch(String name) {
        // The isEmpty check also covers null, on which the matcher in isMatch would throw.
        return !TextUtils.isEmpty(name) && isMatch(name);
    }

    public static boolean rexCheckPassword(String pass) {
        return PASSWORD.matcher(pass).matches();
    }

    /**
     * Drops typed characters that a name may not hold.
     */
    public static void setInputFilter(EditText editText) {
        editText.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder sb = new StringBuilder();
                for (int i = start; i < end; i++) {
                    String c = String.valueOf(source.charAt(i));
                    if (c.matches(NAME_CHAR)) {
                        sb.append(c);
                    }
                }
                // Returning null keeps the input as typed; otherwise only the allowed characters
                // are inserted, so pasting "ab!c" gives "abc".
                return sb.length() == end - start ? null : sb.toString();
            }
        }});
    }
}
