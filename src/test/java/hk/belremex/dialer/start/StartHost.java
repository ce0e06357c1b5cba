package hk.belremex.dialer.start;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanterio.launcher.LauncherActivityTest;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.data.model.AppInfo;
import files.FileServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.linphone.core.FarEnd;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import rooms.RoomAdminServer;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the app's host under Robolectric. Launches the launcher activity (-Dstart.activity,
 * default the app's launcher), keeps the app running with its data, and reads commands from
 * standard input, one a line; after each it prints what the screen shows. Not a test: it runs only
 * with -Dstart=true, from the ./start script (through JUnitCore, which keeps standard input).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Services.class, Task.Starts.class, SyncManager.class, Keyboard.class, Keyboard.Frame.class, Maps.class, Maps.Places.class, Pages.class})
public class StartHost {
    static final String HELP = "commands: tap|longtap <id|text>, type <id|text|\"\"> <text> (\"\": the focused or only field in front), row [<list id>] <n>, back,"
            + " menu [<id|title>], grant, deny, shot [file.png], wait [seconds], screen, restart, quit;"
            + " call <number> (rings in), answer|busy|decline (the far end of a call made), hangup, push <key=value>..., chat <from> <to> <text>,"
            + " sms <from> <text>, vm <from> <seconds>, missed <from> [forwarded], group <owner> <name> [<member>...],"
            + " press <id|text> [seconds] (touch and hold), where <lat> <lng> [<country code> <address>] (the device's position),"
            + " open <url> (a link in the page shown), refuse <status> <message> (the operator API's next answer),"
            + " pick [<file>|<uri>] (the gallery, camera or ringtone picker in front answers),"
            + " contact [<name>] [<number>] (saved as the contacts app saves it),"
            + " typing <from> <to> [composing|paused|active] (another user's chat state), boot (the device restarts),"
            + " gsm ringing|offhook|idle (a mobile call), network wifi|mobile|none";
    static final String XMPP_DOMAIN = "im.example";
    static final Path KEYSTORE = Paths.get("target/stand-in/stand-in.p12");
    static final char[] PASSWORD = "changeit".toCharArray();

    private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    private final Map<String, XMPPTCPConnection> chats = new HashMap<>();
    private final Set<String> xmppAccounts = new HashSet<>();
    private final Map<String, EntityBareJid> groups = new ConcurrentHashMap<>();
    private final Map<Activity, Menu> menus = new WeakHashMap<>();
    private Application app;
    private StandInServer standIn;
    private Task task;
    private Apps apps;
    private long accountCheck;
    private boolean keyboard;
    private Activity front;
    private int shots;

    @Test
    public void run() throws Exception {
        Assume.assumeTrue("runs from ./start only", Boolean.getBoolean("start"));
        app = RuntimeEnvironment.getApplication();
        LauncherActivityTest.host(); // what the device does at start-up and Robolectric does not
        LauncherActivityTest.deviceDataFolder(app); // the app's database under /data/data/<package>, as settings' backup reads it
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3e2a9b7c1d4e60"); // a device has one
        standIn = serve("operator API stand-in", () -> StandInServer.start(KEYSTORE, PASSWORD, 443));
        AutoCloseable files = serve("file server stand-in", () -> FileServer.start(
                StandInServer.serverContext(KEYSTORE, PASSWORD), Paths.get("target/stand-in/files"), FileServer.PORT));
        AutoCloseable rooms = !Boolean.getBoolean("start.xmpp") ? null : serve("room admin stand-in",
                () -> RoomAdminServer.start(KEYSTORE, PASSWORD, 54290, RoomAdminServer.ADMIN, RoomAdminServer.ADMIN, 5222));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (Exception endOfInput) {
                // as at the end of input: quit
            }
            input.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        System.out.println(HELP);
        shadowOf(app.getSystemService(InputMethodManager.class)).setSoftInputVisibilityHandler(shown -> Keyboard.open = shown);
        task = new Task(app);
        apps = new Apps(app, task);
        for (String line = "restart"; !"quit".equals(line); line = input.poll(20, TimeUnit.MILLISECONDS)) {
            if (line == null || (line = line.trim()).isEmpty() || line.startsWith("#")) {
                pump();
                continue;
            }
            System.out.println("> " + line);
            try {
                command(line);
            } catch (Throwable t) {
                System.out.println("[host] " + line + ": " + t);
            }
            settle();
        }
        task.closeAll();
        for (XMPPTCPConnection c : chats.values()) c.disconnect();
        for (AutoCloseable c : new AutoCloseable[] {rooms, files, standIn}) if (c != null) c.close();
    }

