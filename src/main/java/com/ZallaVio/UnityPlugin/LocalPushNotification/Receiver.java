/*
 * Receives the scheduled broadcast and, only when its action matches Define.PushAction, builds a
 * notification from the "Text" and "Id" extras that Sender put in; a send failure is printed, not
 * rethrown.
 */
package com.ZallaVio.UnityPlugin.LocalPushNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Receiver extends BroadcastReceiver
{
	private String TAG = this.getClass().getName(); 
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals(Define.PushAction(context)))
		{
			Log.d(TAG, String.format("onReceive : PushAction(%s)", Define.PushAction(context)));

			Notification n = new Notification(context);
			n.SetText(intent.getExtras().getString("Text"));
			n.SetId(intent.getExtras().getInt("Id"));
			try {
				n.Send();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

};
