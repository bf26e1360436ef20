/*
 * Searches one results page of a listings site, then loads, parses and geocodes each post it links
 * to, and turns each into a map item keyed by the post URL. The search constructor does all of
 * this before it returns, with three stages on their own threads. Loader workers fill
 * unparsedPosts, parsing workers turn those into unparsedAddresses, and geocoding workers turn
 * those into CraigslistItem entries. The stages share synchronized maps keyed by URL, volatile
 * counters changed under the search's lock, done flags and the static kill flag. The other
 * constructor rebuilds items from the SQLite table that saveSearchAsLast writes.
 */
package raldadex.android.craigslistmap;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Address;
import android.preference.PreferenceManager;

import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CraigsListSearch {

	Context con;
	/**
	 * Post URLs found on the results page; every per-post map below uses these as keys.
	 */
	private Set<String> urls;
	private Map<String, String> titles;
	/**
	 * Per URL, the title, body HTML and place label joined into one string, kept for printResults.
	 */
	private Map<String, String> alls;
	private Map<String, String> numbers;
	private Map<String, String> dates;
	private Map<String, String> texts;
	private Map<String, String> addresses;
	
	/**
	 * One item per URL, written by a geocoding worker or by the database constructor, and read by
	 * getItems and the outlier pass.
	 */
	private Map<String, CraigslistItem> craigslistItems;
	
	private MyDbAdapter dbHelper;
	
	/**
	 * Per URL, the parenthesised location label from the results page with its brackets removed,
	 * or "" when the link had none.
	 */
	private Map<String,String> places; 
	
	/**
	 * Caps on concurrent parsing threads, on geocoding plus loading threads together, and on
	 * geocoding threads.
	 */
	private int maxParse = 8, maxWebAccess = 30, maxGeo = 25;

	/**
	 * Static, so setting it stops the loops of any running search; the search constructor resets
	 * it to false on entry.
	 */
	public static boolean kill = false;
	/**
	 * One HttpClient per loader worker; clientNum passes the next index to a new worker while
	 * urlInit is true.
	 */
	int clients = 25, clientNum;
	HttpClient[] httpClients;
	HttpResponse[] httpResponses;
	
	MyGeocoder geocoder;
	AddressParser parser;
	/**
	 * Ways of joining two street names that are rewritten to " at " before geocoding, so "Main &
	 * 5th" becomes "Main at 5th".
	 */
	String[] andEquiv = new String[] {" bet ", " between ", " btwn ", " &amp; ", " and ", " & "};
	String st;
	private String zoneAd;
	/**
	 * Handshake flags: each is set before a worker starts, and the starter waits until the worker
	 * clears it after taking its index or queue entry.
	 */
	boolean urlInit, parseInit, geoInit, throttle;
	long urlInitTime, urlInitTime2, fullMax = 0, urlInitTimeMax, totalURL;
	// Changed by many threads at once, so each change is made under the search's lock.
	volatile int completedUrlThreads, completedParsingThreads, completedGeocodingThreads;
	volatile int activeUrlThreads, activeParsingThreads, activeGeocodingThreads;
	double throttleSlope = -1;
	final double throttleMult = 2;
	funcPointer updateProgressBar;
	int lastBar;
	boolean doneLoadingUrls, doneParsingPosts, doneGeocoding;
	/**
	 * Queue of URLs still to download; failed downloads are appended again.
	 */
	private List<String> unloadedUrls;
	Thread loadUrls, parsePosts, geocodeAddresses;
	/**
	 * Queues between stages, keyed by URL; the key-set views let a worker take the first key in
	 * sorted order.
	 */
	private Map<String, String> unparsedPosts, unparsedAddresses;
	private Set<String> unparsedPostsKeys, unparsedAddressesKeys;

	/**
	 * Rebuilds items from the saved table, one per row. The column indices follow the order of the
	 * columns in fetchAllMessages.
	 */
	public CraigsListSearch(Context cont)
	{
		dbHelper = new MyDbAdapter(cont);
		dbHelper.open();
		Cursor curs = dbHelper.fetchAllMessages();
		con = cont;
		
		urls = Collections.synchronizedSet(new TreeSet<String>());
		titles = Collections.synchronizedMap(new TreeMap<String,String>());
		alls = Collections.synchronizedMap(new TreeMap<String,String>());
		numbers = Collections.synchronizedMap(new TreeMap<String,String>());
		dates = Collections.synchronizedMap(new TreeMap<String,String>());
		texts = Collections.synchronizedMap(new TreeMap<String,String>());
		addresses = Collections.synchronizedMap(new TreeMap<String,String>());
		craigslistItems = Collections.synchronizedMap(new TreeMap<String,CraigslistItem>());
		
		// On an empty cursor isAfterLast is already true, so no items are made.
		curs.moveToFirst();
		while(!curs.isAfterLast())
		{
			String url = curs.getString(0);
			urls.add(url);
			titles.put(url, curs.getString(1));
			numbers.put(url, curs.getString(2));
			
			//posts saved without a location have 360000000 as lat and lon
			boolean hasAddress = curs.getInt(3) < 360000000;
			// Rows without a location keep a (0,0) point with hasAddress false, so the point is
			// not used.
			GeoPoint p = new GeoPoint(0, 0);
			if(hasAddress)
				p = new GeoPoint(curs.getInt(3), curs.getInt(4));
			
			craigslistItems.put(url, new CraigslistItem(p, titles.get(url), url, hasAddress, CraigslistItemizedOverlay.bind(con.getResources().getDrawable(R.drawable.marker)), CraigslistItemizedOverlay.bind(con.getResources().getDrawable(R.drawable.markerread)), numbers.get(url)));
			curs.moveToNext();
		}
		
		curs.close();
		// The database is closed here; saveSearchAsLast opens it again before writing.
		dbHelper.close();
	}

	/**
	 * Runs the whole search before returning, calling run.func first with the URL count and then
	 * with progress. It ends early only when kill is set.
	 */
	public CraigsListSearch(String zone, String zoneName, String state, String search, Context cont, funcPointer run)
	{
		kill = false;
		throttle = false;
		
		dbHelper = new MyDbAdapter(cont);
		
		updateProgressBar = run;
		lastBar = 0;
		zoneAd = zoneName; 
		con = cont;
		st = state;
		
		
		geocoder = new MyGeocoder(con, Locale.getDefault(), maxGeo);
		parser = new AddressParser();
		
		httpClients = new HttpClient[clients];
		
		for(int p = 0; p < clients; p++)
			httpClients[p] = new DefaultHttpClient();
		httpResponses = new HttpResponse[clients];
		
		places = Collections.synchronizedMap(new TreeMap<String, String>());
		urls = Collections.synchronizedSet(new TreeSet<String>());
		
		// Only the first page (offset s=0) is read; on any exception i is decremented, so the same
		// page is tried again until it loads or kill is set.
		for(int i = 0; i < 1 && !kill; i++)
		{						
			try
			{
				HttpGet httpGet = new HttpGet(search + "&s=" + (i * 100));
				
				String resultsPage = EntityUtils.toString(httpClients[0].execute(httpGet).getEntity());
				
				// Removing the search links leaves the zone host prefix only on links to posts.
				resultsPage = resultsPage.replace("http://" + zone + ".craigslist.org/search", "");	
				
				
				if(resultsPage.contains("http://" + zone + ".craigslist.org/"))
				{
					// Each piece after the first begins with a post path up to the closing `">`.
					// For `abc/123.html">Bike <font size="-1"> (Downtown)</font>` the URL gets the
					// path abc/123.html and the place becomes "Downtown".
					String[] s1 = resultsPage.split("http://" + zone + ".craigslist.org/");
					for(int j = 1; j < s1.length; j++)
					{
						if(s1[j].contains("\">"))
						{
							String[] s2 = s1[j].split("\">", 2);
							String url = "http://" + zone + ".craigslist.org/" + s2[0];
							
							// The URL set drops repeated links, while places keeps the label from
							// the last one.
							urls.add(url);
							
							if(s2[1].contains("<font size=\"-1\"> ("))
								places.put(url, s2[1].split("<font size=\"-1\">")[1].split("</font>")[0].replace("(", " ").replace(")", " ").trim());
							else
								places.put(url, ""); 
						}
					}
				}
			}
			catch(Exception e)
			{
				i--;
			}
		}
		urlInitTimeMax = 0;
		
		titles = Collections.synchronizedMap(new TreeMap<String,String>());
		alls = Collections.synchronizedMap(new TreeMap<String,String>());
		numbers = Collections.synchronizedMap(new TreeMap<String,String>());
		dates = Collections.synchronizedMap(new TreeMap<String,String>());
		texts = Collections.synchronizedMap(new TreeMap<String,String>());
		addresses = Collections.synchronizedMap(new TreeMap<String,String>());
		craigslistItems = Collections.synchronizedMap(new TreeMap<String,CraigslistItem>());
		
		
		unloadedUrls = Collections.synchronizedList(new ArrayList<String>());
		unparsedPosts = Collections.synchronizedMap(new TreeMap<String, String>());
		unparsedPostsKeys = Collections.synchronizedSet(unparsedPosts.keySet());
		unparsedAddresses = Collections.synchronizedMap(new TreeMap<String, String>());
		unparsedAddressesKeys = Collections.synchronizedSet(unparsedAddresses.keySet());
		
		totalURL = 0;
		doneLoadingUrls = false;
		doneParsingPosts = false;
		doneGeocoding = false;
		
		activeUrlThreads = 0;
		activeParsingThreads = 0;
		activeGeocodingThreads = 0;
		
		completedUrlThreads = 0;
		completedParsingThreads = 0;
		completedGeocodingThreads = 0;
		
		updateProgressBar.func(urls.size());
		
		
		//go!					
			unloadedUrls.addAll(urls);
			urlInitTime = Calendar.getInstance().getTimeInMillis();
			
			// Starts the loader workers one at a time, waiting for each to copy clientNum before
			// the loop changes it.
			loadUrls = new Thread()
			{
				public void run()
				{
					for(int i = 0; i < clients; i++)
					{
						urlInit = true;
						clientNum = i;
						Thread t = new Thread()
						{
							public void run()
							{
								// t1 marks the start of each timed span; t3 holds the time spent
								// extracting fields.
								long  t1 = Calendar.getInstance().getTimeInMillis(), t3 = 0;
								
								final int client = clientNum;
								synchronized(CraigsListSearch.this) { activeUrlThreads++; }
								
								// The handshake ends here, once clientNum is copied, whether or not
								// there is anything to load, and only here, so no other worker ends
								// it early.
								urlInit = false;
								
								while(!kill && !unloadedUrls.isEmpty())
								{
									String url = "";
									try
									{
										if(httpClients[client] == null)
											httpClients[client] = new DefaultHttpClient();
											
										// Another worker can empty the list between the isEmpty
										// check and this call; the exception is then caught while
										// url is still "", so nothing is put back.
										url = unloadedUrls.remove(0);
										
										// Wakes the starter early from its short join wait.
										loadUrls.interrupt();
										
										String all = "";
										HttpGet httpGet = new HttpGet(url);
										
										// Time since this worker started or since it finished its
										// last post, and the longest such gap is kept.
										long i = Calendar.getInstance().getTimeInMillis() - t1;
										urlInitTimeMax = Math.max(urlInitTimeMax, i);
										
										t1 = Calendar.getInstance().getTimeInMillis();
										httpResponses[client] = httpClients[client].execute(httpGet);
										
										String resultsPage = EntityUtils.toString(httpResponses[client].getEntity());
										// Consuming the entity releases the connection so this
										// worker's client can reuse it for the next URL.
										if(httpResponses[client] != null) httpResponses[client].getEntity().consumeContent();
										httpResponses[client] = null;
										
										// Adds up download time over all workers.
										totalURL += Calendar.getInstance().getTimeInMillis() - t1;
										
										t1 = Calendar.getInstance().getTimeInMillis();
										
										//<title>
										if(resultsPage.contains("<title>"))
										{
											titles.put(url, resultsPage.split("<title>", 2)[1].split("</title>")[0].trim());
											all += " " + resultsPage.split("<title>", 2)[1].split("</title>")[0].trim() + " " + "on";
										}
										else
											titles.put(url, "");
										
										
										//Date:
										if(resultsPage.contains("Date:"))
										{
											// The date is the text after "Date:" up to the next
											// <br>.
											dates.put(url, resultsPage.split("Date:", 2)[1].split("<br>")[0].trim());
										}
										else
											dates.put(url, "");
										
										
										//<div id="userbody">
										if(resultsPage.contains("<div id=\"userbody\">"))
										{
											// The body runs from the userbody div to the
											// end-of-tags marker; tags stay in it and are stripped
											// during parsing.
											String s = resultsPage.split("<div id=\"userbody\">", 2)[1].split("<!-- END CLTAGS -->")[0];
											texts.put(url, s);
											all += " " + s;
										}
										else
											texts.put(url, "");
										
										
										//all
										unparsedPosts.put(url, all + " on " + places.get(url));
										alls.put(url, all + " on " + places.get(url));
										
										t3 = Calendar.getInstance().getTimeInMillis() - t1;
										
										fullMax = Math.max(t3, fullMax);
										
										// Counts posts loaded, not threads; the progress loop
										// averages it with the other two counts.
										synchronized(CraigsListSearch.this) { completedUrlThreads++; }
									}
									catch(Exception e) {
										// A failed URL goes back on the queue and is retried by
										// any worker, so the loop runs until every URL loads or
										// kill is set.
										if(url.length() > 0) unloadedUrls.add(url);
									}
								}
						        	
						        // On exit the worker drops out of the count, releases any open
						        // response and shuts down its client.
						        synchronized(CraigsListSearch.this) { activeUrlThreads--; }
							        
						        if(httpResponses[client] != null && httpResponses[client].getEntity() != null)
						        	try { httpResponses[client].getEntity().consumeContent(); } catch (IOException e) { }
						        
						        httpResponses[client] = null;
						        
						        if(httpClients[client] != null && httpClients[client].getConnectionManager() != null)
							        httpClients[client].getConnectionManager().shutdown();
						        
						        httpClients[client] = null;
								        
								return;
							}
						};
						
						t.setPriority(Thread.MAX_PRIORITY);
						t.start();
						
						// Holds the next clientNum change until this worker has copied its index.
						while(urlInit)
							try { loadUrls.join(1); } catch (InterruptedException e) { }
						
					}
					
					// Set once all workers have started, not finished, so the later stages also
					// check activeUrlThreads.
					doneLoadingUrls = true;
					urlInitTime2 = Calendar.getInstance().getTimeInMillis() - urlInitTime;
				}
			};
			
			loadUrls.setPriority(Thread.MAX_PRIORITY);
			loadUrls.start();
			
			//PARSING NUMBER, ADDRESS
			
			parsePosts = new Thread()
			{
				public void run()
				{
					// Keeps dispatching until loading is over, no loader is running and the queue
					// is empty.
					while(!kill && (!doneLoadingUrls || activeUrlThreads > 0 || !unparsedPosts.isEmpty()))
					{
						// Waits for work while loading may still add some, and caps parsing at
						// maxParse (8) threads at a time.
						while(!kill && ((unparsedPosts.isEmpty() && (!doneLoadingUrls || activeUrlThreads > 0)) || activeParsingThreads >= maxParse))
						{
							try { parsePosts.join(1); } catch (InterruptedException e) { }
						}
						
						if(!kill && !unparsedPosts.isEmpty())
						{
							// Counted before the worker starts so the next cap check includes it.
							synchronized(CraigsListSearch.this) { activeParsingThreads++; }
							
							parseInit = true;
							
							Thread t = new Thread()
							{
								public void run()
								{
									// Takes the lowest URL in sorted order. The dispatcher waits
									// on parseInit, so the next isEmpty check already sees this
									// removal.
									String url = (String) unparsedPostsKeys.toArray()[0], all = unparsedPosts.remove(url);
									
									
									parseInit = false;
									
									parsePosts.interrupt();
									
									String num = "";
									// Tags are replaced by spaces before the text is split into
									// words.
									ArrayList<String> tmpWords = parser.getWords(ClearHTMLTags(all, -1));
									// Checks word triples from the start, and the first that forms
									// a phone number wins, joined without separators.
									for(int i = 0; i < tmpWords.size() - 3; i++)
									{
										if(parser.isNANPTelephone(tmpWords.get(i), tmpWords.get(i + 1), tmpWords.get(i + 2)))
										{
											num = tmpWords.get(i) + tmpWords.get(i + 1) + tmpWords.get(i + 2);
											break;
										}
									}
									
									// Posts with no number found get "".
									numbers.put(url, num);
									
									String addr = "";
									//search for address; the prefix marks an address taken from a google maps link
									if(all.contains("href=\"http://maps.google.com/?q="))
									{
										try { addr = "*&^*&%$^&^&^$#@@#$%^&(*^%#" + URLDecoder.decode(all.substring(all.indexOf("href=\"http://maps.google.com/?q=") + "href=\"http://maps.google.com/?q=".length()).split("\"")[0]); }
										// A link with a malformed escape is passed over, so addr stays empty and the
										// post text is searched as for a post without a link.
										catch(IllegalArgumentException e) { }
									}
									// Without a usable map link, the address is searched for in
									// the tag-free text.
									if(addr.equals(""))
										addr = parser.findAddress(ClearHTMLTags(all, -1));
									
									// The address may be ""; the geocoding stage still builds an
									// item for it, without a point.
									addresses.put(url, addr);
									unparsedAddresses.put(url, addr);
									
									
									// Both counters change in one locked step, so the geocoding
									// loop never sees the post as neither active nor completed.
									synchronized(CraigsListSearch.this) { completedParsingThreads++; activeParsingThreads--; }
								}
							};
									
							
							t.setPriority(Thread.MAX_PRIORITY);
							t.start();
							
							// Waits until the new worker has removed its entry from the queue.
							while(parseInit)
							{
								try { parsePosts.join(1); } catch (InterruptedException e) { }
							}
						}
					}
					
					doneParsingPosts = true;
				}
			};
			
			parsePosts.setPriority(Thread.MAX_PRIORITY - 1);
			parsePosts.start();
			
			//GEOCODE
			
			geocodeAddresses = new Thread()
			{
				public void run()
				{
					geoInit = false;
					
					// Runs until parsing is over, no parser is running and no addresses remain.
					while(!kill && (!doneParsingPosts || activeParsingThreads > 0 || !unparsedAddresses.isEmpty()))
					{
						// Waits for work while parsing may still add some. Besides the geocoding
						// cap (maxGeo 25), geocoding and loading threads together are held below
						// maxWebAccess (30) network users.
						while(!kill && ((unparsedAddresses.isEmpty() && (!doneParsingPosts || activeParsingThreads > 0)) || activeGeocodingThreads >= maxGeo || activeGeocodingThreads + activeUrlThreads >= maxWebAccess))
						{ 
							try { Thread.sleep(1); } catch (InterruptedException e) { } 
						}
						
						if(!kill && !unparsedAddresses.isEmpty())
						{
							geoInit = true;
							
							// Counted before start so the caps at the next wait include this
							// worker.
							synchronized(CraigsListSearch.this) { activeGeocodingThreads++; }
							
							
							Thread t = new Thread()
							{
								public void run()
								{
									// Appending "" turns the Object from toArray into a String;
									// the lowest key in sorted order is taken.
									String url = unparsedAddressesKeys.toArray()[0] + "", addr = unparsedAddresses.remove(url);
									
									
									geoInit = false;
									
									geocodeAddresses.interrupt();
									
									String place = places.get(url);
									String addrStr = "";
									GeoPoint p = new GeoPoint(0, 0);
									boolean hasPoint = false;
									
									addr = addr.trim();
									// An empty address skips lookup, leaving a (0,0) point with
									// hasPoint false.
									if(!addr.equals(""))
									{
										if(!addr.startsWith("*&^*&%$^&^&^$#@@#$%^&(*^%#"))
										{
											// Candidate places are each part of the label split on
											// "/" or ",", then the zone name, then "". For
											// "Downtown / Oakland" the candidates are "Downtown ",
											// " Oakland", zoneAd and "".
											String[] places = place.replace("/", ",").split(",");
											j:for(int j = 0; j < places.length + 2 && !kill; j++)
											{
												if(j == places.length)
													place = zoneAd;
												else if(j > places.length)
													place = "";
												else
													place = places[j];
												
												String p1 = "";
												for(String s : parser.getWords(place))
													p1 += s + " ";
												
												p1 = p1.trim();
												
												// If the address already names the place, only the
												// last, empty candidate yields a query, and it is
												// the address alone. If the place contains the
												// address, the place is queried alone; otherwise
												// both are joined.
												if(addr.toLowerCase().contains(p1.toLowerCase()))
													addrStr = (j > places.length ? addr : "");
												else if(p1.toLowerCase().contains(addr.toLowerCase()))
													addrStr = place;
												else
													addrStr = addr + " " + place;
												
												if(addrStr.length() > 0)
												{
													// The state is appended, so "12 Main St Oakland"
													// becomes "12 Main St Oakland, CA" when st is "CA".
													addrStr += ", " + st;
													
													// replaceAll takes a regex, but none of these
													// patterns holds a special regex character.
													for(String x : andEquiv)
														addrStr = addrStr.replaceAll(x, " at ");
													
													List<Address> resultsGeo = geocoder.getFromLocationName(addrStr);
													
													// Only a single result counts as a match; none or
													// several move on to the next candidate, and the
													// first match ends the loop.
													if(resultsGeo != null && resultsGeo.size() == 1)
													{
														hasPoint = true;
														// Degrees go to micro-degrees, so 37.8044 becomes
														// 37804400.
														p = new GeoPoint((int)(resultsGeo.get(0).getLatitude() * 1E6), (int)(resultsGeo.get(0).getLongitude() * 1E6));
														break j;
													}
												}
											}
										}
										else
										{
											//address from a google maps link is geocoded as it is
											addrStr = addr.replace("*&^*&%$^&^&^$#@@#$%^&(*^%#", "").trim();
											
											List<Address> resultsGeo = geocoder.getFromLocationName(addrStr);
											
											if(resultsGeo != null && resultsGeo.size() == 1)
											{
												hasPoint = true;
												p = new GeoPoint((int)(resultsGeo.get(0).getLatitude() * 1E6), (int)(resultsGeo.get(0).getLongitude() * 1E6));
											}
										}
									}
									
									
									// An item is stored for every post that reaches this stage,
									// with or without a point.
									craigslistItems.put(url, new CraigslistItem(p, titles.get(url), url, hasPoint, CraigslistItemizedOverlay.bind(con.getResources().getDrawable(R.drawable.marker)), CraigslistItemizedOverlay.bind(con.getResources().getDrawable(R.drawable.markerread)), numbers.get(url)));
									
									synchronized(CraigsListSearch.this) { completedGeocodingThreads++; activeGeocodingThreads--; }
								}
							};
							
							t.setPriority(Thread.MAX_PRIORITY - 2);
							t.start();
														
							while(geoInit)
								try { geocodeAddresses.join(1); } catch (InterruptedException e) { }
						}
					}
					
					doneGeocoding = true;
				}
			};
			
			geocodeAddresses.setPriority(Thread.MAX_PRIORITY);
			geocodeAddresses.start();
			
			
			long urlLoadTime = 0;
			//creating map items
			while((completedGeocodingThreads + completedUrlThreads + completedParsingThreads)/3 < urls.size() && !kill)
			{
				try
				{
					if((completedGeocodingThreads + completedUrlThreads + completedParsingThreads)/3 != lastBar)
					{
						lastBar = (completedGeocodingThreads + completedUrlThreads + completedParsingThreads) / 3;
						updateProgressBar.func(lastBar);
					}
					
					// Load time is recorded once, the first time loading is seen to be finished.
					if(activeUrlThreads == 0 && doneLoadingUrls && urlLoadTime == 0)
					{
						urlLoadTime = Calendar.getInstance().getTimeInMillis() - urlInitTime;
					}

					
					Thread.sleep(1);
				} catch (InterruptedException e) { }
			}
			
			
			if(!kill)
			{
				//drop points too far from the average location until none are left
				boolean go = true;
				// Voids points far from the centre of all points, then repeats, since each removal
				// moves the centre and the mean distance.
				while(go && !kill)
				{
					go = false;
					
					int num = 0;
					double lat_n, lon_n, x = 0, y = 0, z = 0;
					
					for(CraigslistItem i: craigslistItems.values())
					{
						if(i.hasAddress())
						{
							// Each point becomes a unit vector; averaging vectors keeps points at
							// longitudes 179 and -179 centred near 180 rather than 0.
							lat_n = Math.toRadians(i.getPoint().getLatitudeE6()/1e6);
							lon_n = Math.toRadians(i.getPoint().getLongitudeE6()/1e6);
							
							x += Math.cos(lat_n) * Math.cos(lon_n);
							y += Math.cos(lat_n) * Math.sin(lon_n);
							z += Math.sin(lat_n);
							
							num++;
						}
					}
					
					if(num > 0)
					{
						x /= num;
						y /= num;
						z /= num;
					}
					
					// The averaged vector is shorter than unit length; dividing by r before asin
					// gives the latitude of its direction.
					double r = Math.sqrt(x*x+y*y+z*z);
					
					double aveLat = Math.toDegrees( Math.asin(z/r) );
					double aveLon = Math.toDegrees( Math.atan2(y, x) );
					
					double std = 0, aved = 0;
					
					for(CraigslistItem i: craigslistItems.values())
					{
						if(i.hasAddress())
						{
							// distLatLon takes both latitudes first and then both longitudes.
							double d = distLatLon(i.getPoint().getLatitudeE6()/1e6, aveLat, i.getPoint().getLongitudeE6()/1e6, aveLon);
							std = std + (d*d);
							aved= aved+d;
						}
					}
					
					std = std/num;
					aved = aved/num;
					std = Math.sqrt(std);
					
					for(String key: craigslistItems.keySet())
					{
						CraigslistItem i = craigslistItems.get(key);
						
						if(i.hasAddress())
						{
							double d = distLatLon(i.getPoint().getLatitudeE6()/1e6, aveLat, i.getPoint().getLongitudeE6()/1e6, aveLon);
							// A point is dropped when it lies beyond 2.5 times the mean distance;
							// with a mean of 4 km, anything past 10 km is voided.
							if(d > 2.5*aved)
							{
								craigslistItems.get(key).voidAddress();
								go = true;
							}
						}
					}
				}
			}
			
			// Counts and prints each post that still has a point after the outlier pass.
			int num = 0;
			for(String key: craigslistItems.keySet())
					if(craigslistItems.get(key).hasAddress())
					{
						System.out.println(key);
						num++;
					}
			System.out.println("num" + num);
			
			// If too few posts have points, all points are dropped. With 30 items the limit is
			// 30/15 = 2, so 2 located posts are voided.
			if(num <= craigslistItems.size()/15 )
			{
				for(String key: craigslistItems.keySet())
					if(craigslistItems.get(key).hasAddress())
						craigslistItems.get(key).voidAddress();
			}
				
	        // Geocoding threads still running after a kill finish their lookup first.
	        while(activeGeocodingThreads > 0)
	        	try { Thread.sleep(1); } catch (InterruptedException e) { }
	        
	        // Shut down only after the wait above, so no geocoding worker is still using it.
	        geocoder.shutdown();
	        geocoder = null;
	}
	
	/**
	 * Marks a saved search in preferences, then replaces every row. Posts without a point are
	 * stored with 360000000 for latitude and longitude, the value the database constructor checks
	 * for.
	 */
	public void saveSearchAsLast()
	{
		SharedPreferences my_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(con);
		SharedPreferences.Editor editor = my_sharedPreferences.edit();
		editor.putBoolean("last", true);
		editor.commit();
		
		dbHelper.open();
		dbHelper.deleteAllMessages();
		
		for(String url : urls)
			dbHelper.createMessage(url, titles.get(url), numbers.get(url), craigslistItems.get(url).hasAddress() ? craigslistItems.get(url).getPoint().getLatitudeE6() : 360000000, craigslistItems.get(url).hasAddress() ? craigslistItems.get(url).getPoint().getLongitudeE6() : 360000000);
		
		dbHelper.close();
	}
	
	public Collection<CraigslistItem> getItems()
	{
		// The values view is backed by the map, so clearing the map in destroy empties it too.
		return craigslistItems.values();
	}
	
	/**
	 * Clears and drops the per-post maps and queues. urls and places are kept, so printResults and
	 * saveSearchAsLast fail after this call.
	 */
	public void destroy()
	{

		if(titles != null) titles.clear();
		if(alls != null) alls.clear();
		if(numbers != null) numbers.clear();
		if(dates != null) dates.clear();
		if(texts != null) texts.clear();
		if(addresses != null) addresses.clear();
		if(craigslistItems != null) craigslistItems.clear();
		if(unloadedUrls != null) unloadedUrls.clear();
		if(unparsedPosts != null) unparsedPosts.clear();
		if(unparsedPostsKeys != null) unparsedPostsKeys.clear();
		if(unparsedAddresses != null) unparsedAddresses.clear();
		if(unparsedAddressesKeys != null) unparsedAddressesKeys.clear();
		
		titles = null;
		alls = null;
		numbers = null;
		dates = null;
		texts = null;
		addresses = null;
		craigslistItems = null;
		unloadedUrls = null;
		unparsedPosts = null;
		unparsedPostsKeys = null;
		unparsedAddresses = null;
		unparsedAddressesKeys = null;
	}
	
	/**
	 * Haversine great-circle distance in kilometres; one degree of latitude gives about 111.2 km.
	 */
	public static double distLatLon(double lat1,double lat2, double lon1,double lon2) {
		  final int R = 6371; // Radius of the earth
		  
		  double latDistance = Math.toRadians(lat2 - lat1);
		  double lonDistance = Math.toRadians(lon2 - lon1);
		  double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
		          + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
		          * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
		  double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		  double distance = R * c;
		  
		  return distance;
	}
	
	/**
	 * Wraps the saved-posts table; open must come before any query or write, and close after.
	 */
	@SuppressWarnings("unused")
	private class MyDbAdapter
	{
		//Dbadapter variables
		public static final String KEY_URL = "url";
		public static final String KEY_TITLE = "title";
		public static final String KEY_NUMBER = "number";
		public static final String KEY_LAT = "lat";
		public static final String KEY_LONG = "lon";
		
		//database control variables
		private Context context = null;
		private SQLiteDatabase database;
		private MyDatabaseHelper dbHelper;
		
		//database table name
		private final static String DATABASE_TABLE = "posts";
		
		
		//constructor
		public MyDbAdapter(Context context){
			this.context = context;
		}
		
		
		/*******************************************************
		 * Open/Create the Database
		 * @return this
		 * @throws SQLException
		 */
		public MyDbAdapter open() throws SQLException
		{
			//create dbHelper and database
			dbHelper = new MyDatabaseHelper(context);
			// Creates the table through onCreate on first use.
			database = dbHelper.getWritableDatabase();
			return this;
		}
		
		/*******************************************************
		 * Close Database
		 */
		public void close(){
			dbHelper.close();
		}
		
		
		/*******************************************************
		 * Create a post row in DB
		 * @return row id of the inserted row
		 */
		public long createMessage(String url, String title, String number, int lat, int lon)
		{
			ContentValues initialValues = createContentValues(url, title, number, lat, lon);
			
			//insert row
			return database.insert(DATABASE_TABLE, null, initialValues);
		}
		
		/********************************************************
		 * Delete all Messages
		 * @return
		 */
		public boolean deleteAllMessages(){
			// True only when at least one row was removed.
			return database.delete(DATABASE_TABLE, null, null) > 0;
		}
		
		/*********************************************************
		 * Fetch Cursor of All Messages
		 * @return Cursor of all messages in db
		 */
		public Cursor fetchAllMessages()
		{
			
			return database.query(DATABASE_TABLE, new String[]{KEY_URL, KEY_TITLE, KEY_NUMBER, KEY_LAT, KEY_LONG}, 
									null, null, null, null, null);
		}
		
		/**********************************************************
		 * Create a content value to store in db
		 * @return
		 */
		private ContentValues createContentValues(String url, String title, String number, int lat, int lon)
		{
			ContentValues values = new ContentValues();
			values.put(KEY_URL, url);
			values.put(KEY_TITLE, title);
			values.put(KEY_NUMBER, number);
			
			values.put(KEY_LAT, lat);
			values.put(KEY_LONG, lon);
			
			return values;
		}
	}
	
	/**
	 * Raising DATABASE_VERSION calls onUpgrade, which drops the table, so the saved search is
	 * lost.
	 */
	private class MyDatabaseHelper extends SQLiteOpenHelper 
	{
		//database parameters
		private static final int DATABASE_VERSION = 2;
		private static final String DATABASE_NAME = "clsearchdata";
		
		
		//database creation string
		private static final String DATABASE_CREATE =
		"create table posts (url text, title text, number text, lat integer, lon integer);";
		
		
		//constructor
		public MyDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		
		@Override
		public void onCreate(SQLiteDatabase database) {
			database.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldversion,
				int newversion)
		{
			database.execSQL("DROP TABLE IF EXISTS posts");
			onCreate(database);
		}
		
	}
	
	/**
	 * With -1 each tag becomes a space, so "a<br>b" turns into "a b"; 0 and values of 3 or more
	 * return the text unchanged.
	 */
	public String ClearHTMLTags(String strHTML, int intWorkFlow)
	{
	    String strTagLess = strHTML;
	
	    //workflow only has three working parameters
	    if (intWorkFlow == -1)
	    {
	        String strPattern = "<[^>]*>";
	        Pattern ptrn = Pattern.compile(strPattern);
	        Matcher mtch = ptrn.matcher(strTagLess);
	
	        strTagLess = mtch.replaceAll(" ");
	    }
	
	    if ((intWorkFlow > 0 && intWorkFlow < 3))
	    {
	        String strPattern;
	        Pattern ptrn;
	        Matcher mtch;
	
	        strPattern = "[<]";
	        ptrn = Pattern.compile(strPattern);
	        mtch = ptrn.matcher(strTagLess);
	
	        strTagLess = mtch.replaceAll("<");
	
	        strPattern = "[>]";
	        ptrn = Pattern.compile(strPattern);
	        mtch = ptrn.matcher(strTagLess);
	
	        strTagLess = mtch.replaceAll(">");
	    }
	
	    return strTagLess;
	}
	
	/**
	 * Prints one tab-separated line per URL, with the fixed marker text as an extra field between
	 * columns; newlines in the joined text become spaces so each post stays on one line.
	 */
	public void printResults()
	{
		System.out.println("url\tplace\ttitle\tdate\tlat\tlon\taddress\tall");
		
		for(String url : urls)
		{
			String s = url + "\t(*&(**&(**&%&*((*^\t" + places.get(url)
					+ "\t(*&(**&(**&%&*((*^\t" + titles.get(url)
					+ "\t(*&(**&(**&%&*((*^\t" + dates.get(url)
					+ "\t(*&(**&(**&%&*((*^\t" + craigslistItems.get(url).getPoint().getLatitudeE6()
					+ "\t(*&(**&(**&%&*((*^\t" + craigslistItems.get(url).getPoint().getLongitudeE6()
					+ "\t(*&(**&(**&%&*((*^\t" + addresses.get(url)
					+ "\t(*&(**&(**&%&*((*^\t" + alls.get(url).replace("\n", " ")
					+ "\t(*&(**&(**&%&*((*^\t";
			System.out.println(s);
		}
	}
}
