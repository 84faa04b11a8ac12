/*
 * Routes URLs the WebView should not load itself. getHandlerFor returns a handler that passes
 * non-web schemes to another app with ACTION_VIEW, while canHandle and handle start intent: URLs.
 */
package de.vmapit.gba.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import de.tellavio.webview.ISpecialUrlHander;
import de.vmapit.gba.component.WebViewContainer;

import java.net.URISyntaxException;

public class SpecialUrlHandler {
    public static String lastQRActivator;

    /** A handler for URLs that another app must open; null for those the WebView or the old way handles. */
    public static ISpecialUrlHander getHandlerFor(final Activity activity, WebView view, String url) {
        String scheme = Uri.parse(url).getScheme();
        // matches compares the whole scheme, so "tel" gets a handler while "https", "file" or
        // "intent" get null; a URL with no scheme also gets null.
        if (scheme == null || scheme.matches("https?|file|about|data|javascript|intent")) return null;
        return u -> {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)));
            return false;
        };
    }

    public static boolean canHandle(String url) {
        return url.startsWith("intent:");
    }

    public static boolean handle(String url, String title, Activity activity, WebView view, WebViewContainer container) {
        try {
            activity.startActivity(Intent.parseUri(url, Intent.URI_INTENT_SCHEME));
        } catch (URISyntaxException e) {
            Log.e("SpecialUrlHandler", "invalid intent url " + url, e);
        }
        return false;
    }
}
