/*
 * Walks one account through the REST calls in the order the app makes them: Activation, then
 * Profile with the SMS code, then AppCheck. AppCheck goes to the API server and port named in the
 * Profile reply and carries its access token. Each body comes from WaviRmiJsonCodec.getJSONObject,
 * and each reply goes back through the matching parse method, so codec and server are checked
 * together. assertRefused expects a RestMessageException with the given status and a non-empty
 * message. The default locale is English during run() and is restored afterwards.
 */
package com.lanterio.service.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanterio.service.exception.RestMessageException;
import com.lanterio.service.rmi.ActivationReq;
import com.lanterio.service.rmi.ActivationResp;
import com.lanterio.service.rmi.AppCheckReq;
import com.lanterio.service.rmi.AppCheckResp;
import com.lanterio.service.rmi.ProfileReq;
import com.lanterio.service.rmi.ProfileResp;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInRule;
import standin.api.ApiState;

/**
 * Activation with an SMS code and the app check, as WaviRmiRestSvc sends them (WaviRmiJsonCodec
 * bodies over RestService), against the operator API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInActivationTest {
	@ClassRule
	public static final StandInRule standIn = new StandInRule();

	private static final String API = "https://api-server.example:443/app-api/";
	private static final String KEY = "/dsip_belremex_hk?api_key=YOUR_API_KEY";

	private static String post(String url, JSONObject body, String token) throws Exception {
		return RestService.performHttpPostJson(null, "t", url, body.toString(), 443, 5000, token);
	}

	private static void assertRefused(int status, String url, JSONObject body, String token) throws Exception {
		try {
			post(url, body, token);
			fail();
		} catch (RestMessageException e) {
			assertEquals(status, e.getStatusCode());
			assertFalse(e.getMessage().isEmpty());
		}
	}

	@Test
	public void activationWithSmsCodeThenAppCheck() throws Exception {
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.ENGLISH);
		try {
			run();
		} finally {
			Locale.setDefault(before);
		}
	}

	private void run() throws Exception {
		ApiState state = standIn.server().state();
		// The Activation reply then asks for a code, and the server keeps the code it sent for
		// lastSmsCode().
		state.setSmsVerification(true);
		ActivationReq act = new ActivationReq();
		act.setUsername("85261234567");
		act.setRegMsisdn("85261234567");
		act.setDeviceId("dev-1");
		act.setActivationIccid("");
		ActivationResp ar = WaviRmiJsonCodec.parseJsonObjectAsActivationResp(
				new JSONObject(post(API + "Activation" + KEY, WaviRmiJsonCodec.getJSONObject(act), null)));
		assertTrue(ar.getSmsVerificationFlag());
		// The allowed call-forward countries come back as a single comma-separated string, not a
		// list.
		assertEquals("852,86,1", ar.getCfAllowedCountryCodeList());

		ProfileReq pr = new ProfileReq();
		pr.setUsername(ar.getAccountId());
		pr.setRegMsisdn("85261234567");
		String code = state.lastSmsCode();
		// Any six digits except the code sent, which the server refuses with 416.
		pr.setActivationCode(code.equals("000000") ? "111111" : "000000");
		assertRefused(416, API + "Profile" + KEY, WaviRmiJsonCodec.getJSONObject(pr), null);
		pr.setActivationCode(code);
		ProfileResp p = WaviRmiJsonCodec.parseJsonObjectAsProfileResp(
				new JSONObject(post(API + "Profile" + KEY, WaviRmiJsonCodec.getJSONObject(pr), null)));
		assertEquals("TLS:sip.service.example:5061", new JSONArray(p.getSecureSipTransport()).getString(0));
		assertRefused(408, API + "Profile" + KEY, WaviRmiJsonCodec.getJSONObject(pr), null); // code used up

		AppCheckReq check = new AppCheckReq();
		check.setUsername(ar.getAccountId());
		JSONObject body = WaviRmiJsonCodec.getJSONObject(check);
		// Built from the API server and port in the Profile reply, not from the fixed activation
		// host.
		String endPoint1 = "https://" + p.getDefaultApiServer1() + ":" + p.getDefaultApiPort() + "/app-api/AppCheck" + KEY;
		AppCheckResp c = WaviRmiJsonCodec.parseJsonObjectAsAppCheckResp(new JSONObject(post(endPoint1, body, p.getAccessToken())));
		assertEquals("85261234567", p.getSipUsername());
		assertEquals("", c.getLatestAppVersion());

		// 417 is set and then put back to 200, so the final step tests only the token.
		state.setAppCheckStatus(null, 417, null);
		assertRefused(417, endPoint1, body, p.getAccessToken());
		state.setAppCheckStatus(null, 200, null);
		// the number activated again (another device): the old token is refused, the app deactivates
		state.setSmsVerification(false);
		// A new device id with SMS verification off activates without a code step, and the first
		// device's token is then refused with 403.
		act.setDeviceId("dev-2");
		post(API + "Activation" + KEY, WaviRmiJsonCodec.getJSONObject(act), null);
		assertRefused(403, endPoint1, body, p.getAccessToken());
	}
}
