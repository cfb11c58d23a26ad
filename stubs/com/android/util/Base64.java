package com.android.util;

/**
 * Part of the stand-in for Google Play's in-app billing helper: Base64 text of bytes, handed on
 * to the platform's encoder.
 */
public class Base64
{
	public static String encode(byte[] source)
	{
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
