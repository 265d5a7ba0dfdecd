/*
 * Checks push registration and the daily reminder. Each start registers a push token with the
 * backend under the phone maker from Build.MANUFACTURER, which the tests set and an @After method
 * restores. A Huawei click broadcast cancels the notification it names. The reminder job is
 * scheduled at launch and is run directly under a default time zone set so local time reads half
 * past a chosen hour. It posts at 21:30 but not at 20:30, and only when the stored last-use time
 * is old enough.
 */
package com.obvovik.comcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obvovik.comcap.Service.DayTipJobService;
import com.obvovik.comcap.View.MainActivity;

import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class PushAndReminderTest extends AppTestCase {
    private static final String REMINDER = "来记录一下今天的工作情况吧！";
    private static final long HOUR = 3600000L;
    /**
     * Read when JUnit creates the instance for a test, before that test changes it.
     */
    private final String maker = Build.MANUFACTURER;

    @After
    public void restoreMaker() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static List<Notification> notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Runs the reminder job with the default time zone chosen so that it is half past the hour. */
    private static void runJobAt(int hour) {
        TimeZone saved = TimeZone.getDefault();
        // The offset is how far local time must be ahead of UTC for now to read hour:30. For
        // example, at 05:10 UTC with hour 21 it is 16h20m, which exceeds 12 hours and becomes
        // -7h40m, giving 21:30 of the previous day. floorMod keeps the first value non-negative,
        // and the shift keeps the offset within plus or minus 12 hours. Half past leaves margin
        // for time passing before the job runs.
        long offset = Math.floorMod(hour * HOUR + HOUR / 2 - System.currentTimeMillis(), 24 * HOUR);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 12 * HOUR ? offset - 24 * HOUR : offset), "test"));
        try {
            // The job is started directly with null parameters, and the saved zone is restored
            // even if it throws.
            Robolectric.setupService(DayTipJobService.class).onStartJob(null);
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    private void registeredOn(final String maker) throws Exception {
        waitFor("the push token of the " + maker + " phone", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the token registration and the device maker must appear in the backend log;
                // each check is a substring match.
                return backend.logged("/device/register ok zhangsan token=") && backend.logged(" device=" + maker);
            }
        });
    }

    /** Signs in on a phone of this maker, then starts the app again with the saved session. */
    private void signInAndRestartOn(String maker) throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        signIn();
        registeredOn(maker);
        // Clearing the log makes the second registeredOn prove that the restart itself registered
        // again.
        backend.log.clear();
        newProcess();
        launch();
        registeredOn(maker);
    }

    @Test
    public void xiaomiPhoneRegistersItsPushIdAtEachStart() throws Exception {
        signInAndRestartOn("Xiaomi");
    }

    @Test
    public void huaweiPhoneRegistersItsTokenAtEachStartAndAnOpenedNotificationIsCancelled() throws Exception {
        signInAndRestartOn("Huawei");
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        manager.notify(7, new Notification.Builder(app()).setSmallIcon(R.mipmap.logo_48x48).setContentText("推送").build());
        // The click broadcast names notification 7, and after idle that notification has been
        // cancelled.
        app().sendBroadcast(new Intent("com.huawei.android.push.intent.CLICK").setPackage(app().getPackageName())
                .putExtra("event", "NOTIFICATION_OPENED").putExtra("pushNotifyId", 7));
        idle(100);
        assertNull(shadowOf(manager).getNotification(7));
    }

    @Test
    public void theDailyJobIsScheduledAndPostsTheReminderOnceAnEvening() throws Exception {
        launch();
        // Launch leaves exactly one pending job, for DayTipJobService, repeating every 15 minutes.
        List<JobInfo> jobs = app().getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(DayTipJobService.class.getName(), jobs.get(0).getService().getClassName());
        assertEquals(15 * 60 * 1000, jobs.get(0).getIntervalMillis());

        long before = System.currentTimeMillis() / 1000;
        // Two runs at 21:30 post only once. The first stores lastusetime in seconds, between
        // before and now, and the second run finds that time too recent.
        runJobAt(21);
        runJobAt(21);
        assertEquals(1, notifications().size());
        Notification reminder = notifications().get(0);
        assertEquals(REMINDER, shadowOf(reminder).getContentText());
        assertTrue((reminder.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
        long last = app().getSharedPreferences("appinfo", 0).getLong("lastusetime", -1);
        assertTrue(last >= before && last <= System.currentTimeMillis() / 1000);
    }

    @Test
    public void theDayTipBroadcastPostsTheReminder() throws Exception {
        // Sent straight to the app's package with no time zone set, the broadcast posts the same
        // reminder text.
        app().sendBroadcast(new Intent("DAYTIP_TIMER").setPackage(app().getPackageName()));
        idle(100);
        assertEquals(REMINDER, shadowOf(notifications().get(0)).getContentText());
    }

    @Test
    public void theReminderWaitsForNineOClockAndTenHoursSinceTheLastOne() throws Exception {
        // 20:30 is too early. At 21:30, a last use nine hours back still blocks the reminder and
        // eleven hours back lets it through, so the limit lies between those two.
        runJobAt(20);
        assertTrue(notifications().isEmpty());
        long now = System.currentTimeMillis() / 1000;
        app().getSharedPreferences("appinfo", 0).edit().putLong("lastusetime", now - 9 * 3600).commit();
        runJobAt(21);
        assertTrue(notifications().isEmpty());
        app().getSharedPreferences("appinfo", 0).edit().putLong("lastusetime", now - 11 * 3600).commit();
        runJobAt(21);
        assertEquals(1, notifications().size());
    }
}
