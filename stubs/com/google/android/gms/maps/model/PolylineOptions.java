// Stand-in for com.google.android.gms.maps.model.PolylineOptions (Google Play services Maps): each setter changes
// this object and returns it.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;

public final class PolylineOptions {
    final ArrayList<LatLng> mPoints = new ArrayList<LatLng>();
    final ArrayList<StyleSpan> mSpans = new ArrayList<StyleSpan>();
    float mWidth = 10;
    int mColor = 0xff000000;
    /**
     * Null until set here; the real options start with a ButtCap at each end.
     */
    Cap mStartCap;
    Cap mEndCap;
    int mJointType;

    public PolylineOptions add(LatLng... points) {
        Collections.addAll(mPoints, points);
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points)
            mPoints.add(point);
        return this;
    }

    public PolylineOptions addSpan(StyleSpan span) {
        mSpans.add(span);
        return this;
    }

    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    public PolylineOptions startCap(Cap startCap) {
        mStartCap = startCap;
        return this;
    }

    public PolylineOptions endCap(Cap endCap) {
        mEndCap = endCap;
        return this;
    }

    public PolylineOptions jointType(int jointType) {
        mJointType = jointType;
        return this;
    }
}
