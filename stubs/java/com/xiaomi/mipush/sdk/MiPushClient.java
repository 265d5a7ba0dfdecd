// Stand-in for the Xiaomi push SDK (a push service, not had here). registerPush() registers the
// device at once: the registration id is derived from the app id, the package and the device id,
// and the result goes to the app's push receiver as a broadcast, as the SDK's would.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;

public class MiPushClient {
    /**
     * appKey is ignored here; the SDK uses it with appId to register with its servers.
     */
    public static void registerPush(Context context, String appId, String appKey) {
        Intent intent = new Intent(m.ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra("command", "register");
        ArrayList<String> arguments = new ArrayList<String>();
        try {
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((appId + context.getPackageName() + deviceId).getBytes("UTF-8"));
            arguments.add(Base64.encodeToString(digest, Base64.NO_WRAP));
            intent.putExtra("resultCode", 0L);
        } catch (Exception e) {
            intent.putExtra("resultCode", 70000001L);
            intent.putExtra("reason", e.toString());
        }
        intent.putStringArrayListExtra("arguments", arguments);
        context.sendBroadcast(intent);
    }
}
