/*
 * Posted on the app's bus when a WebView finishes a page load, carrying that WebView and the
 * finished URL.
 */
package de.vmapit.gba;

import android.webkit.WebView;

public class PageLoadFinishedEvent {
    public final WebView webView;
    public final String url;

    public PageLoadFinishedEvent(WebView webView, String url) {
        this.webView = webView;
        this.url = url;
    }
}
