/*
 * Static helpers for device identity, app version, update checks, installed packages and opening
 * an app-market page.
 */
package com.obvovik.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * 设备与应用信息工具类
 */
public class DeviceUtils {

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceUuid(Context context) {
        // Hashes ANDROID_ID into a name-based (MD5, version 3) UUID, so the same ID always gives
        // the same UUID. A null ID is hashed as the text "null".
        return UUID.nameUUIDFromBytes(String.valueOf(getDeviceId(context)).getBytes()).toString();
    }

    /**
     * 本机号码，没有读取电话状态的权限时返回空字符串
     */
    public static String getPhoneNumber(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without permission a SecurityException gives an empty string; a null from
            // getLine1Number is passed through.
            return manager.getLine1Number();
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAppVersion(Context context) {
        return getVersionName(context);
    }

    /**
     * 逐段比较点分的版本号，缺少的段按0算；latest更高时返回true
     */
    public static boolean isUpdateNeeded(String installed, String latest) {
        // Example: installed "1.2" against latest "1.2.1" compares 1=1, then 2=2, then the missing
        // 0 against 1, and returns true. "1.10" against "1.9" compares 10 with 9 as numbers and
        // returns false. A non-numeric segment throws NumberFormatException.
        String[] current = installed.trim().split("\\.");
        String[] newest = latest.trim().split("\\.");
        for (int i = 0; i < Math.max(current.length, newest.length); i++) {
            int x = i < current.length ? Integer.parseInt(current[i].trim()) : 0;
            int y = i < newest.length ? Integer.parseInt(newest[i].trim()) : 0;
            if (x != y) {
                return y > x;
            }
        }
        // Equal versions, such as "1.0" and "1.0.0", do not count as an update.
        return false;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 在应用市场打开appPackage的页面；marketPackage为null时由系统选择市场
     */
    public static void openMarket(String appPackage, String marketPackage, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage));
        if (marketPackage != null) {
            intent.setPackage(marketPackage);
        }
        // NEW_TASK lets this start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
