/*
 * Holds the column keys used when a call-me-back client log row is written. Each constant is the
 * exact field name stored on the row, so changing a value writes to a new column and leaves old
 * rows under the old one.
 */
package com.lanlelor.android.raw.database;

/**
 * Column names of the CallRequestClientLog class (call-me-back client logs).
 */
public class CallRequestClientLog
{
	public static final String USER = "user";
	/**
	 * The column key is "callRequest", while the class it points at is DatabaseTables.CALL_REQUEST
	 * ("CallRequest"); the two strings differ in case.
	 */
	public static final String CALL = "callRequest";
	public static final String CALL_SESSION_ID = "callSessionId";
	public static final String OPEN_UDID = "openUdid";
	public static final String ERROR_MESSAGE = "errorMessage";
	public static final String ERROR_CODE = "errorCode";
	public static final String EXTRA_INFO = "extraInfo";
	public static final String MESSAGE = "message";
	public static final String LOG_TYPE = "logType";
	public static final String OPERATOR_NAME = "operatorName";
	public static final String PROXY_IP = "proxyIp";
	public static final String ISP_NAME = "ispName";
	public static final String COUNTRY = "country";
	public static final String CONNECTION_TYPE = "connectionType";
	public static final String TIMESTAMP = "timestamp";
	public static final String OS_TYPE = "osType";
	/**
	 * The constant is LANGUAGE_CODE, but the value is stored under "language".
	 */
	public static final String LANGUAGE_CODE = "language";
}
