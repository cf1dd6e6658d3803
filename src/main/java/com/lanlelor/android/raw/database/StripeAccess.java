/*
 * Holds the user pointer key checked for card payment access.
 */
package com.lanlelor.android.raw.database;

/**
 * Column names of the StripeAccess class: a row for the user lets them pay by card.
 */
public class StripeAccess
{
	public static final String USER = "user";
}
