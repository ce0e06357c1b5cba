package standin.api;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.Map;
import standin.Http;

/**
 * /message-api/...: the account's SMS inbox page by page after previousLastMsgId (GetMessage), and
 * SMS sent from the account (SubmitMessage), which reach the inbox of an on-net receiver.
 */
public final class MessageApi extends ApiHandler {
    public MessageApi(ApiState state) {
        super("/message-api/", state);
    }

    @Override
    boolean serve(HttpExchange ex, String method, String[] p) throws IOException {
        if (p.length != 3) return false;
        if (method.equals("GET") && p[0].equals("GetMessage")) {
            operator(p[1]);
            ApiState.Account a = account(ex, p[2]);
            String limit = Http.query(ex, "limit");
            Http.json(ex, 200, state.page(a.messages, "id", Http.query(ex, "previousLastMsgId"),
                    limit == null ? 100 : Integer.parseInt(limit)));
            return true;
        }
        if (method.equals("POST") && p[0].equals("SubmitMessage")) {
            operator(p[1]);
            ApiState.Account a = account(ex, p[2]);
            Map<String, Object> req = body(ex);
            String dest = msisdn(string(req, "destNum"), ApiState.COUNTRY_CODE);
            if (dest.isEmpty()) throw new ApiError(400, "Please enter a valid phone number", "請輸入有效的電話號碼");
            Http.json(ex, 200, map("msgId", state.submitSms(a.msisdn, dest, string(req, "msgContent"))));
            return true;
        }
        return false;
    }
}
