/*
 * Runs an Apache FtpServer on the loopback address with explicit TLS (AUTH TLS, TLS 1.2 only, no
 * client certificates) and passive-only data connections on loopback, all built from the
 * SSLContext given to start. A user is created at its first login with whatever non-empty name and
 * non-null password come then; later logins must repeat that password. Every user gets write
 * permission in the one shared root folder. start creates that folder and returns once the server
 * runs, and close stops it. main reads --keystore, --password, --root and --port, gets the context
 * from StandInServer.serverContext and blocks the main thread until a shutdown hook closes the
 * server.
 */
package files;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.ClientAuth;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import standin.StandInServer;

/**
 * Stand-in for the operator's file server (files.example:37770 and ftp.example:37770, and the
 * debug-log address): Apache FtpServer in this JVM, explicit TLS (AUTH TLS) with the stand-in key
 * pair, passive data connections on 127.0.0.1. A user (accountId) is made at its first login with
 * the password given then (deviceId); every user works in the one shared folder, because a chat
 * partner downloads the path that the sender uploaded (pic/DD/name, profile/number.jpg).
 */
public final class FileServer implements AutoCloseable {
    /** The port the app names. */
    public static final int PORT = 37770;

    private final FtpServer server;
    private final Path root;

    private FileServer(FtpServer server, Path root) {
        this.server = server;
        this.root = root;
    }

    public static FileServer start(SSLContext ssl, Path root, int port) throws Exception {
        Files.createDirectories(root);
        SslConfiguration tls = new Tls(ssl);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        data.setPassiveExternalAddress("127.0.0.1");
        data.setActiveEnabled(false);
        data.setSslConfiguration(tls);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        listener.setImplicitSsl(false);
        listener.setSslConfiguration(tls);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(new Users(root.toAbsolutePath().toString()));
        factory.setFileSystem(new NativeFileSystemFactory());
        FtpServer server = factory.createServer();
        server.start();
        return new FileServer(server, root);
    }

    /** The shared folder. */
    public Path root() {
        return root;
    }

    @Override
    public void close() {
        server.stop();
    }

    /** Users made on demand: the first login fixes the password; all share one home, with write access. */
    private static final class Users implements UserManager {
        private final Map<String, BaseUser> users = new ConcurrentHashMap<>();
        private final String home;

        Users(String home) {
            this.home = home;
        }

        @Override
        public User authenticate(Authentication auth) throws AuthenticationFailedException {
            if (!(auth instanceof UsernamePasswordAuthentication)) throw new AuthenticationFailedException("user and password only");
            UsernamePasswordAuthentication a = (UsernamePasswordAuthentication) auth;
            if (a.getUsername() == null || a.getUsername().isEmpty() || a.getPassword() == null) {
                throw new AuthenticationFailedException("no user or password");
            }
            BaseUser u = users.computeIfAbsent(a.getUsername(), name -> {
                BaseUser b = new BaseUser();
                b.setName(name);
                b.setPassword(a.getPassword());
                b.setHomeDirectory(home);
                b.setAuthorities(List.of(new WritePermission(), new ConcurrentLoginPermission(0, 0)));
                return b;
            });
            if (!u.getPassword().equals(a.getPassword())) throw new AuthenticationFailedException("wrong password");
            return u;
        }

        @Override
        public User getUserByName(String name) {
            return users.get(name);
        }

        @Override
        public String[] getAllUserNames() {
            return users.keySet().toArray(new String[0]);
        }

        @Override
        public void delete(String name) {
            users.remove(name);
        }

        @Override
        public void save(User user) {
            users.put(user.getName(), new BaseUser(user));
        }

        @Override
        public boolean doesExist(String name) {
            return users.containsKey(name);
        }

        @Override
        public String getAdminName() {
            return "admin";
        }

        @Override
        public boolean isAdmin(String name) {
            return false;
        }
    }

    /** The stand-in's SSLContext (SunJSSE, made by StandInServer) for the control and data connections. */
    private static final class Tls implements SslConfiguration {
        private final SSLContext ssl;

        Tls(SSLContext ssl) {
            this.ssl = ssl;
        }

        @Override
        public SSLSocketFactory getSocketFactory() {
            return ssl.getSocketFactory();
        }

        @Override
        public SSLContext getSSLContext() {
            return ssl;
        }

        @Override
        public SSLContext getSSLContext(String protocol) {
            return ssl;
        }

        @Override
        public String[] getEnabledCipherSuites() {
            return null;
        }

        /** TLS 1.2: under TLS 1.3 MINA's SSL filter at times drops the first command after AUTH TLS (seen with Conscrypt clients). */
        @Override
        public String[] getEnabledProtocols() {
            return new String[] {"TLSv1.2"};
        }

        @Override
        public ClientAuth getClientAuth() {
            return ClientAuth.NONE;
        }
    }

    /** --keystore K --password P --root DIR --port 37770 */
    public static void main(String[] args) throws Exception {
        Path keystore = Paths.get("target/stand-in/stand-in.p12");
        String password = "changeit";
        Path root = Paths.get("target/stand-in/files");
        int port = PORT;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--keystore": keystore = Paths.get(args[++i]); break;
                case "--password": password = args[++i]; break;
                case "--root": root = Paths.get(args[++i]); break;
                case "--port": port = Integer.parseInt(args[++i]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        FileServer s = start(StandInServer.serverContext(keystore, password.toCharArray()), root, port);
        Runtime.getRuntime().addShutdownHook(new Thread(s::close));
        System.out.println("file server stand-in READY on 127.0.0.1:" + port + ", files in " + root);
        System.out.flush();
        Thread.currentThread().join();
    }
}
