// Stand-in for the Huawei push SDK (a push service, not had here). getToken() makes the device's
// push token from the package and the device id and delivers it to the app's PushReceiver as a
// broadcast, as the SDK's would.
package com.huawei.hms.support.api.push;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;

import java.math.BigInteger;
import java.security.MessageDigest;

public class HuaweiPush {
    public static final Object PUSH_API = "HuaweiPush.API";

    public static class HuaweiPushApi {
        public static PendingResult<TokenResult> getToken(HuaweiApiClient client) {
            Context context = client.getContext();
            Intent intent = new Intent(PushReceiver.ACTION_TOKEN);
            intent.setPackage(context.getPackageName());
            try {
                String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest((context.getPackageName() + deviceId).getBytes("UTF-8"));
                // A locally computed token; the real SDK receives its token from the push service.
                intent.putExtra("device_token", String.format("%064x", new BigInteger(1, digest)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            intent.putExtra("belongId", "1");
            context.sendBroadcast(intent);
            return new PendingResult<TokenResult>(new TokenResult());
        }
    }
}
