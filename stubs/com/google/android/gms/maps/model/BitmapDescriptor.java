// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Play services Maps): an image for a
// marker or a stamp, kept as a bitmap or a drawable resource id.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap mBitmap;
    final int mResourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        mBitmap = bitmap;
        mResourceId = resourceId;
    }
}
