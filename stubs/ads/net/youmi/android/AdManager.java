/*
 * Stand-in for the Youmi SDK's AdManager, which can't be had here: it only keeps the settings that
 * the app gives it. No ads are fetched.
 */
package net.youmi.android;

public class AdManager {
	private static String appId;
	private static String appSecret;
	private static int requestInterval;
	private static boolean testMode;

	public static void init(String id, String secret, int interval, boolean test) {
		appId = id;
		appSecret = secret;
		requestInterval = interval;
		testMode = test;
	}
}
