/*
 * Address field for the in-call keypad that keeps only the last 15 characters, keeps the cursor at
 * the end and never lets its font grow past the size that fits the hint text.
 */
package com.lanterio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

public class IncallAddressText extends AddressText {

    public IncallAddressText(Context context) {
        super(context);
    }

    public IncallAddressText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IncallAddressText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onTextChanged(CharSequence s, int start, int before, int count) {
        // setText triggers this method again, so each pass drops one leading character until 15
        // remain; 17 typed characters lose the first two.
        if(s.length() > 15) {
            setText(s.subSequence(1, s.length()));
        }
        setSelection(getText().length());
        super.onTextChanged(s, start, before, count);
    }

    protected void refitText(int width, int height) {
        if (width <= 0)
            return;
        float maxTextSize = getOptimizedTextSize(getHintText(), width, height);
        float optimalTextSize = getOptimizedTextSize(getText().toString(), width, height);
        // Takes the smaller of the size that fits the text and the size that fits the hint.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, optimalTextSize < maxTextSize ? optimalTextSize : maxTextSize);
    }

}
