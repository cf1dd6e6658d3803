/*
 * Names of the user and balance columns of a voice balance row.
 */
package com.lanlelor.android.raw.database;

/**
 * Column names of the UserVoiceBalance class (balance in minutes).
 */
public class UserVoiceBalance
{
	public static final String USER = "user";
	public static final String BALANCE = "balance";
}
