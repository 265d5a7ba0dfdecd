/*
 * Holds app-wide state in static fields (current user, settings, main activity) and a lazily
 * created singleton of server endpoints. Each endpoint is serverUrl plus a path, and it is joined
 * when the class or the singleton is first created, so later changes to serverUrl do not reach the
 * endpoints. syncBridgeSettings copies the xytapplication screen values held at call time, and the
 * server prefixes, into the JS bridge's AppState and JsApiConfig.
 */
package com.obvovik.comcap.config;

import android.app.Activity;

import com.obvovik.comcap.model.AppSettings;
import com.obvovik.comcap.model.UserInfo;
import com.obvovik.comcap.xytapplication;
import com.obvovik.zuijsapi.AppState;
import com.obvovik.zuijsapi.JsApiConfig;

/**
 * 应用配置。服务器的地址都由serverUrl得出，serverUrl取系统属性comcap.server，默认是本机的服务器。
 */
public class AppConfig {
    private static AppConfig instance = null;

    public static UserInfo userInfo = null;
    public static AppSettings settings = null;
    public static Activity mainActivity = null;

    public static String serverUrl = System.getProperty("comcap.server", "http://localhost:8808/");
    /**
     * Static fields are initialized in source order, so this line must stay below serverUrl or it
     * would join onto null.
     */
    public static String addFriendUrl = serverUrl + "contact/search";

    public String appId = "comcap";
    public String appToken = "YOUR_APP_TOKEN";

    public String indexPath = serverUrl + "index";
    public String checkPath = serverUrl + "check";
    public String registerPath = serverUrl + "register";
    public String passportLoginUrl = serverUrl + "passport";
    public String apkVersionUrl = serverUrl + "apk/version";
    public String apkDownloadUrl = serverUrl + "apk/download";
    public String accountLoginDetailUrl = serverUrl + "account/login";
    public String thirdPartyLoginUrl = serverUrl + "account/thirdparty";
    public String accountRegisterUrl = serverUrl + "account/register";
    public String messageIndexUrl = serverUrl + "message/index";
    public String devicePushRegisterUrl = serverUrl + "device/register";
    public String taskNumUrl = serverUrl + "message/tasknum";

    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * 把屏幕参数和JS桥用到的服务器地址交给JS桥
     */
    public void syncBridgeSettings() {
        // Screen metrics are copied by value, so the bridge only sees later changes if this method
        // is called again.
        AppState.density = xytapplication.densityScale;
        AppState.heightScale = xytapplication.heightScale;
        AppState.screenWidth = xytapplication.screenWidth;

        JsApiConfig bridgeConfig = JsApiConfig.getInstance();
        bridgeConfig.loadPrefix = serverUrl;
        bridgeConfig.closeOnBackPrefix = passportLoginUrl;
        bridgeConfig.webAppVersionUrl = serverUrl + "webapp/version";
        bridgeConfig.webAppDownloadUrl = serverUrl + "webapp/download";
    }
}
