/*
 * Inflates the in-call keypad layout into this LinearLayout, then walks the inflated view tree to
 * configure its keys. The DTMF flag in mPlayDtmf is copied to every Digit found, both after
 * inflation and whenever setPlayDtmf changes it. setAddressWidget hands one AddressText to each
 * AddressAware descendant.
 */
package com.lanterio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import hk.belremex.dialer.R;

import java.util.ArrayList;
import java.util.Collection;

public class IncallNumpad extends LinearLayout implements AddressAware {

    private boolean mPlayDtmf = true;

    public IncallNumpad(Context context) {
        super(context);
        inflate(context);
    }

    public IncallNumpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    public IncallNumpad(Context context, boolean playDTMF) {
        super(context);
        mPlayDtmf = playDTMF;
        inflate(context);
        // Only XML inflation of this view calls onFinishInflate, so a view built in code calls it
        // here to copy the constructor's flag to the keys.
        onFinishInflate();
    }

    public void setPlayDtmf(boolean playDTMF) {
        mPlayDtmf = playDTMF;
        for (Digit dialDigit : retrieveChildren(this, Digit.class)) {
            dialDigit.setPlayDtmf(mPlayDtmf);
        }
    }

    private void inflate(Context context) {
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.main_incall_numpad, this);
        setLongClickable(true);
    }

    @Override
    protected final void onFinishInflate() {
        for (Digit dialDigit : retrieveChildren(this, Digit.class)) {
            dialDigit.setPlayDtmf(mPlayDtmf);
        }
        super.onFinishInflate();
    }

    @Override
    public void setAddressWidget(AddressText addressText) {
        for (AddressAware addressAware : retrieveChildren(this, AddressAware.class)) {
            addressAware.setAddressWidget(addressText);
        }
    }

    /**
     * Searches depth first; Digit is tested before ViewGroup, so a Digit is collected itself and
     * any views inside it are not searched.
     */
    private final <T> Collection<T> retrieveChildren(ViewGroup parent, Class<T> klass) {
        final Collection<T> result = new ArrayList<T>();
        for (int index = 0; index < parent.getChildCount(); index++) {
            final View child = parent.getChildAt(index);
            if (child instanceof Digit) {
                result.add(klass.cast(child));
            } else if (child instanceof ViewGroup) {
                result.addAll(retrieveChildren((ViewGroup) child, klass));
            } else if (klass.isInstance(child)) {
                result.add(klass.cast(child));
            }
        }
        return result;
    }

}
