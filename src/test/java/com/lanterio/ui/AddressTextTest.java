/*
 * Robolectric tests of the dialer's address-field widgets. The first test checks that AddressText
 * resizes its text to the field's height when text is typed and when the field is laid out again,
 * and that IncallAddressText keeps only the last 15 characters. The second test binds an
 * EraseButton to an AddressText: a click deletes the last character and vibrates for 100 ms, a
 * long press clears the field, and no vibration occurs once the vibrate preference is off.
 */
package com.lanterio.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressTextTest {

    /**
     * One set-up activity per test instance gives the widgets a context with default preferences
     * and a vibrator service.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void typingRefitsTheTextToTheField() {
        AddressText address = new AddressText(activity);
        // With zero padding the whole layout height is available to the text. A 40 px field then
        // gives a size near 39.5 although 80 was asked for.
        address.setPadding(0, 0, 0, 0);
        address.layout(0, 0, 300, 40);
        address.setTextSize(80);
        address.getEditableText().append("+852");
        assertEquals("+852", address.getText().toString());
        assertEquals(39.5f, address.getTextSize(), 0.5f);
        // Only the height changes here, from 40 to 20, and the size follows it to about 19.5
        // without any new typing.
        address.layout(0, 0, 300, 20);
        assertEquals(19.5f, address.getTextSize(), 0.5f);

        IncallAddressText incall = new IncallAddressText(activity);
        incall.getEditableText().append("0123456789ABCDE");
        // This 16th character pushes out the first one, the '0'.
        incall.getEditableText().append("F");
        assertEquals("only the last 15 are kept", "123456789ABCDEF", incall.getText().toString());
    }

    @Test
    public void eraseDeletesOneAndLongPressClears() {
        AddressText address = new AddressText(activity);
        EraseButton erase = new EraseButton(activity);
        erase.setAddressWidget(address);
        address.setText("+85291");
        // The cursor sits inside the text to show that erasing ignores its position.
        address.setSelection(2);
        erase.performClick();
        assertEquals("the last character goes, wherever the cursor is", "+8529", address.getText().toString());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());

        assertTrue(erase.performLongClick());
        assertEquals("", address.getText().toString());
        // A click on an empty field leaves it empty.
        erase.performClick();
        assertEquals("", address.getText().toString());

        // The vibrate flag is stored under pref_vibrate_key in the default shared preferences.
        // Resetting the shadow clears the earlier vibration, so isVibrating reflects only the next
        // click.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_vibrate_key", false).commit();
        shadowOf(vibrator).reset();
        address.setText("12");
        erase.performClick();
        assertEquals("1", address.getText().toString());
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
