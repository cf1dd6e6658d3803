/*
 * Names the columns of a call-back request. Each one-letter alias holds the same string as the
 * constant it is set from.
 */
package com.lanlelor.android.raw.database;

/**
 * Column names of the CallRequest class (call-me-back requests).
 */
public class CallRequest
{
	/** Pointer to the requesting _User. */
	public static final String USER = "user";
	/**
	 * The same string as USER, "user".
	 */
	public static final String b = USER;
	/** Pointer to the Professional asked to call back. */
	public static final String PROFESSIONAL = "professional";
	/**
	 * The same string as PROFESSIONAL, "professional".
	 */
	public static final String a = PROFESSIONAL;
	/** "PENDING" while waiting for the professional. */
	public static final String STATUS = "status";
	/** Boolean: voice only (the voiceOnly parameter of userCreateCallBackRequest). */
	public static final String VOICE_CALL = "voiceOnly";
	/**
	 * The same string as VOICE_CALL, "voiceOnly", not the videoCall key.
	 */
	public static final String d = VOICE_CALL;
	/** Boolean: a video call was asked for (the opposite of voiceOnly). */
	public static final String VIDEO_CALL = "videoCall";
}
