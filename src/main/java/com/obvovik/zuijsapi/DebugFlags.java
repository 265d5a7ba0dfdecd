/*
 * A single static switch for the bridge's debug output, true by default.
 */
package com.obvovik.zuijsapi;

/**
 * JS桥的调试开关，打开时输出日志并把页面的log显示在页面上
 */
public class DebugFlags {
    public static boolean logEnabled = true;
}
