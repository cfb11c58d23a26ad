package net.emome.hamiapps.sdk.store;

/**
 * Part of the stand-in for the Hami store SDK: the answer to a TransactionStateRequest.
 */
public interface TransactionStateRequestCallback
{
	void onResult(String nonce, int state);

	void onError(String nonce, int error);
}
