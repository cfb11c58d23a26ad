/*
 * Bridges a Unity game to Android services through static methods on the current Unity activity,
 * and as an activity subclass handles the results of picture requests. selectAlbumImage starts a
 * picker with request code 0 and shotCameraPicture starts the camera with request code 1.
 * onActivityResult turns their results into file paths and sends them to the "PlatformAPIListener"
 * object as onImageSelect, or sends onImageCancel. The camera flow shares static fields, so
 * shotCameraPicture must run before its result arrives. The other methods read the version and
 * locale, open browser, store and mail apps, rescan pictures and render text to PNG bytes.
 */
package android.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.webkit.URLUtil;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class AndroidPlugin extends UnityPlayerActivity
{
	/**
	 * These three fields are set by shotCameraPicture and read when request code 1 returns.
	 */
	private static int pictureMaxSize;
	private static String tempFilePath;
	private static Uri tempUri;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 0)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// The picker's content URI is turned into a file path, which is null if neither
				// the query nor the cache copy yields one, and that path is the message argument.
				String imageFilePath = getRealPathFromURI(data.getData());
				UnityPlayer.UnitySendMessage("PlatformAPIListener", "onImageSelect", imageFilePath);
			}
			else
				UnityPlayer.UnitySendMessage("PlatformAPIListener", "onImageCancel", "");
		}
		
 		if (requestCode == 1)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				try
				{
					// The camera writes to tempUri because EXTRA_OUTPUT was set, so the returned
					// intent's data is not read here.
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), tempUri);
					
					float w = bitmap.getWidth();    
					float h = bitmap.getHeight();
					// Only a picture with a side over the limit is scaled, keeping its aspect
					// ratio, and the longer side becomes the limit. For 4000x3000 with a limit of
					// 1024, h = 1024*3000/4000 = 768 and w = 1024. A smaller picture stays as the
					// camera saved it.
					if (w > pictureMaxSize || h > pictureMaxSize)
					{
						if (w > h)
						{
							// h is computed first because it needs the old w.
							h = pictureMaxSize * h / w;
							w = pictureMaxSize;
						}
						else
						{
							w = pictureMaxSize * w / h;
							h = pictureMaxSize; 
						}
				    	
				    	// The cast truncates the float sizes, and false turns off filtering.
				    	bitmap = Bitmap.createScaledBitmap(bitmap, (int)w, (int)h, false);
						
						File imageFile = new File(tempFilePath);
				    	
						// The camera's file is deleted and replaced by the scaled PNG at the same
						// path, so the reported path names the final picture.
						if (imageFile != null && imageFile.exists())
							imageFile.delete();
					
						System.gc();
						ByteArrayOutputStream  bos = new ByteArrayOutputStream();  
						bitmap.compress(CompressFormat.PNG, 100, bos);
						FileOutputStream fos = new FileOutputStream(imageFile);
						fos.write(bos.toByteArray());
						fos.close();
					}
					// Cleared once the result has been read.
					tempUri = null;
				}
				catch (Exception e)
				{
					// A picture that could not be read, scaled or written is reported as canceled.
					UnityPlayer.UnitySendMessage("PlatformAPIListener", "onImageCancel", "");
					return;
				}
				// Reached for both the scaled and the unscaled picture.
				UnityPlayer.UnitySendMessage("PlatformAPIListener", "onImageSelect", tempFilePath);
			}
			else
				UnityPlayer.UnitySendMessage("PlatformAPIListener", "onImageCancel", "");
		}
	}

	public String getRealPathFromURI(Uri contentUri)
	{
		if (contentUri == null)
			System.out.println("contentUri == null");

		String[] proj = { MediaStore.Images.Media.DATA };
		// Asks for the DATA column, a file-system path. The index is -1 when the provider has no
		// such column, and an empty cursor also leaves the path null.
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		String path = column_index != -1 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
		// A document provider may give no file path; the picture is then copied into the cache.
		if (path == null)
		{
			try
			{
				// The copy goes under a fixed name in the app cache, so each pick overwrites the
				// previous copy.
				File copy = new File(getCacheDir(), "AlbumPickTemp");
				InputStream in = getContentResolver().openInputStream(contentUri);
				FileOutputStream out = new FileOutputStream(copy);
				byte[] buffer = new byte[8192];
				// Copies in 8 KB chunks until read returns -1 at the end of the stream.
				for (int n; (n = in.read(buffer)) != -1; )
					out.write(buffer, 0, n);
				in.close();
				out.close();
				path = copy.getPath();
			}
			catch (Exception e)
			{
				// The path stays null.
			}
		}
		return path;
	}

	public static String getVersionName()
	{
		String pname = UnityPlayer.currentActivity.getPackageName();
		String versionName = null; 
		PackageInfo pinfo;
		try
		{
			// Returns the manifest's versionName, or "no version name" if the lookup throws.
			pinfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(pname, 0);
			versionName = pinfo.versionName;
		}
		catch (Exception e)
		{
			System.out.println(e);
			versionName = "no version name";
		}
		
		return versionName;
	}
	
	public static String getDeviceLanguage()
	{
		// Language and country, such as "zh_CN", are compared against the locale constants' string
		// forms. A script, such as the Hant of zh-Hant-TW, is left out.
		java.util.Locale locale = java.util.Locale.getDefault();
		String language = new java.util.Locale(locale.getLanguage(), locale.getCountry()).toString();
		// Locale.CHINESE is just "zh", so a locale with no country also maps to zh_TW, while
		// SIMPLIFIED_CHINESE is "zh_CN". Any other locale, such as en_GB, gives "unknow".
		if (language.equals(java.util.Locale.TAIWAN.toString()) || language.equals(java.util.Locale.TRADITIONAL_CHINESE.toString()) || language.equals(java.util.Locale.CHINESE.toString()) )
			return "zh_TW";
		else if (language.equals(java.util.Locale.CHINA.toString()) || language.equals(java.util.Locale.PRC.toString()) || language.equals(java.util.Locale.SIMPLIFIED_CHINESE.toString()))
			return "zh_CN";
		else if (language.equals(java.util.Locale.US.toString()))
			return "en_US";
		return "unknow";
	}
	
	public static boolean isCameraAvailable()
	{
		// This feature string is PackageManager.FEATURE_CAMERA, which covers the back-facing
		// camera.
		return UnityPlayer.currentActivity.getPackageManager().hasSystemFeature("android.hardware.camera");
	}
	
	public static String getAlbumPath()
	{
		String path = null;
		// Returns the DCIM folder under the external storage root, or null when storage is not
		// mounted.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			File sdDir = null;
			sdDir = Environment.getExternalStorageDirectory();
			path = (sdDir.getAbsolutePath()) + "/DCIM";
		} 
		return path;
	}
	
	public static void refreshSDCard()
	{
		// The pictures directory is rescanned so new files appear in galleries. Before Android 4.4
		// the media-mounted broadcast does it; later ones refuse that broadcast, so each file is
		// handed to the media scanner in one request.
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (android.os.Build.VERSION.SDK_INT < 19)
			UnityPlayer.currentActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + pictures)));
		else
		{
			File[] files = pictures.listFiles();
			// listFiles gives null when the directory is missing or unreadable, and an empty list
			// is then scanned. Only direct children are listed. The null callback means no
			// completion notice.
			String[] paths = new String[files == null ? 0 : files.length];
			for (int i = 0; i < paths.length; i++)
				paths[i] = files[i].getPath();
			android.media.MediaScannerConnection.scanFile(UnityPlayer.currentActivity, paths, null, null);
		}
	}

	public static void openURL(String url)
	{
		String finalUrl = url;
		if ( !URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url) ) {
			finalUrl = "http://" + url;
		}
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
		UnityPlayer.currentActivity.startActivity(browserIntent);
	}
	
	public static void openMarket(String appName)
	{
		try
		{
			// The store app's market link is tried first. If no activity handles it, the same id
			// opens on the store's web page.
			UnityPlayer.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
		}
		catch(android.content.ActivityNotFoundException e)
		{
			UnityPlayer.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
		}
	}
	
	public static boolean sendEmail(String email, String subject, String text, String imagePath)
	{
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		// Html.fromHtml turns HTML markup in the text into styled text, so tags do not show
		// literally.
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(text));
		emailIntent.setType("text/plain");
		
		if (imagePath != null)
		{
			File imageFile = new File(imagePath);
			if (imageFile != null && imageFile.exists())
			{
				// The PNG type and the attachment are set only when the file exists. Otherwise the
				// mail goes as plain text.
				emailIntent.setType("image/png");
				emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
			}
		}
		
		// The send intent starts directly without a chooser. The method returns true whenever
		// startActivity does not throw.
		UnityPlayer.currentActivity.startActivity(emailIntent);
		return true;
	}
	
	public static byte[] getDrawStringPNGData(String showText, int textSize)
	{
		Paint pt = new Paint();
		pt.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		pt.setTextSize(textSize);
		pt.setAntiAlias(true);
		pt.setUnderlineText(false); 
		pt.setColor(Color.BLACK);
		float text_width = pt.measureText(showText);
		// The font's interline spacing for this paint serves as the text height.
		float text_height = pt.getFontMetricsInt(pt.getFontMetricsInt());

		// The +1 covers the truncated fraction and keeps the width at least 1 for empty text,
		// since createBitmap rejects a zero size.
		Bitmap bitmap = Bitmap.createBitmap((int) text_width + 1, (int) text_height + 1, Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The baseline sits one descent above the bottom, so descenders end at the last row. With
		// a spacing of 38 and a descent of 8, text is drawn at y = 30.
		float baseline = pt.getFontMetricsInt(pt.getFontMetricsInt()) - pt.descent();
		canvas.drawText(showText, 0, baseline, pt);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		return bos.toByteArray();
	}
	
	public static float getDrawStringWidth(String showText, int textSize)
	{
		Paint pt = new Paint();
		pt.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		pt.setTextSize(textSize);
		pt.setAntiAlias(true);
		pt.setUnderlineText(false); 
		// Uses the same paint settings as getDrawStringPNGData, so it matches that PNG's width
		// before rounding.
		return pt.measureText(showText);
	}
	
	public static float getDrawStringHeight(String showText, int textSize)
	{
		Paint pt = new Paint();
		pt.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		pt.setTextSize(textSize);
		pt.setAntiAlias(true);
		pt.setUnderlineText(false); 

		// Depends only on the size and typeface, not on showText, and equals the height used for
		// the PNG.
		return pt.getFontMetricsInt(pt.getFontMetricsInt());
	}
	
	public static void selectAlbumImage()
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// OPENABLE limits the choice to content that opens as a stream, which the cache-copy
		// fallback in getRealPathFromURI reads.
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		UnityPlayer.currentActivity.startActivityForResult(intent, 0);
	}

	public static void shotCameraPicture(String path, int maxSize)
	{
		pictureMaxSize = maxSize;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
		// The file name is fixed inside the given directory. A second call before the result
		// arrives overwrites all three shared fields.
		tempFilePath = path + "/CameraShotTemp.png";
		tempUri = Uri.fromFile(new File(tempFilePath));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri); 
		UnityPlayer.currentActivity.startActivityForResult(intent, 1); 
	}
}
