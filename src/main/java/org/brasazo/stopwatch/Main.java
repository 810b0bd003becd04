/*
 * Runs a stopwatch screen that counts up, or down from a chosen countdown value, and records laps.
 * A run is kept as an accumulated `time` plus the wall-clock moment `lastTime` when the current
 * segment began. A main-thread Handler reposts a Runnable every 10 ms to redraw the digits, while
 * start, stop, lap and reset swap the listeners on button1 and button2 between the running and
 * idle roles. Every timing field and both lap lists are written to private SharedPreferences in
 * onPause and read back in onCreate, so a running count carries on after the activity is
 * recreated. Stopping hands the laps to DbAdapter, and idle laps can be averaged, saved to
 * external storage, copied or shared; a shake of the device can start the count.
 */
package org.brasazo.stopwatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import hprose.client.HproseHttpClient;
import hprose.common.HproseCallback;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class Main extends Activity {
	/**
	 * Name of the private preference file holding the timing state, kept apart from the default
	 * preferences that hold user settings.
	 */
	private final String PREF = "org.brasazo.stopwatch.preferences";

	/**
	 * Menu ids run consecutively from Menu.FIRST; onOptionsItemSelected switches on these same
	 * values.
	 */
	private final int MENU_HISTORY = Menu.FIRST;
	private final int MENU_AVERAGE = Menu.FIRST + 1;
	private final int MENU_SETTING = Menu.FIRST + 2;
	private final int MENU_MOREAPP = Menu.FIRST + 3;
	private final int MENU_ABOUT = Menu.FIRST + 4;
	private final int MENU_EXIT = Menu.FIRST + 5;

	/**
	 * User settings; assigned in findViews, which therefore has to run before setAccuracy,
	 * setListensers and restorePrefs read it.
	 */
	private SharedPreferences defaultSP;

	private Button button1;
	private Button button2;
	private Button button3;
	private Button button4;
	private Button settingButton;
	private Button backButton;
	private LayoutInflater inflater;
	private TableLayout lapTimeList;

	private TextView hour1;
	private TextView hour2;
	private TextView min1;
	private TextView min2;
	private TextView sec1;
	private TextView sec2;
	private TextView msec1;
	private TextView msec2;
	private TextView msec3;

	/**
	 * lapTimes and totalTimes are parallel: index i holds the duration of lap i+1 and the total at
	 * that lap. They are always appended and cleared together, so their sizes match.
	 */
	private ArrayList<Long> lapTimes = new ArrayList<Long>();
	private ArrayList<Long> totalTimes = new ArrayList<Long>();
	/**
	 * In count-up mode, the elapsed ms accumulated up to lastTime; in countdown mode, the ms
	 * remaining as of lastTime.
	 */
	private long time;
	/**
	 * Zero selects count-up mode; any other value is the countdown start, which resetTime copies
	 * into time.
	 */
	private long countdownTime;
	/**
	 * Wall-clock ms of the first start after a reset; kept across stop and start, it names the
	 * saved file and goes to DbAdapter with the laps.
	 */
	private long startTime;
	/**
	 * Wall-clock ms when the current segment began or the last lap was taken; 0 after a reset,
	 * which restorePrefs reads as not running.
	 */
	private long lastTime;
	/**
	 * Total time recorded at the previous lap or stop point; lapClick subtracts it to get a
	 * count-up lap.
	 */
	private long prevTime;
	/**
	 * Lap time carried over from a stop that added no row, folded into the next recorded lap.
	 */
	private long prevLapTime;
	/**
	 * Number of digits shown after the seconds, 1 to 3, read from the "accuracy" setting.
	 */
	private int accuracy;
	private boolean started;
	private boolean hasSD;
	/**
	 * False once a count has run since the last reset or save; resetClick asks for confirmation
	 * only while it is false.
	 */
	private boolean saved;

	private SensorManager sensorManager;
	private Sensor sensor;

	private StopWatch app;

	private DbAdapter dbAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The language is applied before super.onCreate and setContentView so the inflated layout
		// picks up its strings.
		app = (StopWatch)getApplication();
		app.updateLanguage();

		dbAdapter = new DbAdapter(this);
		dbAdapter.open();

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		// setListensers must run before restorePrefs: restorePrefs may call startClick, which
		// rewires button1 and button2, and later wiring would undo that. setAccuracy must also
		// come first because restorePrefs formats lap rows with it.
		findViews();
		setAccuracy();
		setHasSD();
		setListensers();
		restorePrefs();

		// Asks an update service for a newer version and offers to open the given download
		// address.
		checkNewVersion(getPackageName(), "https://www.stopwatch-maker.example/android/Stopwatch.apk");

		AdManager.setAdViews(this);
	}

	@Override
	protected void onDestroy() {
		dbAdapter.close();
		super.onDestroy();
	}
	private void setOrientation() {
		// The setting is stored as a string, so it is parsed and passed unchanged to
		// setRequestedOrientation.
		int i = Integer.parseInt(this.defaultSP.getString("screen_orientation", "4"));
		setRequestedOrientation(i);
	}
	private void setAccuracy() {
		accuracy = Integer.parseInt(defaultSP.getString("accuracy", "3"));
		// Both extra digits are shown first so that a lower setting chosen earlier is undone. Case
		// 1 then hides two digits and case 2 hides one; any other value leaves all three shown and
		// the label unchanged.
		msec2.setVisibility(View.VISIBLE);
		msec3.setVisibility(View.VISIBLE);
		switch (accuracy) {
		case 1:
			((TextView) findViewById(R.id.accuracy)).setText(R.string.decisecond);
			msec2.setVisibility(View.GONE);
			msec3.setVisibility(View.GONE);
			break;
		case 2:
			((TextView)findViewById(R.id.accuracy)).setText(R.string.centisecond);
			msec3.setVisibility(View.GONE);
			break;
		case 3:
			((TextView)findViewById(R.id.accuracy)).setText(R.string.millisecond);
			break;
		}
	}
	private void setHasSD() {
		// Rechecked in saveClick, since storage can be mounted or removed while the activity
		// lives.
		hasSD = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When enabled, volume up toggles start and stop, and volume down takes a lap while
		// running or resets while idle. Returning true consumes the key so the volume does not
		// change; a disabled key breaks out to the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (defaultSP.getBoolean("volume_up", true)) {
				if (started) {
					stopClick();
				} else {
					startClick();
				}
				return true;
			} else {
				break;
			}
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (defaultSP.getBoolean("volume_down", true)) {
				if (started) {
					lapClick(false);
				} else {
					resetClick();
				}
				return true;
			} else {
				break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
    protected void onResume() {
        // Settings may have changed in PrefActivity, so orientation, shake detection, keep-awake,
        // font colour and accuracy are reapplied here.
        setOrientation();
        // The shake listener is registered only while idle, because startClick unregisters it and
        // a shake should only start a count.
        if (!started && defaultSP.getBoolean("shake_detection", true)) {
        	sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
        }
        findViewById(R.id.main).setKeepScreenOn(defaultSP.getBoolean("keep_awake", true));
        // initStopWatch fetches the digit views again, so setAccuracy runs after it to set their
        // visibility.
        initStopWatch();
        setAccuracy();
        super.onResume();
    }
	@Override
    protected void onPause() {
        // State is saved on every pause, so it survives the process being killed; the sensor is
        // released so it is not polled in the background.
        savePrefs();
        sensorManager.unregisterListener(sensorListener);
        super.onPause();
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_HISTORY, 0, R.string.history).setIcon(android.R.drawable.ic_menu_recent_history);
		menu.add(0, MENU_AVERAGE, 0, R.string.average).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, MENU_SETTING, 0, R.string.setting).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, MENU_MOREAPP, 0, R.string.more_app).setIcon(android.R.drawable.ic_menu_more);
		menu.add(0, MENU_ABOUT, 0, R.string.about).setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, MENU_EXIT, 0, R.string.exit).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every case falls through to the superclass, whose result is returned.
		switch (item.getItemId()) {
		case MENU_HISTORY:
			historyClick();
			break;
		case MENU_AVERAGE:
			averageClick();
			break;
		case MENU_SETTING:
			settingClick();
			break;
		case MENU_EXIT:
			exitClick();
			break;
		case MENU_ABOUT:
			aboutClick();
			break;
		case MENU_MOREAPP:
			moreClick();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	private void moreClick() {
		// Tries the market scheme first; when no app handles it, the same search falls back to a
		// web page.
		try {
			Uri uri = Uri.parse("market://search?q=pub:stopwatch-maker.example");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Uri uri = Uri.parse("http://stopwatch-maker.example/");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}
	private void settingClick() {
		Intent intent = new Intent(this, PrefActivity.class);
		startActivity(intent);
	}
	private void countdownClick() {
		// The countdown value can only change while idle.
		if (started) {
			Toast.makeText(this, R.string.stop_count_first, Toast.LENGTH_SHORT).show();
		} else {
			final TimePicker timePicker = (TimePicker) inflater.inflate(R.layout.time_picker_dialog, null);
			// The picker opens on the current countdown value, which is also shown in the title.
			timePicker.setCurrentTime(countdownTime);
			new AlertDialog.Builder(Main.this)
		        .setIcon(R.drawable.ic_dialog_time)
		        .setTitle(StopWatch.timeToString(countdownTime, 0))
		        .setView(timePicker)
		        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	// Stores the picked value; the reset that follows copies it into time
		            	// through resetTime, after a confirmation if the run is unsaved.
		            	countdownTime = timePicker.getCurrentTime();
		            	resetClick();
		            }
		        })
		        .setNeutralButton(R.string.zero, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	// Zero returns to count-up mode; the display is cleared before the reset
		            	// so it changes even if the confirmation is declined.
		            	countdownTime = 0;
		            	setTime(countdownTime);
		            	resetClick();
		            }
		        })
		        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            }
		        })
		        .show();
		}
	}
	private void exitClick() {
		new AlertDialog.Builder(Main.this).setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.exit).setMessage(R.string.are_you_sure)
			.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// DEL dismisses the dialog like No, and Enter or the D-pad centre finishes the
					// activity like Yes.
					switch (keyCode) {
					case KeyEvent.KEYCODE_DEL:
						dialog.dismiss();
						return true;
					case KeyEvent.KEYCODE_ENTER:
					case KeyEvent.KEYCODE_DPAD_CENTER:
						Main.this.finish();
						return true;
					default:
						return false;
					}
				}
			})
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Main.this.finish();
				}
			}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).show();
	}
	private void aboutClick() {
		new AlertDialog.Builder(Main.this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.about)
			.setMessage(String.format(getString(R.string.about_info), app.appName, app.currentVersionName))
			.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).show();
	}
	private void restorePrefs() {
		// The defaults describe a freshly reset, saved and idle stopwatch.
		SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
		started = settings.getBoolean("started", false);
		saved = settings.getBoolean("saved", true);
		time = settings.getLong("time", 0);
		lastTime = settings.getLong("lastTime", 0);
		startTime = settings.getLong("startTime", 0);
		prevTime = settings.getLong("prevTime", 0);
		prevLapTime = settings.getLong("prevLapTime", 0);
		countdownTime = settings.getLong("countdownTime", 0);
		// A zero lastTime means no start since the last reset, so a stored started flag is not
		// trusted.
		if (lastTime == 0) {
			started = false;
		}
		lapTimes = stringToLongArrayList(settings.getString("lapTimes", ""));
		totalTimes = stringToLongArrayList(settings.getString("totalTimes", ""));
		// Rows are rebuilt oldest first and each is inserted at index 0, leaving the newest lap on
		// top as lapClick does.
		for (int i = 0, n = lapTimes.size(); i < n; i++) {
			TableRow lap_time_row = (TableRow)inflater.inflate(R.layout.lap_time_row, null);
			TextView lap = (TextView) lap_time_row.findViewById(R.id.lap);
			lap.setText("#" + String.valueOf(i + 1));
			TextView lap_time = (TextView) lap_time_row.findViewById(R.id.lap_time);
			lap_time.setText(StopWatch.timeToString(lapTimes.get(i), accuracy));
			TextView total_time = (TextView) lap_time_row.findViewById(R.id.total_time);
			total_time.setText(StopWatch.timeToString(totalTimes.get(i), accuracy));
			lapTimeList.addView(lap_time_row, 0);
		}
		// When running, startClick resumes; started is already true, so it keeps the stored
		// lastTime and the time spent away is counted.
		if (started) {
			startClick();
		} else {
			setTime(time);
		}
	}
	private void savePrefs() {
		SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
		// commit writes synchronously, so the state is on disk before the activity can be killed.
		settings.edit()
			.putBoolean("started", started)
			.putBoolean("saved", saved)
			.putLong("time", time)
			.putLong("lastTime", lastTime)
			.putLong("startTime", startTime)
			.putLong("prevTime", prevTime)
			.putLong("prevLapTime", prevLapTime)
			.putLong("countdownTime", countdownTime)
			.putString("lapTimes", longArrayListToString(lapTimes))
			.putString("totalTimes", longArrayListToString(totalTimes))
			.commit();
	}
	private void resetTime() {
		// A countdown starts again from its chosen value and a count-up from 0; the started flag
		// is left unchanged.
		time = countdownTime;
		lastTime = 0;
		startTime = 0;
		prevTime = 0;
		prevLapTime = 0;
		setTime(countdownTime);
		lapTimes.clear();
		totalTimes.clear();
		lapTimeList.removeAllViews();
		saved = true;
	}
	private String longArrayListToString(ArrayList<Long> list) {
		// Joins the values with commas: [1200, 3400] becomes "1200,3400", and an empty list
		// becomes "".
		if (list.size() != 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0, n = list.size() - 1; i < n; i++) {
				sb.append(list.get(i));
				sb.append(",");
			}
			sb.append(list.get(list.size() - 1));
			return sb.toString();
		} else {
			return "";
		}
	}
	private ArrayList<Long> stringToLongArrayList(String str) {
		ArrayList<Long> list = new ArrayList<Long>();
		// An empty string is skipped because splitting it gives one empty part, which Long.valueOf
		// would reject; a non-numeric part throws NumberFormatException.
		if (!str.equals("")) {
			String[] array = str.split(",");
			for (String s : array) {
				list.add(Long.valueOf(s));
			}
		}
		return list;
	}
	public void setTime(long t) {
		// Negative values clamp to 0, so a countdown that overshoots shows all zeros.
		if (t < 0) {
			t = 0;
		}
		// Each step divides t down a unit. Example: 3723456 ms gives 6, 5 and 4 for the
		// milliseconds, leaving 3723 s; 3723 % 60 = 3 seconds, leaving 62 min, which is 2 minutes,
		// leaving 1 hour. The display reads 01:02:03.456. Hours wrap at 100.
		int curr_msec3 = (int) (t % 10);
		int curr_msec2 = (int) ((t /= 10) % 10);
		int curr_msec1 = (int) ((t /= 10) % 10);
		int curr_sec2 = (int) ((t /= 10) % 60 % 10);
		int curr_sec1 = (int) (t % 60 / 10);
		int curr_min2 = (int) ((t /= 60) % 60 % 10);
		int curr_min1 = (int) (t % 60 / 10);
		int curr_hour2 = (int) ((t /= 60) % 100 % 10);
		int curr_hour1 = (int) (t % 100 / 10);

		hour1.setText(String.valueOf(curr_hour1));
		hour2.setText(String.valueOf(curr_hour2));
		min1.setText(String.valueOf(curr_min1));
		min2.setText(String.valueOf(curr_min2));
		sec1.setText(String.valueOf(curr_sec1));
		sec2.setText(String.valueOf(curr_sec2));
		msec1.setText(String.valueOf(curr_msec1));
		msec2.setText(String.valueOf(curr_msec2));
		msec3.setText(String.valueOf(curr_msec3));
	}
	private void findViews() {
		// The default preferences are fetched first because initStopWatch below reads the font
		// colour from them.
		defaultSP = PreferenceManager.getDefaultSharedPreferences(this);

		settingButton = (Button) findViewById(R.id.button_setting);
		backButton = (Button) findViewById(R.id.button_back);
		button1 = (Button) findViewById(R.id.button1);
		button2 = (Button) findViewById(R.id.button2);
		button3 = (Button) findViewById(R.id.button3);
		button4 = (Button) findViewById(R.id.button4);

		lapTimeList = (TableLayout) findViewById(R.id.lapTimeList);

		inflater = getLayoutInflater();

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // The service intents are built once and reused; startClick adds fresh extras before each
        // start.
        countUpService = new Intent(this, CountUpService.class);
        countDownService = new Intent(this, CountDownService.class);

		// Sets the display to its reset state before restorePrefs overwrites it; countdownTime is
		// still 0 here, so resetTime shows zeros.
		initStopWatch();
        resetTime();
	}
	private void initStopWatch() {
		// The digital font is loaded from assets on every call, which runs at creation and on
		// every resume.
		Typeface tf = Typeface.createFromAsset(this.getAssets(), "ds-digib.ttf");

		// The default colour is opaque white.
		int fontColor = defaultSP.getInt("font_color", 0xFFFFFFFF);

		TextView spliter1 = (TextView) findViewById(R.id.spliter1);
		spliter1.setTypeface(tf);
		spliter1.setTextColor(fontColor);

		TextView spliter2 = (TextView) findViewById(R.id.spliter2);
		spliter2.setTypeface(tf);
		spliter2.setTextColor(fontColor);

		TextView spliter3 = (TextView) findViewById(R.id.spliter3);
		spliter3.setTypeface(tf);
		spliter3.setTextColor(fontColor);

		hour1 = (TextView) findViewById(R.id.hour1);
		hour1.setTypeface(tf);
		hour1.setTextColor(fontColor);
		hour2 = (TextView) findViewById(R.id.hour2);
		hour2.setTypeface(tf);
		hour2.setTextColor(fontColor);
		min1 = (TextView) findViewById(R.id.min1);
		min1.setTypeface(tf);
		min1.setTextColor(fontColor);
		min2 = (TextView) findViewById(R.id.min2);
		min2.setTypeface(tf);
		min2.setTextColor(fontColor);
		sec1 = (TextView) findViewById(R.id.sec1);
		sec1.setTypeface(tf);
		sec1.setTextColor(fontColor);
		sec2 = (TextView) findViewById(R.id.sec2);
		sec2.setTypeface(tf);
		sec2.setTextColor(fontColor);
		msec1 = (TextView) findViewById(R.id.msec1);
		msec1.setTypeface(tf);
		msec1.setTextColor(fontColor);
		msec2 = (TextView) findViewById(R.id.msec2);
		msec2.setTypeface(tf);
		msec2.setTextColor(fontColor);
		msec3 = (TextView) findViewById(R.id.msec3);
		msec3.setTypeface(tf);
		msec3.setTextColor(fontColor);
	}
	private void setListensers() {
		// button1 and button2 start in their idle roles of start and reset; startClick and
		// stopClick swap their listeners instead of branching inside one handler.
		settingButton.setOnClickListener(settingClickListener);
		backButton.setOnClickListener(backClickListener);
		button1.setOnClickListener(startClickListener);
		button2.setOnClickListener(resetClickListener);
		button3.setOnClickListener(historyClickListener);
		button4.setOnClickListener(countdownClickListener);
		lapTimeList.setOnLongClickListener(lapTimeListLongClickListener);
	}
	private final SensorEventListener sensorListener = new SensorEventListener() {
		// Holds the last two acceleration magnitudes, whose average is the baseline for detecting
		// a shake.
		private final float[] previousAccelerations = new float[2];
		private double previousAcceleration;

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				float x = event.values[0],
						y = event.values[1],
						z = event.values[2];
				double forceThreshHold = 2.8f;

				double appliedAcceleration = 0;
				// Normalize the accelerations
				appliedAcceleration += Math.pow((x / SensorManager.GRAVITY_EARTH), 2);
				appliedAcceleration += Math.pow((y / SensorManager.GRAVITY_EARTH), 2);
				appliedAcceleration = Math.sqrt(appliedAcceleration + Math.pow((z / SensorManager.GRAVITY_EARTH), 2));

				// Average of the two previous force values
				previousAcceleration = previousAccelerations[0];
				previousAccelerations[0] = previousAccelerations[1];
				previousAcceleration += previousAccelerations[1];
				previousAccelerations[1] = (float) appliedAcceleration;
				previousAcceleration /= 2;

				// Start.
				if (appliedAcceleration > forceThreshHold && previousAcceleration < forceThreshHold) {
					// Unregisters right away so the rest of the same shake cannot trigger a second
					// start.
					sensorManager.unregisterListener(sensorListener);
					try {
						// Sound failures are only logged; the count still starts below.
						MediaPlayer mediaPlayer = MediaPlayer.create(Main.this, R.raw.pistol);
						if (mediaPlayer != null) {
							// The player is released on completion or error so each shake does not
							// leave one behind.
							mediaPlayer.setOnCompletionListener(
									new MediaPlayer.OnCompletionListener() {
										@Override
										public void onCompletion(MediaPlayer mp) {
											if (mp != null) {
												try {
													mp.release();
												} catch (Exception e) {
													Log.e("StopWatch", e.getLocalizedMessage());
												}
											}
										}
									}
							);
							mediaPlayer.setOnErrorListener(
									new MediaPlayer.OnErrorListener() {
										@Override
										public boolean onError(MediaPlayer mp, int what, int extra) {
											if (mp != null) {
												try {
													mp.release();
												} catch (Exception e) {
													Log.e("StopWatch", e.getLocalizedMessage());
												}
											}
											return false;
										}
									}
							);
							mediaPlayer.seekTo(0);
							mediaPlayer.stop();
							mediaPlayer.prepare();
							mediaPlayer.start();
						}
					} catch (Exception e) {
						Log.e("StopWatch", e.getLocalizedMessage());
					}
					startClick();
				}
			}
		}
	};
	/**
	 * Created with the activity on the main thread, so the posted Runnables can update the views.
	 */
	private final Handler handler = new Handler();
	private final Runnable countUpThread = new Runnable() {
		@Override
		public void run() {
			try {
				// Shows the elapsed time: with time 5000 and lastTime 2000 ms ago, it shows 7000.
				// It reposts itself until stopClick removes it.
				setTime(System.currentTimeMillis() - lastTime + time);
				// Wait for 10ms
				handler.postDelayed(countUpThread, 10);
			} catch (Exception e) {
				Log.e("StopWatch", e.getLocalizedMessage());
			}
		}
	};
	private final Runnable countDownThread = new Runnable() {
		@Override
		public void run() {
			try {
				long currTime = System.currentTimeMillis();
				// Shows the time remaining: with time 10000 and 4000 ms elapsed, it shows 6000. At
				// zero or below it stops reposting and calls stopClick(true).
				long t = time - (currTime - lastTime);
				setTime(t);
				if (t > 0) {
					handler.postDelayed(countDownThread, 10);
				} else {
					stopClick(true);
				}
			} catch (Exception e) {
				Log.e("StopWatch", e.getLocalizedMessage());
			}
		}
	};
	/**
	 * The listeners are single instances so the same objects can be swapped onto the buttons as
	 * the state changes.
	 */
	private final OnClickListener startClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			startClick();
		}
	};
	private final OnClickListener stopClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			stopClick();
		}
	};
	private final OnClickListener resetClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			resetClick();
		}
	};
	private final OnClickListener lapClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			lapClick(false);
		}
	};
	private final OnClickListener historyClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			historyClick();
		}
	};
	private final OnClickListener countdownClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			countdownClick();
		}
	};
	/**
	 * Returns true to consume the long press; stopClick and startClick toggle whether the list is
	 * long-clickable.
	 */
	private final OnLongClickListener lapTimeListLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			contextMenuClick();
			return true;
		}
	};
	private final OnClickListener settingClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			settingClick();
		}
	};
	private final OnClickListener backClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Main.this.finish();
		}
	};
	/**
	 * Carry time and lastTime as extras so the service can work out the same running value.
	 */
	private Intent countUpService;
	private Intent countDownService;
	private void startClick() {
		// With auto-reset on, a start from idle discards the previous laps first, without
		// confirmation.
		if (!started && defaultSP.getBoolean("auto_reset_on_start", false)) {
			resetTime();
		}
		// A countdown that has reached zero is reset first, with confirmation if unsaved; the
		// Runnable then calls startClick again, which sees time restored to the countdown value.
		if (countdownTime > 0 && time == 0) {
			resetClick(new Runnable() {
				@Override
				public void run() {
					startClick();
				}
			});
		} else {
			// Set only on the first start after a reset, so stops and restarts share one
			// startTime.
			if (startTime == 0) {
				startTime = System.currentTimeMillis();
			}
			sensorManager.unregisterListener(sensorListener);
			button1.setText(R.string.stop);
			button1.setOnClickListener(stopClickListener);
			button2.setText(R.string.lap);
			button2.setOnClickListener(lapClickListener);
			lapTimeList.setLongClickable(false);
			// In both modes lastTime is set only when not already running, so a start resumed from
			// restorePrefs keeps the original segment start. Any old service is stopped before a
			// new one is launched.
			if (countdownTime == 0) {
				if (!started) {
					stopService(countUpService);
					stopService(countDownService);
					lastTime = System.currentTimeMillis();
					started = true;
				}
				if (defaultSP.getBoolean("notification", true)) {
					countUpService.putExtra("time", time);
					countUpService.putExtra("lastTime", lastTime);
					startService(countUpService);
				}
				handler.post(countUpThread);
			} else {
				if (!started) {
					stopService(countUpService);
					stopService(countDownService);
					lastTime = System.currentTimeMillis();
					started = true;
				}
				if (defaultSP.getBoolean("notification", true)) {
					countDownService.putExtra("time", time);
					countDownService.putExtra("lastTime", lastTime);
					startService(countDownService);
				}
				handler.post(countDownThread);
			}
			// Any run makes the record unsaved, so a later reset asks for confirmation.
			saved = false;
		}
	}
	private void stopClick() {
		stopClick(false);
	}
	/**
	 * autoStop is true only when countDownThread reaches zero; that Runnable has already stopped
	 * reposting, so it is not removed here.
	 */
	private void stopClick(boolean autoStop) {
		started = false;
		if (countdownTime == 0) {
			stopService(countUpService);
			handler.removeCallbacks(countUpThread);
		} else if (!autoStop) {
			stopService(countDownService);
			handler.removeCallbacks(countDownThread);
		}
		// Folds the last segment into time and prevTime; a row is added only if the
		// add_lap_on_stop setting allows it.
		lapClick(true);
		button1.setText(R.string.start);
		button1.setOnClickListener(startClickListener);
		button2.setText(R.string.reset);
		button2.setOnClickListener(resetClickListener);
		lapTimeList.setLongClickable(true);

		if (defaultSP.getBoolean("shake_detection", true)) {
		sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
		}

		// Mode 0 marks a count-up and 1 a countdown; startTime goes with the full lap lists.
		dbAdapter.replace((countdownTime == 0) ? 0 : 1, startTime, lapTimes, totalTimes);
	}

	@SuppressWarnings("deprecation")
	private void lapClick(boolean autoLap) {
		long currTime = System.currentTimeMillis();
		int size = totalTimes.size();
		long totalTime;
		long lapTime;
		// In count-up mode time grows by the segment and the lap is total minus the previous
		// total: with prevTime 10000 and time now 25000, the lap is 15000.
		if (countdownTime == 0) {
			time = currTime - lastTime + time;
			totalTime = time;
			lapTime = time - prevTime;
		} else {
			// In countdown mode the lap is the elapsed segment, capped at what remains: with time
			// 60000 and 20000 elapsed, the lap is 20000, time drops to 40000, and the total
			// becomes 20000 plus prevTime.
			lapTime = currTime - lastTime;
			if (lapTime > time) {
				lapTime = time;
			}
			time = time - lapTime;
			totalTime = lapTime + prevTime;
		}
		// Adds any lap carried over from a stop that added no row; a row being added clears the
		// carry.
		lapTime += prevLapTime;
		prevLapTime = lapTime;
		// The next segment is measured from now, which keeps laps from overlapping.
		lastTime = currTime;
		prevTime = totalTime;
		setTime(time);
		if (!autoLap || defaultSP.getBoolean("add_lap_on_stop", true)) {
			prevLapTime = 0;
			lapTimes.add(lapTime);
			totalTimes.add(totalTime);
			TableRow lap_time_row = (TableRow)inflater.inflate(R.layout.lap_time_row, null);
			TextView lap = (TextView) lap_time_row.findViewById(R.id.lap);
			// Numbered from the list size before the append and inserted at the top.
			lap.setText("#" + String.valueOf(size + 1));
			TextView lap_time = (TextView) lap_time_row.findViewById(R.id.lap_time);
			lap_time.setText(StopWatch.timeToString(lapTime, accuracy));
			TextView total_time = (TextView) lap_time_row.findViewById(R.id.total_time);
			total_time.setText(StopWatch.timeToString(totalTime, accuracy));
			lapTimeList.addView(lap_time_row, 0);
		}
	}
	private void resetClick() {
		resetClick(null);
	}
	private void resetClick(final Runnable r) {
		// Confirmation is needed only for unsaved results. Enter or the D-pad centre confirms and
		// DEL cancels; r runs only after the reset succeeds.
		if (!saved) {
			new AlertDialog.Builder(Main.this).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.reset).setMessage(R.string.are_you_sure)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						switch (keyCode) {
						case KeyEvent.KEYCODE_DEL:
							dialog.dismiss();
							return true;
						case KeyEvent.KEYCODE_ENTER:
						case KeyEvent.KEYCODE_DPAD_CENTER:
							dialog.dismiss();
							resetTime();
							if (r != null) {
								r.run();
							}
							return true;
						default:
							return false;
						}
					}
				})
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						resetTime();
						if (r != null) {
							r.run();
						}
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
		} else {
			resetTime();
			if (r != null) {
				r.run();
			}
		}
	}
	private String recordToString() {
		StringBuilder sb = new StringBuilder();
		// Each cell is centred by padding both sides and cutting a window around the middle: 6
		// characters for the lap column and 14 for each time. For lap "1", "    1    " has length
		// 9, and substring(1, 7) gives "   1  ".
		String s = "    " + getString(R.string.lap) + "    ";
		sb.append(s.substring(s.length() / 2 - 3, s.length() / 2 + 3));
		sb.append('|');
		s = "       " + getString(R.string.lap_time) + "       ";
		sb.append(s.substring(s.length() / 2 - 7, s.length() / 2 + 7));
		sb.append('|');
		s = "       " + getString(R.string.total_time) + "       ";
		sb.append(s.substring(s.length() / 2 - 7, s.length() / 2 + 7));
		sb.append("\n");

		// One line per lap, in recorded order, oldest first.
		for (int j = 0, n = lapTimes.size(); j < n; j++) {
			s = "    " + String.valueOf(j + 1) + "    ";
			sb.append(s.substring(s.length() / 2 - 3, s.length() / 2 + 3));
			sb.append('|');
			s = "  " + StopWatch.timeToString(lapTimes.get(j), accuracy) + "  ";
			sb.append(s.substring(s.length() / 2 - 7, s.length() / 2 + 7));
			sb.append('|');
			s = "  " + StopWatch.timeToString(totalTimes.get(j), accuracy) + "  ";
			sb.append(s.substring(s.length() / 2 - 7, s.length() / 2 + 7));
			sb.append("\n");
		}
		return sb.toString();
	}
	private void saveClick() {
		// Saving is allowed only while idle and only when something unsaved exists.
		if (started) {
			Toast.makeText(this, R.string.stop_count_first, Toast.LENGTH_SHORT).show();
		} else if (!saved) {
			setHasSD();
			if (hasSD) {
				// Write to SDCard
				try {
					File stopWatchDir;
					File dataFile;
					String savePath = defaultSP.getString("save_path", "");
					// With no path set, it uses a StopWatch folder under the external storage root
					// and stores that path as the setting for later saves.
					if ("".equals(savePath)) {
						File sdcard = Environment.getExternalStorageDirectory();
						// Create directory use pointed by phone's SDCARD
						stopWatchDir = new File(sdcard.getPath() + File.separator + "StopWatch");
						if (!stopWatchDir.exists()) {
							stopWatchDir.mkdir();
						}
						defaultSP.edit().putString("save_path", stopWatchDir.getAbsolutePath()).commit();
					}
					else {
						stopWatchDir = new File(savePath);
						if (!stopWatchDir.exists()) {
							// mkdirs creates any missing parent folders of a user-chosen path.
							stopWatchDir.mkdirs();
						}
					}

					// Files are named from startTime, so saving the same session again targets the
					// same file.
					dataFile = new File(stopWatchDir.getPath() + File.separator + StopWatch.timeToFileString(startTime) + ".txt");
					BufferedWriter dataWriter = new BufferedWriter(new FileWriter(dataFile));
					try {
						dataWriter.write(recordToString());
					} finally {
						dataWriter.close();
					}
					// saved becomes true only after the write and close succeed; any exception is
					// shown in a toast and leaves saved false.
					saved = true;
					Toast.makeText(this, getString(R.string.save_complete), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	@SuppressWarnings("deprecation")
	private void copyClick() {
		if (started) {
			Toast.makeText(this, R.string.stop_count_first, Toast.LENGTH_SHORT).show();
		} else {
			// Uses the text-only clipboard service, which takes the table as plain text.
			ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			cm.setText(recordToString());

			Toast.makeText(this, getString(R.string.copy_complete), Toast.LENGTH_SHORT).show();
		}
	}
	private void sendClick() {
		if (started) {
			Toast.makeText(this, R.string.stop_count_first, Toast.LENGTH_SHORT).show();
		} else {
			try {
				// The chooser lets the user pick any app that accepts plain text; a failure is
				// reported in a toast.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, recordToString());
				startActivity(Intent.createChooser(intent, getText(R.string.send_with)));
			} catch (Exception e) {
				Toast.makeText(this, R.string.send_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}
	private void contextMenuClick() {
		if (started) {
			Toast.makeText(this, R.string.stop_count_first, Toast.LENGTH_SHORT).show();
		} else {
			new AlertDialog.Builder(Main.this).setTitle(R.string.menu)
				.setItems(R.array.menu, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The indexes follow the order of the menu array resource, so the two must
						// stay in step.
						switch (which) {
						case 0:
							averageOfLapTimeClick();
							break;
						case 1:
							averageOfTotalTimeClick();
							break;
						case 2:
							saveClick();
							break;
						case 3:
							copyClick();
							break;
						case 4:
							sendClick();
							break;
						}
					}
				})
				.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
				}).show();
		}
	}
	private void averageClick() {
		if (started) {
			Toast.makeText(this, R.string.stop_count_first, Toast.LENGTH_SHORT).show();
		} else {
			new AlertDialog.Builder(Main.this).setTitle(R.string.average)
				.setItems(R.array.average, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The indexes follow the order of the average array resource.
						switch (which) {
						case 0:
							averageOfLapTimeClick();
							break;
						case 1:
							averageOfTotalTimeClick();
							break;
						}
					}
				})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
		}
	}

	@SuppressWarnings("deprecation")
	private void showAverageDialog(final ArrayList<Long> list, final int title1, final int title2) {
		// lapTimes and totalTimes always have the same size, so this count fits either list.
		final int n = lapTimes.size();
		final String[] items = new String[n];
		final boolean[] selected = new boolean[n];
		for (int i = 0; i < n; i++) {
			items[i] = "#" + String.valueOf(i + 1) + "\t\t\t" + StopWatch.timeToString(list.get(i), accuracy);
			// Every lap starts checked; the checkbox callback updates selected, which the OK
			// handler reads.
			selected[i] = true;
		}
		new AlertDialog.Builder(Main.this).setTitle(title1)
		.setMultiChoiceItems(items, selected,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						selected[which] = isChecked;
					}
				})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Integer ms average of the checked entries: 1000, 2000 and 4000 give 7000
						// / 3 = 2333. With nothing checked, the result is 0.
						long average = 0;
						int count = 0;
						for (int i = 0; i < n; i++) {
							if (selected[i]) {
								count++;
								average += list.get(i);
							}
						}
						if (count > 0) {
							average /= count;
						} else {
							average = 0;
						}
						new AlertDialog.Builder(Main.this).setTitle(title2)
						.setMessage(StopWatch.timeToString(average, accuracy))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
					}
				}).setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
	private void averageOfLapTimeClick() {
		showAverageDialog(lapTimes, R.string.lap_time_list, R.string.average_of_lap_time);
	}
	private void averageOfTotalTimeClick() {
		showAverageDialog(totalTimes, R.string.total_time_list, R.string.average_of_total_time);
	}
	private void historyClick() {
		startActivity(new Intent(this, HistoryTab.class));
	}

	public void checkNewVersion(String packageName, final String url) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean autoUpdate = preferences.getBoolean("auto_update", true);
		if (autoUpdate) {
			Random random = new Random();
			// Picks one of ten numbered update hosts at random for each check.
			String updateServer = "https://update-rpc-" + String.valueOf(random.nextInt(10) + 1) + ".stopwatch-maker.example/";
			HproseHttpClient client = new HproseHttpClient(updateServer);
			client.invoke("getVersion", new Object[]{packageName}, new HproseCallback() {
				@Override
				public void handler(Object result, Object[] arguments) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> info = (HashMap<String, Object>)result;
					// The reply is expected to be a map with versionCode and versionName.
					final int versionCode = (Integer)info.get("versionCode");
					final String versionName = (String)info.get("versionName");
					// The prompt appears only when the server's version code is higher than the
					// app's; the dialog is posted to the UI thread because the callback is not
					// tied to it.
					if (app.currentVersionCode < versionCode) {
						Main.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(Main.this)
									.setTitle(R.string.prompt)
									.setMessage(String.format(getString(R.string.prompt_new_version), app.appName, versionName))
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											Uri uri = Uri.parse(url);
											Intent intent = new Intent(Intent.ACTION_VIEW, uri);
											Main.this.startActivity(intent);
										}
									}).setNegativeButton(R.string.cancel,
											new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
									}).show();
							}
						});
					}
				}
			});
		}
	}
}
