package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Unity engine's player activity: it renders no game, and only makes itself the
 * activity that the plug-ins reach through UnityPlayer.currentActivity.
 */
public class UnityPlayerActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// In Unity this is set when the activity's UnityPlayer is constructed.
		UnityPlayer.currentActivity = this;
	}
}
