/*
 * Lets the page pick files or shoot a photo or video, collects the resulting URIs, and later sends
 * them to a page callback. setContext must be called first. openMediaPicker and openCameraPicker
 * start an activity with MEDIA_PICKER_RESULT, and the screen passes that result to
 * onMediaPickerResult. uploadFiles then reads every collected file into JSON, calls the named
 * callback and empties the list.
 */
package de.vmapit.gba.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.tellavio.webview.WebViewJavascriptInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/** Picks media for the page and hands the picked files to it. */
public class MediaUploadHandler {
    /**
     * Gson fills these fields from the page's JSON, and missing keys keep the defaults, so "{}"
     * means a single image.
     */
    static class Options {
        String type = "image/*";
        boolean multiple;
    }

    private Activity activity;
    private WebView webView;
    /**
     * Set only while a photo capture is pending, because the camera returns no data and this URI
     * is then the result.
     */
    private Uri cameraUri;
    /**
     * Collects URIs across results until uploadFiles, so several picks made before one upload are
     * sent together.
     */
    private final List<Uri> files = new ArrayList<>();

    public void setContext(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public void openMediaPicker(String options) {
        Options o = new Gson().fromJson(options, Options.class);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType(o.type).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, o.multiple);
        activity.startActivityForResult(intent, WebViewJavascriptInterface.MEDIA_PICKER_RESULT);
    }

    public void openCameraPicker(String options) {
        Intent intent;
        // A type starting with "video" starts a plain video capture with no output URI; its result
        // carries the URI in the data.
        if (new Gson().fromJson(options, Options.class).type.startsWith("video")) {
            intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        } else {
            // The authority is the package name plus ".fileprovider"; the file lies in
            // CameraHelper.dir.
            cameraUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", CameraHelper.createImageFile("media"));
            intent = CameraHelper.createCameraIntent(cameraUri);
        }
        activity.startActivityForResult(intent, WebViewJavascriptInterface.MEDIA_PICKER_RESULT);
    }

    public void onMediaPickerResult(Intent result) {
        ClipData clip = result == null ? null : result.getClipData();
        // A multi-select arrives as ClipData and a single pick as data; when neither is present,
        // the pending photo URI is used.
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) files.add(clip.getItemAt(i).getUri());
        } else if (result != null && result.getData() != null) {
            files.add(result.getData());
        } else if (cameraUri != null) {
            files.add(cameraUri);
        }
        // Cleared after every result, so a photo URI cannot be added again by a later, unrelated
        // result.
        cameraUri = null;
    }

    public void uploadFiles(String callback) {
        JsonArray array = new JsonArray();
        try {
            for (Uri uri : files) {
                JsonObject file = new JsonObject();
                // The name is the URI's last path segment, and the type is null when the content
                // resolver knows none.
                file.addProperty("name", uri.getLastPathSegment());
                file.addProperty("type", activity.getContentResolver().getType(uri));
                try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                    // NO_WRAP keeps the Base64 on one line, because it ends up inside a
                    // javascript: URL.
                    file.addProperty("data", Base64.encodeToString(IOUtils.toByteArray(in), Base64.NO_WRAP));
                }
                array.add(file);
            }
        } catch (IOException e) {
            // On a read failure the remaining files are skipped, and the files read so far are
            // still sent.
            Log.e("MediaUploadHandler", "reading picked file failed", e);
        }
        // The list is cleared even after a failure, so the next upload starts empty.
        files.clear();
        // Example: two files give done([{"name":…,"type":…,"data":…},{…}]), and an empty list
        // gives done([]).
        webView.loadUrl("javascript:" + callback + "(" + array + ")");
    }
}
