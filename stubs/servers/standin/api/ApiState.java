package standin.api;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * What the operator API stand-in knows, shared by its handlers: operators, accounts (number,
 * device, access token, SIP credentials, settings, their SMS inbox and voicemail / missed call
 * list), the data quality test servers and the results submitted to them, and the places that the
 * maps' places search knows. The public methods below the accounts' part are the control API for
 * tests and the start.
 * <p>
 * Settings read at construction: system property standin.smsVerification or environment
 * STANDIN_SMS_VERIFICATION (true / 1: activation sends a code by SMS, printed here), and
 * standin.xmpp / STANDIN_XMPP (the XMPP stub is running: activation registers the user's account
 * on it through standin.xmpp.stub / STANDIN_XMPP_STUB, default stubs/xmpp/xmpp-stub.sh).
 */
public final class ApiState {
    public static final String OPERATOR = "dsip_belremex_hk";
    /** The operator's country: local numbers (8 digits or fewer) are of it. */
    static final String COUNTRY_CODE = "852";
    /** The countries calls may be forwarded to. */
    static final String CF_ALLOWED_COUNTRY_CODES = "852,86,1";
    /** The bytes of every voicemail file: an ID3v2 tag and one silent MPEG-1 layer III frame. */
    static final byte[] VOICE_MAIL_FILE = voiceMailFile();

    private final Set<String> operators = Collections.singleton(OPERATOR);
    private final Map<String, String> accountOfToken = new ConcurrentHashMap<>();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> accountOfMsisdn = new ConcurrentHashMap<>();
    private final List<String> testServerLocations = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> dataQualityResults = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> sentSms = new CopyOnWriteArrayList<>();
    /** The places the places search knows. */
    final List<Place> places = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> appCheckStatus = new ConcurrentHashMap<>();
    private final Map<String, String> appCheckMessage = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1000;
    private volatile String lastSmsCode;
    volatile String apiHost = "api.service.example";
    volatile int apiPort = 443;
    volatile String sipHost = "sip.service.example";
    volatile String latestAppVersion = "";
    volatile boolean smsVerification = setting("standin.smsVerification", "STANDIN_SMS_VERIFICATION");
    /** The refusal the next call gets (refuseNext), taken by the handler that answers it. */
    final AtomicReference<ApiError> refusal = new AtomicReference<>();
    private final boolean xmpp = setting("standin.xmpp", "STANDIN_XMPP");

    /** A place of the places search: its name and position. */
    record Place(String name, double latitude, double longitude) {
    }

    /** One account: what activation issued and what the app set or was sent since. */
    static final class Account {
        final String accountId;
        String msisdn;
        String deviceId = "";
        String accessToken;
        String sipUsername;
        String sipPassword;
        String pendingCode;
        String pendingToken;
        boolean activated;
        boolean secureSip;
        String notificationToken;
        String callForwardFlag = "D";
        String callForwardNum = "";
        String followMeSmsFlag = "E";
        String followMeVoiceFlag = "E";
        String vmLangId = "VM_EN";
        final List<Map<String, Object>> messages = new ArrayList<>();
        final List<Map<String, Object>> vmMcn = new ArrayList<>();
        final Set<String> listened = new HashSet<>();

        Account(String accountId, String msisdn) {
            this.accountId = accountId;
            this.msisdn = msisdn;
        }
    }

    public boolean isOperator(String operatorId) {
        return operators.contains(operatorId);
    }

    /** An activated account and the access token the app sends for it (X-Auth-Token). */
    public synchronized void addAccount(String accountId, String accessToken) {
        Account a = accounts.computeIfAbsent(accountId, id -> new Account(id, id));
        a.activated = true;
        a.accessToken = accessToken;
        a.sipUsername = a.msisdn;
        a.sipPassword = secret(12);
        accountOfMsisdn.put(a.msisdn, a);
        accountOfToken.put(accessToken, accountId);
    }

