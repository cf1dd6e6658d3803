/*
 * Field names set on the device's Parse installation row, which links the device to its user and
 * professional and carries push and language settings.
 */
package com.lanlelor.android.raw.database;

/**
 * Column names of the _Installation class.
 */
public class Installation
{
	public static final String INSTALLATION_ID = "installationId";
	public static final String USER = "user";
	public static final String PROFESSIONAL = "professional";
	/**
	 * PREFERRED_LANGUAGE and LANGUAGE are two separate columns.
	 */
	public static final String PREFERRED_LANGUAGE = "preferredLanguage";
	public static final String LANGUAGE = "language";
	public static final String OS_VERSION = "osVersion";
	public static final String PUSH_PROVIDER = "pushProvider";
	public static final String PUSH_SUBSCRIPTION_ID = "pushSubscriptionId";
	public static final String CHANNELS = "channels";
	public static final String EXTRA_VALUE = "extraValue";
	public static final String f = "analyticsToken";
	public static final String USER_TYPE = "userType";
}
