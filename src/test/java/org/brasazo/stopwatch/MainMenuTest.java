/*
 * Robolectric tests of Main's options menu and of the long-press actions on its lap table. select
 * fills a RoboMenu through Main's own onCreateOptionsMenu, selects one item, and reports what was
 * started: a component class, a data URI, or nothing. Record actions are refused while the
 * stopwatch runs. After a stop, the average, copy, send and save actions all produce the same
 * table text.
 */
package org.brasazo.stopwatch;

import static org.brasazo.stopwatch.MainTest.cell;
import static org.brasazo.stopwatch.MainTest.click;
import static org.brasazo.stopwatch.MainTest.item;
import static org.brasazo.stopwatch.MainTest.message;
import static org.brasazo.stopwatch.MainTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.ClipboardManager;
import android.view.Menu;
import android.widget.Button;
import android.widget.TableLayout;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Main's options menu and its record actions on the lap table. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	private final Main main = Robolectric.buildActivity(Main.class).setup().get();
	private final Menu menu = new RoboMenu(main);

	private String select(int index) {
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.getItem(index));
		Intent next = shadowOf(main).getNextStartedActivity();
		// Returns the class name when the intent names a component, the data string when it does
		// not, and null when no activity was started.
		return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName()
				: next.getDataString();
	}

	@Test
	public void optionsMenu() {
		assertEquals(HistoryTab.class.getName(), select(0));
		assertEquals("History", menu.getItem(0).getTitle().toString());
		// Menu positions are 0 History, 2 settings, 3 more apps, 4 about and 5 exit; position 1
		// holds the record actions.
		assertEquals(PrefActivity.class.getName(), select(2));
		// Robolectric does not check here whether any activity resolves the intent, so the market
		// link counts as started.
		assertEquals("market://search?q=pub:stopwatch-maker.example", select(3));
		select(4);
		assertEquals("Stopwatch\nVersion 1.0",
				message());
		select(5);
		// Exit asks for confirmation before finishing.
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void moreAppsOpensTheWebPageWithoutAMarketApp() {
		// With activity checks on and only a browser registered for the web address, the market
		// intent cannot resolve, so the app must fall back to the web page.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://stopwatch-maker.example/")), browser);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.getItem(3));
		assertEquals("http://stopwatch-maker.example/", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void recordActionsOnTheLapTableAndRefusalWhileRunning() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Button start = main.findViewById(R.id.button1);
		start.performClick();
		select(1);
		// The record actions are refused with a toast while the stopwatch is running.
		assertEquals("Stop counting first", ShadowToast.getTextOfLatestToast());
		run(50);
		start.performClick();
		TableLayout laps = main.findViewById(R.id.lapTimeList);

		laps.performLongClick();
		item(0);
		click(AlertDialog.BUTTON_POSITIVE);
		// With one lap, the result shown by the dialog equals that lap's time.
		assertEquals(cell(laps, 0, R.id.lap_time),
				message());

		laps.performLongClick();
		item(3);
		String table = ((ClipboardManager) main.getSystemService(Activity.CLIPBOARD_SERVICE)).getText().toString();
		// Rows are written as the lap number, lap time and total time, separated by bars and
		// padded.
		assertTrue(table.endsWith("   1  | " + cell(laps, 0, R.id.lap_time) + " | " + cell(laps, 0, R.id.total_time) + " \n"));

		laps.performLongClick();
		item(4);
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The send action wraps its intent in a chooser, and the text sent is the same table.
		assertEquals(table, send.getStringExtra(Intent.EXTRA_TEXT));

		laps.performLongClick();
		item(2);
		File dir = new File(Environment.getExternalStorageDirectory(), "StopWatch");
		// Taking listFiles()[0] relies on the folder holding only this run's file.
		assertEquals(table, new String(Files.readAllBytes(dir.listFiles()[0].toPath())));
		// a saved run resets without asking
		main.findViewById(R.id.button2).performClick();
		// After a saved run, a single click clears every lap row.
		assertEquals(0, laps.getChildCount());
	}
}
