package standin.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import standin.Http;
import standin.Json;

/**
 * What the operator API's path families share: the api_key every call carries, the operator and
 * account in the path, the access token (X-Auth-Token) of the account, and refusals answered with
 * the API's error body.
 */
abstract class ApiHandler implements HttpHandler {
    private final String family;
    final ApiState state;

    ApiHandler(String family, ApiState state) {
        this.family = family;
        this.state = state;
    }

    @Override
    public final void handle(HttpExchange ex) throws IOException {
        try {
            if (Http.query(ex, "api_key") == null || Http.query(ex, "api_key").isEmpty()) {
                Http.error(ex, 403, "Missing API key", "缺少 API 金鑰");
                return;
            }
            ApiError refusal = state.refusal.getAndSet(null);
            if (refusal != null) throw refusal;
            // /<family>/<Service>/<operator>/...
            String[] p = ex.getRequestURI().getPath().substring(family.length()).split("/");
            if (!serve(ex, ex.getRequestMethod(), p)) Http.error(ex, 404, "No such service", "沒有此服務");
        } catch (ApiError e) {
            Http.error(ex, e.status, e.getMessage(), e.zh);
        } catch (RuntimeException e) {
            Http.error(ex, 400, "Bad request: " + e.getMessage(), "請求錯誤");
        }
    }

    /** Answers the call; false when no service of the family has that path and method. */
    abstract boolean serve(HttpExchange ex, String method, String[] p) throws IOException;

    static boolean is(String[] p, String service, int segments) {
        return p.length == segments && p[0].equals(service);
    }

    void operator(String operatorId) {
        if (!state.isOperator(operatorId)) throw new ApiError(404, "Unknown operator", "沒有此營運商");
    }

    /**
     * The account of the access token, which must be the account the call names (when it names
     * one). An unknown token is 403, not 401: HttpURLConnection drops the body of a 401 to a POST.
     */
    ApiState.Account account(HttpExchange ex, String username) {
        ApiState.Account a = state.account(state.accountOfToken(ex.getRequestHeaders().getFirst("X-Auth-Token")));
        if (a == null) throw new ApiError(403, "Please activate the app again", "請重新啟用程式");
        if (username != null && !username.equals(a.accountId))
            throw new ApiError(403, "The request is not of this account", "請求不屬於此帳戶");
        return a;
    }

    static Map<String, Object> body(HttpExchange ex) throws IOException {
        return Json.parseObject(Http.body(ex));
    }

    static String string(Map<String, Object> req, String key) {
        Object v = req.get(key);
        if (!(v instanceof String)) throw new IllegalArgumentException(key + " is missing");
        return (String) v;
    }

    /** "E" (enabled) or "D" (disabled). */
    static String flag(Map<String, Object> req, String key) {
        String f = string(req, key);
        if (!f.equals("E") && !f.equals("D")) throw new IllegalArgumentException(key + " is not E or D");
        return f;
    }

    /**
     * A number as the operator writes it: digits with the country code. "+" / "00" prefixes are
     * dropped; a number of 1 to 8 digits is local and gets the country code; one without digits stays empty.
     */
    static String msisdn(String number, String countryCode) {
        String d = number.replaceAll("[^0-9+]", "");
        if (d.startsWith("+")) return d.substring(1).replace("+", "");
        d = d.replace("+", "");
        if (d.startsWith("00")) return d.substring(2);
        return d.isEmpty() || d.length() > 8 ? d : countryCode + d;
    }

    static void ok(HttpExchange ex) throws IOException {
        Http.json(ex, 200, new LinkedHashMap<>());
    }

    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    static List<String> list(String... items) {
        return Arrays.asList(items);
    }
}
