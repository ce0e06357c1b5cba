/*
 * Checks WaviRmiJsonCodec in both directions without a server. Requests are filled by reflection,
 * and their JSON key sets are compared exactly with the keys the server reads. Replies are parsed
 * from full JSON and each key is compared with its getter; each key is then removed in turn to see
 * whether its absence throws JSONException. List replies and error bodies use hand-written JSON,
 * to show which malformed items are dropped and which language text is chosen.
 */
package com.lanterio.service.rest;

import static org.junit.Assert.*;

import com.lanterio.service.rmi.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The request bodies the server reads and the replies it sends, through WaviRmiJsonCodec. */
@RunWith(RobolectricTestRunner.class)
public class WaviRmiJsonCodecTest {

    /**
     * Lets assertReply take any parse method by reference, since each returns a different reply
     * type and may throw JSONException.
     */
    interface Parser { Object parse(JSONObject j) throws JSONException; }

    /** Fills every String setter with its property name, numbers with 7 and flags with true. */
    private static <T> T filled(T req) throws Exception {
        for (Method m : req.getClass().getMethods()) {
            // Only one-argument setters count; setters taking arrays or objects match no branch
            // below and stay unset, so their keys are not expected in the bodies.
            if (!m.getName().startsWith("set") || m.getParameterCount() != 1) continue;
            Class<?> t = m.getParameterTypes()[0];
            // setDeviceType gives deviceType: the set prefix is dropped and the first letter
            // lowered, which is the key assertBody expects to hold that same string.
            String p = m.getName().substring(3);
            p = Character.toLowerCase(p.charAt(0)) + p.substring(1);
            if (t == String.class) m.invoke(req, p);
            else if (t == boolean.class) m.invoke(req, true);
            else if (t == int.class) m.invoke(req, 7);
            else if (t == long.class) m.invoke(req, 7L);
            else if (t == float.class) m.invoke(req, 7f);
        }
        return req;
    }

    /**
     * A TreeSet, so key sets compare regardless of JSON order.
     */
    private static Set<String> keys(JSONObject j) {
        Set<String> s = new TreeSet<>();
        for (Iterator<String> it = j.keys(); it.hasNext(); ) s.add(it.next());
        return s;
    }

    /**
     * The key set must equal the comma list exactly, so an extra or missing key fails.
     */
    private static void assertBody(JSONObject body, String keys) throws Exception {
        assertEquals(new TreeSet<>(Arrays.asList(keys.split(","))), keys(body));
        for (String k : keys(body)) {
            // Numbers are compared as doubles with zero tolerance, because a setter's 7 may come
            // back as an Integer, a Long or a float.
            Object v = body.get(k);
            if (v instanceof String) assertEquals(k, v);
            else if (v instanceof Boolean) assertEquals(k, true, v);
            else assertEquals(k, 7.0, ((Number) v).doubleValue(), 0);
        }
    }

    @Test
    public void requestsSendWhatTheServerReads() throws Exception {
        // Device fields shared by several bodies, with a trailing comma so the rest of each list
        // can be appended.
        String dev = "deviceType,model,osVersion,";
        assertBody(WaviRmiJsonCodec.getJSONObject(filled(new OperatorInfoReq())), dev + "simInfo,appVersion");
        assertBody(WaviRmiJsonCodec.getJSONObject(filled(new ActivationReq())), dev + "username,regMsisdn,deviceId,"
                + "simInfo,deviceLang,bWifiStatus,b3GStatus,appVersion,notificationToken,countryCode,activationIccid");
        assertBody(WaviRmiJsonCodec.getJSONObject(filled(new ProfileReq())),
                "username,regMsisdn,deviceId,simInfo,activationCode,notificationToken");
        assertBody(WaviRmiJsonCodec.getJSONObject(filled(new AppCheckReq())), dev + "username,regMsisdn,deviceId,"
                + "simInfo,appVersion,deviceLang,notificationToken");
        assertBody(WaviRmiJsonCodec.getJSONObject(filled(new ToggleSecureSipReq())),
                "username,regMsisdn,simInfo,operatorId,sSipStatus");
        assertBody(WaviRmiJsonCodec.getJSONObject(filled(new PostRegisterCheckReq())),
                "username,regMsisdn,bWifiStatus,b3GStatus");
        // AudioProfileReq sends only the device fields plus hasAec.
        assertBody(WaviRmiJsonCodec.getJSONObject(filled(new AudioProfileReq())), dev + "hasAec");
        assertBody(WaviRmiJsonCodec.getJSONObject(filled(new PostCallInfoReq())), "username,callSignallingId,"
                + "mediaType,senderLostRate,receiverLostRate,senderIAJitter,receiverIAJitter,rtDelay,accumLatePackets,callScore");
        assertBody(WaviRmiJsonCodec.getJSONObject(filled(new GetVMMCNListReq())),
                "username,msgMode,prevMsgId,autoCheckedFlag,limit");
        assertBody(WaviRmiJsonCodec.getJSONObject(filled(new CallMeReq())), dev + "username,regMsisdn,deviceId,"
                + "simInfo,deviceLang,bWifiStatus,b3GStatus,appVersion");
        // These three bodies carry no username or device fields, only their own two keys.
        assertBody(WaviRmiJsonCodec.getJSONObject(filled(new UpdateCallForwardInfoReq())), "callForwardFlag,callForwardNum");
        assertBody(WaviRmiJsonCodec.getJSONObject(filled(new SubmitMessageReq())), "msgContent,destNum");
        assertBody(WaviRmiJsonCodec.getJSONObject(filled(new UpdateFollowMeReq())), "followMeSmsFlag,followMeVoiceFlag");
    }

