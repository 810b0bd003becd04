/*
 * Shows the settings screen from the preference XML and handles language entries itself. A click
 * on a key starting with "lang_" stores a language code under "lang", switches the application's
 * resource locale, and relaunches the screen so it redraws in that language.
 */
package org.brasazo.stopwatch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.Locale;

public class PrefActivity extends PreferenceActivity {
	public void onCreate(Bundle savedInstanceState){
		((StopWatch)getApplication()).updateLanguage();
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);
    }
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String key = preference.getKey();
		boolean result = true;
		if(key.startsWith("lang_")){
			Resources resources= getApplication().getResources();
			Configuration conf = resources.getConfiguration();
			if(key.equals("lang_default")){
				// An empty code means follow the device locale. commit writes synchronously, so
				// the value is stored before the restart.
				prefs.edit().putString("lang", "").commit();
				conf.locale=Locale.getDefault();
			}
			else if(key.equals("lang_en")){
				prefs.edit().putString("lang", "en").commit();
				conf.locale=Locale.ENGLISH;
			}
			else if(key.equals("lang_cn")){
				prefs.edit().putString("lang", "cn").commit();
				conf.locale=Locale.SIMPLIFIED_CHINESE;
			}
			else if(key.equals("lang_tw")){
				prefs.edit().putString("lang", "tw").commit();
				conf.locale=Locale.TRADITIONAL_CHINESE;
			}
			else if(key.equals("lang_ko")){
				prefs.edit().putString("lang", "ko").commit();
				conf.locale=Locale.KOREAN;
			}
			else if(key.equals("lang_ja")){
				prefs.edit().putString("lang", "ja").commit();
				conf.locale=Locale.JAPANESE;
			}
			resources.updateConfiguration(conf, resources.getDisplayMetrics());

			// Starting a copy of the current intent and finishing this instance rebuilds the
			// screen with the new locale's strings.
			Intent intent = new Intent(getIntent());
			startActivity(intent);
			finish();
		}
		else{
			result = super.onPreferenceTreeClick(preferenceScreen, preference);
		}
		return result;
	}
}
