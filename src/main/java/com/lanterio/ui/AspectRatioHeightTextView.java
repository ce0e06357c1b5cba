/*
 * A TextView that takes its height from the measure spec and sets its width to follow its
 * background's aspect ratio.
 */
package com.lanterio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AspectRatioHeightTextView extends TextView {
    public AspectRatioHeightTextView(Context context) {
        super(context);
    }

    public AspectRatioHeightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioHeightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Integer math, multiplying before dividing: height 60 with a 200x100 background gives
        // 200*60/100 = 120. A background must be set, and the width spec is ignored.
        int width = getBackground().getIntrinsicWidth() * height / getBackground().getIntrinsicHeight();
        setMeasuredDimension(width, height);
    }
}
