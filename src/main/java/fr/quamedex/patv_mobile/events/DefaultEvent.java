/*
 * Plain event holder that pairs an integer type with a Bundle of values; the one-argument
 * constructor supplies an empty Bundle.
 */
package fr.quamedex.patv_mobile.events;

import android.os.Bundle;

public class DefaultEvent {
    public int type;
    public Bundle body = new Bundle();

    public DefaultEvent(int type, Bundle body) {
        this.type = type;
        this.body = body;
    }

    public DefaultEvent(int type) {
        this(type, new Bundle());
    }
}
