package com.lanlelor.android.raw.database;

/**
 * Field keys of the Vungle count table.
 */
public class VungleCount
{
	public static String user_obj = "user_obj";
	/**
	 * Key for the count value, the same key name SponsorPayCount uses.
	 */
	public static String stat = "stat";
}
