// Stand-in for com.google.android.gms.maps.MapsInitializer (Google Play services Maps): there is no map renderer
// to load, so initialising succeeds at once with the renderer asked for.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public enum Renderer {
        LEGACY, LATEST
    }

    private MapsInitializer() {
    }

    public static int initialize(Context context, Renderer preferredRenderer, OnMapsSdkInitializedCallback callback) {
        callback.onMapsSdkInitialized(preferredRenderer);
        return 0; // ConnectionResult.SUCCESS
    }
}
