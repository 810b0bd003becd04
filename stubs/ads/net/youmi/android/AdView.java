/*
 * Stand-in for the Youmi SDK's banner view, which can't be had here: a plain visible placeholder
 * box in the colours given, naming the network. No ads are fetched.
 */
package net.youmi.android;

import android.content.Context;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context, int backgroundColor, int textColor, int alpha) {
		super(context);
		setBackgroundColor(backgroundColor);
		setTextColor(textColor);
		setText("Youmi");
		setPadding(16, 16, 16, 16);
	}
}