    @Test
    public void listRequests() throws Exception {
        UpdateVMMCNListReq vm = new UpdateVMMCNListReq();
        // An empty list is still written, as []; each voice mail id gains a |R suffix; when the
        // voice mail list is empty, its key is left out entirely.
        vm.setMissCallList(new String[0]);
        vm.setVoiceMailList(new String[] {"m1", "m2"});
        assertEquals("{\"missCallList\":[],\"voiceMailList\":[\"m1|R\",\"m2|R\"]}", WaviRmiJsonCodec.getJSONObject(vm).toString());
        vm.setVoiceMailList(new String[0]);
        assertEquals("{\"missCallList\":[]}", WaviRmiJsonCodec.getJSONObject(vm).toString());

        ContactInfo c = new ContactInfo();
        // A contact in a request writes only contactNum and id.
        c.setContactNum("+85291234567");
        c.setId(42);
        CheckContactReq cc = new CheckContactReq();
        cc.setContactInfoList(new ContactInfo[] {c});
        assertEquals("{\"contactInfoList\":[{\"contactNum\":\"+85291234567\",\"id\":42}]}",
                WaviRmiJsonCodec.getJSONObject(cc).toString());
        // A null request gives an empty object, not an exception.
        assertEquals("{}", WaviRmiJsonCodec.getJSONObject((CheckContactReq) null).toString());
    }

    /**
     * Server fields shared by several replies; single quotes become double quotes before parsing.
     */
    private static final String SIP = "'defaultSipServer1':'s1','defaultSipServer2':'s2','defaultSipPort':5060,"
            + "'localSipPort':5070,'defaultApiServer1':'a1','defaultApiServer2':'a2','defaultApiPort':8443,'featureClass':24,"
            + "'sipTransport':'UDP:h:5060','normalSipTransport':'UDP:h:5060','secureSipTransport':'TLS:h:5061'";

    /** Parses the full reply and compares each key with its getter; drops each key in turn: required ones throw. */
    private static void assertReply(Parser p, String json, String optional) throws Exception {
        JSONObject full = new JSONObject(json.replace('\'', '"'));
        Object resp = p.parse(full);
        for (String k : keys(full)) {
            // echoCancellationInitStat is the one key whose getter does not follow the key name;
            // every other key maps to get or is plus the key with its first letter raised.
            String prop = k.equals("echoCancellationInitStat") ? "EchoCancelInitStatus"
                    : Character.toUpperCase(k.charAt(0)) + k.substring(1);
            Method g;
            // Boolean properties may use an is getter, so get is tried first and is only on
            // NoSuchMethodException.
            try { g = resp.getClass().getMethod("get" + prop); } catch (NoSuchMethodException e) { g = resp.getClass().getMethod("is" + prop); }
            // Compared as strings, so the number 12 matches a getter returning 12 as an int, and
            // 0.5 matches a float 0.5.
            assertEquals(k, String.valueOf(full.get(k)), String.valueOf(g.invoke(resp)));

            // For example, in the ProfileResp case, removing tunnelSipTransport must still parse,
            // while removing accessToken must throw.
            JSONObject less = new JSONObject(full.toString());
            less.remove(k);
            try {
                p.parse(less);
                // An empty optional string splits to one empty entry, so no key counts as
                // optional.
                assertTrue(k + " is required", Arrays.asList(optional.split(",")).contains(k));
            } catch (JSONException e) {
                assertFalse(k + " is optional", Arrays.asList(optional.split(",")).contains(k));
            }
        }
    }

