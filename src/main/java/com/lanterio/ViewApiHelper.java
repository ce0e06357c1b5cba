/*
 * Exposes the elevation, translation Z, state-list animator and outline-provider calls of two
 * floating-button view types, plus outline invalidation and outline-provider setup for a Chip, as
 * static methods. Each method passes its arguments straight to the same-named method on the given
 * view and returns that result. No state is kept, so the calls can be made in any order. A null
 * view throws NullPointerException.
 */
package com.lanterio;

import android.animation.StateListAnimator;
import android.view.ViewOutlineProvider;

import com.google.android.material.chip.Chip;
import com.google.android.material.internal.VisibilityAwareImageButton;
import com.scalified.fab.ActionButton;

/**
 * Final, with only static members, so callers never create or extend it.
 */
public final class ViewApiHelper {

    public static float getElevation(VisibilityAwareImageButton view) {
        return view.getElevation();
    }

    public static float getElevation(ActionButton view) {
        return view.getElevation();
    }

    public static void invalidateOutline(Chip view) {
        view.invalidateOutline();
    }

    public static void setOutlineProvider(Chip view, ViewOutlineProvider viewOutlineProvider) {
        view.setOutlineProvider(viewOutlineProvider);
    }

    public static void setElevation(VisibilityAwareImageButton view, float value) {
        view.setElevation(value);
    }

    public static void setStateListAnimator(VisibilityAwareImageButton view, StateListAnimator animator) {
        view.setStateListAnimator(animator);
    }

    public static void setOutlineProvider(ActionButton view, ViewOutlineProvider viewOutlineProvider) {
        view.setOutlineProvider(viewOutlineProvider);
    }

    public static float getTranslationZ(VisibilityAwareImageButton image) {
        return image.getTranslationZ();
    }

    public static void setTranslationZ(VisibilityAwareImageButton view, float translationz) {
        view.setTranslationZ(translationz);
    }
}
