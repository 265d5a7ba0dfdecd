// Stand-in for the Xiaomi push SDK (a push service, not had here): the base of the app's push
// receiver. A command result broadcast reaches a(Context, h) for "register" and b(Context, h) for
// every command; the message callbacks a/b/c(Context, i) are the SDK's hooks for pushed messages.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class m extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
            return;
        }
        h message = new h(intent.getStringExtra("command"), intent.getStringArrayListExtra("arguments"),
                intent.getLongExtra("resultCode", -1), intent.getStringExtra("reason"));
        if ("register".equals(message.a())) {
            a(context, message);
        }
        b(context, message);
    }

    public void a(Context context, i message) {
    }

    public void b(Context context, i message) {
    }

    public void c(Context context, i message) {
    }

    public void a(Context context, h message) {
    }

    public void b(Context context, h message) {
    }
}
