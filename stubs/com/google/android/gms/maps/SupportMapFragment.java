// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Play services Maps): an androidx Fragment
// whose view is an empty frame (nothing is drawn) and whose getMapAsync hands its GoogleMap to the callback.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    // as the real one, the callback runs later on the main thread
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (mMap == null)
            mMap = new GoogleMap(this);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }
}
