/*
 * Shows a reminder notification asking the user to record today's work when a broadcast with the
 * action "DAYTIP_TIMER" arrives.
 */
package com.obvovik.comcap.Receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvovik.util.NotificationHelper;
import com.obvovik.comcap.R;

public class DayTipReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action does nothing.
        if (intent.getAction().equals("DAYTIP_TIMER")) {
            NotificationManager manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // The arguments are title, message text, a small and a large mipmap icon, and
            // MainActivity's full class name passed as a string.
            NotificationHelper.showNotification(context, manager, "咔咔执行力", "来记录一下今天的工作情况吧！", R.mipmap.logo_48x48, R.mipmap.logo_120x120,"com.obvovik.comcap.View.MainActivity");

        }
    }
}
