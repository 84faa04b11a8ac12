/*
 * What WebView setup needs from its host screen: the WebView, extra cookies, and a handler for
 * HTTP authentication requests.
 */
package de.vmapit.gba.component;

import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

public interface WebViewContainer {
    WebView getWebView();
    String[] getContextCookies();
    void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm);
}
