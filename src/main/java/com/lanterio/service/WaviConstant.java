/*
 * Gathers the constants the app shares: names for stored settings and state, relative REST path
 * templates, default server addresses and ports, and a few fixed identifiers. No code runs here;
 * each value is a compile-time constant that callers read directly. The path templates contain
 * brace-delimited tokens such as {operatorID} and {username}, which a caller must replace before
 * sending a request. Each path starts with "/", while STAR21_RMI_END_POINT_PATTERN ends at the
 * port, so appending a path to the filled pattern gives a URL with a single slash between them.
 */
package com.lanterio.service;

/**
 * Every field is static final with a constant initializer, so the Java compiler copies each value
 * into the classes that read it. After changing a value here, those classes must be recompiled
 * too, or they keep the old value.
 */
public class WaviConstant {
    public static final String APP_INFO_PREFERENCE = "appinfo";


    /**
     * The keys from here to APP_INFO_NOTIFICATION_TOKEN are lower-case snake_case strings. Code
     * that reads or writes one of them compares the string value, not the constant's name, and
     * several values differ from their names, for example APP_INFO_DEVICE_ID is
     * "combine_device_id".
     */
    public static final String APP_INFO_FEATURE_CLASS = "feature_class";
    public static final String APP_INFO_PROV_TYPE = "prov_type";
    public static final String APP_INFO_OPERATOR_TYPE = "operator_type";
    public static final String APP_INFO_DEBUG_FLAG = "debug_flag";
    public static final String APP_INFO_API_SERVER1_ADDR = "api_server1_addr";
    public static final String APP_INFO_API_SERVER2_ADDR = "api_server2_addr";
    public static final String APP_INFO_API_SERVER_PORT = "api_server_port";
    public static final String APP_INFO_SIP_SERVER1_ADDR = "sip_server1_addr";
    public static final String APP_INFO_SIP_SERVER2_ADDR = "sip_server2_addr";
    public static final String APP_INFO_SIP_SERVER_PORT = "sip_server_port";
    public static final String APP_INFO_SIP_LOCAL_PORT = "sip_local_port";
    public static final String APP_INFO_DEBUG_LOG_FTP_ADDRESS = "debuglog_ftp_address";
    public static final String APP_INFO_DEVICE_ID = "combine_device_id";
    public static final String APP_INFO_ACCOUNT_ID = "account_id";
    public static final String APP_INFO_SIP_USER_NAME = "sip_user_name";
    public static final String APP_INFO_SIP_PASSWORD = "sip_password";
    public static final String APP_INFO_ACCESS_TOKEN = "access_token";
    public static final String APP_INFO_USERNAME = "username";
    public static final String APP_INFO_USERNAME_COUNTRYCODE = "username_countrycode";
    public static final String APP_INFO_IS_ACTIVATED = "is_activated";
    public static final String APP_INFO_REQUIRE_MSISDN = "require_msisdn";
    public static final String APP_INFO_MSISDN = "msisdn";
    public static final String APP_INFO_MSISDN_COUNTRYCODE = "msisdn_countrycode";
    public static final String APP_INFO_SIM_INFO = "sim_info";
    public static final String APP_INFO_SINGLE_STEP_ACTIVATION = "single_step_activation";
    public static final String APP_INFO_SHOW_CALL_FORWARD = "show_call_forward";
    public static final String APP_INFO_ALLOW_AUTO_CONNECT = "allow_auto_connect";
    public static final String APP_INFO_CALL_FORWARD_FLAG = "call_forward_flag";
    public static final String APP_INFO_CALL_FORWARD_NUM = "call_forward_num";
    public static final String APP_INFO_DEFAULT_COUNTRY_CODE = "default_country_code";
    public static final String APP_INFO_DEFAULT_LANG_CODE = "default_lang_code";
    public static final String APP_INFO_SECOND_LANG_CODE = "second_lang_code";
    public static final String APP_INFO_LATEST_APP_INFO = "latest_app_info";
    public static final String APP_INFO_MIC_GAIN_DEFAULT = "mic_gain_default";
    public static final String APP_INFO_MIC_GAIN_UNIT = "mic_gain_unit";
    public static final String APP_INFO_ECHO_CANCAL_INIT_STATUS = "echo_cancel_init_status";
    public static final String APP_INFO_PLAYBACK_GAIN_DEFAULT = "playback_gain_default";
    public static final String APP_INFO_PLAYBACK_GAIN_UNIT = "playback_gain_unit";
    public static final String APP_INFO_AUDIO_SOURCE = "audio_source";
    public static final String APP_INFO_AUDIO_PROFILE_NAME = "audio_profile_name";
    public static final String APP_INFO_FOLLOW_ME_VOICE = "follow_me_voice";
    public static final String APP_INFO_FOLLOW_ME_SMS = "follow_me_sms";
    public static final String APP_INFO_FEATURE_MASK_LIST = "feature_mask_list";
    public static final String APP_INFO_CF_COUNTRY_CODE_LIST = "cf_allowed_country_code_list";
    public static final String APP_INFO_VM_LANGUAGE_ID = "vm_language_id";
    public static final String APP_INFO_VM_AUTO_DOWNLOAD = "vm_auto_download";
    public static final String APP_INFO_NOTIFICATION_TOKEN = "notification_token";

