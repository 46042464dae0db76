// Stand-in for uk.me.jstott.jcoord.LatLng (JCoord): a latitude and longitude in degrees.
package uk.me.jstott.jcoord;

/**
 * Only the constructor and two getters exist here. JCoord's LatLng also offers distance and
 * grid-reference conversions.
 */
public class LatLng {
    private final double mLat;
    private final double mLng;

    public LatLng(double lat, double lng) {
        mLat = lat;
        mLng = lng;
    }

    public double getLat() {
        return mLat;
    }

    public double getLng() {
        return mLng;
    }
}
