/*
 * Hashes the UTF-8 bytes of the text with the platform MD5 digest and writes each of the 16 digest
 * bytes as two lowercase hex digits, high nibble first, so the result is always 32 characters.
 */
package com.evdarix.api.hash;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest as 32 lowercase hex characters. The result keys cache file names and the stored
 * credentials, so it must stay the same for the same text.
 */
public class MD5
{
	public static String encode(String text)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(32);
			for (byte b : digest)
			{
				// The mask drops the sign bits that the shift copies in from a negative byte: for
				// the byte 0xA3 (-93), -93 >> 4 is -6, and -6 & 0xf is 10, written as 'a'.
				hex.append(Character.forDigit((b >> 4) & 0xf, 16));
				hex.append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
