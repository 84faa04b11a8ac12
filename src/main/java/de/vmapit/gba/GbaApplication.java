/*
 * Holds the app-wide state shared by the web screens: a Paper store initialised first in onCreate,
 * one EventBus, one MediaUploadHandler, and the progress view of the screen in front. Screens and
 * the bridge post events on the bus. The application subscribes to it at the end of onCreate. It
 * turns OpenUrlInternalEvent into a new web screen, RequestLocationEvent into GPS updates and
 * StopLocationTrackingEvent into their removal. Each GPS fix goes back on the same bus as a
 * LocationUpdateEvent. Configuration values come from resources, while the device id and tokens
 * come from Paper.
 */
package de.vmapit.gba;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;

import de.greenrobot.event.EventBus;
import de.vmapit.R;
import de.vmapit.gba.activities.ListDetailActivity;
import de.vmapit.gba.event.LocationUpdateEvent;
import de.vmapit.gba.event.OpenUrlInternalEvent;
import de.vmapit.gba.event.RequestLocationEvent;
import de.vmapit.gba.event.StopLocationTrackingEvent;
import de.vmapit.gba.utils.CameraHelper;
import de.vmapit.gba.utils.MediaUploadHandler;
import de.vmapit.portal.dto.JwtToken;
import de.vmapit.portal.dto.ProjectSpecification;

import io.paperdb.Paper;

import java.util.UUID;

public class GbaApplication extends Application implements LocationListener {
    /**
     * A private instance rather than the library default, so posters and subscribers only meet if
     * they get it through getEventBus.
     */
    private final EventBus eventBus = new EventBus();
    private final MediaUploadHandler mediaUploadHandler = new MediaUploadHandler();
    private boolean activityStarted;
    /** The progress indicator of the web screen in front; set by that screen. */
    public View progress;

    @Override
    public void onCreate() {
        super.onCreate();
        // Paper must be initialised before any book is touched, including the write just below and
        // every later getAppDeviceId or getJwtToken.
        Paper.init(this);
        // CameraHelper has no directory for photo files until this runs, so photo files always
        // land in the cache directory.
        CameraHelper.dir = getCacheDir();
        // Only the first launch writes the specification; later launches keep whatever is already
        // stored under that key.
        if (!Paper.book("global").contains("ProjectSpecification")) {
            Paper.book("global").write("ProjectSpecification", new ProjectSpecification(getString(R.string.project_name)));
        }
        // Registration comes last, so the onEventMainThread handlers below only start receiving
        // once Paper and CameraHelper are ready.
        eventBus.register(this);
    }

    public String getServerUrl() {
        return getString(R.string.server_url);
    }

    public String getCDNRootUrl() {
        return getString(R.string.cdn_root_url);
    }

    public String getTrustedServer() {
        return getString(R.string.trusted_servers);
    }

    public int getAnalyticsPageId() {
        return getResources().getInteger(R.integer.analytics_page_id);
    }

    public boolean isPreviewApp() {
        return getResources().getBoolean(R.bool.preview_app);
    }

    public String getAppDeviceId() {
        // The id is generated on the first call and persisted, so every later call and launch
        // returns the same string until the app's data is cleared.
        String id = Paper.book().read("deviceId");
        if (id == null) {
            id = UUID.randomUUID().toString();
            Paper.book().write("deviceId", id);
        }
        return id;
    }

    public JwtToken getJwtToken() {
        // Falls back to a JwtToken wrapping null, so callers always get an object and must check
        // getToken for null instead.
        return Paper.book().read("jwtToken", new JwtToken(null));
    }

    public boolean weAreOnline() {
        // getActiveNetworkInfo returns null when there is no network at all, which also counts as
        // offline here.
        NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void setActivityStarted(boolean activityStarted) {
        this.activityStarted = activityStarted;
    }

    public void showGlobalProgress(boolean show) {
        // progress stays null until a screen's onResume sets it; before that the call does
        // nothing.
        if (progress != null) progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public MediaUploadHandler getMediaUploadHandler() {
        return mediaUploadHandler;
    }

    public void onEventMainThread(OpenUrlInternalEvent event) {
        // The application is not an activity, so the new screen must be started in a new task; the
        // screen loads the url extra.
        startActivity(new Intent(this, ListDetailActivity.class).putExtra("url", event.url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void onEventMainThread(RequestLocationEvent event) {
        // minTime 0 and minDistance 0 deliver every GPS fix to this listener. Without location
        // permission, the SecurityException is logged and no listener is registered.
        try {
            ((LocationManager) getSystemService(LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        } catch (SecurityException e) {
            Log.e("GbaApplication", "no location permission", e);
        }
    }

    /**
     * Removes every update registration for this listener, whichever request created it.
     */
    public void onEventMainThread(StopLocationTrackingEvent event) {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix goes back on the same bus, so any registered subscriber, such as the bridge,
        // receives it.
        eventBus.post(new LocationUpdateEvent(location));
    }
}
