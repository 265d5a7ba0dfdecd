/*
 * Bridge configuration kept in one lazily created instance, plus a static account session shared
 * by all callers. The homepage is not held in a field: each get or set goes through PrefsHelper's
 * preferences under the "homepage" key. The other fields keep their defaults unless assigned.
 */
package com.obvovik.zuijsapi;

import android.content.Context;

import com.obvovik.util.PrefsHelper;

/**
 * JS桥的配置：签名用的appKey、当前账号、首页地址和服务器地址
 */
public class JsApiConfig {
    private static JsApiConfig instance = null;

    public static AccountSession accountSession = null;

    public String appKey = "YOUR_JSAPI_APP_KEY";

    /**
     * 服务器页面的前缀
     */
    public String loadPrefix = "";
    /**
     * 后退时不再返回的页面的前缀
     */
    public String closeOnBackPrefix = "";
    /**
     * web app最新版本的地址
     */
    public String webAppVersionUrl = "";
    /**
     * web app压缩包的地址
     */
    public String webAppDownloadUrl = "";

    /**
     * Creates the object on the first call; later calls return that same object until the static
     * field is cleared.
     */
    public static JsApiConfig getInstance() {
        if (instance == null) {
            instance = new JsApiConfig();
        }
        return instance;
    }

    /**
     * Nothing is cached here, so each call reads the stored value again.
     */
    public String getHomepage(Context context) {
        return PrefsHelper.getString(PrefsHelper.getPrefs(context), "homepage");
    }

    public void setHomepage(Context context, String homepage) {
        PrefsHelper.putString(PrefsHelper.getPrefs(context), "homepage", homepage);
    }
}
