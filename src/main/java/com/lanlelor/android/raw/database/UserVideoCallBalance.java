/*
 * Names of the three columns a video call balance row is read and written by.
 */
package com.lanlelor.android.raw.database;

/**
 * Column names of the UserVideoCallBalance class.
 */
public class UserVideoCallBalance
{
	public static final String USER = "user";
	public static final String PROFESSIONAL = "professional";
	public static final String BALANCE = "balance";
}
