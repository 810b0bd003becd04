/*
 * Robolectric tests that set a countdown in Main's time dialog, then check that it runs, stops at
 * zero, is stored as a countdown run, and records laps. setCountdown builds Main on first use and
 * reuses it afterwards. Each call opens the dialog, sets only the seconds picker and presses the
 * given button. The timing bounds are loose because MainTest.run passes real time as well as
 * looper time.
 */
package org.brasazo.stopwatch;

import static org.brasazo.stopwatch.MainTest.cell;
import static org.brasazo.stopwatch.MainTest.click;
import static org.brasazo.stopwatch.MainTest.dialog;
import static org.brasazo.stopwatch.MainTest.digits;
import static org.brasazo.stopwatch.MainTest.millis;
import static org.brasazo.stopwatch.MainTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TableLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Countdown through Main's time dialog (button4). */
@RunWith(RobolectricTestRunner.class)
public class CountdownTest {
	private Main main;

	private Main setCountdown(int seconds, int button) {
		// Creating Main lazily lets a test call setCountdown several times on the same screen.
		if (main == null) {
			main = Robolectric.buildActivity(Main.class).setup().get();
		}
		((Button) main.findViewById(R.id.button4)).performClick();
		((NumberPicker) dialog().findViewById(R.id.second)).setValue(seconds);
		click(button);
		return main;
	}

	@Test
	public void countsDownToZeroAndStopsByItself() {
		setCountdown(1, DialogInterface.BUTTON_POSITIVE);
		// The digits are hh, mm, ss and three millisecond digits, so one second shows as
		// 000001000.
		assertEquals("000001000", digits(main));
		Button start = main.findViewById(R.id.button1);
		start.performClick();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(CountDownService.class.getName(), service.getComponent().getClassName());
		assertEquals(1000, service.getLongExtra("time", 0));
		// 100 ms past the set second, the app must have reached zero and stopped without a click.
		run(1100);
		assertEquals("000000000", digits(main));
		assertEquals("Start", start.getText().toString());
		TableLayout laps = main.findViewById(R.id.lapTimeList);
		assertEquals("00:00:01.000", cell(laps, 0, R.id.total_time));
		DbAdapter db = new DbAdapter(main).open();
		// The finished run is stored under mode 1 and not under mode 0.
		assertEquals(1, db.list(1).getCount());
		assertEquals(0, db.list(0).getCount());

		// a new Start re-arms from the set time, once the unsaved run may go
		start.performClick();
		// The unsaved finished run first asks to be discarded, and the positive button agrees.
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Stop", start.getText().toString());
		run(100);
		long left = Long.parseLong(digits(main));
		// After 100 ms the display is below the full 1000 ms; the lower bound of 500 leaves room
		// for a slow test host.
		assertTrue(left > 500 && left < 1000);
	}

	@Test
	public void theDialogShowsTheTimeAndZeroAndCancelGoBack() {
		setCountdown(5, DialogInterface.BUTTON_POSITIVE);
		((Button) main.findViewById(R.id.button4)).performClick();
		assertEquals("00:00:05", shadowOf(dialog()).getTitle().toString());
		assertEquals(5, ((NumberPicker) dialog().findViewById(R.id.second)).getValue());
		// Cancelling here leaves the earlier 5 seconds set, which the negative case below then
		// checks again.
		click(DialogInterface.BUTTON_NEGATIVE);
		setCountdown(9, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("000005000", digits(main));
		// The neutral button clears the countdown. Start then counts up, which is why the digits
		// grow past 50 ms.
		setCountdown(9, DialogInterface.BUTTON_NEUTRAL);
		assertEquals("000000000", digits(main));
		((Button) main.findViewById(R.id.button1)).performClick();
		run(100);
		assertTrue(digits(main).compareTo("000000050") > 0);
		((Button) main.findViewById(R.id.button4)).performClick();
		// While the stopwatch runs, the time dialog is refused with a toast.
		assertEquals("Stop counting first", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lapsWhileCountingDown() {
		setCountdown(2, DialogInterface.BUTTON_POSITIVE);
		Button start = main.findViewById(R.id.button1);
		start.performClick();
		run(300);
		((Button) main.findViewById(R.id.button2)).performClick();
		String left = digits(main);
		run(200);
		start.performClick();
		TableLayout laps = main.findViewById(R.id.lapTimeList);
		long lap1 = millis(cell(laps, 1, R.id.lap_time));
		assertTrue(lap1 >= 300);
		assertEquals(lap1, millis(cell(laps, 1, R.id.total_time)));
		// The display at the lap shows 2000 minus the first lap's time, so each lap time is the
		// time counted down.
		assertEquals(2000 - lap1, Long.parseLong(left));
		long total = millis(cell(laps, 0, R.id.total_time));
		assertEquals(total, lap1 + millis(cell(laps, 0, R.id.lap_time)));
		assertEquals(2000 - total, Long.parseLong(digits(main)));
	}
}
