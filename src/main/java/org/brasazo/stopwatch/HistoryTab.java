/*
 * Hosts two tabs, each a HistoryList: the first lists mode 0 and the second mode 1, under a header
 * with settings and back buttons. The tab selected at start is the mode from the launching intent.
 */
package org.brasazo.stopwatch;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

public class HistoryTab extends TabActivity {

    private Button backButton;
    private Button settingButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StopWatch app = (StopWatch) this.getApplication();
        // initialize header view
        LayoutInflater headerInflater = this.getLayoutInflater();
        View headerView = headerInflater.inflate(R.layout.header, null);
        // The header is inserted before every other child of the view that holds the tab content;
        // this happens before super.onCreate.
        ViewGroup parent = (ViewGroup) this.getTabHost().getTabContentView().getParent();
        ((TextView) headerView.findViewById(R.id.app_name)).setText(R.string.history_record);
        parent.addView(headerView, 0);

        app.updateLanguage();
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        int mode = intent.getIntExtra("mode", 0);

        TabHost tabHost = getTabHost();
        Intent countUpTabList = new Intent(this, HistoryList.class);
        // Tab order fixes the index: tab 0 lists mode 0 and tab 1 mode 1, so setCurrentTab(mode)
        // selects the list for the incoming mode.
        countUpTabList.putExtra("mode", 0);
        Intent countDownTabList = new Intent(this, HistoryList.class);
        countDownTabList.putExtra("mode", 1);
        tabHost.addTab(tabHost.newTabSpec("countup").setIndicator(
                getText(R.string.countup),
                getResources().getDrawable(R.drawable.stat_sys_stopwatch))
                .setContent(countUpTabList));
        tabHost.addTab(tabHost.newTabSpec("countdown").setIndicator(
                getText(R.string.countdown),
                getResources().getDrawable(R.drawable.stat_sys_timer)).setContent(
                        countDownTabList));
        // The incoming mode defaults to 0, which opens the first tab.
        tabHost.setCurrentTab(mode);
        settingButton = (Button) findViewById(R.id.button_setting);
        backButton = (Button) findViewById(R.id.button_back);
        settingButton.setOnClickListener(settingClickListener);
        backButton.setOnClickListener(backClickListener);
        setOrientation();
    }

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

    private void setOrientation() {
        // Same preference as the other screens: the stored string is parsed to the int
        // setRequestedOrientation takes, and a non-numeric value would throw
        // NumberFormatException.
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(this);
        String pref = sp.getString("screen_orientation", "4");
        int i = Integer.parseInt(pref);
        setRequestedOrientation(i);
    }

}
