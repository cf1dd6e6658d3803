package com.lanlelor.android.raw.database;

/**
 * Links a user to a phone GUID.
 */
public class UserToPhoneGuid
{
	/**
	 * The only key here; it holds the user side of the link.
	 */
	public static String user_obj="user_obj";
}
