/*
 * Text watcher that is also told the outcome: true for the action button.
 */
package android.plugin;

import android.text.TextWatcher;

public interface KBInputListener extends TextWatcher
{
	void onTextCompleted(boolean TextSubmitted);
}
