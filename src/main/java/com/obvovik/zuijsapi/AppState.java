/*
 * Process-wide static state for the JS bridge: the current page's callback, a flag that pauses
 * version checks while the web app downloads, screen metrics and the broadcast permission name.
 * The screen values hold 1.0, 1.0 and 480 until something assigns them.
 */
package com.obvovik.zuijsapi;

/**
 * JS桥的全局状态：当前页面的回调、web app是否正在更新，以及屏幕参数
 */
public class AppState {
    private static JsBridge.JsCallback listener = null;

    /**
     * 为true时正在下载web app，不再检查版本
     */
    public static boolean webAppUpdating = false;

    public static float density = 1.0f;
    public static float heightScale = 1.0f;
    public static float screenWidth = 480;

    /**
     * 应用内广播的权限（signature级别）：只有本应用能收发页面消息和消息中心的广播
     */
    public static final String BROADCAST_PERMISSION = "com.obvovik.comcap.permission.BROADCAST";

    public static JsBridge.JsCallback getListener() {
        return listener;
    }

    public static void setListener(JsBridge.JsCallback callback) {
        listener = callback;
    }
}
