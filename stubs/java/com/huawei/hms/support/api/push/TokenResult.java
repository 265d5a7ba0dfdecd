// Stand-in for the Huawei push SDK (a push service, not had here): the answer to a token request;
// the token itself reaches the app's PushReceiver.
package com.huawei.hms.support.api.push;

public class TokenResult {
}
