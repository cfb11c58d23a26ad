/*
 * Drives AndroidPlugin's album and camera picks through Robolectric's activity-result handling and
 * checks the message each result sends to Unity. Media answers media-store queries under the
 * authority media, and Decoding makes getBitmap decode the real file bytes. Each case starts a
 * pick, answers the started activity with a result code and data, then pops the oldest entry of
 * UnityPlayer.messages, which start clears.
 */
package android.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.*;
import android.graphics.*;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.ZallaVio.ComboCat.ZallaVioActivity;
import com.unity3d.player.UnityPlayer;

import java.io.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AndroidPluginPictureTest
{
	/** Answers the _data column as the device's media store does, but not for a document such as image:9; its file scan finds no Uri. */
	public static class Media extends ContentProvider
	{
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o)
		{
			// With only a _display_name column, the caller finds no _data path; the test expects
			// the stream copied to AlbumPickTemp in the cache dir instead.
			if (u.getLastPathSegment().contains(":"))
				return new MatrixCursor(new String[] { "_display_name" });
			MatrixCursor c = new MatrixCursor(p);
			// addRow needs one value per projected column, so this serves a one-column _data
			// projection. For media/42 it answers /DCIM/42.
			c.addRow(new Object[] { "/DCIM/" + u.getLastPathSegment() });
			return c;
		}
		public Bundle call(String m, String a, Bundle e) { return new Bundle(); }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Decodes as the framework's getBitmap does, where Robolectric's answers a blank 100x100. */
	@Implements(MediaStore.Images.Media.class)
	public static class Decoding
	{
		@Implementation
		protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws IOException
		{
			try (InputStream in = cr.openInputStream(uri))
			{
				// The stream is closed by try-with-resources once decoding ends.
				return BitmapFactory.decodeStream(in);
			}
		}
	}

	AndroidPlugin plugin;

	@Before
	public void start()
	{
		UnityPlayer.messages.clear();
		Robolectric.setupContentProvider(Media.class, "media");
		// The activity built here is the one whose started activities and results the shadow
		// records.
		plugin = Robolectric.buildActivity(AndroidPlugin.class).setup().get();
	}

	void answer(int resultCode, Intent data, String method, String message)
	{
		// Answers the most recently started pick with the given code and data; -1 is RESULT_OK and
		// 0 is RESULT_CANCELED.
		shadowOf(plugin).receiveResult(shadowOf(plugin).getNextStartedActivity(), resultCode, data);
		// Each message is checked as game object, method and text.
		assertArrayEquals(new String[] { "PlatformAPIListener", method, message }, UnityPlayer.messages.remove(0));
	}

	@Test
	public void albumPickSendsItsPath() throws Exception
	{
		AndroidPlugin.selectAlbumImage();
		answer(-1, new Intent().setData(Uri.parse("content://media/external/images/media/42")), "onImageSelect", "/DCIM/42");
		AndroidPlugin.selectAlbumImage();
		answer(0, null, "onImageCancel", "");
		Uri doc = Uri.parse("content://media/document/image:9");
		// Only these two registered bytes are readable at the document Uri, so the copy must hold
		// exactly them.
		shadowOf(plugin.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream(new byte[] { 1, 2 }));
		AndroidPlugin.selectAlbumImage();
		File copy = new File(plugin.getCacheDir(), "AlbumPickTemp");
		answer(-1, new Intent().setData(doc), "onImageSelect", copy.getPath());
		assertArrayEquals(new byte[] { 1, 2 }, java.nio.file.Files.readAllBytes(copy.toPath()));
		// The album pick also reports a path when a ZallaVioActivity is the current activity.
		plugin = Robolectric.buildActivity(ZallaVioActivity.class).setup().get();
		AndroidPlugin.selectAlbumImage();
		answer(-1, new Intent().setData(Uri.parse("content://media/external/images/media/7")), "onImageSelect", "/DCIM/7");
	}

	@Test
	@Config(shadows = Decoding.class)
	public void cameraShotIsScaledToTheLimit() throws Exception
	{
		String dir = plugin.getCacheDir().getPath(), path = dir + "/CameraShotTemp.png";
		// Each row is camera width, height, then the expected width and height for a limit of
		// 1024. For example, 4000x3000 scales by 1024/4000 to 1024x768, 3000x4000 scales by its
		// longer side to 768x1024, and 1000x500 is within the limit and left as is.
		for (int[] s : new int[][] { { 4000, 3000, 1024, 768 }, { 3000, 4000, 768, 1024 }, { 1000, 500, 1000, 500 } })
		{
			AndroidPlugin.shotCameraPicture(dir, 1024);
			try (OutputStream camera = new FileOutputStream(path))
			{
				// The camera output is written after the pick starts and before its result, at the
				// fixed CameraShotTemp.png path in dir.
				Bitmap.createBitmap(s[0], s[1], Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, camera);
			}
			answer(-1, null, "onImageSelect", path);
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			try (InputStream shot = new FileInputStream(path))
			{
				BitmapFactory.decodeStream(shot, null, o);
			}
			// A scaled shot is rewritten as PNG, while a shot within the limit keeps the camera's
			// JPEG bytes.
			assertEquals(s[2] + "x" + s[3] + (s[0] > 1024 ? " image/png" : " image/jpeg"), o.outWidth + "x" + o.outHeight + " " + o.outMimeType);
		}
		AndroidPlugin.shotCameraPicture(dir, 1024);
		answer(0, null, "onImageCancel", "");
	}
}
