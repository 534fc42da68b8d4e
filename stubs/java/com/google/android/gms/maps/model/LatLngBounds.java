// Stand-in for Google Maps (Play services is a host app that is not here): only the members the
// app calls. It fetches no tiles; MapView draws the camera's view of the polylines on a plain view.
package com.google.android.gms.maps.model;

/**
 * The rectangle spanned by the points included in a Builder.
 */
public final class LatLngBounds {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY;
        private double east = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            west = Math.min(west, point.longitude);
            east = Math.max(east, point.longitude);
            return this;
        }
    }
}
