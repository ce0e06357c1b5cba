/*
 * Static gateway to a REST service: most methods read AppInfo through AppDataMgr, fill a request,
 * send it with a fresh WaviRmiRestSvc aimed at the endpoint derived from that AppInfo, and store
 * the reply in AppInfo, shared preferences or content providers. initializeApp runs an
 * operator-info flow before activation and an app-check flow after it. Activation is
 * sendActivationRequest, followed by sendProfileRequest when SMS verification is required. These
 * paths share one tail: resolve SIP hosts, derive feature flags, fetch the audio profile, commit,
 * report secure SIP. Voice mail, missed-call and SMS syncs page with message-id cursors under
 * static locks.
 */
package com.lanterio.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.audiofx.AcousticEchoCanceler;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.lanterio.LocationReceiver;
import com.lanterio.Log;
import com.lanterio.WaviUtils;
import com.lanterio.contact.ContactUtility;
import com.lanterio.contact.SyncAdapter;
import com.lanterio.im.data.ChatProvider;
import com.lanterio.im.data.GroupProvider;
import com.lanterio.im.data.RosterProvider;
import com.lanterio.main.R;
import com.lanterio.permission.PermissionUtils;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.data.model.AppInfo;
import com.lanterio.service.data.model.AppListener;
import com.lanterio.service.download.FileDownloadListener;
import com.lanterio.service.download.Mp3DownloadTask;
import com.lanterio.service.download.ZipDownloadTask;
import com.lanterio.service.exception.RestHttpException;
import com.lanterio.service.exception.RestMessageException;
import com.lanterio.service.rest.RmiResult;
import com.lanterio.service.rest.WaviRmiJsonCodec;
import com.lanterio.service.rest.WaviRmiRestSvc;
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
import com.lanterio.service.rmi.MessageInfoItem;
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
import com.lanterio.service.rmi.VMMCNitem;
import com.lanterio.telephony.PhoneInfo;
import com.lanterio.telephony.PhoneInfoUtil;

