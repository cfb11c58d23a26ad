package net.emome.hamiapps.sdk.store;

/**
 * Part of the stand-in for the Hami store SDK: the answer to a RestoreRequest.
 */
public interface RestoreRequestCallback
{
	void onResult(String nonce, Transaction[] transactions, boolean more);

	void onError(String nonce, int error);
}
