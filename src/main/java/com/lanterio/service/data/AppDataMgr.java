/*
 * Keeps one process-wide AppInfo in step with the private "appinfo" SharedPreferences file, and
 * copies its SIP fields into the default SharedPreferences under the Linphone preference keys.
 * getAppInfo loads the cached instance lazily through newAppInfo. commitAppInfo writes every field
 * back and makes the written object the new cache. commitLinphoneConfig derives the SIP username,
 * password, domain, proxy, transport and media encryption from an AppInfo. These three hold
 * appInfoLock while they work on the shared cache, and setDefaultConfiguration fills blank server
 * fields and then commits both stores in that order.
 */
package com.lanterio.service.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lanterio.Log;
import com.lanterio.WaviUtils;
import com.lanterio.main.R;
import com.lanterio.service.WaviConstant;
import com.lanterio.service.data.model.AppInfo;

import org.json.JSONArray;
import org.linphone.core.LinphoneCoreFactoryImpl;

/**
 * Every member is static, so all callers in the process share the same cached AppInfo and the same
 * lock.
 */
public class AppDataMgr {
	
	/**
	 * Monitor for the cache below; getAppInfo, commitAppInfo and commitLinphoneConfig each enter
	 * it before touching preferences or the cache.
	 */
	private static Object appInfoLock = new Object();
	/**
	 * Null until the first getAppInfo call or the first successful commitAppInfo; after that it
	 * holds whichever object was most recently loaded or committed.
	 */
	private static AppInfo appInfo = null;
	
	/**
	 * Returns the shared cached instance, not a copy, so a caller that changes it changes what
	 * every later caller sees, even before anything is committed.
	 */
	public static AppInfo getAppInfo(Context c) {
		synchronized (appInfoLock) {
			if (appInfo != null) {
				return appInfo;
			} else {
				// The first call reads every field from disk inside the lock, so two threads
				// starting together cannot build two different instances.
				appInfo = newAppInfo(c);
				return appInfo;
			}
		}
	}

