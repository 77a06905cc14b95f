/*
 * Loads the whole catalogue JSON once in the constructor and indexes it: books from the top-level
 * list go into a map by id, and communities are walked recursively so that every community,
 * sub-community and collection lands in one id map and each collection gets its list of book ids,
 * with a collection's "series" block expanded into generated books. Requests arrive only after
 * start() starts the JDK server. Paths beginning with the bitstream prefix are served from the
 * files folder; other requests have their body and query merged into one parameter map and are
 * answered while holding the lock on this server, so the loan maps are only touched by one request
 * at a time. A path not in the switch gets a 404, and any exception gets a 500 carrying its text.
 * Loans whose end time has passed are removed only when heldBy() is next called for that e-mail.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the library's catalogue server, which can't be had here: a small server on the
 * JDK's HTTP server that answers the paths the app posts to from a catalogue data file
 * (stubs/catalogue.json), serves the covers and PDFs in the folder "files" beside it, and keeps
 * loans in memory.
 *
 * Run: java stubserver.LibraryServer PORT [DATA_FILE]
 */
public class LibraryServer {

	static final int PAGE_SIZE = 100;
	static final String BITSTREAM = "bitstream/handle/lirt/";

	private final HttpServer server;
	private final File files;
	private final JSONObject data;
	/** community or sub-community or collection id -> its node */
	private final Map<String, JSONObject> nodes = new HashMap<>();
	/** collection id -> its books' ids, in data order */
	private final Map<String, List<String>> collectionBooks = new HashMap<>();
	private final Map<String, JSONObject> books = new LinkedHashMap<>();
	/** e-mail -> (book id -> end of the loan in Unix seconds) */
	private final Map<String, Map<String, Long>> loans = new HashMap<>();

	public LibraryServer(int port, File dataFile) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		files = new File(dataFile.getAbsoluteFile().getParentFile(), "files");
		JSONArray list = data.getJSONArray("books");
		for (int i = 0; i < list.length(); i++)
			books.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
		JSONArray communities = data.getJSONArray("communities");
		for (int i = 0; i < communities.length(); i++)
			index(communities.getJSONObject(i));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	/** Starts a server on a free port (0) or the given one, reading the given data file. */
	public static LibraryServer start(int port, File dataFile) throws IOException, JSONException {
		LibraryServer s = new LibraryServer(port, dataFile);
		s.server.start();
		return s;
	}

