// Stand-in for Google Maps (Play services is a host app that is not here): only the members the
// app calls. It fetches no tiles; MapView draws the camera's view of the polylines on a plain view.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean allGesturesEnabled = true;

    UiSettings() {
    }

    /** With gestures off, a drag on the MapView no longer moves the camera. */
    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }

    boolean areAllGesturesEnabled() {
        return allGesturesEnabled;
    }
}
