/*
 * Runs a single hidden keyboard dialog on the UI thread and lets callers poll its state through
 * synchronized static methods. open posts the creation of a KBDialog. The dialog reports each text
 * edit and the final outcome back through the listener callbacks, and isDone, isCanceled and
 * getText read the fields those callbacks set. The UI-thread runnables and callbacks write these
 * fields without the lock that the static methods take.
 */
package android.plugin;

import android.app.Activity;
import android.text.Editable;

import com.unity3d.player.UnityPlayer;

public class AndroidKeyboard implements KBInputListener
{
	static final String logTag = "AndroidKeyboard";
	private static final AndroidKeyboard instance = new AndroidKeyboard();
	private KBDialog inputDialog = null;
	/**
	 * Holds the default text until the first onTextChanged, then the latest full text; it stays
	 * readable after the dialog closes.
	 */
	private String lastKnownInputText = "";
	private boolean wasActionButtonPressed = false;
	/**
	 * True from doOpen until the posted runnable has run, so doIsDone does not report done before
	 * the dialog appears.
	 */
	private boolean opening = false;

	private AndroidKeyboard()
	{
		// Enforce singleton instance pattern
	}

	public static synchronized void open(final String defaultText)
	{
		instance.doOpen(defaultText);
	}

	public static synchronized void close()
	{
		instance.doClose();
	}

	public static synchronized boolean isDone()
	{
		return instance.doIsDone();
	}

	public static synchronized boolean isCanceled()
	{
		return instance.doIsCanceled();
	}

	public static synchronized boolean isVisible()
	{
		return instance.doIsVisible();
	}

	public static synchronized String getText()
	{
		return instance.doGetText();
	}

	private Activity getActivity()
	{
		return UnityPlayer.currentActivity;
	}

	private void doOpen(final String defaultText)
	{
		if (!doIsVisible())
		{
			wasActionButtonPressed = false;
			lastKnownInputText = defaultText;
			opening = true;

			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Checked again on the UI thread because two open calls made before the first
					// dialog shows both pass the outer check.
					if (!doIsVisible())
					{
						inputDialog = new KBDialog(getActivity(), AndroidKeyboard.this, defaultText);
						inputDialog.show();
					}
					opening = false;
				}
			});
		}
	}

	private void doClose()
	{
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (inputDialog != null)
					{
						inputDialog.dismiss();
						inputDialog = null;
					}
				}
			});
		}
	}

	private boolean doIsVisible()
	{
		return inputDialog != null && inputDialog.isShowing();
	}

	public boolean doIsDone()
	{
		// Done when no dialog is showing or the action button was pressed. Right after open(),
		// while the posted dialog is not yet shown, the input is not done.
		return (!opening && !doIsVisible()) || wasActionButtonPressed;
	}

	public boolean doIsCanceled()
	{
		// Canceled means finished without the action button: back, menu, or a dismiss such as
		// close(), each of which reports false.
		return doIsDone() && !wasActionButtonPressed;
	}

	public String doGetText()
	{
		return lastKnownInputText;
	}

	// KBInputListener
	public void afterTextChanged(Editable s)
	{
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		lastKnownInputText = s.toString();
	}

	public void onTextCompleted(boolean wasActionButtonPressed)
	{
		this.wasActionButtonPressed = wasActionButtonPressed;
	}
}
