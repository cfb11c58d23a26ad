package com.ZallaVio.UnityPlugin.LocalPushNotification;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

/**
 * Started once by the first Sender. While it runs, the Receiver is registered for
 * Define.PushAction, so the alarms that Sender sets reach it.
 */
public class Service extends android.app.Service
{
	private String TAG = this.getClass().getName();
	
	private Receiver mReceiver = null;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d(TAG, String.format("RegisterReceiver : PushAction(%s)", Define.PushAction(this)));
		
		mReceiver = new Receiver();
		// The receiver is registered only while this service runs, so pushes that arrive after
		// onDestroy reach no one.
		registerReceiver(mReceiver, new IntentFilter(Define.PushAction(this)));
	}
	
	@Override
	public void onDestroy()
	{
		// This pairs with the registration in onCreate; leaving the receiver registered when the
		// service goes makes the framework report it as leaked.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
