package com.lanterio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AspectRatioWidthImageView extends ImageView {
    public AspectRatioWidthImageView(Context context) {
        super(context);
    }

    public AspectRatioWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioWidthImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Width comes from the spec. Height is width times the drawable's intrinsic height over its
     * intrinsic width, so width 200 with a 100x50 drawable gives 100. A drawable must be set.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = widthSize * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth();
        setMeasuredDimension(widthSize, heightSize);
    }
}
