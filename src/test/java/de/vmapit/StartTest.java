/*
 * Launches the web screens under Robolectric and checks what the WebView setup leaves behind: the
 * settings, the App bridge, the first URL loaded, and the cookies each host receives. Tokens are
 * written to Paper before launch, because setup turns them into cookies. PreviewApplication runs
 * the whole app as a preview build. DebugFlagShadow captures the static web-contents debugging
 * switch so its value can be asserted.
 */
package de.vmapit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import de.tellavio.webview.WebViewJavascriptInterface;
import de.vmapit.gba.GbaApplication;
import de.vmapit.gba.activities.ListDetailActivity;
import de.vmapit.gba.navigation.MainActivity4;
import de.vmapit.portal.dto.DeviceInfo;
import de.vmapit.portal.dto.JwtToken;
import de.vmapit.portal.dto.WebToken;

import io.paperdb.Paper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    public static class PreviewApplication extends GbaApplication {
        @Override
        public boolean isPreviewApp() {
            return true;
        }
    }

    /**
     * debugging stays null until setup calls the switch. assertFalse unboxes it, so the test also
     * fails if the call never happens.
     */
    @Implements(WebView.class)
    public static class DebugFlagShadow extends ShadowWebView {
        static Boolean debugging;
        public static void setWebContentsDebuggingEnabled(boolean enabled) { debugging = enabled; }
    }

    private static void assertCookies(String url, String... expected) {
        // CookieManager is shared by the whole process and returns cookies by URL, so each
        // assertion names the host that must have received them.
        String cookies = CookieManager.getInstance().getCookie(url);
        // The assertion message holds the full cookie string, so a failure shows what the host
        // actually got.
        for (String cookie : expected) assertTrue(cookies, cookies.contains(cookie));
    }

    @Test
    @Config(shadows = DebugFlagShadow.class)
    public void launcherConfiguresWebViewAndLoadsStartPage() {
        // setup runs create, start and resume, so both configuration and the bridge binding in
        // onResume are done.
        WebView webView = Robolectric.buildActivity(MainActivity4.class).setup().get().getWebView();
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("App") instanceof WebViewJavascriptInterface);
        assertEquals("https://app.example.com/", shadowOf(webView).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // Debugging must be switched off explicitly for a non-preview build.
        assertFalse(DebugFlagShadow.debugging);
    }

    @Test
    public void storedTokensAndContextCookiesAreSetPerHost() {
        // The tokens are stored before the activity is built, because cookies are set during
        // setup.
        Paper.book().write("deviceInfo", new DeviceInfo("connect-1", new WebToken("web-1")));
        Paper.book().write("jwtToken", new JwtToken("jwt-1"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListDetailActivity.class)
                .putExtra("url", "https://app.example.com/news").putExtra("cookies", new String[]{"topic=7"});
        WebView webView = Robolectric.buildActivity(ListDetailActivity.class, intent).setup().get().getWebView();
        assertEquals("https://app.example.com/news", shadowOf(webView).getLastLoadedUrl());
        // The id is read back from Paper, so it is the same one that setup generated and set as a
        // cookie.
        String deviceId = "deviceId=" + ((GbaApplication) RuntimeEnvironment.getApplication()).getAppDeviceId();
        // The start page host gets the identity cookies, page id 5, the connect token, and topic=7
        // from the intent's cookies extra.
        assertCookies("https://app.example.com/", "appId=webapp", deviceId, "analyticsPageId=5", "connectToken=connect-1", "topic=7");
        // The two other hosts receive the web token in place of the connect token.
        assertCookies("https://web.example.org", "appId=webapp", deviceId, "webToken=web-1");
        assertCookies("https://shop.example.net", "appId=webapp", deviceId, "webToken=web-1");
        // The CDN host gets the JWT and the context cookie.
        assertCookies("https://cdn.example.com/", "jwt=jwt-1", "topic=7");
    }

    @Test
    @Config(application = PreviewApplication.class)
    public void previewAppTracksAsPageThreeWithoutTokens() {
        Robolectric.buildActivity(MainActivity4.class).setup();
        // The preview build reports page id 3 in place of 5.
        assertCookies("https://app.example.com/", "analyticsPageId=3", "appId=webapp");
        // Concatenation turns a missing cookie list into "null", which contains none of the token
        // names, so the check stays valid.
        String cookies = CookieManager.getInstance().getCookie("https://app.example.com/") + CookieManager.getInstance().getCookie("https://web.example.org");
        assertFalse(cookies, cookies.contains("connectToken") || cookies.contains("jwt") || cookies.contains("webToken"));
    }
}
