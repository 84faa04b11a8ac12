/*
 * Carries one GPS fix from GbaApplication to the bus subscribers.
 */
package de.vmapit.gba.event;

import android.location.Location;

public class LocationUpdateEvent {
    public final Location location;

    public LocationUpdateEvent(Location location) {
        this.location = location;
    }
}
