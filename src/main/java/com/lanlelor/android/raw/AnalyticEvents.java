/*
 * Holds analytics event names and values as string constants shared by the senders.
 */
package com.lanlelor.android.raw;

/**
 * Analytics event names and values.
 */
public class AnalyticEvents {
    public static final String NATAL_CHART_CALL_CLICKED = "NATAL_CHART_CALL_CLICKED";
    public static final String PRODUCT_TYPE = "MinutesPackage";
    public static final String PURCHASE_PREFIX = "Purchase";
    public static final String PurchaseCompleted = "PurchaseCompleted";
    public static final String RATE_APP = "RATE_APP";
    public static final String SHARE = "SHARE";
    public static final String SHARE_APP = "SHARE_APP";
    public static final String ShareVoice = "ShareVoice";
    public static final String VIDEO_CALL_BRANCH_PURCHASE = "VIDEO_CALL_BRANCH_PURCHASE";
    public static final String VIDEO_CALL_CONNECTED = "VIDEO_CALL_CONNECTED";
    /**
     * Both purchase constants equal the same string; what sets video and voice apart is the
     * matching type constant, VideoCall or VoiceCall.
     */
    public static final String VIDEO_CALL_PURCHASE = "purchase";
    public static final String VIDEO_CALL_TYPE = "VideoCall";
    public static final String VOICE_CALL_CLICKED = "VOICE_CALL_CLICKED";
    public static final String VOICE_PACKAGE_BRANCH_EVENT = "VOICE_PACKAGE_BRANCH_EVENT";
    public static final String VOICE_PACKAGE_PURCHASED = "purchase";
    public static final String VOICE_PACKAGE_TYPE = "VoiceCall";
}