import hk.belremex.dialer.activity.MainActivityNew;
import hk.belremex.dialer.service.data.CallHistoryProvider;
import hk.belremex.dialer.service.data.SmsHistoryProvider;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaviService {
    /**
     * Result code put in RmiResult when activation, profile completion or a call-me request
     * finishes with no further step; sendActivationRequest returns it only when the server skipped
     * SMS verification.
     */
    public static final int ACTIVATION_SINGLE_STEP_RESULT = -1;
    /**
     * Result code from sendActivationRequest when the server asks for SMS verification, telling
     * the caller to collect the code and call sendProfileRequest next.
     */
    public static final int ACTIVATION_NORMAL_RESULT = -2;


    /**
     * Operator id sent with the requests built here and substituted into the four download URLs.
     */
    public static final String OPERATOR_ID = "dsip_belremex_hk";
    /**
     * Single-bit flags tested against AppInfo's feature class; readFlagAndSetAppInfo reads the
     * follow-me SMS (8) and follow-me call (16) bits to set the final follow-me options.
     */
    private static final int FEATURE_CLASS_LOCAL_USE_ONLY = 1;
    private static final int FEATURE_CLASS_VOICE_MAIL = 2;
    private static final int FEATURE_CLASS_MISSED_CALL_NOTIFICATION = 4;
    private static final int FEATURE_CLASS_FOLLOW_ME_SMS = 8;
    private static final int FEATURE_CLASS_FOLLOW_ME_CALL = 16;
    private static final int FEATURE_CLASS_SIP_TRANSPORT1 = 32;
    private static final int FEATURE_CLASS_SIP_TRANSPORT2 = 64;
    public static final int FEATURE_CLASS_SECURE_TALK_FLAG = 512; //0x01 << 9

    /**
     * Single-bit flags tested against AppInfo's feature mask list by readFlagAndSetAppInfo; for
     * example a mask of 13 (1 + 4 + 8) has the single-step activation, auto-connect and
     * call-forward bits set, while require-MSISDN, data-quality and both follow-me bits are clear.
     */
    private static final int FEATURE_MASK_SINGLE_STEP_ACTIVATION_FLAG = 1;
    private static final int FEATURE_MASK_REQUIRE_MSISDN_FLAG = 2;
    private static final int FEATURE_MASK_AUTO_CONNECT_FLAG = 4;
    private static final int FEATURE_MASK_SHOW_CALL_FORWARD_FLAG = 8;
    private static final int FEATURE_MASK_SHOW_DATA_QUALITY_TEST_FLAG = 16;
    private static final int FEATURE_MASK_SHOW_FOLLOW_ME_SMS = 32;
    private static final int FEATURE_MASK_SHOW_FOLLOW_ME_VOICE = 64;

    /**
     * Notification id shared by the voice mail/missed-call alert and the incoming-SMS alert, so
     * each new alert replaces whichever of them is showing.
     */
    private static final int VMMCN_NOTIF_ID = 5;

    /**
     * Chat ids whose SMS notifications are suppressed. Every access goes through the set's own
     * monitor.
     */
    private static final HashSet<String> boundedSmsChatId = new HashSet<>();

    /**
     * Adds a chat id to the suppression set. getMessage compares it with the sender number after
     * removing non-word characters and underscores and keeping the last 8 characters, so an id
     * only suppresses alerts when it is registered in that form.
     */
    public static void setBound(String id) {
        synchronized (boundedSmsChatId) {
            boundedSmsChatId.add(id);
        }
    }

    /**
     * Removes a chat id so its SMS notifications resume; removing an id that is not in the set
     * leaves the set unchanged.
     */
    public static void setUnbound(String id) {
        synchronized (boundedSmsChatId) {
            boundedSmsChatId.remove(id);
        }
    }

    /**
     * Start-up entry point: returns the result of the chosen flow, true only when its server call
     * and follow-up steps finished without an exception, and also reports the outcome through the
     * listener, which may be null.
     */
    public static boolean initializeApp(Context context, AppListener listener) {
        Log.e(context, "start intialize app");
        PhoneInfo pi = PhoneInfoUtil.getInfo(context);
        AppInfo ai = AppDataMgr.getAppInfo(context);

        // A push token saved in preferences is copied into AppInfo and committed before a flow
        // runs, because both flows re-read AppInfo from AppDataMgr and the app-check request sends
        // the stored token; a null token or one equal to the stored value causes no write.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String push_notification_token = pref.getString(context.getString(R.string.pref_push_notification), null);
        if (push_notification_token != null && !push_notification_token.equals(ai.getNotificationToken())) {
            ai.setNotificationToken(push_notification_token);
            AppDataMgr.commitAppInfo(context, ai);
        }

        // The stored activated flag picks the flow: activated devices run the app check, all
        // others fetch operator info.
        if (ai.isActivated())
            return executeActivatedFlow(context, pi, push_notification_token, listener);
        else
            return executeNonActivatedFlow(context, pi, listener);
    }

    /**
     * Persists the given AppInfo as is, with no server call.
     */
    public static void updateAppInfo(Context context, AppInfo ai) {
        AppDataMgr.commitAppInfo(context, ai);
    }

    /**
     * Replaces the stored AppInfo and its SIP configuration with a freshly constructed AppInfo,
     * restores default configuration and removes the last-call preference. The last_username
     * preferences are not touched, so a later activation can still compare usernames in
     * deleteCallHistoryBasedOnLastUsername.
     */
    public static void resetAppInfo(Context context) {
        AppInfo ai = new AppInfo();
        AppDataMgr.commitAppInfo(context, ai);
        AppDataMgr.commitLinphoneConfig(context, ai);
        AppDataMgr.setDefaultConfiguration(context);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(context.getString(R.string.pref_last_call_key));
        editor.commit();
    }

    /**
     * First activation step. The username is always the typed phone number; regMsisdn is that
     * number too unless AppInfo requires an MSISDN, in which case the redirected number is sent.
     * Returns ACTIVATION_NORMAL_RESULT when SMS verification follows,
     * ACTIVATION_SINGLE_STEP_RESULT when activation completes here, or the server status code and
     * message on a RestMessageException; HTTP and other failures throw RemoteException.
     */
    public static RmiResult sendActivationRequest(
            Context context,
            String phoneNumber,
            String backupPhoneNUmber,
            String redirectedNumber,
            String redirectedCountryCode,
            String selectedCountryCode,
            String activationCode) throws RemoteException {
        RmiResult rmiResult = new RmiResult();

        try {
            AppInfo ai = AppDataMgr.getAppInfo(context);

            ActivationReq req = new ActivationReq();

            String phoneNumberSendServer = phoneNumber;
            if (ai.isRequireMsisdn())
                phoneNumberSendServer = redirectedNumber;
            req.setUsername(phoneNumber);
            req.setRegMsisdn(phoneNumberSendServer);
            req.setDeviceType("Android");
            req.setModel(Build.MODEL);
            req.setOsVersion(Build.VERSION.RELEASE);
            req.setDeviceId(ai.getDeviceId());
            req.setSimInfo(ai.getSimInfo());
            req.setDeviceLang(Locale.getDefault().toString().toUpperCase(Locale.getDefault()));
            req.setCountryCode(selectedCountryCode);

            // Only a code of exactly five characters is sent as the activation ICCID; null or any
            // other length sends an empty string, so 12345 is sent but 1234 is not.
            if (activationCode != null && activationCode.length() == 5)
                req.setActivationIccid(activationCode);
            else
                req.setActivationIccid("");

            // Network state maps to two flags: mobile data sets the 3G flag, Wi-Fi sets the Wi-Fi
            // flag, and no connection clears both.
            WaviUtils.ConnectState cs = WaviUtils.haveNetworkConnectionGetState(context);
            if (cs == WaviUtils.ConnectState.MOBILE_CONNECTED) {
                req.setbWifiStatus(false);
                req.setB3GStatus(true);
            } else if (cs == WaviUtils.ConnectState.WIFI_CONNECTED) {
                req.setbWifiStatus(true);
                req.setB3GStatus(false);
            } else {
                req.setbWifiStatus(false);
                req.setB3GStatus(false);
            }

            req.setAppVersion(context.getString(hk.belremex.dialer.R.string.string_internal_version_name));
            req.setServiceName("BelremexVoip");
            req.setOperatorId(OPERATOR_ID);

            Log.i(context, "ActivationReq:" + req.toString());
            // invokeActivationReq returns the raw response body, parsed below; the user details
            // that follow are written into AppInfo only after this call returned without throwing.
            WaviRmiRestSvc svc = new WaviRmiRestSvc(AppDataMgr.getStar21SvcRmiEndPoint1(ai), WaviConstant.REST_TIMEOUT_MILI);
            String resp = svc.invokeActivationReq(context, req);

            ai.setUsername(phoneNumber);
            ai.setUsernameCountryCode(backupPhoneNUmber);
            ai.setMsisdn(phoneNumberSendServer);
            ai.setMsisdnCountryCode(redirectedCountryCode);

            // The response message
            JSONObject jsonObject = new JSONObject(resp);
            ActivationResp activationResp = WaviRmiJsonCodec.parseJsonObjectAsActivationResp(jsonObject);
            Log.i(context, "ActivationResp:" + activationResp.toString());
            // The account id and access token are kept in both branches, since sendProfileRequest
            // later sends the account id as its username and uses the same AppInfo.
            ai.setAccountId(activationResp.getAccountId());
            ai.setAccessToken(activationResp.getAccessToken());

            // The last-step flag is set as soon as the server accepts the request, before it is
            // known whether SMS verification follows.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean(context.getString(R.string.pref_app_info_done_last_step), true);
            editor.commit();

            // When SMS verification is required, AppInfo is committed with the username, MSISDN,
            // account id and token that sendProfileRequest reads back once the code arrives;
            // otherwise the server data completes activation right here.
            if (activationResp.getSmsVerificationFlag()) {
                // Need SMS verification
                AppDataMgr.commitAppInfo(context, ai);
                rmiResult.setResult(ACTIVATION_NORMAL_RESULT);
            } else {
                // Need not SMS verification. End the activation process here if no exception occurs

                ai.setApiServer1Addr(activationResp.getDefaultApiServer1());
                // Server and transport values are stored first because resolveSIPserverIP parses
                // these transport strings and rewrites their host names as IP addresses.
                ai.setApiServer2Addr(activationResp.getDefaultApiServer2());
                ai.setApiServerPort(activationResp.getDefaultApiPort());
                ai.setSipServer1Addr(activationResp.getDefaultSipServer1());
                ai.setSipServer2Addr(activationResp.getDefaultSipServer2());
                ai.setSipServerPort(activationResp.getDefaultSipPort());
                ai.setSipLocalPort(activationResp.getLocalSipPort());
                ai.setSipUsername(activationResp.getSipUsername());
                ai.setSipPassword(activationResp.getSipPassword());
                ai.setFeatureClass(activationResp.getFeatureClass());
                ai.setCfAllowedCountryCodeList(activationResp.getCfAllowedCountryCodeList());
                ai.setSipTransport(activationResp.getSipTransport());
                ai.setNormalSipTransport(activationResp.getNormalSipTransport());
                ai.setSecureSipTransport(activationResp.getSecureSipTransport());
                ai.setTunnelSipTransport(activationResp.getTunnelSipTransport());

                // The endpoint is recomputed from the updated AppInfo; sendAudioProfileRequest and
                // sendToggleSecureSip below build their own clients from the same AppInfo, so they
                // also reach the new servers.
                svc.setEndPoint(AppDataMgr.getStar21SvcRmiEndPoint1(ai));

                //------------------- Resolve SIP server IP---------------------
                resolveSIPserverIP(context, ai);
                //-------------------------------------------------------------

                ai.setActivated(true);
                // Order matters: history is compared with the previous username before
                // saveLastActivateUsername overwrites it, and a lookup failure in
                // resolveSIPserverIP throws before the activated flag is ever committed.
                deleteCallHistoryBasedOnLastUsername(context, ai.getUsername(), ai.getMsisdn());
                saveLastActivateUsername(context, ai.getUsername(), ai.getUsernameCountryCode(),
                        ai.getMsisdn(), ai.getMsisdnCountryCode());
                // Flags are derived after the server data is in place, and the audio profile is
                // fetched before the commit so its values are persisted together with everything
                // else.
                readFlagAndSetAppInfo(context, ai);

                sendAudioProfileRequest(context, ai);
                AppDataMgr.commitAppInfo(context, ai);
                AppDataMgr.commitLinphoneConfig(context, ai);
                // Secure SIP is reported after the commit and its return value is ignored, so a
                // failure there does not change the activation result.
                sendToggleSecureSip(context, ai);

                rmiResult.setResult(ACTIVATION_SINGLE_STEP_RESULT);
            }
        } catch (RestHttpException rhe) {
            Log.i(context, "ActivationRequest HttpException:" + rhe.getStatusCode() + " - " + rhe.getMessage());
            throw new RemoteException();
        } catch (RestMessageException rme) {
            // A RestMessageException carries the server status code, which becomes the result;
            // resolveSIPserverIP also throws this type with status 999 when a host lookup fails,
            // so that case returns a result here instead of throwing RemoteException.
            Log.i(context, "ActivationRequest RestException:" + rme.getStatusCode() + " - " + rme.getMessage());
            rmiResult.setResult(rme.getStatusCode());
            rmiResult.setAsciiErrorMsg(rme.getMessage());
            rmiResult.setUtf8ErrorMsg(rme.getMessage());
        } catch (Exception e) {
            Log.i(context, "Activation " + e.getClass() + ":" + e.getMessage());
            throw new RemoteException();
        }

        return rmiResult;
    }

    /**
     * Second activation step after SMS verification: sends the code with the account id, MSISDN,
     * device and SIM stored by sendActivationRequest, then runs the same completion sequence as
     * its single-step branch and returns ACTIVATION_SINGLE_STEP_RESULT. A RestMessageException
     * becomes the result code and message; other failures throw RemoteException and leave the
     * stored AppInfo uncommitted.
     */
    public static RmiResult sendProfileRequest(
            Context context,
            String verificationCode) throws RemoteException {
        RmiResult rmiResult = new RmiResult();

        try {
            AppInfo ai = AppDataMgr.getAppInfo(context);

            ProfileReq req = new ProfileReq();

            req.setUsername(ai.getAccountId());
            req.setRegMsisdn(ai.getMsisdn());
            req.setDeviceId(ai.getDeviceId());
            req.setSimInfo(ai.getSimInfo());
            req.setActivationCode(verificationCode);
            req.setServiceName("BelremexVoip");
            req.setOperatorId(OPERATOR_ID);
            req.setNotificationToken(ai.getNotificationToken());

            Log.i(context, "ProfileReq:" + req.toString());
            WaviRmiRestSvc svc = new WaviRmiRestSvc(AppDataMgr.getStar21SvcRmiEndPoint1(ai), WaviConstant.REST_TIMEOUT_MILI);
            ProfileResp resp = svc.invokeProfileReq(context, req);
            Log.i(context, "ProfileResp:" + resp.toString());

            ai.setApiServer1Addr(resp.getDefaultApiServer1());
            ai.setApiServer2Addr(resp.getDefaultApiServer2());
            ai.setApiServerPort(resp.getDefaultApiPort());
            ai.setSipServer1Addr(resp.getDefaultSipServer1());
            ai.setSipServer2Addr(resp.getDefaultSipServer2());
            ai.setSipServerPort(resp.getDefaultSipPort());
            ai.setSipLocalPort(resp.getLocalSipPort());
            ai.setSipUsername(resp.getSipUsername());
            ai.setSipPassword(resp.getSipPassword());
            ai.setCfAllowedCountryCodeList(resp.getCfAllowedCountryCodeList());
            // Unlike the single-step branch of sendActivationRequest, the access token is
            // refreshed from this response.
            ai.setAccessToken(resp.getAccessToken());
            ai.setSipTransport(resp.getSipTransport());
            ai.setNormalSipTransport(resp.getNormalSipTransport());
            ai.setSecureSipTransport(resp.getSecureSipTransport());
            ai.setTunnelSipTransport(resp.getTunnelSipTransport());
            ai.setFeatureClass(resp.getFeatureClass());

            svc.setEndPoint(AppDataMgr.getStar21SvcRmiEndPoint1(ai));

            //------------------- Resolve SIP server IP---------------------
            resolveSIPserverIP(context, ai);
            //-------------------------------------------------------------

            ai.setActivated(true);
            deleteCallHistoryBasedOnLastUsername(context, ai.getUsername(), ai.getMsisdn());
            saveLastActivateUsername(context, ai.getUsername(), ai.getUsernameCountryCode(),
                    ai.getMsisdn(), ai.getMsisdnCountryCode());
            readFlagAndSetAppInfo(context, ai);

            sendAudioProfileRequest(context, ai);

            AppDataMgr.commitAppInfo(context, ai);
            AppDataMgr.commitLinphoneConfig(context, ai);

            sendToggleSecureSip(context, ai);

            // The last-step flag is written only after the commit and the secure-SIP report, so it
            // stays unset when anything above throws.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean(context.getString(R.string.pref_app_info_done_last_step), true);
            editor.commit();

            rmiResult.setResult(ACTIVATION_SINGLE_STEP_RESULT);
        } catch (RestHttpException rhe) {
            Log.i(context, "ProfileRequest HttpException:" + rhe.getStatusCode() + " - " + rhe.getMessage());
            throw new RemoteException();
        } catch (RestMessageException rme) {
            Log.i(context, "ProfileRequest RestException:" + rme.getStatusCode() + " - " + rme.getMessage());
            rmiResult.setResult(rme.getStatusCode());
            rmiResult.setAsciiErrorMsg(rme.getMessage());
            rmiResult.setUtf8ErrorMsg(rme.getMessage());
        } catch (Exception e) {
            Log.i(context, "ProfileRequest " + e.getClass() + ":" + e.getMessage());
            throw new RemoteException();
        }

        return rmiResult;
    }

    /**
     * Sends the user's SIP encryption preference, falling back to the resource default, with the
     * current access token. Returns null on success, the server message on a RestMessageException,
     * and an empty string after an HTTP or other failure; the callers in this class ignore the
     * value.
     */
    public static String sendToggleSecureSip (
            Context context,
            AppInfo ai) {
        String resp = "";

        try {
            ToggleSecureSipReq req = new ToggleSecureSipReq();

            req.setUsername(ai.getAccountId());
            req.setRegMsisdn(ai.getMsisdn());
            req.setSimInfo(ai.getSimInfo());
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPreferences.getBoolean(context.getResources().getString(R.string.pref_sip_encrypt_key),
                    context.getResources().getBoolean(R.bool.pref_sip_encrypt_default)) == true){
                req.setsSipStatus(true);
            }else{
                req.setsSipStatus(false);
            }
            req.setServiceName("BelremexVoip");
            req.setOperatorId(OPERATOR_ID);

            Log.i(context, "ToggleSecureSipReq:" + req.toString());
            WaviRmiRestSvc svc = new WaviRmiRestSvc(AppDataMgr.getStar21SvcRmiEndPoint1(ai), WaviConstant.REST_TIMEOUT_MILI);
            resp = String.valueOf(svc.invokeToggleSecureSipReq(context, req, ai.getAccessToken()));
            Log.i(context, "ToggleSecureSipResp:" + resp);
            // Success is reported as null
            return null;
        } catch (RestHttpException rhe) {
            Log.i(context, "ToggleSecureSip HttpException:" + rhe.getStatusCode() + " - " + rhe.getMessage());
        } catch (RestMessageException rme) {
            Log.i(context, "ToggleSecureSip RestException:" + rme.getStatusCode() + " - " + rme.getMessage());
            return rme.getMessage();
        } catch (Exception e) {
            Log.i(context, "ToggleSecureSip " + e.getClass() + ":" + e.getMessage());
        }

        return resp;
    }

    /**
     * Fetches the follow-me settings. A RestMessageException is rethrown unchanged so callers can
     * read its status and message; HTTP and other failures are replaced by a bare Exception
     * without the original cause or message.
     */
    public static GetFollowMeResp getFollowMe(
            Context context,
            AppInfo ai) throws Exception {
        GetFollowMeResp resp = null;

        try {
            GetFollowMeReq req = new GetFollowMeReq();

            req.setUsername(ai.getAccountId());
            req.setServiceName("BelremexVoip");
            req.setOperatorId(OPERATOR_ID);

            Log.i(context, "GetFollowMeReq:" + req.toString());
            WaviRmiRestSvc svc = new WaviRmiRestSvc(AppDataMgr.getStar21SvcRmiEndPoint1(ai), WaviConstant.REST_TIMEOUT_MILI);
            resp = svc.invokeGetFollowMeReq(context, req, ai.getAccessToken());
            Log.i(context, "GetFollowMeResp:" + resp);
        } catch (RestHttpException rhe) {
            Log.i(context, "GetFollowMe HttpException:" + rhe.getStatusCode() + " - " + rhe.getMessage());
            throw new Exception();
        } catch (RestMessageException rme) {
            Log.i(context, "GetFollowMe RestException:" + rme.getStatusCode() + " - " + rme.getMessage());
            throw rme;
        } catch (Exception e) {
            Log.i(context, "GetFollowMe " + e.getClass() + ":" + e.getMessage());
            throw new Exception();
        }

        return resp;
    }

    /**
     * Sends both follow-me flags as given and returns the server's boolean answer; errors are
     * mapped as in getFollowMe.
     */
    public static boolean updateFollowMe(
            Context context,
            AppInfo ai,
            String smsFlag,
            String voiceFlag) throws Exception {
        boolean resp = false;

        try {
            UpdateFollowMeReq req = new UpdateFollowMeReq();

            req.setUsername(ai.getAccountId());
            req.setServiceName("BelremexVoip");
            req.setOperatorId(OPERATOR_ID);
            req.setFollowMeSmsFlag(smsFlag);
            req.setFollowMeVoiceFlag(voiceFlag);

            Log.i(context, "UpdateFollowMeReq:" + req.toString());
            WaviRmiRestSvc svc = new WaviRmiRestSvc(AppDataMgr.getStar21SvcRmiEndPoint1(ai), WaviConstant.REST_TIMEOUT_MILI);
            resp = svc.invokeUpdateFollowMeReq(context, req, ai.getAccessToken());
        } catch (RestHttpException rhe) {
            Log.i(context, "UpdateFollowMe HttpException:" + rhe.getStatusCode() + " - " + rhe.getMessage());
            throw new Exception();
        } catch (RestMessageException rme) {
            Log.i(context, "UpdateFollowMe RestException:" + rme.getStatusCode() + " - " + rme.getMessage());
            throw rme;
        } catch (Exception e) {
            Log.i(context, "UpdateFollowMe " + e.getClass() + ":" + e.getMessage());
            throw new Exception();
        }

        return resp;
    }

    /**
     * Rewrites the normal and secure SIP transport strings and the second SIP server address in
     * the given AppInfo with resolved IPs. Each transport string is a JSON array whose first entry
     * is split on colons and its second field taken as the host, e.g. udp:host:5060 yields host.
     * Lookups block, and any failure throws a RestMessageException with the connect-failure text
     * and status 999, keeping replacements already made.
     */
    private static void resolveSIPserverIP (Context context, AppInfo ai) throws Exception {
        // Caches host-to-IP results so a host named by several entries is looked up only once.
        Map<String, String> ipList = new HashMap<String, String>(4);
        try {
            String rawHost = new JSONArray(ai.getNormalSipTransport()).getString(0).split(":")[1];
            String ip = String.valueOf(InetAddress.getAllByName(rawHost)[0].getHostAddress());
            ipList.put(rawHost, ip);
            Log.i(context, "NormalSipTranport [" + rawHost + "] resolved to " + ip);
            // String.replace swaps every occurrence of the host in the whole transport string, not
            // only in its first entry.
            ai.setNormalSipTransport(ai.getNormalSipTransport().replace(rawHost, ip));
        } catch (Exception e) {
            Log.i(context, "NormalSipTranport resolve failed");
            RestMessageException err = new RestMessageException(context.getString(hk.belremex.dialer.R.string.string_error_fail_to_connect), 999);
            throw err;
        }

        try {
            String rawHost = new JSONArray(ai.getSecureSipTransport()).getString(0).split(":")[1];
            // Reuses the normal transport's lookup when both strings name the same host.
            String ip = ipList.get(rawHost);
            if (TextUtils.isEmpty(ip)) {
                ip = String.valueOf(InetAddress.getAllByName(rawHost)[0].getHostAddress());
                ipList.put(rawHost, ip);
            }
            Log.i(context, "SecureSipTransport [" + rawHost + "] resolved to " + ip);
            ai.setSecureSipTransport(ai.getSecureSipTransport().replace(rawHost, ip));
        } catch (Exception e) {
            Log.i(context, "SecureSipTransport resolve failed");
            RestMessageException err = new RestMessageException(context.getString(hk.belremex.dialer.R.string.string_error_fail_to_connect), 999);
            throw err;
        }

        try {
            // Only the second SIP server address is resolved here; the first keeps the value from
            // the server response.
            String rawHost = ai.getSipServer2Addr();
            String ip = ipList.get(rawHost);
            if (TextUtils.isEmpty(ip)) {
                ip = String.valueOf(InetAddress.getAllByName(rawHost)[0].getHostAddress());
                ipList.put(rawHost, ip);
            }
            Log.i(context, "SipServer2Addr [" + rawHost + "] resolved to " + ip);
            ai.setSipServer2Addr(ip);
        } catch (Exception e) {
            Log.i(context, "SipServer2Addr [" + ai.getSipServer2Addr() + "] resolve failed");
            RestMessageException err = new RestMessageException(context.getString(hk.belremex.dialer.R.string.string_error_fail_to_connect), 999);
            throw err;
        }
    }

    /**
     * Wipes local history when the account changes. last_username defaults to the current name, so
     * on a first activation with nothing saved the names match and nothing is deleted; a null
     * current username also skips the wipe. The deletes run on a new background thread and return
     * at once, while the preference resets below are committed synchronously.
     */
    private static void deleteCallHistoryBasedOnLastUsername (final Context context, String currentUsername, String currentMsisdn) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String lastUsername = sharedPreferences.getString("last_username", currentUsername);

        if (currentUsername != null && !currentUsername.equals(lastUsername)) {
            // User username changed, delete call history at least
            new Thread() {
                @Override
                public void run() {
                    context.getContentResolver().delete(CallHistoryProvider.CONTENT_URI, null, null);
                    context.getContentResolver().delete(SmsHistoryProvider.CONTENT_URI, null, null);
                    context.getContentResolver().delete(ChatProvider.CONTENT_URI, null, null);
                    context.getContentResolver().delete(GroupProvider.CONTENT_URI, null, null);
                    context.getContentResolver().delete(RosterProvider.CONTENT_URI, null, null);
                    // Deletes the parent of the path that getVoiceMailDirectory returns for an
                    // empty name, so everything under that parent is removed, not a single file.
                    File voiceMailDir = new File(WaviUtils.getVoiceMailDirectory(context, "", context
                            .getString(hk.belremex.dialer.R.string.log_file_directory)));
                    WaviUtils.deleteDirectory(voiceMailDir.getParentFile());

                }
            }.start();

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // After an account change, the message sync cursors are cleared, so the new
            // account's first retrieveVMMCN and getMessage don't send the old account's cursor.
            editor.putString("vmmcn_last_message_id", "");
            editor.putString("sms_last_message_id", "");
            editor.putString("system_last_message_id", "");

            //Set SIP encryption Preference
            editor.putBoolean(context.getResources().getString(R.string.pref_sip_encrypt_key),context.getResources().getBoolean(R.bool.pref_sip_encrypt_default));

            // The encryption preference reset and the cleared cursors are committed together in
            // one write.
            editor.commit();
        }
    }

    /**
     * Records the identity just activated or checked; deleteCallHistoryBasedOnLastUsername
     * compares against last_username on the next activation, so this has to run after that
     * comparison.
     */
    private static void saveLastActivateUsername(Context context, String currentUsername,
                                                 String currentUsernameCountryCode, String currentMsisdn, String currentMsisdnCountryCode) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("last_username", currentUsername);
        editor.putString("last_username_countrycode", currentUsernameCountryCode);
        editor.putString("last_msisdn", currentMsisdn);
        editor.putString("last_msisdn_countrycode", currentMsisdnCountryCode);
        editor.commit();
    }

    /**
     * Reads the call-forward flag and number into AppInfo and commits them; the result is 1 on
     * success, and every failure, including a server message error, throws RemoteException.
     */
    public static RmiResult getCallForwardInfoRequest(Context context) throws RemoteException {
        RmiResult rmiResult = null;

        try {
            rmiResult = new RmiResult();

            AppInfo ai = AppDataMgr.getAppInfo(context);

            GetCallForwardInfoResp getCallForwardInfoReq = new GetCallForwardInfoResp();
            getCallForwardInfoReq.setUsername(ai.getAccountId());
            getCallForwardInfoReq.setServiceName("BelremexVoip");
            getCallForwardInfoReq.setOperatorId(OPERATOR_ID);

            Log.i(context, "GetCallForwardInfoReq:" + getCallForwardInfoReq.toString());
            WaviRmiRestSvc restSvc = new WaviRmiRestSvc(AppDataMgr.getStar21SvcRmiEndPoint1(ai), WaviConstant.REST_TIMEOUT_MILI);
            GetCallForwardInfoResp getCallForwardInfoResp = restSvc.invokeGetCallForwardInfo(
                    context, getCallForwardInfoReq, ai.getAccessToken());
            Log.i(context, "GetCallForwardInfoResp:" + getCallForwardInfoResp.toString());

            ai.setCallForwardFlag(getCallForwardInfoResp.getCallForwardFlag());
            ai.setCallForwardNum(getCallForwardInfoResp.getCallForwardNum());

            AppDataMgr.commitAppInfo(context, ai);

            rmiResult.setResult(1);
        } catch (RestMessageException rme) {

            Log.i(context, "GetCallForwardInfo RestException:" + rme.getStatusCode() + " - " + rme.getMessage());
            throw new RemoteException();
        } catch (RestHttpException rhe) {
            Log.i(context, "GetCallForwardInfo HttpException:" + rhe.getStatusCode() + " - " + rhe.getMessage());
            throw new RemoteException();
        } catch (Exception e) {
            Log.i(context, "GetCallForwardInfo " + e.getClass() + ":" + e.getMessage());
            throw new RemoteException();
        }

        return rmiResult;
    }

    /**
     * Sends the requested call-forward flag and number. On a true reply the values that were sent
     * are stored in AppInfo and the result is 1; a false reply gives 0 and leaves AppInfo
     * unchanged. A RestMessageException also gives 0, with the server message; HTTP and other
     * failures throw RemoteException.
     */
    public static RmiResult updateCallForwardInfoRequest(Context context, String cfFlag, String cfNum)
            throws RemoteException {
        RmiResult rmiResult = null;

        try {
            rmiResult = new RmiResult();

            AppInfo ai = AppDataMgr.getAppInfo(context);

            UpdateCallForwardInfoReq updateCallForwardInfoReq = new UpdateCallForwardInfoReq();
            updateCallForwardInfoReq.setUsername(ai.getAccountId());
            updateCallForwardInfoReq.setCallForwardFlag(cfFlag);
            updateCallForwardInfoReq.setCallForwardNum(cfNum);
            updateCallForwardInfoReq.setServiceName("BelremexVoip");
            updateCallForwardInfoReq.setOperatorId(OPERATOR_ID);

            Log.i(context, "UpdateCallForwardInfoReq:" + updateCallForwardInfoReq.toString());
            WaviRmiRestSvc restSvc = new WaviRmiRestSvc(AppDataMgr.getStar21SvcRmiEndPoint1(ai), WaviConstant.REST_TIMEOUT_MILI);
            boolean updateCallForwardInfoResp = restSvc.invokeUpdateCallForwardInfo(
                    context, updateCallForwardInfoReq, ai.getAccessToken());

            if (updateCallForwardInfoResp) {
                rmiResult.setResult(1);

                ai.setCallForwardFlag(updateCallForwardInfoReq.getCallForwardFlag());
                ai.setCallForwardNum(updateCallForwardInfoReq.getCallForwardNum());

                AppDataMgr.commitAppInfo(context, ai);
            } else {
                rmiResult.setResult(0);
            }
        } catch (RestHttpException rhe) {
            Log.i(context, "UpdateCallForwardInfo HttpException:" + rhe.getStatusCode() + " - " + rhe.getMessage());
            throw new RemoteException();
        } catch (RestMessageException rme) {
            Log.i(context, "UpdateCallForwardInfo RestException:" + rme.getStatusCode() + " - " + rme.getMessage());
            rmiResult.setResult(0);
            rmiResult.setUtf8ErrorMsg(rme.getMessage());
            rmiResult.setAsciiErrorMsg(rme.getMessage());
        } catch (Exception e) {
            Log.i(context, "UpdateCallForwardInfo " + e.getClass() + ":" + e.getMessage());
            throw new RemoteException();
        }

        return rmiResult;
    }

    /**
     * Zero-length arrays used only as monitors: callHistoryLock serialises syncCallHistory calls
     * and syncMessageLock serialises syncSMS calls, so the two syncs can overlap each other but
     * never themselves.
     */
    private static final Object[] callHistoryLock = new Object[0];
    private static final Object[] syncMessageLock = new Object[0];

    /**
     * Pulls new voice mail and missed-call entries, then reports retrieved voice mails as synced,
     * returning at once before activation. performSyncVoiceMailState takes syncVMLock inside this
     * lock, so the lock order is callHistoryLock then syncVMLock. A null label stores entries
     * without posting a notification.
     */
    public static void syncCallHistory(Context ctx, String label) throws RemoteException {
       synchronized (callHistoryLock) {
            if (!AppDataMgr.getAppInfo(ctx).isActivated())
                return;

            retrieveVMMCN(ctx,label);
            performSyncVoiceMailState(ctx);
        }
    }


    /**
     * Pulls new SMS messages under its own lock and does nothing before activation.
     */
    public static void syncSMS(Context ctx, String label) throws RemoteException {
       synchronized (syncMessageLock) {
            if (!AppDataMgr.getAppInfo(ctx).isActivated())
                return;

            getMessage(ctx,label);
        }
    }

    /**
     * Reads the voice mail language id into AppInfo and commits it. The result is 1 on success or
     * -1 with the server message on a RestMessageException; HTTP and other failures throw
     * RemoteException.
     */
    public static RmiResult getVMLanguageID(Context context)
            throws RemoteException {
        RmiResult rmiResult = null;

        try {
            rmiResult = new RmiResult();

            AppInfo ai = AppDataMgr.getAppInfo(context);

            GetVMLanguageIDReq getVMLanguageIDReq = new GetVMLanguageIDReq();
            getVMLanguageIDReq.setUsername(ai.getAccountId());
            getVMLanguageIDReq.setServiceName("BelremexVoip");
            getVMLanguageIDReq.setOperatorId(OPERATOR_ID);

            Log.i(context, "GetVMLanguageIDReq:" + getVMLanguageIDReq.toString());
            WaviRmiRestSvc restSvc = new WaviRmiRestSvc(AppDataMgr.getStar21SvcRmiEndPoint1(ai), WaviConstant.REST_TIMEOUT_MILI);
            GetVMLanguageIDResp getVMLanguageIDResp = restSvc.invokeGetVMLanguageIDReq(
                    context, getVMLanguageIDReq, ai.getAccessToken());
            Log.i(context, "GetVMLanguageIDResp:" + getVMLanguageIDResp.toString());

            ai.setVmLanguageID(getVMLanguageIDResp.getVmLangId());

            AppDataMgr.commitAppInfo(context, ai);

            rmiResult.setResult(1);
        } catch (RestMessageException rme) {
            Log.i(context, "GetVMLanguageID RestException:" + rme.getStatusCode() + " - " + rme.getMessage());
            rmiResult.setResult(-1);
            rmiResult.setAsciiErrorMsg(rme.getMessage());
            rmiResult.setUtf8ErrorMsg(rme.getMessage());
        } catch (RestHttpException rhe) {
            Log.i(context, "GetVMLanguageID HttpException:" + rhe.getStatusCode() + " - " + rhe.getMessage());
            throw new RemoteException();
        } catch (Exception e) {
            Log.i(context, "GetVMLanguageID " + e.getClass() + ":" + e.getMessage());
            throw new RemoteException();
        }

        return rmiResult;
    }

    /**
     * Sets the voice mail language id. The result is 1 when the server accepts it, after which the
     * sent id is stored; 0 when it answers false; -1 with the server message on a
     * RestMessageException; other failures throw RemoteException.
     */
    public static RmiResult updateVMLanguageID(Context context, String vmLangID) throws RemoteException {
        RmiResult rmiResult = null;

        try {
            rmiResult = new RmiResult();

            AppInfo ai = AppDataMgr.getAppInfo(context);

            UpdateVMLanguageIDReq updateVMLanguageIDReq = new UpdateVMLanguageIDReq();
            updateVMLanguageIDReq.setUsername(ai.getAccountId());
            updateVMLanguageIDReq.setLanguageId(vmLangID);
            updateVMLanguageIDReq.setServiceName("BelremexVoip");
            updateVMLanguageIDReq.setOperatorId(OPERATOR_ID);

            Log.i(context, "UpdateVMLanguageIDReq:" + updateVMLanguageIDReq.toString());
            WaviRmiRestSvc restSvc = new WaviRmiRestSvc(AppDataMgr.getStar21SvcRmiEndPoint1(ai), WaviConstant.REST_TIMEOUT_MILI);
            boolean updateVMLanguageIDResp = restSvc.invokeUpdateVMLanguageIDReq(
                    context, updateVMLanguageIDReq, ai.getAccessToken());
            Log.i(context, "UpdateVMLanguageIDResp:" + updateVMLanguageIDResp);

            if (updateVMLanguageIDResp) {
                rmiResult.setResult(1);

                ai.setVmLanguageID(updateVMLanguageIDReq.getLanguageId());
                AppDataMgr.commitAppInfo(context, ai);
            } else {
                rmiResult.setResult(0);
            }
        } catch (RestMessageException rme) {
            Log.i(context, "UpdateVMLanguageID RestException:" + rme.getStatusCode() + " - " + rme.getMessage());
            rmiResult.setResult(-1);
            rmiResult.setAsciiErrorMsg(rme.getMessage());
            rmiResult.setUtf8ErrorMsg(rme.getMessage());
        } catch (RestHttpException rhe) {
            Log.i(context, "UpdateVMLanguageID HttpException:" + rhe.getStatusCode() + " - " + rhe.getMessage());
            throw new RemoteException();
        } catch (Exception e) {
            Log.i(context, "UpdateVMLanguageID " + e.getClass() + ":" + e.getMessage());
            throw new RemoteException();
        }

        return rmiResult;
    }


    /**
     * Sends device, SIM, locale and network details with the stored account id and MSISDN and
     * ignores the reply body. Success reuses ACTIVATION_SINGLE_STEP_RESULT as its result code; a
     * RestMessageException gives the server status code and message, and other failures throw
     * RemoteException.
     */
    public static RmiResult sendCallMeRequest (
            Context context) throws RemoteException {
        RmiResult rmiResult = new RmiResult();

        try {
            AppInfo ai = AppDataMgr.getAppInfo(context);

            CallMeReq req = new CallMeReq();

            req.setUsername(ai.getAccountId());
            req.setRegMsisdn(ai.getMsisdn());
            req.setDeviceType("Android");
            req.setModel(Build.MODEL);
            req.setOsVersion(Build.VERSION.RELEASE);
            req.setDeviceId(ai.getDeviceId());
            req.setSimInfo(ai.getSimInfo());
            req.setDeviceLang(Locale.getDefault().toString().toUpperCase(Locale.getDefault()));

            WaviUtils.ConnectState cs = WaviUtils.haveNetworkConnectionGetState(context);
            if (cs == WaviUtils.ConnectState.MOBILE_CONNECTED) {
                req.setbWifiStatus(false);
                req.setB3GStatus(true);
            } else if (cs == WaviUtils.ConnectState.WIFI_CONNECTED) {
                req.setbWifiStatus(true);
                req.setB3GStatus(false);
            } else {
                req.setbWifiStatus(false);
                req.setB3GStatus(false);
            }

            req.setAppVersion(context.getString(hk.belremex.dialer.R.string.string_internal_version_name));
            req.setServiceName("BelremexVoip");
            req.setOperatorId(OPERATOR_ID);

            Log.i(context, "CallMeReq:" + req.toString());
            WaviRmiRestSvc svc = new WaviRmiRestSvc(AppDataMgr.getStar21SvcRmiEndPoint1(ai), WaviConstant.REST_TIMEOUT_MILI);
            svc.invokeCallMeReq(context, req);

            rmiResult.setResult(ACTIVATION_SINGLE_STEP_RESULT);
        } catch (RestHttpException rhe) {
            Log.i(context, "CallMeRequest HttpException:" + rhe.getStatusCode() + " - " + rhe.getMessage());
            throw new RemoteException();
        } catch (RestMessageException rme) {
            Log.i(context, "CallMeRequest RestException:" + rme.getStatusCode() + " - " + rme.getMessage());
            rmiResult.setResult(rme.getStatusCode());
            rmiResult.setAsciiErrorMsg(rme.getMessage());
            rmiResult.setUtf8ErrorMsg(rme.getMessage());
        } catch (Exception e) {
            Log.i(context, "CallMeRequest " + e.getClass() + ":" + e.getMessage());
            throw new RemoteException();
        }

        return rmiResult;
    }

    /**
     * Reports retrieved voice mails without first pulling new entries; it takes only syncVMLock,
     * not callHistoryLock.
     */
    public static void syncVoiceMailState(Context context) throws RemoteException {
        performSyncVoiceMailState(context);
    }

    /**
     * Starts an Mp3DownloadTask for one voice mail file with the given listener, passing the call
     * history URI and 20000 to startDownload. Exceptions from starting it are logged and not
     * rethrown.
     */
    public static void setFileListenerAndDownload (Context context, FileDownloadListener listener,
            String fileUrl, String fileName, String extDir) throws RemoteException{
        Mp3DownloadTask task = new Mp3DownloadTask(context, fileUrl, fileName, extDir);
        task.setListener(listener);
        try {
            task.startDownload(CallHistoryProvider.CONTENT_URI, 20000);
        } catch (Exception e) {
            Log.i(context, "Download VoiceMail - " + e.getClass() + ":" + e.getMessage());
        }
    }

    /**
     * Download tasks for the four zipped documents, created on first request and never cleared in
     * this class; each URL is fixed at creation from the endpoint AppInfo gave at that moment.
     */
    private static ZipDownloadTask sdDownloadtask = null;
    private static ZipDownloadTask h2ucDownloadtask = null;
    private static ZipDownloadTask faqDownloadtask = null;
    private static ZipDownloadTask tncDownloadtask = null;

    /**
     * Creates the service-detail task once, with the operator id filled into the path and the
     * {lang} placeholder left as is, then on every call sets the listener together with the
     * current locale language.
     */
    public static void setServiceDetailListenerAndUpdate(Context context, FileDownloadListener listener) throws RemoteException{
        if (sdDownloadtask == null) {
            String path = "/download/{operatorID}/android_sd_{lang}.zip";
            String basePath = AppDataMgr.getStar21SvcRmiEndPoint1(AppDataMgr.getAppInfo(context));
            String url = basePath + path.replace("{operatorID}", WaviService.OPERATOR_ID);

            sdDownloadtask = new ZipDownloadTask(context, url, 20000);
        }

        sdDownloadtask.setListener(listener, WaviUtils.getLocaleLanguage());
    }

    /**
     * Same pattern as setServiceDetailListenerAndUpdate, for the how-to-use zip.
     */
    public static void setHowToUseListenerAndUpdate(Context context, FileDownloadListener listener) throws RemoteException{
        if (h2ucDownloadtask == null) {
            String path = "/download/{operatorID}/android_h2u_{lang}.zip";
            String basePath = AppDataMgr.getStar21SvcRmiEndPoint1(AppDataMgr.getAppInfo(context));
            String url = basePath + path.replace("{operatorID}", WaviService.OPERATOR_ID);

            h2ucDownloadtask = new ZipDownloadTask(context, url, 20000);
        }

        h2ucDownloadtask.setListener(listener, WaviUtils.getLocaleLanguage());
    }
    /**
     * Same pattern as setServiceDetailListenerAndUpdate, for the FAQ zip.
     */
    public static void setFaqListenerAndUpdate(Context context, FileDownloadListener listener) throws RemoteException{
        if (faqDownloadtask == null) {
            String path = "/download/{operatorID}/android_faq_{lang}.zip";
            String basePath = AppDataMgr.getStar21SvcRmiEndPoint1(AppDataMgr.getAppInfo(context));
            String url = basePath + path.replace("{operatorID}", WaviService.OPERATOR_ID);

            faqDownloadtask = new ZipDownloadTask(context, url, 20000);
        }
        faqDownloadtask.setListener(listener, WaviUtils.getLocaleLanguage());
    }

    /**
     * Same pattern as setServiceDetailListenerAndUpdate, for the terms zip.
     */
    public static void setTnCListenerAndUpdate(Context context, FileDownloadListener listener) throws RemoteException{
        if (tncDownloadtask == null) {
            String path = "/download/{operatorID}/android_tnc_{lang}.zip";
            String basePath = AppDataMgr.getStar21SvcRmiEndPoint1(AppDataMgr.getAppInfo(context));
            String url = basePath + path.replace("{operatorID}", WaviService.OPERATOR_ID);

            tncDownloadtask = new ZipDownloadTask(context, url, 20000);
        }
        tncDownloadtask.setListener(listener, WaviUtils.getLocaleLanguage());
    }

    /**
     * App-check flow for an activated device: sends device and account details with the stored
     * token, copies addresses, transports, feature mask and class, debug flag and version info
     * into AppInfo, then resolves hosts, derives flags, fetches the audio profile, commits, saves
     * the identity and reports secure SIP. A server message error gives the listener its status
     * and text, an HTTP error its status, a JSON error -1, anything else connectionError; each
     * returns false.
     */
    private static boolean executeActivatedFlow(Context context, PhoneInfo pi, String notificationToken, AppListener listener) {
        try {
            // Call AppCheckReq service
            AppInfo ai = AppDataMgr.getAppInfo(context);
            Log.i(context, "AppInfo before appCheckReq:" + ai.toString());

            AppCheckReq appCheckReq = new AppCheckReq();
            appCheckReq.setUsername(ai.getAccountId());
            appCheckReq.setRegMsisdn(ai.getMsisdn());
            appCheckReq.setDeviceType("Android");
            appCheckReq.setModel(Build.MODEL);
            appCheckReq.setOsVersion(Build.VERSION.RELEASE);
            appCheckReq.setDeviceId(ai.getDeviceId());
            appCheckReq.setSimInfo(ai.getSimInfo());
            appCheckReq.setAppVersion(context.getString(hk.belremex.dialer.R.string.string_internal_version_name));
            appCheckReq.setDeviceLang(Locale.getDefault().toString().toUpperCase(Locale.getDefault()));
            appCheckReq.setServiceName("BelremexVoip");
            appCheckReq.setOperatorId(OPERATOR_ID);
            appCheckReq.setNotificationToken(ai.getNotificationToken());

            Log.i(context, "AppCheckReq:" + appCheckReq.toString());
            WaviRmiRestSvc restSvc = new WaviRmiRestSvc(AppDataMgr.getStar21SvcRmiEndPoint1(ai), WaviConstant.REST_TIMEOUT_MILI);
            AppCheckResp appCheckResp = restSvc.invokeAppCheckReq(
                    context, appCheckReq, ai.getAccessToken());
            Log.i(context, "AppCheckResp:" + appCheckResp.toString());

            // Fields are taken fresh from the reply before resolveSIPserverIP rewrites the
            // transports, so each check resolves the server's host names rather than reusing IPs
            // saved by an earlier run.
            ai.setOperatorType(appCheckResp.getOperatorType());
            ai.setProvType(appCheckResp.getProvType());
            ai.setLatestAppVersion(appCheckResp.getLatestAppVersion());
            ai.setSipServer1Addr(appCheckResp.getDefaultSipServer1());
            ai.setSipServer2Addr(appCheckResp.getDefaultSipServer2());
            ai.setSipServerPort(appCheckResp.getDefaultSipPort());
            ai.setSipLocalPort(appCheckResp.getLocalSipPort());
            ai.setApiServer1Addr(appCheckResp.getDefaultApiServer1());
            ai.setApiServer2Addr(appCheckResp.getDefaultApiServer2());
            ai.setApiServerPort(appCheckResp.getDefaultApiPort());
            ai.setFeatureMaskList(appCheckResp.getFeatureMaskList());
            ai.setDefaultCountryCode(appCheckResp.getDefaultCountryCode());
            ai.setDebugFlag(appCheckResp.getDebugFlag());
            ai.setFeatureClass(appCheckResp.getFeatureClass());
            ai.setCfAllowedCountryCodeList(appCheckResp.getCfAllowedCountryCodeList());
            ai.setSipTransport(appCheckResp.getSipTransport());
            ai.setNormalSipTransport(appCheckResp.getNormalSipTransport());
            ai.setSecureSipTransport(appCheckResp.getSecureSipTransport());
            ai.setTunnelSipTransport(appCheckResp.getTunnelSipTransport());

            restSvc.setEndPoint(AppDataMgr.getStar21SvcRmiEndPoint1(ai));

            //------------------- Resolve SIP server IP---------------------
            resolveSIPserverIP(context, ai);
            //-------------------------------------------------------------

            readFlagAndSetAppInfo(context, ai);

            sendAudioProfileRequest(context, ai);

            Log.i(context, "AppInfo after appCheckReq:" + ai.toString());
            AppDataMgr.commitAppInfo(context, ai);
            AppDataMgr.commitLinphoneConfig(context, ai);

            // Unlike activation, no history comparison happens in this flow; the identity is saved
            // again on every successful check.
            saveLastActivateUsername(context, ai.getUsername(), ai.getUsernameCountryCode(),
                    ai.getMsisdn(), ai.getMsisdnCountryCode());
            sendToggleSecureSip(context, ai);
        } catch (RestMessageException rme) {
            Log.i(context, "AppCheckReq RestException:" + rme.getStatusCode() + " - " + rme.getMessage());

            if (listener != null)
                listener.onAppCheckError(rme.getStatusCode(), rme.getMessage(), rme);

            return false;
        } catch (RestHttpException rhe) {
            Log.i(context, "AppCheckReq HttpException:" + rhe.getStatusCode() + " - " + rhe.getMessage());

            if (listener != null)
                listener.onAppCheckError(rhe.getStatusCode(), null, rhe);

            return false;
        } catch (JSONException je) {
            Log.i(context, "AppCheckReq " + je.getClass() + ":" + je.getMessage());

            if (listener != null)
                listener.onAppCheckError(-1, null, je);

            return false;
        } catch (Exception e) {
            Log.i(context, "AppCheckReq " + e.getClass() + ":" + e.getMessage());

            if (listener != null)
                listener.connectionError();

            return false;
        }

        // Completion is reported only when the whole try block finished without an exception.
        if (listener != null)
            listener.onAppCheckComplete();

        return true;
    }

    /**
     * Operator-info flow before activation: no account or token is sent, only device, OS,
     * subscriber id and app version. The reply sets operator type, provisioning type, feature
     * mask, languages and log address. Device id, subscriber id and phone number from PhoneInfo
     * replace stored values only when non-empty, so a blank read keeps the saved one. Every error
     * goes to onOperatorInfoError, with -1 when there is no status, and returns false.
     */
    private static boolean executeNonActivatedFlow(Context context, PhoneInfo pi, AppListener listener) {
        try {
            // Call OperatorInfoReq service
            AppInfo ai = AppDataMgr.getAppInfo(context);
            Log.i(context, "AppInfo Before OperatorInfoReq:" + ai.toString());

            OperatorInfoReq operatorInfoReq = new OperatorInfoReq();
            operatorInfoReq.setDeviceType("Android");
            operatorInfoReq.setModel(Build.MODEL);
            operatorInfoReq.setOsVersion(Build.VERSION.RELEASE);

            // The subscriber id read from the device is sent directly, not the SIM info stored in
            // AppInfo.
            operatorInfoReq.setSimInfo(pi.getSubsciberId());
            operatorInfoReq.setAppVersion(context.getString(hk.belremex.dialer.R.string.string_internal_version_name));
            operatorInfoReq.setServiceName("BelremexVoip");
            operatorInfoReq.setOperatorId(OPERATOR_ID);

            Log.i(context, "OperatorInfoReq:" + operatorInfoReq.toString());
            WaviRmiRestSvc restSvc = new WaviRmiRestSvc(AppDataMgr.getStar21SvcRmiEndPoint1(ai), WaviConstant.REST_TIMEOUT_MILI);
            OperatorInfoResp operatorInfoResp = restSvc.invokeOperatorInfoReq(context, operatorInfoReq);
            Log.i(context, "OperatorInfoResp:" + operatorInfoResp.toString());

            ai.setOperatorType(operatorInfoResp.getOperatorType());
            ai.setProvType(operatorInfoResp.getProvType());
            ai.setLatestAppVersion(operatorInfoResp.getLatestAppVersion());
            ai.setFeatureMaskList(operatorInfoResp.getFeatureMaskList());
            ai.setDefaultCountryCode(operatorInfoResp.getDefaultCountryCode());
            ai.setDefaultLangCode(operatorInfoResp.getDefaultLangCode());
            ai.setSecondLangCode(operatorInfoResp.getSecondLangCode());
            ai.setDebuglogFtpAddress(operatorInfoResp.getDebuglogFtpAddress());

            if (pi.getDeviceId() != null && !pi.getDeviceId().equals(""))
                ai.setDeviceId(pi.getDeviceId());
            if (pi.getSubsciberId() != null && !pi.getSubsciberId().equals(""))
                ai.setSimInfo(pi.getSubsciberId());

            if (pi.getPhoneNumber() != null && !pi.getPhoneNumber().equals(""))
                ai.setMsisdn(pi.getPhoneNumber());

            readFlagAndSetAppInfo(context, ai);

            // This editor commits after readFlagAndSetAppInfo's own commit, so when auto-connect
            // is allowed both service mode preferences end up true; when it is not,
            // readFlagAndSetAppInfo has already set them false.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            if (ai.isAllowAutoConnect()) {
                editor.putBoolean(context.getString(R.string.pref_service_mode_actual), true);
                editor.putBoolean(context.getString(R.string.pref_service_mode_display), true);
            }

            // The echo status comes from the stored AppInfo, since this flow fetches no audio
            // profile: 0 turns echo cancellation off and any other value turns it on.
            if (ai.getEchoCancelInitStatus() == 0) {
                // OFF
                editor.putBoolean(context.getString(R.string.pref_echo_cancellation_key), false);
            } else {
                // ON
                editor.putBoolean(context.getString(R.string.pref_echo_cancellation_key), true);
            }
            // Every successful operator-info run marks the last manual mode as on.
            editor.putBoolean(context.getString(R.string.pref_last_manual_mode_on), true);
            editor.commit();

            // The alarm is scheduled before AppInfo is committed; an exception earlier in the
            // block skips it.
            LocationReceiver.setLocationReceiverAlarm(context);

            Log.i(context, "AppInfo After OperatorInfoReq:" + ai.toString());
            AppDataMgr.commitAppInfo(context, ai);
        } catch (RestMessageException rme) {
            Log.i(context, "OperatorInfoReq RestException:" + rme.getStatusCode() + " - " + rme.getMessage());

            if (listener != null)
                listener.onOperatorInfoError(rme.getStatusCode(), rme.getMessage(), rme);

            return false;
        } catch (RestHttpException rhe) {
            Log.i(context, "OperatorInfoReq HttpException:" + rhe.getStatusCode() + " - " + rhe.getMessage());

            if (listener != null)
                listener.onOperatorInfoError(rhe.getStatusCode(), null, rhe);

            return false;
        } catch (Exception e) {
            Log.i(context, "OperatorInfoReq " + e.getClass() + ":" + e.getMessage());

            if (listener != null)
                listener.onOperatorInfoError(-1, null, e);

            return false;
        }

        if (listener != null)
            listener.onOperatorInfoComplete();

        return true;
    }

    /**
     * Derives AppInfo's boolean options from operator type, feature mask and feature class, then
     * adjusts preferences. For type M, in any case, only single-step activation follows the mask,
     * and require-MSISDN and call-forward are forced off; for other types single-step is off and
     * those two follow their bits. Example: mask 13 with type M gives single step and auto-connect
     * on, call-forward off; another type gives single step off, call-forward on. Operator type and
     * debug flag must be non-null.
     */
    private static void readFlagAndSetAppInfo(Context context, AppInfo ai) {
        String operatorType = ai.getOperatorType();
        int featureMask = ai.getFeatureMaskList();

        if (operatorType.equalsIgnoreCase("M")) {
            if ((featureMask & FEATURE_MASK_SINGLE_STEP_ACTIVATION_FLAG) == FEATURE_MASK_SINGLE_STEP_ACTIVATION_FLAG)
                ai.setSingleStepActivation(true);
            else
                ai.setSingleStepActivation(false);

            ai.setRequireMsisdn(false);
            ai.setShowCallFowardOption(false);
        } else {
            ai.setSingleStepActivation(false);

            if ((featureMask & FEATURE_MASK_REQUIRE_MSISDN_FLAG) == FEATURE_MASK_REQUIRE_MSISDN_FLAG)
                ai.setRequireMsisdn(true);
            else
                ai.setRequireMsisdn(false);

            if ((featureMask & FEATURE_MASK_SHOW_CALL_FORWARD_FLAG) == FEATURE_MASK_SHOW_CALL_FORWARD_FLAG)
                ai.setShowCallFowardOption(true);
            else
                ai.setShowCallFowardOption(false);
        }

        if ((featureMask & FEATURE_MASK_AUTO_CONNECT_FLAG) == FEATURE_MASK_AUTO_CONNECT_FLAG)
            ai.setAllowAutoConnect(true);
        else
            ai.setAllowAutoConnect(false);

        if ((featureMask & FEATURE_MASK_SHOW_DATA_QUALITY_TEST_FLAG) == FEATURE_MASK_SHOW_DATA_QUALITY_TEST_FLAG)
            ai.setShowDataQualityTestOption(true);
        else
            ai.setShowDataQualityTestOption(false);


        // Follow Me flags from the feature mask, overridden below by the feature class
        if ((featureMask & FEATURE_MASK_SHOW_FOLLOW_ME_SMS) == FEATURE_MASK_SHOW_FOLLOW_ME_SMS)
            ai.setFollowMeSms(true);
        else
            ai.setFollowMeSms(false);

        if ((featureMask & FEATURE_MASK_SHOW_FOLLOW_ME_VOICE) == FEATURE_MASK_SHOW_FOLLOW_ME_VOICE)
            ai.setFollowMeVoice(true);
        else
            ai.setFollowMeVoice(false);

        // The feature class settles the follow-me values: a mask with bit 32 set but a class
        // without bit 8 still leaves follow-me SMS false.
        int featureClass = ai.getFeatureClass();

        if ((featureClass & FEATURE_CLASS_FOLLOW_ME_SMS) == FEATURE_CLASS_FOLLOW_ME_SMS)
            ai.setFollowMeSms(true);
        else
            ai.setFollowMeSms(false);

        if ((featureClass & FEATURE_CLASS_FOLLOW_ME_CALL) == FEATURE_CLASS_FOLLOW_ME_CALL)
            ai.setFollowMeVoice(true);
        else
            ai.setFollowMeVoice(false);


        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Auto-connect not allowed forces both service mode preferences off; when it is allowed
        // they are left untouched here.
        if (!ai.isAllowAutoConnect()) {
            editor.putBoolean(context.getString(R.string.pref_service_mode_actual), false);
            editor.putBoolean(context.getString(R.string.pref_service_mode_display), false);
        }

        // Debug flag e, in any case, turns debug logging on; otherwise a version name ending in
        // .00, such as 2.1.00, turns it off, and any other version, such as 2.1.01, leaves the
        // preference as it was.
        if (ai.getDebugFlag().equalsIgnoreCase("e")) {
            editor.putBoolean(context.getString(R.string.pref_debug_log), true);
            android.util.Log.e("direct", "wavi service preference debug :true");
            // The phone type is only logged; nothing else reads it.
            int phoneType = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType();
            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_CDMA:
                    Log.d(context, "Phone Type: CDMA");
                    break;
                case TelephonyManager.PHONE_TYPE_GSM:
                    Log.d(context, "Phone Type: GSM");
                    break;
                case TelephonyManager.PHONE_TYPE_NONE:
                    Log.d(context, "Phone Type: NONE");
                    break;
                case TelephonyManager.PHONE_TYPE_SIP:
                    Log.d(context, "Phone Type: SIP");
                    break;
                default:
                    Log.d(context, "Phone Type: UNKNOWN");
                    break;

            }
        }else if (context.getString(hk.belremex.dialer.R.string.string_internal_version_name).endsWith(".00")){
            editor.putBoolean(context.getString(R.string.pref_debug_log), false);
            android.util.Log.e("direct", "wavi service preference debug :false");
        }

        editor.commit();
    }

    /**
     * Reports whether the platform offers acoustic echo cancellation; the answer is sent in the
     * audio profile request.
     */
    private static boolean getIsAcousticEchoCancelerAvailable () {
        return AcousticEchoCanceler.isAvailable();
    }

    /**
     * Fetches audio tuning values for this model and OS and copies them into the given AppInfo
     * without committing; the caller commits. Any failure is only logged, so AppInfo keeps its
     * previous audio values and activation or the app check still proceeds.
     */
    private static void sendAudioProfileRequest(Context context, AppInfo ai) {
        try {
            AudioProfileReq req = new AudioProfileReq();

            req.setDeviceType("Android"); // Android / iOS
            req.setModel(Build.MODEL);
            req.setOsVersion(Build.VERSION.RELEASE);
            req.setHasAec(getIsAcousticEchoCancelerAvailable());
            req.setServiceName("BelremexVoip");
            req.setOperatorId(OPERATOR_ID);

            Log.i(context, "AudioProfileReq:" + req.toString());
            WaviRmiRestSvc svc = new WaviRmiRestSvc(AppDataMgr.getStar21SvcRmiEndPoint1(ai), WaviConstant.REST_TIMEOUT_MILI);
            AudioProfileResp resp = svc.invokeAudioProfileReq(context, req);
            Log.i(context, "AudioProfileResp:" + resp.toString());

            ai.setAudioSource(resp.getAudioSource());
            ai.setMicGainDefault(resp.getMicGainDefault());
            ai.setMicGainUnit(resp.getMicGainUnit());
            ai.setPlaybackGainDefault(resp.getPlaybackGainDefault());
            ai.setPlaybackGainUnit(resp.getPlaybackGainUnit());

            ai.setEchoCancelInitStatus(resp.getEchoCancelInitStatus());
            ai.setEcDelay(resp.getEcDelay());
            ai.setEcTailLen(resp.getEcTailLen());
            ai.setEcholimiter(resp.getEcholimiter());
            ai.setElForce(resp.getElForce());
            ai.setElSustain(resp.getElSustain());
            ai.setElThres(resp.getElThres());
        } catch (RestHttpException rhe) {
            Log.i(context, "AudioProfileRequest HttpException:" + rhe.getStatusCode() + " - " + rhe.getMessage());
        } catch (RestMessageException rme) {
            Log.i(context, "AudioProfileRequest RestException:" + rme.getStatusCode() + " - " + rme.getMessage());
        } catch (Exception e) {
            Log.i(context, "AudioProfileRequest " + e.getClass() + ":" + e.getMessage());
        }
    }

    /**
     * Projection and selection for getPrevMsgId, matching VM and MCN rows; CFMCN rows are not
     * matched.
     */
    private static final String[]
            MESSAGE_ID_PROJECTION = {"message_id"};
    private static final String MESSAGE_ID_SELECTION = "type=? OR type=?";

    /**
     * Returns the message id of the newest VM or MCN row by start time, or an empty string when
     * there is none or the query gives no cursor; retrieveVMMCN uses it as the fallback cursor.
     */
    private static String getPrevMsgId(Context context) {
        String msgId = "";
        Cursor c = context.getContentResolver().query(CallHistoryProvider.CONTENT_URI,
                MESSAGE_ID_PROJECTION, MESSAGE_ID_SELECTION, new String[]{"VM", "MCN"},
                "start_time DESC LIMIT 1");
        if (c != null) {
            if (c.moveToFirst()) {
                msgId = c.getString(c.getColumnIndex("message_id"));
            }
            c.close();
        }

        return msgId;
    }

    /**
     * Projection shared by getAllVMMCNId and performSyncVoiceMailState, which read the message_id
     * column from it.
     */
    private static final String[] VMMCN_PROJECTION = {"message_id", "voice_mail_url"};
    private static final String VMMCN_SELECTION = "message_id IS NOT NULL";

    /**
     * Collects every non-null message id in call history, of any type, so retrieveVMMCN can skip
     * items already stored; returns an empty set when the query gives no cursor.
     */
    private static Set<String> getAllVMMCNId(Context context) {
        Set<String> allList;

        Cursor c = context.getContentResolver().query(CallHistoryProvider.CONTENT_URI, VMMCN_PROJECTION,
                VMMCN_SELECTION, null, "start_time DESC");
        if (c != null) {
            allList = new HashSet<>(c.getCount());
            while (c.moveToNext()) {
                allList.add(c.getString(c.getColumnIndex("message_id")));
            }
            c.close();
        } else {
            allList = new HashSet<>(0);
        }

        return allList;
    }

    /**
     * Pages new voice mail and missed-call entries from the server into call history. The cursor
     * is vmmcn_last_message_id or, when empty, the newest stored VM/MCN id. Each page holds up to
     * 100 items; the loop stops on an empty page or when the server reports no more. Every failure
     * is logged and swallowed, and the badge is refreshed only when the loop finished without one.
     */
    private static void retrieveVMMCN(Context context, String label) {
        try {
            AppInfo ai = AppDataMgr.getAppInfo(context);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String vmmcnPrevMsgId = pref.getString("vmmcn_last_message_id", "");

            // An empty saved cursor, as left by an account change, falls back to the newest stored
            // entry so items already held are not requested again.
            if (vmmcnPrevMsgId.equals(""))
                vmmcnPrevMsgId = getPrevMsgId(context);

            GetVMMCNListReq req = new GetVMMCNListReq();

            req.setUsername(ai.getAccountId());
            req.setAutoCheckedFlag(true);
            req.setLimit(100);
            req.setMsgMode("N");
            req.setServiceName("BelremexVoip");
            req.setOperatorId(OPERATOR_ID);

            while (true) {
                req.setPrevMsgId(vmmcnPrevMsgId);
                Log.i(context, "GetVMMCNListReq:" + req.toString());
                WaviRmiRestSvc svc = new WaviRmiRestSvc(AppDataMgr.getStar21SvcRmiEndPoint1(ai), WaviConstant.REST_TIMEOUT_MILI);
                GetVMMCNListResp resp = svc.invokeGetVMMCNListReq(context, req, ai.getAccessToken());
                Log.i(context, "GetVMMCNListResp:" + resp.toString());

                boolean isMoreData = resp.isHasMore();
                VMMCNitem[] vmmcnItemArr = resp.getMsgList();

                // An empty or missing list ends paging before the cursor is updated, so the saved
                // cursor stays at the last page that had items.
                if (vmmcnItemArr == null || vmmcnItemArr.length <= 0)
                    break;

                List<ContentValues> bulkValues = new ArrayList<ContentValues>(resp.getMsgList().length);
                // Stored ids are re-read for every page and the set grows as items are queued, so
                // an id repeated within a page or across pages is inserted only once.
                Set<String> vmmcnIdList = getAllVMMCNId(context);
                for (VMMCNitem vmmcnItem : resp.getMsgList()) {
                    if (vmmcnIdList.contains(vmmcnItem.getMsgId()))
                        continue;

                    ContentValues cv = new ContentValues();
                    // Only VM, MCN and CFMCN items are stored; any other type is skipped and not
                    // added to the seen set.
                    String vmType = vmmcnItem.getMsgType();
                    if (vmType.equals("VM")) {
                        cv.put("type", "VM");
                    } else if (vmType.equals("MCN")) {
                        cv.put("type", "MCN");
                    } else if (vmType.equals("CFMCN")) {
                        cv.put("type", "CFMCN");
                    } else {
                        continue;
                    }
                    cv.put("phone_num", vmmcnItem.getCallingPartyNum());

                    // Server timestamps are in seconds and converted to milliseconds, e.g. 1000
                    // becomes 1000000; end_time receives the same value.
                    long startTime = vmmcnItem.getMsgUTCTimestamp() * 1000L;    // convert to ms
                    cv.put("start_time", startTime);

                    cv.put("end_time", startTime);

                    cv.put("message_id", vmmcnItem.getMsgId());
                    cv.put("voice_mail_duration", vmmcnItem.getVoiceMailDuration());
                    cv.put("voice_mail_url", vmmcnItem.getVoiceMailUrl());
                    // New rows are flagged so the badge total summed by syncAppBadge counts them.
                    cv.put("show_badge", 1);
                    bulkValues.add(cv);
                    vmmcnIdList.add(vmmcnItem.getMsgId());
                }

                // The notification is posted once per page that has new rows, before the insert,
                // and only when a label was given.
                if (bulkValues.size() > 0) {
                    if (label != null) {
                        showVMMCNnotification(context, label);
                    }
                    context.getContentResolver().bulkInsert(CallHistoryProvider.CONTENT_URI,
                            bulkValues.toArray(new ContentValues[bulkValues.size()]));
                }

                // The cursor is saved after each page, so an interrupted sync resumes from the
                // last completed page rather than from the start.
                SharedPreferences.Editor editor = pref.edit();
                vmmcnPrevMsgId = resp.getLastMsgId();
                editor.putString("vmmcn_last_message_id", vmmcnPrevMsgId);
                editor.commit();
                if (!isMoreData)
                    break;
            }

            syncAppBadge(context);
        } catch (RestMessageException rme) {
            Log.i(context, "GetVMMCNList RestException:" + rme.getStatusCode() + " - " + rme.getMessage());
        } catch (RestHttpException rhe) {
            Log.i(context, "GetVMMCNList HttpException:" + rhe.getStatusCode() + " - " + rhe.getMessage());
        } catch (Exception e) {
            Log.i(context, "GetVMMCNList " + e.getClass() + ":" + e.getMessage());
        }
    }

    /**
     * Matches voice mail rows marked retrieved but not yet synced; performSyncVoiceMailState
     * supplies VM, 1 and 0 as the arguments.
     */
    private static final String VMMCN_NOT_SYNC_SELECTION =
            "type=? AND voice_mail_retrieved=? AND voice_mail_sync=?";

    /**
     * Serialises voice mail sync reporting, whether reached through syncCallHistory or
     * syncVoiceMailState.
     */
    private static final Object[] syncVMLock = new Object[0];

    /**
     * Reports retrieved voice mails to the server, then marks them synced locally. Rows are marked
     * only after the server call returns, so a failure leaves them unsynced to be sent again next
     * time. Ids are deduplicated and empty ones dropped, and missed calls are sent as an empty
     * list. AppInfo is read before the lock is taken.
     */
    private static void performSyncVoiceMailState(Context context) {
        AppInfo ai = AppDataMgr.getAppInfo(context);
        synchronized (syncVMLock) {
            try {
                Cursor c = context.getContentResolver().
                        query(CallHistoryProvider.CONTENT_URI, VMMCN_PROJECTION, VMMCN_NOT_SYNC_SELECTION,
                                new String[]{"VM", String.valueOf(1), String.valueOf(0)},
                                "start_time ASC");
                if (c != null) {
                    Set<String> idList = new HashSet<String>(c.getCount());

                    while (c.moveToNext()) {
                        String id = c.getString(c.getColumnIndex("message_id"));
                        if (id != null && id.length() != 0)
                            idList.add(id);
                    }
                    c.close();

                    // There is no voice mail to update voice mail sync status, do nothing and return
                    if (idList.size() < 1)
                        return;

                    String[] idArr = idList.toArray(new String[idList.size()]);

                    UpdateVMMCNListReq req = new UpdateVMMCNListReq();
                    req.setMissCallList(new String[0]);
                    req.setVoiceMailList(idArr);
                    req.setOperatorId(OPERATOR_ID);
                    req.setServiceName("BelremexVoip");
                    req.setUsername(ai.getAccountId());
                    Log.i(context, "UpdateVMMCNListReq:" + req.toString());
                    WaviRmiRestSvc svc = new WaviRmiRestSvc(AppDataMgr.getStar21SvcRmiEndPoint1(ai), WaviConstant.REST_TIMEOUT_MILI);
                    svc.invokeUpdateVMMCNListReq(context, req, ai.getAccessToken());

                    // Update to DB the voice mail syn status is OK
                    for (String anIdArr : idArr) {
                        // One update per id sets voice_mail_sync to 1 on every row with that
                        // message id.
                        String[] args = new String[]{anIdArr};
                        ContentValues cv = new ContentValues();
                        cv.put("voice_mail_sync", 1);
                        context.getContentResolver().update(CallHistoryProvider.CONTENT_URI, cv,
                                "message_id=?", args);
                    }
                }

            } catch (RestMessageException rme) {
                Log.i(context, "UpdateVMMCNList RestException:" + rme.getStatusCode() + " - " + rme.getMessage());
            } catch (RestHttpException rhe) {
                Log.i(context, "UpdateVMMCNList HttpException:" + rhe.getStatusCode() + " - " + rhe.getMessage());
            } catch (Exception e) {
                Log.i(context, "UpdateVMMCNList " + e.getClass() + ":" + e.getMessage());
            }
        }
    }

    /**
     * Posts the voice mail/missed-call notification with the given label. On Android 8 and later
     * the channel helper runs first, because notifications posted to a channel that does not exist
     * are not shown. Tapping opens MainActivityNew; request code 0 with FLAG_UPDATE_CURRENT reuses
     * one PendingIntent, and FLAG_IMMUTABLE satisfies the mutability flag Android 12 and later
     * require.
     */
    private static void showVMMCNnotification(Context context, String label) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) { // Android 8
            PermissionUtils.createChannelHigh(context);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "belremex_notification_channel")
                .setSmallIcon(hk.belremex.dialer.R.drawable.app_notification_status_green)
                .setContentTitle(context.getString(hk.belremex.dialer.R.string.string_app_name))
                .setContentText(label)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true);

        Intent resultIntent = new Intent(context, MainActivityNew.class);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, 0,
                        resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // mId allows you to update the notification later on.
        mNotificationManager.notify(VMMCN_NOTIF_ID, mBuilder.build());
    }

    /**
     * Sends one SMS through the server and records it as an outgoing, sent row in SMS history with
     * the server's message id, the caller's chat id and the local time. Result 0 means sent; -1
     * with the server message on a RestMessageException; HTTP and other failures throw
     * RemoteException.
     */
    public static RmiResult submitMessage(Context context, String destNum, String msgContent, String chatId)
            throws RemoteException {
        RmiResult rmiResult = null;

        try {
            rmiResult = new RmiResult();
            AppInfo ai = AppDataMgr.getAppInfo(context);

            SubmitMessageReq req = new SubmitMessageReq();
            req.setDestNum(destNum);
            req.setMsgContent(msgContent);
            req.setServiceName("BelremexVoip");
            req.setOperatorId(OPERATOR_ID);

            Log.i(context, "SubmitMessageReq:" + req.toString());
            WaviRmiRestSvc svc = new WaviRmiRestSvc(AppDataMgr.getStar21SvcRmiEndPoint1(ai), WaviConstant.REST_TIMEOUT_MILI);
            SubmitMessageResp resp = svc.invokeSubmitMessageReq(context, req, ai.getAccessToken(), ai.getAccountId());
            Log.i(context, "SubmitMessageResp:" + resp.toString());
            if (resp != null) {
                rmiResult.setResult(0);

                ContentValues cv = new ContentValues();
                cv.put("type", "outgoing");
                cv.put("show_badge", 0);
                cv.put("msgId", resp.getMsgId());
                cv.put("sent", 1);
                cv.put("read", 0);
                cv.put("phone_num", destNum);
                cv.put("chatId", chatId);
                cv.put("time", System.currentTimeMillis());
                cv.put("message", msgContent);
                context.getContentResolver().insert(SmsHistoryProvider.CONTENT_URI, cv);
            }
        } catch (RestMessageException rme) {
            Log.i(context, "SubmitMessage RestException:" + rme.getStatusCode() + " - " + rme.getMessage());
            rmiResult.setResult(-1);
            rmiResult.setAsciiErrorMsg(rme.getMessage());
            rmiResult.setUtf8ErrorMsg(rme.getMessage());
        } catch (RestHttpException rhe) {
            Log.i(context, "SubmitMessage HttpException:" + rhe.getStatusCode() + " - " + rhe.getMessage());
            throw new RemoteException();
        } catch (Exception e) {
            Log.i(context, "SubmitMessage " + e.getClass() + ":" + e.getMessage());
            throw new RemoteException();
        }

        return rmiResult;
    }

    /**
     * Selections for syncAppBadge: unread incoming SMS, unread chat rows not sent by this user,
     * and call history rows flagged for the badge.
     */
    private static final String SMS_SELECTION = "read=? AND type=?";
    private static final String CHAT_SELECTION = "read=? AND from_me=?";
    private static final String[] CALL_HISTORY_BADGE_PROJECTION = {"_id"};
    private static final String CALL_HISTORY_BADGE_SELECTION = "show_badge=?";

    private static final String[] SMS_BADGE_PROJECTION = {"_id"};
    private static final String[] CHAT_BADGE_PROJECTION = {"_id"};

    /**
     * Pages new incoming SMS into history as unread incoming rows and notifies unless the sender
     * is muted or its chat is bound. The cursor is sms_last_message_id, falling back to the value
     * under last_message_id; each page holds up to 100 messages. Failures are logged and
     * swallowed. The stored time is the local receive time, not a server timestamp.
     */
    private static void getMessage(Context context, String label) {
        try {
            AppInfo ai = AppDataMgr.getAppInfo(context);
            GetMessageReq req = new GetMessageReq();
            req.setServiceName("BelremexVoip");
            req.setOperatorId(OPERATOR_ID);
            req.setLimit(100);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String previousId = pref.getString("sms_last_message_id", "");
            if (previousId.equals("")) {
                previousId = pref.getString("last_message_id", "");
            }

            while (true) {
                req.setPreviousLastMsgId(previousId);
                Log.i(context, "GetMessageReq:" + req.toString());
                WaviRmiRestSvc svc = new WaviRmiRestSvc(AppDataMgr.getStar21SvcRmiEndPoint1(ai), WaviConstant.REST_TIMEOUT_MILI);
                GetMessageResp resp = svc.invokeGetMessageReq(context, req, ai.getAccessToken(), ai.getAccountId());
                Log.i(context, "GetMessageResp:" + resp.toString());
                boolean hasMore = resp.isHasMore();
                MessageInfoItem[] msgInfoArray = resp.getMsgList();
                if (msgInfoArray == null || msgInfoArray.length <= 0)
                    break;

                for (MessageInfoItem item : resp.getMsgList()) {
                    ContentValues cv = new ContentValues();
                    cv.put("type", "incoming");
                    cv.put("msgId", item.getId());
                    cv.put("message", item.getMsgContent());
                    cv.put("time", System.currentTimeMillis());
                    cv.put("read", 0);
                    String phoneNum = item.getSrcMsisdn();
                    cv.put("phone_num", phoneNum);
                    // The chat id is the last 8 characters of the raw sender number, or the whole
                    // number when shorter: +1234567890 gives 34567890 and 12345 stays 12345.
                    int length = 8;
                    if (phoneNum.length() <= length) length = phoneNum.length();
                    String phoneNum_8 = phoneNum.substring(phoneNum.length() - length, phoneNum.length());
                    cv.put("chatId", phoneNum_8);
                    context.getContentResolver().insert(SmsHistoryProvider.CONTENT_URI, cv);

                    boolean notification = true;

                    // Muted senders get no notification
                    try {
                        // The mute list is a JSON array of strings kept in preferences, and the
                        // sender is muted when any entry contains its digits. The regex drops plus
                        // signs not at the start and runs of other non-digits, then the remaining
                        // plus goes, e.g. +12 345-6789 becomes 123456789. A missing or malformed
                        // list mutes nobody.
                        JSONArray mute_list = new JSONArray(pref.getString("im_mute_list", ""));
                        for (int i = 0; i < mute_list.length(); i++)
                            if (mute_list.getString(i).contains(phoneNum.replaceAll("(?<!^)\\+|[^\\d+]+", "").replace("+", ""))) {
                                notification = false;
                                break;
                            }
                    } catch (JSONException e) {
                    }


                    // For the bound check, non-word characters and underscores are removed before
                    // the last 8 characters are kept, e.g. +12 345-6789 becomes 23456789.
                    phoneNum = phoneNum.replaceAll("[\\W]|_", "");

                    int subLength = 8;
                    if (phoneNum.length() >= subLength)
                        phoneNum = phoneNum.substring(phoneNum.length() - subLength, phoneNum.length());

                    boolean bound;
                    synchronized (boundedSmsChatId) {
                        bound = boundedSmsChatId.contains(phoneNum);
                    }
                    if (notification && !bound) {

                        // The notification text is the contact name when one is found for the
                        // sender, otherwise the raw number, followed by the message body.
                        String name = ContactUtility.getNameViaPhone(context.getContentResolver(), item.getSrcMsisdn());

                        String text = name;
                        if (TextUtils.isEmpty(text))
                            text = item.getSrcMsisdn();
                        text += ": " + item.getMsgContent();

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) { // Android 8
                            PermissionUtils.createChannelHigh(context);
                        }

                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "belremex_notification_channel")
                                .setSmallIcon(hk.belremex.dialer.R.drawable.app_notification_vmmcn)
                                .setContentTitle(context.getString(hk.belremex.dialer.R.string.string_app_name))
                                .setContentText(text)
                                .setDefaults(Notification.DEFAULT_ALL)
                                .setAutoCancel(true);

                        Intent resultIntent = new Intent(context, MainActivityNew.class);
                        // The intent data carries the raw sender number in a no query parameter
                        // after the package name and an sms path.
                        resultIntent.setData(Uri.parse(context.getPackageName() + "/sms?no=" + item.getSrcMsisdn()));
                        PendingIntent resultPendingIntent =
                                PendingIntent.getActivity(context, 0,
                                        resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        mBuilder.setContentIntent(resultPendingIntent);
                        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // mId allows you to update the notification later on.
                        mNotificationManager.notify(VMMCN_NOTIF_ID, mBuilder.build());
                    }
                }

                // The cursor is saved after each page, as in retrieveVMMCN, so a later failure
                // resumes after the last stored page.
                SharedPreferences.Editor editor = pref.edit();
                previousId = resp.getLastMsgId();
                editor.putString("sms_last_message_id", previousId);
                editor.commit();
                if (!hasMore)
                    break;
            }
        } catch (RestMessageException rme) {
            Log.i(context, "GetMessage RestException:" + rme.getStatusCode() + " - " + rme.getMessage());
        } catch (RestHttpException rhe) {
            Log.i(context, "GetMessage HttpException:" + rhe.getStatusCode() + " - " + rhe.getMessage());
        } catch (Exception e) {
            Log.i(context, "GetMessage " + e.getClass() + ":" + e.getMessage());
        }
    }


    /**
     * Asks the server which address-book contacts are members. Each contact is sent with its id
     * and number, member false and an empty translated number; the result is the server's list, or
     * null after any failure, which is only logged. An empty contact list sends an empty array.
     */
    public static ContactInfo[] checkContact(Context context, List<SyncAdapter.Contact> contacts) {
        ContactInfo[] result = null;
        try {
            AppInfo ai = AppDataMgr.getAppInfo(context);
            WaviRmiRestSvc svc = new WaviRmiRestSvc(AppDataMgr.getStar21SvcRmiEndPoint1(ai), WaviConstant.REST_TIMEOUT_MILI);
            CheckContactReq req = new CheckContactReq();
            {
                ContactInfo[] temp = new ContactInfo[contacts.size()];
                for (int i = 0; i < contacts.size(); i++) {
                    SyncAdapter.Contact c = contacts.get(i);
                    temp[i] = new ContactInfo();
                    temp[i].setId(c.contactId);
                    temp[i].setContactNum(c.phoneNumber);
                    temp[i].setMember(false);
                    temp[i].setTranslatedContactNum("");
                }

                req.setContactInfoList(temp);
            }
            req.setServiceName("BelremexVoip");
            req.setOperatorId(OPERATOR_ID);

            CheckContactResp resp = svc.invokeCheckContact(context, req, ai.getAccessToken(), ai.getAccountId());
            result = resp.getContactInfoList();

        } catch (RestMessageException rme) {
            Log.i(context, "CheckContact RestException:" + rme.getStatusCode() + " - " + rme.getMessage());
        } catch (RestHttpException rhe) {
            Log.i(context, "CheckContact HttpException:" + rhe.getStatusCode() + " - " + rhe.getMessage());
        } catch (Exception e) {
            Log.i(context, "CheckContact " + e.getClass() + ":" + e.getMessage());
        }
        return result;
    }

    /**
     * Checks raw numbers instead of address-book contacts, sending each with id 0. Unlike
     * checkContact, every failure is rethrown unchanged after logging.
     */
    public static ContactInfo[] checkContactOnline(Context context, String... numbers) throws Exception {
        ContactInfo[] response = null;

        try {
            AppInfo ai = AppDataMgr.getAppInfo(context);
            CheckContactReq req = new CheckContactReq();

            ContactInfo[] temp = new ContactInfo[numbers.length];
            for (int i = 0; i < numbers.length; i++) {
                temp[i] = new ContactInfo();
                temp[i].setId(0L);
                temp[i].setContactNum(numbers[i]);
                temp[i].setMember(false);
                temp[i].setTranslatedContactNum("");
            }

            req.setContactInfoList(temp);
            req.setServiceName("BelremexVoip");
            req.setOperatorId(OPERATOR_ID);

            Log.i(context, "CheckContactOnlineReq:" + req.toString());
            WaviRmiRestSvc svc = new WaviRmiRestSvc(AppDataMgr.getStar21SvcRmiEndPoint1(ai), WaviConstant.REST_TIMEOUT_MILI);
            CheckContactResp resp = svc.invokeCheckContactOnline(context, req, ai.getAccessToken(), ai.getAccountId());
            Log.i(context, "CheckContactOnlineResp:" + resp.toString());
            response = resp.getContactInfoList();
        } catch (RestMessageException rme) {
            Log.i(context, "CheckContactOnline RestException:" + rme.getStatusCode() + " - " + rme.getMessage());
            throw rme;
        } catch (RestHttpException rhe) {
            Log.i(context, "CheckContactOnline HttpException:" + rhe.getStatusCode() + " - " + rhe.getMessage());
            throw rhe;
        } catch (Exception e) {
            Log.i(context, "CheckContactOnline " + e.getClass() + ":" + e.getMessage());
            throw e;
        }

        return response;
    }


    /**
     * Fetches the share-message template; a RestMessageException is rethrown so callers see the
     * server message, while HTTP and other failures become RemoteException.
     */
    public static GetShareMessageTemplateResp performGetShareMsgTemplate(Context context) throws Exception{
        GetShareMessageTemplateResp response = null;

        try {
            AppInfo ai = AppDataMgr.getAppInfo(context);
            GetShareMessageTemplateReq req = new GetShareMessageTemplateReq();

            req.setServiceName("BelremexVoip");
            req.setOperatorId(OPERATOR_ID);

            Log.i(context, "ShareMsgTemplateReq:" + req.toString());
            WaviRmiRestSvc svc = new WaviRmiRestSvc(AppDataMgr.getStar21SvcRmiEndPoint1(ai), WaviConstant.REST_TIMEOUT_MILI);
            response = svc.invokeGetShareMsgTemplate(context, req, ai.getAccessToken(), ai.getAccountId());
            Log.i(context, "ShareMsgTemplateResp:" + response.toString());
        } catch (RestMessageException rme) {
            Log.i(context, "ShareMsgTemplate RestException:" + rme.getStatusCode() + " - " + rme.getMessage());
            throw rme;
        } catch (RestHttpException rhe) {
            Log.i(context, "ShareMsgTemplate HttpException:" + rhe.getStatusCode() + " - " + rhe.getMessage());
            throw new RemoteException();
        } catch (Exception e) {
            Log.i(context, "ShareMsgTemplate " + e.getClass() + ":" + e.getMessage());
            throw new RemoteException();
        }

        return response;
    }

    /**
     * Sets the launcher badge to unread incoming SMS plus unread chat rows not sent by this user
     * plus call history rows with show_badge 1, e.g. 2 + 3 + 1 gives 6. A query with no cursor
     * counts as 0, and exceptions from the badge call are ignored.
     */
    public static void syncAppBadge(Context context) {

        Cursor c = context.getContentResolver().query(SmsHistoryProvider.CONTENT_URI, SMS_BADGE_PROJECTION,
                SMS_SELECTION, new String[]{
                        String.valueOf(0),
                        "incoming"},
                null);
        int smsUnread = 0;
        if (c != null) {
            smsUnread = c.getCount();
            c.close();
            c = null;
        }

        c = context.getContentResolver().query(ChatProvider.CONTENT_URI, CHAT_BADGE_PROJECTION,
                CHAT_SELECTION,
                new String[]{
                        String.valueOf(0),
                        String.valueOf(0)}
                , null);
        int chatUnread = 0;
        if (c != null) {
            chatUnread = c.getCount();
            c.close();
            c = null;
        }

        c = context.getContentResolver().query(CallHistoryProvider.CONTENT_URI, CALL_HISTORY_BADGE_PROJECTION,
                CALL_HISTORY_BADGE_SELECTION, new String[]{String.valueOf(1)}, null);
        int notiCount = 0;
        if (c != null) {
            notiCount = c.getCount();
            c.close();
            c = null;
        }

        try {
            ShortcutBadger.applyCount(context, smsUnread + chatUnread + notiCount);
        } catch (Exception e) {
        }
    }
}
