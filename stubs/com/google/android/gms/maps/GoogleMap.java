// Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services Maps): draws nothing; keeps its markers,
// polylines, circles, listeners and camera, tells the camera listeners (later, on the main thread) when the camera
// moves, and works out its visible region from the camera and its view's size (Web Mercator, 256 dp tiles).
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;

public final class GoogleMap {
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    private final SupportMapFragment mFragment;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<Marker> mMarkers = new ArrayList<Marker>();
    private final ArrayList<Polyline> mPolylines = new ArrayList<Polyline>();
    private final ArrayList<Circle> mCircles = new ArrayList<Circle>();
    private CameraPosition mCamera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);

    private InfoWindowAdapter mInfoWindowAdapter;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMapClickListener mOnMapClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private OnCameraMoveListener mOnCameraMoveListener;
    private OnCameraChangeListener mOnCameraChangeListener;

    GoogleMap(SupportMapFragment fragment) {
        mFragment = fragment;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, mPolylines);
        mPolylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        mCircles.add(circle);
        return circle;
    }

    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
        mCircles.clear();
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public void moveCamera(CameraUpdate update) {
        float zoom = update.mZoom == null ? mCamera.zoom : update.mZoom;
        mCamera = CameraPosition.fromLatLngZoom(update.mTarget, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnCameraMoveListener != null)
                    mOnCameraMoveListener.onCameraMove();
                if (mOnCameraChangeListener != null)
                    mOnCameraChangeListener.onCameraChange(mCamera);
            }
        });
    }

    // no animation: the camera is simply moved
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        // view size in dp; a phone-sized 360 x 640 until the view is laid out
        double width = 360;
        double height = 640;
        View view = mFragment.getView();
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            float density = view.getResources().getDisplayMetrics().density;
            width = view.getWidth() / density;
            height = view.getHeight() / density;
        }
        double worldSize = 256 * Math.pow(2, mCamera.zoom);
        double sinLat = Math.sin(Math.toRadians(mCamera.target.latitude));
        double centerX = (mCamera.target.longitude + 180) / 360 * worldSize;
        double centerY = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize;
        double north = yToLatitude(Math.max(0, centerY - height / 2) / worldSize);
        double south = yToLatitude(Math.min(worldSize, centerY + height / 2) / worldSize);
        double west = -180;
        double east = 180;
        if (width < worldSize) {
            west = (centerX - width / 2) / worldSize * 360 - 180;
            east = (centerX + width / 2) / worldSize * 360 - 180;
        }
        LatLng farLeft = new LatLng(north, west);
        LatLng farRight = new LatLng(north, east);
        LatLng nearLeft = new LatLng(south, west);
        LatLng nearRight = new LatLng(south, east);
        return new Projection(new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight)));
    }

    private static double yToLatitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    public boolean setIndoorEnabled(boolean enabled) {
        return true;
    }

    public boolean setMapStyle(MapStyleOptions style) {
        // Always true here, even for JSON that can't be parsed; the real map returns false then.
        return true;
    }

    /**
     * Does nothing here; the real call turns on the my-location layer and needs a location
     * permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /**
     * Only kept: nothing here calls the adapter or the click listeners, while the real map calls
     * them on taps.
     */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        mOnCameraMoveListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }
}
