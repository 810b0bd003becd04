/*
 * Holds app-wide state set when the process starts: the stored language code, the package label
 * and the version, plus static helpers that turn millisecond values into text. updateLanguage runs
 * at creation, on each configuration change and from PrefActivity; it reads the "lang" preference
 * and, when one is set, forces the resource locale to match.
 */
package org.brasazo.stopwatch;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import java.util.Locale;

public class StopWatch extends Application {
	public String appName;
	public int currentVersionCode;
	public String currentVersionName;
	public String lang;
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		updateLanguage();
	}
	public void onCreate(){
		super.onCreate();
		updateLanguage();
		initVersionInfo(getPackageName());
	}
	/**
	 * On failure the method returns early, leaving any field not yet set at null or 0.
	 */
	private void initVersionInfo(String packageName){
		PackageManager pm = this.getPackageManager();
		PackageInfo packInfo;
		try {
			packInfo = pm.getPackageInfo(packageName,0);
			appName = (String)packInfo.applicationInfo.loadLabel(pm);
		} catch (Exception e) {
			return;
		}
		currentVersionCode =  packInfo.versionCode;
		currentVersionName = packInfo.versionName;
	}
	public void updateLanguage(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		lang = prefs.getString("lang", "");
		Resources resources= getResources();
		Configuration conf = resources.getConfiguration();
		// With no stored choice, lang only reports the current locale (zh_TW gives "tw", zh_CN
		// "cn", anything else "en") and the configuration is left as is.
		if("".equals(lang)){
			Locale locale=conf.locale;
			if(locale.equals(Locale.TRADITIONAL_CHINESE)){
				lang="tw";
			}else if(locale.equals(Locale.SIMPLIFIED_CHINESE)){
				lang="cn";
			}else{
				lang="en";
			}
		}
		else{
			if(lang.equals("en")){
				conf.locale=Locale.ENGLISH;
			}
			else if(lang.equals("cn")){
				conf.locale=Locale.SIMPLIFIED_CHINESE;
			}
			else if(lang.equals("tw")){
				conf.locale=Locale.TRADITIONAL_CHINESE;
			}
			else{
				conf.locale=Locale.getDefault();
			}
			resources.updateConfiguration(conf, resources.getDisplayMetrics());
		}
	}
	public static String timeToFileString(long time){
		// Pads the millisecond part to three digits: 7 becomes "007", 45 becomes "045".
		String msec=("00"+String.valueOf(time%1000));
		msec=msec.substring(msec.length() -3);
		// kk is the 1–24 hour field, and dashes replace the colons timeToString uses.
		return DateFormat.format("yyyy-MM-dd kk-mm-ss.", time)+msec;
	}
	public static String timeToString(long time){
		String msec=("00"+String.valueOf(time%1000));
		msec=msec.substring(msec.length() -3);
		return DateFormat.format("yyyy-MM-dd kk:mm:ss.", time)+msec;
	}
	/**
	 * Formats a duration as hh:mm:ss plus a fraction chosen by accuracy: 1 tenths, 2 hundredths, 3
	 * milliseconds, other values none. For example, 3723456 ms at accuracy 2 gives "01:02:03.45".
	 */
	public static String timeToString(long time,int accuracy){
		long v=time;
		// Negative durations print as zero.
		if(v<0)v=0;
		int msec=(int)(v%1000);
		v/=1000;
		String sec="0"+String.valueOf(v%60);
		sec=sec.substring(sec.length() -2);
		v/=60;
		String min="0"+String.valueOf(v%60);
		min=min.substring(min.length() -2);
		v/=60;
		// Hours are taken modulo 100 to stay two digits, so 100 hours wraps to "00".
		String hour="0"+String.valueOf(v%100);
		hour=hour.substring(hour.length() -2);
		String s;
		switch(accuracy){
		case 1:
			String decisecond=String.valueOf(msec/100);
			s=hour+":"+min+":"+sec+"."+decisecond;
			break;
		case 2:
			String centisecond="0"+String.valueOf(msec/10);
			centisecond=centisecond.substring(centisecond.length() -2);
			s=hour+":"+min+":"+sec+"."+centisecond;
			break;	
		case 3:
			String millisecond="00"+String.valueOf(msec);
			millisecond=millisecond.substring(millisecond.length() -3);
			s=hour+":"+min+":"+sec+"."+millisecond;
			break;	
		default:
			s=hour+":"+min+":"+sec;
			break;
		}	
		return s;
	}
}
