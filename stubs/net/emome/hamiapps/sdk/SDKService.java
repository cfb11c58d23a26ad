package net.emome.hamiapps.sdk;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Hami store SDK, whose market app and servers are not here. The market app
 * counts as installed when an activity on the device answers the market intents named below.
 */
public class SDKService
{
	public static final String ACTION_PURCHASE = "net.emome.hamiapps.am.action.PURCHASE";
	public static final String ACTION_LOGIN = "net.emome.hamiapps.am.action.LOGIN";
	public static final String ACTION_UPDATE = "net.emome.hamiapps.am.action.UPDATE";
	/** Error code of a request made while the market app is missing. */
	public static final int ERROR_AM_NOT_FOUND = 2;

	static boolean isAMInstalled(Context context)
	{
		return !context.getPackageManager().queryIntentActivities(new Intent(ACTION_PURCHASE), 0).isEmpty();
	}

	static Intent marketIntent(Context context, String action) throws net.emome.hamiapps.sdk.exception.AMNotFoundException
	{
		if (!isAMInstalled(context))
			throw new net.emome.hamiapps.sdk.exception.AMNotFoundException();
		return new Intent(action);
	}

	public static String getAMDownloadURL(Context context)
	{
		return "https://market.hamiapps.example/download/am";
	}

	public static Intent getUpdateAMIntent(Context context)
	{
		return new Intent(ACTION_UPDATE);
	}
}
