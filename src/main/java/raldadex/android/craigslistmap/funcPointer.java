package raldadex.android.craigslistmap;

// callback that is invoked with an int argument

public interface funcPointer {
	/**
	 * Receives one int; its meaning depends on the caller.
	 */
	public void func(int num);
}
