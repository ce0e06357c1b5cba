/*
 * Converts between org.json objects and the beans of the data quality REST calls, using each bean
 * field's name as its key. The parse methods use the strict getters, so a missing or mistyped key
 * throws JSONException. The one exception is the server location list, which is optional.
 * getJSONObject writes the same nine keys that parseAsTestResultBean reads, so a result can be
 * sent and read back.
 */
package com.u2.dataquality.rest;

import com.u2.data.quality.test.TestResult;
import com.u2.dataquality.bean.RestResp;
import com.u2.dataquality.bean.ScoreResultResp;
import com.u2.dataquality.bean.TestServerProfResp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON of the data quality REST calls; the keys are the bean field names.
 */
public class JsonCodec {

	public static RestResp parseJsonObjectAsRestResp(JSONObject jsonObject) throws JSONException {
		RestResp resp = new RestResp();
		// getInt throws when "result" is missing or not numeric; callers treat 1 as accepted and
		// any other value as refused.
		resp.setResult(jsonObject.getInt("result"));
		return resp;
	}

	public static TestResult parseAsTestResultBean(JSONObject jsonObject) throws JSONException {
		TestResult result = new TestResult();
		// All nine keys are required, so a server answer that omits even one of them fails the
		// whole parse.
		result.setTestType(jsonObject.getString("testType"));
		result.setIteration(jsonObject.getInt("iteration"));
		result.setPacketLost(jsonObject.getInt("packetLost"));
		result.setPacketOutOfOrder(jsonObject.getInt("packetOutOfOrder"));
		result.setResultVal(jsonObject.getDouble("resultVal"));
		result.setMin(jsonObject.getDouble("min"));
		result.setMax(jsonObject.getDouble("max"));
		result.setAvg(jsonObject.getDouble("avg"));
		result.setStdDeviation(jsonObject.getDouble("stdDeviation"));
		return result;
	}

	/**
	 * NaN and infinite values, which JSON cannot carry, are sent as 0.
	 */
	public static JSONObject getJSONObject(TestResult result) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("testType", result.getTestType());
		jsonObject.put("iteration", result.getIteration());
		jsonObject.put("packetLost", result.getPacketLost());
		jsonObject.put("packetOutOfOrder", result.getPacketOutOfOrder());
		// Without this, JSONObject.put rejects a non-finite double with JSONException. For
		// example, a NaN average from zero samples is sent as 0.
		jsonObject.put("resultVal", finite(result.getResultVal()));
		jsonObject.put("min", finite(result.getMin()));
		jsonObject.put("max", finite(result.getMax()));
		jsonObject.put("avg", finite(result.getAvg()));
		jsonObject.put("stdDeviation", finite(result.getStdDeviation()));
		return jsonObject;
	}

	public static TestServerProfResp parseAsTestServerProfResp(JSONObject jsonObject) throws JSONException {
		TestServerProfResp resp = new TestServerProfResp();
		resp.setDefaultQualityServerName(jsonObject.getString("defaultQualityServerName"));
		resp.setSecondQualityServerName(jsonObject.getString("secondQualityServerName"));
		resp.setDefaultLangCode(jsonObject.getString("defaultLangCode"));
		resp.setSecondLangCode(jsonObject.getString("secondLangCode"));
		// optJSONArray returns null when the key is missing or is not an array. The list is then
		// left unset instead of failing the parse, and callers must check for null.
		JSONArray locations = jsonObject.optJSONArray("serverLocationList");
		if (locations != null) {
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < locations.length(); i++)
				list.add(locations.getString(i));
			resp.setServerLocationList(list);
		}
		return resp;
	}

	public static ScoreResultResp parseAsScoreResultResp(JSONObject jsonObject) throws JSONException {
		ScoreResultResp resp = new ScoreResultResp();
		resp.setOverallScore(jsonObject.getInt("overallScore"));
		resp.setPacketLossScore(jsonObject.getInt("packetLossScore"));
		resp.setOutOfOrderScore(jsonObject.getInt("outOfOrderScore"));
		resp.setLatencyScore(jsonObject.getInt("latencyScore"));
		resp.setJitterScore(jsonObject.getInt("jitterScore"));
		resp.setJitterUpScore(jsonObject.getInt("jitterUpScore"));
		resp.setJitterDownScore(jsonObject.getInt("jitterDownScore"));
		resp.setBwScore(jsonObject.getInt("bwScore"));
		resp.setBwUpScore(jsonObject.getInt("bwUpScore"));
		resp.setBwDownScore(jsonObject.getInt("bwDownScore"));
		return resp;
	}

	private static double finite(double value) {
		// For example, Infinity and NaN both become 0, while 12.5 is returned unchanged.
		return Double.isNaN(value) || Double.isInfinite(value) ? 0 : value;
	}
}
