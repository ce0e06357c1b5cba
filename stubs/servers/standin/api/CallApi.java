package standin.api;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.Map;
import standin.Http;

/**
 * /call-api/...: the account's call forward to another number, read (GET) and set (POST) on the
 * same path, allowed only to the countries of cfAllowedCountryCodeList; and the quality report
 * after a call (PostCallInfo).
 */
public final class CallApi extends ApiHandler {
    public CallApi(ApiState state) {
        super("/call-api/", state);
    }

    @Override
    boolean serve(HttpExchange ex, String method, String[] p) throws IOException {
        if (method.equals("POST") && is(p, "PostCallInfo", 2)) {
            operator(p[1]);
            account(ex, string(body(ex), "username"));
            ok(ex);
            return true;
        }
        if (!is(p, "CallForwardInfo", 3)) return false;
        operator(p[1]);
        ApiState.Account a = account(ex, p[2]);
        if (method.equals("GET")) {
            synchronized (state) {
                Http.json(ex, 200, map("callForwardFlag", a.callForwardFlag, "callForwardNum", a.callForwardNum));
            }
            return true;
        }
        if (!method.equals("POST")) return false;
        Map<String, Object> req = body(ex);
        String f = flag(req, "callForwardFlag");
        String num = string(req, "callForwardNum").replaceAll("[^0-9]", "");
        if (f.equals("E") && !allowed(num))
            throw new ApiError(400, "Calls cannot be forwarded to this number", "不能轉駁至此號碼");
        synchronized (state) {
            a.callForwardFlag = f;
            a.callForwardNum = num;
        }
        ok(ex);
        return true;
    }

    private static boolean allowed(String num) {
        for (String cc : ApiState.CF_ALLOWED_COUNTRY_CODES.split(","))
            if (num.startsWith(cc) && num.length() > cc.length()) return true;
        return false;
    }
}
