/*
 * Checks that TWMMarket.showDialog shows an alert with the given message and a single OK button,
 * and that the button closes it without sending anything to Unity.
 */
package com.ZallaVio.twmmarket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.ZallaVio.ComboCat.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TWMMarketDialogTest
{
	@Test
	public void showDialogHasOneOkButtonAndSendsNothing()
	{
		Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		UnityPlayer.messages.clear();
		new TWMMarket("Caller", a).showDialog("Msg");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Msg", shadowOf(d).getMessage());
		// BUTTON_NEGATIVE is -2 and BUTTON_POSITIVE is -1, so the loop checks those two.
		// BUTTON_NEUTRAL, -3, is the OK button checked next.
		for (int b = AlertDialog.BUTTON_NEGATIVE; b <= AlertDialog.BUTTON_POSITIVE; b++)
			assertEquals(View.GONE, d.getButton(b).getVisibility());
		assertEquals("OK", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Idling runs any dismissal the click posted before checking that the dialog is gone.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		assertTrue(UnityPlayer.messages.isEmpty());
	}
}
