package standin.api;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.Map;
import standin.Http;

/**
 * /app-api/...: operator info, activation (with or without an SMS code, then Profile), the app
 * check at every start, the audio profile of a device, secure SIP on/off, "call me", the share
 * message templates and the check after SIP registration.
 */
public final class AppApi extends ApiHandler {
    public AppApi(ApiState state) {
        super("/app-api/", state);
    }

    @Override
    boolean serve(HttpExchange ex, String method, String[] p) throws IOException {
        if (method.equals("GET")) {
            if (!is(p, "ShareMsgTemplate", 3)) return false;
            operator(p[1]);
            ApiState.Account a = account(ex, p[2]);
            Http.json(ex, 200, map("shareMessageTemplateList", list(
                    "Call me for free with this app. My number: +" + a.msisdn,
                    "用這個程式免費打給我。我的號碼：+" + a.msisdn)));
            return true;
        }
        if (!method.equals("POST")) return false;
        if (is(p, "AudioProfile", 1)) {
            boolean aec = Boolean.TRUE.equals(body(ex).get("hasAec"));
            // VOICE_COMMUNICATION source; the software echo canceller only where the device has none
            Http.json(ex, 200, map("audioSource", 7, "micGainDefault", 0, "micGainUnit", 3,
                    "playbackGainDefault", 0, "playbackGainUnit", 3, "echoCancellationInitStat", aec ? 0 : 1,
                    "ecDelay", 0, "ecTailLen", 250, "echolimiter", 0, "elForce", 100000, "elSustain", 50, "elThres", 0.03));
            return true;
        }
        if (p.length != 2) return false;
        operator(p[1]);
        switch (p[0]) {
            case "OperatorInfo":
                body(ex);
                Http.json(ex, 200, operatorInfo());
                return true;
            case "Activation":
                activation(ex, body(ex));
                return true;
            case "Profile": {
                Map<String, Object> req = body(ex);
                ApiState.Account a = state.verify(string(req, "username"), string(req, "activationCode"));
                Http.json(ex, 200, service(a));
                return true;
            }
            case "AppCheck":
                appCheck(ex, body(ex));
                return true;
            case "ToggleSecureSip": {
                Map<String, Object> req = body(ex);
                ApiState.Account a = account(ex, string(req, "username"));
                synchronized (state) {
                    a.secureSip = Boolean.TRUE.equals(req.get("sSipStatus"));
                }
                ok(ex);
                return true;
            }
            case "CallMe": {
                Map<String, Object> req = body(ex);
                String code = state.callMe(msisdn(string(req, "regMsisdn"), ApiState.COUNTRY_CODE));
                if (code == null)
                    throw new ApiError(408, "The activation has expired. Please activate again.", "啟用已逾時，請重新啟用。");
                ok(ex);
                return true;
            }
            case "PostRegisterCheck":
                account(ex, string(body(ex), "username"));
                ok(ex);
                return true;
            default:
                return false;
        }
    }

    private void activation(HttpExchange ex, Map<String, Object> req) throws IOException {
        String number = string(req, "regMsisdn");
        if (number.isEmpty()) number = string(req, "username");
        String msisdn = msisdn(number, ApiState.COUNTRY_CODE);
        if (!msisdn.matches("[1-9][0-9]{7,14}"))
            throw new ApiError(407, "Please enter a valid phone number", "請輸入有效的電話號碼");
        ApiState.Account a = state.activate(msisdn, string(req, "deviceId"));
        Map<String, Object> r = service(a);
        synchronized (state) {
            boolean waiting = a.pendingCode != null;
            r.put("accessToken", waiting ? a.pendingToken : a.accessToken);
            r.put("accountId", a.accountId);
            r.put("smsVerificationFlag", waiting);
        }
        Http.json(ex, 200, r);
    }

    private void appCheck(HttpExchange ex, Map<String, Object> req) throws IOException {
        ApiState.Account a = account(ex, string(req, "username"));
        int status = state.appCheckStatus(a.accountId);
        if (status != 0) {
            String m = state.appCheckMessage(a.accountId);
            switch (status) {
                case 402: throw new ApiError(402, m != null ? m : "Please update the app", m != null ? m : "請更新程式");
                case 417: throw new ApiError(417, m != null ? m : "The service is not available", m != null ? m : "服務暫停");
                case 531: throw new ApiError(531, m != null ? m : "The service will be under maintenance", m != null ? m : "服務即將進行維護");
                default: throw new ApiError(status, m != null ? m : "Your account has been deactivated", m != null ? m : "您的帳戶已停用");
            }
        }
        if (req.get("notificationToken") instanceof String) a.notificationToken = (String) req.get("notificationToken");
        Map<String, Object> r = operatorInfo();
        r.putAll(service(a));
        r.put("debugFlag", "");
        Http.json(ex, 200, r);
    }

    private Map<String, Object> operatorInfo() {
        return map("operatorType", "O", "provType", "", "latestAppVersion", state.latestAppVersion,
                // auto-connect, call forward option, data quality test
                "featureMaskList", 4 | 8 | 16, "defaultCountryCode", ApiState.COUNTRY_CODE,
                "defaultLangCode", "EN", "secondLangCode", "ZH", "debuglogFtpAddress", "ftp.example:37770");
    }

    /** Where the account's SIP and API service is, and its SIP credentials. */
    private Map<String, Object> service(ApiState.Account a) {
        String sip = state.sipHost;
        synchronized (state) {
            String normal = "UDP:" + sip + ":5060";
            String secure = "TLS:" + sip + ":5061";
            return map("defaultSipServer1", sip, "defaultSipServer2", sip, "defaultSipPort", 5060, "localSipPort", 5060,
                    "defaultApiServer1", state.apiHost, "defaultApiServer2", state.apiHost, "defaultApiPort", state.apiPort,
                    "sipUsername", a.sipUsername, "sipPassword", a.sipPassword, "accessToken", a.accessToken,
                    // follow-me SMS and call
                    "featureClass", 8 | 16, "cfAllowedCountryCodeList", ApiState.CF_ALLOWED_COUNTRY_CODES,
                    "sipTransport", list(a.secureSip ? secure : normal), "normalSipTransport", list(normal),
                    "secureSipTransport", list(secure), "tunnelSipTransport", list());
        }
    }
}
