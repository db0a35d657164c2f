/*
 * Immutable event that pairs a type string with a message string.
 */
package fr.quamedex.patv_mobile.events;

public class GCMEvent {

    public final String type;
    public final String message;

    public GCMEvent(String type, String message) {
        this.type = type;
        this.message = message;
    }
}