	/**
	 * Returns false only for a null argument; otherwise it writes every field and returns true
	 * without checking the result of commit().
	 */
	public static boolean commitAppInfo(Context c, AppInfo info) {
		if (info == null) {
			return false;
		}

		// Keys written here must match the keys and types read in newAppInfo, or a value saved
		// here comes back as its default on the next load.
		synchronized (appInfoLock) {
			SharedPreferences.Editor pref =
					c.getSharedPreferences("appinfo", Context.MODE_PRIVATE).edit();
			pref.putBoolean("is_activated", info.isActivated());
			pref.putString("sim_info", info.getSimInfo());
			pref.putString("sip_user_name", info.getSipUsername());
			pref.putString("sip_password", info.getSipPassword());
			pref.putString("username", info.getUsername());
			pref.putString("username_countrycode", info.getUsernameCountryCode());
			pref.putString("msisdn", info.getMsisdn());
			pref.putString("msisdn_countrycode", info.getMsisdnCountryCode());
			// The device id is stored under this key so that the default computed in newAppInfo is
			// only used while the key is still absent.
			pref.putString("combine_device_id", info.getDeviceId());
			pref.putString("api_server1_addr", info.getApiServer1Addr());
			pref.putString("api_server2_addr", info.getApiServer2Addr());
			pref.putInt("api_server_port", info.getApiServerPort());
			pref.putString("sip_server1_addr", info.getSipServer1Addr());
			pref.putString("sip_server2_addr", info.getSipServer2Addr());
			pref.putInt("sip_server_port", info.getSipServerPort());
			pref.putInt("sip_local_port", info.getSipLocalPort());
			pref.putString("operator_type", info.getOperatorType());
			pref.putString("prov_type", info.getProvType());
			pref.putString("latest_app_info", info.getLatestAppVersion());
			pref.putInt("feature_mask_list", info.getFeatureMaskList());
			pref.putString("default_country_code", info.getDefaultCountryCode());
			pref.putString("default_lang_code", info.getDefaultLangCode());
			pref.putString("second_lang_code", info.getSecondLangCode());
			pref.putString("debug_flag", info.getDebugFlag());
			pref.putBoolean("single_step_activation", info.isSingleStepActivation());
			pref.putBoolean("require_msisdn", info.isRequireMsisdn());
			pref.putBoolean("allow_auto_connect", info.isAllowAutoConnect());
			pref.putBoolean("show_call_forward", info.isShowCallFowardOption());
			pref.putString("call_forward_flag", info.getCallForwardFlag());
			pref.putString("call_forward_num", info.getCallForwardNum());
			pref.putString("audio_profile_name", info.getAudioProfileName());
			pref.putInt("audio_source", info.getAudioSource());
			pref.putInt("mic_gain_default", info.getMicGainDefault());
			pref.putInt("mic_gain_unit", info.getMicGainUnit());
			pref.putInt("playback_gain_default", info.getPlaybackGainDefault());
			pref.putInt("playback_gain_unit", info.getPlaybackGainUnit());
			pref.putInt("echo_cancel_init_status", info.getEchoCancelInitStatus());
			pref.putInt("echo_delay", info.getEcDelay());
			pref.putInt("echo_tail_len", info.getEcTailLen());
			pref.putInt("echo_limiter", info.getEcholimiter());
			pref.putInt("echo_force", info.getElForce());
			pref.putInt("echo_sustain", info.getElSustain());
			pref.putFloat("echo_thres", info.getElThres());
			pref.putInt("feature_class", info.getFeatureClass());
			pref.putString("vm_language_id", info.getVmLanguageID());
			pref.putBoolean("vm_auto_download", info.isPreventVMAutoDownloadOnData());
			pref.putString("cf_allowed_country_code_list", info.getCfAllowedCountryCodeList());
			pref.putString("notification_token", info.getNotificationToken());
			pref.putString("debuglog_ftp_address", info.getDebuglogFtpAddress());
			pref.putString("account_id", info.getAccountId());
			pref.putString("access_token", info.getAccessToken());
			pref.putString("sip_transport", info.getSipTransport());
			pref.putString("normal_sip_transport", info.getNormalSipTransport());
			pref.putString("secure_sip_transport", info.getSecureSipTransport());
			pref.putString("tunnel_sip_transport", info.getTunnelSipTransport());
			pref.putBoolean("follow_me_sms", info.isFollowMeSms());
			pref.putBoolean("follow_me_voice", info.isFollowMeVoice());
			// commit() writes synchronously, so the values are on disk before the cache is
			// replaced and the method returns.
			pref.commit();
			// The argument itself becomes the cache, so later getAppInfo calls return the caller's
			// object.
			appInfo = info;

			return true;
		}
	}

