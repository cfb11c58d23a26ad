/*
 * Wraps AlertDialog for Unity callers. Each showDialogBox overload posts its work to the UI thread
 * and builds a dialog with a title, a message and zero to three buttons. Every button shares one
 * listener, which sends the pressed button's DialogInterface constant as a decimal string to a
 * GameObject method. The target GameObject and method are fixed when the object is constructed.
 */
package com.ZallaVio.AndroidPlugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

@SuppressWarnings("unused")
public class DialogBox {

	/**
	 * Name of the Unity GameObject that UnitySendMessage targets; the method name follows.
	 */
	private String mUnityListenerName;
	private String mUnityFunctionName;
	private Activity mActivity;
	private DialogInterface.OnClickListener onClickListener;
	
	/**
	 * Uses the default Unity target names, so clicks go to
	 * AndroidDialogListener.OnAndroidDialogBoxClick.
	 */
	public DialogBox(Activity currentActivity)
	{
		mActivity = currentActivity;
		mUnityListenerName = "AndroidDialogListener";
		mUnityFunctionName = "OnAndroidDialogBoxClick";
		Log.i("DialogBox","DialogBox inited");
		// which is a DialogInterface button constant: positive sends "-1", negative "-2" and
		// neutral "-3".
		onClickListener=new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
				UnityPlayer.UnitySendMessage(mUnityListenerName, mUnityFunctionName, Integer.toString(which));
		    }
		};
	}
	
	/**
	 * Same as the default constructor, but with a caller-chosen GameObject and method for the
	 * click messages.
	 */
	public DialogBox(Activity currentActivity,String listenerName,String functionName)
	{
		mActivity = currentActivity;
		mUnityListenerName = listenerName;
		mUnityFunctionName = functionName;
		Log.i("DialogBox","DialogBox inited");
		onClickListener=new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
				UnityPlayer.UnitySendMessage(mUnityListenerName, mUnityFunctionName, Integer.toString(which));
		    }
		};
	}
	
	/**
	 * Has no buttons and no cancel listener, so dismissing this dialog sends nothing to Unity.
	 */
	public void showDialogBox(final String title,final String message)
	{
		// AlertDialog must be built and shown on the UI thread; runOnUiThread runs the block at
		// once if already there, else queues it.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i("DialogBox","showDialogBox run");
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(title);
				builder.setMessage(message);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}
	
	/**
	 * Only a neutral button, so the only message Unity can get is "-3".
	 */
	public void showDialogBox(final String title,final String message,final String neutral)
	{
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i("DialogBox","showDialogBox run");
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setNeutralButton(neutral, onClickListener);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}
	
	/**
	 * A back-press cancel hits no listener, so Unity hears only "-1" or "-2" from button clicks.
	 */
	public void showDialogBox(final String title,final String message,final String positive,final String negative)
	{
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i("DialogBox","showDialogBox run");
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setPositiveButton(positive, onClickListener);
				builder.setNegativeButton(negative, onClickListener);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}
	
	/**
	 * The caller sees which of the three was chosen only through the sent value: "-1", "-2" or
	 * "-3".
	 */
	public void showDialogBox(final String title,final String message,final String positive,final String negative,final String neutral)
	{
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i("DialogBox","showDialogBox run");
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setPositiveButton(positive, onClickListener);
				builder.setNegativeButton(negative, onClickListener);
				builder.setNeutralButton(neutral, onClickListener);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}
}
