/*
 * Bridges a Unity game and the Hami store SDK on Android. Unity-side code constructs it with the
 * name of a receiving game object, then calls its methods to query products, buy, log in or
 * restore purchases. Each result comes back asynchronously, either through one of the callback
 * inner classes or through the host activity passing onActivityResult to HandleActivityResult.
 * Each result is then turned into a JSON string sent to that object's msgReceiver method, with a
 * "tag" naming the operation and a "ret" of "true" or "false". The constructor must run first,
 * because it captures the current Unity activity, creates the store service and sets the static
 * instance that activity results go through.
 */
package com.ZallaVio.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import net.emome.hamiapps.sdk.SDKService;
import net.emome.hamiapps.sdk.StoreService;
import net.emome.hamiapps.sdk.UserService;
import net.emome.hamiapps.sdk.exception.AMNeedUpdateException;
import net.emome.hamiapps.sdk.exception.AMNotFoundException;
import net.emome.hamiapps.sdk.store.Product;
import net.emome.hamiapps.sdk.store.ProductRequest;
import net.emome.hamiapps.sdk.store.ProductRequestCallback;
import net.emome.hamiapps.sdk.store.RestoreRequest;
import net.emome.hamiapps.sdk.store.RestoreRequestCallback;
import net.emome.hamiapps.sdk.store.Transaction;
import net.emome.hamiapps.sdk.store.TransactionStateRequest;
import net.emome.hamiapps.sdk.store.TransactionStateRequestCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class hamiMarketMediator {
    private static final String TAG = "hami";
    private Activity mActivity = null;
    /**
     * Name of the Unity game object that receives every UnitySendMessage call made here; it stays
     * empty until the constructor sets it.
     */
    private String UnityHandler = "";
    /**
     * Request codes given to startActivityForResult so that _handleActivityResult can tell login
     * results from purchase results; any other request code falls through and returns false.
     */
    static final int REQUEST_CODE_LOGIN = 23001;
    static final int REQUEST_CODE_PURCHASE = 23002;
    /**
     * Holds the JSON records from the latest product query or restore; both callback classes write
     * to it and nothing in this class reads it.
     */
    private ArrayList<JSONObject> mListInfos = new ArrayList<JSONObject>();
    private StoreService mStoreService;
    /**
     * The most recently constructed instance; creating a second mediator redirects all later
     * activity results to the newer one.
     */
    static hamiMarketMediator s_Inst = null;

    /**
     * UnityPlayer.currentActivity is read once here, so the mediator stays bound to that activity
     * for its whole life.
     */
    public hamiMarketMediator(String UnityCaller){
    	mActivity = UnityPlayer.currentActivity;
    	UnityHandler = UnityCaller;
    	s_Inst = this;
        mStoreService = new StoreService(mActivity);      
    }
    
    /**
     * Expects a comma-separated string of IDs, e.g. "gem10,gem50" yields two identifiers; parts
     * are not trimmed, so "a, b" sends " b" with its leading space.
     */
    public void queryProducts(String sProductID)
    {
        //Query the products specified with the given product IDs.
    	String[] lstProductID = sProductID.split(",");
        // The nonce comes back to the callback, where it is only logged.
        String nonce = "queryProduct";
        String[] productIdentifiers = lstProductID;
        Log.d(TAG, "query Products");
        ProductRequest productRequest = new ProductRequest(nonce, productIdentifiers);
        if (mStoreService != null) {
            //Send the product request with a callback.
        	mStoreService.sendProductRequest(productRequest, new MyProductRequestCallback());
        }        	
    }
    
    /**
     * Buys a quantity of 1; if the SDK throws, the intent stays null and no activity starts, so
     * Unity gets no purchase message for this call.
     */
    public void purchaseItem(String productID)
    {
        Intent intent = null;
        try {
            intent = StoreService.getPurchaseIntent(mActivity, productID, 1);
        } catch (AMNotFoundException e) {
            e.printStackTrace();
            showHamiInMarket(false);
        } catch (AMNeedUpdateException e) {
            e.printStackTrace();
            showHamiInMarket(true);
        }
        if (intent != null) {
            mActivity.startActivityForResult(intent, REQUEST_CODE_PURCHASE);
        }
    }
    
    /**
     * The login outcome is only logged in _handleActivityResult; nothing is sent to Unity for it.
     */
    public void Login()
    {
    	try {
    	    Intent intent = UserService.getLoginIntent(mActivity);
    	    mActivity.startActivityForResult(intent, REQUEST_CODE_LOGIN); 
    	} catch (AMNotFoundException e) {
    	   e.printStackTrace();
    	   showHamiInMarket(false);
    	} catch (AMNeedUpdateException e) {
    	    e.printStackTrace();
    	    showHamiInMarket(true);
    	}
    }
    
    /**
     * Meant to be called from the host activity's onActivityResult; a false return means no
     * mediator exists or the code is not ours, so the host can handle it itself.
     */
    public static boolean HandleActivityResult(int requestCode, int resultCode, Intent data){
    	if(s_Inst!=null)
    		return s_Inst._handleActivityResult( requestCode,  resultCode,  data);
    	else
    		return false;
    }
    
    public boolean _handleActivityResult(int requestCode, int resultCode, Intent data){
    	boolean bIsHandled=false;
    	Bundle extra = null;
    	// With null data, extra stays null, so a purchase result takes the failure branch below.
    	if (data != null) {
    	    extra = data.getExtras();
    	}
   	
    	Log.d(TAG, "onActivityResult(), requestCode=" + requestCode);
 
    	if (requestCode == REQUEST_CODE_LOGIN) {
    	    if (resultCode == Activity.RESULT_OK) {
    	        Log.d(TAG, "RESULT_OK");
    	    } else if (resultCode == Activity.RESULT_CANCELED) {
    	        Log.d(TAG, "RESULT_CANCELED");
    	    }
    	    bIsHandled = true;
    	} else if (requestCode == REQUEST_CODE_PURCHASE) {
    	    Transaction transaction = null;
    	    if(extra != null) {
    	        transaction = StoreService.getTransactionInfo(mActivity, extra);
    	    }
    	    if (transaction != null && extra != null) {        
    	        String sRslt = "true";
    	        // Any result code other than RESULT_CANCELED, RESULT_OK included, keeps ret as
    	        // "true".
    	        if (resultCode == Activity.RESULT_OK) {
    	            Log.d(TAG, "RESULT_OK");
    	        } else if (resultCode == Activity.RESULT_CANCELED) {
    	            Log.d(TAG, "RESULT_CANCELED");
    	            sRslt = "false";
    	        }
    	        String msg = "交易明細 : \n";
    	        Log.d(TAG, "identifier=" + transaction.getIdentifier());
    	        Log.d(TAG, "productIdentifier=" + transaction.getProductIdentifier());
    	        Log.d(TAG, "quantity=" + transaction.getQuantity());
    	        Log.d(TAG, "date=" + transaction.getDate());
    	        Log.d(TAG, "refundDueDate=" + transaction.getRefundDueDate());

    	        msg += transaction.getIdentifier() + "\n";
    	        msg += transaction.getProductIdentifier() + "\n";
    	        msg += transaction.getQuantity() + "\n";
    	        msg += transaction.getReceipt() + "\n";
    	        msg += transaction.getDate() + "\n";
    	        msg += transaction.getRefundDueDate();
    	        
                JSONObject jsrslt = new JSONObject();
        		try{
        			jsrslt.put("ret", sRslt);
        			jsrslt.put("tag", "purchase");
        			jsrslt.put("tid", transaction.getIdentifier());
        			jsrslt.put("productID", transaction.getProductIdentifier());
        			jsrslt.put("quantity", transaction.getQuantity());
        			jsrslt.put("receipt", transaction.getReceipt());
        			jsrslt.put("date", transaction.getDate());
        			jsrslt.put("refundDueDate", transaction.getRefundDueDate());

    	            // The transaction is checked with the store as a separate step; its outcome
    	            // reaches Unity later as a "transtat" message. If a put above throws
    	            // JSONException, this request is skipped.
    	            TransactionStateRequest req = new TransactionStateRequest("queryTransaction", transaction.getIdentifier(), transaction.getReceipt());
    	            mStoreService.sendTransactionStateRequest(req, new MyTransactionStateRequestCallback());      		
    	        }
    	        catch(JSONException e){Log.d(TAG, e.toString());}
    			// Sent even when building the JSON failed part-way, so Unity may get a message
    			// missing some fields.
    			UnityPlayer.UnitySendMessage(UnityHandler, "msgReceiver", jsrslt.toString());
    	    }
    	    else
    	    {
                // Without transaction details, Unity gets only ret "false" and the purchase tag.
                JSONObject jsrslt = new JSONObject();
        		try{
        			jsrslt.put("ret", "false");
        			jsrslt.put("tag", "purchase");
        		}
        		catch(JSONException e){Log.d(TAG, e.toString());}
    			UnityPlayer.UnitySendMessage(UnityHandler, "msgReceiver", jsrslt.toString());
    	    }
    	    bIsHandled = true;
    	}
    	
    	return bIsHandled;
    }
    
    /**
     * true opens the SDK's update screen; false opens the store app's download URL in a browser.
     * Neither waits for a result.
     */
    public void showHamiInMarket(boolean update)
    {
        Intent intent = null;
        if (update) {
            intent = SDKService.getUpdateAMIntent(mActivity);
            mActivity.startActivity(intent);
        } else {
            String url = SDKService.getAMDownloadURL(mActivity);
            Uri uri = Uri.parse(url);
            intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            mActivity.startActivity(intent);
        }       	
    }
    
    /**
     * Uses a fixed nonce; the restored transactions arrive in MyRestoreRequestCallback.
     */
    public void restoreRequest()
    {
        String nonce = "hami";
        RestoreRequest restoreRequest = new RestoreRequest(nonce);
        if (mStoreService != null) {
            mStoreService.sendRestoreRequest(restoreRequest, new MyRestoreRequestCallback());
        }
    }
    
    public class MyProductRequestCallback implements ProductRequestCallback
    {
    	/**
    	 * Sends a "productlist" message with id, title and price for each product. When products
    	 * is null, it still reports ret "true" with an empty data array. Invalid identifiers are
    	 * only logged.
    	 */
    	public void onResult(String nonce, Product[] products, String[] invalidIdentifiers, boolean more) {
            Log.d(TAG, "onResult(), nonce=" + nonce);
            
            JSONArray jsarray = new JSONArray();
            if (products != null) {
                // When more is false, the shared list is replaced before this batch is added; when
                // it is true, the batch is appended to what is there.
                if (!more) {
                    mListInfos = new ArrayList<JSONObject>();
                }
                for (int i = 0; i < products.length; i++) {
                    String id = products[i].getIdentifier();                    
                    String title = products[i].getTitle();
                    float price = products[i].getPrice();
                    JSONObject info;
                    // A product whose fields fail to serialize is left out of both the array and
                    // the list, and the loop goes on.
                    try{
                    	info = new JSONObject();	
                    	info.put("id", id);
                    	info.put("title", title);
                    	info.put("price", price);
                    	jsarray.put(info);
                    	mListInfos.add(info);                        	
                    }
                    catch(JSONException e){Log.d(TAG, e.toString());}

                }
            }
            
            JSONObject jsrslt = new JSONObject();
            try{
            	jsrslt.put("ret", "true");
            	jsrslt.put("tag", "productlist");
            	jsrslt.put("data", jsarray);
            }
            catch(JSONException e){Log.d(TAG, e.toString());}
			UnityPlayer.UnitySendMessage(UnityHandler, "msgReceiver", jsrslt.toString());
            
            if (invalidIdentifiers != null) {
                for(int i = 0; i < invalidIdentifiers.length; i++) {
                    Log.d(TAG, "invalidIdentifer[" + i + "]=" + invalidIdentifiers[i]);
                }
            }
        }
    	

    	/**
    	 * After possibly opening the store app page, Unity always gets a failed "productlist"
    	 * message.
    	 */
    	public void onError(String nonce, int error)
    	{
            Log.d(TAG, "onError(), nonce=" + nonce + ", code=" + error);
            // 2: market app not found, 3: market app needs an update
            if (error == 2) {
                showHamiInMarket(false);
            } else if (error == 3) {
                showHamiInMarket(true);
            }
            
            JSONObject jsrslt = new JSONObject();
            try{
            	jsrslt.put("ret", "false");
            	jsrslt.put("tag", "productlist");
            }
            catch(JSONException e){Log.d(TAG, e.toString());}
			UnityPlayer.UnitySendMessage(UnityHandler, "msgReceiver", jsrslt.toString());
    	}
    }
    
    public class MyTransactionStateRequestCallback implements TransactionStateRequestCallback {
        @Override
        public void onResult(String nonce, int state) {
            Log.d(TAG, "onResult(), nonce=" + nonce + ", state=" + state);
            
            String msg = null;
            // A state outside 0 to 3 leaves msg null, and org.json's put with a null value removes
            // the key, so that message has no "msg" field.
            switch (state) {
                case 0:
                    msg = "STATE_UNKNOWN: 未知的狀態";
                    break;
                case 1:
                    msg = "STATE_VALID: 有效的狀態";
                    break;
                case 2:
                    msg = "STATE_INVALID: 無效的狀態";
                    break;
                case 3:
                    msg = "STATE_REFUNDED: 已被refunded，屬於無效狀態的集合";
                    break;
            }
            
            JSONObject jsrslt = new JSONObject();
            try{
            	jsrslt.put("tag", "transtat");
            	jsrslt.put("state", state);
            	jsrslt.put("msg", msg);
            	// ret is "true" for every state here, invalid and refunded included; Unity must
            	// check "state" to know whether the purchase stands.
            	jsrslt.put("ret", "true");
            }
            catch(JSONException e){Log.d(TAG, e.toString());}
			UnityPlayer.UnitySendMessage(UnityHandler, "msgReceiver", jsrslt.toString());
        }

        @Override
        public void onError(String nonce, int error) {
            Log.d(TAG, "onError(), nonce=" + nonce + ", code=" + error);
            
            // 2: market app not found, 3: market app needs an update
            if (error == 2) {
                showHamiInMarket(false);
            } else if (error == 3) {
                showHamiInMarket(true);
            }
            
            // The error code is passed to Unity under "code" so it can tell failure kinds apart.
            JSONObject jsrslt = new JSONObject();
            try{
            	jsrslt.put("tag", "transtat");
            	jsrslt.put("code", error);
            	jsrslt.put("ret", "false");
            }
            catch(JSONException e){Log.d(TAG, e.toString());}
			UnityPlayer.UnitySendMessage(UnityHandler, "msgReceiver", jsrslt.toString());
        }
    }
    
    public class MyRestoreRequestCallback implements RestoreRequestCallback {
        @Override
        public void onError(String nonce, int error) {
            Log.d(TAG, "onError(), nonce=" + nonce + ", code=" + error);
            
            // 2: market app not found, 3: market app needs an update
            if (error == 2 || error == 3) {
            	// The comparison picks the screen: 3 opens the update screen and 2 opens the
            	// download page.
            	showHamiInMarket(error == 3);
            }
            
            JSONObject jsrslt = new JSONObject();
            try{
            	jsrslt.put("ret", "false");
            	jsrslt.put("tag", "restore");
            }
            catch(JSONException e){Log.d(TAG, e.toString());}
			UnityPlayer.UnitySendMessage(UnityHandler, "msgReceiver", jsrslt.toString());
        }
       
        @Override
        public void onResult(String nonce, Transaction[] transactions, boolean more) {
            Log.d(TAG, "onResult(), nonce=" + nonce);
            JSONArray jsTranList = new JSONArray();
            // When transactions is null, nothing is sent to Unity at all, unlike the product
            // callback, which still reports an empty list.
            if (transactions != null) {
                // Same batching rule as the product callback, so restored records replace any
                // product records held in mListInfos.
                if (!more) {
                    mListInfos = new ArrayList<JSONObject>();
                }
                
                for (int i = 0; i < transactions.length; i++) {
                    String productIdentifier = transactions[i].getProductIdentifier();
                    int quantity = transactions[i].getQuantity();
                    String refundDueDate = transactions[i].getRefundDueDate();

                    JSONObject info= new JSONObject();
                    try{
                    	info.put("quantity", quantity);
                    	info.put("productID", productIdentifier);
                    	info.put("refundDueDate", refundDueDate);
                    }
                    catch(JSONException e){Log.d(TAG, e.toString());}
                    // The record is added even if one of the puts failed, so Unity can receive
                    // entries with missing fields.
                    jsTranList.put(info);
                    mListInfos.add(info);
                }
                
                JSONObject jsrslt = new JSONObject();
                try{
                	jsrslt.put("ret", "true");
                	jsrslt.put("tag", "restore");
                	jsrslt.put("data", jsTranList);
                }
                catch(JSONException e){Log.d(TAG, e.toString());}
    			// With more set, each batch is sent as its own "restore" message, so Unity must
    			// merge the batches.
    			UnityPlayer.UnitySendMessage(UnityHandler, "msgReceiver", jsrslt.toString());
            }
        }
    }

    
}