    /** The account the token belongs to, or null. */
    public String accountOfToken(String accessToken) {
        return accessToken == null ? null : accountOfToken.get(accessToken);
    }

    Account account(String accountId) {
        return accountId == null ? null : accounts.get(accountId);
    }

    /** The activated account of that number, or null. */
    Account activatedAccount(String msisdn) {
        Account a = accountOfMsisdn.get(msisdn);
        return a != null && a.activated ? a : null;
    }

    /**
     * Activation of a number on a device: the number's account (made on its first activation)
     * gets a new access token and SIP password. With SMS verification the account waits for the
     * code it is sent; else it is active at once (and the old token of the number stops working).
     */
    synchronized Account activate(String msisdn, String deviceId) {
        return activate(msisdn, deviceId, smsVerification);
    }

    private Account activate(String msisdn, String deviceId, boolean sendCode) {
        Account a = accountOfMsisdn.get(msisdn);
        if (a == null) {
            a = new Account(nextId(), msisdn); // digits only: the app reads it as a number (dial codes)
            accounts.put(a.accountId, a);
            accountOfMsisdn.put(msisdn, a);
        }
        a.deviceId = deviceId == null ? "" : deviceId;
        a.sipUsername = msisdn;
        a.sipPassword = secret(12);
        String token = secret(32);
        if (sendCode) {
            a.pendingCode = String.format("%06d", random.nextInt(1_000_000));
            lastSmsCode = a.pendingCode;
            System.out.println("SMS to +" + msisdn + ": " + a.pendingCode + " is your activation code");
            System.out.flush();
            a.pendingToken = token; // valid once the code is back
        } else {
            a.pendingCode = null;
            complete(a, token);
        }
        return a;
    }

    /** "Call me": the code the number waits for, read out in a call (printed), or null. */
    synchronized String callMe(String msisdn) {
        Account a = accountOfMsisdn.get(msisdn);
        if (a == null || a.pendingCode == null) return null;
        System.out.println("CALL to +" + msisdn + ": " + a.pendingCode + " is your activation code");
        System.out.flush();
        return a.pendingCode;
    }

    /** The code the account was sent: 408 when it waits for none, 416 when it is not that code. */
    synchronized Account verify(String accountId, String code) {
        Account a = account(accountId);
        if (a == null || a.pendingCode == null)
            throw new ApiError(408, "The activation has expired. Please activate again.", "啟用已逾時，請重新啟用。");
        if (!a.pendingCode.equals(code))
            throw new ApiError(416, "Incorrect verification code", "驗證碼不正確");
        a.pendingCode = null;
        complete(a, a.pendingToken);
        return a;
    }

    private void complete(Account a, String token) {
        accountOfToken.values().remove(a.accountId);
        a.accessToken = token;
        a.activated = true;
        accountOfToken.put(token, a.accountId);
        System.out.println("stand-in: +" + a.msisdn + " activated, account " + a.accountId);
        if (xmpp && !a.deviceId.isEmpty()) registerXmpp(a.msisdn, a.deviceId);
    }

