package com.dalbevik.xxtt.index.util;

import org.jsoup.Jsoup;

public class HtmlParseUtil {

    /**
     * The text of an HTML fragment with its tags removed.
     */
    public static String htmlRemoveTag(String html) {
        return Jsoup.parse(html).text();
    }
}
