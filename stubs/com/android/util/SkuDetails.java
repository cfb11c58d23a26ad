package com.android.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in for Google Play's in-app billing helper: a product's details as the
 * store's JSON gives them.
 */
public class SkuDetails
{
	private final String mJson;
	private final String mSku;

	public SkuDetails(String jsonSkuDetails) throws JSONException
	{
		mJson = jsonSkuDetails;
		mSku = new JSONObject(jsonSkuDetails).getString("productId");
	}

	public String getSku()
	{
		return mSku;
	}

	public String getOriginalJson()
	{
		return mJson;
	}
}
