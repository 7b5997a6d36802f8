/*
 * Keeps the newest location seen in one shared instance and refreshes it in two ways. Each
 * getLastLocation call scans every enabled provider's last known fix. When a callback is given, it
 * also asks the best provider for a current fix, which is posted to the main thread. Problems
 * reach the callback as onEvent strings rather than exceptions. distanceTo and formatDistance use
 * the stored location to show how far a church is, and getMapProvider picks the map implementation
 * from Play services availability.
 */
package com.lanmetra.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * The user's last known location with asynchronous updates, the distance to a church location
 * and its display string, and which map provider can be used.
 */
public class LocationService {

	/** The map implementation the locations screen can use. */
	public enum MapProvider { GOOGLE, NONE }

	public interface LocationCallback {
		void onLocationUpdated(Location location);

		void onEvent(String event);

		String getHandlerId();
	}

	/** onEvent values. */
	public static final String EVENT_PERMISSION_DENIED = "location_permission_denied";
	public static final String EVENT_UNAVAILABLE = "location_unavailable";

	private static final float METERS_PER_MILE = 1609.344f;

	private static LocationService instance;

	/**
	 * Written only by the provider scan and setLastLocation and never cleared, so it is still
	 * returned after permission is denied.
	 */
	private Location lastLocation;

	public static synchronized LocationService getInstance() {
		if (instance == null) instance = new LocationService();
		return instance;
	}

	/**
	 * The last known location (null when none is known). With a callback a fresh fix is also
	 * requested and delivered to it on the main thread.
	 */
	@SuppressLint("MissingPermission")
	public Location getLastLocation(final LocationCallback callback) {
		Context context = TheChurchApp.getAppContext();
		// Fine or coarse permission is enough; without either, the previously stored location is
		// still returned.
		if (!hasLocationPermission(context)) {
			if (callback != null) callback.onEvent(EVENT_PERMISSION_DENIED);
			return lastLocation;
		}
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			if (callback != null) callback.onEvent(EVENT_UNAVAILABLE);
			return lastLocation;
		}
		// getProviders(true) lists only enabled providers. A fix replaces the stored one only when
		// its timestamp is newer, so an older cached fix from another provider cannot overwrite a
		// fresher one.
		for (String provider : manager.getProviders(true)) {
			Location l = manager.getLastKnownLocation(provider);
			if (l != null && (lastLocation == null || l.getTime() > lastLocation.getTime())) {
				lastLocation = l;
			}
		}
		if (callback != null) {
			String provider = bestProvider(manager);
			if (provider == null) {
				callback.onEvent(EVENT_UNAVAILABLE);
			} else {
				// The executor posts each result to the main looper, so callbacks run on the main
				// thread whichever thread called this.
				final Handler main = new Handler(Looper.getMainLooper());
				Executor executor = new Executor() {
					@Override
					public void execute(Runnable command) {
						main.post(command);
					}
				};
				// With a null cancellation signal the request cannot be cancelled from here; the
				// consumer gets null when no fix could be obtained.
				LocationManagerCompat.getCurrentLocation(manager, provider, null, executor, new androidx.core.util.Consumer<Location>() {
					@Override
					public void accept(Location location) {
						if (location != null) {
							setLastLocation(location);
							callback.onLocationUpdated(location);
						} else {
							callback.onEvent(EVENT_UNAVAILABLE);
						}
					}
				});
			}
		}
		// Returns the result of the scan; a fresh fix arrives later, and only through the
		// callback.
		return lastLocation;
	}

	void setLastLocation(Location location) {
		if (location != null) lastLocation = location;
	}

	/** Metres from the user's last known location to the place; negative when either is unknown. */
	public static float distanceTo(com.lanmetra.thechurchapp.handlers.location.Location place) {
		Location user = getInstance().lastLocation;
		// -1 means unknown, and a place without a position counts as unknown too.
		if (user == null || place == null || !place.hasPosition()) return -1;
		float[] results = new float[1];
		// distanceBetween writes the distance in metres on the WGS84 ellipsoid into results[0].
		Location.distanceBetween(user.getLatitude(), user.getLongitude(), place.getLatitude(), place.getLongitude(), results);
		return results[0];
	}

	/** The distance in miles where miles are customary (US, UK, Liberia, Myanmar), else kilometres. */
	public static String formatDistance(float meters) {
		String country = Locale.getDefault().getCountry();
		// The country comes from the default locale, not from the location. For example, 2500 m
		// gives "1.6 mi" for US and "2.5 km" elsewhere, using the locale's decimal separator.
		boolean miles = "US".equals(country) || "GB".equals(country) || "LR".equals(country) || "MM".equals(country);
		if (miles) {
			return String.format(Locale.getDefault(), "%.1f mi", meters / METERS_PER_MILE);
		}
		return String.format(Locale.getDefault(), "%.1f km", meters / 1000f);
	}

	/** GOOGLE when Google Play services are available, else NONE (the list is shown instead). */
	public static MapProvider getMapProvider() {
		return AppUtil.isPlayServicesAvailable(TheChurchApp.getAppContext()) ? MapProvider.GOOGLE : MapProvider.NONE;
	}

	/**
	 * Either permission counts, so a coarse-only grant still allows fixes.
	 */
	static boolean hasLocationPermission(Context context) {
		return context != null
				&& (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
	}

	/** The enabled provider to ask: GPS, then network, then any enabled one. */
	static String bestProvider(LocationManager manager) {
		if (manager == null) return null;
		if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return LocationManager.GPS_PROVIDER;
		if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return LocationManager.NETWORK_PROVIDER;
		// PASSIVE is skipped because it only relays fixes requested by others and would not
		// produce a fix of its own on request.
		for (String provider : manager.getProviders(true)) {
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) return provider;
		}
		return null;
	}
}
