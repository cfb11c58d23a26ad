/*
 * Checks how ZallaVioActivity routes onActivityResult by request code through its static
 * mMapNetResults callbacks. It also checks that new intents reach FB.intent and that a registered
 * callback can write into the saved state. A second test checks that the billing picker sends the
 * chosen index, or a failure, to the AppStore object.
 */
package com.ZallaVio.ComboCat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.*;

import com.ZallaVio.tools.*;
import com.facebook.Session;
import com.facebook.unity.FB;
import com.unity3d.player.UnityPlayer;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityResultTest
{
	@Test
	public void resultsAndSavedStateReachTheirHandlers()
	{
		Bundle saved = new Bundle();
		ActivityController<ZallaVioActivity> c = Robolectric.buildActivity(ZallaVioActivity.class).setup(saved);
		// Passing a bundle to setup hands it to onCreate, and the activity keeps it for
		// getSavedInstanceState.
		assertSame(saved, ZallaVioActivity.getSavedInstanceState());
		Session.setActiveSession(new Session.Builder(c.get()).setApplicationId("1").build());
		iabWrapper.Instance = null;
		new hamiMarketMediator("Hami");

		// Key 0 already holds a handler after setup, so it is wrapped to record whether it took
		// each result.
		ZallaVioActivity.IEventNetResult catchAll = ZallaVioActivity.mMapNetResults.get(0);
		List<Boolean> taken = new ArrayList<>();
		ZallaVioActivity.registerOnActivityResultCBFunc(0, (r, code, d) -> { boolean b = catchAll.cbEvent(r, code, d); taken.add(b); return b; });
		List<Integer> five = new ArrayList<>();
		ZallaVioActivity.registerOnActivityResultCBFunc(5, (r, code, d) -> five.add(r));
		// Code 23001 goes to key 0, which takes it. Code 5 reaches only its own handler. Code 7
		// has no handler, falls to key 0 and is declined, giving true then false.
		c.get().onActivityResult(23001, -1, null);
		c.get().onActivityResult(5, -1, new Intent());
		c.get().onActivityResult(7, -1, new Intent());
		assertEquals(List.of(true, false), taken);
		assertEquals(List.of(5), five);
		// After the results the map holds only key 0, so the key-5 handler was not kept.
		assertEquals(List.of(0), new ArrayList<>(ZallaVioActivity.mMapNetResults.keySet()));

		c.newIntent(new Intent("open"));
		assertEquals("open", FB.intent.getAction());
		ZallaVioActivity.registerOnSaveInstanceSataeCBFunc(out -> { out.putString("game", "state"); return true; });
		Bundle out = new Bundle();
		// saveInstanceState runs onSaveInstanceState, which passes the outgoing bundle to the
		// registered callback.
		c.saveInstanceState(out);
		assertEquals("state", out.getString("game"));
	}

	@Test
	public void payMethodPickerSendsPickOrFailure()
	{
		UnityPlayer.messages.clear();
		ZallaVioActivity a = Robolectric.buildActivity(ZallaVioActivity.class).setup().get();
		a.SetBillingSwitcherTitle("Pay");
		a.BillingSwitcher();
		assertEquals("Pay", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Picking item 1 sends SetPayMethod 1, and the negative button or back each send
		// RequestFailed with an empty message.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		a.BillingSwitcher();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		a.BillingSwitcher();
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();

		List<String> sent = new ArrayList<>();
		for (String[] m : UnityPlayer.messages)
			sent.add(String.join(" ", m));
		assertEquals(List.of("AppStore SetPayMethod 1", "AppStore RequestFailed ", "AppStore RequestFailed "), sent);
	}
}
