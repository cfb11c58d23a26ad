/*
 * Follows WebViewPlugin from Init and LoadURL to Destroy on a live activity. It checks that the
 * plugin's WebView and close button are added to the content view. Page events and the button
 * click must reach Unity object Web in order, and Destroy must remove the layout again.
 */
package net.talveren.unitywebview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.ZallaVio.ComboCat.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest {
    @Test
    public void pageEventsAndCloseReachUnityUntilDestroyed() {
        Activity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        UnityPlayer.messages.clear();
        String a = "http://localhost/a", b = "http://localhost/b", c = "http://localhost/c";
        WebViewPlugin plugin = new WebViewPlugin();
        plugin.Init("Web");
        plugin.LoadURL("http://localhost/a");
        ViewGroup content = act.findViewById(android.R.id.content);
        // The plugin's layout is expected to be the content view's last child, holding the WebView
        // first and the close button second.
        ViewGroup layout = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        WebView web = (WebView) layout.getChildAt(0);
        Button close = (Button) layout.getChildAt(1);
        assertEquals(a, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Calls the client as the WebView would: start and finish for a, a host-lookup error for
        // b, then a navigation to c that the plugin leaves to the WebView by answering false.
        client.onPageStarted(web, a, null);
        client.onPageFinished(web, a);
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "", b);
        assertFalse(client.shouldOverrideUrlLoading(web, c));
        assertEquals("Close", close.getText());
        close.performClick();
        String[][] sent = { { "Web", "OnStartLoad", a }, { "Web", "OnFinishLoad", a }, { "Web", "OnFailLoadWithError", b },
                { "Web", "OnLoadURL", c }, { "Web", "OnCloseButtonClicked", "" } };
        // Each message is object, method and text, and the close click sends empty text. The
        // arrays are compared element by element.
        assertArrayEquals(sent, UnityPlayer.messages.toArray());
        plugin.Destroy();
        assertEquals(-1, content.indexOfChild(layout));
    }
}