	/**
	 * Writes the SIP account into the default SharedPreferences and returns true whenever info is
	 * non-null; parse failures inside are absorbed, not reported.
	 */
	public static boolean commitLinphoneConfig(Context c, AppInfo info) {
		if (info == null) {
			return false;
		}

		synchronized (appInfoLock) {
			// The encryption choice is read from this same preference set, so a value the user has
			// already saved decides between the secure and the normal transport below.
			SharedPreferences pref_linphone = PreferenceManager.getDefaultSharedPreferences(c);
			SharedPreferences.Editor edit_pref_linphone = pref_linphone.edit();

			edit_pref_linphone.putString(c.getString(R.string.pref_username_key), info.getSipUsername());
			edit_pref_linphone.putString(c.getString(R.string.pref_passwd_key), info.getSipPassword());
			// Initial domain is server 1 plus the SIP server port; the normal path and the catch
			// branch overwrite it, but the tunnel branch keeps it.
			edit_pref_linphone.putString(c.getString(R.string.pref_domain_key),
					info.getSipServer1Addr() + ":" + String.valueOf(info.getSipServerPort()));
			// The local port is stored as a string, e.g. 5060 becomes "5060".
			edit_pref_linphone.putString(c.getString(R.string.pref_sip_port_key), String.valueOf(info.getSipLocalPort()));
			

			/* Special handling for Cosstc. Cosstc is using Tunneling. Use a local proxy route to outbound
			 * all register and calling for Cosstc tunneling to work */
			if(LinphoneCoreFactoryImpl.isCosstcLoaded) {
				try {
					// The bit is tested on the cached AppInfo, which setDefaultConfiguration has
					// just replaced with info by calling commitAppInfo first; an exception
					// anywhere in this block drops through to the normal transport setup.
					if((appInfo.getFeatureClass() & 0x200) == 0x200) {
						String tunnelInfo = info.getTunnelSipTransport();
						// An empty string and an empty JSON array both mean there is no tunnel
						// entry.
						if(!TextUtils.isEmpty(tunnelInfo) && !tunnelInfo.equals("[]")) {
							String localPort = null;
							int localIP = 0;
							JSONArray sipTransportJsonStrArrays = new JSONArray(tunnelInfo);
							// Scans every entry: any entry starting with "IP" sets the flag, and
							// the last entry starting with "Port" supplies the port, e.g.
							// "Port:5070" gives "5070".
							for (int i = 0; i < sipTransportJsonStrArrays.length(); i++) {
								String sipTransportPartStr = sipTransportJsonStrArrays.getString(i);
								if(sipTransportPartStr.startsWith("IP")) {
									localIP = 1;
								} else if(sipTransportPartStr.startsWith("Port")) {
									localPort = sipTransportPartStr.replace("Port:", "");
								}
							}

							// Both an IP entry and a non-empty port are needed; otherwise it falls
							// back to the normal transport setup.
							if(localIP != 0 && !TextUtils.isEmpty(localPort)) {
								Log.d("Cosstc local proxy - 127.0.0.1:" + localPort);
								// Routes registration and calls through a loopback proxy on the
								// tunnel's port, over UDP with no media encryption.
								edit_pref_linphone.putString(c.getString(R.string.pref_proxy_key), "127.0.0.1:" + localPort);
								edit_pref_linphone.putString(c.getString(R.string.pref_transport_key), c.getString(R.string.pref_transport_udp_key));
								edit_pref_linphone.putString(c.getString(R.string.pref_media_encryption_key), c.getString(R.string.pref_media_encryption_key_none));
								edit_pref_linphone.putBoolean("SIP_USING_COSSTC_TUNNEL", true);
								edit_pref_linphone.commit();
								// Returns early, so the domain keeps its initial value from above
								// and the normal transport selection is skipped.
								return true;
							}
						}
					}
				} catch(Exception e) {
				}
			}

			// Clears the tunnel flag so that a value left by an earlier tunnel commit does not
			// persist.
			edit_pref_linphone.putBoolean("SIP_USING_COSSTC_TUNNEL", false);

			try {
				String[] transportPartStrArray;
				String secureSipInfo = info.getSecureSipTransport();	// Get secure SIP transport entry
				// No secure entry means the first normal entry decides the transport and
				// encryption is forced off.
				if(TextUtils.isEmpty(secureSipInfo) || secureSipInfo.equals("[]")) {
					JSONArray normalSipTransportJsonStrArrays = new JSONArray(info.getNormalSipTransport());
					// Only the first array entry is used; an empty or unparsable string throws and
					// lands in the catch branch.
					String normalSipTransport = normalSipTransportJsonStrArrays.getString(0);
					transportPartStrArray = normalSipTransport.split(":");

					// Any "TCP" substring selects TCP; every other entry, UDP included, falls to
					// UDP.
					if(normalSipTransport.contains("TCP")) {
						edit_pref_linphone.putString(c.getString(R.string.pref_transport_key), c.getString(R.string.pref_transport_tcp_key));
						edit_pref_linphone.putString(c.getString(R.string.pref_media_encryption_key), c.getString(R.string.pref_media_encryption_key_none));
					} else {
						edit_pref_linphone.putString(c.getString(R.string.pref_transport_key), c.getString(R.string.pref_transport_udp_key));
						edit_pref_linphone.putString(c.getString(R.string.pref_media_encryption_key), c.getString(R.string.pref_media_encryption_key_none));
					}
					// Turns the user's SIP encryption preference off, so the secure branch is not
					// chosen on a later call unless it is turned on again.
					edit_pref_linphone.putBoolean(c.getResources().getString(R.string.pref_sip_encrypt_key), false);
				} else {
					Resources r = c.getResources();
					// Falls back to the resource default when the user has never set the
					// preference.
					boolean sipEncryptionChecked = pref_linphone.getBoolean(r.getString(R.string.pref_sip_encrypt_key), r.getBoolean(R.bool.pref_sip_encrypt_default));

					if(sipEncryptionChecked) {
						JSONArray secureSipTransportJsonStrArrays = new JSONArray(secureSipInfo);
						String secureSipTransport = secureSipTransportJsonStrArrays.getString(0);
						transportPartStrArray = secureSipTransport.split(":");

						// A "TLSSRTP" entry gives TLS signalling with SRTP media; any other secure
						// entry gives TLS with no media encryption.
						if (secureSipTransport.contains("TLSSRTP")) {
							edit_pref_linphone.putString(c.getString(R.string.pref_transport_key), c.getString(R.string.pref_transport_tls_key));
							edit_pref_linphone.putString(c.getString(R.string.pref_media_encryption_key), c.getString(R.string.pref_media_encryption_key_srtp));
						} else {
							edit_pref_linphone.putString(c.getString(R.string.pref_transport_key), c.getString(R.string.pref_transport_tls_key));
							edit_pref_linphone.putString(c.getString(R.string.pref_media_encryption_key), c.getString(R.string.pref_media_encryption_key_none));
						}
					} else {
						// With encryption off, the normal entry is used as above, but the
						// encryption preference is left as the user set it.
						JSONArray normalSipTransportJsonStrArrays = new JSONArray(info.getNormalSipTransport());
						String normalSipTransport = normalSipTransportJsonStrArrays.getString(0);
						transportPartStrArray = normalSipTransport.split(":");

						if(normalSipTransport.contains("TCP")) {
							edit_pref_linphone.putString(c.getString(R.string.pref_transport_key), c.getString(R.string.pref_transport_tcp_key));
							edit_pref_linphone.putString(c.getString(R.string.pref_media_encryption_key), c.getString(R.string.pref_media_encryption_key_none));
						} else {
							edit_pref_linphone.putString(c.getString(R.string.pref_transport_key), c.getString(R.string.pref_transport_udp_key));
							edit_pref_linphone.putString(c.getString(R.string.pref_media_encryption_key), c.getString(R.string.pref_media_encryption_key_none));
						}
					}
				}

				// Entries are split on ':' and read as kind, host, port; e.g. "TCP:host:5060"
				// yields domain server1 + ":5060" and proxy "host:5060".
				edit_pref_linphone.putString(c.getString(R.string.pref_domain_key), info.getSipServer1Addr() + ":" + transportPartStrArray[2]);
				// An entry with fewer than three parts throws here, and the catch branch below
				// replaces the values.
				edit_pref_linphone.putString(c.getString(R.string.pref_proxy_key), transportPartStrArray[1] + ":" + transportPartStrArray[2]);

			} catch(Exception e) {
				// The fallback for any failure above is UDP with no media encryption.
				edit_pref_linphone.putString(c.getString(R.string.pref_transport_key), c.getString(R.string.pref_transport_udp_key));
				edit_pref_linphone.putString(c.getString(R.string.pref_media_encryption_key), c.getString(R.string.pref_media_encryption_key_none));
				// In the fallback, the domain points at server 1 and the proxy at server 2, both
				// on the stored SIP server port.
				edit_pref_linphone.putString(c.getString(R.string.pref_domain_key), info.getSipServer1Addr() + ":" + String.valueOf(info.getSipServerPort()));
				edit_pref_linphone.putString(c.getString(R.string.pref_proxy_key), info.getSipServer2Addr() + ":" + String.valueOf(info.getSipServerPort()));
			}

			// A single commit covers the account fields, the tunnel flag and the transport choice
			// together.
			edit_pref_linphone.commit();
			return true;
		}
	}
	
