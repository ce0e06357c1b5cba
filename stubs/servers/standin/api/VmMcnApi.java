package standin.api;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import standin.Http;

/**
 * /vm-mcn-api/...: the account's voicemails and missed calls page by page after prevMsgId
 * (VMMcnList), voicemails reported as listened to (UpdateVMMCNList), and the voicemail greeting
 * language (VMLanguageID, UpdateVMLanguageID).
 */
public final class VmMcnApi extends ApiHandler {
    private static final List<String> LANGUAGES = list("VM_EN", "VM_ZH_HK", "VM_ZH_CN");

    public VmMcnApi(ApiState state) {
        super("/vm-mcn-api/", state);
    }

    @Override
    boolean serve(HttpExchange ex, String method, String[] p) throws IOException {
        if (method.equals("POST") && is(p, "VMMcnList", 2)) {
            operator(p[1]);
            Map<String, Object> req = body(ex);
            ApiState.Account a = account(ex, string(req, "username"));
            Object limit = req.get("limit");
            Http.json(ex, 200, state.page(a.vmMcn, "msgId", string(req, "prevMsgId"),
                    limit instanceof Number ? ((Number) limit).intValue() : 100));
            return true;
        }
        if (method.equals("POST") && is(p, "UpdateVMMCNList", 3)) {
            operator(p[1]);
            ApiState.Account a = account(ex, p[2]);
            Object vm = body(ex).get("voiceMailList");
            synchronized (state) {
                // "<msgId>|R": read
                if (vm instanceof List) for (Object item : (List<?>) vm) {
                    String[] s = String.valueOf(item).split("\\|");
                    if (s.length == 2 && s[1].equals("R") && a.listened.add(s[0]))
                        System.out.println("stand-in: voicemail " + s[0] + " of +" + a.msisdn + " listened to");
                }
            }
            ok(ex);
            return true;
        }
        if (method.equals("GET") && is(p, "VMLanguageID", 3)) {
            operator(p[1]);
            ApiState.Account a = account(ex, p[2]);
            synchronized (state) {
                Http.json(ex, 200, map("vmLangId", a.vmLangId));
            }
            return true;
        }
        if (method.equals("GET") && is(p, "UpdateVMLanguageID", 4)) {
            operator(p[1]);
            ApiState.Account a = account(ex, p[2]);
            if (!LANGUAGES.contains(p[3])) throw new ApiError(400, "Unknown language", "不支援此語言");
            synchronized (state) {
                a.vmLangId = p[3];
            }
            ok(ex);
            return true;
        }
        return false;
    }
}
