/*
 * Starts its own HTTPS server from a keystore and password given as system properties. It then
 * checks one request for each outcome in turn: a good token, a wrong token, an error status
 * without the API's body, and a server already closed. The default locale is set to English so
 * error messages are compared in English, and it is restored in finally.
 */
package com.lanterio.service.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanterio.service.exception.RestHttpException;
import com.lanterio.service.exception.RestMessageException;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Locale;

import org.junit.Test;

import standin.StandInServer;

/** How RestService reports a refused request, an unexplained error status and an unreachable server. */
public class RestServiceTest {

	@Test
	public void errorsAreMappedByWhatTheServerSent() throws Exception {
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.ENGLISH);
		try (StandInServer s = StandInServer.start(Paths.get(System.getProperty("standin.keystore")),
				System.getProperty("standin.password").toCharArray(), 443)) {
			s.state().addAccount("852900", "good-token");
			String profile = "https://api.service.example:443/data-quality-api/DataQualitytestServerProf/dsip_belremex_hk?api_key=YOUR_API_KEY";
			assertTrue(RestService.performHttpGetJson(null, "t", profile, 443, 5000, "good-token").contains("serverLocationList"));
			try {
				RestService.performHttpGetJson(null, "t", profile, 443, 5000, "other-token");
				fail();
			} catch (RestMessageException e) { // JSON error body: its message in the device language
				assertEquals(401, e.getStatusCode());
				assertEquals("Please activate the app again", e.getMessage());
			}
			String testServer = "https://localhost:" + s.testServer().port();
			try {
				RestService.performHttpPostJson(null, "t", testServer + "/getTestResult", "{\"sessionId\":\"none\"}", 0, 5000, null);
				fail();
			} catch (RestHttpException e) { // an error status without the API's error body
				assertEquals(404, e.getStatusCode());
			}
			// The server is closed before the last request, so that request cannot connect and
			// must surface as a plain IOException, not as either REST exception.
			s.close();
			try {
				RestService.performHttpPostJson(null, "t", testServer + "/runTest", "{}", 0, 5000, null);
				fail();
			} catch (RestHttpException | RestMessageException e) {
				fail("a server that is gone is a network failure: " + e);
			} catch (IOException expected) {
			}
		} finally {
			Locale.setDefault(before);
		}
	}
}
