package net.emome.hamiapps.sdk.store;

import java.io.Serializable;

/**
 * Part of the stand-in for the Hami store SDK: one purchase of a product.
 */
public class Transaction implements Serializable
{
	private final String mIdentifier;
	private final String mProductIdentifier;
	private final int mQuantity;
	private final String mReceipt;
	private final String mDate;
	private final String mRefundDueDate;

	public Transaction(String identifier, String productIdentifier, int quantity, String receipt, String date, String refundDueDate)
	{
		mIdentifier = identifier;
		mProductIdentifier = productIdentifier;
		mQuantity = quantity;
		mReceipt = receipt;
		mDate = date;
		mRefundDueDate = refundDueDate;
	}

	public String getIdentifier()
	{
		return mIdentifier;
	}

	public String getProductIdentifier()
	{
		return mProductIdentifier;
	}

	public int getQuantity()
	{
		return mQuantity;
	}

	public String getReceipt()
	{
		return mReceipt;
	}

	public String getDate()
	{
		return mDate;
	}

	public String getRefundDueDate()
	{
		return mRefundDueDate;
	}
}
