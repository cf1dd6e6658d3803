/*
 * Immutable result of one service call. The constructor copies the status into two fields and the
 * body into three, and turns a null body into "", so any alias can be read directly.
 */
package com.lanlelor.android.service;

/**
 * The answer of one HTTP call to the service.
 * <p>
 * Callers from several versions read the same values under different names: the status as
 * statusCode or responseCode, the body as body, output or content. They are set together in the
 * constructor, so each pair always holds the same value.
 */
public class ResponseData
{
	/** HTTP status; 0 when no answer was received (no connection, timeout, bad URL). */
	public final int statusCode;
	/**
	 * Alias of statusCode, assigned the same value in the constructor.
	 */
	public final int responseCode;

	/** Response body as text, never null ("" when there was none). */
	public final String body;
	/**
	 * output and content are aliases of body and always hold the same text.
	 */
	public final String output;
	public final String content;

	/** The exception message when the call failed before a status was received, else null. */
	public final String errorMessage;

	public ResponseData(int statusCode, String body, String errorMessage)
	{
		this.statusCode = statusCode;
		this.responseCode = statusCode;
		// A null body becomes "", so readers never need a null check.
		String text = body == null ? "" : body;
		this.body = text;
		this.output = text;
		this.content = text;
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString()
	{
		// Adds the error message only when one was recorded.
		return "ResponseData{" + statusCode + ", " + body + (errorMessage != null ? ", " + errorMessage : "") + "}";
	}
}
