/*
 * Builds and posts one status-bar notification. The constructor fills a builder with the app name
 * as title, the "app_icon" drawable, default sound, vibration and lights, auto-cancel, and a tap
 * action that relaunches the app. SetText and SetId then fill in the rest before Send posts it.
 */
package com.ZallaVio.UnityPlugin.LocalPushNotification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.lang.reflect.Method;

public class Notification
{
	private String TAG = this.getClass().getName();
	
	private NotificationCompat.Builder mBuilder = null;
	/**
	 * Slot id passed to notify; posting again with the same id replaces the earlier notification,
	 * and it stays 0 unless SetId is called.
	 */
	private int mId = 0;
	private Context mContext = null;
	
	public Notification(Context context)
	{
		mContext = context;
		
		mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setDefaults(android.app.Notification.DEFAULT_ALL);
		mBuilder.setAutoCancel(true);
		mBuilder.setContentTitle(AppName());
		mBuilder.setSmallIcon(AppIconId());
		mBuilder.setContentIntent(ReturnUnityPlayerActivityIntent());
	}
	
	public void SetText(final String str)
	{
		mBuilder.setContentText(str);
		mBuilder.setTicker(str);
	}
	
	public void SetId(int id)
	{
		mId = id;
	}
	
	public void Send() throws Exception
	{
		Log.d(TAG, "Notification Fire Now");
		Object obj = NotificationManager();
		// Looks up notify(int, Notification) by reflection on whatever object the notification
		// service returned, so a missing method surfaces as an exception from Send.
		Method fn = obj.getClass().getMethod("notify", Integer.TYPE, android.app.Notification.class);
		fn.invoke(obj, mId,mBuilder.build());
	}
	
	private PendingIntent ReturnUnityPlayerActivityIntent()
	{
		Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_TASK_ON_HOME | Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntent.getActivity(mContext, 0, intent,
		0);
	}
	
	private int AppIconId()
	{
		String packagename = mContext.getPackageName();
		return mContext.getResources().getIdentifier("app_icon", "drawable", packagename);		
	}
	
	private String AppName()
	{
		return Define.AppName(mContext);
	}
	
	private Object NotificationManager() throws Exception
	{
		Object obj = mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		if (obj == null)
			throw (new Exception("NotificationManager not found"));
		else
			return obj;
	}	
}
