package hk.belremex.dialer.start;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.WindowInsets;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDisplay;

/**
 * The device's soft keyboard, which Robolectric lacks: it opens when the app shows it (a window's
 * insets controller showing the IME; the input method manager's showSoftInput, through its
 * visibility handler set by the start) and closes when the app hides it, on back, or when another
 * activity comes to the front. While it is open the windows' visible frame ends above it, and the
 * start lays the windows out again, as a device does.
 */
@Implements(className = "android.view.InsetsController")
public class Keyboard {
    /** The keyboard's height, a phone's in portrait. */
    static final int HEIGHT_DP = 260;
    static volatile boolean open;

    @Implementation
    protected void show(int types) {
        if ((types & WindowInsets.Type.ime()) != 0) open = true;
    }

    @Implementation
    protected void hide(int types) {
        if ((types & WindowInsets.Type.ime()) != 0) open = false;
    }

    /**
     * The display as the views' visible frame sees it: Robolectric gives every view the display's
     * rectangle as its window's visible frame (ShadowView.getWindowVisibleDisplayFrame reads
     * getRectSize), so with the keyboard open that rectangle ends above the keyboard.
     */
    @Implements(Display.class)
    public static class Frame extends ShadowDisplay {
        @RealObject
        private Display display;

        @Implementation
        protected void getRectSize(Rect outSize) {
            Point size = new Point();
            display.getSize(size);
            float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
            outSize.set(0, 0, size.x, size.y - (open ? Math.round(HEIGHT_DP * density) : 0));
        }
    }
}
