/*
 * Keeps one shared system location subscription alive while at least one app listener is
 * registered. The first addListener starts updates through the best provider if permission is
 * held, and the last removeListener stops them. Each fix is stored through
 * LocationService.setLastLocation and then passed to every listener. A missing permission or
 * provider is reported to all listeners as an error.
 */
package com.lanmetra.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Pushes location updates to registered listeners (e.g. the map re-sorts locations when the user
 * moves). Updates start with the first listener, when location permission is granted.
 */
public class LocationTracker {

	/** Minimum time and distance between updates. */
	private static final long MIN_TIME_MS = 60000;
	/**
	 * Passed to requestLocationUpdates: 60000 ms is one minute between fixes, and 100 m is the
	 * least movement before a new fix.
	 */
	private static final float MIN_DISTANCE_M = 100;

	public interface LocationListener {
		void onLocationUpdated(Location location);

		void onLocationError(String message);

		String getHandlerId();
	}

	private static LocationTracker instance;

	private final List<LocationListener> listeners = new ArrayList<LocationListener>();
	/**
	 * True only between a successful requestLocationUpdates and the removeUpdates in
	 * removeListener; it stops the tracker from subscribing twice.
	 */
	private boolean tracking;

	private final android.location.LocationListener systemListener = new android.location.LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			LocationService.getInstance().setLastLocation(location);
			// Iterates a copy so a listener can add or remove listeners inside its callback
			// without a ConcurrentModificationException.
			for (LocationListener l : new ArrayList<LocationListener>(listeners)) {
				l.onLocationUpdated(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) { }

		@Override
		public void onProviderEnabled(String provider) { }

		@Override
		public void onProviderDisabled(String provider) { }
	};

	public static synchronized LocationTracker getInstance() {
		if (instance == null) instance = new LocationTracker();
		return instance;
	}

	public void addListener(LocationListener listener) {
		// Duplicates are found with equals, so registering the same listener twice neither adds it
		// again nor retries tracking.
		if (listener == null || listeners.contains(listener)) return;
		listeners.add(listener);
		startTracking();
	}

	public void removeListener(LocationListener listener) {
		listeners.remove(listener);
		if (listeners.isEmpty() && tracking) {
			LocationManager manager = (LocationManager) TheChurchApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
			manager.removeUpdates(systemListener);
			tracking = false;
		}
	}

	@SuppressLint("MissingPermission")
	private void startTracking() {
		if (tracking) return;
		Context context = TheChurchApp.getAppContext();
		// Without permission, tracking stays false, so the next addListener tries again; the error
		// reaches every registered listener, not only the new one.
		if (!LocationService.hasLocationPermission(context)) {
			notifyError("Location permission not granted");
			return;
		}
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String provider = LocationService.bestProvider(manager);
		if (provider == null) {
			notifyError("No location provider available");
			return;
		}
		manager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, systemListener, Looper.getMainLooper());
		tracking = true;
	}

	private void notifyError(String message) {
		for (LocationListener l : new ArrayList<LocationListener>(listeners)) {
			l.onLocationError(message);
		}
	}
}
