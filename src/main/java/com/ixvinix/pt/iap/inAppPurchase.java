/*
 * Runs an in-app purchase flow against one server host: an authorization call that returns a
 * payment page, a billing call, a transaction-status check, and a batch mapping call after a
 * successful payment page. Each public entry point resets the result fields, stores its inputs and
 * a numeric status, then callAAorBilling shows a spinner and schedules runAAorBilling on a Timer
 * thread. runAAorBilling builds the URL for the current status, fills the matching array through
 * IAPParam.connectAA and posts a Message whose what is that status; myhandle copies the array into
 * the public result fields. Results reach the caller through onReturnResult and the getters.
 */
package com.ixvinix.pt.iap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.twm.android.ssoutil.LoginData;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

public class inAppPurchase {
	static final String TAG2 = "inAppPurchase";
	/**
	 * Fractions of the screen given to the payment dialog; on a 1080x1920 screen initMDialog sizes
	 * it (int)(1080*0.95)=1026 by (int)(1920*0.80)=1536 pixels.
	 */
	static float fScaleX = 0.95f;
	static float fScaleY = 0.80f;

	/**
	 * Public results read through the getters; init resets r_code, r_desc and trans_id to "-1" and
	 * s_uid, s_status to "" before each request.
	 */
	public String iap_type;
	public String r_code;
	public String r_desc;
	public String trans_id;
	public String s_uid;
	public String s_status;

	private Dialog mDialog;
	private WebView myWebView;
	private Context ctIAP;

	/**
	 * One response array per request kind, indexed in the order of the JSON key array given to
	 * connectAA in runAAorBilling; being static, they are shared by all instances.
	 */
	private static String[] AAData = new String[4];
	private static String[] btData = new String[4];
	private static String[] billingData = new String[3];
	private static String[] checkData = new String[5];

	private String token_id = "";
	private String c_id = "";
	private String s_id = "";
	private String u_id = "";
	private String t_id = "";
	private String geturldata = "";
	private String ua = "";
	private String channelID = "";
	private String payType = "";
	/**
	 * Selects the request kind: 11 authorization, 22 batch mapping, 33 billing, 55 status check;
	 * it is also the Message.what that myhandle switches on.
	 */
	private int status = 0;
	private static TelephonyManager telm = null;
	/**
	 * Host used in every request URL, taken from the system property iap_url when set.
	 */
	private static String iap_url = System.getProperty("iap_url", "iap.billing.example");

	private ProgressDialog showSpinnerDialog = null;
	private Context ctx = null;
	private String showsize = "";

	public void getIAPInfo(Context ct, LoginData logindata,
			String contentId,final String cid,final String payStatus) {
		status = 11;
		iap_type = "aa";
		init();
		ctx = ct;
		c_id = contentId;
		channelID = cid;
		payType=payStatus;
		setCtIAP(ct);
		try {
			// Any exception while reading the token leaves it empty, which ends the flow below
			// without a request.
			token_id = logindata.getExtraInfo("w96j0 284ek 284");
		} catch (Exception e) {
			token_id = "";
		}
		s_id = logindata.getSubscrId();
		u_id = logindata.getUid();
		// The payStatus argument is overwritten here: a null or empty subscription id gives "1",
		// any other gives "0".
		if (s_id == null || s_id.equals("")) {
			payType = "1";
		} else {
			payType = "0";
		}

		// Without a token onReturnResult fires at once with the "-1" values set by init.
		if (token_id == null || token_id.equals("")) {
			onReturnResult();
		} else {
			callAAorBilling();
		}
	}

	public void getBillingInfo(Context ct, LoginData logindata, String trans_id) {
		status = 33;
		iap_type = "billing";
		init();
		t_id = trans_id;
		ctx = ct;
		u_id = logindata.getUid();
		setCtIAP(ct);
		// A null or empty transaction id skips the network call and reports the reset values.
		if (trans_id == null || trans_id.equals("")) {
			onReturnResult();
		} else {
			callAAorBilling();
		}
	}

