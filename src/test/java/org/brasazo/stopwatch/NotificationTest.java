/*
 * Robolectric tests of the notifications that CountUpService and CountDownService post, of the
 * setting that turns them off, and of shaking the device to start. Main only requests the
 * services, so each test builds the service by hand from the recorded intent or from its own.
 * Idling the main looper then runs the ticks that produce the notification. Sensor events are sent
 * straight to the registered listeners, which also shows when Main registers and unregisters them.
 */
package org.brasazo.stopwatch;

import static org.brasazo.stopwatch.MainTest.setPref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The running-time notifications, the count-done notification and shake to start. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app
			.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void ongoingNotificationWhileCountingUp() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Button start = main.findViewById(R.id.button1);
		start.performClick();
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(CountUpService.class.getName(), intent.getComponent().getClassName());
		// The service is built by hand from the intent Main sent, because Robolectric only records
		// the start.
		ServiceController<CountUpService> service = Robolectric.buildService(CountUpService.class, intent)
				.create().startCommand(0, 1);
		// the tick that onCreate posts runs here before the intent's extras arrive; the next one
		// shows the run
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Notification n = shadowOf(notifications).getAllNotifications().get(0);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(R.drawable.stat_sys_stopwatch, n.icon);
		assertEquals("Stopwatch", shadowOf(n).getContentTitle().toString());
		// The text shows the running time to whole seconds.
		assertEquals("00:00:00", shadowOf(n).getContentText().toString());

		start.performClick();
		assertEquals(CountUpService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void countDoneNotificationAtZero() {
		setPref("ringtone", "content://media/internal/audio/media/7");
		// The one-second countdown is set as begun two seconds ago, so it is already due when the
		// service starts.
		Intent intent = new Intent(app, CountDownService.class).putExtra("time", 1000L)
				.putExtra("lastTime", System.currentTimeMillis() - 2000);
		Robolectric.buildService(CountDownService.class, intent).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Count done", n.tickerText.toString());
		assertEquals(R.drawable.stat_sys_timer, n.icon);
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// The alert vibrates with the default pattern and plays the ringtone stored in the
		// preferences.
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);
		assertEquals(Uri.parse("content://media/internal/audio/media/7"), n.sound);
	}

	@Test
	public void noNotificationWhenTheSettingIsOff() {
		setPref("notification", false);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		((Button) main.findViewById(R.id.button1)).performClick();
		// With the notification setting off, starting the stopwatch starts no service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void aShakeStartsAndAStoppedStopwatchListensAgain() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowSensors.addSensor(accelerometer);
		// Every media source gets a duration of 200, so the shadow MediaPlayer can prepare any
		// sound the app plays.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Button start = main.findViewById(R.id.button1);

		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 3, 4, 9 }).build());
		// The first reading does not start the stopwatch, while the next one, with a larger x
		// value, does.
		assertEquals("Start", start.getText().toString());
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 30, 4, 9 }).build());
		assertEquals("Stop", start.getText().toString());
		// Starting removes the sensor listener and a stop registers it again, so a shake can only
		// start the stopwatch.
		assertTrue(shadowSensors.getListeners().isEmpty());
		start.performClick();
		assertEquals(1, shadowSensors.getListeners().size());
	}
}
