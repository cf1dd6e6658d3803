/*
 * Column keys of notification rows: what to show, how to open its link, when it expires, and which
 * user, professional, post or reply it points at.
 */
package com.lanlelor.android.raw.database;

/**
 * Column names of the UserNotification class.
 */
public class UserNotification
{
	/** UserNotificationType value. */
	public static final String TYPE = "type";
	/** UserNotificationMessageLevel value. */
	public static final String MESSAGE_LEVEL = "messageLevel";
	public static final String LEVEL = MESSAGE_LEVEL;
	public static final String TITLE = "title";
	public static final String MESSAGE = "message";
	public static final String URL = "url";
	/**
	 * OPEN_IN_BROWSER and OPEN_IN_WEB_VIEW are separate columns.
	 */
	public static final String OPEN_IN_BROWSER = "openInBrowser";
	public static final String OPEN_IN_WEB_VIEW = "openInWebView";
	public static final String IMAGE_URL = "imageUrl";
	/**
	 * SHOW_EXPIRY and EXPIRY_DATE are separate columns.
	 */
	public static final String SHOW_EXPIRY = "showExpiry";
	/** Date. */
	public static final String EXPIRY_DATE = "expiryDate";
	public static final String PROFESSIONAL_NAME = "professionalName";
	/** Pointer to the target (a Post). */
	public static final String TARGET = "target";
	/** Pointer to the Post. */
	public static final String POST = "post";
	/** Pointer to the _User the notification is for. */
	public static final String USER = "user";
	/** Pointer to the Professional. */
	public static final String PROFESSIONAL = "professional";
	/** Pointer to the InfoReply (the reader's voice reply) the notification is about. */
	public static final String INFO_REPLY = "infoReply";
	public static final String INTRODUCTION = "introduction";
	public static final String PRESTART = "prestart";
}
