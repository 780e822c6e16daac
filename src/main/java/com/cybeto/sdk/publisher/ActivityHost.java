/*
 * Declares a visibility check, plus lifecycle and ad surface enums for hosts.
 */
package com.cybeto.sdk.publisher;

public interface ActivityHost {

    boolean isShowing();

    public enum ActivityState {
        STARTING, RESUMED, PAUSED, DESTROYED;
    }

    enum AdSurface {
        GW, VIDEO
    }
}
