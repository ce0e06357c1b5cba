/*
 * Runs the upstream and downstream bandwidth tests selected by bit flags, upstream first. Each
 * selected phase opens a test session through DataQualityTestSvc, asks the server to run the test,
 * collects the result and closes the session. It then reports the result, or null, to the
 * listener. The upstream result comes back from a getTestResult REST call, while the downstream
 * result is read from the client session. Each phase overwrites the sessionId and
 * clientTestSession fields that its perform method reads.
 */
package com.u2.dataqualitytest.service;

import android.content.Context;
import android.util.Log;

import com.u2.data.quality.test.ClientTestSession;
import com.u2.data.quality.test.TestResult;
import com.u2.data.quality.test.impl.ClientTestBandwidthDownStream;
import com.u2.data.quality.test.impl.ClientTestBandwidthUpStream;
import com.u2.dataquality.rest.JsonCodec;
import com.u2.dataqualitytest.listener.DataQualityTestListener;
import com.u2.dataqualitytest.util.Constant;
import com.lanterio.service.rest.RestService;

import org.json.JSONObject;

public class BandwidthTestSvc {

	private Context context = null;
	private DataQualityTestListener listener = null;

	private String testServerUrl = null;
	private int testServerPort = 0;
	private String sessionId = null;
	private ClientTestSession clientTestSession = null;
	
	public BandwidthTestSvc(Context context, String testServerUrl, int testServerPort) {
		this.context = context;
		this.testServerUrl = testServerUrl;
		this.testServerPort = testServerPort;
	}
	
	public void startTest(int testFlag) throws Exception {
		
		// Zero or negative flags run nothing and fire no callbacks.
		if (testFlag <= 0)
			return;

		// bandwidth upstream flag
		if ((testFlag & Constant.TEST_TYPE_BANDWIDTH_UP_STREAM) == Constant.TEST_TYPE_BANDWIDTH_UP_STREAM) {
			if (this.listener != null)
				this.listener.onBandwidthUpStart();
		
			TestResult bandUpResult = null;
			JSONObject extraInfo = new JSONObject();
			extraInfo.put("alliasName", "bandUp");
			// createNewSession receives extraInfo, and the sessionId is read back from it
			// afterwards. org.json's getString throws if the key is absent, and that exception
			// propagates out of startTest.
			this.clientTestSession = DataQualityTestSvc.createNewSession(this.context, this.testServerUrl, this.testServerPort, extraInfo);
			// If no session could be created, the phase is skipped but its complete callback still
			// fires, with a null result.
			if (this.clientTestSession != null) {
				this.sessionId = extraInfo.getString("sessionId");
				bandUpResult = this.performBandwidthUpTest();
				DataQualityTestSvc.closeTestSession(this.context, this.testServerUrl, this.testServerPort, this.clientTestSession, extraInfo);
			}
			if (this.listener != null)
				this.listener.onBandwidthUpComplete(bandUpResult);
		}

		// bandwidth downstream flag
		if ((testFlag & Constant.TEST_TYPE_BANDWIDTH_DOWN_STREAM) == Constant.TEST_TYPE_BANDWIDTH_DOWN_STREAM) {
			if (this.listener != null)
				this.listener.onBandwidthDownStart();
	
			TestResult bandDownResult = null;
			JSONObject extraInfo = new JSONObject();
			extraInfo.put("alliasName", "bandDown");
			this.clientTestSession = DataQualityTestSvc.createNewSession(this.context, this.testServerUrl, this.testServerPort, extraInfo);
			if (this.clientTestSession != null) {
				this.sessionId = extraInfo.getString("sessionId");
				bandDownResult = this.performBandwidthDownTest();
				DataQualityTestSvc.closeTestSession(this.context, this.testServerUrl, this.testServerPort, this.clientTestSession, extraInfo);
			}
			if (this.listener != null)
				this.listener.onBandwidthDownComplete(bandDownResult);
		}
	}
	
	public void setListener(DataQualityTestListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Posts runTest with the upstream type and session ID, starts the client side, then fetches
	 * the server's measurement with getTestResult.
	 */
	private TestResult performBandwidthUpTest() {
		
		TestResult result = null;
		try {
			JSONObject runTestJSONObj = new JSONObject();
			runTestJSONObj.put("testType", Constant.TEST_TYPE_BANDWIDTH_UP_STREAM);
			runTestJSONObj.put("sessionId", this.sessionId);
			String runTestRestURI = this.testServerUrl + "/runTest";
			String runTestRespStr = RestService.performHttpPostJson(this.context, "runTest", runTestRestURI, runTestJSONObj.toString(), this.testServerPort, 20000, null);
			// The client test starts only when the result code is 1; any other code leaves the
			// result null.
			if (JsonCodec.parseJsonObjectAsRestResp(new JSONObject(runTestRespStr)).getResult() == 1) {
				clientTestSession.startTest(ClientTestBandwidthUpStream.class);
				
				JSONObject getTestResultJSONObj = new JSONObject();
				getTestResultJSONObj.put("alliasName", "bandUp");
				getTestResultJSONObj.put("sessionId", this.sessionId);
				String getTestResultRestURI = this.testServerUrl + "/getTestResult";
				String getTestResultRespStr = RestService.performHttpPostJson(this.context, "getTestResult", getTestResultRestURI, getTestResultJSONObj.toString(), this.testServerPort, 20000, null);
				// A null reply leaves the result null instead of being parsed.
				if (getTestResultRespStr != null)
					result = JsonCodec.parseAsTestResultBean(new JSONObject(getTestResultRespStr));
			}
		}
		catch (Exception ex) {
			Log.e("BandwidthTestSvc", "Bandwidth upstream test failed", ex);
		}
		
		return result;
	}

	private TestResult performBandwidthDownTest() {
		
		TestResult result = null;
		try {
			JSONObject runTestJSONObj = new JSONObject();
			runTestJSONObj.put("testType", Constant.TEST_TYPE_BANDWIDTH_DOWN_STREAM);
			runTestJSONObj.put("sessionId", this.sessionId);
			String runTestRestURI = this.testServerUrl + "/runTest";
			String runTestRespStr = RestService.performHttpPostJson(this.context, "runTest", runTestRestURI, runTestJSONObj.toString(), this.testServerPort, 20000, null);
			if (JsonCodec.parseJsonObjectAsRestResp(new JSONObject(runTestRespStr)).getResult() == 1) {
				clientTestSession.startTest(ClientTestBandwidthDownStream.class);
				// Unlike the upstream test, the result is taken from the local session rather than
				// from a getTestResult request.
				result = clientTestSession.getTestResult();
			}
		}
		catch (Exception ex) {
			Log.e("BandwidthTestSvc", "Bandwidth downstream test failed", ex);
		}
		
		return result;
	}

}
