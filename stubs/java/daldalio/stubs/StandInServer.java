/*
 * STAND-IN: a small replacement for the online dictionary server and the audio service, for
 * tries and tests on this machine. It serves the JSON and MP3 files under stubs/data. Sign-in is
 * a plain check of the username and password in users.json; the access-key (licence) lookup
 * always refuses.
 */
package daldalio.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in online server: /api for the term updater, /audio for the audio service.
 */
public class StandInServer {

	private final HttpServer server;
	private final File data;
	private final Map<String, Integer> usage = new ConcurrentHashMap<String, Integer>();

	public StandInServer(int port, File data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** How often usage was counted or logged, by "count:user" or "log:user". */
	public int getUsage(String key) {
		return usage.getOrDefault(key, 0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		StandInServer server = new StandInServer(port, new File(args.length > 1 ? args[1] : "stubs/data"));
		System.out.println("Stand-in server on http://localhost:" + server.getPort() + "/api");
	}

	private JsonElement read(String name) throws IOException {
		return JsonParser.parseString(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8));
	}

	private static long millis(JsonElement date) {
		return LocalDate.parse(date.getAsString()).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
	}

	/** Dates of the data files ("2026-01-10") are sent as epoch milliseconds. */
	private static JsonObject withMillis(JsonObject object, String... fields) {
		JsonObject copy = object.deepCopy();
		for (String field : fields) {
			if (copy.has(field)) {
				copy.addProperty(field, millis(copy.get(field)));
			}
		}
		return copy;
	}

	private JsonObject findUser(String username) throws IOException {
		for (JsonElement user : read("users.json").getAsJsonArray()) {
			if (user.getAsJsonObject().get("username").getAsString().equalsIgnoreCase(username)) {
				return user.getAsJsonObject();
			}
		}
		return null;
	}

	private static JsonObject publicUser(JsonObject user) {
		JsonObject copy = user.deepCopy();
		copy.remove("password");
		copy.remove("products");
		return copy;
	}

	private static String query(HttpExchange exchange, String name) {
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String parameter : query.split("&")) {
				if (parameter.startsWith(name + "=")) {
					return URLDecoder.decode(parameter.substring(name.length() + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return null;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
		String[] parts = path.substring(1).split("/");
		try {
			Object answer = answer(exchange, parts);
			if (answer == null) {
				send(exchange, 404, "application/json", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
			} else if (answer instanceof File) {
				send(exchange, 200, path.endsWith(".zip") ? "application/zip" : "audio/mpeg", Files.readAllBytes(((File) answer).toPath()));
			} else {
				send(exchange, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception ex) {
			send(exchange, 500, "text/plain", ex.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The answer to a request: JSON, a file, or null for 404. */
	private Object answer(HttpExchange exchange, String[] parts) throws IOException {
		String method = exchange.getRequestMethod();
		if (parts[0].equals("audio")) {
			return audio(exchange, parts);
		}
		if (!parts[0].equals("api") || parts.length < 2) {
			return null;
		}
		switch (parts[1]) {
		case "time":
			JsonObject time = new JsonObject();
			time.addProperty("time", System.currentTimeMillis());
			return time;
		case "login":
			JsonObject login = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
			JsonObject user = findUser(login.get("username").getAsString());
			if (user == null || !user.get("password").getAsString().equals(login.get("password").getAsString())) {
				return null;
			}
			JsonObject signedIn = publicUser(user);
			signedIn.addProperty("password", user.get("password").getAsString());
			return signedIn;
		case "users":
			JsonObject found = parts.length > 2 ? findUser(parts[2]) : null;
			if (found == null) {
				return null;
			}
			if (parts.length > 3 && parts[3].equals("products")) {
				JsonArray products = new JsonArray();
				for (JsonElement product : found.getAsJsonArray("products")) {
					products.add(withMillis(product.getAsJsonObject(), "expires"));
				}
				return products;
			}
			return publicUser(found);
		case "languages":
		case "publications":
			if (parts.length > 3 && parts[3].equals("terms")) {
				return terms(parts[2], Long.parseLong(query(exchange, "since")));
			}
			return read(parts[1] + ".json");
		case "products":
			JsonArray products = new JsonArray();
			for (JsonElement product : read("products.json").getAsJsonArray()) {
				products.add(withMillis(product.getAsJsonObject(), "updated"));
			}
			return products;
		case "indexes":
			File zip = new File(data, "indexes/" + parts[2]);
			return zip.isFile() ? zip : null;
		case "usage":
			if (!method.equals("POST")) {
				return null;
			}
			JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
			JsonObject count = new JsonObject();
			count.addProperty("count", usage.merge(parts[2] + ":" + body.get("username").getAsString(), 1, Integer::sum));
			return count;
		default:
			// "accesskeys" and everything else: the licence lookup always refuses.
			return null;
		}
	}

	/** The terms of a publication changed after since, and the ids of those deleted after it. */
	private JsonObject terms(String publicationId, long since) throws IOException {
		File file = new File(data, "terms/" + publicationId + ".json");
		if (!file.isFile()) {
			return null;
		}
		JsonObject all = read("terms/" + publicationId + ".json").getAsJsonObject();
		JsonObject answer = new JsonObject();
		JsonArray terms = new JsonArray();
		for (JsonElement term : all.getAsJsonArray("terms")) {
			JsonObject converted = withMillis(term.getAsJsonObject(), "updated");
			if (converted.get("updated").getAsLong() > since) {
				terms.add(converted);
			}
		}
		JsonArray deleted = new JsonArray();
		for (JsonElement gone : all.getAsJsonArray("deleted")) {
			if (since > 0 && millis(gone.getAsJsonObject().get("deleted")) > since) {
				deleted.add(gone.getAsJsonObject().get("artId"));
			}
		}
		answer.add("terms", terms);
		answer.add("deleted", deleted);
		return answer;
	}

	/** /audio/soundsxml?term=&amp;langMnemonic= gives {"soundsXml": ...}; /audio/files/NAME an MP3. */
	private Object audio(HttpExchange exchange, String[] parts) throws IOException {
		if (parts.length > 2 && parts[1].equals("files")) {
			File mp3 = new File(data, "audio/" + new File(parts[2]).getName());
			return mp3.isFile() ? mp3 : null;
		}
		if (parts.length < 2 || !parts[1].equals("soundsxml")) {
			return null;
		}
		String key = query(exchange, "term").toLowerCase() + "_" + query(exchange, "langMnemonic");
		JsonElement sounds = read("sounds.json").getAsJsonObject().get(key);
		StringBuilder xml = new StringBuilder("<sounds>");
		if (sounds != null) {
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/audio/files/";
			for (JsonElement sound : sounds.getAsJsonArray()) {
				JsonObject s = sound.getAsJsonObject();
				xml.append("<sound url=\"").append(base).append(s.get("file").getAsString())
						.append("\" label=\"").append(s.get("label").getAsString()).append("\"/>");
			}
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("soundsXml", xml.append("</sounds>").toString());
		return answer;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
