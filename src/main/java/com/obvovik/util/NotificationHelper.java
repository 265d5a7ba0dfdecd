/*
 * Posts status bar notifications whose id comes from the part of the title before its first colon,
 * so related messages replace one another. showNotification derives that id and bumps a repeat
 * count kept in the shared static notifyCounts list. From the second time on, the text is prefixed
 * with that count. The notification is built by reflection on old platforms or with
 * NotificationCompat otherwise, then handed to notifyWithLights. That method adds the LED, sound,
 * vibration and a brief screen wake by local hour, then posts under the same id.
 */
package com.obvovik.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

/**
 * 通知助手,用来显示系统通知条信息
 */
public class NotificationHelper {

    /**
     * id=通知的id<br>
     * nums=通知的数量<br>
     */
    public static List<Map<String, String>> notifyCounts = new ArrayList<Map<String, String>>();

    public static void showNotification(Context context,
                                        NotificationManager notificationManager, String title,
                                        String message, int iconSmall, int iconLarge, String activityName) {
        String packageName = context.getApplicationContext().getPackageName();
        Intent notifyIntent = new Intent();
        ComponentName componentName = new ComponentName(packageName,
                activityName);
        notifyIntent.setComponent(componentName);
        notifyIntent.setAction(Intent.ACTION_MAIN);
        notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notifyIntent.putExtra("message", message);
        // SINGLE_TOP lets an activity already on top receive this intent and its message extra
        // instead of starting a new copy.
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // 第二个参数显示在状态栏
        Notification notification = new Notification(iconSmall, message,
                System.currentTimeMillis());
        // 设置大图标
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                iconLarge);
        notification.largeIcon = bitmap;

        // 确定通知的id
        int notifyId = getNotificationId(title);
        boolean existed = false;
        // 默认第一次出现
        int notifyCount = 1;

        // Counts are stored as strings under the keys id and nums. Titles "Alice: hi" then "Alice:
        // bye" share the id of "Alice". The second call finds nums 1 and stores 2, and its message
        // m is shown as "[2]m".
        for (Map<String, String> countEntry : notifyCounts) {
            if (countEntry.get("id").toString().equals(String.valueOf(notifyId))) {
                notifyCount = Integer.parseInt(countEntry.get("nums").toString()) + 1;
                countEntry.put("nums", String.valueOf(notifyCount));
                existed = true;
                break;
            }
        }

        // A first sighting adds an entry with nums 1. Entries are never removed in this class, so
        // a count keeps rising for the life of the process.
        if (!existed) {
            Map<String, String> countEntry = new HashMap<String, String>();
            countEntry.put("id", String.valueOf(notifyId));
            countEntry.put("nums", String.valueOf(notifyCount));
            notifyCounts.add(countEntry);
        }

        // 通知显示的内容,重复通知时带上数量
        String content = message;
        if (notifyCount > 1) {
            content = "[" + notifyCount + "]" + message;
        }

        // 根据sdk版本的不同采取不同的通知提示方式
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // The notification id doubles as the request code, so each id keeps its own
            // PendingIntent and FLAG_UPDATE_CURRENT refreshes its extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId,
                    notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                // setLatestEventInfo is looked up by reflection. If that fails, the error is only
                // logged and the notification is still posted without its title and text.
                Method method = notification.getClass().getDeclaredMethod(
                        "setLatestEventInfo",
                        new Class[]{Context.class, CharSequence.class,
                                CharSequence.class, PendingIntent.class});
                method.invoke(notification, context, title, content,
                        pendingIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            notifyWithLights(context, notificationManager, notification, notifyId);
        } else {
            // sdk >= 16 (4.1)
            Intent builderIntent = new Intent();
            builderIntent.setComponent(componentName);
            builderIntent.setAction(Intent.ACTION_MAIN);
            builderIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            builderIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builderIntent.putExtra("message", message);
            // The notification id is the request code, so each notification keeps its own
            // PendingIntent and message extra; a repeat of one title updates its own.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId,
                    builderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    context);
            builder.setContentIntent(pendingIntent);
            builder.setSmallIcon(iconSmall);
            // 设置大图标
            bitmap = BitmapFactory.decodeResource(context.getResources(),
                    iconLarge);
            builder.setLargeIcon(bitmap);
            builder.setWhen(System.currentTimeMillis());
            // notifyWithLights later adds FLAG_AUTO_CANCEL anyway, so a tap still dismisses the
            // notification.
            builder.setAutoCancel(false);
            builder.setContentTitle(title);
            builder.setContentText(content);
            Notification n = builder.getNotification();
            notifyWithLights(context, notificationManager, n, notifyId);
        }

    }

    private static void notifyWithLights(Context context,
                                         NotificationManager notificationManager, Notification notification,
                                         int notifyId) {
        // 配置灯光信息
        notification.ledARGB = Color.GREEN;
        // The LED blinks green, 300 ms on and 1000 ms off.
        notification.ledOnMS = 300;
        notification.ledOffMS = 1000;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        // 点击后自动取消
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        Calendar current = Calendar.getInstance();
        current.setTime(new Date());
        int hour = current.get(Calendar.HOUR_OF_DAY);

        // 是否提示音
        boolean hasSound = false;
        // 是否提示唤醒
        boolean hasWakeUp = false;

        // HOUR_OF_DAY runs 0 to 23, so the test holds from 06:00 to 23:59. Between midnight and
        // 06:00 no sound, vibration or wake is added.
        if (hour >= 6 && hour <= 24) {
            // 提示音
            hasSound = true;
            // 唤醒
            String packageName = context.getApplicationContext()
                    .getPackageName();
            PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken. Releasing it at
            // once leaves the normal screen timeout to turn it off again.
            PowerManager.WakeLock wakeLock = pm.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    packageName);
            {
                // 点亮背光
                wakeLock.acquire();
                // 熄灭
                wakeLock.release();
                hasWakeUp = true;
            }
        }

        if (hasSound && hasWakeUp) {
            // FLAG_ONGOING_EVENT keeps the notification from being swiped away, while the
            // FLAG_AUTO_CANCEL set above still clears it on tap.
            notification.flags |= Notification.FLAG_ONGOING_EVENT
                    | Notification.FLAG_SHOW_LIGHTS;
            notification.defaults = Notification.DEFAULT_VIBRATE
                    | Notification.DEFAULT_SOUND;
        } else if (hasSound) {
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.defaults = Notification.DEFAULT_SOUND;
        } else if (hasWakeUp) {
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.defaults = Notification.DEFAULT_VIBRATE;
        }
        // 显示一条通知
        notificationManager.notify(notifyId, notification);
    }

    /**
     * Returns 0 for null or empty text. Otherwise only the text before the first colon is hashed,
     * when that colon is past index 0, so "Bob:hello" hashes "Bob" and ":x" hashes all of ":x".
     * The 32-bit Adler-32 value is cast to int, and a negative result is made positive.
     */
    public static int getNotificationId(String source) {
        int notifyId = 0;
        Adler32 adler = new Adler32();
        if (!TextUtils.isEmpty(source)) {
            int position = source.indexOf(":");
            if (position > 0) {
                source = source.substring(0, position);
            }
            adler.update(source.getBytes());
            notifyId = (int) adler.getValue();
            if (notifyId < 0) {
                notifyId = Math.abs(notifyId);
            }
        }

        return notifyId;
    }
}
