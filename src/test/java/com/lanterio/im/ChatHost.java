package com.lanterio.im;

import static com.lanterio.ActivatedApp.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.google.firebase.provider.FirebaseInitProvider;
import com.lanterio.im.data.ChatProvider;
import com.lanterio.im.service.XMPPService;
import com.lanterio.service.WaviService;

import java.net.InetAddress;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.StandInRule;

/**
 * Shared set-up of the chat tests: the operator API stand-in (which registers the activated number
 * on the XMPP server, prosody on 127.0.0.1:5222 as .ci/run starts it), a real activation through
 * WaviService, the running XMPPService and far-end accounts on the same server.
 */
public final class ChatHost {
    static final String ME = "85261234567";
    static final String DOMAIN = XMPPService.XMPP_DOMAIN;

    private ChatHost() {
    }

    /** The stand-in with XMPP account provisioning on; use as @ClassRule. */
    static StandInRule standIn() {
        System.setProperty("standin.xmpp", "true");
        return new StandInRule();
    }

    /** What the device does at start-up that Robolectric does not (it makes providers lazily, on any thread). */
    static void host() {
        freshProcess();
        Robolectric.setupContentProvider(com.lanterio.im.data.GroupProvider.class);
        Robolectric.setupContentProvider(com.lanterio.im.data.RosterProvider.class);
        // the three chat providers each open the one database: made here once, before threads race to make it
        RuntimeEnvironment.getApplication().getContentResolver().query(com.lanterio.im.data.GroupProvider.CONTENT_URI, null, null, null, null).close();
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5f1c2a9b7d3e4c60");
        Robolectric.setupContentProvider(contacts.ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "hk.belremex.dialer.firebaseinitprovider");
    }

