package hk.belremex.dialer.start;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * A web view as a device's web engine runs it (Robolectric's engine does nothing): each URL loaded
 * becomes the newest entry of its history, which back goes through, and the view takes the size
 * that the layout gives it, the focus, and keys, which reach its key listener.
 */
@Implements(WebView.class)
public class Pages extends ShadowWebView {
    @RealObject
    private WebView real;

    @ForType(View.class)
    interface Plain {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @ForType(ViewGroup.class)
    interface PlainGroup {
        @Direct
        boolean requestFocus(int direction, Rect previouslyFocusedRect);

        @Direct
        boolean dispatchKeyEvent(KeyEvent event);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(Plain.class, real).setFrame(left, top, right, bottom);
    }

    @Implementation
    protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return reflector(PlainGroup.class, real).requestFocus(direction, previouslyFocusedRect);
    }

    @Implementation
    protected boolean dispatchKeyEvent(KeyEvent event) {
        return reflector(PlainGroup.class, real).dispatchKeyEvent(event);
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        pushEntryToHistory(url);
    }
}
