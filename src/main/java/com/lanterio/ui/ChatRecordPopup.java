/*
 * Shows a recording panel as a popup anchored to the bottom of a root view and sized to match the
 * on-screen soft keyboard. setSizeForSoftKeyboard registers a layout listener on the root view
 * that measures the keyboard height on every layout pass, resizes the popup, tracks whether the
 * keyboard is open and reports transitions to an OnSoftKeyboardOpenCloseListener.
 * showAtBottomPending either shows the popup at once or leaves a flag that the next pass detecting
 * an open keyboard acts on, so that listener must be registered for a deferred show ever to
 * happen. The nested RepeatListener is a touch listener that clicks once on press and keeps
 * clicking at a fixed rate while the finger stays down.
 */
package com.lanterio.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.PopupWindow;

import hk.belremex.dialer.R;

public class ChatRecordPopup extends PopupWindow {
    View rootView;
    Context mContext;
    OnSoftKeyboardOpenCloseListener onSoftKeyboardOpenCloseListener;
    /**
     * Last measured keyboard height in pixels, written only when a layout pass sees a difference
     * above 100.
     */
    private  int keyBoardHeight = 0;
    /**
     * Set by showAtBottomPending when the keyboard is closed, and cleared by the layout listener
     * once it has shown the popup.
     */
    private Boolean pendingOpen = false;
    /**
     * Recomputed on every global layout pass; it drives both showAtBottomPending and the
     * open-transition check.
     */
    private Boolean isOpened = false;
    private View recordImage;
    private View recordBackground;
    private Chronometer recordChronometer;
    private View recordText;

    public View getRecordImage() {
        return recordImage;
    }

    public View getRecordBackground() {
        return recordBackground;
    }

    public Chronometer getRecordChronometer() {
        return recordChronometer;
    }

    public View getRecordText() {
        return recordText;
    }

    /**
     * The layout is inflated with a null parent so the popup becomes its only owner; the four
     * child views are looked up before setContentView and exposed through the getters. The height
     * starts at the keyboard_height dimension until a real measurement replaces it.
     */
    public ChatRecordPopup(View rootview, Context mContext, LayoutInflater inflater) {
        super(mContext);
        this.mContext = mContext;
        this.rootView = rootview;
        View customView = inflater.inflate(R.layout.im_activity_record, null);
        recordImage = customView.findViewById(R.id.im_record_image);
        recordBackground = customView.findViewById(R.id.im_record_background);
        recordChronometer = (Chronometer) customView.findViewById(R.id.im_record_chronometer);
        recordText = customView.findViewById(R.id.im_record_press);
        setContentView(customView);

        // Asks for the soft keyboard to stay visible while the popup has focus, so the popup keeps
        // overlaying the keyboard area.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setSize(LayoutParams.MATCH_PARENT, (int) mContext.getResources().getDimension(R.dimen.keyboard_height));
    }

