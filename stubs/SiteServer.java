// Stand-in server for the listings site (http://<site>.craigslist.org/...) and the geocoding web service
// (http://maps.googleapis.com/maps/api/geocode/json), which can't be reached here. It serves both on port 80 from
// the data that its user writes (see the README); stubs/hosts maps the names to this machine.
// Run by hand: java stubs/SiteServer.java <data dir>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class SiteServer {
	final File data;

	SiteServer(File data) {
		this.data = data;
	}

	public static void main(String[] args) throws IOException {
		start(new File(args[0]));
	}

	public static HttpServer start(File data) throws IOException {
		SiteServer site = new SiteServer(data);
		HttpServer server = HttpServer.create(new InetSocketAddress(80), 0);
		server.createContext("/", site::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
		String path = exchange.getRequestURI().getRawPath(), query = exchange.getRequestURI().getRawQuery();
		String[] parts = path.substring(1).split("/");
		String answer = null;
		if (host.equals("maps.googleapis.com") && path.equals("/maps/api/geocode/json"))
			answer = geocode(param(query, "address"));
		else if (host.endsWith(".craigslist.org")) {
			File site = new File(data, host.substring(0, host.indexOf('.')));
			if (parts.length >= 2 && parts.length <= 3 && parts[0].equals("search"))
				answer = search(site, parts[1], parts.length == 3 ? parts[2] : null, param(query, "query"));
			else if (parts.length == 3 && parts[2].endsWith(".html"))
				answer = page(new File(site, parts[0] + "/" + parts[1] + "/" + parts[2].replace(".html", ".txt")));
		}
		byte[] body = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", (host.startsWith("maps.") ? "application/json" : "text/html") + "; charset=UTF-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static String param(String query, String name) {
		if (query != null)
			for (String pair : query.split("&"))
				if (pair.startsWith(name + "="))
					return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
		return "";
	}

	/** A post file: "Title:", "Place:" and "Date:" lines, a blank line, then the text. */
	static String[] post(File file) throws IOException {
		String[] post = { "", "", "", "" };
		String[] sections = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\r?\n\r?\n", 2);
		for (String line : sections[0].split("\r?\n"))
			for (int i = 0; i < 3; i++)
				if (line.startsWith(new String[] { "Title:", "Place:", "Date:" }[i]))
					post[i] = line.substring(line.indexOf(':') + 1).trim();
		post[3] = sections.length > 1 ? sections[1] : "";
		return post;
	}

	/** Lists the posts of a category (and area) whose title or text holds every word of the query. */
	String search(File site, String category, String area, String query) throws IOException {
		StringBuilder page = new StringBuilder("<html><body>\n");
		File[] areas = site.listFiles(File::isDirectory);
		for (File areaDir : areas == null ? new File[0] : areas) {
			File[] posts = new File(areaDir, category).listFiles((dir, name) -> name.endsWith(".txt"));
			if (posts == null || (area != null && !area.equals(areaDir.getName())))
				continue;
			java.util.Arrays.sort(posts);
			posts: for (File file : posts) {
				String[] post = post(file);
				String words = (post[0] + " " + post[3]).toLowerCase();
				// Only the query parameter filters the listing here, by substring over title and
				// text; price, bedroom and nh parameters are ignored, unlike the real site's
				// search.
				for (String word : query.toLowerCase().trim().split("\\s+"))
					if (!words.contains(word))
						continue posts;
				page.append("<p><a href=\"http://").append(site.getName()).append(".craigslist.org/").append(areaDir.getName())
						.append('/').append(category).append('/').append(file.getName().replace(".txt", ".html")).append("\">")
						.append(post[0]).append("</a>").append(post[1].isEmpty() ? "" : " <font size=\"-1\"> (" + post[1] + ")</font>")
						.append("</p>\n");
			}
		}
		return page.append("</body></html>\n").toString();
	}

	static String page(File file) throws IOException {
		if (!file.isFile())
			return null;
		String[] post = post(file);
		return "<html><head><title>" + post[0] + "</title></head><body>\nDate: " + post[2] + "<br>\n<div id=\"userbody\">" + post[3]
				+ "<!-- END CLTAGS -->\n</div></body></html>\n";
	}

	static String normal(String address) {
		return address.trim().replaceAll("\\s+", " ").toLowerCase();
	}

	/**
	 * geocode.tsv lines: address, lat, lng and an optional result type (street_address by default), or address and the
	 * status the service refuses it with (such as OVER_QUERY_LIMIT).
	 */
	String geocode(String address) throws IOException {
		StringBuilder results = new StringBuilder();
		String status = "ZERO_RESULTS";
		for (String line : Files.readAllLines(new File(data, "geocode.tsv").toPath(), StandardCharsets.UTF_8)) {
			String[] cols = line.split("\t");
			// An address matches only after trimming, collapsing spaces and lower-casing, and
			// otherwise gives ZERO_RESULTS; the real geocoding service also resolves partial and
			// misspelled addresses.
			if (cols.length < 2 || !normal(cols[0]).equals(normal(address)))
				continue;
			if (cols.length == 2)
				return "{\"status\":\"" + cols[1].trim() + "\",\"results\":[]}";
			status = "OK";
			// Each result here carries only types and geometry.location, unlike the real service,
			// whose results also hold formatted_address and address_components.
			results.append(results.length() > 0 ? "," : "").append("{\"types\":[\"").append(cols.length > 3 ? cols[3].trim() : "street_address")
					.append("\"],\"geometry\":{\"location\":{\"lat\":").append(cols[1].trim()).append(",\"lng\":").append(cols[2].trim()).append("}}}");
		}
		return "{\"status\":\"" + status + "\",\"results\":[" + results + "]}";
	}
}
