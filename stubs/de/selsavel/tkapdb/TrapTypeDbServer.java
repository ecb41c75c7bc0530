package de.selsavel.tkapdb;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the TKAP trap-type database server that TrapTypeService calls (system property
 * {@code tkap-db.server}, host:port); not the real server. Written from that client: it keeps
 * trap types {id, manufacturer, model, type} and asset assignments {assetId, traptypeId} in
 * memory and answers GET/POST /api/traptypes, GET/PUT/DELETE /api/traptypes/{id},
 * GET/POST /api/assignments and GET/PUT /api/assignments/{assetId}, with 404 for anything it does
 * not hold. Start it with {@code main(port)} or {@link #start(int)}.
 */
public class TrapTypeDbServer {

	private static final String TRAPTYPES = "/api/traptypes";
	private static final String ASSIGNMENTS = "/api/assignments";

	private final Map<Long, JsonObject> trapTypes = new LinkedHashMap<>();
	private final Map<String, JsonObject> assignments = new LinkedHashMap<>();
	private long lastId = 0;

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("TKAP trap-type server stand-in on 127.0.0.1:" + server.getAddress().getPort());
	}

	/** Starts a server with an empty store on 127.0.0.1; port 0 picks a free port (see getAddress()). */
	public static HttpServer start(int port) throws IOException {
		TrapTypeDbServer db = new TrapTypeDbServer();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext(TRAPTYPES, ex -> db.handle(ex, TRAPTYPES));
		server.createContext(ASSIGNMENTS, ex -> db.handle(ex, ASSIGNMENTS));
		server.start();
		return server;
	}

	private void handle(HttpExchange ex, String base) throws IOException {
		try (ex) {
			String rest = ex.getRequestURI().getPath().substring(base.length());
			Reply reply;
			try {
				synchronized (this) {
					if (rest.isEmpty() || rest.equals("/")) {
						reply = TRAPTYPES.equals(base) ? trapTypes(ex) : assignments(ex);
					} else if (rest.startsWith("/") && rest.indexOf('/', 1) < 0) {
						String key = rest.substring(1);
						reply = TRAPTYPES.equals(base) ? trapType(ex, key) : assignment(ex, key);
					} else {
						reply = Reply.NOT_FOUND;
					}
				}
			} catch (JsonParseException | IllegalStateException | UnsupportedOperationException
					| NumberFormatException | NullPointerException e) {
				reply = new Reply(400, null);
			}
			send(ex, reply);
		}
	}

	private Reply trapTypes(HttpExchange ex) throws IOException {
		switch (ex.getRequestMethod()) {
		case "GET":
			JsonArray all = new JsonArray();
			trapTypes.values().forEach(all::add);
			return new Reply(200, all);
		case "POST":
			JsonObject created = trapTypeFrom(lastId + 1, body(ex));
			trapTypes.put(++lastId, created);
			return new Reply(201, created);
		default:
			return Reply.NOT_ALLOWED;
		}
	}

	private Reply trapType(HttpExchange ex, String key) throws IOException {
		Long id;
		try {
			id = Long.valueOf(key);
		} catch (NumberFormatException e) {
			return Reply.NOT_FOUND;
		}
		JsonObject held = trapTypes.get(id);
		if (held == null) {
			return Reply.NOT_FOUND;
		}
		switch (ex.getRequestMethod()) {
		case "GET":
			return new Reply(200, held);
		case "PUT":
			JsonObject updated = trapTypeFrom(id, body(ex));
			trapTypes.put(id, updated);
			return new Reply(200, updated);
		case "DELETE":
			trapTypes.remove(id);
			assignments.values().removeIf(a -> a.get("traptypeId").getAsLong() == id);
			return new Reply(204, null);
		default:
			return Reply.NOT_ALLOWED;
		}
	}

	private Reply assignments(HttpExchange ex) throws IOException {
		switch (ex.getRequestMethod()) {
		case "GET":
			JsonArray all = new JsonArray();
			assignments.values().forEach(all::add);
			return new Reply(200, all);
		case "POST":
			JsonObject in = body(ex);
			String assetId = in.get("assetId").getAsString();
			if (assignments.containsKey(assetId)) {
				return new Reply(409, null);
			}
			return assign(assetId, in.get("traptypeId").getAsLong(), 201);
		default:
			return Reply.NOT_ALLOWED;
		}
	}

	private Reply assignment(HttpExchange ex, String assetId) throws IOException {
		JsonObject held = assignments.get(assetId);
		if (held == null) {
			return Reply.NOT_FOUND;
		}
		switch (ex.getRequestMethod()) {
		case "GET":
			return new Reply(200, held);
		case "PUT":
			return assign(assetId, body(ex).get("traptypeId").getAsLong(), 200);
		default:
			return Reply.NOT_ALLOWED;
		}
	}

	/** Stores the assignment of an asset to a held trap type; 404 when the trap type is unknown. */
	private Reply assign(String assetId, long traptypeId, int status) {
		if (!trapTypes.containsKey(traptypeId)) {
			return Reply.NOT_FOUND;
		}
		JsonObject assignment = new JsonObject();
		assignment.addProperty("assetId", assetId);
		assignment.addProperty("traptypeId", traptypeId);
		assignments.put(assetId, assignment);
		return new Reply(status, assignment);
	}

	/** The trap type with this id and the body's fields (each a string); other fields are dropped. */
	private static JsonObject trapTypeFrom(long id, JsonObject in) {
		JsonObject out = new JsonObject();
		out.addProperty("id", id);
		for (String field : new String[] { "manufacturer", "model", "type" }) {
			out.addProperty(field, in.get(field).getAsString());
		}
		return out;
	}

	private static JsonObject body(HttpExchange ex) throws IOException {
		return JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8))
				.getAsJsonObject();
	}

	private static void send(HttpExchange ex, Reply reply) throws IOException {
		if (reply.body == null) {
			ex.sendResponseHeaders(reply.status, -1);
			return;
		}
		byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(reply.status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A status with an optional JSON body. */
	private record Reply(int status, JsonElement body) {
		static final Reply NOT_FOUND = new Reply(404, null);
		static final Reply NOT_ALLOWED = new Reply(405, null);
	}
}
