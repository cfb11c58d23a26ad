/*
 * Runs TWMMarket, obtained through TWMMediator.StartWithUnity, against a BillingServer on
 * localhost, and checks the messages it sends to Unity. The server starts once for the class, and
 * the iap_url property names its host. TWMAuth.signedInAccount decides whether sign-in succeeds;
 * setUp clears it and the recorded messages, and grants READ_PHONE_STATE before each test. Some
 * results arrive later, so await() polls while idling the main looper. page() finds the payment
 * page's WebView in the latest showing dialog. The purchase test hands redirect addresses straight
 * to that page's WebViewClient.
 */
package com.ZallaVio.twmmarket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ZallaVio.ComboCat.ZallaVioActivity;
import com.ixvinix.pt.iap.server.BillingServer;
import com.twm.android.ssoutil.LoginData;
import com.twm.android.ssoutil.TWMAuth;
import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TWMBridgeTest
{
	/**
	 * When this account is signed in, the login result is expected to carry code "0" and uid "u1".
	 */
	static final LoginData ACCOUNT = new LoginData("0", "u1", "s1", Collections.singletonMap("w96j0 284ek 284", "tok"));
	static BillingServer server;
	Activity act;
	TWMMarket twm;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Runs before any test makes an HTTPS client, as BillingServer.start requires.
		server = BillingServer.start();
		System.setProperty("iap_url", server.host());
	}

	@Before
	public void setUp()
	{
		act = Robolectric.buildActivity(ZallaVioActivity.class).setup().get();
		shadowOf(act.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		UnityPlayer.messages.clear();
		TWMAuth.signedInAccount = null;
		twm = TWMMediator.StartWithUnity("Shop");
	}

	@Test
	public void callAASignsInFirstAndBuysOnlyForASignedInAccount() throws Exception
	{
		ConnectivityManager cm = twm.mActivity.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, callAA is expected to answer code -1 at once. The saved
		// NetworkInfo is restored afterwards.
		shadowOf(cm).setActiveNetworkInfo(null);
		twm.callAA("c1");
		assertEquals("-1", message("jcbLoginResult").getString("code"));
		shadowOf(cm).setActiveNetworkInfo(network);

		UnityPlayer.messages.clear();
		twm.callAA("c1");
		// Online but with no signed-in account, the result carries RET_NOT_SIGNED_IN and no
		// payment dialog appears.
		assertEquals(TWMAuth.RET_NOT_SIGNED_IN, message("jcbLoginResult").getString("code"));
		assertNull(ShadowDialog.getLatestDialog());

		UnityPlayer.messages.clear();
		TWMAuth.signedInAccount = ACCOUNT;
		twm.callAA("c1");
		assertEquals("u1", message("jcbLoginResult").getString("uid"));
		assertEquals("0", message("jcbLoginResult").getString("code"));
		// The payment page's address carries the content id as c_id.
		assertTrue(shadowOf(await(this::page)).getLastLoadedUrl().contains("c_id=c1&"));
	}

	@Test
	public void purchaseMapsThePagesBatchAndGoesOnToBilling() throws Exception
	{
		TWMAuth.signedInAccount = ACCOUNT;
		twm.callAA("c1");
		WebView page = await(this::page);
		String address = shadowOf(page).getLastLoadedUrl();
		assertTrue(address.endsWith("&redirectUrl=url://&redirectCancelUrl=cancel://&redirectErrUrl=errurl://"));
		Uri u = Uri.parse(address);
		// Sends a success redirect with return-code 00 and the cartId and batchId from the page
		// address. BillingServer numbers these alike, T1 and B1.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "url://?return-code=00&description=OK&cartId="
				+ u.getQueryParameter("cartId") + "&batchId=" + u.getQueryParameter("batchId"));
		JSONObject aa = await(() -> message("jcbAAResult"));
		assertEquals("0", aa.getString("code"));
		assertEquals("c1", aa.getString("productID"));
		// The transaction id sent to Unity is expected to equal the page's cartId.
		assertEquals(u.getQueryParameter("cartId"), aa.getString("transid"));
		JSONObject billing = await(() -> message("jcbBillingStatus"));
		// Nothing called markPaid, so the server answers r_code 1 with unpaid, and billing status
		// code 1, unpaid, is expected.
		assertEquals("1", billing.getString("code"));
		assertEquals("unpaid", billing.getString("desc"));

		UnityPlayer.messages.clear();
		twm.callAA("c2");
		page = await(this::page);
		// A cancel redirect sends the AA result with code 05. After a wait and an idle, it is
		// still the only message, so no billing status follows a cancel.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "cancel://?return-code=05&description=User+cancelled");
		assertEquals("05", message("jcbAAResult").getString("code"));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, UnityPlayer.messages.size());
	}

	@Test
	public void callCheckSendsTheServersStatusAndRefusesAnEmptyId() throws Exception
	{
		// open numbers transactions T1, T2 and so on by count, and markPaid records the uid and
		// paid state the check should report.
		String trans = server.open("c1");
		server.markPaid(trans, "u9");
		twm.callCheck(trans);
		JSONObject check = await(() -> message("jcbCheckStatus"));
		assertEquals("0", check.getString("code"));
		assertEquals("u9", check.getString("uid"));
		assertEquals("paid", check.getString("status"));

		UnityPlayer.messages.clear();
		twm.callCheck("");
		// An empty id is answered at once with code -1, with no waiting.
		assertEquals("-1", message("jcbCheckStatus").getString("code"));
	}

	@Test
	public void startOneStartsTheMediatorThatHoldsAMarket()
	{
		// s_Inst is cleared so that StartOne begins from no mediator instance.
		TWMMediator.s_Inst = null;
		TWMMediator.StartOne(act);
		Intent started = shadowOf(act).getNextStartedActivity();
		assertEquals(TWMMediator.class.getName(), started.getComponent().getClassName());
		// Building the activity from the started intent runs its setup, after which getTWM's
		// market is expected to hold that activity.
		TWMMediator mediator = Robolectric.buildActivity(TWMMediator.class, started).setup().get();
		assertSame(mediator, TWMMediator.getTWM().mActivity);
	}

	static JSONObject message(String method)
	{
		// Returns the first message for the method, whatever its object, and null when none
		// exists, which keeps await polling. Text that is not JSON fails with that text as the
		// message.
		for (String[] m : UnityPlayer.messages)
			if (m[1].equals(method))
				try
				{
					return new JSONObject(m[2]);
				}
				catch (JSONException e)
				{
					throw new AssertionError(m[2], e);
				}
		return null;
	}

	static <T> T await(Supplier<T> found) throws InterruptedException
	{
		// Up to 500 tries, 20 ms apart, about 10 seconds. Each try idles the main looper so posted
		// work runs before the check.
		for (int i = 0; i < 500; i++, Thread.sleep(20))
		{
			shadowOf(Looper.getMainLooper()).idle();
			T t = found.get();
			if (t != null)
				return t;
		}
		throw new AssertionError("timed out");
	}

	/** The web view of the payment-page dialog, once it is showing. */
	WebView page()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		// Null until the dialog is showing, so await keeps polling.
		return d != null && d.isShowing() ? find(d.getWindow().getDecorView()) : null;
	}

	static WebView find(View v)
	{
		// Searches depth-first and returns the first WebView among the children in order, or else
		// v itself if it is a WebView.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (find(((ViewGroup) v).getChildAt(i)) != null)
				return find(((ViewGroup) v).getChildAt(i));
		return v instanceof WebView ? (WebView) v : null;
	}
}
