/*
 * Serves JSON POSTs over HTTPS on loopback, keeping sessions in a concurrent map under ids S1, S2
 * and so on from a counter, so createSession must come before the other calls. The other paths
 * find their session by sessionId and answer result 0 when it is missing, or 404 for getTestResult
 * and for unknown paths; a body that does not parse gets 400. getTestResult waits on the session's
 * awaitUpResult with a 10_000 limit, and close stops HTTP, then closes and forgets every session.
 */
package standin.dataquality;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.SSLContext;
import standin.Http;
import standin.Json;
import standin.StandInServer;

/**
 * Stand-in for the data quality test server. JSON over HTTPS: POST createSession {alliasName} ->
 * {result, sessionId, tcpPort, udpPort, clientIP}; runTest {testType, sessionId} -> {result};
 * getTestResult {alliasName, sessionId} -> the bandwidth-up result it measured; closeSession
 * {sessionId} -> {result}. result 1 = done, 0 = refused. The streams run on each session's ports.
 */
public final class TestServer implements AutoCloseable {
    public volatile int delayIterations = 10;
    public volatile int jitterIterations = 25;
    public volatile int jitterIntervalMs = 20;
    public volatile int voicePayloadSize = 20;
    public volatile int bandwidthIterations = 100;
    public volatile int bandwidthPayloadSize = 1000;
    public volatile long downLinkBitsPerSecond = 4_000_000;

    private final HttpsServer http;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger();

    private TestServer(HttpsServer http) {
        this.http = http;
    }

    public static TestServer start(SSLContext ssl, int port, Executor executor) throws IOException {
        HttpsServer h = HttpsServer.create(new InetSocketAddress(StandInServer.loopback(), port), 50);
        h.setHttpsConfigurator(new HttpsConfigurator(ssl));
        TestServer s = new TestServer(h);
        h.createContext("/", s::handle);
        h.setExecutor(executor);
        h.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Sessions open now. */
    public int openSessions() {
        return sessions.size();
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, Object> req;
        try {
            req = Json.parseObject(Http.body(ex));
        } catch (RuntimeException e) {
            Http.json(ex, 400, Map.of("result", 0));
            return;
        }
        Session session = sessions.get(String.valueOf(req.get("sessionId")));
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("result", 0);
        switch (ex.getRequestURI().getPath()) {
            case "/createSession":
                Session s = new Session("S" + nextId.incrementAndGet(), String.valueOf(req.get("alliasName")), this);
                sessions.put(s.id, s);
                resp.put("result", 1);
                resp.put("sessionId", s.id);
                resp.put("tcpPort", s.tcpPort());
                resp.put("udpPort", s.udpPort());
                resp.put("clientIP", ex.getRemoteAddress().getAddress().getHostAddress());
                break;
            case "/runTest":
                Object type = req.get("testType");
                if (session != null && type instanceof Number && session.arm(((Number) type).intValue())) resp.put("result", 1);
                break;
            case "/getTestResult":
                Map<String, Object> r = null;
                try {
                    if (session != null && "bandUp".equals(req.get("alliasName"))) r = session.awaitUpResult(10_000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                if (r == null) {
                    Http.json(ex, 404, resp);
                    return;
                }
                resp = r;
                break;
            case "/closeSession":
                if (session != null) {
                    sessions.remove(session.id);
                    session.close();
                    resp.put("result", 1);
                }
                break;
            default:
                Http.json(ex, 404, resp);
                return;
        }
        Http.json(ex, 200, resp);
    }

    @Override
    public void close() {
        http.stop(0);
        for (Session s : sessions.values()) s.close();
        sessions.clear();
    }
}
