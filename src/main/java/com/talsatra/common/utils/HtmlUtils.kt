/*
 * Turns phone numbers, web addresses and email addresses in HTML text into anchor links, and
 * checks leaf elements for a phrase. searchAndMarkRegex runs markInfo for PHONE, then WEB, then
 * MAIL on each childless element that is not an anchor. Each MatchType supplies the Patterns
 * matcher, an optional rewrite of the match, a validity check and the replacement markup.
 */
package com.talsatra.common.utils

import android.util.Patterns
import android.webkit.URLUtil
import java.util.regex.Matcher
import org.apache.commons.lang3.StringUtils
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

object HtmlUtils {
    private const val LOG_TAG = "HtmlUtils"

    /**
     * Only leaf elements are searched, and the match is case-insensitive. A leaf whose whole inner
     * HTML is "&nbsp;" is skipped. The text is compared against inner HTML, so entities and markup
     * count as written.
     */
    fun containsPhrase(html: String, searched: String) : Boolean {
        val elements = Jsoup.parse(html).allElements
        for (item in elements) {
            if (item.childrenSize() == 0 && item.html() != "&nbsp;") {
                if (item.html().contains(searched, true)) {
                    return true
                }
            }
        }
        return false
    }

    fun searchAndMarkRegex(html: String): String {
        val doc = Jsoup.parse(html)
        val elements = doc.allElements
        elements.forEach { element ->
            val isEditable = element.childrenSize() == 0
            val isATag = element.tagName() == "a"
            if (isEditable && !isATag) {
                markInfo(element, MatchType.PHONE)
                markInfo(element, MatchType.WEB)
                markInfo(element, MatchType.MAIL)
            }
        }
        // Only the body's inner HTML is returned.
        return doc.body().html().toString()
    }

    /**
     * The matcher runs over the html as it was before any replacement, so each match is replaced
     * at its original range plus shift. Example: in "call 12345 or 67890", 12345 at 5..10 becomes
     * a 29-character link, so shift becomes 24 and 67890 at 14..19 is replaced at 38..43.
     */
    private fun markInfo(element: Element, matchType: MatchType) {
        try {
            val html = element.html()
            val matcher = matchType.matcher(html)
            // Match positions refer to the original html; track how far earlier replacements moved them
            var shift = 0
            while (matcher.find()) {
                val foundInfo = matcher.group()
                // Only WEB changes the match here; the href gets the adjusted value while the link
                // text keeps the match as found.
                val adjustedInfo = matchType.adjustInfoIfNeeded(foundInfo)
                if (matchType.isValidInfo(adjustedInfo)) {
                    val start = matcher.start()
                    val end = matcher.end()
                    val currentHtml = element.html()
                    element.html(currentHtml.replaceRange(start + shift, end + shift, matchType.replaceData(foundInfo, adjustedInfo)))
                    // Growth is measured on the re-serialised html Jsoup returns after the write.
                    shift += element.html().length - currentHtml.length
                }
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "can't mark info for ${element.html()} with $matchType", e)
        }
    }

    private enum class MatchType {
        WEB {
            // Apostrophes are escaped because the href is single-quoted.
            override fun replaceData(info: String, adjustedInfo: String) = "<a href='${adjustedInfo.replace("'", "&#39;")}'>$info</a>"
            override fun matcher(html: String) = Patterns.WEB_URL.matcher(html)
            override fun adjustInfoIfNeeded(info: String) = if (StringUtils.startsWithAny(info, "www.") && !StringUtils.startsWithAny(info, "http:", "https:")) "https://$info" else info
            override fun isValidInfo(info: String): Boolean {
                if (info.isEmpty()) {
                    return false
                }
                // isValidUrl requires a known scheme prefix, so a bare host such as example.org,
                // which gets no prefix above, stays unlinked.
                return URLUtil.isValidUrl(info)
            }
        },
        MAIL {
            override fun replaceData(info: String, adjustedInfo: String) = "<a href='mailto:$info'>$info</a>"
            override fun matcher(html: String) = Patterns.EMAIL_ADDRESS.matcher(html)
            override fun isValidInfo(info: String) = info.isNotEmpty()
            override fun adjustInfoIfNeeded(info: String) = info
        },
        PHONE {
            override fun replaceData(info: String, adjustedInfo: String) = "<a href='tel:$info'>$info</a>"
            override fun matcher(html: String) = Patterns.PHONE.matcher(html)
            override fun isValidInfo(info: String): Boolean {
                if (info.isEmpty()) {
                    return false
                }
                // Matches shorter than five characters, such as "1234", stay plain text.
                return info.length >= 5
            }
            override fun adjustInfoIfNeeded(info: String) = info
        };
        abstract fun matcher(html: String): Matcher
        abstract fun isValidInfo(info: String): Boolean
        abstract fun replaceData(info: String, adjustedInfo: String): String
        abstract fun adjustInfoIfNeeded(info: String): String
    }
}
