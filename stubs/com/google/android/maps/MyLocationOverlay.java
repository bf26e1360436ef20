// Stand-in for the Google Maps add-on's MyLocationOverlay (com.google.android.maps): takes its fixes from the
// platform LocationManager while enabled, and runs the first-fix runnables at the first one. No compass.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the add-on, it draws no dot.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager manager;
	private final List<Runnable> firstFix = new ArrayList<Runnable>();
	private Location lastFix;
	private boolean enabled;

	public MyLocationOverlay(Context context, MapView mapView) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean enableMyLocation() {
		for (String provider : manager.getProviders(true))
			manager.requestLocationUpdates(provider, 0, 0, this);
		enabled = true;
		// Always true here; the add-on returns false when no provider could be enabled.
		return true;
	}

	public void disableMyLocation() {
		manager.removeUpdates(this);
		enabled = false;
	}

	public boolean isMyLocationEnabled() {
		return enabled;
	}

	public boolean enableCompass() {
		return false;
	}

	public void disableCompass() {
	}

	public Location getLastFix() {
		return lastFix;
	}

	public GeoPoint getMyLocation() {
		return lastFix == null ? null : new GeoPoint((int) (lastFix.getLatitude() * 1E6), (int) (lastFix.getLongitude() * 1E6));
	}

	/** Runs at once when there is a fix, else at the first one. */
	public boolean runOnFirstFix(Runnable runnable) {
		if (lastFix != null) {
			runnable.run();
			return true;
		}
		firstFix.add(runnable);
		return false;
	}

	@Override
	public void onLocationChanged(Location location) {
		lastFix = location;
		for (Runnable runnable : firstFix)
			runnable.run();
		firstFix.clear();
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
}
