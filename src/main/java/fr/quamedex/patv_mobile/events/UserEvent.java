/*
 * Immutable event holding a single type string, set at construction.
 */
package fr.quamedex.patv_mobile.events;

public class UserEvent {

    public final String type;

    public UserEvent(String type) {
        this.type = type;
    }
}
