// Stand-in for com.zaze.utils.JsonUtil of a third-party util library that no registry serves:
// JSON to and from objects with Gson.
package com.zaze.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class JsonUtil {

    private static final Gson GSON = new Gson();

    /** The list that the JSON holds, without null items; null for null or malformed JSON. */
    public static <T> List<T> parseJsonToList(String json, Type type) {
        if (json == null) {
            return null;
        }
        try {
            List<T> list = GSON.fromJson(json, type);
            if (list == null) {
                return null;
            }
            List<T> out = new ArrayList<>();
            for (T item : list) {
                if (item != null) {
                    out.add(item);
                }
            }
            return out;
        } catch (JsonParseException | IllegalStateException | ClassCastException e) {
            return null;
        }
    }

    public static String objToJson(Object obj) {
        return obj == null ? null : GSON.toJson(obj);
    }
}
