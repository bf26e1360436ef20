/*
 * Robolectric checks of the results screen, run against the local test site. Site.open starts a
 * search from the form and Site.finish waits until it completes. The tests then read the static
 * lists CraigslistMapResults.addressed and unaddressed, the two list views and the marker overlay
 * on the map. One search over the east bay bicycles category yields eight posts, six with an
 * address and two without. The options menu, location fixes, saving and reloading, map taps and
 * list rows are each checked against that data. Because the item lists are static, each assertion
 * reads what the latest search in the same test left there.
 */
package raldadex.android.craigslistmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.ads.AdView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CraigslistMapResultsTest {
	/**
	 * The six posts that get a map point, in the order the addressed list holds them; one marker
	 * is expected for each.
	 */
	static final List<String> ADDRESSED = Arrays.asList("Trek road bike 56cm", "Commuter bike with rack", "Fixie, matte black",
			"Road bike helmet and pump", "Cruiser bike, blue", "Mountain bike, front suspension");
	/**
	 * ARGB colours read from a drawn map pixel: RED where a marker is unread, GREY once its post
	 * is marked read (see DisplayItemTest).
	 */
	static final int RED = 0xFFDC1E1E, GREY = 0xFF787878;
	/**
	 * The two posts with no address, in list order; their titles hold a curly quote, an en dash
	 * and an accented letter, so the text must pass through with characters beyond ASCII intact.
	 */
	static final List<String> UNADDRESSED = Arrays.asList("Kids’ bike – good shape, café red", "Vintage road bike frame");

	static List<String> titles(Iterable<CraigslistItem> items) {
		List<String> titles = new ArrayList<String>();
		for (CraigslistItem item : items)
			titles.add(item.getTitle());
		return titles;
	}

	/**
	 * Reads every row of the list view with the given id through its adapter, casting each item to
	 * the String that the row shows.
	 */
	static List<String> rows(CraigslistMapResults results, int id) {
		ListView list = (ListView) results.findViewById(id);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add((String) list.getAdapter().getItem(i));
		return rows;
	}

	/**
	 * The first CraigslistItemizedOverlay among the map's overlays, or null if there is none; its
	 * size is the marker count.
	 */
	static CraigslistItemizedOverlay markers(CraigslistMapResults results) {
		for (Object overlay : ((MapView) results.findViewById(R.id.mapview)).getOverlays())
			if (overlay instanceof CraigslistItemizedOverlay)
				return (CraigslistItemizedOverlay) overlay;
		return null;
	}

	/**
	 * Acts as the user picking a menu entry: builds the options menu, selects each item whose
	 * title matches and asserts it was handled, then idles the main looper so work the handler
	 * posted runs. A title that matches no entry selects nothing and asserts nothing.
	 */
	static void menu(CraigslistMapResults results, String title) {
		RoboMenu menu = new RoboMenu(results);
		results.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().equals(title))
				assertTrue(results.onOptionsItemSelected(menu.getItem(i)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void searchPutsAddressedPostsOnTheMapAndSavesItself() throws Exception {
		CraigslistMapResults results = Site.open("");
		// While the search runs, a progress dialog is showing.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		Site.finish(results);
		// After the search the latest dialog is the progress bar, hidden, with a maximum of 8: the
		// six addressed posts plus the two unaddressed ones.
		ProgressDialog bar = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(8, bar.getMax());
		assertFalse(bar.isShowing());

		assertEquals(ADDRESSED, titles(CraigslistMapResults.addressed));
		assertEquals(UNADDRESSED, rows(results, R.id.itemList));
		assertEquals(6, markers(results).size());
		MapView map = (MapView) results.findViewById(R.id.mapview);
		// The map is fitted to the six markers: centre about 37.8637, -122.2724, and a latitude
		// span of 50100 in millionths of a degree, that is 0.0501 degrees.
		assertEquals(37.8637, map.getMapCenter().getLatitudeE6() / 1E6, 0.001);
		assertEquals(-122.2724, map.getMapCenter().getLongitudeE6() / 1E6, 0.001);
		assertEquals(50100, map.getLatitudeSpan());
		// Display mode 0 shows the map with the unaddressed list, not the list of all items sorted
		// by distance.
		assertEquals(View.VISIBLE, results.findViewById(R.id.itemList).getVisibility());
		assertEquals(View.GONE, results.findViewById(R.id.allItemList).getVisibility());

		// The reload below reads what the search saved, so it waits up to ten seconds for
		// doneSaving before starting a second screen.
		for (long end = System.currentTimeMillis() + 10000; !results.doneSaving && System.currentTimeMillis() < end;)
			Thread.sleep(10);
		// the search's stages end with it, so none is left to read the lists that onDestroy clears
		results.searchResults.parsePosts.join(10000);
		results.searchResults.geocodeAddresses.join(10000);
		assertFalse(results.searchResults.parsePosts.isAlive() || results.searchResults.geocodeAddresses.isAlive());
		// Search "last" makes the screen load the saved results; the reloaded lists must equal the
		// searched ones, and the first point's latitude must match to within 1E-6.
		Intent last = new Intent(results, CraigslistMapResults.class).putExtra("search", "last").putExtra("mode", 0);
		CraigslistMapResults reloaded = Site.finish(Robolectric.buildActivity(CraigslistMapResults.class, last).setup().get());
		assertEquals(ADDRESSED, titles(CraigslistMapResults.addressed));
		assertEquals(UNADDRESSED, rows(reloaded, R.id.itemList));
		assertEquals(37.8703, CraigslistMapResults.addressed.get(0).getPoint().getLatitudeE6() / 1E6, 1E-6);
	}

	@Test
	public void backOrDestroyDuringTheSearchStopsIt() throws Exception {
		CraigslistMapResults results = Site.open("");
		// Cancelling the progress dialog acts as Back: the screen finishes and the static
		// CraigsListSearch.kill flag is set.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(results.isFinishing());
		assertTrue(CraigsListSearch.kill);

		// a screen destroyed while it searches (as on rotation) stops the search instead of waiting for it
		final ActivityController<CraigslistMapResults> screen = Robolectric.buildActivity(CraigslistMapResults.class, results.getIntent()).create();
		// A daemon timer, so if it is still pending it does not keep the JVM running after the
		// test.
		new Timer(true).schedule(new TimerTask() {
			public void run() {
				screen.get().doneSaving = true; // else a waiting onDestroy would never return
			}
		}, 10000);
		// Destroying the screen right after create, while its search still runs, must set the kill
		// flag.
		assertTrue(screen.destroy().get().kill);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void farAwayPointsAreDroppedOnlyAmongEnoughNearOnes() throws Exception {
		// with two posts near each other the far one stays on the map
		CraigslistMapResults results = Site.search("road");
		// The search words are passed on as the keywords of the ad request.
		assertEquals(Arrays.asList("road"), new ArrayList<String>(((AdView) results.findViewById(R.id.adView)).request.keywords));
		assertEquals(Arrays.asList("Trek road bike 56cm", "Road bike helmet and pump", "Vintage road bike frame"), titles(CraigslistMapResults.addressed));
		// The third addressed post is at latitude 34.0469, against about 37.86 for the other two,
		// a gap of almost four degrees.
		assertEquals(34.0469, CraigslistMapResults.addressed.get(2).getPoint().getLatitudeE6() / 1E6, 1E-6);
		// among six near ones it is dropped (see the search of the whole category above)
		Site.search("");
		assertTrue(titles(CraigslistMapResults.unaddressed).contains("Vintage road bike frame"));
	}

	@Test
	public void menuSwitchesViewsSortsByDistanceAndFiltersTelephones() throws Exception {
		CraigslistMapResults results = Site.search("");
		menu(results, "Display Map Only");
		assertEquals(View.VISIBLE, results.findViewById(R.id.mapview).getVisibility());
		assertEquals(View.GONE, results.findViewById(R.id.itemList).getVisibility());
		menu(results, "Display Map and Unaddressed List");
		assertEquals(View.VISIBLE, results.findViewById(R.id.itemList).getVisibility());

		// Sorting by distance needs a position, so the all-items list waits behind a progress
		// dialog until a location arrives.
		menu(results, "Display All Sorted By Distance");
		assertEquals(View.GONE, results.findViewById(R.id.mapview).getVisibility());
		ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		assertTrue(shadowOf(waiting).getMessage().toString().contains("Waiting for location..."));
		LocationManager manager = (LocationManager) results.getSystemService(Context.LOCATION_SERVICE);
		Location albany = new Location(LocationManager.GPS_PROVIDER);
		albany.setLatitude(37.8907);
		albany.setLongitude(-122.2950);
		// A GPS fix at 37.8907, -122.2950 closes the dialog, reaches the ad request and fills the
		// list. Each row shows the distance in miles in parentheses, as in 2.03, nearest first;
		// the six addressed rows come first and the two unaddressed rows come last with no
		// distance.
		shadowOf(manager).simulateLocation(albany);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(waiting.isShowing());
		assertEquals(37.8907, ((AdView) results.findViewById(R.id.adView)).request.location.getLatitude(), 1E-9);
		List<String> rows = rows(results, R.id.allItemList);
		assertEquals(Arrays.asList("(0.0 mi) Mountain bike, front suspension", "(2.03 mi) Trek road bike 56cm"), rows.subList(0, 2));
		assertEquals(8, rows.size());
		assertEquals(UNADDRESSED, rows.subList(6, 8));

		// A later fix alone does not re-sort the list, so the first row stays the same; only after
		// Update Location does the post nearest the new fix come first.
		Location oakland = new Location(LocationManager.GPS_PROVIDER);
		oakland.setLatitude(37.8466);
		oakland.setLongitude(-122.2521);
		shadowOf(manager).simulateLocation(oakland);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("(0.0 mi) Mountain bike, front suspension", rows(results, R.id.allItemList).get(0));
		menu(results, "Update Location");
		assertEquals("(0.0 mi) Commuter bike with rack", rows(results, R.id.allItemList).get(0));

		// Tele only keeps the posts that have a telephone number: four rows, three of them
		// addressed and the vintage frame last. The map then shows three markers and the
		// unaddressed list only the frame, and Show All Posts brings back six markers and both
		// rows.
		menu(results, "Show Tele Only");
		rows = rows(results, R.id.allItemList);
		assertEquals(4, rows.size());
		assertTrue(rows.get(0), rows.get(0).endsWith(" mi) Cruiser bike, blue"));
		assertEquals("Vintage road bike frame", rows.get(3));
		menu(results, "Display Map and Unaddressed List");
		assertEquals(3, markers(results).size());
		assertEquals(Arrays.asList("Vintage road bike frame"), rows(results, R.id.itemList));
		menu(results, "Show All Posts");
		assertEquals(6, markers(results).size());
		assertEquals(UNADDRESSED, rows(results, R.id.itemList));
	}

	/** The pixel a little above a point, on its marker, as the map places the point from its centre and span. */
	static Point pixel(MapView map, GeoPoint p) {
		// Example: on a map 500 pixels wide spanning 50000 millionths of a degree, a point 10000
		// east of the centre lies at x = 250 + 10000 * 500 / 50000 = 350.
		return new Point(map.getWidth() / 2 + (p.getLongitudeE6() - map.getMapCenter().getLongitudeE6()) * map.getWidth() / map.getLongitudeSpan(),
				map.getHeight() / 2 - (p.getLatitudeE6() - map.getMapCenter().getLatitudeE6()) * map.getHeight() / map.getLatitudeSpan() - 4);
	}

	static int colour(MapView map, GeoPoint p) {
		Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(bitmap));
		Point at = pixel(map, p);
		return bitmap.getPixel(at.x, at.y);
	}

	/**
	 * A down and an up at the same pixel and time make a tap; the map must consume both events.
	 */
	static void tap(MapView map, GeoPoint p) {
		Point at = pixel(map, p);
		long now = SystemClock.uptimeMillis();
		assertTrue(map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0)));
		assertTrue(map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at.x, at.y, 0)));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void tappingAMarkerListsThePostsThereAndOpensTheChosenOne() throws Exception {
		CraigslistMapResults results = Site.search("");
		MapView map = (MapView) results.findViewById(R.id.mapview);
		assertEquals(RED, colour(map, CraigslistMapResults.addressed.get(0).getPoint()));
		// The first post shares its marker with the helmet post, so the dialog lists both;
		// choosing item 1, the Trek, opens DisplayItem with index 0, its place in the addressed
		// list.
		tap(map, CraigslistMapResults.addressed.get(0).getPoint());
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Arrays.asList("Road bike helmet and pump", "Trek road bike 56cm"), Arrays.asList(dialog.getItems()));
		dialog.clickOnItem(1);
		Intent display = shadowOf(results).getNextStartedActivity();
		assertEquals(DisplayItem.class.getName(), display.getComponent().getClassName());
		assertEquals(0, display.getIntExtra("index", -1));

		// with tele-only the overlay holds only the posts with a number: its index maps back to the addressed list
		menu(results, "Show Tele Only");
		// The cruiser is addressed index 4; its marker lists only it, and the index sent is still
		// 4.
		tap(map, CraigslistMapResults.addressed.get(4).getPoint());
		dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Arrays.asList("Cruiser bike, blue"), Arrays.asList(dialog.getItems()));
		dialog.clickOnItem(0);
		assertEquals(4, shadowOf(results).getNextStartedActivity().getIntExtra("index", -1));
	}

	@Test
	public void aListRowOpensItsPostAndItsButtonDials() throws Exception {
		CraigslistMapResults results = Site.search("");
		ListView list = (ListView) results.findViewById(R.id.itemList);
		// Row 0, the kids' bike, has no number, so its call button is hidden; row 1 is the vintage
		// frame.
		View kids = list.getAdapter().getView(0, null, list), vintage = list.getAdapter().getView(1, null, list);
		assertEquals(View.GONE, kids.findViewById(R.id.call).getVisibility());
		vintage.findViewById(R.id.label).performClick();
		Intent display = shadowOf(results).getNextStartedActivity();
		assertEquals(DisplayItem.class.getName(), display.getComponent().getClassName());
		// An unaddressed post has no place in the addressed list, so its row sends index -2
		// together with the post's URL.
		assertEquals(-2, display.getIntExtra("index", 0));
		assertEquals("http://sfbay.craigslist.org/eby/bik/1008.html", display.getStringExtra("url"));
		vintage.findViewById(R.id.call).performClick();
		Intent dial = shadowOf(results).getNextStartedActivity();
		// The call button starts the dialer with the post's number in tel: form.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+2125550108", dial.getDataString());
	}
}
