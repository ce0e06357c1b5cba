/*
 * Robolectric tests of PopupMenu. One shows the menu against an anchor, clicks a row and checks
 * what the listener got and that the menu closed. The other sets mode on two layouts and reads
 * which of the four rows are visible through visibleRows, which writes '1' for VISIBLE and '0'
 * otherwise, in row order.
 */
package com.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import hk.belremex.dialer.R;

@RunWith(RobolectricTestRunner.class)
public class PopupMenuTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void reportsTheClickedRowAndCloses() {
        // showLocation takes the anchor by id, so the view gets a generated id and becomes the
        // activity's content.
        View anchor = new View(activity);
        anchor.setId(View.generateViewId());
        activity.setContentView(anchor);
        PopupMenu menu = new PopupMenu(activity, R.layout.popup_menu_main_add_icon, 1);
        Object[] got = new Object[2];
        menu.setOnItemClickListener((item, text) -> {
            got[0] = item;
            got[1] = text;
        });
        // Mode 1 gives "1101" in the second test, so row 2 is visible to click.
        menu.mode(1);
        menu.showLocation(anchor.getId(), 1);
        assertTrue(menu.isShowing());

        menu.getContentView().findViewById(R.id.ly_item2).performClick();
        assertEquals(PopupMenu.MENUITEM.ITEM2, got[0]);
        assertEquals(activity.getString(R.string.string_popup_new_group), got[1]);
        // The click both reports the row and closes the menu.
        assertFalse(menu.isShowing());
    }

    @Test
    public void modeChoosesTheRows() {
        PopupMenu main = new PopupMenu(activity, R.layout.popup_menu_main_add_icon, 1);
        main.mode(0);
        // "0011": only rows 3 and 4 visible; modes 0 and 2 give the same rows.
        assertEquals("0011", visibleRows(main));
        main.mode(1);
        assertEquals("1101", visibleRows(main));
        main.mode(2);
        assertEquals("0011", visibleRows(main));

        PopupMenu blacklist = new PopupMenu(activity, R.layout.popup_menu_blacklist_add_icon, 0);
        blacklist.mode(-1);
        // The blacklist layout with mode -1 shows rows 1 to 3.
        assertEquals("1110", visibleRows(blacklist));
    }

    private static String visibleRows(PopupMenu menu) {
        View root = menu.getContentView();
        int[] rows = {R.id.ly_item1, R.id.ly_item2, R.id.ly_item3, R.id.ly_item4};
        StringBuilder visible = new StringBuilder();
        for (int id : rows) {
            // INVISIBLE and GONE both count as '0'.
            visible.append(root.findViewById(id).getVisibility() == View.VISIBLE ? '1' : '0');
        }
        return visible.toString();
    }
}
