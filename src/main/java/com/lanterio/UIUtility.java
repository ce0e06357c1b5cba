/*
 * Applies window insets from the system bars and display cutout to a view, adding them per side as
 * padding, as margin, or not at all. The view's padding and margins are captured once when the
 * listener is installed, and each insets pass sets original plus inset, so repeated passes never
 * stack.
 */
package com.lanterio;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class UIUtility {

    /**
     * How one side of the insets is applied: ignored, added to padding, or added to margin.
     */
    public enum InsetUsage {
        IGNORE,
        PADDING,
        MARGIN
    }

    public static class InsetConfiguration {
        public InsetUsage left;
        public InsetUsage top;
        public InsetUsage right;
        public InsetUsage bottom;

        public InsetConfiguration(InsetUsage left, InsetUsage top, InsetUsage right, InsetUsage bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    public static void handleInsets(View rootView, InsetConfiguration config) {
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)rootView.getLayoutParams();
        // Captured before the listener runs, so the base values stay fixed. For example, a top
        // margin of 8 with a top inset of 24 becomes 32 on every pass, never 56. The cast needs
        // the view's layout params to be MarginLayoutParams or null.
        final Rect initialMargins = new Rect((layoutParams != null) ? layoutParams.leftMargin : 0,
                (layoutParams != null) ? layoutParams.topMargin : 0,
                (layoutParams != null) ? layoutParams.rightMargin : 0,
                (layoutParams != null) ? layoutParams.bottomMargin : 0);

        final Rect initialPadding = new Rect(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(), rootView.getPaddingBottom());

        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, windowInsets) -> {
            // Takes the larger area covered by system bars or a display cutout on each side.
            final Insets inset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

            Rect targetPadding = new Rect((config.left == InsetUsage.PADDING) ? inset.left : 0,
                    (config.top == InsetUsage.PADDING) ? inset.top : 0,
                    (config.right == InsetUsage.PADDING) ? inset.right : 0,
                    (config.bottom == InsetUsage.PADDING) ? inset.bottom : 0);

            // Sides not set to PADDING get 0, which restores their original padding.
            view.setPadding(initialPadding.left + targetPadding.left,
                    initialPadding.top + targetPadding.top,
                    initialPadding.right + targetPadding.right,
                    initialPadding.bottom + targetPadding.bottom);

            Rect targetMargin = new Rect((config.left == InsetUsage.MARGIN) ? inset.left : 0,
                    (config.top == InsetUsage.MARGIN) ? inset.top : 0,
                    (config.right == InsetUsage.MARGIN) ? inset.right : 0,
                    (config.bottom == InsetUsage.MARGIN) ? inset.bottom : 0);

            final ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // With no layout params yet, only the padding is applied.
            if (m != null) {
                m.leftMargin = initialMargins.left + targetMargin.left;
                m.topMargin = initialMargins.top + targetMargin.top;
                m.rightMargin = initialMargins.right + targetMargin.right;
                m.bottomMargin = initialMargins.bottom + targetMargin.bottom;
                view.setLayoutParams(m);
            }

            // The insets are consumed here, so child views receive none.
            return WindowInsetsCompat.CONSUMED;
        });
    }
}
