/*
 * Robolectric tests of stored runs: how a stop stores a run, how HistoryTab and HistoryList list
 * runs by mode, and what History's buttons and HistoryList's long-press menu do. Helpers write a
 * fixed two-lap run straight through DbAdapter and open History on it through its intent extras.
 * started checks which activity was launched, then builds it from that same intent so that its
 * extras arrive. Each dialog step uses MainTest's click and item, which idle the main looper
 * afterwards.
 */
package org.brasazo.stopwatch;

import static org.brasazo.stopwatch.MainTest.click;
import static org.brasazo.stopwatch.MainTest.item;
import static org.brasazo.stopwatch.MainTest.message;
import static org.brasazo.stopwatch.MainTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.text.ClipboardManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Stored runs: HistoryTab, HistoryList, History and their record actions. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	/**
	 * A fixed start time that serves, together with the mode, as the key each test uses to find a
	 * run.
	 */
	static final long START = 1700000000000L;
	/**
	 * The text row for the stored second lap, with a lap time of 2500 and a total of 3500, padded
	 * to the table's column widths.
	 */
	static final String ROW2 = "   2  | 00:00:02.500 | 00:00:03.500 \n";

	private static DbAdapter db() {
		return new DbAdapter(RuntimeEnvironment.getApplication()).open();
	}

	private static void store(int mode, long time) {
		// Stores two laps with lap times 1000 and 2500 and totals 1000 and 3500, so each total is
		// the running sum.
		db().replace(mode, time, new ArrayList<>(Arrays.asList(1000L, 2500L)),
				new ArrayList<>(Arrays.asList(1000L, 3500L)));
	}

	private static <T extends Activity> T started(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Stores a count-up run and opens History on it with the same mode and time extras that a list
	 * click sends.
	 */
	private static History history() {
		store(0, START);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), History.class)
				.putExtra("mode", 0).putExtra("time", START);
		return Robolectric.buildActivity(History.class, intent).setup().get();
	}

	private static void ok() {
		click(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void eachStopStoresTheRunUnderItsStartTime() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Button start = main.findViewById(R.id.button1);
		start.performClick();
		run(50);
		start.performClick();
		start.performClick();
		start.performClick();
		Cursor runs = db().list(0);
		assertEquals(1, runs.getCount());
		runs.moveToFirst();
		// Four clicks make two start/stop pairs. Both stops close a lap in one run under the first
		// start time, so one record holds two laps, and the second total is the sum of both lap
		// times.
		long[][] record = db().query(0, runs.getLong(runs.getColumnIndex("time")));
		assertEquals(2, record[0].length);
		assertEquals(record[1][1], record[0][0] + record[0][1]);
	}

	/**
	 * Robolectric's own TabActivity shadow hands out a TabHost that was never set up; this one lets
	 * TabActivity build its tab host as Android does.
	 */
	@Implements(TabActivity.class)
	public static class ShadowSetUpTabActivity extends ShadowActivityGroup {
	}

	@Test
	@Config(shadows = ShadowSetUpTabActivity.class)
	public void historyTabListsTheRunsOfEachModeAndOpensOne() {
		// Only a mode 1 run is stored, so the countdown tab lists one row and the count-up tab is
		// empty.
		store(1, START);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.button3).performClick();
		HistoryTab tab = started(main, HistoryTab.class);
		assertEquals("History record", ((TextView) tab.findViewById(R.id.app_name)).getText().toString());
		TabHost host = tab.getTabHost();
		// Each tab's content is an intent. Building HistoryList from that intent tests exactly the
		// list the tab would show.
		Intent countdowns = shadowOf(shadowOf(host).getSpecByTag("countdown")).getContentAsIntent();
		HistoryList list = Robolectric.buildActivity(HistoryList.class, countdowns).setup().get();
		ListView contents = list.findViewById(R.id.contents);
		// Rows show the run's start time as formatted by StopWatch.timeToString.
		assertEquals(StopWatch.timeToString(START), contents.getAdapter().getItem(0));
		shadowOf(contents).performItemClick(0);
		History history = started(list, History.class);
		TableLayout laps = history.findViewById(R.id.lapTimeList);
		assertEquals("#2", ((TextView) laps.getChildAt(1).findViewById(R.id.lap)).getText().toString());
		assertEquals("00:00:03.500",
				((TextView) laps.getChildAt(1).findViewById(R.id.total_time)).getText().toString());

		Intent countups = shadowOf(shadowOf(host).getSpecByTag("countup")).getContentAsIntent();
		list = Robolectric.buildActivity(HistoryList.class, countups).setup().get();
		contents = list.findViewById(R.id.contents);
		// With no runs, the list holds a single placeholder row, and clicking it closes the list.
		assertEquals("No history", contents.getAdapter().getItem(0));
		shadowOf(contents).performItemClick(0);
		assertTrue(list.isFinishing());
	}

	@Test
	public void historySavesCopiesAndSendsTheTable() throws Exception {
		// Storage is set as mounted so that saving can proceed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		History history = history();
		history.findViewById(R.id.button1).performClick();
		// The file is named from StopWatch.timeToFileString of the start time, inside a StopWatch
		// folder on external storage.
		File saved = new File(Environment.getExternalStorageDirectory(),
				"StopWatch/" + StopWatch.timeToFileString(START) + ".txt");
		String table = new String(Files.readAllBytes(saved.toPath()));
		assertTrue(table, table.startsWith("  Lap |   Lap time   |  Total time  \n"));
		assertTrue(table.endsWith(ROW2));
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());

		history.findViewById(R.id.button2).performClick();
		ClipboardManager clipboard = (ClipboardManager) history.getSystemService(Activity.CLIPBOARD_SERVICE);
		// Copying puts the same text on the clipboard that saving wrote to the file.
		assertEquals(table, clipboard.getText().toString());

		history.findViewById(R.id.button3).performClick();
		Intent chooser = shadowOf(history).getNextStartedActivity();
		// Sending starts a chooser that wraps an intent carrying the table as EXTRA_TEXT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(table, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void averageOverTheTickedLaps() {
		// Item clicks toggle lap ticks, and the ticks carry over from one dialog to the next. That
		// is why the first and last checks toggle item 1 alike yet give different averages, and
		// why no ticks at all give zero.
		History history = history();
		history.findViewById(R.id.button4).performClick();
		item(1);
		ok();
		assertEquals("00:00:02.250", message());

		// A long press on the lap table opens the same average dialog as button4. Clicking item 0
		// twice leaves the ticks as they were.
		history.findViewById(R.id.lapTimeList).performLongClick();
		item(0);
		item(0);
		ok();
		assertEquals("00:00:02.500", message());

		history.findViewById(R.id.button4).performClick();
		item(0);
		item(0);
		item(1);
		ok();
		assertEquals("00:00:00.000", message());
	}

	@Test
	public void nothingIsSavedWithoutAnSdCardAndAMissingRunCloses() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		History history = history();
		history.findViewById(R.id.button1).performClick();
		// Without mounted storage, not even the folder is created.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "StopWatch").exists());

		db().delete(0, START);
		Intent intent = new Intent(history.getIntent());
		// Once the run has been deleted, History finishes during create because it finds no
		// record.
		assertTrue(Robolectric.buildActivity(History.class, intent).create().get().isFinishing());
	}

	@Test
	public void historyListLongPressActionsAndDelete() {
		store(0, START);
		store(0, START + 1000);
		HistoryList list = Robolectric.buildActivity(HistoryList.class).setup().get();
		ListView contents = list.findViewById(R.id.contents);
		// the long press is consumed, so lifting the finger opens no run behind the dialog
		assertTrue(contents.getOnItemLongClickListener().onItemLongClick(contents, null, 0, 0));
		// Item 1 of the long-press menu copies the pressed run's table.
		item(1);
		ClipboardManager clipboard = (ClipboardManager) list.getSystemService(Activity.CLIPBOARD_SERVICE);
		assertTrue(clipboard.getText().toString().endsWith(ROW2));

		contents.getOnItemLongClickListener().onItemLongClick(contents, null, 0, 0);
		// Item 3 deletes the run, but only after a confirmation.
		item(3);
		assertEquals("Are you sure?", message());
		ok();
		// After the delete, the list restarts HistoryTab and finishes itself, so only a fresh list
		// shows the change.
		Intent reopened = shadowOf(list).getNextStartedActivity();
		assertEquals(HistoryTab.class.getName(), reopened.getComponent().getClassName());
		assertTrue(list.isFinishing());
		list = Robolectric.buildActivity(HistoryList.class).setup().get();
		contents = list.findViewById(R.id.contents);
		assertEquals(1, contents.getAdapter().getCount());
		// Deleting position 0 removed START, so the list shows older start times first.
		assertEquals(StopWatch.timeToString(START + 1000), contents.getAdapter().getItem(0));
	}
}
