/*
 * Field names of a client error report row; renaming a value sends later reports to a different
 * column.
 */
package com.lanlelor.android.raw.database;

/**
 * Column names of the ClientErrorLog class.
 */
public class ClientErrorLog
{
	public static final String USER = "user";
	public static final String TOKEN = "token";
	public static final String PLATFORM = "platform";
	public static final String APP_IDENTIFIER = "appIdentifier";
	public static final String OS_VERSION = "osVersion";
	public static final String LANGUAGE = "language";
	public static final String APP_VERSION = "appVersion";
	/**
	 * Kept apart from LANGUAGE, since they are two separate columns.
	 */
	public static final String DEVICE_LANGUAGE = "deviceLanguage";
	public static final String TIME_ZONE = "timeZone";
	public static final String MESSAGE = "message";
	public static final String CODE = "code";
	/**
	 * STACK_TRACE and CALL_STACK are separate columns.
	 */
	public static final String STACK_TRACE = "stackTrace";
	public static final String CALL_STACK = "callStack";
}
