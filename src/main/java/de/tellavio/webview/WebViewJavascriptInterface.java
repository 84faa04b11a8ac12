/*
 * Serves as the native bridge that page JavaScript calls through the "App" object. JavaScript
 * calls start native work, such as permission requests, camera and picker activities, barcode
 * scans, custom tabs or event-bus posts. Results come back through the process methods and the
 * onEventMainThread handlers, which answer the page by loading javascript: URLs into the bound
 * WebView. A single static instance is rebound by setContext to the latest activity and WebView.
 * Fields such as lastImageId, lastfile, filePathCallback and codeScanCallbackVersion carry state
 * from a request to its result, so a newer request of the same kind replaces an unanswered older
 * one.
 */
package de.tellavio.webview;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.FileProvider;

import com.google.gson.GsonBuilder;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.theartofdev.edmodo.cropper.CropImage;

import de.vmapit.R;
import de.vmapit.gba.GbaApplication;
import de.vmapit.gba.component.bonusbooklet.CaptureActivityPortrait;
import de.vmapit.gba.event.LocationUpdateEvent;
import de.vmapit.gba.event.OpenUrlInternalEvent;
import de.vmapit.gba.event.RequestLocationEvent;
import de.vmapit.gba.event.StopLocationTrackingEvent;
import de.vmapit.gba.utils.CameraHelper;
import de.vmapit.gba.utils.SpecialUrlHandler;
import de.vmapit.gba.utils.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import pub.devrel.easypermissions.EasyPermissions;

public class WebViewJavascriptInterface implements TellavioWebViewBridge {

	/**
	 * Shared by every configured WebView; only the most recent setContext call decides which
	 * activity and view receive results.
	 */
	public static WebViewJavascriptInterface instance;

	/**
	 * Creates the instance lazily, then rebinds it on every call, so the returned object always
	 * points at the arguments just passed.
	 */
	public static WebViewJavascriptInterface getInstance(GbaApplication application, Activity activity, WebView webview) {
		if (instance == null) {
			instance = new WebViewJavascriptInterface();
		}
		instance.setContext(application, activity, webview);
		return instance;
	}

    private Activity activity;
    private WebView caller;
    private GbaApplication application;

    public void setContext(GbaApplication application, Activity activity, WebView webView) {
        this.activity = activity;
        this.caller = webView;
        this.application = application;
        // The isRegistered check keeps repeated setContext calls from registering twice, which
        // would deliver each event twice.
        if(!application.getEventBus().isRegistered(this)){
            application.getEventBus().register(this);
        }
        // The media upload handler is rebound together with the bridge, so both target the same
        // activity and view.
        application.getMediaUploadHandler().setContext(activity, webView);
    }


