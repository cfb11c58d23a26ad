/*
 * Puts a full-screen frame holding a web view and a top-right Close button over Unity's current
 * activity. It forwards page starts, finishes, URL loads, load errors and button clicks to a
 * WebViewUnityCallback built for the game object named in Init. Each public method posts its work
 * with runOnUiThread, so a call from Unity's thread returns before the views change. Init must run
 * before LoadURL or Destroy, because only Init's runnable assigns mWebView and mLayout.
 */
package net.talveren.unitywebview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

/**
 * Called by Unity's scripts: shows a web view with a close button over the current activity and
 * hands its events to a WebViewUnityCallback for the game object given to Init.
 */
public class WebViewPlugin {
    public void Init(final String gameObject) {
        final Activity activity = UnityPlayer.currentActivity;
        final WebViewUnityCallback callback = new WebViewUnityCallback(gameObject);
        // Views must be created and attached on the UI thread; the callback is built before
        // posting, on the caller's thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                mWebView = new WebView(activity);
                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        callback.OnLoadURL(url);
                        // Returning false lets the web view load the URL itself, so the callback
                        // only observes the navigation.
                        return false;
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        callback.OnStartLoad(url);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        callback.OnFinishLoad(url);
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        callback.OnFailLoadWithError(failingUrl);
                    }
                });
                Button close = new Button(activity);
                close.setText("Close");
                close.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        callback.OnCloseButtonClicked();
                    }
                });
                mLayout = new FrameLayout(activity);
                mLayout.addView(mWebView);
                // The button is added after the web view, so it is drawn above it in the frame's
                // top-right corner.
                mLayout.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
                // addContentView lays the frame over the activity's existing content instead of
                // replacing it.
                activity.addContentView(mLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }

    public void LoadURL(final String url) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                mWebView.loadUrl(url);
            }
        });
    }

    public void Destroy() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                ((ViewGroup) mLayout.getParent()).removeView(mLayout);
                // The frame is taken out of the activity's view tree before the web view is
                // destroyed.
                mWebView.destroy();
            }
        });
    }

    /**
     * Assigned only inside Init's runnable and read by the LoadURL and Destroy runnables, all on
     * the UI thread.
     */
    private WebView mWebView;
    private FrameLayout mLayout;
}
