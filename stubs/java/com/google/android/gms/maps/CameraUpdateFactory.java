// Stand-in for Google Maps (Play services is a host app that is not here): only the members the
// app calls. It fetches no tiles; MapView draws the camera's view of the polylines on a plain view.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate(current -> cameraPosition);
    }

    /** Moves the target and sets the zoom; tilt and bearing stay. */
    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(current -> new CameraPosition.Builder(current).target(latLng).zoom(zoom).build());
    }
}
