/*
 * Robolectric checks of the search form: each test picks spinner entries, types into fields and
 * presses Search, then reads the Intent the form starts for the results screen. The state,
 * locality, area, type and subtype spinners change one another's entries, so each pick is followed
 * by idling the main looper before the next. A second form started in the same test must show the
 * last searched choices, and a saved last search adds a reload entry to the menu.
 */
package raldadex.android.craigslistmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CraigslistMapTest {
	/**
	 * Builds and lays out a fresh form, then idles the main looper so that listeners posted during
	 * setup run before the test reads the spinners.
	 */
	static CraigslistMap start() {
		CraigslistMap form = Robolectric.buildActivity(CraigslistMap.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return form;
	}

	static Spinner spinner(CraigslistMap form, int id) {
		return (Spinner) form.findViewById(id);
	}

	/** Picks a spinner entry as a user would; the listeners run when the form is laid out again. */
	static void choose(CraigslistMap form, int id, int position) {
		spinner(form, id).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(CraigslistMap form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}

	/**
	 * Clicks Search and returns the activity Intent it started, or null if it started none.
	 */
	static Intent search(CraigslistMap form) {
		form.findViewById(R.id.search).performClick();
		return shadowOf(form).getNextStartedActivity();
	}

	@Test
	public void searchBuildsTheUrlFromTheChoices() {
		CraigslistMap form = start();
		assertEquals("California", spinner(form, R.id.State).getSelectedItem());
		assertEquals("SF bay area", spinner(form, R.id.Locality).getSelectedItem());
		assertEquals("for sale", spinner(form, R.id.Type).getSelectedItem());
		assertEquals(View.VISIBLE, form.findViewById(R.id.Price).getVisibility());

		// Spinner positions depend on the entry arrays; these lead to the New York site and to the
		// area and subtype that appear in the expected URL as apa/brk.
		choose(form, R.id.State, 32);
		choose(form, R.id.Locality, 11);
		choose(form, R.id.Area, 2);
		choose(form, R.id.Type, 3);
		choose(form, R.id.SubType, 1);
		// Choosing this type shows the House group of fields.
		assertEquals(View.VISIBLE, form.findViewById(R.id.House).getVisibility());
		type(form, R.id.min, "1000");
		type(form, R.id.max, "2000");
		choose(form, R.id.beds, 2);
		((CheckBox) form.findViewById(R.id.cats)).setChecked(true);
		type(form, R.id.editText1, "sunny loft");

		Intent results = search(form);
		assertEquals(CraigslistMapResults.class.getName(), results.getComponent().getClassName());
		// Parameter order: the query with spaces as +, the price range, bedrooms, addTwo=purrr
		// from the checked cats box, and an empty addThree.
		assertEquals("http://newyork.craigslist.org/search/apa/brk?query=sunny+loft&minAsk=1000&maxAsk=2000&bedrooms=2&addTwo=purrr&addThree=",
				results.getStringExtra("search"));
		assertEquals("New York", results.getStringExtra("state"));
		assertEquals("newyork", results.getStringExtra("url"));
		assertEquals("new york city", results.getStringExtra("name"));
		assertEquals("sunny loft", results.getStringExtra("keys"));
		// mode is the position of the display spinner and tele the Show Tele Only box; both stay
		// at their defaults here.
		assertEquals(0, results.getIntExtra("mode", -1));
		assertFalse(results.getBooleanExtra("tele", true));
	}

	@Test
	public void checkedNeighborhoodsAreCountedAndSent() {
		CraigslistMap form = start();
		Button neighborhoods = (Button) form.findViewById(R.id.neighbs);
		// The neighborhoods button is hidden for the default area and shown once area position 3
		// is chosen.
		assertEquals(View.GONE, neighborhoods.getVisibility());
		choose(form, R.id.Area, 3);
		assertEquals(View.VISIBLE, neighborhoods.getVisibility());

		neighborhoods.performClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Ticking entries 2 and 10 updates the button text with the count and adds one nh
		// parameter for each, in list order.
		dialog.clickOnItem(2);
		dialog.clickOnItem(10);
		assertEquals("2 Neighborhoods Selected.", neighborhoods.getText().toString());
		type(form, R.id.editText1, "road bike");
		type(form, R.id.min, "100");
		type(form, R.id.max, "500");
		choose(form, R.id.SubType, 8);

		// Unlike the housing search above, this URL has no bedrooms or add parameters; the price
		// keys and the nh pairs follow the query.
		assertEquals("http://sfbay.craigslist.org/search/bik/eby?query=road+bike&minAsk=100&maxAsk=500&nh=49&nh=57",
				search(form).getStringExtra("search"));
	}

	@Test
	public void theNextStartRestoresTheSearchedChoices() {
		CraigslistMap form = start();
		choose(form, R.id.Area, 1);
		choose(form, R.id.Type, 4);
		choose(form, R.id.SubType, 5);
		choose(form, R.id.dispTypes, 2);
		((CheckBox) form.findViewById(R.id.teleOnly)).setChecked(true);
		form.findViewById(R.id.neighbs).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(16);
		String url = search(form).getStringExtra("search");

		// A new form restores every choice made before the search, including the display mode, the
		// tele box and the neighborhood, and searching again builds the same URL.
		form = start();
		assertEquals("California", spinner(form, R.id.State).getSelectedItem());
		assertEquals("SF bay area", spinner(form, R.id.Locality).getSelectedItem());
		assertEquals("san francisco", spinner(form, R.id.Area).getSelectedItem());
		assertEquals("jobs", spinner(form, R.id.Type).getSelectedItem());
		assertEquals("biotech / science", spinner(form, R.id.SubType).getSelectedItem());
		assertEquals(2, spinner(form, R.id.dispTypes).getSelectedItemPosition());
		assertTrue(((CheckBox) form.findViewById(R.id.teleOnly)).isChecked());
		assertEquals("1 Neighborhood Selected.", ((Button) form.findViewById(R.id.neighbs)).getText().toString());
		assertEquals(url, search(form).getStringExtra("search"));
	}

	@Test
	public void reloadLastSearchIsOfferedOnceASearchWasSaved() {
		CraigslistMap form = start();
		RoboMenu menu = new RoboMenu(form);
		// With no saved search the prepared menu is empty.
		form.onPrepareOptionsMenu(menu);
		assertEquals(0, menu.size());

		// Setting the "last" preference is enough to offer Reload Last Search, which starts the
		// results screen with search set to "last".
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("last", true).commit();
		form.onPrepareOptionsMenu(menu);
		assertEquals("Reload Last Search", menu.getItem(0).getTitle().toString());
		assertTrue(form.onOptionsItemSelected(menu.getItem(0)));
		Intent results = shadowOf(form).getNextStartedActivity();
		assertEquals(CraigslistMapResults.class.getName(), results.getComponent().getClassName());
		assertEquals("last", results.getStringExtra("search"));
	}
}
