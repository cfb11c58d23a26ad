/*
 * Connects Google Play in-app billing, through an IabHelper, to a Unity scene. The constructor
 * records the current Unity activity and starts setup. Later calls from the game start purchases,
 * inventory and product queries, and consumption. Each asynchronous result becomes a JSON-like
 * text sent with UnityPlayer.UnitySendMessage to the game object named at construction, with one
 * numeric code per operation: 1 setup, 2 purchase, 3 consume, 4 inventory, 5 products. The helper
 * is shared state: once dispose() clears it, purchase and queryInventory do nothing, while product
 * queries and consume only log. The static Instance lets the activity forward onActivityResult
 * through HandleActivityResult.
 */
package com.ZallaVio.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.util.Base64;
import com.android.util.IabException;
import com.android.util.IabHelper;
import com.android.util.IabResult;
import com.android.util.Inventory;
import com.android.util.Purchase;
import com.android.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

public class iabWrapper
{
	/**
	 * Taken from UnityPlayer.currentActivity; used to launch the purchase flow and to run
	 * consumption on the UI thread.
	 */
	private Activity			mActivity;
	/**
	 * Null until the constructor runs and again after dispose(); every public operation checks it
	 * before use.
	 */
	private IabHelper			mHelper;

	/**
	 * Name of the Unity game object that receives every UnitySendMessage call made here.
	 */
	private String				mEventHandler;
	/**
	 * Charset used to turn original JSON into bytes before Base64 encoding.
	 */
	static private Charset		mUtf8 = Charset.forName("UTF-8");
    public static iabWrapper	Instance = null;
    
    public iabWrapper(String base64EncodedPublicKey, String strEventHandler)
    {
    	// Set first so HandleActivityResult always forwards to the most recently built wrapper.
    	Instance = this;
    	mActivity = UnityPlayer.currentActivity;
    	mEventHandler = strEventHandler;
    	
    	if (mHelper != null)
    	{
    		dispose();
    	}
    	
        mHelper = new IabHelper(mActivity, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        
        Context cont = mActivity.getApplicationContext();
        
        // Setup starts only when some installed service answers the billing bind intent. Otherwise
        // the wrapper only logs, and Unity never gets a code 1 message.
        if(!cont.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty())
        {
            // 當該Service存在時的執行內容
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
            {
                public void onIabSetupFinished(IabResult result)
                {
                	if (!result.isSuccess())
                    {
                		UnityPlayer.UnitySendMessage(mEventHandler, "jcbOnIabSetupFinishedListener", "{\"code\":\"1\",\"ret\":\"false\",\"desc\":\"" + result.toString() + "\"}");
                		// After a failed setup the helper is released, so later calls see a null
                		// helper.
                		dispose();
                    }
                    else
                    {
                    	UnityPlayer.UnitySendMessage(mEventHandler, "jcbOnIabSetupFinishedListener", "{\"code\":\"1\",\"ret\":\"true\",\"desc\":\"" + result.toString() + "\"}");
                    }
                }
            });
        } else {
        	Log.d("IabWrapper", "checking google billing fail..");
        }
    }

    /**
     * Returns the helper's own verdict on the activity result. It returns false when no wrapper or
     * helper exists.
     */
    public static boolean HandleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if ( Instance == null || Instance.mHelper == null ) return false;

