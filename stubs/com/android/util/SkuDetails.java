package com.android.util;

/**
 * Part of the stand-in for Google Play's in-app billing helper: a product's details as the
 * store's JSON gives them.
 */
public class SkuDetails
{
	private final String mJson;

	public SkuDetails(String jsonSkuDetails)
	{
		// Keeps the JSON unparsed; the real class parses it.
		mJson = jsonSkuDetails;
	}

	public String getOriginalJson()
	{
		return mJson;
	}
}
