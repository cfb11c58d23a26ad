/*
 * Static helpers that Unity calls through the current activity: package name and version lookups,
 * store and browser intents, dialogs and toasts, locale, GL renderer and network operator queries.
 * Dialog and toast work is posted to the activity's UI thread, and showDialogBox reports the
 * chosen button back to a named Unity object.
 */
package com.ZallaVio.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.opengl.GLES20;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

// Unity에서 사용하는 클래스입니다.
// 수정시 유니티와 함수이름 확인해야합니다.
public class AppUtility 
{
	// 해당 패키지의 패키지 이름을 리턴한다
	public static String GetPacketName()
	{
		Activity act = UnityPlayer.currentActivity;
		Context ct = act.getApplicationContext();
		return ct.getPackageName();
	}

	// 해당 패키지의 버전코드를 리턴한다
	public static int GetVersionCode()
	{
		// The no-argument overloads pass this app's own package name to the named-package versions
		// below.
		return AppUtility.GetVersionCode(AppUtility.GetPacketName());
	}
	
	// 해당 패키지의 버전명을 리턴한다
	public static String GetVersionName()
	{
		return AppUtility.GetVersionName(AppUtility.GetPacketName());
	}
	
	// 구글 마켓에서 해당 패키지명으로 검색한다
	public static void SearchMarket()
	{
		AppUtility.SearchMarket(AppUtility.GetPacketName());
	}
	
    public static void OpenAppUrl()
    {

        // Opens the web store details page for this app through OpenUrl; OpenMarketDetail below
        // reaches the same page through the market scheme, which only resolves if some app handles
        // that scheme.
        String sURL = "https://play.google.com/store/apps/details?id=" + AppUtility.GetPacketName();
        AppUtility.OpenUrl(sURL);
    }
    
    
	// 해당 패키지를 이름을 지정하여 버전코드를 가져온다
    public static int GetVersionCode(String sPackName)
    {
		Activity act = UnityPlayer.currentActivity;    	
    	// Stays 0 when the package is not installed, so callers get 0 instead of an exception; the
    	// failure only goes to the log.
    	int iCode = 0;
        try
        {
            iCode = act.getPackageManager().getPackageInfo(sPackName, 0).versionCode;
        }
        catch(PackageManager.NameNotFoundException e)
        {
        	Log.e("Tools", e.toString());
        }    	
    	return iCode;
    }

    // 해당 패키지를 이름을 지정하여 버전명을 가져온다
    public static String GetVersionName(String sPackName)
    {
		Activity act = UnityPlayer.currentActivity;
    	// Likewise, an unknown package yields the empty string.
    	String sVersion = "";    	
        try
        {
        	sVersion = act.getPackageManager().getPackageInfo(sPackName, 0).versionName;
        }
        catch(PackageManager.NameNotFoundException e)
        {
        	Log.e("Tools", e.toString());
        }
    	return sVersion;
    }
    
    // 이름을 지정하여 구글 마켓에서 검색한다
    public static void SearchMarket(String sPackName)
    {
		Activity act = UnityPlayer.currentActivity;
    	Intent inet =new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + sPackName));
    	// Starts the search activity directly from the current activity, as the other intent
    	// helpers here do.
    	act.startActivity(inet);
    }
    
    
    // 구글 마켓에서 이 앱의 상세페이지로 이동한다.
    public static void OpenMarketDetail()
    {
		Activity act = UnityPlayer.currentActivity;
    	Intent inet =new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AppUtility.GetPacketName()));
    	act.startActivity(inet);
    }
    
    // 브라우져를 열고 해당 url로  이동한다.
    public static void OpenUrl(String sURL)
    {
		Activity act = UnityPlayer.currentActivity;
    	Intent inet =new Intent(Intent.ACTION_VIEW, Uri.parse(sURL));
    	act.startActivity(inet);
    }

    // 업데이트 대화상자를 열어 사용자가 업데이트를 하도록 유도한다.
    public static void showUpdateDialog(final String sMessage)
    {
    	final Activity act = UnityPlayer.currentActivity;
    	// The dialog is built and shown on the UI thread, so this can be called from any thread;
    	// tapping OK opens the store page, and no other button is set.
    	act.runOnUiThread(new Runnable() {
    	    public void run() {            	
    	    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(act);
    	    	 
    	    	// Setting Dialog Title
    	    	alertDialog.setTitle(GetPacketName());
    	 
    	    	// Setting Dialog Message
    	    	alertDialog.setMessage(sMessage);
    	 
    	    	// Setting Neutral "OK" Button
    	    	alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
    	            
    	        public void onClick(DialogInterface dialog,int which) {
    	        	OpenAppUrl();
    	        }
    	    	});
    	 
    	    	// Showing Alert Message
    	    	alertDialog.show();
    	    }
    	});
    }
    
    // 메시지를 토스트로 표시한다
    public static void showDialog(String sCaller, final String sMessage)
    {
		final Activity act = UnityPlayer.currentActivity;
    	// The toast is also created and shown on the UI thread.
    	act.runOnUiThread(new Runnable() {
    	    public void run() {            	
    	    	Toast.makeText(act, sMessage, Toast.LENGTH_SHORT).show();
    	    }
    	});
    }    
    
    public static String GetLanguage()
    {
        // Reads the JVM default locale, not a per-activity setting; GetLocale below returns only
        // its country code, not a full locale tag.
        String language = java.util.Locale.getDefault().getLanguage();    	
        return language;
    }
    
    public static String GetLocale()
    {
        String country = java.util.Locale.getDefault().getCountry();    	
        return country;    	
    }
    
    public static void showDialogBox(final String title, final String message,
				final String positive, final String negative, final String caller)
	{
		final Activity act = UnityPlayer.currentActivity;
		// One listener serves both buttons and the cancel path: only BUTTON_POSITIVE gives "ok",
		// anything else gives "cancel", and that string is sent to the jcbDialogResult method of
		// the Unity object named by caller.
		final DialogInterface.OnClickListener clickerListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				String result = "cancel";
				if( which == DialogInterface.BUTTON_POSITIVE)
				{
					result = "ok";
				}
				UnityPlayer.UnitySendMessage(caller, "jcbDialogResult", result);
			}
		};
		
		act.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Log.i( "DialogBox", "showDialogBox run");
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setTitle( title);
				builder.setMessage( message);
				builder.setPositiveButton( positive, clickerListener);
				builder.setNegativeButton( negative, clickerListener);
				builder.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface arg0)
					{
						// 취소는 버튼이 아닌 값으로 전달되어 "cancel" 결과가 된다
						clickerListener.onClick( arg0, -4);
					}
				} );
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}
    
    public static String GetRendererName()
    {
    	// glGetString reads from the GL context that is current on the calling thread, so it
    	// yields a renderer name only on a thread with such a context.
    	String rendererName = GLES20.glGetString(GLES20.GL_RENDERER);
    	return rendererName;
    }
    
    public static String GetSimOperator()
    {
		Activity act = UnityPlayer.currentActivity;
    	TelephonyManager tel = (TelephonyManager) act.getSystemService(
				Context.TELEPHONY_SERVICE);
    	// Only null becomes "unknown"; an empty operator string is returned as it is.
    	String networkOperator = tel.getNetworkOperator();
    	if ( networkOperator == null)
    	{
    		networkOperator = "unknown";
    	}

    	return networkOperator;
    }
}
