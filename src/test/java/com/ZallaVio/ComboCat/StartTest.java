/*
 * Checks that the package's launch intent names ZallaVioActivity, and that starting it or
 * MainActivity makes that instance UnityPlayer.currentActivity.
 */
package com.ZallaVio.ComboCat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void launcherAndMainActivityStartAsUnitysActivity()
	{
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.ZallaVio.ComboCat");
		Activity launcher = Robolectric.buildActivity(ZallaVioActivity.class, launch).setup().get();
		assertEquals(ZallaVioActivity.class.getName(), launch.getComponent().getClassName());
		assertSame(launcher, UnityPlayer.currentActivity);

		// The most recently created activity replaces the earlier one as currentActivity.
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertSame(main, UnityPlayer.currentActivity);
	}
}
