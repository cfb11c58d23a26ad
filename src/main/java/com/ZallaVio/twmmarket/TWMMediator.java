/*
 * An activity that can host a TWMMarket, plus the static entry points Unity uses to get one.
 * StartWithUnity records the caller name that onCreate also reads. onCreate publishes itself in
 * s_Inst so that getTWM can return its market, and getTWM returns null until that has happened.
 */
package com.ZallaVio.twmmarket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class TWMMediator extends Activity
{
	static	TWMMediator 	s_Inst = null;
	static	String			mUnityCaller = "";
			TWMMarket		mMarket = null;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState); 
	    s_Inst = this;
	    // Reads the static caller name, so a StartOne launch uses whatever StartWithUnity stored
	    // last, or "" if it has not run.
	    mMarket = new TWMMarket( mUnityCaller, this );
	}
	
	static public TWMMarket StartWithUnity( String unityCaller )
	{
		TWMMarket twm;
		boolean bMultiActivity = false;
		mUnityCaller = unityCaller;
		if( bMultiActivity )
		{
			Intent	inWindow = new Intent();
			Activity act = UnityPlayer.currentActivity;
			inWindow.setClass( act, TWMMediator.class );
			inWindow.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			act.startActivity(inWindow);
			try
			{
				// Polls every 100 ms until the started activity's onCreate has set s_Inst.
				for(;getTWM()==null;)
				{
					Thread.sleep(100);
				}
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			twm = getTWM();
		}
		else 
		{
			// Builds the market directly on Unity's current activity, with no separate activity.
			Activity act = UnityPlayer.currentActivity;
			twm = new TWMMarket( mUnityCaller, act );
		}
		return twm;
	}
	static public void StartOne( Activity act )
	{
		Intent	inWindow = new Intent();
		inWindow.setClass( act, TWMMediator.class );
		inWindow.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		act.startActivity(inWindow);
	}
	static public TWMMarket getTWM()
	{
		return s_Inst == null ? null : s_Inst.mMarket;
	}

}