    public static final String APP_INFO_SIP_TRANSPORT = "sip_transport";
    public static final String APP_INFO_SECURE_SIP_TRANSPORT = "secure_sip_transport";
    public static final String APP_INFO_NORMAL_SIP_TRANSPORT = "normal_sip_transport";
    public static final String APP_INFO_TUNNEL_SIP_TRANSPORT = "tunnel_sip_transport";
    
    public static final String APP_INFO_ECHO_DELAY = "echo_delay";
    public static final String APP_INFO_ECHO_SUSTAIN = "echo_sustain";
    public static final String APP_INFO_ECHO_FORCE = "echo_force";
    public static final String APP_INFO_ECHO_LIMITER = "echo_limiter";
    public static final String APP_INFO_ECHO_THRES = "echo_thres";
    public static final String APP_INFO_ECHO_TAIL_LEN = "echo_tail_len";
    
    public static final String HAS_INITIALIZE_KEY = "has_initialize_key";
    /**
     * These two keys, and the four SIP and tunnel keys further down, have values that repeat their
     * constant names in upper case. Since string keys are compared case-sensitively, they never
     * collide with the lower-case keys around them.
     */
    public static final String LAST_POPUP_LOCATION_COUNTRY_CODE = "LAST_POPUP_LOCATION_COUNTRY_CODE";
    public static final String LAST_STORED_LOCATION_COUNTRY_CODE = "LAST_STORED_LOCATION_COUNTRY_CODE";
    public static final String LAST_REGISTERED_USERNAME = "last_username";
    public static final String LAST_REGISTERED_USERNAME_COUNTRY_CODE = "last_username_countrycode";
    public static final String LAST_REGISTERED_USERNAME_COUNTRY_NAME = "last_username_countryname";
    public static final String LAST_REGISTERED_MSISDN = "last_msisdn";
    public static final String LAST_REGISTERED_MSISDN_COUNTRY_CODE = "last_msisdn_countrycode";
    public static final String LAST_REGISTERED_MSISDN_COUNTRY_NAME = "last_msisdn_countryname";
    public static final String IM_MUTE_LIST = "im_mute_list";
    public static final String IM_BLOCK_LIST = "im_block_list";
    
    /**
     * These four last-message-id keys all have different values. MESSAGE_LAST_ID_OLD and
     * MESSAGE_LAST_ID name separate entries, so reading one never returns what was written under
     * the other.
     */
    public static final String SYSTEM_LAST_ID="system_last_message_id";
    public static final String MESSAGE_LAST_ID_OLD="last_message_id";
    public static final String MESSAGE_LAST_ID="sms_last_message_id";
    public static final String VMMCN_LAST_ID="vmmcn_last_message_id";

    /**
     * Brace tokens stay literal text until a caller replaces them. OPERATOR_ID below holds a value
     * that can fill {operatorID}.
     */
    public static final String DATA_QUALITY_TEST_SERVER_PROF_URI = "/data-quality-api/DataQualitytestServerProf/{operatorID}";
    public static final String DATA_QUALITY_TEST_INSERT_RESULT_URI = "/data-quality-api/InsertDataQualityResult";
    public static final String FILE_HOST = "http://203.0.113.10:52103";
    
    public static final String WEB_URI = "https://admin.example/";
    public static final String WEB_URI_HOTEL="https://hotel.example/";
    public static final String XMPP_ROOM_URI="/plugins/restapi/v1/chatrooms/";
    /**
     * The four download paths share the form /download/{operatorID}/android_X_{lang}.zip and
     * differ only in the middle word, so each needs both {operatorID} and {lang} filled.
     */
    public static final String TNC_ZIP_URI="/download/{operatorID}/android_tnc_{lang}.zip";
    public static final String SD_ZIP_URI="/download/{operatorID}/android_sd_{lang}.zip";
    public static final String H2U_ZIP_URI="/download/{operatorID}/android_h2u_{lang}.zip";
    public static final String FAQ_ZIP_URI="/download/{operatorID}/android_faq_{lang}.zip";
        
    /**
     * Filling {API_SERVER_IP} and {API_SERVER_PORT}, for example with DEFAULT_API_SERVER1_ADDR and
     * DEFAULT_API_SERVER_PORT, gives an https base on port 443 with no trailing slash.
     */
    public static final String STAR21_RMI_END_POINT_PATTERN = "https://{API_SERVER_IP}:{API_SERVER_PORT}";
    

