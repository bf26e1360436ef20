package raldadex.android.craigslistmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class MyGeocoderTest {
	@Test
	public void onlyStreetLevelResultsAreKept() throws Exception {
		Site.start();
		MyGeocoder geocoder = new MyGeocoder(RuntimeEnvironment.getApplication(), Locale.US, 2);
		// A name without a street-level answer gives an empty list, not null.
		assertTrue(geocoder.getFromLocationName("1 Main St, Cityville").isEmpty());
		// Case and spacing differ from the served address on purpose; the server matches them
		// loosely.
		List<Address> route = geocoder.getFromLocationName("1 Main St,  ROUTEVILLE");
		assertEquals(1, route.size());
		assertEquals(37.2, route.get(0).getLatitude(), 1E-9);
		assertEquals(-122.2, route.get(0).getLongitude(), 1E-9);
	}

	/** The platform geocoder answers what the test sets, and is offline without it (Robolectric's own answers only its listener form). */
	@Implements(Geocoder.class)
	public static class PlatformGeocoder {
		static List<Address> answer;

		@Implementation
		protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
			if (answer == null)
				throw new IOException("offline");
			return answer;
		}
	}

	/** Looks up on another thread, as the search does, and fails if the lookup does not return. */
	static List<Address> lookup(final MyGeocoder geocoder, final String name) throws Exception {
		// A daemon thread with a 10 s limit, so a lookup that never returns fails with a
		// TimeoutException instead of hanging the run.
		FutureTask<List<Address>> task = new FutureTask<List<Address>>(() -> geocoder.getFromLocationName(name));
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
		return task.get(10, TimeUnit.SECONDS);
	}

	@Test
	@Config(shadows = PlatformGeocoder.class)
	public void aQuotaRefusalOrAFailureFallsBackToThePlatformGeocoder() throws Exception {
		Site.start();
		MyGeocoder geocoder = new MyGeocoder(RuntimeEnvironment.getApplication(), Locale.US, 2);
		Address platform = new Address(Locale.US);
		platform.setLatitude(40.5);
		platform.setLongitude(-120.5);
		PlatformGeocoder.answer = Arrays.asList(platform);
		List<Address> result = geocoder.getFromLocationName("1 Main St, Quotaville");
		assertEquals(1, result.size());
		assertEquals(40.5, result.get(0).getLatitude(), 1E-9);
		// a street address the service knows is not asked of the platform
		assertEquals(37.2, geocoder.getFromLocationName("1 Main St, Routeville").get(0).getLatitude(), 1E-9);

		// a service that can't be reached falls back too; an offline platform gives no result and the client back
		MyGeocoder one = new MyGeocoder(RuntimeEnvironment.getApplication(), Locale.US, 1);
		// Shut down before use, so the service can't be reached and the platform answers.
		one.shutdown();
		assertEquals(40.5, lookup(one, "1 Main St, Routeville").get(0).getLatitude(), 1E-9);
		PlatformGeocoder.answer = null;
		assertNull(lookup(one, "1 Main St, Routeville"));
		// The repeat returns too, so the failed lookup gave back what it took; a second call that
		// waited would fail in lookup after 10 s.
		assertNull(lookup(one, "1 Main St, Routeville"));
	}
}
