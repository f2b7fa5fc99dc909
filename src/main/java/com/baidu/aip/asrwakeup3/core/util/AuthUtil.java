/*
 * Supplies the app ID, API key and secret key as fixed strings, and can bundle all three into one
 * map under the keys appid, key and secret.
 */
package com.baidu.aip.asrwakeup3.core.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class AuthUtil {
    public static String getAppId() {
        return "YOUR_APP_ID";
    }

    public static String getAk() {
        return "YOUR_API_KEY";
    }

    public static String getSk() {
        return "YOUR_SECRET_KEY";
    }

    /**
     * A new LinkedHashMap is built on each call, so iteration follows put order and a caller's
     * changes never reach later calls.
     */
    public static Map<String, Object> getParam() {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("appid", getAppId());
        params.put("key", getAk());
        params.put("secret", getSk());
        return params;
    }
}
