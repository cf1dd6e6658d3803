/*
 * Collects string keys for intent extras and preferences, file and folder names, a cloud function
 * name and a few timeouts. Many constants are aliases assigned from another constant, so they
 * always equal it: changing the original changes every alias, and two names that share a value
 * share one extra or preference slot. DeepLinkGoTo is the only field that is not final.
 */
package com.lanlelor.android.raw;

/**
 * Keys of intent extras and stored preferences, file names, and a few timings. Where a sender
 * and its receiver name one extra in two ways (EXTRA_PROF_ID / EXTRA_PROFESSIONAL_ID, ...) the
 * names hold one value, so that what is put under one is read under the other.
 */
public class Constants {

    // ---- Stored preferences
    /** Preference holding the Parse server URL (MyUtility.getApiUrl / setApiUrl). */
    public static final String API_URL = "apiUrl";
    public static final String LANGUAGE_ID = "languageId";
    public static final String LANGUAGE_SELECTED = "languageSelected";
    /**
     * LanguageSelected is the same key as LANGUAGE_SELECTED.
     */
    public static final String LanguageSelected = LANGUAGE_SELECTED;
    public static final String ServerLanguage = "serverLanguage";
    /**
     * FirstLaunchDone and OpenForFirstTime are distinct keys with distinct values.
     */
    public static final String FirstLaunchDone = "firstLaunchDone";
    public static final String OpenForFirstTime = "openForFirstTime";
    public static final String EMAIL = "email";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String LAST_LOGIN_EMAIL = "lastLoginEmail";
    /**
     * The signup email and the last login email use one preference, so saving either replaces the
     * other.
     */
    public static final String SIGNUP_EMAIL = LAST_LOGIN_EMAIL;
    public static final String PENDING_CAMPAIGN = "pendingCampaign";
    public static final String LAST_CAMPAIGN = "lastCampaign";
    public static final String NORMAL_DONWLOAD = "normalDownload";
    public static final String DID_COME_FROM_BRANCH = "didComeFromBranch";
    public static final String KEY_UNREAD_NOTIFICATIONS = "unreadNotifications";
    /**
     * A prefix that takes the current language id, so each language keeps its own last fetch time;
     * with id 2 the key becomes lastNotificationFetch_2.
     */
    public static final String LAST_NOTIFICATION_FETCH_KEY = "lastNotificationFetch_";
    /**
     * Also ends in an underscore, ready to take a suffix the same way.
     */
    public static final String LAST_LIST_UPDATE_KEY = "lastListUpdate_";
    public static final String FROM_USER_NOTIFICATION = "fromUserNotification";
    public static final String PRIMARY_OPTION = "primaryOption";
    public static final String SECONDARY_OPTION = "secondaryOption";
    public static final String TERTIARY_OPTION = "tertiaryOption";
    /** Push sound switched off in the settings: notifications use the default sound. */
    public static final String PUSH_SOUND_DISABLED = "pushSoundDisabled";
    /**
     * Reads the same stored flag as PUSH_SOUND_DISABLED, under a name that describes its effect.
     */
    public static final String USE_DEFAULT_NOTIFICATION_SOUND = PUSH_SOUND_DISABLED;
    /** Biometric app lock: on/off, delay in seconds, time the app last went to background. */
    public static final String BIOMETRIC_ENABLED = "biometricEnabled";
    /**
     * BIOMETRIC_LOCK_ENABLED and FINGERPRINT_ENABLED are the same preference as BIOMETRIC_ENABLED.
     */
    public static final String BIOMETRIC_LOCK_ENABLED = BIOMETRIC_ENABLED;
    public static final String FINGERPRINT_ENABLED = BIOMETRIC_ENABLED;
    public static final String BIOMETRIC_LOCK_DELAY = "biometricLockDelay";
    /**
     * LOCK_TIMEOUT reads the same delay in seconds as BIOMETRIC_LOCK_DELAY.
     */
    public static final String LOCK_TIMEOUT = BIOMETRIC_LOCK_DELAY;
    public static final String LAST_SESSION_STOP_TIME = "lastSessionStopTime";
    /**
     * LAST_ACTIVE_TIME is the same stored time as LAST_SESSION_STOP_TIME.
     */
    public static final String LAST_ACTIVE_TIME = LAST_SESSION_STOP_TIME;
    /** Professional availability, as ProfessionalStatusEnum values. */
    public static final String PREF_PROFESSIONAL_STATUS = "professionalStatus";
    /**
     * Call and video call availability are kept under their own keys, separate from the general
     * status.
     */
    public static final String PREF_CALL_STATUS = "callStatus";
    public static final String PREF_VIDEO_CALL_STATUS = "videoCallStatus";
    /** Proxy found for calls (TokProxyUtils). */
    public static final String PREF_PROXY_COUNTRY = "proxyCountry";
    public static final String PREF_PROXY_IP = "proxyIp";
    public static final String PREF_PROXY_ISP = "proxyIsp";
    /** Flags set by pushes so that the professional home refreshes its tabs. */
    public static final String REFRESH_CALL_ME_TAB = "refreshCallMeTab";
    public static final String REFRESH_DASHBOARD_TAB = "refreshDashboardTab";

