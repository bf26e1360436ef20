// Stand-in for the Google Maps add-on's Overlay (com.google.android.maps): something a MapView holds.
package com.google.android.maps;

public abstract class Overlay {
}
