// Stand-in for com.google.android.gms.maps.model.CustomCap (Google Play services Maps): a line end drawn with an image.
package com.google.android.gms.maps.model;

public final class CustomCap extends Cap {
    private final BitmapDescriptor mBitmapDescriptor;
    private final float mRefWidth;

    public CustomCap(BitmapDescriptor bitmapDescriptor, float refWidth) {
        mBitmapDescriptor = bitmapDescriptor;
        mRefWidth = refWidth;
    }
}
