/*
 * Parses JSON into the given class with one shared Gson instance.
 */
package com.xh.xhcore.common.util

import com.google.gson.Gson

object JsonUtil {

    private val gson = Gson()

    /** JSON 解析为对象 */
    @JvmStatic
    fun <T> parseObject(json: String?, clazz: Class<T>): T = gson.fromJson(json, clazz)
}
