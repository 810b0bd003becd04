/*
 * A preference whose dialog shows a color picker and stores the picked ARGB int in shared
 * preferences under the preference key. onPrepareDialogBuilder loads the stored color, or the XML
 * default, into a new picker and may add a button that saves 0. The picker's callback and a
 * positive close both save the picker's color and notify the change listener. onClick resizes the
 * buttons once the dialog is showing.
 */
package org.brasazo.stopwatch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

public class ColorPickerPreference extends DialogPreference
{
	private int mCurrentColor;
	private int mInitialColor;
	private int mDefaultColor;
	private ColorPicker mCPView;
	private String transparentButtonText;

	public ColorPickerPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Attribute index 0 is the default color, light gray when absent. Index 1 is only tested
		// for null to decide whether a transparent button is offered; the button's label comes
		// from R.string.transparent.
		TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.ColorPickerPreference);
		mDefaultColor = attributes.getInt(0, Color.LTGRAY);
		transparentButtonText = attributes.getString(1);
		attributes.recycle();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		// Only a positive result saves. The color is written and committed before the listener is
		// called, and the listener's return value does not change what was saved.
		if(positiveResult)
		{
			mCurrentColor = mCPView.getColor();
			SharedPreferences.Editor editor = getEditor();
			editor.putInt(getKey(), mCurrentColor);
			editor.commit();
			callChangeListener(mCurrentColor);
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		super.onPrepareDialogBuilder(builder);
		ColorPicker.OnColorChangedListener l = new ColorPicker.OnColorChangedListener()
		{
			public void colorChanged(int color)
			{
				mCurrentColor = color;
				// Reuses the positive-close path, which reads the color back from the picker view
				// rather than from this argument, and then dismisses the dialog.
				onDialogClosed(true);
				getDialog().dismiss();
			}
		};
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		// A stored value takes precedence over the default, so the picker opens on the last saved
		// color.
		mInitialColor = prefs.getInt(getKey(), mDefaultColor);

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);

		mCPView = new ColorPicker(getContext(), l, mInitialColor);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		mCPView.setLayoutParams(params);

		layout.addView(mCPView);
		layout.setId(android.R.id.widget_frame);
		builder.setView(layout);
		if(transparentButtonText != null)
		{
			builder.setNeutralButton(R.string.transparent, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// 0 is fully transparent in ARGB. It is saved directly, without going through
					// the picker.
					mCurrentColor = 0;
					SharedPreferences.Editor editor = getEditor();
					editor.putInt(getKey(), mCurrentColor);
					editor.commit();
					callChangeListener(mCurrentColor);
				}
			});
		}
	}

	@Override
	protected void onClick()
	{
		super.onClick();
		// The dialog and its buttons exist only after super.onClick has shown it, so these button
		// lookups must come after that call.
		AlertDialog dialog = (AlertDialog)getDialog();
		if(transparentButtonText != null)
		{
			// Applied only when the neutral button exists, so all three buttons are sized to their
			// content.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
		}
	}
}
