package hk.belremex.dialer.start;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.PopupWindow;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowInstrumentation;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the app's activities, which Robolectric only records when the app starts
 * them: the task's stack, started activities brought up (for a result or not), finished ones taken
 * down with their result delivered, the system's permission dialog, activities of other apps as
 * placeholders that back leaves, and the alarms the app sets fired when they are due.
 */
public final class Task {

    /** Notes which activity started each intent, so that its result goes back to that one (Robolectric keeps only the intent). */
    @Implements(Instrumentation.class)
    public static class Starts extends ShadowInstrumentation {
        static final Map<Intent, Activity> CALLERS = new IdentityHashMap<>();

        @Implementation
        @Override
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
                Activity target, Intent intent, int requestCode, Bundle options) {
            if (target != null) CALLERS.put(intent, target);
            return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
        }
    }

    /** An activity of the task; without controller one outside the app or a permission dialog. */
    static final class Entry {
        ActivityController<? extends Activity> c;
        Intent intent;
        Entry caller;
        String other = ""; // " (<package>)" of the other app that it opened
        int requestCode;
        boolean resumed = true;
        boolean stopped;
    }

    private final Application app;
    private final List<Entry> stack = new ArrayList<>();
    private final List<Entry> permissionRequests = new ArrayList<>();
    private long clock = System.nanoTime();

    Task(Application app) {
        this.app = app;
    }

    Entry topEntry() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    Activity top() {
        Entry e = topEntry();
        return e == null || e.c == null ? null : e.c.get();
    }

    void launch(Intent intent, Entry caller, int requestCode) throws ClassNotFoundException {
        Entry e = new Entry();
        e.intent = intent;
        e.caller = caller;
        e.requestCode = requestCode;
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            permissionRequests.add(e); // answered by grant / deny
            return;
        }
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (ri != null) cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        if (cn != null && !cn.getPackageName().equals(app.getPackageName())) {
            e.other = " (" + cn.getPackageName() + ")";
            cn = null;
        } else if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            e.other = " (chooser of " + intent.getParcelableExtra(Intent.EXTRA_INTENT) + ")";
        }
        if (cn != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).c == null || !stack.get(i).c.get().getClass().getName().equals(cn.getClassName())) continue;
                while (stack.size() > i + 1) destroy(stack.remove(stack.size() - 1));
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    stack.get(i).c.newIntent(intent);
                    bringBack(stack.get(i));
                    return;
                }
                destroy(stack.remove(i));
                break;
            }
        }
        Entry prev = topEntry();
        if (prev != null && prev.c != null && prev.resumed) {
            prev.c.pause();
            prev.resumed = false;
        }
        stack.add(e);
        if (cn == null) {
            System.out.println("[host] started outside the app" + e.other + ": " + intent);
            return;
        }
        try {
            e.c = Robolectric.buildActivity(Class.forName(cn.getClassName()).asSubclass(Activity.class), new Intent(intent).setComponent(cn));
            e.c.setup();
        } catch (ClassNotFoundException | RuntimeException failed) {
            stack.remove(e); // it never came up: the one below comes back
            if (prev != null) bringBack(prev);
            throw failed;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (stack.size() > 1) destroy(stack.remove(0));
        } else if (prev != null && prev.c != null && !prev.stopped) {
            prev.c.stop();
            prev.stopped = true;
        }
    }

    private static void bringBack(Entry e) {
        if (e.c == null) return;
        if (e.stopped) e.c.restart();
        if (!e.resumed) e.c.resume();
        e.stopped = false;
        e.resumed = true;
    }

    private static void destroy(Entry e) {
        if (e.c == null) return;
        if (e.resumed) e.c.pause();
        if (!e.stopped) e.c.stop();
        e.resumed = false;
        e.stopped = true;
        e.c.destroy();
    }

    /** Takes down a finished entry: its caller gets the result and comes back if it was on top. */
    private void finished(Entry e, int resultCode, Intent data) {
        boolean wasTop = e == topEntry();
        stack.remove(e);
        if (e.c != null && e.resumed) {
            e.c.pause();
            e.resumed = false;
        }
        if (e.caller != null && e.requestCode >= 0 && stack.contains(e.caller) && e.caller.c != null) {
            System.out.println("[host] result " + resultCode + " of request " + e.requestCode + " to "
                    + e.caller.c.get().getClass().getName() + (data == null ? "" : ": " + data + (data.getExtras() == null ? "" : " " + data.getExtras())));
            shadowOf(e.caller.c.get()).receiveResult(e.intent, resultCode, data);
        }
        if (wasTop && topEntry() != null) bringBack(topEntry());
        destroy(e);
    }

    /** The other app in front closes with a result. */
    void answer(int resultCode, Intent data) {
        Entry e = topEntry();
        if (e == null || e.c != null) throw new IllegalStateException("no other app in front");
        finished(e, resultCode, data);
    }

    void back() {
        Entry e = topEntry();
        if (e != null && e.c == null) finished(e, Activity.RESULT_CANCELED, null);
        else if (e != null) backKey(e.c.get());
    }

    /** The back key pressed and released on the window: its focused view gets it first, then the activity or dialog. */
    public static void backKey(Window.Callback window) {
        long now = SystemClock.uptimeMillis();
        window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    }

    /** Answers the oldest permission request as the system's dialog does. */
    void answerPermissions(boolean grant) {
        if (permissionRequests.isEmpty()) throw new IllegalStateException("no permission request");
        Entry r = permissionRequests.remove(0);
        String[] names = r.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (grant) shadowOf(app).grantPermissions(names);
        else shadowOf(app).denyPermissions(names);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (r.caller != null && r.caller.c != null && stack.contains(r.caller)) {
            shadowOf(r.caller.c.get()).receiveResult(r.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        }
    }

    /** Runs the main looper up to now and acts on the activities started, finished and services stopped. */
    void pump() throws ClassNotFoundException {
        long ms = (System.nanoTime() - clock) / 1_000_000;
        clock += ms * 1_000_000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        alarms();
        Services.reap();
        for (ShadowActivity.IntentForResult r; (r = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
            Activity by = Starts.CALLERS.remove(r.intent);
            Entry caller = topEntry();
            for (Entry e : stack) if (e.c != null && e.c.get() == by) caller = e;
            launch(r.intent, caller, r.requestCode);
        }
        for (Entry e : new ArrayList<>(stack)) {
            if (e.c != null && e.c.get().isFinishing()) {
                finished(e, shadowOf(e.c.get()).getResultCode(), shadowOf(e.c.get()).getResultIntent());
            }
        }
    }

    /**
     * Fires the alarms that are due, as the system does (Robolectric only records them); a repeating
     * one is set again. The app's wall clock is the real one, its elapsed time the looper's.
     */
    private void alarms() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            boolean wallClock = a.getType() == AlarmManager.RTC || a.getType() == AlarmManager.RTC_WAKEUP;
            if (a.getTriggerAtMs() <= (wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) alarms.fireAlarm(a);
        }
    }

    String screen() {
        StringBuilder b = new StringBuilder();
        Entry e = topEntry();
        Activity a = top();
        if (e == null) b.append("foreground: none (home screen)\n");
        else if (a == null) b.append("foreground: outside the app").append(e.other).append(": ").append(e.intent).append(" (back returns)\n");
        else b.append("foreground: ").append(a.getClass().getName()).append(" \"").append(a.getTitle()).append("\"\n");
        Screen.print(b, a);
        if (!permissionRequests.isEmpty()) {
            b.append("permission request: ").append(String.join(", ", permissionRequests.get(0).intent
                    .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))).append(" (grant | deny)\n");
        }
        return b.toString();
    }

    /** Ends the app's activities, dialogs and services; its data stays. */
    void closeAll() {
        for (Dialog d : Screen.dialogs()) d.dismiss();
        PopupWindow p = Screen.popup();
        if (p != null) p.dismiss();
        while (!stack.isEmpty()) destroy(stack.remove(stack.size() - 1));
        permissionRequests.clear();
        Services.destroyAll();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
