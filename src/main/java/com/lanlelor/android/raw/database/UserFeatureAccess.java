package com.lanlelor.android.raw.database;

/**
 * This Class a certain featre choosed by admin to be enabled/disabled for the
 * end user.
 */
public class UserFeatureAccess
{
	/**
	 * Key for the user this enabled or disabled feature applies to.
	 */
	public static String user_obj = "user_obj";
	public static String featureName = "featureName"; // name of the facture in
														// the server side

}
