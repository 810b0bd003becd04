/*
 * Checks under Robolectric that what is chosen in PrefActivity reaches Main: the accuracy and font
 * colour settings, and the language. Each test opens PrefActivity from Main's own settings button,
 * acts on the preferences, then checks both the stored values in prefs and what a resumed or newly
 * built Main shows. openColorPicker needs a PrefActivity made by settings(), and touch sends raw
 * events to the picker it returns, so a test must run them in that order.
 */
package org.brasazo.stopwatch;

import static org.brasazo.stopwatch.MainTest.click;
import static org.brasazo.stopwatch.MainTest.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** PrefActivity's settings and language choice, as Main picks them up. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Tests only read this store, to see what PrefActivity saved; the checks on font_color and
	 * lang show it is the same store the settings screen writes.
	 */
	private final SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * Uses the Intent that Main's button really sends. Robolectric records it rather than
	 * launching anything, so setup() here is what creates, starts and resumes PrefActivity.
	 */
	private static PrefActivity settings(Main main) {
		main.findViewById(R.id.button_setting).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(PrefActivity.class, intent).setup().get();
	}

	/**
	 * Idling the main looper runs whatever the click posted before the dialog is searched. The
	 * picker must stay the first child of widget_frame, or the cast fails.
	 */
	private static ColorPicker openColorPicker(PrefActivity settings) {
		ColorPickerPreference preference = (ColorPickerPreference) settings.findPreference("font_color");
		preference.performClick(settings.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
		return (ColorPicker) ((ViewGroup) dialog().findViewById(android.R.id.widget_frame)).getChildAt(0);
	}

	/**
	 * A single-pointer event with equal down and event times and no meta state, sent straight to
	 * the view rather than through the window.
	 */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void changedSettingsTakeEffectWhenMainResumes() {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		PrefActivity settings = settings(main);
		((ListPreference) settings.findPreference("accuracy")).setValue("1");
		ColorPicker picker = openColorPicker(settings);
		assertEquals(0xFFFFFFFF, picker.getColor());
		// a sixth of the way along the palette, halfway down: pure yellow
		touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() / 6f, picker.getHeight() * 5 / 14f);
		assertEquals(0xFFFFFF00, picker.getColor());
		// After the release the colour is stored and the dialog is gone without any dialog button
		// being pressed, so the release point, far from the yellow spot, does not change the
		// stored value.
		touch(picker, MotionEvent.ACTION_UP, 10, picker.getHeight() - 1);
		assertEquals(0xFFFFFF00, prefs.getInt("font_color", 0));
		assertFalse(dialog().isShowing());

		// Only a pause and resume of the same Main, not a new one, is needed for the new settings
		// to show.
		controller.pause().resume();
		// With accuracy "1" the second and third fractional digit views are hidden.
		assertEquals(View.GONE, main.findViewById(R.id.msec2).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.msec3).getVisibility());
		assertEquals(0xFFFFFF00, ((TextView) main.findViewById(R.id.sec1)).getCurrentTextColor());
	}

	@Test
	public void aCancelledColourDialogStoresNothing() {
		PrefActivity settings = settings(Robolectric.buildActivity(Main.class).setup().get());
		ColorPicker picker = openColorPicker(settings);
		// Only a press is sent, no release: the first test shows a release closes the dialog,
		// which would leave no Cancel button to press.
		touch(picker, MotionEvent.ACTION_DOWN, 1, 1);
		click(DialogInterface.BUTTON_NEGATIVE);
		// Each Robolectric test starts with a fresh application, so font_color is absent
		// beforehand and this shows Cancel wrote nothing.
		assertFalse(prefs.contains("font_color"));
	}

	@Test
	public void choosingALanguageRelaunchesAndMainShowsIt() {
		PrefActivity settings = settings(Robolectric.buildActivity(Main.class).setup().get());
		// The preference click is called directly. It stores the code, restarts PrefActivity
		// itself and finishes the current one.
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("lang_cn"));
		assertEquals("cn", prefs.getString("lang", null));
		assertEquals(PrefActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(settings.isFinishing());
		// A new Main is built because the language is checked on creation, not on resume.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals("开始", ((Button) main.findViewById(R.id.button1)).getText().toString());

		// The same, already finishing, PrefActivity is reused for the second choice.
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("lang_default"));
		// The default is stored as an empty string, so the key stays present rather than removed.
		assertEquals("", prefs.getString("lang", null));
		main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals("Start", ((Button) main.findViewById(R.id.button1)).getText().toString());
	}
}
