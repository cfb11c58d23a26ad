/*
 * Shows each showDialogBox overload and checks which buttons appear and what a click sends to
 * Unity. A box built with only the activity reports to
 * AndroidDialogListener.OnAndroidDialogBoxClick, and one built with an object and method name
 * reports there. The message is the clicked button's index as a string.
 */
package com.ZallaVio.AndroidPlugin;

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
public class DialogBoxTest
{
	private static AlertDialog click(int which)
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("T", shadowOf(d).getTitle());
		assertEquals("M", shadowOf(d).getMessage());
		// performClick runs the button's listener, and idling the main looper then delivers the
		// dismissal and the message.
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	@Test
	public void eachOverloadShowsItsButtonsAndSendsTheClickedIndex()
	{
		Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		UnityPlayer.messages.clear();
		DialogBox box = new DialogBox(a);
		box.showDialogBox("T", "M");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Indexes -3 to -1 are BUTTON_NEUTRAL, BUTTON_NEGATIVE and BUTTON_POSITIVE, and the
		// title-and-message overload hides all three.
		for (int b = -3; b <= -1; b++)
			assertEquals(View.GONE, d.getButton(b).getVisibility());
		// Closing with back sends nothing, since only the three clicks appear in the messages
		// compared below.
		d.onBackPressed();
		box.showDialogBox("T", "M", "N");
		click(AlertDialog.BUTTON_NEUTRAL);
		box.showDialogBox("T", "M", "Y", "N");
		click(AlertDialog.BUTTON_NEGATIVE);
		// The five-string overload puts Y, N and U on the positive, negative and neutral buttons.
		new DialogBox(a, "Obj", "Fn").showDialogBox("T", "M", "Y", "N", "U");
		d = click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("N", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		assertEquals("U", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		String l = "AndroidDialogListener", f = "OnAndroidDialogBoxClick";
		String[][] sent = { { l, f, "-3" }, { l, f, "-2" }, { "Obj", "Fn", "-1" } };
		assertArrayEquals(sent, UnityPlayer.messages.toArray());
	}
}
