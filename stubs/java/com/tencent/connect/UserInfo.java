// Stand-in for the QQ sign-in SDK's user-info call (a sign-in service, not had here): answers the
// signed-in user's nickname, made from the openid, on the main thread.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        if (token.openId == null || token.accessToken == null) {
            listener.onError(new UiError(100030, "not signed in", null));
            return;
        }
        // Only the nickname is set; the SDK's real answer carries more profile fields.
        final JSONObject response = new JSONObject();
        try {
            response.put("nickname", "QQ用户" + token.openId.substring(0, 6));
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
}
