/*
 * Holds the app-wide settings as mutable static fields that start at built-in defaults and are
 * overwritten when the remote configuration loads. After that, applyAliases re-copies the alias
 * fields. Alias fields take their first value from their primary field at class load, in textual
 * order. Until applyAliases runs, they keep that load-time copy even if the primary field changes.
 * The backend URL fields are built through MyUtility at class load and rebuilt in applyAliases; a
 * failed or empty rebuild keeps the earlier value.
 */
package com.lanlelor.android.raw.database;

import com.lanlelor.android.basirly.R;
import com.lanlelor.android.utils.MyUtility;

import org.json.JSONArray;

import java.net.URI;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Values of the remote configuration (ParseConfig, filled by MyUtility.applyRemoteConfig) with
 * the defaults used before it loads, plus the URL prefixes of the backends.
 * <p>
 * Several screens read one setting under other names (disableStripe / forceBalancePayment
 * for "DSA", termsUrl / termsOfUseUrl / TERMS_OF_USE_URL for "Tou_L", ...). Those names are
 * copied from the value that was loaded by {@link #applyAliases()}, which runs at the end of
 * MyUtility.applyRemoteConfig.
 */
public class DefaultConfig
{
	// ---- Bonuses and offsets
	public static double facebookInviteBonus;
	public static double facebookShareBonus;
	public static double twitterShareBonus;
	public static double twitterVideoShareBonus;
	public static double facebookVideoShareBonus;
	public static double rewardedAdsBonus;
	public static int facebookInviteDaysOffset;
	public static int facebookShareDaysOffset;
	public static int facebookVideoShareDaysOffset;
	public static int twitterShareDaysOffset;
	public static int twitterVideoShareDaysOffset;

	/** "BusyThreshold": pending requests from which a professional counts as busy. */
	public static int busyThreshold = 10;
	/** Same as busyThreshold. */
	public static int MAX_PENDING_COUNT = busyThreshold;

	// ---- Request types enabled ("RequestTypeN", some per language)
	public static boolean requestType9;
	public static boolean requestType11;
	public static boolean requestType12;
	public static boolean requestType13;
	public static boolean requestType14;
	public static boolean requestType15;
	public static boolean requestType16;
	public static boolean requestType17;
	public static boolean requestType18;
	public static boolean requestType19;
	public static boolean requestType20;
	public static boolean requestType21;
	public static boolean requestType22;
	public static boolean requestType24;
	public static boolean requestType27;

	// ---- Share texts and links
	public static String twitterShareVideoBody;
	public static String twitterShareVideoBodyEn;
	public static String twitterShareVideoBodyTr;
	public static String twitterShareVideoBodyPt;
	public static String twitterShareVideoBodyEs;
	public static String twitterShareVideoUrl;
	public static String twitterShareVideoUrlEn;
	public static String twitterShareVideoUrlTr;
	public static String twitterShareVideoUrlPt;
	public static String twitterShareVideoUrlEs;
	public static String facebookShareVideoUrl;
	public static String facebookShareVideoUrlEn;
	public static String facebookShareVideoUrlTr;
	public static String facebookShareVideoUrlPt;
	public static String facebookShareVideoUrlEs;
	/** "ShareVoiceUrl_L" and "ShareVoiceDns". */
	public static String shareVoiceUrl = "";
	public static String shareVoiceDns = "";
	/** Same as shareVoiceUrl / shareVoiceDns. */
	public static String shareBaseUrl = shareVoiceUrl;
	/**
	 * Copied from shareVoiceDns at class load; afterwards it changes only in applyAliases, and
	 * only when shareVoiceDns is non-null.
	 */
	public static String shareDns = shareVoiceDns;
	public static String archiveBaseUrl;
	public static String facebookMigrationLink;

	// ---- Versions
	public static int professionalMajorVersion;
	public static int professionalUpdateVersion;
	/** Lowest professional build allowed to run; same as professionalMajorVersion. */
	public static int minVersionCode = professionalMajorVersion;
	public static String professionalAppLink;
	public static int voiceDisabledAppVersion;

	// ---- Payments and subscriptions
	/** "isSubscriptionEnabled". */
	public static boolean isSubscriptionEnabled = true;
	/** Same as isSubscriptionEnabled. */
	public static boolean subscriptionEnabled = isSubscriptionEnabled;
	public static int stripeOffer;
	/**
	 * "DSA" (disable Stripe access; also true when the user's id is in "DSAI"): purchases go to the
	 * balance recharge instead of the card.
	 */
	public static boolean dsa;
	/** Same as dsa. */
	public static boolean disableStripe = dsa;
	/**
	 * Like disableStripe, this is a load-time copy of dsa (false) and follows dsa only after
	 * applyAliases runs.
	 */
	public static boolean forceBalancePayment = dsa;
	/** Cards are charged through a 3-D Secure source. */
	public static boolean threeDSecureEnabled = true;
	/** "ExchangeRate_L": dollars to the local currency. */
	public static double exchangeRate = 1;
	/** Same as exchangeRate. */
	public static double CURRENCY_RATE = exchangeRate;
	/** Prices are shown as they are, in the app's currency. */
	public static boolean USE_LOCAL_CURRENCY = false;
	public static JSONArray enabledStores;

	// ---- Calls
	public static boolean enableTok = true;
	/** "EnableTokLog_L": write the call logs. */
	public static boolean enableTokLog;
	/** Same as enableTokLog. */
	public static boolean CALL_LOG_ENABLED = enableTokLog;
	/**
	 * Copied from enableTokLog at class load (false); applyAliases then sets CALL_LOG_ENABLED and
	 * this field from it together.
	 */
	public static boolean isCallLogEnabled = enableTokLog;
	public static String sinchEnvironmentHost;
	public static String sipServerIp;
	public static String sipServerPort;
	public static String sipPrefix;
	/** Keys of the old Sinch voice call: never in the code, read from system properties. */
	public static String sinchApplicationKey = System.getProperty("sinch.applicationKey", "");
	/**
	 * The two-argument System.getProperty returns its second argument when the property is absent,
	 * so both keys start non-null.
	 */
	public static String sinchSecretKey = System.getProperty("sinch.secretKey", "");
	/** Call-me-back feature switches. */
	public static boolean callMeBackEnabled = true;
	/**
	 * A load-time copy of callMeBackEnabled (true); applyAliases resets it from that field.
	 */
	public static boolean callMeBackAllowed = callMeBackEnabled;
	public static boolean CALL_ME_VOICE_ENABLED = true;
	public static boolean CALL_ME_VIDEO_ENABLED = true;
	/** Offer another available professional when the chosen one can't take the call. */
	public static boolean ALTERNATIVES_ENABLED = true;

	// ---- Uploads
	/** "EnableDraft". */
	public static boolean enableDraft;
	/** Same as enableDraft. */
	public static boolean DRAFT_ENABLED = enableDraft;
	/** Verification of logins by SMS (sends old accounts to the email login). */
	public static boolean SMSVerificationFlag = false;

	// ---- Pages
	/** "Tutorial_L": help video. */
	public static String tutorial;
	/** Same as tutorial. */
	public static String helpVideoUrl;
	public static String faq;
	/** "Tou_L": terms of use page. */
	public static String tou;
	/** Same as tou. */
	public static String termsUrl;
	/**
	 * termsUrl, termsOfUseUrl and TERMS_OF_USE_URL stay null until applyAliases copies tou into
	 * all three.
	 */
	public static String termsOfUseUrl;
	public static String TERMS_OF_USE_URL;
	public static String basirlyTvUrl;

	// ---- Ads
	public static boolean interstitialAdsEnabled;
	public static boolean interstitialAdsAppOpen;

	// ---- Languages
	/** "EnabledLanguages": language codes ("ar", "en", ...); null until the config loads. */
	public static JSONArray enabledLanguages;
	/** Same as enabledLanguages; read as text (toString().contains(code)). */
	public static JSONArray availableLanguages = new JSONArray();

	// ---- Query cache ages
	/** "QueryCachingAge": class name to cache age. */
	public static HashMap<String, Object> queryCachingAge = new HashMap<>();
	/**
	 * Cache age per class name, read from queryCachingAge; 0.0 (no cache) for a class it doesn't
	 * name.
	 */
	public static final Map<String, Double> CACHE_AGES = new AbstractMap<String, Double>() {
		// Reads queryCachingAge on every call, so results follow the current config. A missing
		// key, a null map or a non-numeric value such as the string "60" gives 0.0, while an
		// Integer 3600 gives 3600.0.
		@Override
		public Double get(Object key) {
			Object value = queryCachingAge == null ? null : queryCachingAge.get(key);
			return value instanceof Number ? ((Number) value).doubleValue() : 0.0;
		}

		// Builds a fresh snapshot from the live map on each call and drops non-numeric values.
		// AbstractMap derives size, containsKey and iteration from this set, so a class whose age
		// is not a Number is absent here, yet get still answers 0.0 for it.
		@Override
		public Set<Entry<String, Double>> entrySet() {
			Map<String, Double> copy = new HashMap<>();
			if (queryCachingAge != null) {
				for (Map.Entry<String, Object> e : queryCachingAge.entrySet()) {
					if (e.getValue() instanceof Number)
						copy.put(e.getKey(), ((Number) e.getValue()).doubleValue());
				}
			}
			// The wrapper makes the snapshot read-only; put on the whole map also fails, because
			// AbstractMap leaves it unsupported.
			return Collections.unmodifiableMap(copy).entrySet();
		}
	};

	// ---- Backend URLs
	/**
	 * Files are served by name under "/files-by-name/" on the host of the Parse server
	 * (MyUtility.getApiUrl()), e.g. http://host:1337/files-by-name/NAME.
	 */
	public static String FILES_BASE_URL = filesBaseUrl();
	/**
	 * These four are copied once from FILES_BASE_URL at class load and are re-set together in
	 * applyAliases.
	 */
	public static String FILES_URL = FILES_BASE_URL;
	public static String FILE_URL_PREFIX = FILES_BASE_URL;
	public static String IMAGE_BASE_URL = FILES_BASE_URL;
	public static String IMAGES_URL = FILES_BASE_URL;
	/** POST {InstallationId, ProductId, SessionToken, UserId} to the service: the video URL. */
	public static String VIDEO_URL_ENDPOINT = videoUrlEndpoint();

	private static String filesBaseUrl() {
		try {
			String api = MyUtility.getApiUrl();
			if (api == null || api.isEmpty())
				return "";
			URI uri = URI.create(api);
			// getPort is -1 when the URL names no port; then no ":port" part is added, and the
			// scheme's default port applies.
			String port = uri.getPort() == -1 ? "" : ":" + uri.getPort();
			return uri.getScheme() + "://" + uri.getHost() + port + "/files-by-name/";
		} catch (RuntimeException e) {
			return "";
		}
	}

	/**
	 * Joins the service URL, the API suffix resource and the method name. Any RuntimeException,
	 * such as one from a null appContext during class load, yields "" instead of failing class
	 * initialization with an ExceptionInInitializerError.
	 */
	private static String videoUrlEndpoint() {
		try {
			return MyUtility.getServiceUrl() + MyUtility.appContext.getString(R.string.mp_api_suffix) + "GetVideoUrl";
		} catch (RuntimeException e) {
			return "";
		}
	}

	/**
	 * Copies the loaded settings to the other names they are read under, and recomputes the URLs
	 * from the current backend addresses.
	 */
	public static void applyAliases() {
		// Each alias takes its primary field's current value. If called before the config loads,
		// it just re-copies the defaults.
		MAX_PENDING_COUNT = busyThreshold;
		// A null loaded value leaves the previous alias in place instead of nulling it.
		if (shareVoiceUrl != null)
			shareBaseUrl = shareVoiceUrl;
		if (shareVoiceDns != null)
			shareDns = shareVoiceDns;
		minVersionCode = professionalMajorVersion;
		subscriptionEnabled = isSubscriptionEnabled;
		disableStripe = dsa;
		forceBalancePayment = dsa;
		// Zero or a negative rate is ignored, so a loaded 0 keeps the previous rate (1 by default)
		// and CURRENCY_RATE never becomes 0 or negative here.
		if (exchangeRate > 0)
			CURRENCY_RATE = exchangeRate;
		CALL_LOG_ENABLED = enableTokLog;
		isCallLogEnabled = enableTokLog;
		DRAFT_ENABLED = enableDraft;
		helpVideoUrl = tutorial;
		termsUrl = tou;
		termsOfUseUrl = tou;
		TERMS_OF_USE_URL = tou;
		// Falls back to an empty array, so readers calling toString().contains(code) on it get
		// false rather than a NullPointerException.
		availableLanguages = enabledLanguages != null ? enabledLanguages : new JSONArray();
		callMeBackAllowed = callMeBackEnabled;
		// Recomputed because the API URL can change after class load. An empty result means the
		// URL was missing or unparseable, and the earlier values are kept.
		String files = filesBaseUrl();
		if (!files.isEmpty()) {
			FILES_BASE_URL = files;
			FILES_URL = files;
			FILE_URL_PREFIX = files;
			IMAGE_BASE_URL = files;
			IMAGES_URL = files;
		}
		// Same rule as the file URLs: an empty endpoint never overwrites a previously built one.
		String video = videoUrlEndpoint();
		if (!video.isEmpty())
			VIDEO_URL_ENDPOINT = video;
	}
}
