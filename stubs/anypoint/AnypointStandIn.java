/*
 * STAND-IN for the Anypoint platform, which can't be had on this machine. It is not part of the
 * reader: it serves the reader's sign-in and GET requests on localhost from a JSON data file.
 *
 *   java -cp target/remote-metric-reader.jar stubs/anypoint/AnypointStandIn.java PORT DATA_FILE
 *
 * Data file: "oauth_path" with "clients" (client_id -> client_secret), "login_path" with "users"
 * (username -> password), and "documents" (request path, or path?query, -> JSON document).
 * - POST to oauth_path or login_path: a known pair gets 200 {"access_token": new random token},
 *   anything else 401 (a plain sign-in stand-in).
 * - GET: 401 without "Authorization: Bearer <a token issued here>"; else the document for
 *   path?query, or for the path, or 404. With offset and limit in the query, a document's "data"
 *   array is cut to that slice, so offset paging runs over pages.
 * Every answer is JSON, with an application/json content type. The tests start it in-process.
 */
package anypoint;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AnypointStandIn {

	private final JsonObject data;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	private AnypointStandIn(JsonObject data) {
		this.data = data;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Anypoint stand-in listening on http://localhost:" + args[0]);
	}

	/** Starts the stand-in on localhost; port 0 takes a free port (see getAddress()). */
	public static HttpServer start(int port, String dataFile) throws IOException {
		AnypointStandIn standIn;
		try (Reader reader = Files.newBufferedReader(Paths.get(dataFile))) {
			standIn = new AnypointStandIn(JsonParser.parseReader(reader).getAsJsonObject());
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", standIn::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		int status = 200;
		JsonElement answer;
		if ("POST".equals(exchange.getRequestMethod())) {
			Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String oauthPath = data.get("oauth_path").getAsString();
			if (!path.equals(oauthPath) && !path.equals(data.get("login_path").getAsString())) {
				status = 404;
				answer = error("not found");
			} else if (path.equals(oauthPath) ? isPair("clients", form.get("client_id"), form.get("client_secret"))
					: isPair("users", form.get("username"), form.get("password"))) {
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				JsonObject tokenAnswer = new JsonObject();
				tokenAnswer.addProperty("access_token", token);
				answer = tokenAnswer;
			} else {
				status = 401;
				answer = error("invalid credentials");
			}
		} else {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			JsonObject documents = data.getAsJsonObject("documents");
			JsonElement document = documents.get(query == null ? path : path + "?" + query);
			if (document == null) {
				document = documents.get(path);
			}
			if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
				status = 401;
				answer = error("unauthorized");
			} else if (document == null) {
				status = 404;
				answer = error("not found");
			} else {
				answer = slice(document, parse(query));
			}
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private boolean isPair(String section, String name, String secret) {
		JsonElement expected = data.getAsJsonObject(section).get(String.valueOf(name));
		return expected != null && expected.getAsString().equals(secret);
	}

	private static JsonElement slice(JsonElement document, Map<String, String> query) {
		if (!query.containsKey("offset") || !query.containsKey("limit") || !document.isJsonObject()
				|| !document.getAsJsonObject().has("data")) {
			return document;
		}
		JsonObject page = document.getAsJsonObject().deepCopy();
		JsonArray all = page.getAsJsonArray("data");
		JsonArray part = new JsonArray();
		int offset = Integer.parseInt(query.get("offset"));
		int end = Math.min(all.size(), offset + Integer.parseInt(query.get("limit")));
		for (int i = offset; i < end; i++) {
			part.add(all.get(i));
		}
		page.add("data", part);
		return page;
	}

	private static Map<String, String> parse(String encoded) {
		Map<String, String> values = new HashMap<String, String>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				String[] parts = pair.split("=", 2);
				values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
						parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
		}
		return values;
	}

	private static JsonObject error(String message) {
		JsonObject error = new JsonObject();
		error.addProperty("error", message);
		return error;
	}
}
