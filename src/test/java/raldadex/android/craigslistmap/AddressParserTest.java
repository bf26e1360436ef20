/*
 * Unit checks of the address parser and the distance helper that run with no Android screen. A
 * sample post holds one street address among a date, clock times, a telephone number and a
 * formatted price. Each candidate the parser proposes from it must contain none of those as a
 * whole word. Further checks cover a dash beyond Latin-1, text with no address, the telephone
 * rule, restoring the weights after a change, and the great-circle distance.
 */
package raldadex.android.craigslistmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class AddressParserTest {
	/**
	 * Today's month and day without leading zeros, so the post carries a date in the form a
	 * listing would write it, and the check below has it as one more token that no candidate may
	 * hold.
	 */
	static final String TODAY = new SimpleDateFormat("M/d").format(new Date());
	static final String POST = "Nice road bike, pick up at 1515 Market Street, San Francisco. Available " + TODAY
			+ " 10:30 or 6 pm. Call 415 555 1234. Price 1,200.00 obo";

	@Test
	public void findsTheAddressAndSkipsDatesTimesPhonesAndFormattedNumbers() {
		AddressParser parser = new AddressParser();
		assertEquals("1515 Market Street", parser.findAddress(POST));
		// Padding both the candidate and the token with a space makes each match whole-word, so a
		// skipped token counts only where it stands alone in the candidate, not where it is part
		// of a longer number or word.
		for (String candidate : parser.possibleAddresses(POST))
			for (String skipped : new String[] { TODAY, "10", "30", "6 pm", "415", "555", "1234", "1,200", "200" })
				assertFalse(candidate, (" " + candidate + " ").contains(" " + skipped + " "));
	}

	@Test
	public void charactersBeyondLatin1AreWeighedAsOtherCharacters() {
		assertEquals("5800 College Ave", new AddressParser().findAddress("Come see it at 5800 College Ave – any evening."));
	}

	@Test
	public void textWithoutAnAddressGivesEmpty() {
		assertEquals("", new AddressParser().findAddress("Great couch, barely used. Must sell this week, make an offer!"));
	}

	@Test
	public void telephoneNumbersFollowTheNorthAmericanPlan() {
		AddressParser parser = new AddressParser();
		// Rejected below: an area code that starts with 1, an exchange that starts with 0, a line
		// number of three digits, and a letter l in place of a digit.
		assertTrue(parser.isNANPTelephone("415", "555", "1234"));
		assertFalse(parser.isNANPTelephone("115", "555", "1234"));
		assertFalse(parser.isNANPTelephone("415", "055", "1234"));
		assertFalse(parser.isNANPTelephone("415", "555", "123"));
		assertFalse(parser.isNANPTelephone("4l5", "555", "1234"));
	}

	@Test
	public void loadWeightsUndoesMultWeight() {
		AddressParser parser = new AddressParser();
		// With the weight scaled by 0.01 the same post yields no address at all; loadWeights must
		// then bring back the first result.
		parser.multWeight(0.01, 51);
		assertEquals("", parser.findAddress(POST));
		parser.loadWeights();
		assertEquals("1515 Market Street", parser.findAddress(POST));
	}

	@Test
	public void distLatLonIsTheGreatCircleDistanceInKilometres() {
		// San Francisco to Los Angeles; both latitudes come first
		assertEquals(559.1, CraigsListSearch.distLatLon(37.7749, 34.0522, -122.4194, -118.2437), 0.5);
	}
}
