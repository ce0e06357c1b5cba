package standin.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import standin.Http;
import standin.Json;

/**
 * /data-quality-api/...: the test server profile of an operator and the result insert, which
 * scores what was posted (1 poor .. 4 good per metric, -1 where nothing was measured; overall is
 * the worst measured metric) and keeps it.
 */
public final class DataQualityApi implements HttpHandler {
    private static final String PROFILE = "/data-quality-api/DataQualitytestServerProf/";
    private static final String INSERT = "/data-quality-api/InsertDataQualityResult";
    private final ApiState state;

    public DataQualityApi(ApiState state) {
        this.state = state;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (Http.query(ex, "api_key") == null || Http.query(ex, "api_key").isEmpty()) {
                Http.error(ex, 403, "Missing API key", "缺少 API 金鑰");
                return;
            }
            String account = state.accountOfToken(ex.getRequestHeaders().getFirst("X-Auth-Token"));
            if (account == null) {
                Http.error(ex, 401, "Please activate the app again", "請重新啟用程式");
                return;
            }
            if (path.startsWith(PROFILE)) {
                profile(ex, path.substring(PROFILE.length()));
            } else if (path.equals(INSERT) && ex.getRequestMethod().equals("POST")) {
                insert(ex, account);
            } else {
                Http.error(ex, 404, "No such service", "沒有此服務");
            }
        } catch (RuntimeException e) {
            Http.error(ex, 400, "Bad request: " + e.getMessage(), "請求錯誤");
        }
    }

    private void profile(HttpExchange ex, String operatorId) throws IOException {
        List<String> servers = state.testServerLocations();
        if (!state.isOperator(operatorId) || servers.isEmpty()) {
            Http.error(ex, 404, "No test server for this operator", "此營運商沒有測試伺服器");
            return;
        }
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("defaultQualityServerName", "Hong Kong");
        p.put("secondQualityServerName", "香港");
        p.put("defaultLangCode", "EN");
        p.put("secondLangCode", "ZH");
        p.put("serverLocationList", servers);
        Http.json(ex, 200, p);
    }

    private void insert(HttpExchange ex, String account) throws IOException {
        Map<String, Object> req = Json.parseObject(Http.body(ex));
        if (!account.equals(req.get("username"))) {
            Http.error(ex, 403, "The result is not of this account", "結果不屬於此帳戶");
            return;
        }
        Map<String, Object> score = score(req);
        Map<String, Object> record = new LinkedHashMap<>(req);
        record.put("score", score);
        state.addDataQualityResult(record);
        Http.json(ex, 200, score);
    }

    static Map<String, Object> score(Map<String, Object> req) {
        Map<String, Object> delay = result(req, "udpDelayResult");
        Map<String, Object> jitterDown = result(req, "jitterDownResult");
        Map<String, Object> jitterUp = result(req, "jitterUpResult");
        Map<String, Object> bwUp = result(req, "bandwidthUpResult");
        Map<String, Object> bwDown = result(req, "bandwidthDownResult");

        int latency = delay == null ? -1 : lowerIsBetter(num(delay, "avg"), 100, 200, 400);
        int jitterDownScore = jitterDown == null ? -1 : lowerIsBetter(num(jitterDown, "avg"), 10, 30, 50);
        int jitterUpScore = jitterUp == null ? -1 : lowerIsBetter(num(jitterUp, "avg"), 10, 30, 50);
        int bwUpScore = bwUp == null ? -1 : higherIsBetter(num(bwUp, "resultVal"), 1_000_000, 512_000, 128_000);
        int bwDownScore = bwDown == null ? -1 : higherIsBetter(num(bwDown, "resultVal"), 1_000_000, 512_000, 128_000);
        // loss and reordering over the UDP tests, in per cent of the packets sent
        double sent = 0, lost = 0, outOfOrder = 0;
        for (Map<String, Object> r : java.util.Arrays.asList(delay, jitterDown, jitterUp)) {
            if (r == null) continue;
            sent += num(r, "iteration");
            lost += num(r, "packetLost");
            outOfOrder += num(r, "packetOutOfOrder");
        }
        int loss = sent == 0 ? -1 : lowerIsBetter(100 * lost / sent, 1, 3, 5);
        int order = sent == 0 ? -1 : lowerIsBetter(100 * outOfOrder / sent, 1, 3, 5);

        Map<String, Object> s = new LinkedHashMap<>();
        s.put("packetLossScore", loss);
        s.put("outOfOrderScore", order);
        s.put("latencyScore", latency);
        s.put("jitterScore", worst(jitterDownScore, jitterUpScore));
        s.put("jitterUpScore", jitterUpScore);
        s.put("jitterDownScore", jitterDownScore);
        s.put("bwScore", worst(bwUpScore, bwDownScore));
        s.put("bwUpScore", bwUpScore);
        s.put("bwDownScore", bwDownScore);
        s.put("overallScore", worst(loss, order, latency, (Integer) s.get("jitterScore"), (Integer) s.get("bwScore")));
        return s;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> result(Map<String, Object> req, String key) {
        Object r = req.get(key);
        return r instanceof Map ? (Map<String, Object>) r : null;
    }

    private static double num(Map<String, Object> r, String key) {
        Object v = r.get(key);
        if (!(v instanceof Number)) throw new IllegalArgumentException(key + " is not a number");
        return ((Number) v).doubleValue();
    }

    private static int lowerIsBetter(double v, double good, double fair, double poor) {
        return v <= good ? 4 : v <= fair ? 3 : v <= poor ? 2 : 1;
    }

    private static int higherIsBetter(double v, double good, double fair, double poor) {
        return v >= good ? 4 : v >= fair ? 3 : v >= poor ? 2 : 1;
    }

    /** The lowest of the measured scores (those not -1); -1 when none was measured. */
    private static int worst(int... scores) {
        int w = -1;
        for (int s : scores) if (s != -1 && (w == -1 || s < w)) w = s;
        return w;
    }
}
