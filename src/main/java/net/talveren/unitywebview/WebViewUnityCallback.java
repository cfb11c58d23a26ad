/*
 * Relays page-load events and a close event to a named Unity game object: each method logs a tag,
 * then calls UnityPlayer.UnitySendMessage with a method name matching its own and the URL as the
 * argument.
 */
package net.talveren.unitywebview;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

class WebViewUnityCallback {
    public WebViewUnityCallback(String gameObject) {
        // Every later message targets this name, so it must match the receiving Unity object.
        mGameObject = gameObject;
    }

    public void OnLoadURL(String loadURL) {
        Log.i("WebViewObject", "OnLoadURL");
        UnityPlayer.UnitySendMessage(mGameObject, "OnLoadURL", loadURL);
    }

    public void OnStartLoad(String loadURL) {
        Log.i("WebViewObject", "OnStartLoad");
        UnityPlayer.UnitySendMessage(mGameObject, "OnStartLoad", loadURL);
    }

    public void OnFinishLoad(String loadURL) {
        Log.i("WebViewObject", "OnFinishLoad");
        UnityPlayer.UnitySendMessage(mGameObject, "OnFinishLoad", loadURL);
    }

    public void OnFailLoadWithError(String loadURL) {
        Log.i("WebViewObject", "OnFailLoadWithError");
        UnityPlayer.UnitySendMessage(mGameObject, "OnFailLoadWithError", loadURL);
    }

    public void OnCloseButtonClicked() {
        Log.i("WebViewObject", "OnCloseButtonClicked");
        // No URL applies here, so an empty string is passed as the message argument.
        UnityPlayer.UnitySendMessage(mGameObject, "OnCloseButtonClicked", "");
    }

    private String mGameObject;
}
