package com.android.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in for Google Play's in-app billing helper: a purchase as the store's JSON
 * and signature give it.
 */
public class Purchase
{
	private final String mItemType;
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
	{
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// Only productId is read, unlike the real class.
		mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
	}

	public String getItemType()
	{
		return mItemType;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String getSignature()
	{
		return mSignature;
	}
}
