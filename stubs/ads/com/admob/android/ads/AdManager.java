/*
 * Stand-in for the AdMob SDK's AdManager, which can't be had here: it only keeps the settings
 * that the app gives it. No ads are fetched.
 */
package com.admob.android.ads;

public class AdManager {
	private static boolean allowUseOfLocation;
	private static String publisherId;

	public static void setAllowUseOfLocation(boolean allow) {
		allowUseOfLocation = allow;
	}

	public static void setPublisherId(String id) {
		publisherId = id;
	}
}
