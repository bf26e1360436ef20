/*
 * A map marker for one listing that tracks whether it was read, hidden, located and has a phone
 * number, and sorts listings by distance from the static CraigslistMapResults.myLoc, with items
 * that have no address last.
 */
package raldadex.android.craigslistmap;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class CraigslistItem extends OverlayItem implements Comparable<CraigslistItem> {

	boolean read;
	boolean hasAddress;
	boolean hasNumber;
	String number;
	boolean hide;
	Drawable readmarker = null, marker = null;
	public CraigslistItem(GeoPoint point, String title, String snippet, boolean hasAddress, Drawable mark, Drawable readmark, String num) {
		super(point, title, snippet);
		this.hasAddress = hasAddress;
		// num must not be null; an empty string means the listing has no number.
		this.hasNumber = num.length() > 0;
		this.number = num;
		read = false;
		marker = mark;
		hide = false;
		readmarker = readmark;
	}
	
	public boolean isRead(){
		return read;
	}
	
	public void hide(){
		hide = true;
	}
	
	public void show(){
		hide = false;
	}
	
	public Drawable getMarker(int stateBitset) {
		// Once setRead(true) has been called, the read drawable is returned instead, with the
		// state bits applied by setState.
		Drawable marker = read?readmarker:this.marker;

		setState(marker, stateBitset);
		return marker;
	}
	
	public void setRead(boolean r) {//Does not setState()
		read = r;
	}
	
	public boolean hasAddress(){
		return hasAddress;
	}
	public void voidAddress(){
		hasAddress = false;
	}
	public boolean hasNumber(){
		return hasNumber;
	}
	public void voidNumber(){
		hasNumber = false;
	}
	public String getNumber(){
		return number;
	}
	public GeoPoint getPoint(){
		return this.hasAddress?mPoint:new GeoPoint(0,0);
	}
	public double distFromMyLoc(){
		// MAX_VALUE puts items without an address after every located item; two such items compare
		// as equal.
		if (!this.hasAddress)
			return Double.MAX_VALUE;
		// myLoc must be non-null before any distance or sort call.
		GeoPoint gp = CraigslistMapResults.myLoc;
		return CraigsListSearch.distLatLon(gp.getLatitudeE6()/1E6,getPoint().getLatitudeE6()/1E6,gp.getLongitudeE6()/1E6,getPoint().getLongitudeE6()/1E6) * 0.621371192;
	}
	@Override
	public int compareTo(CraigslistItem another) {
		double a = this.distFromMyLoc(), b = another.distFromMyLoc();
		// Nearer items sort first.
		return a > b?1:b > a?-1:0;
	}

}
