/*
 * Turns a free-text place name into Addresses that carry only latitude and longitude. It tries the
 * Google geocoding web service first and falls back to the platform Geocoder. Web requests go
 * through a fixed pool of HTTP clients: a synchronized list holds the free slot indexes, and each
 * lookup takes one, waiting if none is free, and puts it back before returning. Only results typed
 * as street address, route or intersection are kept.
 */
package raldadex.android.craigslistmap;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyGeocoder {

	Geocoder geo;
	Locale locale;
	HttpClient httpClients[];
	HttpResponse httpResponses[];
	/**
	 * Indexes of the client slots not held by any lookup. Together with the wait loop, this caps
	 * concurrent web requests at maxClients.
	 */
	List<Integer> unusedClients;
	
	public MyGeocoder(Context cont, Locale loc, int maxClients) {
		geo = new Geocoder(cont, loc);
		locale = loc;
		httpClients = new HttpClient[maxClients];
		httpResponses = new HttpResponse[maxClients];
		unusedClients = Collections.synchronizedList(new ArrayList<Integer>());
		for( int i=0; i<maxClients; i++) {
			unusedClients.add(i);
			httpClients[i] = new DefaultHttpClient();
		}
	}
	
	/**
	 * After this every client slot is null, so any later lookup goes to the platform Geocoder.
	 */
	public void shutdown() {
		for( int i=0; i<httpClients.length; i++ ) {
			httpClients[i].getConnectionManager().shutdown();
			httpClients[i] = null;
		}
	}

	
	public List<Address> getFromLocationName(String name) {
		int client;
		// The check and the remove are made under the list's own lock, which the wait gives up.
		synchronized( unusedClients ) {
			//wait for other threads to finish up their requests
			while( unusedClients.isEmpty() ) {
				try {
					// The 1 ms timeout makes the loop check again, because putting a slot back
					// does not notify waiting threads.
					unusedClients.wait(1);
				} catch ( InterruptedException ie ) {}
			}
			// remove(int) removes by position, so this takes the first free slot number, not the
			// value 0.
			client = unusedClients.remove(0);
		}
		
		boolean googleFailed = false;
		
		List<Address> res = new ArrayList<Address>();
		// For example, "5th & Main" is encoded as "5th+%26+Main".
		String url = "http://maps.googleapis.com/maps/api/geocode/json?address=" +
				URLEncoder.encode(name) + "&sensor=true";
		HttpGet httpGet = new HttpGet(url);
		
		try {
			
			boolean tryAgain = false;
			JSONObject json = null;
			
			while(true) {
				// a request that fails goes to the platform Geocoder below
				try {
					httpResponses[client] = httpClients[client].execute(httpGet);
				} catch (Exception e) {
					googleFailed = true;
					break;
				}

				json = new JSONObject(EntityUtils.toString(httpResponses[client].getEntity()));
				if( httpResponses[client] != null )
					httpResponses[client].getEntity().consumeContent();
				httpResponses[client] = null;
			
				// The request is retried once at once. A second OVER_QUERY_LIMIT falls back to the
				// platform Geocoder.
				if( json.getString("status").equals("OVER_QUERY_LIMIT") ) {
					if( !tryAgain ) {
						tryAgain = true;
						continue;
					}
					googleFailed = true;
					break;
				}
				
				// extract lat-lon from json
				JSONArray jsonArr = json.optJSONArray("results");
				if( jsonArr != null )
					for( int i=0; i<jsonArr.length(); i++ ) {
						JSONObject inner = jsonArr.optJSONObject(i);
						if( inner == null )
							continue;
						
						boolean rightType = false;
						JSONArray types = inner.optJSONArray("types");
						// For example, a result typed only "locality" is skipped.
						if( types != null )
							for( int j=0; j<types.length(); j++ ) {
								if( types.getString(j).equals("street_address")
								 || types.getString(j).equals("route")
								 || types.getString(j).equals("intersection") ) {
									rightType = true;
									break;
								}
							}
						if( !rightType )
							continue;
						
						Address ad = new Address(locale);
						try {
						// A missing geometry or location gives null and an NPE, which drops only
						// this result. A missing "lat" throws JSONException instead, which leads
						// to the fallback.
						ad.setLatitude(inner.optJSONObject("geometry").optJSONObject("location").getDouble("lat"));
						ad.setLongitude(inner.optJSONObject("geometry").optJSONObject("location").getDouble("lng"));
						res.add(ad);
						} catch(NullPointerException npe) {}
					}
				// The loop repeats only for the retry above.
				break;
			}
		} catch( Exception ie ) {
			googleFailed = true;
			ie.printStackTrace();
		}
		
		// A ZERO_RESULTS reply counts as success and returns an empty list without a fallback.
		if( !googleFailed ){
			unusedClients.add(client);
			return res;
		} else {
			// An IOException (for example when offline) gives no result.
			List<Address> geoResults = null;
			try {
				geoResults = geo.getFromLocationName(name,10);
			} catch (IOException e) {
				e.printStackTrace();
			}
			unusedClients.add(client);
			// This is null if the platform lookup threw.
			return geoResults;
		}
	}
}