	/**
	 * Needs no login data; the status check uses only the transaction id.
	 */
	public void getCheckInfo(Context ct, String trans_id) {
		status = 55;
		iap_type = "check";
		init();
		t_id = trans_id;
		ctx = ct;
		setCtIAP(ct);
		if (trans_id == null || trans_id.equals("")) {
			onReturnResult();
		} else {
			callAAorBilling();
		}
	}

	private void init() {
		r_code = "-1";
		r_desc = "-1";
		trans_id = "-1";
		s_uid = "";
		s_status = "";
	}

	/**
	 * Requires ctx and ctIAP to be set first; the cast below also requires ctIAP to be an
	 * Activity.
	 */
	private void callAAorBilling() {
		telm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		showSpinnerDialog = new ProgressDialog(ctx);
		showSpinnerDialog.setCancelable(false);
		showSpinnerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		showSpinnerDialog.setMessage("處理中，請稍候...");
		showSpinnerDialog.show();
		if (status == 11) {
			WebView wv = new WebView(getCtIAP());
			ua = wv.getSettings().getUserAgentString();

			DisplayMetrics dms = new DisplayMetrics();
			// 取得螢幕資訊
			((Activity) ctIAP).getWindowManager().getDefaultDisplay()
					.getMetrics(dms);
			// Screen size is sent as BrowserSize, e.g. "1080x1920", only for the authorization
			// request.
			showsize = dms.widthPixels + "x" + dms.heightPixels;

		}
		// A zero-delay Timer moves the network request off the calling thread; the task cancels
		// its own timer after one run.
		final Timer runtimer = new Timer();
		runtimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runAAorBilling();
				runtimer.cancel();
			}
		}, 0);

	}

	/**
	 * Created without a Looper argument, so it delivers on the thread that built this instance.
	 */
	Handler myhandle = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11:
				if (showSpinnerDialog != null) {
					showSpinnerDialog.dismiss();
				}
				r_code = AAData[0];
				// r_desc changes only when the server returned a non-empty description; if
				// URLDecoder throws, the raw text is kept.
				if (AAData[1].length() > 0) {
					try {
						r_desc = URLDecoder.decode(AAData[1]);
					} catch (Exception e) {
						r_desc = AAData[1];
					}
				}
				// r_code "0" means AAData[3] holds the payment page URL; the appended redirect
				// targets are the prefixes listed in keyword.
				if (AAData[0].equals("0")) {
					AAData[3] += "&redirectUrl=url://&redirectCancelUrl=cancel://&redirectErrUrl=errurl://";
					try {
						initMDialog(AAData[0]);
						mDialog.show();
						myWebView.loadUrl(AAData[3]);// 打開網頁
					} catch (Exception e) {
						onReturnResult();
					}
				} else {
					onReturnResult();
				}
				break;
			case 22:
				r_code = btData[0];
				if (btData[1].length() > 0) {
					try {
						r_desc = URLDecoder.decode(btData[1]);
					} catch (Exception e) {
						r_desc = btData[1];
					}
				}
				// Index 3 is trans_id, following the key order r_code, r_desc, batch_id, trans_id.
				trans_id = btData[3];
				if (showSpinnerDialog != null) {
					showSpinnerDialog.dismiss();
				}
				onReturnResult();
				break;
			case 33:
				r_code = billingData[0];
				if (billingData[1].length() > 0) {
					try {
						r_desc = URLDecoder.decode(billingData[1]);
					} catch (Exception e) {
						r_desc = billingData[1];
					}
				}
				trans_id = billingData[2];
				if (showSpinnerDialog != null) {
					showSpinnerDialog.dismiss();
				}
				onReturnResult();
				break;
			case 55:
				r_code = checkData[0];
				if (checkData[1].length() > 0) {
					try {
						r_desc = URLDecoder.decode(checkData[1]);
					} catch (Exception e) {
						r_desc = checkData[1];
					}
				}
				// Indices follow getJsonCheck: 2 trans_id, 3 uid, 4 status.
				trans_id = checkData[2];
				s_uid = checkData[3];
				s_status = checkData[4];
				if (showSpinnerDialog != null) {
					showSpinnerDialog.dismiss();
				}
				onReturnResult();
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void runAAorBilling() {
		try {
			Message m = new Message();
			IAPParam iapp = new IAPParam();
			if (status == 11) {
				String pkn = ctx.getPackageName();
				// Only the user agent is URL-encoded; the token, ids and device id from telm are
				// appended as they are.
				String aaURL = "https://" + iap_url
						+ "/WTXM/API/getIapUrl?ssoToken=" + token_id + "&c_id="
						+ c_id + "&pkName=" + pkn + "&imei="
						+ telm.getDeviceId() + "&payType=" + payType
						+ "&api_level=" + Build.VERSION.SDK + "&os_version="
						+ Build.VERSION.RELEASE + "&BrowserSize=" + showsize
						+ "&channelID=" + channelID + "&ua="
						+ java.net.URLEncoder.encode(ua);
				String[] getJsonGetPowerFast = { "r_code", "r_desc",
						"trans_id", "cms_url" };
				AAData = iapp.connectAA(getJsonGetPowerFast, aaURL);
			} else if (status == 22) {
				// Uses btxxData filled by shouldOverrideUrlLoading: index 3 batchId as batch_id
				// and index 2 cartId as trans_id.
				String btURL = "https://" + iap_url
						+ "/WTXM/api/iapBatchIdMapping?uid=" + u_id
						+ "&batch_id=" + btxxData[3] + "&trans_id="
						+ btxxData[2];
				String[] getJsonBT = { "r_code", "r_desc", "batch_id",
						"trans_id" };
				btData = iapp.connectAA(getJsonBT, btURL);
			} else if (status == 33) {
				String billingURL = "https://" + iap_url
						+ "/WTXM/api/iapBilling?uid=" + u_id + "&trans_id="
						+ t_id;
				String[] getJsonBilling = { "r_code", "r_desc", "trans_id" };
				billingData = iapp.connectAA(getJsonBilling, billingURL);
			} else if (status == 55) {
				String checkURL = "https://" + iap_url
						+ "/WTXM/api/getIapTransStatus?trans_id=" + t_id;
				String[] getJsonCheck = { "r_code", "r_desc", "trans_id",
						"uid", "status" };
				checkData = iapp.connectAA(getJsonCheck, checkURL);
			}
			// Message.what routes the response to the case in myhandle that reads the array just
			// filled.
			m.what = status;
			myhandle.sendMessage(m);
		} catch (Exception e) {
			if (showSpinnerDialog != null) {
				showSpinnerDialog.dismiss();
			}
			onReturnResult();
		}
	}

	/**
	 * Builds a dialog holding a ScrollView around a WebView sized by fScaleX and fScaleY; keyword
	 * "0" makes it non-cancelable so the page must finish through a redirect.
	 */
	private void initMDialog(String keyword) {
		DisplayMetrics dm = new DisplayMetrics();
		// 取得螢幕資訊
		((Activity) ctIAP).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		int vWidth = dm.widthPixels;
		int vHeight = dm.heightPixels;
		// 動態產生dialog的內容
		mDialog = new Dialog(getCtIAP());
		// 將版面物件加到對話視窗
		LinearLayout iapdialog = new LinearLayout(getCtIAP());
		iapdialog.setOrientation(LinearLayout.VERTICAL);
		iapdialog.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		ScrollView sv = new ScrollView(getCtIAP());
		sv.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		WebView wv = new WebView(getCtIAP());
		wv.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		sv.addView(wv);
		iapdialog.addView(sv);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(iapdialog);
		// This second call replaces the first content view, now with the explicit scaled width and
		// height.
		mDialog.setContentView(iapdialog, new LinearLayout.LayoutParams(
				(int) (vWidth * fScaleX), (int) (vHeight * fScaleY)));
		if (keyword.equals("0")) {
			mDialog.setCancelable(false);
		}
		myWebView = wv;
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		myWebView.setVerticalScrollBarEnabled(false);
		myWebView.setHorizontalScrollBarEnabled(false);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setBuiltInZoomControls(true);
		myWebView.setInitialScale(0);
		myWebView.setWebViewClient(new MyWebViewClient());
		myWebView.setWebChromeClient(new MyWebChromeClient());
		// High and unrecognized densities use FAR zoom, medium uses MEDIUM, low uses CLOSE.
		int mdesity = dm.densityDpi;
		if (mdesity == DisplayMetrics.DENSITY_HIGH) {
			webSettings.setDefaultZoom(ZoomDensity.FAR);
		} else if (mdesity == DisplayMetrics.DENSITY_MEDIUM) {
			webSettings.setDefaultZoom(ZoomDensity.MEDIUM);
		} else if (mdesity == DisplayMetrics.DENSITY_LOW) {
			webSettings.setDefaultZoom(ZoomDensity.CLOSE);
		} else {
			webSettings.setDefaultZoom(ZoomDensity.FAR);
		}
		// A second spinner for page loads, shown in onPageStarted and dismissed in onPageFinished.
		showSpinnerDialog = new ProgressDialog(getCtIAP());
		showSpinnerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		showSpinnerDialog.setMessage("處理中，請稍候...");
	}

	class MyWebViewClient extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			showSpinnerDialog.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			view.requestFocus();
			if (showSpinnerDialog != null) {
				showSpinnerDialog.dismiss();
			}

		}

		/**
		 * Checks the URL against each keyword prefix; on a match the dialog closes and
		 * getAndroidPara parses return-code, description, cartId and batchId into btxxData.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean FT = false;
			for (int i = 0; i < keyword.length; i++) {
				if (url.startsWith(keyword[i])) {
					FT = true;
					geturldata = url;
					mDialog.dismiss();
					IAPParam iapp = new IAPParam();
					btxxData = iapp.getAndroidPara(geturldata, btxx);
					r_code = btxxData[0];
					try {
						r_desc = URLDecoder.decode(btxxData[1]);
					} catch (Exception e) {
						r_desc = btxxData[1];
					}
					if (geturldata.startsWith(keyword[0])) {
						if ("00".equals(btxxData[0])) {
							if (showSpinnerDialog != null) {
								showSpinnerDialog.dismiss();
							}
							status = 22;
							callAAorBilling();
						} else {
							onReturnResult();
						}
					} else {
						onReturnResult();
					}
				}
			}
			// Non-matching URLs load in the same view and mailto links are dropped; returning true
			// keeps the WebView from handling any URL itself.
			if (!MailTo.isMailTo(url) && !FT) {
				view.loadUrl(url);
			}
			return true;
		}

	}

	class MyWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {

			// The alert is shown natively but confirmed at once, so the page script continues
			// without waiting for OK.
			new AlertDialog.Builder(view.getContext())
					.setMessage(message)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
			result.confirm();
			return true;
		};

	}

	/**
	 * Empty here; a subclass can override it to read the getters, and it may run on the Timer
	 * thread when runAAorBilling catches an exception.
	 */
	public void onReturnResult() {
	}

	private Context getCtIAP() {
		return this.ctIAP;
	}

	private void setCtIAP(Context ct) {
		this.ctIAP = ct;

	}

	public String getIAPType() {
		return iap_type;
	}

	public String getRCode() {
		return r_code;
	}

	public String getRDesc() {

		return r_desc;
	}

	public String getTransId() {
		return trans_id;
	}

	public String getUid() {
		return s_uid;
	}

	public String getStatus() {
		return s_status;
	}

	/**
	 * Keys read from the redirect URL; their order fixes the btxxData indices used in
	 * runAAorBilling and shouldOverrideUrlLoading.
	 */
	private String[] btxx = { "return-code", "description", "cartId", "batchId" };
	private String[] btxxData = new String[4];
	private String[] keyword = { "url://", "cancel://", "errurl://" };

}
