/*
 * A callback that takes over one URL; SpecialUrlHandler returns one for schemes the WebView should
 * not load.
 */
package de.tellavio.webview;

public interface ISpecialUrlHander {
    boolean handle(String url);
}
