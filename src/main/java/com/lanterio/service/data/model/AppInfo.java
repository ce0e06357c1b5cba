/*
 * Holds the app's account, server, audio and feature settings as plain fields. Every field but
 * showDataQualityTestOption has a getter and a setter that store and return the value as given. No
 * setter checks its input, so a null passed in replaces the empty-string start. Numbers and flags
 * start at 0 and false. toString joins every field into one semicolon-separated line.
 */
package com.lanterio.service.data.model;

/**
 * The app's account and configuration as AppDataMgr keeps it in the "appinfo" preferences. Every
 * String starts as "", so callers may compare without null checks.
 */
public class AppInfo {

	private boolean activated = false;
	private String simInfo = "";
	private String sipUsername = "";
	private String sipPassword = "";
	/**
	 * username and msisdn each have their own separate country code field; setting one never
	 * changes its partner, so a caller updating both must set each.
	 */
	private String username = "";
	private String usernameCountryCode = "";
	private String msisdn = "";
	private String msisdnCountryCode = "";
	private String deviceId = "";
	/**
	 * Two address strings share one port field, apiServerPort; the class does not choose between
	 * them.
	 */
	private String apiServer1Addr = "";
	private String apiServer2Addr = "";
	/**
	 * Ports are plain ints with no range check; a caller reads 0 until a port is set.
	 */
	private int apiServerPort = 0;
	/**
	 * As with the API servers, both SIP addresses share sipServerPort, and sipLocalPort is kept
	 * apart from them.
	 */
	private String sipServer1Addr = "";
	private String sipServer2Addr = "";
	private int sipServerPort = 0;
	private int sipLocalPort = 0;
	private String operatorType = "";
	private String provType = "";
	/**
	 * Held as plain text; no version comparison is done here.
	 */
	private String latestAppVersion = "";
	/**
	 * Stored as one int; this class reads no bit of it.
	 */
	private int featureMaskList = 0;
	/**
	 * Held as free text; no format is checked.
	 */
	private String defaultCountryCode = "";
	private String defaultLangCode = "";
	private String secondLangCode = "";
	/**
	 * A String, not a boolean, so it holds whatever text the caller stored.
	 */
	private String debugFlag = "";
	private boolean singleStepActivation = false;
	private boolean requireMsisdn = false;
	private boolean allowAutoConnect = false;
	private boolean showCallFowardOption = false;
	/**
	 * A flag held as a String, next to the boolean showCallFowardOption; the two are set
	 * independently.
	 */
	private String callForwardFlag = "";
	private String callForwardNum = "";
	private String audioProfileName = "";
	/**
	 * Audio numbers are ints that start at 0; no unit or range is checked here.
	 */
	private int audioSource = 0;
	private int micGainDefault = 0;
	private int micGainUnit = 0;
	private int playbackGainDefault = 0;
	private int playbackGainUnit = 0;
	/**
	 * An int status kept as given; the class gives no meaning to any value.
	 */
	private int echoCancelInitStatus = 0;
	private int ecDelay = 0;
	private int ecTailLen = 0;
	/**
	 * These ints and elThres are set and read one at a time, and no method sets them as a group,
	 * so partial updates are possible.
	 */
	private int echolimiter = 0;
	private int elForce = 0;
	private int elSustain = 0;
	/**
	 * The only float field; toString prints it in Float's text form, so its starting value appears
	 * as 0.0 while the int fields appear as 0.
	 */
	private float elThres = 0;
	private int featureClass = 0;
	private String vmLanguageID = "";
	private boolean preventVMAutoDownloadOnData = false;
	/**
	 * Kept as one String; this class does not split it into a list.
	 */
	private String cfAllowedCountryCodeList = "";
	private String notificationToken = "";
	private String debuglogFtpAddress = "";
	/**
	 * accountId and accessToken are independent strings; clearing one leaves the other.
	 */
	private String accountId = "";
	private String accessToken = "";
	/**
	 * Four separate transport strings; setting one does not change the others.
	 */
	private String sipTransport = "";
	private String normalSipTransport = "";
	private String secureSipTransport = "";
	private String tunnelSipTransport = "";
	private boolean followMeSms = false;
	private boolean followMeVoice = false;
	/** Set from the feature mask on every app check; not kept in the preferences. */
	private boolean showDataQualityTestOption = false;

