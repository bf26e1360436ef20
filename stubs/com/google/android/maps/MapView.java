// Stand-in for the Google Maps add-on's MapView (com.google.android.maps): holds the overlays, the centre
// and span its controller sets, and the zoom controls flag. It draws no tiles: a plain area stands for the map,
// with its overlays drawn over it, and a tap goes to the overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	GeoPoint center = new GeoPoint(0, 0);
	int latSpanE6, lonSpanE6;
	boolean builtInZoomControls;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFE8E4D8);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getLatitudeSpan() {
		return latSpanE6;
	}

	public int getLongitudeSpan() {
		return lonSpanE6;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this, false);
	}

	/** A touch down, then up, is a tap at the point under it: the last overlay gets it first. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// No drag or zoom gesture moves this map, unlike the add-on's.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--)
				if (overlays.get(i).onTap(p, this))
					break;
		}
		return true;
	}

	/** A point's pixel, linear in the centre and the span; a zero span puts the point at the centre. */
	Point toPixels(GeoPoint p) {
		// The add-on's projection is Mercator, so latitude is not linear there.
		return new Point(getWidth() / 2 + scale(p.getLongitudeE6() - center.getLongitudeE6(), getWidth(), lonSpanE6),
				getHeight() / 2 - scale(p.getLatitudeE6() - center.getLatitudeE6(), getHeight(), latSpanE6));
	}

	GeoPoint fromPixels(int x, int y) {
		return new GeoPoint(center.getLatitudeE6() - scale(y - getHeight() / 2, latSpanE6, getHeight()),
				center.getLongitudeE6() + scale(x - getWidth() / 2, lonSpanE6, getWidth()));
	}

	private static int scale(int value, int to, int from) {
		return from == 0 ? 0 : (int) Math.round((double) value * to / from);
	}
}
