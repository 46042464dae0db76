// Stand-in for com.google.android.gms.maps.model.StampStyle (Google Play services Maps): an image repeated along a line.
package com.google.android.gms.maps.model;

public class StampStyle {
    private final BitmapDescriptor mImage;

    StampStyle(BitmapDescriptor image) {
        mImage = image;
    }
}
