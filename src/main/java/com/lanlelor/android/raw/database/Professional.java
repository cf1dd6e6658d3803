/*
 * Shared key strings for Professional rows, for the parameters and results of the professional
 * cloud functions, and for values the app keeps only on fetched rows. Alias constants point at one
 * string, so a value written under one name is read under any of its aliases. Changing a primary
 * value moves all its aliases with it.
 */
package com.lanlelor.android.raw.database;

/**
 * Column names of the Professional class and parameter/result keys of the professional cloud
 * functions (getProfessionalStats, setProfessionalAvailable2, ...). Several names used for one
 * column hold the same value.
 */
public class Professional
{
	public static final String NAME = "name";
	public static final String name = NAME;
	public static final String DISPLAY_NAME = NAME;
	/** Picture (ParseFile, or a URL string on older rows). */
	public static final String IMAGE = "image";
	public static final String image = IMAGE;
	public static final String PHOTO = IMAGE;
	public static final String PICTURE = IMAGE;
	/** ProfessionalStatus / ProfessionalStatusEnum value ("online", "offline", "busy", "unavailable"). */
	public static final String STATUS = "status";
	/** Language code of the professional; also the cloud parameter for the app language. */
	public static final String LANGUAGE = "language";
	/** Locale parameter of getProfessionalStats. */
	public static final String LOCALE = "locale";
	/** JSONArray of the request types ("RequestTypeN") the professional serves. */
	public static final String SERVICES = "services";
	/**
	 * CALL_OPTIONS and CALL_TYPES read the same services array, so a professional's call options
	 * are its request type strings.
	 */
	public static final String services = SERVICES;
	public static final String CALL_OPTIONS = SERVICES;
	public static final String CALL_TYPES = SERVICES;
	/** JSONArray of tags. */
	public static final String TAGS = "tags";

	/**
	 * isOnline, isBusy, inCall and the status string are separate columns.
	 */
	public static final String IS_ONLINE = "isOnline";
	public static final String ONLINE = IS_ONLINE;
	public static final String IS_BUSY = "isBusy";
	public static final String IS_IN_CALL = "inCall";
	public static final String IN_CALL = IS_IN_CALL;
	public static final String RINGING = "ringing";
	public static final String ON_HOLD = "onHold";
	/**
	 * The column key "unavailable" is the same text as one of the STATUS values; one is used as a
	 * key, the other as a value.
	 */
	public static final String UNAVAILABLE = "unavailable";
	public static final String AVAILABLE_FOR_CALL = "availableForCall";
	public static final String AVAILABLE_FOR_VIDEO_CALL = "availableForVideoCall";
	/** SIP number of the old voice call. */
	public static final String DIDNumber = "DIDNumber";

	public static final String RATING = "rating";
	public static final String RATING_COUNT = "ratingCount";
	public static final String VOICE_RATING = "voiceRating";
	public static final String VIDEO_RATING = "videoRating";

	/** Cloud parameters. */
	public static final String PROFESSIONAL_ID = "professionalId";
	public static final String SERVICE_TYPE = "serviceType";
	public static final String UPLOAD_TYPE = "uploadType";
	public static final String AVAILABLE = "available";
	public static final String UNAVAILABLE_PERIOD = "unavailablePeriod";
	public static final String UNAVAILABLE_HOURS = "unavailableHours";

	/** getProfessionalStats result keys. */
	public static final String STATS = "stats";
	public static final String PENDING_COUNT = "pendingCount";
	/** Average response time in seconds. */
	public static final String AVG_RESPONSE_TIME = "avgResponseTime";

	/** Values the app computes and stores on fetched rows (never saved). */
	public static final String SORT_ORDER = "sortOrder";
	public static final String BALANCE_ID = "balanceId";
	/** Video minutes the user can spend with this professional. */
	public static final String AVAILABLE_MINUTES = "availableMinutes";
	public static final String VIDEO_AVAILABILITY = AVAILABLE_MINUTES;
	/** Voice minutes the user can spend with this professional. */
	public static final String VOICE_VALUE = "voiceValue";
	public static final String VOICE_AVAILABILITY = VOICE_VALUE;
}
