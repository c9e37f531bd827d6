package com.lorvalix;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Hands the device location to a LocationResult: first the last known fix of the enabled providers
 * (null when there is none), then every update of the GPS and network providers until
 * stopGettingLocationUpdates().
 */
public class LocationHelper {

	private LocationManager locationManager;
	private LocationResult locationResult;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			locationResult.gotLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Returns false when neither the GPS nor the network provider is enabled or the location
	 * permission is missing; nothing is delivered then.
	 */
	public boolean getLocation(Context context, LocationResult result) {
		locationResult = result;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!gps && !network) {
			return false;
		}
		try {
			Location last = null;
			if (gps) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
				last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (network) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
				Location net = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (last == null || (net != null && net.getTime() > last.getTime())) {
					last = net;
				}
			}
			locationResult.gotLocation(last);
		} catch (SecurityException e) {
			return false;
		}
		return true;
	}

	public void stopGettingLocationUpdates() {
		locationManager.removeUpdates(listener);
	}

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}
}
