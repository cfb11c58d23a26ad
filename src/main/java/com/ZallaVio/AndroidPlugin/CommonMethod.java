/*
 * Static helpers for Unity that read the app's package name, version name and a coarse device
 * language tag from the current Unity activity, and open a web address or an app's store page
 * through VIEW intents.
 */
package com.ZallaVio.AndroidPlugin;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.URLUtil;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class CommonMethod {

	public static String getPackageName(){
		return UnityPlayer.currentActivity.getPackageName();
	}

	/**
	 * Asks the PackageManager for this package's own info; any failure prints the exception and
	 * returns "undefined" instead of throwing.
	 */
	public static String getVersionName(){
		String version = "undefined";
        String pkname = UnityPlayer.currentActivity.getPackageName();
        try {
            PackageInfo pi = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(pkname, 0);
            version = pi.versionName;
        } catch (Exception e) {
        	System.out.println(e);
        }
        return version;
	}

	public static String getDeviceLanguage() {
		String result="undefined";
		// Language and country, such as "zh_CN", without a script such as the Hant of zh-Hant-TW. A
		// bare "zh" equals Locale.CHINESE and so maps to zh_TW.
		Locale locale = Locale.getDefault();
		String current =  new Locale(locale.getLanguage(), locale.getCountry()).toString();
		// TRADITIONAL_CHINESE is zh_TW, and PRC and SIMPLIFIED_CHINESE are zh_CN, so each group
		// collapses to one tag; any other locale, such as en_GB or fr_FR, returns "undefined".
		if(current.equals(Locale.TAIWAN.toString()) || current.equals(Locale.TRADITIONAL_CHINESE.toString()) || current.equals(Locale.CHINESE.toString())){
			result="zh_TW";
		}
		else if(current.equals(Locale.CHINA.toString()) || current.equals(Locale.PRC.toString()) || current.equals(Locale.SIMPLIFIED_CHINESE.toString())){
			result="zh_CN";
		}
		else if(current.equals(Locale.US.toString())){
			result="en_US";
		}
		return result;
	}

	public static void openURL(String url){
		if(!URLUtil.isHttpUrl(url)) {
			if (!URLUtil.isHttpsUrl(url)) {
				url = "http://" + url;
			}
		}
		Intent intentInstent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		UnityPlayer.currentActivity.startActivity(intentInstent);
	}

	/**
	 * Tries the market: scheme first; if no activity handles it, it opens the web store page for
	 * the same id.
	 */
	public static void openMarket(String appName) {
		try {
			UnityPlayer.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
		} catch (android.content.ActivityNotFoundException anfe) {
			UnityPlayer.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
		}
	}

}
