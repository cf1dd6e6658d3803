/*
 * Keys of a tip row, linking the sending user, the chosen tip bundle and the reply it refers to.
 */
package com.lanlelor.android.raw.database;

/**
 * Column names of the ProfessionalTips class (a tip sent to a professional; the server charges it).
 */
public class ProfessionalTips
{
	public static final String LANGUAGE = "language";
	public static final String USER = "user";
	public static final String TIPS_BUNDLE = "tipsBundle";
	public static final String INFO_REPLY = "infoReply";
}
