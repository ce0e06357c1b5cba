package com.u2.dataqualitytest.service;

import android.content.Context;

import com.lanterio.service.rest.RestService;
import com.u2.data.quality.test.AbstractClientDataTest;
import com.u2.data.quality.test.ClientTestSession;
import com.u2.data.quality.test.TestResult;
import com.u2.data.quality.test.impl.ClientTestG729DownStreamJitter;
import com.u2.data.quality.test.impl.ClientTestUDPDelay;
import com.u2.dataquality.bean.ScoreResultResp;
import com.u2.dataquality.bean.TestServerProfResp;
import com.u2.dataquality.rest.JsonCodec;
import com.u2.dataqualitytest.listener.DataQualityTestUIListener;
import com.u2.dataqualitytest.util.Constant;
import com.u2.util.LogUtil;
import com.u2.util.logging.LogService;

import org.json.JSONObject;

import java.net.URL;
import java.util.Locale;

/**
 * Runs the data quality test on its own thread: fetches the test server's profile from the
 * operator API, runs the tests the flags ask for against that server (1 UDP delay, 2 jitter down,
 * 8 bandwidth up, 0x10 bandwidth down; 4, jitter up, has no client test and is skipped), posts
 * the results and hands the score to the listener.
 *
 * The test server takes JSON POSTs at its URL: createSession (answers result, sessionId, tcpPort,
 * udpPort and the client's address as it sees it), runTest, getTestResult and closeSession.
 */
public class DataQualityTestSvc {
	private static final int TIMEOUT_MS = 20000;
	private static final LogService logService = new LogService();
	private static final String beanName = "DataQualityTestSvc";

	private Context context;
	private String hostUrl;
	private int port;
	private String operatorId;
	private String username;
	private DataQualityTestUIListener listener = null;
	private String connectionType = "NA";
	private String getServerProfUrl = null;
	private String insertDataQualityTestUrl = null;
	private String accessToken = null;

	private String privateIP = "";
	private String publicIP = "";

	public DataQualityTestSvc(Context context, String hostUrl, int port, String operatorId, String username) {
		this.context = context;
		this.hostUrl = hostUrl;
		this.port = port;
		this.operatorId = operatorId;
		this.username = username;
	}

	public void setListener(DataQualityTestUIListener listener) {
		this.listener = listener;
	}

	public void setConnectionType(String connectionType) {
		this.connectionType = connectionType;
	}

	public void setGetServerProfUrl(String getServerProfUrl) {
		this.getServerProfUrl = getServerProfUrl;
	}

