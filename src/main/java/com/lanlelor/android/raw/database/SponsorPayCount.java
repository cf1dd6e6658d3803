package com.lanlelor.android.raw.database;

/**
 * This Class holds Information About the number of offers done by sponsor pay for this user.
 */
public class SponsorPayCount
{
	/**
	 * Key for the user whose offer count is kept under stat.
	 */
	public static String user_obj = "user_obj";
	public static String stat = "stat"; // number of offers done for this user
}
