/*
 * Holds static screen-scaling factors shared across the app and starts crash reporting when the
 * process starts. updateScreenScale compares the current display with a 480x800 base at density
 * 1.5 and stores the width, height, average and density ratios in static fields. It casts its
 * context to Activity to reach the window manager, so it must be given an Activity. onCreate
 * initialises Bugly and then saves the process's default uncaught-exception handler.
 */
package com.obvovik.comcap;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;
import com.obvovik.comcap.config.Switches;

public class xytapplication extends Application {

	/**
	 * This is the reference screen that every scale factor is measured against.
	 */
	public static float baseWidth = 480;
	public static float baseHeight = 800;
	public static float baseDensity = 1.5f;
	
	public static float screenWidth = 480;
	public static float screenHeight = 800;
	public static float averageScale = 1.0f;
	public static float widthScale = 1.0f;
	public static float heightScale = 1.0f;
	public static float densityScale = 1.0f;
	public static long lastActiveTime = 0;
    public static boolean hasStarted = false;
    /** The crash handler in place before the activities set theirs; they hand crashes on to it. */
    public static Thread.UncaughtExceptionHandler defaultHandler = null;

    /**
     * Example: a 1080x1920 display at density 3.0 gives widthScale 2.25, heightScale 2.4,
     * averageScale 2.325 and densityScale 2.0, and the method returns 2.25, the smaller axis
     * scale.
     */
    public static float updateScreenScale(Context context) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay()
                    .getMetrics(metrics);
            densityScale = metrics.density / baseDensity;
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;

		widthScale = screenWidth / baseWidth;
		heightScale = screenHeight / baseHeight;
		
		averageScale = (widthScale + heightScale) / 2;

        if(Switches.enabled)
            Log.i("application", "系统参数：" + screenWidth + "x" + screenHeight + ",dpi:" + metrics.densityDpi);
		return Math.min(widthScale, heightScale);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
		// This is read after initCrashReport returns, so it captures any handler installed during
		// that call.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}
}