    /** "GoTo" of the last Branch link. */
    public static String DeepLinkGoTo = "";

    // ---- Intent extras: users, professionals, requests
    public static final String USER = "user";
    public static final String USER_ID = "userId";
    /**
     * EXTRA_USER_ID, CONTACT_US_USER_ID and UserIdExtra all equal USER_ID: one intent key under
     * four names.
     */
    public static final String EXTRA_USER_ID = USER_ID;
    public static final String CONTACT_US_USER_ID = USER_ID;
    public static final String UserIdExtra = USER_ID;
    public static final String PROFESSIONAL = "professional";
    /**
     * PROFESSIONAL_OBJECT is the same key as PROFESSIONAL.
     */
    public static final String PROFESSIONAL_OBJECT = PROFESSIONAL;
    public static final String PROFESSIONAL_ID = "professionalId";
    /**
     * EXTRA_PROFESSIONAL_ID, EXTRA_PROF_ID and EXTRA_STORE_PROFESSIONAL_ID are all the
     * professionalId key.
     */
    public static final String EXTRA_PROFESSIONAL_ID = PROFESSIONAL_ID;
    public static final String EXTRA_PROF_ID = PROFESSIONAL_ID;
    public static final String EXTRA_STORE_PROFESSIONAL_ID = PROFESSIONAL_ID;
    public static final String PROFESSIONAL_NAME = "professionalName";
    /**
     * EXTRA_PROFESSIONAL_NAME, EXTRA_PROF_NAME and EXTRA_STORE_PROFESSIONAL_NAME are all the
     * professionalName key.
     */
    public static final String EXTRA_PROFESSIONAL_NAME = PROFESSIONAL_NAME;
    public static final String EXTRA_PROF_NAME = PROFESSIONAL_NAME;
    public static final String EXTRA_STORE_PROFESSIONAL_NAME = PROFESSIONAL_NAME;
    public static final String PROFESSIONAL_IMAGE_URL = "professionalImageUrl";
    /**
     * EXTRA_PROFESSIONAL_IMAGE, EXTRA_PROF_IMAGE_URL and EXTRA_STORE_PROFESSIONAL_IMAGE are all
     * the professionalImageUrl key.
     */
    public static final String EXTRA_PROFESSIONAL_IMAGE = PROFESSIONAL_IMAGE_URL;
    public static final String EXTRA_PROF_IMAGE_URL = PROFESSIONAL_IMAGE_URL;
    public static final String EXTRA_STORE_PROFESSIONAL_IMAGE = PROFESSIONAL_IMAGE_URL;
    /** UploadEnum (Serializable). */
    public static final String UPLOAD_TYPE = "uploadType";
    /**
     * EXTRA_UPLOAD_ENUM carries the same UploadEnum under the same key.
     */
    public static final String EXTRA_UPLOAD_ENUM = UPLOAD_TYPE;
    public static final String SEND_AS_DRAFT = "sendAsDraft";
    public static final String COMPLETE_PROFILE = "completeProfile";
    public static final String DASHBOARD_TYPE = "dashboardType";
    public static final String NOTIFICATION = "notification";
    /**
     * NOTIFICATION_OBJECT_EXTRA is a separate key from NOTIFICATION; an extra put under one is not
     * found under the other.
     */
    public static final String NOTIFICATION_OBJECT_EXTRA = "notificationObject";
    public static final String FROM_CLOSED_REQUESTS = "fromClosedRequests";
    public static final String FROM_DASHBOARD = "fromDashboard";
    public static final String BALANCE = "balance";