	public static void main(String[] args) throws Exception {
		File dataFile = new File(args.length > 1 ? args[1] : "stubs/catalogue.json");
		LibraryServer s = start(Integer.parseInt(args[0]), dataFile);
		System.out.println("library server on " + s.baseUrl() + " with " + dataFile);
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void index(JSONObject node) throws JSONException {
		nodes.put(node.getString("id"), node);
		JSONArray subs = node.optJSONArray("subs");
		for (int i = 0; subs != null && i < subs.length(); i++)
			index(subs.getJSONObject(i));
		JSONArray colls = node.optJSONArray("collections");
		for (int i = 0; colls != null && i < colls.length(); i++) {
			JSONObject coll = colls.getJSONObject(i);
			nodes.put(coll.getString("id"), coll);
			List<String> ids = new ArrayList<>();
			JSONArray own = coll.optJSONArray("books");
			for (int j = 0; own != null && j < own.length(); j++)
				ids.add(own.getString(j));
			JSONObject series = coll.optJSONObject("series");
			for (int j = 0; series != null && j < series.getInt("count"); j++) {
				String id = String.valueOf(series.getInt("first_id") + j);
				books.put(id, new JSONObject().put("id", id).put("handle", id)
						.put("name", String.format(series.getString("name"), j + 1))
						.put("author", series.getString("author"))
						.put("year", String.valueOf(series.getInt("first_year") + j % 40))
						.put("size", series.getString("size")).put("pdf", series.getString("pdf"))
						.put("cover", series.getString("cover")));
				ids.add(id);
			}
			collectionBooks.put(coll.getString("id"), ids);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
			if (path.startsWith(BITSTREAM)) {
				sendFile(ex, path.substring(path.lastIndexOf('/') + 1));
				return;
			}
			Map<String, String> p = params(ex);
			JSONObject answer;
			synchronized (this) {
				answer = answer(path, p, base);
			}
			if (answer == null) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject answer(String path, Map<String, String> p, String base) throws JSONException {
		switch (path) {
			case "mobileDroid/recommend_item.php":
				return recommend(1, base);
			case "mobileDroid/recommend_item2.php":
				return recommend(2, base);
			case "mobileDroid/suborcoll_full.php":
				return subOrCollection(p.get("id"));
			case "mobileDroid/coll2item.php":
				return page(books(p.get("id"), null, p.get("sort")), p.get("page"), base);
			case "mobileDroid/search_item.php":
				return page(books(p.get("id"), p.get("key"), "1"), p.get("page"), base);
			case "mobileDroid/item_detail.php":
				return detail(p.get("id"), p.get("handle_id"), base);
			case "mobileDroid/item_authen.php":
				JSONObject book = books.get(p.get("id"));
				return found(book != null, new JSONArray().put(new JSONObject()
						.put("checkout", String.valueOf(book != null && book.optBoolean("restricted")))));
			case "mobileDroid/get_url_type.php":
				return urlType(p.get("url"));
			case "mobileDroid/login.php":
				JSONObject user = user("username", p.get("username"));
				boolean ok = user != null && user.getString("password").equals(p.get("password"));
				return found(ok, new JSONArray().put(ok ? new JSONObject().put("email", user.getString("email"))
						.put("group_type", user.getString("group_type")) : new JSONObject()));
			case "mobileDroid/check_location.php":
				return found(near(p.get("myPoint")), new JSONArray());
			case "administrator/checkout_dl/checkout_mobile.php":
				return checkout(p.get("usermail"), p.get("doc_id"), base);
			case "mobileDroid/check_item.php":
				return checkItem(p.get("username"), p.get("id"), base);
			case "mobileDroid/check_in.php":
				return checkIn(p.get("username"), p.get("id"));
			default:
				return null;
		}
	}

	private static JSONObject found(boolean found, JSONArray result) throws JSONException {
		return new JSONObject().put("found", String.valueOf(found)).put("result", result);
	}

	private JSONObject recommend(int row, String base) throws JSONException {
		JSONArray result = new JSONArray();
		for (JSONObject b : books.values()) {
			if (b.optInt("recommend") != row)
				continue;
			JSONObject r = new JSONObject().put("itemid", b.getString("id"))
					.put("link", base + "handle/lirt/" + b.getString("handle"))
					.put("imagename", bookUrl(b, base) + "/" + b.getString("cover") + "?sequence=2");
			if (row == 2)
				r.put("bookname", b.getString("name"));
			result.put(r);
		}
		return found(result.length() > 0, result);
	}

	private JSONObject subOrCollection(String id) throws JSONException {
		JSONObject node = nodes.get(id);
		JSONArray result = new JSONArray();
		String type = "none";
		if (node != null && node.has("subs")) {
			type = "sub community";
			JSONArray subs = node.getJSONArray("subs");
			for (int i = 0; i < subs.length(); i++)
				result.put(new JSONObject().put("SUB_COMMUNITY_ID", subs.getJSONObject(i).getString("id"))
						.put("SUB_COMMUNITY_NAME", subs.getJSONObject(i).getString("name")));
		} else if (node != null && node.has("collections")) {
			type = "collection";
			JSONArray colls = node.getJSONArray("collections");
			for (int i = 0; i < colls.length(); i++) {
				String cid = colls.getJSONObject(i).getString("id");
				result.put(new JSONObject().put("COLLECTION_ID", cid)
						.put("COLLECTION_NAME", colls.getJSONObject(i).getString("name"))
						.put("ITEM_COUNT", String.valueOf(collectionBooks.get(cid).size())));
			}
		}
		return found(result.length() > 0, result).put("type", type);
	}

	/** A collection's books, those whose name or author holds key (when given), in the sort order. */
	private List<JSONObject> books(String collection, String key, String sort) {
		List<JSONObject> list = new ArrayList<>();
		for (String id : collectionBooks.getOrDefault(collection, new ArrayList<String>())) {
			JSONObject b = books.get(id);
			String text = (b.optString("name") + " " + b.optString("author")).toLowerCase();
			if (key == null || text.contains(key.trim().toLowerCase()))
				list.add(b);
		}
		Comparator<JSONObject> byName = Comparator.comparing(b -> b.optString("name"));
		Comparator<JSONObject> byYear = Comparator.comparing(b -> b.optString("year"));
		switch (sort == null ? "1" : sort) {
			case "2": list.sort(byName.reversed()); break;
			case "3": list.sort(byYear.reversed().thenComparing(byName)); break;
			case "4": list.sort(byYear.thenComparing(byName)); break;
			default: list.sort(byName); break;
		}
		return list;
	}

	private JSONObject page(List<JSONObject> list, String page, String base) throws JSONException {
		int from = (Integer.parseInt(page == null ? "1" : page) - 1) * PAGE_SIZE;
		JSONArray result = new JSONArray();
		for (int i = Math.max(from, 0); i < Math.min(from + PAGE_SIZE, list.size()); i++)
			result.put(bookJson(list.get(i), base));
		return found(result.length() > 0, result);
	}

	private JSONObject bookJson(JSONObject b, String base) throws JSONException {
		String url = bookUrl(b, base);
		return new JSONObject().put("ITEM_ID", b.getString("id")).put("BOOK_NAME", b.getString("name"))
				.put("BOOK_AUTHOR", b.getString("author")).put("BOOK_YEAR", b.getString("year"))
				.put("BOOK_SIZE", b.getString("size")).put("BOOK_URL", url)
				.put("BOOK_IMAGE_NAME", b.getString("cover")).put("BOOK_IMAGE_SEQUENCE", "?sequence=2")
				.put("BOOK_PDF_NAME", b.getString("pdf")).put("BOOK_BITSTREAM", url + "/" + b.getString("pdf"));
	}

	private static String bookUrl(JSONObject b, String base) throws JSONException {
		return base + BITSTREAM + b.getString("handle");
	}

	private JSONObject bookByHandle(String handle) throws JSONException {
		for (JSONObject b : books.values())
			if (b.getString("handle").equals(handle))
				return b;
		return null;
	}

	private JSONObject detail(String id, String handle, String base) throws JSONException {
		JSONObject b = id != null && !id.equals("") ? books.get(id) : bookByHandle(handle);
		if (b == null)
			return found(false, new JSONArray());
		boolean restricted = b.optBoolean("restricted");
		JSONArray metadata = new JSONArray();
		metadata.put(meta("dc.title.", "Title", b.getString("name")));
		metadata.put(meta("dc.contributor.author.", "Author", b.getString("author")));
		metadata.put(meta("dc.date.issued.", "Date issued", b.getString("year")));
		JSONArray extra = b.optJSONArray("metadata");
		for (int i = 0; extra != null && i < extra.length(); i++) {
			JSONArray m = extra.getJSONArray(i);
			metadata.put(meta(m.getString(0), m.getString(1), m.getString(2)));
		}
		return found(true, new JSONArray().put(bookJson(b, base)))
				.put("checkout", String.valueOf(restricted)).put("save", String.valueOf(!restricted))
				.put("metadata", metadata);
	}

	private static JSONObject meta(String field, String scope, String value) throws JSONException {
		return new JSONObject().put("METADATA_FIELD_ID", field.replace(".", "")).put("META_FIELD_NAME", field)
				.put("SCOPE_NOTE", scope).put("TEXT_VALUE", value);
	}

	/** A URL's handle is its part at index 5 when split by "/": a book is type 2, a collection 3, a community 4. */
	private JSONObject urlType(String url) throws JSONException {
		String[] parts = url == null ? new String[0] : url.split("/");
		String handle = parts.length > 5 ? parts[5] : "";
		String type = null;
		if (bookByHandle(handle) != null)
			type = "2";
		else if (collectionBooks.containsKey(handle))
			type = "3";
		else if (nodes.containsKey(handle))
			type = "4";
		return found(type != null, new JSONArray().put(new JSONObject().put("RESOURCE_TYPE_ID", type == null ? "0" : type)));
	}

	private JSONObject user(String key, String value) throws JSONException {
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++)
			if (users.getJSONObject(i).getString(key).equals(value))
				return users.getJSONObject(i);
		return null;
	}

	private boolean near(String point) throws JSONException {
		JSONObject loc = data.getJSONObject("location");
		String[] ll = point == null ? new String[0] : point.split(",");
		if (ll.length != 2)
			return false;
		double lat1 = Math.toRadians(Double.parseDouble(ll[0])), lat2 = Math.toRadians(loc.getDouble("lat"));
		double dLat = lat2 - lat1, dLng = Math.toRadians(loc.getDouble("lng") - Double.parseDouble(ll[1]));
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a)) <= loc.getDouble("radius_km");
	}

