package net.emome.hamiapps.sdk.store;

/**
 * Part of the stand-in for the Hami store SDK: asks for the state of one transaction.
 */
public class TransactionStateRequest
{
	private final String mNonce;
	private final String mTransactionIdentifier;

	public TransactionStateRequest(String nonce, String transactionIdentifier, String receipt)
	{
		mNonce = nonce;
		mTransactionIdentifier = transactionIdentifier;
	}

	public String getNonce()
	{
		return mNonce;
	}

	public String getTransactionIdentifier()
	{
		return mTransactionIdentifier;
	}
}