	public void setInsertDataQualityTestUrl(String insertDataQualityTestUrl) {
		this.insertDataQualityTestUrl = insertDataQualityTestUrl;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * Returns at once; the run and every listener call happen on a new thread.
	 */
	public void startTest(final int testFlag) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				runTest(testFlag);
			}
		}, beanName);
		thread.start();
	}

	private void runTest(int testFlag) {
		listener.onTestStart();

		// 1. the test server, from the profile
		TestServerProfResp serverProf;
		try {
			String resp = RestService.performHttpGetJson(context, "DataQualitytestServerProf", getServerProfUrl, port, TIMEOUT_MS, accessToken);
			serverProf = JsonCodec.parseAsTestServerProfResp(new JSONObject(resp));
			if (serverProf.getServerLocationList() == null || serverProf.getServerLocationList().isEmpty())
				throw new Exception("no test server in the profile");
		} catch (Exception e) {
			listener.logException(beanName, e);
			listener.onObtainServerLocationError(String.valueOf(e.getMessage()));
			return;
		}
		String serverLocation = serverName(serverProf);
		listener.onObtainServerLocation(serverLocation);
		String testServerUrl = serverProf.getServerLocationList().get(0);
		int testServerPort;
		try {
			testServerPort = new URL(testServerUrl).getPort();
		} catch (Exception e) {
			listener.logException(beanName, e);
			listener.onTestFailed();
			return;
		}

		// 2. the tests
		TestResult delayResult = null;
		TestResult jitterDownResult = null;
		if ((testFlag & Constant.TEST_TYPE_UDP_DELAY) == Constant.TEST_TYPE_UDP_DELAY) {
			listener.onUDPDelayTestStart();
			delayResult = runClientTest(testServerUrl, testServerPort, "udpDelay", Constant.TEST_TYPE_UDP_DELAY, ClientTestUDPDelay.class);
			listener.onUDPDelayTestComplete(delayResult);
		}
		if ((testFlag & Constant.TEST_TYPE_JITTER_DOWN_STREAM) == Constant.TEST_TYPE_JITTER_DOWN_STREAM) {
			listener.onJitterDownStart();
			jitterDownResult = runClientTest(testServerUrl, testServerPort, "jitterDown", Constant.TEST_TYPE_JITTER_DOWN_STREAM, ClientTestG729DownStreamJitter.class);
			listener.onJitterDownComplete(jitterDownResult);
		}
		BandwidthRecorder bandwidth = new BandwidthRecorder();
		if ((testFlag & 0x18) != 0) {
			BandwidthTestSvc bandwidthTestSvc = new BandwidthTestSvc(context, testServerUrl, testServerPort);
			bandwidthTestSvc.setListener(bandwidth);
			try {
				bandwidthTestSvc.startTest(testFlag & 0x18);
			} catch (Exception e) {
				listener.logException(beanName, e);
			}
		}
		if (delayResult == null && jitterDownResult == null && bandwidth.upResult == null && bandwidth.downResult == null) {
			listener.log("no test gave a result");
			listener.onTestFailed();
			return;
		}

		// 3. the results, scored by the operator API
		try {
			JSONObject req = new JSONObject();
			req.put("operatorId", operatorId);
			req.put("username", username);
			req.put("connectionType", connectionType);
			req.put("serverLocation", serverLocation);
			req.put("privateIP", privateIP);
			req.put("publicIP", publicIP);
			if (delayResult != null)
				req.put("udpDelayResult", JsonCodec.getJSONObject(delayResult));
			if (jitterDownResult != null)
				req.put("jitterDownResult", JsonCodec.getJSONObject(jitterDownResult));
			if (bandwidth.upResult != null)
				req.put("bandwidthUpResult", JsonCodec.getJSONObject(bandwidth.upResult));
			if (bandwidth.downResult != null)
				req.put("bandwidthDownResult", JsonCodec.getJSONObject(bandwidth.downResult));
			String resp = RestService.performHttpPostJson(context, "InsertDataQualityResult", insertDataQualityTestUrl, req.toString(), port, TIMEOUT_MS, accessToken);
			ScoreResultResp score = JsonCodec.parseAsScoreResultResp(new JSONObject(resp));
			listener.onSubmitResultComplete(score);
		} catch (Exception e) {
			listener.logException(beanName, e);
			listener.onTestFailed();
			return;
		}
		listener.onTestComplete();
	}

	/**
	 * The server name in the device's language: the second name when the device language matches
	 * the second language code, the default name otherwise.
	 */
	private static String serverName(TestServerProfResp serverProf) {
		String lang = Locale.getDefault().getLanguage().toUpperCase(Locale.US);
		if (!lang.equals("") && serverProf.getSecondLangCode().toUpperCase(Locale.US).startsWith(lang)
				&& !serverProf.getSecondQualityServerName().equals(""))
			return serverProf.getSecondQualityServerName();
		return serverProf.getDefaultQualityServerName();
	}

	/**
	 * One session with one client test; null when the session, the server or the test fails. The
	 * first session also reports the private and public address.
	 */
	private TestResult runClientTest(String testServerUrl, int testServerPort, String alliasName, int testType,
			Class<? extends AbstractClientDataTest> testClass) {
		JSONObject extraInfo = new JSONObject();
		TestResult result = null;
		ClientTestSession session = null;
		try {
			extraInfo.put("alliasName", alliasName);
			session = createNewSession(context, testServerUrl, testServerPort, extraInfo);
			if (session == null)
				return null;
			if (privateIP.equals("")) {
				privateIP = session.getLocalAddress();
				publicIP = extraInfo.optString("publicIP");
				listener.onObtainPrivateIP(privateIP);
				listener.onObtainPublicIP(publicIP);
			}
			JSONObject runTest = new JSONObject();
			runTest.put("testType", testType);
			runTest.put("sessionId", extraInfo.getString("sessionId"));
			String resp = RestService.performHttpPostJson(context, "runTest", testServerUrl + "/runTest", runTest.toString(), testServerPort, TIMEOUT_MS, null);
			if (JsonCodec.parseJsonObjectAsRestResp(new JSONObject(resp)).getResult() == 1) {
				session.startTest(testClass);
				result = session.getTestResult();
			}
		} catch (Exception e) {
			listener.logException(beanName, e);
		} finally {
			if (session != null)
				closeTestSession(context, testServerUrl, testServerPort, session, extraInfo);
		}
		return result;
	}

	/**
	 * Asks the test server for a session and connects to it. Puts "sessionId" and "publicIP" (the
	 * client's address as the server sees it) into extraInfo, whose other keys (such as
	 * "alliasName") go to the server. Returns null on any failure.
	 */
	public static ClientTestSession createNewSession(Context context, String url, int port, JSONObject extraInfo) {
		try {
			String resp = RestService.performHttpPostJson(context, "createSession", url + "/createSession", extraInfo.toString(), port, TIMEOUT_MS, null);
			JSONObject json = new JSONObject(resp);
			if (JsonCodec.parseJsonObjectAsRestResp(json).getResult() != 1)
				return null;
			ClientTestSession session = new ClientTestSession(new URL(url).getHost(), json.getInt("tcpPort"), json.getInt("udpPort"), logService);
			session.open();
			extraInfo.put("sessionId", json.getString("sessionId"));
			extraInfo.put("publicIP", json.optString("clientIP"));
			return session;
		} catch (Exception e) {
			logService.logError(beanName, LogUtil.LogLevel.ERROR, "createNewSession", e.toString(), e);
			return null;
		}
	}

	/**
	 * Closes the session's connections and tells the server; failures are only logged.
	 */
	public static void closeTestSession(Context context, String url, int port, ClientTestSession session, JSONObject extraInfo) {
		session.close();
		try {
			JSONObject req = new JSONObject();
			req.put("sessionId", extraInfo.getString("sessionId"));
			RestService.performHttpPostJson(context, "closeSession", url + "/closeSession", req.toString(), port, TIMEOUT_MS, null);
		} catch (Exception e) {
			logService.logError(beanName, LogUtil.LogLevel.ERROR, "closeTestSession", e.toString(), e);
		}
	}

	/**
	 * Keeps the bandwidth results for the submit and passes the calls on to the screen.
	 */
	private class BandwidthRecorder implements com.u2.dataqualitytest.listener.DataQualityTestListener {
		private TestResult upResult = null;
		private TestResult downResult = null;

		@Override
		public void onBandwidthUpStart() {
			listener.onBandwidthUpStart();
		}

		@Override
		public void onBandwidthUpComplete(TestResult bandwidthUpResult) {
			upResult = bandwidthUpResult;
			listener.onBandwidthUpComplete(bandwidthUpResult);
		}

		@Override
		public void onBandwidthDownStart() {
			listener.onBandwidthDownStart();
		}

		@Override
		public void onBandwidthDownComplete(TestResult bandwidthDownResult) {
			downResult = bandwidthDownResult;
			listener.onBandwidthDownComplete(bandwidthDownResult);
		}
	}
}