    public static final String APP_CHECK_URI = "/app-api/AppCheck/{operatorID}";
    public static final String PROFILE_URI = "/app-api/Profile/{operatorID}";
    public static final String ACTIVATION_URI = "/app-api/Activation/{operatorID}";
    public static final String AUDIO_PROFILE_URI = "/app-api/AudioProfile";
    public static final String OPERATOR_INFO_URI = "/app-api/OperatorInfo/{operatorID}";
    public static final String CALL_ME_URI = "/app-api/CallMe/{operatorID}";
    public static final String TOGGLE_SECURE_SIP_URI = "/app-api/ToggleSecureSip/{operatorID}";
    public static final String CHECK_CONTACT_URI = "/multi-number-api/CheckContact/{operatorID}/{username}";
    public static final String CHECK_CONTACT_ONLINE_URI = "/multi-number-api/CheckContactOnline/{operatorID}/{username}";
    public static final String GET_CALL_FORWARD_INFO_URI = "/call-api/CallForwardInfo/{operatorID}/{username}";
    public static final String POST_CALL_INFO_URI = "/call-api/PostCallInfo/{operatorID}";
    /**
     * Same template as GET_CALL_FORWARD_INFO_URI, so once its tokens are filled both resolve to
     * the identical path.
     */
    public static final String UPDATE_CALL_FORWARD_INFO_URI = "/call-api/CallForwardInfo/{operatorID}/{username}";
    public static final String GET_MESSAGE_URI = "/message-api/GetMessage/{operatorID}/{username}";
    public static final String SUBMIT_MESSAGE_URI = "/message-api/SubmitMessage/{operatorID}/{username}";
    public static final String POST_REGISTER_CHECK_URI = "/app-api/PostRegisterCheck/{operatorID}";
    public static final String UPDATE_VM_MCN_URI = "/vm-mcn-api/UpdateVMMCNList/{operatorID}/{username}";
    public static final String GET_VM_MCN_URI = "/vm-mcn-api/VMMcnList/{operatorID}";
    public static final String GET_VM_LANGUAGE_URI = "/vm-mcn-api/VMLanguageID/{operatorID}/{username}";
    /**
     * Unlike the GET template above, which takes only {operatorID} and {username}, this one also
     * carries {languageId} in the path, so three tokens must be replaced.
     */
    public static final String UPDATE_VM_LANGUAGE_URI = "/vm-mcn-api/UpdateVMLanguageID/{operatorID}/{username}/{languageId}";
    public static final String GET_FOLLOW_ME_URI = "/follow-me-api/GetFollowMe/{operatorID}/{username}";
    public static final String UPDATE_FOLLOW_ME_URI = "/follow-me-api/UpdateFollowMe/{operatorID}/{username}";
    
    public static final String GET_SHARE_MESSAGE_TEMPLATE_URI = "/app-api/ShareMsgTemplate/{operatorID}/{username}";

    public static final String OPERATOR_ID = "dsip_example_operator";

    
    // Date-time format used for current timestamps
    public static final String DATE_FORMAT_NOW = "yyyyMMddHHmmss";
    
    public static final String SIP_USING_COSSTC_TUNNEL = "SIP_USING_COSSTC_TUNNEL";
    public static final String SIP_COSSTC_TUNNEL_CALL_CONNECT_NETWORK_CHANGE = "SIP_COSSTC_TUNNEL_CALL_CONNECT_NETWORK_CHANGE";
    public static final String SIP_SHOULD_REGISTER_GAIN = "SIP_SHOULD_REGISTER_GAIN";
    public final static String LAST_TUNNEL_TRANSPORT_SEQUENCE = "LAST_TUNNEL_TRANSPORT_SEQUENCE";
    
    
    /**
     * The two default API addresses are equal, so both defaults name the same host.
     */
    public static final String DEFAULT_API_SERVER1_ADDR = "dapi.example";
    public static final String DEFAULT_API_SERVER2_ADDR = "dapi.example";
    /**
     * 443 is the standard https port, matching the https scheme in STAR21_RMI_END_POINT_PATTERN.
     */
    public static final int DEFAULT_API_SERVER_PORT = 443;
    public static final int REST_TIMEOUT_MILI = 20*1000; // 20 seconds    
    /**
     * Starts with "?", so it fits only after a path that has no query string yet. Appended to a
     * path that already has one, the result would contain two "?" characters.
     */
    public static final String API_KEY = "?api_key=YOUR_API_KEY";
    /**
     * As with the API defaults, both SIP server defaults hold the same address.
     */
    public static final String DEFAULT_SIP_SERVER1_ADDR = "sip.example";
    public static final String DEFAULT_SIP_SERVER2_ADDR = "sip.example";
    /**
     * 5060 is the standard SIP port, used here both for the server and for the local bind.
     */
    public static final int DEFAULT_SIP_SERVER_PORT = 5060;
    public static final int DEFAULT_SIP_LOCAL_PORT = 5060;
    public static final String SERVICE_NAME = "SampleVoip";
    public static final String DEVICE_TYPE = "Android";
    

    public static final String SENDER_ID = "YOUR_SENDER_ID";
    public static final String INCALL_HANGUP_KEY = "incall_hangup_key";
}
