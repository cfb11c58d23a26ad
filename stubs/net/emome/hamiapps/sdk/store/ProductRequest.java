package net.emome.hamiapps.sdk.store;

/**
 * Part of the stand-in for the Hami store SDK: asks the store for the named products.
 */
public class ProductRequest
{
	private final String mNonce;
	private final String[] mProductIdentifiers;

	public ProductRequest(String nonce, String[] productIdentifiers)
	{
		mNonce = nonce;
		mProductIdentifiers = productIdentifiers;
	}

	public String getNonce()
	{
		return mNonce;
	}

	public String[] getProductIdentifiers()
	{
		return mProductIdentifiers;
	}
}
