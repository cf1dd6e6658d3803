/*
 * Central list of the Parse class name strings passed to queries and object creation. Aliases are
 * plain copies of one constant, so every spelling compares equal, and changing the first constant
 * moves all its aliases with it.
 */
package com.lanlelor.android.raw.database;

/**
 * Parse class names. Names that callers spell in several ways (USER / User / users,
 * USER_NOTIFICATION / USER_NOTIFICATIONS / mClassUserNotification, ...) hold one value.
 * SplashViewModel keys its result map by these names: Splash reads the user result under
 * {@link #users} and the blacklisted-devices result under {@link #bids}.
 */
public class DatabaseTables
{
	/**
	 * "_User", with the leading underscore, is the name Parse reserves for its built-in user
	 * class; without it a query would hit a separate custom class.
	 */
	public static final String USER = "_User";
	public static final String User = USER;
	public static final String users = USER;

	/**
	 * Capitalised class name; the lowercase "professional" in User and Installation is a pointer
	 * column key, not this class name.
	 */
	public static final String PROFESSIONAL = "Professional";
	public static final String Professional = PROFESSIONAL;

	/**
	 * Any row whose deviceIdentifier equals the device's OpenUDID marks the device as blacklisted.
	 */
	public static final String BLACK_LISTED_DEVICES = "BlackListedDevices";
	public static final String bids = BLACK_LISTED_DEVICES;

	/**
	 * CALL_REQUEST and CALL hold one value, so code using either name reads the same rows.
	 */
	public static final String CALL_REQUEST = "CallRequest";
	/**
	 * The call object of a call-me-back log is the call request.
	 */
	public static final String CALL = CALL_REQUEST;
	public static final String CALL_DETAIL = "CallDetail";
	public static final String CALL_REQUEST_CLIENT_LOG = "CallRequestClientLog";
	public static final String CLIENT_ERROR_LOG = "ClientErrorLog";
	public static final String CONFIG_EXTRA = "ConfigExtra";
	public static final String LOGIN_HISTORY = "LoginHistory";
	public static final String PROFESSIONAL_TIPS = "ProfessionalTips";
	/** The tip amounts offered (amount). */
	public static final String TIPS_BUNDLE = "TipsBundle";
	public static final String STRIPE_ACCESS = "StripeAccess";
	public static final String Stripe3DSecureStatus = "Stripe3DSecureStatus";
	/**
	 * Class of the target a notification points at (its post).
	 */
	public static final String TARGET_TABLE = "Post";
	public static final String TOK_CLIENT_CALL_LOG = "TokClientCallLog";
	public static final String TokClientCallLog = TOK_CLIENT_CALL_LOG;
	public static final String USER_NOTIFICATION = "UserNotification";
	public static final String USER_NOTIFICATIONS = USER_NOTIFICATION;
	public static final String mClassUserNotification = USER_NOTIFICATION;
	public static final String USER_PROFESSIONAL_BALANCE = "UserProfessionalBalance";
	public static final String USER_VIDEO_CALL_BALANCE = "UserVideoCallBalance";
	public static final String USER_VIDEO_PACKAGE = "UserVideoPackage";
	public static final String USER_VOICE_BALANCE = "UserVoiceBalance";
	public static final String UserToPhoneGuid = "UserToPhoneGuid";

	/**
	 * Boolean result extras of the professional pickers (not classes).
	 */
	public static final String SELECTED_RESULT = "selectedResult";
	public static final String RECEIVED_RESULT = "receivedResult";
}
