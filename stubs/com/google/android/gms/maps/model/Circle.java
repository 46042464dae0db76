// Stand-in for com.google.android.gms.maps.model.Circle (Google Play services Maps): a circle on a map, made by
// GoogleMap.addCircle from its options.
package com.google.android.gms.maps.model;

public final class Circle {
    private final CircleOptions mOptions;

    public Circle(CircleOptions options) {
        mOptions = options;
    }
}
