/*
 * Numpad layout that inflates its keys into itself and spreads settings to them. retrieveChildren
 * walks the view tree recursively and collects matching views; setPlayDtmf and onFinishInflate
 * push the DTMF flag to every Digit, and setAddressWidget hands the address field to every
 * AddressAware view, such as the digits and an erase button.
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

public class DialerNumpad extends LinearLayout implements AddressAware {

    /**
     * Pushed to each Digit in onFinishInflate, overriding the true each tagged Digit sets for
     * itself.
     */
    private boolean mPlayDtmf = false;

    public DialerNumpad(Context context) {
        super(context);
        inflate(context);
    }
    
    /**
     * Views built in code do not get onFinishInflate from the inflater, so this constructor calls
     * it itself after storing the flag, letting the flag reach the digits.
     */
    public DialerNumpad(Context context, boolean playDtmf) {
        super(context);
        mPlayDtmf = playDtmf;
        inflate(context);
        onFinishInflate();
    }

    public void setPlayDtmf(boolean play) {
        mPlayDtmf = play;
        Collection<Digit> inner = retrieveChildren(this, Digit.class);
        for (Digit digit : inner) {
            digit.setPlayDtmf(mPlayDtmf);
        }
    }

    public DialerNumpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    private void inflate(Context context) {
        LayoutInflater.from(context).inflate(R.layout.main_dialer_numpad, this);
        setLongClickable(true);
    }

    @Override
    protected final void onFinishInflate() {
        Collection<Digit> inner = retrieveChildren(this, Digit.class);
        for (Digit digit : inner) {
            digit.setPlayDtmf(mPlayDtmf);
        }
        super.onFinishInflate();
    }

    @Override
    public void setAddressWidget(AddressText a) {
        Collection<AddressAware> inner = retrieveChildren(this, AddressAware.class);
        for (AddressAware numpadElem : inner) {
            numpadElem.setAddressWidget(a);
        }
    }

    /**
     * Digit children are collected without descending into them, ViewGroups are searched
     * recursively, and any other view is kept if it is an instance of token. The root itself is
     * never included.
     */
    private final <T> Collection<T> retrieveChildren(ViewGroup root, Class<T> token) {
        Collection<T> list = new ArrayList<T>();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof Digit) {
                // The cast succeeds for the tokens used here because Digit implements
                // AddressAware.
                list.add(token.cast(child));
            } else if (child instanceof ViewGroup) {
                list.addAll(retrieveChildren((ViewGroup) child, token));
            } else if (token.isInstance(child)) {
                list.add(token.cast(child));
            }
        }
        return list;
    }
}
