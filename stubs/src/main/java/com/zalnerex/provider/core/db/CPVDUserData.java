// Stand-in for the school platform's user store (com.zalnerex.provider, another app's content
// provider): the platform's signed-in user is the JSON file USER_FILE in the app's files folder,
// which a run writes first; no file (or an unreadable one) means nobody signed in: null.
package com.zalnerex.provider.core.db;

import android.content.Context;

import com.google.gson.Gson;
import com.zalnerex.provider.core.dto.CPVDUser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CPVDUserData {

    public static final String USER_FILE = "cpvd_user.json";

    private static final String KEY_USER = "user";
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    /** The signed-in user (cached after the first read), or null. */
    public static CPVDUser getUser(Context context) {
        Object cached = CACHE.get(KEY_USER);
        if (cached != null) {
            return (CPVDUser) cached;
        }
        try {
            File file = new File(context.getFilesDir(), USER_FILE);
            if (!file.isFile()) {
                return null;
            }
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            CPVDUser user = new Gson().fromJson(json, CPVDUser.class);
            if (user != null) {
                CACHE.put(KEY_USER, user);
            }
            return user;
        } catch (RuntimeException | java.io.IOException e) {
            // also a context not attached yet
            return null;
        }
    }

    public static void clearCache(String key) {
        CACHE.remove(key);
    }
}
