// Stand-in for com.google.android.gms.maps.model.Cap (Google Play services Maps): how a line ends.
package com.google.android.gms.maps.model;

public class Cap {
    Cap() {
    }
}
