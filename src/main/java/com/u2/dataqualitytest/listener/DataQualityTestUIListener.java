package com.u2.dataqualitytest.listener;

import com.u2.data.quality.test.TestResult;
import com.u2.dataquality.bean.ScoreResultResp;

/**
 * Everything a screen hears from DataQualityTestSvc, called on the service's thread. A run ends
 * with onTestComplete (after onSubmitResultComplete), onTestFailed, or onObtainServerLocationError
 * when the test server's profile could not be had.
 */
public interface DataQualityTestUIListener extends DataQualityTestListener {
	void onTestStart();

	void onTestComplete();

	void onTestFailed();

	void onObtainServerLocation(String serverLocation);

	void onObtainServerLocationError(String errorMsg);

	void onObtainPrivateIP(String privateIP);

	void onObtainPublicIP(String publicIP);

	void onUDPDelayTestStart();

	void onUDPDelayTestComplete(TestResult measureResult);

	void onJitterDownStart();

	void onJitterDownComplete(TestResult jitterDownResult);

	void onJitterUpStart();

	void onJitterUpComplete(TestResult jitterUpResult);

	void onSubmitResultComplete(ScoreResultResp scoreResult);

	void log(String logMessage);

	void logException(String tag, Exception ex);
}
