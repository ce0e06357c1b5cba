// Stand-in for the FlycoDialog library type com.flyco.dialog.utils.CornerUtils: rounded shape and
// pressed-state backgrounds for dialog parts. Written from the callers in com.custom.
package com.flyco.dialog.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

public class CornerUtils {

    /** A filled shape of one colour with all four corners rounded by radius. */
    public static Drawable cornerDrawable(int color, float radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(radius);
        return shape;
    }

    /** A filled shape whose radii are x/y pairs: top-left, top-right, bottom-right, bottom-left. */
    public static Drawable cornerDrawable(int color, float[] radii) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadii(radii);
        return shape;
    }

    /** Background of a list row under a title: only the last row rounds its bottom corners. */
    public static StateListDrawable listItemSelector(float radius, int normalColor, int pressColor, boolean isLast) {
        float r = isLast ? radius : 0;
        return selector(normalColor, pressColor, new float[]{0, 0, 0, 0, r, r, r, r});
    }

    /**
     * Background of a list row with no title: a lone row rounds all corners, the first row its
     * top corners, the last row its bottom corners, and the rows between none.
     */
    public static StateListDrawable listItemSelector(float radius, int normalColor, int pressColor, int total, int position) {
        float top = position == 0 ? radius : 0;
        float bottom = position == total - 1 ? radius : 0;
        return selector(normalColor, pressColor, new float[]{top, top, top, top, bottom, bottom, bottom, bottom});
    }

    /**
     * Background of a button on the bottom row of an alert: position 0 rounds the bottom-left
     * corner, 1 the bottom-right one and -1 both.
     */
    public static StateListDrawable btnSelector(float radius, int normalColor, int pressColor, int position) {
        float left = position == 0 || position == -1 ? radius : 0;
        float right = position == 1 || position == -1 ? radius : 0;
        return selector(normalColor, pressColor, new float[]{0, 0, 0, 0, right, right, left, left});
    }

    private static StateListDrawable selector(int normalColor, int pressColor, float[] radii) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, cornerDrawable(pressColor, radii));
        states.addState(new int[]{}, cornerDrawable(normalColor, radii));
        return states;
    }
}
