/*
 * Converts between the request and response objects of a VoIP client's REST calls and org.json
 * objects. Each overloaded getJSONObject copies one request's getters into a new JSONObject under
 * fixed key names, and each parseJsonObjectAs... method builds one response object from a received
 * JSONObject. Most parsers read required keys with get* calls and let a JSONException reach the
 * caller. The list parsers instead fall back to an empty array, and a few parsers swallow errors
 * entirely. All methods are static and keep no state of their own, so they can be called in any
 * order.
 */
package com.lanterio.service.rest;

import com.lanterio.service.rmi.ActivationReq;
import com.lanterio.service.rmi.ActivationResp;
import com.lanterio.service.rmi.AppCheckReq;
import com.lanterio.service.rmi.AppCheckResp;
import com.lanterio.service.rmi.AudioProfileReq;
import com.lanterio.service.rmi.AudioProfileResp;
import com.lanterio.service.rmi.CallMeReq;
import com.lanterio.service.rmi.CheckContactReq;
import com.lanterio.service.rmi.CheckContactResp;
import com.lanterio.service.rmi.ContactInfo;
import com.lanterio.service.rmi.GetCallForwardInfoResp;
import com.lanterio.service.rmi.GetFollowMeResp;
import com.lanterio.service.rmi.GetMessageResp;
import com.lanterio.service.rmi.GetShareMessageTemplateResp;
import com.lanterio.service.rmi.GetVMLanguageIDResp;
import com.lanterio.service.rmi.GetVMMCNListReq;
import com.lanterio.service.rmi.GetVMMCNListResp;
import com.lanterio.service.rmi.MessageInfoItem;
import com.lanterio.service.rmi.OperatorInfoReq;
import com.lanterio.service.rmi.OperatorInfoResp;
import com.lanterio.service.rmi.PostCallInfoReq;
import com.lanterio.service.rmi.PostRegisterCheckReq;
import com.lanterio.service.rmi.ProfileReq;
import com.lanterio.service.rmi.ProfileResp;
import com.lanterio.service.rmi.SubmitMessageReq;
import com.lanterio.service.rmi.SubmitMessageResp;
import com.lanterio.service.rmi.ToggleSecureSipReq;
import com.lanterio.service.rmi.UpdateCallForwardInfoReq;
import com.lanterio.service.rmi.UpdateFollowMeReq;
import com.lanterio.service.rmi.UpdateVMMCNListReq;
import com.lanterio.service.rmi.VMMCNitem;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds static conversion methods only. Every lookup uses a literal key string, so the keys must
 * match exactly what the server sends and expects.
 */
public class WaviRmiJsonCodec {
	
	//OperatorInfo Service
	public static JSONObject getJSONObject(OperatorInfoReq req) {
		// JSONObject.put declares a checked JSONException. The catch absorbs it so the method
		// declares no exception and always returns an object.
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("deviceType", req.getDeviceType());
			jsonObject.put("model", req.getModel());
			jsonObject.put("osVersion", req.getOsVersion());
			jsonObject.put("simInfo", req.getSimInfo());
			jsonObject.put("appVersion", req.getAppVersion());
		} catch (JSONException e) { 
			/*never happen*/
		}
		
