/*
 * Posted on the app's bus to make GbaApplication start GPS updates.
 */
package de.vmapit.gba.event;

public class RequestLocationEvent {
    public final boolean start;

    public RequestLocationEvent(boolean start) {
        this.start = start;
    }
}
