/*
 * Robolectric checks of the single-post screen. It is opened either with an index into
 * CraigslistMapResults.addressed or, for a post without an address, with index -2 and a URL. After
 * a finished search over the test site, each test reads the page the web view loaded and walks the
 * options menu. The read state shows on the results screen: as the marker colour on the map for an
 * addressed post, and as the row icon for an unaddressed one.
 */
package raldadex.android.craigslistmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class DisplayItemTest {
	/**
	 * Joins the menu titles, each followed by ";", so a whole menu can be compared as one string.
	 */
	static String titles(RoboMenu menu) {
		String titles = "";
		for (int i = 0; i < menu.size(); i++)
			titles += menu.getItem(i).getTitle() + ";";
		return titles;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void showsThePostMarksItReadNavigatesAndCalls() throws Exception {
		CraigslistMapResults results = Site.search("");
		MapView map = (MapView) results.findViewById(R.id.mapview);
		// Index 4 is the cruiser bike; only the index is passed, and the screen still loads that
		// post's page.
		DisplayItem display = Robolectric.buildActivity(DisplayItem.class, new Intent().putExtra("index", 4)).setup().get();
		assertEquals("http://sfbay.craigslist.org/eby/bik/1006.html", shadowOf((WebView) display.findViewById(R.id.webview)).getLastLoadedUrl());
		RoboMenu menu = new RoboMenu(display);
		display.onCreateOptionsMenu(menu);
		assertEquals("Mark as Read;Navigate with Google Maps;Call Poster;", titles(menu));

		CraigslistItem item = CraigslistMapResults.addressed.get(4);
		assertEquals(CraigslistMapResultsTest.RED, CraigslistMapResultsTest.colour(map, item.getPoint()));
		// Mark as Read sets the item read, turns its marker from red to grey and renames the entry
		// Mark as Unread; choosing the entry again below turns the marker red.
		assertTrue(display.onOptionsItemSelected(menu.getItem(0)));
		assertTrue(item.isRead());
		assertEquals(CraigslistMapResultsTest.GREY, CraigslistMapResultsTest.colour(map, item.getPoint()));
		assertEquals("Mark as Unread;Navigate with Google Maps;Call Poster;", titles(menu));

		display.onOptionsItemSelected(menu.getItem(1));
		// Navigation sends the post's geocoded point as latitude,longitude, and Call Poster dials
		// the post's number.
		assertEquals("google.navigation:q=37.8633,-122.2585", shadowOf(display).getNextStartedActivity().getDataString());
		display.onOptionsItemSelected(menu.getItem(2));
		assertEquals("tel:+5105550106", shadowOf(display).getNextStartedActivity().getDataString());

		display.onOptionsItemSelected(menu.getItem(0));
		assertEquals(CraigslistMapResultsTest.RED, CraigslistMapResultsTest.colour(map, item.getPoint()));
	}

	@Test
	public void anUnaddressedPostIsMarkedReadInTheList() throws Exception {
		CraigslistMapResults results = Site.search("");
		Intent intent = new Intent().putExtra("index", -2).putExtra("url", "http://sfbay.craigslist.org/eby/bik/1008.html");
		DisplayItem display = Robolectric.buildActivity(DisplayItem.class, intent).setup().get();
		assertEquals("http://sfbay.craigslist.org/eby/bik/1008.html", shadowOf((WebView) display.findViewById(R.id.webview)).getLastLoadedUrl());
		RoboMenu menu = new RoboMenu(display);
		display.onCreateOptionsMenu(menu);
		// A post without a point offers no Navigate entry.
		assertEquals("Mark as Read;Call Poster;", titles(menu));
		display.onOptionsItemSelected(menu.getItem(0));

		ListView list = (ListView) results.findViewById(R.id.itemList);
		// Only row 1, the post just marked, gets the read icon; row 0 keeps the plain marker.
		ImageView icon = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.icon);
		assertEquals(R.drawable.markerread, shadowOf(icon.getDrawable()).getCreatedFromResId());
		icon = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.icon);
		assertEquals(R.drawable.marker, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}
}
