/*
 * Keys for the location recorded at login; both rows it is written to use the same names.
 */
package com.lanlelor.android.raw.database;

/**
 * Columns of the login location, written on the LoginHistory row and on the _User.
 */
public class LastLogin
{
	public static final String COUNTRY = "country";
	public static final String LONGITUDE = "longitude";
	public static final String LATITUDE = "latitude";
	public static final String LOGIN_TOGGLE = "loginToggle";
}
