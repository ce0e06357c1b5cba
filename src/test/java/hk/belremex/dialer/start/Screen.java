/*
 * Turns what the app shows into text lines or a PNG, and finds views on it by id name or text.
 * roots gathers the window roots topmost first: the showing popup, then showing dialogs from
 * newest to oldest, then the activity's decor view. print walks those roots depth first, writing
 * one line per view that has an id name or text, then adds the keyboard, the latest toast and the
 * newest notification. find, field and first search the same roots with the same depth-first walk.
 * shot draws the activity, then its overlays above it, into a bitmap.
 */
package hk.belremex.dialer.start;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.google.android.material.tabs.TabLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** What the screen shows: the views of the foreground activity, dialogs and popup, as text or as a PNG. */
final class Screen {

    /**
     * Only static methods are used, so no instance is made.
     */
    private Screen() {
    }

    /**
     * ShadowDialog lists every dialog ever shown, including dismissed ones, so only those still
     * showing are kept.
     */
    static List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) shown.add(d);
        return shown;
    }

    /**
     * Only the latest popup is considered, and only while it is showing.
     */
    static PopupWindow popup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p != null && p.isShowing() ? p : null;
    }

    /** The window roots, topmost first. */
    static List<View> roots(Activity a) {
        // The order here decides the precedence in find and field, and the drawing order in shot.
        List<View> roots = new ArrayList<>();
        PopupWindow p = popup();
        if (p != null) roots.add(p.getContentView());
        List<Dialog> ds = dialogs();
        // Walking the list backwards puts the most recently shown dialog ahead of older ones.
        for (int i = ds.size() - 1; i >= 0; i--) roots.add(ds.get(i).getWindow().getDecorView());
        // With no activity, only dialogs and the popup are listed.
        if (a != null) roots.add(a.getWindow().getDecorView());
        return roots;
    }

    static void print(StringBuilder out, Activity a) {
        for (View root : roots(a)) {
            // Every root except the activity's decor view, including a popup, gets the "dialog:"
            // label.
            if (a == null || root != a.getWindow().getDecorView()) out.append("dialog:\n");
            views(out, root);
        }
        if (Keyboard.open) out.append("keyboard: open (back closes it)\n");
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) out.append("toast: \"").append(toast).append("\"\n");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the newest notification (the last in the array) is printed, and the count of shown
        // notifications is added after it.
        StatusBarNotification[] ns = nm.getActiveNotifications();
        if (ns.length > 0) {
            Notification n = ns[ns.length - 1].getNotification();
            out.append("notification: \"").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append("\" \"")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append("\" (").append(ns.length)
                    .append(" shown)\n");
        }
    }

    private static void views(StringBuilder out, View v) {
        // isShown is false for a hidden view and everything under it, so the whole hidden subtree
        // is skipped.
        if (!v.isShown()) return;
        String id = idName(v);
        String text = text(v);
        // Views with neither an id name nor text get no line, but their children are still walked.
        if (id != null || text != null) {
            out.append("  ");
            if (id != null) out.append('#').append(id).append(' ');
            if (text != null) out.append(text);
            // The disabled mark is only added to views that would take input, so disabled plain
            // labels add no noise.
            if (!v.isEnabled() && (v.isClickable() || v instanceof EditText)) out.append(" (disabled)");
            out.append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) views(out, g.getChildAt(i));
        }
    }

    static String idName(View v) {
        // The package byte is the top 8 bits: for example, 0x7f0a0012 is looked up, while
        // 0x00000005 is not.
        if (v.getId() == View.NO_ID || (v.getId() & 0xff000000) == 0) return null; // none, or made in code
        try {
            // Framework ids such as android:id/content are left out, so only the app's own ids are
            // printed.
            if ("android".equals(v.getResources().getResourcePackageName(v.getId()))) return null;
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String text(View v) {
        String s = null;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            CharSequence hint = ((TextView) v).getHint();
            // Non-empty text is printed first; an empty EditText shows its hint, or "" if it has
            // none; an empty plain TextView gives no text.
            if (t.length() > 0) s = "\"" + t + "\"";
            else if (v instanceof EditText && hint != null) s = "hint \"" + hint + "\"";
            else if (v instanceof EditText) s = "\"\"";
        }
        // Checkable views get a check box prefix, whether or not they have text.
        if (v instanceof CompoundButton) s = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + (s == null ? "" : s);
        // A content description is used only when nothing else was found.
        if (s == null && v.getContentDescription() != null) s = "(" + v.getContentDescription() + ")";
        // A web view always shows its URL, replacing anything found above.
        if (v instanceof WebView) s = "page " + Objects.requireNonNullElse(((WebView) v).getUrl(), "(none loaded)");
        // A tab is labelled by its position, with its icon's resource name and its selection
        // added, and this replaces every earlier text.
        if (tab(v) != null) {
            TabLayout.Tab t = ((TabLayout.TabView) v).getTab();
            int icon = t.getIcon() == null ? 0 : shadowOf(t.getIcon()).getCreatedFromResId();
            s = tab(v) + (icon == 0 ? "" : " (" + v.getResources().getResourceEntryName(icon) + ")") + (t.isSelected() ? " [selected]" : "");
        }
        return s;
    }

    /** A tab of a tab strip, which shows no text or id of its own, by its position: "tab 0", "tab 1"... */
    private static String tab(View v) {
        return v instanceof TabLayout.TabView && ((TabLayout.TabView) v).getTab() != null
                ? "tab " + ((TabLayout.TabView) v).getTab().getPosition() : null;
    }

    /** The topmost shown view whose id name or text is the key (exact first, then contained, case ignored). */
    static View find(Activity a, String key) {
        // Two passes: an exact match in any window wins over a partial one, even a partial one in
        // a window above it.
        for (boolean exact : new boolean[] {true, false}) {
            for (View root : roots(a)) {
                View v = first(root, c -> {
                    CharSequence t = c instanceof TextView ? ((TextView) c).getText() : c.getContentDescription();
                    // An empty EditText is matched by its hint.
                    if (c instanceof EditText && t.length() == 0) t = ((EditText) c).getHint();
                    if (tab(c) != null) t = tab(c);
                    // Exact matching is case-sensitive and also compares the id name; the partial
                    // pass ignores case and looks only at the text.
                    return exact ? key.equals(idName(c)) || t != null && key.contentEquals(t)
                            : t != null && t.toString().toLowerCase().contains(key.toLowerCase());
                });
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The focused, else the only, text field of the front window (dialog, popup or activity), for fields with no id or hint. */
    static EditText field(Activity a) {
        List<View> roots = roots(a);
        if (roots.isEmpty()) throw new IllegalStateException("no window of the app in front");
        // Only focus within the front window counts.
        View focused = roots.get(0).findFocus();
        if (focused instanceof EditText) return (EditText) focused;
        List<View> fields = new ArrayList<>();
        // add always returns true, so the predicate is always false: first then walks the whole
        // tree and collects every shown EditText.
        first(roots.get(0), v -> v instanceof EditText && !fields.add(v));
        // None or more than one unfocused field is an error that reports the count.
        if (fields.size() != 1) throw new IllegalArgumentException(fields.size() + " text fields in front and none focused");
        return (EditText) fields.get(0);
    }

    /** The first shown view, depth first, that the test accepts. */
    static View first(View v, Predicate<View> test) {
        // A hidden view ends the search of its subtree.
        if (!v.isShown()) return null;
        if (test.test(v)) return v;
        // For a view that is not a ViewGroup, the loop condition fails at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = first(((ViewGroup) v).getChildAt(i), test);
            if (f != null) return f;
        }
        return null;
    }

    /** Draws the activity with its dialogs and popup on top into a PNG. */
    static String shot(Activity a, File file) throws IOException {
        // The shot is drawn around an activity, so without one there is nothing to draw.
        if (a == null) return "no activity of the app in front";
        // Only Robolectric's native graphics draw real pixels, so in any other mode an explanation
        // is returned instead of a file.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            return "screenshots need Robolectric's native graphics (-Drobolectric.graphicsMode=NATIVE; Linux x86_64 or macOS)";
        }
        View root = a.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        root.draw(c);
        List<View> over = roots(a);
        // The last root is the activity's decor view, already drawn, so drawing starts one before
        // it and goes up to the topmost overlay, which is drawn last.
        for (int i = over.size() - 2; i >= 0; i--) {
            View v = over.get(i);
            // Each overlay first dims everything beneath it, with alpha 96 out of 255.
            c.drawColor(Color.argb(96, 0, 0, 0));
            c.save();
            // The overlay is centred: an 800x400 dialog on a 1080x1920 bitmap is moved by (140,
            // 760).
            c.translate((b.getWidth() - v.getWidth()) / 2f, (b.getHeight() - v.getHeight()) / 2f);
            v.draw(c);
            c.restore();
        }
        // Missing parent directories are created first.
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return "saved " + file.getAbsolutePath() + " (" + b.getWidth() + "x" + b.getHeight() + ")";
    }
}
