/*
 * Lists the saved record times for one mode and lets the user open, save, copy, share or delete a
 * record. onCreate copies every row of dbAdapter.list(mode) into times (the database keys) and
 * timelist (their display strings) at matching indices, so a list position maps straight to a key.
 * A tap opens History for that key. A long press opens a menu whose actions query the record again
 * with dbAdapter.query and format it with recordToString. The adapter is opened in onCreate and
 * closed in onDestroy.
 */
package org.brasazo.stopwatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class HistoryList extends Activity {

    /**
     * Read from the launching intent with default 0; passed on to History and used in every query
     * and delete.
     */
    private int mode;

    private StopWatch app;

    private DbAdapter dbAdapter;

    private SharedPreferences defaultSP;

    /**
     * Display strings shown by the list, index for index with times.
     */
    private String[] timelist;

    private long[] times;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        app = (StopWatch) getApplication();
        app.updateLanguage();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_list);

        Intent intent = getIntent();
        mode = intent.getIntExtra("mode", 0);

        dbAdapter = new DbAdapter(this);
        dbAdapter.open();
        defaultSP = PreferenceManager.getDefaultSharedPreferences(this);

        ListView contents = (ListView) findViewById(R.id.contents);
        // The cursor is read fully into arrays and then closed, so later clicks never touch it.
        Cursor data = dbAdapter.list(mode);
        if (data != null && data.getCount() != 0) {
            int count = data.getCount();
            times = new long[count];
            timelist = new String[count];
            int i = 0;
            // Rows are copied in cursor order, which is the order shown; the loop runs once per
            // row, so i stays below count.
            while (data.moveToNext()) {
                times[i] = data.getLong(data.getColumnIndex("time"));
                timelist[i] = StopWatch.timeToString(times[i]);
                i++;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    R.layout.history_list_item, timelist);
            contents.setAdapter(adapter);
            contents.setOnItemClickListener(onItemClickListener);
            contents.setOnItemLongClickListener(onItemLongClickListener);
        } else {
            // With no records a single placeholder item is shown; tapping it closes the activity,
            // and no long-press menu is set.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    R.layout.history_list_item, new String[] {
                        getString(R.string.no_history)
                    });
            contents.setAdapter(adapter);
            contents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    finish();
                }
            });
        }
        if (data != null) {
            data.close();
        }
        AdManager.setAdViews(this);// show ads
        setOrientation();
    }

    /**
     * Same fixed-width table as History.recordToString, but the record is passed in: columns of 6,
     * 14 and 14 characters, each cell centred by cutting a window around the middle of its padded
     * text.
     */
    private String recordToString(long[][] record) {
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
            temp = "    " + String.valueOf(i + 1) + "    ";
            data.append(temp.substring(temp.length() / 2 - 3, temp.length() / 2 + 3));
            data.append('|');
            // As in History, the time cell's window start is non-negative only for formatted times
            // of 10 or more characters.
            temp = "  " + StopWatch.timeToString(record[0][i], 3) + "  ";
            data.append(temp.substring(temp.length() / 2 - 7, temp.length() / 2 + 7));
            data.append('|');
            temp = "  " + StopWatch.timeToString(record[1][i], 3) + "  ";
            data.append(temp.substring(temp.length() / 2 - 7, temp.length() / 2 + 7));
            data.append("\n");
        }
        return data.toString();
    }

    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            viewClick(position);
        }
    };

    private final AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                final int position, long id) {
            // position is final so the menu callback, which runs later, can still use it; which
            // indexes R.array.history, whose order must match save, copy, send and delete.
            new AlertDialog.Builder(HistoryList.this).setTitle(timelist[position]).setItems(
                    R.array.history, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case 0:
                                saveClick(position);
                                break;
                            case 1:
                                copyClick(position);
                                break;
                            case 2:
                                sendClick(position);
                                break;
                            case 3:
                                deleteClick(position);
                                break;
                            }
                        }
                    }).setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
            // The long press is consumed, so no item click follows it.
            return true;
        }
    };

    private void viewClick(int position) {
        Intent intent = new Intent(this, History.class);
        intent.putExtra("mode", mode);
        // The key at this position identifies the record that History loads.
        intent.putExtra("time", times[position]);
        startActivity(intent);
    }

    /**
     * The record is fetched before the storage check and then written as in History.saveClick. The
     * default StopWatch folder is created once and remembered in save_path, and the file is named
     * from this record's time, replacing any earlier file of that name.
     */
    private void saveClick(int position) {
        long[][] result = dbAdapter.query(mode, times[position]);

        File stopWatchDir;
        File dataFile;
        BufferedWriter dataWriter;
        boolean hasSD = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        try {
            if (hasSD) {
                String savePath = defaultSP.getString("save_path", "");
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
                dataFile = new File(stopWatchDir.getPath() + File.separator
                        + StopWatch.timeToFileString(times[position]) + ".txt");
                dataWriter = new BufferedWriter(new FileWriter(dataFile));
                try {
                    dataWriter.write(recordToString(result));
                } finally {
                    dataWriter.close();
                }
                Toast.makeText(this, getString(R.string.save_complete), Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    private void copyClick(int position) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Each action queries the database afresh rather than keeping records in memory.
        cm.setText(recordToString(dbAdapter.query(mode, times[position])));
        Toast.makeText(this, getString(R.string.copy_complete), Toast.LENGTH_SHORT).show();
    }

    private void sendClick(int position) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, recordToString(dbAdapter.query(mode,
                    times[position])));
            startActivity(Intent.createChooser(intent, getText(R.string.send_with)));
        } catch (Exception e) {
            Toast.makeText(this, R.string.send_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes only after the user confirms. On yes the row is removed, a new HistoryTab is opened
     * on the same mode and this activity finishes, so the list is rebuilt from the database. No
     * leaves everything unchanged, and the dialog closes on its own.
     */
    private void deleteClick(final int position) {
        new AlertDialog.Builder(this).setIcon(
                android.R.drawable.ic_dialog_alert).setTitle(R.string.delete).setMessage(
                R.string.are_you_sure).setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dbAdapter.delete(mode, times[position]);
                        Intent intent = new Intent(HistoryList.this, HistoryTab.class);
                        intent.putExtra("mode", mode);
                        startActivity(intent);
                        finish();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        }).show();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        dbAdapter.close();
        super.onDestroy();
    }

    private void setOrientation() {
        // The stored string is parsed to the int setRequestedOrientation takes; a non-numeric
        // value would throw NumberFormatException.
        String orientation = defaultSP.getString("screen_orientation", "4");
        int i = Integer.parseInt(orientation);
        setRequestedOrientation(i);
    }

}