    // ---- Intent extras: calls
    public static final String REQUEST_ID = "requestId";
    /**
     * The flag and the request id are two separate extras.
     */
    public static final String HAS_REQUEST_ID = "hasRequestId";
    public static final String REQUEST = "request";
    public static final String CALL_OBJECT = "callObject";
    public static final String IS_CALL_ME_BACK = "isCallMeBack";
    public static final String IS_INCOMING = "isIncoming";
    public static final String IS_VIDEO_CALL = "isVideoCall";
    public static final String IS_VOICE_ONLY = "isVoiceOnly";
    /**
     * IS_VOICE is IS_VOICE_ONLY under a shorter name.
     */
    public static final String IS_VOICE = IS_VOICE_ONLY;
    /** The call was answered from the notification: start it without asking. */
    public static final String ANSWER_CALL = "answerCall";
    /**
     * AUTO_ANSWER and AUTO_START both read the answerCall flag.
     */
    public static final String AUTO_ANSWER = ANSWER_CALL;
    public static final String AUTO_START = ANSWER_CALL;
    public static final String LANGUAGE = "language";
    /**
     * LANGUAGE_EXTRA equals LANGUAGE.
     */
    public static final String LANGUAGE_EXTRA = LANGUAGE;
    /** Long: ring time of the incoming call, in milliseconds. */
    public static final String TIMEOUT_EXTRA = "timeout";
    public static final String EXPIRY_DATE_EXTRA = "expiryDate";
    /** Professional home opens on the call-me tab. */
    public static final String Y0 = "openCallMeTab";
    /** A call-me-back request older than this (milliseconds) has expired. */
    public static final long CALL_ME_TIMEOUT = 60 * 1000L;
    /** Time a professional's call back waits for the user (milliseconds). */
    public static final int PROF_CALL_ME_BACK_TIMEOUT_DURATION = 30 * 1000;

    // ---- Intent extras: login and signup
    public static final String PHONE_NUMBER = "phoneNumber";
    /**
     * PHONE_NUMBER_KEY equals PHONE_NUMBER.
     */
    public static final String PHONE_NUMBER_KEY = PHONE_NUMBER;
    public static final String VERIFICATION_SECRET = "verificationSecret";
    /**
     * GUID_KEY names the same extra as VERIFICATION_SECRET.
     */
    public static final String GUID_KEY = VERIFICATION_SECRET;
    public static final String USE_PREVIOUS_CODE = "usePreviousCode";
    /** Social account to link: its data (JSON text), token data (JSON text), ParseLoginProvider name. */
    public static final String LINK_DATA = "linkData";
    /**
     * Each link extra has a second name: EXTRA_PROVIDER_DATA is LINK_DATA, EXTRA_PROVIDER_PROFILE
     * is TOKEN_DATA and EXTRA_LOGIN_PROVIDER is LOGIN_PROVIDER.
     */
    public static final String EXTRA_PROVIDER_DATA = LINK_DATA;
    public static final String TOKEN_DATA = "tokenData";
    public static final String EXTRA_PROVIDER_PROFILE = TOKEN_DATA;
    public static final String LOGIN_PROVIDER = "loginProvider";
    public static final String EXTRA_LOGIN_PROVIDER = LOGIN_PROVIDER;
    public static final String FROM_LOGIN = "fromLogin";
    public static final String EDIT_PROFILE_FROM_LOGIN = "editProfileFromLogin";
    public static final String EXTRA_FROM_REGISTRATION = "fromRegistration";
    public static final String EXTRA_LOCK_ON_RESUME = "lockOnResume";

    // ---- Intent extras: contact us and errors
    public static final String CONTACT_US_ORIGIN = "contactUsOrigin";
    public static final String CONTACT_US_SUBJECT = "contactUsSubject";
    public static final String CONTACT_US_CATEGORY = "contactUsCategory";
    public static final String CONTACT_US_SKIP_HOME = "contactUsSkipHome";
    public static final String CONTACT_US_PHONE_REQUIRED = "contactUsPhoneRequired";
    /**
     * SHOW_PHONE reads the phone-required flag.
     */
    public static final String SHOW_PHONE = CONTACT_US_PHONE_REQUIRED;
    public static final String CONTACT_US_PHONE_NUMBER = "contactUsPhoneNumber";
    /** Int. */
    public static final String CONTACT_US_FEEDBACK_TYPE = "contactUsFeedbackType";
    public static final String CONTACT_US_EMAIL_EDITABLE = "contactUsEmailEditable";
    /**
     * CONTACT_US_ENABLE_EMAIL is the same flag as CONTACT_US_EMAIL_EDITABLE.
     */
    public static final String CONTACT_US_ENABLE_EMAIL = CONTACT_US_EMAIL_EDITABLE;
    public static final String ERROR_MESSAGE = "errorMessage";
    /**
     * EXTRA_ERROR_MESSAGE, CONTACT_US_ERROR_MESSAGE and ErrorMessageExtra all equal ERROR_MESSAGE:
     * one error message extra under four names.
     */
    public static final String EXTRA_ERROR_MESSAGE = ERROR_MESSAGE;
    public static final String CONTACT_US_ERROR_MESSAGE = ERROR_MESSAGE;
    public static final String ErrorMessageExtra = ERROR_MESSAGE;
    public static final String ERROR_CODE = "errorCode";
    /**
     * EXTRA_ERROR_CODE equals ERROR_CODE; FromErrorExtra is a separate flag.
     */
    public static final String EXTRA_ERROR_CODE = ERROR_CODE;
    public static final String FromErrorExtra = "fromError";

