/*
 * Shows an ongoing notification with the stopwatch's running total, refreshed each second from the
 * wall clock until the service is destroyed. onStart stores the elapsed milliseconds and the
 * moment they were measured. The runnable posted in onCreate adds the time since then and reposts
 * itself.
 */
package org.brasazo.stopwatch;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class CountUpService extends Service
{
	private StopWatch app;
	private PendingIntent contentIntent;
	private NotificationManager notificationManager;

	private final Handler handler = new Handler();

	private final Notification notification = new Notification();

	private long time;
	private long lastTime;
	private final Runnable countUpNotificationThread = new Runnable()
	{
		public void run()
		{
			try
			{
				long currentTime = System.currentTimeMillis();
				// The total is time plus the interval since lastTime. For example, time 5000 with
				// lastTime 2000 ms ago shows 7000.
				String st = StopWatch.timeToString(time + (currentTime - lastTime), 0);
				notification.icon = R.drawable.stat_sys_stopwatch;
				notification.flags = Notification.FLAG_ONGOING_EVENT;
				notification.setLatestEventInfo(CountUpService.this, app.appName, st, contentIntent);
				notificationManager.notify(0, notification);
				// There is no stop condition; the loop runs until onDestroy removes the pending
				// callback or an exception skips this repost.
				handler.postDelayed(countUpNotificationThread, 1000);
			}
			catch(Exception e)
			{
				Log.e("StopWatch", e.getLocalizedMessage());
			}
		}
	};

	public IBinder onBind(Intent intent)
	{
		return null;
	}

	public void onCreate()
	{
		super.onCreate();
		app = (StopWatch)getApplication();
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(this, Main.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		handler.post(countUpNotificationThread);
	}

	public void onDestroy()
	{
		// Removing the pending tick before cancelling keeps it from posting the notification again
		// after it is cleared.
		handler.removeCallbacks(countUpNotificationThread);
		notificationManager.cancel(0);
		super.onDestroy();
	}

	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		if(intent != null)
		{
			time = intent.getLongExtra("time", 0);
			lastTime = intent.getLongExtra("lastTime", System.currentTimeMillis());
		}
	}

}
