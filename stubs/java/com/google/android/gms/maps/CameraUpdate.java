// Stand-in for Google Maps (Play services is a host app that is not here): only the members the
// app calls. It fetches no tiles; MapView draws the camera's view of the polylines on a plain view.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A change of the camera, made by CameraUpdateFactory and applied by GoogleMap.
 */
public final class CameraUpdate {

    interface Change {
        CameraPosition apply(CameraPosition current);
    }

    final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }
}
