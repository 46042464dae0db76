// Stand-in for com.google.android.gms.maps.model.LatLng (Google Play services Maps): a point on the earth.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    // as the real one: latitude clamped to [-90, 90], longitude wrapped into [-180, 180)
    public LatLng(double latitude, double longitude) {
        if (-180.0 <= longitude && longitude < 180.0)
            this.longitude = longitude;
        else
            this.longitude = ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
    }
}
