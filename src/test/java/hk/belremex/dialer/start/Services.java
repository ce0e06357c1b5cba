/*
 * Runs the app's own service classes for real under Robolectric by turning start, bind, unbind and
 * stop requests into calls on services built with ServiceController; any intent that does not
 * resolve to such a class falls through to Robolectric's recording. Two static maps hold the
 * shared state: running keeps each live service by component, and bound maps each connection to
 * the component it asked for. Start and bind post their work to the main looper, so nothing
 * reaches the service until that looper runs. Unbind and stop act at once. A service that called
 * stopSelf goes away only when reap is called.
 */
package hk.belremex.dialer.start;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the app's own services, which Robolectric only records: startService and
 * bindService create the service once (on the main looper, as the system does), deliver
 * onStartCommand and onBind, and connect the caller with the service's binder; unbindService,
 * stopService and stopSelf destroy it when it is neither started nor bound. Services of other
 * packages stay recorded only.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class Services extends ShadowContextImpl {

    /**
     * State of one live service: started is set by a start and cleared by stopService, and
     * connections holds the connections it currently serves. It is destroyed only when it is not
     * started and has no connections.
     */
    static final class Running {
        ServiceController<? extends Service> controller;
        IBinder binder;
        boolean started;
        int startId;
        final Set<ServiceConnection> connections = new HashSet<>();
    }

    /**
     * Insertion order keeps creation order, so destroyAll destroys services in the order they were
     * created.
     */
    static final Map<ComponentName, Running> running = new LinkedHashMap<>();
    /**
     * The posted bind checks this map, so an unbind or destroy that happens before the post runs
     * cancels the connect.
     */
    private static final Map<ServiceConnection, ComponentName> bound = new HashMap<>();

    /** The app's service that the intent names, or null. */
    static ComponentName resolve(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            // An implicit intent is resolved through the package manager, and no match gives null.
            ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
            if (ri == null || ri.serviceInfo == null) return null;
            cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
        }
        // Null here makes each caller defer to super, which only records the request.
        if (!cn.getPackageName().equals(app.getPackageName())) return null;
        try {
            // A declared service whose class cannot be loaded is reported and treated as unknown,
            // rather than failing later in ensure.
            Class.forName(cn.getClassName());
            return cn;
        } catch (ClassNotFoundException e) {
            System.out.println("[host] no class for service " + cn.getClassName());
            return null;
        }
    }

    static Running ensure(ComponentName cn, Intent intent) {
        Running r = running.get(cn);
        if (r == null) {
            r = new Running();
            try {
                Class<? extends Service> c = Class.forName(cn.getClassName()).asSubclass(Service.class);
                // The service's intent names the resolved component even when the request was
                // implicit.
                r.controller = Robolectric.buildService(c, new Intent(intent).setComponent(cn));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            r.controller.get().onCreate(); // not controller.create(): that runs the looper's waiting tasks first
            running.put(cn, r);
        }
        return r;
    }

    private static void onMain(Runnable r) {
        // The posted task runs only when the main looper next runs its tasks, never inside the
        // caller's call.
        new Handler(Looper.getMainLooper()).post(r);
    }

    private ComponentName start(Intent intent) {
        ComponentName cn = resolve(intent);
        if (cn != null) {
            onMain(() -> {
                Running r = ensure(cn, intent);
                r.started = true;
                // The first start gives startId 1 and the second gives 2; a Running made after a
                // destroy counts from 1 again.
                r.controller.get().onStartCommand(intent, 0, ++r.startId);
            });
        }
        return cn;
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName cn = start(intent);
        return cn != null ? cn : super.startService(intent);
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent intent) {
        ComponentName cn = start(intent);
        return cn != null ? cn : super.startForegroundService(intent);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
        ComponentName cn = resolve(intent);
        if (cn == null) return super.bindService(intent, conn, flags);
        // Binding the same connection again overwrites the earlier component, so an older pending
        // post finds a mismatch and returns.
        bound.put(conn, cn);
        onMain(() -> {
            if (!cn.equals(bound.get(conn))) return; // unbound before it connected
            Running r = ensure(cn, intent);
            // onBind runs only for the first connection; later ones get the cached binder until
            // the last of them unbinds.
            if (r.binder == null) r.binder = r.controller.get().onBind(intent);
            r.connections.add(conn);
            conn.onServiceConnected(cn, r.binder);
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection conn) {
        if (conn == null) throw new IllegalArgumentException("connection is null"); // as the system does, at once
        ComponentName cn = bound.remove(conn);
        if (cn == null) {
            super.unbindService(conn);
            return;
        }
        Running r = running.get(cn);
        // remove is false for a connection whose posted bind never ran, and then nothing is
        // undone; onUnbind runs only when the last connection leaves.
        if (r != null && r.connections.remove(conn) && r.connections.isEmpty()) {
            r.controller.get().onUnbind(new Intent().setComponent(cn));
            r.binder = null;
            // A started service outlives its last unbind until stopService, or stopSelf followed
            // by reap.
            if (!r.started) destroy(cn);
        }
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        ComponentName cn = resolve(intent);
        if (cn == null) return super.stopService(intent);
        Running r = running.get(cn);
        if (r == null) return false;
        r.started = false;
        // A still-bound service is not destroyed yet, but with started cleared its last unbind
        // destroys it.
        if (r.connections.isEmpty()) destroy(cn);
        return true;
    }

    /** Destroys the services that stopped themselves and are not bound. */
    static void reap() {
        // The entries are copied because destroy removes from running while the loop walks them.
        for (Map.Entry<ComponentName, Running> e : new ArrayList<>(running.entrySet())) {
            ShadowService s = shadowOf(e.getValue().controller.get());
            if (s.isStoppedBySelf() && e.getValue().connections.isEmpty()) destroy(e.getKey());
        }
    }

    static void destroy(ComponentName cn) {
        Running r = running.remove(cn);
        if (r == null) return;
        // Connections to this component are dropped, so their pending binds return early and a
        // later unbind goes to super.
        bound.values().removeIf(cn::equals);
        r.controller.destroy();
    }

    static void destroyAll() {
        for (ComponentName cn : new ArrayList<>(running.keySet())) destroy(cn);
        // Also clears connections whose service was never created, such as binds still waiting on
        // the looper.
        bound.clear();
    }
}
