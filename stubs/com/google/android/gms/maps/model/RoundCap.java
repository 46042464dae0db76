// Stand-in for com.google.android.gms.maps.model.RoundCap (Google Play services Maps): a round line end.
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {
}
