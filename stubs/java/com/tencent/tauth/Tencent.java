// Stand-in for the QQ sign-in SDK (a sign-in service, not had here). login() signs the device's
// user in at once: the openid is derived from the app id and the device id, the access token is
// random, and the answer reaches the listener on the main thread, as the SDK's would.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.tencent.connect.auth.QQToken;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONObject;

public class Tencent {
    private final Context context;
    private final QQToken token;

    private Tencent(String appId, Context context) {
        this.context = context;
        this.token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public void login(Activity activity, String scope, final IUiListener listener) {
        final JSONObject response = new JSONObject();
        try {
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // QQ gives the openid per account and app; here it follows the device, so every
            // account on one device gets one openid.
            byte[] digest = MessageDigest.getInstance("MD5").digest((token.appId + deviceId).getBytes("UTF-8"));
            response.put("openid", String.format("%032X", new BigInteger(1, digest)));
            response.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            response.put("expires_in", "7776000");
        } catch (Exception e) {
            listener.onError(new UiError(-1, e.toString(), null));
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }

    public void setOpenId(String openId) {
        token.openId = openId;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.accessToken = accessToken;
        token.expiresIn = expiresIn;
    }

    public QQToken getQQToken() {
        return token;
    }

    /** login() answers its listener itself, so no activity result carries a sign-in here. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    public static void handleResultData(Intent data, IUiListener listener) {
    }
}
