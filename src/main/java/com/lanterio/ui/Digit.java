/*
 * Dial pad key whose view tag's first character is the character it enters. attachEvent wires one
 * DialKeyListener for click and touch, plus long click on the "0" key. Touch starts and stops a
 * DTMF tone through the Linphone manager; click stops the tone, sends the digit in a call and
 * appends it to the address field; long click on "0" inserts "+". All tone and DTMF work runs only
 * when mPlayDtmf is set and the phone service reports ready.
 */
package com.lanterio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanterio.LinphoneManager;
import com.lanterio.Log;
import com.lanterio.WaviPhoneService;

import hk.belremex.dialer.R;

import org.linphone.core.LinphoneCore;

public class Digit extends ImageView implements AddressAware {
    AddressText mAddress;
    private boolean mPlayDtmf;

    public Digit(Context context) {
        super(context);
        setLongClickable(true);
        attachEvent(context);
    }

    public Digit(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLongClickable(true);
        attachEvent(context);
    }

    public Digit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLongClickable(true);
        attachEvent(context);
    }

    public void setAddressWidget(AddressText editText) {
        mAddress = editText;
    }

    public void setPlayDtmf(boolean play) {
        mPlayDtmf = play;
    }

    private void attachEvent(Context context) {
        // The tag from the layout attributes is already set during construction; an untagged key
        // gets no listeners and keeps mPlayDtmf false.
        String tagText = (String) getTag();
        if (tagText == null || tagText.length() < 1) {
            return;
        }

        DialKeyListener listener = new DialKeyListener();
        setOnClickListener(listener);
        setOnTouchListener(listener);

        if ("0".equals(tagText)) {
            setOnLongClickListener(listener);
        }

        // DTMF starts enabled for tagged keys; a containing numpad may override it.
        mPlayDtmf = true;
    }

    private class DialKeyListener implements OnClickListener, OnTouchListener, OnLongClickListener {
        /**
         * Fixed from the tag when the listener is created in the view's constructor.
         */
        final char mKeyCode;
        boolean mIsDtmfStarted;

        public DialKeyListener() {
            mKeyCode = ((String) getTag()).subSequence(0, 1).charAt(0);
        }

        /**
         * When not ready it logs a warning and shows a short toast before refusing.
         */
        private boolean linphoneServiceReady() {
            if (!WaviPhoneService.isReady()) {
                Log.w(getContext(), "Service is not ready while pressing digit");
                Toast.makeText(getContext(), R.string.skipable_error_service_not_ready, Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        }

        public void onClick(View v) {
            if (mPlayDtmf) {
                if (!linphoneServiceReady()) {
                    return;
                }
                LinphoneCore lc = LinphoneManager.getLc();
                // Stops any tone started in onTouch before sending the digit, and DTMF goes out
                // only during a call.
                lc.stopDtmf();
                mIsDtmfStarted = false;
                if (lc.isIncall()) lc.sendDtmf(mKeyCode);
            }
            if (mAddress != null) {
                // Appends at the end of the text whatever the cursor position.
                mAddress.getEditableText().insert(mAddress.length(), String.valueOf(mKeyCode));
            }
        }

        public boolean onTouch(View v, MotionEvent event) {
            // Returning false lets the view's own handling still produce click and long click.
            if (!mPlayDtmf) {
                return false;
            }
            if (!linphoneServiceReady()) {
                // Consuming the event when the service is not ready keeps click and long click
                // from firing.
                return true;
            }
            LinphoneCore lc = LinphoneManager.getLc();


            // The flag stops a repeated DOWN from restarting the tone. It is stopped on UP, on
            // CANCEL or by a click.
            if (event.getAction() == MotionEvent.ACTION_DOWN && !mIsDtmfStarted) {
                LinphoneManager.getInstance().playDtmf(getContext().getContentResolver(), mKeyCode);
                mIsDtmfStarted = true;
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                lc.stopDtmf();
                mIsDtmfStarted = false;
            }
            return false;
        }

        /**
         * Only the "0" key has this listener attached.
         */
        public boolean onLongClick(View v) {
            if (mPlayDtmf) {
                if (!linphoneServiceReady()) {
                    return true;
                }
                LinphoneCore lc = LinphoneManager.getLc();
                lc.stopDtmf();
            }

            if (mAddress == null)
                return true;

            int selectStart = mAddress.getSelectionStart();
            // A selection start of -1 means no cursor, so "+" goes at the end. Example: "123" with
            // the cursor after "1" becomes "1+23".
            if (selectStart == -1) {
                selectStart = mAddress.getEditableText().length();
            }
            if (selectStart >= 0) {
                mAddress.getEditableText().insert(selectStart, "+");
            }
            // Consuming the long click keeps the view from also performing a click on release.
            return true;
        }
    }
}
