package com.twm.android.ssoutil;

import android.content.Context;

/**
 * Stand-in for the TWM sign-in service, which runs on the operator's side. The account signed in
 * on the device is the one handed to signedInAccount; with none, sign-in fails.
 */
public class TWMAuth
{
	/** Ret code of a sign-in that found no account. */
	public static final String RET_NOT_SIGNED_IN = "1";

	public static LoginData signedInAccount;

	public TWMAuth(int tokenLifetimeSeconds)
	{
	}

	public void getLoginData(Context context, TWMAuthListener listener, String networkType)
	{
		LoginData account = signedInAccount;
		listener.onComplete(account != null ? account : new LoginData(RET_NOT_SIGNED_IN, "", "", null));
	}
}
