// Stand-in for com.google.android.gms.maps.model.Polyline (Google Play services Maps): a line on a map, made by
// GoogleMap.addPolyline from its options; remove() takes it off the map's line list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final PolylineOptions mOptions;
    private final List<Polyline> mMapPolylines;

    public Polyline(PolylineOptions options, List<Polyline> mapPolylines) {
        mOptions = options;
        mMapPolylines = mapPolylines;
    }

    public void remove() {
        mMapPolylines.remove(this);
    }
}
