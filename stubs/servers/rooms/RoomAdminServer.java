package rooms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import javax.xml.parsers.DocumentBuilderFactory;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import standin.Json;
import standin.StandInServer;

/**
 * Stand-in for the room server's REST admin API that the app calls on im-server.example:54290
 * (/plugins/restapi/v1/chatrooms...): every call is done on the real XMPP server (prosody, see
 * stubs/xmpp/) through one Smack connection of a server admin (listed in prosody's admins, so owner
 * of every room). POST creates a room, GET answers its chatRoom XML, PUT rewrites its name and
 * owners, DELETE destroys it; POST and DELETE on /owners/{jid} grant and take away ownership. The
 * admin's own ownership is kept and never listed.
 */
public final class RoomAdminServer implements AutoCloseable {
    public static final String BASE = "/plugins/restapi/v1/chatrooms";
    public static final String DOMAIN = "im.example";
    public static final String MUC_DOMAIN = "conference.im.example";
    /** The admin account (stubs/xmpp/prosody.cfg.lua admins; registered by .ci/run). */
    public static final String ADMIN = "roomadmin";

    private final String admin;
    private final String password;
    private final int xmppPort;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in-rooms");
        t.setDaemon(true);
        return t;
    });
    private HttpsServer server;
    private XMPPTCPConnection connection;

    private RoomAdminServer(String admin, String password, int xmppPort) {
        this.admin = admin;
        this.password = password;
        this.xmppPort = xmppPort;
    }

    /** HTTPS on 127.0.0.1:port; the XMPP admin link is made at the first request (and again when lost). */
    public static RoomAdminServer start(Path keystore, char[] keyPassword, int port, String admin, String password,
            int xmppPort) throws Exception {
        RoomAdminServer s = new RoomAdminServer(admin, password, xmppPort);
        HttpsServer h = HttpsServer.create(new InetSocketAddress(StandInServer.loopback(), port), 50);
        h.setHttpsConfigurator(new HttpsConfigurator(StandInServer.serverContext(keystore, keyPassword)));
        h.createContext(BASE, s::handle);
        h.createContext("/", ex -> reply(ex, 404, "text/plain", "No such service"));
        h.setExecutor(s.pool);
        h.start();
        s.server = h;
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String rest = ex.getRequestURI().getRawPath().substring(BASE.length());
        String[] p = rest.replaceAll("^/+|/+$", "").split("/");
        String method = ex.getRequestMethod();
        try {
            synchronized (this) {
                if (p[0].isEmpty() && method.equals("POST")) {
                    if (create(Json.parseObject(standin.Http.body(ex)))) reply(ex, 201, "text/plain", "");
                    else reply(ex, 409, "text/plain", "Room exists");
                } else if (p.length == 1 && !p[0].isEmpty()) {
                    MultiUserChat muc = room(decode(p[0]));
                    switch (method) {
                        case "GET": reply(ex, 200, "application/xml", roomXml(muc)); break;
                        case "PUT": update(muc, standin.Http.body(ex)); reply(ex, 200, "text/plain", ""); break;
                        case "DELETE": muc.destroy(null, null); reply(ex, 200, "text/plain", ""); break;
                        default: reply(ex, 405, "text/plain", "Method not allowed");
                    }
                } else if (p.length == 3 && p[1].equals("owners")) {
                    MultiUserChat muc = room(decode(p[0]));
                    Jid user = userJid(decode(p[2]));
                    switch (method) {
                        case "POST": muc.grantOwnership(user); reply(ex, 201, "text/plain", ""); break;
                        case "DELETE": muc.revokeMembership(user); reply(ex, 200, "text/plain", ""); break;
                        default: reply(ex, 405, "text/plain", "Method not allowed");
                    }
                } else {
                    reply(ex, 404, "text/plain", "No such resource");
                }
            }
        } catch (XMPPException.XMPPErrorException e) {
            XMPPError.Condition c = e.getXMPPError().getCondition();
            int status = c == XMPPError.Condition.item_not_found ? 404
                    : c == XMPPError.Condition.conflict ? 409
                    : c == XMPPError.Condition.forbidden || c == XMPPError.Condition.not_allowed ? 403 : 500;
            reply(ex, status, "text/plain", c.toString());
        } catch (IllegalArgumentException e) {
            reply(ex, 400, "text/plain", String.valueOf(e.getMessage()));
        } catch (Exception e) {
            reply(ex, 500, "text/plain", e.toString());
        }
    }

    /**
     * The JSON of the create call: roomName, naturalName, description, subject, persistent, membersOnly,
     * maxUsers, owners. False when the room is there already.
     */
    private boolean create(Map<String, Object> json) throws Exception {
        String name = (String) json.get("roomName");
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("roomName missing");
        MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(connection());
        EntityBareJid jid = JidCreate.entityBareFrom(name + "@" + MUC_DOMAIN);
        if (exists(manager, jid)) return false;
        MultiUserChat muc = manager.getMultiUserChat(jid);
        muc.create(Resourcepart.from(admin));
        try {
            // Only naturalName, description, persistent, membersOnly and maxUsers reach the room
            // configuration, and subject and owners are applied after it. Other chatRoom fields
            // that the real API accepts, such as a password or admins and members lists, are
            // dropped here.
            Form answer = muc.getConfigurationForm().createAnswerForm();
            set(answer, "muc#roomconfig_roomname", json.get("naturalName"));
            set(answer, "muc#roomconfig_roomdesc", json.get("description"));
            set(answer, "muc#roomconfig_persistentroom", json.get("persistent"));
            set(answer, "muc#roomconfig_membersonly", json.get("membersOnly"));
            set(answer, "muc#roomconfig_maxusers", json.get("maxUsers"));
            muc.sendConfigurationForm(answer);
            Object subject = json.get("subject");
            if (subject != null) muc.changeSubject(subject.toString());
            List<Jid> owners = new ArrayList<>();
            Object list = json.get("owners");
            if (list instanceof List) {
                for (Object o : (List<?>) list) owners.add(userJid(o.toString()));
            }
            for (Jid owner : owners) muc.grantOwnership(owner); // one by one: prosody takes the first item of a request only
        } finally {
            muc.leave();
        }
        return true;
    }

    /** The chatRoom XML; the owner elements follow each other without white space, as the app reads every child. */
    private String roomXml(MultiUserChat muc) throws Exception {
        RoomInfo info = MultiUserChatManager.getInstanceFor(connection()).getRoomInfo(muc.getRoom());
        // The reply carries only these seven elements. The real admin API's chatRoom also has
        // fields such as maxUsers, creationDate, admins and members, and a client that reads those
        // gets nothing for them here.
        StringBuilder x = new StringBuilder("<chatRoom>");
        element(x, "roomName", muc.getRoom().getLocalpart().toString());
        element(x, "naturalName", info.getName());
        element(x, "description", info.getDescription());
        element(x, "subject", subject(muc));
        element(x, "persistent", String.valueOf(info.isPersistent()));
        element(x, "membersOnly", String.valueOf(info.isMembersOnly()));
        x.append("<owners>");
        for (Jid owner : owners(muc)) element(x, "owner", owner.toString());
        return x.append("</owners></chatRoom>").toString();
    }

    /**
     * The subject, which the server's disco#info doesn't carry: the admin joins without history,
     * takes the subject the room sends to a newcomer and leaves (the app doesn't watch presence in rooms).
     */
    private String subject(MultiUserChat muc) throws Exception {
        CountDownLatch sent = new CountDownLatch(1);
        SubjectUpdatedListener listener = (subject, from) -> sent.countDown();
        muc.addSubjectUpdatedListener(listener);
        try {
            muc.join(muc.getEnterConfigurationBuilder(Resourcepart.from(admin)).requestNoHistory().build());
            sent.await(3, TimeUnit.SECONDS);
            return muc.getSubject();
        } finally {
            muc.removeSubjectUpdatedListener(listener);
            if (muc.isJoined()) muc.leave();
        }
    }

    /** The PUT body is the chatRoom XML as GET gave it, with naturalName and the owner list changed. */
    private void update(MultiUserChat muc, String body) throws Exception {
        MultiUserChatManager.getInstanceFor(connection()).getRoomInfo(muc.getRoom()); // 404 for no such room
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setExpandEntityReferences(false);
        Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(body)));
        Element room = doc.getDocumentElement();
        // Only naturalName and the owner list are applied. The real API's PUT sets the room from
        // the whole chatRoom body, so a changed description, subject or membersOnly flag in the
        // body is ignored here.
        NodeList names = room.getElementsByTagName("naturalName");
        if (names.getLength() > 0) {
            Form answer = muc.getConfigurationForm().createAnswerForm();
            set(answer, "muc#roomconfig_roomname", names.item(0).getTextContent());
            muc.sendConfigurationForm(answer);
        }
        if (room.getElementsByTagName("owners").getLength() > 0) {
            Set<Jid> wanted = new LinkedHashSet<>();
            NodeList list = room.getElementsByTagName("owner");
            for (int i = 0; i < list.getLength(); i++) wanted.add(userJid(list.item(i).getTextContent().trim()));
            Set<Jid> now = owners(muc);
            List<Jid> added = new ArrayList<>(wanted);
            added.removeAll(now);
            for (Jid owner : added) muc.grantOwnership(owner);
            for (Jid gone : now) {
                if (!wanted.contains(gone)) muc.revokeMembership(gone);
            }
        }
    }

    /** The room's owners but the admin. */
    private Set<Jid> owners(MultiUserChat muc) throws Exception {
        Set<Jid> owners = new LinkedHashSet<>();
        for (Affiliate a : muc.getOwners()) {
            if (!a.getJid().equals(adminJid())) owners.add(a.getJid());
        }
        return owners;
    }

    /** The room, or item-not-found when it isn't on the server. */
    private MultiUserChat room(String name) throws Exception {
        MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(connection());
        EntityBareJid jid = JidCreate.entityBareFrom(name + "@" + MUC_DOMAIN);
        manager.getRoomInfo(jid);
        return manager.getMultiUserChat(jid);
    }

    private static boolean exists(MultiUserChatManager manager, EntityBareJid jid) throws Exception {
        try {
            manager.getRoomInfo(jid);
            return true;
        } catch (XMPPException.XMPPErrorException e) {
            if (e.getXMPPError().getCondition() == XMPPError.Condition.item_not_found) return false;
            throw e;
        }
    }

    /** A user as a bare JID; a bare number is a user of the XMPP domain. */
    private static Jid userJid(String user) throws Exception {
        return JidCreate.bareFrom(user.contains("@") ? user : user + "@" + DOMAIN);
    }

    private Jid adminJid() throws Exception {
        return JidCreate.bareFrom(admin + "@" + DOMAIN);
    }

    /** Sets a field of the answer form if the server's form has it; list fields take the value as their one item. */
    private static void set(Form answer, String field, Object value) {
        FormField f = answer.getField(field);
        if (f == null || value == null) return;
        if (f.getType() == FormField.Type.bool) {
            answer.setAnswer(field, Boolean.parseBoolean(value.toString()));
        } else if (f.getType() == FormField.Type.list_single || f.getType() == FormField.Type.list_multi) {
            String v = value instanceof Number ? String.valueOf(((Number) value).intValue()) : value.toString();
            answer.setAnswer(field, Collections.singletonList(v));
        } else {
            answer.setAnswer(field, value.toString());
        }
    }

    private synchronized XMPPTCPConnection connection() throws Exception {
        if (connection != null && connection.isAuthenticated()) return connection;
        if (connection != null) connection.disconnect();
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(DOMAIN)
                .setHostAddress(StandInServer.loopback())
                .setPort(xmppPort)
                .setUsernameAndPassword(admin, password)
                .setResource("room-admin")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled) // loopback only
                .build());
        c.connect().login();
        connection = c;
        return c;
    }

    private static String decode(String part) {
        return URLDecoder.decode(part, StandardCharsets.UTF_8);
    }

    private static void element(StringBuilder x, String name, String text) {
        x.append('<').append(name).append('>');
        if (text != null) {
            x.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        x.append("</").append(name).append('>');
    }

    private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    @Override
    public synchronized void close() {
        if (server != null) server.stop(0);
        if (connection != null) connection.disconnect();
        pool.shutdownNow();
    }

    /**
     * --keystore K --password P --port 54290 --admin roomadmin --admin-password roomadmin --xmpp-port 5222
     */
    public static void main(String[] args) throws Exception {
        Path keystore = Paths.get("target/stand-in/stand-in.p12");
        String password = "changeit";
        int port = 54290;
        String admin = ADMIN;
        String adminPassword = ADMIN;
        int xmppPort = 5222;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--keystore": keystore = Paths.get(args[++i]); break;
                case "--password": password = args[++i]; break;
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--admin": admin = args[++i]; break;
                case "--admin-password": adminPassword = args[++i]; break;
                case "--xmpp-port": xmppPort = Integer.parseInt(args[++i]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        RoomAdminServer s = start(keystore, password.toCharArray(), port, admin, adminPassword, xmppPort);
        Runtime.getRuntime().addShutdownHook(new Thread(s::close));
        System.out.println("room admin stand-in READY on 127.0.0.1:" + s.port());
        System.out.flush();
        Thread.currentThread().join();
    }
}
