// Stand-in for the crash-report SDK, whose reports go to its maker's servers: it only notes
// that crash reporting was set up, and sends nothing.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    public static void initCrashReport(Context context, String appId, boolean debug) {
        Log.i("CrashReport", "crash reporting stand-in, app " + appId + ", debug " + debug);
    }
}
