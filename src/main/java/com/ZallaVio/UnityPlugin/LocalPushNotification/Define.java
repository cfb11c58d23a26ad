/*
 * Derives the broadcast action string and the app's display name from the running app's package,
 * so the alarm sender and the receiver agree on one action.
 */
package com.ZallaVio.UnityPlugin.LocalPushNotification;

import android.content.Context;
import android.content.res.Resources;

public class Define
{
	public static String PushAction(Context context)
	{
		return String.format("%s%s", Define.class.getPackage().getName(),AppPackageName(context));
	}
	public static String AppName(Context context)
	{
		Resources r = context.getResources(); 
		return r.getText(r.getIdentifier("app_name", "string", AppPackageName(context))).toString(); 
	}
	
	private static String AppPackageName(Context context)
	{
		return context.getPackageName();
	}	
}
