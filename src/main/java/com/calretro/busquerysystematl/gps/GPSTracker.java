package com.calretro.busquerysystematl.gps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/**
 * Follows both the network and GPS providers and passes each update on to the listener.
 */
public class GPSTracker implements LocationListener {

	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters
	private static final long MIN_TIME_BW_UPDATES = 1000 * 60; // 1 minute

	private final Context mContext;
	private LocationListener mListener;
	protected LocationManager locationManager;

	boolean bGPSEnabled = false;
	boolean bNetworkEnabled = false;
	boolean bCanGetLocation = false;

	Location location;
	double latitude;
	double longitude;
	// 0: no fix, 1: network (indoor) fix, 2: GPS fix
	int locationType = 0;

	public GPSTracker(Context context, LocationListener listener) {
		mContext = context;
		mListener = listener;
		// Construction already starts listening for updates; stopUsingGPS ends it.
		getLocation();
	}

	public Location getLocation() {
		try {
			// Either fine or coarse permission is enough to go on.
			if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return null;
			}
			locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

			bGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			bNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// With both providers off, canGetLocation stays false.
			if (!bGPSEnabled && !bNetworkEnabled)
				return null;

			bCanGetLocation = true;
			// Network comes first, so a GPS last fix, when present, overwrites the network one.
			// Without any last fix this returns null until an update arrives.
			if (bNetworkEnabled) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
						MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
				Location last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (last != null) {
					setLocation(last, 1);
				}
			}
			if (bGPSEnabled) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
				Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (last != null) {
					setLocation(last, 2);
				}
			}
		} catch (Exception e) {
		}
		return location;
	}

	void setLocation(Location newLocation, int type) {
		location = newLocation;
		latitude = newLocation.getLatitude();
		longitude = newLocation.getLongitude();
		locationType = type;
	}

	/**
	 * Stops the callbacks. Does nothing when getLocation never got the location manager.
	 */
	public void stopUsingGPS() {
		try {
			if (locationManager != null) {
				locationManager.removeUpdates(GPSTracker.this);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * With use false nothing changes. A simulated point counts as a GPS fix, but the location
	 * object is left as it was.
	 */
	public void setSimulatedLocation(boolean use, double lat, double lng) {
		if (use) {
			latitude = lat;
			longitude = lng;
			locationType = 2;
			bCanGetLocation = true;
		}
	}

	/**
	 * Ready after any fix or simulated point.
	 */
	public boolean isReady() {
		return locationType != 0;
	}

	public int getLocationType() {
		return locationType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public boolean canGetLocation() {
		return bCanGetLocation;
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		// Every provider other than GPS is counted as a network fix.
		setLocation(newLocation, LocationManager.GPS_PROVIDER.equals(newLocation.getProvider()) ? 2 : 1);
		if (mListener != null)
			mListener.onLocationChanged(newLocation);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
