/*
 * Stand-in for the WiYun SDK's banner view, which can't be had here: a plain visible placeholder
 * box that names the network once an ad is requested. No ads are fetched.
 */
package com.wiyun.ad;

import android.content.Context;
import android.widget.TextView;

public class AdView extends TextView {
	private String resId;
	private int refreshInterval;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(0xFF000000);
		setTextColor(0xFFFFFFFF);
		setPadding(16, 16, 16, 16);
	}

	public void setResId(String resId) {
		this.resId = resId;
	}

	public void setRefreshInterval(int seconds) {
		refreshInterval = seconds;
	}

	public void requestAd() {
		setText("WiYun");
	}
}
