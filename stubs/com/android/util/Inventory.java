package com.android.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for Google Play's in-app billing helper: the product details and owned
 * purchases that a query found, by product ID.
 */
public class Inventory
{
	final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
	final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}

	public List<String> getAllSkus()
	{
		return new ArrayList<String>(mSkuMap.keySet());
	}

	public List<String> getAllPurchase()
	{
		return new ArrayList<String>(mPurchaseMap.keySet());
	}
}