    /** The XMPP account the app logs in with: its number, the device id as password. */
    private static void registerXmpp(String msisdn, String password) {
        String script = System.getProperty("standin.xmpp.stub",
                System.getenv().getOrDefault("STANDIN_XMPP_STUB", "stubs/xmpp/xmpp-stub.sh"));
        try {
            Process p = new ProcessBuilder(script, "register", msisdn, password).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (p.waitFor() != 0) System.err.println("stand-in: XMPP register " + msisdn + " failed: " + p.exitValue());
        } catch (IOException e) {
            System.err.println("stand-in: XMPP register " + msisdn + ": " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The status AppCheck answers for the account (0 = none set) and its message. */
    int appCheckStatus(String accountId) {
        Integer s = appCheckStatus.getOrDefault(accountId, appCheckStatus.get("*"));
        return s == null ? 0 : s;
    }

    String appCheckMessage(String accountId) {
        return appCheckMessage.getOrDefault(accountId, appCheckMessage.get("*"));
    }

    synchronized String nextId() {
        return String.valueOf(nextId++);
    }

    private String secret(int length) {
        StringBuilder b = new StringBuilder();
        while (b.length() < length) b.append(Integer.toHexString(random.nextInt(16)));
        return b.toString();
    }

    /**
     * An SMS sent through the API: kept, and put in the inbox of the number it is for when that
     * number has an account here.
     */
    synchronized String submitSms(String srcMsisdn, String destMsisdn, String text) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", nextId());
        m.put("msgType", "SMS");
        m.put("srcMsisdn", srcMsisdn);
        m.put("destMsisdn", destMsisdn);
        m.put("msgContent", text);
        m.put("msgDateTime", System.currentTimeMillis());
        sentSms.add(m);
        Account to = accountOfMsisdn.get(destMsisdn);
        if (to != null) to.messages.add(m);
        return (String) m.get("id");
    }

    /**
     * One page of items after the item prevId (ids rise; an empty or unknown-form id means from
     * the start): {hasMore, lastMsgId, msgList}; lastMsgId stays prevId when nothing is new.
     */
    synchronized Map<String, Object> page(List<Map<String, Object>> items, String idKey, String prevId, int limit) {
        long after;
        try {
            after = prevId == null || prevId.isEmpty() ? -1 : Long.parseLong(prevId);
        } catch (NumberFormatException e) {
            after = -1;
        }
        List<Map<String, Object>> out = new ArrayList<>();
        boolean more = false;
        for (Map<String, Object> m : items) {
            if (Long.parseLong((String) m.get(idKey)) <= after) continue;
            if (out.size() == limit) {
                more = true;
                break;
            }
            out.add(m);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("hasMore", more);
        r.put("lastMsgId", out.isEmpty() ? (prevId == null ? "" : prevId) : out.get(out.size() - 1).get(idKey));
        r.put("msgList", out);
        return r;
    }

    public void addTestServerLocation(String url) {
        testServerLocations.add(url);
    }

    public List<String> testServerLocations() {
        return new ArrayList<>(testServerLocations);
    }

    public void addDataQualityResult(Map<String, Object> record) {
        dataQualityResults.add(record);
    }

    /** Every submitted result with its score, oldest first. */
    public List<Map<String, Object>> dataQualityResults() {
        return new ArrayList<>(dataQualityResults);
    }

    // ---- control API -------------------------------------------------------------------------

    /** Activation sends a code by SMS (printed on standard output) that Profile then checks. */
    public void setSmsVerification(boolean on) {
        smsVerification = on;
    }

    /** The code of the last SMS the stand-in printed, or null. */
    public String lastSmsCode() {
        return lastSmsCode;
    }

    /**
     * What AppCheck answers for an account (null: for every account of the operator): 200 the
     * check passes; 402 update, 417 exit, 531 warning, any other status deactivates; message null
     * gives a standard text.
     */
    public void setAppCheckStatus(String accountId, int status, String message) {
        String key = accountId == null ? "*" : accountId;
        appCheckStatus.put(key, status == 200 ? 0 : status);
        if (message != null) appCheckMessage.put(key, message);
        else appCheckMessage.remove(key);
    }

    /** The app's next call, of any path, is refused with status and message (the API's error body). */
    public void refuseNext(int status, String message) {
        refusal.set(new ApiError(status, message, message));
    }

    /** A place that the places search (PlacesApi) answers for the positions near it. */
    public void addPlace(String name, double latitude, double longitude) {
        places.add(new Place(name, latitude, longitude));
    }

    /** The port of the API the app is sent to (defaultApiPort) and the voicemail URLs name. */
    public void setApiPort(int port) {
        apiPort = port;
    }

    /** The version the operator says is the latest ("" = any); a newer one makes the app update. */
    public void setLatestAppVersion(String version) {
        latestAppVersion = version;
    }

    /** Another subscriber's device activates its number (no SMS code); returns the account id. */
    public synchronized String activateDevice(String msisdn, String deviceId) {
        return activate(msisdn, deviceId, false).accountId;
    }

    /** The account id issued to that number, or null. */
    public String accountIdOf(String msisdn) {
        Account a = accountOfMsisdn.get(msisdn);
        return a == null ? null : a.accountId;
    }

    /** The access token valid for the account now, or null. */
    public synchronized String accessTokenOf(String accountId) {
        Account a = account(accountId);
        return a == null || !a.activated ? null : a.accessToken;
    }

    /** The push token the app last sent in an app check, or null. */
    public synchronized String notificationTokenOf(String accountId) {
        Account a = account(accountId);
        return a == null ? null : a.notificationToken;
    }

    /** An SMS from any number to the account of msisdn; returns its message id. */
    public String queueSms(String fromNumber, String toMsisdn, String text) {
        return submitSms(fromNumber, toMsisdn, text);
    }

    /** Every SMS sent through the API or queued, oldest first. */
    public List<Map<String, Object>> sentSms() {
        return new ArrayList<>(sentSms);
    }

    /** A voicemail of durationSeconds left for the account of msisdn; returns its message id. */
    public String queueVoiceMail(String toMsisdn, String fromNumber, int durationSeconds) {
        return queueVmMcn(toMsisdn, fromNumber, "VM", durationSeconds);
    }

    /** A missed call (forwarded: missed while calls were forwarded, CFMCN); returns its message id. */
    public String queueMissedCall(String toMsisdn, String fromNumber, boolean forwarded) {
        return queueVmMcn(toMsisdn, fromNumber, forwarded ? "CFMCN" : "MCN", -1);
    }

    private synchronized String queueVmMcn(String toMsisdn, String fromNumber, String type, int duration) {
        Account a = accountOfMsisdn.get(toMsisdn);
        if (a == null) throw new IllegalArgumentException("no account for " + toMsisdn);
        Map<String, Object> m = new LinkedHashMap<>();
        String id = nextId();
        m.put("msgType", type);
        m.put("msgId", id);
        m.put("callingPartyNum", fromNumber);
        m.put("calledPartyNum", toMsisdn);
        m.put("msgUTCTimestamp", System.currentTimeMillis() / 1000);
        if (duration >= 0) {
            m.put("voiceMailDuration", duration);
            m.put("voiceMailUrl", "https://" + apiHost + ":" + apiPort + "/files/vm/" + id + ".mp3");
        }
        a.vmMcn.add(m);
        return id;
    }

    /** Whether the app reported the voicemail as listened to. */
    public synchronized boolean isVoiceMailListened(String msgId) {
        for (Account a : accounts.values()) if (a.listened.contains(msgId)) return true;
        return false;
    }

    /** The settings the app changed for the account: call forward, follow-me, VM language, secure SIP. */
    public synchronized Map<String, Object> settingsOf(String accountId) {
        Account a = account(accountId);
        if (a == null) return null;
        Map<String, Object> s = new HashMap<>();
        s.put("callForwardFlag", a.callForwardFlag);
        s.put("callForwardNum", a.callForwardNum);
        s.put("followMeSmsFlag", a.followMeSmsFlag);
        s.put("followMeVoiceFlag", a.followMeVoiceFlag);
        s.put("vmLangId", a.vmLangId);
        s.put("secureSip", a.secureSip);
        return s;
    }

    private static boolean setting(String property, String env) {
        String v = System.getProperty(property, System.getenv(env));
        return v != null && (v.equalsIgnoreCase("true") || v.equals("1"));
    }

    private static byte[] voiceMailFile() {
        byte[] f = new byte[10 + 417];
        byte[] head = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x04};
        System.arraycopy(head, 0, f, 0, head.length);
        return f;
    }
}
