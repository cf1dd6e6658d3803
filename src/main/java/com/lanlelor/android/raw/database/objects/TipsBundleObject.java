/*
 * Pairs a tip amount with the bundle row it was taken from.
 */
package com.lanlelor.android.raw.database.objects;

import com.parse.ParseObject;

/**
 * A tip a user can send: its amount and the bundle row it comes from.
 */
public class TipsBundleObject
{
	public double amount;
	public ParseObject bundle;
}
