// Stand-in for com.google.android.gms.maps.model.Marker (Google Play services Maps): a marker on a map, made by
// GoogleMap.addMarker from its options; remove() takes it off the map's marker list. No info window is drawn; it only
// remembers whether one is shown.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> mMapMarkers;
    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private final BitmapDescriptor mIcon;
    private final float mRotation;
    private boolean bVisible = true;
    private float mZIndex;
    private boolean bInfoWindowShown;

    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        mMapMarkers = mapMarkers;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mSnippet = options.mSnippet;
        mIcon = options.mIcon;
        mRotation = options.mRotation;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng latlng) {
        mPosition = latlng;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public void setVisible(boolean visible) {
        bVisible = visible;
    }

    public void setZIndex(float zIndex) {
        mZIndex = zIndex;
    }

    public void showInfoWindow() {
        bInfoWindowShown = true;
    }

    public void hideInfoWindow() {
        bInfoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return bInfoWindowShown;
    }

    public void remove() {
        mMapMarkers.remove(this);
    }
}
