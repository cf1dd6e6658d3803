/*
 * Produces the digest the service checks: SHA-256 over the UTF-8 bytes of the value, written as 64
 * lowercase hex characters. A null value is hashed as the empty string, so callers always get a
 * result.
 */
package com.lanlelor.android.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes the values that authenticate calls to the service (live users: the shared value plus the
 * epoch seconds). The service recomputes the same digest: lowercase hex SHA-256 of the UTF-8 text.
 */
public class HashingUtils
{
	public String hash(String value)
	{
		if (value == null)
			value = "";
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(bytes.length * 2);
			for (byte b : bytes)
			{
				// The mask drops sign extension. The byte 0xA3 is -93, and shifting it right by 4
				// gives 0xFA, which the mask turns into 0xA, so 'a' is appended and then '3'.
				// forDigit yields lowercase letters.
				hex.append(Character.forDigit((b >> 4) & 0xF, 16));
				hex.append(Character.forDigit(b & 0xF, 16));
			}
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			// SHA-256 is required on every Java and Android platform.
			throw new IllegalStateException(e);
		}
	}
}
