// Stand-in for com.google.android.gms.maps.model.JointType (Google Play services Maps): how line segments join.
package com.google.android.gms.maps.model;

public final class JointType {
    public static final int ROUND = 2;

    private JointType() {
    }
}