    @JavascriptInterface
    @Override
	public void requestLocation() {
        // Both fine and coarse location must be granted before a location request is posted.
        // Otherwise only the permission dialog appears, and the page must call again after it is
        // granted.
        if (EasyPermissions.hasPermissions(this.activity, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            application.getEventBus().post(new RequestLocationEvent(true));
        } else {
            EasyPermissions.requestPermissions(this.activity, "Um den aktuellen Standort zu übertragen, wird Zugriff auf den Standort benötigt", 9865, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
            return;
        }
    }

    /**
     * Answers the page once per LocationUpdateEvent from the bus, then posts
     * StopLocationTrackingEvent so only one fix is reported per request.
     */
    public void onEventMainThread(LocationUpdateEvent event) {
        Map<String, Object> params = new HashMap<>();
        params.put("geoLat", event.location.getLatitude());
        params.put("geoLng", event.location.getLongitude());
        String json = new GsonBuilder().create().toJson(params);
        // For latitude 52.5 and longitude 13.4, the page receives a locationDetermined event whose
        // detail is {"geoLat":52.5,"geoLng":13.4}.
        String js = "javascript:window.dispatchEvent(new CustomEvent('locationDetermined',{detail: "+ json +"}))";
        caller.loadUrl(js);

        application.getEventBus().post(new StopLocationTrackingEvent());
    }

    /**
     * Id passed by the page to takePicture or openImagePicker and echoed back to onImageResult, so
     * the page can tell which image the result belongs to.
     */
    private String lastImageId;
    public static final int CAMERA_RESULT = 8111;
    public static final int FILE_CHOOSER_RESULT = 2333;
    public static final int FILE_ATTACHMENT_PICKER_RESULT = 2334;
    public static final int VIDEO_PICKER_RESULT = 2335;
    public static final int MEDIA_PICKER_RESULT = 2337;

    @JavascriptInterface
	public void takePicture(String imageid) {
        lastImageId = imageid;
        // Check for the camera and external storage permissions
        if (EasyPermissions.hasPermissions(this.activity, android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The photo target file is created before the camera starts; processCameraResult later
            // reads this same file.
            lastfile = CameraHelper.createImageFile("webview");
            Intent cameraIntent = CameraHelper.createCameraIntent(FileProvider.getUriForFile(activity, application.getPackageName() + ".fileprovider", lastfile));
            application.setActivityStarted(true);
            activity.startActivityForResult(cameraIntent, CAMERA_RESULT);
        } else {
            // Ask for the permissions
            EasyPermissions.requestPermissions(this.activity, this.activity.getString(R.string.resourceuploadfragment_camera_rationale), 9765,
                    android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

	/**
	 * True opens the URL in a Chrome custom tab, false posts it on the bus for the app's own
	 * WebView; null or empty URLs are ignored.
	 */
	@JavascriptInterface
	public void openUrl(String url, boolean internalbrowser) {
		
		if (StringUtils.isEmpty(url)) return;

        if(internalbrowser){
            application.setActivityStarted(true);
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.launchUrl(this.activity, Uri.parse(url));
        }else{
            //forward to our WebView because its internal
            application.getEventBus().post(new OpenUrlInternalEvent(url));
        }
	}

    @JavascriptInterface
    public void openImagePicker() {
        // Without an id, the result is reported under "chat".
        this.openImagePicker("chat");
    }

    @JavascriptInterface
    public void openImagePicker(String imageid){

        lastImageId = imageid;
        // Check for the camera and external storage permissions
        if (EasyPermissions.hasPermissions(this.activity, android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            application.setActivityStarted(true);
            // Checks the same camera and storage permissions as takePicture, then starts the
            // cropper library's pick-image activity.
            CropImage.startPickImageActivity(activity);
        } else {
            // Ask for the permissions
            EasyPermissions.requestPermissions(this.activity, this.activity.getString(R.string.resourceuploadfragment_camera_rationale), 9765, android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @JavascriptInterface
    @Override
    public void openMediaPicker(String options) {
        // The media and camera pickers and the upload are handled entirely by the application's
        // media upload handler, which setContext bound to the current view.
        application.getMediaUploadHandler().openMediaPicker(options);
    }

    @JavascriptInterface
    @Override
    public void openCameraPicker(String options) {
        application.getMediaUploadHandler().openCameraPicker(options);
    }

    @JavascriptInterface
    public void uploadFiles(String callback){
        application.getMediaUploadHandler().uploadFiles(callback);
    }

    public void onMediaPickerResult(Intent result) throws Exception{
        application.getMediaUploadHandler().onMediaPickerResult(result);
    }

    @JavascriptInterface
    public void openAttachmentPicker(){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        // Any MIME type may be picked; the result comes back under FILE_ATTACHMENT_PICKER_RESULT.
        activity.startActivityForResult(intent, FILE_ATTACHMENT_PICKER_RESULT);

    }

    public void processAttachmentPickerResult(Intent data){
        try {

            Uri uri = data.getData();
            application.getContentResolver().openInputStream(uri).close();


        } catch (Throwable e) {
            Log.e("Fehler", e.getMessage());
        }
    }

    // selects which JavaScript callback receives the scan result
    private int codeScanCallbackVersion = 1;

    @JavascriptInterface
    public void openCodeScanner() {
        IntentIntegrator scanIntegrator = new IntentIntegrator(activity);
        scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        scanIntegrator.setPrompt("");
        scanIntegrator.setBeepEnabled(true);
        SpecialUrlHandler.lastQRActivator = null;
        // Each scanner entry point records which callback style the next IntentResult uses and
        // clears lastQRActivator first.
        codeScanCallbackVersion = 1;
        scanIntegrator.initiateScan();
    }

    @JavascriptInterface
    public void openCodeScannerV2() {
        IntentIntegrator scanIntegrator = new IntentIntegrator(activity);
        scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        scanIntegrator.setCaptureActivity(CaptureActivityPortrait.class);
        scanIntegrator.setPrompt("Das ist ein test");
        scanIntegrator.setBeepEnabled(true);
        SpecialUrlHandler.lastQRActivator = null;
        // Version 2 uses the portrait capture activity and answers with a DOM event instead of a
        // global function.
        codeScanCallbackVersion = 2;
        scanIntegrator.initiateScan();
    }

    /**
     * A scan of it's 50% reaches the page as 'it\'s 50\x25'. The \x25 keeps the javascript: URL
     * from treating % as the start of a percent escape.
     */
    public void onEventMainThread(IntentResult data) {
        // escape the scanned text so it stays inside the single-quoted JS string
        String content = data.getContents().replace("\\", "\\\\").replace("'", "\\'").replace("%", "\\x25")
                .replace("\r", "\\r").replace("\n", "\\n");
        if(codeScanCallbackVersion == 1){
            String js = "javascript:onScanResult('" + data.getFormatName() + "', '" + content + "')";
            caller.loadUrl(js);
        }else{
            String js = "javascript:window.dispatchEvent(new CustomEvent('qr-code-scanned',{detail:'"+content+"'}))";
            caller.loadUrl(js);
        }
    }

    private File lastfile;
    Integer userScaleHeight = 900;
    Integer userScaleWidth = 1200;

    /**
     * Handles both the camera and a picked image. When the intent carries a data URI, that content
     * is first copied into a new temp file. Either way the file is processed, Base64-encoded and
     * sent to onImageResult with lastImageId.
     */
    public void processCameraResult(Intent data) {
        try {
            if (data != null && data.getData() != null) { // a picked image instead of a photo
                lastfile = CameraHelper.createImageFile("webview");
                FileUtils.copyInputStreamToFile(activity.getContentResolver().openInputStream(data.getData()), lastfile);
            }
            // Arguments 900, 600 and 90 are passed to CameraHelper as given; the file is rewritten
            // before it is read back below.
            CameraHelper.processCameraResult(lastfile, 900, 600, 90);
            byte[] imageBytes = FileUtils.readFileToByteArray(lastfile);
            String base64Data = Base64.encodeToString(imageBytes, Base64.DEFAULT);
            String js = "javascript:onImageResult('" + lastImageId + "', '" + base64Data + "')";
            caller.loadUrl(js);

        }catch (Exception e ){
            // Any failure is only logged, and the page receives no onImageResult call.
            Log.e("Fehler", "camera result failed", e);
        }
    }

    private ValueCallback<Uri[]> filePathCallback;

    /**
     * Stores the WebView's callback and offers only images, whatever the page's accept types are.
     */
    public void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams){
        fileChooserParams.getAcceptTypes();
        this.filePathCallback = filePathCallback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, FILE_CHOOSER_RESULT);

    }

    /**
     * Hands exactly one URI back to the stored callback, completing the file input that
     * onShowFileChooser took over.
     */
    public void processFileChooserResult(Intent data){

        filePathCallback.onReceiveValue(new Uri[]{data.getData()});
    }


    @JavascriptInterface
    public void checkPasteboard(){
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.hasPrimaryClip();
    }

    @JavascriptInterface
    @Override
    public boolean isNativeAndroid(){
        // Lets page scripts detect the platform: this bridge always answers Android true and iOS
        // false.
        return true;
    }

    @JavascriptInterface
    @Override
    public boolean isNativeIOS(){
        return false;
    }
}
