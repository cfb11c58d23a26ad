package net.emome.hamiapps.sdk;

import android.content.Context;
import android.content.Intent;

import net.emome.hamiapps.sdk.exception.AMNeedUpdateException;
import net.emome.hamiapps.sdk.exception.AMNotFoundException;

/**
 * Part of the stand-in for the Hami store SDK: the market app's login screen.
 */
public class UserService
{
	public static Intent getLoginIntent(Context context) throws AMNotFoundException, AMNeedUpdateException
	{
		return SDKService.marketIntent(context, SDKService.ACTION_LOGIN);
	}
}
