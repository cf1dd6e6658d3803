/*
 * Names of the columns that record which TV video package a user bought.
 */
package com.lanlelor.android.raw.database;

/**
 * Column names of the UserVideoPackage class (a TV video bought by the user; the server charges it).
 */
public class UserVideoPackage
{
	public static final String PRODUCT_ID = "productId";
	public static final String LANGUAGE = "language";
}
