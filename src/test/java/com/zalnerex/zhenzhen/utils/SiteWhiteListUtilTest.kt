/*
 * Checks how SiteWhiteListUtil parses a saved JSON list and decides whether a URL may open. In
 * these entries, isLong 1 applies with no time window. Entries with isLong 0 apply only between
 * startTime and endTime, written as yyyy-MM-dd HH:mm around the current time. Saving bad JSON
 * leaves nothing allowed, and getSitePatterns hands out a copy.
 */
package com.zalnerex.zhenzhen.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SiteWhiteListUtilTest {

    /**
     * Formats now plus offsetMs in the entries' format and the local time zone, so each window is
     * placed around the moment the test runs.
     */
    private fun time(offsetMs: Long) =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(System.currentTimeMillis() + offsetMs))

    /**
     * One hour in milliseconds; whole-hour offsets keep every window edge far from the minute
     * rounding of the format.
     */
    private val hour = 3_600_000L

    @Test
    fun savedSitesDecideWhatOpens() {
        SiteWhiteListUtil.saveWhiteSites(
            """[{"url":"https://www.long.example/","isLong":1,"siteName":"long"},
                {"url":"http://*.timed.example","isLong":0,"startTime":"${time(-hour)}","endTime":"${time(hour)}"},
                {"url":"http://later.example","isLong":0,"startTime":"${time(hour)}","endTime":"${time(2 * hour)}"},
                {"url":"http://over.example","isLong":0,"startTime":"${time(-2 * hour)}","endTime":"${time(-hour)}"},
                {"url":"http://nostart.example","isLong":0,"startTime":"soon","endTime":"${time(hour)}"},
                {"url":"http://noend.example","isLong":0,"startTime":"${time(-hour)}","endTime":"later"}]"""
        )
        // A malformed time counts as a missing one.
        assertTrue(SiteWhiteListUtil.allows("http://nostart.example/"))
        // A missing end time excludes the site, while a missing start time does not restrict it.
        assertFalse(SiteWhiteListUtil.allows("http://noend.example/"))
        assertTrue(SiteWhiteListUtil.allows("https://www.long.example/page?a=1"))
        // The wildcard matches more than one subdomain level, along with any port and path.
        assertTrue(SiteWhiteListUtil.allows("http://a.b.timed.example:8080/x"))
        assertFalse(SiteWhiteListUtil.allows("http://later.example/"))
        assertFalse(SiteWhiteListUtil.allows("http://over.example/"))
        assertFalse(SiteWhiteListUtil.allows("http://unlisted.example/"))
        // Only the three entries valid now become patterns (long, timed and nostart); entries with
        // a future window, an expired window or no end time produce none.
        assertEquals(3, SiteWhiteListUtil.getSitePatterns().size)
        val pattern = SiteWhiteListUtil.getSitePatterns().first { it.contains("long") }
        // getWhiteSite maps a pattern back to its entry, so fields such as siteName stay
        // available.
        assertEquals("long", SiteWhiteListUtil.getWhiteSite(pattern)?.siteName)
    }

    @Test
    fun badJsonLeavesNothingAllowed() {
        SiteWhiteListUtil.saveWhiteSites("""[{"url":"https://www.long.example/","isLong":1}]""")
        assertTrue(SiteWhiteListUtil.allows("https://www.long.example/"))
        SiteWhiteListUtil.saveWhiteSites("not json")
        // The bad JSON replaces the earlier list rather than leaving it in place.
        assertFalse(SiteWhiteListUtil.allows("https://www.long.example/"))
        assertTrue(SiteWhiteListUtil.getSitePatterns().isEmpty())
        assertNull(SiteWhiteListUtil.getWhiteSite("x"))
    }

    @Test
    fun patternsAreACopy() {
        SiteWhiteListUtil.saveWhiteSites("""[{"url":"https://www.long.example/","isLong":1}]""")
        (SiteWhiteListUtil.getSitePatterns() as MutableSet).clear()
        assertTrue(SiteWhiteListUtil.allows("https://www.long.example/"))
    }
}