    @Test
    public void repliesAndTheirRequiredFields() throws Exception {
        assertReply(WaviRmiJsonCodec::parseJsonObjectAsOperatorInfoResp, "{'operatorType':'M','provType':'P',"
                + "'latestAppVersion':'1.16','featureMaskList':12,'defaultCountryCode':'852','defaultLangCode':'EN',"
                + "'secondLangCode':'ZH','debuglogFtpAddress':'ftp.example:21'}", "");
        // ActivationResp requires both SIP transport lists, while ProfileResp and AppCheckResp
        // below parse with tunnelSipTransport or secureSipTransport missing.
        assertReply(WaviRmiJsonCodec::parseJsonObjectAsActivationResp, "{'accessToken':'t','accountId':'u1',"
                + "'smsVerificationFlag':true,'sipUsername':'su','sipPassword':'sp','cfAllowedCountryCodeList':'852','tunnelSipTransport':'[]'," + SIP + "}", "");
        assertReply(WaviRmiJsonCodec::parseJsonObjectAsProfileResp, "{'accessToken':'t','sipUsername':'su',"
                + "'sipPassword':'sp','cfAllowedCountryCodeList':'852,86','tunnelSipTransport':'[]'," + SIP + "}",
                "tunnelSipTransport,secureSipTransport");
        assertReply(WaviRmiJsonCodec::parseJsonObjectAsAppCheckResp, "{'operatorType':'O','provType':'P',"
                + "'latestAppVersion':'','featureMaskList':12,'defaultCountryCode':'852','debugFlag':'e',"
                + "'cfAllowedCountryCodeList':'852','tunnelSipTransport':'[]'," + SIP + "}", "tunnelSipTransport,secureSipTransport");
        assertReply(WaviRmiJsonCodec::parseJsonObjectAsCallForwardInfo, "{'callForwardFlag':'E','callForwardNum':'85291234567'}", "");
        assertReply(WaviRmiJsonCodec::parseJsonObjectAsAudioProfileReq, "{'audioSource':1,'micGainDefault':2,"
                + "'micGainUnit':3,'playbackGainDefault':4,'playbackGainUnit':5,'echoCancellationInitStat':6,'ecDelay':7,"
                + "'ecTailLen':8,'echolimiter':9,'elForce':10,'elSustain':11,'elThres':0.5}", "");
        assertReply(WaviRmiJsonCodec::parseJsonObjectAsGetFollowMeResp, "{'followMeSmsFlag':'E','followMeVoiceFlag':'D'}", "");
        // The only key may be absent, and the reply still parses.
        assertReply(WaviRmiJsonCodec::parseJsonObjectAsGetVMLanguageIDResp, "{'vmLangId':'VM_ZH_HK'}", "vmLangId");
        assertReply(WaviRmiJsonCodec::parseJsonObjectAsSubmitMessageResp, "{'msgId':'m9'}", "msgId");
        // hasMore and lastMsgId are both required; msgList is absent here, and replyLists covers
        // it.
        assertReply(WaviRmiJsonCodec::parseJsonObjectAsGetVMMCNListResp, "{'hasMore':true,'lastMsgId':'m2'}", "");
        assertReply(WaviRmiJsonCodec::parseJsonObjectAsGetMessageResp, "{'hasMore':false,'lastMsgId':'s5'}", "");
        // featureMaskList must be a number; the string all makes parsing throw.
        try {
            WaviRmiJsonCodec.parseJsonObjectAsOperatorInfoResp(new JSONObject("{\"operatorType\":\"M\",\"provType\":\"\","
                    + "\"latestAppVersion\":\"\",\"featureMaskList\":\"all\"}"));
            fail("a featureMaskList that is no number is refused");
        } catch (JSONException expected) {
        }
    }

    private static JSONObject json(String s) throws JSONException {
        return new JSONObject(s.replace('\'', '"'));
    }

