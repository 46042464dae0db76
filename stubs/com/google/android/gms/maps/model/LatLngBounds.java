// Stand-in for com.google.android.gms.maps.model.LatLngBounds (Google Play services Maps): a lat/lng box.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * No check here; the real one throws IllegalArgumentException when the northeast latitude is
     * below the southwest one.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude)
            return false;
        if (southwest.longitude <= northeast.longitude)
            return southwest.longitude <= point.longitude && point.longitude <= northeast.longitude;
        // the box crosses the antimeridian
        return southwest.longitude <= point.longitude || point.longitude <= northeast.longitude;
    }
}
