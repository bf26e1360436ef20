// Stand-in for the Google Maps add-on's Overlay (com.google.android.maps): something a MapView holds, draws
// and hands taps to. By default it draws nothing and takes no tap.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
