/*
 * Current Unix time in whole seconds, with the milliseconds truncated away.
 */
package com.obvovik.util;

/**
 * 时间工具类
 */
public class TimeUtil {
    /**
     * 当前时间的秒数
     */
    public static long getCurrentSeconds() {
        return System.currentTimeMillis() / 1000;
    }
}
