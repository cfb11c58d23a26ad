package com.ZallaVio.ComboCat;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.ZallaVio.AndroidPlugin.CommonMethod;
import com.ZallaVio.tools.AppUtility;
import com.ZallaVio.tools.hamiMarketMediator;
import com.ZallaVio.twmmarket.TWMMediator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: plays the Unity game's part. It starts the launcher activity, calls plug-in entry
 * points as a Unity script does and prints what they return; the Unity stand-in prints each
 * message sent back. Run it with `mvn -B test -Dtest=UnityExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
	@Test
	public void playUnitysPart()
	{
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ZallaVio.ComboCat");
		// The plug-in calls below use the current activity, so the launcher must be set up first.
		Robolectric.buildActivity(ZallaVioActivity.class, launch).setup();

		System.out.println("AppUtility.GetPacketName() = " + AppUtility.GetPacketName());
		System.out.println("AppUtility.GetVersionName() = " + AppUtility.GetVersionName());
		System.out.println("AppUtility.GetVersionCode() = " + AppUtility.GetVersionCode());
		System.out.println("CommonMethod.getDeviceLanguage() = " + CommonMethod.getDeviceLanguage());

		System.out.println("AppUtility.showDialogBox(\"Quit?\", ..., \"Menu\"), then Yes");
		AppUtility.showDialogBox("Quit?", "Leave the game?", "Yes", "No", "Menu");
		// The dialog is shown through the main looper, which has to run before the dialog can be
		// fetched.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("new hamiMarketMediator(\"HamiStore\").queryProducts(\"gem\"), no market app");
		// No market app is installed in this environment, so this exercises the path where the
		// market is missing.
		new hamiMarketMediator("HamiStore").queryProducts("gem");

		System.out.println("TWMMediator.StartWithUnity(\"TWMStore\").callAA(\"c1\"), nobody signed in");
		TWMMediator.StartWithUnity("TWMStore").callAA("c1");
		// Idling the looper lets work posted by callAA run, and print, before the test ends.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
