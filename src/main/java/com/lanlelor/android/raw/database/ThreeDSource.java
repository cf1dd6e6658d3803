/*
 * Shared keys for the card payment cloud calls: parameter names the app sends, and keys read from
 * the result maps. The single-letter names are aliases of the descriptive constants, so either
 * spelling sends the same key.
 */
package com.lanlelor.android.raw.database;

/**
 * Parameter and result keys of the card payment cloud functions (createPaymentIntent,
 * create3DSource, get3DSource). The short names a..g are the createPaymentIntent parameters.
 */
public class ThreeDSource
{
	public static final String rechargeProductId = "rechargeProductId";
	public static final String rechargeProductType = "rechargeProductType";
	public static final String professionalId = "professionalId";
	public static final String packageName = "packageName";
	public static final String platform = "platform";
	public static final String appLanguage = "appLanguage";
	public static final String deviceIdentifier = "deviceIdentifier";
	/**
	 * The field is spelled redirecturl in lower case, but the key it sends is "redirectUrl".
	 */
	public static final String redirecturl = "redirectUrl";
	public static final String sourceId = "sourceId";
	public static final String clientSecret = "clientSecret";

	/** Product id of the package bought. */
	public static final String a = rechargeProductId;
	/** "VoiceCall" or "VideoCall". */
	public static final String b = rechargeProductType;
	public static final String c = professionalId;
	public static final String d = packageName;
	/** "ANDROID". */
	public static final String e = platform;
	public static final String f = appLanguage;
	/** OpenUDID of the device. */
	public static final String g = deviceIdentifier;

	// ---- Results
	public static final String hasError = "hasError";
	public static final String error = "error";
	/**
	 * ERROR and error are one key; hasError is a separate result key.
	 */
	public static final String ERROR = error;
	/** Map of the 3-D Secure source: id, client_secret, status, redirect. */
	public static final String threeDsecure = "threeDsecure";
	/** Map: failureReason, url, returnUrl. */
	public static final String redirect = "redirect";
	/**
	 * These three are read inside the redirect map, not at the top level of the result.
	 */
	public static final String failureReason = "failureReason";
	public static final String url = "url";
	public static final String returnUrl = "returnUrl";
	/** ThreeDSecureStatus value. */
	public static final String status = "status";
}
