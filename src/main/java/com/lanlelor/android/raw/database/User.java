/*
 * Column keys of user rows, shared by the login, signup, profile and call-me-back code. Many
 * constants are aliases of one string, so code written against any spelling reads and writes the
 * same column. Changing a primary value silently moves all its aliases with it. Some strings here
 * match columns of other classes, such as language and deviceIdentifier, so a value can be copied
 * between rows under one key.
 */
package com.lanlelor.android.raw.database;

/**
 * Column names of the _User class. Several names used by different screens for one column hold
 * the same value, so that what one screen writes the other reads.
 */
public class User
{
	public static final String USERNAME = "username";
	public static final String EMAIL = "email";

	/** Pointer to the user's Professional row; set only on professional accounts. */
	public static final String PROFESSIONAL = "professional";
	public static final String professional = PROFESSIONAL;
	public static final String professional_obj = PROFESSIONAL;

	/** Language code ("ar", "en", ...), also a column of Professional and a cloud parameter. */
	public static final String LANGUAGE = "language";
	public static final String language = LANGUAGE;
	public static final String lang = LANGUAGE;
	public static final String LANGUAGE_CODE = LANGUAGE;
	/**
	 * APP_LANGUAGE is a different column from LANGUAGE; all three APP_ names hold "appLanguage".
	 */
	public static final String APP_LANGUAGE = "appLanguage";
	public static final String appLanguage = APP_LANGUAGE;
	public static final String APP_LANGUAGE_CODE = APP_LANGUAGE;
	public static final String PREFERRED_LANGUAGE = "preferredLanguage";
	/**
	 * PREFERRED_LANGUAGE, SIGNUP_LANGUAGE and CONTENT_LANGUAGE are each their own column, with no
	 * alias.
	 */
	public static final String SIGNUP_LANGUAGE = "signupLanguage";
	public static final String CONTENT_LANGUAGE = "contentLanguage";
	public static final String COUNTRY_CODE = "countryCode";

	/** Boolean: the account is blocked (refused at login and at start). */
	public static final String BLOCKED = "blocked";
	public static final String blocked = BLOCKED;
	/**
	 * UNAUTHORIZED is not a separate state; it reads and writes the same "blocked" column.
	 */
	public static final String UNAUTHORIZED = BLOCKED;

	/**
	 * Boolean set by the server once the account's email or phone number has been verified;
	 * customers need it (unless skipVerification) to get past the start screen.
	 */
	public static final String verified = "verified";
	public static final String skipVerification = "skipVerification";
	/** One-shot flags set by the server on verification, cleared by the app after login. */
	public static final String NEW_EMAIL_VERIFIED = "newEmailVerified";
	public static final String MOBILE_VERIFIED = "mobileVerified";
	public static final String ACCOUNT_FLAG = "accountFlag";
	public static final String FEATURE_FLAG = "featureFlag";

	/** Phone signup: the phone number (also the username) and its dial code. */
	public static final String PHONE = "phoneNumber";
	/**
	 * PHONE and PHONE_NUMBER hold "phoneNumber", the same key TokClientCallLog uses for its phone
	 * column.
	 */
	public static final String PHONE_NUMBER = PHONE;
	public static final String PHONE_CODE = "phoneCode";
	public static final String PHONE_SIGNUP = "phoneSignup";
	public static final String MOBILE_USER = "mobileUser";
	public static final String EMAIL_SIGNUP = "emailSignup";
	/** Cloud parameter of validateEmailAddress. */
	public static final String EMAIL_TOKEN = "emailToken";
	public static final String ANALYTICS_TOKEN = "analyticsToken";

	/** The device's OpenUDID; also the column of BlackListedDevices. */
	public static final String DEVICE_IDENTIFIER = "deviceIdentifier";
	public static final String DEVICE_ID = DEVICE_IDENTIFIER;

	/** Display name of the user. */
	public static final String NAME = "name";
	/**
	 * DISPLAY_NAME and FULL_NAME both write "name", the same key as Professional.NAME.
	 */
	public static final String DISPLAY_NAME = NAME;
	public static final String FULL_NAME = NAME;
	/** Contact address of accounts whose login has no email (phone, social). */
	public static final String CONTACT_EMAIL = "contactEmail";
	public static final String SOCIAL_EMAIL = CONTACT_EMAIL;
	/** Picture URL (string). */
	public static final String AVATAR_URL = "avatarUrl";
	public static final String PROFILE_PICTURE = AVATAR_URL;
	/** Picture file (ParseFile). */
	public static final String PROFILE_IMAGE = "profileImage";
	/** Pointer to the user's profile object. */
	public static final String PROFILE = "profile";
	public static final String PROFILE_FILLED = "profileFilled";
	/**
	 * APPLE_PROFILE_UPDATED writes profileFilled, while profileComplete is a separate column, so
	 * setting one leaves the other as it was.
	 */
	public static final String APPLE_PROFILE_UPDATED = PROFILE_FILLED;
	public static final String profileComplete = "profileComplete";

	/** Social login: "google" or "apple" (ParseLoginProvider values). */
	public static final String LOGIN_PROVIDER = "loginProvider";
	public static final String GOOGLE_ID = "googleId";
	public static final String APPLE_ID = "appleId";
	public static final String IS_LINKED = "accountLinked";
	/**
	 * IS_LINKED and ACCOUNT_LINKED both hold "accountLinked"; the field names differ from the
	 * stored key.
	 */
	public static final String ACCOUNT_LINKED = IS_LINKED;
	public static final String LINKED_EMAIL = "linkedEmail";
	/** Pointer to the linked account object. */
	public static final String LINKED_OBJECT = "linkedObject";

	/** Boolean: the call-me-back feature is on (set by cloud setUserCallmeActive). */
	public static final String CALL_ME_ACTIVE = "callMeActive";
	/**
	 * CALL_ME_ENABLED and CALL_ME_BACK are the same callMeActive column.
	 */
	public static final String CALL_ME_ENABLED = CALL_ME_ACTIVE;
	public static final String CALL_ME_BACK = CALL_ME_ACTIVE;
	/** Boolean: the user is online to receive a call back. */
	public static final String IS_ONLINE = "isOnline";
	public static final String ONLINE = IS_ONLINE;
	/**
	 * CALL_ME_AVAILABLE and ONLINE hold "isOnline", the same key text as Professional.IS_ONLINE,
	 * but on the user row.
	 */
	public static final String CALL_ME_AVAILABLE = IS_ONLINE;

	/**
	 * Same key as the proxyIp columns of the two call log classes.
	 */
	public static final String PROXY_IP = "proxyIp";
	/** Boolean: 3-D Secure pages open outside the app. */
	public static final String open3dOut = "open3dOut";
}
