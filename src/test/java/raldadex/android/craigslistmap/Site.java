package raldadex.android.craigslistmap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.BindException;

import org.robolectric.Robolectric;

/** Starts the stand-in site and geocoding server (stubs/SiteServer.java) on the test data, once. */
class Site {
	/**
	 * The server is started once per JVM, whatever the test order.
	 */
	static boolean started;

	static void start() throws Exception {
		if (started)
			return;
		try {
			// SiteServer is in the default package and can't be imported from a named one; the
			// array is cast to Object so it is the single argument.
			Class.forName("SiteServer").getMethod("main", String[].class).invoke(null, (Object) new String[] { "src/test/resources/site" });
		} catch (java.lang.reflect.InvocationTargetException e) {
			// A taken port means the server already runs, which the tests can use.
			if (!(e.getCause() instanceof BindException))
				throw e;
		}
		started = true;
	}

	/** Searches the east bay's bicycles from the form and returns the results screen as it starts. */
	static CraigslistMapResults open(String query) throws Exception {
		start();
		CraigslistMap form = CraigslistMapTest.start();
		CraigslistMapTest.choose(form, R.id.Area, 3);
		CraigslistMapTest.choose(form, R.id.SubType, 8);
		CraigslistMapTest.type(form, R.id.editText1, query);
		return Robolectric.buildActivity(CraigslistMapResults.class, CraigslistMapTest.search(form)).setup().get();
	}

	/** The same search, once it is done. */
	static CraigslistMapResults search(String query) throws Exception {
		return finish(open(query));
	}

	static CraigslistMapResults finish(CraigslistMapResults results) throws InterruptedException {
		// Polls for up to 60 s, idling the main looper so the search's posted results are handled.
		for (long end = System.currentTimeMillis() + 60000; !results.searchComplete && System.currentTimeMillis() < end; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
		assertTrue(results.searchComplete);
		return results;
	}
}