        if (!Instance.mHelper.handleActivityResult(requestCode, resultCode, data))
        {
            return false;
        }
        return true;
    }
    
    public void dispose() {
    	if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }
    
    public void purchase(String strSKU, String reqCode, String payloadString) {
    	// reqCode must be a decimal integer. A bad value throws NumberFormatException before the
    	// helper is even checked.
    	int intVal = Integer.parseInt(reqCode);

    	if (mHelper != null) {
    		mHelper.launchPurchaseFlow(mActivity, strSKU, intVal, mPurchaseFinishedListener, payloadString);
    	}
    }
    
    /**
     * Reports a purchase as a code 2 message. Fields taken from the Purchase are filled only when
     * one was returned, so a failure can still carry a product ID and encoded purchase.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        		
			String js;

			boolean ret=false;
			String result_json="";
			String result_sign="";
			String resutl_ProductID="";
			String sPurchaseJs="";
			int iResponseCode = result.getResponse();
			
			if (purchase!= null)
			{
				ret=true;
				// Double quotes become single quotes so the JSON can sit inside the quoted desc
				// value. consume() swaps them back.
				result_json= purchase.getOriginalJson().replace('"', '\'');
				result_sign=purchase.getSignature();
				resutl_ProductID= purchase.getSku();
				
				byte[] b1 = purchase.getOriginalJson().getBytes(mUtf8);
				// Base64 output has no quote characters, so the exact original JSON reaches Unity
				// without escaping.
				sPurchaseJs = Base64.encode(b1);
			}
			
        	if (result.isFailure())
        	{
            	// Failure message: sign and desc are empty. The final pair passes true and the
            	// others false, the same pattern as every JsUtil object here.
            	js = JsUtil.Js_Object(
            			JsUtil.Js_Pair("code", 2,false) +
            			JsUtil.Js_Pair("ret", false,false) + 
            			JsUtil.Js_Pair("sign", "",false) + 
            			JsUtil.Js_Pair("productID", resutl_ProductID, false) +
            			JsUtil.Js_Pair("purchaseJs", sPurchaseJs, false) +
            			JsUtil.Js_Pair("responseCode", iResponseCode, false) +
            			JsUtil.Js_Pair("desc", "", true) );

                UnityPlayer.UnitySendMessage(mEventHandler, "jcbOnIabPurchaseFinished", js);
        	}
            else
            {
            	Log.i("IabPurchaseFinished === ", purchase.getOriginalJson());
            	
            	// Success message: ret is true here whenever a purchase object was delivered.
            	js = JsUtil.Js_Object( 
            			JsUtil.Js_Pair("code", 2,false) +
            			JsUtil.Js_Pair("ret", ret,false) + 
            			JsUtil.Js_Pair("sign", result_sign,false) + 
            			JsUtil.Js_Pair("productID", resutl_ProductID, false) +
            			JsUtil.Js_Pair("purchaseJs", sPurchaseJs, false) +
            			JsUtil.Js_Pair("responseCode", iResponseCode, false) +
            			JsUtil.Js_Pair("desc", result_json, true) );

                UnityPlayer.UnitySendMessage(mEventHandler, "jcbOnIabPurchaseFinished", js);
            }
        }
    };
    
    /**
     * Callback through which _queryProducAsync hands its result back on the main thread.
     */
    public interface OnQueryProductDetail
    {
    	public void onqueryProductDetaiFinished(final IabResult result,
    				final Inventory inv);
    }
    
    /**
     * Reports the owned inventory as a code 4 message holding two arrays: one with SKU details,
     * one with purchases.
     */
    public void queryInventory() throws IabException {
    	if (mHelper != null)
    	{
	        mHelper.queryInventoryAsync(true, new IabHelper.QueryInventoryFinishedListener() {
	            public void onQueryInventoryFinished(IabResult result, Inventory inv) {

		        	boolean ret=false;
		        	String js;
		        	String result_json="";
		        	String jsInv = "";
		        	
		        	// After this failure message the code still falls through, so Unity also
		        	// receives the full code 4 message built below.
		        	if (result.isFailure()) {
		        		js = JsUtil.Js_Object( 
		        			JsUtil.Js_Pair("code", 4,false) +
	 	            		JsUtil.Js_Pair("ret", false,true) );
		 	            UnityPlayer.UnitySendMessage(mEventHandler, "jcbOnQueryInventoryFinished", js);
		        	}
		        	
		        	Log.w("====", "QueryInventory Resutl======");

		            if (inv != null) {
		            	String jsArray="";
		            	Boolean bFirst = true;
			            List<String> result_string = inv.getAllSkus();
			            for(String s:result_string){
			            	// bFirst is true only for the first element, then false for the rest
			            	// of the loop.
			            	jsArray += JsUtil.Js_Append(_SkuToJs(inv.getSkuDetails(s)),bFirst);
				    		bFirst=false;
			            }
	            		jsInv += JsUtil.Js_PairObj("sku", JsUtil.Js_Array(jsArray), false);
	            		
			            result_string = inv.getAllPurchase();
			            bFirst = true;
			            jsArray = "";
			            for(String s:result_string){
			            	Purchase pc = inv.getPurchase(s);
			            	
			            	jsArray += JsUtil.Js_Append(_PurchaseToJs(pc),bFirst);
				    		bFirst=false;
			            }
			            
	            		// Wraps the sku pair and the purchase array into one object. If inv is
	            		// null, jsInv stays empty.
	            		jsInv = JsUtil.Js_Object(jsInv + 
	            				JsUtil.Js_PairObj("purchase", JsUtil.Js_Array(jsArray), true)
	            			);
		            }
		        	
		        	js = JsUtil.Js_Object( 
		            		JsUtil.Js_Pair("code", 4,false) +
		            		JsUtil.Js_Pair("ret", ret,false) + 
		            		JsUtil.Js_PairObj("inventory", jsInv,false) + 
		            		JsUtil.Js_Pair("desc", result_json, true) );
		            UnityPlayer.UnitySendMessage(mEventHandler, "jcbOnQueryInventoryFinished", js);
	            }
	        });
    	}
    }
    
    void _queryProducAsync(final List<String> lstProductIDs, final OnQueryProductDetail listener)
    {
    	if (mHelper == null)
    	{
    		Log.e("iabWrapper", "need setup()");
    	} else {
	  		 // Created on the main looper so the listener runs on the main thread, not on the
	  		 // worker thread below.
	  		 final Handler handler = new Handler(Looper.getMainLooper());  
	         new Thread(new Runnable() 
	         {
				 @Override
				 public void run() 
				 {		 
					 // Should execute this method in another thread.
					 IabResult result = new IabResult(0, "query Product Detail.");
					 Inventory inv = new Inventory();
					 try {
						 mHelper.querySkuDetails("inapp", inv, lstProductIDs);
					 } catch (RemoteException e) {
						  e.printStackTrace();
					 } catch (JSONException e) {
					  	  e.printStackTrace();
					 }
					 
				     //this is user-specified callback function.
					 if (listener != null) {
						 handler.post(new Runnable() { @Override public void run() { 
								listener.onqueryProductDetaiFinished(result, inv);
									}
						});
					 }
				 }
	         }).start();
    	}
    }
    
    /**
     * Splits comma-separated IDs into batches of at most five, skipping an ID already in the
     * current batch. For example, "a,b,a,c,d,e,f" gives [a,b,c,d,e] and then [f]. Duplicates
     * across batches are not skipped.
     */
    public void queryProducts(String paramIDs) throws IabException {
    	String arIDs[] = paramIDs.split(",");
    	List<String> lstIDs = new LinkedList<String>();
    	for(String s : arIDs)
    	{
    		if (!lstIDs.contains(s)) lstIDs.add(s);
    		if (lstIDs.size() >= 5)
    		{
    			_queryProductProcess(lstIDs);
    			lstIDs = new LinkedList<String>();
    		}
    	}
    	
    	// Sends the leftover partial batch. An input of exactly five IDs leaves nothing here.
    	if (lstIDs.size() != 0) _queryProductProcess(lstIDs);
    }

    /**
     * Each batch produces its own code 5 message, so Unity may receive several per queryProducts
     * call.
     */
    void _queryProductProcess(List<String> lstIDs)
    {
    	_queryProducAsync( lstIDs, new OnQueryProductDetail() {
            public void onqueryProductDetaiFinished(IabResult result, Inventory inv) 
        	{
	        	boolean ret=false;
	        	String js;
	        	String result_json="";
	        	String jsInv = "";
	        	
	        	if (result.isFailure()) {
	        		js = JsUtil.Js_Object( 
	        			JsUtil.Js_Pair("code", 5,false) +
 	            		JsUtil.Js_Pair("ret", false,true) );
	 	            UnityPlayer.UnitySendMessage(mEventHandler, "jcbOnQueryProductFinished", js);
	        	}
	        	
	        	Log.w("====", "QueryProducts Result======");
	            if (inv != null) {
	            	String jsArray="";
	            	Boolean bFirst = true;
	            	
		            List<String> result_string = inv.getAllSkus();
		            for(String s:result_string){
		            	jsArray += JsUtil.Js_Append(_SkuToJs(inv.getSkuDetails(s)),bFirst);
			    		bFirst=false;
		            }
		            
            		// Only a sku array is included here; no purchases.
            		jsInv = JsUtil.Js_Object(jsInv + 
            				JsUtil.Js_PairObj("sku", JsUtil.Js_Array(jsArray), true)
            			);
	            }
	        	
	        	js = JsUtil.Js_Object( 
	            		JsUtil.Js_Pair("code", 5,false) +
	            		JsUtil.Js_Pair("ret", ret,false) + 
	            		JsUtil.Js_PairObj("inventory", jsInv,false) + 
	            		JsUtil.Js_Pair("desc", result_json, true) );
	            UnityPlayer.UnitySendMessage(mEventHandler, "jcbOnQueryProductFinished", js);
			}
        });
    }
    
    
    /**
     * Reports consumption as a code 3 message. On success it sends the single-quoted purchase JSON
     * and its signature; on failure both are empty.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result){
            
            if (result.isSuccess()) {
                Log.d("iabWrapper", "Consumption successful. Provisioning");

                UnityPlayer.UnitySendMessage(mEventHandler, "jcbOnConsumeFinishedListener", "{\"code\":\"3\",\"ret\":\"true\",\"desc\":\"" + purchase.getOriginalJson().replace('"', '\'') + "\",\"sign\":\"" + purchase.getSignature() + "\"}");
            }
            else {
                UnityPlayer.UnitySendMessage(mEventHandler, "jcbOnConsumeFinishedListener", "{\"code\":\"3\",\"ret\":\"false\",\"desc\":\"\",\"sign\":\"\"}");
            }
        }
    };
    
    /**
     * itemType, jsonPurchaseInfo and signature are expected as sent earlier in desc and sign, with
     * single quotes standing for double quotes.
     */
    public void consume(String itemType, String jsonPurchaseInfo, String signature) {
    	// replace ' into "
    	String transedJSON = jsonPurchaseInfo.replace('\'', '"');
    	if (mHelper == null)
    	{
    		 Log.e("iabWrapper", "need setup()");
    	} else {
    		Purchase pp=null;
    		try{
    			// If building the Purchase throws, pp stays null and nothing is consumed, so no
    			// code 3 message is sent.
    			pp = new Purchase(itemType, transedJSON, signature);
    		}catch(Exception e){}
    		
    		final Purchase currpp = pp;
    		if (currpp != null)
    		{
    			// consumeAsync is started on the UI thread of the stored activity.
    			mActivity.runOnUiThread(new Runnable()
	    		{   
	    			public void run() {
	    				mHelper.consumeAsync(currpp, mConsumeFinishedListener);
	    			}
	    		});
    		}
    	}
    }
    /**
     * Produces an object with one JsData field holding the Base64 of the SKU's original JSON.
     */
    static String _SkuToJs(SkuDetails sku)
	{
		String json = JsUtil.Js_Pair("JsData", Base64.encode(sku.getOriginalJson().getBytes(mUtf8)) , true);
		return JsUtil.Js_Object(json);
	}
    
    /**
     * Produces an object with the item type, the Base64 of the original purchase JSON, and the
     * signature.
     */
    static String _PurchaseToJs(Purchase pc)
    {
    	return JsUtil.Js_Object( 
        		JsUtil.Js_Pair("ItemType", pc.getItemType(),false) + 
        		JsUtil.Js_Pair("JsData", Base64.encode(pc.getOriginalJson().getBytes(mUtf8)), false) +
        		JsUtil.Js_Pair("sign", pc.getSignature(),true) );
    }
    
}
