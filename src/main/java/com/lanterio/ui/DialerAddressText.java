/*
 * Edit field for the dialed address that shrinks or grows its font so the current text fits the
 * padded view area. refitText runs a binary search over text sizes from 2 to 100 pixels, measuring
 * with a separate Paint copied from the view's own, and applies the result in pixels.
 */
package com.lanterio.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

public class DialerAddressText extends AddressText {
	// Use separate paint not to mess up with the one used by EditText to
	// compute position/bounds
	private Paint mTestPaint = new Paint();

	public DialerAddressText(Context context) {
		super(context);
		// Copies the view's paint so test measurements use the same typeface and flags.
		mTestPaint.set(this.getPaint());
	}

	public DialerAddressText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTestPaint.set(this.getPaint());
	}

	public DialerAddressText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTestPaint.set(this.getPaint());
	}

	@Override
	protected void refitText(int width, int height) {
		// A non-positive width leaves the text size unchanged.
		if (width <= 0)
			return;
		getSubOptimizedTextSize(getHintText(), width, height);
		float optimalTextSize = getSubOptimizedTextSize(getText().toString(), width, height);
		setTextSize(TypedValue.COMPLEX_UNIT_PX, optimalTextSize);
	}

	/**
	 * Available space is the given size minus padding on each side; the text size is compared
	 * directly against that height in pixels.
	 */
	protected float getSubOptimizedTextSize(final String textIfVisible, final int availableWidth, final int availableHeight) {

		final int evWidth = availableWidth - this.getPaddingLeft() - this.getPaddingRight();
		final int evHeight = availableHeight - this.getPaddingTop() - this.getPaddingBottom();

		mTestPaint.set(this.getPaint());
		float hi = 100;
		float lo = 2;
		final float threshold = 0.5f;
		// The interval halves each pass until it is under 0.5 pixels: from 2..100 that takes eight
		// passes, trying 51, then 26.5 or 75.5, and so on.
		while ((hi - lo) > threshold) {
			final float size = (hi + lo) / 2;
			mTestPaint.setTextSize(size);
			// Reaching the width exactly counts as too big, so the kept size always fits strictly.
			if (mTestPaint.measureText(textIfVisible) >= evWidth || size >= evHeight) {
				hi = size; // too big
			} else {
				lo = size; // too small
			}
		}
		// lo is the largest tried size that fit; if none fit, it stays at 2.
		return lo;
	}

}
