// Stand-in for the Google Maps add-on's MapController (com.google.android.maps): moves the view it controls.
package com.google.android.maps;

public class MapController {
	private final MapView view;

	MapController(MapView view) {
		this.view = view;
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		// Set exactly here; the add-on picks the nearest zoom level.
		view.latSpanE6 = latSpanE6;
		view.lonSpanE6 = lonSpanE6;
	}

	public void animateTo(GeoPoint point) {
		view.center = point;
	}
}
