// Stand-in for the ad SDK's AdRequest (com.google.ads): the keywords and location an ad is asked for.
package com.google.ads;

import android.location.Location;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdRequest {
	public final Set<String> keywords = new LinkedHashSet<String>();
	public Location location;

	public void addKeyword(String keyword) {
		keywords.add(keyword);
	}

	public void setLocation(Location location) {
		this.location = location;
	}
}
