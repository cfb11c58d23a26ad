package net.emome.hamiapps.sdk.store;

/**
 * Part of the stand-in for the Hami store SDK: asks for the account's transactions.
 */
public class RestoreRequest
{
	private final String mNonce;

	public RestoreRequest(String nonce)
	{
		mNonce = nonce;
	}

	public String getNonce()
	{
		return mNonce;
	}
}
