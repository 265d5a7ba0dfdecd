/*
 * Receives callbacks as a subclass of m, and four of its five overrides only log. The a(Context,
 * h) override takes the command from message.a() and the first entry of message.b() as regId. When
 * the command is "register" and message.c() is 0, it signs the account from AppConfig and
 * JsApiConfig and starts PostDeviceInfoThread with regId and the device id.
 */
package com.obvovik.comcap.Receiver;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mipush.sdk.h;
import com.xiaomi.mipush.sdk.i;
import com.xiaomi.mipush.sdk.m;
import com.obvovik.util.Md5Utils;
import com.obvovik.util.DeviceUtils;
import com.obvovik.comcap.config.AppConfig;
import com.obvovik.comcap.net.NetworkTasks.PostDeviceInfoThread;
import com.obvovik.zuijsapi.JsApiConfig;

import java.security.NoSuchAlgorithmException;
import java.util.List;

public class XiaoMiMessageReceiver extends m {
    /**
     * These logging overrides leave the message unused.
     */
    @Override
    public void a(final Context context, final i message) {
        Log.v("XiaoMiMessageReceiver", "收到了透传信息");
    }

    @Override
    public void b(final Context context, final i message) {
        Log.v("XiaoMiMessageReceiver", "收到了通知信息1");
    }

    @Override
    public void c(final Context context, final i message) {
        Log.v("XiaoMiMessageReceiver", "收到了通知信息2");
    }

    @Override
    public void b(final Context context, h message) {
        Log.v("XiaoMiMessageReceiver", "发送命令,返回结果");
    }

    // 处理注册命令的结果，注册成功后把设备信息提交到服务器
    @Override
    public void a(final Context context, final h message) {
        String command = message.a();
        List<String> arguments = message.b();
        String regId = null;
        // A null or empty list leaves regId null, and that null is still passed to the thread on
        // the success branch.
        if (arguments != null && arguments.size() > 0) {
            regId = arguments.get(0);
        }

        String crypt = AppConfig.getInstance().appToken;
        try {
            // A null or empty account returns before signing, so nothing is posted and the command
            // is never checked.
            if(TextUtils.isEmpty(AppConfig.userInfo.account)){
                Log.e("XiaoMiMessageReceiver", "无法获取username值");
                return;
            }
            // Same scheme as the Huawei receiver: the MD5 of account, session password and
            // appToken, sent as "account|signature".
            String signKey = Md5Utils.md5(AppConfig.userInfo.account + JsApiConfig.accountSession.password + crypt);
            String apiKey =  AppConfig.userInfo.account  + "|" + signKey;

            // Any command other than "register" is logged as a failure together with message.d().
            if ("register".equals(command)) {
                if (message.c() == 0) {
                    Log.v("XiaoMiMessageReceiver", "小米推送注册成功,regId:" + regId);
                    String deviceId = DeviceUtils.getDeviceId(context);
                    PostDeviceInfoThread thread = new PostDeviceInfoThread(apiKey, regId, deviceId);
                    thread.start();
                } else {
                    Log.v("XiaoMiMessageReceiver", "小米推送注册失败");
                }

            } else {
                Log.e("XiaoMiMessageReceiver", "小米推送注册失败"+ message.d());
            }
        }
        catch (NoSuchAlgorithmException ex){
            Log.e("XiaoMiMessageReceiver","获取crypt失败");
        }
    }
}
