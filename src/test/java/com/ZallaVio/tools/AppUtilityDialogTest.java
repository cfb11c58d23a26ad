/*
 * Checks AppUtility's dialog helpers. showDialogBox reports ok for positive and cancel for
 * negative or back to the caller's jcbDialogResult. showUpdateDialog's neutral button opens the
 * package's store page, and showDialog shows its text as a toast.
 */
package com.ZallaVio.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.ZallaVio.ComboCat.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUtilityDialogTest
{
	private static AlertDialog latest()
	{
		// The helpers post their dialogs to the main looper, so it is idled before the latest
		// dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void dialogBoxSendsOkOrCancelAndUpdateOpensTheStorePage()
	{
		Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		UnityPlayer.messages.clear();
		// b runs -1, -2 and -3: positive and negative are clicked, and at -3 the dialog is closed
		// with back instead.
		for (int b = AlertDialog.BUTTON_POSITIVE; b >= -3; b--)
		{
			AppUtility.showDialogBox("T", "M", "Y", "N", "Caller");
			if (b > -3)
				latest().getButton(b).performClick();
			else
				latest().onBackPressed();
		}
		// This idle delivers the back press's cancel before the messages are compared.
		latest();
		String[][] sent = { { "Caller", "jcbDialogResult", "ok" }, { "Caller", "jcbDialogResult", "cancel" },
				{ "Caller", "jcbDialogResult", "cancel" } };
		assertArrayEquals(sent, UnityPlayer.messages.toArray());

		AppUtility.showUpdateDialog("New");
		assertEquals("com.ZallaVio.ComboCat", shadowOf(latest()).getTitle());
		latest().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		latest();
		assertEquals("https://play.google.com/store/apps/details?id=com.ZallaVio.ComboCat",
				shadowOf(a).getNextStartedActivity().getDataString());

		AppUtility.showDialog("Caller", "Hi");
		assertEquals("Hi", ShadowToast.getTextOfLatestToast());
	}
}
