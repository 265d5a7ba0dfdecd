/*
 * Null and blank checks, plus a fixed decoding of six HTML entities.
 */
package com.obvovik.util;

/**
 * 字符串辅助类
 */
public class StringUtils {

    /**
     * 是否为null或空白字符串
     */
    public static boolean isNullOrBlank(String string) {
        // trim drops characters up to U+0020, so text of only tabs and newlines counts as blank.
        return (string == null || string.trim().length() == 0);
    }

    /**
     * 是否为null或空
     */
    public static boolean isNullOrEmpty(CharSequence string) {
        return (string == null || string.length() == 0);
    }

    /**
     * 还原HTML转义字符，&amp;最后处理，避免二次还原
     */
    public static String unescapeHtml(String html) {
        // For example, "&amp;lt;" becomes "&lt;" and stays that way. A null argument throws
        // NullPointerException.
        return html.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
    }
}
