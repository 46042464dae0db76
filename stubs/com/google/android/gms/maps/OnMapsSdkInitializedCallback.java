// Stand-in for com.google.android.gms.maps.OnMapsSdkInitializedCallback (Google Play services Maps).
package com.google.android.gms.maps;

public interface OnMapsSdkInitializedCallback {
    void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
