/*
 * Hosts an invisible, one-pixel-tall EditText in a transparent, untitled dialog at the bottom of
 * the screen, so the soft keyboard opens with no visible field. Text edits reach the listener
 * through its TextWatcher registration. The end of input reaches it through onTextCompleted: true
 * for the editor action, false for back, menu or a dismiss without completion. The textCompleted
 * flag keeps dismiss from adding a canceled report after a real one.
 */
package android.plugin;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

public class KBDialog extends Dialog
{
	private final KBInputListener listener;
	private final KBView inputView;
	private boolean textCompleted = false;

	public KBDialog(Context context, KBInputListener listener, String defaultText)
	{
		super(context);

		super.getWindow().setGravity(Gravity.BOTTOM);
		// Window features must be requested before setContentView below.
		super.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// This asks for the soft keyboard to show when the window takes focus.
		super.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		Drawable d = new ColorDrawable(Color.TRANSPARENT);
		super.getWindow().setBackgroundDrawable(d);
		this.listener = listener;
		inputView = new KBView(context, defaultText);
		inputView.addTextChangedListener(this.listener);
		super.setContentView(inputView);
		inputView.setFocusableInTouchMode(true);
		// Height 1, no drawing and no cursor hide the field while it stays focusable for keyboard
		// input.
		inputView.setHeight(1);
		inputView.setWidth(1024);
		inputView.setWillNotDraw(true);
		inputView.setCursorVisible(false);
		// With no dimming, the game behind shows unchanged.
		super.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	@Override
	public void show()
	{
		super.show();
		// Focus is requested after showing, so the keyboard targets this field.
		inputView.requestFocus();
	}

	@Override
	public void dismiss()
	{
		if (!textCompleted)
			listener.onTextCompleted(false);

		super.dismiss();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The listener gets no more text changes from this field once the dialog stops.
		inputView.removeTextChangedListener(listener);
	}

	private void onTextCompleted(boolean actionButtonPressed)
	{
		// The flag is set before dismiss() so dismiss does not also report a cancel, and the real
		// result is reported before the dialog is hidden, so no poll sees it hidden without it.
		textCompleted = true;
		listener.onTextCompleted(actionButtonPressed);

		dismiss();
	}

	private class KBView extends EditText implements OnEditorActionListener
	{
		public KBView(Context context, String defaultText)
		{
			super(context);
			setOnEditorActionListener(this);
			setText(defaultText);
		}

		@Override
		public InputConnection onCreateInputConnection(EditorInfo outAttrs)
		{
			outAttrs.actionLabel = null;
			outAttrs.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT;
			// No fullscreen or extract UI keeps the keyboard from showing its own edit box. The
			// search action gives the keyboard an action key whose press reaches onEditorAction.
			outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH;
			return new BaseInputConnection(this, false);
		}

		@Override
		public boolean onCheckIsTextEditor()
		{
			// Declares this view a text editor so an input method attaches to it.
			return true;
		}

		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event)
		{
			// Back or menu ends the input as canceled
			if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)
			{
				onTextCompleted(false);
				return true;
			}
			else
				return super.onKeyPreIme(keyCode, event);
		}

		@Override
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
		{
			// Only the key-up event completes the input, so a down/up pair finishes it once.
			if(event.getAction() == KeyEvent.ACTION_UP)
				onTextCompleted(true);

			return true;
		}
	}
}
