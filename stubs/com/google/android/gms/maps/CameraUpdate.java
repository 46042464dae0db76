// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Play services Maps): a new camera target, with or
// without a new zoom level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng mTarget;
    final Float mZoom;

    CameraUpdate(LatLng target, Float zoom) {
        mTarget = target;
        mZoom = zoom;
    }
}
