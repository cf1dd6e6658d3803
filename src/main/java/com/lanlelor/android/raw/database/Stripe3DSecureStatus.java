package com.lanlelor.android.raw.database;

/**
 * Field keys of the Stripe 3D Secure status table.
 */
public class Stripe3DSecureStatus
{
	public static String user_obj = "user_obj";
	public static String deviceType = "deviceType";
	public static String deviceIdentifier = "deviceIdentifier";
	public static String appLanguage = "appLanguage";
	/**
	 * Each constant's value is its own name, one key per field.
	 */
	public static String status = "status";
}
