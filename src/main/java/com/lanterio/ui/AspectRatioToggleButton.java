/*
 * A ToggleButton that takes its width from the measure spec and sets its height to match its
 * background's aspect ratio.
 */
package com.lanterio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class AspectRatioToggleButton extends ToggleButton {

    /**
     * The style arguments are not passed on. Every constructor builds the button from attrs alone,
     * and the one-argument form passes null attrs.
     */
    public AspectRatioToggleButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs);
    }

    public AspectRatioToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
    }

    public AspectRatioToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioToggleButton(Context context) {
        super(context, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Width 300 with a 100x40 background gives 300*40/100 = 120. The height spec is ignored.
        int height = width * getBackground().getIntrinsicHeight() / getBackground().getIntrinsicWidth();
        setMeasuredDimension(width, height);
    }
}
