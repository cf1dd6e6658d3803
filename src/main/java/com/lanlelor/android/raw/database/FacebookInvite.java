/*
 * Three public static string keys, each equal to its own field name.
 */
package com.lanlelor.android.raw.database;

public class FacebookInvite
{
	public static String invitationId = "invitationId";
	public static String friendsNumber = "friendsNumber";
	public static String friendsIDs = "friendsIDs";
}
