package com.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Stand-in for Google Play's in-app billing helper; Google Play, the billing service behind it,
 * does not run here. The store's listing and the owned purchases are the two maps below: both
 * start empty, so the store answers unpaid until a caller of its own fills them.
 */
public class IabHelper
{
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String ACTION_BUY = "com.android.vending.billing.BUY";
	public static final int IABHELPER_USER_CANCELLED = -1005;

	/** The store's products, by product ID. */
	public static final Map<String, SkuDetails> storeListing = Collections.synchronizedMap(new LinkedHashMap<String, SkuDetails>());
	/** The purchases the device's account owns, by product ID. */
	public static final Map<String, Purchase> ownedPurchases = Collections.synchronizedMap(new LinkedHashMap<String, Purchase>());

	private int mRequestCode = -1;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey)
	{
	}

	public void enableDebugLogging(boolean enable)
	{
	}

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		// Reports success at once without binding a billing service, unlike the real helper, which
		// binds first and reports when the service connects.
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public void dispose()
	{
		mPurchaseListener = null;
	}

	/** Starts the store's buy screen for a result under requestCode. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		Intent buy = new Intent(ACTION_BUY).putExtra("ITEM_ID", sku).putExtra("DEVELOPER_PAYLOAD", extraData);
		act.startActivityForResult(buy, requestCode);
	}

	/** Reads the buy screen's result; false when the request code is not the purchase's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;

		// Null data counts as a cancel and no signature is checked; the real helper reports bad
		// data and verifies it.
		int response = data == null ? IABHELPER_USER_CANCELLED : data.getIntExtra(RESPONSE_CODE, 0);
		if (resultCode == Activity.RESULT_OK && response == 0)
		{
			try
			{
				Purchase purchase = new Purchase("inapp", data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA), data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
				mPurchaseListener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
			}
			catch (JSONException e)
			{
				Log.e("IabHelper", "bad purchase data", e);
				mPurchaseListener.onIabPurchaseFinished(new IabResult(-1002, "Bad purchase data"), null);
			}
		}
		else
			mPurchaseListener.onIabPurchaseFinished(new IabResult(response == 0 ? IABHELPER_USER_CANCELLED : response, "Purchase not completed"), null);
		return true;
	}

	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener)
	{
		Inventory inv = new Inventory();
		synchronized (ownedPurchases)
		{
			inv.mPurchaseMap.putAll(ownedPurchases);
		}
		if (querySkuDetails)
			synchronized (storeListing)
			{
				inv.mSkuMap.putAll(storeListing);
			}
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inv);
	}

	/** Adds the listed details of each of the given products to inv; a blocking call. */
	public void querySkuDetails(String itemType, Inventory inv, List<String> moreSkus) throws android.os.RemoteException, JSONException
	{
		for (String sku : moreSkus)
		{
			SkuDetails details = storeListing.get(sku);
			if (details != null)
				inv.mSkuMap.put(sku, details);
		}
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
	{
		if (ownedPurchases.remove(purchase.getSku()) != null)
			listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
		else
			listener.onConsumeFinished(purchase, new IabResult(8, "Item not owned"));
	}
}
