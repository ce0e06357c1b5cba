/*
 * Dial pad key that adds haptic and local tone feedback. On each press it vibrates if the vibrate
 * preference is on, lazily creates a ToneGenerator on the DTMF stream and starts the tone for the
 * key named by the first character of the view tag; on release or cancel it stops and releases the
 * generator. Because init installs this class as the touch listener after Digit's constructor ran,
 * it replaces Digit's own touch listener, while Digit's click and long-click listeners still fire
 * through super.onTouchEvent.
 */
package com.lanterio.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanterio.main.R;

public class  DialerDigit extends Digit implements AddressAware, View.OnTouchListener {

    public DialerDigit(Context context) {
        super(context);
        init();
    }

    public DialerDigit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DialerDigit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            // Preference key and default value both come from resources, so the default applies
            // until the user sets the preference.
            boolean vibrate = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(getContext().getResources().getString(R.string.pref_vibrate_key),
                    getContext().getResources().getBoolean(R.bool.pref_vibrate_default));

            if (vibrate) {
                // Any failure to get or use the vibrator is swallowed so the key press still
                // proceeds.
                try {
                    Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(100);
                } catch (Exception e) {
                    //ignore
                }
            }
            // The tag must be a non-empty String; its first character chooses the tone.
            char mKeyCode = ((String)getTag()).subSequence(0, 1).charAt(0);
            if (toneGenerator == null) {
                // A fresh generator is created for each press at volume 50 on the DTMF stream.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 50);
            }
            switch (mKeyCode) {
                case '0':
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_0);
                    break;
                case '1':
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_1);
                    break;
                case '2':
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_2);
                    break;
                case '3':
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_3);
                    break;
                case '4':
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_4);
                    break;
                case '5':
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_5);
                    break;
                case '6':
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_6);
                    break;
                case '7':
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_7);
                    break;
                case '8':
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_8);
                    break;
                case '9':
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_9);
                    break;
                // '*' maps to the star tone and '#' to the pound tone; any other character plays
                // nothing, though the generator was still created and is released on release.
                case '*' :
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_S);
                    break;
                case '#' :
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_P);
                    break;
                default : break;
            }
        }else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
            // Releasing after every press means no generator is held between presses.
            if(toneGenerator != null) {
                toneGenerator.stopTone();
                toneGenerator.release();
                toneGenerator = null;
            }

        }
        // Passing the event on to the view's own handling keeps click and long-click detection
        // working.
        return super.onTouchEvent(event);
    }

    /**
     * Null between presses; set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL.
     */
    private ToneGenerator toneGenerator;
}
