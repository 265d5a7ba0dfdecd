/*
 * Handles callbacks from the Huawei push SDK. When a push token arrives, it signs the current
 * account and starts PostDeviceInfoThread to send the token and the device id to the server.
 * onToken reads the account and password from static AppConfig and JsApiConfig state, so that
 * state must be filled before the token arrives for the signature to belong to that user. Opening
 * a notification or pressing its button cancels it by the id carried in the extras. The remaining
 * callbacks only log.
 */
package com.obvovik.comcap.Receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;
import com.obvovik.util.DeviceUtils;
import com.obvovik.util.Md5Utils;
import com.obvovik.comcap.config.AppConfig;
import com.obvovik.comcap.net.NetworkTasks.PostDeviceInfoThread;
import com.obvovik.zuijsapi.JsApiConfig;

import java.security.NoSuchAlgorithmException;

public class HuaweiPushRevicer extends PushReceiver {
    @Override
    public void onToken(Context context, String token, Bundle extras) {
        // belongId is only logged. The first log line goes through String.valueOf, so a null token
        // prints as "null".
        String belongId = extras.getString("belongId");
        Log.i("HuaweiPushRevicer",String.valueOf(token));
        Log.v("HuaweiPushRevicer","belongId is:" + belongId + " Token is:" + token);
        try{
            String crypt = AppConfig.getInstance().appToken;
            // The signature is the MD5 of account + password hash + appToken. The server gets
            // "account|signature" along with the push token and device id.
            String signKey = Md5Utils.md5(AppConfig.userInfo.account + JsApiConfig.accountSession.password + crypt);
            String apiKey =  AppConfig.userInfo.account  + "|" + signKey;

            // The signature is built before this check, so a null token still reads the account
            // data but posts nothing. thread.start() returns at once and the post runs on the
            // thread's own thread.
            if(token != null){
                String deviceId = DeviceUtils.getDeviceId(context);
                PostDeviceInfoThread thread = new PostDeviceInfoThread(apiKey,token,deviceId);
                thread.start();
            }else{
                Log.i("HuaweiPushRevicer","获取token失败");
            }
        }
        catch (NoSuchAlgorithmException ex){
            Log.e("HuaweiPushRevicer","获取crypt失败");
        }
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msgBytes, Bundle bundle) {
        // The pass-through bytes are decoded as UTF-8 for the log only, and a decode failure is
        // logged rather than thrown.
        try {
            Log.v("HuaweiPushRevicer","Receive a push pass message with the message:" + new String(msgBytes, "UTF-8"));
        } catch (Exception e) {
            Log.e("HuaweiPushRevicer","Receive a push pass message with the message:" + e.getMessage());
        }

        // The payload has no other use here, and false is returned in every case.
        return false;
    }

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        // notifyId stays 0 for other events. A value of 0 also means the extras held no id, so
        // cancel is skipped in both cases.
        int notifyId = 0;
        Intent intent = new Intent();
        intent.setAction("action.updateUI");

        if (PushReceiver.Event.NOTIFICATION_OPENED.equals(event) || PushReceiver.Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            notifyId = extras.getInt("pushNotifyId", 0);
            if (0 != notifyId) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);// 取消通知消息
                manager.cancel(notifyId);
            }
        }
        Log.v("HuaweiPushRevicer","Received event,notifyId:" + notifyId + " msg:" + extras.getString("pushMsg"));
        // The parent's onEvent still runs after the local handling, for every event type.
        super.onEvent(context, event, extras);
	}

    @Override
    public void onPushState(Context context, boolean pushState) {
        Log.v("HuaweiPushRevicer","The Push connection status is:" + pushState);
    }
}
