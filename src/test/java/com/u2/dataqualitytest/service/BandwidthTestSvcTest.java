/*
 * Drives BandwidthTestSvc directly against a StandInServer started from the keystore path and
 * password in system properties. The listener records each callback name in order and keeps the up
 * result at index 0 and the down result at index 1. The assertions follow startTest() with no
 * waiting, so all four callbacks must have run before it returns. One test checks both results and
 * the paced down rate; the other points at a closed port and expects the same four callbacks with
 * null results.
 */
package com.u2.dataqualitytest.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.u2.data.quality.test.TestResult;
import com.u2.dataqualitytest.listener.DataQualityTestListener;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import standin.StandInServer;

/** Both bandwidth paths against the stand-in test server (no operator API needed). */
public class BandwidthTestSvcTest {
	final List<String> calls = new ArrayList<String>();
	/**
	 * These stay null unless a complete callback hands over a result.
	 */
	final TestResult[] results = new TestResult[2];

	final DataQualityTestListener listener = new DataQualityTestListener() {
		public void onBandwidthUpStart() { calls.add("upStart"); }
		public void onBandwidthUpComplete(TestResult r) { calls.add("upComplete"); results[0] = r; }
		public void onBandwidthDownStart() { calls.add("downStart"); }
		public void onBandwidthDownComplete(TestResult r) { calls.add("downComplete"); results[1] = r; }
	};

	static StandInServer testServerOnly() throws Exception {
		// Both system properties must be set for the test run.
		return StandInServer.start(Paths.get(System.getProperty("standin.keystore")), System.getProperty("standin.password").toCharArray());
	}

	@Test
	public void upIsMeasuredByTheServerAndDownByTheApp() throws Exception {
		try (StandInServer s = testServerOnly()) {
			int port = s.testServer().port();
			// The URL and the port argument carry the same port. The first argument is null here.
			BandwidthTestSvc svc = new BandwidthTestSvc(null, "https://localhost:" + port, port);
			svc.setListener(listener);
			svc.startTest(0x18 | 1); // bits other than 8 and 0x10 are not this service's
			assertEquals("[upStart, upComplete, downStart, downComplete]", calls.toString());
			assertEquals("BandwidthUpStream", results[0].getTestType());
			// The upload result reports 100 iterations.
			assertEquals(100, results[0].getIteration());
			assertEquals(0, results[0].getPacketLost());
			assertTrue(results[0].getResultVal() > 0);
			assertEquals("ClientTestBandwidthDownStream", results[1].getTestType());
			assertEquals(0, results[1].getPacketLost());
			// paced at 4 Mbit/s by the server
			assertTrue("down " + results[1].getResultVal(), results[1].getResultVal() > 3_000_000 && results[1].getResultVal() < 5_000_000);
			assertEquals(0, s.testServer().openSessions());
		}
	}

	@Test
	public void aServerThatIsDownGivesNoResults() throws Exception {
		int port;
		// Starting and closing a server yields a port with nothing listening on it.
		try (StandInServer s = testServerOnly()) {
			port = s.testServer().port();
		}
		BandwidthTestSvc svc = new BandwidthTestSvc(null, "https://localhost:" + port, port);
		svc.setListener(listener);
		svc.startTest(0x18);
		// Even with the server down, every callback still fires in the same order, each with a
		// null result.
		assertEquals("[upStart, upComplete, downStart, downComplete]", calls.toString());
		assertNull(results[0]);
		assertNull(results[1]);
	}
}
