package com.facebook.unity;

import android.content.Intent;

/**
 * Stand-in for Facebook's Unity bridge, which ships inside the Unity game: it keeps the intent
 * handed to it, where the bridge would read a deep link from it.
 */
public class FB
{
	public static Intent intent;

	public static void SetIntent(Intent newIntent)
	{
		intent = newIntent;
	}
}