		return jsonObject;
	}
	
	//OperatorInfo Service
	public static OperatorInfoResp parseJsonObjectAsOperatorInfoResp(JSONObject jsonObject)
		throws JSONException 
	{
		// Every key here is required: getString and getInt throw JSONException when a key is
		// absent. The exception propagates to the caller instead of yielding a partly filled
		// response.
		OperatorInfoResp resp = new OperatorInfoResp();
		resp.setOperatorType(jsonObject.getString("operatorType"));
		resp.setProvType(jsonObject.getString("provType"));
		resp.setLatestAppVersion(jsonObject.getString("latestAppVersion"));
		resp.setFeatureMaskList(jsonObject.getInt("featureMaskList"));
		resp.setDefaultCountryCode(jsonObject.getString("defaultCountryCode"));
		resp.setDefaultLangCode(jsonObject.getString("defaultLangCode"));
		resp.setSecondLangCode(jsonObject.getString("secondLangCode"));
		resp.setDebuglogFtpAddress(jsonObject.getString("debuglogFtpAddress"));
		return resp;
	}
	
	//Activate Service
	public static JSONObject getJSONObject(ActivationReq req) {
		// Sends the operator-info device fields plus identity, network-state and push-token
		// fields. The two network flags go in as JSON booleans under bWifiStatus and b3GStatus.
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("username", req.getUsername());
			jsonObject.put("regMsisdn", req.getRegMsisdn());
			jsonObject.put("deviceType", req.getDeviceType());
			jsonObject.put("model", req.getModel());
			jsonObject.put("osVersion", req.getOsVersion());
			jsonObject.put("deviceId", req.getDeviceId());
			jsonObject.put("simInfo", req.getSimInfo());
			jsonObject.put("deviceLang", req.getDeviceLang());
			jsonObject.put("bWifiStatus", req.isbWifiStatus());
			jsonObject.put("b3GStatus", req.isB3GStatus());
			jsonObject.put("appVersion", req.getAppVersion());
			jsonObject.put("notificationToken", req.getNotificationToken());
			jsonObject.put("countryCode", req.getCountryCode());
			jsonObject.put("activationIccid", req.getActivationIccid());
		} catch (JSONException e) { 
			/*never happen*/
		}
		
		return jsonObject;
	}
	
	//Activate Profile Service
	public static JSONObject getJSONObject(ProfileReq req) {
		// Carries only identity, device and token fields together with activationCode.
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("username", req.getUsername());
			jsonObject.put("regMsisdn", req.getRegMsisdn());
			jsonObject.put("deviceId", req.getDeviceId());
			jsonObject.put("simInfo", req.getSimInfo());
			jsonObject.put("activationCode", req.getActivationCode());
			jsonObject.put("notificationToken", req.getNotificationToken());
		} catch (JSONException e) { 
			/*never happen*/
		}
		
		return jsonObject;
	}
	
	//Activate Secure Sip Toggle Service
	public static JSONObject getJSONObject(ToggleSecureSipReq req) {
		// sSipStatus is written as a JSON boolean taken from issSipStatus.
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("username", req.getUsername());
			jsonObject.put("regMsisdn", req.getRegMsisdn());
			jsonObject.put("simInfo", req.getSimInfo());
			jsonObject.put("operatorId", req.getOperatorId());
			jsonObject.put("sSipStatus", req.issSipStatus());
			
		} catch (JSONException e) { 
			/*never happen*/
		}
		
		return jsonObject;
	}
	
	//Activate Profile Service
	public static ProfileResp parseJsonObjectAsProfileResp(JSONObject jsonObject)
		throws JSONException
	{
		// The required keys are read first. Any missing one aborts with JSONException before the
		// optional transport keys are checked.
		ProfileResp resp = new ProfileResp();
		
		resp.setDefaultSipServer1(jsonObject.getString("defaultSipServer1"));
		resp.setDefaultSipServer2(jsonObject.getString("defaultSipServer2"));
		resp.setDefaultSipPort(jsonObject.getInt("defaultSipPort"));
		resp.setLocalSipPort(jsonObject.getInt("localSipPort"));
		resp.setDefaultApiServer1(jsonObject.getString("defaultApiServer1"));
		resp.setDefaultApiServer2(jsonObject.getString("defaultApiServer2"));
		resp.setDefaultApiPort(jsonObject.getInt("defaultApiPort"));
		resp.setSipUsername(jsonObject.getString("sipUsername"));
		resp.setSipPassword(jsonObject.getString("sipPassword"));
		resp.setFeatureClass(jsonObject.getInt("featureClass"));  
		resp.setCfAllowedCountryCodeList(jsonObject.getString("cfAllowedCountryCodeList"));
		resp.setAccessToken(jsonObject.getString("accessToken"));
		resp.setSipTransport(jsonObject.getString("sipTransport"));
		resp.setNormalSipTransport(jsonObject.getString("normalSipTransport"));
		// secureSipTransport is optional: without it the field keeps ProfileResp's empty default.
		if(jsonObject.has("secureSipTransport"))
			resp.setSecureSipTransport(jsonObject.getString("secureSipTransport"));
		
		// Like secureSipTransport, tunnelSipTransport is guarded by has(), so a reply lacking it
		// still parses.
		if(jsonObject.has("tunnelSipTransport"))
			resp.setTunnelSipTransport(jsonObject.getString("tunnelSipTransport"));
		
		return resp;
	}
	
	//Activate Service
	public static ActivationResp parseJsonObjectAsActivationResp(JSONObject jsonObject)
		throws JSONException
	{
		// Fills an ActivationResp from keys read in order. The first missing key throws
		// JSONException and no response is returned.
		ActivationResp resp = new ActivationResp();
		
		resp.setAccessToken(jsonObject.getString("accessToken"));
		resp.setAccountId(jsonObject.getString("accountId"));
		// smsVerificationFlag is read with getBoolean rather than as a string.
		resp.setSmsVerificationFlag(jsonObject.getBoolean("smsVerificationFlag"));
		resp.setDefaultSipServer1(jsonObject.getString("defaultSipServer1"));
		resp.setDefaultSipServer2(jsonObject.getString("defaultSipServer2"));
		resp.setDefaultSipPort(jsonObject.getInt("defaultSipPort"));
		resp.setLocalSipPort(jsonObject.getInt("localSipPort")); 
		resp.setDefaultApiServer1(jsonObject.getString("defaultApiServer1"));
		resp.setDefaultApiServer2(jsonObject.getString("defaultApiServer2"));
		resp.setDefaultApiPort(jsonObject.getInt("defaultApiPort"));
		resp.setSipUsername(jsonObject.getString("sipUsername"));
		resp.setSipPassword(jsonObject.getString("sipPassword"));
		resp.setFeatureClass(jsonObject.getInt("featureClass"));  
		resp.setCfAllowedCountryCodeList(jsonObject.getString("cfAllowedCountryCodeList"));
		
		resp.setSipTransport(jsonObject.getString("sipTransport"));
		resp.setNormalSipTransport(jsonObject.getString("normalSipTransport"));
		// Required here: getString throws if secureSipTransport or tunnelSipTransport is missing.
		// parseJsonObjectAsProfileResp and parseJsonObjectAsAppCheckResp instead skip these keys
		// when they are absent.
		resp.setSecureSipTransport(jsonObject.getString("secureSipTransport"));
		resp.setTunnelSipTransport(jsonObject.getString("tunnelSipTransport"));
		
		return resp;
	}
	
	//AppCheck
	public static JSONObject getJSONObject(AppCheckReq req) {
		// Sends the same device fields as activation, without the network flags, country code and
		// ICCID.
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("username", req.getUsername());
			jsonObject.put("regMsisdn", req.getRegMsisdn());
			jsonObject.put("deviceType", req.getDeviceType());
			jsonObject.put("model", req.getModel());
			jsonObject.put("osVersion", req.getOsVersion());
			jsonObject.put("deviceId", req.getDeviceId());
			jsonObject.put("simInfo", req.getSimInfo());
			jsonObject.put("appVersion", req.getAppVersion());
			jsonObject.put("deviceLang", req.getDeviceLang());
			jsonObject.put("notificationToken", req.getNotificationToken());
			
		} catch (JSONException e) { 
			/*never happen*/
		}
		
		return jsonObject;
	}
	
	//AppCheck
	public static AppCheckResp parseJsonObjectAsAppCheckResp(JSONObject jsonObject)
		throws JSONException 
	{
		// Combines operator fields with server endpoints. Everything up to normalSipTransport is
		// required; the last two transports are optional.
		AppCheckResp resp = new AppCheckResp();
		
		resp.setOperatorType(jsonObject.getString("operatorType"));
		resp.setProvType(jsonObject.getString("provType"));
		resp.setLatestAppVersion(jsonObject.getString("latestAppVersion"));
		resp.setDefaultSipServer1(jsonObject.getString("defaultSipServer1"));
		resp.setDefaultSipServer2(jsonObject.getString("defaultSipServer2"));
		resp.setDefaultSipPort(jsonObject.getInt("defaultSipPort"));
		resp.setLocalSipPort(jsonObject.getInt("localSipPort"));
		resp.setDefaultApiServer1(jsonObject.getString("defaultApiServer1"));
		resp.setDefaultApiServer2(jsonObject.getString("defaultApiServer2"));
		resp.setDefaultApiPort(jsonObject.getInt("defaultApiPort"));
		resp.setFeatureMaskList(jsonObject.getInt("featureMaskList"));
		resp.setDefaultCountryCode(jsonObject.getString("defaultCountryCode"));
		resp.setDebugFlag(jsonObject.getString("debugFlag"));
		resp.setFeatureClass(jsonObject.getInt("featureClass"));
		resp.setCfAllowedCountryCodeList(jsonObject.getString("cfAllowedCountryCodeList"));
		
		resp.setSipTransport(jsonObject.getString("sipTransport"));
		resp.setNormalSipTransport(jsonObject.getString("normalSipTransport"));
		
		// The has() check keeps a reply without secureSipTransport valid; in that case the setter
		// is not called at all.
		if(jsonObject.has("secureSipTransport"))
			resp.setSecureSipTransport(jsonObject.getString("secureSipTransport"));
		
		if(jsonObject.has("tunnelSipTransport"))
			resp.setTunnelSipTransport(jsonObject.getString("tunnelSipTransport"));
		
		return resp;
	}
	
	//PostRegisterCheck
	public static JSONObject getJSONObject(PostRegisterCheckReq req) {
		// Only identity and the Wi-Fi and 3G booleans are sent.
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("username", req.getUsername());
			jsonObject.put("regMsisdn", req.getRegMsisdn());
			jsonObject.put("bWifiStatus", req.isbWifiStatus());
			jsonObject.put("b3GStatus", req.isB3GStatus());
			
		} catch (JSONException e) { 
			/*never happen*/
		}
		
		return jsonObject;
	}
	
	//Rest Error Exception
	public static String parseJsonObjectAsRestErrorException(String jsonString)
	{
		// Takes the raw error body as text and returns a message in the device language where
		// possible. message starts as "Error", but each branch of the try overwrites it and the
		// catch sets it to null.
		String langCodeCurrent, langCodePrimary, langCodeSecondary, message = "Error";
		
		try {
			// The parse sits inside the try, so a malformed body, or a missing one of the four
			// keys, ends in a null return rather than an exception.
			JSONObject json = new JSONObject(jsonString);
			
			langCodePrimary = json.getString("defaultLangCode");
			langCodeSecondary = json.getString("secondLangCode");
			String messagePrimary = json.getString("defaultLang");
			String messageSecondary = json.getString("secondLang");
			
			//Get device language
			langCodeCurrent = Locale.getDefault().getLanguage().toUpperCase(Locale.getDefault());

			// Locale.getLanguage gives a lowercase code such as "en", which the line above
			// uppercases to "EN". Because startsWith is used, a defaultLangCode of "EN_US" also
			// matches. Example: device "en", defaultLangCode "EN" and defaultLang "" return "EN
			// message".
			if(langCodePrimary.startsWith(langCodeCurrent))
			{
				if(!messagePrimary.equals(""))
					message = messagePrimary;
				else
					message =  langCodePrimary + " message";
			}
			else
			{
				// Any device language other than the primary one falls to the secondary text, even
				// when it does not match secondLangCode either. An empty secondary text yields,
				// for secondLangCode "ZH", the string "ZH message".
				if(!messageSecondary.equals(""))
					message = messageSecondary;
				else
					message = langCodeSecondary + " message";
			}
			
		} catch (JSONException je) {
			// null signals an unparseable error body, so callers must check for it.
			message = null;
		}
			
		return message;
	}
	
	public static GetCallForwardInfoResp parseJsonObjectAsCallForwardInfo(JSONObject jsonObject)
			throws JSONException
	{
		// Both values are read as strings, and a missing key throws JSONException to the caller.
		GetCallForwardInfoResp resp = new GetCallForwardInfoResp();
		
		resp.setCallForwardFlag(jsonObject.getString("callForwardFlag"));
		resp.setCallForwardNum(jsonObject.getString("callForwardNum"));
			
		return resp;
	}
	
	public static JSONObject getJSONObject(UpdateCallForwardInfoReq req) 
	{
		// The call-forward update sends only the flag and the number, with no identity fields.
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("callForwardFlag", req.getCallForwardFlag());
			jsonObject.put("callForwardNum", req.getCallForwardNum());
		} catch (JSONException e) { 
			/*never happen*/
		}
		
		return jsonObject;
	}
	
	public static JSONObject getJSONObject(AudioProfileReq req) {
		// hasAec is sent as a JSON boolean alongside the device type, model and OS version.
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("hasAec", req.isHasAec());
			jsonObject.put("deviceType", req.getDeviceType());
			jsonObject.put("model", req.getModel());
			jsonObject.put("osVersion", req.getOsVersion());
		} catch (JSONException e) { 
			/*never happen*/
		}
		
		return jsonObject;
	}
	
	public static AudioProfileResp parseJsonObjectAsAudioProfileReq(JSONObject jsonObject)
			throws JSONException
	{
		// All twelve values are required. The JSON key echoCancellationInitStat maps to
		// setEchoCancelInitStatus, so a rename on either side must keep that pairing.
		AudioProfileResp resp = new AudioProfileResp();
		
		resp.setAudioSource(jsonObject.getInt("audioSource"));
		resp.setMicGainDefault(jsonObject.getInt("micGainDefault"));
		resp.setMicGainUnit(jsonObject.getInt("micGainUnit"));
		resp.setPlaybackGainDefault(jsonObject.getInt("playbackGainDefault"));
		resp.setPlaybackGainUnit(jsonObject.getInt("playbackGainUnit"));
		resp.setEchoCancelInitStatus(jsonObject.getInt("echoCancellationInitStat"));
		resp.setEcDelay(jsonObject.getInt("ecDelay"));
		resp.setEcTailLen(jsonObject.getInt("ecTailLen"));
		resp.setEcholimiter(jsonObject.getInt("echolimiter"));
		resp.setElForce(jsonObject.getInt("elForce"));
		resp.setElSustain(jsonObject.getInt("elSustain"));
		// getDouble followed by a float cast narrows the value. For example, 0.1 becomes the
		// nearest float, 0.100000001..., so very precise thresholds lose digits.
		resp.setElThres((float)jsonObject.getDouble("elThres"));
		
		return resp;
	}
	
	public static JSONObject getJSONObject(PostCallInfoReq req) {
		// Sends call-quality figures. The value from getRTDelay goes under the lowercase key
		// rtDelay, and numbers go in as whatever types the getters return.
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("username", req.getUsername());
			jsonObject.put("callSignallingId", req.getCallSignallingId());
			jsonObject.put("mediaType", req.getMediaType());
			jsonObject.put("senderLostRate", req.getSenderLostRate());
			jsonObject.put("receiverLostRate", req.getReceiverLostRate());
			jsonObject.put("senderIAJitter", req.getSenderIAJitter());
			jsonObject.put("receiverIAJitter", req.getReceiverIAJitter());
			jsonObject.put("rtDelay", req.getRTDelay());
			jsonObject.put("accumLatePackets", req.getAccumLatePackets());
			jsonObject.put("callScore", req.getCallScore());
			
		} catch (JSONException e) { 
			/*never happen*/
		}
		
		return jsonObject;
	}
	
	//Miss Call and Voice Mail
	public static JSONObject getJSONObject(GetVMMCNListReq req) {
		// No field is checked before sending, so any limit or prevMsgId value passes through
		// unchanged.
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("username", req.getUsername());
			jsonObject.put("msgMode", req.getMsgMode());
			jsonObject.put("prevMsgId", req.getPrevMsgId());
			jsonObject.put("autoCheckedFlag", req.isAutoCheckedFlag());
			jsonObject.put("limit", req.getLimit());
		} catch (JSONException e) { 
			/*never happen*/
		}
		
		return jsonObject;
	}
	
	//Miss Call and Voice Mail
	public static GetVMMCNListResp parseJsonObjectAsGetVMMCNListResp(JSONObject jsonObject)
		throws JSONException
	{
		// hasMore and lastMsgId are read outside the inner try, so a reply missing either one
		// throws to the caller. Only problems with msgList are absorbed below.
		GetVMMCNListResp resp = new GetVMMCNListResp();
		resp.setHasMore(jsonObject.getBoolean("hasMore"));
		resp.setLastMsgId(jsonObject.getString("lastMsgId"));
		
		try {
			// When msgList is absent, the reply is still valid and the else branch stores an empty
			// array.
			if (jsonObject.has("msgList")) {
				JSONArray jsonMessageVoicemailArray = jsonObject.getJSONArray("msgList");
				// The array is sized from the JSON length and filled index by index, so after the
				// loop each slot holds a new VMMCNitem.
				VMMCNitem[] messageList = new VMMCNitem[jsonMessageVoicemailArray.length()];
				
				JSONObject jsonMessageVoicemail;
				for(int i = 0 ; i < jsonMessageVoicemailArray.length() ; i++)
				{
					jsonMessageVoicemail = jsonMessageVoicemailArray.getJSONObject(i);
					
					messageList[i] = new VMMCNitem();
					messageList[i].setMsgType(jsonMessageVoicemail.getString("msgType"));
					messageList[i].setMsgId(jsonMessageVoicemail.getString("msgId"));
					messageList[i].setCallingPartyNum(jsonMessageVoicemail.getString("callingPartyNum"));
					messageList[i].setCalledPartyNum(jsonMessageVoicemail.getString("calledPartyNum"));
					messageList[i].setMsgUTCTimestamp(jsonMessageVoicemail.getLong("msgUTCTimestamp"));
					
					//handle voiceMailDuration and voiceMailUrl
					if (jsonMessageVoicemail.has("voiceMailDuration") &&
						jsonMessageVoicemail.has("voiceMailUrl")) {
						String vmUrl = jsonMessageVoicemail.getString("voiceMailUrl");
						if (vmUrl != null  && !vmUrl.equals("")) {
							messageList[i].setVoiceMailUrl(vmUrl);
							// voiceMailDuration is read only after the URL check. If it is not an
							// int, the JSONException is caught below and the whole list is
							// replaced, not just this item.
							messageList[i].setVoiceMailDuration(jsonMessageVoicemail.getInt("voiceMailDuration"));
						}
					}
				}
				resp.setMsgList(messageList);
			}
			else
			{
				VMMCNitem[] messageList = new VMMCNitem[0];
				resp.setMsgList(messageList);
			}
		} catch (JSONException e) {
			// A failure in any item discards every item parsed so far. On each return path msgList
			// is set to a non-null array.
			VMMCNitem[] messageList = new VMMCNitem[0];
			resp.setMsgList(messageList);
		}
		
		return resp;
	}
	
	public static JSONObject getJSONObject(UpdateVMMCNListReq req) 
	{
		JSONObject jsonObject = new JSONObject();
		
		try {
			// missCallList is written even when the array is empty. getMissCallList must return a
			// non-null array, or the for-each throws NullPointerException.
			JSONArray missCallArray = new JSONArray();
			String[] missCalls = req.getMissCallList();
			for (String missCall : missCalls) {
				missCallArray.put(missCall);
			}
			jsonObject.put("missCallList", missCallArray);
			
			JSONArray voiceMailArray = new JSONArray();
			String[] voiceMails = req.getVoiceMailList();
			for (String voiceMail : voiceMails) {
				// Each voice-mail entry is sent with the suffix "|R"; for example, "812" becomes
				// "812|R".
				voiceMailArray.put(voiceMail + "|" + "R" ); 
			}
			
			// Unlike missCallList, voiceMailList is left out entirely when there are no entries.
			if(voiceMailArray.length() > 0)
			{
				jsonObject.put("voiceMailList", voiceMailArray);
			}
		}catch (JSONException e) { 
			/*never happen*/
		}
		
		return jsonObject;
	}
	
	public static JSONObject getJSONObject(CallMeReq req) {
		// Sends the same fields as the activation request, without the token, country code or
		// ICCID.
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("username", req.getUsername());
			jsonObject.put("regMsisdn", req.getRegMsisdn());
			jsonObject.put("deviceType", req.getDeviceType());
			jsonObject.put("model", req.getModel());
			jsonObject.put("osVersion", req.getOsVersion());
			jsonObject.put("deviceId", req.getDeviceId());
			jsonObject.put("simInfo", req.getSimInfo());
			jsonObject.put("deviceLang", req.getDeviceLang());
			jsonObject.put("bWifiStatus", req.isbWifiStatus());
			jsonObject.put("b3GStatus", req.isB3GStatus());
			jsonObject.put("appVersion", req.getAppVersion());
		} catch (JSONException e) { 
			/*never happen*/
		}
		
		return jsonObject;
	}
	//Get Language ID
	public static GetVMLanguageIDResp parseJsonObjectAsGetVMLanguageIDResp(JSONObject jsonObject) 
	{

			// Any JSONException, including a missing vmLangId, is swallowed. The method never
			// throws and returns a response with vmLangId left unset.
			GetVMLanguageIDResp resp = new GetVMLanguageIDResp();
		try
		{
			resp.setVmLangId(jsonObject.getString("vmLangId"));
			
		} catch (JSONException je) 
		{
		}   
			
			return resp;		
	}
	//Message
	public static GetMessageResp parseJsonObjectAsGetMessageResp(JSONObject jsonObject)
		throws JSONException
	{
		// Follows the same shape as the missed-call parser: hasMore and lastMsgId are required and
		// propagate errors, while problems with msgList yield an empty array.
		GetMessageResp resp = new GetMessageResp();
		resp.setHasMore(jsonObject.getBoolean("hasMore"));
		resp.setLastMsgId(jsonObject.getString("lastMsgId"));
		
		try {
			if (jsonObject.has("msgList")) {
				JSONArray jsonMessageVoicemailArray = jsonObject.getJSONArray("msgList");
				MessageInfoItem[] messageList = new MessageInfoItem[jsonMessageVoicemailArray.length()];
				
				JSONObject jsonMessageVoicemail;
				for(int i = 0 ; i < jsonMessageVoicemailArray.length() ; i++)
				{
					jsonMessageVoicemail = jsonMessageVoicemailArray.getJSONObject(i);
					
					messageList[i] = new MessageInfoItem();
					messageList[i].setId(jsonMessageVoicemail.getString("id"));
					messageList[i].setMsgType(jsonMessageVoicemail.getString("msgType"));
					messageList[i].setSrcMsisdn(jsonMessageVoicemail.getString("srcMsisdn"));
					messageList[i].setDestMsisdn(jsonMessageVoicemail.getString("destMsisdn"));
					messageList[i].setMsgContent(jsonMessageVoicemail.getString("msgContent"));
					// msgDateTime is read as a long. An item missing any required key empties the
					// entire list through the catch below.
					messageList[i].setMsgDateTime(jsonMessageVoicemail.getLong("msgDateTime"));
				}
				resp.setMsgList(messageList);
			}
			else
			{
				MessageInfoItem[] messageList = new MessageInfoItem[0];
				resp.setMsgList(messageList);
			}
		} catch (JSONException e) {
			MessageInfoItem[] messageList = new MessageInfoItem[0];
			resp.setMsgList(messageList);
		}
		
		return resp;
	}
	
	public static JSONObject getJSONObject(SubmitMessageReq req) {
		// Only the message text and the destination number are sent.
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("msgContent", req.getMsgContent());
			jsonObject.put("destNum", req.getDestNum());
		} catch (JSONException e) { 
			/*never happen*/
		}
		
		return jsonObject;
	}
	
	public static SubmitMessageResp parseJsonObjectAsSubmitMessageResp(JSONObject jsonObject) 
	{

		// A missing msgId leaves the field unset instead of throwing.
		SubmitMessageResp resp = new SubmitMessageResp();
		try 
		{
			resp.setMsgId(jsonObject.getString("msgId"));
			
		} catch (JSONException je) {
		}   
		
		return resp;		
	}
	//fetch Members
	public static JSONObject getJSONObject(CheckContactReq req) 
	{
		// A null request yields an empty object with no contactInfoList key.
		JSONObject contactNoList = new JSONObject();
		
			
			if( req != null )
			{
					JSONArray jerr = new JSONArray();
					try{
						// Each contact becomes an object with contactNum and id. The array is
						// attached only after the loop, so if a put fails partway the key is
						// absent rather than half filled.
						for(ContactInfo contactInfo:req.getContactInfoList())
						{	JSONObject singleString = new JSONObject();
							singleString.put("contactNum",contactInfo.getContactNum());
							singleString.put("id",contactInfo.getId());
							jerr.put(singleString);
						}
						contactNoList.put("contactInfoList",jerr);
					}
					catch (JSONException e)
					{
					}
			}
     return contactNoList;
		
	}
	
	 public static CheckContactResp parseJsonObjectAsCheckContactResp(JSONObject jsonObject)
	 {
		 	// Reads the keys isMember and isOnline with getBoolean and passes them to setMember
		 	// and setOnline; id is read as a long.
		 	CheckContactResp resp = new CheckContactResp();
			try 
			{
				if (jsonObject.has("contactInfoList")) {
					JSONArray jsonContactInfoArray = jsonObject.getJSONArray("contactInfoList");
					ContactInfo[] contactInfoList = new ContactInfo[jsonContactInfoArray.length()];
					
					JSONObject jsonMessageVoicemail;
					for(int i = 0 ; i < jsonContactInfoArray.length() ; i++)
					{
						jsonMessageVoicemail = jsonContactInfoArray.getJSONObject(i);
						
						contactInfoList[i] = new ContactInfo();
						contactInfoList[i].setId(jsonMessageVoicemail.getLong("id"));
						contactInfoList[i].setContactNum(jsonMessageVoicemail.getString("contactNum"));
						contactInfoList[i].setMember(jsonMessageVoicemail.getBoolean("isMember"));
						contactInfoList[i].setTranslatedContactNum(jsonMessageVoicemail.getString("translatedContactNum"));
						contactInfoList[i].setOnline(jsonMessageVoicemail.getBoolean("isOnline"));
					}
					resp.setContactInfoList(contactInfoList);
				}
				else
				{
					ContactInfo[] contactInfoList = new ContactInfo[0];
					resp.setContactInfoList(contactInfoList);
				}
			} catch (JSONException e) { 
				// A missing list and a malformed item both end in an empty array, so callers
				// cannot tell them apart by the result.
				ContactInfo[] contactInfoList = new ContactInfo[0];
				resp.setContactInfoList(contactInfoList);
			}
			
			return resp;		    
	    }
	 
	//Share Message 
	public static GetShareMessageTemplateResp parseJsonObjectAsGetShareMessageTemplateResp(JSONObject jsonObject)
	{	
	 	// Templates are plain strings kept in their array order. A missing key or an unreadable
	 	// element gives an empty array, never null, and the method throws no JSONException.
	 	GetShareMessageTemplateResp resp = new GetShareMessageTemplateResp();
	 	
	 	
        		try{
        			if (jsonObject.has("shareMessageTemplateList")) {
        				JSONArray jsonShareMessageArray = jsonObject.getJSONArray("shareMessageTemplateList");
        				String[] shareMessageList = new String[jsonShareMessageArray.length()];
        				
        				for(int i = 0 ; i < jsonShareMessageArray.length() ; i++)
        				{
        					shareMessageList[i] = jsonShareMessageArray.getString(i);
        				}
        					resp.setShareMessageTemplateList(shareMessageList);
        			}
        	        
        			else
					{
				     	String[] shareMessageList = new String[0];
				     	resp.setShareMessageTemplateList(shareMessageList); 
					}
        		}
        	        
        	        catch (JSONException je) 
        	        {
        	        	
        	        	 String[] shareMessageList = new String[0];
        				 resp.setShareMessageTemplateList(shareMessageList);
        	        }
        		
	 	            
			
			return resp;		
		
	}

	//Follow Me
	public static GetFollowMeResp parseJsonObjectAsGetFollowMeResp(JSONObject jsonObject) 
			throws JSONException
	{
		
		// Both follow-me flags are required strings, and a missing key throws JSONException to the
		// caller.
		GetFollowMeResp resp = new GetFollowMeResp();
		
		resp.setFollowMeSmsFlag(jsonObject.getString("followMeSmsFlag"));
		resp.setFollowMeVoiceFlag(jsonObject.getString("followMeVoiceFlag"));
			 
		return resp;
	}
	
	public static JSONObject getJSONObject(UpdateFollowMeReq req) 
	{
		// Uses the same two keys the follow-me parser reads, so values read there can be sent back
		// unchanged.
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("followMeSmsFlag", req.getFollowMeSmsFlag());
			jsonObject.put("followMeVoiceFlag", req.getFollowMeVoiceFlag());
			
		} catch (JSONException e) { 
			/*never happen*/
		}
		
		return jsonObject;
	}
}
