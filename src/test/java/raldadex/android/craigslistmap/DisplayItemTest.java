package raldadex.android.craigslistmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class DisplayItemTest {
	static String titles(RoboMenu menu) {
		String titles = "";
		for (int i = 0; i < menu.size(); i++)
			titles += menu.getItem(i).getTitle() + ";";
		return titles;
	}

	@Test
	public void showsThePostMarksItReadNavigatesAndCalls() throws Exception {
		CraigslistMapResults results = Site.search("");
		DisplayItem display = Robolectric.buildActivity(DisplayItem.class, new Intent().putExtra("index", 0)).setup().get();
		assertEquals("http://sfbay.craigslist.org/eby/bik/1001.html", shadowOf((WebView) display.findViewById(R.id.webview)).getLastLoadedUrl());
		RoboMenu menu = new RoboMenu(display);
		display.onCreateOptionsMenu(menu);
		assertEquals("Mark as Read;Navigate with Google Maps;Call Poster;", titles(menu));

		CraigslistItem item = CraigslistMapResults.addressed.get(0);
		assertTrue(display.onOptionsItemSelected(menu.getItem(0)));
		assertTrue(item.isRead());
		assertSame(item.readmarker, item.getMarker(0));
		assertEquals("Mark as Unread;Navigate with Google Maps;Call Poster;", titles(menu));

		display.onOptionsItemSelected(menu.getItem(1));
		assertEquals("google.navigation:q=37.8703,-122.2681", shadowOf(display).getNextStartedActivity().getDataString());
		display.onOptionsItemSelected(menu.getItem(2));
		assertEquals("tel:+5105550101", shadowOf(display).getNextStartedActivity().getDataString());

		display.onOptionsItemSelected(menu.getItem(0));
		assertSame(item.marker, item.getMarker(0));
	}

	@Test
	public void anUnaddressedPostIsMarkedReadInTheList() throws Exception {
		CraigslistMapResults results = Site.search("");
		Intent intent = new Intent().putExtra("index", -2).putExtra("url", "http://sfbay.craigslist.org/eby/bik/1008.html");
		DisplayItem display = Robolectric.buildActivity(DisplayItem.class, intent).setup().get();
		assertEquals("http://sfbay.craigslist.org/eby/bik/1008.html", shadowOf((WebView) display.findViewById(R.id.webview)).getLastLoadedUrl());
		RoboMenu menu = new RoboMenu(display);
		display.onCreateOptionsMenu(menu);
		assertEquals("Mark as Read;Call Poster;", titles(menu));
		display.onOptionsItemSelected(menu.getItem(0));

		ListView list = (ListView) results.findViewById(R.id.itemList);
		ImageView icon = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.icon);
		assertEquals(R.drawable.markerread, shadowOf(icon.getDrawable()).getCreatedFromResId());
		icon = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.icon);
		assertEquals(R.drawable.marker, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}
}
