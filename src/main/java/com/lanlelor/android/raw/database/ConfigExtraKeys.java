/*
 * One ConfigExtra key prefix; changing it changes the key read for every language.
 */
package com.lanlelor.android.raw.database;

/**
 * Column names of the ConfigExtra class; CONTACT_US_DELAY is followed by "_" and the language key.
 */
public class ConfigExtraKeys
{
	public static final String CONTACT_US_DELAY = "ContactUsDelay";
}
