package hk.belremex.dialer.start;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.provider.ContactsContract;
import java.util.concurrent.CompletableFuture;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.xmlpull.v1.XmlPullParser;

/**
 * The system's sync manager, which Robolectric only records: a sync requested for an account
 * (requestSync, or automatic sync turned on, after which the system syncs once) binds the app's
 * service that declares a sync adapter for the account's type and the authority (action
 * android.content.SyncAdapter and its meta-data), starts the sync on the adapter's binder as the
 * system, and takes the service down when the adapter reports the sync finished. The adapter runs
 * onPerformSync on its own thread.
 */
@Implements(ContentResolver.class)
public class SyncManager extends ShadowContentResolver {
    static final String ACTION = "android.content.SyncAdapter";

    /** A sync service created and bound, and the adapter's binder it answered. */
    public record Bound(ServiceController<? extends Service> service, IBinder binder) {
    }

    @Implementation
    protected static void requestSync(Account account, String authority, Bundle extras) {
        ShadowContentResolver.requestSync(account, authority, extras);
        requested(account, authority, extras);
    }

    @Implementation
    protected static void setSyncAutomatically(Account account, String authority, boolean sync) {
        ShadowContentResolver.setSyncAutomatically(account, authority, sync);
        if (sync) requested(account, authority, new Bundle());
    }

    private static void requested(Account account, String authority, Bundle extras) {
        new Handler(Looper.getMainLooper()).post(() -> sync(account, authority, extras).thenAccept(r -> System.out.println(
                "[host] sync manager: " + authority + " for " + account.name + " (" + account.type + ") "
                        + (r == null ? "has no sync adapter" : "synced: " + r + written(account, authority)))));
    }

    /** What a contacts sync left under the account. */
    private static String written(Account account, String authority) {
        if (!ContactsContract.AUTHORITY.equals(authority)) return "";
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                null, ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND " + ContactsContract.RawContacts.ACCOUNT_NAME + "=?",
                new String[] {account.type, account.name}, null)) {
            return ", " + (c == null ? 0 : c.getCount()) + " raw contacts under the account";
        }
    }

    /**
     * Runs one sync as the system does, on the main thread: completes with the adapter's result,
     * or with null when no service of the app syncs that account type and authority.
     */
    public static CompletableFuture<SyncResult> sync(Account account, String authority, Bundle extras) {
        CompletableFuture<SyncResult> done = new CompletableFuture<>();
        Bound bound = bind(RuntimeEnvironment.getApplication(), account.type, authority);
        if (bound == null) {
            done.complete(null);
            return done;
        }
        ISyncContext context = new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    bound.service().destroy();
                    done.complete(result);
                });
            }
        };
        ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the adapter takes syncs from the system only
        try {
            ISyncAdapter.Stub.asInterface(bound.binder()).startSync(context, authority, account, extras);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        } finally {
            ShadowBinder.setCallingUid(Process.myUid());
        }
        return done;
    }

    /**
     * Creates and binds the app's service that syncs the account type and authority, as the sync
     * manager binds it; null when none does.
     */
    public static Bound bind(Context context, String accountType, String authority) {
        PackageManager pm = context.getPackageManager();
        String android = "http://schemas.android.com/apk/res/android";
        for (ResolveInfo ri : pm.queryIntentServices(new Intent(ACTION).setPackage(context.getPackageName()), PackageManager.GET_META_DATA)) {
            try (XmlResourceParser xml = ri.serviceInfo.loadXmlMetaData(pm, ACTION)) {
                int event = xml == null ? XmlPullParser.END_DOCUMENT : xml.next();
                while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) event = xml.next();
                if (event != XmlPullParser.START_TAG || !accountType.equals(xml.getAttributeValue(android, "accountType"))
                        || !authority.equals(xml.getAttributeValue(android, "contentAuthority"))) continue;
                Intent intent = new Intent(ACTION).setClassName(ri.serviceInfo.packageName, ri.serviceInfo.name);
                ServiceController<? extends Service> service = Robolectric.buildService(
                        Class.forName(ri.serviceInfo.name).asSubclass(Service.class), intent);
                service.get().onCreate(); // not service.create(): that runs the looper's waiting tasks first
                return new Bound(service, service.get().onBind(intent));
            } catch (Exception e) {
                throw new IllegalStateException("sync service " + ri.serviceInfo.name, e);
            }
        }
        return null;
    }
}
