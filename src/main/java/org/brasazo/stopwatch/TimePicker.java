/*
 * Inflates three NumberPickers and converts between their hour, minute and second values and a
 * count of milliseconds.
 */
package org.brasazo.stopwatch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

/**
 * The countdown time dialog's view: hours, minutes and seconds, each on its own NumberPicker.
 * Hours go up to 99, as StopWatch.timeToString wraps them at 100.
 */
public class TimePicker extends FrameLayout {
	private final NumberPicker hour;
	private final NumberPicker minute;
	private final NumberPicker second;

	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.time_picker, this, true);
		hour = initPicker(R.id.hour, 99);
		minute = initPicker(R.id.minute, 59);
		second = initPicker(R.id.second, 59);
	}

	private NumberPicker initPicker(int id, int max) {
		NumberPicker picker = (NumberPicker) findViewById(id);
		picker.setMinValue(0);
		picker.setMaxValue(max);
		return picker;
	}

	/**
	 * Sub-second milliseconds are dropped, and hours wrap at 100. For example, 3723456 ms is 3723
	 * s, which sets 1 h, 2 min and 3 s.
	 */
	public void setCurrentTime(long time) {
		long seconds = time / 1000;
		second.setValue((int) (seconds % 60));
		minute.setValue((int) (seconds / 60 % 60));
		hour.setValue((int) (seconds / 3600 % 100));
	}

	public long getCurrentTime() {
		// The result is always a whole number of seconds, so a value passed through setCurrentTime
		// and back loses its fraction.
		return ((hour.getValue() * 60L + minute.getValue()) * 60 + second.getValue()) * 1000;
	}
}
