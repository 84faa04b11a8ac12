/*
 * Asks GbaApplication to open the URL in a new web screen.
 */
package de.vmapit.gba.event;

public class OpenUrlInternalEvent {
    public final String url;

    public OpenUrlInternalEvent(String url) {
        this.url = url;
    }
}
