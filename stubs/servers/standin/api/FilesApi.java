package standin.api;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import standin.Http;

/** /files/vm/<msgId>.mp3?api_key=..&access_token=..: a voicemail of the token's account. */
public final class FilesApi extends ApiHandler {
    public FilesApi(ApiState state) {
        super("/files/", state);
    }

    @Override
    boolean serve(HttpExchange ex, String method, String[] p) throws IOException {
        if (!method.equals("GET") || p.length != 2 || !p[0].equals("vm") || !p[1].endsWith(".mp3")) return false;
        ApiState.Account a = state.account(state.accountOfToken(Http.query(ex, "access_token")));
        if (a == null) throw new ApiError(403, "Please activate the app again", "請重新啟用程式");
        String id = p[1].substring(0, p[1].length() - 4);
        boolean found = false;
        synchronized (state) {
            for (Map<String, Object> m : a.vmMcn) found |= id.equals(m.get("msgId")) && m.containsKey("voiceMailUrl");
        }
        if (!found) return false;
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.sendResponseHeaders(200, ApiState.VOICE_MAIL_FILE.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(ApiState.VOICE_MAIL_FILE);
        }
        return true;
    }
}
