/*
 * Checks AndroidKeyboard's dialog. Typed keys extend getText, and Enter ends the dialog as done
 * but not canceled. Back or close ends it canceled, and an open while it shows returns the same
 * dialog.
 */
package android.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;

import com.ZallaVio.ComboCat.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AndroidKeyboardTest
{
	private Dialog open(String text)
	{
		AndroidKeyboard.open(text);
		// The dialog is shown through work posted to the main looper, so the looper is idled
		// before getLatestDialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	private void press(Dialog d, int key)
	{
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
	}

	@Test
	public void typingThenActionKeyEndsDoneAndBackOrCloseEndCanceled() throws Exception
	{
		Robolectric.buildActivity(MainActivity.class).setup();
		Dialog d = open("abc");
		assertTrue(d.isShowing());
		assertEquals("abc", AndroidKeyboard.getText());
		press(d, KeyEvent.KEYCODE_D);
		assertEquals("abcd", AndroidKeyboard.getText());
		// An open while the dialog shows returns that dialog, and the abcd asserted after Enter
		// shows the new text x was not applied.
		assertSame(d, open("x"));
		press(d, KeyEvent.KEYCODE_ENTER);
		assertFalse(d.isShowing());
		assertTrue(AndroidKeyboard.isDone());
		assertFalse(AndroidKeyboard.isCanceled());
		assertEquals("abcd", AndroidKeyboard.getText());
		AndroidKeyboard.close();
		assertFalse(AndroidKeyboard.isCanceled());

		d = open("b");
		// Back is delivered through the decor view's pre-IME dispatch, and the asserts show that
		// path both closes the dialog and marks it canceled.
		d.getWindow().getDecorView().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(d.isShowing());
		assertTrue(AndroidKeyboard.isCanceled());

		// An open made off the main thread leaves isDone false, and the next main-thread open
		// returns the dialog that close then dismisses.
		Thread unity = new Thread(() -> AndroidKeyboard.open("c"));
		unity.start();
		unity.join();
		assertFalse(AndroidKeyboard.isDone());
		d = open("c");
		assertFalse(AndroidKeyboard.isDone());
		AndroidKeyboard.close();
		assertFalse(d.isShowing());
		assertTrue(AndroidKeyboard.isDone() && AndroidKeyboard.isCanceled());
	}
}
