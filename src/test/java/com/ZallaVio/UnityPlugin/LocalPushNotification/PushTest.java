/*
 * Follows a local notification from Sender through AlarmManager and the Receiver that Service
 * registers, to the notification that is posted. Sender instances share static state: after
 * mIsInitial is reset, the first new Sender starts Service and the second starts nothing.
 */
package com.ZallaVio.UnityPlugin.LocalPushNotification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;

import com.ZallaVio.ComboCat.ZallaVioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	@Test
	public void alarmPostsNotificationThroughServicesReceiver() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(ZallaVioActivity.class).setup();
		// mIsInitial is static and can stay set from an earlier test, so it is cleared to make
		// this Sender start the service.
		ReflectionHelpers.setStaticField(Sender.class, "mIsInitial", false);
		shadowOf(app).clearStartedServices();
		Sender sender = new Sender();
		new Sender();
		// Creating the service registers the Receiver for Define.PushAction; the alarm's broadcast
		// reaches it only after this.
		Robolectric.buildService(Service.class, shadowOf(app).getNextStartedService()).create();
		assertNull(shadowOf(app).getNextStartedService());

		sender.SetText("Hi");
		sender.SetTimer(60);
		// Sending id 7 twice keeps a single alarm, and Cancel removes id 8, so exactly one alarm
		// is left.
		sender.Send(7);
		sender.Send(7);
		sender.Send(8);
		sender.Cancel(8);
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// Adding 500 ms before the division rounds the remaining time to whole seconds, which
		// gives the 60 set by SetTimer.
		assertEquals(60, (alarm.triggerAtTime - System.currentTimeMillis() + 500) / 1000);
		Intent push = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(Define.PushAction(app), push.getAction());
		assertEquals("Hi", push.getStringExtra("Text"));
		// The same extras under another action must post nothing, and the count of one checked
		// below confirms that.
		app.sendBroadcast(new Intent("other").putExtras(push));
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager nm = app.getSystemService(NotificationManager.class);
		assertEquals(1, shadowOf(nm).size());
		android.app.Notification n = shadowOf(nm).getNotification(7);
		assertEquals("ComboCat", shadowOf(n).getContentTitle());
		assertEquals("Hi", shadowOf(n).getContentText());
		// The icon is the app_icon drawable looked up by name, and FLAG_AUTO_CANCEL makes a tap
		// remove the notification.
		assertEquals(app.getResources().getIdentifier("app_icon", "drawable", app.getPackageName()), n.icon);
		assertNotEquals(0, n.flags & android.app.Notification.FLAG_AUTO_CANCEL);
		assertEquals(ZallaVioActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// A later notification leaves the earlier one's content intent live.
		sender.Send(8);
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, shadowOf(nm).size());
		assertFalse(shadowOf(n.contentIntent).isCanceled());
	}
}
