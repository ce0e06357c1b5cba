package com.lanterio.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * The number field of the dial pad. The text size follows the field: whenever the text or the
 * size changes, refitText picks the largest size at which the text still fits.
 */
public class AddressText extends EditText {
    // Separate paint, so measuring does not disturb the one the EditText draws with. It is null
    // while the EditText constructor runs; refitText is skipped then, as the width is still 0.
    private Paint mTestPaint;

    public AddressText(Context context) {
        super(context);
        mTestPaint = new Paint(getPaint());
    }

    public AddressText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTestPaint = new Paint(getPaint());
    }

    public AddressText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTestPaint = new Paint(getPaint());
    }

    /**
     * The field only ever holds the typed number, never a contact's name, so there is no name to
     * show with it and the number alone is dialled.
     */
    public String getDisplayedName() {
        return null;
    }

    /**
     * The hint as a string, "" when there is none.
     */
    protected String getHintText() {
        CharSequence hint = getHint();
        return hint == null ? "" : hint.toString();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        refitText(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            refitText(w, h);
        }
    }

    /**
     * Sets the text size that fits the current text into the given size, in pixels.
     */
    protected void refitText(int width, int height) {
        if (width <= 0 || mTestPaint == null)
            return;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getOptimizedTextSize(getText().toString(), width, height));
    }

    /**
     * Binary search for the largest size between 2 and 100 px at which the text is narrower than
     * the width and the size smaller than the height, both less the padding. The result is at
     * least 2 even when nothing fits.
     */
    protected float getOptimizedTextSize(String text, int width, int height) {
        final int evWidth = width - getPaddingLeft() - getPaddingRight();
        final int evHeight = height - getPaddingTop() - getPaddingBottom();

        mTestPaint.set(getPaint());
        float hi = 100;
        float lo = 2;
        while ((hi - lo) > 0.5f) {
            final float size = (hi + lo) / 2;
            mTestPaint.setTextSize(size);
            if (mTestPaint.measureText(text) >= evWidth || size >= evHeight) {
                hi = size;
            } else {
                lo = size;
            }
        }
        return lo;
    }
}
