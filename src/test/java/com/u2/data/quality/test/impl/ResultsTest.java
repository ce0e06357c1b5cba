/*
 * Unit tests of BandwidthResult, JitterResult and DelayResult, filled per packet index starting at
 * 1 with hand-chosen times, then calculate() derives loss and statistics. In the bandwidth and
 * jitter results, a receive time of 0 marks a lost packet. DelayResult counts as received only the
 * packets given a receive time. The last test feeds one loss pattern into all three to show each
 * measures from the received packets only.
 */
package com.u2.data.quality.test.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The three results computed from packets whose send and receive times are chosen here. */
public class ResultsTest {

	@Test
	public void bandwidthCountsEveryReceivedPacketOverTheWholeSpan() {
		BandwidthResult r = new BandwidthResult(5, 920); // (920 + 80) * 8 = 8000 bit a packet
		long[] recv = {0, 1100, 1000, 0, 1300, 1400}; // 2 before 1, 3 lost
		for (int i = 1; i <= 5; i++) {
			// The send times of 10 to 50 ms do not enter the expected bandwidth values, which
			// depend only on receive times.
			r.setPacketTimestamp(i, i * 10);
			r.setPacketRecvTimestamp(i, recv[i]);
		}
		assertFalse(r.isAllRecieved());
		r.calculate();
		assertEquals(1, r.getPacketLost());
		// 4 packets over 1000..1400 ms: 32000 bit in 0.4 s
		assertEquals(80000.0, r.getResultVal(), 0.001);
		// The span runs from the earliest receive time to the latest: 1400 - 1000 = 400 ms.
		assertEquals(400, r.getTimeToReceiveAllMillis());
	}

	@Test
	public void bandwidthOfNothingReceivedIsZero() {
		BandwidthResult r = new BandwidthResult(3, 100);
		r.calculate();
		assertEquals(3, r.getPacketLost());
		assertEquals(0.0, r.getResultVal(), 0);
	}

	@Test
	public void jitterFollowsTheSmoothedTransitDifference() {
		JitterResult r = new JitterResult(4);
		long[] recv = {0, 100, 125, 140, 170}; // sent every 20 ms: D = 5, -5, 10
		for (int i = 1; i <= 4; i++) {
			r.setPacketTimestamp(i, (i - 1) * 20);
			r.setPacketRecvTimestamp(i, recv[i]);
		}
		assertTrue(r.isAllRecieved());
		r.calculate();
		assertEquals(0, r.getPacketLost());
		// These follow the RFC 3550 estimator J += (|D| - J) / 16 from J = 0. So 5/16 = 0.3125,
		// then 0.3125 + (5 - 0.3125)/16 = 0.60546875, then 0.60546875 + (10 - 0.60546875)/16 =
		// 1.192626953125.
		assertEquals(0.3125, r.getMin(), 1e-9);
		assertEquals(1.192626953125, r.getMax(), 1e-9);
		assertEquals((0.3125 + 0.60546875 + 1.192626953125) / 3, r.getAvg(), 1e-9);
		// A second calculate() must give the same loss count, not add to it.
		r.calculate(); // again: the loss count does not grow
		assertEquals(0, r.getPacketLost());
	}

	@Test
	public void delayOfReceivedPacketsAndLossCount() {
		DelayResult r = new DelayResult(4);
		long[] recv = {0, 30, 60, 0, 100};
		for (int i = 1; i <= 4; i++) {
			r.setSendTimeStamp(i, (i - 1) * 20);
			if (recv[i] > 0)
				r.setRecvTimeStamp(i, recv[i]);
		}
		// isRecv is true only for indices given a receive time. Index 3 was skipped because its
		// entry is 0.
		assertTrue(r.isRecv(4));
		assertFalse(r.isRecv(3));
		r.calculate();
		assertEquals(1, r.getPacketLost());
		// Sends at 0, 20 and 60 ms received at 30, 60 and 100 ms give delays of 30, 40 and 40.
		assertEquals(30, r.getMin(), 0);
		assertEquals(40, r.getMax(), 0);
		assertEquals(110 / 3.0, r.getAvg(), 1e-9);
	}

	@Test
	public void firstPacketLost_measuredFromTheReceivedOnes() {
		BandwidthResult bandwidth = new BandwidthResult(3, 920);
		JitterResult jitter = new JitterResult(3);
		DelayResult delay = new DelayResult(3);
		long[] recv = {0, 0, 125, 140}; // sent every 20 ms, packet 1 lost
		for (int i = 1; i <= 3; i++) {
			bandwidth.setPacketTimestamp(i, (i - 1) * 20);
			jitter.setPacketTimestamp(i, (i - 1) * 20);
			delay.setSendTimeStamp(i, (i - 1) * 20);
			bandwidth.setPacketRecvTimestamp(i, recv[i]);
			jitter.setPacketRecvTimestamp(i, recv[i]);
			if (recv[i] > 0)
				delay.setRecvTimeStamp(i, recv[i]);
		}
		bandwidth.calculate();
		jitter.calculate();
		delay.calculate();
		// 2 packets over 125..140 ms: 16000 bit in 0.015 s
		assertEquals(15, bandwidth.getTimeToReceiveAllMillis());
		assertEquals(16000 / 0.015, bandwidth.getResultVal(), 0.001);
		// D = (140 - 125) - 20 = -5 between the two received packets only
		assertEquals(1, jitter.getPacketLost());
		assertEquals(0.3125, jitter.getMax(), 1e-9);
		// delays 105 and 100
		assertEquals(100, delay.getMin(), 0);
		assertEquals(105, delay.getMax(), 0);
		// Delays of 105 and 100 have mean 102.5. Each deviates by 2.5, so this is the population
		// deviation, dividing by n.
		assertEquals(2.5, delay.getStdDeviation(), 1e-9);
	}
}
