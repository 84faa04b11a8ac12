package de.vmapit.gba.component.bonusbooklet;

import com.journeyapps.barcodescanner.CaptureActivity;

/** The scanner's capture activity, fixed to portrait in the manifest. */
public class CaptureActivityPortrait extends CaptureActivity {
}
