package raldadex.android.craigslistmap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;

import java.util.ArrayList;

/**
 * ItemizedOverlay class that manipulates and displays
 * {@link CraigslistItem} objects that have been populated into
 * the map at the locations derived from their addresses.
 * @see CraigslistItem
 */
public class CraigslistItemizedOverlay extends ItemizedOverlay<CraigslistItem> {
	
	/**
	 * ArrayList of {@link CraigslistItem} objects to be used as overlays
	 * for the map.
	 */
	private ArrayList<CraigslistItem> mOverlays =
		new ArrayList<CraigslistItem>();
	
	/**
	 * Used to build the selection dialog and to start the
	 * display activity on selection of an overlay.
	 */
	private Context mContext;
	
	/**
	 * Stores the tapped index and the indexes of items sharing its point, because the dialog
	 * listener reads them after onTap has returned.
	 */
	int ind;
	ArrayList<Integer> other;
	
	/**
	 * Constructor used by the map activity to create the overlay
	 * instance and set the marker bounds so that the marker is
	 * drawn centered at the bottom over its point.
	 * @param defaultMarker the default marker as a {@link Drawable}
	 * @param context the context used for dialogs and activities
	 */
	public CraigslistItemizedOverlay(Drawable defaultMarker, Context context) {
		super(boundCenterBottom(defaultMarker));
		mContext = context;
	}
	
	/**
	 * Simple one-line call to populate the map itself.
	 */
	public void pop() {
		populate();
	}
	
	/**
	 * Adds an overlay to the {@link ArrayList} structure and
	 * populates the map.
	 * @param overlay the {@link CraigslistItem} to be added.
	 */
	public void addOverlay(CraigslistItem overlay) {
		mOverlays.add(overlay);
	    // populate must follow each change to the list so the overlay calls size and createItem
	    // again.
	    populate();
	}
	
	/**
	 * Simple one-line call to establish the centering calculations
	 * for a provided {@link Drawable}. Useful because boundCenterBottom
	 * is declared protected and so cannot be called from other classes.
	 * @param d the {@link Drawable} to be centered.
	 * @return the centered marker.
	 */
	public static Drawable bind(Drawable d) {
		return boundCenterBottom(d);
	}
	
	/**
	 * Calculates the geographical center of the markers with an address
	 * by averaging their positions as vectors on the unit sphere.
	 * @return the center as a {@link GeoPoint}.
	 * @see GeoPoint
	 */
	public GeoPoint getCenter() {
		double x = 0, y = 0, z = 0;
		int count = 0;
		for(CraigslistItem item : mOverlays){
			if(item.hasAddress()){
			// Averaging unit-sphere vectors instead of raw degrees keeps points on either side of
			// the 180th meridian from averaging toward 0 longitude.
			double lat_n = Math.toRadians(item.getPoint()
					.getLatitudeE6() / 1.0E6),
				lon_n = Math.toRadians(item.getPoint()
						.getLongitudeE6() / 1.0E6);
			
			x += Math.cos(lat_n) * Math.cos(lon_n);
			y += Math.cos(lat_n) * Math.sin(lon_n);
			z += Math.sin(lat_n);
			count++;
			}
		}
		// Dividing by count does not change the direction of the summed vector, so the result
		// depends only on which items have an address.
		if(count>0){
			x /= count;
			y /= count;
			z /= count;
		}
		double r = Math.sqrt(x * x + y * y + z * z);
		
		// When no item has an address, x, y and z stay 0, so r is 0 and z / r gives NaN; the int
		// cast turns NaN into 0.
		return new GeoPoint((int)(Math.toDegrees(Math.asin(z / r)) * 1E6),
				(int)(Math.toDegrees(Math.atan2(y, x)) * 1E6));
	}
	
	@Override
	protected CraigslistItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}
	
	/**
	 * Called when the user touches an overlay. Shows a dialog listing the
	 * tapped post and any other posts at the same location, from which the
	 * user can choose a post to open.
	 * @param index the index of the ArrayList that is the overlay object's reference number.
	 * @return always true.
	 * @see DisplayItem
	 */
	@Override
	protected boolean onTap(int index) {
		ind = index;
		other = new ArrayList<Integer>();
		
		GeoPoint p = mOverlays.get(index).getPoint();
		
	    for(int i=0;i<size();i++){
	    	if(i!=index){
	    		// Points match only when both E6 coordinates are exactly equal, so posts at nearby
	    		// but different coordinates get separate dialogs.
	    		if(p.getLatitudeE6() == mOverlays.get(i).getPoint().getLatitudeE6() && p.getLongitudeE6() == mOverlays.get(i).getPoint().getLongitudeE6()){
	    			other.add(i);
	    			
	    		}
	    	}
		}
		AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
		
		if(other.size()>0)
			ab.setTitle("Which post would you like to open from this location?");
		else
			ab.setTitle("Would you like to open this post?");
		
		String[] items = new String[other.size()+1];
		
		items[0] = mOverlays.get(index).getTitle();
		
		for(int i=0;i<other.size();i++){
			items[i+1] = mOverlays.get(other.get(i)).getTitle();
		}
		
		ab.setItems(items, new OpenDialogListener());
		
		ab.show();
		
		return true;
	}
	
	private class OpenDialogListener implements DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface d, int which){
			// Row 0 is always the tapped item and row k is other.get(k - 1), matching the order in
			// which onTap built the titles.
			if(which==0)
				openIndex(ind);
			else
				openIndex(other.get(which-1));
		}
	}
	
	private void openIndex(int index){
		Intent intent = new Intent(mContext, DisplayItem.class);
		
		// When only posts with a phone number are shown, map the overlay
		// index to the matching position in the addressed list.
		if(CraigslistMapResults.teleOnly){
			// Walks the addressed list and counts only entries with a number, so index n becomes
			// the list position of the (n+1)th such entry; with numbers at positions 1, 4 and 6,
			// index 2 becomes 6.
			for(int i =0;i<CraigslistMapResults.addressed.size();i++){
				if(CraigslistMapResults.addressed.get(i).hasNumber()){
					if(index==0){
						index = i;
						break;
					}
					index--;
				}
			}
		}
		
		intent.putExtra("index", index);
		
		mContext.startActivity(intent);
	}
	
	/**
	 * Simple clear to a list of overlays that the described class is working with.
	 */
	public void clear() {
		// Nothing is repopulated here, so pop or addOverlay has to follow before the map reflects
		// the empty list.
		mOverlays.clear();
	}
}
