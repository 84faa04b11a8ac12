// Stand-in for the image cropper library's CropImage, which no registry here serves:
// only the image pick that the app calls, as a plain image pick intent.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;

public final class CropImage {
    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;

    public static void startPickImageActivity(Activity activity) {
        // Opens only a content picker, unlike the library's camera-and-gallery chooser.
        activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }
}
