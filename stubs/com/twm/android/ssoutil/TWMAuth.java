package com.twm.android.ssoutil;

import android.content.Context;

/**
 * Stand-in for the TWM sign-in service, which runs on the operator's side. The account signed in
 * on the device is the one handed to signedInAccount; with none, sign-in fails, and
 * with no network it ends in an error.
 */
public class TWMAuth
{
	/** Ret code of a sign-in that found no account. */
	public static final String RET_NOT_SIGNED_IN = "1";

	/** Error type of a sign-in tried with no active network, network type "3". */
	public static final int NO_NETWORK = 1;

	public static LoginData signedInAccount;

	public TWMAuth(int tokenLifetimeSeconds)
	{
	}

	public void getLoginData(Context context, TWMAuthListener listener, String networkType)
	{
		if (networkType.equals("3"))
		{
			listener.onError(NO_NETWORK, "no network", null);
			return;
		}
		LoginData account = signedInAccount;
		listener.onComplete(account != null ? account : new LoginData(RET_NOT_SIGNED_IN, "", "", null));
	}
}
