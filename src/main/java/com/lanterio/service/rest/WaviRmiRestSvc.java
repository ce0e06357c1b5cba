/*
 * Wraps HTTP calls to three kinds of back end behind one object: account and operator calls go to
 * a fixed API server, per-user feature calls go to the configurable endPoint, and chat-room
 * management calls go to a fixed room server. Each invoke method fills placeholders in a path
 * template from its request, joins base, path and the api key query string, and hands the URL to
 * RestService. Most calls also send a JSON body built by WaviRmiJsonCodec, and most replies are
 * turned into response objects by the same codec. The port and timeout chosen at construction
 * travel with every call, and some calls also carry an auth token. invokeGetRoom additionally
 * parses XML through getDomElement and copies the room's membership into the group content
 * provider and the default shared preferences.
 */
package com.lanterio.service.rest;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanterio.im.data.GroupProvider;
import com.lanterio.im.data.XmppRoomObject;
import com.lanterio.im.util.IMUtility;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.rmi.ActivationReq;
import com.lanterio.service.rmi.AppCheckReq;
import com.lanterio.service.rmi.AppCheckResp;
import com.lanterio.service.rmi.AudioProfileReq;
import com.lanterio.service.rmi.AudioProfileResp;
import com.lanterio.service.rmi.CallMeReq;
import com.lanterio.service.rmi.CheckContactReq;
import com.lanterio.service.rmi.CheckContactResp;
import com.lanterio.service.rmi.GetCallForwardInfoResp;
import com.lanterio.service.rmi.GetFollowMeReq;
import com.lanterio.service.rmi.GetFollowMeResp;
import com.lanterio.service.rmi.GetMessageReq;
import com.lanterio.service.rmi.GetMessageResp;
import com.lanterio.service.rmi.GetShareMessageTemplateReq;
import com.lanterio.service.rmi.GetShareMessageTemplateResp;
import com.lanterio.service.rmi.GetVMLanguageIDReq;
import com.lanterio.service.rmi.GetVMLanguageIDResp;
import com.lanterio.service.rmi.GetVMMCNListReq;
import com.lanterio.service.rmi.GetVMMCNListResp;
import com.lanterio.service.rmi.OperatorInfoReq;
import com.lanterio.service.rmi.OperatorInfoResp;
import com.lanterio.service.rmi.ProfileReq;
import com.lanterio.service.rmi.ProfileResp;
import com.lanterio.service.rmi.SubmitMessageReq;
import com.lanterio.service.rmi.SubmitMessageResp;
import com.lanterio.service.rmi.ToggleSecureSipReq;
import com.lanterio.service.rmi.UpdateCallForwardInfoReq;
import com.lanterio.service.rmi.UpdateFollowMeReq;
import com.lanterio.service.rmi.UpdateVMLanguageIDReq;
import com.lanterio.service.rmi.UpdateVMMCNListReq;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WaviRmiRestSvc {

	/**
	 * Base URL for the per-user feature calls; setEndPoint replaces it, but the calls to the fixed
	 * API and room servers never read it.
	 */
	private String endPoint;
	/**
	 * Timeout in milliseconds, passed unchanged to each RestService call.
	 */
	private int timeOutMiliSeconds;
	/**
	 * Port parsed from endPoint once in the constructor and passed to every RestService call,
	 * including those aimed at the fixed API and room servers.
	 */
	private int port = 0;
	/**
	 * Query string appended after every templated path; because it already begins with "?",
	 * further parameters such as the paging values in invokeGetMessageReq must be joined with "&".
	 */
	private final static String apiKey = "?api_key=YOUR_API_KEY"; 
	/**
	 * Base for the chat-room REST calls, concatenated directly with paths that start with "/".
	 */
	private final static String roomServer = "https://im-server.example:54290";


	public WaviRmiRestSvc (String endPoint, int timeOutMiliSeconds) {
		this.endPoint = endPoint;
		this.timeOutMiliSeconds = timeOutMiliSeconds;
		try {
			this.port = new URL( endPoint ).getPort();
		} catch (MalformedURLException e) {
		}
	}


	public void setEndPoint(String endPoint) {
		// Only the base URL changes here; port keeps the value parsed from the endpoint given to
		// the constructor.
		this.endPoint = endPoint;
	}

	// Builds the fixed API server base URL used by the operator, activation and profile calls
	private static String getApiServer() {
		// Both placeholders are replaced with fixed values, so the result is identical on every
		// call, uses port 443 and does not depend on endPoint.
		return "https://{API_SERVER_IP}:{API_SERVER_PORT}".replace("{API_SERVER_IP}", "api-server.example")
				.replace("{API_SERVER_PORT}", String.valueOf(443));
	}

	/**
	 * Posts the serialized request to the fixed API server without an auth token and parses the
	 * JSON reply; a reply that is not a JSON object makes the JSONObject constructor throw.
	 */
	public OperatorInfoResp invokeOperatorInfoReq(Context context, OperatorInfoReq req)
	throws Exception
	{
		String operatorInfoRestUri = "/app-api/OperatorInfo/{operatorID}";
		operatorInfoRestUri = operatorInfoRestUri.replace("{serviceName}", req.getServiceName());
		// With operatorId "42" the path becomes "/app-api/OperatorInfo/42" before the base and key
		// are added.
		operatorInfoRestUri = operatorInfoRestUri.replace("{operatorID}", req.getOperatorId());

		// Base, then path, then key, so the key query string always ends the URL.
		String fullUrl = getApiServer()+operatorInfoRestUri+apiKey;
		
		String strJson = RestService.performHttpPostJson(context,"OperatorInfo", fullUrl, WaviRmiJsonCodec.getJSONObject(req).toString(), port, timeOutMiliSeconds, null);
		return WaviRmiJsonCodec.parseJsonObjectAsOperatorInfoResp(new JSONObject(strJson));
	}


	/**
	 * Unlike the other calls on the API server, this returns the raw reply text unparsed, leaving
	 * interpretation to the caller; no auth token is sent.
	 */
	public String invokeActivationReq(Context context, ActivationReq req) throws Exception
	{
		String activationRestUrl = "/app-api/Activation/{operatorID}";
		activationRestUrl = activationRestUrl.replace("{serviceName}", req.getServiceName());
		activationRestUrl = activationRestUrl.replace("{operatorID}", req.getOperatorId());
		
		String apiServer = getApiServer();
		Log.e("direct", "activation req:"+req);
		String fullUrl = apiServer+activationRestUrl+apiKey;
		String strJson = RestService.performHttpPostJson(context,"Activation", fullUrl, WaviRmiJsonCodec.getJSONObject(req).toString(), port, timeOutMiliSeconds, null);
		return strJson;
	}


	public ProfileResp invokeProfileReq(Context context, ProfileReq req)
	throws Exception
	{
		String profileRestUri = "/app-api/Profile/{operatorID}";
		profileRestUri = profileRestUri.replace("{serviceName}", req.getServiceName());
		profileRestUri = profileRestUri.replace("{operatorID}", req.getOperatorId());

		String fullUrl = getApiServer()+profileRestUri+apiKey;
		
		String strJson = RestService.performHttpPostJson(context,"Profile", fullUrl, WaviRmiJsonCodec.getJSONObject(req).toString(), port, timeOutMiliSeconds, null);
		return WaviRmiJsonCodec.parseJsonObjectAsProfileResp(new JSONObject(strJson));
	}


	/**
	 * Posts to the endPoint base with the caller's token and discards the reply; since failures
	 * surface only as exceptions from RestService, the method returns true whenever it returns at
	 * all.
	 */
	public boolean invokeToggleSecureSipReq(Context context, ToggleSecureSipReq req, String xAuthToken)
	throws Exception {
		String toggleSecureSipUrl = "/app-api/ToggleSecureSip/{operatorID}";
		toggleSecureSipUrl = toggleSecureSipUrl.replace("{serviceName}", req.getServiceName());
		toggleSecureSipUrl = toggleSecureSipUrl.replace("{operatorID}", req.getOperatorId());

		String fullUrl = endPoint+toggleSecureSipUrl+apiKey;

		RestService.performHttpPostJson(context,"ToggleSecureSip", fullUrl, WaviRmiJsonCodec.getJSONObject(req).toString(), port, timeOutMiliSeconds, xAuthToken);
		return true;
	}

	/**
	 * Uses GET, so the request only supplies path values, e.g. operator "7" and user "alice" give
	 * "/follow-me-api/GetFollowMe/7/alice".
	 */
	public GetFollowMeResp invokeGetFollowMeReq(Context context, GetFollowMeReq req, String xAuthToken)
	throws Exception {
		String getFollowMeUrl = "/follow-me-api/GetFollowMe/{operatorID}/{username}";
		getFollowMeUrl = getFollowMeUrl.replace("{username}", req.getUsername());
		getFollowMeUrl = getFollowMeUrl.replace("{operatorID}", req.getOperatorId());

		String fullUrl = endPoint+getFollowMeUrl+apiKey;

		String strJson = RestService.performHttpGetJson(context,"GetFollowMe", fullUrl, port, timeOutMiliSeconds, xAuthToken);
		return WaviRmiJsonCodec.parseJsonObjectAsGetFollowMeResp(new JSONObject(strJson));
	}

	/**
	 * Same path shape as the read call but POSTs the serialized request; the reply is ignored and
	 * true is the only value returned.
	 */
	public boolean invokeUpdateFollowMeReq(Context context, UpdateFollowMeReq req, String xAuthToken)
	throws Exception {
		String updateFollowMeUrl = "/follow-me-api/UpdateFollowMe/{operatorID}/{username}";
		updateFollowMeUrl = updateFollowMeUrl.replace("{username}", req.getUsername());
		updateFollowMeUrl = updateFollowMeUrl.replace("{operatorID}", req.getOperatorId());

		String fullUrl = endPoint+updateFollowMeUrl+apiKey;

		RestService.performHttpPostJson(context,"UpdateFollowMe", fullUrl, WaviRmiJsonCodec.getJSONObject(req).toString(), port, timeOutMiliSeconds, xAuthToken);
		return true;
	}


	/**
	 * Posts the serialized request with the token and maps the JSON reply to an AppCheckResp.
	 */
	public AppCheckResp invokeAppCheckReq(Context context, AppCheckReq req, String xAuthToken)
	throws Exception {
		String appCheckUrl = "/app-api/AppCheck/{operatorID}";
		appCheckUrl = appCheckUrl.replace("{serviceName}", req.getServiceName());
		appCheckUrl = appCheckUrl.replace("{operatorID}", req.getOperatorId());

		String fullUrl = endPoint+appCheckUrl+apiKey;

		String strJson = RestService.performHttpPostJson(context,"AppCheck", fullUrl, WaviRmiJsonCodec.getJSONObject(req).toString(), port, timeOutMiliSeconds, xAuthToken);
		return WaviRmiJsonCodec.parseJsonObjectAsAppCheckResp(new JSONObject(strJson));
	}


	/**
	 * Reads forwarding settings by GET; the argument is used only to fill the operator and
	 * username path segments.
	 */
	public GetCallForwardInfoResp invokeGetCallForwardInfo(Context context, GetCallForwardInfoResp req, String xAuthToken)
	throws Exception {
		String getCallForwardInfoUrl = "/call-api/CallForwardInfo/{operatorID}/{username}";
		getCallForwardInfoUrl = getCallForwardInfoUrl.replace("{serviceName}", req.getServiceName());
		getCallForwardInfoUrl = getCallForwardInfoUrl.replace("{operatorID}", req.getOperatorId());
		getCallForwardInfoUrl = getCallForwardInfoUrl.replace("{username}", req.getUsername());

		String fullUrl = endPoint+getCallForwardInfoUrl+apiKey;
		String strJson = RestService.performHttpGetJson(context,"GetCallForwardInfo", fullUrl, port, timeOutMiliSeconds, xAuthToken);
		return WaviRmiJsonCodec.parseJsonObjectAsCallForwardInfo(new JSONObject(strJson));
	}


	/**
	 * Posts to the same path as the read call, told apart only by the HTTP method; returns true
	 * unless RestService throws.
	 */
	public boolean invokeUpdateCallForwardInfo(Context context, UpdateCallForwardInfoReq req, String xAuthToken)
	throws Exception
	{

		String updateCallForwardInfoUrl = "/call-api/CallForwardInfo/{operatorID}/{username}";
		updateCallForwardInfoUrl = updateCallForwardInfoUrl.replace("{serviceName}", req.getServiceName());
		updateCallForwardInfoUrl = updateCallForwardInfoUrl.replace("{operatorID}", req.getOperatorId());
		updateCallForwardInfoUrl = updateCallForwardInfoUrl.replace("{username}", req.getUsername());

		String fullUrl = endPoint+updateCallForwardInfoUrl+apiKey;

		
		RestService.performHttpPostJson(context,"UpdateCallForwardInfo", fullUrl, WaviRmiJsonCodec.getJSONObject(req).toString(), port, timeOutMiliSeconds, xAuthToken);
		return true;
	}


	/**
	 * The template contains no placeholders, so the path is the same for every request and the
	 * request data goes only in the posted body; no token is sent.
	 */
	public AudioProfileResp invokeAudioProfileReq(Context context, AudioProfileReq req)
	throws Exception {
		String audioProfileUrl = "/app-api/AudioProfile";
		audioProfileUrl = audioProfileUrl.replace("{serviceName}", req.getServiceName());
		audioProfileUrl = audioProfileUrl.replace("{operatorID}", req.getOperatorId());

		String fullUrl = endPoint+audioProfileUrl+apiKey;

		String strJson = RestService.performHttpPostJson(context,"GetAudioProfile", fullUrl, WaviRmiJsonCodec.getJSONObject(req).toString(), port, timeOutMiliSeconds, null);

		return WaviRmiJsonCodec.parseJsonObjectAsAudioProfileReq(new JSONObject(strJson));
	}

	/**
	 * Although it returns a list, it POSTs the serialized request with the token and parses the
	 * JSON reply.
	 */
	public GetVMMCNListResp invokeGetVMMCNListReq(Context context, GetVMMCNListReq req, String xAuthToken)
	throws Exception {
		String getVMMCNListUrl = "/vm-mcn-api/VMMcnList/{operatorID}";
		getVMMCNListUrl = getVMMCNListUrl.replace("{serviceName}", req.getServiceName());
		getVMMCNListUrl = getVMMCNListUrl.replace("{operatorID}", req.getOperatorId());

		String fullUrl = endPoint+getVMMCNListUrl+apiKey;

		String strJson = RestService.performHttpPostJson(context,"GetVMMCNList", fullUrl, WaviRmiJsonCodec.getJSONObject(req).toString(), port, timeOutMiliSeconds, xAuthToken);
		return WaviRmiJsonCodec.parseJsonObjectAsGetVMMCNListResp(new JSONObject(strJson));
	}

	/**
	 * Operator and username go in the path while the full request is posted as JSON; the reply is
	 * ignored and true is returned.
	 */
	public boolean invokeUpdateVMMCNListReq(Context context, UpdateVMMCNListReq req, String xAuthToken)
	throws Exception{

		String updateVMMCNListUrl = "/vm-mcn-api/UpdateVMMCNList/{operatorID}/{username}";
		updateVMMCNListUrl = updateVMMCNListUrl.replace("{serviceName}", req.getServiceName());
		updateVMMCNListUrl = updateVMMCNListUrl.replace("{operatorID}", req.getOperatorId());
		updateVMMCNListUrl = updateVMMCNListUrl.replace("{username}", req.getUsername());

		String fullUrl = endPoint+updateVMMCNListUrl+apiKey;
		
		RestService.performHttpPostJson(context,"UpdateVMMCNList", fullUrl, WaviRmiJsonCodec.getJSONObject(req).toString(), port, timeOutMiliSeconds, xAuthToken);
		return true;
	}


	/**
	 * Posts without a token and ignores the reply; true is returned unless RestService throws.
	 */
	public boolean invokeCallMeReq(Context context, CallMeReq req) throws Exception {
		String callMeUrl = "/app-api/CallMe/{operatorID}";
		callMeUrl = callMeUrl.replace("{serviceName}", req.getServiceName());
		callMeUrl = callMeUrl.replace("{operatorID}", req.getOperatorId());

		String fullUrl = endPoint+callMeUrl+apiKey;

		RestService.performHttpPostJson(context,"CallMe", fullUrl, WaviRmiJsonCodec.getJSONObject(req).toString(), port, timeOutMiliSeconds, null);
		return true;
	}


	/**
	 * GET with operator and username in the path; only the token accompanies it, and the JSON
	 * reply is decoded by the codec.
	 */
	public GetVMLanguageIDResp invokeGetVMLanguageIDReq(Context context, GetVMLanguageIDReq req, String xAuthToken)
	throws Exception {
		String getVMLanguageIDUrl = "/vm-mcn-api/VMLanguageID/{operatorID}/{username}";
		getVMLanguageIDUrl = getVMLanguageIDUrl.replace("{serviceName}", req.getServiceName());
		getVMLanguageIDUrl = getVMLanguageIDUrl.replace("{operatorID}", req.getOperatorId());
		getVMLanguageIDUrl = getVMLanguageIDUrl.replace("{username}", req.getUsername());

		String fullUrl = endPoint+getVMLanguageIDUrl+apiKey;

		String strJson = RestService.performHttpGetJson(context,"GetVMLanguageID", fullUrl, port, timeOutMiliSeconds, xAuthToken);
		return WaviRmiJsonCodec.parseJsonObjectAsGetVMLanguageIDResp(new JSONObject(strJson));
	}


	public boolean invokeUpdateVMLanguageIDReq(Context context, UpdateVMLanguageIDReq req, String xAuthToken)
	throws Exception{
		// The language id is carried in the path and the call uses GET, e.g.
		// "/vm-mcn-api/UpdateVMLanguageID/7/alice/2"; the reply is ignored and true is returned.
		String updateVMLanguageIDUrl = "/vm-mcn-api/UpdateVMLanguageID/{operatorID}/{username}/{languageId}";
		updateVMLanguageIDUrl = updateVMLanguageIDUrl.replace("{serviceName}", req.getServiceName());
		updateVMLanguageIDUrl = updateVMLanguageIDUrl.replace("{operatorID}", req.getOperatorId());
		updateVMLanguageIDUrl = updateVMLanguageIDUrl.replace("{username}", req.getUsername());
		updateVMLanguageIDUrl = updateVMLanguageIDUrl.replace("{languageId}", req.getLanguageId());

		String fullUrl = endPoint+updateVMLanguageIDUrl+apiKey;

		RestService.performHttpGetJson(context,"UpdateVMLanguageID", fullUrl, port, timeOutMiliSeconds, xAuthToken);
		return true;
	}


	/**
	 * The username comes from the separate parameter, not the request, and paging values are
	 * appended to the query string.
	 */
	public GetMessageResp invokeGetMessageReq(Context context, GetMessageReq req, String xAuthToken, String username)
	throws Exception
	{

		String getMessageUrl = "/message-api/GetMessage/{operatorID}/{username}";
		getMessageUrl = getMessageUrl.replace("{serviceName}", req.getServiceName());
		getMessageUrl = getMessageUrl.replace("{operatorID}", req.getOperatorId());
		getMessageUrl = getMessageUrl.replace("{username}", username);

		// Because apiKey already opens the query string, the paging values follow with "&", e.g.
		// previousLastMsgId 100 and limit 20 end the URL with "&previousLastMsgId=100&limit=20";
		// values are concatenated without URL encoding.
		String fullUrl = endPoint+getMessageUrl+apiKey + "&previousLastMsgId=" + req.getPreviousLastMsgId() + "&limit=" + req.getLimit();

		String strJson = RestService.performHttpGetJson(context,"GetMessage", fullUrl, port, timeOutMiliSeconds, xAuthToken);
		return WaviRmiJsonCodec.parseJsonObjectAsGetMessageResp(new JSONObject(strJson));
	}

	/**
	 * Posts the serialized message with the token, placing the separate username parameter in the
	 * path, and decodes the JSON reply.
	 */
	public SubmitMessageResp invokeSubmitMessageReq(Context context, SubmitMessageReq req, String xAuthToken, String username)
	throws Exception
	{

		String submitMessageUrl = "/message-api/SubmitMessage/{operatorID}/{username}";
		submitMessageUrl = submitMessageUrl.replace("{serviceName}", req.getServiceName());
		submitMessageUrl = submitMessageUrl.replace("{operatorID}", req.getOperatorId());
		submitMessageUrl = submitMessageUrl.replace("{username}", username);

		String fullUrl = endPoint+submitMessageUrl+apiKey;

		String strJson = RestService.performHttpPostJson(context,"SubmitMessage", fullUrl, WaviRmiJsonCodec.getJSONObject(req).toString(), port, timeOutMiliSeconds, xAuthToken);
		return WaviRmiJsonCodec.parseJsonObjectAsSubmitMessageResp(new JSONObject(strJson));
	}


	/**
	 * Posts the serialized contact request with the token to a path built from the operator id and
	 * the separate username, then decodes the reply.
	 */
	public CheckContactResp invokeCheckContact(Context context, CheckContactReq req, String xAuthToken, String username)
	throws Exception {
		String checkContactUrl = "/multi-number-api/CheckContact/{operatorID}/{username}";
		checkContactUrl = checkContactUrl.replace("{serviceName}", req.getServiceName());
		checkContactUrl = checkContactUrl.replace("{operatorID}", req.getOperatorId());
		checkContactUrl = checkContactUrl.replace("{username}", username);

		String fullUrl = endPoint+checkContactUrl+apiKey;

		String strJson = RestService.performHttpPostJson(context,"CheckContact", fullUrl, WaviRmiJsonCodec.getJSONObject(req).toString(), port, timeOutMiliSeconds, xAuthToken);
		return WaviRmiJsonCodec.parseJsonObjectAsCheckContactResp(new JSONObject(strJson));
	}


	/**
	 * Differs from invokeCheckContact only in the path segment and log tag, and decodes into the
	 * same CheckContactResp type.
	 */
	public CheckContactResp invokeCheckContactOnline(Context context, CheckContactReq req, String xAuthToken, String username)
	throws Exception {
		String checkContactOnlineUrl = "/multi-number-api/CheckContactOnline/{operatorID}/{username}";
		checkContactOnlineUrl = checkContactOnlineUrl.replace("{serviceName}", req.getServiceName());
		checkContactOnlineUrl = checkContactOnlineUrl.replace("{operatorID}", req.getOperatorId());
		checkContactOnlineUrl = checkContactOnlineUrl.replace("{username}", username);

		String fullUrl = endPoint+checkContactOnlineUrl+apiKey;

		String strJson = RestService.performHttpPostJson(context,"CheckContactOnline", fullUrl, WaviRmiJsonCodec.getJSONObject(req).toString(), port, timeOutMiliSeconds, xAuthToken);
		return WaviRmiJsonCodec.parseJsonObjectAsCheckContactResp(new JSONObject(strJson));
	}


	/**
	 * GET with the separate username in the path; the JSON reply is decoded into a template
	 * response.
	 */
	public GetShareMessageTemplateResp invokeGetShareMsgTemplate(Context context, GetShareMessageTemplateReq req, String xAuthToken, String username)
	throws Exception {
		String shareMessageTemplateUrl = "/app-api/ShareMsgTemplate/{operatorID}/{username}";
		shareMessageTemplateUrl = shareMessageTemplateUrl.replace("{serviceName}", req.getServiceName());
		shareMessageTemplateUrl = shareMessageTemplateUrl.replace("{operatorID}", req.getOperatorId());
		shareMessageTemplateUrl = shareMessageTemplateUrl.replace("{username}", username);

		String fullUrl = endPoint+shareMessageTemplateUrl+apiKey;

		String strJson = RestService.performHttpGetJson(context,"GetShareMsgTemplate", fullUrl, port, timeOutMiliSeconds, xAuthToken);
		return WaviRmiJsonCodec.parseJsonObjectAsGetShareMessageTemplateResp(new JSONObject(strJson));
	}


	/**
	 * Deletes the room named by the part of the JID that IMUtility extracts; any status other than
	 * 200 throws an Exception with no message, so callers see either true or an exception.
	 */
	public boolean invokeDestoryRoom(Context context, String roomJid)
	throws Exception {
		String invokeDestoryRoomUrl = "/plugins/restapi/v1/chatrooms/"+ IMUtility.getPhoneOrRoomFromJid(roomJid);

		int ResponseCode = RestService.performHttpDelete(context, "DestroyRoom", roomServer + invokeDestoryRoomUrl, port, timeOutMiliSeconds);

		if(ResponseCode != 200) throw new Exception();
		
		return true;
	}


	/**
	 * Builds the room JSON directly instead of through the codec: room name and description both
	 * come from the JID's extracted part, the display name from roomName, and myJid becomes the
	 * sole initial owner.
	 */
	public boolean invokeCreateRoom(Context context, String roomJid, String roomName, String subject, String myJid)
	throws Exception{
		String invokeCreateRoomUrl = "/plugins/restapi/v1/chatrooms/";
		 
		JSONObject	jsonObject = new JSONObject();

		jsonObject.put("roomName", IMUtility.getPhoneOrRoomFromJid(roomJid));
		jsonObject.put("naturalName", roomName);
		jsonObject.put("description", IMUtility.getPhoneOrRoomFromJid(roomJid));
		jsonObject.put("subject", subject);
		jsonObject.put("persistent", true);
		jsonObject.put("membersOnly", true);
		jsonObject.put("maxUsers", 30);
		jsonObject.put("registrationEnabled", true);
		jsonObject.put("canChangeNickname", true);
		
		// put(0, myJid) on an empty array sets index 0, giving a one-element owners array.
		JSONArray ownerJsonArray = new JSONArray().put(0, myJid);
		jsonObject.put("owners", ownerJsonArray);
		int ResponseCode = RestService.performHttpPost(context, "CreateRoom", roomServer + invokeCreateRoomUrl, port, timeOutMiliSeconds, jsonObject.toString());
		// Creation is accepted only with 201; a 200 or any other code throws.
		if(ResponseCode != 201) throw new Exception();

		return true;
	}



	public XmppRoomObject invokeGetRoom(Context context, String roomName)
	throws Exception {
		String invokeGetRoomUrl = "/plugins/restapi/v1/chatrooms/"+IMUtility.getPhoneOrRoomFromJid(roomName);
		
		// The reply is XML rather than JSON, so it goes through getDomElement; if parsing fails
		// that returns null and the next line throws NullPointerException.
		String strXml = RestService.performHttpGet(context, "GetRoom", roomServer + invokeGetRoomUrl, port, timeOutMiliSeconds);

		NodeList chatRoom = getDomElement(strXml).getElementsByTagName("chatRoom");
		
	    // Only the first chatRoom element and its first owners element are used; if either is
	    // absent, item(0) returns null and the method throws.
	    NodeList node = ((Element)chatRoom.item(0)).getElementsByTagName("owners");
	    // The natural name is URL-decoded and written back into the DOM, so later reads, including
	    // the room name set on the result, see decoded text while the stored raw XML keeps the
	    // original string.
	    String roomNaturalName = Uri.decode(((Element)chatRoom.item(0)).getElementsByTagName("naturalName").item(0).getTextContent());
	    ((Element)chatRoom.item(0)).getElementsByTagName("naturalName").item(0).setTextContent(roomNaturalName);
	    
	    // This device's number, compared with each owner's extracted user part to decide whether
	    // the user is still in the room.
	    String msisdn = AppDataMgr.getAppInfo( context ).getMsisdn();
	    // Owners are collected without duplicates; 30 is only an initial capacity, not a limit.
	    Set<String> ownerList = new HashSet<String>(30);
	    // Each owner's JID plus ";" is appended, so owners "111@h" and "222@h" give
	    // "111@h;222@h;"; with no owners it stays empty.
	    String participants = "";
	    
	    // Defaults to kicked; only a matching owner in the loop switches it to joined.
	    int myRoomStatus = GroupProvider.GroupConstants.GROUP_STATUS_KICKED;
	    
	    // Walks every child node of the owners element, so any whitespace text nodes between owner
	    // elements are added to the set and the participant string as well.
	    for(int i = 0; i < node.item(0).getChildNodes().getLength(); i++){
	    	String jid = node.item(0).getChildNodes().item(i).getTextContent();
	    	ownerList.add(jid);
	    	participants += jid + ";";
	    	String userName = IMUtility.getPhoneOrRoomFromJid(jid);
	    	// The null check skips JIDs for which IMUtility yields null; calling equals on
	    	// userName means a null msisdn never matches.
	    	if(userName != null && userName.equals(msisdn)){
	    		myRoomStatus = GroupProvider.GroupConstants.GROUP_STATUS_JOINED;
	    	}
	    }
	    
	    
	    // Looks up the stored status for this room, keyed by the full room JID as passed in.
	    Cursor c = context.getContentResolver().query(GroupProvider.CONTENT_URI, new String[] {"group_status"}, "jid=?", new String[] { roomName }, null);
	    
	    if(c != null){
	    	// Only an existing row is updated; a room unknown to the provider is not inserted
	    	// here.
	    	if(c.getCount() > 0 && c.moveToFirst()){
	    		int prevStatus = c.getInt(c.getColumnIndex("group_status"));
	    		
	    		// A destroyed room keeps its status; otherwise joined always overwrites, while
	    		// kicked is written only over a previous joined state, leaving any other earlier
	    		// status unchanged.
	    		if(prevStatus != GroupProvider.GroupConstants.GROUP_STATUS_DESTROYED){
	    			if(myRoomStatus == GroupProvider.GroupConstants.GROUP_STATUS_JOINED){
	    		    	ContentValues values3 = new ContentValues();
	    				values3.put("jid", roomName);
	    				values3.put("group_name", roomNaturalName);
	    				values3.put("group_status", myRoomStatus);
	    		    	context.getContentResolver().update(GroupProvider.CONTENT_URI, values3, "jid=?", new String[] { roomName });
	    			}
	    			else if(myRoomStatus == GroupProvider.GroupConstants.GROUP_STATUS_KICKED){
		    			if(prevStatus == GroupProvider.GroupConstants.GROUP_STATUS_JOINED){
			    			ContentValues values3 = new ContentValues();
		    				values3.put("jid", roomName);
		    				values3.put("group_name", roomNaturalName);
		    				values3.put("group_status", myRoomStatus);
		    		    	context.getContentResolver().update(GroupProvider.CONTENT_URI, values3, "jid=?", new String[] { roomName });
		    			}
	    			}
	    		}
	    		
  			// Runs even for destroyed rows, so the decoded display name is refreshed whenever the
  			// user is an owner, whatever the stored status.
  			if(myRoomStatus == GroupProvider.GroupConstants.GROUP_STATUS_JOINED){
	    			ContentValues values2 = new ContentValues();
    				values2.put("group_name", roomNaturalName);
    		    	context.getContentResolver().update(GroupProvider.CONTENT_URI, values2, "jid=?", new String[] { roomName });
	    		}
  			
    		}
    		c.close();
    	}
    	
	    //chatroom involved participants cached in share preference
	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putString("xmpp_" + roomName.substring(0, roomName.lastIndexOf("@")), participants);
	    // commit writes synchronously, so the participant list is stored before the room object is
	    // built.
	    editor.commit();
	    
	    XmppRoomObject roomObject = new XmppRoomObject();
	    roomObject.setOwnerList(ownerList);
	    roomObject.setRawXml(strXml);
	    // Read back from the DOM, so this is the decoded name written above.
	    roomObject.setRoomName(((Element)chatRoom.item(0)).getElementsByTagName("naturalName").item(0).getTextContent());
	    // A missing subject element makes item(0) null; the resulting exception is swallowed and
	    // the subject stays unset.
	    try{
		    roomObject.setSubject(((Element)chatRoom.item(0)).getElementsByTagName("subject").item(0).getTextContent());
	    }catch(Exception e){}
		
		return roomObject;
	}



	/**
	 * Sends the caller's body unchanged as a PUT; only 200 is accepted.
	 */
	public boolean invokeUpdateRoom(Context context, String roomJid, String strPostBody)
	throws Exception {

		String invokeUpdateRoomUrl = "/plugins/restapi/v1/chatrooms/" + IMUtility.getPhoneOrRoomFromJid(roomJid);
		
		int ResponseCode = RestService.performHttpPut(context, "UpdateRoom", roomServer + invokeUpdateRoomUrl, port, timeOutMiliSeconds, strPostBody);

		if(ResponseCode != 200) throw new Exception();
		
		return true;
	}


	public boolean invokeAddUserToRoom(Context context, String roomName, String userName)
	throws Exception{
		// Appends "/owners/" and the raw userName, so the user is added as an owner, which is what
		// invokeGetRoom later counts as membership.
		String InvokeAddUserToRoomUrl = "/plugins/restapi/v1/chatrooms/"+IMUtility.getPhoneOrRoomFromJid(roomName)+"/owners/"+userName;
		
		// Posts with no body; only 201 is accepted.
		int ResponseCode = RestService.performHttpPost(context, "AddUserToRoom", roomServer + InvokeAddUserToRoomUrl, port, timeOutMiliSeconds, null);

		if(ResponseCode != 201) throw new Exception();
		
		return true;
	}


	public boolean invokeKickUserFromRoom(Context context, String roomName, String userName)
	throws Exception {
		// Removes the user from the same owners list, so a later invokeGetRoom for that user
		// reports kicked.
		String InvokeKickUserFromRoomRoomUrl = "/plugins/restapi/v1/chatrooms/"+IMUtility.getPhoneOrRoomFromJid(roomName)+"/owners/"+userName;
		
		int ResponseCode = RestService.performHttpDelete(context, "KickUserFromRoom", roomServer + InvokeKickUserFromRoomRoomUrl, port, timeOutMiliSeconds);

		// Only 200 is accepted; anything else throws an Exception with no message.
		if(ResponseCode != 200) throw new Exception();
		
		
		return true;
	}
	
	/**
	 * Parses a string into a DOM Document; configuration, SAX and IO errors are logged and yield
	 * null, so callers must handle null.
	 */
	public static Document getDomElement(String xml){
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// keep entity references unexpanded so server XML cannot pull in external entities
		dbf.setExpandEntityReferences(false);
		try {

			DocumentBuilder db = dbf.newDocumentBuilder();
			// Every external entity or DTD the parser requests is answered with empty input, so
			// nothing is fetched and such references resolve to no content.
			db.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});

			InputSource is = new InputSource();
			// A character stream is supplied, so the parser reads characters directly and any
			// encoding named in the XML declaration does not change decoding.
			is.setCharacterStream(new StringReader(xml));
			doc = db.parse(is); 

		} catch (ParserConfigurationException e) {
			Log.e("direct",e.getMessage());
			return null;
		} catch (SAXException e) {
			Log.e("direct",e.getMessage());
			return null;
		} catch (IOException e) {
			Log.e("direct",e.getMessage());
			return null;
		}
		return doc;
	}
}
