/*
 * Robolectric tests of CustomNormalDialog and CustomListDialog. Each test configures a dialog by
 * chained setters, shows it, idles the main looper so layout and posted work run, then reads its
 * visible TextViews. collect walks the window's decor view depth-first. shownTexts keeps the
 * shown, non-empty texts in tree order, and find picks one shown view by its exact text so it can
 * be clicked.
 */
package com.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.flyco.dialog.entity.DialogMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogsTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void normalDialogShowsTextsAndCallsTheClickedButton() {
        CustomNormalDialog dialog = new CustomNormalDialog(activity);
        dialog.content("Unblock this number?").btnText("Cancel", "OK").style(1).btnNum(2).isTitleShow(false);
        dialog.show();
        int[] clicks = {0};
        // Listeners are set after show: null for the left button, a counter for the right.
        dialog.setOnBtnClickL(null, () -> clicks[0]++);
        // Without idling, views posted for layout may not yet be attached, and isShown would be
        // false.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Unblock this number?", "Cancel", "OK"), shownTexts(dialog));

        find(dialog, "OK").performClick();
        assertEquals(1, clicks[0]);
        // The right button's listener runs but the dialog stays open.
        assertTrue(dialog.isShowing());
        // The left button has no listener, so it only closes the dialog
        find(dialog, "Cancel").performClick();
        assertEquals(1, clicks[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void oneButtonDialogWithoutListenerClosesOnItsButton() {
        CustomNormalDialog dialog = new CustomNormalDialog(activity);
        dialog.style(1).content("Error").btnText("OK").isTitleShow(false).btnNum(1);
        dialog.show();
        // With one button and no listener, the test expects the button alone to close the dialog.
        dialog.setOnBtnClickL();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Error", "OK"), shownTexts(dialog));

        find(dialog, "OK").performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void loadingStyleShowsOnlyItsTitleAndEntryStyleANumberField() {
        CustomNormalDialog loading = new CustomNormalDialog(activity);
        loading.style(2);
        loading.title("Loading");
        loading.show();
        CustomNormalDialog entry = new CustomNormalDialog(activity);
        entry.title("Enter a number").content("unused").btnText("Cancel", "OK").style(3).btnNum(2).isTitleShow(true);
        entry.show();
        shadowOf(Looper.getMainLooper()).idle();

        // Style 2 shows only its title; no content text or button is among the shown texts.
        assertEquals(Arrays.asList("Loading"), shownTexts(loading));
        // The "unused" content is not shown in style 3, while the number field is.
        assertEquals(Arrays.asList("Enter a number", "Cancel", "OK"), shownTexts(entry));
        assertTrue(entry.editText.isShown());
        // editText is read directly, which works because the test is in the dialog's package.
        assertEquals(InputType.TYPE_CLASS_NUMBER, entry.editText.getInputType());
    }

    @Test
    public void listDialogShowsRowsAndReportsTheClickedOne() {
        ArrayList<DialogMenuItem> items = new ArrayList<>();
        items.add(new DialogMenuItem("Send SMS", 0));
        items.add(new DialogMenuItem("Block", 0));
        items.add(new DialogMenuItem("Delete", 0));
        CustomListDialog dialog = new CustomListDialog(activity, items);
        dialog.layoutAnimation(null).isTitleShow(false).itemTextSize(13f).cornerRadius(8f).widthScale(0.8f).show();
        int[] clicked = {-1};
        dialog.setOnOperItemClickL((parent, view, position, id) -> clicked[0] = position);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Send SMS", "Block", "Delete"), shownTexts(dialog));

        // Relies on the row's text view being a direct child of the row, and the row a direct
        // child of the ListView.
        View row = (View) find(dialog, "Block").getParent();
        ListView list = (ListView) row.getParent();
        // The position comes from the ListView, so header rows, if any, are accounted for; the
        // test expects 1 for "Block".
        list.performItemClick(row, list.getPositionForView(row), 0);
        assertEquals(1, clicked[0]);
    }

    private static List<String> shownTexts(Dialog dialog) {
        List<TextView> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), views);
        List<String> texts = new ArrayList<>();
        for (TextView v : views) {
            // isShown needs the view and every ancestor visible, so texts under a GONE container
            // are left out, as are empty ones such as a blank EditText.
            if (v.isShown() && v.getText().length() > 0) {
                texts.add(v.getText().toString());
            }
        }
        return texts;
    }

    private static TextView find(Dialog dialog, String text) {
        List<TextView> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), views);
        for (TextView v : views) {
            if (v.isShown() && v.getText().toString().equals(text)) {
                return v;
            }
        }
        // Fails the test with the text that was sought.
        throw new AssertionError("no shown view with text " + text);
    }

    private static void collect(View v, List<TextView> out) {
        // Buttons and EditTexts are TextViews, so they are collected here.
        if (v instanceof TextView) {
            out.add((TextView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
