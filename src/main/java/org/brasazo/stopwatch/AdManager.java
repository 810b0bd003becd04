/*
 * Fills the activity's ads container with one ad banner chosen by device language. A static
 * initializer configures the Youmi and AdMob libraries once, when the class is first used.
 * setAdViews then asks getLanguage for a code and adds either an AdMob view or, for Chinese
 * locales, a randomly chosen Youmi or WiYun view, each at wrap-content size.
 */
package org.brasazo.stopwatch;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.ViewGroup;

import com.admob.android.ads.AdView;

import java.util.Locale;
import java.util.Random;

public class AdManager
{
	static {
		net.youmi.android.AdManager.init("YOUMI_APP_ID", "YOUMI_APP_SECRET", 30, false);
		com.admob.android.ads.AdManager.setAllowUseOfLocation(false);
		com.admob.android.ads.AdManager.setPublisherId("ADMOB_PUBLISHER_ID");
	}

	/**
	 * Maps the configuration locale to a short code by exact Locale equality. zh_CN or plain zh
	 * gives "cn" and zh_TW gives "tw". Any other locale, such as fr_FR or zh_HK, keeps the default
	 * "en".
	 */
	private static String getLanguage(Context context)
	{
		String lang = "en";
		Resources res = context.getResources();
		Configuration conf = res.getConfiguration();
		Locale locale = conf.locale;
		if(locale.equals(Locale.SIMPLIFIED_CHINESE) || locale.equals(Locale.CHINESE))
		{
			lang = "cn";
		}
		else if(locale.equals(Locale.TRADITIONAL_CHINESE))
		{
			lang = "tw";
		}
		return lang;
	}

	/**
	 * Requires the activity's layout to contain a ViewGroup with id ads_view. Each call appends a
	 * new ad view and does not remove earlier ones.
	 */
	public final static void setAdViews(Activity context)
	{
		ViewGroup view = (ViewGroup)context.findViewById(R.id.ads_view);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if(getLanguage(context).equals("en"))
		{
			setAdmobAdView(context, view, params);
		}
		else
		{
			setChineseAdView(context, view, params);
		}
	}

	private static void setChineseAdView(Context context, ViewGroup view, ViewGroup.LayoutParams params)
	{
		Random random = new Random();
		// nextInt(2) yields 0 or 1 with even odds, so Youmi and WiYun each get about half of the
		// Chinese-locale calls.
		switch(random.nextInt(2))
		{
		case 0:
			setYoumiAdView(context, view, params);
			break;
		default:
			setWiYunAdView(context, view, params);
		}
	}

	private static void setAdmobAdView(Context context, ViewGroup view, ViewGroup.LayoutParams params)
	{
		AdView admob = new AdView(context, null);
		// Colors are ARGB: an opaque black background, white primary text and yellow secondary
		// text.
		admob.setBackgroundColor(0xFF000000);
		admob.setPrimaryTextColor(0xFFFFFFFF);
		admob.setSecondaryTextColor(0xFFFFFF00);
		admob.setKeywords("android song music movie game application love");
		admob.setRequestInterval(15);
		admob.setGravity(Gravity.TOP | Gravity.LEFT);
		view.addView(admob, params);
	}

	private static void setYoumiAdView(Context context, ViewGroup view, ViewGroup.LayoutParams params)
	{
		net.youmi.android.AdView youmi = new net.youmi.android.AdView(context, 0xFF000000, 0xFFFFFFFF, 0x00);
		youmi.setGravity(Gravity.TOP | Gravity.LEFT);
		view.addView(youmi, params);
	}

	private static void setWiYunAdView(Context context, ViewGroup view, ViewGroup.LayoutParams params)
	{
		com.wiyun.ad.AdView wiyun = new com.wiyun.ad.AdView(context);
		wiyun.setResId("WIYUN_RES_ID");
		wiyun.setRefreshInterval(30);
		view.addView(wiyun, params);
		// The ad is requested only after the view has been attached to its container.
		wiyun.requestAd();
	}

}
