/*
 * Classifies the active connection into a small code and maps those codes to display names. The
 * codes are 0 for none, 1 for Wi-Fi, 2 to 4 for mobile generations, and -1 otherwise.
 */
package com.obvovik.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class NetworkUtils {

    /**
     * 网络类型名称类
     */
    public final static class NetworkTypeNames {

        /**
         * Turns a code from getNetworkType into a name, so 3 becomes WWAN_3G and 0 becomes NONET.
         */
        public static String getNetworkName(int networkType) {
            // Any code outside 0 to 4, including -1, keeps this default name.
            String networkName = "UNKOWN";

            switch (networkType) {
                case 0: // 未连接网络
                    networkName = "NONET";
                    break;
                case 1: // wifi
                    networkName = "WIFI";
                    break;
                case 2: // 2G
                    networkName = "WWAN_2G";
                    break;
                case 3: // 3G
                    networkName = "WWAN_3G";
                    break;
                case 4: // 4G
                    networkName = "WWAN_4G";
                    break;
            }

            return networkName;
        }
    }

    /**
     * 当前网络类型: 0=未连接网络, 1=wifi, 2=2G, 3=3G, 4=4G, -1=其他
     */
    public static int getNetworkType(Context context) {
        int curNetworkType;

        ConnectivityManager conManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo curNetworkInfo = conManager.getActiveNetworkInfo();

        // A null active network means nothing is connected, which gives 0.
        if (curNetworkInfo == null) {
            curNetworkType = 0;
        } else {
            switch (curNetworkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    // Only the listed subtypes get a generation. Mobile subtypes not named here,
                    // such as HSPA, HSUPA or 1xRTT, break out and end as -1, as do network types
                    // other than mobile and Wi-Fi.
                    switch (curNetworkInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            return 2;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            return 3;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            return 4;
                    }
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    return 1;
            }
            // 其他网络类型
            curNetworkType = -1;
        }
        return curNetworkType;
    }

    public static WifiManager.WifiLock wifiLock = null;

}