	/** The user's loans that have not ended. */
	private Map<String, Long> heldBy(String email) {
		Map<String, Long> held = loans.computeIfAbsent(email, k -> new LinkedHashMap<>());
		long now = System.currentTimeMillis() / 1000;
		held.values().removeIf(end -> end <= now);
		return held;
	}

	private JSONObject checkout(String email, String id, String base) throws JSONException {
		JSONObject user = user("email", email);
		JSONObject b = books.get(id);
		if (user == null || b == null || user.getString("group_type").equals("g"))
			return found(false, new JSONArray());
		Map<String, Long> held = heldBy(email);
		if (!held.containsKey(id))
			held.put(id, System.currentTimeMillis() / 1000 + data.getLong("loan_days") * 86400);
		return found(true, new JSONArray().put(new JSONObject()
				.put("link", bookUrl(b, base) + "/" + URLEncoder.encode(b.getString("pdf"), StandardCharsets.UTF_8) + "?sequence=1")
				.put("expire_date", String.valueOf(held.get(id)))));
	}

	private JSONObject checkItem(String username, String ids, String base) throws JSONException {
		JSONObject user = user("username", username);
		if (user == null)
			return found(false, new JSONArray());
		Map<String, Long> held = heldBy(user.getString("email"));
		List<String> shelf = Arrays.asList(ids == null ? new String[0] : ids.split(","));
		JSONArray insert = new JSONArray();
		for (Map.Entry<String, Long> loan : held.entrySet())
			if (!shelf.contains(loan.getKey()))
				insert.put(bookJson(books.get(loan.getKey()), base).put("BOOK_EXPIRE", String.valueOf(loan.getValue())));
		List<String> delete = new ArrayList<>();
		for (String id : shelf)
			if (!id.trim().equals("") && !id.equals("0") && !held.containsKey(id))
				delete.add(id);
		return found(true, new JSONArray())
				.put("insert_id", insert.length() > 0 ? insert.toString() : "null")
				.put("delete_id", delete.isEmpty() ? "0" : String.join(",", delete));
	}

	private JSONObject checkIn(String username, String id) throws JSONException {
		JSONObject user = user("username", username);
		boolean ended = user != null && heldBy(user.getString("email")).remove(id) != null;
		return new JSONObject().put("update", ended ? "success" : "fail");
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + (query == null ? "" : "&" + query);
		Map<String, String> p = new HashMap<>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	private void sendFile(HttpExchange ex, String rawName) throws IOException {
		File file = new File(files, URLDecoder.decode(rawName, StandardCharsets.UTF_8));
		if (!file.getParentFile().equals(files) || !file.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, file.getName().endsWith(".pdf") ? "application/pdf" : "image/png", Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
