/*
 * Posted on the app's bus to make GbaApplication stop GPS updates.
 */
package de.vmapit.gba.event;

public class StopLocationTrackingEvent {
}
