// Stand-in for com.google.android.gms.maps.model.CameraPosition (Google Play services Maps): where the camera looks.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        // No null check here; the real CameraPosition throws NullPointerException for a null
        // target.
        return new CameraPosition(target, zoom);
    }
}
