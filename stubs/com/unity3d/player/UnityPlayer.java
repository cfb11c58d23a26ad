package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Unity engine's player, which only a Unity build provides: it holds the running
 * activity and, in place of the game's scripts, prints and keeps each message sent to them.
 */
public class UnityPlayer
{
	public static Activity currentActivity;

	/** Each message as {gameObject, method, message}, in the order sent. */
	public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		// Unity itself prints no such line; only this stub does.
		System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
		messages.add(new String[] { gameObject, method, message });
	}
}
