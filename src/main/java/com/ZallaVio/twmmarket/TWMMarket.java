/*
 * Connects a Unity game to a sign-in service and an in-app purchase flow, and sends every outcome
 * back to the Unity object named by unityCaller as a JSON string. callAA, callBilling and
 * callCheck each build a fresh inAPP and start its request on the UI thread. Each request reports
 * through inAPP.onReturnResult, which formats the result and chooses the next step. callAA first
 * signs in through TWMAuth when hasLogin is false and holds the item until twmListener resumes it.
 * The LoginData kept in ld is then handed to later AA and billing requests.
 */
package com.ZallaVio.twmmarket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ixvinix.pt.iap.inAppPurchase;
import com.twm.android.ssoutil.LoginData;
import com.twm.android.ssoutil.TWMAuth;
import com.twm.android.ssoutil.TWMAuthListener;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class TWMMarket 
{
	/**
	 * Set by every completed login, whatever its code, and passed unchanged to the AA and billing
	 * requests, so it stays null until a login callback has run.
	 */
	private LoginData ld = null;
	private inAPP inapp = null;
	private String rcode = "";
	private String desc = "";
	private String tid = "";
	private String uid = "";
	private String status = "";
	private String iaptype = "";
	private String networktype = "";
	private String type = "0";
	/**
	 * Content ID that callAA set aside while a login runs; onComplete replays it once login
	 * succeeds.
	 */
	private String 	pending_purchaseItem = ""; 
	/**
	 * Content ID of the purchase in progress, echoed as productID in every result and cleared when
	 * a billing result arrives.
	 */
	private	String processing_Item = "";
	/**
	 * When true, a successful AA result with a real transaction ID goes straight on to billing.
	 */
	private boolean autoBilling = true;
	private boolean hasLogin = false;
	private	String unityCaller;
	Activity mActivity = null;
	private TelephonyManager telMgr;
	private TWMAuth twmsso;
	/**
	 * When true, the screen is held in portrait while an AA request runs and returned to sensor
	 * rotation after any result.
	 */
	boolean mbAutoRotate = false;

	
	private boolean flag;
	public TWMMarket(String sUnityCaller, Activity act)
	{
		Log.d("SSO", "Creating");
		mActivity = act;
		telMgr = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		unityCaller = sUnityCaller;
	}
	
	
	/**
	 * Only the flag is kept; callAA reads it to decide whether to sign in first.
	 */
	private void setLoginStatus(boolean isLogin,String type){
		hasLogin=isLogin;
	}
	
	/**
	 * chkNetwork must run before getLoginData so that networktype holds the current code; the
	 * outcome arrives in a new twmListener.
	 */
	void _doLogin(){
		final Activity mainAct = mActivity;
		mainAct.runOnUiThread(new Runnable() 
		{
			public void run() {
			twmsso = new TWMAuth(86400);
			chkNetwork();
			twmsso.getLoginData(mainAct,  new twmListener(),networktype);
			}
		});
	}
	/**
	 * Without a login, the item is parked and sign-in started, and the success callback calls back
	 * in here. With a login, the request runs on the UI thread and its result arrives as an "aa"
	 * result.
	 */
	public void callAA(final String contentID){
		if(!hasLogin){
			pending_purchaseItem = contentID;
			_doLogin();
		}else{
			pending_purchaseItem = "";
			processing_Item = contentID;
			final Activity mainAct = mActivity;
			if(mbAutoRotate)
				mainAct.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
			mainAct.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					inapp = new inAPP();
					try 
					{
						inapp.getIAPInfo(mainAct,ld, contentID, "0", "");
					} 
					catch (Exception e) 
					{
						_inappExeption(inapp,"aa",e);
					}
				}
			});
		}
	}

	/**
	 * The inAPP is created on the calling thread, then the request runs on the UI thread with the
	 * stored LoginData. Its outcome arrives as a "billing" result.
	 */
	public void callBilling(final String trans_id)
	{

		inapp = new inAPP();
		final Activity mainAct = mActivity;
		
		mainAct.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try 
				{
					inapp.getBillingInfo(mainAct, ld, trans_id);
				} 
				catch (Exception e) 
				{
					_inappExeption(inapp,"billing",e);
				}
			}
		});
	}
	
	/**
	 * Turns a thrown request error into an ordinary result with code "-1" and the given step, so
	 * Unity still gets the matching callback.
	 */
	static void _inappExeption(inAPP inapp, String step, Exception e)
	{
		Log.d("sso",e.toString());
		inapp.iap_type = step;
		inapp.r_code ="-1";
		inapp.r_desc ="System error";
		inapp.onReturnResult();		
	}
	
	/**
	 * Needs no login data; the "check" result it produces overwrites uid and status.
	 */
	public void callCheck(final String trans_id)
	{
		inapp = new inAPP();
		final Activity mainAct = mActivity;
		mainAct.runOnUiThread(new Runnable(){
			@Override
			public void run() {
			inapp.getCheckInfo(mainAct, trans_id);
			}
		});
	}
	
	/**
	 * Sets "3" when there is no active network and "1" for any non-mobile network. A mobile
	 * network gives "0" only for the three listed SIM operator codes and "1" otherwise, so Wi-Fi
	 * gives "1".
	 */
	private void chkNetwork() {
		this.networktype = "3";

		// 判断运营商
		ConnectivityManager mgrConnectivity = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = mgrConnectivity.getActiveNetworkInfo();
		if (activeNetwork != null) {

			if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
				if (telMgr.getSimOperator().equals("46697") || telMgr.getSimOperator().equals("46699")|| telMgr.getSimOperator().equals("46693"))
					this.networktype = "0";
				else
					this.networktype = "1";
			else
				this.networktype = "1";
		}
	}
	
	/**
	 * Shows an untitled message whose OK button only closes it; a failed AA result uses it to show
	 * the server's description.
	 */
	public void	showDialog( final String sMessage )
	{
		final Activity act = mActivity;
		act.runOnUiThread( new Runnable() 
		{
			@Override
			public void run() 
			{
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(act);
				alertDialog.setTitle(""); 
				alertDialog.setMessage(sMessage); 
				alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialog.show();
			}
		});
	}
	/**
	 * Every callback clears flag and updates hasLogin; onComplete and onError also send a code and
	 * uid to jcbLoginResult.
	 */
	class twmListener implements TWMAuthListener{

		@Override
		public void onComplete(LoginData logindata) {

			ld = logindata;
			final String loginCode = logindata.getRetCode();
			final String js = String.format("{\"code\":\"%s\",\"uid\":\"%s\" }", loginCode,logindata.getUid());
			flag=false;
			// Only code "0" counts as signed in, and only then is a parked purchase replayed
			// through callAA, which now takes its logged-in branch.
			if(logindata.getRetCode().equals("0")){
				uid = logindata.getUid();
				setLoginStatus(true, "sso");

				UnityPlayer.UnitySendMessage(unityCaller, "jcbLoginResult", js);
				if (pending_purchaseItem != "")
					callAA(pending_purchaseItem);
			}else{

				setLoginStatus(false,"sso");
				UnityPlayer.UnitySendMessage(unityCaller, "jcbLoginResult", js);
			}

		}

		@Override
		public void onError(int error_type, String error_description, Throwable t) {
			Log.d("SSO", "sso error======");
			flag=false;
			// A failed sign-in is reported as a login result with code "-1".
			setLoginStatus(false, "sso");
			UnityPlayer.UnitySendMessage(unityCaller, "jcbLoginResult", "{\"code\":\"-1\",\"uid\":\"\" }");
		}

		@Override
		public void onLogout(int ret_code) {

			Log.d("SSO", "sso logouted======");
			setLoginStatus(false, "sso");
			flag=false;
		}
	}

	public class inAPP extends inAppPurchase
	{

		@Override
		public void onReturnResult() 
		{

			iaptype = getIAPType();
			rcode = getRCode();
			desc =getRDesc();
			tid = getTransId();		

			// Only the description goes through JSONObject.quote, so quotes in it stay valid JSON.
			// A check result reports its own uid, and every other result reports the signed-in
			// uid.
			String js = String.format("{\"iaptype\":\"%s\",\"code\":\"%s\",\"desc\":%s,\"transid\":\"%s\",\"status\":\"%s\",\"productID\":\"%s\",\"uid\":\"%s\" }",
											getIAPType(),
											getRCode(),
											JSONObject.quote(getRDesc()),
											getTransId(),
											getStatus(),
											processing_Item,
											iaptype.equals("check") ? getUid() : uid );
			Log.d("sso",js);
			if(iaptype.equals("aa"))
			{
				UnityPlayer.UnitySendMessage(unityCaller, "jcbAAResult", js);// callback
				// Example: code "0" with transaction ID "123" and autoBilling on calls
				// callBilling("123"). A transaction ID of "-1" skips billing.
				if("0".equals(rcode)&&!tid.equals("-1")&&autoBilling){
					callBilling(tid);
				}else if("85".equals(getRCode())||"86".equals(getRCode())||(desc!=null&&desc.indexOf("SSOTOKEN")>=0)){
					hasLogin = false;
						callAA(processing_Item);
				}else{
					showDialog(getRDesc());
				}

			}else if(iaptype.equals("billing"))
			{
				UnityPlayer.UnitySendMessage(unityCaller, "jcbBillingStatus", js);
				processing_Item="";
			}else if(iaptype.equals("check"))
			{
				uid = getUid();
				status = getStatus();
				UnityPlayer.UnitySendMessage(unityCaller, "jcbCheckStatus", js);
			}
			// Runs for every step, undoing the portrait lock set in callAA.
			if(mbAutoRotate)
				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}
}
