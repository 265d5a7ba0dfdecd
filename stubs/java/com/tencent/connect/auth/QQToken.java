// Stand-in for the QQ sign-in SDK (a sign-in service, not had here): the signed-in user's token.
package com.tencent.connect.auth;

public class QQToken {
    public String appId;
    public String openId;
    public String accessToken;
    public String expiresIn;

    public QQToken(String appId) {
        this.appId = appId;
    }
}
