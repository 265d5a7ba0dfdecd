/*
 * Posts a daily reminder to record the day's work from a scheduled job. A run during the 21:00
 * hour shows a notification that opens MainActivity when the stored last-use time is missing or
 * more than ten hours old. It then stamps the current time, so later runs that evening stay
 * silent. All work is done synchronously inside onStartJob.
 */
package com.obvovik.comcap.Service;

import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obvovik.util.NotificationHelper;
import com.obvovik.util.TimeUtil;
import com.obvovik.comcap.R;

import java.util.Calendar;
import java.util.Date;

public class DayTipJobService extends JobService {
	SharedPreferences prefs;

	//每天提醒记录工作情况的定时任务
	public DayTipJobService() {
	}

	@Override public boolean onStartJob(JobParameters jobParameters) {
		try
		{
			prefs = getSharedPreferences("appinfo", Context.MODE_PRIVATE);
			//lastusetime以秒为单位保存
			long lasttime=prefs.getLong("lastusetime",-1);
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			int hour	=cal.get(Calendar.HOUR_OF_DAY);
			// lastusetime is kept in seconds, so it is scaled to milliseconds before subtracting;
			// the threshold 1000*60*60*10 is 36,000,000 ms, which is ten hours.
			long delayed=System.currentTimeMillis()-lasttime*1000;
			if((delayed > 1000*60*60*10 && hour==21) || (lasttime == -1 && hour ==21)){
				//10个小时 && 21:00通知用户去记录今天的工作情况
				NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationHelper.showNotification(this,notifyManager,
						"咔咔执行力",
						"来记录一下今天的工作情况吧！",
						R.mipmap.logo_48x48,R.mipmap.logo_120x120,
						"com.obvovik.comcap.View.MainActivity");
				SharedPreferences.Editor edit = prefs.edit();
				edit.putLong("lastusetime", (TimeUtil.getCurrentSeconds()));
				edit.commit();
			}

		}
		catch (Exception ex){
			Log.e("comcap","Exception in DayTipJobService onStartJob");
		}

		//任务已同步执行完毕
		return false;
	}

	@Override public boolean onStopJob(JobParameters jobParameters) {
		//返回true表示该任务需要重新调度
		Log.d("comcap","DayTipJobService onStopJob");

		return true;
	}

}
