/*
 * Delete key for the address field: a click removes the last character after an optional
 * vibration, and a long click clears the whole field. The field arrives through setAddressWidget
 * and both handlers use it directly, so it must be set before the button is pressed.
 */
package com.lanterio.ui;

import android.content.Context;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.lanterio.main.R;

public class EraseButton extends ImageView implements AddressAware, View.OnClickListener, View.OnLongClickListener {
    private AddressText address;

    public EraseButton(Context context) {
        super(context);
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    public EraseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    public EraseButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        boolean vibrate = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(getContext().getResources().getString(R.string.pref_vibrate_key),
                getContext().getResources().getBoolean(R.bool.pref_vibrate_default));

        if (vibrate) {
            try {
                Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(100);
            } catch (Exception e) {
                //ignore
            }
        }
        // An empty field is left alone. Deletion is always at the end: "123" has length 3, so
        // delete(2, 3) leaves "12".
        if (address.getText().length() > 0) {
            int len = address.getEditableText().length();
            address.getEditableText().delete(len - 1, len);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        address.getEditableText().clear();
        // Consuming the long click stops a click, and so a single-character delete, from following
        // on release.
        return true;
    }

    @Override
    public void setAddressWidget(AddressText a) {
        address = a;
    }

}