    // ---- Intent extras: store, cards, subscriptions
    public static final String STORE_ITEM_ID = "storeItemId";
    public static final String RECHARGE_PRODUCT_TYPE = "rechargeProductType";
    public static final String FROM_STORE = "fromStore";
    public static final String REDIRECT_URL = "redirectUrl";
    public static final String CALL_BACK_URL = "callBackUrl";
    /**
     * The old, three-D and current recharge method names travel under three separate keys.
     */
    public static final String OLD_RECHARGE_METHOD_NAME = "oldRechargeMethodName";
    public static final String THREE_D_RECHARGE_METHOD_NAME = "threeDRechargeMethodName";
    public static final String RECHARGE_METHOD_NAME = "rechargeMethodName";
    public static final String CARD_INFO_OBJECT = "cardInfoObject";
    public static final String THREE_D_SOURCE_ID = "threeDSourceId";
    public static final String CARD_ITEM_SOURCE_ID = "cardItemSourceId";
    public static final String CARD_ITEM_SOURCE_TYPE = "cardItemSourceType";
    public static final String EXTRA_PURCHASE_TOKEN = "purchaseToken";

    // ---- Intent extras: pages, media, gallery
    public static final String WEB_VIEW_URL = "webViewUrl";
    /**
     * WEBVIEW_LINK_URL and EXTRA_URL both carry the web page address under WEB_VIEW_URL's key.
     */
    public static final String WEBVIEW_LINK_URL = WEB_VIEW_URL;
    public static final String EXTRA_URL = WEB_VIEW_URL;
    public static final String EXTRA_VIDEO_URL = "videoUrl";
    /**
     * VIDEO_RESPONSE shares EXTRA_VIDEO_URL's key, while EXTRA_VIDEO_PATH is separate.
     */
    public static final String VIDEO_RESPONSE = EXTRA_VIDEO_URL;
    public static final String EXTRA_VIDEO_PATH = "videoPath";
    public static final String EXTRA_IMAGE_PATH = "imagePath";
    public static final String EXTRA_MAX_SELECTION = "maxSelection";
    /**
     * GALLERY_MAX_COUNT is the same limit as EXTRA_MAX_SELECTION.
     */
    public static final String GALLERY_MAX_COUNT = EXTRA_MAX_SELECTION;
    /** GallerySelectEnum. */
    public static final String EXTRA_SELECT_TYPE = "selectType";
    /**
     * GALLERY_SELECT_TYPE equals EXTRA_SELECT_TYPE.
     */
    public static final String GALLERY_SELECT_TYPE = EXTRA_SELECT_TYPE;

    // ---- Files
    /** Extensions, without the dot (MyUtility.getPictureFilePath adds it). */
    public static final String JPG = "jpg";
    /**
     * Sent as the extension of uploaded videos.
     */
    public static final String MP4 = "mp4";
    /** Used as the extension argument of getPictureFilePath. */
    public static final String IMAGE_NAME = JPG;
    /** File names (without extension) of pictures taken with the camera. */
    public static final String IMAGE_FOLDER = "profile_image";
    /**
     * ALBUM_NAME equals IMAGE_FOLDER.
     */
    public static final String ALBUM_NAME = IMAGE_FOLDER;
    public static final String CAPTURED_IMAGE_NAME = "captured_image";
    public static final String BASSERLY_IMAGE_FOLDER = "professional_images";
    /** Private directory of the recordings. */
    public static final String AUDIO = "audio";
    /**
     * DIRECTORY_NAME equals AUDIO.
     */
    public static final String DIRECTORY_NAME = AUDIO;
    public static final String SUBDIRECTORY_NAME = "downloads";
    public static final String RECORDED_AUDIO_FILE_NAME = "recorded_audio.m4a";
    public static final String RECORDED_AUDIO_FILE_DIRECTORY = "audio_record";
    /**
     * Passed to RecorderFileHandler.getFolder, each of these names yields its own private
     * directory, created on first use; the two folders are distinct.
     */
    public static final String PRIMARY_RECORDINGS_FOLDER = "recordings";
    public static final String SECONDARY_RECORDINGS_FOLDER = "recordings_paused";

    /**
     * Name of the cloud function that tells whether the user has a Stripe customer
     * (answer read as HasStripeCustomerV2Response).
     */
    public static String getHasStripeCustomerFunction() {
        return "hasStripeCustomerV2";
    }
}
