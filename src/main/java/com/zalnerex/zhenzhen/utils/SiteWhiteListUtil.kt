/*
 * Keeps an in-memory whitelist of sites read from a JSON list and decides whether a URL may be
 * opened. saveWhiteSites keeps only entries that are long-term or inside their time window, turns
 * each entry's host into a regex, and stores both a pattern set and a pattern-to-site map. allows
 * uses matchSite to find the first pattern that fully matches the URL, then checks that site's
 * time window again at call time. Both collections are shared state that is replaced on every save
 * and emptied by clear, so allows returns false until saveWhiteSites has stored at least one
 * pattern.
 */
package com.zalnerex.zhenzhen.utils

import android.text.TextUtils
import android.util.Log
import com.google.gson.reflect.TypeToken
import com.zaze.utils.JsonUtil
import com.zaze.utils.ZStringUtil
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.regex.Pattern

/**
 * description: 站点 白名单 工具类
 */
object SiteWhiteListUtil {

    /**
     * Regex strings built by saveWhiteSites; since this is a HashSet, which pattern wins when
     * several match a URL is not defined.
     */
    private val sitePatterns = HashSet<String>()
    /**
     * Maps each pattern string to the site it was built from; filled and cleared together with
     * sitePatterns.
     */
    private val siteMap = HashMap<String, Site>()

    private val urlPattern =
            Pattern.compile("\\w*://([\\w\\d\\-_.*]*)(:\\d+)?[/]?")
    /**
     * Unlike urlPattern, '*' is not accepted and group 1 keeps the scheme with the host.
     */
    private val errorPattern =
            Pattern.compile("(\\w*://[\\w\\d\\-_.]*)(:\\d+)?[/]?")

    @JvmStatic
    fun saveWhiteSites(whiteSites: String) {
        // 过滤 白名单
        val siteList = ArrayList<Site>()
        // 解析
        val whiteList =
                JsonUtil.parseJsonToList<Site>(whiteSites, object : TypeToken<List<Site>>() {}.type)
        // If parsing gives null, no site is kept and both collections end up empty.
        whiteList?.let {
            for (site in whiteList) {
                // Sites with isLong == 1 are kept whatever their times are.
                if (site.isLong == 1) {
                    siteList.add(site)
                } else {
                    val startTime: String? = site.startTime
                    val endTime: String? = site.endTime
                    // The ParsePosition overload returns null instead of throwing on bad text,
                    // which then counts as time 0.
                    val st: Date? = if (TextUtils.isEmpty(startTime)) null else
                            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).parse(
                                    startTime, ParsePosition(0)
                            )
                    val et: Date? = if (TextUtils.isEmpty(endTime)) null else
                            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).parse(endTime, ParsePosition(0))
                    val stl: Long = st?.time ?: 0
                    val etl: Long = et?.time ?: 0
                    // Both bounds are strict, and a missing or malformed time counts as 0, so a site
                    // without a readable end time is always dropped.
                    if (stl < System.currentTimeMillis() && System.currentTimeMillis() < etl) {
                        siteList.add(site)
                    }
                }
            }
        }
        // 再格式化后, 才是替换 标识
        var newWhiteList = JsonUtil.parseJsonToList<Site>(
                JsonUtil.objToJson(siteList),
                object : TypeToken<List<Site>>() {}.type
        )
        // Clearing happens even when the input held no usable site, so a bad save empties the
        // whitelist.
        sitePatterns.clear()
        siteMap.clear()
        if (null != newWhiteList && !newWhiteList.isEmpty()) {
            for (site in newWhiteList) {
                val url = ZStringUtil.parseString(site.url)
                var matcher = urlPattern.matcher(url)
                if (matcher.find()) {
                    if (matcher.groupCount() >= 2) {
                        val sitePattern = ZStringUtil.format(
                                "\\w*://%s(:[\\d]+)?(/.*)?",
                                matcher.group(1).replace(".", "\\.").replace("*", "[\\w\\-.]*")
                        )
                        sitePatterns.add(sitePattern)
                        // Two sites with the same host give the same key, so the later one
                        // replaces the earlier in the map.
                        siteMap[sitePattern] = site
                    }
                }
            }
        }
    }

    @JvmStatic
    fun getWhiteSite(pattern: String): Site? {
        return siteMap[pattern]
    }

    @JvmStatic
    fun getSitePatterns(): Set<String> {
        // A copy is returned, so callers can iterate it while a save or clear changes the
        // original.
        return HashSet<String>(sitePatterns)
    }

    @JvmStatic
    fun clear() {
        sitePatterns.clear()
        siteMap.clear()
    }

    @JvmStatic
    fun allows(url: String): Boolean {
        val site = matchSite(url)
        return if (site == null) {
            return false
        } else {
            val startDate =
                    if (TextUtils.isEmpty(site.startTime)) null else SimpleDateFormat(
                            "yyyy-MM-dd HH:mm",
                            Locale.getDefault()
                    ).parse(site.startTime, ParsePosition(0))
            val endDate =
                    if (TextUtils.isEmpty(site.endTime)) null else SimpleDateFormat(
                            "yyyy-MM-dd HH:mm",
                            Locale.getDefault()
                    ).parse(site.endTime, ParsePosition(0))
            // A missing or unreadable end time gives 0, so any non-long site without one is
            // rejected below.
            val stl = startDate?.time ?: 0
            val enl = endDate?.time ?: 0
            Log.d("BaseWebViewActivity", "startDate = " + startDate + "endDate = " + endDate)

            // site.isLong == 1 允许随时打开
            if (site.isLong != 1) {
                if (System.currentTimeMillis() < stl) { // 早于开始时间
                    return false
                } else if (System.currentTimeMillis() > enl) { // 大于结束时间
                    return false
                }
            }
            true
        }
    }

    private fun matchSite(url: String): Site? {
        // Each pattern is compiled on every call, and matches() requires the whole URL to fit, not
        // only a prefix.
        val patterns: Set<String> = getSitePatterns()
        if (patterns.isNotEmpty()) {
            var hit = false
            for (sitePattern in patterns) {
                var pattern = Pattern.compile(sitePattern)
                hit = pattern.matcher(url).matches()
                if (hit) {
                    // The first matching pattern decides the result, even if a later one would
                    // also match.
                    return getWhiteSite(sitePattern)
                }
            }
        }
        return null
    }

    fun getErrorPattern(): Pattern {
        return errorPattern
    }

    private fun matchErrorUrl(url: String): String? {
        var errorUrl: String? = null
        if (!TextUtils.isEmpty(url)) {
            val errorMatcher = errorPattern.matcher(url)
            return if (errorMatcher.find() && errorMatcher.group().isNotEmpty()) {
                errorMatcher.group(0)
            } else {
                errorUrl
            }
        }

        return errorUrl
    }

    /**
     * isLong and isShow use 1 for true; start and end times are strings in "yyyy-MM-dd HH:mm"
     * form.
     */
    data class Site(
            var schoolId: Long = 0,
            var createId: Long = 0,
            var siteName: String? = null,
            var url: String? = null,
            var startTime: String? = null,
            var endTime: String? = null,
            var isLong: Int = 0,
            var isShow: Int = 0
    ) {
        fun isLongType(): Boolean {
            return this.isLong == 1
        }

        fun isVisible(): Boolean {
            return this.isShow == 1
        }
    }
}