	/**
	 * Called only under appInfoLock from getAppInfo; a missing key gives an empty string, 0, 0.0
	 * or false.
	 */
	private static AppInfo newAppInfo(Context c) {
		AppInfo info = new AppInfo();
		SharedPreferences pref =
				c.getSharedPreferences("appinfo", Context.MODE_PRIVATE);
		info.setActivated(pref.getBoolean("is_activated", false));
		info.setSimInfo(pref.getString("sim_info", ""));
		info.setSipUsername(pref.getString("sip_user_name", ""));
		info.setSipPassword(pref.getString("sip_password", ""));
		info.setUsername(pref.getString("username", ""));
		info.setUsernameCountryCode(pref.getString("username_countrycode", ""));
		info.setMsisdn(pref.getString("msisdn", ""));
		info.setMsisdnCountryCode(pref.getString("msisdn_countrycode", ""));
		// The default argument is computed on every load, but it is only stored in the object when
		// the key is absent.
		info.setDeviceId(pref.getString("combine_device_id", WaviUtils.getCombineDeviceId(c)));
		info.setApiServer1Addr(pref.getString("api_server1_addr", ""));
		info.setApiServer2Addr(pref.getString("api_server2_addr", ""));
		info.setApiServerPort(pref.getInt("api_server_port", 0));
		info.setSipServer1Addr(pref.getString("sip_server1_addr", ""));
		info.setSipServer2Addr(pref.getString("sip_server2_addr", ""));
		info.setSipServerPort(pref.getInt("sip_server_port", 0));
		info.setSipLocalPort(pref.getInt("sip_local_port", 0));
		info.setOperatorType(pref.getString("operator_type", ""));
		info.setProvType(pref.getString("prov_type", ""));
		info.setLatestAppVersion(pref.getString("latest_app_info", ""));
		info.setFeatureMaskList(pref.getInt("feature_mask_list", 0));
		info.setDefaultCountryCode(pref.getString("default_country_code", ""));
		info.setDefaultLangCode(pref.getString("default_lang_code", ""));
		info.setSecondLangCode(pref.getString("second_lang_code", ""));
		info.setDebugFlag(pref.getString("debug_flag", ""));
		info.setSingleStepActivation(pref.getBoolean("single_step_activation", false));
		info.setRequireMsisdn(pref.getBoolean("require_msisdn", false));
		info.setAllowAutoConnect(pref.getBoolean("allow_auto_connect", false));
		info.setShowCallFowardOption(pref.getBoolean("show_call_forward", false));
		info.setCallForwardFlag(pref.getString("call_forward_flag", ""));
		info.setCallForwardNum(pref.getString("call_forward_num", ""));
		info.setAudioProfileName(pref.getString("audio_profile_name", ""));
		info.setAudioSource(pref.getInt("audio_source", 0));
		info.setMicGainDefault(pref.getInt("mic_gain_default", 0));
		info.setMicGainUnit(pref.getInt("mic_gain_unit", 0));
		info.setPlaybackGainDefault(pref.getInt("playback_gain_default", 0));
		info.setPlaybackGainUnit(pref.getInt("playback_gain_unit", 0));
		info.setEchoCancelInitStatus(pref.getInt("echo_cancel_init_status", 0));
		info.setEcDelay(pref.getInt("echo_delay", 0));
		info.setEcTailLen(pref.getInt("echo_tail_len", 0));
		info.setEcholimiter(pref.getInt("echo_limiter", 0));
		info.setElForce(pref.getInt("echo_force", 0));
		info.setElSustain(pref.getInt("echo_sustain", 0));
		info.setElThres(pref.getFloat("echo_thres", 0));
		info.setFeatureClass(pref.getInt("feature_class", 0));
		info.setVmLanguageID(pref.getString("vm_language_id", ""));
		info.setPreventVMAutoDownloadOnData(pref.getBoolean("vm_auto_download", false));
		info.setCfAllowedCountryCodeList(pref.getString("cf_allowed_country_code_list", ""));
		info.setNotificationToken(pref.getString("notification_token", ""));
		info.setDebuglogFtpAddress(pref.getString("debuglog_ftp_address", ""));
		info.setAccountId(pref.getString("account_id", ""));
		info.setAccessToken(pref.getString("access_token", ""));
		info.setSipTransport(pref.getString("sip_transport", ""));
		info.setNormalSipTransport(pref.getString("normal_sip_transport", ""));
		info.setSecureSipTransport(pref.getString("secure_sip_transport", ""));
		info.setTunnelSipTransport(pref.getString("tunnel_sip_transport", ""));
		info.setFollowMeSms(pref.getBoolean("follow_me_sms", false));
		info.setFollowMeVoice(pref.getBoolean("follow_me_voice", false));
		return info;
	}
	
