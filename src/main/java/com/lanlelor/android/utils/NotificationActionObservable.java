package com.lanlelor.android.utils;

/**
 * Application-wide observable; MyUtility holds the instance and observers tell the kind apart with
 * instanceof.
 */
public class NotificationActionObservable extends ApplicationObservable {
}
