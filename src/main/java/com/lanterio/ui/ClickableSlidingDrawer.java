/*
 * Extends SlidingDrawer whose handle is a layout with tappable children, and decides touch by
 * touch whether the drawer intercepts the gesture. Touches on the visible toggle view get normal
 * drawer handling, touches on the connect view are passed to the child, and any other touch falls
 * back to default interception.
 */
package com.lanterio.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SlidingDrawer;

import hk.belremex.dialer.R;

public class ClickableSlidingDrawer extends SlidingDrawer {
	private final Rect mHitRect = new Rect();

	private ViewGroup mHandleLayout;

	public ClickableSlidingDrawer(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ClickableSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Only a ViewGroup handle is kept; with any other handle mHandleLayout stays null.
		final View handle = getHandle();
		if (handle instanceof ViewGroup) {
			mHandleLayout = (ViewGroup) handle;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		try {
			// Shifts the event into the handle's coordinate space, which is the space the
			// children's hit rectangles are in.
			final int mfx = (int) (event.getX() - mHandleLayout.getLeft());
			final int mfy = (int) (event.getY() - mHandleLayout.getTop());

			final Rect hitRect = mHitRect;

			final View toggler = mHandleLayout.findViewById(R.id.main_dialer_toggle);
			toggler.getHitRect(hitRect);
			// The toggle only counts while it is visible; a hidden toggle falls through to the
			// connect-view check.
			if (hitRect.contains(mfx, mfy) && toggler.getVisibility() == View.VISIBLE) {
				return super.onInterceptTouchEvent(event);
			}
			View toggleServerView = mHandleLayout.findViewById(R.id.main_dialer_toggle_connect_view);
			toggleServerView.getHitRect(hitRect);
			// Returning false leaves the event to the connect view instead of starting a drawer
			// drag.
			if (hitRect.contains(mfx, mfy)) {
				return false;
			}
		} catch (Exception e) {
		}

		// Reached when neither child matched or when anything above threw, such as a null handle
		// layout or a missing child view.
		return super.onInterceptTouchEvent(event);
	}
}