    /** Activation without SMS code, as the activation screen runs it; the stand-in makes the chat account. */
    static void activate() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(WaviService.ACTIVATION_SINGLE_STEP_RESULT,
                WaviService.sendActivationRequest(ctx, ME, "852", ME, "852", "852", null).getResult());
    }

    /** Activates, starts the chat service as the screens do, waits for its login and lets the screens bind to it. */
    static ServiceController<XMPPService> startChat() throws Exception {
        activate();
        ServiceController<XMPPService> s = Robolectric.buildService(XMPPService.class).create().startCommand(0, 1);
        until("logged in", () -> XMPPService.getInstance() != null && XMPPService.getInstance().isAuthenticated());
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, XMPPService.class),
                s.get().onBind(null));
        return s;
    }

    /** Ends a test: the far end and the chat service stop, and what a new process would not keep is dropped. */
    static void end(XMPPTCPConnection far, ServiceController<XMPPService> service) {
        if (far != null) far.disconnect();
        if (service != null) service.destroy();
        com.google.firebase.FirebaseApp.clearInstancesForTest();
        freshProcess();
        com.lanterio.LinphoneManager.destroy();
        org.robolectric.util.ReflectionHelpers.setStaticField(com.lanterio.WaviPhoneService.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(hk.belremex.dialer.activity.MainActivityNew.class, "instance", null);
    }

    /** Another user of the chat server, registered on first use and logged in. */
    static XMPPTCPConnection farEnd(String number) throws Exception {
        String script = System.getenv().getOrDefault("STANDIN_XMPP_STUB", "stubs/xmpp/xmpp-stub.sh");
        Process p = new ProcessBuilder(script, "register", number, "far").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals("register " + number, 0, p.waitFor());
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain(DOMAIN)
                .setHostAddress(InetAddress.getByName(DOMAIN)).setPort(XMPPService.XMPP_PORT)
                .setUsernameAndPassword(number, "far").setResource("far")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        c.connect().login();
        return c;
    }

    /**
     * What a new process starts without: the AppInfo that AppDataMgr keeps and the names, pictures
     * and contact ids that ContactUtility keeps, the folders FileProvider keeps (Robolectric resets
     * the app's data, not statics, and moves the folders each test).
     */
    public static void freshProcess() {
        try {
            java.lang.reflect.Field info = com.lanterio.service.data.AppDataMgr.class.getDeclaredField("appInfo");
            info.setAccessible(true);
            info.set(null, null);
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
            for (java.lang.reflect.Field f : com.lanterio.contact.ContactUtility.class.getDeclaredFields()) {
                f.setAccessible(true);
                Object cache = java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? f.get(null) : null;
                if (cache instanceof java.util.Map) ((java.util.Map<?, ?>) cache).clear();
                if (cache instanceof android.util.LongSparseArray) ((android.util.LongSparseArray<?>) cache).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A contact saved as the contacts app saves one: a raw contact with a name and a mobile number; its raw contact id. */
    public static long savedContact(String name, String number) {
        android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        long raw = android.content.ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, new android.content.ContentValues()));
        dataRow(raw, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name, null, null);
        dataRow(raw, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number, "data2",
                String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE));
        return raw;
    }

    /** A device contact whose number the contact sync found on-net (its profile row: data1 number, data3 on-net number). */
    static void onNetContact(String name, String number) {
        dataRow(savedContact(name, number), "vnd.android.cursor.item/vnd.hk.belremex.dialer.profile", number, "data3", number);
    }

    private static void dataRow(long raw, String mimetype, String data1, String column, String value) {
        android.content.ContentValues v = new android.content.ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        v.put(ContactsContract.Data.MIMETYPE, mimetype);
        v.put("data1", data1);
        if (column != null) v.put(column, value);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
    }

    /** A generated picture (a JPEG of one colour), as a camera or gallery has one. */
    public static byte[] picture() {
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(android.graphics.Color.rgb(40, 120, 200));
        b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, jpeg);
        return jpeg.toByteArray();
    }

    /** A file as the gallery or a file picker hands it over: a content URI whose stream the resolver serves. */
    public static Uri gallery(String name, byte[] content) throws java.io.IOException {
        Context app = RuntimeEnvironment.getApplication();
        java.io.File file = new java.io.File(app.getExternalFilesDir("Medias"), name);
        java.nio.file.Files.write(file.toPath(), content);
        Uri gallery = androidx.core.content.FileProvider.getUriForFile(app, "hk.belremex.dialer.im.provider.IMMedia", file);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(gallery, () -> new java.io.ByteArrayInputStream(content));
        return gallery;
    }

    /** The FTPS stand-in on the port the app names, over a fresh folder. */
    static files.FileServer fileServer(java.nio.file.Path root) throws Exception {
        return files.FileServer.start(standin.StandInServer.serverContext(java.nio.file.Paths.get(System.getProperty("standin.keystore")),
                System.getProperty("standin.password").toCharArray()), root, files.FileServer.PORT);
    }

    /** The main screen with the phone service running, on its chat tab. */
    static org.robolectric.android.controller.ActivityController<hk.belremex.dialer.activity.MainActivityNew> mainScreen() throws InterruptedException {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(com.lanterio.WaviPhoneService.class, new android.content.Intent(app, com.lanterio.WaviPhoneService.class)).create().startCommand(0, 1);
        until("phone service ready", com.lanterio.WaviPhoneService::isReady);
        org.robolectric.android.controller.ActivityController<hk.belremex.dialer.activity.MainActivityNew> screen =
                Robolectric.buildActivity(hk.belremex.dialer.activity.MainActivityNew.class,
                        new android.content.Intent(app, hk.belremex.dialer.activity.MainActivityNew.class)).setup();
        until("chat tab", () -> screen.get().findViewById(hk.belremex.dialer.R.id.history_chat_view) != null);
        return screen;
    }

    /** How many im_chats rows match. */
    static int chats(String selection, String... args) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(ChatProvider.CONTENT_URI, null, selection, args, null)) {
            return c == null ? 0 : c.getCount();
        }
    }
}
