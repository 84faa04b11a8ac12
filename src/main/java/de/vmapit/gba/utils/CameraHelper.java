/*
 * Creates photo files and camera intents, and scales captured images in place. dir must be set
 * before createImageFile; GbaApplication.onCreate sets it.
 */
package de.vmapit.gba.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CameraHelper {
    /** Where photos go; the FileProvider's paths cover it. Set by the application. */
    public static File dir;

    public static File createImageFile(String prefix) {
        // The millisecond timestamp keeps names apart, for example media_<millis>.jpg. Two calls
        // with the same prefix in the same millisecond name the same file.
        return new File(dir, prefix + "_" + System.currentTimeMillis() + ".jpg");
    }

    public static Intent createCameraIntent(Uri uri) {
        // The camera app writes into the given content URI, so it needs the write grant.
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /** Scales the image down to fit maxWidth x maxHeight, keeping its aspect, and writes it back as JPEG. */
    public static void processCameraResult(File file, int maxWidth, int maxHeight, int quality) throws IOException {
        // Worked example with maxWidth and maxHeight of 900 and an 1800x1000 image: scale = min(1,
        // min(0.5, 0.9)) = 0.5, giving 900x500. The outer min with 1 means images are never
        // enlarged, so a 300x200 image keeps its size.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        // Overwrites the original file, so the caller keeps using the same path or URI.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }
}
