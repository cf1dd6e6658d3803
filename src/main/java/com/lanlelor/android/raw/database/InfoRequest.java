/*
 * Holds the single column key that stores a request's type.
 */
package com.lanlelor.android.raw.database;

/**
 * Column names of a request.
 */
public class InfoRequest
{
	public static final String REQUEST_TYPE = "requestType";
}
