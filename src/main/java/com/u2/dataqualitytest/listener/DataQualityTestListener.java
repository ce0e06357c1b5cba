package com.u2.dataqualitytest.listener;

import com.u2.data.quality.test.TestResult;

/**
 * Progress of the bandwidth tests. Called on the test's own thread; a Complete call carries null
 * when the test gave no result.
 */
public interface DataQualityTestListener {
	void onBandwidthUpStart();

	void onBandwidthUpComplete(TestResult bandwidthUpResult);

	void onBandwidthDownStart();

	void onBandwidthDownComplete(TestResult bandwidthDownResult);
}
