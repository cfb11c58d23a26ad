/*
 * Drives iabWrapper against the in-app billing helper classes in com.android.util, and checks the
 * JSON each callback sends to Unity object H. The helper's static storeListing and ownedPurchases
 * maps decide what the store lists and what the account owns. wrapper() registers a service that
 * answers the billing bind intent, and the setup test shows that without it no setup message
 * arrives. sent() and last() parse each message's third field as JSON. tearDown empties both maps
 * and the wrapper's static instance, so each test starts with an empty store.
 */
package com.ZallaVio.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.os.Looper;
import android.util.Base64;

import com.ZallaVio.ComboCat.ZallaVioActivity;
import com.android.util.*;
import com.unity3d.player.UnityPlayer;

import java.util.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class IabWrapperTest
{
	/**
	 * BUY is the purchase JSON the store returns. SINGLE is the same text with single quotes,
	 * which the tests expect back in desc and pass to consume.
	 */
	static final String BUY = "{\"productId\":\"gem\",\"purchaseToken\":\"t1\"}", SINGLE = BUY.replace('"', '\'');
	ZallaVioActivity act;

	@Before
	public void setUp()
	{
		UnityPlayer.messages.clear();
		act = Robolectric.buildActivity(ZallaVioActivity.class).setup().get();
	}

	@After
	public void tearDown()
	{
		IabHelper.storeListing.clear();
		IabHelper.ownedPurchases.clear();
		iabWrapper.Instance = null;
	}

	/** Makes the billing service answer its bind intent, then makes the wrapper as Unity does. */
	iabWrapper wrapper() throws Exception
	{
		// Registers the billing service component and a filter for its bind action so the
		// wrapper's bind intent resolves.
		ComponentName svc = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		ShadowPackageManager pm = shadowOf(act.getPackageManager());
		pm.addServiceIfNotPresent(svc);
		pm.addIntentFilterForService(svc, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
		return new iabWrapper("key", "H");
	}

	/**
	 * Collects all messages to H's given method, in send order, each parsed as JSON; a message
	 * that is not JSON throws.
	 */
	static List<JSONObject> sent(String method) throws Exception
	{
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (String[] m : UnityPlayer.messages)
			if (m[0].equals("H") && m[1].equals(method))
				found.add(new JSONObject(m[2]));
		return found;
	}

	static JSONObject last(String method) throws Exception
	{
		List<JSONObject> found = sent(method);
		// With no matching message, get(-1) throws IndexOutOfBoundsException and fails the test.
		return found.get(found.size() - 1);
	}

	static String b64(String s)
	{
		// NO_WRAP keeps the text on one line, as the helper's Base64.encode does.
		return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
	}

	@Test
	public void setupReportsOnlyWhenBillingServiceAnswers() throws Exception
	{
		// Without the billing service registered, constructing the wrapper sends nothing.
		new iabWrapper("key", "H");
		assertTrue(UnityPlayer.messages.isEmpty());
		wrapper();
		JSONObject js = last("jcbOnIabSetupFinishedListener");
		assertEquals("1 true", js.getString("code") + " " + js.getString("ret"));
	}

	@Test
	public void purchaseScreenResultReachesUnityThroughTheActivity() throws Exception
	{
		wrapper().purchase("gem", "10001", "payload");
		ShadowActivity sa = shadowOf(act);
		ShadowActivity.IntentForResult buy = sa.getNextStartedActivityForResult();
		// The request code is the string 10001 given to purchase, read as a number.
		assertEquals(10001, buy.requestCode);
		// Response code 0 with RESULT_OK takes the helper's success path, which builds a Purchase
		// from the data and signature extras.
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", BUY).putExtra("INAPP_DATA_SIGNATURE", "sig");
		sa.receiveResult(buy.intent, Activity.RESULT_OK, data);
		JSONObject js = last("jcbOnIabPurchaseFinished");
		// Expected: code 2, ret true, the signature and product, the purchase JSON as Base64, and
		// in desc the same JSON with single quotes.
		assertEquals("2 true sig gem " + b64(BUY) + " " + SINGLE, js.getInt("code") + " " + js.getBoolean("ret") + " " + js.getString("sign") + " "
				+ js.getString("productID") + " " + js.getString("purchaseJs") + " " + js.getString("desc"));
		// Null data counts as user-cancelled in the helper, so no Purchase is made, and sign and
		// desc are expected empty.
		sa.receiveResult(buy.intent, Activity.RESULT_CANCELED, null);
		js = last("jcbOnIabPurchaseFinished");
		assertEquals("false||", js.getBoolean("ret") + "|" + js.getString("sign") + "|" + js.getString("desc"));

		UnityPlayer.messages.clear();
		// 10002 is not the request code the helper stored, so handleActivityResult answers false
		// and nothing reaches Unity.
		act.onActivityResult(10002, Activity.RESULT_OK, data);
		assertTrue(UnityPlayer.messages.isEmpty());
	}

	@Test
	public void inventoryListsListedSkusAndOwnedPurchases() throws Exception
	{
		String a = "{\"productId\":\"gem\"}", b = "{\"productId\":\"coin\"}";
		// The listing is a LinkedHashMap, so the sku entries are expected in insertion order: gem,
		// then coin.
		IabHelper.storeListing.put("gem", new SkuDetails(a));
		IabHelper.storeListing.put("coin", new SkuDetails(b));
		IabHelper.ownedPurchases.put("gem", new Purchase("inapp", BUY, "sig"));
		wrapper().queryInventory();
		JSONObject inv = last("jcbOnQueryInventoryFinished").getJSONObject("inventory");
		assertEquals("{\"sku\":[{\"JsData\":\"" + b64(a) + "\"},{\"JsData\":\"" + b64(b) + "\"}],\"purchase\":[{\"ItemType\":\"inapp\",\"JsData\":\""
				+ b64(BUY) + "\",\"sign\":\"sig\"}]}", inv.toString());
	}

	@Test
	public void productsAreQueriedInBatchesOfFive() throws Exception
	{
		// "abcdef".split("") gives a to f, six listed products; g is never listed.
		for (String id : "abcdef".split(""))
			IabHelper.storeListing.put(id, new SkuDetails("{\"productId\":\"" + id + "\"}"));
		// The list repeats a and names the unlisted g. After sorting, the test expects batches
		// abcde and f, so the duplicate and g drop out.
		wrapper().queryProducts("a,b,a,c,d,e,f,g");
		// Polls up to 500 times, 10 ms apart, idling the main looper so posted work runs, until
		// both batch answers are in.
		for (int i = 0; i < 500 && sent("jcbOnQueryProductFinished").size() < 2; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		List<String> batches = new ArrayList<String>();
		for (JSONObject js : sent("jcbOnQueryProductFinished"))
		{
			// Each batch answer is expected to carry code 5.
			assertEquals(5, js.getInt("code"));
			JSONArray skus = js.getJSONObject("inventory").getJSONArray("sku");
			String ids = "";
			for (int i = 0; i < skus.length(); i++)
				ids += new String(Base64.decode(skus.getJSONObject(i).getString("JsData"), 0));
			// The regex removes every character outside a to z and each "productId", so
			// {"productId":"a"} leaves just a.
			batches.add(ids.replaceAll("[^a-z]|productId", ""));
		}
		// The batches may arrive in either order, so they are sorted before comparing.
		Collections.sort(batches);
		assertEquals("[abcde, f]", batches.toString());
	}

	@Test
	public void consumeRestoresQuotesAndConsumesOwnedPurchasesOnly() throws Exception
	{
		IabHelper.ownedPurchases.put("gem", new Purchase("inapp", BUY, "sig"));
		iabWrapper w = wrapper();
		// gem is owned, so the first consume succeeds and removes it from ownedPurchases. The
		// second finds it gone and is expected to report false.
		w.consume("inapp", SINGLE, "sig");
		JSONObject js = last("jcbOnConsumeFinishedListener");
		assertEquals("true " + SINGLE + " sig", js.getString("ret") + " " + js.getString("desc") + " " + js.getString("sign"));
		w.consume("inapp", SINGLE, "sig");
		assertEquals("false", last("jcbOnConsumeFinishedListener").getString("ret"));
		UnityPlayer.messages.clear();
		// Purchase text that does not parse as JSON is expected to send nothing.
		w.consume("inapp", "{'productId'", "sig");
		assertTrue(UnityPlayer.messages.isEmpty());
	}

	@Test
	public void jsUtilBuildsJsonWithBareIntegersAndBooleans()
	{
		String pairs = JsUtil.Js_Pair("i", 1, false) + JsUtil.Js_Pair("b", true, false) + JsUtil.Js_Pair("l", 2L, false)
				+ JsUtil.Js_PairObj("o", JsUtil.Js_Array(""), false) + JsUtil.Js_Pair("s", "x", true);
		// Ints and booleans are written bare, but the long 2L comes out quoted as "2"; Js_PairObj
		// inserts its value unquoted.
		assertEquals("{\"i\":1,\"b\":true,\"l\":\"2\",\"o\":[],\"s\":\"x\"}", JsUtil.Js_Object(pairs));
		assertEquals("[1,{}]", JsUtil.Js_Array(JsUtil.Js_Append(1, true) + JsUtil.Js_Append("{}", false)));
	}
}
