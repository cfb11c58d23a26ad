package net.emome.hamiapps.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.emome.hamiapps.sdk.exception.AMNeedUpdateException;
import net.emome.hamiapps.sdk.exception.AMNotFoundException;
import net.emome.hamiapps.sdk.store.Product;
import net.emome.hamiapps.sdk.store.ProductRequest;
import net.emome.hamiapps.sdk.store.ProductRequestCallback;
import net.emome.hamiapps.sdk.store.RestoreRequest;
import net.emome.hamiapps.sdk.store.RestoreRequestCallback;
import net.emome.hamiapps.sdk.store.Transaction;
import net.emome.hamiapps.sdk.store.TransactionStateRequest;
import net.emome.hamiapps.sdk.store.TransactionStateRequestCallback;

/**
 * Part of the stand-in for the Hami store SDK: the store's product listing and the account's
 * recorded transactions are the two maps below. Both start empty, so the store answers unpaid
 * until a caller of its own fills them.
 */
public class StoreService
{
	/** The purchase screen's result extra that holds its Transaction. */
	public static final String EXTRA_TRANSACTION = "net.emome.hamiapps.sdk.TRANSACTION";
	public static final int STATE_VALID = 1;
	public static final int STATE_INVALID = 2;

	/** The store's products, by identifier. */
	public static final Map<String, Product> products = Collections.synchronizedMap(new LinkedHashMap<String, Product>());
	/** The account's transactions, by identifier. */
	public static final Map<String, Transaction> transactions = Collections.synchronizedMap(new LinkedHashMap<String, Transaction>());

	private final Context mContext;

	public StoreService(Context context)
	{
		mContext = context;
	}

	public static Intent getPurchaseIntent(Context context, String productIdentifier, int quantity) throws AMNotFoundException, AMNeedUpdateException
	{
		return SDKService.marketIntent(context, SDKService.ACTION_PURCHASE).putExtra("productIdentifier", productIdentifier).putExtra("quantity", quantity);
	}

	public static Transaction getTransactionInfo(Context context, Bundle extras)
	{
		return (Transaction) extras.getSerializable(EXTRA_TRANSACTION);
	}

	public void sendProductRequest(ProductRequest request, ProductRequestCallback callback)
	{
		if (!SDKService.isAMInstalled(mContext))
		{
			callback.onError(request.getNonce(), SDKService.ERROR_AM_NOT_FOUND);
			return;
		}
		List<Product> found = new ArrayList<Product>();
		List<String> invalid = new ArrayList<String>();
		for (String id : request.getProductIdentifiers())
		{
			Product p = products.get(id);
			if (p != null)
				found.add(p);
			else
				invalid.add(id);
		}
		callback.onResult(request.getNonce(), found.toArray(new Product[0]), invalid.toArray(new String[0]), false);
	}

	public void sendTransactionStateRequest(TransactionStateRequest request, TransactionStateRequestCallback callback)
	{
		if (!SDKService.isAMInstalled(mContext))
			callback.onError(request.getNonce(), SDKService.ERROR_AM_NOT_FOUND);
		else
			callback.onResult(request.getNonce(), transactions.containsKey(request.getTransactionIdentifier()) ? STATE_VALID : STATE_INVALID);
	}

	public void sendRestoreRequest(RestoreRequest request, RestoreRequestCallback callback)
	{
		if (!SDKService.isAMInstalled(mContext))
			callback.onError(request.getNonce(), SDKService.ERROR_AM_NOT_FOUND);
		else
			callback.onResult(request.getNonce(), transactions.values().toArray(new Transaction[0]), false);
	}
}
