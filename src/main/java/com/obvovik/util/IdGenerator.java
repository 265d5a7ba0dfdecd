/*
 * Builds short ids from a tag-chosen prefix plus MD5 hex of the current time, and checks text for
 * characters outside letters, digits, CJK ideographs, whitespace and punctuation.
 */
package com.obvovik.util;

import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/**
 * id生成工具类
 *
 */
public class IdGenerator {
    /**
     * 生成id
     *
     * @param idTag   id标签 0=xyqq_前缀，其他=xyt_前缀
     */
    public static String generateId(String nickname, int idTag) {
        String prefix = null;
        if (idTag == 0) {
            prefix = "xyqq_";
        } else {
            prefix = "xyt_";
        }
        long millis = System.currentTimeMillis();
        String id = null;
        try {
            // The id is the prefix plus six hex digits. Two calls with the same tag in the same
            // millisecond give the same id.
            id = prefix + Md5Utils.md5(millis + prefix).substring(0, 6);
        } catch (NoSuchAlgorithmException e) {
            id = "";
            e.printStackTrace();
        }

        return id;
    }

    /**
     * 当前字符串是否有特殊符号存在
     */
    public static boolean hasSpecialChars(String source) {
        boolean hasSpecial = false;
        try {
            String regex = "\\s*|\t*|\r*|\n*";
            String specialChars = Pattern.compile(regex).matcher(source).replaceAll("").replaceAll("\\p{P}", "").trim();
            char[] chars = specialChars.toCharArray();
            int len = chars != null ? chars.length : 0;
            for (int i = 0; i < len; i++) {
                char c = chars[i];
                // Whitespace and punctuation are already stripped, so "a b!" returns false. "a$b"
                // returns true because $ is a currency symbol, not punctuation. A null source
                // throws inside the try and yields false.
                if (!Character.isLetterOrDigit(c) && !("" + c).matches("[\u4e00-\u9fa5]+")) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return hasSpecial;
    }
}
