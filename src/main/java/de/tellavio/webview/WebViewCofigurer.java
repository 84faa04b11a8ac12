/*
 * Prepares a WebView for the app's web content in two stages. When a ProjectSpecification is
 * stored, it first writes identity, analytics, token and JWT cookies into the process-wide
 * CookieManager for the server, the CDN, a set of fixed hosts and any trusted servers. It then
 * always applies the settings, a WebChromeClient for geolocation, file choosing and fullscreen
 * views, a WebViewClient that routes special URLs and load errors, and the shared JavaScript
 * bridge under the name "App". The cookies and clients are in place when this returns, so a page
 * loaded afterwards gets them on its first request.
 */
package de.tellavio.webview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.vmapit.gba.GbaApplication;
import de.vmapit.gba.PageLoadFinishedEvent;
import de.vmapit.gba.activities.ListDetailActivity;
import de.vmapit.gba.component.WebViewContainer;
import de.vmapit.gba.navigation.MainActivity4;
import de.vmapit.gba.utils.SpecialUrlHandler;
import de.vmapit.gba.utils.StringUtils;
import de.vmapit.portal.dto.DeviceInfo;
import de.vmapit.portal.dto.ProjectSpecification;

import io.paperdb.Paper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Stateless helper: everything it sets lives on the WebView, the CookieManager singleton or the
 * shared bridge instance.
 */
public class WebViewCofigurer {


    /**
     * Convenience entry point with zoom and wide viewport both off; it reads the network state
     * itself and returns the resulting settings so a caller can adjust them further.
     */
    public static WebSettings configureWebViewWithDefaults(final Activity activity, WebViewContainer container) {

        ConnectivityManager cManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // May be null when no network is active, which configureWebView treats as offline.
        NetworkInfo info = cManager.getActiveNetworkInfo();
        // The cast assumes the application object is a GbaApplication; any other Application class
        // throws ClassCastException here.
        WebViewCofigurer.configureWebView(info, (GbaApplication) activity.getApplicationContext(), activity, container, false, false);
        return container.getWebView().getSettings();
    }


