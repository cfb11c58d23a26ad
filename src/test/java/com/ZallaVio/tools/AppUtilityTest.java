/*
 * Checks the app facts that AppUtility, CommonMethod and AndroidPlugin read from the package
 * manager, and the ACTION_VIEW intents their link helpers start. ZallaVioActivity records those
 * intents, and nextView pops the oldest one.
 */
package com.ZallaVio.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.plugin.AndroidPlugin;

import com.ZallaVio.AndroidPlugin.CommonMethod;
import com.ZallaVio.ComboCat.ZallaVioActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilityTest
{
	static final String PKG = "com.ZallaVio.ComboCat";
	ZallaVioActivity act;

	@Before
	public void start()
	{
		act = Robolectric.buildActivity(ZallaVioActivity.class).setup().get();
	}

	String nextView()
	{
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		return next.getDataString();
	}

	@Test
	public void appInfoFromTheManifest()
	{
		assertEquals(PKG, AppUtility.GetPacketName());
		assertEquals(PKG, CommonMethod.getPackageName());
		assertEquals(1, AppUtility.GetVersionCode());
		assertEquals("1.0", AppUtility.GetVersionName());
		assertEquals("1.0", AndroidPlugin.getVersionName());
		assertEquals("1.0", CommonMethod.getVersionName());
		// An unknown package gives 0 and an empty name instead of failing.
		assertEquals(0, AppUtility.GetVersionCode("no.such.app"));
		assertEquals("", AppUtility.GetVersionName("no.such.app"));
	}

	@Test
	public void linksStartViewIntents()
	{
		// Each row holds the input, then the URL opened: a link without a scheme gets http added,
		// and one with http or https is kept.
		String[][] urls = { { "a.b/c", "http://a.b/c" }, { "http://a.b", "http://a.b" }, { "https://a.b", "https://a.b" } };
		for (String[] u : urls)
		{
			AndroidPlugin.openURL(u[0]);
			// Both helpers start an intent, so two are read back for each row, oldest first.
			CommonMethod.openURL(u[0]);
			assertEquals(u[1], nextView());
			assertEquals(u[1], nextView());
		}

		AndroidPlugin.openMarket("a.b");
		CommonMethod.openMarket("a.b");
		assertEquals("market://details?id=a.b", nextView());
		assertEquals("market://details?id=a.b", nextView());

		AppUtility.SearchMarket();
		assertEquals("market://search?q=" + PKG, nextView());
		AppUtility.OpenAppUrl();
		assertEquals("https://play.google.com/store/apps/details?id=" + PKG, nextView());
		AppUtility.OpenMarketDetail();
		assertEquals("market://details?id=" + PKG, nextView());

		String web = "http://play.google.com/store/apps/details?id=a.b";
		// With checkActivities on, market links stop resolving while the registered web page
		// resolves, so openMarket falls back to the http store page.
		shadowOf(act.getApplication()).checkActivities(true);
		shadowOf(act.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
		AndroidPlugin.openMarket("a.b");
		CommonMethod.openMarket("a.b");
		assertEquals(web, nextView());
		assertEquals(web, nextView());
	}
}
