/*
 * Activity that sends each onActivityResult to a callback registered for its request code in a
 * static map, falling back to key 0. A callback may also take over onSaveInstanceState. The latest
 * instance is kept in a static field so the static helpers can reach it. The activity also reports
 * the device language and country, and shows a payment-method chooser whose pick or cancellation
 * is sent to Unity's "AppStore" object.
 */
package com.ZallaVio.ComboCat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.plugin.AndroidPlugin;
import android.widget.ArrayAdapter;

import com.ZallaVio.tools.hamiMarketMediator;
import com.ZallaVio.tools.iabWrapper;
import com.facebook.Session;
import com.facebook.unity.FB;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public  class ZallaVioActivity extends AndroidPlugin 
{
	final String TAG = "ZallaVioActivity";
	
	/**
	 * Set in onCreate; until then the static save-state registration has no effect and
	 * getSavedInstanceState returns null.
	 */
	static ZallaVioActivity s_Inst = null;

	/**
	 * Return true when the result was handled; that skips the superclass onActivityResult.
	 */
	public interface IEventNetResult
	{
		public boolean cbEvent(int requestCode, int resultCode, Intent data);			
	}
	/**
	 * Callbacks keyed by request code. Key 0 takes the results of codes that have no callback.
	 */
	protected static Map<Integer, IEventNetResult> mMapNetResults=new TreeMap<Integer, IEventNetResult>();		
	
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        FB.SetIntent(intent);
    }

    protected Bundle mSavedInstState=null; 

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	// Kept for getSavedBundle and getSavedInstanceState; it is null on a fresh launch.
    	mSavedInstState=savedInstanceState;
    	s_Inst=this;
        Log.d(TAG, "onCreate called!");
        // The catch-all handler: Google billing gets the result first, then the Hami store, and the
        // Facebook session gets it only if neither handled it.
        registerOnActivityResultCBFunc(0,new ZallaVioActivity.IEventNetResult(){
			public boolean cbEvent(int requestCode, int resultCode, Intent data)
			{
				boolean bOK=iabWrapper.HandleActivityResult(requestCode, resultCode, data);
				// The || short-circuits, so the second handler is not asked once the first returns
				// true.
				bOK=bOK || hamiMarketMediator.HandleActivityResult(requestCode, resultCode, data);
				if(!bOK)
					bOK|=Session.getActiveSession().onActivityResult(s_Inst, requestCode, resultCode, data);
				return bOK;
			}
        });
    }

    public Bundle getSavedBundle()
    {
    	return mSavedInstState;
    }
    
    @Override
    protected void onResume() 
    {
        Log.d(TAG, "onResume");
    	super.onResume();
     }
 
    /**
     * Return true to skip the superclass save, false to let it run as well.
     */
    public interface cbSaveInstState
    {
        public boolean cbSaveInstState(Bundle outState);
    }
    
    public String GetLanguage()
    {
    	String strLangugage=Locale.getDefault().getLanguage();
        Log.d(TAG, "GetLanguage: "+strLangugage);
    	return strLangugage;
    }
 
    public String GetLocale()
    {
    	String strLocale=Locale.getDefault().getCountry();
        Log.d(TAG, "GetCountry: "+strLocale);
    	return strLocale;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        boolean ret=false;
    	// The handler registered for the request code, else the one at key 0.
    	IEventNetResult ie=mMapNetResults.get(requestCode);
    	if(ie==null)
    		ie=mMapNetResults.get(0);
    	if(ie!=null)
    	{
    		try
    		{
    			// An exception thrown by the callback is swallowed and leaves ret false, so the
    			// superclass still gets the result.
    			ret=ie.cbEvent(requestCode, resultCode, data);
    		}
            catch(Exception ecb) {}

            // Callbacks for non-zero codes fire once: if 1001 is registered, the first 1001 result
            // calls it and removes it, and a later 1001 goes to key 0. The catch-all at key 0 is
            // never removed.
            if(requestCode!=0)
                mMapNetResults.remove(requestCode);
    	}
        Log.d(TAG, "onActivityResult called! requestCode: "+Integer.toString(requestCode)+"  ret:"+Boolean.valueOf(ret).toString());

        // only pass to parent onActivityResult() if the callback return false.
        if (!ret)
        	super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * A later registration for the same code replaces the earlier one; each onCreate replaces key
     * 0. The map is static, so entries outlive the instance that added them.
     */
    public static void registerOnActivityResultCBFunc(int requestCode,IEventNetResult callback)
    {
    	mMapNetResults.put(requestCode, callback);
    }
    
    /**
     * Stored on the current instance only, so an activity created later starts with no save
     * callback.
     */
    public static void registerOnSaveInstanceSataeCBFunc(cbSaveInstState callback)
    {
    	if(s_Inst!=null)
    		s_Inst.isis=callback;
    }
    
    protected cbSaveInstState isis;
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
        boolean ret=false;
		if(isis!=null)
		{
			try
			{
				ret=isis.cbSaveInstState(outState);
			}
			catch(Exception ecb) {}
		}
        // only pass to parent onSaveInstanceState() if the callback return false.
        if (!ret)
        	super.onSaveInstanceState(outState);
	}
	
	
	public static Bundle getSavedInstanceState()
	{
        return s_Inst!=null ? s_Inst.mSavedInstState:null;
	}
	
	
	/**
	 * Lets onCancel tell a list pick from a plain cancel, so RequestFailed is not sent after a
	 * choice.
	 */
	boolean mBillingSwitcherClicked = false;
	public String strBillingSwitcherTitle = "選擇付費方式" ;
	
	public void SetBillingSwitcherTitle(String strTitle) {
		strBillingSwitcherTitle = strTitle;
	}
	
	/**
	 * Picking the first entry sends SetPayMethod "0" and the second sends "1". The negative
	 * button, or a cancel without a pick, sends RequestFailed.
	 */
	public void BillingSwitcher() 
	{
        Log.d(TAG, "BillingSwitcher()");
		runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				final AlertDialog.Builder builderSingle = new AlertDialog.Builder(UnityPlayer.currentActivity);
					
				builderSingle.setTitle(strBillingSwitcherTitle);
				
		        // The row layout is looked up by name in the app's own resources at runtime, not
		        // through a generated R field.
		        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(UnityPlayer.currentActivity, getResources().getIdentifier("select_dialog_singlechoice", "layout", getPackageName()));
		        
		        arrayAdapter.add("台灣大哥大");
		        arrayAdapter.add("Google Play");
		       
    	    	// Reset on each showing, so a pick in an earlier dialog cannot hide this dialog's
    	    	// cancellation.
    	    	mBillingSwitcherClicked = false;
		        builderSingle.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	UnityPlayer.UnitySendMessage("AppStore","RequestFailed","");
	                    dialog.dismiss();
	                }
		        });
		        		
				builderSingle.setAdapter(arrayAdapter,
	                    new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                        	mBillingSwitcherClicked = true;
	                            dialog.dismiss();
	                        	// Dismiss does not fire the cancel listener, and the flag set
	                        	// above also guards against a RequestFailed after the pick.
	                        	UnityPlayer.UnitySendMessage("AppStore","SetPayMethod",String.valueOf(which));
	                        }
	                    });
				
		        builderSingle.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						if(!mBillingSwitcherClicked)
						{
		                	UnityPlayer.UnitySendMessage("AppStore","RequestFailed","");
						}
					}
				});
				
				builderSingle.show();
			}
		});
	}
	
}