    @Test
    public void replyLists() throws Exception {
        VMMCNitem[] vm = WaviRmiJsonCodec.parseJsonObjectAsGetVMMCNListResp(json("{'hasMore':false,'lastMsgId':'m2','msgList':["
                + "{'msgType':'VM','msgId':'m1','callingPartyNum':'111','calledPartyNum':'222','msgUTCTimestamp':1700000000,"
                + "'voiceMailDuration':12,'voiceMailUrl':'https://vm.example/m1.mp3'},"
                + "{'msgType':'MCN','msgId':'m2','callingPartyNum':'333','calledPartyNum':'222','msgUTCTimestamp':1700000100,"
                + "'voiceMailDuration':5,'voiceMailUrl':''}]}")).getMsgList();
        assertEquals(2, vm.length);
        // Each item's fields are joined into one string, so a mismatch shows every value at once.
        assertEquals("VM m1 111 1700000000 12 https://vm.example/m1.mp3", vm[0].getMsgType() + " " + vm[0].getMsgId() + " "
                + vm[0].getCallingPartyNum() + " " + vm[0].getMsgUTCTimestamp() + " " + vm[0].getVoiceMailDuration() + " " + vm[0].getVoiceMailUrl());
        assertNull("an empty URL leaves the voice mail out", vm[1].getVoiceMailUrl());
        // The MCN item's duration of 5 in the reply comes back as 0.
        assertEquals(0, vm[1].getVoiceMailDuration());
        // The item lacks msgUTCTimestamp, voiceMailDuration and voiceMailUrl; the page still
        // parses, but with no items.
        assertEquals("one bad item drops the page", 0, WaviRmiJsonCodec.parseJsonObjectAsGetVMMCNListResp(json("{'hasMore':true,"
                + "'lastMsgId':'x','msgList':[{'msgType':'VM','msgId':'m1','callingPartyNum':'1','calledPartyNum':'2'}]}")).getMsgList().length);

        MessageInfoItem[] sms = WaviRmiJsonCodec.parseJsonObjectAsGetMessageResp(json("{'hasMore':false,'lastMsgId':'s1','msgList':["
                + "{'id':'s1','msgType':'SMS','srcMsisdn':'111','destMsisdn':'222','msgContent':'hi','msgDateTime':1700000000000}]}")).getMsgList();
        assertEquals("s1 111 222 hi 1700000000000", sms[0].getId() + " " + sms[0].getSrcMsisdn() + " " + sms[0].getDestMsisdn()
                + " " + sms[0].getMsgContent() + " " + sms[0].getMsgDateTime());
        // An SMS item with only an id leaves an empty list rather than throwing.
        assertEquals(0, WaviRmiJsonCodec.parseJsonObjectAsGetMessageResp(json("{'hasMore':false,'lastMsgId':'s1',"
                + "'msgList':[{'id':'s1'}]}")).getMsgList().length);

        ContactInfo[] ci = WaviRmiJsonCodec.parseJsonObjectAsCheckContactResp(json("{'contactInfoList':[{'id':42,"
                + "'contactNum':'91234567','isMember':true,'translatedContactNum':'85291234567','isOnline':false}]}")).getContactInfoList();
        assertEquals("42 91234567 true 85291234567 false", ci[0].getId() + " " + ci[0].getContactNum() + " " + ci[0].isMember()
                + " " + ci[0].getTranslatedContactNum() + " " + ci[0].isOnline());
        // Without translatedContactNum the contact is dropped, leaving an empty list.
        assertEquals(0, WaviRmiJsonCodec.parseJsonObjectAsCheckContactResp(json("{'contactInfoList':[{'id':42,"
                + "'contactNum':'91234567','isMember':true,'isOnline':false}]}")).getContactInfoList().length);
        // With no contactInfoList key the array is empty, not null.
        assertEquals(0, WaviRmiJsonCodec.parseJsonObjectAsCheckContactResp(json("{}")).getContactInfoList().length);

        assertArrayEquals(new String[] {"Try it", "Call me"}, WaviRmiJsonCodec.parseJsonObjectAsGetShareMessageTemplateResp(
                json("{'shareMessageTemplateList':['Try it','Call me']}")).getShareMessageTemplateList());
        // A missing template list parses to a zero-length array.
        assertEquals(0, WaviRmiJsonCodec.parseJsonObjectAsGetShareMessageTemplateResp(json("{}")).getShareMessageTemplateList().length);
    }

    @Test
    public void errorBodies() {
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.ENGLISH);
        try {
            // The three %s slots fill defaultLangCode, defaultLang and secondLang; secondLangCode
            // is fixed to ZH.
            String body = "{'defaultLangCode':'%s','secondLangCode':'ZH','defaultLang':'%s','secondLang':'%s'}";
            // The device is English and the default code is EN, so defaultLang is returned.
            assertEquals("Bad number", WaviRmiJsonCodec.parseJsonObjectAsRestErrorException(
                    String.format(body, "EN", "Bad number", "second").replace('\'', '"')));
            // Neither FR nor ZH matches English, yet secondLang is returned: it is the choice
            // whenever the default code does not match.
            assertEquals("second", WaviRmiJsonCodec.parseJsonObjectAsRestErrorException(
                    String.format(body, "FR", "premier", "second").replace('\'', '"')));
            // An empty defaultLang under a matching EN code gives a fixed English text, neither
            // the empty string nor secondLang.
            assertEquals("EN message", WaviRmiJsonCodec.parseJsonObjectAsRestErrorException(
                    String.format(body, "EN", "", "second").replace('\'', '"')));
            // A body without the language codes gives null, as does a body that is not JSON at
            // all, such as an HTML error page.
            assertNull(WaviRmiJsonCodec.parseJsonObjectAsRestErrorException("{\"defaultLang\":\"x\"}"));
            assertNull(WaviRmiJsonCodec.parseJsonObjectAsRestErrorException("<html>502</html>"));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
