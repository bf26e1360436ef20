/*
 * Shows the results of a listing search as map markers, as a list of posts without an address, or
 * as one list of all posts in sorted order, depending on mode. onCreate either loads the last
 * saved search or runs a new one in an AsyncTask behind a progress dialog. init then splits the
 * items into the static addressed and unaddressed lists, which DisplayItem reads by index.
 * setViewToMode fills the views for the current mode only once searchComplete is set, and the
 * options menu changes the mode and the telephone-only filter. A finished new search is saved on
 * its own thread, and onDestroy waits for that thread or a cancel before clearing the shared
 * lists.
 */
package raldadex.android.craigslistmap;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CraigslistMapResults extends MapActivity
{
	/**
	 * Set once the search has been saved, or at once when there is nothing to save; onDestroy
	 * polls it together with kill.
	 */
	boolean												doneSaving			= false;
	/**
	 * Options menu kept so setMenuToMode can rebuild it whenever mode or teleOnly changes.
	 */
	Menu												men;
	MyLocationOverlay									loc;
	/**
	 * 1 shows the map only, 2 all posts in sorted order, and any other value (0 from the menu) the
	 * map plus the unaddressed list; the values match onOptionsItemSelected.
	 */
	int													mode;
	/**
	 * When true, only posts with a phone number appear on the map and in both lists.
	 */
	static boolean										teleOnly;
	/**
	 * Replaced with the current fix in sortList before sorting; static so it can be read without a
	 * reference to this activity.
	 */
	static GeoPoint										myLoc				= new GeoPoint(0, 0);
	ListView											listview, allListView;
	MapView												mapView;
	MapController										mc;
	List<Overlay>										mapOverlays;
	CraigslistItemizedOverlay									itemizedoverlay;
	/**
	 * Static so DisplayItem can look items up by the index in its intent; addressed items are sent
	 * as their index and unaddressed ones as -1 - i.
	 */
	static ArrayList<CraigslistItem>							addressed;
	ArrayList<CraigslistItem>									sorted;
	static ArrayList<CraigslistItem>							unaddressed;
	/**
	 * Set when the search is cancelled or the activity is destroyed early; the async callbacks
	 * check it so they leave a finishing activity alone.
	 */
	boolean												kill;
	AdView												adView;
	String												keyWords, url, search;
	/**
	 * False until init has split the results; before that, setViewToMode only switches visibility.
	 */
	boolean												searchComplete;
	CraigsListSearch									searchResults;
	ProgressDialog										dialog;

	@Override
	public void onResume()
	{
		super.onResume();

		if ( loc != null )
		{

			// Turns location and compass back on after onPause switched them off; the check avoids
			// enabling them twice.
			if ( !loc.isMyLocationEnabled() )
			{
				loc.enableMyLocation();
				loc.enableCompass();
			}
		}
	}

	public void onDestroy()
	{
		// Blocks until the save thread or a cancel sets a flag, so the shared lists and
		// searchResults are not cleared while saveSearchAsLast may still be using them. A search
		// still running could not reach onPostExecute while this blocks, so it is stopped.
		if ( !searchComplete )
		{
			kill = true;
			CraigsListSearch.kill = true;
		}
		// Polls every millisecond and stops when saving finishes or kill is set.
		while ( !doneSaving && !kill )
			try
			{
				Thread.sleep(1);
			}
			catch (InterruptedException ex)
			{}

		super.onDestroy();

		// These lists are static and DisplayItem reads them, so clearing them here empties them
		// for it too.
		if ( unaddressed != null )
			unaddressed.clear();
		unaddressed = null;

		if ( addressed != null )
			addressed.clear();
		addressed = null;

		if ( sorted != null )
			sorted.clear();
		sorted = null;

		if ( searchResults != null )
			searchResults.destroy();
		searchResults = null;

		if ( dialog != null )
			dialog.dismiss();
		dialog = null;

		if ( itemizedoverlay != null )
			itemizedoverlay.clear();
		itemizedoverlay = null;

		if ( mapOverlays != null )
			mapOverlays.clear();
		mapOverlays = null;
	}

	public void onPause()
	{
		super.onPause();
		// Stops the location and compass updates that onResume turns on while the activity is not
		// visible.
		loc.disableMyLocation();
		loc.disableCompass();
	}

	void setViewToMode()
	{

		// Each case fills its views only when the search is finished, then sets visibility; mode
		// 2's list may fill later, once a location fix arrives.
		switch (mode )
		{

			case 1:
			{

				if ( searchComplete )
					populateMap();

				mapView.setVisibility(View.VISIBLE);
				listview.setVisibility(View.GONE);
				allListView.setVisibility(View.GONE);

				break;
			}

			case 2:
			{

				if ( searchComplete )
					populateSortedList();

				mapView.setVisibility(View.GONE);
				listview.setVisibility(View.GONE);
				allListView.setVisibility(View.VISIBLE);

				break;
			}

			default:
			{

				if ( searchComplete )
				{
					populateMap();
					populateList();
				}

				mapView.setVisibility(View.VISIBLE);
				listview.setVisibility(View.VISIBLE);
				allListView.setVisibility(View.GONE);

				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.results);

		searchComplete = false;

		// The launching intent must carry extras, since getExtras returns null otherwise, and
		// "search" must be present for the check further down.
		search = getIntent().getExtras().getString("search");

		url = getIntent().getExtras().getString("url");

		mode = getIntent().getExtras().getInt("mode");

		teleOnly = getIntent().getExtras().getBoolean("tele");

		keyWords = getIntent().getExtras().getString("keys");

		// Fresh lists replace any left by an earlier instance, because addressed and unaddressed
		// are static.
		sorted = new ArrayList<CraigslistItem>();
		unaddressed = new ArrayList<CraigslistItem>();
		addressed = new ArrayList<CraigslistItem>();

		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		mapOverlays = mapView.getOverlays();

		// Added before the search so the user's position shows on the map while results load.
		loc = new MyLocationOverlay(this, mapView);
		mapOverlays.add(loc);
		mapView.invalidate();

		listview = (ListView) findViewById(R.id.itemList);

		allListView = (ListView) findViewById(R.id.allItemList);

		// The search has not finished here, so this call only sets which views are visible.
		setViewToMode();

		kill = false;

		adView = (AdView) findViewById(R.id.adView);
		AdRequest request = new AdRequest();

		// Each space-separated word of the keys becomes an ad keyword; "red bike" adds "red" and
		// "bike".
		if ( keyWords != null && keyWords.trim().length() > 0 )
			for (String s : keyWords.split(" "))
				request.addKeyword(s);

		// With a fix, the ad request carries it now; otherwise an ad loads without a location, and
		// after the first fix a second request is sent through runOnUiThread before touching
		// adView.
		if ( loc.getMyLocation() != null )
			request.setLocation(loc.getLastFix());
		else
			loc.runOnFirstFix(new Runnable()
			{
				public void run()
				{
					CraigslistMapResults.this.runOnUiThread(new Runnable()
					{
						public void run()
						{
							AdRequest request = new AdRequest();

							if ( keyWords != null && keyWords.trim().length() > 0 )
								for (String s : keyWords.split(" "))
									request.addKeyword(s);

							request.setLocation(loc.getLastFix());
							adView.loadAd(request);
						}
					});
				}
			});

		adView.loadAd(request);

		// "last" reloads the saved search, which needs no saving, so doneSaving is set as soon as
		// it loads.
		if ( search.equals("last") )
		{
			new AsyncTask<Void, Integer, Void>()
			{
				@Override
				protected Void doInBackground(Void... arg0)
				{
					searchResults = new CraigsListSearch(CraigslistMapResults.this);
					doneSaving = true;
					return null;
				}

				@Override
				protected void onPostExecute(Void result)
				{
					if ( !kill )
						init();
				}

			}.execute();
		}
		else
		{
			dialog = new ProgressDialog(this); // `this` because you need a Context here
			dialog.setCancelable(true); // to activate cancel on back press
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{

				public void onCancel(DialogInterface arg0)
				{
					// Marks saving as done so onDestroy, reached through finish, does not wait for
					// a save that will never run.
					kill = true;
					CraigsListSearch.kill = true;
					doneSaving = true;
					finish();
				}
			});

			dialog.setMessage("Getting initial search data...");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			dialog.show();

			new AsyncTask<Void, Integer, Void>()
			{
				int	max	= -1;

				@Override
				protected Void doInBackground(Void... arg0)
				{
					// The callback passes each integer from the search to publishProgress; the
					// first value is taken as the total and later ones as progress.
					searchResults = new CraigsListSearch(url, CraigslistMapResults.this.getIntent().getExtras().getString("name"), CraigslistMapResults.this
							.getIntent().getExtras().getString("state"), search, CraigslistMapResults.this, new funcPointer()
					{
						public void func(int p)
						{
							publishProgress(p);
						}
					});

					return null;
				}

				@Override
				protected void onProgressUpdate(Integer... values)
				{
					// On the first update the spinner is replaced by a horizontal bar whose
					// maximum is that value; a first value of 40 gives a 0 to 40 bar, and a later
					// 10 shows a quarter done.
					if ( max == -1 )
					{
						if ( !kill )
						{

							dialog.dismiss();
							dialog = new ProgressDialog(CraigslistMapResults.this); // `this`
																					// because
																					// you
																					// need
																					// a
																					// Context
																					// here
							dialog.setCancelable(true); // to activate cancel on
														// back press
							dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								public void onCancel(DialogInterface arg0)
								{
									kill = true;
									CraigsListSearch.kill = true;
									finish();
								}
							});
							dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							dialog.setMessage("Performing Search...");
							dialog.show();
							dialog.setMax(values[0]);
							dialog.setProgress(0);

							max = values[0];
						}
					}
					else if ( !kill )
						dialog.setProgress(values[0]);
				}

				@Override
				protected void onPostExecute(Void result)
				{
					// Nothing is shown or saved if the search was cancelled.
					if ( !kill )
					{
						dialog.dismiss();

						// Saving runs on its own thread so init can fill the views without
						// waiting; doneSaving is set even when kill skips the save, which lets
						// onDestroy finish.
						Thread t = new Thread()
						{
							public void run()
							{
								if ( !kill )
									searchResults.saveSearchAsLast();
								doneSaving = true;
							}
						};
						t.start();

						init();
					}
				}
			}.execute();
		}
	}

	private void init()
	{
		// Each result goes to exactly one of the two static lists, depending on whether it has an
		// address.
		for (CraigslistItem c : searchResults.getItems())
		{
			if ( c.hasAddress() )
				addressed.add(c);
			else
				unaddressed.add(c);
		}

		// populateMap has to run before the span check, because it creates itemizedoverlay.
		populateMap();
		mc = mapView.getController();

		// With no markers there is no span, so the map keeps its current view.
		if ( itemizedoverlay.size() > 0 )
		{
			mc.zoomToSpan(itemizedoverlay.getLatSpanE6(), itemizedoverlay.getLonSpanE6());
			mc.animateTo(itemizedoverlay.getCenter());
		}

		// Set before setViewToMode so that call fills the views for the current mode.
		searchComplete = true;

		setViewToMode();
	}

	private void populateList()
	{
		String[] unaddressedStr;

		// Two passes: the first counts posts with a number to size the array, the second fills it
		// in list order.
		if ( teleOnly )
		{
			int count = 0;

			for (CraigslistItem c : unaddressed)
				if ( c.hasNumber() )
					count++;

			unaddressedStr = new String[count];
			count = 0;

			for (CraigslistItem c : unaddressed)
				if ( c.hasNumber() )
				{
					unaddressedStr[count] = c.getTitle();
					count++;
				}
		}
		else
		{
			unaddressedStr = new String[unaddressed.size()];

			for (int i = 0; i < unaddressed.size(); i++)
				unaddressedStr[i] = unaddressed.get(i).getTitle();
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.rowlayout, unaddressedStr)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				String item = super.getItem(position);

				// Rows hold only numbered posts, so the row position is turned back into an
				// unaddressed index by counting down through the numbered items; with numbers only
				// at indexes 1 and 3, position 1 passes index 1 and becomes 3.
				if ( teleOnly )
					for (int j = 0; j < unaddressed.size(); j++)
						if ( unaddressed.get(j).hasNumber() )
							if ( position == 0 )
							{
								position = j;
								break;
							}
							else
								position--;

				View view = convertView;

				if ( view == null )
				{
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.rowlayout, null);
				}

				if ( item != null )
				{
					ImageView iv = (ImageView) view.findViewById(R.id.icon);

					if ( iv != null )
						if ( unaddressed.get(position).isRead() || (!unaddressed.get(position).hasAddress() && unaddressed.get(position).isRead()) )
							iv.setImageDrawable(getResources().getDrawable(R.drawable.markerread));
						else
							iv.setImageDrawable(getResources().getDrawable(R.drawable.marker));
				}

				((TextView) view.findViewById(R.id.label)).setText(item);
				// The tag carries the unaddressed index for this row, so the click handler reads
				// it from the view it was given.
				view.findViewById(R.id.label).setTag(position);
				view.findViewById(R.id.label).setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View arg0)
					{
						int i = (Integer) arg0.getTag();
						CraigslistItem item = unaddressed.get(i);

						Intent displayItemIntent = new Intent(CraigslistMapResults.this, DisplayItem.class);
						displayItemIntent.putExtra("url", item.getSnippet());
						// A negative index tells DisplayItem the item is unaddressed; index 2 is
						// sent as -3, which DisplayItem turns back into 2.
						displayItemIntent.putExtra("index", -1 - i);
						startActivity(displayItemIntent);
					}
				});

				if ( !unaddressed.get(position).hasNumber() )
					view.findViewById(R.id.call).setVisibility(View.GONE);
				else
				{
					view.findViewById(R.id.call).setVisibility(View.VISIBLE);
					view.findViewById(R.id.call).setTag(position);
					view.findViewById(R.id.call).setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View arg0)
						{
							int i = (Integer) arg0.getTag();
							Intent i2 = new Intent(Intent.ACTION_DIAL);
							i2.setData(Uri.parse("tel:+" + unaddressed.get(i).getNumber()));
							startActivity(i2);
						}
					});
				}

				return view;
			}
		};

		listview.setAdapter(adapter);

		// Lets the label and call button inside each row receive focus and clicks.
		listview.setItemsCanFocus(true);

		listview.invalidateViews();
		listview.invalidate();
	}

	private void sortList()
	{
		// Closes the "Waiting for location" dialog when this runs after the first fix.
		if ( dialog != null && dialog.isShowing() )
			dialog.dismiss();

		myLoc = loc.getMyLocation();

		sorted = new ArrayList<CraigslistItem>();
		sorted.addAll(searchResults.getItems());
		// Uses the items' natural ordering from their compareTo.
		Collections.sort(sorted);
		String[] listStr;

		if ( teleOnly )
		{
			int count = 0;

			for (CraigslistItem c : sorted)
				if ( c.hasNumber() )
					count++;

			listStr = new String[count];
			count = 0;

			for (CraigslistItem c : sorted)
				if ( c.hasNumber() )
				{
					// The distance is rounded to two places: 3.14159 mi gives round(314.159) =
					// 314, then 3.14.
					listStr[count] = (c.hasAddress() ? "(" + Math.round(c.distFromMyLoc() * 100.0) / 100.0 + " mi) " : "") + c.getTitle();
					count++;
				}
		}
		else
		{
			listStr = new String[sorted.size()];

			for (int i = 0; i < sorted.size(); i++)
				listStr[i] = (sorted.get(i).hasAddress() ? "(" + Math.round(sorted.get(i).distFromMyLoc() * 100.0) / 100.0 + " mi) " : "") + sorted.get(i).getTitle();
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.rowlayout, listStr)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				String item = super.getItem(position);

				// Same count-down as in populateList, mapping a row of numbered posts back to an
				// index in sorted.
				if ( teleOnly )
					for (int j = 0; j < sorted.size(); j++)
						if ( sorted.get(j).hasNumber() )
							if ( position == 0 )
							{
								position = j;
								break;
							}
							else
								position--;

				View view = convertView;

				if ( view == null )
				{
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.rowlayout, null);
				}

				if ( item != null )
				{
					ImageView iv = (ImageView) view.findViewById(R.id.icon);

					if ( iv != null )
						if ( sorted.get(position).isRead() || (!sorted.get(position).hasAddress() && unaddressed.get(position - addressed.size()).isRead()) )
							iv.setImageDrawable(getResources().getDrawable(R.drawable.markerread));
						else
							iv.setImageDrawable(getResources().getDrawable(R.drawable.marker));
				}

				((TextView) view.findViewById(R.id.label)).setText(item);
				view.findViewById(R.id.label).setTag(position);
				view.findViewById(R.id.label).setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View arg0)
					{
						int i = (Integer) arg0.getTag();
						CraigslistItem item = sorted.get(i);

						if ( item.hasAddress )
						{
							Intent displayItemIntent = new Intent(CraigslistMapResults.this, DisplayItem.class);

							int j;

							// DisplayItem expects an index into addressed, so the item is found
							// there by matching snippet; if none matches, j ends at
							// addressed.size().
							for (j = 0; j < addressed.size(); j++)
								if ( addressed.get(j).getSnippet().equals(item.getSnippet()) )
									break;

							displayItemIntent.putExtra("index", j);
							startActivity(displayItemIntent);
						}
						else
						{
							Intent displayItemIntent = new Intent(CraigslistMapResults.this, DisplayItem.class);
							displayItemIntent.putExtra("url", item.getSnippet());
							// The sorted index minus addressed.size() is taken as the unaddressed
							// index and then encoded as -1 - n for DisplayItem.
							displayItemIntent.putExtra("index", -1 - (i - addressed.size()));
							startActivity(displayItemIntent);
						}
					}
				});

				if ( !sorted.get(position).hasNumber() )
					view.findViewById(R.id.call).setVisibility(View.GONE);
				else
				{
					view.findViewById(R.id.call).setVisibility(View.VISIBLE);
					view.findViewById(R.id.call).setTag(position);
					view.findViewById(R.id.call).setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View arg0)
						{
							int i = (Integer) arg0.getTag();
							Intent i2 = new Intent(Intent.ACTION_DIAL);
							i2.setData(Uri.parse("tel:+" + sorted.get(i).getNumber()));
							startActivity(i2);
						}
					});
				}

				return view;
			}
		};

		allListView.setAdapter(adapter);
		allListView.setItemsCanFocus(true);
		allListView.invalidateViews();
		allListView.invalidate();

	}

	private void populateSortedList()
	{
		// Distances need a location; without a fix a spinner is shown and sortList runs on the UI
		// thread once the first fix arrives.
		if ( loc.getMyLocation() == null )
		{
			dialog = new ProgressDialog(this); // `this` because you need a
												// Context here
			dialog.setCancelable(true); // to activate cancel on back
										// press
			dialog.setMessage("Waiting for location...");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.show();

			loc.runOnFirstFix(new Runnable()
			{

				public void run()
				{
					CraigslistMapResults.this.runOnUiThread(new Runnable()
					{

						public void run()
						{
							sortList();
						}
					});

				}
			});
		}
		else
			sortList();
	}

	private void populateMap()
	{
		// Only a non-empty overlay is ever added (see below), so it is removed only when it had
		// items.
		if ( itemizedoverlay != null && itemizedoverlay.size() > 0 )
			mapOverlays.remove(itemizedoverlay);

		Drawable drawable = this.getResources().getDrawable(R.drawable.marker);
		itemizedoverlay = new CraigslistItemizedOverlay(drawable, this);

		for (CraigslistItem c : addressed)
		{
			// In telephone-only mode, addressed posts without a number get no marker.
			if ( teleOnly && !c.hasNumber() )
				continue;

			itemizedoverlay.addOverlay(c);
		}

		if ( itemizedoverlay.size() > 0 )
			mapOverlays.add(itemizedoverlay);
	}

	/**
	 * Offers the two views other than the current one, plus "Update Location" in mode 2, and the
	 * toggle opposite to the current filter.
	 */
	void setMenuToMode()
	{
		men.clear();

		switch (mode )
		{

			case 1:
			{
				men.add("Display Map and Unaddressed List");
				men.add("Display All Sorted By Distance");
				break;
			}

			case 2:
			{
				men.add("Display Map and Unaddressed List");
				men.add("Display Map Only");
				men.add("Update Location");
				break;
			}

			default:
			{
				men.add("Display Map Only");
				men.add("Display All Sorted By Distance");
				break;
			}
		}

		if ( teleOnly )
			men.add("Show All Posts");
		else
			men.add("Show Tele Only");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.clear();
		men = menu;
		setMenuToMode();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		// Items are matched by title, so these strings must equal the ones added in setMenuToMode.
		if ( item.getTitle().equals("Update Location") )
			populateSortedList();
		else
		{

			if ( item.getTitle().equals("Display Map and Unaddressed List") )
				mode = 0;
			else if ( item.getTitle().equals("Display Map Only") )
				mode = 1;
			else if ( item.getTitle().equals("Display All Sorted By Distance") )
				mode = 2;
			else if ( item.getTitle().equals("Show All Posts") )
				teleOnly = false;
			else if ( item.getTitle().equals("Show Tele Only") )
				teleOnly = true;
			else
				return false;

			// Both menu and views are rebuilt so they reflect the new mode or filter.
			setMenuToMode();
			setViewToMode();
		}

		return true;
	}

	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}

}
