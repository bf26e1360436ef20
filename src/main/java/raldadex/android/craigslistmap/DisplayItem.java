/*
 * Shows one listing in a WebView and lets the user mark it read or unread, navigate to it or call
 * the poster. The "index" extra selects the item in CraigslistMapResults' static lists. Zero or
 * more means an addressed item whose snippet is the page URL. A negative value -1 - i means
 * unaddressed item i, whose URL comes in the "url" extra. The menu is rebuilt on each read toggle
 * so only the opposite action is offered.
 */
package raldadex.android.craigslistmap;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class DisplayItem extends Activity
{
	int		index;
	boolean	addressed, telephone;
	Menu	men;
	WebView	webview;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);

		index = this.getIntent().getExtras().getInt("index");

		addressed = index >= 0;

		String url;

		if ( addressed )
			url = CraigslistMapResults.addressed.get(index).getSnippet();
		else
			url = this.getIntent().getExtras().getString("url");

		// Decodes negative indexes: -3 becomes -(-3 + 1) = 2, while addressed indexes stay as they
		// are.
		index = (addressed) ? index : -(index + 1);

		if ( addressed )
			telephone = CraigslistMapResults.addressed.get(index).hasNumber();
		else
			telephone = CraigslistMapResults.unaddressed.get(index).hasNumber();

		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadUrl(url);

		AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest request = new AdRequest();
		adView.loadAd(request);
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.clear();

		if ( addressed )
		{
			if ( CraigslistMapResults.addressed.get(index).isRead() )
				menu.add("Mark as Unread");
			else
				menu.add("Mark as Read");
		}
		else
		{
			if ( CraigslistMapResults.unaddressed.get(index).isRead() )
				menu.add("Mark as Unread");
			else
				menu.add("Mark as Read");
		}

		// Navigation is offered only for addressed items, whose point is read when it is chosen.
		if ( addressed )
			menu.add("Navigate with Google Maps");

		if ( telephone )
			menu.add("Call Poster");

		men = menu;
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{

		// The menu is cleared and rebuilt in the same order as onCreateOptionsMenu, with the read
		// item flipped.
		if ( item.getTitle().equals("Mark as Read") )
		{
			men.clear();
			men.add("Mark as Unread");

			if ( addressed )
			{
				men.add("Navigate with Google Maps");
				CraigslistMapResults.addressed.get(index).setRead(true);
			}
			else
				CraigslistMapResults.unaddressed.get(index).setRead(true);

			if ( telephone )
				men.add("Call Poster");
		}
		else if ( item.getTitle().equals("Mark as Unread") )
		{
			men.clear();
			men.add("Mark as Read");

			if ( addressed )
			{
				men.add("Navigate with Google Maps");
				CraigslistMapResults.addressed.get(index).setRead(false);
			}
			else
				CraigslistMapResults.unaddressed.get(index).setRead(false);

			if ( telephone )
				men.add("Call Poster");
		}
		else if ( item.getTitle().equals("Navigate with Google Maps") )
		{
			// E6 coordinates are divided by 1E6 to get degrees, so 37774929 becomes 37.774929.
			Intent i2 = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + (CraigslistMapResults.addressed.get(index).getPoint().getLatitudeE6() / 1E6)
					+ "," + (CraigslistMapResults.addressed.get(index).getPoint().getLongitudeE6() / 1E6)));
			startActivity(i2);
		}
		else if ( item.getTitle().equals("Call Poster") )
		{
			// The number comes from the list chosen by the index sign in onCreate.
			Intent i2 = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+"
					+ (addressed ? CraigslistMapResults.addressed.get(index).getNumber() : CraigslistMapResults.unaddressed.get(index).getNumber())));
			startActivity(i2);
		}

		return true;
	}
}
