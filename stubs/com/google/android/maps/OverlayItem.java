// Stand-in for the Google Maps add-on's OverlayItem (com.google.android.maps): a titled point with a marker.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	public static final int ITEM_STATE_PRESSED_MASK = 1, ITEM_STATE_SELECTED_MASK = 2, ITEM_STATE_FOCUSED_MASK = 4;

	protected final GeoPoint mPoint;
	protected final String mTitle, mSnippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	/** No marker of its own: the overlay's default marker is drawn. */
	public Drawable getMarker(int stateBitset) {
		// Always null: this stub lacks the add-on's setMarker.
		return null;
	}

	/** Gives the drawable the view states named by the bitset. */
	public static void setState(Drawable drawable, int stateBitset) {
		int[] states = new int[3];
		int n = 0;
		if ((stateBitset & ITEM_STATE_PRESSED_MASK) != 0)
			states[n++] = android.R.attr.state_pressed;
		if ((stateBitset & ITEM_STATE_SELECTED_MASK) != 0)
			states[n++] = android.R.attr.state_selected;
		if ((stateBitset & ITEM_STATE_FOCUSED_MASK) != 0)
			states[n++] = android.R.attr.state_focused;
		drawable.setState(java.util.Arrays.copyOf(states, n));
	}
}
