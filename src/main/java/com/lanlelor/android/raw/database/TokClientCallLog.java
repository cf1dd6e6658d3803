/*
 * Field names written on call log rows; each alias is a second spelling of the same column, so
 * both logging paths fill one set of columns.
 */
package com.lanlelor.android.raw.database;

/**
 * Column names of the TokClientCallLog class (call logs). The two spellings used by
 * CallLogUtils and TokLogUtils for one column hold the same value.
 */
public class TokClientCallLog
{
	public static final String USER = "user";
	public static final String user_obj = USER;
	public static final String professional_obj = "professional";
	public static final String CALL_DETAIL = "callDetail";
	/**
	 * Same column name as CallRequestClientLog.CALL_SESSION_ID.
	 */
	public static final String SESSION_ID = "callSessionId";
	public static final String callSessionId = SESSION_ID;
	public static final String tokSessionId = "tokSessionId";
	public static final String token = "token";
	/**
	 * STATUS and message both write the "message" column, not a "status" one.
	 */
	public static final String STATUS = "message";
	public static final String message = STATUS;
	/**
	 * CODE writes "errorCode" and ERROR_MESSAGE writes "errorDescription"; the constant names do
	 * not match the stored keys.
	 */
	public static final String CODE = "errorCode";
	public static final String errorCode = CODE;
	public static final String ERROR_MESSAGE = "errorDescription";
	public static final String errorDescription = ERROR_MESSAGE;
	public static final String isVoice = "isVoice";
	public static final String CLIENT_TIME = "time";
	public static final String time = CLIENT_TIME;
	public static final String PLATFORM = "platform";
	public static final String platform = PLATFORM;
	/**
	 * Stored as "appLanguage", unlike User.LANGUAGE, which is "language".
	 */
	public static final String LANGUAGE = "appLanguage";
	public static final String appLanguage = LANGUAGE;
	public static final String PHONE_NUMBER = "phoneNumber";
	public static final String OPERATOR_NAME = "operatorName";
	public static final String COUNTRY = "country";
	public static final String OPEN_UDID = "openUdid";
	/**
	 * The proxy keys sit beside the device's own country and operator keys, each in its own
	 * column.
	 */
	public static final String IS_PROXY = "isProxy";
	public static final String PROXY_IP = "proxyIp";
	public static final String PROXY_COUNTRY = "proxyCountry";
	public static final String PROXY_ISP_NAME = "proxyIspName";
	public static final String PROXY_OPERATOR_NAME = "proxyOperatorName";
	public static final String PROXY_CONNECTION_TYPE = "proxyConnectionType";
}
