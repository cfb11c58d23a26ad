/*
 * Checks, under Robolectric, how hamiMarketMediator reports product lists, purchases, login,
 * restores and market pages to Unity, by reading the messages recorded in UnityPlayer.messages and
 * the intents the activity started. setUp clears shared static state and builds a fresh activity
 * before each test. tearDown empties the StoreService maps and the mediator's static instance, so
 * no test sees another's products or transactions. Until market() runs, no activity answers the
 * market's intents, and the tests expect the download page to open instead. After market(), the
 * same calls are expected to reach the store screens.
 */
package com.ZallaVio.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;

import com.ZallaVio.ComboCat.ZallaVioActivity;
import com.unity3d.player.UnityPlayer;

import net.emome.hamiapps.sdk.*;
import net.emome.hamiapps.sdk.store.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HamiMarketMediatorTest
{
	ZallaVioActivity act;
	ShadowActivity sa;
	hamiMarketMediator m;

	@Before
	public void setUp()
	{
		// Both are static and would otherwise carry over from an earlier test in the same run.
		UnityPlayer.messages.clear();
		iabWrapper.Instance = null;
		act = Robolectric.buildActivity(ZallaVioActivity.class).setup().get();
		sa = shadowOf(act);
		// last() matches messages whose first two fields join to HmsgReceiver, so this name is the
		// one those messages carry.
		m = new hamiMarketMediator("H");
	}

	@After
	public void tearDown()
	{
		StoreService.products.clear();
		StoreService.transactions.clear();
		hamiMarketMediator.s_Inst = null;
	}

	/** Makes the market app present: an activity answers the market's intents. */
	void market()
	{
		ComponentName am = new ComponentName("net.emome.hamiapps.am", "net.emome.hamiapps.am.Market");
		IntentFilter f = new IntentFilter(SDKService.ACTION_PURCHASE);
		f.addAction(SDKService.ACTION_LOGIN);
		// The activity is added first, then the filter that makes purchase and login intents
		// resolve to it.
		shadowOf(act.getPackageManager()).addActivityIfNotPresent(am);
		shadowOf(act.getPackageManager()).addIntentFilterForActivity(am, f);
	}

	/** The last message to H.msgReceiver with the given tag. */
	static String last(String tag)
	{
		String found = null;
		// Each match overwrites found, so the latest matching message wins, and null comes back
		// when none matches. The tag test is a substring match on the raw JSON, so tag purchase
		// matches "tag":"purchase" but not a transtat message.
		for (String[] msg : UnityPlayer.messages)
			if ((msg[0] + msg[1]).equals("HmsgReceiver") && msg[2].contains("\"tag\":\"" + tag + "\""))
				found = msg[2];
		return found;
	}

	void assertDownloadPageOpened()
	{
		Intent page = sa.getNextStartedActivity();
		// Action, data URL and the browsable flag are joined into one string so a single assertion
		// checks all three; if no activity was started, page is null and this throws instead.
		assertEquals(Intent.ACTION_VIEW + SDKService.getAMDownloadURL(act) + true, page.getAction() + page.getDataString() + page.hasCategory(Intent.CATEGORY_BROWSABLE));
	}

	@Test
	public void productsListTheListedOnesElseTheDownloadPageOpens()
	{
		// With no market app present, the query is expected to answer ret false and open the
		// download page.
		m.queryProducts("p1");
		assertEquals("{\"ret\":\"false\",\"tag\":\"productlist\"}", last("productlist"));
		assertDownloadPageOpened();
		market();
		StoreService.products.put("p1", new Product("p1", "Gems", 30f));
		// p2 is not in StoreService.products, so only p1 is expected in the list, with its price
		// 30f written as the bare number 30.
		m.queryProducts("p1,p2");
		assertEquals("{\"ret\":\"true\",\"tag\":\"productlist\",\"data\":[{\"id\":\"p1\",\"title\":\"Gems\",\"price\":30}]}", last("productlist"));
	}

	@Test
	public void purchaseScreenResultAndStateReachUnityThroughTheActivity()
	{
		m.purchaseItem("p1");
		assertDownloadPageOpened();
		// The first purchaseItem only opened the download page and started nothing else.
		assertNull(sa.getNextStartedActivity());
		market();
		m.purchaseItem("p1");
		ShadowActivity.IntentForResult buy = sa.getNextStartedActivityForResult();
		// 23002 is the request code expected for the purchase screen; the login screen uses 23001.
		assertEquals(23002, buy.requestCode);
		Transaction t = new Transaction("t1", "p1", 1, "r1", "2014-01-01", "2014-01-08");
		StoreService.transactions.put("t1", t);
		Intent data = new Intent().putExtra(StoreService.EXTRA_TRANSACTION, t);
		String bought = "\"tag\":\"purchase\",\"tid\":\"t1\",\"productID\":\"p1\",\"quantity\":1,\"receipt\":\"r1\",\"date\":\"2014-01-01\",\"refundDueDate\":\"2014-01-08\"}";
		// The same purchase screen result is replayed three ways: OK with a transaction, cancelled
		// with the same transaction, and OK with no transaction extra. Only the first is expected
		// to give ret true, and it also sends a transtat message with state 1.
		sa.receiveResult(buy.intent, Activity.RESULT_OK, data);
		assertEquals("{\"ret\":\"true\"," + bought, last("purchase"));
		assertTrue(last("transtat").startsWith("{\"tag\":\"transtat\",\"state\":1,\"msg\":\"STATE_VALID"));
		sa.receiveResult(buy.intent, Activity.RESULT_CANCELED, data);
		assertEquals("{\"ret\":\"false\"," + bought, last("purchase"));
		sa.receiveResult(buy.intent, Activity.RESULT_OK, new Intent());
		assertEquals("{\"ret\":\"false\",\"tag\":\"purchase\"}", last("purchase"));
	}

	@Test
	public void loginScreenResultIsTakenByTheMediator()
	{
		market();
		m.Login();
		assertEquals(23001, sa.getNextStartedActivityForResult().requestCode);
		// HandleActivityResult is static and is expected to claim the login request code even with
		// null data.
		assertTrue(hamiMarketMediator.HandleActivityResult(23001, Activity.RESULT_OK, null));
	}

	@Test
	public void restoreListsRecordedTransactions()
	{
		market();
		m.restoreRequest();
		// With no recorded transactions the data array is empty; once t1 is recorded, its quantity
		// 2 appears as a bare number beside its product and refund due date.
		assertEquals("{\"ret\":\"true\",\"tag\":\"restore\",\"data\":[]}", last("restore"));
		StoreService.transactions.put("t1", new Transaction("t1", "p1", 2, "r1", "2014-01-01", "2014-01-08"));
		m.restoreRequest();
		assertEquals("{\"ret\":\"true\",\"tag\":\"restore\",\"data\":[{\"quantity\":2,\"productID\":\"p1\",\"refundDueDate\":\"2014-01-08\"}]}", last("restore"));
	}

	@Test
	public void marketPageOpensDownloadPageOrUpdateScreen()
	{
		// false opens the download page even without the market app; true starts the ACTION_UPDATE
		// screen instead.
		m.showHamiInMarket(false);
		assertDownloadPageOpened();
		m.showHamiInMarket(true);
		assertEquals(SDKService.ACTION_UPDATE, sa.getNextStartedActivity().getAction());
	}
}
