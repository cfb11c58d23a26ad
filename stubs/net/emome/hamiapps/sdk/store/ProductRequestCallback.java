package net.emome.hamiapps.sdk.store;

/**
 * Part of the stand-in for the Hami store SDK: the answer to a ProductRequest.
 */
public interface ProductRequestCallback
{
	void onResult(String nonce, Product[] products, String[] invalidIdentifiers, boolean more);

	void onError(String nonce, int error);
}