	/**
	 * Takes no arguments; every field already holds its starting value from its initializer, so a
	 * fresh instance reads false, 0 or empty.
	 */
	public AppInfo() {
	}

	public boolean isActivated() {
		return activated;
	}

	/**
	 * Overwrites the flag with no side effect; nothing else in the object is updated to match.
	 */
	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public String getSimInfo() {
		return simInfo;
	}

	/**
	 * Stores the reference as given, null included; later getters return that same value.
	 */
	public void setSimInfo(String simInfo) {
		this.simInfo = simInfo;
	}

	public String getSipUsername() {
		return sipUsername;
	}

	/**
	 * Replaces the stored name with no trimming or empty check.
	 */
	public void setSipUsername(String sipUsername) {
		this.sipUsername = sipUsername;
	}

	public String getSipPassword() {
		return sipPassword;
	}

	public void setSipPassword(String sipPassword) {
		this.sipPassword = sipPassword;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsernameCountryCode() {
		return usernameCountryCode;
	}

	public void setUsernameCountryCode(String usernameCountryCode) {
		this.usernameCountryCode = usernameCountryCode;
	}

	public String getMsisdn() {
		return msisdn;
	}

	/**
	 * Stored exactly as given, with no digits-only or length check.
	 */
	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public String getMsisdnCountryCode() {
		return msisdnCountryCode;
	}

	public void setMsisdnCountryCode(String msisdnCountryCode) {
		this.msisdnCountryCode = msisdnCountryCode;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getApiServer1Addr() {
		return apiServer1Addr;
	}

	public void setApiServer1Addr(String apiServer1Addr) {
		this.apiServer1Addr = apiServer1Addr;
	}

	public String getApiServer2Addr() {
		return apiServer2Addr;
	}

	public void setApiServer2Addr(String apiServer2Addr) {
		this.apiServer2Addr = apiServer2Addr;
	}

	public int getApiServerPort() {
		return apiServerPort;
	}

	/**
	 * Any int is accepted, including negative values or values above 65535.
	 */
	public void setApiServerPort(int apiServerPort) {
		this.apiServerPort = apiServerPort;
	}

	public String getSipServer1Addr() {
		return sipServer1Addr;
	}

	public void setSipServer1Addr(String sipServer1Addr) {
		this.sipServer1Addr = sipServer1Addr;
	}

	public String getSipServer2Addr() {
		return sipServer2Addr;
	}

	public void setSipServer2Addr(String sipServer2Addr) {
		this.sipServer2Addr = sipServer2Addr;
	}

	public int getSipServerPort() {
		return sipServerPort;
	}

	public void setSipServerPort(int sipServerPort) {
		this.sipServerPort = sipServerPort;
	}

	public int getSipLocalPort() {
		return sipLocalPort;
	}

	/**
	 * Kept apart from sipServerPort; setting one leaves the other unchanged.
	 */
	public void setSipLocalPort(int sipLocalPort) {
		this.sipLocalPort = sipLocalPort;
	}

	public String getOperatorType() {
		return operatorType;
	}

	public void setOperatorType(String operatorType) {
		this.operatorType = operatorType;
	}

	public String getProvType() {
		return provType;
	}

	public void setProvType(String provType) {
		this.provType = provType;
	}

	public String getLatestAppVersion() {
		return latestAppVersion;
	}

	public void setLatestAppVersion(String latestAppVersion) {
		this.latestAppVersion = latestAppVersion;
	}

	public int getFeatureMaskList() {
		return featureMaskList;
	}

	/**
	 * Replaces the whole mask; to change one bit a caller must read it, modify it and write it
	 * back.
	 */
	public void setFeatureMaskList(int featureMaskList) {
		this.featureMaskList = featureMaskList;
	}

	public String getDefaultCountryCode() {
		return defaultCountryCode;
	}

	public void setDefaultCountryCode(String defaultCountryCode) {
		this.defaultCountryCode = defaultCountryCode;
	}

	public String getDefaultLangCode() {
		return defaultLangCode;
	}

	public void setDefaultLangCode(String defaultLangCode) {
		this.defaultLangCode = defaultLangCode;
	}

	public String getSecondLangCode() {
		return secondLangCode;
	}

	public void setSecondLangCode(String secondLangCode) {
		this.secondLangCode = secondLangCode;
	}

	public String getDebugFlag() {
		return debugFlag;
	}

	public void setDebugFlag(String debugFlag) {
		this.debugFlag = debugFlag;
	}

	public boolean isSingleStepActivation() {
		return singleStepActivation;
	}

	public void setSingleStepActivation(boolean singleStepActivation) {
		this.singleStepActivation = singleStepActivation;
	}

	public boolean isRequireMsisdn() {
		return requireMsisdn;
	}

	public void setRequireMsisdn(boolean requireMsisdn) {
		this.requireMsisdn = requireMsisdn;
	}

	public boolean isAllowAutoConnect() {
		return allowAutoConnect;
	}

	public void setAllowAutoConnect(boolean allowAutoConnect) {
		this.allowAutoConnect = allowAutoConnect;
	}

	public boolean isShowCallFowardOption() {
		return showCallFowardOption;
	}

	public void setShowCallFowardOption(boolean showCallFowardOption) {
		this.showCallFowardOption = showCallFowardOption;
	}

	public String getCallForwardFlag() {
		return callForwardFlag;
	}

	public void setCallForwardFlag(String callForwardFlag) {
		this.callForwardFlag = callForwardFlag;
	}

	public String getCallForwardNum() {
		return callForwardNum;
	}

	public void setCallForwardNum(String callForwardNum) {
		this.callForwardNum = callForwardNum;
	}

	public String getAudioProfileName() {
		return audioProfileName;
	}

	/**
	 * Any text is accepted; the class does not look up a profile by this name.
	 */
	public void setAudioProfileName(String audioProfileName) {
		this.audioProfileName = audioProfileName;
	}

	public int getAudioSource() {
		return audioSource;
	}

	public void setAudioSource(int audioSource) {
		this.audioSource = audioSource;
	}

	public int getMicGainDefault() {
		return micGainDefault;
	}

	/**
	 * The default and the unit are separate ints that this class never combines.
	 */
	public void setMicGainDefault(int micGainDefault) {
		this.micGainDefault = micGainDefault;
	}

	public int getMicGainUnit() {
		return micGainUnit;
	}

	public void setMicGainUnit(int micGainUnit) {
		this.micGainUnit = micGainUnit;
	}

	public int getPlaybackGainDefault() {
		return playbackGainDefault;
	}

	public void setPlaybackGainDefault(int playbackGainDefault) {
		this.playbackGainDefault = playbackGainDefault;
	}

	public int getPlaybackGainUnit() {
		return playbackGainUnit;
	}

	public void setPlaybackGainUnit(int playbackGainUnit) {
		this.playbackGainUnit = playbackGainUnit;
	}

	public int getEchoCancelInitStatus() {
		return echoCancelInitStatus;
	}

	public void setEchoCancelInitStatus(int echoCancelInitStatus) {
		this.echoCancelInitStatus = echoCancelInitStatus;
	}

	public int getEcDelay() {
		return ecDelay;
	}

	public void setEcDelay(int ecDelay) {
		this.ecDelay = ecDelay;
	}

	public int getEcTailLen() {
		return ecTailLen;
	}

	public void setEcTailLen(int ecTailLen) {
		this.ecTailLen = ecTailLen;
	}

	public int getEcholimiter() {
		return echolimiter;
	}

	public void setEcholimiter(int echolimiter) {
		this.echolimiter = echolimiter;
	}

	public int getElForce() {
		return elForce;
	}

	public void setElForce(int elForce) {
		this.elForce = elForce;
	}

	public int getElSustain() {
		return elSustain;
	}

	public void setElSustain(int elSustain) {
		this.elSustain = elSustain;
	}

	public float getElThres() {
		return elThres;
	}

	public void setElThres(float elThres) {
		this.elThres = elThres;
	}

	public int getFeatureClass() {
		return featureClass;
	}

	public void setFeatureClass(int featureClass) {
		this.featureClass = featureClass;
	}

	public String getVmLanguageID() {
		return vmLanguageID;
	}

	public void setVmLanguageID(String vmLanguageID) {
		this.vmLanguageID = vmLanguageID;
	}

	public boolean isPreventVMAutoDownloadOnData() {
		return preventVMAutoDownloadOnData;
	}

	/**
	 * Starts false; changing it affects only this field.
	 */
	public void setPreventVMAutoDownloadOnData(boolean preventVMAutoDownloadOnData) {
		this.preventVMAutoDownloadOnData = preventVMAutoDownloadOnData;
	}

	public String getCfAllowedCountryCodeList() {
		return cfAllowedCountryCodeList;
	}

	/**
	 * The whole list text replaces the old value; there is no way to add or remove a single entry.
	 */
	public void setCfAllowedCountryCodeList(String cfAllowedCountryCodeList) {
		this.cfAllowedCountryCodeList = cfAllowedCountryCodeList;
	}

	public String getNotificationToken() {
		return notificationToken;
	}

	public void setNotificationToken(String notificationToken) {
		this.notificationToken = notificationToken;
	}

	public String getDebuglogFtpAddress() {
		return debuglogFtpAddress;
	}

	public void setDebuglogFtpAddress(String debuglogFtpAddress) {
		this.debuglogFtpAddress = debuglogFtpAddress;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getSipTransport() {
		return sipTransport;
	}

	public void setSipTransport(String sipTransport) {
		this.sipTransport = sipTransport;
	}

	public String getNormalSipTransport() {
		return normalSipTransport;
	}

	public void setNormalSipTransport(String normalSipTransport) {
		this.normalSipTransport = normalSipTransport;
	}

	public String getSecureSipTransport() {
		return secureSipTransport;
	}

	public void setSecureSipTransport(String secureSipTransport) {
		this.secureSipTransport = secureSipTransport;
	}

	public String getTunnelSipTransport() {
		return tunnelSipTransport;
	}

	public void setTunnelSipTransport(String tunnelSipTransport) {
		this.tunnelSipTransport = tunnelSipTransport;
	}

	public boolean isFollowMeSms() {
		return followMeSms;
	}

	public void setFollowMeSms(boolean followMeSms) {
		this.followMeSms = followMeSms;
	}

	public boolean isFollowMeVoice() {
		return followMeVoice;
	}

	public void setFollowMeVoice(boolean followMeVoice) {
		this.followMeVoice = followMeVoice;
	}

	/**
	 * The one field with a setter and no getter, so outside this class its value shows only in
	 * toString.
	 */
	public void setShowDataQualityTestOption(boolean showDataQualityTestOption) {
		this.showDataQualityTestOption = showDataQualityTestOption;
	}

	/**
	 * Builds name:value pairs in field declaration order, joined by semicolons with none at the
	 * end. For a fresh instance the text starts activated:false;simInfo:;sipUsername: and ends
	 * followMeVoice:false;showDataQualityTestOption:false.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The first pair has no leading semicolon and every later append starts with one, which
		// puts the separator only between pairs.
		sb.append("activated:").append(activated);
		sb.append(";simInfo:").append(simInfo);
		sb.append(";sipUsername:").append(sipUsername);
		// Values are appended raw, with no quoting or escaping, so a value that itself contains ;
		// or : makes the line ambiguous to split.
		sb.append(";sipPassword:").append(sipPassword);
		sb.append(";username:").append(username);
		sb.append(";usernameCountryCode:").append(usernameCountryCode);
		// A null String field appends as the text null, so after setMsisdn(null) this part reads
		// msisdn:null instead of msisdn:.
		sb.append(";msisdn:").append(msisdn);
		sb.append(";msisdnCountryCode:").append(msisdnCountryCode);
		sb.append(";deviceId:").append(deviceId);
		sb.append(";apiServer1Addr:").append(apiServer1Addr);
		sb.append(";apiServer2Addr:").append(apiServer2Addr);
		sb.append(";apiServerPort:").append(apiServerPort);
		sb.append(";sipServer1Addr:").append(sipServer1Addr);
		sb.append(";sipServer2Addr:").append(sipServer2Addr);
		sb.append(";sipServerPort:").append(sipServerPort);
		sb.append(";sipLocalPort:").append(sipLocalPort);
		sb.append(";operatorType:").append(operatorType);
		sb.append(";provType:").append(provType);
		sb.append(";latestAppVersion:").append(latestAppVersion);
		// Ints append in decimal, so a mask of 5 shows as featureMaskList:5.
		sb.append(";featureMaskList:").append(featureMaskList);
		sb.append(";defaultCountryCode:").append(defaultCountryCode);
		sb.append(";defaultLangCode:").append(defaultLangCode);
		sb.append(";secondLangCode:").append(secondLangCode);
		sb.append(";debugFlag:").append(debugFlag);
		sb.append(";singleStepActivation:").append(singleStepActivation);
		sb.append(";requireMsisdn:").append(requireMsisdn);
		sb.append(";allowAutoConnect:").append(allowAutoConnect);
		sb.append(";showCallFowardOption:").append(showCallFowardOption);
		sb.append(";callForwardFlag:").append(callForwardFlag);
		sb.append(";callForwardNum:").append(callForwardNum);
		sb.append(";audioProfileName:").append(audioProfileName);
		sb.append(";audioSource:").append(audioSource);
		sb.append(";micGainDefault:").append(micGainDefault);
		sb.append(";micGainUnit:").append(micGainUnit);
		sb.append(";playbackGainDefault:").append(playbackGainDefault);
		sb.append(";playbackGainUnit:").append(playbackGainUnit);
		sb.append(";echoCancelInitStatus:").append(echoCancelInitStatus);
		sb.append(";ecDelay:").append(ecDelay);
		sb.append(";ecTailLen:").append(ecTailLen);
		sb.append(";echolimiter:").append(echolimiter);
		sb.append(";elForce:").append(elForce);
		sb.append(";elSustain:").append(elSustain);
		// For an elThres of 0.5f this appends elThres:0.5.
		sb.append(";elThres:").append(elThres);
		sb.append(";featureClass:").append(featureClass);
		sb.append(";vmLanguageID:").append(vmLanguageID);
		sb.append(";preventVMAutoDownloadOnData:").append(preventVMAutoDownloadOnData);
		sb.append(";cfAllowedCountryCodeList:").append(cfAllowedCountryCodeList);
		sb.append(";notificationToken:").append(notificationToken);
		sb.append(";debuglogFtpAddress:").append(debuglogFtpAddress);
		sb.append(";accountId:").append(accountId);
		sb.append(";accessToken:").append(accessToken);
		sb.append(";sipTransport:").append(sipTransport);
		sb.append(";normalSipTransport:").append(normalSipTransport);
		sb.append(";secureSipTransport:").append(secureSipTransport);
		sb.append(";tunnelSipTransport:").append(tunnelSipTransport);
		sb.append(";followMeSms:").append(followMeSms);
		sb.append(";followMeVoice:").append(followMeVoice);
		// This is the last pair, so the result ends with a value and no trailing semicolon.
		sb.append(";showDataQualityTestOption:").append(showDataQualityTestOption);
		return sb.toString();
	}
}