	/**
	 * Uses the default-valued fields left by newAppInfo (empty string or 0) as the signal to fill
	 * in built-in hosts and the WaviConstant ports.
	 */
	public static void setDefaultConfiguration(Context c) {
		AppInfo info = getAppInfo(c);
		if (info.getApiServer1Addr().equals(""))
			info.setApiServer1Addr("api.service.example");
		if (info.getApiServer2Addr().equals(""))
			info.setApiServer2Addr("api.service.example");
		if (info.getApiServerPort() == 0)
			info.setApiServerPort(WaviConstant.DEFAULT_API_SERVER_PORT);
		if (info.getSipServer1Addr().equals(""))
			info.setSipServer1Addr("sip.service.example");
		if (info.getSipServer2Addr().equals(""))
			info.setSipServer2Addr("sip.service.example");
		if (info.getSipServerPort() == 0)
			info.setSipServerPort(WaviConstant.DEFAULT_SIP_SERVER_PORT);
		if (info.getSipLocalPort() == 0)
			info.setSipLocalPort(WaviConstant.DEFAULT_SIP_LOCAL_PORT);
		
		// Must run first: it replaces the cached instance that commitLinphoneConfig reads for the
		// feature-class tunnel check.
		commitAppInfo(c, info);
		// Its result is ignored; with a non-null info it always returns true.
		commitLinphoneConfig(c, info);
	}
	
	public static String getStar21SvcRmiEndPoint1(AppInfo appInfo) {
		String endPoint = "https://{API_SERVER_IP}:{API_SERVER_PORT}";
		endPoint = endPoint.replace("{API_SERVER_IP}", appInfo.getApiServer1Addr()).
				replace("{API_SERVER_PORT}", String.valueOf(appInfo.getApiServerPort()));
		
		return endPoint;
	}
	
	/**
	 * Same as the method above, but uses server 2's address with the shared API port.
	 */
	public static String getStar21SvcRmiEndPoint2(AppInfo appInfo) {
		String endPoint = "https://{API_SERVER_IP}:{API_SERVER_PORT}";
		endPoint = endPoint.replace("{API_SERVER_IP}", appInfo.getApiServer2Addr()).
				replace("{API_SERVER_PORT}", String.valueOf(appInfo.getApiServerPort()));
		
		return endPoint;
	}
}
