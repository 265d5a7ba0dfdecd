/*
 * Reads and writes strings in the single private preferences file named zuiUtils. putString
 * commits synchronously, and getString returns an empty string for a missing key.
 */
package com.obvovik.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 配置SharedPreferences帮助类
 *
 */
public class PrefsHelper {
    private static PrefsHelper instance = new PrefsHelper();

    /**
     * All other members are static, so this instance carries no state of its own.
     */
    public static PrefsHelper getInstance() {
        if (instance == null) {
            instance = new PrefsHelper();
        }
        return instance;
    }


    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("zuiUtils", Context.MODE_PRIVATE);
    }


    /**
     * [Summary] 保存string
     */
    public static void putString(SharedPreferences prefs, String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }


    /**
     * [Summary] 获取指定key对应的保存string
     */
    public static String getString(SharedPreferences prefs, String key) {
        return prefs.getString(key, "");
    }


}
