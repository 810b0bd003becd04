/*
 * Stand-in for the AdMob SDK's banner view, which can't be had here: a plain visible placeholder
 * box that names the network. No ads are fetched.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {
	private String keywords;
	private int requestInterval;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("AdMob");
		setPadding(16, 16, 16, 16);
	}

	public void setPrimaryTextColor(int color) {
		setTextColor(color);
	}

	public void setSecondaryTextColor(int color) {
		setHintTextColor(color);
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public void setRequestInterval(int seconds) {
		requestInterval = seconds;
	}
}
