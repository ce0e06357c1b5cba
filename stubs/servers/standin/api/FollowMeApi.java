package standin.api;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.Map;
import standin.Http;

/** /follow-me-api/...: whether SMS and calls to the account follow it (GetFollowMe, UpdateFollowMe). */
public final class FollowMeApi extends ApiHandler {
    public FollowMeApi(ApiState state) {
        super("/follow-me-api/", state);
    }

    @Override
    boolean serve(HttpExchange ex, String method, String[] p) throws IOException {
        if (p.length != 3) return false;
        boolean get = method.equals("GET") && p[0].equals("GetFollowMe");
        if (!get && !(method.equals("POST") && p[0].equals("UpdateFollowMe"))) return false;
        operator(p[1]);
        ApiState.Account a = account(ex, p[2]);
        if (get) {
            synchronized (state) {
                Http.json(ex, 200, map("followMeSmsFlag", a.followMeSmsFlag, "followMeVoiceFlag", a.followMeVoiceFlag));
            }
            return true;
        }
        Map<String, Object> req = body(ex);
        String sms = flag(req, "followMeSmsFlag");
        String voice = flag(req, "followMeVoiceFlag");
        synchronized (state) {
            a.followMeSmsFlag = sms;
            a.followMeVoiceFlag = voice;
        }
        ok(ex);
        return true;
    }
}
