/*
 * Checks AndroidPlugin's static device queries and intents, and how four language helpers map the
 * default locale. Robolectric shadows supply package features, storage state, the network
 * operator, resolvable activities and the media scanner. start builds an AndroidPlugin activity
 * before each test, and the shadows are reached through it.
 */
package android.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.ZallaVio.AndroidPlugin.CommonMethod;
import com.ZallaVio.ComboCat.ZallaVioActivity;
import com.ZallaVio.tools.AppUtility;

import java.io.File;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AndroidPluginTest
{
	AndroidPlugin act;

	@Before
	public void start()
	{
		act = Robolectric.buildActivity(AndroidPlugin.class).setup().get();
	}

	@Test
	public void deviceLanguageAndLocale()
	{
		ZallaVioActivity game = Robolectric.buildActivity(ZallaVioActivity.class).setup().get();
		// Each row holds a locale tag, then the expected AndroidPlugin language, CommonMethod
		// language, and language plus locale from AppUtility and from the game activity. For
		// fr-FR, AndroidPlugin answers unknow and CommonMethod answers undefined, while the joined
		// helpers still give frFR.
		String[][] cases = { { "zh-Hant-TW", "zh_TW", "zh_TW", "zhTW" }, { "zh-Hans-CN", "zh_CN", "zh_CN", "zhCN" },
				{ "en-US", "en_US", "en_US", "enUS" }, { "fr-FR", "unknow", "undefined", "frFR" } };
		for (String[] c : cases)
		{
			// The default locale changes between rows, so each helper must read it at call time
			// rather than caching it.
			Locale.setDefault(Locale.forLanguageTag(c[0]));
			assertEquals(c[1], AndroidPlugin.getDeviceLanguage());
			assertEquals(c[2], CommonMethod.getDeviceLanguage());
			assertEquals(c[3], AppUtility.GetLanguage() + AppUtility.GetLocale());
			assertEquals(c[3], game.GetLanguage() + game.GetLocale());
		}
	}

	@Test
	public void deviceFacts()
	{
		ShadowPackageManager pm = shadowOf(act.getPackageManager());
		// isCameraAvailable follows the android.hardware.camera system feature.
		pm.setSystemFeature("android.hardware.camera", true);
		assertTrue(AndroidPlugin.isCameraAvailable());
		pm.setSystemFeature("android.hardware.camera", false);
		assertFalse(AndroidPlugin.isCameraAvailable());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Mounted storage gives the DCIM folder under external storage, and unmounted storage
		// gives null.
		assertEquals(Environment.getExternalStorageDirectory() + "/DCIM", AndroidPlugin.getAlbumPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertNull(AndroidPlugin.getAlbumPath());

		// GetSimOperator returns the telephony network operator string unchanged.
		shadowOf(act.getSystemService(TelephonyManager.class)).setNetworkOperator("46692");
		assertEquals("46692", AppUtility.GetSimOperator());
	}

	@Test
	public void sendEmailAttachesAnExistingImage() throws Exception
	{
		ComponentName mail = new ComponentName("com.mail", "com.mail.Compose");
		IntentFilter sends = new IntentFilter(Intent.ACTION_SEND);
		sends.addCategory(Intent.CATEGORY_DEFAULT);
		sends.addDataType("*/*");
		shadowOf(act.getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(act.getPackageManager()).addIntentFilterForActivity(mail, sends);
		// With checkActivities on, startActivity works only if an activity resolves the intent.
		// The mail activity with an ACTION_SEND filter for any type is what lets sendEmail return
		// true.
		shadowOf(act.getApplication()).checkActivities(true);
		File png = File.createTempFile("shot", ".png");
		// The body is passed as HTML, and the sent EXTRA_TEXT is its plain text with the b tag
		// dropped.
		assertTrue(AndroidPlugin.sendEmail("a@b.c", "Hi", "<b>Text</b>", png.getPath()));
		Intent sent = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertArrayEquals(new String[] { "a@b.c" }, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hi", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Text", sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		assertEquals("image/png", sent.getType());
		assertEquals(Uri.fromFile(png), sent.getParcelableExtra(Intent.EXTRA_STREAM));

		// Once the attachment file is gone, the intent is sent as text/plain and carries no
		// stream.
		png.delete();
		AndroidPlugin.sendEmail("a@b.c", "Hi", "Text", png.getPath());
		sent = shadowOf(act).getNextStartedActivity();
		assertEquals("text/plain", sent.getType());
		assertFalse(sent.hasExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void refreshSDCardRescansPictures() throws Exception
	{
		File shot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "shot.png");
		shot.getParentFile().mkdirs();
		shot.createNewFile();
		AndroidPlugin.refreshSDCard();
		// Only the single file created under Pictures is handed to the media scanner.
		assertEquals(java.util.Set.of(shot.getPath()), org.robolectric.shadows.ShadowMediaScannerConnection.getSavedPaths());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void textImageFitsTheMeasuredText()
	{
		// Each side of the PNG is the measured width or height truncated to int, plus one pixel.
		byte[] png = AndroidPlugin.getDrawStringPNGData("Hello", 24);
		Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals((int) AndroidPlugin.getDrawStringWidth("Hello", 24) + 1, image.getWidth());
		assertEquals((int) AndroidPlugin.getDrawStringHeight("Hello", 24) + 1, image.getHeight());
		int dark = 0;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				dark += image.getPixel(x, y) == Color.BLACK ? 1 : 0;
		// More than 20 black pixels shows the text was drawn in black rather than left blank.
		assertTrue(dark > 20);

		png = AndroidPlugin.getDrawStringPNGData("", 24);
		// Empty text measures zero wide, so the image is 0 + 1 = 1 pixel wide.
		assertEquals(1, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
	}
}
