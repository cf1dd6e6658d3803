/*
 * Column keys of reply rows, one of which points at the stored voice file.
 */
package com.lanlelor.android.raw.database;

/**
 * Column names of a reply to a request.
 */
public class InfoReply
{
	public static final String DELETED = "deleted";
	/** The recorded voice reply (a file). */
	public static final String AUDIO = "audio";
}
