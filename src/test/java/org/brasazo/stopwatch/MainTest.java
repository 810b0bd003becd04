/*
 * Robolectric tests of the count-up screen: start and stop, display accuracy, volume keys, laps,
 * reset, and a run that continues across activity instances. The static helpers are shared with
 * the other test classes. digits reads the nine display digits, run lets time pass, cell reads a
 * lap table cell, setPref writes settings before an activity reads them, and click and item drive
 * the latest dialog. Timing checks use lower bounds or sums, because the real elapsed time varies.
 */
package org.brasazo.stopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The count-up screen, started as Android starts the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * Display digit view IDs in reading order, hh mm ss mmm, so digits always returns a
	 * nine-character string.
	 */
	static final int[] DIGITS = { R.id.hour1, R.id.hour2, R.id.min1, R.id.min2, R.id.sec1, R.id.sec2,
			R.id.msec1, R.id.msec2, R.id.msec3 };

	static String digits(Main main) {
		StringBuilder sb = new StringBuilder();
		for (int id : DIGITS) {
			sb.append(((TextView) main.findViewById(id)).getText());
		}
		return sb.toString();
	}

	/** Lets ms pass, on the clock the app reads and on the main looper's. */
	static void run(long ms) {
		try {
			// Both steps are needed: without the sleep the displayed time would not advance, and
			// without idleFor no posted tick would run to redraw it.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Rethrowing as AssertionError spares callers a throws clause, and an interrupt fails
			// the test.
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static String cell(TableLayout table, int row, int id) {
		// In Main's table row 0 is the newest lap.
		return ((TextView) table.getChildAt(row).findViewById(id)).getText().toString();
	}

	static void setPref(String key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// Booleans and integers keep their types; any other value is cast to String.
		if (value instanceof Boolean) {
			e.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			e.putInt(key, (Integer) value);
		} else {
			e.putString(key, (String) value);
		}
		// commit writes synchronously, so an activity built straight afterwards reads the new
		// value.
		e.commit();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void click(int button) {
		dialog().getButton(button).performClick();
		// Idling runs whatever the click posted before the test checks its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void item(int which) {
		shadowOf(dialog()).clickOnItem(which);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	@Test
	public void startRunsTheDigitsAndStopFreezesThem() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Button start = main.findViewById(R.id.button1);
		assertEquals("Millisecond", ((TextView) main.findViewById(R.id.accuracy)).getText().toString());
		assertEquals("000000000", digits(main));
		start.performClick();
		run(1100);
		assertEquals("Stop", start.getText().toString());
		start.performClick();
		assertEquals("Start", start.getText().toString());
		String stopped = digits(main);
		// After 1100 ms the seconds read 01, so the prefix is fixed while the fraction varies with
		// timing.
		assertTrue(stopped, stopped.startsWith("000001"));
		run(100);
		// Once stopped, the display no longer changes when time passes.
		assertEquals(stopped, digits(main));
	}

	@Test
	public void accuracyHidesFractionDigits() {
		// Accuracy "1" shows Decisecond and keeps only the first fraction digit visible.
		setPref("accuracy", "1");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals("Decisecond", ((TextView) main.findViewById(R.id.accuracy)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.msec1).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.msec2).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.msec3).getVisibility());
	}

	@Test
	public void volumeKeysStartLapAndStop() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		TableLayout laps = main.findViewById(R.id.lapTimeList);
		// A null event is accepted here. A true result means the key is consumed.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
		assertEquals("Stop", ((Button) main.findViewById(R.id.button1)).getText().toString());
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
		assertEquals(1, laps.getChildCount());
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
		assertEquals("Start", ((Button) main.findViewById(R.id.button1)).getText().toString());

		setPref("volume_up", false);
		// With volume_up off, the key no longer starts the stopwatch.
		main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals("Start", ((Button) main.findViewById(R.id.button1)).getText().toString());
	}

	@Test
	public void lapsGoOnTopAndStopAddsTheClosingLap() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Button start = main.findViewById(R.id.button1);
		Button lap = main.findViewById(R.id.button2);
		TableLayout laps = main.findViewById(R.id.lapTimeList);
		start.performClick();
		assertEquals("Lap", lap.getText().toString());
		run(300);
		lap.performClick();
		run(200);
		lap.performClick();
		assertEquals(2, laps.getChildCount());
		// New laps go on top, so row 0 holds the latest lap number.
		assertEquals("#2", cell(laps, 0, R.id.lap));
		assertEquals("#1", cell(laps, 1, R.id.lap));
		long lap1 = millis(cell(laps, 1, R.id.lap_time));
		long lap2 = millis(cell(laps, 0, R.id.lap_time));
		assertTrue(lap1 >= 300 && lap2 >= 200);
		// Total times accumulate lap times exactly, so their sum matches to the millisecond.
		assertEquals(lap1 + lap2, millis(cell(laps, 0, R.id.total_time)));
		start.performClick();
		// Stopping adds a closing lap as #3.
		assertEquals(3, laps.getChildCount());
		assertEquals("#3", cell(laps, 0, R.id.lap));

		setPref("add_lap_on_stop", false);
		start.performClick();
		start.performClick();
		// With add_lap_on_stop off, a start followed by a stop adds no row.
		assertEquals(3, laps.getChildCount());
		start.performClick();
		run(100);
		lap.performClick();
		// the lap after a stop without a closing lap still counts the time before the stop
		assertEquals(millis(cell(laps, 0, R.id.total_time)) - millis(cell(laps, 1, R.id.total_time)),
				millis(cell(laps, 0, R.id.lap_time)));
	}

	static long millis(String time) {
		// Splits hh:mm:ss.mmm on colons and the dot. For example, 00:01:02.345 is (0 * 60 + 1) *
		// 60 + 2 = 62 s, which gives 62345 ms; the fraction must have three digits.
		String[] p = time.split("[:.]");
		return ((Long.parseLong(p[0]) * 60 + Long.parseLong(p[1])) * 60 + Long.parseLong(p[2])) * 1000
				+ Long.parseLong(p[3]);
	}

	@Test
	public void resetAsksFirstWhenTheRunIsUnsaved() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Button start = main.findViewById(R.id.button1);
		Button reset = main.findViewById(R.id.button2);
		TableLayout laps = main.findViewById(R.id.lapTimeList);
		start.performClick();
		run(50);
		start.performClick();
		assertEquals("Reset", reset.getText().toString());
		reset.performClick();
		// A stopped run that has not been saved asks before it resets.
		assertEquals("Are you sure?", message());
		click(DialogInterface.BUTTON_NEGATIVE);
		// Cancelling keeps the lap row.
		assertEquals(1, laps.getChildCount());
		reset.performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, laps.getChildCount());
		assertEquals("000000000", digits(main));
	}

	@Test
	public void theRunSurvivesLeavingTheScreen() {
		ActivityController<Main> first = Robolectric.buildActivity(Main.class).setup();
		Button start = first.get().findViewById(R.id.button1);
		start.performClick();
		run(100);
		((Button) first.get().findViewById(R.id.button2)).performClick();
		start.performClick();
		String stopped = digits(first.get());
		// The first instance is fully destroyed, so the second one must restore the run from
		// stored state.
		first.pause().stop().destroy();

		ActivityController<Main> second = Robolectric.buildActivity(Main.class).setup();
		assertEquals(stopped, digits(second.get()));
		// The two rows are the lap taken and the closing lap that the stop added.
		assertEquals(2, ((TableLayout) second.get().findViewById(R.id.lapTimeList)).getChildCount());

		((Button) second.get().findViewById(R.id.button1)).performClick();
		second.pause().stop().destroy();
		ActivityController<Main> thirdController = Robolectric.buildActivity(Main.class).setup();
		Main third = thirdController.get();
		// A run left running is still running in a new instance, and the check below shows it
		// keeps counting.
		assertEquals("Stop", ((Button) third.findViewById(R.id.button1)).getText().toString());
		String before = digits(third);
		run(100);
		assertTrue(before + " " + digits(third), digits(third).compareTo(before) > 0);

		// a restored run goes on, even when a start would reset it
		setPref("auto_reset_on_start", true);
		before = digits(third);
		thirdController.pause().stop().destroy();
		Main fourth = Robolectric.buildActivity(Main.class).setup().get();
		run(50);
		// Equal-length digit strings compare like numbers, so a greater value shows the run was
		// not reset to zero.
		assertTrue(before + " " + digits(fourth), digits(fourth).startsWith("0000")
				&& digits(fourth).compareTo(before) > 0);
		assertEquals(2, ((TableLayout) fourth.findViewById(R.id.lapTimeList)).getChildCount());
	}

	@Test
	public void headerOpensSettingsAndGoesBack() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.button_setting).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(PrefActivity.class.getName(), next.getComponent().getClassName());
		main.findViewById(R.id.button_back).performClick();
		// The back button in the header finishes Main.
		assertTrue(main.isFinishing());
	}

	@Test
	public void anAdBannerStandsInAdsView() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ViewGroup ads = main.findViewById(R.id.ads_view);
		// Exactly one ad view fills the ads container, and building the screen starts no activity.
		assertEquals(1, ads.getChildCount());
		assertTrue(ads.getChildAt(0) instanceof com.admob.android.ads.AdView);
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