    /**
     * Order matters: the cookies are written before the clients and the bridge are attached, and
     * the cache mode chosen from info at the very end overrides the earlier cache settings.
     */
    public static void configureWebView(final NetworkInfo info, final GbaApplication appContext, final Activity activity, final WebViewContainer webViewContainer, final boolean enableZoom, final boolean useWideViewport) {
        WebView webView = webViewContainer.getWebView();

        // With no stored specification, no cookies are written at all, but the settings, clients
        // and bridge below are still applied.
        ProjectSpecification projectSpecification = Paper.book("global").read("ProjectSpecification", null);
        if (projectSpecification != null) {
            try {
                URL serverUrl = new URL(appContext.getServerUrl());
                String deviceId = appContext.getAppDeviceId();
                String appIdCookie = "appId=" + projectSpecification.getName() + "; domain=" + serverUrl.getHost() + "; path=/";
                String deviceIdCookie = "deviceId=" + deviceId + "; domain=" + serverUrl.getHost() + "; path=/";
                String deviceCDNCookie = "deviceId=" + deviceId + "; domain=cdn.vendor.example; path=/";
                String deviceApplicationCookie = "deviceId=" + deviceId + "; domain=application.vendor.example; path=/";

                //map cookies
                CookieSyncManager.createInstance(webView.getContext());
                CookieManager cookieManager = CookieManager.getInstance();
                // Pages loaded in this view may set and send cookies for other domains, such as
                // the CDN hosts written below.
                cookieManager.setAcceptThirdPartyCookies(webView, true);
                cookieManager.setCookie(serverUrl.toString(), appIdCookie);
                cookieManager.setCookie(serverUrl.toString(), deviceIdCookie);
                cookieManager.setCookie("https://cdn.vendor.example", deviceCDNCookie);
                cookieManager.setCookie("https://application.vendor.example", deviceApplicationCookie);
                cookieManager.setCookie("https://cdn.vendor.example", appIdCookie);

                // schalte Tracking frei
                int analyticsPageId = appContext.getAnalyticsPageId();
                // Preview apps keep analytics on but with the id forced to 3. For example, 7
                // becomes 3 in a preview app, while 0 or 1 stays unchanged and no analytics
                // cookies are written.
                if (appContext.isPreviewApp() && analyticsPageId > 1) {
                    analyticsPageId = 3;
                }

                if (analyticsPageId > 1) {
                    String appIdAnalyticsCookie = "analyticsPageId=" + analyticsPageId + "; domain=vendor.example; path=/";
                    String appIdAnalytics2Cookie = "analyticsPageId=" + analyticsPageId + "; domain=cdn.vendor.example; path=/";
                    String appIdAnalytics3Cookie = "analyticsPageId=" + analyticsPageId + "; domain=application.vendor.example; path=/";
                    cookieManager.setCookie(serverUrl.toString(), appIdAnalyticsCookie);
                    cookieManager.setCookie("https://cdn.vendor.example", appIdAnalytics2Cookie);
                    cookieManager.setCookie("https://application.vendor.example", appIdAnalytics3Cookie);
                }

                // set cockie connecttoken
                DeviceInfo deviceInfo = Paper.book().read("deviceInfo");
                if (deviceInfo != null && deviceInfo.getConnectToken() != null) {
                    String connectToken = "connectToken=" + deviceInfo.getConnectToken() + "; domain=" + serverUrl.getHost() + "; path=/";
                    cookieManager.setCookie(serverUrl.toString(), connectToken);
                }


                // cookies fuer webprojekte
                if (StringUtils.isNotEmpty(appContext.getTrustedServer())) {
                    String trustedServerList = appContext.getTrustedServer();
                    List<String> list = new ArrayList<>();
                    if (trustedServerList.contains(",")) {
                        list.addAll(Arrays.asList(trustedServerList.split(",")));
                    } else {
                        list.add(trustedServerList);
                    }

                    // cookies nun setzen
                    for (String url : list) {
                        url = url.trim();
                        // A malformed entry throws MalformedURLException. That jumps to the catch,
                        // which skips the remaining entries, the JWT and context cookies and the
                        // sync, while the settings below still run.
                        URL u = new URL(url);
                        String host = u.getHost();
                        String deviceIdCookie2 = "deviceId=" + deviceId + "; domain=" + host + "; path=/";
                        cookieManager.setCookie(url, deviceIdCookie2);

                        String appIdCookie2 = "appId=" + projectSpecification.getName() + "; domain=" + host + "; path=/";
                        cookieManager.setCookie(url, appIdCookie2);

                        // The webToken cookie goes only to the trusted servers, unlike
                        // connectToken, which goes only to the main server.
                        if (deviceInfo != null && deviceInfo.getWebToken() != null) {
                            String webToken = "webToken=" + deviceInfo.getWebToken().getTokenValue() + "; domain=" + host + "; path=/";
                            cookieManager.setCookie(url, webToken);
                        }
                    }
                }


                // jwt cookies senden
                String jwt = appContext.getJwtToken().getToken();
                // Parsed even when there is no JWT, because the context cookies below also need
                // the CDN host.
                URL cdnUrl = new URL(appContext.getCDNRootUrl());
                if (jwt != null) {
                    String jwtCookie = "jwt=" + jwt + "; domain=" + cdnUrl.getHost() + "; path=/";
                    cookieManager.setCookie(cdnUrl.toString(), jwtCookie);
                    cookieManager.setCookie("https://api-develop.vendor.example", "jwt=" + jwt + "; domain=api-develop.vendor.example; path=/");
                    cookieManager.setCookie("https://application-develop.vendor.example", "jwt=" + jwt + "; domain=application-develop.vendor.example; path=/");
                    cookieManager.setCookie("https://api.vendor.example", "jwt=" + jwt + "; domain=api.vendor.example; path=/");
                }

                // webview context cookies
                if (webViewContainer.getContextCookies() != null) {
                    // Each context cookie is sent to both the server and the CDN, with that host's
                    // domain and path=/ appended.
                    for (String cookie : webViewContainer.getContextCookies()) {
                        cookieManager.setCookie(serverUrl.toString(), cookie + "; domain=" + serverUrl.getHost() + "; path=/");
                        cookieManager.setCookie(cdnUrl.toString(), cookie + "; domain=" + cdnUrl.getHost() + "; path=/");
                    }
                }

                // Flushes the cookies written above so they persist; the instance was created at
                // the start of this block.
                CookieSyncManager.getInstance().sync();
            } catch (MalformedURLException e) {
                Log.e("WebViewConfig", "problem setting cookies", e);
            }
        }

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(enableZoom);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowFileAccess(true);
        // Provisional only: the block at the end of this method sets the cache mode again from
        // info, and that value is the one that stays.
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        if(!appContext.weAreOnline()){
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.getSettings().setUseWideViewPort(useWideViewport);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDatabaseEnabled(true);
        // HTTPS pages will not load HTTP subresources at all.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Lets media autoplay without a tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // When the permission is already granted, the origin is allowed and the choice is
                // retained, so the page is not asked again for this origin.
                if (EasyPermissions.hasPermissions(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    callback.invoke(origin, true, true);
                } else {
                    // Ask the user for permission
                    MainActivity4.activeLocationPermissionsCallback = callback;
                    // The pending callback and origin are kept in static fields of MainActivity4,
                    // so a later prompt overwrites an earlier unanswered one.
                    MainActivity4.activeLocationOrigin = origin;
                    EasyPermissions.requestPermissions(activity, "Um den aktuellen Standort zu übertragen, wird Zugriff auf den Standort benötigt", 9865, android.Manifest.permission.ACCESS_COARSE_LOCATION);
                    return;
                }
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                super.onGeolocationPermissionsHidePrompt();
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // Routes the request to the shared bridge, which keeps filePathCallback until
                // processFileChooserResult answers it.
                WebViewJavascriptInterface.instance.showFileChooser(filePathCallback, fileChooserParams);
                appContext.setActivityStarted(true);
                // Returning true tells the WebView this code owns filePathCallback, which must
                // later receive onReceiveValue for the page's file input to complete.
                return true;

            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Fullscreen content, such as video, is shown by hiding the action bar and placing
                // the view into the activity's fullscreen container.
                if (activity instanceof AppCompatActivity) {
                    ((AppCompatActivity) activity).getSupportActionBar().hide();
                }

                FrameLayout decorView = null;
                if (activity instanceof MainActivity4) {
                    decorView = ((MainActivity4) activity).getFullscreenContainer();
                }
                if (activity instanceof ListDetailActivity) {
                    decorView = ((ListDetailActivity) activity).getFullscreenContainer();
                }
                // For an activity that is neither MainActivity4 nor ListDetailActivity, no
                // container is found and the custom view is not attached anywhere.
                if (decorView != null) {
                    decorView.setVisibility(View.VISIBLE);
                    decorView.addView(view);
                }
            }

            @Override
            public void onHideCustomView() {
                if (activity instanceof AppCompatActivity) {
                    ((AppCompatActivity) activity).getSupportActionBar().show();
                }

                FrameLayout decorView = null;
                if (activity instanceof MainActivity4) {
                    decorView = ((MainActivity4) activity).getFullscreenContainer();
                }
                if (activity instanceof ListDetailActivity) {
                    decorView = ((ListDetailActivity) activity).getFullscreenContainer();
                }
                if (decorView != null) {
                    // Removing all children and hiding the container reverses onShowCustomView.
                    decorView.removeAllViews();
                    decorView.setVisibility(View.GONE);
                }
            }
        });
        //help connecting the online view or the phone with the chrome debugging mode, in debuggable builds only
        WebView.setWebContentsDebuggingEnabled((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Every finished page load clears the global progress indicator and announces the
                // load on the application's event bus.
                appContext.showGlobalProgress(false);
                appContext.getEventBus().post(new PageLoadFinishedEvent(view, url));
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                webViewContainer.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // check if this url is a special one
                ISpecialUrlHander handler = SpecialUrlHandler.getHandlerFor(activity, view, url);
                // Returning true cancels the WebView's own navigation. When the handler asks for a
                // callback, the current page is reloaded instead.
                if (handler != null) {
                    boolean sendCallback = handler.handle(url);
                    if (sendCallback) {
                        view.reload();
                    }
                    return true;
                }

                // fall back to old way
                if (SpecialUrlHandler.canHandle(url)) {
                    boolean sendCallback = SpecialUrlHandler.handle(url, view.getTitle(), activity, view, webViewContainer);
                    if (sendCallback) {
                        view.reload();
                    }
                    return true;
                }
                // Returning false lets the WebView load any URL that no special handler claimed.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A cleartext (plain HTTP) failure keeps the current page and shows a toast. Every
                // other error replaces the page with the bundled connection-problem asset.
                if (description != null && description.startsWith("net::ERR_CLEARTEXT_NOT_PERMITTED")) {
                    Toast.makeText(activity, "HTTP Verbindungen sind in dieser Android Version nicht mehr zulässig!", Toast.LENGTH_LONG).show();
                } else {
                    view.loadUrl("file:///android_asset/Verbindungsprobleme.html");
                }
            }

        });

        // Clears any earlier object bound as "App", since this method can be run again on the same
        // view.
        webView.removeJavascriptInterface("App");

        //add js bridge
        WebViewJavascriptInterface jsInterface = WebViewJavascriptInterface.getInstance(appContext, activity, webView);
        webView.addJavascriptInterface(jsInterface, "App");

        // The final cache choice: always fetch from the network when connected, otherwise serve
        // cached content before trying the network.
        if (info != null && info.isConnected()) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);  // load online by default
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }
}
