/*
 * Digit used on the in-call keypad, with all of its behaviour inherited from Digit.
 */
package com.lanterio.ui;

import android.content.Context;
import android.util.AttributeSet;

public class IncallDigit extends Digit implements AddressAware {
	
	public IncallDigit(Context context) {
		super(context);
	}
	public IncallDigit(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public IncallDigit(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
