package standin.api;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import standin.Http;

/**
 * /multi-number-api/...: which of the numbers sent are on-net (have activated here), for the
 * contact sync (CheckContact) and before an on-net call or chat (CheckContactOnline). Each answer
 * echoes id and contactNum as sent, in the order sent, with the number as the operator writes it.
 */
public final class MultiNumberApi extends ApiHandler {
    public MultiNumberApi(ApiState state) {
        super("/multi-number-api/", state);
    }

    @Override
    boolean serve(HttpExchange ex, String method, String[] p) throws IOException {
        if (!method.equals("POST") || p.length != 3 || !(p[0].equals("CheckContact") || p[0].equals("CheckContactOnline")))
            return false;
        operator(p[1]);
        account(ex, p[2]);
        Object sent = body(ex).get("contactInfoList");
        if (!(sent instanceof List)) throw new IllegalArgumentException("contactInfoList is missing");
        List<Object> out = new ArrayList<>();
        for (Object o : (List<?>) sent) {
            @SuppressWarnings("unchecked")
            Map<String, Object> c = (Map<String, Object>) o;
            String number = string(c, "contactNum");
            String msisdn = msisdn(number, ApiState.COUNTRY_CODE);
            boolean member = state.activatedAccount(msisdn) != null;
            out.add(map("id", ((Number) c.get("id")).longValue(), "contactNum", number, "isMember", member,
                    "translatedContactNum", msisdn, "isOnline", member));
        }
        Http.json(ex, 200, map("contactInfoList", out));
        return true;
    }
}
