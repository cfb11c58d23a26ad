/*
 * Schedules and cancels delayed notifications from Unity. SetText and SetTimer store the message
 * and the delay, then Send(id) registers an alarm that later broadcasts PushAction with the text
 * and id, and Cancel(id) removes that alarm. The first construction in a process also starts
 * Service, and every call goes through UnityPlayer.currentActivity, which must be set.
 */
package com.ZallaVio.UnityPlugin.LocalPushNotification;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.Calendar;

public class Sender
{
	private String TAG = this.getClass().getName();
	
	private String mText = "undefined";
	private int mTimerSecond = 0;
	
	/**
	 * Static, so the service start runs once per process however many Sender objects are made.
	 */
	private static boolean mIsInitial = false;
	
	public Sender()
	{
		if (mIsInitial == false)
		{
			Log.d(TAG, String.format("StartService : PushAction(%s)", Define.PushAction(UnityPlayerActivity())));

			UnityPlayerActivity().startService(new Intent(UnityPlayerActivity(),Service.class));	
			mIsInitial = true;
		}
	}
	
	public void SetText(String text)
	{
		mText = text;
	}
	
	public void SetTimer(int second)
	{
		mTimerSecond = second;
	}
	
	public void Send(int id) throws Exception
	{	
		Log.d(TAG, String.format("Send : id(%d), text(%s), second(%d)", id, mText, mTimerSecond));		
			
		Intent intent = new Intent(); 
	   	intent.setAction(Define.PushAction(UnityPlayerActivity()));
	   	intent.putExtra("Text", mText);
	   	intent.putExtra("Id", id);
	   	
	   	// The id is the request code, so each id gets its own alarm; FLAG_CANCEL_CURRENT drops any
	   	// pending one with the same id, so a repeat Send replaces it.
	   	PendingIntent pi = PendingIntent.getBroadcast(UnityPlayerActivity(), id, intent, PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_CANCEL_CURRENT);
	
	   	Object obj = AlarmManager();
	    Method fn = obj.getClass().getMethod("set", Integer.TYPE, Long.TYPE, PendingIntent.class);
	    // A wall-clock alarm that wakes the device, and it fires at the current time plus
	    // mTimerSecond seconds.
	    fn.invoke(obj, android.app.AlarmManager.RTC_WAKEUP, FireTimeMilliSecond(), pi);
	}
	
	public void Cancel(int id) throws Exception
	{
		Log.d(TAG, String.format("Cancel : id(%d), text(%s)", id, mText));		
			
		Intent intent = new Intent(); 
	   	intent.setAction(Define.PushAction(UnityPlayerActivity()));
	   	intent.putExtra("Text", mText);
	   	intent.putExtra("Id", id);
	   	
	   	// Alarms are matched by action and request code, not by extras, so rebuilding this intent
	   	// for the same id finds the alarm that Send registered.
	   	PendingIntent pi = PendingIntent.getBroadcast(UnityPlayerActivity(), id, intent, PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_CANCEL_CURRENT);
	
	   	Object obj = AlarmManager();
	    Method fn = obj.getClass().getMethod("cancel", PendingIntent.class);
	    fn.invoke(obj, pi);
	}
	
	private long FireTimeMilliSecond()
	{
		// Example: mTimerSecond 90 at 10:00:00 gives the epoch milliseconds of 10:01:30, and 0
		// gives the current moment.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, mTimerSecond);
		return cal.getTimeInMillis();
	}
		
	private Activity UnityPlayerActivity()
	{
		return UnityPlayer.currentActivity;
	}

	private Object AlarmManager() throws Exception
	{
		Object obj = UnityPlayerActivity().getSystemService(Context.ALARM_SERVICE);

		if (obj == null)
			throw (new Exception("AlarmManager not found"));
		else
			return obj;
	}	
}
