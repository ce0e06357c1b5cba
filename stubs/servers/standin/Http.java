/*
 * Reads request bodies as UTF-8, looks up one URL-decoded query parameter (empty for a bare key,
 * null when absent) and sends JSON replies, including the two-language error body.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Reply and request helpers shared by the stand-in's handlers. */
public final class Http {
    private Http() {
    }

    public static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return b.toString(StandardCharsets.UTF_8);
        }
    }

    /** The value of name in the query string, or null. */
    public static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String p : q.split("&")) {
            int eq = p.indexOf('=');
            String k = eq < 0 ? p : p.substring(0, eq);
            if (k.equals(name)) return eq < 0 ? "" : java.net.URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    public static void json(HttpExchange ex, int status, Object value) throws IOException {
        byte[] data = Json.write(value).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    /** The API's error reply: the message in the default (English) and second (Chinese) language. */
    public static void error(HttpExchange ex, int status, String en, String zh) throws IOException {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("defaultLangCode", "EN");
        e.put("secondLangCode", "ZH");
        e.put("defaultLang", en);
        e.put("secondLang", zh);
        json(ex, status, e);
    }
}
