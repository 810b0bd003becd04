/*
 * Keeps an ongoing status-bar notification showing the time left in a countdown, then replaces it
 * with a finished notification. onStart records the remaining milliseconds and the moment they
 * were measured. onCreate posts a runnable on the handler; it recomputes the remainder from the
 * wall clock and reposts itself each second until the remainder reaches zero. onDestroy stops the
 * loop and removes the notification.
 */
package org.brasazo.stopwatch;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

public class CountDownService extends Service
{
	private StopWatch app;
	private PendingIntent contentIntent;
	private NotificationManager notificationManager;
	private final Handler handler = new Handler();
	/**
	 * A single Notification is mutated and re-sent on every tick. Its id 0 is also used by
	 * CountUpService, so either service replaces the other's notification.
	 */
	private final Notification notification = new Notification();

	private long time;
	private long lastTime;
	private final Runnable countDownNotificationThread = new Runnable()
	{
		public void run()
		{
			try
			{
				long currentTime = System.currentTimeMillis();
				String st;
				notification.icon = R.drawable.stat_sys_timer;
				// Remaining time is time minus the interval since lastTime. For example, time
				// 60000 with lastTime 15000 ms ago gives 45000. Reading the clock keeps the
				// display correct even if ticks arrive late.
				long t = time - (currentTime - lastTime);
				if(t > 0)
				{
					st = StopWatch.timeToString(t, 0);
					notification.flags = Notification.FLAG_ONGOING_EVENT;
					notification.setLatestEventInfo(CountDownService.this, app.appName, st, contentIntent);
					notificationManager.notify(0, notification);
					// Reposting only in this branch is what ends the loop once the countdown
					// reaches zero.
					handler.postDelayed(countDownNotificationThread, 1000);
				}
				else
				{
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CountDownService.this);
					String s = getString(R.string.count_done);
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					notification.tickerText = s;
					// Vibration defaults to on. An empty ringtone string means no sound is set.
					if(sp.getBoolean("vibrate", true))
					{
						notification.defaults = Notification.DEFAULT_VIBRATE;
					}
					String ringtone = sp.getString("ringtone", "");
					if(!"".equals(ringtone))
					{
						notification.sound = Uri.parse(ringtone);
					}
					notification.setLatestEventInfo(CountDownService.this, app.appName, s, contentIntent);
					notificationManager.cancel(0);
					notificationManager.notify(0, notification);
				}
			}
			catch(Exception e)
			{
				// Any failure is logged, and because nothing is reposted here, further updates
				// stop.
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
		handler.post(countDownNotificationThread);
	}

	public void onDestroy()
	{
		// Removing the pending tick before cancelling keeps it from posting the notification again
		// after it is cleared.
		handler.removeCallbacks(countDownNotificationThread);
		notificationManager.cancel(0);
		super.onDestroy();
	}

	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		// A null intent keeps the previous values. A missing lastTime counts from now.
		if(intent != null)
		{
			time = intent.getLongExtra("time", 0);
			lastTime = intent.getLongExtra("lastTime", System.currentTimeMillis());
		}
	}

}
