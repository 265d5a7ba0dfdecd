/*
 * resolve goes to the local variant; resolveRemoteUrl joins relative paths onto
 * AppConfig.serverUrl.
 */
package com.obvovik.util;

import android.content.Context;

import com.obvovik.comcap.config.AppConfig;

/**
 * 把页面地址变成可加载的地址：带协议的地址不变；相对地址在本地模式下是已安装web app中的文件，
 * 在远程模式下是服务器上的页面。
 */
public class HomepageResolver {

    public static String resolve(String url, Context context) {
        return resolveLocalUrl(url, context);
    }

    public static String resolveLocalUrl(String url, Context context) {
        if (isAbsolute(url)) {
            return url;
        }
        return StoragePaths.getInstance(context).getHtmlUrl(url);
    }

    public static String resolveRemoteUrl(String url) {
        if (isAbsolute(url)) {
            return url;
        }
        return AppConfig.serverUrl + url;
    }

    private static boolean isAbsolute(String url) {
        // Any scheme prefix counts as absolute, for example http:, file: or javascript:. A null
        // url is treated as relative.
        return url != null && url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*");
    }
}