    /** Starts a server in this JVM; null (and says so) when it cannot, e.g. its port is taken. */
    private static <T extends AutoCloseable> T serve(String what, Callable<T> start) {
        try {
            return start.call();
        } catch (Exception e) {
            System.out.println("[host] no " + what + ": " + e);
            return null;
        }
    }

    private Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setClassName(app, System.getProperty("start.activity", "com.lanterio.launcher.LauncherActivity"));
    }

    private void command(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1].replaceAll("^\"|\"$", "") : "";
        String[] p = rest.split("\\s+", 3);
        switch (w[0]) {
            case "tap", "longtap" -> click(view(rest), w[0].equals("longtap"));
            case "type" -> {
                String[] kv = w[1].startsWith("\"") ? w[1].substring(1).split("\"\\s*", 2) : w[1].split("\\s+", 2);
                TextView v = kv[0].isEmpty() ? Screen.field(task.top()) : (TextView) view(kv[0]);
                v.requestFocus();
                v.setText(kv.length > 1 ? kv[1] : "");
            }
            case "row" -> row(p.length > 1 ? view(p[0]) : null, Integer.parseInt(p[p.length - 1]));
            case "back" -> back();
            case "menu" -> menu(rest);
            case "grant", "deny" -> task.answerPermissions(w[0].equals("grant"));
            case "shot" -> System.out.println("[host] " + Screen.shot(task.top(),
                    new File(rest.isEmpty() ? "target/start/screen-" + ++shots + ".png" : rest)));
            case "wait" -> runFor(Double.parseDouble(rest.isEmpty() ? "1" : rest));
            case "screen" -> { }
            case "restart" -> {
                task.closeAll();
                task.launch(launcherIntent(), null, -1);
            }
            case "call" -> FarEnd.ring(rest);
            case "answer" -> FarEnd.answer();
            case "busy" -> FarEnd.busy();
            case "decline" -> FarEnd.decline();
            case "hangup" -> FarEnd.hangUp();
            case "push" -> {
                Map<String, String> data = new HashMap<>();
                for (String kv : rest.split("\\s+(?=[\\w.-]+=)")) if (kv.contains("=")) data.put(kv.split("=", 2)[0], kv.split("=", 2)[1]);
                push(data);
            }
            case "chat" -> chat(p[0], p[1], p.length > 2 ? p[2] : "");
            case "sms" -> sms(p[0], rest.substring(p[0].length()).trim());
            case "vm" -> {
                System.out.println("[host] stand-in: voicemail " + standIn.state().queueVoiceMail(ownNumber(), p[0], Integer.parseInt(p[1])));
                push(Map.of("type", "VM", "alert", "Voicemail from " + p[0]));
            }
            case "missed" -> {
                boolean forwarded = p.length > 1 && p[1].equals("forwarded");
                System.out.println("[host] stand-in: missed call " + standIn.state().queueMissedCall(ownNumber(), p[0], forwarded));
                push(Map.of("type", forwarded ? "CFMCN" : "MCN", "alert", "Missed call from " + p[0]));
            }
            case "group" -> group(p[0], p[1], p.length > 2 ? p[2].split("\\s+") : new String[0]);
            case "press" -> {
                String[] ks = rest.split("\\s+(?=[\\d.]+$)", 2); // the seconds, if given, come last
                press(view(ks[0]), ks.length > 1 ? Double.parseDouble(ks[1]) : 1);
            }
            case "where" -> {
                String[] q = rest.split("\\s+", 4);
                double lat = Double.parseDouble(q[0]), lng = Double.parseDouble(q[1]);
                if (q.length > 3) {
                    Maps.Places.at(lat, lng, q[2], q[3]);
                    standIn.state().addPlace(q[3], lat, lng); // the places search knows it too
                }
                Maps.position(lat, lng);
            }
            case "open" -> open(rest);
            case "refuse" -> standIn.state().refuseNext(Integer.parseInt(p[0]), rest.substring(p[0].length()).trim());
            case "pick" -> apps.pick(rest);
            case "contact" -> {
                Matcher m = Pattern.compile("(.*?)(?:(?:^|\\s+)(\\+?[\\d-]+))?").matcher(rest);
                if (m.matches()) apps.contact(m.group(1), m.group(2));
            }
            case "typing" -> typing(p[0], p[1], ChatState.valueOf(p.length > 2 ? p[2] : "composing"));
            case "boot" -> { // the device restarts: nothing of the app runs, its alarms and notices are gone, until the system says it has booted
                task.closeAll();
                app.getSystemService(AlarmManager.class).cancelAll();
                app.getSystemService(NotificationManager.class).cancelAll();
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            }
            case "gsm" -> app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, rest.toUpperCase(Locale.ROOT)));
            case "network" -> network(rest);
            default -> System.out.println(HELP);
        }
    }

    /** Lets the app run for a moment (its clock follows real time) and acts on what it started or finished. */
    private void pump() {
        try {
            task.pump();
            keyboard();
            if (System.nanoTime() - accountCheck > 1_000_000_000L) {
                accountCheck = System.nanoTime();
                registerAppXmppAccount();
            }
        } catch (Throwable t) {
            System.out.println("[host] the app failed:");
            t.printStackTrace(System.out);
        }
    }

    /** The keyboard closes when another activity comes to the front; the windows lay out again when it opens or closes. */
    private void keyboard() {
        if (task.top() != front) Keyboard.open = false;
        front = task.top();
        if (Keyboard.open == keyboard) return;
        keyboard = Keyboard.open;
        for (View root : Screen.roots(front)) root.requestLayout();
    }

    private void pumpFor(long ms) throws InterruptedException {
        pump();
        Thread.sleep(ms);
    }

    private void runFor(double seconds) throws InterruptedException {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) pumpFor(20);
    }

    /** Pumps until the screen has not changed for 300 ms (at most 5 s), then prints it. */
    private void settle() throws InterruptedException {
        long start = System.nanoTime();
        long same = start;
        String last = "";
        while (System.nanoTime() - start < 5_000_000_000L && System.nanoTime() - same < 300_000_000L) {
            pumpFor(20);
            String s = task.screen();
            if (!s.equals(last)) {
                last = s;
                same = System.nanoTime();
            }
        }
        System.out.print(last + "--\n");
        System.out.flush();
    }

    // ---- input ----

    private View view(String key) {
        View v = Screen.find(task.top(), key);
        if (v == null) throw new IllegalArgumentException("no view shows \"" + key + "\"");
        return v;
    }

    /** Taps the view, or its first clickable parent, or its row in a list; a disabled view takes no touch. */
    private static void click(View v, boolean longTap) {
        for (View c = v; c != null; ) {
            if (longTap ? c.isLongClickable() : c.isClickable()) {
                if (!enabled(c)) return;
                if (longTap) c.performLongClick();
                else c.performClick();
                return;
            }
            ViewParent p = c.getParent();
            if (p instanceof AdapterView && !(p instanceof AbsSpinner)) {
                AdapterView<?> list = (AdapterView<?>) p;
                int pos = list.getPositionForView(c);
                if (!longTap) list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                else if (list.getOnItemLongClickListener() != null) list.getOnItemLongClickListener().onItemLongClick(list, c, pos, list.getItemIdAtPosition(pos));
                else list.showContextMenuForChild(c);
                return;
            }
            c = p instanceof View ? (View) p : null;
        }
        if (!enabled(v)) return;
        if (longTap) v.performLongClick();
        else v.performClick();
    }

    private static boolean enabled(View v) {
        if (!v.isEnabled()) System.out.println("[host] disabled: the touch does nothing");
        return v.isEnabled();
    }

    /** Picks row n of the list (the first one shown unless given); a spinner selects it. */
    private void row(View list, int n) {
        for (View root : Screen.roots(task.top())) if (list == null) list = Screen.first(root, v -> v instanceof AdapterView);
        if (list instanceof AbsSpinner) {
            ((AbsSpinner) list).setSelection(n);
        } else if (list instanceof AdapterView) {
            AdapterView<?> l = (AdapterView<?>) list;
            // as a touch on a device: a row the adapter does not enable takes no click
            if (l instanceof ListView && !((ListView) l).getAdapter().isEnabled(n)) {
                System.out.println("[host] disabled: the touch does nothing");
                return;
            }
            if (l.getChildAt(n - l.getFirstVisiblePosition()) == null) {
                l.setSelection(n);
                pump();
            }
            l.performItemClick(l.getChildAt(n - l.getFirstVisiblePosition()), n, l.getItemIdAtPosition(n));
        } else {
            throw new IllegalArgumentException("no list");
        }
    }

    private void back() throws ClassNotFoundException {
        List<Dialog> ds = Screen.dialogs();
        PopupWindow p = Screen.popup();
        if (Keyboard.open) Keyboard.open = false; // back closes the keyboard first
        else if (p != null) p.dismiss();
        else if (!ds.isEmpty()) Task.backKey(ds.get(ds.size() - 1));
        else task.back();
    }

    /** Touches the view, holds it for the seconds given with the app running, and lifts the finger. */
    private void press(View v, double seconds) throws InterruptedException {
        if (!enabled(v)) return;
        long down = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        runFor(seconds);
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Follows a link in the web page shown as a tap on it does: its WebViewClient first, then, unless the client took it, the page loads it. */
    private void open(String url) {
        View page = null;
        for (View root : Screen.roots(task.top())) if (page == null) page = Screen.first(root, v -> v instanceof WebView);
        if (page == null) throw new IllegalArgumentException("no web page shown");
        page.requestFocus(); // a tap on the page focuses it
        WebViewClient client = shadowOf((WebView) page).getWebViewClient();
        if (client == null || !client.shouldOverrideUrlLoading((WebView) page, url)) ((WebView) page).loadUrl(url);
    }

    /** Chooses an item of the options menu, or lists them; the activity's menu is made once and prepared each time it opens. */
    private void menu(String key) {
        Activity a = task.top();
        if (a == null) throw new IllegalStateException("no activity of the app in front");
        Menu m = menus.get(a);
        if (m == null) {
            m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
            a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
            menus.put(a, m);
        }
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
        StringBuilder items = new StringBuilder("[host] menu:");
        for (int i = 0; i < m.size(); i++) {
            MenuItem item = m.getItem(i);
            String id = (item.getItemId() & 0xff000000) == 0 ? "" : a.getResources().getResourceEntryName(item.getItemId());
            if (!key.isEmpty() && (key.equals(id) || key.equalsIgnoreCase(String.valueOf(item.getTitle())))) {
                a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
            if (item.isVisible()) items.append(" #").append(id).append(" \"").append(item.getTitle()).append('"');
        }
        System.out.println(key.isEmpty() ? items : "[host] no menu item \"" + key + "\"; " + items);
    }

    // ---- the hosts' parts ----

    /** Delivers a data message to the app's push service on a worker thread, as the push service does. */
    private void push(Map<String, String> data) throws Exception {
        Class<? extends Service> cls = Class.forName(System.getProperty("start.push.service", "com.lanterio.fcm.FCMIntentService"))
                .asSubclass(Service.class);
        ServiceController<? extends Service> sc = Robolectric.buildService(cls).create();
        RemoteMessage m = new RemoteMessage.Builder(app.getPackageName() + "@fcm.googleapis.com").setData(data).build();
        Thread t = new Thread(() -> ((FirebaseMessagingService) sc.get()).onMessageReceived(m), "push");
        t.start();
        while (t.isAlive()) pumpFor(20);
        sc.destroy();
    }

    /** Another user sends a chat message, to a number or to a group it is in (its room, or its name). */
    private void chat(String from, String to, String text) throws Exception {
        XMPPTCPConnection c = farUser(from);
        EntityBareJid jid = groups.containsKey(to) ? groups.get(to) : JidCreate.entityBareFrom(to.contains("@") ? to : to + "@" + XMPP_DOMAIN);
        MultiUserChat room = MultiUserChatManager.getInstanceFor(c).getMultiUserChat(jid);
        if (room.isJoined()) {
            room.sendMessage(text);
            return;
        }
        Message msg = new Message(jid, Message.Type.chat);
        msg.setBody(text);
        c.sendStanza(msg);
    }

    /** Another user's chat state (XEP-0085) in its chat with a number: typing, paused, back to active. */
    private void typing(String from, String to, ChatState state) throws Exception {
        Message msg = new Message(JidCreate.entityBareFrom(to + "@" + XMPP_DOMAIN), Message.Type.chat);
        msg.addExtension(new ChatStateExtension(state));
        farUser(from).sendStanza(msg);
    }

    /** The device moves to Wi-Fi, to mobile data or off the network; the system tells the apps. */
    public static void network(String to) {
        networks(to);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The device is on Wi-Fi, on mobile data or off the network, its networks named as a device names them (Robolectric's have no type name). */
    public static void networks(String to) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo active = null;
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            boolean on = to.equals(type == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile");
            NetworkInfo i = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    type, type == ConnectivityManager.TYPE_MOBILE ? TelephonyManager.NETWORK_TYPE_LTE : 0, true,
                    on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            ReflectionHelpers.setField(i, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(cm).setNetworkInfo(type, i);
            if (on) active = i;
        }
        if (active == null && !to.equals("none")) throw new IllegalArgumentException("network wifi|mobile|none");
        shadowOf(cm).setActiveNetworkInfo(active);
    }

    /**
     * Another subscriber of the operator, made on first use: an activated account of the operator
     * API stand-in (its number, device "far-<number>") and that device's chat login (the device id
     * its password, as the app's). Prints the messages it gets and joins the groups it is invited to.
     */
    private XMPPTCPConnection farUser(String number) throws Exception {
        XMPPTCPConnection c = chats.get(number);
        if (c != null) return c;
        String device = "far-" + number;
        if (standIn != null) System.out.println("[host] " + number + ": operator account " + standIn.state().activateDevice(number, device));
        xmppRegister(number, device);
        c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain(XMPP_DOMAIN)
                .setHostAddress(InetAddress.getByName(XMPP_DOMAIN)).setPort(5222)
                .setUsernameAndPassword(number, device).setResource("far")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        c.addAsyncStanzaListener(s -> System.out.println("[" + number + " got] " + s.getFrom() + ": "
                + (((Message) s).getBody() != null ? ((Message) s).getBody() : "(" + ((Message) s).getType() + ")")),
                new StanzaTypeFilter(Message.class));
        MultiUserChatManager.getInstanceFor(c).addInvitationListener((conn, room, inviter, reason, password, message, invitation) -> {
            try {
                room.join(Resourcepart.from(number));
                if (reason != null) groups.put(Uri.decode(reason), room.getRoom()); // the group's name, as the app sends it
                System.out.println("[" + number + " joined] " + room.getRoom());
            } catch (Exception e) {
                System.out.println("[" + number + "] could not join " + room.getRoom() + ": " + e);
            }
        });
        c.connect().login();
        chats.put(number, c);
        return c;
    }

    /**
     * A user makes a group as the app makes its own (room "<owner>_<created>", the creation time in
     * its subject, the members its owners) and invites the members and the app's number, the
     * group's name as the reason.
     */
    private void group(String owner, String name, String[] members) throws Exception {
        List<String> invited = new ArrayList<>(Arrays.asList(members));
        invited.add(ownNumber());
        XMPPTCPConnection c = farUser(owner);
        for (String m : members) farUser(m);
        long created = System.currentTimeMillis();
        EntityBareJid jid = JidCreate.entityBareFrom(owner + "_" + created + "@conference." + XMPP_DOMAIN);
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(c).getMultiUserChat(jid);
        muc.create(Resourcepart.from(owner));
        muc.sendConfigurationForm(new Form(DataForm.Type.submit));
        muc.changeSubject("{\"createdDate\":" + created + "}");
        for (String m : invited) {
            EntityBareJid user = JidCreate.entityBareFrom(m + "@" + XMPP_DOMAIN);
            muc.grantOwnership(user); // one by one: prosody takes the first item of a request only
            muc.invite(user, Uri.encode(name));
        }
        groups.put(name, jid);
        System.out.println("[host] " + owner + " made group " + jid);
    }

    /** The operator provisions the chat account of the activated app (number, device id). */
    private void registerAppXmppAccount() throws Exception {
        if (!Boolean.getBoolean("start.xmpp")) return;
        AppInfo ai = AppDataMgr.getAppInfo(app);
        if (ai == null || !ai.isActivated() || ai.getMsisdn() == null || ai.getDeviceId() == null) return;
        if (xmppAccounts.add(ai.getMsisdn() + "\n" + ai.getDeviceId())) xmppRegister(ai.getMsisdn(), ai.getDeviceId());
    }

    private static void xmppRegister(String user, String password) throws Exception {
        Process p = new ProcessBuilder("stubs/xmpp/xmpp-stub.sh", "register", user, password).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        System.out.println("[host] chat account " + user + "@" + XMPP_DOMAIN + (p.waitFor() == 0 ? " registered" : ": " + out));
    }

    /** The app's activated number, which the operator API stand-in serves. */
    private String ownNumber() {
        AppInfo ai = AppDataMgr.getAppInfo(app);
        if (standIn == null || ai == null || ai.getMsisdn() == null || ai.getMsisdn().isEmpty()) throw new IllegalStateException("no stand-in or no activated number");
        return ai.getMsisdn();
    }

    /** An SMS arrives: the operator API stand-in stores it and the operator pushes type SMS to the app. */
    private void sms(String from, String text) throws Exception {
        System.out.println("[host] stand-in: SMS " + standIn.state().queueSms(from, ownNumber(), text));
        push(Map.of("type", "SMS", "alert", text));
    }
}
