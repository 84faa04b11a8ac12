/*
 * Runs the app's web screen. onCreate inflates the layout, lets WebViewCofigurer set up the
 * WebView with this activity as its WebViewContainer, and then loads a URL. Each onResume hands
 * this screen's progress view to the application and binds the JavaScript bridge to this activity
 * and WebView. Results from pickers, the camera and the scanner come back through onActivityResult
 * and are routed by request code to the bridge; scans are posted on the app's bus instead.
 * Permission answers pass through EasyPermissions to onLocationPermission, which either completes
 * a pending WebView geolocation prompt or starts location updates.
 */
package de.vmapit.gba.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.theartofdev.edmodo.cropper.CropImage;

import de.tellavio.webview.WebViewCofigurer;
import de.tellavio.webview.WebViewJavascriptInterface;
import de.vmapit.R;
import de.vmapit.gba.GbaApplication;
import de.vmapit.gba.component.WebViewContainer;
import de.vmapit.gba.event.RequestLocationEvent;
import de.vmapit.gba.navigation.MainActivity4;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/** The app's web screen: loads the URL from its intent ("url"), else the start page; "cookies" are its context cookies. */
public class ListDetailActivity extends AppCompatActivity implements WebViewContainer, EasyPermissions.PermissionCallbacks {
    private WebView webView;
    /**
     * Receives a page's fullscreen view, such as a video, and is hidden again when that view ends.
     */
    private FrameLayout fullscreenContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        webView = findViewById(R.id.webview);
        fullscreenContainer = findViewById(R.id.fullscreen);
        // Configuration happens before the first loadUrl, so settings, clients and cookies already
        // apply to the start page.
        WebViewCofigurer.configureWebViewWithDefaults(this, this);
        String url = getIntent().getStringExtra("url");
        // Without a url extra, for example when the app is launched, the server URL is loaded as
        // the start page.
        webView.loadUrl(url != null ? url : app().getServerUrl());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, so showGlobalProgress always acts on the screen currently in front,
        // not on one left behind.
        app().progress = findViewById(R.id.progress);
        // Rebinding on every resume keeps the bridge's activity and WebView pointing at the
        // visible screen.
        WebViewJavascriptInterface.getInstance(app(), this, webView);
    }

    private GbaApplication app() {
        return (GbaApplication) getApplication();
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    public FrameLayout getFullscreenContainer() {
        return fullscreenContainer;
    }

    @Override
    public String[] getContextCookies() {
        // Returns null when the intent carries no cookies extra.
        return getIntent().getStringArrayExtra("cookies");
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
        final EditText user = new EditText(this);
        final EditText password = new EditText(this);
        user.setHint("Benutzername");
        password.setHint("Passwort");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(user);
        layout.addView(password);
        // OK passes whatever was typed, which may be empty strings; Cancel makes the WebView drop
        // the request.
        new AlertDialog.Builder(this).setTitle(host).setView(layout)
                .setPositiveButton(android.R.string.ok, (d, w) -> handler.proceed(user.getText().toString(), password.getText().toString()))
                .setNegativeButton(android.R.string.cancel, (d, w) -> handler.cancel())
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reads the shared bridge instance that the last onResume bound.
        WebViewJavascriptInterface bridge = WebViewJavascriptInterface.instance;
        // parseActivityResult only returns a result for the scanner's request code, so scans are
        // checked before resultCode. A cancelled scan has null contents and posts nothing.
        IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scan != null) {
            if (scan.getContents() != null) app().getEventBus().post(scan);
        } else if (resultCode != RESULT_OK) {
            // Every other non-OK result is dropped, so the bridge's handlers only ever see
            // successful results.
            return;
        } else if (requestCode == WebViewJavascriptInterface.CAMERA_RESULT || requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
            // The app's own camera capture and the image chooser both end in the same
            // camera-result handling.
            bridge.processCameraResult(data);
        } else if (requestCode == WebViewJavascriptInterface.FILE_CHOOSER_RESULT) {
            bridge.processFileChooserResult(data);
        } else if (requestCode == WebViewJavascriptInterface.FILE_ATTACHMENT_PICKER_RESULT) {
            bridge.processAttachmentPickerResult(data);
        } else if (requestCode == WebViewJavascriptInterface.MEDIA_PICKER_RESULT) {
            // A failing media result is logged here instead of crashing the screen.
            try {
                bridge.onMediaPickerResult(data);
            } catch (Exception e) {
                Log.e("ListDetailActivity", "media picker result failed", e);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions sorts the answers and calls onPermissionsGranted or onPermissionsDenied
        // below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        onLocationPermission(requestCode, true);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        onLocationPermission(requestCode, false);
    }

    private void onLocationPermission(int requestCode, boolean granted) {
        // The callback is static, so a prompt stored while one screen was in front can be answered
        // here.
        GeolocationPermissions.Callback callback = MainActivity4.activeLocationPermissionsCallback;
        // Only the location request code is handled; other permission results, such as the
        // camera's, end here.
        if (requestCode != 9865) return;
        if (callback != null) {
            // Clearing before invoking answers each prompt exactly once; a later grant with no
            // prompt stored goes to the branch below.
            MainActivity4.activeLocationPermissionsCallback = null;
            // retain is false, so the WebView does not remember the decision for the origin.
            callback.invoke(MainActivity4.activeLocationOrigin, granted, false);
        } else if (granted) {
            // No prompt was pending, so the request came from the bridge; GbaApplication starts
            // GPS updates. A denial without a prompt does nothing.
            app().getEventBus().post(new RequestLocationEvent(true));
        }
    }
}
