/*
 * The launcher web screen; its statics hold the WebView geolocation prompt that is waiting for the
 * location permission answer.
 */
package de.vmapit.gba.navigation;

import android.webkit.GeolocationPermissions;

import de.vmapit.gba.activities.ListDetailActivity;

/** The launcher: the web screen with the app's start page (no URL in its intent). */
public class MainActivity4 extends ListDetailActivity {
    public static GeolocationPermissions.Callback activeLocationPermissionsCallback;
    public static String activeLocationOrigin;
}
