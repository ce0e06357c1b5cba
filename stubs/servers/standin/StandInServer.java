/*
 * Serves every operator API path family, the places search and a data quality test server over
 * HTTPS on 127.0.0.1. All handlers on every port share one ApiState. start opens the test server
 * first and adds its address to that state before any API port is bound, and if any step fails it
 * closes whatever was already started. main can seed accounts given as accountId:accessToken,
 * split at the first colon.
 */
package standin;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import standin.api.ApiState;
import standin.api.AppApi;
import standin.api.CallApi;
import standin.api.DataQualityApi;
import standin.api.FilesApi;
import standin.api.FollowMeApi;
import standin.api.MessageApi;
import standin.api.MultiNumberApi;
import standin.api.PlacesApi;
import standin.api.VmMcnApi;
import standin.dataquality.TestServer;

/**
 * Stand-in for the operator's servers, plain JDK: the operator API over HTTPS on the ports the app
 * names (443 for api-server.example / api.service.example, names mapped to 127.0.0.1 by
 * stubs/hosts) with one handler per path family, the maps' places search (maps.googleapis.com)
 * and the data quality test server it points at.
 * Runs inside a test JVM (start) or as its own process (main, see stubs/run-stand-in.sh).
 */
public final class StandInServer implements AutoCloseable {
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in-https");
        t.setDaemon(true);
        return t;
    });
    private final ApiState state = new ApiState();
    private TestServer testServer;

    public static StandInServer start(Path keystore, char[] password, int... apiPorts) throws Exception {
        StandInServer s = new StandInServer();
        try {
            SSLContext ssl = serverContext(keystore, password);
            s.testServer = TestServer.start(ssl, 0, s.pool);
            s.state.addTestServerLocation("https://localhost:" + s.testServer.port());
            if (apiPorts.length > 0) s.state.setApiPort(apiPorts[0]);
            for (int port : apiPorts) {
                HttpsServer h = HttpsServer.create(new InetSocketAddress(loopback(), port), 50);
                h.setHttpsConfigurator(new HttpsConfigurator(ssl));
                h.createContext("/data-quality-api/", new DataQualityApi(s.state));
                h.createContext("/app-api/", new AppApi(s.state));
                h.createContext("/message-api/", new MessageApi(s.state));
                h.createContext("/vm-mcn-api/", new VmMcnApi(s.state));
                h.createContext("/multi-number-api/", new MultiNumberApi(s.state));
                h.createContext("/follow-me-api/", new FollowMeApi(s.state));
                h.createContext("/call-api/", new CallApi(s.state));
                h.createContext("/files/", new FilesApi(s.state));
                h.createContext("/maps/api/place/nearbysearch/json", new PlacesApi(s.state));
                h.createContext("/", ex -> Http.error(ex, 404, "No such service: " + ex.getRequestURI().getPath(), "沒有此服務"));
                h.setExecutor(s.pool);
                h.start();
                s.servers.add(h);
            }
            return s;
        } catch (Exception e) {
            s.close();
            throw e;
        }
    }

    public ApiState state() {
        return state;
    }

    public TestServer testServer() {
        return testServer;
    }

    public static InetAddress loopback() throws java.net.UnknownHostException {
        return InetAddress.getByAddress(new byte[] {127, 0, 0, 1}); // no name lookup on the server side
    }

    public static SSLContext serverContext(Path keystore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        initSunJsseWithoutConscrypt(ctx);
        return ctx;
    }

    /**
     * Under Robolectric, Conscrypt is security provider #1 and rejects the binary-field curves that
     * SunJSSE's static initialisers enumerate; the first SunJSSE engine made then would break SunJSSE
     * for the whole JVM. So make that first engine with Conscrypt taken out of the list.
     */
    private static void initSunJsseWithoutConscrypt(SSLContext ctx) {
        synchronized (java.security.Security.class) {
            java.security.Provider[] before = java.security.Security.getProviders();
            int pos = java.util.Arrays.asList(before).indexOf(java.security.Security.getProvider("Conscrypt"));
            if (pos >= 0) java.security.Security.removeProvider("Conscrypt");
            try {
                ctx.createSSLEngine();
            } finally {
                if (pos >= 0) java.security.Security.insertProviderAt(before[pos], pos + 1);
            }
        }
    }

    @Override
    public void close() {
        for (HttpServer h : servers) h.stop(0);
        servers.clear();
        if (testServer != null) testServer.close();
        pool.shutdownNow();
        try {
            pool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * --keystore K --password P --ports 443 [--account accountId:accessToken]...
     */
    public static void main(String[] args) throws Exception {
        Path keystore = Paths.get("target/stand-in/stand-in.p12");
        String password = "changeit";
        String ports = "443";
        List<String> accounts = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--keystore": keystore = Paths.get(args[++i]); break;
                case "--password": password = args[++i]; break;
                case "--ports": ports = args[++i]; break;
                case "--account": accounts.add(args[++i]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        int[] p = java.util.Arrays.stream(ports.split(",")).mapToInt(Integer::parseInt).toArray();
        StandInServer s = start(keystore, password.toCharArray(), p);
        for (String a : accounts) {
            int colon = a.indexOf(':');
            s.state.addAccount(a.substring(0, colon), a.substring(colon + 1));
        }
        Runtime.getRuntime().addShutdownHook(new Thread(s::close));
        System.out.println("stand-in READY on 127.0.0.1:" + ports + ", test server on 127.0.0.1:" + s.testServer.port());
        System.out.flush();
        Thread.currentThread().join();
    }
}
