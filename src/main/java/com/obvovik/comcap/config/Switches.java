/*
 * One global flag that turns debug logging on or off.
 */
package com.obvovik.comcap.config;

/**
 * 调试日志开关
 */
public class Switches {
    public static boolean enabled = true;
}
