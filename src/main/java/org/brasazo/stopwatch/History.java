/*
 * Shows one saved timing record as a table of laps and lets the user save it to a text file, copy
 * it, share it or average chosen laps. onCreate reads the mode and start time from the launching
 * intent and loads the record through DbAdapter. It closes the activity when no record is found;
 * otherwise findViews, initViews, setListensers and setOrientation run in that order. record holds
 * two parallel rows, lap times and running totals, indexed by lap. Save, copy and send all format
 * it with recordToString, and the buttons and the long-press menu call the same handlers.
 */
package org.brasazo.stopwatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class History extends Activity {

    private StopWatch app;

    /**
     * Which list the record belongs to; it is read from the intent with default 0 and passed with
     * time to DbAdapter.query.
     */
    private int mode;

    /**
     * Key of the record: also shown as the title and used to name the saved file.
     */
    private long time;

    private Button settingButton;

    private Button backButton;

    private Button button1;

    private Button button2;

    private Button button3;

    private Button button4;

    private LayoutInflater inflater;

    private TableLayout lapTimeList;

    private DbAdapter dbAdapter;

    /**
     * Set in findViews, so setOrientation and saveClick depend on findViews having run first.
     */
    private SharedPreferences defaultSP;

    /**
     * record[0][i] is lap i's time and record[1][i] the total at that lap; every loop takes its
     * length from row 0 only.
     */
    private long[][] record;

    private final View.OnClickListener saveClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            saveClick();
        }
    };

    private final View.OnClickListener copyClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            copyClick();
        }
    };

    private final View.OnClickListener sendClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            sendClick();
        }
    };

    private final View.OnClickListener averageClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            averageClick();
        }
    };

    private final View.OnLongClickListener lapTimeListLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            contextMenuClick();
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        app = (StopWatch) getApplication();
        app.updateLanguage();

        // The adapter is opened before the query and stays open until onDestroy, which also runs
        // when finish is called for a missing record.
        dbAdapter = new DbAdapter(this);
        dbAdapter.open();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);

        Intent intent = getIntent();
        mode = intent.getIntExtra("mode", 0);
        time = intent.getLongExtra("time", 0);

        record = dbAdapter.query(mode, time);
        // No record for this mode and time: the activity closes without building views, so the
        // fields set in findViews stay null.
        if (record == null) {
            finish();
        } else {
            findViews();
            initViews();
            setListensers();
            AdManager.setAdViews(this);// show ads
            setOrientation();
        }
    }

    @Override
    protected void onDestroy() {
        dbAdapter.close();
        super.onDestroy();
    }

    private void setOrientation() {
        // The preference is stored as a string and parsed to the int that setRequestedOrientation
        // takes; a non-numeric value would throw NumberFormatException here.
        String orientation = defaultSP.getString("screen_orientation", "4");
        int i = Integer.parseInt(orientation);
        setRequestedOrientation(i);
    }

    private void findViews() {
        defaultSP = PreferenceManager.getDefaultSharedPreferences(this);
        settingButton = (Button) findViewById(R.id.button_setting);
        backButton = (Button) findViewById(R.id.button_back);
        button1 = (Button) findViewById(R.id.button1);
        button2 = (Button) findViewById(R.id.button2);
        button3 = (Button) findViewById(R.id.button3);
        button4 = (Button) findViewById(R.id.button4);
        inflater = getLayoutInflater();
        lapTimeList = (TableLayout) findViewById(R.id.lapTimeList);
    }

    private void initViews() {
        TextView title = (TextView) findViewById(R.id.app_name);
        title.setText(StopWatch.timeToString(time));

        // One table row per lap; row 1 of record must be at least as long as row 0.
        int n = record[0].length;
        for (int i = 0; i < n; i++) {
            TableRow row = (TableRow) inflater.inflate(R.layout.lap_time_row, null);

            TextView lap = (TextView) row.findViewById(R.id.lap);
            // Labels count from #1 although the array index starts at 0.
            lap.setText("#" + String.valueOf(i + 1));

            TextView lap_time = (TextView) row.findViewById(R.id.lap_time);
            lap_time.setText(StopWatch.timeToString(record[0][i], 3));

            TextView total_time = (TextView) row.findViewById(R.id.total_time);
            total_time.setText(StopWatch.timeToString(record[1][i], 3));

            lapTimeList.addView(row);
        }
    }

    private void setListensers() {
        settingButton.setOnClickListener(settingClickListener);
        backButton.setOnClickListener(backClickListener);
        button1.setOnClickListener(saveClickListener);
        button2.setOnClickListener(copyClickListener);
        button3.setOnClickListener(sendClickListener);
        button4.setOnClickListener(averageClickListener);
        lapTimeList.setOnLongClickListener(lapTimeListLongClickListener);
    }

    /**
     * Builds a plain-text table with columns 6, 14 and 14 characters wide, joined by '|'. Each
     * cell pads its text on both sides and keeps the window of that width around the middle, which
     * centres short text and cuts long text down to its middle. Example: header "Lap" becomes "
     * Lap    " (11 chars), middle 5, substring(2, 8) gives "  Lap ".
     */
    private String recordToString() {
        StringBuilder data = new StringBuilder();
        String temp;

        // display table header
        temp = "    " + getString(R.string.lap) + "    ";
        data.append(temp.substring(temp.length() / 2 - 3, temp.length() / 2 + 3));
        data.append('|');
        temp = "       " + getString(R.string.lap_time) + "       ";
        data.append(temp.substring(temp.length() / 2 - 7, temp.length() / 2 + 7));
        data.append('|');
        temp = "       " + getString(R.string.total_time) + "       ";
        data.append(temp.substring(temp.length() / 2 - 7, temp.length() / 2 + 7));
        data.append("\n");

        // display data
        int n = record[0].length;
        for (int i = 0; i < n; i++) {
            // Lap numbers get 4 spaces each side, so the 6-wide window always fits: for lap 12,
            // temp is 10 chars and substring(2, 8) gives "  12  ".
            temp = "    " + String.valueOf(i + 1) + "    ";
            data.append(temp.substring(temp.length() / 2 - 3, temp.length() / 2 + 3));
            data.append('|');
            // Time cells get only 2 spaces each side, so the window start (length/2 - 7) is
            // non-negative only when the formatted time has at least 10 characters. A 12-character
            // time gives a 16-character temp, middle 8, substring(1, 15).
            temp = "  " + StopWatch.timeToString(record[0][i], 3) + "  ";
            data.append(temp.substring(temp.length() / 2 - 7, temp.length() / 2 + 7));
            data.append('|');
            temp = "  " + StopWatch.timeToString(record[1][i], 3) + "  ";
            data.append(temp.substring(temp.length() / 2 - 7, temp.length() / 2 + 7));
            data.append("\n");
        }
        return data.toString();
    }

    private void saveClick() {
        File stopWatchDir;
        File dataFile;
        BufferedWriter dataWriter;
        // Only mounted external storage counts; otherwise the method does nothing and shows no
        // message.
        boolean hasSD = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        try {
            if (hasSD) {
                String savePath = defaultSP.getString("save_path", "");
                // First save: a StopWatch folder at the storage root is created with mkdir (one
                // level) and its absolute path is stored. Later saves therefore take the else
                // branch, which uses mkdirs for the stored path.
                if ("".equals(savePath)) {
                    File sdcard = Environment.getExternalStorageDirectory();
                    stopWatchDir = new File(sdcard.getPath() + File.separator + "StopWatch");
                    if (!stopWatchDir.exists()) {
                        stopWatchDir.mkdir();
                    }
                    defaultSP.edit().putString("save_path", stopWatchDir.getAbsolutePath()).commit();
                } else {
                    stopWatchDir = new File(savePath);
                    if (!stopWatchDir.exists()) {
                        stopWatchDir.mkdirs();
                    }
                }
                // The file name comes from the record's time, so saving the same record again
                // overwrites the earlier file.
                dataFile = new File(stopWatchDir.getPath() + File.separator
                        + StopWatch.timeToFileString(time) + ".txt");
                dataWriter = new BufferedWriter(new FileWriter(dataFile));
                try {
                    dataWriter.write(recordToString());
                } finally {
                    dataWriter.close();
                }
                Toast.makeText(this, getString(R.string.save_complete), Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (Exception e) {
            // Any failure, such as a folder that could not be created, shows the exception text.
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    private void copyClick() {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The legacy android.text.ClipboardManager replaces the clipboard with the formatted
        // table.
        cm.setText(recordToString());
        Toast.makeText(this, getString(R.string.copy_complete), Toast.LENGTH_SHORT).show();
    }

    private void sendClick() {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, recordToString());
            // The chooser lets the user pick the receiving app; if starting it throws, a short
            // failure message is shown instead.
            startActivity(Intent.createChooser(intent, getText(R.string.send_with)));
        } catch (Exception e) {
            Toast.makeText(this, R.string.send_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void contextMenuClick() {
        new AlertDialog.Builder(History.this).setTitle(R.string.menu).setItems(
                R.array.menu, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index in R.array.menu, so that array's order must match
                        // these cases; any index not listed does nothing.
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
                }).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void averageClick() {
        new AlertDialog.Builder(History.this).setTitle(R.string.average).setItems(
                R.array.average, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes R.array.average: the first item averages lap times, the
                        // second total times.
                        switch (which) {
                        case 0:
                            averageOfLapTimeClick();
                            break;
                        case 1:
                            averageOfTotalTimeClick();
                            break;
                        }
                    }
                }).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Shows list as checkable items, all checked at first, and on OK shows the mean of the checked
     * values. selected is shared by the checkbox listener and the OK handler, so OK sees the
     * user's latest choices. title1 titles the list and title2 the result.
     */
    private void showAverageDialog(final long[] list, int title1, final int title2) {
        final int n = list.length;
        String[] array = new String[n];
        final boolean[] selected = new boolean[n];
        for (int i = 0; i < n; i++) {
            array[i] = "#" + String.valueOf(i + 1) + "\t\t\t"
                    + StopWatch.timeToString(list[i], 3);
            selected[i] = true;
        }
        new AlertDialog.Builder(History.this).setTitle(title1).setMultiChoiceItems(
                array, selected, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean checked) {
                        selected[which] = checked;
                    }
                }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int count = 0;
                // This local time hides the field of the same name, so the field is left
                // unchanged.
                long time = 0;
                for (int i = 0; i < n; i++) {
                    if (selected[i]) {
                        count++;
                        time += list[i];
                    }
                }
                // Integer division truncates: checked values 1000, 1500 and 2001 sum to 4501, and
                // 4501 / 3 gives 1500. With nothing checked the result is 0.
                if (count > 0) {
                    time /= count;
                } else {
                    time = 0;
                }
                new AlertDialog.Builder(History.this).setTitle(title2).setMessage(
                        StopWatch.timeToString(time, 3)).setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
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

    /**
     * Declared below setListensers, but as instance field initialisers these are set before
     * onCreate runs, so they are not null there.
     */
    private View.OnClickListener settingClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            settingClick();
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    private void settingClick() {
        Intent intent = new Intent(this, PrefActivity.class);
        startActivity(intent);
    }

    /**
     * Both average actions pass a row of record itself, so the dialog reads the same values the
     * table shows.
     */
    private void averageOfLapTimeClick() {
        showAverageDialog(record[0], R.string.lap_time_list, R.string.average_of_lap_time);
    }

    private void averageOfTotalTimeClick() {
        showAverageDialog(record[1], R.string.total_time_list, R.string.average_of_total_time);
    }
}
