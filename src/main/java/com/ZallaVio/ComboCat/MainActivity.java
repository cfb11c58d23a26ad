/*
 * Unity's stock player activity; onCreate only delegates to the superclass.
 */
package com.ZallaVio.ComboCat;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {
	
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