    public static interface OnRecordPopupOpenCloseListener{
        void onPopupdOpen();
    }

    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener){
        this.onSoftKeyboardOpenCloseListener = listener;
    }

    public static interface OnSoftKeyboardOpenCloseListener{
        void onKeyboardOpen(int keyBoardHeight);
        void onKeyboardClose();
    }

    public static interface OnEmojiconBackspaceClickedListener{
        void onEmojiconBackspaceClicked(View v);
    }

    /**
     * Anchors to the bottom of rootView's window with no offset, using whatever size setSize last
     * stored.
     */
    public void showAtBottom() {
        //Will Show popup just above the keyboard
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * If the keyboard is already known to be open, the popup shows now; otherwise it waits for the
     * layout listener in setSizeForSoftKeyboard.
     */
    public void showAtBottomPending() {
        if(isKeyBoardOpen())
            showAtBottom();
        else
            pendingOpen = true;
    }

    public Boolean isKeyBoardOpen(){
        return isOpened;
    }

    @Override
    public void dismiss() {

        super.dismiss();
    }

    /**
     * Full height in pixels of the default display, used as the baseline against which the visible
     * frame is compared.
     */
    private int getScreenHeight(){
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return  point.y;
    }

    /**
     * Each call adds another global layout listener to rootView; the listener is never removed
     * here.
     */
    public void setSizeForSoftKeyboard(){
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();

                rootView.getWindowVisibleDisplayFrame(r);

                int statusBarHeight = 0;
                // Below API 23 the subtracted inset stays 0; from 23 on, the root window's stable
                // bottom inset is taken off the screen height.
                if (Build.VERSION.SDK_INT >= 23) {
                    WindowInsets windowInsets = rootView.getRootWindowInsets();
                    statusBarHeight = windowInsets.getStableInsetBottom();
                }
                int screenHeight = getScreenHeight() - statusBarHeight;

                //check difference between screen height and bottom
                int heightDifference = screenHeight -(r.bottom - r.top);

                // The system status bar height is looked up by resource name in the android
                // package and subtracted only if that resource exists.
                int resourceId = mContext.getResources()
                        .getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    heightDifference -= mContext.getResources().getDimensionPixelSize(resourceId);
                }

                // Differences of 100 pixels or less count as no keyboard. Example: display 1920,
                // inset 0, visible frame 72 to 1100 gives 1920 - 1028 = 892, minus a 72 pixel
                // status bar gives 820, so the popup height becomes 820.
                if (heightDifference > 100) {
                    keyBoardHeight = heightDifference;

                    setSize(LayoutParams.MATCH_PARENT, keyBoardHeight);
                    // onKeyboardOpen fires only on the closed-to-open transition, while
                    // onKeyboardClose below fires on every pass that finds the keyboard closed.
                    if(!isOpened && onSoftKeyboardOpenCloseListener!=null)
                        onSoftKeyboardOpenCloseListener.onKeyboardOpen(keyBoardHeight);
                    isOpened = true;

                    // Completes a show deferred by showAtBottomPending, after the popup has taken
                    // the new keyboard height.
                    if(pendingOpen){
                        showAtBottom();
                        pendingOpen = false;
                    }
                } else {
                    isOpened = false;
                    if(onSoftKeyboardOpenCloseListener!=null)
                        onSoftKeyboardOpenCloseListener.onKeyboardClose();
                }
            }
        });
    }


    /**
     * PopupWindow applies new width and height the next time it is shown or updated.
     */
    public void setSize(int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    /**
     * On ACTION_DOWN it clicks at once and schedules handlerRunnable after initialInterval; the
     * runnable then reschedules itself every normalInterval and clicks again. Example: with 400
     * and 100, clicks happen at about 0, 400, 500, 600 ms until release. Pending posts carry
     * downView as their token, so release can remove them by token.
     */
    public static class RepeatListener implements View.OnTouchListener {
        /**
         * Created with the looper of the thread that builds the listener, so repeats run on that
         * thread.
         */
        private Handler handler = new Handler();
        private int initialInterval;
        private final int normalInterval;
        private final View.OnClickListener clickListener;
        private View downView;
        private Runnable handlerRunnable = new Runnable() {
            @Override
            public void run() {
                // A run that slips through after release sees a null downView and stops without
                // rescheduling.
                if(downView == null) {
                    return;
                }
                // Clears any other post with the same token so only one repeat is ever pending,
                // then reschedules before clicking so a slow click does not shift the timing.
                handler.removeCallbacksAndMessages(downView);
                handler.postAtTime(this, downView, SystemClock.uptimeMillis() + normalInterval);
                clickListener.onClick(downView);
            }
        };

        /**
         * @param initialInterval The interval after first click event
         * @param normalInterval The interval after second and subsequent click
         *       events
         * @param clickListener The OnClickListener, that will be called
         *       periodically
         */
        public RepeatListener(int initialInterval, int normalInterval, View.OnClickListener clickListener) {
            // A null listener and negative intervals are rejected at construction; zero intervals
            // are accepted.
            if (clickListener == null) {
                throw new IllegalArgumentException("null runnable");
            }
            if (initialInterval < 0 || normalInterval < 0) {
                throw new IllegalArgumentException("negative interval");
            }

            this.initialInterval = initialInterval;
            this.normalInterval = normalInterval;
            this.clickListener = clickListener;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downView = v;
                    // Drops a repeat left from an earlier press whatever view it was posted for.
                    handler.removeCallbacks(handlerRunnable);
                    handler.postAtTime(handlerRunnable, downView, SystemClock.uptimeMillis()
                            + initialInterval);
                    clickListener.onClick(v);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    // Removes every pending post tokened with downView; if no DOWN was seen,
                    // downView is null and Handler then removes everything on this handler.
                    handler.removeCallbacksAndMessages(downView);
                    downView = null;
                    return true;
            }
            // Other actions, such as moves, are not consumed.
            return false;
        }
    }
}
