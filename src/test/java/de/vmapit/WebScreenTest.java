/*
 * Drives the launcher's WebView clients and its App bridge under Robolectric. The test feeds
 * simulated client callbacks, activity results, permission answers and location fixes, then checks
 * the last URL the WebView loaded, the intents started and the events posted. launch builds a
 * fresh MainActivity4 before each test, takes the bridge from the WebView and registers the test
 * on the app's bus. Results go back through ShadowActivity.receiveResult, so they pass through
 * ListDetailActivity.onActivityResult with the request code the intent was started with.
 */
package de.vmapit;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.FileProvider;

import com.journeyapps.barcodescanner.CaptureActivity;

import de.tellavio.webview.WebViewJavascriptInterface;
import de.vmapit.gba.GbaApplication;
import de.vmapit.gba.PageLoadFinishedEvent;
import de.vmapit.gba.activities.ListDetailActivity;
import de.vmapit.gba.component.bonusbooklet.CaptureActivityPortrait;
import de.vmapit.gba.navigation.MainActivity4;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The web screen's jobs, on the launcher as the app starts it: its clients and the bridge `App`. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebScreenTest {
    /**
     * The start page loaded by setup; when lastUrl still equals it, nothing new reached the page.
     */
    private static final String START = "https://app.example.com/";
    /**
     * Java form of the page text a\'b\\c\x25d\ne: the scanned quote, backslash, percent sign and
     * newline must each arrive escaped inside a single-quoted JavaScript literal.
     */
    private static final String ESCAPED = "a\\'b\\\\c\\x25d\\ne";
    private ListDetailActivity activity;
    private WebView webView;
    private WebViewJavascriptInterface bridge;
    private GbaApplication app;
    /**
     * Every event posted on the app's bus after registration, in posting order.
     */
    private final List<Object> events = new ArrayList<>();
    /**
     * The allow flags passed to geolocation prompt callbacks, one entry per answer, in order.
     */
    private final List<Boolean> answers = new ArrayList<>();
    /**
     * Both location permissions, granted or answered together.
     */
    private final String[] both = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
    /**
     * Set by the file chooser callback; it stays null if the chooser is never answered.
     */
    private Uri[] chosen;

    @Before
    public void launch() {
        // The pending prompt callback is static, so a callback left by an earlier test would
        // otherwise take this test's permission answer.
        MainActivity4.activeLocationPermissionsCallback = null;
        // FileProvider keeps the first test's data dir as its root; each test has its own
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // setup runs through onResume, so the bridge is already bound to this activity and
        // WebView.
        activity = Robolectric.buildActivity(MainActivity4.class).setup().get();
        webView = activity.getWebView();
        // The same object the page reaches as App, so calls from the test take the page's path.
        bridge = (WebViewJavascriptInterface) shadowOf(webView).getJavascriptInterface("App");
        app = (GbaApplication) activity.getApplication();
        // Puts onEvent on the app's private bus, next to GbaApplication's own handlers.
        app.getEventBus().register(this);
    }

    /**
     * With an Object parameter, this receives every event type posted on the bus.
     */
    public void onEvent(Object event) {
        events.add(event);
    }

    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private ShadowActivity.IntentForResult started() {
        // Takes the next activity started for result off the queue; it returns null when none is
        // left, so a second call checks that nothing else started.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void answer(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        // Robolectric finds the request code the intent was started with and calls
        // onActivityResult with it.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private Intent startedByApp() {
        // Reads activities started outside startActivityForResult, such as the new web screen or
        // the Custom Tab; it returns null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void pageFinishedHidesProgressAndPostsEvent() {
        View progress = activity.findViewById(R.id.progress);
        // The progress indicator is visible until a page finishes.
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The client hides the progress indicator through the application and posts a
        // PageLoadFinishedEvent with the URL.
        client().onPageFinished(webView, START);
        assertEquals(View.GONE, progress.getVisibility());
        // The first event received after registration is the finished-page event.
        assertEquals(START, ((PageLoadFinishedEvent) events.get(0)).url);
    }

    @Test
    public void loadErrorShowsOfflinePageOrCleartextToast() {
        // A cleartext error only shows the toast; no page is loaded, so the last URL stays START.
        client().onReceivedError(webView, -2, "net::ERR_CLEARTEXT_NOT_PERMITTED", "http://app.example.com/");
        assertEquals("HTTP Verbindungen sind in dieser Android Version nicht mehr zulässig!", ShadowToast.getTextOfLatestToast());
        assertEquals(START, lastUrl());
        client().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", START);
        // Any other load error loads the bundled offline page.
        assertEquals("file:///android_asset/Verbindungsprobleme.html", lastUrl());
    }

    @Test
    public void httpAuthAsksAndProceedsOrCancels() {
        StringBuilder answer = new StringBuilder();
        HttpAuthHandler handler = new HttpAuthHandler() {
            // Both answers append to one string, so the final value also shows their order.
            @Override public void proceed(String user, String password) { answer.append(user).append(':').append(password); }
            @Override public void cancel() { answer.append("cancel"); }
        };
        client().onReceivedHttpAuthRequest(webView, handler, "app.example.com", "realm");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The fields are children in the order they were added: user first, then password.
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText("anna");
        ((EditText) fields.getChildAt(1)).setText("geheim");
        // Button listeners run through the main looper; the idle below runs both clicks in order,
        // which gives "anna:geheimcancel".
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        client().onReceivedHttpAuthRequest(webView, handler, "app.example.com", "realm");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("anna:geheimcancel", answer.toString());
    }

    @Test
    public void fullscreenVideoHidesAndRestoresActionBar() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        View video = new View(activity);
        // Showing a custom view hides the action bar and makes the view the fullscreen container's
        // first child.
        chrome.onShowCustomView(video, null);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertSame(video, activity.getFullscreenContainer().getChildAt(0));
        assertEquals(View.VISIBLE, activity.getFullscreenContainer().getVisibility());
        chrome.onHideCustomView();
        // Lets posted UI work finish before the restored state is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, activity.getFullscreenContainer().getVisibility());
    }

    @Test
    public void openUrlUsesCustomTabOrOwnWebScreen() {
        // An empty URL starts nothing at all.
        bridge.openUrl("", false);
        assertNull(startedByApp());
        // true opens a Custom Tab, which is recognised by its session extra.
        bridge.openUrl("https://partner.example.org/", true);
        Intent tab = startedByApp();
        assertEquals("https://partner.example.org/", tab.getDataString());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        // false goes through OpenUrlInternalEvent, so GbaApplication starts a new
        // ListDetailActivity with the url extra.
        bridge.openUrl("https://app.example.com/news", false);
        Intent internal = startedByApp();
        assertEquals(ListDetailActivity.class.getName(), internal.getComponent().getClassName());
        assertEquals("https://app.example.com/news", internal.getStringExtra("url"));
    }

    @Test
    public void specialUrlsGoToOtherAppsAndWebUrlsStay() {
        // tel: goes to another app with ACTION_VIEW; the load is overridden and the page stays at
        // START.
        assertTrue(client().shouldOverrideUrlLoading(webView, "tel:0301234"));
        Intent dial = startedByApp();
        assertEquals(Intent.ACTION_VIEW + " tel:0301234", dial.getAction() + " " + dial.getDataString());
        assertEquals(START, lastUrl());
        // The intent: URL is parsed, and its scheme and package come from the fragment.
        assertTrue(client().shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        Intent described = startedByApp();
        assertEquals("zxing://scan/", described.getDataString());
        assertEquals("com.example.scanner", described.getPackage());
        // Web URLs are not overridden; the WebView loads them itself and no activity starts.
        assertFalse(client().shouldOverrideUrlLoading(webView, "https://app.example.com/page"));
        assertNull(startedByApp());
    }

    private void prompt() {
        // Simulates the page asking for geolocation and records the allow flag the screen answers
        // with.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(START, (origin, allow, retain) -> answers.add(allow));
    }

    private void answerPermission(String[] permissions, int result) {
        // 9865 is the only request code that onLocationPermission accepts.
        assertEquals(9865, shadowOf(activity).getLastRequestedPermission().requestCode);
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED; EasyPermissions then calls
        // onPermissionsGranted or onPermissionsDenied.
        activity.onRequestPermissionsResult(9865, permissions, new int[]{result, result});
    }

    private ShadowLocationManager locations() {
        return shadowOf(app.getSystemService(LocationManager.class));
    }

    @Test
    public void promptIsGrantedAtOnceWithPermission() {
        // The coarse permission alone lets the prompt be answered at once, with no request.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        prompt();
        assertEquals("[true]", answers.toString());
    }

    @Test
    public void promptWithoutPermissionAsksAndPassesTheAnswer() {
        prompt();
        // With no permission yet, the callback waits in MainActivity4 until the answer comes.
        assertTrue(answers.isEmpty());
        // The denial answers false and clears the stored callback, so the second prompt stores its
        // own.
        answerPermission(new String[]{ACCESS_COARSE_LOCATION}, -1);
        prompt();
        answerPermission(new String[]{ACCESS_COARSE_LOCATION}, 0);
        // Each prompt is answered exactly once, in order.
        assertEquals("[false, true]", answers.toString());
    }

    @Test
    public void requestLocationSendsFixToPageAndStops() {
        shadowOf(app).grantPermissions(both);
        // With permission granted, the request reaches GbaApplication, which registers its GPS
        // listener.
        bridge.requestLocation();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.25);
        // The fix goes from the application as a LocationUpdateEvent to the page; idling delivers
        // the main-thread events.
        locations().simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:window.dispatchEvent(new CustomEvent('locationDetermined',{detail: {\"geoLng\":13.25,\"geoLat\":52.5}}))", lastUrl());
        // Tracking stops after the first fix, so no listener remains.
        assertTrue(locations().getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void requestLocationWithoutPermissionStartsUpdatesOnceGranted() {
        // Without permission, the request only asks for it and registers no listener.
        bridge.requestLocation();
        assertTrue(locations().getLocationUpdateListeners().isEmpty());
        shadowOf(app).grantPermissions(both);
        // No prompt is pending, so the grant posts RequestLocationEvent and exactly one listener
        // is registered.
        answerPermission(both, 0);
        assertEquals(1, locations().getLocationUpdateListeners().size());
    }

    private static void writeJpeg(OutputStream out, int width, int height) throws Exception {
        // Closes the stream it is given, so the image is complete before the result is answered.
        try (OutputStream o = out) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, o);
        }
    }

    private String pageImageSize(String imageid) {
        String prefix = "javascript:onImageResult('" + imageid + "', '";
        assertTrue(lastUrl(), lastUrl().startsWith(prefix));
        // Cuts the prefix and the trailing "')" off the URL to leave only the Base64 JPEG.
        byte[] jpeg = Base64.decode(lastUrl().substring(prefix.length(), lastUrl().length() - 2), Base64.DEFAULT);
        // Decodes the JPEG to report its real pixel size, for example "900x500".
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        return image.getWidth() + "x" + image.getHeight();
    }

    private void assertOnlyPermissionRequest() {
        ShadowActivity.IntentForResult request = started();
        // Robolectric records a permission request as an activity started for result with this
        // action; 9765 is the code used here, apart from the location requests' 9865.
        assertEquals(9765, request.requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.intent.getAction());
        // Nothing else is started, so no camera or picker runs before permission is granted.
        assertNull(started());
    }

    @Test
    public void photoIsScaledDownAndSentWithItsId() throws Exception {
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
        // The capture intent carries an output URI and a write grant for it.
        bridge.takePicture("photo-7");
        ShadowActivity.IntentForResult capture = started();
        assertTrue((capture.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Plays the camera by writing a 1800x1000 JPEG to the output URI.
        writeJpeg(app.getContentResolver().openOutputStream(output), 1800, 1000);
        // No data, as from a real camera, so the page's image must come from the output URI.
        answer(capture, Activity.RESULT_OK, null);
        // Scaled by half with the aspect ratio kept, so 1800x1000 becomes 900x500 and is sent with
        // its id.
        assertEquals("900x500", pageImageSize("photo-7"));
    }

    @Test
    public void pickedImageIsSentWithItsId() throws Exception {
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
        File picked = new File(app.getFilesDir(), "picked.jpg");
        writeJpeg(new FileOutputStream(picked), 300, 200);
        bridge.openImagePicker("avatar");
        // A picked image arrives through the result data.
        answer(started(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The smaller image keeps its size, because scaling never enlarges.
        assertEquals("300x200", pageImageSize("avatar"));
    }

    @Test
    public void withoutPermissionBothAskAndStartNothing() {
        bridge.takePicture("x");
        assertOnlyPermissionRequest();
        // A fresh launcher, so the second check reads the new activity's own start queue.
        activity = Robolectric.buildActivity(MainActivity4.class).setup().get();
        bridge.openImagePicker("y");
        assertOnlyPermissionRequest();
    }

    private ShadowActivity.IntentForResult showFileChooser() {
        // A stub with open mode, no accept types, no capture, and no title, hint or intent of its
        // own.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> chosen = uris, new FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        return started();
    }

    private Uri file(String name, String content) throws Exception {
        File file = new File(app.getFilesDir(), name);
        // Writes a small file in the app's files directory and returns its file: URI.
        Files.write(file.toPath(), content.getBytes());
        return Uri.fromFile(file);
    }

    @Test
    public void fileInputResultReachesPageCallback() throws Exception {
        Uri uri = file("a.txt", "A");
        answer(showFileChooser(), Activity.RESULT_OK, new Intent().setData(uri));
        // A single picked file reaches the chooser callback as a one-element array.
        assertArrayEquals(new Uri[]{uri}, chosen);
    }

    @Test
    public void attachmentPickerResultDoesNotReachFileChooser() throws Exception {
        showFileChooser();
        // The attachment picker is opened while the file chooser is still waiting.
        bridge.openAttachmentPicker();
        ShadowActivity.IntentForResult picker = started();
        assertEquals(WebViewJavascriptInterface.FILE_ATTACHMENT_PICKER_RESULT, picker.requestCode);
        answer(picker, Activity.RESULT_OK, new Intent().setData(file("b.txt", "B")));
        // The chooser callback stays untouched, because results are kept apart by request code.
        assertNull(chosen);
    }

    @Test
    public void pickedMediaAreUploadedOnceToCallback() throws Exception {
        // The options JSON sets the GET_CONTENT intent's type and its allow-multiple extra
        // directly.
        bridge.openMediaPicker("{\"type\":\"text/plain\",\"multiple\":true}");
        ShadowActivity.IntentForResult picker = started();
        assertEquals(WebViewJavascriptInterface.MEDIA_PICKER_RESULT, picker.requestCode);
        assertEquals("text/plain", picker.intent.getType());
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Two files in ClipData, as a multi-select returns them.
        ClipData clip = ClipData.newRawUri("files", file("one.txt", "first"));
        clip.addItem(new ClipData.Item(file("two.txt", "second")));
        Intent picked = new Intent();
        picked.setClipData(clip);
        answer(picker, Activity.RESULT_OK, picked);
        bridge.uploadFiles("done");
        // The name is the last path segment, the type is null for these file: URIs, and the data
        // is each file's Base64 content.
        assertEquals("javascript:done([{\"name\":\"one.txt\",\"type\":null,\"data\":\"Zmlyc3Q=\"},{\"name\":\"two.txt\",\"type\":null,\"data\":\"c2Vjb25k\"}])", lastUrl());
        bridge.uploadFiles("done");
        // The list was emptied by the first upload, so a second upload sends an empty array.
        assertEquals("javascript:done([])", lastUrl());
    }

    @Test
    public void cameraPickerPhotoIsUploaded() throws Exception {
        bridge.openCameraPicker("{}");
        ShadowActivity.IntentForResult camera = started();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write("photo".getBytes());
        }
        // No data comes back, so the handler falls back to the pending camera URI.
        answer(camera, Activity.RESULT_OK, null);
        bridge.uploadFiles("done");
        // The type is image/jpeg, taken from the file's .jpg name.
        assertEquals("javascript:done([{\"name\":\"" + output.getLastPathSegment() + "\",\"type\":\"image/jpeg\",\"data\":\"cGhvdG8=\"}])", lastUrl());
    }

    private void scan(Class<?> capture) {
        ShadowActivity.IntentForResult started = started();
        assertEquals(capture.getName(), started.intent.getComponent().getClassName());
        // SCAN_RESULT and SCAN_RESULT_FORMAT are the extras that IntentIntegrator parses; the text
        // holds a quote, a backslash, a percent sign and a newline.
        answer(started, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "a'b\\c%d\ne").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
    }

    @Test
    public void scansReachThePageEscaped() {
        bridge.openCodeScanner();
        // The first scanner uses CaptureActivity and calls onScanResult with the format and the
        // escaped text.
        scan(CaptureActivity.class);
        assertEquals("javascript:onScanResult('QR_CODE', '" + ESCAPED + "')", lastUrl());
        bridge.openCodeScannerV2();
        scan(CaptureActivityPortrait.class);
        // The second uses the portrait capture activity and dispatches a DOM event carrying only
        // the escaped text.
        assertEquals("javascript:window.dispatchEvent(new CustomEvent('qr-code-scanned',{detail:'" + ESCAPED + "'}))", lastUrl());
    }

    @Test
    public void cancelledScanLoadsNothing() {
        bridge.openCodeScannerV2();
        // A cancelled scan parses with null contents, so nothing is posted.
        answer(started(), Activity.RESULT_CANCELED, null);
        // The page is not touched, so the last URL is still START.
        assertEquals(START, lastUrl());
    }
}
