// Stand-in for com.zaze.utils.ZStringUtil of a third-party util library that no registry serves.
package com.zaze.utils;

import java.util.Locale;

public class ZStringUtil {

    /** The object as a string; "" for null. */
    public static String parseString(Object obj) {
        return obj == null ? "" : String.valueOf(obj);
    }

    public static String format(String format, Object... args) {
        return String.format(Locale.getDefault(), format, args);
    }
}
