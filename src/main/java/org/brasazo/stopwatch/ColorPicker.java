/*
 * Draws a two-dimensional colour palette with a swatch of the current colour below it, and lets
 * touches in the palette pick a colour. The constructor fixes every size in density-scaled pixels
 * and builds both gradient shaders once. onMeasure reports those sizes, and onDraw reuses one
 * Paint for all three rectangles. onTouchEvent sets mColor through colorAt, which recomputes the
 * pixel that onDraw painted at the touch point. A touch that ends over the swatch hands mColor to
 * the listener.
 */
package org.brasazo.stopwatch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * A palette (hues from left to right, white at the top, the pure hue in the middle, black at the
 * bottom) above a swatch of the picked colour. Touching the palette picks a colour; touching the
 * swatch confirms it through OnColorChangedListener.colorChanged.
 */
public class ColorPicker extends View {
	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	/**
	 * The seven stops are spread evenly across the width, giving six equal segments, and the first
	 * and last entries are equal. colorAt indexes this same array, so editing it changes both the
	 * drawing and the picking.
	 */
	private static final int[] HUES = { 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF,
			0xFFFF00FF, 0xFFFF0000 };

	private final OnColorChangedListener mListener;
	private final Paint mPaint = new Paint();
	private final int mWidth;
	private final int mPaletteHeight;
	private final int mSwatchHeight;
	private final Shader mHueShader;
	private final Shader mShadeShader;
	private int mColor;

	public ColorPicker(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		mListener = listener;
		mColor = initialColor;
		float density = context.getResources().getDisplayMetrics().density;
		mWidth = (int) (240 * density);
		mPaletteHeight = (int) (120 * density);
		mSwatchHeight = (int) (48 * density);
		mHueShader = new LinearGradient(0, 0, mWidth, 0, HUES, null, Shader.TileMode.CLAMP);
		// The repeated 0.5 stop makes the middle row the bare hue, fading to white above it and to
		// black below it; colorAt's fy < 0.5 split mirrors this.
		mShadeShader = new LinearGradient(0, 0, 0, mPaletteHeight,
				new int[] { Color.WHITE, 0x00FFFFFF, 0x00000000, Color.BLACK },
				new float[] { 0, 0.5f, 0.5f, 1 }, Shader.TileMode.CLAMP);
	}

	public int getColor() {
		return mColor;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored, so the view is always 240 by 168 dp, whatever its parent
		// allows.
		setMeasuredDimension(mWidth, mPaletteHeight + mSwatchHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mPaint.setShader(mHueShader);
		canvas.drawRect(0, 0, mWidth, mPaletteHeight, mPaint);
		// The shade layer must be drawn after the hue layer, because drawing it first would leave
		// the opaque hues covering it.
		mPaint.setShader(mShadeShader);
		canvas.drawRect(0, 0, mWidth, mPaletteHeight, mPaint);
		// Clearing the shader is required, because while a shader is set the colour set on the
		// Paint does not fill the swatch.
		mPaint.setShader(null);
		mPaint.setColor(mColor);
		canvas.drawRect(0, mPaletteHeight, mWidth, mPaletteHeight + mSwatchHeight, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// Every action inside the palette picks a colour, so dragging updates the swatch live.
		// Only an ACTION_UP below the palette reports the colour.
		if (y < mPaletteHeight) {
			mColor = colorAt(x / mWidth, y / mPaletteHeight);
			invalidate();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			mListener.colorChanged(mColor);
		}
		return true;
	}

	/** The palette's colour at the fractions fx across and fy down, as onDraw paints it. */
	private static int colorAt(float fx, float fy) {
		// Maps fx onto the six segments. For example, fx 0.25 gives 1.5, which is segment 1 at its
		// halfway point.
		fx = Math.max(0, Math.min(1, fx)) * (HUES.length - 1);
		fy = Math.max(0, Math.min(1, fy));
		// Clamping keeps i + 1 in bounds at the right edge. There fx is 6, so i becomes 5 and f is
		// 1, which yields the last stop.
		int i = Math.min((int) fx, HUES.length - 2);
		float f = fx - i;
		int[] rgb = new int[3];
		for (int c = 0; c < 3; c++) {
			int shift = 16 - 8 * c;
			float hue = ((HUES[i] >> shift) & 0xFF) * (1 - f) + ((HUES[i + 1] >> shift) & 0xFF) * f;
			// For example, a channel of 128 at fy 0.25 gives 255 - 127 * 0.5 = 191.5, which rounds
			// to 192. At fy 0.75 it gives 128 * 0.5 = 64.
			rgb[c] = Math.round(fy < 0.5f ? 255 + (hue - 255) * fy * 2 : hue * (2 - fy * 2));
		}
		return Color.rgb(rgb[0], rgb[1], rgb[2]);
	}
}
